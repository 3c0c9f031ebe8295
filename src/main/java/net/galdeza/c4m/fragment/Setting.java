/*
 * Builds the settings screen: navigation to the bookshelf or the about page, one account row for
 * each of two social services, and a chooser for the storage root that holds comics. Account rows
 * and the comic path label are only changed through updateUI, which queues a message for
 * _uiHandler. The initial calls and the repeating Timer thread therefore share one path onto the
 * handler's thread. The binder _sb and the config _config are both taken from Main in
 * onCreateView. Picking a new storage root rewrites and saves that shared config, then asks Main
 * to rebuild its comic provider.
 */
package net.galdeza.c4m.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.config.ConfigHelper;
import net.galdeza.c4m.snsservice.SNSService;
import net.galdeza.c4m.utils.SystemUtils;

/**
 * 设置
 * 
 */
public class Setting extends Fragment {
	// SNSService的IPC对象
	SNSService.SNSBinder _sb = null;
	// Activity对象
	Activity _activity = null;
	Main activityMain = null;
	// 配置文件对象
	Config _config = null;
	// 定时更新用的Timer
	Timer timer = null;

	String[] mediaList = null;
	/**
	 * Built once in onCreateView with the choices and the initial selection, then shown again on
	 * every click of the change-path button.
	 */
	AlertDialog.Builder comicPathChangeDialogBuilder = null;

	// UI控件引用
	TextView txtSinaWeiboName = null;
	TextView txtTencentWeiboName = null;
	Button btnAbout = null;
	Button btnSina = null;
	Button btnTencent = null;
	Button btnBack = null;
	TextView txtComicDir = null;
	Button btnChangeComicPath = null;

	/**
	 * Message codes read by _uiHandler. The service index passed to _sb is fixed in the cases: 0
	 * for Sina and 1 for Tencent.
	 */
	public static final int MSG_UPDATE_SINA_WEIBO = 10;
	public static final int MSG_UPDATE_TENCENT_WEIBO = 11;
	public static final int MSG_UPDATE_COMIC_DIR = 12;

