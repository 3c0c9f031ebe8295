/*
 * Callback interface whose one method receives a Configuration object.
 */
package net.galdeza.c4m.activity;

import android.content.res.Configuration;

public interface OnConfigurationChangedRunnable {
	public void run(Configuration newConfig);
}
