package com.fennenex.playgames;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.List;

/**
 * Controlador de comunicación con GPS que abstrae a la actividad de la lógica necesaria para manejar el auto-logueo,
 * la validación de la plataforma y el envío de datos entre la plataforma y el back
 * Singelton formator
 * 
 *
 */
public class GPSController {

	//Asociado al callback de mostrar clasificaciones y logros
	/**
	 * Valor para redirigir a GPS
	 */
	public final static int RC_GPSINTENT = 6795;
	/**
	 * Valor para redirigir a otra activdad de la misma app
	 */
	public final static int RC_RESOLVE = 5000;
	/**
	 * Valor para usar el intent
	 */
	public final static int RC_UNUSED = 5001;
	
    // Instancia unica de la clase
    private static GPSController _instance = null;
    
    protected GameHelper mHelper;
    protected GPSLoginListener loginListener;
    
    private boolean debuggable;
    /**
     * Stays false until GPSOnCreate. While false, mHelper stays null and every platform call is
     * skipped.
     */
    private boolean gpsDisponible;
    
    /**
     * Obtiene la instancia de la clase
     * 
     * @return Instacia de GPSController
     */
    public static GPSController GetInstancia() {
        // Created lazily on the first call and never replaced, so every activity shares one
        // mHelper, one login listener and one debug flag.
        if (_instance == null) {
            _instance = new GPSController();
        }
        return _instance;
    }
    
    public interface GPSLoginListener{
    	/**
    	 * Llamado cuando se logra el acceso con las credenciales de GPS
    	 */
    	public void loginGPSSuccess();
    }
    
    public interface GPSStateListener{
    	/**
    	 * Llamado cuando hay evento relacionado con el estado de la conexión del GPS. 
    	 * El implementador de la función será llamado solamente si la actividad que navega es FragmentActivity
    	 */
    	public void updateGPS();
    }

    /**
     * Método a llamar cuando se interactu apor primera vez con la plataforma de Play Games
     * @param ctx
     */
    public void UserIniciatedLogin(Activity ctx){    
    	// Swaps in a listener that, unlike the one from GPSOnCreate, turns autologin back on after
    	// an explicit sign-in. A failure here leaves the stored flag as it was.
    	if(mHelper!=null && !mHelper.isSignedIn()){
    		mHelper.setListener(new GameHelper.GameHelperListener() {
		        
		    	public void onSignInSucceeded(){
		    		myLog("UserIniciated Conectado a GPS");
		    		
		    		if(loginListener!=null){
	    				loginListener.loginGPSSuccess();
		    		}
		    		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(
	    	    		       ctx.getApplicationContext());
		    		SharedPreferences.Editor editor = prefs.edit();
		    		// Saved together with setConnectOnStart so both the next launch and the next
		    		// onStart of this helper reconnect silently.
		    		editor.putBoolean("gps_autologin_ready", true);
		    		editor.commit();
		    		mHelper.setConnectOnStart(true);
		    		// updateGPS needs the support FragmentManager, so plain activities get no
		    		// state refresh.
		    		if(ctx instanceof FragmentActivity){
			    		updateGPS((FragmentActivity)ctx);
		    		}
		    	}
		
		    	public void onSignInFailed(){
		    		myLog("UserIniciated Fallo al conectar a GPS");
		    	}
			});
    		
    		//Inicia una conexión de login user-iniciated
    		mHelper.beginUserInitiatedSignIn();
    	}
    }
    
