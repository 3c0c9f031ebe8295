/*
 * Saves and reads the comic-browsing brightness as one int under key "comicbrowse_bright_value",
 * in a private SharedPreferences file named by SP_COMICBROWSE_BRIGHT.
 */
package net.galdeza.c4m.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettingUtils {

	//默认浏览里漫画时有个 亮度值
    public static  final String SP_COMICBROWSE_BRIGHT="COMICBROWSE-BRIGHT";
	public static void setAppBright(Context context, int bright) {
		 SharedPreferences sp = 
				 context.getSharedPreferences(SP_COMICBROWSE_BRIGHT, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor=sp.edit();
		 editor.putInt("comicbrowse_bright_value", bright);
		 // commit writes synchronously, so a getAppBright call straight after sees the new value.
		 editor.commit();
	}
	
	public static int getAppBright(Context context) {
		 SharedPreferences sp = 
				 context.getSharedPreferences(SP_COMICBROWSE_BRIGHT, Context.MODE_PRIVATE);
		 // -1 means no brightness has been saved yet.
		 return sp.getInt("comicbrowse_bright_value",-1);
	}
}
