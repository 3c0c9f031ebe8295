/*
 * Measures wall-clock time from construction to stop() and logs it in milliseconds under the given
 * tag.
 */
package net.galdeza.c4m.utils;

import android.util.Log;

import java.util.Date;

public class TimeCost {
	String TAG;
	Date start;
	Date stop;
	public TimeCost(String tag) {
		this.TAG = tag;
		start = new Date(System.currentTimeMillis());
	}
	public void stop() {
		stop = new Date(System.currentTimeMillis());
		// Every call measures from the same start, so repeated stops log cumulative times.
		Log.i(TAG,String.format("耗时 %d 毫秒", stop.getTime()-start.getTime()));
	}
}