    /**
     * Fuerza el logout de la plataforma, desactiva autologin
     * @param ctx
     */
    public void Logout(Activity ctx){    
    	// signOut only runs when signed in, but the autologin flag is cleared either way.
    	if(mHelper!=null && mHelper.isSignedIn()){
			mHelper.signOut();
    	}
    	
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(
	    	    ctx.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("gps_autologin_ready", false);
		editor.commit();
		if(mHelper!=null){
			mHelper.setConnectOnStart(false);
		}
		

	    myLog("Logout procesado y autologin desactivado");
		if(ctx instanceof FragmentActivity){
    		updateGPS((FragmentActivity)ctx);
		}
    }
    
    /**
     * Reporta el score en plataforma
     * @param score
     * @param id
     * @param ctx
     * @param resultCallback
     */
    public void GPSReportScore(int score, String id, Activity ctx, ResultCallback<Leaderboards.SubmitScoreResult> resultCallback){
    	
    	// An invalid id or a missing sign-in returns without calling resultCallback, so callers
    	// cannot rely on it firing.
    	if(id==null || id.isEmpty()){
    		myLog("ID de ranking inv\u00c3\u00a1lido");
    		return;
    	}
    	
    	if(mHelper!=null && mHelper.isSignedIn()){
    		PendingResult<Leaderboards.SubmitScoreResult> res = Games.Leaderboards.submitScoreImmediate(
	                mHelper.getApiClient(), 
	                id, 
	                score);
    		res.setResultCallback(resultCallback);
    	}
    }
    
    /**
     * Reporta el progreso (solamente incremento) de los logros en plataforma
     * @param increase
     * @param id
     */
    public void GPSReportProgressAchievement(int increase, String id){
    	if(id==null || id.isEmpty()){
    		myLog("ID de logro inv\u00c3\u00a1lido");
    		return;
    	}
    	
    	if(mHelper!=null && mHelper.isSignedIn()){
	    	// increment adds to the current steps, while GPSSetProgressAchievement replaces them
	    	// with setSteps.
	    	Games.Achievements.increment(mHelper.getApiClient(), 
	    							id, 
	    							increase);
    	}
    }
    
    /**
     * Reporta el progreso (fijo establecido, usar con cuidado) de los logros en plataforma
     * @param progress
     * @param id
     */
    public void GPSSetProgressAchievement(int progress, String id){
    	if(id==null || id.isEmpty()){
    		myLog("ID de logro inv\u00c3\u00a1lido");
    		return;
    	}

    	if(mHelper!=null && mHelper.isSignedIn()){
	    	Games.Achievements.setSteps(mHelper.getApiClient(), 
	    							id, 
	    							progress);
    	}
    }
    
    /**
     * Reporta el desbloquio de logro en plataforma
     * @param id
     */
    public void GPSReportUnlockAchievement(String id){
    	if(id==null || id.isEmpty()){
    		myLog("ID de logro inv\u00c3\u00a1lido");
    		return;
    	}
    	
    	if(mHelper!=null && mHelper.isSignedIn()){
    	    Games.Achievements.unlock(mHelper.getApiClient(), id);	
    	}
    }
    
    /**
     * Muestra los achievements de la plataforma
     * @param ctx
     */
    public void GPSShowAchievements(Activity ctx){
    	if(mHelper!=null && mHelper.isSignedIn()){
    		ctx.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), RC_GPSINTENT);
    	}
    }    
    
    /**
     * Muestra los leaderboards de la plataforma
     * @param ctx
     */
    public void GPSShowLeaderboards(Activity ctx){
    	if(mHelper!=null && mHelper.isSignedIn()){
    		ctx.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), RC_GPSINTENT);
    	}
    }    
    
    /***
     * Revisa la disponibilidad de GPS dado el estado activado y si hay navegación lógica
     * @return
     */
    public boolean GPSIsReady(){
    	// True only while signed in. GPSIsAvailable only says the platform could be used.
    	return(mHelper!=null && mHelper.isSignedIn());    	
    }

    /***
     * Revisa solo la disponibilidad de GPS dado el estado activado
     * @return
     */
    public boolean GPSIsAvailable(){
    	return gpsDisponible;    	
    }
    
	/**
	 * Ejecuta el onCreate de la actividad
	 * @param ctx Contexto de la llamada
	 * @param GPSEnabled Indica si el GPS está habilitado
	 * @param _debuggable Indica si loguea en debug mode
	 * @param loginListener Listener que avisa del éxito del login
	 */
	public void GPSOnCreate(Activity ctx, boolean GPSEnabled, boolean _debuggable, GPSLoginListener loginListener){
		final Activity ctxPrivate = ctx;
		
    	// Obtenemos los valores que indican si volvemos o no a conectar automaticamente con PlayGameServices
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(
    		       ctx.getApplicationContext());
    	// Defaults to true, so a fresh install tries to sign in silently until one sign-in fails
    	// or the user logs out.
    	boolean gps_autologin_ready = prefs.getBoolean("gps_autologin_ready", true);

    	
    	//Fija si hay o no GPS
    	gpsDisponible = (
				GPSEnabled && 
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx)==ConnectionResult.SUCCESS
		     );
		debuggable = _debuggable;
		this.loginListener = loginListener;
    	
    	myLog("DisponibilidadGPS= " + gpsDisponible + " y Autologin= " + gps_autologin_ready);
    	if(gpsDisponible){
    		// 1: cliente de juegos
    		mHelper = new GameHelper(ctx, 1);
    		mHelper.enableDebugLog(debuggable);
    		
    		//setup debe ser llamado en el onCreate()
			mHelper.setConnectOnStart(gps_autologin_ready);
			mHelper.setup(new GameHelper.GameHelperListener() {
	        
		    	public void onSignInSucceeded(){
		    		myLog("Conectado a GPS");
		    		
		    		// Reads the field when the callback runs, so a listener from a later
		    		// GPSOnCreate call is the one notified.
		    		if(GPSController.this.loginListener!=null){
	    				GPSController.this.loginListener.loginGPSSuccess();
		    		}
		    		
		    		// ctxPrivate is the activity given at creation, even if another activity is in
		    		// front when sign-in completes.
		    		if(ctxPrivate instanceof FragmentActivity){
			    		updateGPS((FragmentActivity)ctxPrivate);
		    		}
		    	}
		
		    	public void onSignInFailed(){
		    		myLog("Fallo al conectar a GPS");
		    		// A failed silent sign-in turns autologin off in prefs and in the helper.
		    		// Later starts stay quiet until UserIniciatedLogin succeeds.
		    		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(
		    	    		       ctxPrivate.getApplicationContext());
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putBoolean("gps_autologin_ready", false);
		    		editor.commit();
		    		mHelper.setConnectOnStart(false);
		    	}
			});
    	}
	}

	/**
	 * Ejecuta el onStart de la actividad
	 * @param ctx Contexto de la llamada
	 */
	public void GPSOnStart(Activity ctx){
		if(mHelper!=null){
			mHelper.onStart(ctx);
		}
	}

	/**
	 * Ejecuta el onStop de la actividad
	 */
	public void GPSOnStop(){
		if(mHelper!=null){
			mHelper.onStop();
		}
	}

	/**
	 * Ejecuta el onActivityResult de la actividad
	 * @param ctx
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void GPSOnActivityResult(Activity ctx, int requestCode, int resultCode, Intent data){
		// The helper gets every result first so it can finish its own sign-in resolution. The
		// reconnect check below runs after it.
		if(mHelper!=null){
			mHelper.onActivityResult(requestCode, resultCode, data);
		}
		
		//Compensación por logout en otra actividad
		if(requestCode == GPSController.RC_GPSINTENT && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
			myLog("Logout en otra actividad, lo proceso ahora");
			// Obtenemos los valores que indican si volvemos o no a conectar automaticamente con PlayGameServices
			   SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(
	    	    		       ctx.getApplicationContext());
			   SharedPreferences.Editor editor = prefs.edit();
			   editor.putBoolean("gps_autologin_ready", false);
			   editor.commit();
   			   if(mHelper!=null) mHelper.setConnectOnStart(false);
			   
	    	   if(ctx instanceof FragmentActivity){
		    		updateGPS((FragmentActivity)ctx);
	    	   }
		}
	}
	
	private void updateGPS(FragmentActivity ctx){
		if(ctx!=null){
			FragmentManager fm = ctx.getSupportFragmentManager();
			List<Fragment>lst = fm.getFragments();
		    // getFragments may return null or hold null entries; instanceof is false for null, so
		    // those are skipped.
		    if(lst!=null && lst.size()>0){
		    	for (Fragment frg:lst){
		    		if(frg instanceof GPSStateListener){
		    			((GPSStateListener) frg).updateGPS();
		    		}
		    	}
		    }
		}
	}
	/**
	 * debuggable is false until GPSOnCreate, so earlier messages are dropped.
	 */
	public void myLog(String text){
		if(debuggable){
			Log.d("GPS", text);
		}		
	}
}
