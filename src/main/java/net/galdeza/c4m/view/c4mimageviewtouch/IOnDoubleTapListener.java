/*
 * Callback that C4MImageViewTouch runs after a double-tap zoom, with the clamped target scale.
 */
package net.galdeza.c4m.view.c4mimageviewtouch;

import android.view.MotionEvent;

public interface IOnDoubleTapListener {
	public void onDoubleTap(MotionEvent motionEvent,float scale);
}