	// 点击新浪weibo的登录按钮
	View.OnClickListener listenerSinaLogin = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			_sb.login(0);
		}
	};
	// 点击新浪weibo的注销按钮
	View.OnClickListener listenerSinaLogout = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			_sb.logout(0);
		}
	};
	// 点击腾讯weibo的登录按钮
	View.OnClickListener listenerTencentLogin = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			_sb.login(1);
		}
	};
	// 点击腾讯weibo的注销按钮
	View.OnClickListener listenerTencentLogout = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			_sb.logout(1);
		}
	};
	
	/**
	 * UI Event Handler
	 */
	private Handler _uiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// 更新新浪weibo标题
			case Setting.MSG_UPDATE_SINA_WEIBO:
				// When the binder is no longer alive the refresh is skipped and the row keeps its
				// previous state.
				if (_sb.isBinderAlive()) {

					String sinaName = _sb.getUsername(0);
					// A null username means signed out, so the row shows the nologin text and a
					// green login button; otherwise it shows a red logout button. The click
					// listener is swapped on each refresh, so a tap triggers the action that
					// matches the state shown.
					if (sinaName == null) {
						sinaName = _activity.getString(R.string.nologin);
						btnSina.setText(R.string.login);
						btnSina.setBackgroundResource(R.drawable.bg_btn_green_cfg);
						btnSina.setOnClickListener(listenerSinaLogin);
					} else {
						btnSina.setText(R.string.logout);
						btnSina.setOnClickListener(listenerSinaLogout);
						btnSina.setBackgroundResource(R.drawable.bg_btn_red_cfg);
					}

					txtSinaWeiboName.setText(sinaName);
				}
				break;

			// 更新腾讯weibo标题
			case Setting.MSG_UPDATE_TENCENT_WEIBO:
				if (_sb.isBinderAlive()) {

					String tencentName = _sb.getUsername(1);
					if (tencentName == null) {
						tencentName = _activity
								.getString(R.string.nologin);
						btnTencent.setText(R.string.login);
						btnTencent.setBackgroundResource(R.drawable.bg_btn_green_cfg);
						btnTencent.setOnClickListener(listenerTencentLogin);
					} else {
						btnTencent.setText(R.string.logout);
						btnTencent.setBackgroundResource(R.drawable.bg_btn_red_cfg);
						btnTencent.setOnClickListener(listenerTencentLogout);
					}

					txtTencentWeiboName.setText(tencentName);
				}

				break;
				
			case MSG_UPDATE_COMIC_DIR:
				// Shows the path held in the shared config, so it reflects a choice from the path
				// dialog once that dialog sends this message.
				txtComicDir.setText(_config.PATH_COMIC);
				break;
				
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		_activity = getActivity();
		activityMain = (Main)_activity;
		activityMain.statusBinder.getService().updateNotify(getString(R.string.app_name), getString(R.string.click_show_comics4me));
		
		// 初始化自定义成员变量
		_config = activityMain._config;

		btnBack = (Button) view.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activityMain.loadBookshelf();
			}
		});

		btnAbout = (Button) view.findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activityMain.loadAbout();
			}
		});

		_sb = activityMain._sb;

		txtSinaWeiboName = (TextView) view.findViewById(R.id.txt_sina_weibo_name);
		txtTencentWeiboName = (TextView) view.findViewById(R.id.txt_tencent_weibo_name);

		btnSina = (Button) view.findViewById(R.id.btn_sina);
		btnTencent = (Button) view.findViewById(R.id.btn_tencent);

		// 更新微博界面
		updateUI(MSG_UPDATE_SINA_WEIBO);
		updateUI(MSG_UPDATE_TENCENT_WEIBO);

		// 开启定时器，更新微博界面
		this.timer = new Timer();
		// The task first runs after 3000 ms and then every 3000 ms; the two direct calls above
		// cover the first three seconds. run executes on the Timer's own thread, which is why it
		// only posts messages.
		this.timer.schedule(new TimerTask() {

			@Override
			public void run() {
				updateUI(MSG_UPDATE_SINA_WEIBO);
				updateUI(MSG_UPDATE_TENCENT_WEIBO);
			}

		}, 3000, 3000);

		// Change Comic Path
		txtComicDir = (TextView) view.findViewById(R.id.txt_comic_dir);
		updateUI(MSG_UPDATE_COMIC_DIR);
		
		btnChangeComicPath = (Button) view.findViewById(R.id.btn_change_comic_path);
		comicPathChangeDialogBuilder = new AlertDialog.Builder(_activity);
		
		// checkedPos counts entries until it finds one contained in PATH_COMIC. With roots {A, B}
		// and PATH_COMIC under B it ends at 1; if nothing matches it ends at mediaList.length.
		int checkedPos = 0;
		mediaList = SystemUtils.getMediaList();
		for (String path : mediaList) {
			if (_config.PATH_COMIC.contains(path)) {
				break;
			} else {
				checkedPos++;
			}
		}
		comicPathChangeDialogBuilder.setSingleChoiceItems(mediaList, checkedPos, this.changeComicPathListener);
		
		btnChangeComicPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comicPathChangeDialogBuilder.show();
			}
		});

		return view;
	}

	DialogInterface.OnClickListener changeComicPathListener
		= new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row, used as an index into mediaList. The comic folder goes
			// under that root and the cache folder under the comic folder, so both paths move
			// together.
			String path = mediaList[which];
			File newPath = new File(path, ConfigHelper.DEFAULT_COMIC_FOLDER);
			_config.PATH_COMIC = newPath.getAbsolutePath();
			
			File cachePath = new File(newPath, ConfigHelper.DEFAULT_CACHE_FOLDER);
			_config.PATH_CACHE = cachePath.getAbsolutePath();
			
			// The in-memory config is already updated and saved locally by the time the label
			// refresh and Main's rebuild run.
			ConfigHelper.save(ConfigHelper.SRC_LOCAL, _config);
			dialog.dismiss();
			
			updateUI(Setting.MSG_UPDATE_COMIC_DIR);
			activityMain.initComicProviderAndUI();
		}
	};

	@Override
	public void onDestroyView() {
		// The timer started in onCreateView stops with the views it updates.
		this.timer.cancel();
		super.onDestroyView();
	}

	/**
	 * 发送消息更新UI
	 * 
	 * @param msgCode
	 */
	private void updateUI(int msgCode) {
		// Handler.sendMessage may be called from any thread, so this one entry point serves both
		// the UI thread and the Timer thread.
		Message msg = new Message();
		msg.what = msgCode;
		_uiHandler.sendMessage(msg);
	}

}
