/*
 * Handles start commands that carry a message, an optional launcher activity class name and a
 * category that serves as the notification id. When the command is flagged with INTENT_NOTIFY and
 * the type (the part of the id before '#') is enabled in the default shared preferences, the
 * service either sends a "NOTIFICACION" broadcast while the app runs or posts a system
 * notification. onStartCommand stores the message, launcher and id in fields that showNotification
 * then reads, so the two must run in that order.
 */
package com.fennenex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fennenex.core.R;
import com.fennenex.data.GestorAlarmas;
import com.fennenex.tools.Functions;

import java.util.Iterator;
import java.util.Set;

public class NotifyService extends Service {
	private NotificationManager mNM;
	private String launcherPackage = "";
	private String msg;
	private String notificationid = "id";
	public static final String INTENT_NOTIFY = "com.fennenex.services.INTENT_NOTIFY";
	
	@Override
	public void onCreate() {
		Log.i("NotifyService", "onCreate()");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        
        // launcherPackage is only overwritten when the extra is present, so a command without it
        // keeps the value set by an earlier command.
        if(intent.getExtras().getString("launcherPackage")!=null)
        	launcherPackage = intent.getExtras().getString("launcherPackage");
        msg = intent.getExtras().getString("message");
        // Only the first category is taken; with no categories notificationid keeps its previous
        // value, or "id" on the first command.
        Set<String> categories = intent.getCategories();
        if(categories!=null)
			for (Iterator<String> iterator = categories.iterator(); iterator.hasNext();) {
				notificationid = iterator.next();
				break;
			}
        
        // Without this extra set to true nothing is broadcast or shown and the command only stores
        // its values.
        boolean forzado = intent.getBooleanExtra(INTENT_NOTIFY, false);
        if(forzado){
        	
        	//ignoramos las notificaciones desactivadas por la config
        	String tipo_global = notificationid.split("#")[0];
        	SharedPreferences prefs = PreferenceManager
        			.getDefaultSharedPreferences(getApplicationContext());
        	if(GestorAlarmas.isTipoActive(prefs, tipo_global))
        	{
        		//si la app está abierta se avisa por broadcast; si no, se muestra la notificación
        		boolean runningApp = Functions
	        			.isAppRunning(getApplicationContext());
	        	if (runningApp) {
	        		String tipoAccion = "";
	        		// Type "2" gives ENTRENAMIENTO, "1" gives MEJORAR, and any other type sends an
	        		// empty action.
	        		if(tipo_global.equals("2")){
	        			tipoAccion = "ENTRENAMIENTO";
	        		}
	        		else if(tipo_global.equals("1")){
	        			tipoAccion = "MEJORAR";
	        		}
	
	        		Bundle datos = new Bundle();
	        		datos.putString("accion", tipoAccion);
	        		datos.putString("message", msg);
	        		// Same hash as the notification id used by showNotification for non-"4" types,
	        		// so receivers can match the two.
	        		datos.putInt("tipoId", notificationid.hashCode());
	        		Intent broadcastIntent = new Intent();
	    			Functions.myLog("local", "sendBroadCast");
	    			broadcastIntent.setAction("NOTIFICACION");
	    			broadcastIntent.putExtra("notificacion", datos);
	    			getApplicationContext().sendBroadcast(broadcastIntent);
	
	        	} else {
	        		showNotification();
	        	}
	        }
        }
       

        // The system does not recreate the service with a null intent if it is killed after this
        // returns.
        return START_NOT_STICKY;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class ServiceBinder extends Binder {
		/**
		 * Package-private, so only callers in this package can reach the service instance through
		 * the binder.
		 */
		NotifyService getService() {
			return NotifyService.this;
		}
	}
	
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new ServiceBinder();
	
	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {
		CharSequence title = getString(R.string.app_name);
		
		int icon = R.drawable.ic_launcher;
		// Set the icon, scrolling message and timestamp
		CharSequence text;
		if(msg==null)
			text = "";
		else
			text = msg;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(icon).setTicker(text).setWhen(System.currentTimeMillis());
		
		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent mIntent=null;
		if(launcherPackage!=null && launcherPackage.length()>0){
			mIntent = new Intent();
			mIntent.setClassName(this, launcherPackage);
			mIntent.setAction(Intent.ACTION_MAIN);
			mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// With no launcher class the notification has no content intent and tapping it opens
		// nothing.
		PendingIntent contentIntent = mIntent==null ? null : PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
		
		// Set the info for the views that show in the notification panel.
		Notification notification = builder.setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();
		// Qué tipo de notificación es? formación, entrenamiento, entenamiento preparado...
		String tipo_global = notificationid.split("#")[0];
		
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notification.sound = alarmSound;
		// Alternates off and on times in milliseconds: wait 600, vibrate 600, wait 0, vibrate 300.
		long[] vibartionPattern = {600,600,0,300};
		notification.vibrate = vibartionPattern;
		
		// Send the notification.
		if(tipo_global.equals("4")) // caso especial: el tipo 4 usa siempre el mismo id de notificación
			mNM.notify(4, notification);
		else
			mNM.notify(notificationid.hashCode(), notification);
		// Stops the service after posting; the broadcast path does not reach this call.
		stopSelf();
	}
}
