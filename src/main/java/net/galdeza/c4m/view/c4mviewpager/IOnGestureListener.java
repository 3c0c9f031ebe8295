/*
 * Receives single taps, double taps and scrolls on the current page's image from the pager's
 * gesture detector, which ignores each returned boolean.
 */
package net.galdeza.c4m.view.c4mviewpager;

import android.view.MotionEvent;

public interface IOnGestureListener {
    /**
     * 由android.view.GestureDetector.SimpleOnGestureListener提供
     * 指示用户手指离开屏幕时出发
     */
    boolean OnSingleTap(MotionEvent e);
    /**
     * 由android.view.GestureDetector.SimpleOnGestureListener提供
     * 指示用户双击屏幕时出发
     */
    boolean OnDoubleTap(MotionEvent e);
    /**
     * 由android.view.GestureDetector.SimpleOnGestureListener提供
     * 指示用户手指在屏幕上滑动时触发
     */
    boolean OnScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY);
}
