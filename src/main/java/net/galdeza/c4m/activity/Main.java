/*
 * Hosts the app's screens as fragments swapped into R.id.layout_main, one at a time, and tracks
 * which one is shown in currentFragment so onBackPressed can pick where Back leads. onCreate
 * records the screen size, loads the config, queues the startup screen, binds the SNS and status
 * services and registers the USB receiver. It then hands folder setup to a worker thread, which
 * prepares the comic and cache folders, saves the cache path into the config and queues the
 * bookshelf. Screen changes from any thread go through uiHandler messages. Services and the
 * receiver are released once, either by the exit dialog (which sets released) or by onDestroy.
 */
package net.galdeza.c4m.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.galdeza.c4m.R;
import net.galdeza.c4m.comicprovider.ComicProvider;
import net.galdeza.c4m.config.Config;
import net.galdeza.c4m.config.ConfigHelper;
import net.galdeza.c4m.fragment.About;
import net.galdeza.c4m.fragment.Bookshelf;
import net.galdeza.c4m.fragment.ComicBrowser;
import net.galdeza.c4m.fragment.ComicShare;
import net.galdeza.c4m.fragment.EpisodeList;
import net.galdeza.c4m.fragment.Setting;
import net.galdeza.c4m.fragment.Startup;
import net.galdeza.c4m.receiver.UsbStateReceiver;
import net.galdeza.c4m.snsservice.SNSService;
import net.galdeza.c4m.statusservice.StatusService;
import net.galdeza.c4m.utils.SystemUtils;
import net.galdeza.c4m.view.widget.ExitConfirmDialog;

public class Main extends FragmentActivity {
	/**
	 * Screen codes stored in currentFragment and read only by onBackPressed; the initial 0 matches
	 * no case, so Back does nothing before the first screen is loaded.
	 */
	private static final int FRAGMENT_BOOKSHELF = 1;
	private static final int FRAGMENT_EPISODELIST = 2;
	private static final int FRAGMENT_COMICBROWSER = 3;
	private static final int FRAGMENT_SETTING = 4;
	private static final int FRAGMENT_COMICSHARE = 5;
	private static final int FRAGMENT_ABOUT = 6;
	private static final int FRAGMENT_STARTUP = 7;

	/**
	 * Values for Message.what handled by uiHandler; MSG_FINISH makes the handler call finish().
	 */
	public static final int MSG_LOAD_FRAGMENT_STARTUP = 0;
	public static final int MSG_LOAD_FRAGMENT_BOOKSHELF = 1;
	public static final int MSG_FINISH = 2;

	public static final String TAG = "Main";

	/**
	 * Comic文件夹。
	 */
	static File comicFolder = null;

	/**
	 * Comic缓存文件夹。
	 */
	static File cacheFolder = null;
	
	/**
	 * 提供Comic内容。
	 */
	public ComicProvider comicProvider = new ComicProvider();

	/**
	 * 书架。
	 */
	public Bookshelf bookshelf = null;
	
	/**
	 * 章节列表。
	 */
	private EpisodeList episodeList = null;

	/**
	 * 阅读。
	 */
	public ComicBrowser comicBrowser = null;

	/**
	 * 设置。
	 */
	private Setting setting = null;

	/**
	 * 分享。
	 */
	private ComicShare comicShare = null;

	/**
	 * 关于。
	 */
	private About about = null;
	
	/**
	 * 启动。
	 */
	private Startup startup = null;

	/**
	 * 设备方向。
	 */
	private boolean orientation = true; // true为直立状态，false为横置状态。

	/**
	 * 获取屏幕方向。
	 */
	public boolean getOrientation() {
		return this.orientation;
	}

	/**
	 * 设定屏幕方向。
	 */
	public void setOrientation(boolean ori) {
		// Called from onConfigurationChanged with true for portrait and false for any other
		// orientation.
		this.orientation = ori;
	}

	/**
	 * 线程池。
	 */
	ScheduledExecutorService threadPool = null;

	/**
	 * SNS服务Intent。
	 */
	Intent intentSNS = null;

	/**
	 * StatusService服务Intent。
	 */
	Intent intentStatusService = null;

