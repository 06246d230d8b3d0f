package com.fennenex.core;

import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;
import com.fennenex.view.HorizontalPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

/**
 * Onboarding flow of three layers: inc_alta_01 (greeting), inc_alta_02 (squad, budget and shields
 * pager), inc_alta_03 (congratulations). Each path ends in loadSistemaMensajes(1).
 */
public class Home extends CommonFragment {
	
	/**
	 * First step. It is shown only when the squad has players and the layout inflates; otherwise
	 * it goes straight to the message system.
	 */
	private void loadBienvenida() {
		JSONObject plantilla;
		
		plantilla = Data.getInstance(lastReceivedData).getJSONObject("datos").getJSONObject("plantilla").toJSONObject();
		
		// comprobar si tiene jugadores la plantilla
		if(plantilla.length() == 0) {
			// An empty squad skips the whole onboarding.
			loadSistemaMensajes(1);
		}
		else {
			// inflamos la animación de bienvenida informativa
			View v = Layer.inflar(getActivity(), R.layout.inc_alta_01, null, false);
			
			// si ha ido mal, vamos al sistema de mensajes
			if(v == null) {
				loadSistemaMensajes(1);
			}
			// si va todo bien, se carga la bienvenida
			else {
				// The layout id doubles as the layer id so removeLayerById(R.layout.inc_alta_01)
				// can find this layer later.
				v.setId(R.layout.inc_alta_01);
				
				// cargamos las imágenes
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.background_league2_" + Config.id_equipo + ".jpg"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_fondo),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
						ImageOptions.getInstance().getImageBackgroundOptions()
					);
			    
				// cintas
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.ribbon_club_" + Config.id_equipo + ".png"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_ribbon),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			    
				// presentación
				((TextView)v.findViewById(R.id.inc_alta_01_tv_txt)).setText(Lang.get("animacion", "bienvenido").replace("$$$", Usuario.getInstance().getNombre()));
				((TextView)v.findViewById(R.id.inc_alta_01_tv_txt)).setMovementMethod(new ScrollingMovementMethod());
				
				// botón continuar
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.button_login_" + Config.id_equipo + ".png"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_continuar),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				((TextView)v.findViewById(R.id.inc_alta_01_tv_continuar)).setText(Lang.get("comun", "continuar"));
				
				// acción del botón continuar
				v.findViewById(R.id.inc_alta_01_tv_continuar).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The next layer is built before this one is removed.
						loadBienvenida02();
						miInterfaz.removeLayerById(R.layout.inc_alta_01);
					}
				});
				
				// cargar fondo negro
				View vBlack = Layer.inflar(getActivity(), R.layout.inc_black, null, false);
				// The black layer is set before the greeting layer. It stays through all three
				// steps and is only removed by the final button in loadBienvenida03.
				if(vBlack != null) {
					vBlack.setId(R.layout.inc_black);
					miInterfaz.setLayer(vBlack, false);
				}
				
				// cargamos la capa
				miInterfaz.setLayer(v, false);
				// Back stays disabled for the whole onboarding and is re-enabled only by the final
				// button in loadBienvenida03.
				miInterfaz.setBackEnabled(false);
			}
		}
	}
	
	private void loadBienvenida02() {
		JSONObject plantilla;
		
		// The squad is read and checked again, so an empty squad here also falls back to the
		// message system.
		plantilla = Data.getInstance(lastReceivedData).getJSONObject("datos").getJSONObject("plantilla").toJSONObject();
		
		// comprobar si tiene jugadores la plantilla
		if(plantilla.length() == 0) {
			loadSistemaMensajes(1);
		}
		else {
			View v = Layer.inflar(getActivity(), R.layout.inc_alta_02, null, false);
			
			if(v != null) {
				v.setId(R.layout.inc_alta_02);
				// cintas
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.ribbon_club_" + Config.id_equipo + ".png"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_ribbon),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				// obtenemos el pager
				final HorizontalPager hp = (HorizontalPager) v.findViewById(R.id.inc_alta_02_hp_container);
				// Reset the pager so the pages added below are its only children and it starts on
				// page 0.
				hp.setFadingEdgeLength(60);
	    		hp.removeAllViews();
	    		hp.setItemDivider(1.0f);
				hp.setCurrentScreen(0, false);
				
				// creamos una lista para cada posición
				List<Jugador> porteros = new ArrayList<Jugador>();
				List<Jugador> defensas = new ArrayList<Jugador>();
				List<Jugador> medios = new ArrayList<Jugador>();
				List<Jugador> delanteros = new ArrayList<Jugador>();
				
				// agrupamos los jugadores por posición
				Iterator<?> it = plantilla.keys();
				// Players are grouped in the key iteration order of the JSON object. Positions
				// other than 1 to 4 are not shown.
				while(it.hasNext()) {
					String k = (String) it.next();
					Jugador j = new Jugador(Data.getInstance(plantilla).getJSONObject(k).toJSONObject());
					
					if(j.getPosicion() == 1)
						porteros.add(j);
					else if(j.getPosicion() == 2)
						defensas.add(j);
					else if(j.getPosicion() == 3)
						medios.add(j);
					else if(j.getPosicion() == 4)
						delanteros.add(j);
				}
				
				// CREAMOS LOS ITEMS DEL ADAPTADOR
				
				// porteros
				View gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(1));
				// Every slot is hidden first, so a position with fewer players than ll_ids.length
				// leaves the rest invisible. Each position may hold at most ll_ids.length players,
				// because slot i shows player i.
				int i = 0;
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				// Only this list holds position 1, so it is the only one whose shirt URL gets the
				// "pt_" prefix.
				for(i = 0;i < porteros.size();++i) {
					// obtención del jugador
					final Jugador j = porteros.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == 1 ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_porteros"));
				
				if(gk != null)
					hp.addView(gk);
				
				// defensas
				gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(2));
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				// Same slot filling as for goalkeepers. No player here has position 1, so the
				// shirt URL never has "pt_".
				for(i = 0;i < defensas.size();++i) {
					// obtención del jugador
					final Jugador j = defensas.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == 1 ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_defensas"));
				
				if(gk != null)
					hp.addView(gk);
				
				// medios
				gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(3));
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				// Same slot filling as for defenders.
				for(i = 0;i < medios.size();++i) {
					// obtención del jugador
					final Jugador j = medios.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == 1 ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_medios"));
				
				if(gk != null)
					hp.addView(gk);
				
				// delanteros
				gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(4));
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				// Same slot filling as for defenders.
				for(i = 0;i < delanteros.size();++i) {
					// obtención del jugador
					final Jugador j = delanteros.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == 1 ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_delanteros"));
				
				if(gk != null)
					hp.addView(gk);
				
				// cash
				View cash = Layer.inflar(getActivity(), R.layout.item_alta_03, null, false);
				((ImageView) cash.findViewById(R.id.item_alta_03_iv_ico)).setImageResource(R.drawable.ico_budget);
				((TextView) cash.findViewById(R.id.item_alta_03_tv_cantidad)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
				((TextView) cash.findViewById(R.id.item_alta_03_titulo)).setText(Lang.get("animacion", "cash_ini"));
				if(cash != null)
					hp.addView(cash);
				
				// shields
				View shields = Layer.inflar(getActivity(), R.layout.item_alta_03, null, false);
				// The bundled shield icon is set before the setImageCache call on the same view.
				final ImageView ivShield = ((ImageView) shields.findViewById(R.id.item_alta_03_iv_ico));
				ivShield.setImageResource(R.drawable.ico_shield);
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.head_shield_" + Config.id_equipo  +".png"),
						ivShield, 
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
						ImageOptions.getInstance().getImageBackgroundOptions()
					);
				((TextView) shields.findViewById(R.id.item_alta_03_tv_cantidad)).setText(Functions.formatearNumero(Usuario.getInstance().getEscudos()));
				((ImageView) shields.findViewById(R.id.item_alta_03_iv)).setImageResource(R.drawable.shield_inicio);
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.shield_inicio_" + Config.id_equipo + ".png"),
						(ImageView) shields.findViewById(R.id.item_alta_03_iv),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
					);
				// Only the last page, shields, gets a visible continue button, so the step can
				// only be left from page 5.
				shields.findViewById(R.id.item_alta_03_rl_continuar).setVisibility(View.VISIBLE);
				((TextView) shields.findViewById(R.id.item_alta_03_titulo)).setText(Lang.get("animacion", "shields_ini"));
				shields.findViewById(R.id.item_alta_03_iv_continuar).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unlike step one, this layer is removed before the next one is loaded.
						// The black layer stays.
						miInterfaz.removeLayerById(R.layout.inc_alta_02);
						loadBienvenida03();
					}
				});
				((TextView) shields.findViewById(R.id.item_alta_03_tv_continuar)).setText(Lang.get("comun", "continuar"));
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.button_login_" + Config.id_equipo + ".png"), 
						(ImageView) shields.findViewById(R.id.item_alta_03_iv_continuar),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				if(shields != null)
					hp.addView(shields);
				
				// DATOS DEL PAGE INDICATOR
				hp.setSeparadorView((LinearLayout) v.findViewById(R.id.inc_alta_02_ll_pageindicator));
				
				// empezamos a animar el pager después de 2 segundos
				final Handler h = new Handler();
				// Pages are 0 goalkeepers, 1 defenders, 2 midfielders, 3 forwards, 4 cash, 5
				// shields. Each step waits 2000 ms after the previous one, so page 5 is reached
				// after 5 × 2000 = 10000 ms.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						hp.setCurrentScreen(1, true);
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								hp.setCurrentScreen(2, true);
								h.postDelayed(new Runnable() {
									@Override
									public void run() {
										hp.setCurrentScreen(3, true);
										h.postDelayed(new Runnable() {
											@Override
											public void run() {
												hp.setCurrentScreen(4, true);
												h.postDelayed(new Runnable() {
													@Override
													public void run() {
														hp.setCurrentScreen(5, true);
														// Touch comes back only once the last page is shown.
														hp.setTouchable(true);
													}
												}, 2000);
											}
										}, 2000);
									}
								}, 2000);
							}
						}, 2000);
					}
				}, 2000);
				
				// Runs before any delayed step, so the user cannot swipe while the pager
				// auto-advances.
				hp.setTouchable(false);

				// cargamos la capa
				miInterfaz.setLayer(v, false);
			}
			else {
				loadSistemaMensajes(1);
			}
		}
	}

	/**
	 * Last step. It does not check the squad again; a failed inflate still ends in the message
	 * system.
	 */
	private void loadBienvenida03() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alta_03, null, false);
		
		if(v == null) {
			loadSistemaMensajes(1);
		}
		else {
			v.setId(R.layout.inc_alta_03);
			
			// cargamos las imágenes
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.stadium_congrats_" + Config.id_equipo + ".png"), 
					(ImageView) v.findViewById(R.id.inc_alta_03_iv_estadio),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			// textos
			((TextView)v.findViewById(R.id.inc_alta_03_tv_continuar)).setText(Lang.get("animacion", "jugar"));
			((TextView)v.findViewById(R.id.inc_alta_03_tv_enhorabuena)).setText(Lang.get("animacion", "enhorabuena"));
			
			// ButtonLogin
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.button_login_" + Config.id_equipo + ".png"), 
					(ImageView) v.findViewById(R.id.inc_alta_03_iv_continuar),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			v.findViewById(R.id.inc_alta_03_iv_continuar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes the black layer added in loadBienvenida and then this layer, closing
					// the onboarding.
					miInterfaz.removeLayerById(R.layout.inc_black);
					miInterfaz.removeLayerById(R.layout.inc_alta_03);
					miInterfaz.setBackEnabled(true);
					// The "plantilla" key is removed from lastReceivedData before control goes to
					// the message system.
					lastReceivedData.remove("plantilla");
					loadSistemaMensajes(1);
				}
			});
			
			// cargamos la capa
			miInterfaz.setLayer(v, false);
		}
	}
}
