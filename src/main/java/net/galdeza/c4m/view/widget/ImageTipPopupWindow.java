/*
 * Popup showing a tip image and message, found by id in the given content view, that closes itself
 * a set delay after each showAtLocation, 2000 ms by default.
 */
package net.galdeza.c4m.view.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.galdeza.c4m.R;

public class ImageTipPopupWindow extends PopupWindow
{
	private View contentView;
	private TextView tipMessageView;
	private ImageView tipImageView;
	
	private String tipMessage;
	private int imageResId = R.drawable.ic_launcher;
	
	/**
	 * Posts the dismissal on the thread that created the popup.
	 */
	private Handler dissmissHandler = new Handler();
	private Runnable r = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};
	private int delayMillis = 2000;
	private Context mContext = null;

	public ImageTipPopupWindow(Context context)
	{
		super(context);
	}

	public ImageTipPopupWindow(Context cxt, View contentView, int w, int h){
		super(contentView);
		mContext = cxt;	
		this.contentView = contentView;
		initWindow(w, h);
	}
	
	private void initWindow(int w,int h){
		// Zero or negative sizes mean wrap content, so passing 0, 0 sizes the popup to its
		// content.
		if(h <= 0){
			h = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		if(w <= 0){
			w = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		this.setWidth(w);
		this.setHeight(h);
		this.setOutsideTouchable(true);
		
		tipMessageView = (TextView) contentView.findViewById(R.id.image_tip_message);
		tipImageView = (ImageView) contentView.findViewById(R.id.image_tip_image);
		
		// Views missing from the layout are skipped here; at this point the message is unset and
		// the image is the default icon.
		if(tipMessageView != null){
			tipMessageView.setText(tipMessage);
		}
		
		if(tipImageView != null){
			tipImageView.setImageResource(imageResId);
		}
	}
	
	public void setTipMessage(String msg){
		this.tipMessage = msg;
		tipMessageView.setText(this.tipMessage);
	}
	
	/**
	 * Takes effect from the next showAtLocation; a dismissal already pending keeps its old delay.
	 */
	public void setDelayMillis(int delayMillis) {
		this.delayMillis = delayMillis;
	}
	
	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
		tipImageView.setImageResource(this.imageResId);
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// Each show replaces any pending dismissal with its own.
		dissmissHandler.removeCallbacks(r);
		dissmissHandler.postDelayed(r, delayMillis);
	}
}
