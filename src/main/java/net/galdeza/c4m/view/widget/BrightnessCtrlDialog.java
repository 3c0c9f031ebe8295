/*
 * Dialog that sets screen brightness from a seek bar or from horizontal drags anywhere on its
 * layout, applying each change to the screen and saving it as the app's brightness setting. It
 * opens at the saved app brightness, or at the system brightness when the saved value reads -1.
 * The context passed in must be an Activity, since every constructor casts it.
 */
package net.galdeza.c4m.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import net.galdeza.c4m.R;
import net.galdeza.c4m.utils.AppSettingUtils;
import net.galdeza.c4m.utils.SystemUtils;

public class BrightnessCtrlDialog extends Dialog {
	private Activity activity;
	/**
	 * Offset between seek bar progress and brightness, so the bar covers 10 to 255 and brightness
	 * never goes below 10.
	 */
	private static final int BRIGHTNESS_DIFF = 10;

	private int maxBrightness = 255;
	private int curBrightness;
	private SeekBar brightLimitBar;

	public BrightnessCtrlDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.activity = (Activity) context;
	}

	public BrightnessCtrlDialog(Context context, int theme) {
		super(context, theme);
		this.activity = (Activity) context;
	}

	public BrightnessCtrlDialog(Context context) {
		super(context);
		this.activity = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_brightness_ctrl);
		setCanceledOnTouchOutside(true);
		curBrightness = AppSettingUtils.getAppBright(activity);
		if (curBrightness == -1) {
			curBrightness = SystemUtils.getScreenBrightness(activity);
		}

		brightLimitBar = (SeekBar) findViewById(R.id.brightnessLimit);
		// Max is 245 and progress is brightness minus 10; for example, brightness 110 shows as
		// progress 100.
		brightLimitBar.setMax(maxBrightness - BRIGHTNESS_DIFF);
		brightLimitBar.setProgress(curBrightness - BRIGHTNESS_DIFF);
		brightLimitBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public void onProgressChanged(SeekBar seek, int progress,
							boolean fromTouch) {
						curBrightness = progress + BRIGHTNESS_DIFF;
						SystemUtils.setScreenBrightness(activity,
								curBrightness);
						AppSettingUtils.setAppBright(activity, curBrightness);
					}
				});


		RelativeLayout layout = (RelativeLayout) findViewById(R.id.bightness_ctrl_layout);
		layout.setOnTouchListener(new View.OnTouchListener() {
			// In onCreate the dialog is not laid out yet, so the width is read again at each touch.
			// A width below the bar's max falls back to 1 px per step.
			private int dialogWidth = layout.getWidth();
			private float firstDownX = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dialogWidth = v.getWidth();
				// Pixels per progress step; for example, a 490 px wide layout over max 245 gives 2
				// px per step.
				int flippingUnit = dialogWidth / brightLimitBar.getMax();
				if (flippingUnit == 0) {
					flippingUnit = 1;
				}
				float newX = event.getX();
				// Each new touch is measured from where it goes down.
				if (firstDownX == -1 || event.getAction() == MotionEvent.ACTION_DOWN) {
					firstDownX = newX;
				}
				int curProgress = brightLimitBar.getProgress();
				// Integer division drops partial steps: moving 7 px at 2 px per step gives 3
				// steps, and because the start then resets to the new x, the leftover pixel is not
				// carried.
				int offset = (int) ((newX - firstDownX) / flippingUnit);
				if(Math.abs(offset) >= 1){
					// setProgress clamps to 0..max, so brightness is read back from the bar rather
					// than computed from the offset.
					brightLimitBar.setProgress(curProgress + offset);
					firstDownX = newX;
					curBrightness = brightLimitBar.getProgress()
							+ BRIGHTNESS_DIFF;
					SystemUtils.setScreenBrightness(activity,
							curBrightness);
					AppSettingUtils.setAppBright(activity, curBrightness);
				}
				// Consumes every touch so the rest of the drag keeps reaching this listener.
				return true;
			}
		});
	}

}
