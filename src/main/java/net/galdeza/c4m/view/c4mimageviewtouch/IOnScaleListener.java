/*
 * Callback for each pinch step, with the current scale, the maxScale multiplier and the base fit
 * scale.
 */
package net.galdeza.c4m.view.c4mimageviewtouch;

import android.view.ScaleGestureDetector;

public interface IOnScaleListener {

	public void onScale(ScaleGestureDetector detector, float scale,float maxScale,float initScale);
}
