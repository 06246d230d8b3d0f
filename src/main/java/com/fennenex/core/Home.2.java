package com.fennenex.core;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Promo;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class Home extends CommonFragment{
	private Timer tMega;
	private Timer tMegaLayer;
	
	public void updateBackgroundPlayer(){
		// With no view there is nothing to draw on, so the fragment is finished instead.
		if(getView() == null){
			miInterfaz.finishFragment();
			return;
		}

		//generar número aleatorio entre 1 y 5
		Random rm = new Random();
		// nextInt(5) is 0..4, so numero is 1..5 and picks one of five home_img images for the
		// team.
		int numero = rm.nextInt(5) + 1;
		
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.home_img"+numero+"_"+Config.id_equipo+".png"), (ImageView) getView().findViewById(R.id.home_iv_jugador), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
	}
	
	/**
	 * Shows the megaprize cup with a countdown that ticks every second, and a tap opens a popup
	 * with its own countdown and a button to the shields shop. Needs the fragment view to exist.
	 */
	private void loadMegapremio(){
		final View vMega = getView().findViewById(R.id.home_rl_megapremio);
		vMega.setVisibility(View.VISIBLE);
		
		final ImageView iv_megapremio = (ImageView) vMega.findViewById(R.id.home_iv_megapremio_copa);
		vMega.findViewById(R.id.home_iv_megapremio_copa).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View vMegaLayer = Layer.inflar(getActivity(), R.layout.inc_megapremio, miInterfaz.getParentViewContainer(), false);
				if(vMegaLayer != null){
					// The layout id doubles as the view id so removeLayerById can find and close
					// this popup.
					vMegaLayer.setId(R.layout.inc_megapremio);
					
					//iniciar contador
					if(Home.this.tMegaLayer != null)
						Home.this.tMegaLayer.cancel();
					
					// Cancelling any previous layer timer above keeps repeated taps on the cup
					// from stacking countdowns on the same popup.
					Home.this.tMegaLayer = new Timer();
					Home.this.tMegaLayer.scheduleAtFixedRate(new TimerTask() {
						
						@Override
						public void run() {
							Functions.myLog("zzz", "tMegaLayer");
							// TimerTask runs off the UI thread, so view work is sent to
							// runOnUiThread; a null activity means the fragment is detached and
							// the tick is skipped.
							if(Home.this.getActivity() != null){
								Home.this.getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if(vMegaLayer != null){
											//tiempo disponible en segundos
											int time_megapremio = Data.getInstance(Promo.getInstance().getPromo()).getInt("time_megapremio").toInt();
											
											//incluir el delta
											long mLastUpdate = Promo.getInstance().getLastUpdate();
											// Seconds since the promo was last refreshed, e.g. 90
											// 000 ms elapsed gives 90, so a time_megapremio of
											// 3600 leaves restante = 3510.
											int transcurrido = (int) (System.currentTimeMillis() - mLastUpdate)/1000;
											int restante = time_megapremio - transcurrido;
											
											// At zero or below the popup is removed and this layer
											// timer stops; otherwise the popup counter is
											// refreshed once per second.
											if(restante <= 0){
												//desaparecer el popup
												Home.this.miInterfaz.removeLayerById(R.layout.inc_megapremio);

												//destruir el temporizador
												if(Home.this.tMegaLayer != null)
													Home.this.tMegaLayer.cancel();
											}
											else{
												//actualizar text para el contador
												TextView tvCrono = (TextView) vMegaLayer.findViewById(R.id.inc_megapremio_contador);
												// If the popup no longer holds the counter view, the
												// timer is stopped instead of ticking with nothing
												// to show.
												if(tvCrono != null)
													tvCrono.setText(Functions.getFormattedTextFromSecs(restante));
												else
													if(Home.this.tMegaLayer != null)
														Home.this.tMegaLayer.cancel();
											}
										}
									}
								});
							}
						}
					}, 0, 1000);
					
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.megaprize_"+Config.id_equipo+".png"), (ImageView) vMegaLayer.findViewById(R.id.inc_megapremio_iv_premio), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					vMegaLayer.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_megapremio);
						}
					});
					
					//textos
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_bt_continuar)).setText(Lang.get("comun", "continuar"));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_titulo)).setText(Lang.get("oferta_principiante", "titulo"));
					vMegaLayer.findViewById(R.id.inc_megapremio_iv_rising).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_subtit1)).setText(Lang.get("oferta_principiante", "antes_de").replace("$$$", Config.config_escudos_principiante+""));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_subtit2)).setText(Lang.get("oferta_principiante", "regalamos").replace("$$$", Functions.formatearNumero(Config.config_oferta_principiante)));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_subtit3)).setText(Lang.get("oferta_principiante", "no_puedes"));
					
					vMegaLayer.findViewById(R.id.inc_megapremio_bt_continuar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_megapremio);
							
							//ocultar boton de publicidad
							setPublicidadVisibility(View.INVISIBLE);
							
							//ir a la tienda de escudos
							EscudosCash ec = new EscudosCash();
							// isEscudos = true opens EscudosCash on the shields section.
							Bundle b = new Bundle();
							b.putBoolean("isEscudos", true);
							ec.setArguments(b);
							miInterfaz.cambiarDeFragment(ec);
						}
					});
					
					//expandemos la capa de la copa
					miInterfaz.setLayer(vMegaLayer);
				}
			}
		});
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.home_megaprize_"+Config.id_equipo+".png"), iv_megapremio, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageMegapremioOptions());
		
		iv_megapremio.setVisibility(View.VISIBLE);
		
		// loadMegapremio runs again on every loadPromocion with type 0; cancelling the old timer
		// keeps a single once-per-second countdown.
		if(tMega != null)
			tMega.cancel();
		
		tMega = new Timer();
		tMega.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Timer thread: skip the tick when detached and update views only on the UI
				// thread.
				if(Home.this.getActivity() != null){
					Home.this.getActivity().runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							// The view can be destroyed while the timer keeps running; without
							// this check the lookups below would throw.
							if(Home.this.getView() != null){
								//tiempo disponible en segundos
								int time_megapremio = Data.getInstance(Promo.getInstance().getPromo()).getInt("time_megapremio").toInt();
								
								//incluir el delta
								long mLastUpdate = Promo.getInstance().getLastUpdate();
								// Same countdown as the popup: e.g. 3600 s allowed and 90 s since
								// the last promo update leaves 3510 s.
								int transcurrido = (int) (System.currentTimeMillis() - mLastUpdate)/1000;
								int restante = time_megapremio - transcurrido;
								
								// When time runs out the whole megaprize block and its spinner are
								// hidden and this timer cancels itself.
								if(restante <= 0){
									//ocultar el megapremio
									Home.this.getView().findViewById(R.id.home_rl_megapremio).setVisibility(View.GONE);
									
									// Clear the rotation first, because a view with a running
									// animation can still be drawn after its visibility changes.
									Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner).clearAnimation();
									Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner).setVisibility(View.INVISIBLE);
									
									//destruir el temporizador
									if(Home.this.tMega != null)
										Home.this.tMega.cancel();
								}
								else{
									//actualizar text para el contador
									TextView tvCrono = (TextView) Home.this.getView().findViewById(R.id.home_tv_megapremio_contador);
									if(tvCrono != null)
										tvCrono.setText(Functions.getFormattedTextFromSecs(restante));
									else
										if(Home.this.tMega != null)
											tMega.cancel();
								}
							}
						}
					});
				}
			}
		}, 0, 1000);
		
		//iniciar el spinner
		iv_megapremio.post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs after layout, when the cup has its on-screen position and
				// height; the fragment view may already be gone by then.
				if(Home.this.getView() == null || Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner) == null)
					return;
				
				//recuperamos la posicion de la copa
				final int[] loc = new int[2];
				iv_megapremio.getLocationOnScreen(loc);
				
				final ImageView iv_megapremio_spinner = (ImageView) Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner);
				iv_megapremio_spinner.setVisibility(View.VISIBLE);
				
				// Posted again so the spinner is laid out after becoming visible and getHeight()
				// is no longer zero.
				iv_megapremio_spinner.post(new Runnable() {
					@Override
					public void run() {
						final int[] locSpinner = new int[2];
						iv_megapremio_spinner.getLocationOnScreen(locSpinner);
						
						ViewGroup.LayoutParams lp = iv_megapremio_spinner.getLayoutParams();
						ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(lp);
						
						//restamos la mitad de la altura de la copa y la mitad de la altura del spinner
						int top = loc[1] - iv_megapremio.getHeight()/2 - iv_megapremio_spinner.getHeight()/2;
						
						//restamos un pixel
						marginParams.setMargins(locSpinner[0]-1, top, 0, 0);
						
						// Screen coordinates are used directly as margins. Example: cup top at y =
						// 400, cup height 120, spinner height 200 gives top = 400 - 60 - 100 =
						// 240, and left is the spinner's current x minus 1. The new RelativeLayout
						// params keep only size and margins.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
						
						//asignamos el margen
						iv_megapremio_spinner.setLayoutParams(layoutParams);
						
						//animamos la vista
						iv_megapremio_spinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
					}
				});
			}
		});
	}
	
	/**
	 * Hides every promo element first so only the block for the current type is shown. Empty promo
	 * data leaves everything hidden.
	 */
	private void loadPromocion(){
		//ocultamos las promociones y llamamos al loader correspondiente
		getView().findViewById(R.id.home_rl_promocion).setVisibility(View.GONE);
		
		getView().findViewById(R.id.home_rl_megapremio).setVisibility(View.GONE);

		// Stop the spinner animation before hiding it, as in the countdown expiry.
		getView().findViewById(R.id.home_iv_megapremio_spinner).clearAnimation();
		getView().findViewById(R.id.home_iv_megapremio_spinner).setVisibility(View.INVISIBLE);
		
		//simplemente mandamos a llamar el inflador segun el tipo
		final JSONObject jPromo = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("promo").toJSONObject();
		
		//actualizar promo
		Promo.getInstance().updatePromo(jPromo);
		
		//checar si esta vacio
		if(Promo.getInstance().getPromo().length() == 0)
			return;
		
		// A missing key yields -999 and falls to the last branch. 1 and 2 share a loader with a
		// flag, 0 is the megaprize, -1, 3 and 4 the normal promo, -2 league prizes, 6 physical
		// prizes.
		int tipo_boton_escritorio = Data.getInstance(Promo.getInstance().getPromo()).getInt("tipo_boton_escritorio", -999).toInt();
		if(tipo_boton_escritorio == 1 || tipo_boton_escritorio == 2)
			loadPromocionShieldCashAsignados(tipo_boton_escritorio == 1);
		else if(tipo_boton_escritorio == 0)
			loadMegapremio();
		else if(tipo_boton_escritorio == -1)
			loadPromocionNormalOAlta();
		else if(tipo_boton_escritorio == -2)
			loadPromocionPremiosLiga();
		else if(tipo_boton_escritorio == 3 || tipo_boton_escritorio == 4)
			loadPromocionNormalOAlta();
		else if(tipo_boton_escritorio == 6)
			loadPromocionPremiosFisicos();
		else
			getView().findViewById(R.id.home_rl_promocion).setVisibility(View.GONE);
	}
	
	/**
	 * Handles types -1, 3 and 4: shows the promo image, and a tap opens an info popup whose
	 * collect button asks the server and, on success, shows what was won.
	 */
	private void loadPromocionNormalOAlta(){
		final View vPromo = getView().findViewById(R.id.home_rl_promocion);
		vPromo.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.GONE);
		
		final ImageView iv = (ImageView) getView().findViewById(R.id.home_iv_promocion);
		// Clearing the old drawable avoids showing the previous promo image while the new one
		// downloads.
		iv.setImageDrawable(null);
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(Promo.getInstance().getPromo()).getString("imagen").toString()), iv);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//popup de informacion con las instrucciones de la promo
				final View v = Layer.inflar(getActivity(), R.layout.inc_promocion_recoger_normal_alta_liga, null, false);
				if(v != null){
					// Id used by removeLayerById when closing this popup.
					v.setId(R.layout.inc_promocion_recoger_normal_alta_liga);
					
					v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Home.this.miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
						}
					});
					
					//textos
					((TextView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
					((TextView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_desc)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("descripcion").toString());
					((TextView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_recoger)).setText(Lang.get("comun", "recoger"));
					
					
					
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(Promo.getInstance().getPromo()).getString("imagen_overlay").toString()), (ImageView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_imagen), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					//clickOnListeners
					v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_recoger).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							// Run with the reply of recoger_promocion.php. Everything below is
							// skipped when isErrorManager() reports an error.
							Runnable rRecoger = new Runnable() {
								
								@Override
								public void run() {
									if(!isErrorManager()){
										Home.this.miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
										
										// After a successful collection the promo button is
										// hidden.
										vPromo.setVisibility(View.GONE);
										
										//popup de exito
										final View vRecogido = Layer.inflar(getActivity(), R.layout.inc_promocion_recogido_normal_alta_liga, null, false);
										if(vRecogido != null){
											vRecogido.setId(R.layout.inc_promocion_recogido_normal_alta_liga);
											
											vRecogido.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Home.this.miInterfaz.removeLayerById(R.layout.inc_promocion_recogido_normal_alta_liga);
												}
											});
											
											//titulo principal
											((TextView) vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
											
											//premio de la promo
											JSONObject premio = Data.getInstance(Promo.getInstance().getPromo()).getJSONObject("premio").toJSONObject();
											
											//items
											View vEscudos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_escudos);
											View vCash = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_cash);
											View vEquipamientos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_equipamientos);
											final ImageView ivEspecial = (ImageView) vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_iv_especial);
											
											//1=escudos, 2=cash, 4=equipamiento
											if(Data.getInstance(premio).getInt("tipo").toInt() == 1){
												vEscudos.setVisibility(View.VISIBLE);
												
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_"+Config.id_equipo+".png"), (ImageView) vEscudos.findViewById(R.id.item_daily_escudos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
												
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
												
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));
											}
											else if(Data.getInstance(premio).getInt("tipo").toInt() == 2){
												vCash.setVisibility(View.VISIBLE);
												
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
												
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));
											}
											else if(Data.getInstance(premio).getInt("tipo").toInt() == 4){
												vEquipamientos.setVisibility(View.VISIBLE);
												
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(premio).getJSONObject("datos").getString("nombre").toString());
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("ataque").toInt()));
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("defensa").toInt()));
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("partidos_valido").toInt()));
												((ImageView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(premio).getJSONObject("datos").getInt("posicion").toInt()));
												
									        	ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(premio).getJSONObject("datos").getString("imagen").toString()), (ImageView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									        	
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
											}
											else{
												// Any tipo other than 1, 2 or 4 returns here, so no
												// success popup is shown for it.
												if(Data.getInstance(premio).getInt("tipo").toInt() != 4)
													return;
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(premio).getJSONObject("datos").getString("imagen").toString()), ivEspecial);
												((ImageView) vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_iv_imagen)).setVisibility(View.GONE);
											}
											
											//expandemos la capa
											Home.this.miInterfaz.setLayer(vRecogido);
										}
									}
								}
							};
							
							ConnectToServerAsyncTask recogerAT = new ConnectToServerAsyncTask();
							// The current promo id is sent as id, and rRecoger handles the reply.
							recogerAT.execute(new Connect_Holder("recoger_promocion.php", "id="+Data.getInstance(Promo.getInstance().getPromo()).getInt("id").toInt(), 2, null, rRecoger));
						}
					});
					
					//expandemos la capa
					Home.this.miInterfaz.setLayer(v);
				}
			}
		});
	}
	
}
