/*
 * Receives Google Cloud Messaging callbacks. Incoming messages are forwarded unchanged to
 * BackgroundService. A new registration id is reported to the game server's apns.php together with
 * device details. Errors and unregistration are only logged.
 */
package com.fennenex.fmsscn2014;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fennenex.compat.Compatibility;
import com.fennenex.connect.NetUtils;
import com.fennenex.data.Config;
import com.fennenex.db.Database;
import com.fennenex.tools.Functions;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService 
{
	@Override
	protected void onError(Context context, String errorId) 
	{
		Functions.myLog("GCM", "Error registrando: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Functions.myLog("GCM", "onMessage: " + intent);
		// BackgroundService's accion extra then decides how the push is handled, and per-user
		// preferences may suppress it.
		Intent intentService = new Intent(this, BackgroundService.class);
		intentService.putExtras(intent.getExtras());
		startService(intentService);
	}

	@Override
	protected void onRegistered(Context context, final String registrationId) 
	{
		Functions.myLog("GCM", "Dispositivo registrado: " + registrationId);
		
		Config.gcm_senderid = registrationId;
		
		// Only a non-null, non-empty id is reported to the server.
		if(registrationId != null && (registrationId == null || registrationId.length() > 0) && !registrationId.equals(""))
		{
			// Sends the same device fields as Launcher.registerGCM, plus the session email. Only
			// maker, model and email are URL-encoded.
			final String post = 	"lic="+Config.lic+
									"&deviceuid="+Compatibility.getUniqueUserID(getApplicationContext())+
									"&appversion="+Compatibility.getAppVersionName(getApplicationContext())+
									"&devicemaker="+Uri.encode(Compatibility.getDeviceManufacturer())+
									"&devicemodel="+Uri.encode(Compatibility.getDeviceModel())+
									"&deviceversion="+Compatibility.versionName()+
									"&email="+Uri.encode(Database.db.getVarSession("email", ""))+
									"&idioma="+Config.config_idioma_por_defecto+
									"&num_version="+Compatibility.getAppVersionName(getApplicationContext()) + 
									"&devicetoken="+registrationId;
			
			// The request runs on its own thread. The path is built from whatever Config.gameURL
			// holds, which Launcher.loadCore sets before it starts registration.
			new Thread(new Runnable() 
			{
				@Override
				public void run() {
					NetUtils.doConnect(Config.gameURL+"apns.php", post);
				}
			}).start();	
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		Functions.myLog("GCM", "Dispositivo des-registrado: " + registrationId);
	}
	//Devolvemos el senderId configurado
	@Override
	protected String[] getSenderIds(Context context)
	{
		// Returns a single sender id, read from Config.config_gcm_senderid.
		String[] senderId = {Config.config_gcm_senderid};
		return senderId;
	}
}
