/*
 * Lets the user write a post and share the current comic page to a Weibo account through Main's
 * _sb object. pageIndex, splitMode and weiboAgent come through setters and must be set before
 * onCreateView, which shows the page preview, a default text and the account name. Sending checks
 * the network, logs in if needed, swaps the preview for the full image, shares it and returns to
 * the browser.
 */
package net.galdeza.c4m.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.utils.SystemUtils;
import net.galdeza.c4m.view.widget.ImageTipPopupWindow;

public class ComicShare extends Fragment {

	private static final String TAG = "ComicShare";

	Main mainActivity = null;
	ComicProvider comicProvider = null;

	private EditText shareContentEdit;
	private ImageView shareImageView;
	private Button backBtn;
	private Button sendWeiboBtn;
	private Bitmap sharedImage;
	/**
	 * Page and split passed to the provider for both the preview and the full image.
	 */
	private int pageIndex;
	private int splitMode;
	// 选择第三方微博的代理
	private int weiboAgent;
	private TextView weiboAccountView;
	private LayoutInflater inflater;

	/**
	 * Used only to delay showing the keyboard.
	 */
	private Handler uiHandler = new Handler();

	InputMethodManager keyboard = null;

	public ComicShare() {
	}

	private void initViews(View view) {
		if (view != null) {
			shareImageView = (ImageView) view.findViewById(R.id.shared_comic);
			// The image view takes focus first, keeping the initial focus off the text box.
			shareImageView.setFocusableInTouchMode(true);
			shareImageView.requestFocus();
			shareContentEdit = (EditText) view.findViewById(R.id.share_content_text);
			backBtn = (Button) view.findViewById(R.id.share_backbtn);
			sendWeiboBtn = (Button) view.findViewById(R.id.share_sendbtn);
			weiboAccountView = (TextView) view.findViewById(R.id.weibo_account);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_comic_share, container, false);
		initViews(view);
		mainActivity = ((Main) getActivity());
		comicProvider = mainActivity.comicProvider;

		// Runs 300 ms after view creation. keyboard stays null until then, and onPause checks for
		// that.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				keyboard = (InputMethodManager) mainActivity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(shareContentEdit, 0);
			}
		}, 300);

		weiboAccountView.setText(mainActivity._sb.getUsername(weiboAgent));
        String shareContent = String.format("我正在看《%s》 @示例账号",
                comicProvider.getBookName());
        shareContentEdit.setText(shareContent);
        // Only the preview is loaded here. The full image is fetched when sending.
        sharedImage = comicProvider.getImagePreview(pageIndex, splitMode);
        shareImageView.setImageBitmap(sharedImage);
		return view;
	}

	@Override
	public void onStart() {
		// Listeners are attached in onStart, after onCreateView has created the buttons.
		sendWeiboBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isNetWork = SystemUtils.networkAvailable(mainActivity);
				if (!isNetWork) {
					// When offline, a square tip popup 60% of the screen width is centred over the
					// image's parent and nothing is sent.
					View contentView = inflater.inflate(R.layout.dialog_image_tip, null);
					int width = SystemUtils.getScaleScreenWidth(mainActivity, 0.6f);
					ImageTipPopupWindow imageTip = new ImageTipPopupWindow(mainActivity, 
							contentView, width , width);
					imageTip.setImageResId(R.drawable.software_friendly_tip);
					imageTip.setTipMessage("您的网络好像还不能用噢！");
					imageTip.showAtLocation((View)shareImageView.getParent(), 
							Gravity.CENTER, 0, 0);
				} else {
					// Login is requested when the agent is not available, and sharing follows in
					// the same click.
					if (!mainActivity._sb.isAvailable(weiboAgent)) {
						mainActivity._sb.login(weiboAgent);
					}
					// The preview is recycled before the full image is loaded, freeing its memory
					// first. sharedImage then holds the full image until onDestroy.
					if (sharedImage != null) {
						if (!sharedImage.isRecycled()) {
							sharedImage.recycle();
						}
						sharedImage = null;
						System.gc();
					}
					sharedImage = comicProvider.getImage(pageIndex, splitMode);
					mainActivity._sb.share(weiboAgent, shareContentEdit.getText().toString(),
							sharedImage);
					mainActivity.loadComicBrowser();
				}
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main mainActivity = (Main) getActivity();
				mainActivity.loadComicBrowser();
			}
		});
		super.onStart();
	}

	public int getWeiboAgent() {
		return weiboAgent;
	}

	public void setWeiboAgent(int weiboAgent) {
		this.weiboAgent = weiboAgent;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setSplitMode(int splitMode) {
		this.splitMode = splitMode;
	}

	@Override
	public void onPause() {
		// Skipped when the keyboard was never shown. The window token comes from the activity's
		// focused view.
		if (keyboard != null) {
			keyboard.hideSoftInputFromWindow(
					mainActivity.getCurrentFocus().getWindowToken(),
					0);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestory");
		super.onDestroy();
		// Whichever image is held, preview or full, is recycled when the fragment is destroyed.
		if (sharedImage != null) {
			if (!sharedImage.isRecycled()) {
				sharedImage.recycle();
			}
			sharedImage = null;
			System.gc();
		}
	}
}
