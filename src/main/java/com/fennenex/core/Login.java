/*
 * Runs the app's entry screen. On creation it either posts the device's data to apns.php or, when
 * the launching intent carries an earlier reply that counts as an error, hands it to the inherited
 * error handler. The apns reply fills Config, Lang, promo and analytics setup. It then resumes a
 * signed-in user into MainActivity, starts the licence team-creation boxes, or shows the sign-up
 * menu. The menu has three routes (anonymous form, Facebook dialog, FTB account web page), and
 * each posts to usuario_login.php with its own tipo_login before reaching the same success branch.
 * Each server callback reads the inherited receivedData, so methods that read it must run only
 * after the reply they expect.
 */
package com.fennenex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonActivity;
import com.fennenex.commons.Layer;
import com.fennenex.commons.ResizableHeightImageView;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.connect.JSON;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Empleados;
import com.fennenex.data.GestorAlarmas;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.LigasDirecto;
import com.fennenex.data.Misiones;
import com.fennenex.data.Pais;
import com.fennenex.data.Promo;
import com.fennenex.data.Usuario;
import com.fennenex.data.UsuarioGraph;
import com.fennenex.db.Database;
import com.fennenex.error.StatusCode;
import com.fennenex.evaluators.FBConnectScrollEvaluator;
import com.fennenex.imagedownloader.DownloadService;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.fennenex.view.TextFitTextView;
import com.gameanalytics.android.GameAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layer stack (setLayer, getLayerById, removeLayerById, removeAllViews), the server task and
 * the receivedData and lastReceivedData fields used below are all inherited from CommonActivity.
 */
public class Login extends CommonActivity
{
	/**
	 * Static so that GetFacebookUserInfoAT can reach the session opened in loadFacebookConnect. It
	 * stays null until the Facebook button is first pressed and is replaced on every press.
	 */
	public static Facebook facebook = null;
	/**
	 * Created on the activity's main thread. WebAppInterface posts through it because JavaScript
	 * bridge calls arrive on a WebView background thread, not the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Notification extras from the launching intent, forwarded unchanged to MainActivity by
	 * launchHome. Null when the intent had none.
	 */
	private Bundle notificacion = null;
	/**
	 * When false, the back key can still close the FTB account panel, but it runs no back action,
	 * removes no layer and does not exit. The licence boxes and the closing screen set it to
	 * false.
	 */
	private boolean isBackEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
		// Comprobar si es debuggable
		Compatibility.debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		// Version de la aplicacion
		((TextView) findViewById(R.id.login_tv_version)).setText("v."+Compatibility.getAppVersionName(this));
		
		// Datos para usuarios previos con error
		Bundle b = getIntent().getExtras();
		// Stays false when the intent has no extras, so a plain launch is decided by
		// isPreviousError alone.
		boolean logout = false;
		if(b != null)
		{
			logout = b.getBoolean("logout");
			notificacion = b.getBundle("notificacion");
		}
		
		// Normal startup runs when a logout was requested, or when received_data parsed and
		// isErrorManager reported no error. Because isPreviousError starts from true, a
		// received_data that cannot be parsed also sends control to errorManager.
		if(logout || !isPreviousError())
		{
			// Cookies are turned on before any WebView loads here. WebAppInterface.creationSuccess
			// turns them off and clears them once an FTB account has been created.
			CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.setAcceptCookie(true);
	        
			// Iniciamos la base de datos
			Database.initialize(this);
			
			// Cache de las imagenes de la Api
			Config.setCacheDir(getApplicationContext());
			
			// Display metrics and density are kept in Config so that code without a Context can
			// convert sizes.
			Config.displayMetrics = getResources().getDisplayMetrics();
			Config.scale = getResources().getDisplayMetrics().density;
							
			// Borrar imagenes antiguas
			fixImages();
			// Cargar datos de APNS y continuar
			loadApns();
		}
		else
		{
			// The inherited error handler works on the reply that isPreviousError placed in
			// receivedData when parsing succeeded.
			errorManager();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The analytics session is opened in onResume and closed in onPause, so it only counts
		// time while the screen is in the foreground, and only while the config flag is set.
		if(Config.config_game_analytics_abierto) GameAnalytics.startSession(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(Config.config_game_analytics_abierto) GameAnalytics.stopSession();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Returns true unless the received_data extra parses as JSON and isErrorManager then reports
	 * no error. ret starts as true, so any exception from parsing leaves the answer true.
	 */
	private boolean isPreviousError()
	{
		String r = getIntent().getStringExtra("received_data");
		
		boolean ret = true;
		
		try
		{
			JSONObject j = new JSONObject(r);
			// Both fields get the same reply, so errorManager and any later restore from
			// lastReceivedData see the same data.
			receivedData = lastReceivedData = j;
			ret = isErrorManager();
		}
		catch(Exception e){}
		
		return ret;
	}

	/**
	 * Posts the device data from Functions.getPost to apns.php. The reply is handled by rApns,
	 * which runs once the task has put it into receivedData.
	 */
	private void loadApns()
	{
		Runnable rApns = new Runnable()
		{
			@Override
			public void run()
			{
				// On an error reply nothing more is done here, and the screen stays as it was.
				if(!isErrorManager())
				{
					// Promo data and config are merged first because the Config flags tested just
					// below are read only after this merge.
					Promo.getInstance().updatePromo(Data.getInstance(receivedData).getJSONObject("login").getJSONObject("datos").getJSONObject("promo").toJSONObject());
					Config.add(Data.getInstance(receivedData).getJSONObject("config").toJSONObject());
					
					// CIERRE DE JUEGO
					if(Config.config_cierre_definitivo_juego)
					{
						loadCierreDefinitivo();
					}
					else
					{
						if(Config.config_game_analytics_abierto)
						{
							GameAnalytics.initialise(Login.this, Config.config_ga_secretkey, Config.config_ga_gamekey);
							// Debug log level is set only on debuggable builds, as decided in
							// onCreate.
							if(Compatibility.debuggable) GameAnalytics.setDebugLogLevel(0);
						}
						
						// is_appsflyer_started is a static Config flag, so tracking starts at most
						// once per process even when Login is created again, for example after a
						// logout.
						if(Config.config_appsflyer_abierto && !Config.is_appsflyer_started)
						{
							AppsFlyerLib.setAppsFlyerKey(Config.config_appsflyer_apikey);
				        	AppsFlyerLib.setCurrencyCode("EUR");
				        	AppsFlyerLib.setAppId(getPackageName());
				        	AppsFlyerLib.setAppUserId(Compatibility.getUniqueUserID(getApplicationContext()));
				        	AppsFlyerLib.sendTracking(getApplicationContext());
							
							Config.is_appsflyer_started = true;
						}
						
						// Lang must be built from the config texts before loadTextos and any later
						// Lang.get call, which is why it comes before them.
						new Lang(Data.getInstance(receivedData).getJSONObject("config").getJSONObject("textos").toJSONObject());
						loadTextos();
						loadResources();
						
						// Iniciamos el servicio para descarga de imagenes en caso de no estar ya iniciado
						if(!Functions.isServiceRunning(getApplicationContext(), "com.fennenex.imagedownloader.DownloadService"))
						{
							Intent intent = new Intent(Login.this, DownloadService.class);
							startService(intent);
						}
						
						// A non-empty login object carries the ticket, the user and the leagues,
						// so the user goes straight in. An empty one shows the sign-up menu
						// instead.
						if(Data.getInstance(receivedData).getJSONObject("login").toJSONObject().length() > 0)
						{
							// Computed before receivedData is replaced below. It is true only when
							// Config.lic equals 10000 and equipos_iniciales has at least one key.
							boolean isBoxNoEquipo = (10000 == Config.lic && Data.getInstance(receivedData).getJSONObject("login").getJSONObject("datos").getJSONObject("equipos_iniciales").toJSONObject().length() > 0);
							Config.id_equipo = Data.getInstance(receivedData).getJSONObject("login").getJSONObject("usuario").getInt("id_equipo").toInt();
							Config.ticket = Data.getInstance(receivedData).getJSONObject("login").getString("ticket").toString();
							Usuario.getInstance().updateUsuario(Data.getInstance(receivedData).getJSONObject("login").getJSONObject("usuario").toJSONObject());
							Misiones.getInstance().loadMisiones(Data.getInstance(receivedData).getJSONObject("login").getJSONObject("usuario").toJSONObject());
							LigasDirecto.getInstance().loadFromPref(getApplicationContext());
							Ligas.getInstance().updateLigas(Data.getInstance(receivedData).getJSONObject("login").getJSONObject("usuario").getJSONObject("ligas").toJSONObject());
							
							// receivedData is narrowed to the login object so that launchHome and
							// the box screens find datos and usuario at the top level. That is the
							// same shape that usuario_login.php replies have.
							receivedData = Data.getInstance(receivedData).getJSONObject("login").toJSONObject();
							
							
							if(isBoxNoEquipo)
							{
								loadBoxLicencias();
							}
							else
							{
								launchHome();
							}
						}
						else
						{
							loadMenuBotones();
						}
					}
				}
			}
		};
		
		CommonActivity.ConnectToServerAsyncTask apnsAT = new ConnectToServerAsyncTask();
		String post = Functions.getPost(this);
		// The holder carries the endpoint, the POST body and the callback that runs when the reply
		// is in.
		apnsAT.execute(new Connect_Holder("apns.php", post, 2, null, rApns));
	}
	
	/**
	 * Fills the three menu button labels from Lang. It must run only after Lang has been built in
	 * rApns.
	 */
	private void loadTextos()
	{
		((TextView) findViewById(R.id.login_tv_facebook)).setText(Lang.get("comun", "btn_login_facebook"));
		((TextView) findViewById(R.id.login_tv_ftb_account)).setText(Lang.get("comun", "btn_login_ftb"));
		((TextView) findViewById(R.id.login_tv_anonima)).setText(Lang.get("comun", "btn_login_anonimo"));
	}
	
	private void loadMenuBotones()
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.login_ll_menu_botones);
		ll.setVisibility(View.VISIBLE);
		
		// When the FTB route is closed, its buttons become INVISIBLE rather than GONE, so they
		// keep their space and the other buttons do not shift.
		if(Config.config_ftbaccount_abierto)
		{
			findViewById(R.id.login_rl_ftb_account_buttons).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.login_rl_ftb_account_buttons).setVisibility(View.INVISIBLE);
		}
		
