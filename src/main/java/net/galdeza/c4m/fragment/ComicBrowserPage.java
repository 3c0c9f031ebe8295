/*
 * Shows one comic page in a zoomable image view, loading a preview and a full image on background
 * threads from the host's ComicProvider. Each loader stores its bitmap in a shared field, clears
 * the other field and sends a message. uiHandler then shows that bitmap on the main thread with
 * fitting and zoom limits. imageQuality tells callers which of the two is on screen, and onDestroy
 * recycles both bitmaps.
 */
package net.galdeza.c4m.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.view.c4mimageviewtouch.C4MImageViewTouch;
import net.galdeza.c4m.view.c4mviewpager.C4MViewPager;

public class ComicBrowserPage extends Fragment {
	public static final String TAG = "ComicBrowserPage";
	ComicProvider comicProvider = null;
	Main mainActivity = null;
	C4MViewPager parentViewPager = null;
	C4MImageViewTouch imgComic = null;
	View view = null;
	ProgressBar pb = null;
	public static final int MSG_PREVIEW_IMAGE_LOADED = 0;
	public static final int MSG_IMG_LOADED = 1;
	Bitmap bmImage = null;
	Bitmap bmImagePreview = null;
	/**
	 * False after a preview is shown and true after the full image. It changes only when a bitmap
	 * is actually displayed.
	 */
	boolean imageQuality = false;
	public boolean getImageQuality() {
		return imageQuality;
	}

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PREVIEW_IMAGE_LOADED:
				// A null or recycled bitmap, as after onDestroy or after the other loader cleared
				// the field, is skipped so nothing recycled is drawn.
				if (ComicBrowserPage.this.bmImagePreview == null
						|| ComicBrowserPage.this.bmImagePreview.isRecycled()) {
				} else {
					Log.d(TAG, "MSG_PREVIEW_IMAGE_LOADED");// Log
					// getOrientation decides whether the image fits its height.
					if(mainActivity.getOrientation()){
						imgComic.setFitHeight(true);
					}
					else{
						imgComic.setFitHeight(false);
					}
					// The preview may be zoomed up to 10x, the full image only up to 2x.
					imgComic.setMaxScale(10f);
					imgComic.setImageBitmap(ComicBrowserPage.this.bmImagePreview);
					imageQuality = false;
				}
				break;
			case MSG_IMG_LOADED:
				if (ComicBrowserPage.this.bmImage == null
						|| ComicBrowserPage.this.bmImage.isRecycled()) {
				} else {
					Log.d(TAG, "MSG_IMG_LOADED");// Log
					if(mainActivity.getOrientation()){
						imgComic.setFitHeight(true);
					}
					else{
						imgComic.setFitHeight(false);
					}
					pb.setVisibility(View.INVISIBLE);
					imgComic.setMaxScale(2f);
					imgComic.setImageBitmap(ComicBrowserPage.this.bmImage);
					imageQuality = true;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public ComicBrowserPage() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(
				R.layout.fragment_comicbrowser_page_split_disable, container, false);
		mainActivity = (Main) getActivity();
		comicProvider = this.mainActivity.comicProvider;
		imgComic = (C4MImageViewTouch) view
				.findViewById(R.id.img_comic);
		pb = (ProgressBar) view.findViewById(R.id.progressbar);

		return view;
	}
	
	/**
	 * Needs onCreateView to have run, since the task uses comicProvider. Each call makes its own
	 * pool, so overlapping calls can load at the same time.
	 */
	public void loadImage(int position, int split){
		Log.d(TAG, String.format("载入精细图: %d", position));// Log
		ScheduledExecutorService stpe = Executors.newScheduledThreadPool(4);
		stpe.execute(new ImageLoaderRunnable(position, split));
		// The pool's thread ends once the load is done.
		stpe.shutdown();
	}
	
	public void loadImagePreview(int position, int split){
		Log.d(TAG, String.format("载入缩略图: %d", position));// Log
		ScheduledExecutorService stpe = Executors.newScheduledThreadPool(4);
		stpe.execute(new PreviewImageLoaderRunnable(position, split));
		stpe.shutdown();
	}

	class ImageLoaderRunnable implements Runnable{
		
		int _position;
		int _split;
		
		public ImageLoaderRunnable(int position, int split) {
			_position = position;
			_split = split;
		}

		@Override
		public void run() {
			Log.d(TAG, "ImageLoaderRunnable()");
			Log.d(TAG, "test0");
			// The preview reference is dropped without recycling, so the preview stays drawn until
			// the full image replaces it.
			if (bmImagePreview != null) {
				Log.d(TAG, "test1");
				
				Log.d(TAG, "test2");
				bmImagePreview = null;
				Log.d(TAG, "test3");
			}
			Log.d(TAG, "test4");
			// The load runs on the pool thread, and the result reaches the view only through
			// MSG_IMG_LOADED.
			bmImage = comicProvider.getImage(_position, _split);
			Log.d(TAG, "test5");
			Message msg = new Message();
			Log.d(TAG, "test6");
			msg.what = MSG_IMG_LOADED;
			Log.d(TAG, "test7");
			uiHandler.sendMessage(msg);
			Log.d(TAG, "test8");
		}
		
	}
	
	class PreviewImageLoaderRunnable implements Runnable{
		
		int _position;
		int _split;
		
		public PreviewImageLoaderRunnable(int position, int split) {
			_position = position;
			_split = split;
		}

		@Override
		public void run() {
			Log.d(TAG, "PreviewImageLoaderRunnable()");
			// Clearing bmImage makes the handler skip a MSG_IMG_LOADED from an earlier full load
			// that it has not yet handled.
			if (bmImage != null) {
				bmImage = null;
			}
			// Requires onCreateView to have run, since view is read here.
			final ProgressBar pb = (ProgressBar) view
					.findViewById(R.id.progressbar);
			// The view is changed on the UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					pb.setVisibility(View.INVISIBLE);
				}
			});
			bmImagePreview = comicProvider.getImagePreview(_position, _split);
			Message msg = new Message();
			msg.what = MSG_PREVIEW_IMAGE_LOADED;
			uiHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Both bitmaps are recycled and released here. A message still queued for them is then skipped
	 * by uiHandler's null check.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		if (bmImage != null) {
			bmImage.recycle();
			bmImage = null;
		}
		if (bmImagePreview != null) {
			bmImagePreview.recycle();
			bmImagePreview = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}
}
