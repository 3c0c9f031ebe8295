/*
 * Returns one shared HistoryHelper for each dataFolder+comicUID string. The helpers live in a
 * static map for the life of the process, so repeated opens of a comic see the same in-memory
 * history.
 */
package net.galdeza.c4m.history;

import android.util.Log;

import java.util.HashMap;

public class HistoryHelperFactory {
	public static final String TAG = "HistoryHelperFactory";
	
	private static HashMap<String, HistoryHelper> historyHelperCache = new HashMap<String, HistoryHelper>();
	
	public static HistoryHelper create(String dataFolder, String comicUID) {
		for (String key : historyHelperCache.keySet()) {
			String k = new String(dataFolder + comicUID);
			if (k.equals(key)) {
				Log.d(TAG, "缓存命中");
				return historyHelperCache.get(key); 
			}
		}
		
		HistoryHelper hh = new HistoryHelper(dataFolder, comicUID);
		historyHelperCache.put(dataFolder + comicUID, hh);
		return hh;
	}
}
