/*
 * Pages through comic images, one fragment per page, and once a selection settles it loads the
 * full image for the current page and previews for its neighbours. init must be called after
 * construction: it ties the pager to the Main activity, the comic provider and the fragment
 * manager, and schedules the first load. Each load rebinds scale, double-tap and touch listeners
 * to the current page's image view. Those listeners set _skipScroll, which stops the pager from
 * taking drags while the image is zoomed. Touch x is tracked so border listeners hear when a drag
 * ends without settling, and page listeners hear each selection with its status.
 */
package net.galdeza.c4m.view.c4mviewpager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.activity.OnConfigurationChangedRunnable;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.fragment.ComicBrowserPage;
import net.galdeza.c4m.view.c4mimageviewtouch.C4MImageViewTouch;
import net.galdeza.c4m.view.c4mimageviewtouch.IOnDoubleTapListener;
import net.galdeza.c4m.view.c4mimageviewtouch.IOnScaleListener;

public class C4MViewPager extends ViewPager {

	public static final String TAG = "C4MViewPager";

	public static final int PAGESTATUS_FIRST_PAGE = 0;
	public static final int PAGESTATUS_BODY_PAGE = 1;
	public static final int PAGESTATUS_LAST_PAGE = 2;

	/**
	 * Static, so it holds the id of whichever pager last ran init; loadImages builds fragment tags
	 * from it.
	 */
	public static int _id = 0;

	/**
	 * Image view of the current page, replaced by each loadImages that finds the page; the delayed
	 * zooms read it when they run, not when they are posted.
	 */
	C4MImageViewTouch ivt;

	FragmentManager _fragmentManager = null;
	int _splitMode = 0;
	/**
	 * True while the current image is zoomed; onInterceptTouchEvent then lets the image take drags
	 * instead of turning the page.
	 */
	boolean _skipScroll = false;
	Main mainActivity = null;
	ComicProvider comicProvider = null;
	Queue<ScheduledFuture<?>> _taskQueue = new LinkedList<ScheduledFuture<?>>();
	ScheduledExecutorService _uiScheduledThreadPoolExecutor = null;

	ArrayList<IOnPageChangedListener> _onPageChangedListenerList = new ArrayList<IOnPageChangedListener>();
	ArrayList<IOnPageBorderListener> _onPageBorderListenerList = new ArrayList<IOnPageBorderListener>();

	int _lastScrollStatus = 0;
	/**
	 * Last non-zero change in touch x from onTouchEvent; positive means the finger moved right.
	 */
	float _direction = 0;
	float _lastX = 0;

	IOnScaleListener onScaleListener = new IOnScaleListener() {
		@Override
		public void onScale(ScaleGestureDetector detector, float scale,
				float maxScale, float initScale) {
			// A scale of exactly 1 counts as zoomed here, while the double-tap listener treats 1
			// as not zoomed.
			if (scale < 1) {
				_skipScroll = false;
			} else {
				_skipScroll = true;
			}
		}
	};

	IOnDoubleTapListener onDoubleTapListener = new IOnDoubleTapListener() {
		@Override
		public void onDoubleTap(MotionEvent e, float scale) {
			if (scale <= 1) {
				_skipScroll = false;
			} else {
				_skipScroll = true;
			}
		}
	};

	public C4MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public C4MViewPager(Context context) {
		super(context);
	}

