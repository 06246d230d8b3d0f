package com.fennenex.core;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Promo;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends CommonFragment {
	private Timer tPromocion = new Timer();

	private void loadPromocionPremiosLiga(){
		final View vPromo = getView().findViewById(R.id.home_rl_promocion);
		final ImageView iv = (ImageView) getView().findViewById(R.id.home_iv_promocion);
		vPromo.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.GONE);

		// Clears any earlier image so an old promo does not stay visible while the new one loads.
		iv.setImageResource(0);
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(Promo.getInstance().getPromo()).getString("imagen").toString()), iv);


		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final View v = Layer.inflar(getActivity(), R.layout.inc_promocion_recoger_normal_alta_liga, null, false);
				if(v != null){
					// The view id is set to the layout id so removeLayerById can close it with the
					// same constant.
					v.setId(R.layout.inc_promocion_recoger_normal_alta_liga);
					v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
						}
					});

					((TextView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
					((TextView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_desc)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("descripcion").toString());
					((TextView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_recoger)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("texto_boton").toString());
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(Promo.getInstance().getPromo()).getString("imagen_overlay").toString()), (ImageView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_imagen), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

					v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_recoger).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Runnable rRecoger = new Runnable() {
								@Override
								public void run() {
									// Runs after the server reply. On an error the collect layer
									// stays open and the home entry stays visible.
									if(!isErrorManager()){
										miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
										vPromo.setVisibility(View.GONE);

										View vRecogido = Layer.inflar(getActivity(), R.layout.inc_promocion_recogido_normal_alta_liga, null, false);
										if(vRecogido != null){
											vRecogido.setId(R.layout.inc_promocion_recogido_normal_alta_liga);
											vRecogido.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													miInterfaz.removeLayerById(R.layout.inc_promocion_recogido_normal_alta_liga);
												}
											});

											((TextView)vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
											JSONObject premio = Data.getInstance(Promo.getInstance().getPromo()).getJSONObject("premio").toJSONObject();
											View 
												vEscudos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_escudos), 
												vCash = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_cash), 
												vEquipamientos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_equipamientos);
											// 1 shows the shields row, 2 the cash row, 4 the
											// equipment row.
											if(Data.getInstance(premio).getInt("tipo").toInt() == 1){
												vEscudos.setVisibility(View.VISIBLE);
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_" + Config.id_equipo + ".png"), (ImageView)vEscudos.findViewById(R.id.item_daily_escudos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));
											}else if(Data.getInstance(premio).getInt("tipo").toInt() == 2){
												vCash.setVisibility(View.VISIBLE);
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));
											}else{
												// Unknown reward type: no layer is shown
												if(Data.getInstance(premio).getInt("tipo").toInt() != 4)
													return;
												vEquipamientos.setVisibility(View.VISIBLE);
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(premio).getJSONObject("datos").getString("nombre").toString());
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("ataque").toInt()));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("defensa").toInt()));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("partidos_valido").toInt()));
												((ImageView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(premio).getJSONObject("datos").getInt("posicion").toInt()));
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(premio).getJSONObject("datos").getString("imagen").toString()), (ImageView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
											}

											// The collected layer is only added for types 1, 2 and
											// 4. For other types the first layer is already closed
											// and the home entry hidden.
											miInterfaz.setLayer(vRecogido);
										}
									}
								}
							};
							new ConnectToServerAsyncTask().execute(new Connect_Holder("recoger_promocion.php", null, 2, null, rRecoger));
						}
					});

					miInterfaz.setLayer(v);
				}

			}
		});
	}

	private void loadPromocionShieldCashAsignados(final boolean isEscudos){
		// The promo entry is only set up while time remains. At 0 or below, the home view is left
		// as it is.
		if(Data.getInstance(Promo.getInstance().getPromo()).getInt("countdown").toInt() > 0){
			final View vPromo = getView().findViewById(R.id.home_rl_promocion);
			final ImageView iv = (ImageView) getView().findViewById(R.id.home_iv_promocion);
			vPromo.setVisibility(View.VISIBLE);
			if(isEscudos){
				// The bundled drawable is set first so something shows before the team-specific
				// image from the CDN is set.
				iv.setImageResource(R.drawable.home_shieldoferta);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.home_shieldoferta_" + Config.id_equipo + ".png"), iv);
			}else{
				iv.setImageResource(R.drawable.home_cashoferta);
			}

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final View v = Layer.inflar(getActivity(), R.layout.inc_arbol_ofertas, null, false);
					if(v != null){
						v.setId(R.layout.inc_arbol_ofertas);
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_descripcion)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("descripcion").toString());

						//Botón en otro momento
						v.findViewById(R.id.inc_arbol_ofertas_iv_later).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								miInterfaz.removeLayerById(R.layout.inc_arbol_ofertas);
							}
						});
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_later)).setText(Lang.get("misiones", "en_otro_momento"));

						//Botón ir ya
						v.findViewById(R.id.inc_arbol_ofertas_iv_now).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								miInterfaz.removeLayerById(R.layout.inc_arbol_ofertas);
								EscudosCash ec = new EscudosCash();
								Bundle b = new Bundle();
								// Tells EscudosCash which store to show and to scroll to the
								// offer.
								b.putBoolean("isEscudos", isEscudos);
								b.putBoolean("isScrollToOffer", true);
								ec.setArguments(b);
								miInterfaz.cambiarDeFragment(ec);
							}
						});
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_now)).setText(Lang.get("misiones", "ir_ya"));

						final View body = v.findViewById(R.id.inc_arbol_ofertas_ll_contenido),
								   botones = v.findViewById(R.id.inc_arbol_ofertas_ll_botones);
						// Children and buttons start hidden. They appear only after the body has
						// finished scaling in.
						for(int i=0, total=((LinearLayout)body).getChildCount(); i<total; i++)
							((LinearLayout)body).getChildAt(i).setVisibility(View.INVISIBLE);
						botones.setVisibility(View.GONE);

						ObjectAnimator scaleY = ObjectAnimator.ofFloat(body, "scaleY", 0, 1);
						scaleY.setDuration(500);
						scaleY.setInterpolator(new AccelerateInterpolator());
						scaleY.addListener(new AnimListener() {
							@Override
							public void onAnimationEnd(Animator animation) {
								//Mostrar botones
								botones.setVisibility(View.VISIBLE);
								// The buttons were GONE and have no size until the next layout
								// pass. Posting lets the slide run after they are measured,
								// starting two of their own heights below and moving up in 100 ms.
								botones.post(new Runnable() {
									@Override
									public void run() {
										TranslateAnimation ta = new TranslateAnimation(
												Animation.RELATIVE_TO_SELF, 0,
												Animation.RELATIVE_TO_SELF, 0,
												Animation.RELATIVE_TO_SELF, 2,
												Animation.RELATIVE_TO_SELF, 0);
										ta.setDuration(100);
										ta.setInterpolator(new LinearInterpolator());
										botones.startAnimation(ta);
									}
								});

								//Mostrar contenido
								for(int i=0, total=((LinearLayout)body).getChildCount(); i<total; i++){
									final View item = ((LinearLayout)body).getChildAt(i);
									ObjectAnimator alpha = ObjectAnimator.ofFloat(item, "alpha", 0, 1);
									alpha.setDuration(300);
									// Staggered fade: child 0 starts at 0 ms, child 2 at 200 ms,
									// each lasting 300 ms.
									alpha.setStartDelay(i*100);
									alpha.addListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation){
											// Visibility is set when the delayed fade starts.
											// Until then the child stays INVISIBLE instead of
											// showing at full alpha.
											item.setVisibility(View.VISIBLE);
										}
										public void onAnimationRepeat(Animator animation) {}
										public void onAnimationEnd(Animator animation) {}
										public void onAnimationCancel(Animator animation) {}
									});
									alpha.start();
								}
							}
						});
						// Pivot at the top edge, so the body grows downward from 0 to full height
						// over 500 ms.
						ViewHelper.setPivotY(body, 0);
						scaleY.start();

						miInterfaz.setLayer(v);
					}
				}
			});

			// The previous countdown is stopped first. Two live tasks would each decrement the
			// same value, so it would drop two seconds per second.
			if(tPromocion != null)
				tPromocion.cancel();

			// A cancelled Timer cannot schedule again, so a new one is needed.
			tPromocion = new Timer();

			getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.VISIBLE);

			// First tick runs at once, then every 1000 ms. With countdown 3 the text shows 3, 2,
			// 1, and the fourth tick reads 0 and hides the promo, about 3 seconds after start.
			tPromocion.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The task runs on the Timer thread and can outlive the view. Without a view
					// the tick does nothing, and the countdown is not decremented.
					if(getView() != null){
						final int countdown = Data.getInstance(Promo.getInstance().getPromo()).getInt("countdown").toInt();
						final TextView tvCountdown = (TextView)getView().findViewById(R.id.home_tv_promocion_countdown);
						if(countdown <= 0){
							if(tvCountdown != null){
								// Views may only be changed on the UI thread, so the hide is
								// posted to the text view.
								tvCountdown.post(new Runnable() {
									public void run() {
										if(tvCountdown != null){
											vPromo.setVisibility(View.GONE);
											tvCountdown.setVisibility(View.GONE);
										}
									}
								});
							}
							// This stops only this TimerTask. The Timer object stays in tPromocion
							// until the next call replaces it.
							cancel();
						}else{
							if(tvCountdown != null){
								tvCountdown.post(new Runnable() {
									public void run() {
										if(tvCountdown != null)
											tvCountdown.setText(Functions.getFormattedTextFromSecs(countdown));
									}
								});
							}
							// The countdown lives in the shared promo JSON and is decremented
							// there once per tick, so whoever reads the promo later sees the
							// seconds left, not the original value. The write happens on the Timer
							// thread, and a failed put is ignored, which leaves the value
							// unchanged for the next tick.
							try {Promo.getInstance().getPromo().put("countdown", countdown-1);} catch (JSONException e) {}
						}
					}
				}
			}, 0, 1000);
		}
	}
	
	@Override
	public void onPause() {
		Functions.myLog("cicloVidaHome", "onPause");
		super.onPause();
	}
}