		// setOnClickListener replaces any earlier listener, so calling this again each time the
		// menu reappears does not stack handlers.
		setMenuButtonsListeners();		
	}
	
	private void setMenuButtonsListeners()
	{
		// Acceso Manager anonimo
		findViewById(R.id.login_iv_anonimo).setOnClickListener(new OnClickListener()
		{
			@Override
	        public void onClick(View v)
			{
				loadMenuAltaAnonimo();
			}
		});
		
		findViewById(R.id.login_iv_ftb_account).setOnClickListener(new OnClickListener()
		{
			@Override
	        public void onClick(View v)
			{
				loadFtbAccount();
			}
		});
		
		findViewById(R.id.login_iv_facebook).setOnClickListener(new OnClickListener()
		{
			@Override
	        public void onClick(View v)
			{
				loadFacebookConnect();
			}
		});
	}

	/**
	 * A new Facebook session is made on every press. On success the access token goes to Config
	 * and the "me" profile is fetched off the UI thread. An error or a cancel brings the menu
	 * back.
	 */
	private void loadFacebookConnect()
	{
		facebook = new Facebook(Config.config_facebook_api_key);
		
		facebook.authorize(Login.this, new String[]{"publish_stream", "email", "user_birthday", "user_location", "offline_access", "read_stream", "user_location"}, -87130097, new DialogListener()
		{
            public void onComplete(Bundle values)
            {
            	Config.facebook_accesstoken = facebook.getAccessToken();
            	    	
            	// Cargar informacion del usuario, disponible en "me"
            	new GetFacebookUserInfoAT().execute();
            }

			@Override
			public void onFacebookError(FacebookError e)
			{
				loadMenuBotones();
			}

			@Override
			public void onError(DialogError e)
			{
				loadMenuBotones();
			}

			@Override
			public void onCancel()
			{
				loadMenuBotones();
			}
        });
	}
	
	private void loadMenuAltaAnonimo()
	{
		// Inflates with the activity itself on platform version 10 or lower, and with the
		// application context otherwise. The same rule is used in loadBoxLicencias.
		Context cxt = Compatibility.version() <= 10 ? this : getApplicationContext();
		View v = Layer.inflar(cxt, R.layout.inc_login_anonimo, null, false);	
	
		if(v != null)
		{
			// Each layer's id is set to its layout resource id, which is how getLayerById and
			// removeLayerById find it later. Every layer in this class follows the same pattern.
			v.setId(R.layout.inc_login_anonimo);
			
			// Only when Config.lic equals 10000 does the form get the fondo_a background.
			if(Config.lic == 10000)
			{
				ImageView ivBack = (ImageView) v.findViewById(R.id.inc_login_anonimo_iv_background);
				ivBack.setImageResource(R.drawable.fondo_a);
			}
		
			((TextView) v.findViewById(R.id.inc_login_anonimo_avisolegal)).setText(Lang.get("comun", "acepto_terms_cond"));
			((TextView) v.findViewById(R.id.inc_login_anonimo_tv_cancel)).setText(Lang.get("comun", "btn_cancelar"));
			((TextView) v.findViewById(R.id.inc_login_anonimo_tv_login)).setText(Lang.get("comun", "btn_aceptar"));
			
			// The main menu is hidden while the form is open. quitarMenuAnonimo shows it again.
			findViewById(R.id.login_ll_menu_botones).setVisibility(View.GONE);
			// The opt-in rows start hidden and are revealed further down only when config_optin is
			// non-zero.
			v.findViewById(R.id.inc_login_anonimo_ll_optin1).setVisibility(View.GONE);
			v.findViewById(R.id.inc_login_anonimo_ll_optin2).setVisibility(View.GONE);
			
			// Leer politica
			v.findViewById(R.id.inc_login_anonimo_avisolegal).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The policy page loads ayuda.php with the default language and lic. It is
					// shown as its own layer, which the close icon removes.
					View vPolitica = Layer.inflar(getApplicationContext(), R.layout.inc_webview, null, false);
					if(vPolitica != null)
					{
						vPolitica.setId(R.layout.inc_webview);
						
						vPolitica.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								removeLayerById(R.layout.inc_webview);
							}
						});
						
						WebView w = (WebView) vPolitica.findViewById(R.id.inc_webview_wv);
						w.setWebViewClient(new WebViewClient());
						w.setInitialScale(100);
						w.getSettings().setDefaultZoom(ZoomDensity.FAR);
						w.getSettings().setSupportZoom(true);
						w.getSettings().setJavaScriptEnabled(true);
						w.loadUrl((Config.gameURL + "ayuda.php?seccion=politica&idioma=" + Config.config_idioma_por_defecto + "&lic=" + Config.lic));					
						
						setLayer(vPolitica);
					}
				}
			});
			
			// Cancelar
			v.findViewById(R.id.inc_login_anonimo_tv_cancel).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					quitarMenuAnonimo();
				}
			});
			
			// Aceptar
			v.findViewById(R.id.inc_login_anonimo_tv_login).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View vv)
				{
					// Here v is the form layer and vv the clicked view. checkForErrors shows its
					// own alert and returns true on failure, so sign-up runs only on valid input.
					if(!checkForErrors(v)) loadUsuarioAlta();					
				}
			});
			
			// Aviso legal
			v.findViewById(R.id.inc_login_anonimo_cb).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each tick box keeps its state as 0 or 1 in its view tag, so the layout must
					// give it an initial tag that parses as an integer. A tap flips 0 to 1 and any
					// other value to 0, then swaps the image to match.
					int tag = Integer.parseInt(v.getTag().toString());
					tag = (tag==0) ? 1 : 0;
					((ImageView) v).setImageResource((tag == 0 ? R.drawable.login_tickoff : R.drawable.login_tickon));
					v.setTag(tag);
				}
			});
			
			//optin1
			v.findViewById(R.id.inc_login_anonimo_cb_optin1).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int tag = Integer.parseInt(v.getTag().toString());
					tag = (tag==0) ? 1 : 0;
					((ImageView) v).setImageResource((tag == 0 ? R.drawable.login_tickoff : R.drawable.login_tickon));
					v.setTag(tag);
				}
			});
			
			//optin2
			v.findViewById(R.id.inc_login_anonimo_cb_optin2).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int tag = Integer.parseInt(v.getTag().toString());
					tag = (tag==0) ? 1 : 0;
					((ImageView) v).setImageResource((tag == 0 ? R.drawable.login_tickoff : R.drawable.login_tickon));
					v.setTag(tag);
				}
			});
			
			// Lista de paises
			List<Pais> lPaises = new ArrayList<Pais>();
			// The country list follows the iteration order of Config.paises. loadUsuarioAlta
			// rebuilds it the same way and indexes it by the spinner position, so the map must not
			// change while the form is open.
			for(Entry<String, Pais> entry : Config.paises.entrySet()) lPaises.add(entry.getValue());
			
			ArrayAdapter<Pais> dataAdapter = new ArrayAdapter<Pais>(getApplicationContext(), R.layout.item_textview_spinner, lPaises);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
			// Asignar al spinner de paises
			Spinner sp = ((Spinner) v.findViewById(R.id.inc_login_anonimo_sp_pais));
			sp.setAdapter(dataAdapter);
			
			// Preselects the country that matches the device locale, or the first entry when none
			// matches.
			int sel = getLocaleSelection(lPaises);
			sp.setSelection(sel);
			
			((TextView) v.findViewById(R.id.inc_login_anonimo_tv_optin1)).setText(Lang.get("mi_cuenta", "optin1"));
			((TextView) v.findViewById(R.id.inc_login_anonimo_tv_optin2)).setText(Lang.get("mi_cuenta", "optin2"));
			
			((TextFitTextView)v.findViewById(R.id.inc_login_anonimo_tv_optin1)).post(new Runnable() {
				@Override
				public void run() {
					((TextFitTextView)v.findViewById(R.id.inc_login_anonimo_tv_optin1)).setFitTextToBox(true);
				}
			});
			
			((TextFitTextView)v.findViewById(R.id.inc_login_anonimo_tv_optin2)).post(new Runnable() {
				@Override
				public void run() {
					((TextFitTextView)v.findViewById(R.id.inc_login_anonimo_tv_optin2)).setFitTextToBox(true);
				}
			});
			
			//optins
			if(Config.config_optin==0)
			{
				v.findViewById(R.id.inc_login_anonimo_ll_optin1).setVisibility(View.GONE);
				v.findViewById(R.id.inc_login_anonimo_ll_optin2).setVisibility(View.GONE);
			}
			else
			{
				if(Config.config_optin==2)
				{
					v.findViewById(R.id.inc_login_anonimo_cb_optin1).setTag(1);
					((ImageView)v.findViewById(R.id.inc_login_anonimo_cb_optin1)).setImageResource(R.drawable.login_tickon);
					
					v.findViewById(R.id.inc_login_anonimo_cb_optin2).setTag(1);
					((ImageView)v.findViewById(R.id.inc_login_anonimo_cb_optin2)).setImageResource(R.drawable.login_tickon);
					
				}
				
				//animar
				
				final View[] views =
				{
					v.findViewById(R.id.inc_login_anonimo_ll_avisolegal),
					v.findViewById(R.id.inc_login_anonimo_ll_optin1),
					v.findViewById(R.id.inc_login_anonimo_ll_optin2)
				};
				
				// The opt-in rows are made INVISIBLE, and each becomes VISIBLE only when its own
				// fade starts, so none shows at full opacity before its delay.
				v.findViewById(R.id.inc_login_anonimo_ll_optin1).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.inc_login_anonimo_ll_optin2).setVisibility(View.INVISIBLE);
				
				for(int i=0;i<views.length;i++)
				{
					final View currentView = views[i];
					
					ObjectAnimator alpha = ObjectAnimator.ofFloat(currentView, "alpha", 0.f, 1.f);
					alpha.setDuration(750);
					// The fades are staggered by 400 ms each: the legal row at 0 ms, opt-in 1 at
					// 400 ms and opt-in 2 at 800 ms, each lasting 750 ms.
					alpha.setStartDelay(i*400);
					alpha.addListener(new AnimListener()
					{
						@Override
			            public void onAnimationStart(Animator animation)
			            {
							currentView.setVisibility(View.VISIBLE);
			            }
						
					});
					alpha.start();
				}
			}
				
			((EditText) v.findViewById(R.id.inc_login_anonimo_et_nombre)).setHint(Lang.get("mi_cuenta", "nombre_manager"));
			
			setLayer(v);
		}	
	}
	
	/**
	 * Checks the policy tick first and the manager name second, and reports only the first
	 * failure. The alert layer is inflated every time but added only when there is an error.
	 * Returns true when an alert was shown.
	 */
	private boolean checkForErrors(final View vv)
	{
		int tag = Integer.parseInt(vv.findViewById(R.id.inc_login_anonimo_cb).getTag().toString());
		
		View v = Layer.inflar(getApplicationContext(), R.layout.inc_alerta_error, null, false);
		v.setId(R.layout.inc_alerta_error);
		
		boolean haHabidoError = false;
		String error = "";
		// A tag of 0 means the policy box is unticked. In that case the name is not checked at
		// all.
		if(tag == 0)
		{
			error = Lang.get("error", "politica_ko");
			haHabidoError = true;
		}
		else if(((EditText) findViewById(R.id.inc_login_anonimo_et_nombre)).getEditableText().toString().length() == 0)
		{
			error = Lang.get("error", "debes_rellenar");
			haHabidoError = true;
		}
		
		if(haHabidoError)
		{
			// Cerrar layer
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener()
			{						
				@Override
				public void onClick(View v)
				{			
					removeLayerById(R.layout.inc_alerta_error);
				}
			});
			
			// Cerrar Layer
			v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new OnClickListener()
			{						
				@Override
				public void onClick(View v)
				{			
					removeLayerById(R.layout.inc_alerta_error);
				}
			});
			
			// Textos
			((TextView) v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView) v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(error);
			
			setLayer(v);
		}
		
		return haHabidoError;
	}
	
	/**
	 * Compares the device country code, lower-cased, with each Pais abbreviation. For example, a
	 * locale country "ES" becomes "es" and selects the first Pais whose abbreviation is "es". With
	 * no match, or an empty list, it returns 0.
	 */
	private int getLocaleSelection(List<Pais> l)
	{
		String locale = Locale.getDefault().getCountry().split("-")[0].toLowerCase();
		
		int sel = 0;
		for(int i=0; i<l.size(); i++)
		{
			Pais p = l.get(i);
			if(p.getAbreviatura().equals(locale))
			{
				sel = i;
				break;
			}
		}
		
		return sel;
	}
	
	/**
	 * Anonymous sign-up, sent with tipo_login=1. The callback handles errors and success the same
	 * way as the Facebook and FTB sign-ups below.
	 */
	private void loadUsuarioAlta()
	{	
		Runnable rAlta = new Runnable()
		{
			@Override
			public void run()
			{
				if(isErrorManager())
				{
					// Only a K_ERROR_USER_NOT_EXISTS status clears every entry in the default
					// shared preferences and shows the menu again. Any other error does nothing
					// further here.
					if(receivedData != null && !receivedData.isNull("status") && Data.getInstance(receivedData).getInt("status").toInt() == StatusCode.K_ERROR_USER_NOT_EXISTS)
					{
						SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor edit = p.edit();
						edit.clear();
						edit.commit();
						
						findViewById(R.id.login_ll_menu_botones).setVisibility(View.VISIBLE);
					}
				}
				else
				{					
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newUserEvent("LOGIN:Android", 'x', 0, 0);
										
					// The ticket and tipo_login are taken from the top level of the reply, and
					// datos is expected directly under it.
					Config.ticket = Data.getInstance(receivedData).getString("ticket").toString();
					Config.tipo_login = Data.getInstance(receivedData).getJSONObject("datos").getInt("tipo_login").toInt();
					
					// The licence boxes open only when Config.lic equals 10000 and equipos_fantasy
					// holds at least one team. Otherwise the user goes straight to home.
					boolean isBoxNoEquipo = (10000 == Config.lic && Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("equipos_iniciales").getJSONArray("equipos_fantasy").toJSONArray().length() > 0);
					
					if(isBoxNoEquipo)
					{
						loadBoxLicencias();						
					}
					else
					{
						launchHome();						
					}
				}
			}
		};
		
		CommonActivity.ConnectToServerAsyncTask altaAT = new ConnectToServerAsyncTask();		
		// The base POST body is always sent. The name, country and opt-in fields are added only if
		// the anonymous form layer is still found.
		String post = "lic=" + Config.lic + "&deviceuid=" + Compatibility.getUniqueUserID(getApplicationContext()) + "&tipo_login=1&idioma=" + Functions.getDefaultLanguage();
		
		View v = getLayerById(R.layout.inc_login_anonimo);
		if(v != null)
		{
			List<Pais> lPaises = new ArrayList<Pais>();
			for(Entry<String, Pais> entry : Config.paises.entrySet()) lPaises.add(entry.getValue());
			
			String nombre = ((EditText) v.findViewById(R.id.inc_login_anonimo_et_nombre)).getEditableText().toString();
			// The spinner position indexes a list rebuilt in the same order as the adapter's,
			// which is what makes the index match the chosen country.
			String pais = lPaises.get(((Spinner) v.findViewById(R.id.inc_login_anonimo_sp_pais)).getSelectedItemPosition()).getAbreviatura();
			
			// Only the free-text name is URL-encoded. The country abbreviation is appended as it
			// is.
			post += "&nombre=" + Uri.encode(nombre) + "&pais=" + pais + "&alta_usuario=1";
			
			// The opt-in tags are sent even when their rows were hidden by config_optin 0, in
			// which case they carry the layout's initial values.
			int optin1 = Integer.parseInt(v.findViewById(R.id.inc_login_anonimo_cb_optin1).getTag().toString());
			int optin2 = Integer.parseInt(v.findViewById(R.id.inc_login_anonimo_cb_optin2).getTag().toString());
			
			post += "&optin1=" + optin1 + "&optin2=" + optin2;
		}
		altaAT.execute(new Connect_Holder("usuario_login.php", post, 2, null, rAlta));
	}
	
	/**
	 * Facebook sign-up, sent with tipo_login=2. The whole "me" profile goes as datos, and email
	 * and name are also sent as their own fields, all URL-encoded.
	 */
	private void loadUsuarioAltaFacebook(final JSONObject j)
	{		
		Runnable rAlta = new Runnable()
		{
			@Override
			public void run()
			{
				if(isErrorManager())
				{
					if(receivedData != null && !receivedData.isNull("status") && Data.getInstance(receivedData).getInt("status").toInt() == StatusCode.K_ERROR_USER_NOT_EXISTS)
					{
						SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor edit = p.edit();
						edit.clear();
						edit.commit();
						
						findViewById(R.id.login_ll_menu_botones).setVisibility(View.VISIBLE);
					}
				}
				else
				{	
					if(Config.config_game_analytics_abierto)
					{
						GameAnalytics.newUserEvent("LOGIN:Facebook", 'x', 0, 0);
					}
					
					Config.ticket = Data.getInstance(receivedData).getString("ticket").toString();
					Config.tipo_login = Data.getInstance(receivedData).getJSONObject("datos").getInt("tipo_login").toInt();
					
					boolean isBoxNoEquipo = (10000 == Config.lic && Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("equipos_iniciales").getJSONArray("equipos_fantasy").toJSONArray().length() > 0);
					
					if(isBoxNoEquipo)
					{
						loadBoxLicencias();						
					}
					else
					{
						launchHome();						
					}
				}
			}
		};
		
		CommonActivity.ConnectToServerAsyncTask altaAT = new ConnectToServerAsyncTask();		
		String post = "lic=" + Config.lic + "&deviceuid=" + Compatibility.getUniqueUserID(getApplicationContext()) + "&tipo_login=2&idioma=" + Functions.getDefaultLanguage() + 
					  "&datos=" + Uri.encode(Data.getInstance(j).toJSONObject().toString()) + "&email=" + Uri.encode(Data.getInstance(j).getString("email").toString()) + "&nombre=" + Uri.encode(Data.getInstance(j).getString("name").toString()) + "&alta_usuario=1";
		
		altaAT.execute(new Connect_Holder("usuario_login.php", post, 2, null, rAlta));
	}
	
	/**
	 * FTB account sign-up, sent with tipo_login=3. The JSON that the web page handed to
	 * creationSuccess is sent URL-encoded as datos.
	 */
	private void loadUsuarioAltaFTBAccount(final JSONObject j)
	{
		
		Runnable rAlta = new Runnable()
		{
			@Override
			public void run()
			{
				if(isErrorManager())
				{
					if(receivedData != null && !receivedData.isNull("status") && Data.getInstance(receivedData).getInt("status").toInt() == StatusCode.K_ERROR_USER_NOT_EXISTS)
					{
						SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor edit = p.edit();
						edit.clear();
						edit.commit();
						
						findViewById(R.id.login_ll_menu_botones).setVisibility(View.VISIBLE);
					}
				}
				else
				{	
					if(Config.config_game_analytics_abierto)
					{
						GameAnalytics.newUserEvent("LOGIN:FTBAccount", 'x', 0, 0);
					}
					
					Config.ticket = Data.getInstance(receivedData).getString("ticket").toString();
					Config.tipo_login = Data.getInstance(receivedData).getJSONObject("datos").getInt("tipo_login").toInt();
					
					boolean isBoxNoEquipo = (10000 == Config.lic && Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("equipos_iniciales").getJSONArray("equipos_fantasy").toJSONArray().length() > 0);
					
					if(isBoxNoEquipo)
					{
						loadBoxLicencias();						
					}
					else
					{
						launchHome();						
					}
				}
			}
		};
		
		CommonActivity.ConnectToServerAsyncTask altaAT = new ConnectToServerAsyncTask();		
		String post = "lic=" + Config.lic + "&deviceuid=" + Compatibility.getUniqueUserID(getApplicationContext()) + "&tipo_login=3&idioma=" + Functions.getDefaultLanguage() +
					  "&datos=" + Uri.encode(j.toString()) + "&alta_usuario=1";
		
		altaAT.execute(new Connect_Holder("usuario_login.php", post, 2, null, rAlta));
	}
	
	/**
	 * Clears all layers, turns on the transition and re-enables back, then waits 700 ms before
	 * handing over. The delayed part reads datos.empleados and usuario from the top level of
	 * receivedData, which every caller leaves in that shape.
	 */
	private void launchHome()
	{
		setTransition(true);
		removeAllViews();
		setBackEnabled(true);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setTransition(false);
				Empleados.loadEmpleados(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("empleados").toJSONObject());
				Misiones.getInstance().loadMisiones(Data.getInstance(receivedData).getJSONObject("usuario").toJSONObject());
				
				Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
				connectFlags.put("disable_persistent_ids", "true");
		        // Tapjoy is connected with persistent ids disabled, and its user id is set from
		        // the current Usuario.
		        TapjoyConnect.requestTapjoyConnect(Login.this, Config.config_tapjoy_api_id, Config.config_tapjoy_api_key, connectFlags);
		        TapjoyConnect.getTapjoyConnectInstance().setUserID(Usuario.getInstance().getUserId() + "");
		        
				// Actualizar usuario
				Usuario.getInstance().updateUsuario(Data.getInstance(receivedData).getJSONObject("usuario").toJSONObject());
		        
				// Guardar el id del ultimo usuario en loguear
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The id of the last user to log in is saved with commit, so it is written before
				// MainActivity starts.
				p.edit().putInt("last_user_id", Usuario.getInstance().getUserId()).commit();
				
				GestorAlarmas.getInstance().loadSharedPref(p);
				GestorAlarmas.getInstance().loadJson();
				
				Intent intent = new Intent(Login.this, MainActivity.class);
				// The home data goes as a string because intent extras cannot hold a JSONObject.
				// The notification is passed on only when one arrived.
				intent.putExtra("datos_home", receivedData.toString());
				if(notificacion != null) intent.putExtra("notificacion", notificacion);
				
				if(Config.config_appsflyer_abierto){
					AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "registration", "");
				}
				
				startActivity(intent);
				
				// Login is finished so that back from MainActivity does not return to the sign-in
				// screen.
				finish();
			}
		},700);
	}
	
	private void loadResources()
	{
		// The header slides in from one of its own heights above its place to its final place over
		// 750 ms, decelerating. The animation is passed to ImageDownloader along with the CDN
		// image.
		TranslateAnimation aCabecera = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f, TranslateAnimation.RELATIVE_TO_SELF, -1.f, TranslateAnimation.RELATIVE_TO_SELF, 0.f);
		aCabecera.setDuration(750);
		aCabecera.setInterpolator(new DecelerateInterpolator());
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.android.fondo_c.png"), (ImageView) findViewById(R.id.login_iv_cabecera), aCabecera);
	}
	
	private void loadFtbAccount()
	{
		// Opens the in-layout FTB account panel. The close icon and the back key both hide it
		// without clearing the page.
		findViewById(R.id.login_rl_ftb_account).setVisibility(View.VISIBLE);
		
		// Cerrar layer
		findViewById(R.id.iv_close).setOnClickListener(new OnClickListener()
		{						
			@Override
			public void onClick(View v)
			{			
				findViewById(R.id.login_rl_ftb_account).setVisibility(View.GONE);
			}
		});
	
		WebView w = (WebView) findViewById(R.id.login_webview);
		// Page JavaScript reaches WebAppInterface under the name "Android", so a successful
		// account creation arrives in creationSuccess.
		w.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "Android");
        w.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		// Returning false lets the WebView load the page itself. Other links are sent to
        		// an external ACTION_VIEW handler, with failures ignored, and true stops the
        		// WebView from loading them.
        		if(isFtbAccountUrl(url)) return false;
        		
        		try
        		{
        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        		}
        		catch(Exception e){}
        		
        		return true;
        	}
        });
        w.setInitialScale(90);
        w.getSettings().setDefaultZoom(ZoomDensity.FAR);
        w.getSettings().setBuiltInZoomControls(true);
        w.getSettings().setSupportZoom(true);
        // Form data is remembered but passwords are not saved.
        w.getSettings().setSaveFormData(true);
        w.getSettings().setSavePassword(false);
        w.getSettings().setJavaScriptEnabled(true);
        w.loadUrl(Config.config_url_ftbaccount);
	}
	
	// Las paginas de la cuenta FTB se abren en la web; el resto, en el navegador
	private boolean isFtbAccountUrl(String url)
	{
		// A null link or a null configured base means the link is not treated as an FTB page.
		if(url == null || Config.config_url_ftbaccount == null) return false;
		
		Uri base = Uri.parse(Config.config_url_ftbaccount);
		Uri target = Uri.parse(url);
		String host = base.getHost();
		String scheme = target.getScheme();
		
		// The hosts must match, ignoring case. For example, with a base on host H over http, a
		// link to H over http or https passes. With a base over https, a link to H over http
		// fails, and a link to any other host always fails.
		if(host == null || scheme == null || !host.equalsIgnoreCase(target.getHost())) return false;
		
		return scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase(base.getScheme());
	}
	
	// Variable check back runnable
	private boolean checkBack = false;
	private Runnable rBack = null;
	
	@Override
	public void checkBackRunnable(boolean check, Runnable r)
	{
		checkBack = check;
		rBack = r;
	}
	
	/**
	 * For the back key the order is: close the FTB panel if it is open. Otherwise, when back is
	 * enabled, run and clear the one-shot action, then act on the top layer. Other keys go to the
	 * superclass. When back is disabled the key is still consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean z = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Si esta abierta la web, se cierra
			// Si no, se dispara accion "back"
			if(findViewById(R.id.login_rl_ftb_account).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.login_rl_ftb_account).setVisibility(View.GONE);
			}
			else if(isBackEnabled)
			{
				// Ejecutar back runnable
				if(rBack != null)
				{
					// The action is cleared before it runs, so that a runnable which registers a
					// new back action is not wiped out afterwards.
					Runnable r = rBack;
					rBack = null;
					
					// When checkBack is set, the action alone handles this press and no layer is
					// removed. Every box registers its action with true.
					if(checkBack)
					{
						checkBack = false;
						r.run();
						return z;
					}
					
					r.run();
				}
				
				// Si hay otras capas abiertas, se cierra
				if(getLastLayer() != null)
				{
					// Closing the anonymous form also brings back the menu it hid, instead of only
					// removing the layer.
					if(getLastLayer() == getLayerById(R.layout.inc_login_anonimo))
					{
						quitarMenuAnonimo();
					}
					else if(getLastLayer() == getLayerById(R.layout.inc_alerta_login_50_escudos))
					{
						// Returning false reports the key as unhandled while that alert is on top.
						z = false;
					}
					else if(getLayerById(R.layout.mantenimiento) != null)
					{
						Functions.exit();
					}
					else
					{
						removeLastLayer();
					}
				}
				else
				{
					// Si no, se cierra el juego
					Functions.exit();
				}
			}
		}
		else
		{
			z = super.onKeyDown(keyCode, event);
		}
		
		return z;
	}
	
	private void quitarMenuAnonimo()
	{
		removeLayerById(R.layout.inc_login_anonimo);
		findViewById(R.id.login_ll_menu_botones).setVisibility(View.VISIBLE);
	}
	
	// Borra las imagenes de la cache cuyo nombre es mas corto de 28 caracteres
	private void fixImages()
	{
		// Runs on a plain thread so scanning and deleting do not block the UI. A missing cache
		// directory makes listFiles return null, and the thread then ends.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				class Filtro implements FilenameFilter
				{
					/**
					 * The name-length threshold: a 27-character name is deleted and a 28-character
					 * one is kept.
					 */
					int img_length;
					Filtro()
					{
						img_length = 28;
					}
					
					public boolean accept(File dir, String name)
					{
						return name.length() < img_length;
					}
				}
				
				File f = new File(Config.ruta_images_cache);				
				File[] files = f.listFiles(new Filtro());
				if(files == null) return;
				List<File> listFiles = new ArrayList<File>(Arrays.asList(files));
				Iterator<File> it = listFiles.iterator();
				
				while(it.hasNext())
				{
					File tmp = it.next();	
					
					tmp.delete();
				}
			}
		}).start();	
	}
	
	public 		void 									crearEquipo1(){}
	
																	/**
																	 * The first licence box. It clears every layer,
																	 * hides the menu and disables back, then adds
																	 * inc_paises_lic. Its header animation is posted so
																	 * that it runs after layout, when margins and
																	 * measured widths are known.
																	 */
																	public	void	loadBoxLicencias()
	{			
		Context cxt = Compatibility.version() <= 10 ? this : getApplicationContext();
		final RelativeLayout rl = (RelativeLayout) Layer.inflar(cxt, R.layout.inc_paises_lic, null, false);
		if(rl != null)
		{
			rl.setId(R.layout.inc_paises_lic);
			
			removeAllViews();
			
			findViewById(R.id.login_ll_menu_botones).setVisibility(View.GONE);
			setBackEnabled(false);
			
			rl.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						licBoxAnimHeader(rl);
					}
				}
			);
			setLayer(rl);
		}
	}
	
	/**
	 * The header slides down from a translation of minus its top margin back to its place. It
	 * waits 750 ms, then moves for 1000 ms with overshoot. When it ends, the dots drawable
	 * animates and fades in, and the country balls start.
	 */
	private	void	licBoxAnimHeader(final RelativeLayout rl)
	{		
		final LinearLayout ll = (LinearLayout) rl.findViewById(R.id.inc_paises_lic_ll_header);	
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll.getLayoutParams();	
		
		ObjectAnimator ty = ObjectAnimator.ofFloat(ll, "translationY", -lp.topMargin, 0);
		ty.addListener(new AnimListener()
		{						
			@Override
            public void onAnimationStart(Animator animation)
			{				
				ll.setVisibility(View.VISIBLE);
            }
			
			@Override
            public void onAnimationEnd(Animator animation)
			{				
				ImageView ivDots = (ImageView) rl.findViewById(R.id.inc_paises_lic_iv_dots);
				ivDots.setVisibility(View.VISIBLE);				
				// The dots image's drawable must be an AnimationDrawable, or this cast fails.
				AnimationDrawable ad = (AnimationDrawable) ivDots.getDrawable();
				ad.start();
				ObjectAnimator.ofFloat(ivDots, "alpha", 0, 1).setDuration(750).start();
				
				licBoxAnimCountries(rl);
            }
		});
		ty.setDuration(1000);
		ty.setInterpolator(new OvershootInterpolator(2.f));
		ty.setStartDelay(750);
		ty.start();
	}
	
											/**
											 * Places one to three growing rings per entry of
											 * Config.coordenadas_paises. x is a percentage of the
											 * measured width, and y is in units of a 640-wide
											 * design, so y = yRaw × width ÷ 640. For example, on a
											 * 1080-pixel width, x 50 and y 568 give a centre near
											 * (540, 958).
											 */
											private	void	licBoxAnimCountries(final RelativeLayout rl)
	{
		int widthScreen = rl.getMeasuredWidth();
		float aspectRatio = 640.f / widthScreen;
		// Ring diameters in dp for rings 0, 1 and 2. diams[0] is reset for each entry below and
		// also serves as the reference size for scaling.
		int[] diams = {(int)Functions.convertDpToPixel(17),(int)Functions.convertDpToPixel(21), (int)Functions.convertDpToPixel(24)};

		for(int i=0; i < Config.coordenadas_paises.length(); i++)
		{			
			JSONObject jLic	= Data.getInstance(Config.coordenadas_paises).getJSONObject(i).toJSONObject();
			double		  xpc	= Data.getInstance(jLic).getDouble("x").toDouble();
			double		  yRaw	= Data.getInstance(jLic).getDouble("y").toDouble();
			int 		  radio	= Data.getInstance(jLic).getInt("radio").toInt();
			
			// A radio outside 1..3 is treated as 1, so at most three rings are drawn and diams is
			// never overrun.
			if(radio < 1 || radio > diams.length) radio = 1;
						
			// A single ring is 20 dp, while multi-ring entries start at 17 dp. This makes a lone
			// ring scale to exactly 1.
			if (radio == 1)
				diams[0] = (int)Functions.convertDpToPixel(20);
			else
				diams[0] = (int)Functions.convertDpToPixel(17);
			
			int delayExterno = i * 250;
			
			for(int j=0; j<radio; j++)
			{			
				// radio-(radio-j) equals j, so ring j uses diams[j] for j from 0 to radio-1.
				int diamBall = diams[radio-(radio-j)];
				
				// X
				int x = ((int) (widthScreen * xpc / 100) - diamBall / 2);
				// Y
				int y = ((int) (1136.f / aspectRatio * yRaw / 1136) - diamBall / 2);
				
				// Inflated with rl as parent but not attached, so that it gets RelativeLayout
				// params that can be resized. It is then added explicitly.
				final View ball = Layer.inflar(rl.getContext(), R.layout.item_paises_lic_ball, rl, false);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ball.getLayoutParams();
				lp.width = diamBall;
				lp.height = diamBall;
				ball.setLayoutParams(lp);
				ball.setVisibility(View.INVISIBLE);
				rl.addView(ball);
				
				// Entry i starts after 250·i ms and ring j adds (j+1)·750 ms. For example, entry 2
				// ring 1 starts at 500 + 1500 = 2000 ms.
				int delayInterno = (j + 1) * 750;
				int durScale = 1000;
				
				// The zero-length translations place the ball at its start delay, and it becomes
				// visible at the same moment, so it never shows at the origin.
				ObjectAnimator tx = ObjectAnimator.ofFloat(ball, "translationX", 0, x);
				tx.setDuration(0);
				tx.addListener(new AnimListener()
				{						
					@Override
					public void onAnimationStart(Animator animation)
					{
						ball.setVisibility(View.VISIBLE);
					}
				});
				
				tx.setStartDelay(delayExterno + delayInterno);
				tx.start();
				
				ObjectAnimator ty = ObjectAnimator.ofFloat(ball, "translationY", 0, y);
				ty.setDuration(0);
				ty.setStartDelay(delayExterno + delayInterno);
				ty.start();
				
				// The ball scales from 0 to diamBall ÷ diams[0] with overshoot. For entries with
				// two or three rings, ring 0 ends at 1, ring 1 at 21 ÷ 17 ≈ 1.24 and ring 2 at 24
				// ÷ 17 ≈ 1.41.
				ObjectAnimator sx = ObjectAnimator.ofFloat(ball, "scaleX", 0, (float) diamBall / diams[0]);
				sx.setDuration(durScale);
				sx.setStartDelay(delayExterno + delayInterno);
				sx.setInterpolator(new OvershootInterpolator(2.f));
				sx.start();
				
				ObjectAnimator sy = ObjectAnimator.ofFloat(ball, "scaleY", 0, (float) diamBall / diams[0]);
				sy.setDuration(durScale);
				sy.setStartDelay(delayExterno + delayInterno);
				sy.setInterpolator(new OvershootInterpolator(2.f));
				
				// Only the last ring of the last entry gets the end listener, which opens the
				// team-creation box 2 s after it finishes. With an empty coordinate array no ball
				// is made and this box stays on screen.
				if(i + 1 >= Config.coordenadas_paises.length() && j + 1 >= radio)
				sy.addListener(new AnimListener()
				{						
					@Override
		            public void onAnimationEnd(Animator animation)
					{						
						new Handler().postDelayed(
							new Runnable()
							{					
								@Override
								public void run()
								{
									loadBoxCreacionEquipo();
								}
							}, 2000
						);
		            }
				});
				sy.start();
			}
		}
	}
	
	public		void									setBackEnabled(boolean enabled)
	{
		isBackEnabled = enabled;
	}
	
												/**
												 * Second licence box: a grid of real clubs plus a
												 * button to create a team without one. Back stays
												 * disabled here. The login background is switched to
												 * plain black.
												 */
												private	void	loadBoxCreacionEquipo()
	{
		View v = Layer.inflar(getApplicationContext(), R.layout.inc_login_dos_opciones, null, false);
			 
		if(v != null)
		{
			v.setId(R.layout.inc_login_dos_opciones);
			
			removeAllViews();
			setBackEnabled(false); 
			
			
			// The team id is reset to 10000 until a club or crest is picked. loadBoxClubOficial
			// later sends this value as id_franquicia.
			Config.id_equipo = 10000;
			
			EquiposAdapter equiposAdapter = new EquiposAdapter();
							
			// The grid lists equipos_reales from the current reply, so receivedData must still
			// hold datos at the top level.
			equiposAdapter.add(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("equipos_iniciales").getJSONArray("equipos_reales").toJSONArray());
			GridView gv = (GridView) v.findViewById(R.id.inc_login_dos_opciones_gv);
			gv.setAdapter(equiposAdapter);
			equiposAdapter.notifyDataSetChanged();
			
			v.findViewById(R.id.inc_login_dos_opciones_iv_crear_sin_franquicia).setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					loadBoxCreateAccountStep01();
				}
			});
			
			ImageView ivLogin = (ImageView) findViewById(R.id.login_iv_background);
			ivLogin.setImageResource(R.drawable.black);
			
			setLayer(v);
		}
	}
	
	
														/**
														 * Adapter for the real-club grid. Each item keeps
														 * only an id and a name, every item id is 0, and
														 * recycled rows keep their child views in a
														 * ViewHolder tag.
														 */
														private	class	EquiposAdapter	extends	BaseAdapter
																						{
		private	List<Holder>	list		= new ArrayList<Holder>();
		
		public	void		clear()							{list.clear();}
		
		@Override
		public	int			getCount()						{return list.size();}
		
		@Override
		public	Holder 		getItem(int position)			{return list.get(position);}
		
		@Override
		public	long 		getItemId(int id)				{return 0;}
		
		@Override
		public	View 		getView(int position, View view, ViewGroup parent)
		{
			final Holder 	h	= list.get(position);
			ViewHolder 		vh	= null;
			
			if(view == null)
			{
				LayoutInflater	inflate	= LayoutInflater.from(getApplicationContext());
								view	= inflate.inflate(R.layout.item_dos_opciones_equipo, parent, false);
				vh 						= new ViewHolder();
				
				vh.item_dos_opciones_equipo_iv_escudo 	=						(ImageView) view.findViewById(R.id.item_dos_opciones_equipo_iv_escudo);
				vh.item_dos_opciones_equipo_tv_nombre 	=						(TextView)  view.findViewById(R.id.item_dos_opciones_equipo_tv_nombre);
				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.list_club_" + h.id + ".jpg"), vh.item_dos_opciones_equipo_iv_escudo, AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			vh.item_dos_opciones_equipo_tv_nombre.setVisibility(View.VISIBLE);
			vh.item_dos_opciones_equipo_tv_nombre.setText(h.nombre);
			
			// The listener is set again on every bind so that a recycled row acts on the holder
			// now shown. A tap picks that club and opens its box with isLic true.
			vh.item_dos_opciones_equipo_iv_escudo.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{						
						Config.id_equipo = h.id;						
						loadBoxClubOficial(true, h.nombre);
					}
				}
			);
			
			return	view;
		}
																		
		/**
		 * Replaces the list rather than appending, and reads id and nombre from each array entry.
		 */
		public	void	add(JSONArray j)
		{
			list.clear();
			for(int i=0; i < j.length(); i++)
			{
				Holder h = new Holder();
				h.id = Data.getInstance(j).getJSONObject(i).getInt("id").toInt();
				h.nombre = Data.getInstance(j).getJSONObject(i).getString("nombre").toString();
				
				list.add(h);
			}
		}
		
		private	class	ViewHolder
		{
			ImageView	item_dos_opciones_equipo_iv_escudo;
			TextView	item_dos_opciones_equipo_tv_nombre;
		}
		private	class	Holder
		{
			int			id;
			String		nombre;
		}
	}
														
	
												/**
												 * Shows the chosen team's kits and crest for
												 * confirmation. isLic true means it came from the
												 * real-club grid, and false means it came from crest
												 * step 02 with a team name. Back returns to
												 * whichever box led here.
												 */
												private	void	loadBoxClubOficial(final boolean isLic, final String nombre)
	{
		final View	v	= Layer.inflar(getApplicationContext(), R.layout.inc_box_club_oficial, null, false);
			
		if(v != null)
		{
			v.setId(R.layout.inc_box_club_oficial);
			
			setBackEnabled(true);
			removeAllViews();
			
			Runnable	rBack	= new Runnable()
								{
									@Override
									public	void	run()
									{
										if(isLic)	loadBoxCreacionEquipo();
										else		loadBoxCreateAccountStep02(nombre);
									}
								};
			// Registered with check set to true, so a back press only runs this and leaves the
			// layer removal to it.
			checkBackRunnable(true, rBack);
			
			// Ocultar la info hasta que se detecte el tamaño de la pantalla.
			((RelativeLayout) v.findViewById(R.id.inc_box_club_oficial_rl_escudo)).setVisibility(View.INVISIBLE);
			((RelativeLayout) v.findViewById(R.id.inc_box_club_oficial_rl_equipo)).setVisibility(View.INVISIBLE);
			
			// Cargar imagenes
				// Portero
					// Cara
			ImageDownloader.setImageCache("drawable://" + R.drawable.cara_default, (ImageView) v.findViewById(R.id.inc_box_club_oficial_iv_equip_portero_cara), AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
					// Camiseta
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.oficial_pt_" + Config.id_equipo + ".png"), (ImageView) v.findViewById(R.id.inc_box_club_oficial_iv_equip_portero_camiseta), AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				// Jugador Away
					// Cara
			ImageDownloader.setImageCache("drawable://" + R.drawable.cara_default, (ImageView) v.findViewById(R.id.inc_box_club_oficial_iv_equip_away_cara), AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
					// Camiseta
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.oficial2_" + Config.id_equipo + ".png"), (ImageView) v.findViewById(R.id.inc_box_club_oficial_iv_equip_away_camiseta), AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				// Jugador Home
					// Cara
			ImageDownloader.setImageCache("drawable://" + R.drawable.cara_default, (ImageView) v.findViewById(R.id.inc_box_club_oficial_iv_equip_home_cara), AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
					// Camiseta
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.oficial_" + Config.id_equipo + ".png"), (ImageView) v.findViewById(R.id.inc_box_club_oficial_iv_equip_home_camiseta), AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			
				// Escudo
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + Config.id_equipo + ".png"), (ImageView) v.findViewById(R.id.inc_box_club_oficial_iv_escudo), AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			
			// Cargar Textos
			((TextView) v.findViewById(R.id.inc_box_club_oficial_tv_paso_3)).setText(Lang.get("box", "paso") + " 3");
			((TextView) v.findViewById(R.id.inc_box_club_oficial_tv_tu_equipo)).setText(Lang.get("box", "tu_equipo"));
			((TextView) v.findViewById(R.id.inc_box_club_oficial_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			
			((TextView) v.findViewById(R.id.inc_box_club_oficial_tv_equipo)).setText(nombre);
			
			// OnClick Aceptar
			v.findViewById(R.id.inc_box_club_oficial_iv_aceptar).setOnClickListener(
				new OnClickListener()
				{					
					@Override
					public void onClick(View v)
					{						
						Runnable rSelectTeam = new Runnable()
							    {
							    	@Override
							    	public void run()
							    	{
							    		// On an error reply, receivedData is put back to
							    		// lastReceivedData, replacing the error body. On success
							    		// the new reply goes to launchHome.
							    		if(isErrorManager())	receivedData = lastReceivedData;
							    		else					launchHome();
							    	}
							    };
							    
							CommonActivity.ConnectToServerAsyncTask selectTeamAT = new ConnectToServerAsyncTask();
							// lic is fixed at 10000 here. The team name is URL-encoded and sent
							// only on the crest route, where isLic is false.
							selectTeamAT.execute(new Connect_Holder("usuario_select_team.php", "lic=10000&id_franquicia=" + Config.id_equipo + (isLic ? "" : "&nombre_equipo=" + Uri.encode(nombre)), 2, null, rSelectTeam));
					}
				}
			);
			
			// Animacion al arrancar
			v.post(
				new Runnable()
				{					
					@Override
					public void run()
					{
						loadBoxClubOficialAnims(v);
					}
				});
			
			setLayer(v);
		}
	}
	
										/**
										 * After 500 ms the crest shrinks from 16 times to its
										 * normal size, while the team block drops from one block
										 * height above to 70 % of the layer height, centred. For
										 * example, with h 1000 and hEquip 200 it moves from −200
										 * to 600. Both take 500 ms with overshoot.
										 */
										private	void	loadBoxClubOficialAnims(final View v)
	{
		int h = v.getMeasuredHeight();
		
		int delay    	= 500;
		final int duration 	= 500;	
		
		// Escudo
		final RelativeLayout rlEscudo = (RelativeLayout) v.findViewById(R.id.inc_box_club_oficial_rl_escudo);
		
		// Equipo
		final RelativeLayout rlEquip	= (RelativeLayout) v.findViewById(R.id.inc_box_club_oficial_rl_equipo);
		final int hEquip		= rlEquip.getMeasuredHeight();
		final int yEquipInicial = -hEquip;
		final int yEquipFinal	= (int) (h * 0.7 - hEquip / 2);
		
		new Handler().postDelayed( new Runnable()
		{					
			@Override
			public void run()
			{								
				AnimatorSet as = new AnimatorSet();
				ObjectAnimator sxEsc = ObjectAnimator.ofFloat(rlEscudo, "scaleX", 16, 1);
							   as.start();							 
				ObjectAnimator syEsc = ObjectAnimator.ofFloat(rlEscudo, "scaleY", 16, 1);
							   as.playTogether(sxEsc, syEsc);
							   as.setInterpolator(new OvershootInterpolator(1));
							   as.addListener(
								   new AnimListener()
								   {			
									   @Override
									   public void onAnimationStart(Animator animation)
									   {
										   rlEscudo.setVisibility(View.VISIBLE);
									   }
								   }
							   );
							   as.setDuration(duration);
							   as.start();
											   
				// Equipo
				ObjectAnimator tyEquip = ObjectAnimator.ofFloat(rlEquip, "translationY", yEquipInicial, yEquipFinal);
							   tyEquip.setInterpolator(new OvershootInterpolator(1));
							   tyEquip.setDuration(duration);
							   tyEquip.addListener(
								   new AnimListener()
								   {			
									   @Override
									   public void onAnimationStart(Animator animation)
									   {
										   rlEquip.setVisibility(View.VISIBLE);
									   }
								   }
							   );
							   tyEquip.start();
			}
		}, delay);
	}
	
									/**
									 * Step 1 of creating a team without a club: asks for the team
									 * name. An empty name shows an info alert; otherwise step 2
									 * opens with that name. Back returns to the club grid.
									 */
									private	void	loadBoxCreateAccountStep01()
	{
		View v = Layer.inflar(getApplicationContext(), R.layout.inc_login_box_create_account_step_01, null, false);
			 
		if(v != null)
		{
			v.setId(R.layout.inc_login_box_create_account_step_01);
			
			setBackEnabled(true);
			removeAllViews();
			
			Runnable	rBack = new Runnable()
								{
									@Override
									public	void	run()
									{
										loadBoxCreacionEquipo();
									}
								};
			checkBackRunnable(true, rBack);
			
			((TextView)		v.findViewById(R.id.inc_login_box_create_account_step_01_tv_aceptar)).		setText(Lang.get("comun", "continuar"));
			((TextView)		v.findViewById(R.id.inc_login_box_create_account_step_01_tv_paso)).			setText(Lang.get("box", "paso") + " 1");
			((TextView)		v.findViewById(R.id.inc_login_box_create_account_step_01_tv_nombre_equipo)).	setText(Lang.get("box", "nombre_equipo"));
			
			final EditText et = ((EditText)		v.findViewById(R.id.inc_login_box_create_account_step_01_et_nombre_equipo));
				 		   et.setHint(Lang.get("box", "nombre_equipo"));
				 		   et.setHintTextColor(Color.parseColor("#cccccc"));
	
			v.findViewById(R.id.inc_login_box_create_account_step_01_iv_aceptar).setOnClickListener(new OnClickListener()
			{					
				@Override
				public void onClick(View v)
				{					
					String nombre = et.getEditableText().toString();
					
					if(nombre == null || nombre.length() == 0)
					{
						View vAlerta = Layer.inflar(getApplicationContext(), R.layout.inc_alerta_info, null, false);
						
						if(vAlerta != null)
						{
							vAlerta.setId(R.layout.inc_alerta_info);
							
							((TextView) vAlerta.findViewById(R.id.inc_alerta_info_ok)).setText(Lang.get("comun", "btn_aceptar"));
							((TextView) vAlerta.findViewById(R.id.inc_alerta_info_ok)).setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View vv)
								{
									removeLayerById(R.layout.inc_alerta_info);
								}
							});
							
							((ImageView) vAlerta.findViewById(R.id.inc_alerta_info_iv)).setImageResource(R.drawable.alert_error);
							((TextView)  vAlerta.findViewById(R.id.inc_alerta_info_tv_msg)).setText(Lang.get("box", "nombre_equipo_vacio"));
							
							setLayer(vAlerta);
						}
					}
					else
					{
						loadBoxCreateAccountStep02(nombre);
					}
				}
			});
			setLayer(v);
		}
	}
	
	
												/**
												 * Step 2: choose a crest from equipos_fantasy. Back
												 * rebuilds step 1 from scratch, so the name typed
												 * there is not kept.
												 */
												private	void	loadBoxCreateAccountStep02(final String nombreEntrenador)
	{
		View v = Layer.inflar(getApplicationContext(), R.layout.inc_login_box_create_account_step_02, null, false);
			 
		if(v != null)
		{
			v.setId(R.layout.inc_login_box_create_account_step_02);
			
			setBackEnabled(true);
			removeAllViews();
			
			Runnable	rBack = new Runnable()
								{
									@Override
									public	void	run()
									{
										loadBoxCreateAccountStep01();
									}
								};
			checkBackRunnable(true, rBack);
			
			((TextView)		v.findViewById(R.id.inc_login_box_create_account_step_02_tv_aceptar)).setText(Lang.get("comun", "continuar"));
			
			v.findViewById(R.id.inc_login_box_create_account_step_02_iv_aceptar).setOnClickListener(new OnClickListener()
			{					
				@Override
				public void onClick(View v)
				{
					
				}
			});
			
			// The team id is reset to 10000 so no earlier choice carries over. The adapter's
			// toggle sets the real id on selection.
			Config.id_equipo = 10000;
			
			final EquiposAdapterSinFranquicia equiposAdapter = new EquiposAdapterSinFranquicia();
					
			equiposAdapter.add(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("equipos_iniciales").getJSONArray("equipos_fantasy").toJSONArray());
			GridView gv = (GridView) v.findViewById(R.id.inc_login_box_create_account_step_02_gv);
			gv.setAdapter(equiposAdapter);
			equiposAdapter.notifyDataSetChanged();
			
			((TextView)		v.findViewById(R.id.inc_login_box_create_account_step_02_tv_paso)).setText(Lang.get("box", "paso") + " 3");
			((TextView)		v.findViewById(R.id.inc_login_box_create_account_step_02_tv_elige)).setText(Lang.get("box", "elige_escudo"));
			
			v.findViewById(R.id.inc_login_box_create_account_step_02_iv_aceptar).setOnClickListener(new OnClickListener()
			{					
				@Override
				public void onClick(View v)
				{
					// Going on needs exactly one crest selected, which the adapter's
					// single-selection toggle ensures. Otherwise an info alert asks for one.
					if(equiposAdapter.isOneSelected())
					{
						loadBoxClubOficial(false, nombreEntrenador);
					}
					else
					{
						View vAlerta = Layer.inflar(getApplicationContext(), R.layout.inc_alerta_info, null, false);
						
						if(vAlerta != null)
						{
							vAlerta.setId(R.layout.inc_alerta_info);
							
							((TextView) vAlerta.findViewById(R.id.inc_alerta_info_ok)).setText(Lang.get("comun", "btn_aceptar"));
							((TextView) vAlerta.findViewById(R.id.inc_alerta_info_ok)).setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View vv)
								{
									removeLayerById(R.layout.inc_alerta_info);
								}
							});
							
							((ImageView) vAlerta.findViewById(R.id.inc_alerta_info_iv)).setImageResource(R.drawable.alert_error);
							((TextView)  vAlerta.findViewById(R.id.inc_alerta_info_tv_msg)).setText(Lang.get("box", "equipo_vacio"));
							
							setLayer(vAlerta);
						}
					}
				}
			});
			setLayer(v);
		}
	}
	
	/**
	 * Definitive closure screen with a button that passes config_package_name to
	 * Functions.descargarJuegoNuevo. Back is disabled, so this layer cannot be closed with the
	 * back key.
	 */
	private void loadCierreDefinitivo()
	{
		final View v = Layer.inflar(getApplicationContext(), R.layout.inc_cierre_definitivo, null, false);
		
		if(v != null)
		{
			v.setId(R.layout.inc_cierre_definitivo);
			
			((TextView) v.findViewById(R.id.inc_cierre_definitivo_tv_juego_cerrado)).setText(Lang.get("comun", "juego_cerrado"));
			((TextView) v.findViewById(R.id.inc_cierre_definitivo_tv_descarga)).setText(Lang.get("comun", "descarga_nuevo"));
			
			// Descargar el juego nuevo
			v.findViewById(R.id.inc_cierre_definitivo_iv_google_play).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Functions.descargarJuegoNuevo(Login.this, Config.config_package_name);
				}
			});
			
			// Animacion del fondo y del confeti
			v.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(v != null)
					{
						ResizableHeightImageView ivFondo = (ResizableHeightImageView) v.findViewById(R.id.inc_cierre_definitivo_iv_fondo);
						// The pan range is the image's original width minus the layer width. For
						// example, 2000 − 1080 = 920 pixels, swept back and forth every 30 s
						// without end.
						float completed = ivFondo.getOriginalWidth() - v.getWidth();
						int last_scroll = 0;
						int duration = 30000;
						
						ValueAnimator va = ValueAnimator.ofObject(new FBConnectScrollEvaluator(ivFondo), last_scroll, (int) completed);
						va.setInterpolator(new LinearInterpolator());
						va.setDuration(duration);
						va.setRepeatCount(ValueAnimator.INFINITE);
						va.setRepeatMode(ValueAnimator.REVERSE);
						va.start();
						
						ImageView ivNube = (ImageView) v.findViewById(R.id.inc_cierre_definitivo_iv_confeti);
						// The confetti travels from one own width off the left edge to the right
						// edge and back, with the same 30 s linear timing as the background.
						ObjectAnimator tx = ObjectAnimator.ofFloat(ivNube, "translationX", -ivNube.getWidth(), v.getWidth());
						tx.setInterpolator(new LinearInterpolator());
						tx.setDuration(duration);
						tx.setRepeatCount(ValueAnimator.INFINITE);
						tx.setRepeatMode(ValueAnimator.REVERSE);
						tx.start();
					}
				}
			});
			
			setBackEnabled(false);
			setLayer(v);
		}
	}
	
															/**
															 * Single-choice adapter for the crest grid. Each
															 * item keeps an id and a selected flag, and the
															 * flags drive both the background images and
															 * isOneSelected.
															 */
															private	class	EquiposAdapterSinFranquicia	extends	BaseAdapter
																										{
		private	List<Holder>	list		= new ArrayList<Holder>();
		
		public	void		clear()							{list.clear();}
		
		@Override
		public	int			getCount()						{return list.size();}
		
		@Override
		public	Holder 		getItem(int position)			{return list.get(position);}
		
		@Override
		public	long 		getItemId(int id)				{return 0;}
		
		@Override
		public	View 		getView(int position, View view, ViewGroup parent)
		{
			final Holder 		h	= list.get(position);
			ViewHolder 	vh	= null;
			
			if(view == null)
			{
				LayoutInflater	inflate	= LayoutInflater.from(getApplicationContext());
								view	= inflate.inflate(R.layout.item_box_equipo_sin_franquicia, parent, false);
				vh 						= new ViewHolder();
				
				vh.item_box_equipo_sin_franquicia_iv_escudo = 				(ImageView) view.findViewById(R.id.item_box_equipo_sin_franquicia_iv_escudo);
				vh.item_box_equipo_sin_franquicia_iv_fondo 	= 				(ImageView) view.findViewById(R.id.item_box_equipo_sin_franquicia_iv_fondo);
				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + h.id + ".png"), vh.item_box_equipo_sin_franquicia_iv_escudo, AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
						
			vh.item_box_equipo_sin_franquicia_iv_fondo.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Config.id_equipo = h.id;						
						// The new state is taken before every flag is cleared, because clearing
						// also resets this item. Tapping the selected crest therefore deselects
						// it, and the team id goes back to 10000.
						boolean isSelected = h.isSelected ? false : true;
						
						for(Holder h : list)
							h.isSelected = false;
						
						h.isSelected = isSelected;
						Config.id_equipo = isSelected ? h.id : 10000;
						
						// Rebinding all rows refreshes every on/off background after the change.
						notifyDataSetChanged();
					}
				}
			);
			
			if(h.isSelected)		vh.item_box_equipo_sin_franquicia_iv_fondo.setImageResource(R.drawable.back_team_on);
			else					vh.item_box_equipo_sin_franquicia_iv_fondo.setImageResource(R.drawable.back_team_off);
			
			return	view;
		}
							
		/**
		 * True as soon as any holder is selected. An empty list gives false.
		 */
		public	boolean isOneSelected()
		{
			boolean				z;
			
			for(Holder h : list)
			{
				if(h.isSelected)
				{
					z = true;
					return z;
				}
			}
			
			z = false;
			
			return z;
		}
		
		/**
		 * Replaces the list and keeps only each entry's id. Every new holder starts unselected.
		 */
		public	void					add(JSONArray j)
		{
			list.clear();
			for(int i=0; i < j.length(); i++)
			{
				Holder h = new Holder();
				h.id = Data.getInstance(j).getJSONObject(i).getInt("id").toInt();
				
				list.add(h);
			}
		}
		
		private	class	ViewHolder
		{
			ImageView	item_box_equipo_sin_franquicia_iv_escudo;
			ImageView	item_box_equipo_sin_franquicia_iv_fondo;
		}
		private	class	Holder
		{
			int			id;
			boolean		isSelected;
		}
	}
	
	/**
	 * Fetches the Facebook "me" profile off the UI thread. Any exception leaves the result null,
	 * and then nothing follows: no sign-up happens and the menu is not shown again.
	 */
	private class GetFacebookUserInfoAT extends AsyncTask<Void, Void, String>
	{	
		@Override
		protected void onPreExecute(){}

		@Override
		protected String doInBackground(Void... params)
		{		
			String r = null;
			
			try
			{
				r = facebook.request("me");
			}
			catch(Exception e){}
			
			return r;
		}
		
		@Override
		protected void onPostExecute(String result)
		{	
			// Runs on the UI thread. The profile is stored in UsuarioGraph before sign-up so other
			// code can read it.
			if(result != null)
			{
				Functions.myLog("#FACEBOOK#", result);
				
				JSONObject data = JSON.parse(result);
				
				UsuarioGraph.getInstance().setFbGraph(data);
				Functions.myLog(data.toString());
				
				loadUsuarioAltaFacebook(data);
			}
		}
		
		@Override
		protected void onCancelled(){}
	}
	
	public class WebAppInterface
    {
        Context context;
        
        WebAppInterface(Context c)
        {
            context = c;
        }
        
        @JavascriptInterface
        public void creationSuccess(final String jsonString)
        {
        	// Bridge calls arrive on a WebView background thread, so all view and sign-up work is
        	// posted to the UI-thread handler.
        	handler.post(new Runnable()
        	{
				@Override
				public void run()
				{
					// Cookies are turned off and cleared once the account exists, which ends the
					// web session that onCreate enabled.
					CookieManager cookieManager = CookieManager.getInstance();
			        cookieManager.setAcceptCookie(false);
			        cookieManager.removeAllCookie();
					
			        findViewById(R.id.login_rl_ftb_account).setVisibility(View.GONE);
        			
        			// If the page passes something that is not valid JSON, the panel is still
        			// hidden but no sign-up is sent.
        			try
        			{
        				JSONObject j = new JSONObject(jsonString);
						loadUsuarioAltaFTBAccount(j);
					}
        			catch (JSONException e){}
				}
        	});
        }
    }
}
