/*
 * Start-up activity. It reads the licence number and game URL from resources and keeps any push
 * bundle it was opened with. It clears status-bar notifications and prepares the database, global
 * Config values and the image loader. Two seconds later it asks the server for the real game URL.
 * A successful reply sets Config.gameURL and the GCM sender id, starts push registration and opens
 * Login. It also serves as the IReset target that restarts or closes the app.
 */
package com.fennenex.fmsscn2014;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.fennenex.commons.CommonActivity;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.connect.NetUtils;
import com.fennenex.core.Login;
import com.fennenex.core.MainActivity;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.db.Database;
import com.fennenex.interfaces.IReset;
import com.fennenex.tools.Functions;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class Launcher extends CommonActivity implements IReset
{
	private String GAME_URL;
	private int LIC;
	/**
	 * Holds the push bundle that opened this activity, or null on a normal launch. loadGame
	 * forwards it to Login.
	 */
	private Bundle b = null;
	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		
		//Cargamos la lic y gameurl
		loadLicGameUrl();
		
		//Comprobamos si nos llega el bundle de una notificacion
		if(getIntent() != null && getIntent().getExtras() != null)
		{
			// This is the bundle BackgroundService put into the notification intent.
			b = getIntent().getExtras().getBundle("notificacion");
		}
		//Eliminamos todas las notificaciones cargadas en la barra task del dispositivo
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Also removes the fixed-id notification that BackgroundService posts.
		mNotificationManager.cancelAll();
		
		loadDatabase();
		
		// Must run before loadCore, because the connection post reads Config.lic, which loadConfig
		// sets.
		loadConfig();
		
		//Cargamos el core pasados 2 segundos
		new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadCore();
            }
        }, 2000);	
	}
	
	private void loadLicGameUrl()
	{
		//LIC
		LIC = Integer.parseInt(getString(R.string.lic));
		
		//GAME_URL
		GAME_URL = getString(R.string.game_url);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		Functions.myLog("zzz", "Launcher - OnResume");
	}
	
	private void loadCore()
	{
		//DeviceId
		final String deviceuid = Compatibility.getUniqueUserID(getApplicationContext());
		final String app_version = Compatibility.getAppVersionName(this);
		
		//Post
		String post = 	"deviceuid="+deviceuid+
						"&version="+app_version+
						"&lic="+Config.lic;
		
		Runnable runloadUrl = new Runnable(){
			@Override
			public void run() 
			{
				// Uses the inherited isErrorManager check, so the body runs only when the reply
				// carries no error.
				if(!isErrorManager())
				{
					// Ensures exactly one slash before android/. A url ending in games and one
					// ending in games/ both become games/android/.
					String url_real = Data.getInstance(receivedData).getString("url").toString() + 
							  (!Data.getInstance(receivedData).getString("url").toString().endsWith("/") ? "/" : "") + 
							  "android/";
					Config.gameURL = url_real;
					//Tomamos el senderId GCM recibido del servidor
					Config.gcm_senderid = Data.getInstance(receivedData).getString("config_gcm_senderid").toString();
					//Una vez que sabemos que nuestro sistema ha ido bien, podemos registrar nuestro sistema notificativo.
					try 
					{
						// registerGCM posts to Config.gameURL and registers with
						// Config.gcm_senderid, so both are set above first. Any exception, such as
						// one from the GCMRegistrar device or manifest checks, is caught so that
						// loadGame still runs.
						registerGCM();
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
					loadGame();
				}
			}
		};

		// runloadUrl is the last runnable handed to Connect_Holder; the runnable before it is
		// empty.
		new ConnectToServerAsyncTask().execute(new Connect_Holder(GAME_URL, post, 
					2,
					new Runnable(){
						@Override
						public void run() 
						{}
					}, 
					runloadUrl));
	}
	
	private void loadConfig()
	{
		//DebugMode
		setDebugMode();
				
		//Sistemas
		setImageDownloadConfig();
				
		//Constante lic
		Config.lic = LIC;
		// The team id takes the same value as the licence number.
		Config.id_equipo = LIC;
		Config.ticket = "";
		
		//Nombre de la clase launcher
		Config.launcherpackage = getClass().getName();
		
		// The static reference lets MainActivity reach this activity's reset and salirDelTodo.
		MainActivity.ireset = (IReset) this;
	}
	
	private void setDebugMode()
	{
		try
		{
			// Any failure to read the package info falls back to debuggable false.
			Compatibility.debuggable = (getPackageManager().getPackageInfo(getPackageName(), 0x00004000).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
		catch (Exception e)
		{
			Compatibility.debuggable = false;
		}
		
		if(Compatibility.debuggable)
			Functions.myLog("Debug on");
		else
			Functions.myLog("Debug off");
	}
	
	private void setImageDownloadConfig()
	{
		//Config de la descarga
		File cacheDir = Config.setCacheDir(getApplicationContext());
		// Uses 50 download threads, a 2 MiB (2 * 1024 * 1024 bytes) frequency-limited memory cache
		// and an unlimited disc cache in cacheDir. Cached files are named by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		        .threadPoolSize(50)
		        .threadPriority(0)
		        .denyCacheImageMultipleSizesInMemory()
		        .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
		        .discCache(new UnlimitedDiscCache(cacheDir))
		        .discCacheFileNameGenerator(new Md5FileNameGenerator())
		        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		        .enableLogging()
		        .build();
		ImageLoader.getInstance().init(config);
	}
	
	private void loadDatabase()
	{
		// Database.db can be used only after initialize. The session is loaded, then cleared of
		// everything except the user id.
		Database.initialize(getApplicationContext());
		//Leer session desde BD
		Database.db.session_GetAll();
		Database.db.session_ClearExceptUserID();
	}
		
	private void loadGame()
	{
		// Login receives the server reply as a JSON string and, when the app was opened from a
		// notification, the push bundle.
		Intent i = new Intent(this, Login.class);
		if(b != null)
			i.putExtra("notificacion", b);
		//Pasamos el json como string para que llegue intacto al login
		i.putExtra("received_data", receivedData.toString());
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
		
	private void registerGCM()
	{
		//Este método es de google para registrar id's notificativas
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty or null id means the device has not registered with GCM yet.
		Config.device_token = regId;
		if(regId != null && !regId.equals(""))
		{		
			Functions.myLog("GCM", "El dispositivo ya estaba registrado. Lanzamos update de apns.php");
			final String post = 	
					"lic="+Config.lic+
					"&deviceuid="+Compatibility.getUniqueUserID(getApplicationContext())+
					"&appversion="+Compatibility.getAppVersionName(getApplicationContext())+
					"&devicemaker="+Uri.encode(Compatibility.getDeviceManufacturer())+
					"&devicemodel="+Uri.encode(Compatibility.getDeviceModel())+
					"&deviceversion="+Compatibility.versionName()+
					"&idioma="+Config.config_idioma_por_defecto+
					"&num_version="+Compatibility.getAppVersionName(getApplicationContext()) +
					"&devicetoken="+Config.device_token;
			// For an already registered device, the details are sent to apns.php again on a
			// background thread. Unlike GCMIntentService.onRegistered, this post has no email.
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					NetUtils.doConnect(Config.gameURL+"apns.php", post);
					Functions.myLog("gcm", "post: " + post);
				}
			}).start();	
		}
		else
		{
			Functions.myLog("GCM", "Comenzamos a registrar el dispositivo");
			// checkDevice and checkManifest throw when the device or manifest cannot use GCM.
			// register completes asynchronously, and the result arrives in
			// GCMIntentService.onRegistered.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			GCMRegistrar.register(this, Config.gcm_senderid);
		}
	}

	@Override
	public void reset() {
		// CLEAR_TOP removes the activities above an existing Launcher, and NO_HISTORY keeps this
		// launch off the back stack once the user leaves it. The new Launcher then repeats the
		// whole start-up sequence.
		Intent i = new Intent(this, Launcher.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
    	           Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public void salirDelTodo() {
		
		// Only this activity is finished here.
		finish();
	}
}
