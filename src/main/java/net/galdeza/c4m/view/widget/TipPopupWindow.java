/*
 * Square tip popup with a message that closes itself after delayMillis unless auto dismissal is
 * switched off, in which case notifyDismiss schedules the close. Every dismiss restores the 1000
 * ms delay and auto dismissal, so those settings last for one showing and must be set again before
 * each showAtLocation.
 */
package net.galdeza.c4m.view.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.galdeza.c4m.R;
import net.galdeza.c4m.utils.SystemUtils;

public class TipPopupWindow extends PopupWindow
{
	private View contentView;
	private TextView tipMessageView;
	
	private String tipMessage;
	private boolean autoDissmiss = true;
	
	private Handler dissmissHandler = new Handler();
	private Runnable r = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};
	private int delayMillis = 1000;
	private Activity ownerActivity = null;

	public TipPopupWindow(Context context)
	{
		super(context);
	}

	public TipPopupWindow( Activity ownerActivity, View v)
	{
		super(v);	
		this.ownerActivity = ownerActivity;
		this.contentView = v;
		initWindow();
	}
	
	private void resetDefault(){
		delayMillis = 1000;
		autoDissmiss = true;
	}
	
	private void initWindow(){
		int shortSide;
		int screenWidth = SystemUtils.getScreenWidth(ownerActivity);
		int screenHeight = SystemUtils.getScreenHeight(ownerActivity);
		if(screenWidth < screenHeight){
			shortSide = screenWidth;
		}else{
			shortSide = screenHeight;
		}
		// Each side is 35% of the shorter screen side; a 1080 x 1920 screen gives 378 px.
		int widthHeightSize = (int) (shortSide * 0.35);
		int h = widthHeightSize;
		int w = widthHeightSize;

		this.setWidth(w);
		this.setHeight(h);
		this.setOutsideTouchable(true);
		tipMessageView = (TextView) contentView.findViewById(R.id.tip_message);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		resetDefault();
	}

	public void setTipMessage(String msg){
		this.tipMessage = msg;
		tipMessageView.setText(this.tipMessage);
	}
	
	public void setDelayMillis(int delayMillis) {
		this.delayMillis = delayMillis;
	}
	
	public int getDelayMillis() {
		return this.delayMillis;
	}
	
	public void setAutoDissmiss(boolean autoDissmiss) {
		this.autoDissmiss = autoDissmiss;
		// Switching either way also cancels any pending dismissal.
		dissmissHandler.removeCallbacks(r);
	}

	public void notifyDismiss() {
		// Posts without cancelling first, so each call schedules its own dismissal.
		dissmissHandler.postDelayed(r, delayMillis);
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// A dismissal left over from an earlier showing does not close this one.
		dissmissHandler.removeCallbacks(r);
		if(autoDissmiss){
			dissmissHandler.postDelayed(r, delayMillis);
		}
	}
}
