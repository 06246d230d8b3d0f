/*
 * Base fragment for the game screens. When the activity is ready it checks the session ticket and
 * draws one of two headers from the Usuario singleton. Server outcomes appear as layer views
 * through the host activity's MiInterfaz. Requests go through the inner ConnectToServerAsyncTask,
 * whose onPostExecute stores the JSON response in receivedData (in mode 2 it also keeps the prior
 * one in lastReceivedData). It then refreshes the user, missions and leagues singletons, the
 * header and the buttons, and finally runs the status, level-up and purchase popups. Each layer
 * view gets its layout resource id as its view id, and that id is later passed to removeLayerById
 * to close it.
 */
package com.fennenex.commons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.connect.Response_Holder;
import com.fennenex.core.Ayuda;
import com.fennenex.core.Banco;
import com.fennenex.core.ContratarEmpleado;
import com.fennenex.core.Entrenamiento;
import com.fennenex.core.Equipo;
import com.fennenex.core.EscudosCash;
import com.fennenex.core.FichaEquipo;
import com.fennenex.core.Finanzas;
import com.fennenex.core.Home;
import com.fennenex.core.Liga;
import com.fennenex.core.Mas;
import com.fennenex.core.MejorarJugador;
import com.fennenex.core.R;
import com.fennenex.core.Retos;
import com.fennenex.core.RetosResultado;
import com.fennenex.core.Socios;
import com.fennenex.core.Subastas;
import com.fennenex.core.Tienda;
import com.fennenex.core.Torneos;
import com.fennenex.data.Config;
import com.fennenex.data.Constant;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Mision;
import com.fennenex.data.Misiones;
import com.fennenex.data.Usuario;
import com.fennenex.error.StatusCode;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.interfaces.IMisiones;
import com.fennenex.interfaces.InterfazDeRetorno;
import com.fennenex.interfaces.MiInterfaz;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;
import com.fennenex.view.HorizontalPager;
import com.gameanalytics.android.GameAnalytics;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screens are told apart by exact runtime class (getClass() == Home.class and the like) in
 * setCabeceraLayout and actualizarBotones. A subclass of Home, Equipo or Finanzas therefore gets
 * the second header and none of the button rules.
 */
public class CommonFragment extends Fragment implements Observer {
	/**
	 * Host activity, cast in onAttach. It is used for navigation through cambiarDeFragment, for
	 * adding and removing layers, for the loading transition and for back-button handling. It is
	 * the same object as idr.
	 */
	protected MiInterfaz miInterfaz;
	/**
	 * Second interface of the same host activity, used in onDestroyView to refresh the header,
	 * finances, the rest of the host and the ad area.
	 */
	protected InterfazDeRetorno idr;
	/**
	 * receivedData holds the response of the latest request whose holder mode is 1 or 2.
	 * lastReceivedData holds the one before it, saved only in mode 2, so a failed call can be
	 * rolled back by copying it back, as the mission and challenge runnables do.
	 */
	protected JSONObject receivedData, lastReceivedData;
	/**
	 * Protected flag set true in onActivityCreated when there is no session ticket and the
	 * fragment is being finished, and false when the session is present.
	 */
	protected boolean isNoContinue = false;
	/**
	 * Once-per-second countdown for the Home sprints button. It is replaced on each
	 * actualizarBotones call and cancelled in onDestroyView, when the time runs out, when the text
	 * view is gone, or when the fragment has no activity.
	 */
	private Timer tHomeSprints;
	/**
	 * Shared runnable that closes this fragment through the host.
	 */
	protected final Runnable rError = new Runnable() {
		@Override
		public void run() {
			miInterfaz.finishFragment();
		}
	};
	/**
	 * Callbacks passed to Misiones.launchRecogerLastMision in onPostExecute. recoger claims a
	 * mission reward from the server, and abrirTienda opens Tienda on tab 2 instead of the default
	 * tab 1.
	 */
	protected IMisiones iMisiones = new IMisiones() {
		
		@Override
		public void recoger(final Mision m) {
			// Runs with the reward response. Back is enabled first, since onPreExecute disabled
			// it. On error the previous response is restored. On success the mission gets state 0,
			// its rewards may be logged, and Home reloads its mission list. Both branches end with
			// receivedData set back to lastReceivedData, so the reward response never stays as
			// this screen's data.
			Runnable rRecoger = new Runnable() {
				
				@Override
				public void run() {
					miInterfaz.setBackEnabled(true);
					// Uses the silent check, since the status popup for this response is already
					// handled by errorManager inside onPostExecute unless its flag turns that off.
					if(isErrorManager()){
						receivedData = lastReceivedData;
					}
					else{
						m.setEstado(0);
						
						// Logged only when GameAnalytics is enabled. Only reward entries of tipo
						// 1, 2 and 5 are sent, as Shields, Cash and Exp events carrying their
						// cantidad; other types are skipped. For example, a reward list holding
						// tipo 1 with cantidad 50 and tipo 3 with cantidad 2 sends one event,
						// Shields:Misiones with 50.
						if(Config.config_game_analytics_abierto){
							GameAnalytics.newDesignEvent("Mision:Terminada", 0.0f, String.valueOf(m.getId_mision()), 0.0f, 0.0f, 0.0f);
							JSONArray jRecompensa = m.getRecompensa();
							for(int i = 0; i < jRecompensa.length(); i++){
								JSONObject j = Data.getInstance(jRecompensa).getJSONObject(i).toJSONObject();
								if(Data.getInstance(j).getInt("tipo").toInt() == 1){
									GameAnalytics.newDesignEvent("Shields:Misiones", Data.getInstance(j).getInt("cantidad").toInt());
								}
								else if(Data.getInstance(j).getInt("tipo").toInt() == 2){
									GameAnalytics.newDesignEvent("Cash:Misiones", Data.getInstance(j).getInt("cantidad").toInt());
								}
								else if(Data.getInstance(j).getInt("tipo").toInt() == 5){
									GameAnalytics.newDesignEvent("Exp:Misiones", Data.getInstance(j).getInt("cantidad").toInt());
								}
							}
						}
						// Only Home has a mission list to reload; other screens keep their current
						// views.
						if(CommonFragment.this instanceof Home)
							((Home)CommonFragment.this).loadMisiones();
						receivedData = lastReceivedData;
					}
				}
			};
			// The runnable restores lastReceivedData, which onPostExecute fills only when the
			// holder's mode is 2.
			ConnectToServerAsyncTask recogerAT = new ConnectToServerAsyncTask();
			recogerAT.execute(new Connect_Holder("misiones.php","op=recompensa&id_mision="+m.getId_mision(),2,null,rRecoger,16));
		}
		
		@Override
		public void abrirTienda() {
			loadTienda(2);
		}
	};
	
	/**
	 * Both casts must succeed: the host activity has to implement MiInterfaz and
	 * InterfazDeRetorno, otherwise attaching throws ClassCastException naming the activity. Both
	 * fields then refer to the same activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Functions.myLog("zzz","CommonFragment - onAttach");
		try {
			miInterfaz = (MiInterfaz) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement MiInterfaz");
		} try {
			idr = (InterfazDeRetorno) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement InterfazDeRetorno");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Functions.myLog("zzz","CommonFragment - onCreate");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Functions.myLog("zzz","CommonFragment - onActivityCreated");
		// A null or empty Config.ticket means no session. The app is sent back to the launcher,
		// this fragment is finished, and isNoContinue is raised. Otherwise the header is set up.
		if (Config.ticket != null && Config.ticket.length() != 0){
			isNoContinue = false;
			setCabeceraLayout();
		}else{
			isNoContinue = true;
			miInterfaz.reiniciarToLauncher();
			miInterfaz.finishFragment();
		}
		
		// Runs in both branches, before any response arrives, so the per-screen buttons reflect
		// the values Usuario already holds.
		actualizarBotones();
		if (getView() != null){
			// The root view consumes every touch, so taps on its empty areas do not fall through
			// to views lying beneath this fragment.
			getView().setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();	
		// The Flurry session is opened here and closed in onStop; a restart within 30 seconds
		// continues the same session. The user id joins the team id and user id with a colon, so
		// team 7 and user 42 give 7:42. A failure to start the session is only printed, so the
		// screen still starts.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getActivity()));
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setLogEnabled(Compatibility.debuggable);
		FlurryAgent.setUserId(Config.id_equipo+":"+Usuario.getInstance().getUserId());
		try{
			FlurryAgent.onStartSession(getActivity(), Config.config_flurry_api_key);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Ends the Flurry session opened in onStart before the superclass stops the fragment.
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// Clears the host's in-app billing manager reference and asks the host to refresh its
		// header, finances and the rest, and to show its ad area again, because this screen's view
		// is going away. The sprints timer is cancelled so it stops posting updates to views of
		// this layout.
		miInterfaz.setIabManager(null);
		idr.updateHeader();
		idr.updateFinanzas();
		idr.updateAll();
		idr.setPublicidadVisibilityIdr(View.VISIBLE);
		if(tHomeSprints != null){
			tHomeSprints.cancel();
		}
		// Drawables are unbound and the views emptied while getView() still returns the view,
		// that is, before super.onDestroyView, and after the refreshes above that may read it.
		LiberarMemoria.unbindDrawablesIt(getView());
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	
	/**
	 * Lets a caller supply the response before the screen builds from it, without going through
	 * the network task.
	 */
	public void setReceivedData(JSONObject rd) {
		receivedData = rd;
	}
	
