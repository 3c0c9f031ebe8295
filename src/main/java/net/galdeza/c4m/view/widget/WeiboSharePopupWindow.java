/*
 * Popup with two share buttons, looked up inside the share_dialog view of the given content.
 */
package net.galdeza.c4m.view.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import net.galdeza.c4m.R;

public class WeiboSharePopupWindow extends PopupWindow
{
	private View contentView;
	
	private Button share2Sina;
	private Button share2Tencent;
	
	private Activity ownerActivity = null;
	
	private View.OnClickListener share2SinaListener;
	private View.OnClickListener share2TencentListener;
	
	public WeiboSharePopupWindow(Activity ownerActivity, View contentView, int w,
			int h) {
		super(contentView, w, h);
		this.ownerActivity = ownerActivity;
		this.contentView = contentView.findViewById(R.id.share_dialog);
		initWindow();
	}

	public WeiboSharePopupWindow(Context context)
	{
		super(context);
	}

	
	
	private void initWindow(){
		share2Sina = (Button) contentView.findViewById(R.id.share2sina);
		share2Tencent = (Button) contentView.findViewById(R.id.share2tencent);
	}
	
	/**
	 * Attaches whatever listeners the setters have stored at that moment, so set both first; a
	 * later setter changes nothing until this runs again, and a null listener leaves its button
	 * without one.
	 */
	public void bindOnClickListener(){
		share2Sina.setOnClickListener(share2SinaListener);
		share2Tencent.setOnClickListener(share2TencentListener);
	}
	
	public void setShare2SinaListener(View.OnClickListener share2SinaListener) {
		this.share2SinaListener = share2SinaListener;
	}

	public void setShare2TencentListener(View.OnClickListener share2TencentListener) {
		this.share2TencentListener = share2TencentListener;
	}

}
