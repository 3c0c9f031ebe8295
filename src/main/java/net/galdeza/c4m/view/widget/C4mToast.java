/*
 * Shows one toast at a time for a caller-chosen time: showToast cancels any current toast and
 * pending hide, shows a long toast, and posts the shared Runnable r to cancel it after
 * durationMillis on the main looper. All state is static and shared by every caller.
 */
package net.galdeza.c4m.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 可定时长的Toast。同一时间只显示一个，新的替换正在显示的。
 */
public class C4mToast {
	private static Toast toast = null;

	/** 位置，对之后显示的Toast有效。 */
	private static int gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	private static int xOffset = 0;
	private static int yOffset = 0;

	private static Handler cancelHandler = new Handler(Looper.getMainLooper());
	private static Runnable r = new Runnable() {
		@Override
		public void run() {
			cancel();
		}
	};

	public static void setGravity(int gravity, int xOffset, int yOffset) {
		C4mToast.gravity = gravity;
		C4mToast.xOffset = xOffset;
		C4mToast.yOffset = yOffset;
	}

	/**
	 * 显示text，durationMillis毫秒后隐藏。
	 */
	public static void showToast(Context context, CharSequence text,
			int durationMillis) {
		cancel();
		// LENGTH_LONG is the upper bound; the posted cancel hides the toast earlier when
		// durationMillis is shorter, but a longer duration cannot extend it.
		toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, xOffset, yOffset);
		toast.show();
		cancelHandler.postDelayed(r, durationMillis);
	}

	public static void cancel() {
		// Removing the pending callback first keeps an old timer from hiding a toast shown later.
		cancelHandler.removeCallbacks(r);
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
