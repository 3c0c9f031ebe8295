/*
 * Makes Robolectric's Activity.getCurrentFocus search the window's decor view for the focused
 * view.
 */
package net.galdeza.c4m;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * 宿主的一部分：getCurrentFocus()如Android那样回答窗口中有焦点的视图（无窗口时为null）。
 * Robolectric的ShadowActivity只回答它自己的setCurrentFocus设的值。在robolectric.properties中注册。
 */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected View getCurrentFocus() {
		Window window = activity.getWindow();
		// peekDecorView gives null instead of creating a decor view, so asking for focus has no
		// side effect.
		View decor = window == null ? null : window.peekDecorView();
		return decor == null ? null : decor.findFocus();
	}
}
