/*
 * An ImageViewTouch that sets its own fit rule and zoom limit, replaces pinch and double-tap
 * handling, and reports both gestures to registered listeners. getProperBaseMatrix builds the base
 * matrix and records its factor in initScale. computeMaxZoom sets the zoom ceiling from image size
 * over view size. The super constructor calls init, which puts this class's ScaleListener and
 * GestureListener into the detectors. onTouchEvent then feeds those detectors, so pinch steps
 * reach the IOnScaleListener entries and double taps reach the IOnDoubleTapListener entries.
 */
package net.galdeza.c4m.view.c4mimageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

public class C4MImageViewTouch extends ImageViewTouch {
	/**
	 * Set by setDoubleTapListener and called after every double tap, whether or not double-tap
	 * zoom is enabled.
	 */
	private ImageViewTouch.OnImageViewTouchDoubleTapListener mDoubleTapListener;
	ArrayList<IOnScaleListener> onScaleListenerList = new ArrayList<IOnScaleListener>();
	ArrayList<IOnDoubleTapListener> onDoubleTapListenerList = new ArrayList<IOnDoubleTapListener>(); 
	public C4MImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	/**
	 * Multiplier in computeMaxZoom; at 1, full zoom of a fitted image shows it at its intrinsic
	 * pixel size.
	 */
	float maxScale=1f;
	boolean fitHeight = true;
	float initScale;
	// Set in init(), which the super constructor calls, so it has no initialiser here.
	float mCurrentScaleFactor;
	/**
	 * True fits the whole image in the view; false fills the view and aligns the image to the top.
	 */
	public void setFitHeight(boolean fitHeight) {
		this.fitHeight = fitHeight;
	}

	/**
	 * Example: view 1080x1920, image 800x1200, giving width scale 1.35 and height scale 1.6. Fit
	 * mode takes 1.35, so the image draws at 1080x1620 with tw 0 and th 150. Fill mode takes 1.6,
	 * so it draws at 1280x1920 with tw -100 and th 0, centred horizontally.
	 */
	@Override
	protected void getProperBaseMatrix(
			Drawable drawable,
			Matrix matrix) {
		Log.i("image", "getProperBaseMatrix");
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		final float w = drawable.getIntrinsicWidth();
		final float h = drawable.getIntrinsicHeight();

		// Post operations compose onto the current contents, so the matrix is cleared to identity
		// first.
		matrix.reset();

		float widthScale = viewWidth / w;
		float heightScale = viewHeight / h;
		float scale = 0f;
		if(fitHeight) {
			scale = Math.min(widthScale, heightScale);
		} else {
			scale =  Math.max(widthScale, heightScale);
		}
		initScale = scale;
		Log.d("image","scale: "+scale);
		matrix.postScale(scale, scale);

		float tw = 0f, th=0f;
		if( fitHeight ) {
			tw= (viewWidth - w * scale) / 2;
			th = (viewHeight - h * scale) / 2;
		} else {
			tw =(viewWidth - w * scale) / 2;
			th = 0;
		}
		matrix.postTranslate(tw, th);
	}
	