	/**
	 * 界面管理器。
	 */
	private FragmentManager fragmentManager = null;

	/**
	 * 当前Fragment。
	 */
	private int currentFragment = 0;

	// 配置。
	public Config _config = null;

	// 服务:SNS服务。
	public SNSService.SNSBinder _sb = null;
	/**
	 * Built in initEnviroment; its onServiceConnected stores the binder in _sb and calls
	 * init(this), so _sb stays null until the asynchronous bind completes.
	 */
	public ServiceConnection _sc = null;

	// 服务:Status服务。
	public ServiceConnection scStatus = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			statusBinder = (StatusService.StatusBinder) service;
		}
	};
	/**
	 * Filled by scStatus once the status service connects; null before that.
	 */
	public StatusService.StatusBinder statusBinder = null;

	/**
	 * Set once the exit dialog has released the services and the receiver, so that onDestroy does
	 * not release them again.
	 */
	private boolean released = false;

	/**
	 * UI线程句柄
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is built during field initialisation, so messages are handled on the
			// activity's thread. Unknown codes are ignored, and so is every code once the
			// activity is finishing, e.g. a scan that ends after Back on the startup screen.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MSG_LOAD_FRAGMENT_STARTUP:
				loadStartup();
				break;
			case MSG_LOAD_FRAGMENT_BOOKSHELF:
				loadBookshelf();
				break;
			case MSG_FINISH:
				finish();
				break;
			default:
				break;
			}
			// Handler's own handleMessage does nothing, so this call only keeps the base
			// behaviour.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain R.id.layout_main, the container every load method replaces into.
		setContentView(R.layout.activity_main);
		// 获取并保存屏幕尺寸。
		saveScreenSize();
		initEnviroment();
		testing();
	}

	/**
	 * Reads the default display in pixels at creation time, so width and height follow the
	 * orientation the device has at that moment.
	 */
	private void saveScreenSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// 保存屏幕尺寸。
		SystemUtils.setScreenSize(getApplicationContext(), width, height);
	}

	/**
	 * Order matters: fragmentManager and _config must exist before the queued startup message is
	 * handled and before the worker thread reads _config.PATH_COMIC.
	 */
	private void initEnviroment() {
		// Four-thread pool used for folder setup; onDestroy shuts it down.
		threadPool = Executors.newScheduledThreadPool(4);

		fragmentManager = getSupportFragmentManager();
		// 读取配置文件。
		this._config = ConfigHelper.load(ConfigHelper.SRC_LOCAL);
		// 更新用户界面。
		updateUI(MSG_LOAD_FRAGMENT_STARTUP);

		// 开启并设置联系SNS服务。
		this.intentSNS = new Intent(this, SNSService.class);
		this._sc = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Main.this._sb = (SNSService.SNSBinder) service;
				Main.this._sb.init(Main.this);
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
		// arrives later, not during this call.
		bindService(this.intentSNS, this._sc, Context.BIND_AUTO_CREATE);

		// 开启并连接Status服务。
		this.intentStatusService = new Intent(this, StatusService.class);
		bindService(this.intentStatusService, scStatus, Context.BIND_AUTO_CREATE);

		// 注册USB连接事件
		UsbStateReceiver.registerEvent(this);

		initComicProviderAndUI();
	}

	/**
	 * Runs on the thread pool so disk work stays off the UI thread. It creates the comic folder if
	 * missing, points comicProvider at it, and fixes the cache folder inside it. It then saves the
	 * config, checks the cache folder again on the UI thread, sets the cover cache and finally
	 * queues the bookshelf, so the bookshelf is built only after the provider has both folders.
	 */
	public void initComicProviderAndUI() {
		threadPool.execute(new Runnable() {
			public void run() {
				// Static field, shared by every Main instance.
				Main.comicFolder = new File(_config.PATH_COMIC);
				// 1. 若目录不存在，创建目录。
				if (comicFolder.exists() == false) {
					comicFolder.mkdirs();
				}
				// 1. 从该文件夹读取漫画内容。
				comicProvider.setComicDirectory(comicFolder);

				// 2. 存在后，缓存位置固定为漫画目录下。
				Main.cacheFolder = new File(comicFolder, ConfigHelper.DEFAULT_CACHE_FOLDER);
				// Any earlier cache path is replaced and saved at once; e.g. a PATH_COMIC of
				// /sdcard/c4m gives a cache path of /sdcard/c4m/ followed by DEFAULT_CACHE_FOLDER.
				_config.PATH_CACHE = Main.cacheFolder.getAbsolutePath();
				// 3. 若不存在，创建目录。
				if (Main.cacheFolder.exists() == false) {
					Main.cacheFolder.mkdirs();
				}
				ConfigHelper.save(ConfigHelper.SRC_LOCAL, _config);
				Log.d(TAG, "缓存目录是: " + _config.PATH_CACHE);
				// Toasts are shown from the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// A toast appears only if the folder is still missing when this runs;
						// mkdirs is tried once more, and the toast reports whether that worked.
						if (Main.cacheFolder.exists() == false) {
							if (Main.cacheFolder.mkdirs() == true) {
								Toast.makeText(
										getApplicationContext(),
										String.format("%s: %s",
												getString(R.string.cache_dir_created),
												Main.cacheFolder.getAbsolutePath()),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.cannot_make_cache_dir,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				// 2. 设定缓存文件夹。
				comicProvider.setCoverCacheDir(Main.cacheFolder);

				// 3. 通知更新用户界面。
				updateUI(MSG_LOAD_FRAGMENT_BOOKSHELF);
				Log.d(TAG, "载入配置成功");
			}
		});

	}

	/**
	 * 通知主线程更新用户界面。
	 * 
	 * @param msgCode
	 */
	private void updateUI(int msgCode) {
		Message msg = new Message();
		msg.what = msgCode;
		uiHandler.sendMessage(msg);
	}

	private void testing() {

	}

	/* ================================================================ */

	public void loadBookshelf() {
		// Each load method forces an orientation, replaces whatever sits in layout_main with a new
		// fragment instance, and then records the screen code.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 释放Startup。
		if (this.startup != null) {
			// Only the reference is dropped; the replace below removes the startup fragment from
			// the screen.
			this.startup = null;
		}

		// 重新创建书架。
		this.bookshelf = new Bookshelf();
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 替换fragment。
		fragmentTransaction.replace(R.id.layout_main, this.bookshelf);
		// 提交事务。
		fragmentTransaction.commitAllowingStateLoss();
		// Like the other loaders it allows state loss: the scan may ask for the shelf after the
		// activity state has been saved.
		this.currentFragment = FRAGMENT_BOOKSHELF;
	}

	/**
	 * Used by the exit dialog just before finish(); it uses plain commit, and currentFragment
	 * keeps the bookshelf code.
	 */
	public void unloadBookshelf() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 移除fragment。
		fragmentTransaction.remove(this.bookshelf);
		// 提交事务。
		fragmentTransaction.commit();
		this.currentFragment = FRAGMENT_BOOKSHELF;
	}
	
	public void loadEpisodeList() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 重新创建章节列表。
		this.episodeList = new EpisodeList();
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 替换fragment。
		fragmentTransaction.replace(R.id.layout_main, this.episodeList);
		// 提交事务。
		fragmentTransaction.commitAllowingStateLoss();
		this.currentFragment = FRAGMENT_EPISODELIST;
	}

	public void loadComicBrowser() {
		// The reader is the only screen that lets the user's rotation setting apply; every other
		// screen is locked to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		// 重新创建阅读。
		this.comicBrowser = new ComicBrowser();
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 替换fragment。
		fragmentTransaction.replace(R.id.layout_main, this.comicBrowser);
		// 提交事务。
		fragmentTransaction.commitAllowingStateLoss();
		this.currentFragment = FRAGMENT_COMICBROWSER;
	}

	public void loadSetting() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 重新创建设置。
		this.setting = new Setting();
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 替换fragment。
		fragmentTransaction.replace(R.id.layout_main, this.setting);
		// 提交事务。
		fragmentTransaction.commitAllowingStateLoss();
		this.currentFragment = FRAGMENT_SETTING;
	}

	public void loadComicShare() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 重新创建分享。
		this.comicShare = new ComicShare();
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 替换fragment。
		fragmentTransaction.replace(R.id.layout_main, this.comicShare);
		// 提交事务。
		fragmentTransaction.commitAllowingStateLoss();
		this.currentFragment = FRAGMENT_COMICSHARE;
	}

	public void loadAbout() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 重新创建关于。
		this.about = new About();
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 替换fragment。
		fragmentTransaction.replace(R.id.layout_main, this.about);
		// 提交事务。
		fragmentTransaction.commitAllowingStateLoss();
		this.currentFragment = FRAGMENT_ABOUT;
	}
	
	/**
	 * Reached through MSG_LOAD_FRAGMENT_STARTUP from onCreate.
	 */
	public void loadStartup() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.startup = new Startup();
		// 事务。
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// 替换fragment。
		fragmentTransaction.replace(R.id.layout_main, this.startup);
		// 提交事务。
		fragmentTransaction.commitAllowingStateLoss();
		this.currentFragment = FRAGMENT_STARTUP;
	}

	@Override
	public void onBackPressed() {
		// Back map: reader to episode list, share to reader, about to setting, setting and episode
		// list to bookshelf, startup finishes, and bookshelf either leaves edit mode or asks to
		// exit.
		switch (this.currentFragment) {
		// 从书架退出应用。
		case FRAGMENT_BOOKSHELF:
			if (this.bookshelf._editMode == false) {
				// 退出提示对话框。
				ExitConfirmDialog.Builder builder = new ExitConfirmDialog.Builder(
						this);
				builder.setTitle(R.string.exit);
				builder.setMessage(R.string.sure_to_exit);
				// The positive slot carries the cancel label and only dismisses; the negative slot
				// carries confirm and exits.
				builder.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// 中止服务。
								unbindService(scStatus);
								stopService(intentStatusService);
								// 断开服务。
								unbindService(_sc);
								stopService(intentSNS);
								
								dialog.dismiss();
								
								// 卸载USB连接事件
								UsbStateReceiver.unregister();
								// Set before finish() so onDestroy skips a second unbind, which
								// Android rejects with IllegalArgumentException.
								released = true;
								// 卸载书架。
								unloadBookshelf();
								
								// 销毁activity
								finish();
							}
						});
				builder.create().show();				
			} else {
				// In edit mode Back only leaves edit mode and keeps the app open.
				this.bookshelf.disableEditMode();
			}
			break;
		// 从阅读退出回章节列表。
		case FRAGMENT_COMICBROWSER:
			loadEpisodeList();
			break;
		// 设置退出回书架。
		case FRAGMENT_SETTING	:
			loadBookshelf();
			break;
		case FRAGMENT_STARTUP	:
			// Finishing here makes uiHandler ignore the bookshelf message the folder scan may
			// still send.
			this.finish();
			break;
		case FRAGMENT_COMICSHARE:
			this.loadComicBrowser();
			break;
		case FRAGMENT_ABOUT:
			this.loadSetting();
			break;
		case FRAGMENT_EPISODELIST:
			this.loadBookshelf();
			break;
		}
	}

	/* ================================================================ */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the same result to the SNS binder twice, with 0 and then 1 as the first
		// argument; _sb must already be connected.
		this._sb.onActivityResult(0, requestCode, resultCode,
				data);
		this._sb.onActivityResult(1, requestCode, resultCode,
				data);
	}

	/* ================================================================ */

	public ComicShare getComicShare() {
		return this.comicShare;
	}

	/* ================================================================ */
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // MobclickAgent pause and resume calls are paired with the activity's own pause and
	    // resume.
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {    
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/* ================================================================ */

	@Override
	protected void onDestroy() {
		// Any other end than the exit dialog releases the services and the receiver here.
		if (!this.released) {
			// Reached when the activity ends by any other way than the exit dialog, e.g. Back on
			// the startup screen; the services are only unbound here, not stopped.
			unbindService(scStatus);
			unbindService(_sc);
			UsbStateReceiver.unregister();
		}
		// shutdown lets running tasks finish but accepts no new ones.
		threadPool.shutdown();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Anything other than portrait, such as landscape, is stored as false.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setOrientation(true);
		} else {
			this.setOrientation(false);
		}
	}

}