	/**
	 * Builds the purchase result popup from usuario.mensaje in receivedData; onPostExecute calls
	 * it when that key is present and not null. The title, name, description and image always come
	 * from the message, and the stats rows below depend on tipo and nuevo.
	 */
	private void loadMensajeCompra() {
		JSONObject msg=Data.getInstance(receivedData).getJSONObject("usuario").getJSONObject("mensaje").toJSONObject();
		View v = Layer.inflar(getActivity(), R.layout.inc_tienda_respuesta, null, false);
		if (v != null){
			v.setId(R.layout.inc_tienda_respuesta);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_tienda_respuesta);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_partidos)).setText(Lang.get("comun", "partidos"));
			((TextView)v.findViewById(R.id.inc_tienda_respuesta_total_ataque)).setText(Lang.get("alineacion", "total_ataque"));
			((TextView)v.findViewById(R.id.inc_tienda_respuesta_total_defensa)).setText(Lang.get("alineacion", "total_defensa"));
			((TextView)v.findViewById(R.id.inc_tienda_respuesta_titulo)).setText(Data.getInstance(msg).getString("titulo").toString());
			((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_nombre)).setText(Data.getInstance(msg).getString("nombre").toString());
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(msg).getString("imagen").toString()), ((ImageView)v.findViewById(R.id.inc_tienda_respuesta_iv_imagen)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_descripcion)).setText(Data.getInstance(msg).getString("descripcion").toString());
			
			// tipo 1 compares antes with the current getNumBotellas count and hides the ll01 row
			// entirely when nuevo is not 0. For example, antes 10 with 15 now shows 10 and a green
			// 15; an equal count is grey and a lower one red.
			if (Data.getInstance(msg).getInt("tipo").toInt() == 1){
				if (Data.getInstance(msg).getInt("nuevo").toInt() == 0){
					(v.findViewById(R.id.ll01)).setVisibility(View.VISIBLE);
					(v.findViewById(R.id.inc_tienda_respuesta_ll_una_fila)).setVisibility(View.VISIBLE);
					(v.findViewById(R.id.inc_tienda_respuesta_ll_dos_filas)).setVisibility(View.GONE);
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes").toInt()));
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setText(Functions.formatearNumero(Usuario.getInstance().getNumBotellas()));
					
					if (Data.getInstance(msg).getInt("antes").toInt() < Usuario.getInstance().getNumBotellas())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor("#33cc00"));
					else if (Data.getInstance(msg).getInt("antes").toInt() == Usuario.getInstance().getNumBotellas())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor("#cccccc"));
					else if (Data.getInstance(msg).getInt("antes").toInt() > Usuario.getInstance().getNumBotellas())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor("#cc3333"));
				}else
					(v.findViewById(R.id.ll01)).setVisibility(View.GONE);
			}else{	
				(v.findViewById(R.id.ll01)).setVisibility(View.VISIBLE);
				// Other types always show ll01. With nuevo 0, a single row compares antes with
				// despues, both taken from the message; for instance antes 200 and despues 180
				// paints 180 red.
				if (Data.getInstance(msg).getInt("nuevo").toInt() == 0){
					(v.findViewById(R.id.inc_tienda_respuesta_ll_una_fila)).setVisibility(View.VISIBLE);
					(v.findViewById(R.id.inc_tienda_respuesta_ll_dos_filas)).setVisibility(View.GONE);
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes").toInt()));
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("despues").toInt()));
					
					if (Data.getInstance(msg).getInt("antes").toInt() < Data.getInstance(msg).getInt("despues").toInt())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor("#33cc00"));
					else if (Data.getInstance(msg).getInt("antes").toInt() == Data.getInstance(msg).getInt("despues").toInt())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor("#cccccc"));
					else if (Data.getInstance(msg).getInt("antes").toInt() > Data.getInstance(msg).getInt("despues").toInt())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor("#cc3333"));
				
				}else{
					(v.findViewById(R.id.inc_tienda_respuesta_ll_una_fila)).setVisibility(View.GONE);
					(v.findViewById(R.id.inc_tienda_respuesta_ll_dos_filas)).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes_2)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes_ataque").toInt()));
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setText(Functions.formatearNumero(Usuario.getInstance().getAtaque()));
					
					// With nuevo set, two rows compare antes_ataque and antes_defensa with the
					// user's current attack and defence, using the same green, grey and red rule
					// for higher, equal and lower.
					if (Data.getInstance(msg).getInt("antes_ataque").toInt() < Usuario.getInstance().getAtaque())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setTextColor(Color.parseColor("#33cc00"));
					else if (Data.getInstance(msg).getInt("antes_ataque").toInt() == Usuario.getInstance().getAtaque())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setTextColor(Color.parseColor("#cccccc"));
					else if (Data.getInstance(msg).getInt("antes_ataque").toInt() > Usuario.getInstance().getAtaque())	
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setTextColor(Color.parseColor("#cc3333"));
				
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes_2_defensa)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes_defensa").toInt()));
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setText(Functions.formatearNumero(Usuario.getInstance().getDefensa()));
				
					if (Data.getInstance(msg).getInt("antes_defensa").toInt() < Usuario.getInstance().getDefensa())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setTextColor(Color.parseColor("#33cc00"));
					else if (Data.getInstance(msg).getInt("antes_defensa").toInt() == Usuario.getInstance().getDefensa())
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setTextColor(Color.parseColor("#cccccc"));
					else if (Data.getInstance(msg).getInt("antes_defensa").toInt() > Usuario.getInstance().getDefensa())	
						((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setTextColor(Color.parseColor("#cc3333"));
				}
			}
			
			// Shown as a layer with id inc_tienda_respuesta, the same id the close button removes.
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Carga el layout correspondiente al subir un nivel
	 */
	protected void loadSubirNivel(){
		// Called from onPostExecute unless NO_LOAD_SUBE_NIVEL is set. An empty usuario.sube_nivel
		// object means there was no level up, and nothing is shown.
		JSONObject usuario = Data.getInstance(receivedData).getJSONObject("usuario").toJSONObject();
		JSONObject sube = Data.getInstance(usuario).getJSONObject("sube_nivel").toJSONObject();
        
		// Sólo se muestra alerta si ha subido nivel
		if(sube.length() != 0){
			View v;
            JSONObject bonus;
			// A non-empty desbloqueado selects the layout with an unlock panel. Its referencia
			// chooses the icon, the label and the screen the go button opens. A referencia other
			// than the four handled leaves the panel's default content and the go button without a
			// listener.
			if(Data.getInstance(sube).getJSONObject("desbloqueado").toJSONObject().length() > 0){
				v = Layer.inflar(getActivity(), R.layout.inc_subirnivel_desbloqueado, null, false);
                if(v == null) return;
				v.setId(R.layout.inc_subirnivel_desbloqueado);
				
				((TextView)v.findViewById(R.id.inc_subirnivel_desbloqueado_tv_has_desbloqueado)).setText(Lang.get("levelup", "has_desbloqueado"));
				if((Data.getInstance(sube).getJSONObject("desbloqueado").getString("referencia").toString()).equals("liga")){
					((ImageView)v.findViewById(R.id.inc_subirnivel_desbloqueado_iv_desbloqueo)).setImageResource(R.drawable.marker_league);
					((TextView)v.findViewById(R.id.inc_subirnivel_desbloqueado_tv_desbloqueo)).setText(Lang.get("seccion", "liga"));
					// Each go button clears all layers before switching, so the level-up popup
					// does not remain over the new screen.
					v.findViewById(R.id.inc_subirnivel_desbloqueado_rl_ir).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeAllViews();
							miInterfaz.cambiarDeFragment(new Liga());
						}
					});
				}else if((Data.getInstance(sube).getJSONObject("desbloqueado").getString("referencia").toString()).equals("socios")){
					((ImageView)v.findViewById(R.id.inc_subirnivel_desbloqueado_iv_desbloqueo)).setImageResource(R.drawable.marker_partners);
					((TextView)v.findViewById(R.id.inc_subirnivel_desbloqueado_tv_desbloqueo)).setText(Lang.get("seccion", "socios"));
					v.findViewById(R.id.inc_subirnivel_desbloqueado_rl_ir).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeAllViews();
							miInterfaz.cambiarDeFragment(new Socios());
						}
					});
				}else if((Data.getInstance(sube).getJSONObject("desbloqueado").getString("referencia").toString()).equals("mejorar_jugador")){
					((ImageView)v.findViewById(R.id.inc_subirnivel_desbloqueado_iv_desbloqueo)).setImageResource(R.drawable.marker_improve);
					((TextView)v.findViewById(R.id.inc_subirnivel_desbloqueado_tv_desbloqueo)).setText(Lang.get("seccion", "mejorar_jugador"));
					v.findViewById(R.id.inc_subirnivel_desbloqueado_rl_ir).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeAllViews();
							miInterfaz.cambiarDeFragment(new MejorarJugador());
						}
					});
				}else if((Data.getInstance(sube).getJSONObject("desbloqueado").getString("referencia").toString()).equals("torneos")){
					((ImageView)v.findViewById(R.id.inc_subirnivel_desbloqueado_iv_desbloqueo)).setImageResource(R.drawable.marker_tournaments);
					((TextView)v.findViewById(R.id.inc_subirnivel_desbloqueado_tv_desbloqueo)).setText(Lang.get("seccion", "torneos"));
					v.findViewById(R.id.inc_subirnivel_desbloqueado_rl_ir).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeAllViews();
							miInterfaz.cambiarDeFragment(new Torneos());							
						}
					});
				}
				((ImageView)v.findViewById(R.id.inc_subirnivel_desbloqueado_iv_spinner)).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
			}else{
				// Without an unlock the plain level-up layout is used. The image, texts and close
				// button below are looked up by ids that both layouts must contain.
				v = Layer.inflar(getActivity(), R.layout.inc_subirnivel, null, false);
                if(v == null) return;
				v.setId(R.layout.inc_subirnivel);
			}
            
            // Picks one of five team pictures at random. Math.random() is in [0,1), so times 5
            // plus 1, truncated to int, gives 1 to 5; for example 0.73 gives 4.65, so picture 4.
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.levelup_"+(int)(Math.random() * 5 + 1)+"_"+Config.id_equipo+".jpg"), ((ImageView)v.findViewById(R.id.inc_subirnivel_iv)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.head_levelup_"+Config.id_equipo +".png"), ((ImageView)v.findViewById(R.id.inc_subirnivel_iv_head)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            ((TextView)v.findViewById(R.id.inc_subirnivel_has_alcanzado)).setText(Lang.get("levelup", "has_alcanzado").replace("$$$",Data.getInstance(receivedData).getJSONObject("usuario").getString("nivel").toString()));
            ((TextView)v.findViewById(R.id.inc_subirnivel_has_conseguido)).setText(Lang.get("levelup", "has_conseguido"));
            
            // Removes both possible ids because this handler serves both layouts and only one of
            // them is on screen.
            v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    miInterfaz.removeLayerById(R.layout.inc_subirnivel);
                    miInterfaz.removeLayerById(R.layout.inc_subirnivel_desbloqueado);
                }
            });

			// Personalizar premio de subir nivel
			View premio = null;
			// bonus.tipo selects the reward card. 1 and 2 show shields or cash as +cantidad. 3
			// shows an item from datos with name, description and image. 4 shows equipment from
			// datos with attack, defence, a position icon and the match count prefixed by x. Any
			// other tipo leaves premio null and the layout's default content in place.
			bonus = Data.getInstance(sube).getJSONObject("bonus").toJSONObject();
			if(Data.getInstance(bonus).getInt("tipo").toInt() == 1){
                // Shields and cash rewards are logged only when GameAnalytics is enabled in
                // Config.
                if(Config.config_game_analytics_abierto)
                    GameAnalytics.newDesignEvent("Shields:LevelUp", Data.getInstance(bonus).getInt("cantidad").toInt());
				// Inflated with the container passed and attachment off; it is added below, after
				// the container is emptied.
				premio = Layer.inflar(getActivity(), R.layout.item_daily_escudos, (LinearLayout)v.findViewById(R.id.inc_subirnivel_ll_premio), false);

                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_"+ Config.id_equipo + ".png"), ((ImageView) premio.findViewById(R.id.item_daily_escudos_iv)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                ((TextView)premio.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+"+ Functions.formatearNumero(Data.getInstance(bonus).getInt("cantidad").toInt()));
                ((TextView)premio.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
                ((TextView)premio.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
                ((TextView)premio.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));
			}else if(Data.getInstance(bonus).getInt("tipo").toInt() == 2){
                if(Config.config_game_analytics_abierto)
                    GameAnalytics.newDesignEvent("Cash:LevelUp", Data.getInstance(bonus).getInt("cantidad").toInt());
				premio = Layer.inflar(getActivity(), R.layout.item_daily_presupuesto, (LinearLayout)v.findViewById(R.id.inc_subirnivel_ll_premio), false);
					
                ((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+"+ Functions.formatearNumero(Data.getInstance(bonus).getInt("cantidad").toInt()));
                ((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
                ((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
                ((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));
			}else if(Data.getInstance(bonus).getInt("tipo").toInt() == 3){
				premio = Layer.inflar(getActivity(), R.layout.item_daily_estimulos, (LinearLayout)v.findViewById(R.id.inc_subirnivel_ll_premio), false);

                ((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject("datos").getString("nombre").toString());
                ((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_desc)).setText(Data.getInstance(bonus).getJSONObject("datos").getString("desc").toString());
                ImageDownloader.setImageCache(Config.cdn.getUrl(Data.getInstance(bonus).getJSONObject("datos").getString("imagen").toString()), ((ImageView)premio.findViewById(R.id.item_daily_estimulos_iv)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                ((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));
                ((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_desc)).setTextColor(Color.parseColor("#cccccc"));
			}else if(Data.getInstance(bonus).getInt("tipo").toInt() == 4){
				premio = Layer.inflar(getActivity(), R.layout.item_daily_equipamientos, (LinearLayout)v.findViewById(R.id.inc_subirnivel_ll_premio), false);

                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject("datos").getString("nombre").toString());
                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("ataque").toInt()));
                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("defensa").toInt()));
                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("partidos_valido").toInt()));
                ((ImageView)premio.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(bonus).getJSONObject("datos").getInt("posicion").toInt())); 
                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(bonus).getJSONObject("datos").getString("imagen").toString()), ((ImageView)premio.findViewById(R.id.item_daily_equipamientos_iv)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));
                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));
                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));
                ((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
			}
			
			// The container is emptied first, so the reward card is its only child.
			if(premio != null){
				((LinearLayout)v.findViewById(R.id.inc_subirnivel_ll_premio)).removeAllViews();
				((LinearLayout)v.findViewById(R.id.inc_subirnivel_ll_premio)).addView(premio);
			}
			// Shown even when premio is null, so a level up without a known bonus type still gets
			// its popup.
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Carga una u otra cabecera en función de la clase en la que se encuentre.
	 * Si la clase actual no tiene definida su cabecera en el layout no carga ninguna.
	 */
	public void setCabeceraLayout(){
		// Does nothing when the view is gone or its layout has no cabecera_raiz. Home, Equipo and
		// Finanzas show the first header, which has level and experience; every other screen shows
		// the second. Values are then filled in without the change animation.
		if(getView() != null && getView().findViewById(R.id.cabecera_raiz) != null){
			// Se muestra una cabecera con respecto a la clase
			if(getClass() == Home.class || getClass() == Equipo.class || getClass() == Finanzas.class){ // Cabecera 1
				(getView().findViewById(R.id.cabecera_cab01)).setVisibility(View.VISIBLE);
				(getView().findViewById(R.id.cabecera_cab02)).setVisibility(View.GONE);
				setCabecera01ImagenesPersonalizadas();
			}
			else{ // Cabecera 2
				(getView().findViewById(R.id.cabecera_cab01)).setVisibility(View.GONE);
				(getView().findViewById(R.id.cabecera_cab02)).setVisibility(View.VISIBLE);
				setCabecera02ImagenesPersonalizadas();
			}
			setCabeceraListeners();
			actualizarCabecera(false);
		}
	}
	/**
	 * Setea las imágenes personalizada de la cabecera primera
	 */
	private void setCabecera01ImagenesPersonalizadas(){
		// Loads the team-specific background, shields and club images for the first header (the
		// file names embed Config.id_equipo), then widens the touch area of the budget, shields
		// and energy icons.
		if(getView().findViewById(R.id.cabecera_raiz) != null){

            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.head_"+Config.id_equipo+".png"), ((ImageView)getView().findViewById(R.id.cabecera_01_iv_background)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.head_shield_"+Config.id_equipo+".png"), ((ImageView)getView().findViewById(R.id.cabecera_01_iv_shields)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.head_club_"+Config.id_equipo+".png"), ((ImageView)getView().findViewById(R.id.cabecera_01_iv_shieldmaster)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());

            View delegateCash = getView().findViewById(R.id.cabecera_01_iv_budget);
            View parentCash = (View) delegateCash.getParent();
            // The touch-delegate runnable is posted to the parent, so it runs after the current
            // layout pass, once the parent's bounds exist; 25 is passed for each of the four
            // sides.
            parentCash.post(Functions.getTouchDelegateRun(parentCash, delegateCash, 25, 25, 25, 25));

            View delegateShields = getView().findViewById(R.id.cabecera_01_iv_shields);
            View parentShields = (View) delegateShields.getParent();
            parentShields.post(Functions.getTouchDelegateRun(parentShields, delegateShields, 25, 25, 25, 25));

            View delegateEnergy = getView().findViewById(R.id.cabecera_01_iv_energy);
            View parentEnergy = (View) delegateEnergy.getParent();
            parentEnergy.post(Functions.getTouchDelegateRun(parentEnergy, delegateEnergy, 25, 25, 25, 25));
        }
	} 
	/**
	 * Setea las imágenes personalizada de la cabecera segunda
	 */
	private void setCabecera02ImagenesPersonalizadas(){
		// Same steps as the first header without the club image, using the second header's ids;
		// the cash, shields and energy icons get the wider touch area.
		if(getView().findViewById(R.id.cabecera_raiz) != null){
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.head_"+Config.id_equipo+".png"), ((ImageView)getView().findViewById(R.id.cabecera_02_iv_background)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.head_shield_"+Config.id_equipo+".png"), ((ImageView)getView().findViewById(R.id.cabecera_02_iv_shields)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());

            View delegateCash = getView().findViewById(R.id.cabecera_02_iv_cash);
            View parentCash = (View) delegateCash.getParent();
            parentCash.post(Functions.getTouchDelegateRun(parentCash, delegateCash, 25, 25, 25, 25));

            View delegateShields = getView().findViewById(R.id.cabecera_02_iv_shields);
            View parentShields = (View) delegateShields.getParent();
            parentShields.post(Functions.getTouchDelegateRun(parentShields, delegateShields, 25, 25, 25, 25));

            View delegateEnergy = getView().findViewById(R.id.cabecera_02_iv_energy);
            View parentEnergy = (View) delegateEnergy.getParent();
            parentEnergy.post(Functions.getTouchDelegateRun(parentEnergy, delegateEnergy, 25, 25, 25, 25));
        }
	}
	
	private void setCabeceraListeners(){
		if(getView().findViewById(R.id.cabecera_raiz) != null){
			
		}
	}
	
	public MiInterfaz getMiInterfaz(){
		return miInterfaz;
	}
	
	/**
	 * Opens Tienda on tab 1 through the actual argument; the missions callback uses tab 2.
	 */
	public void loadTienda() {
		loadTienda(1);
	}
	public void loadTienda(int tabbar) {
		Tienda tienda = new Tienda();
		Bundle b = new Bundle();
		b.putInt("actual", tabbar);
		tienda.setArguments(b);
		miInterfaz.cambiarDeFragment(tienda);
    }
	
	/**
	 * Silent status check. It returns true when there is no response or when its status is not OK,
	 * OK with message, CUSTOM_5 or CUSTOM_4. It shows nothing, so runnables use it to choose
	 * between restoring lastReceivedData and going on.
	 */
	protected boolean isErrorManager() {
		boolean error = true;
		if(receivedData != null){
			switch (Data.getInstance(receivedData).getInt("status").toInt()) {
				case StatusCode.K_ERROR_OK:
					error = false;
					break;
				case StatusCode.K_ERROR_OK_WITH_MESSAGE:
					error = false;
					break;
				case StatusCode.K_ERROR_CUSTOM_5:
					error = false;
					break;
				case StatusCode.K_ERROR_CUSTOM_4:
					error = false;
					break;
				default:
					break;
			}
		}
		return error;
	}
	
	/**
	 * Maps the response status to a popup and returns whether it counts as an error. OK, OK with
	 * message, CUSTOM_5, CUSTOM_6 and CUSTOM_7 return false, the last four after showing their
	 * popup. Every other status returns true, including CUSTOM_4, an unknown code and a null
	 * response. The two checks therefore differ on CUSTOM_4, 6 and 7.
	 */
	protected boolean errorManager() {
		boolean error = true;
		if(receivedData != null){
			switch (Data.getInstance(receivedData).getInt("status").toInt()) {
				case StatusCode.K_ERROR_DB_ERROR:
					loadErrorConMensaje();
					break;
				// Status -7 shows the obsolete-version screen with its store link.
				case -7:
					loadErrorJuegoObsoleto();
					break;
				case StatusCode.K_ERROR_SESSION_OUT:
					loadErrorSessionOut();
					break;
				case StatusCode.K_ERROR_USER_NOT_EXISTS:
					loadErrorUsuarioBaja();
					break;
				case StatusCode.K_ERROR_CLOSED_GAME:
					loadErrorJuegoCerrado();
					break;
				case StatusCode.K_ERROR_OK:
					error = false;
					break;
				case StatusCode.K_ERROR_OK_WITH_MESSAGE:
					loadOkConMensaje();
					error = false;
					break;
				case StatusCode.K_ERROR_WITH_CUSTOM_MESSAGE:
					loadErrorConMensaje();
					break;
				case StatusCode.K_ERROR_NOT_ENOUGH_MONEY:
					loadErrorNoCash();
					break;
				case StatusCode.K_ERROR_NOT_ENOUGH_SHIELDS:
					loadErrorNoEscudos();
					break;
				case StatusCode.K_ERROR_NOT_ENOUGH_ENERGY:
					loadErrorNoEnergia();
					break;
				case StatusCode.K_ERROR_CUSTOM_5:
					loadOkJugadorCompra();
					error = false;
					break;
				case StatusCode.K_ERROR_CUSTOM_6:
					loadErrorPlantillaCompleta();
					error = false;
					break;
				case StatusCode.K_ERROR_CUSTOM_7:
					loadErrorMejorarJugadorMaxNivel();
					error = false;
					break;
				default:
					break;
			}
		}
		return error;
	}
	/**
	 * Tells the user the account does not exist; both close and accept just remove the layer.
	 */
	private void loadErrorUsuarioBaja() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
		if (v != null){
			v.setId(R.layout.inc_alerta_error);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_error);
				}
			});
			v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_error);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(Lang.get("error", "usuario_no_existe"));
			v.findViewById(R.id.inc_alerta_error_tv_title).setVisibility(View.GONE);
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Used for CUSTOM_7. It shows the server message with an error icon; accept opens
	 * ContratarEmpleado and cancel closes.
	 */
	private void loadErrorMejorarJugadorMaxNivel() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion, null,false);
		if (v != null){
			v.setId(R.layout.inc_alerta_confirmacion);
			v.findViewById(R.id.inc_alerta_confirmacion_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_cancel)).setText(Lang.get("comun","btn_cancelar"));
			v.findViewById(R.id.inc_alerta_confirmacion_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
					miInterfaz.cambiarDeFragment(new ContratarEmpleado());
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_ok)).setText(Lang.get("comun", "ver"));
			String msg = Data.getInstance(receivedData).getString("mensaje").toString();
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_tv_msg)).setText(msg);
			((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_iv)).setImageResource(R.drawable.alert_error);
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Used for CUSTOM_6. Accept opens FichaEquipo on tab 1. An empty server message falls back to
	 * a localized text, and the bundled team icon is set first and then replaced by the downloaded
	 * team image.
	 */
	private void loadErrorPlantillaCompleta() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion, null,false);
		if (v != null){
			v.setId(R.layout.inc_alerta_confirmacion);
			v.findViewById(R.id.inc_alerta_confirmacion_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_cancel)).setText(Lang.get("comun","btn_cancelar"));
			v.findViewById(R.id.inc_alerta_confirmacion_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
					FichaEquipo fe = new FichaEquipo();
					Bundle b = new Bundle();
					b.putInt("actual", 1);
					fe.setArguments(b);
					miInterfaz.cambiarDeFragment(fe);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_ok)).setText(Lang.get("comun", "ver"));
			String msg = Data.getInstance(receivedData).getString("mensaje").toString();
			if(msg.length() == 0)
				msg = Lang.get("error", "msg_ko_escudos");
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_tv_msg)).setText(msg);
			((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_iv)).setImageResource(R.drawable.alert_team);
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.alert_shields_"+Config.id_equipo+".png"), ((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_iv)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Session expired. Back, close and accept all exit the app, the back press through the
	 * runnable registered with the host, so the user cannot stay in the game on the old session.
	 */
	private void loadErrorSessionOut() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
		if (v != null){
			v.setId(R.layout.inc_alerta_error);
			
			miInterfaz.checkBackRunnable(true, new Runnable() {
				@Override
				public void run() {
					Functions.exit();
				}
			});
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Functions.exit();
				}
			});
			v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Functions.exit();
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			v.findViewById(R.id.inc_alerta_error_tv_title).setVisibility(View.GONE);
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Used for CUSTOM_5. It shows the bought player from datos.jugador with face and shirt images;
	 * a goalkeeper gets the shirt file with the pt_ prefix.
	 */
	private void loadOkJugadorCompra() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_jugador_comprar, null,false);
		if (v != null){
			v.setId(R.layout.inc_alerta_jugador_comprar);
			
			((TextView)v.findViewById(R.id.inc_alerta_jugador_comprar_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)v.findViewById(R.id.inc_alerta_jugador_comprar_tv_msg)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			v.findViewById(R.id.inc_alerta_jugador_comprar_tv_aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_jugador_comprar);
				}
			});
			Jugador j = new Jugador(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("jugador").toJSONObject());
            ImageDownloader.setCaraCamiseta(
                    Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
                    Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")+Config.id_equipo+".png"),
                    j,
                    (ImageView)v.findViewById(R.id.inc_alerta_jugador_comprar_iv_cara),
                    (ImageView)v.findViewById(R.id.inc_alerta_jugador_comprar_iv_camiseta),
                    AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in)
            );

			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Public, so screens can show it without a response status. Accept opens EscudosCash with
	 * isEscudos true, and an empty server message is replaced by the localized shields text.
	 */
	public void loadErrorNoEscudos() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion, null,false);
		if (v != null){
			v.setId(R.layout.inc_alerta_confirmacion);
			v.findViewById(R.id.inc_alerta_confirmacion_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_cancel)).setText(Lang.get("comun","btn_cancelar"));
			v.findViewById(R.id.inc_alerta_confirmacion_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
					EscudosCash ec = new EscudosCash();
					Bundle b = new Bundle();
					b.putBoolean("isEscudos", true);
					ec.setArguments(b);
					miInterfaz.cambiarDeFragment(ec);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_ok)).setText(Lang.get("comun", "comprar"));
			String msg = Data.getInstance(receivedData).getString("mensaje").toString();
			if(msg.length() == 0)
				msg = Lang.get("error", "msg_ko_escudos");
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_tv_msg)).setText(msg);
			((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_iv)).setImageResource(R.drawable.alert_shields);
            // Downloaded team image replaces the bundled shields icon once it loads.
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.alert_shields_"+Config.id_equipo+".png"), ((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_iv)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Cash variant: accept opens EscudosCash with isEscudos false, and an empty server message is
	 * replaced by the localized money text.
	 */
	public void loadErrorNoCash() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion, null,false);
		if (v != null){
			v.setId(R.layout.inc_alerta_confirmacion);
			v.findViewById(R.id.inc_alerta_confirmacion_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_cancel)).setText(Lang.get("comun","btn_cancelar"));
			v.findViewById(R.id.inc_alerta_confirmacion_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
					EscudosCash ec = new EscudosCash();
					Bundle b = new Bundle();
					b.putBoolean("isEscudos", false);
					ec.setArguments(b);
					miInterfaz.cambiarDeFragment(ec);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_ok)).setText(Lang.get("comun", "comprar"));
			String msg = Data.getInstance(receivedData).getString("mensaje").toString();
			if(msg.length() == 0)
				msg = Lang.get("error", "msg_ko_dinero");
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_tv_msg)).setText(msg);
			((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_iv)).setImageResource(R.drawable.alert_cash);
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Yes/no prompt for missing energy; yes opens Tienda on its default tab and no only closes.
	 */
	private void loadErrorNoEnergia() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null,false);
		if (v != null){
			v.setId(R.layout.inc_alerta_confirmacion_sino);

			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
			
			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
					miInterfaz.cambiarDeFragment(new Tienda());
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_error);
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Returns early without an activity, because inflating needs one. The message text scrolls, so
	 * long server messages stay readable.
	 */
	private void loadOkConMensaje() {
		if(getActivity() == null)
			return;
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_info, null, false);
		if (v != null){
			v.setId(R.layout.inc_alerta_info);	
			
			((TextView)v.findViewById(R.id.inc_alerta_info_ok)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)v.findViewById(R.id.inc_alerta_info_ok)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_info);
				}
			});
			((ImageView)v.findViewById(R.id.inc_alerta_info_iv)).setImageResource(R.drawable.alert_ok);
			((TextView)v.findViewById(R.id.inc_alerta_info_tv_msg)).setMovementMethod(new ScrollingMovementMethod());
			((TextView)v.findViewById(R.id.inc_alerta_info_tv_msg)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Shows the server's mensaje. The overload below lets screens show their own text in the same
	 * dialog.
	 */
	private void loadErrorConMensaje(){
		loadErrorConMensaje(Data.getInstance(receivedData).getString("mensaje").toString());
	}
	protected void loadErrorConMensaje(String msg){
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
		if (v != null){
			v.setId(R.layout.inc_alerta_error);

			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_error);
				}
			});
			v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_error);
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(msg);
			v.findViewById(R.id.inc_alerta_error_tv_title).setVisibility(View.GONE);
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Maintenance screen: the maintenance panel is shown, the obsolete one hidden, and the image's
	 * frame animation started. An empty title or message falls back to string resources. Tapping
	 * anywhere on the layer exits the app.
	 */
	private void loadErrorJuegoCerrado() {
		View v =  Layer.inflar(getActivity(), R.layout.mantenimiento, null, false);
		if (v != null){
			v.setId(R.layout.mantenimiento);
			v.findViewById(R.id.mantenimiento_ll_mantenimiento).setVisibility(View.VISIBLE);
			v.findViewById(R.id.mantenimiento_ll_obsoleto).setVisibility(View.GONE);
			
			ImageView iv = (ImageView) v.findViewById(R.id.mantenimiento_iv_anim);
			// The cast requires the image's background to be an AnimationDrawable, otherwise
			// ClassCastException is thrown.
			AnimationDrawable ivanim = (AnimationDrawable)iv.getBackground();
			ivanim.start();
			
			String titulo,mensaje;
			if (Data.getInstance(receivedData).getString("titulo").toString().length() > 0)
				titulo = Data.getInstance(receivedData).getString("titulo").toString();
			else
				titulo = getResources().getString(R.string.titulo_mantenimiento);
			if (Data.getInstance(receivedData).getString("mensaje").toString().length() > 0)
				mensaje = Data.getInstance(receivedData).getString("mensaje").toString();
			else
				mensaje = getResources().getString(R.string.texto_mantenimiento);
			((TextView) v.findViewById(R.id.mantenimiento_tv_titulo)).setText(titulo);
			((TextView) v.findViewById(R.id.mantenimiento_tv_mensaje)).setText(mensaje);
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Functions.exit();
				}
			});
			miInterfaz.setLayer(v);
		}
	}
	/**
	 * Obsolete-version screen; the title and message come from the response with no fallback text.
	 */
	private void loadErrorJuegoObsoleto() {
		View v = Layer.inflar(getActivity(), R.layout.mantenimiento, null, false);
		if (v != null){
			v.setId(R.layout.mantenimiento);
			v.findViewById(R.id.mantenimiento_ll_mantenimiento).setVisibility(View.GONE);
			v.findViewById(R.id.mantenimiento_ll_obsoleto).setVisibility(View.VISIBLE);
			
			v.findViewById(R.id.mantenimiento_tv_link).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						// Tries the store app's market scheme for this package first. If no
						// activity handles it, the store web page for the same package is opened
						// instead.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +getActivity().getPackageName()));
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException anfe1){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getActivity().getPackageName()));
						startActivity(intent);
				    }
				}
			});
			
			((TextView) v.findViewById(R.id.mantenimiento_tv_titulo)).setText(Data.getInstance(receivedData).getString("titulo").toString());
			((TextView) v.findViewById(R.id.mantenimiento_tv_obsoleto_mensaje)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			miInterfaz.setLayer(v);
		}
	}
	protected void actualizarHomeLigas() {
	}

	/**
	 * Slides each visible child of ll_buttons in from ten times its own width to the right, over
	 * 350 ms, staggered by 150 ms per index. Child 0 starts at once, and child 2 starts at 300 ms
	 * and ends at 650 ms. Hidden children still use up their index in the stagger. Every child
	 * must be a RelativeLayout for the cast.
	 */
	protected void animButtons() {
		View v = getView();
		if(v == null) return;
		LinearLayout ll = (LinearLayout)v.findViewById(R.id.ll_buttons);
		if(ll == null) return;
		RelativeLayout rl;
		
		TranslateAnimation ta;
		for (int i = 0; i < ll.getChildCount(); i++){
			ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 10, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			ta.setInterpolator(new DecelerateInterpolator());
			ta.setDuration(350);
			ta.setStartOffset(i * 150);
			rl = (RelativeLayout)ll.getChildAt(i);
			if(rl.getVisibility() == View.VISIBLE){
				rl.startAnimation(ta);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
	}
	/**
	 * Request task bound to this fragment. It drives the host's loading transition and back
	 * button, and on completion feeds the response into receivedData and the shared singletons
	 * before showing popups.
	 */
	public class ConnectToServerAsyncTask extends ConnectToServerAsyncTaskMaster {
		
		
		public ConnectToServerAsyncTask(){
			super();
		}
		
		public ConnectToServerAsyncTask(boolean hide){
			super(hide);
		}
		
		/**
		 * Shows the transition (hide_loading is passed through) and blocks back until the task
		 * finishes or is cancelled.
		 */
		protected void onPreExecute() {
			miInterfaz.setTransition(true,hide_loading);
			miInterfaz.setBackEnabled(false);
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(!hide_loading)
				miInterfaz.setTransition(false);
			miInterfaz.setBackEnabled(true);
		}
		
		@Override
		protected void onPostExecute(Response_Holder rh) {
			
			// miInterfaz is only set in onAttach, so it is checked before use.
			if(miInterfaz != null) miInterfaz.setBackEnabled(true);
			
			// Modo 1: guarda la respuesta; modo 2: guarda también la respuesta anterior
			if(holder.getMode() != 0){
				if(holder.getMode() == 1)
					receivedData = rh.getResponse();
				else if(holder.getMode() == 2){
					lastReceivedData = receivedData;
					receivedData = rh.getResponse();
				}
			}
			// A null response skips the singleton updates, but the header, buttons and status
			// handling below still run.
			if(rh.getResponse() != null){
				
				
				// usuario from the response updates the Usuario singleton, then leaderboard
				// scores, missions and leagues in that order; the leagues then schedule calendar
				// events through the host. The order matters because the later steps read Usuario.
				Usuario.getInstance().updateUsuario(Data.getInstance(rh.getResponse()).getJSONObject("usuario").toJSONObject(),miInterfaz.getScheduleClient());
				Usuario.sendLeaderboardScores(miInterfaz.getGameHelper(), Config.config_marcador_experiencia);
				Misiones.getInstance().loadMisiones(Data.getInstance(rh.getResponse()).getJSONObject("usuario").toJSONObject());
				Ligas.getInstance().updateLigas(Data.getInstance(rh.getResponse()).getJSONObject("usuario").getJSONObject("ligas").toJSONObject());
				Ligas.getInstance().setProgramarCalendario(miInterfaz);
				// Bit tests read as "act unless the flag is set". A flag of 0 runs every step; a
				// flag with NO_LOAD_MISIONES_RECOGER skips offering the last finished mission.
				if((holder.getFlag() & Constant.NO_LOAD_MISIONES_RECOGER) != Constant.NO_LOAD_MISIONES_RECOGER){
					Misiones.getInstance().launchRecogerLastMision(miInterfaz, iMisiones,getActivity());
				}
				
				// The AppsFlyer loyal-user event is sent when the user levels up to exactly the
				// configured level.
				if(Config.config_appsflyer_abierto && Usuario.getInstance().isSubeNivel() && Usuario.getInstance().getNivel() == Config.config_appsflyer_loyal_user_level){
					AppsFlyerLib.sendTrackingWithEvent(getActivity(), "loyal_user_level_" + Config.config_appsflyer_loyal_user_level, "");
				}
			}
			
			// The header change animation runs unless NO_LOAD_ANIM_HEADER is set.
			actualizarCabecera(((holder.getFlag() & Constant.NO_LOAD_ANIM_HEADER) == Constant.NO_LOAD_ANIM_HEADER)?false:true);
			
			actualizarBotones();
			if(!hide_loading){
				if(miInterfaz != null)
					miInterfaz.setTransition(false);
			}
			// Unless CONEXION_NO_ERROR_MANAGER is set, the status popup is shown, and a task
			// status of -1 adds a connection error dialog when the activity exists.
			if((holder.getFlag() & Constant.CONEXION_NO_ERROR_MANAGER) != Constant.CONEXION_NO_ERROR_MANAGER){
				errorManager();
				if(rh.getStatus() == -1 && getActivity() != null){
					// Connectivity is checked once and captured for the button handler.
					final boolean inet = (Functions.isThereInet(getActivity().getApplicationContext()));
					View v = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
					if (v != null){
						miInterfaz.setTransition(false);
						v.setId(R.layout.inc_alerta_error);
						// When Compatibility.debuggable is set and there is a connection, the
						// response's error text is shown; in every other case the check-connection
						// text is shown.
						if(Compatibility.debuggable)
							((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText((!inet)?CommonFragment.this.getString(R.string.check_inet):Data.getInstance(rh.getResponse()).getString("error").toString());
						else
							((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(CommonFragment.this.getString(R.string.check_inet));
                        // Back stays disabled while this dialog is up, so the accept button is the
                        // only way out.
                        miInterfaz.setBackEnabled(false);
						
						((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setTextSize(10);
						((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(CommonFragment.this.getString(R.string.btn_aceptar));
						// With a connection, accept just closes the dialog; without one it exits
						// the app.
						v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (inet)
									miInterfaz.removeLayerById(R.layout.inc_alerta_error);
								else
									Functions.exit();
							}
						});
						
						
						miInterfaz.setLayer(v);
					}
				}
				
			}
			// Shows the level-up popup unless NO_LOAD_SUBE_NIVEL is set. It reads receivedData, so
			// it reflects this response only when the mode stored it.
			if((holder.getFlag() & Constant.NO_LOAD_SUBE_NIVEL) != Constant.NO_LOAD_SUBE_NIVEL){
				loadSubirNivel();
			}
			// A non-empty usuario object with a non-null mensaje triggers the purchase popup,
			// which also reads receivedData.
			if (rh != null && rh.getResponse() != null && Data.getInstance(rh.getResponse()).getJSONObject("usuario").toJSONObject().length() > 0){
				if (!Data.getInstance(rh.getResponse()).getJSONObject("usuario").toJSONObject().isNull("mensaje")){
					loadMensajeCompra();
				}
			}
			
			// The superclass completion runs last, after the state, header and popups here are in
			// place.
			super.onPostExecute(rh);
		}

	}
	
	/**
	 * Hides or shows the screen's ad banner when its layout has one.
	 */
	public void setPublicidadVisibility(int v){
		if(getView() != null){
			View ad = getView().findViewById(R.id.home_ad_banner);
			if(ad != null)
				ad.setVisibility(v);
		}
	}
	
	/**
	 * Newspaper popup from datos.noticias, returning at once for an empty list. Each news item
	 * becomes a pager page whose go button closes the layer and navigates by its tipo and enlace.
	 * The back button is routed to close the popup while it is shown.
	 */
	protected void loadPeriodico() {
		JSONArray noticias = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("noticias").toJSONArray();
		if(noticias.length() == 0)return;

		View v = Layer.inflar(getActivity(), R.layout.inc_periodico, null, false);
		if (v != null){
			v.setId(R.layout.inc_periodico);

			// Back-press handler that closes the newspaper and clears itself from the host.
			Runnable cerrarRun = new Runnable() {
				@Override
				public void run() {
					cerrarPeriodico();
					miInterfaz.checkBackRunnable(true, null);
				}
			};
			miInterfaz.checkBackRunnable(true,cerrarRun);
			
            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.logo_newspaper_"+Config.id_equipo+".png"), ((ImageView)v.findViewById(R.id.inc_periodico_iv_shield)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cerrarPeriodico();
				}
			});
			// A Config.lic of 10000 gets a fixed title; any other value builds the title from the
			// current team's name in capitals.
			if(10000 == Config.lic){
				((TextView)v.findViewById(R.id.inc_periodico_tv_title)).setText("FANTASY MANAGER FOOTBALL");				
			}else{
				((TextView)v.findViewById(R.id.inc_periodico_tv_title)).setText(Config.equipos.get(Integer.valueOf(Config.id_equipo)).nombre.toUpperCase()+" FANTASY MANAGER");
			}
			HorizontalPager hp = (HorizontalPager)v.findViewById(R.id.inc_periodico_ll_hp);
			hp.setItemDivider(1);
			hp.removeAllViews();
			// Items whose layout fails to inflate are skipped, so the page count may be lower than
			// the list length.
			for(int i = 0;i < noticias.length();i++){
				View item = Layer.inflar(getActivity(), R.layout.item_periodico, null,false);
				if (item != null){
					final JSONObject n = Data.getInstance(noticias).getJSONObject(i).toJSONObject();
					
					item.findViewById(R.id.item_periodico_iv_ir_a).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_periodico);
							// The item's own JSON object was captured when the page was built, so
							// the click does not read receivedData.
							periodicoIrA(Data.getInstance(n).getInt("tipo").toInt(),Data.getInstance(n).getString("enlace").toString());
						}
					});
					
					((TextView)item.findViewById(R.id.item_periodico_tv_ir)).setText(Lang.get("comun", "ir"));
					((TextView)item.findViewById(R.id.item_periodico_tv_titulo)).setText(Data.getInstance(n).getString("titulo").toString());
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(n).getString("imagen").toString()), (ImageView)item.findViewById(R.id.item_periodico_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					((TextView)item.findViewById(R.id.item_periodico_tv_desc)).setText(Data.getInstance(n).getString("desc").toString());
					((TextView)item.findViewById(R.id.item_periodico_fecha)).setText(Data.getInstance(n).getString("fecha").toString());
					hp.addView(item);
				}
			}
			
			// The optional datos.banner navigates like a news item, but reads tipo and enlace from
			// receivedData when clicked.
			if(!Data.getInstance(receivedData).getJSONObject("datos").toJSONObject().isNull("banner")){
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("banner").getString("imagen").toString()), 
						 (ImageView) v.findViewById(R.id.inc_periodico_banner), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

				v.findViewById(R.id.inc_periodico_banner).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cerrarPeriodico();
						periodicoIrA(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("banner").getInt("tipo").toInt(),Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("banner").getString("enlace").toString());
					}
				});
			}
			
			hp.setSeparadorView((LinearLayout)v.findViewById(R.id.inc_periodico_ll_pageindicator));
			
			miInterfaz.setLayer(v);
			// Runs after setLayer and after every page captured its own item, so the pages stay
			// valid after the list is removed from datos.
			Data.getInstance(receivedData).getJSONObject("datos").toJSONObject().remove("noticias");
		}
	}
	
	/**
	 * Unregisters the back runnable before removing the layer. A Chartboost interstitial then
	 * shows when Chartboost is enabled and the user is flagged as non-paying.
	 */
	private void cerrarPeriodico(){
		miInterfaz.checkBackRunnable(false, null);
		miInterfaz.removeLayerById(R.layout.inc_periodico);
		if (Config.config_chartboost_abierto && Usuario.getInstance().isChartboostNoPagador()){
			miInterfaz.getChartboost().showInterstitial("Cerrar periodico");
		}
	}
	
	/**
	 * Maps a news tipo to a destination. 0 opens enlace in a browser, with a null link becoming
	 * empty and a missing browser ignored. 2 and 3 open Tienda, 4 Subastas, 5 Retos, 6 and 7
	 * EscudosCash for shields or cash, 8 Banco, 9 Entrenamiento, 10 Mas, 11 Liga and 16
	 * MejorarJugador. Any other value does nothing.
	 */
	protected void periodicoIrA(final int tipo, final String enlace) {
		Intent browser;
		switch (tipo) {
			case 0: 
				browser = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace == null?"":enlace));
				try {
					startActivity(browser);
				} catch (ActivityNotFoundException e) {
				}
				break;
			case 2:
				miInterfaz.cambiarDeFragment(new Tienda());
				break;
			case 3:
				miInterfaz.cambiarDeFragment(new Tienda());
				break;
			case 4:
				miInterfaz.cambiarDeFragment(new Subastas());
				break;
	        case 6:
	        	EscudosCash ec = new EscudosCash();
				Bundle b = new Bundle();
				b.putBoolean("isEscudos", true);
				ec.setArguments(b);
				miInterfaz.cambiarDeFragment(ec);
	        	break;
	        case 7:
				EscudosCash ecC = new EscudosCash();
				Bundle bC = new Bundle();
				bC.putBoolean("isEscudos", false);
				ecC.setArguments(bC);
				miInterfaz.cambiarDeFragment(ecC);
	        	break;
	        case 8:
	        	miInterfaz.cambiarDeFragment(new Banco());
	        	break;
	        case 9:
	        	miInterfaz.cambiarDeFragment(new Entrenamiento());
	        	break;
	        case 10:
	        	miInterfaz.cambiarDeFragment(new Mas());
	        	break;
			case 11:
				miInterfaz.cambiarDeFragment(new Liga());
	        	break;
	        case 5:
				miInterfaz.cambiarDeFragment(new Retos());
				break;
			case 16:
				miInterfaz.cambiarDeFragment(new MejorarJugador());
				break;
			default:
				break;
		}
	}
	
	/**
	 * Launches a challenge against rival id on team id_equipo. Experience is captured before the
	 * request so the runnable can measure the gain. On error the previous response is restored; on
	 * success analytics are sent and RetosResultado opens with the new response.
	 */
	protected void procesarPartido(int id, int id_equipo) {
		final int old_exp = Usuario.getInstance().getExperiencia();
		Runnable rReto = new Runnable() {
			@Override
			public void run() {
				if(isErrorManager()){
					// Restores lastReceivedData, which onPostExecute filled only when the holder's
					// mode is 2.
					receivedData = lastReceivedData;
				}else{
					if(Config.config_game_analytics_abierto){
						GameAnalytics.newDesignEvent("EnergiaGastada:Retos", Config.config_reto_coste_energia);
						// Only spending and gains are logged: a cash difference below 0 and an
						// experience difference above 0. For example, 900 experience before and
						// 950 after sends Exp:Retos with 50.
						int diff_cash = Usuario.getInstance().getPresupuesto() - Usuario.getInstance().getOldPresupuesto();
						if(diff_cash < 0)
							GameAnalytics.newDesignEvent("CashGastado:Retos", diff_cash);
						int diff_exp = Usuario.getInstance().getExperiencia() - old_exp;
						if(diff_exp > 0)
							GameAnalytics.newDesignEvent("Exp:Retos", diff_exp);
					}
					miInterfaz.cambiarDeFragment(new RetosResultado(receivedData));
				}
			}
		};
		ConnectToServerAsyncTask retoAT = new ConnectToServerAsyncTask();
		retoAT.execute(new Connect_Holder("retos.php","op=lanzar_reto&rival="+id+"&equipo_rival="+id_equipo,2,null,rReto,22));
	}
    
    /**
     * Stores the count, then updates badge 2 of the host when it exists: the number shows with a
     * fade-in when above 0 and hides with a fade-out at 0 or below.
     */
    protected void updateNumSolicitudesSocios(int num_solicitudes_socios){
        Usuario.getInstance().setNumSolicitudesSocios(num_solicitudes_socios);

        TextView tv_socios = miInterfaz.getBadgeIconTextView(2);
        if(tv_socios != null){
            tv_socios.setText(String.valueOf(Usuario.getInstance().getNumSolicitudesSocios()));
            if(Usuario.getInstance().getNumSolicitudesSocios() > 0){
                tv_socios.setVisibility(View.VISIBLE);
                tv_socios.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            }else{
                tv_socios.setVisibility(View.GONE);
                tv_socios.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            }
        }
    }

	/**
	 * Awards popup; the rules button opens Ayuda with tipo 1, and close removes the layer.
	 */
	protected void loadMasPremios() {
		View v = Layer.inflar(getActivity(), R.layout.premios, null, false);
		if (v != null){
			v.setId(R.layout.premios);
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.leagueaward_"+Config.id_equipo+".png"), ((ImageView)v.findViewById(R.id.premios_iv_award)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			((TextView)v.findViewById(R.id.premios_tv_titulo)).setText(Lang.get("comun", "premios"));
			((TextView)v.findViewById(R.id.premios_tv_desc)).setText(Lang.get("comun", "premios_desc"));
			((TextView)v.findViewById(R.id.premios_tv_bases)).setText(Lang.get("comun", "bases_premios"));
			v.findViewById(R.id.premios_iv_bases).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Ayuda ay = new Ayuda();
					Bundle b = new Bundle();
					b.putInt("tipo", 1);
					ay.setArguments(b);
					miInterfaz.cambiarDeFragment(ay);
				}
			});
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.premios);
				}
			});
			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Payment error with a localized text; only the accept button closes it.
	 */
	protected void loadErrorPago() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
		if (v != null){
			v.setId(R.layout.inc_alerta_error);
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(Lang.get("shieldcash", "error_pago"));
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_error);
				}
			});
			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Synchronized so concurrent calls do not interleave. Reveals the buttons a screen has
	 * unlocked according to Usuario's botonesActivos, under inicio, finanzas or equipo chosen by
	 * exact class. Returns when there is no view, and an empty section changes nothing.
	 */
	public synchronized void actualizarBotones() {
		if(getView() == null) return;

		if(getClass() == Home.class){
			if(Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("inicio").toJSONObject().length() > 0){

				if(getView().findViewById(R.id.home_iv_torneos) != null){
					// A value of 1 makes the button's parent visible; any other value makes it
					// INVISIBLE, so it keeps its space.
					boolean isVisible = Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("inicio").getInt("torneos").toInt() == 1;
					((View)getView().findViewById(R.id.home_iv_torneos).getParent()).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
				}
				if(getView().findViewById(R.id.home_iv_sprints) != null ){
					boolean isVisible = Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("inicio").getInt("sprints").toInt() == 1;
					((View)getView().findViewById(R.id.home_iv_sprints).getParent()).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                    // Cancels any earlier timer, so only one countdown runs.
                    if(tHomeSprints != null) tHomeSprints.cancel();

                    final TextView tvHomeSprintsTime = (TextView) getView().findViewById(R.id.home_tv_sprints_time);
                    final LinearLayout llSprintsTime = (LinearLayout) getView().findViewById(R.id.home_ll_sprints_time);

					llSprintsTime.setVisibility(View.VISIBLE);
					tHomeSprints = new Timer();
					// The task runs on a Timer thread every 1000 ms, starting at once, so view
					// changes are posted to the UI thread.
					tHomeSprints.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							// Without an activity there is no UI thread to post to, so the timer
							// stops.
							final Activity act = getActivity();
							if(act == null){
                                if(tHomeSprints != null) tHomeSprints.cancel();
                                return;
                            }

							// Remaining time is the server value minus whole seconds since it was
							// read. For example, 125 s received 5.4 s ago gives 120 s. At 0 or
							// below the time row hides and the timer stops.
							long secs = Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("inicio").getLong("sprints_remaining_time").toLong();
							secs = secs - ((System.currentTimeMillis() - Usuario.getInstance().getLastInicioRead())/1000);

							final long restante = secs;
							if(restante <= 0){
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
                                        if(llSprintsTime != null)
										    llSprintsTime.setVisibility(View.GONE);
									}
								});
								if(tHomeSprints != null) tHomeSprints.cancel();
							}else{
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(tvHomeSprintsTime != null){
                                            tvHomeSprintsTime.setText(Functions.getFormattedTextFromSecs(restante));
                                        }else{
                                            if(tHomeSprints != null) tHomeSprints.cancel();
                                        }
									}
								});
							}
						}
					}, 0, 1000);
				}
			}
		}else if(getClass() == Finanzas.class){
			if(Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("finanzas").toJSONObject().length() > 0){
				// A non-null socios entry reveals the socios button's parent; this code never
				// hides it again.
				if(!Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("finanzas").toJSONObject().isNull("socios")){
					if(getView() != null && getView().findViewById(R.id.finanzas_iv_socios) != null && getView().findViewById(R.id.finanzas_iv_socios).getParent() != null)
						((View)getView().findViewById(R.id.finanzas_iv_socios).getParent()).setVisibility(View.VISIBLE);
				}
			}
		}else if(getClass() == Equipo.class){
			if(Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("equipo").toJSONObject().length() > 0){
				// Non-null mejorar_jugador and mejorar_empleado entries reveal their buttons;
				// missing entries leave them as laid out.
				if(!Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("equipo").toJSONObject().isNull("mejorar_jugador")){
					if(getView() != null && getView().findViewById(R.id.equipo_rl_mejorar_jugador) != null)
						getView().findViewById(R.id.equipo_rl_mejorar_jugador).setVisibility(View.VISIBLE);
				}
				if(!Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("equipo").toJSONObject().isNull("mejorar_empleado")){
					if(getView() != null && getView().findViewById(R.id.equipo_rl_contratar_empleado) != null)
						getView().findViewById(R.id.equipo_rl_contratar_empleado).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Fills whichever header is visible from Usuario and wires the shields and cash icons to
	 * EscudosCash. Both header containers must be in the layout. With anim true the change
	 * animation runs first.
	 */
	public void actualizarCabecera(boolean anim){
		if(getView() != null && getView().findViewById(R.id.cabecera_cab01) != null && getView().findViewById(R.id.cabecera_cab02) != null){
			if(getView().findViewById(R.id.cabecera_cab01).getVisibility() == View.VISIBLE){
				if(anim)
					updateVisualHeader(true);
				((TextView)getView().findViewById(R.id.cabecera_01_tv_nivel)).setText(""+ Usuario.getInstance().getNivel());
				((TextView)getView().findViewById(R.id.cabecera_01_tv_exp)).setText(Usuario.getInstance().getExperiencia()+"/"+Usuario.getInstance().getExpMaxNivel());

				// Posted so the bar is resized after layout, and the runnable returns if the view
				// is gone by then.
				getView().findViewById(R.id.cabecera_01_iv_exp_bar).post(new Runnable() {
                    @Override
                    public void run() {
                        if(getView() == null) return;
                        ImageView iv = (ImageView) getView().findViewById(R.id.cabecera_01_iv_exp_bar);
                        // Integer math: the experience percentage within the current level,
                        // truncated, then scaled to a bar 112 units wide times Config.scale. For
                        // example, min 100, max 200 and experience 150 give 50, so the width is 56
                        // times the scale, rounded.
                        float xpc = (Usuario.getInstance().getExperiencia() - Usuario.getInstance().getExpMinNivel()) * 100 / (Usuario.getInstance().getExpMaxNivel() - Usuario.getInstance().getExpMinNivel());
                        float x = (112 * Config.scale * xpc / 100);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
                        lp.width = Math.round(x);
                        iv.setLayoutParams(lp);
                    }
                });

				((TextView)getView().findViewById(R.id.cabecera_01_tv_energia_1)).setText(""+Usuario.getInstance().getEnergia());
				((TextView)getView().findViewById(R.id.cabecera_01_tv_energia_2)).setText("/"+Usuario.getInstance().getEnergiaMaxima());
				((TextView)getView().findViewById(R.id.cabecera_01_tv_presupuesto)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
				((TextView)getView().findViewById(R.id.cabecera_01_tv_escudos)).setText(Functions.formatearNumero(Usuario.getInstance().getEscudos()));
				((TextView)getView().findViewById(R.id.cabecera_01_tv_ataque)).setText(Functions.formatearNumero(Usuario.getInstance().getAtaque()));
				((TextView)getView().findViewById(R.id.cabecera_01_tv_defensa)).setText(Functions.formatearNumero(Usuario.getInstance().getDefensa()));
				
				getView().findViewById(R.id.cabecera_01_iv_shields).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						b.putBoolean("isEscudos", true);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}
				});
				getView().findViewById(R.id.cabecera_01_iv_budget).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						b.putBoolean("isEscudos", false);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}
				});
			}else if(getView().findViewById(R.id.cabecera_cab02).getVisibility() == View.VISIBLE) {
				if(anim)
					updateVisualHeader(false);
				((TextView)getView().findViewById(R.id.cabecera_02_tv_energia_1)).setText(""+Usuario.getInstance().getEnergia());
				((TextView)getView().findViewById(R.id.cabecera_02_tv_energia_2)).setText("/"+Usuario.getInstance().getEnergiaMaxima());
				((TextView)getView().findViewById(R.id.cabecera_02_tv_presupuesto)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
				((TextView)getView().findViewById(R.id.cabecera_02_tv_escudos)).setText(Functions.formatearNumero(Usuario.getInstance().getEscudos()));
				((TextView)getView().findViewById(R.id.cabecera_02_tv_ataque)).setText(Functions.formatearNumero(Usuario.getInstance().getAtaque()));
				((TextView)getView().findViewById(R.id.cabecera_02_tv_defensa)).setText(Functions.formatearNumero(Usuario.getInstance().getDefensa()));
				
				getView().findViewById(R.id.cabecera_02_iv_shields).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						b.putBoolean("isEscudos", true);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}
				});
				getView().findViewById(R.id.cabecera_02_iv_cash).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						b.putBoolean("isEscudos", false);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}
				});
			}
		}
	}
	
	
	/**
	 * Animates each value that differs from Usuario's stored old value, on the host's animation
	 * header rather than this view. It then saves the current value as old, so the same change is
	 * not animated twice. Returns when the view or the animation header is missing.
	 */
	protected void updateVisualHeader(boolean primeraCabecera){
		RelativeLayout rl = (RelativeLayout) miInterfaz.getAnimHeader();
		if(getView() == null || rl == null) return;
		if(primeraCabecera){
			// For example, 120 shields with 100 stored gives +20, animated on the escudos text.
			int diffEscudos = Usuario.getInstance().getEscudos() - Usuario.getInstance().getOldEscudos();
			if(diffEscudos != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_01_tv_escudos); 
				setAnimHeader(tv,diffEscudos);
				Usuario.getInstance().setOldEscudos();
			}
			int diffPresupuesto = Usuario.getInstance().getPresupuesto() - Usuario.getInstance().getOldPresupuesto();
			if(diffPresupuesto != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_01_tv_presupuesto); 
				setAnimHeader(tv,diffPresupuesto);
				Usuario.getInstance().setOldPresupuesto();
			}
			int diffAtaque = Usuario.getInstance().getAtaque() - Usuario.getInstance().getOldAtaque();
			if(diffAtaque != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_01_tv_ataque); 
				setAnimHeader(tv,diffAtaque);
				Usuario.getInstance().setOldAtaque();
			}
			int diffDefensa = Usuario.getInstance().getDefensa() - Usuario.getInstance().getOldDefensa();
			if(diffDefensa != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_01_tv_defensa); 
				setAnimHeader(tv,diffDefensa);
				Usuario.getInstance().setOldDefensa();
			}
			int diffEnergia = Usuario.getInstance().getEnergia() - Usuario.getInstance().getOldEnergia();
			if(diffEnergia != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_01_tv_energia_1); 
				setAnimHeader(tv,diffEnergia);
				Usuario.getInstance().setOldEnergia();
			}
		}else{
			int diffEscudos = Usuario.getInstance().getEscudos() - Usuario.getInstance().getOldEscudos();
			if(diffEscudos != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_02_tv_escudos);
				setAnimHeader(tv,diffEscudos);
				Usuario.getInstance().setOldEscudos();
			}
			int diffPresupuesto = Usuario.getInstance().getPresupuesto() - Usuario.getInstance().getOldPresupuesto();
			if(diffPresupuesto != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_02_tv_presupuesto);
				setAnimHeader(tv,diffPresupuesto);
				Usuario.getInstance().setOldPresupuesto();
			}
			int diffAtaque = Usuario.getInstance().getAtaque() - Usuario.getInstance().getOldAtaque();
			if(diffAtaque != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_02_tv_ataque);
				setAnimHeader(tv,diffAtaque);
				Usuario.getInstance().setOldAtaque();
			}
			int diffDefensa = Usuario.getInstance().getDefensa() - Usuario.getInstance().getOldDefensa();
			if(diffDefensa != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_02_tv_defensa);
				setAnimHeader(tv,diffDefensa);
				Usuario.getInstance().setOldDefensa();
			}
			int diffEnergia = Usuario.getInstance().getEnergia() - Usuario.getInstance().getOldEnergia();
			if(diffEnergia != 0){
				TextView tv = (TextView)rl.findViewById(R.id.cabecera_02_tv_energia_1);
				setAnimHeader(tv,diffEnergia);
				Usuario.getInstance().setOldEnergia();
			}
		}
	}
	
	/**
	 * Shows diff in green with a plus sign when zero or more, and in red without an added sign
	 * when below zero. Gains slide up from twice the view's height into place, decelerating;
	 * losses slide down by twice its height, accelerating. Both last 2 seconds.
	 */
	private void setAnimHeader(final TextView tv, final int diff){
		if(tv != null){
		tv.setTextColor(Color.parseColor((diff >= 0)?"#33cc00":"#cc3333"));
		final TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, (diff >= 0)?2:0, Animation.RELATIVE_TO_SELF, (diff >= 0)?0:2);
		
		ta.setDuration(2000);
		ta.setInterpolator((diff >= 0)?new DecelerateInterpolator():new AccelerateInterpolator());
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(tv != null)
					tv.setText((((diff>=0)?"+":"")+Functions.formatearNumero(diff)));
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The text is cleared when the animation ends, so the difference only flashes on
				// the animation header.
				if(tv != null)
					tv.setText("");
			}
		});
			tv.startAnimation(ta);
		}
	}
}
