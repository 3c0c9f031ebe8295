/*
 * Keeps the app in the foreground while it is bound. onBind builds a notification that reopens
 * Main, promotes the service with startForeground and returns a binder whose getService hands
 * clients this instance. Clients then call updateNotify to change the text. updateNotify reuses
 * the intent that onBind stores, so it relies on a bind having happened first. Both methods post
 * under id 1, so each call replaces the same notification rather than adding one.
 */
package net.galdeza.c4m.statusservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.galdeza.c4m.R;
import net.galdeza.c4m.activity.Main;

public class StatusService extends Service {
	private static String title;
	private static String message;
	Intent intentStatus=null;

	@Override
	public IBinder onBind(Intent intent) {


		intentStatus = new Intent(this, Main.class);
		intentStatus.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntentStatus = PendingIntent.getActivity(getApplicationContext(), 1,intentStatus, 0);

		Notification notify=new Notification(R.drawable.logo7, getString(R.string.app_name),
                System.currentTimeMillis());

		notify.setLatestEventInfo(getApplicationContext(),getString(R.string.app_name),
				getString(R.string.click_show_comics4me),pendingIntentStatus);
		startForeground(1,notify);
		return new StatusBinder();
	}

	public void updateNotify(String title, String message) {
		StatusService.title=title;
		StatusService.message=message;

		// Request code 1 and flags 0 are the same as in onBind, so the tap still brings Main to
		// the front instead of starting a new copy of it.
		PendingIntent pendingIntentStatus = PendingIntent.getActivity(getApplicationContext(), 1,intentStatus, 0);

		Notification notify=new Notification(R.drawable.logo7, getString(R.string.app_name),
				System.currentTimeMillis());

		notify.setLatestEventInfo(getApplicationContext(),title,
				message,pendingIntentStatus);
		startForeground(1,notify);
	}

	public class StatusBinder extends Binder {
		public StatusService getService() {
			return StatusService.this;
		}
	}
}
