/*
 * Listens for storage being mounted, unmounted or shared over USB, and moves Main between the
 * startup screen and a freshly scanned bookshelf. registerEvent creates the one registered
 * instance and must run before unregister, which releases it through the same Main.
 */
package net.galdeza.c4m.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.galdeza.c4m.activity.Main;

/**
 * 存储介质状态。USB共享或卸载时回到启动界面，重新挂载后重新扫描并载入书架。
 */
public class UsbStateReceiver extends BroadcastReceiver {
	/** 已注册的接收器。 */
	private static UsbStateReceiver receiver = null;

	private Main main = null;

	private UsbStateReceiver(Main main) {
		this.main = main;
	}

	public static void registerEvent(Main main) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry a file: URI of the volume, so without this scheme the filter
		// would match none of them.
		filter.addDataScheme("file");
		receiver = new UsbStateReceiver(main);
		main.registerReceiver(receiver, filter);
	}

	public static void unregister() {
		receiver.main.unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_SHARED.equals(action)
				|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			// 漫画不可读，清空并显示启动界面。
			main.comicProvider.disable();
			// The provider is disabled before the startup screen is loaded, so it already reports
			// no comics (the navigation test checks a count of 0) when that screen shows.
			main.loadStartup();
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			// 重新扫描并载入书架。
			main.initComicProviderAndUI();
		}
	}
}