	/**
	 * The scale detector sees every event, and the gesture detector is skipped during a pinch so
	 * panning does not fight zooming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Trigger scale detector
		this.mScaleDetector.onTouchEvent(event);

		// Avoid panning while a pinch is in progress
		if (!this.mScaleDetector.isInProgress()) {
			// Trigger gesture detector
			this.mGestureDetector.onTouchEvent(event);
		}

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		// Snap back to the minimum zoom when released below it
		case MotionEvent.ACTION_UP:
			if (this.getScale() < this.getMinScale()) {
				zoomTo(this.getMinScale(), 50);
			}
			break;
		}
		// Returning true for every event keeps the whole down-move-up sequence coming to this
		// view.
		return true;
	}

	
	@Override
	protected void init(Context context, AttributeSet attrs, int defStyle) {
		// super.init runs first; the lines below then replace its detectors with ones bound to
		// this class's listeners.
		super.init(context, attrs, defStyle);
		// Scale 1 is the base matrix below, as zoom, double tap and snap-back assume.
		setDisplayType(DisplayType.FIT_TO_SCREEN);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mGestureListener = getGestureListener();
		mScaleListener = getScaleListener();
		mScaleDetector = new ScaleGestureDetector( getContext(), mScaleListener );
		mGestureDetector = new GestureDetector( getContext(), mGestureListener, null, true );
		// Scale 1 is the base matrix, so pinches start compounding from there.
		mCurrentScaleFactor = 1f;
		// 1 makes the next double tap zoom in.
		mDoubleTapDirection = 1;
	}
	

	@Override
	public void setDoubleTapListener( final OnImageViewTouchDoubleTapListener listener ) {
		mDoubleTapListener = listener;
	}
	
	@Override
	protected ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
		return new ScaleListener();
	}
	
	@Override
	protected GestureDetector.OnGestureListener getGestureListener() {
		return new GestureListener();
	}


	/**
	 * The per-event scale factor is relative to the previous event, so multiplying it into
	 * mCurrentScaleFactor gives the running zoom. For example, 2 × 1.1 = 2.2. The target is
	 * clamped to [min - 0.1, max], which lets a pinch dip just below minimum; onTouchEvent snaps
	 * it back on release.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale( final ScaleGestureDetector detector ) {
			Log.d("image", "onScale");
			// Listeners receive the scale from before this step's zoom is applied.
			for (int i = 0; i < onScaleListenerList.size(); i++) {
				onScaleListenerList.get(i).onScale(detector, getScale(),maxScale,initScale);
			}
			float span = detector.getCurrentSpan() - detector.getPreviousSpan();
			float targetScale = mCurrentScaleFactor * detector.getScaleFactor();
			if ( mScaleEnabled ) {
				targetScale = Math.min( getMaxScale(), Math.max( targetScale, getMinScale() - 0.1f ) );
				zoomTo( targetScale, detector.getFocusX(), detector.getFocusY() );
				mCurrentScaleFactor = Math.min( getMaxScale(), Math.max( targetScale, getMinScale() - 1 ) );
				// After a pinch, the next double tap zooms in again.
				mDoubleTapDirection = 1;
				invalidate();
				return true;
			}
			// Returning false makes ScaleGestureDetector keep accumulating movement instead of
			// resetting its previous span.
			return false;
		}
	}

	/**
	 * The gesture listener, used for handling simple gestures such as double touches, scrolls,
	 * and flings.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * When double-tap zoom is enabled, onDoubleTapPost picks the target, which is clamped and
		 * stored as the pinch base. The view then animates there over 200 ms around the tap point,
		 * and the clamped target goes to the listeners.
		 */
		@Override
		public boolean onDoubleTap( MotionEvent e ) {
			Log.i("image", "onDoubleTap. double tap enabled? " + mDoubleTapEnabled );
			if ( mDoubleTapEnabled ) {
				float scale = getScale();
				float targetScale = onDoubleTapPost( scale, getMaxScale() );
				targetScale = Math.min( getMaxScale(), Math.max( targetScale, getMinScale() ) );
				mCurrentScaleFactor = targetScale;
				zoomTo( targetScale, e.getX(), e.getY(), 200f );
					for (int i = 0; i < onDoubleTapListenerList.size(); i++) {
						onDoubleTapListenerList.get(i).onDoubleTap(e,
								targetScale);
					}
				invalidate();
			}
			
			if ( mDoubleTapListener != null ) {
				mDoubleTapListener.onDoubleTap();
			}
			
			return super.onDoubleTap( e );
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			// A long click fires only if the view is long-clickable and no pinch is in progress.
			if ( isLongClickable() ) {
				if ( !mScaleDetector.isInProgress() ) {
					setPressed(true);
					performLongClick();
				}
			}
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Scroll and fling go to the outer view's own panning handlers.
			return C4MImageViewTouch.this.onScroll(e1, e2, distanceX, distanceY);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return C4MImageViewTouch.this.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Lists allow duplicates; remove drops only the first matching entry.
	 */
	public void addOnScaleListener(IOnScaleListener onScaleListener) {
		this.onScaleListenerList.add(onScaleListener);
	}

	public void removeOnScaleListener(IOnScaleListener onScaleListener) {
		this.onScaleListenerList.remove(onScaleListener);
	}
	
	public void clearOnScaleListener(){
		this.onScaleListenerList.clear();
	}
	
	public void addOnDoubleTapListener(IOnDoubleTapListener onDoubleTapListener) {
		this.onDoubleTapListenerList.add(onDoubleTapListener);
	}

	public void removeOnDoubleTapListener(IOnDoubleTapListener onDoubleTapListener) {
		this.onDoubleTapListenerList.remove(onDoubleTapListener);
	}
	public void clearOnDoubleTapListner(){
		this.onDoubleTapListenerList.clear();
	}
	
	@Override
	protected float computeMaxZoom() {
		
		// With no drawable there is nothing to measure, so zoom stays at the base scale.
		if ( null == getDrawable() ) return 1F;
		
		float fw = (float) getDrawable().getIntrinsicWidth() / (float) getWidth();
		float fh = (float) getDrawable().getIntrinsicHeight() / (float) getHeight();
		// Example: image 2000x1000 in a 500x500 view. fw is 4, fh is 2 and the max is 4 ×
		// maxScale. The fit base is 0.25, so zoom 4 shows the image at 1:1 when maxScale is 1.
		float max =  Math.max( fw, fh ) * maxScale;
		return max;
	}
	
	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}
	
	/**
	 * Taps alternate between zooming in and returning to 1. Zooming in adds one mScaleFactor step
	 * only if two steps still fit under maxZoom; otherwise it jumps to maxZoom. For example, with
	 * step 1 and max 4, scale 1 goes to 2, and scale 3 goes to 4.
	 */
	@Override
	protected float onDoubleTapPost( float scale, float maxZoom ) {
		
		if (mDoubleTapDirection == 1) {
            if ((scale + (mScaleFactor * 2)) <= maxZoom) {
            	 scale += mScaleFactor;
                mDoubleTapDirection = -1;
            } else {
            	scale = maxZoom;
                mDoubleTapDirection = -1;
            }
        } else {
            mDoubleTapDirection = 1;
            scale = 1f;
        }
		
		return scale;
	}


}
