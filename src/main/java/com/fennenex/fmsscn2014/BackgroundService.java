/*
 * Handles push messages handed over by GCMIntentService on the worker thread of an IntentService.
 * The accion extra picks auction or partner handling, and a per-user preference can switch off
 * each kind. If the app is running, the whole push bundle goes out as a NOTIFICACION broadcast. If
 * it is not, a status-bar notification is built on the main thread, and tapping it opens Launcher
 * with the same bundle.
 */
package com.fennenex.fmsscn2014;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fennenex.tools.Functions;

public class BackgroundService extends IntentService
{
	/**
	 * The system runs a service constructor on the main thread, so runnables posted to this
	 * handler run there and not on the onHandleIntent worker thread.
	 */
	Handler mMainThreadHandler = null; 
	
	//Metodos creadores necesarios para el funcionamiento correcto del servicio
	public BackgroundService() 
	{
		super(BackgroundService.class.getName());
		mMainThreadHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null && intent.getExtras() != null) 
		{
			Bundle b = intent.getExtras();
			//Obtenemos la accion requerida en el bundle
			String tipo = b.getString("accion");
			
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Preference keys are per user. With last_user_id 7 the auction switch is
			// push_subastas_7. With no stored id the key ends in -1, and a missing key counts as
			// enabled.
			int last_user_id = p.getInt("last_user_id", -1);
			
			// Any accion other than SUBASTA or SOCIOS, or a switched-off preference, drops the
			// message without any output.
			if("SUBASTA".equals(tipo) && p.getBoolean("push_subastas_"+last_user_id, true))
				loadSubasta(b);
			else if("SOCIOS".equals(tipo) && p.getBoolean("push_socios_"+last_user_id, true))
				loadSocios(b);
		}
	}
	
	private void loadSocios(final Bundle b)
	{
		//Si la aplicacion esta abierta, enviar BroadCast
		if(Functions.isAppRunning(getApplicationContext()))
		{
			Intent broadcastIntent = new Intent();
			Functions.myLog("gcm", "sendBroadCast");
            // Receivers registered for the NOTIFICACION action get the full push bundle under the
            // notificacion key.
            broadcastIntent.setAction("NOTIFICACION");
            broadcastIntent.putExtra("notificacion", b);
            getApplicationContext().sendBroadcast(broadcastIntent);
		}
		else
		{
			final String msg = b.getString("message");
			final String ticker = b.getString("ticker");
			mMainThreadHandler.post(new Runnable()
			{
				@Override
			    public void run() 
				{
					mostrarNotificacion(getApplicationContext(), msg, ticker, b);
			    }
			 }); 
		}
	}
	
	/**
	 * Follows the same path as loadSocios; the two differ only in which preference switch let the
	 * call through.
	 */
	private void loadSubasta(final Bundle b)
	{
		//Si la aplicacion esta abierta, enviar BroadCast
		if(Functions.isAppRunning(getApplicationContext()))
		{
			Intent broadcastIntent = new Intent();
			Functions.myLog("gcm", "sendBroadCast");
            broadcastIntent.setAction("NOTIFICACION");
            broadcastIntent.putExtra("notificacion", b);
            getApplicationContext().sendBroadcast(broadcastIntent);
		}
		else
		{
			final String msg = b.getString("message");
			final String ticker = b.getString("ticker");
			mMainThreadHandler.post(new Runnable()
			{
				@Override
			    public void run() 
				{
					mostrarNotificacion(getApplicationContext(), msg, ticker, b);
			    }
			 }); 
		}
	}
	
	private void mostrarNotificacion(Context context, String msg, String ticker, Bundle b)
	{
		//Necesitaremos un builder para crear la notificacion
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(ticker)
		        .setContentText(msg);
		//Declaramos nuestro extra bundle
		Intent resultIntent = new Intent(this, Launcher.class);
		// Launcher reads this bundle back from its notificacion extra in onCreate and passes it on
		// to Login.
		resultIntent.putExtra("notificacion", b);
		//Declaramos un stackBuilder para la notificacion
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(Launcher.class);
		stackBuilder.addNextIntent(resultIntent);
		//Montamos el resto de las cosas de la notificacion
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are replaced by the latest bundle.
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one, so only the latest
		// push stays visible. Launcher.onCreate removes it with cancelAll.
		mNotificationManager.notify(0, mBuilder.build());
	}
}
