package com.fennenex.core;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.commons.ResizableHeightImageView;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.evaluators.FBConnectScrollEvaluator;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends CommonFragment {
	
	private Timer tMejorar;
	
	private ValueAnimator va_playerpoints;
	
	private boolean saltar_anim_puntos = false;
	
	private List<AnimatorSet> lAnims = new ArrayList<AnimatorSet>();
	
	private boolean isAnimPuntosMostrado = false;
	
	private void loadFacebookConnect(){
		JSONObject plantilla = Data.getInstance(lastReceivedData).getJSONObject("datos").getJSONObject("plantilla").toJSONObject();
		// The prompt shows at most once per install. It needs a non-empty squad and no Facebook id
		// above 0. Every other path goes straight to loadSistemaMensajes(5).
		if(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isFacebookConnectShown", false)
				&& plantilla.length() != 0
				&& Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getInt("id_fb").toInt() <= 0){
			final View v = Layer.inflar(getActivity(), R.layout.inc_fb_guardar, null, false);
			if(v == null)
				loadSistemaMensajes(5);
			else{
				v.setId(R.layout.inc_fb_guardar);
				// The flag is stored before the layer is shown, so closing it by any route still
				// keeps it from coming back.
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("isFacebookConnectShown", true).commit();
				
				//Fondo y nube animados
				v.post(new Runnable() {
					@Override
					public void run() {
						if(v != null){
							ResizableHeightImageView ivFondo = (ResizableHeightImageView) v.findViewById(R.id.inc_fb_guardar_iv_fondo);
							// The scroll range is the image's original width minus the visible
							// width.
							float completed = ivFondo.getOriginalWidth() - v.getWidth();
							int last_scroll = 0;
							int duration = 30000;
							
							ValueAnimator va = ValueAnimator.ofObject(new FBConnectScrollEvaluator(ivFondo), last_scroll, (int) completed);
							va.setInterpolator(new LinearInterpolator());
							va.setDuration(duration);
							va.setRepeatCount(ValueAnimator.INFINITE);
							// INFINITE with REVERSE makes the background and the cloud sweep back
							// and forth for as long as the layer exists.
							va.setRepeatMode(ValueAnimator.REVERSE);
							va.start();
							
							ImageView ivNube = (ImageView) v.findViewById(R.id.inc_fb_guardar_iv_confeti);
							// The cloud starts fully hidden off the left edge and travels to the
							// right edge.
							ObjectAnimator tx = ObjectAnimator.ofFloat(ivNube, "translationX", new float[]{-ivNube.getWidth(), v.getWidth()});
							tx.setInterpolator(new LinearInterpolator());
							tx.setDuration(duration);
							tx.setRepeatCount(ValueAnimator.INFINITE);
							tx.setRepeatMode(ValueAnimator.REVERSE);
							tx.start();
						}
					}
				});
				
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_desc_1)).setText(Lang.get("mi_cuenta", "guardar_segura"));
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_desc_2)).setText(Lang.get("mi_cuenta", "conecta_facebook"));
				
				//Más adelante
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_later)).setText(Lang.get("mi_cuenta", "mas_adelante"));
				v.findViewById(R.id.inc_fb_guardar_iv_later).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vv) {
						loadSistemaMensajes(5);
						miInterfaz.removeLayerById(R.layout.inc_fb_guardar);
					}
				});
				
				//Conectar
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_connect)).setText(Lang.get("mi_cuenta", "fb_connect"));
				v.findViewById(R.id.inc_fb_guardar_iv_connect).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The back runnable is cleared first, so leaving through the connect
						// button does not also run loadSistemaMensajes(5).
						miInterfaz.checkBackRunnable(false, null);
						miInterfaz.removeLayerById(R.layout.inc_fb_guardar);
						MiCuenta miCuenta = new MiCuenta();
						Bundle b = new Bundle();
						b.putBoolean("isLanzarFacebookConnect", true);
						miCuenta.setArguments(b);
						miInterfaz.cambiarDeFragment(miCuenta);
					}
				});
				
				// Pressing back continues the same chain as the later button.
				miInterfaz.checkBackRunnable(false, new Runnable() {
					@Override
					public void run() {
						loadSistemaMensajes(5);
					}
				});
				miInterfaz.setLayer(v);
			}
		}
		else
			loadSistemaMensajes(5);
	}
	
	private void loadNotificacionSubasta(){
		Bundle b = miInterfaz.getHomeNotificacion();
		if(b != null){
			String tipo = b.getString("accion");
			// An unknown action does nothing.
			if(tipo.equals("SUBASTA"))
				miInterfaz.loadSubastaLayer(b);
			else if(tipo.equals("ENTRENAMIENTO"))
				miInterfaz.loadEntrenandoLayer(b);
			else if(tipo.equals("MEJORAR"))
				miInterfaz.loadMejorarLayer(b);
			else if(tipo.equals("SOCIOS"))
				miInterfaz.loadSociosLayer(b);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		// endTimedEvent in onStop must use this exact key to close the timed event.
		FlurryAgent.logEvent("Fragment: " + Home.this.getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: " + Home.this.getClass().getName());
		super.onStop();
	}
	
	private void terminaYaMejorar(final Jugador j){
		final Runnable rTermina = new Runnable() {
			@Override
			public void run() {
				// Runs after the server call. The timer and the progress bar are touched only when
				// no error was handled.
				if(!isErrorManager()){
					// The timer is cancelled so it stops updating a bar that is about to be
					// hidden.
					if(tMejorar != null){
						tMejorar.cancel();
						tMejorar = null;
					}
					getView().findViewById(R.id.home_ll_barra_mejora).setVisibility(View.GONE);
					// Reloads the data so the finished upgrade shows.
					loadDelayedData(0);
				}
			}
		};
		
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_terminaya, null, false);
		if(v != null){
			v.setId(R.layout.inc_alerta_entrenamiento_terminaya);
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_titulo)).setVisibility(View.GONE);
			// Cost is one unit for every started 600 of the remaining countdown, rounded up: 1500
			// gives 3, 600 gives 1, and 0 gives 0.
			int coste = (int) Math.ceil(j.getCountdownMejora() / 600.0F);
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_msg)).setText(Functions.replaceText(Lang.get("mejorar", "completar_mejora"), j.getNombre(), coste + ""));
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_yes)).setText(Lang.get("comun", "si"));
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_no)).setText(Lang.get("comun", "no"));
			//Cerrar
			v.findViewById(R.id.iv_close).setVisibility(View.GONE);
			//No
			v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);
				}
			});
			//Sí
			v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConnectToServerAsyncTask terminaAT = new ConnectToServerAsyncTask();
					terminaAT.execute(new Connect_Holder("mejorar_jugador.php", "op=termina&escritorio=1&jugador="+j.getId(), 2, null, rTermina));
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);
				}
			});
			//Cara y camiseta
			ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
					Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion()==1?"pt_":"")+Config.id_equipo+".png"), 
					j, 
					(ImageView) v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_cara),
					(ImageView) v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_camiseta),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
			//Cargar
			miInterfaz.setLayer(v);
		}
	}

	//Actualización de puntos	
	private int last_scrollx_completed = 0;
	/**
	 * Cursor into partidos_ligas. Only setAnimationPartidoInfo advances it.
	 */
	private int ix_anim_partido = 0;
	/**
	 * Cursor into the current league's matches. It goes back to 0 each time the league advances.
	 */
	private int ix_anim_partido_info = 0;
	private boolean loadAnimPuntos(){
		boolean resultado = false;
		// This runs only when there is points data that has not yet been shown. Otherwise the
		// message chain continues directly.
		if(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("ptos").toJSONObject().length() != 0 && !isAnimPuntosMostrado){
			final View vRoot = Layer.inflar(getActivity(), R.layout.anim_puntos_01, null, false);
			if(vRoot == null)
				loadSistemaMensajes(2);
			else{
				// Back stays disabled until the Continue chain closes the layer.
				miInterfaz.setBackEnabled(false);
				
				((TextView) vRoot.findViewById(R.id.anim_puntos_01_tv_head)).setText(Lang.get("puntos", "tit_actualizacion_ptos"));
				((TextView) vRoot.findViewById(R.id.anim_puntos_01_tv_skip)).setText(Lang.get("comun", "saltar"));
				((TextView) vRoot.findViewById(R.id.anim_puntos_01_tv_continuar)).setText(Lang.get("comun", "continuar"));
				((TextView) vRoot.findViewById(R.id.anim_puntos_02_tv_head)).setText(Lang.get("puntos", "tit_actualizacion_players"));
				
				// The id lets removeLayerById find this layer later.
				vRoot.setId(R.layout.anim_puntos_01);
				
				vRoot.post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout rl = (RelativeLayout) vRoot.findViewById(R.id.anim_puntos_01_rl_bg);
						ResizableHeightImageView riv = (ResizableHeightImageView) rl.getChildAt(0);
						float completed = riv.getOriginalWidth();
						int duration = 40000;
						
						va_playerpoints = ValueAnimator.ofObject(new ScrollXEvaluator(rl), last_scrollx_completed, (int) completed);
						va_playerpoints.setInterpolator(new LinearInterpolator());
						va_playerpoints.setDuration(duration);
						va_playerpoints.addListener(getAnimPuntosListener(rl, completed, duration));
						va_playerpoints.start();
					
						loadAnimPuntosPartidosLigas(vRoot);
					}
				});
				
				miInterfaz.setLayer(vRoot);
				// The result is true only when the layer was shown. Every false path has already
				// called loadSistemaMensajes(2).
				resultado = true;
			}
		}
		else
			loadSistemaMensajes(2);
		
		return resultado;
	}
	private void loadAnimPuntosPartidosLigas(final View vRoot){
		//Cargar las ligas
		final JSONObject ptos = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("ptos").toJSONObject();
		final JSONArray partidos_ligas = Data.getInstance(ptos).getJSONArray("partidos_ligas").toJSONArray();
		
		vRoot.findViewById(R.id.anim_puntos_01_iv_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While this is set, the row slide-ins below run with duration 0. The chain still
				// steps through every remaining row, but instantly.
				saltar_anim_puntos = true;
				List<View> children = new ArrayList<View>();
				
					//Animations
					boolean encontrada_anim = false;
					children.add(vRoot);
					// Breadth-first search from the root. Only the first running view animation
					// found is cleared.
					while(children.size() > 0 && !encontrada_anim){
						View actual = children.remove(0);
						if(actual.getAnimation() != null && actual.getAnimation().hasStarted() && !actual.getAnimation().hasEnded()){
							encontrada_anim = true;
							actual.clearAnimation();
						}
						else if(actual instanceof ViewGroup){
							for(int i=0; i<((ViewGroup) actual).getChildCount(); i++)
								children.add(((ViewGroup) actual).getChildAt(i));
						}
					}
				
					//AprovechoANIMACIONES
				for(AnimatorSet as: lAnims){
					as.cancel();
				}
				lAnims.clear();
				children.clear();
				
				vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
				vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
			}			
		});
		
		//Continuar
		vRoot.findViewById(R.id.anim_puntos_01_iv_continuar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the skip flag so the next page animates at normal speed.
				saltar_anim_puntos = false;
				
				View vTmp = vRoot.findViewById(R.id.anim_puntos_01_rl_p01);
				// Page 1 is removed on the first Continue. Later clicks find null here.
				if(vTmp != null){
					vTmp.setVisibility(View.GONE);
					LiberarMemoria.unbindDrawablesIt(vTmp);
					((ViewGroup) vRoot).removeView(vTmp);
				}
				
				vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.VISIBLE);
				vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.GONE);
				vRoot.findViewById(R.id.anim_puntos_01_rl_p02).setVisibility(View.VISIBLE);
				
				boolean down = false;
				// The button's tag drives the pages: null or "up" shows the points-up list, "down"
				// shows points-down, and "end" closes the layer. An empty section is skipped
				// within the same click.
				if(v.getTag() == null || (v.getTag() != null && v.getTag().toString().equals("up"))){
					if(Data.getInstance(ptos).getJSONObject("up").toJSONObject().length() > 0){
						down = false;
						((TextView) vRoot.findViewById(R.id.anim_puntos_02_tv_points_title)).setText(Lang.get("puntos", "ptos_arriba"));
						((RelativeLayout) vRoot.findViewById(R.id.anim_puntos_02_rl_head_pointsup)).setBackgroundResource(R.drawable.head_pointsup);
						v.setTag("down");
						loadAnimPuntos02(vRoot, ptos, down);
						return;
					}
					else
						v.setTag("down");
				}
				if(v.getTag() != null && v.getTag().toString().equals("down")){
					if(Data.getInstance(ptos).getJSONObject("down").toJSONObject().length() > 0){
						down = true;
						((TextView) vRoot.findViewById(R.id.anim_puntos_02_tv_points_title)).setText(Lang.get("puntos", "ptos_abajo"));
						((RelativeLayout) vRoot.findViewById(R.id.anim_puntos_02_rl_head_pointsup)).setBackgroundResource(R.drawable.head_pointsdown);
						v.setTag("end");
						loadAnimPuntos02(vRoot, ptos, down);
						return;
					}
					else
						v.setTag("end");
				}
				
				miInterfaz.removeLayerById(R.layout.anim_puntos_01);
				miInterfaz.setBackEnabled(true);
				// Once set, loadAnimPuntos will not show this layer again for this fragment.
				isAnimPuntosMostrado = true;
				loadSistemaMensajes(2);
			}
		});
		
		//Inciar la lógica para cargar los partidos
		setAnimationPartidoLiga(vRoot, partidos_ligas);
	}
	/**
	 * Shows one league per call. Its row slides in, then each of its matches, then the next
	 * league.
	 */
	private void setAnimationPartidoLiga(final View vRoot, final JSONArray partidos_ligas){
		//Forzar scroll abajo
		((ScrollView) vRoot.findViewById(R.id.anim_puntos_01_sv)).fullScroll(ScrollView.FOCUS_DOWN);
		final LinearLayout ll = (LinearLayout) vRoot.findViewById(R.id.anim_puntos_01_ll_container);
		ll.post(new Runnable() {
			@Override
			public void run() {
				final View vLiga = Layer.inflar(getActivity(), R.layout.item_anim_puntos_01_liga, null, true);
				if(vLiga != null){
					final LinearLayout ll_info = (LinearLayout) vLiga.findViewById(R.id.item_anim_puntos_01_liga_ll_container_info_partidos);
					JSONObject partido = Data.getInstance(partidos_ligas).getJSONObject(ix_anim_partido).toJSONObject();
					// An empty object at the cursor marks the end of the leagues. Only the
					// Continue button is left.
					if(partido.length() == 0){
						vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
						vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
					}
					else{
						String imageName = "leagues_flags_"+Data.getInstance(partido).getString("abreviatura").toString()+".png";
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+imageName), (ImageView) vLiga.findViewById(R.id.item_anim_puntos_01_liga_iv_flag), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						((TextView) vLiga.findViewById(R.id.item_anim_puntos_01_liga_tv_nombre_liga)).setText(Data.getInstance(partido).getString("nombre").toString());
						ll.addView(vLiga);
						vLiga.post(new Runnable() {
							@Override
							public void run() {
								int[] loc = new int[2];
								vLiga.getLocationOnScreen(loc);
								// The row starts one full width to the left and slides to an
								// offset equal to its on-screen x. That offset is 0 when the row
								// sits at the left edge.
								TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, -vLiga.getWidth(), Animation.ABSOLUTE, loc[0], Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
								ta.setInterpolator(new AccelerateInterpolator());
								ta.setDuration(!saltar_anim_puntos?500:0);
								ta.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
										//Forzar scroll abajo
										((ScrollView) vRoot.findViewById(R.id.anim_puntos_01_sv)).fullScroll(ScrollView.FOCUS_DOWN);
									}
									@Override
									public void onAnimationRepeat(Animation animation) {}
									@Override
									public void onAnimationEnd(Animation animation) {
										// Matches start only after the league row has finished
										// arriving.
										setAnimationPartidoInfo(ll_info, partidos_ligas, vRoot);
									}
								});
								vLiga.startAnimation(ta);
							}
						});
					}
				}
			}
		});
	}
	
	private void setAnimationPartidoInfo(final View vLiga, final JSONArray partidos_ligas, final View vRoot){
		JSONObject partido = Data.getInstance(partidos_ligas).getJSONObject(ix_anim_partido).toJSONObject();
		final JSONArray info = Data.getInstance(partido).getJSONArray("partidos").toJSONArray();
		// An empty string at the cursor ends this league's matches. The code moves to the next
		// league with the match cursor reset.
		if(Data.getInstance(info).getString(ix_anim_partido_info).toString().length() == 0){
			ix_anim_partido++;
			ix_anim_partido_info = 0;
			setAnimationPartidoLiga(vRoot, partidos_ligas);
		}
		else{
			final LinearLayout ll_partidos = (LinearLayout) vLiga.findViewById(R.id.item_anim_puntos_01_liga_ll_container_info_partidos);
			final View vInfo = Layer.inflar(getActivity(), R.layout.item_anim_puntos_01_liga_info_partido, null, false);
			if(vInfo != null){
				final TextView tvInfo = (TextView) vInfo;
				tvInfo.setText(Data.getInstance(info).getString(ix_anim_partido_info).toString());
				// Hidden until the slide starts, so the text never flashes at its final spot
				// first.
				tvInfo.setVisibility(View.INVISIBLE);
				tvInfo.post(new Runnable() {
					@Override
					public void run() {
						int[] loc = new int[2];
						vInfo.getLocationOnScreen(loc);
						// Enters from the right, one container width away.
						TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, vLiga.getWidth(), Animation.ABSOLUTE, loc[0], Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						ta.setInterpolator(new AccelerateInterpolator());
						ta.setDuration(!saltar_anim_puntos?500:0);
						ta.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								//Forzar scroll abajo
								((ScrollView) vRoot.findViewById(R.id.anim_puntos_01_sv)).fullScroll(ScrollView.FOCUS_DOWN);
								tvInfo.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								// The cursor advances before the recursive call, otherwise the
								// same match would repeat forever.
								ix_anim_partido_info++;
								tvInfo.setVisibility(View.VISIBLE);
								//Probar siguiente
								setAnimationPartidoInfo(vLiga, partidos_ligas, vRoot);
							}
						});
						tvInfo.startAnimation(ta);
					}
				});
				// Added after the post is queued. The runnable still runs after this view is laid
				// out, so its screen location is valid.
				ll_partidos.addView(vInfo);
			}
		}
	}
	
}
