/*
 * Static helpers for screen metrics, window brightness, connectivity and storage roots. Screen
 * size is not measured here: setScreenSize must be called first, and until then the size getters
 * return 0.
 */
package net.galdeza.c4m.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 屏幕尺寸、亮度、网络与存储介质。
 */
public class SystemUtils {

	/** 保存的屏幕尺寸。 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;

	public static void setScreenSize(Context context, int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public static int getScreenWidth(Context context) {
		return screenWidth;
	}

	public static int getScreenHeight(Context context) {
		return screenHeight;
	}

	public static int getScaleScreenWidth(Context context, float scale) {
		// The product is truncated toward zero: width 721 with scale 0.5 gives 360.
		return (int) (screenWidth * scale);
	}

	/**
	 * 系统亮度，0..255；读不到时为255。
	 */
	public static int getScreenBrightness(Context context) {
		// Reads the global setting, which a window override made by setScreenBrightness does not
		// change.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/**
	 * 设定窗口亮度，brightness为0..255。
	 */
	public static void setScreenBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Window brightness is a 0..1 fraction: 50 becomes about 0.196 and 255 becomes 1.
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	public static boolean networkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network yields null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * 存储介质的根目录：先是主外部存储，再是SECONDARY_STORAGE中存在的目录。
	 */
	public static String[] getMediaList() {
		ArrayList<String> mediaList = new ArrayList<String>();
		mediaList.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// The variable is a colon-separated list; entries that do not exist are dropped, while
			// the primary root is always listed first without an existence check.
			for (String path : secondary.split(":")) {
				if (new File(path).exists()) {
					mediaList.add(path);
				}
			}
		}
		return mediaList.toArray(new String[mediaList.size()]);
	}
}
