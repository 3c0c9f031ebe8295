/*
 * A GridView that turns scroll-state changes into three listener lists: drag start, fling and
 * idle. Every constructor calls init, which installs the view's own OnScrollListener. A later
 * setOnScrollListener by a caller would replace it and stop these callbacks. The latest state is
 * also written to the static ScrollState, which all instances share, so with several grids it
 * holds whichever changed last. Listeners run in the order they were added, and a listener added
 * twice runs twice.
 */
package net.galdeza.c4m.view.c4mgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import java.util.ArrayList;

public class C4MGridView extends GridView {
	public static final String TAG = "C4MGridView";
	public static int ScrollState;
	ArrayList<IOnScrollStartListener> _onScrollStartListenerList = 
			new ArrayList<IOnScrollStartListener>();
	ArrayList<IOnScrollingListener> _onScrollingListenerList=
			new ArrayList<IOnScrollingListener>();
	ArrayList<IOnScrollStopListener> _onScrollStopListenerList=
			new ArrayList<IOnScrollStopListener>();
	public C4MGridView(Context context) {
		super(context);
	
		init();
	}

	private void init() {
		this.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				ScrollState = scrollState;
				/* 
				 * SCROLL_STATE_TOUCH_SCROLL: finger dragging,
				 * SCROLL_STATE_FLING: moving on after the finger lifted,
				 * SCROLL_STATE_IDLE: not scrolling.
				 */

				if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
					// The size is read again on each pass, so a listener added during dispatch
					// also runs in this round.
					for(int i=0;i<_onScrollStartListenerList.size();i++){
						_onScrollStartListenerList.get(i).run();
					}
				}
				if(scrollState == SCROLL_STATE_FLING){
					for(int i=0;i<_onScrollingListenerList.size();i++){
						_onScrollingListenerList.get(i).run();
					}
				}
				if(scrollState == SCROLL_STATE_IDLE){
					for(int i=0;i<_onScrollStopListenerList.size();i++){
						_onScrollStopListenerList.get(i).run();
					}
				}
			}
			
			// Per-frame position updates are not passed on; only state changes reach the
			// listeners.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				
			}
		});
	}

	public C4MGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public C4MGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	
	public void addOnScrollStopListener(IOnScrollStopListener onScrollStopListener){
		this._onScrollStopListenerList.add(onScrollStopListener);
	}
	
	public void clearOnScrollStopListener(){
		this._onScrollStopListenerList.clear();
	}

	public void addOnScrollStartListener(IOnScrollStartListener onScrollStartListener){
		this._onScrollStartListenerList.add(onScrollStartListener);
	}
	
	public void clearOnScrollStartListener(){
		this._onScrollStartListenerList.clear();
	}
	
	public void addOnScrollingListener(IOnScrollingListener onScrollingListener){
		this._onScrollingListenerList.add(onScrollingListener);
	}
	
	public void clearOnScrollingListener(){
		this._onScrollingListenerList.clear();
	}
	


}
