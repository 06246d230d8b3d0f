package com.fennenex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fennenex.data.Config;

import java.util.Calendar;

/**
 * Sets the local notifications: at the alarm's time AlarmManager starts NotifyService with the
 * message, the launcher to open and the tipo as the intent's category. One alarm per tipo; a new
 * one replaces the earlier.
 */
public class ScheduleClient {
	private Context mContext;
	
	public ScheduleClient(Context context) {
		mContext = context.getApplicationContext();
	}
	
	public void setAlarmForNotification(String tipo, Calendar c, String message) {
		Intent intent = getIntent(tipo);
		intent.putExtra(NotifyService.INTENT_NOTIFY, true);
		intent.putExtra("message", message);
		intent.putExtra("launcherPackage", Config.launcherpackage);
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), getPendingIntent(intent));
	}
	
	public void cancelAlarm(String tipo) {
		PendingIntent pi = getPendingIntent(getIntent(tipo));
		getAlarmManager().cancel(pi);
		pi.cancel();
	}
	
	/**
	 * Intents differing only in extras are the same PendingIntent; the category tells the tipos
	 * apart.
	 */
	private Intent getIntent(String tipo) {
		Intent intent = new Intent(mContext, NotifyService.class);
		intent.addCategory(tipo);
		return intent;
	}
	
	private PendingIntent getPendingIntent(Intent intent) {
		return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private AlarmManager getAlarmManager() {
		return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}
}