	public void init(Activity activity, FragmentManager fragmentManager,
			int splitMode) {
		// The activity must be a Main; the cast throws otherwise.
		mainActivity = (Main) activity;
		mainActivity.comicBrowser
				.addOnConfigurationChangedListener(new OnConfigurationChangedRunnable() {
					@Override
					public void run(Configuration newConfig) {
						// A configuration change reloads the pages, then nudges the zoom up by
						// 0.05 half a second later when getOrientation() is true; loadImages
						// itself nudges in the false case.
						loadImages();
						if(mainActivity.getOrientation()){
							postDelayed(new Runnable() {
								@Override
								public void run() {
									ivt.zoomTo(ivt.getScale()+0.05f, 100);
								}
								
							}, 500);
						}
					}
				});
		comicProvider = mainActivity.comicProvider;
		_id = getId();
		_fragmentManager = fragmentManager;
		_splitMode = splitMode;
		// Keeps three pages on each side alive, so the neighbour fragments that loadImages looks
		// up are kept rather than destroyed.
		this.setOffscreenPageLimit(3);

		setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d(TAG,
						String.format("onPageScrollStateChanged(): %d", state));
				// Going from dragging straight to idle means the drag ended with no settling, so
				// border listeners get the last x direction; a zero direction sends nothing.
				if (state == ViewPager.SCROLL_STATE_IDLE
						&& _lastScrollStatus == ViewPager.SCROLL_STATE_DRAGGING){
					if(_direction != 0){
						for (int i = 0; i < _onPageBorderListenerList.size(); i++) {
							_onPageBorderListenerList.get(i).onPageBorder(state, _direction);
						}						
					}
				}
				_lastScrollStatus = state;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.d(TAG, String.format("onPageScrolled(): %d %f %d", position,
						positionOffset, positionOffsetPixels));
			}

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, String.format("onPageSelected(): %d", position));
				// Debounces loading: each selection cancels the pending load and reschedules it,
				// so flicking through pages loads only the page still selected 400 ms after the
				// last selection.
				removeCallbacks(runnableLoadImages);
				postDelayed(runnableLoadImages, 400);
				int pageStatus = PAGESTATUS_BODY_PAGE;
				// Example: with getImageSize() returning 10, position 0 is first, 10 is last and 1
				// to 9 are body pages.
				if (position == 0) {
					pageStatus = PAGESTATUS_FIRST_PAGE;
				} else if (position == comicProvider.getImageSize()) {
					pageStatus = PAGESTATUS_LAST_PAGE;
				}
				for (int i = 0; i < _onPageChangedListenerList.size(); i++) {
					_onPageChangedListenerList.get(i).onPageChanged(position,
							pageStatus);
				}
			}
		});

		// First load, 200 ms after init; any page fragment not added by then is skipped by
		// loadImages.
		postDelayed(runnableLoadImages, 200);
	}
	
	Runnable runnableLoadImages = new Runnable() {
		@Override
		public void run() {
			loadImages();
		}
	};

	private void loadImages() {
		int currentPage = getCurrentItem();		// loadImage current page
		// Page fragments are found by the tag form android:switcher:<pager id>:<position>, the
		// form FragmentPagerAdapter gives its fragments; a page not created yet gives null and is
		// skipped.
		ComicBrowserPage current = (ComicBrowserPage) _fragmentManager
				.findFragmentByTag(String.format("android:switcher:%d:%d",
						_id, currentPage));
		if (current != null) {
			current.loadImage(currentPage, _splitMode);
			ivt = (C4MImageViewTouch) current.getView().findViewById(
					R.id.img_comic);
			// Clearing before adding keeps repeated loads on the same page from stacking duplicate
			// listeners.
			ivt.clearOnScaleListener();
			ivt.addOnScaleListener(onScaleListener);
			ivt.clearOnDoubleTapListner();
			ivt.addOnDoubleTapListener(onDoubleTapListener);
			ivt.setOnTouchListener(onTouchListener);
			if (!mainActivity.getOrientation()) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						ivt.zoomTo(ivt.getScale() + 0.05f, 100);
					}
				}, 500);		// AutoFill width
			}
		}
		
		// Neighbours get only a preview; at the first page, position -1 simply finds no fragment.
		ComicBrowserPage next = (ComicBrowserPage) _fragmentManager
				.findFragmentByTag(String.format("android:switcher:%d:%d",
						_id, currentPage + 1));
		if (next != null) {
			next.loadImagePreview(currentPage + 1, _splitMode);
		}

		ComicBrowserPage pre = (ComicBrowserPage) _fragmentManager
				.findFragmentByTag(String.format("android:switcher:%d:%d",
						_id, currentPage - 1));
		if (pre != null) {
			pre.loadImagePreview(currentPage - 1, _splitMode);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		Log.d(TAG, "onFinishInflate()");
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves the event with the child image, so a zoomed image can be panned.
		if (_skipScroll) {
			return false;
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		// Only a real change in x updates the direction, so repeated events at the same x keep the
		// last one.
		if(currentX != _lastX){
			_direction = (currentX-_lastX);
			_lastX = currentX;
		}
		return super.onTouchEvent(event);
	}
	
	public void addOnPageChangedListener(IOnPageChangedListener onPageChangedListener){
		_onPageChangedListenerList.add(onPageChangedListener);
	}

	public void removeOnPageChangedListener(IOnPageChangedListener onPageChangedListener){
		_onPageChangedListenerList.remove(onPageChangedListener);
	}
	
	public void clearOnPageChangeListener(){
		_onPageChangedListenerList.clear();
	}
	
	public void addOnPageBorderListener(IOnPageBorderListener onPageBorderListener){
		_onPageBorderListenerList.add(onPageBorderListener);
	}

	public void removeOnPageBorderListener(IOnPageBorderListener onPageBorderListener){
		_onPageBorderListenerList.remove(onPageBorderListener);
	}
	
	public void clearOnPageBorderListener(){
		_onPageBorderListenerList.clear();
	}

	private IOnGestureListener onGestureListener = null;

	/**
	 * Set on the current image view by loadImages; the detector's return value decides whether the
	 * image view consumes the event.
	 */
	private OnTouchListener onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureScanner.onTouchEvent(event);
		}
	};

	private GestureListener gestureListener = new GestureListener();
	/**
	 * SimpleOnGestureListener also implements the double-tap callbacks, so this detector reports
	 * double taps too.
	 */
	private GestureDetector gestureScanner = new GestureDetector(gestureListener);

	public void setOnGestureListener(IOnGestureListener onGestureListener) {
		this.onGestureListener = onGestureListener;
	}

	/**
	 * Forwards taps and scrolls to the single IOnGestureListener, ignoring what it returns, and
	 * still returns the default result.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {


		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (onGestureListener != null) {
				onGestureListener.OnSingleTap(e);
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (onGestureListener != null) {
				onGestureListener.OnScroll(e1, e2, distanceX, distanceY);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (onGestureListener != null) {
				onGestureListener.OnDoubleTap(e);
			}
			return super.onDoubleTap(e);
		}
	}
	
	/**
	 * True after a zoom past normal scale, as set by the scale and double-tap listeners.
	 */
	public boolean hasZoom(){
		return _skipScroll;
	}
}
