/*
 * Plays back a challenge match result as a timed replay, then switches to a summary panel. The
 * constructor keeps the match JSON and, by comparing the local team id with the user id, decides
 * whether the user is the home side; that flag later picks the labels and the green or red
 * colours. onActivityCreated fills the static texts, images and summary, and gives the CronoView
 * one runnable per goal keyed by its minute. It registers runPartidoTerminado for the match end
 * and resumes the crono after a 1500 ms intro layer. Each goal runnable adds a scorer row and
 * fires the goal image, goal text and scoreboard flip. Both the crono's end and the skip button
 * lead to runPartidoTerminado, which reveals the final panel.
 */
package com.fennenex.core;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.animations.Flip3dAnimation;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.data.Cdn;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Misiones;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.particles.ConfetiParticleView;
import com.fennenex.tools.Functions;
import com.fennenex.view.CronoView;
import com.gameanalytics.android.GameAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetosResultado extends CommonFragment{
	/**
	 * Match response read through the paths datos.local, datos.visitante, datos.goles and
	 * datos.recompensa; every data method here depends on it being set.
	 */
	private JSONObject rdRetos;
	private CronoView crono = null;
	private ScrollView svi = null;
	private LinearLayout llsvi = null;
	private ScrollView svd = null;
	private LinearLayout llsvd = null;
	/**
	 * Live score, raised only as each goal runnable fires, so it trails the final totals during
	 * the replay and serves as the index into the digit arrays.
	 */
	private int golesCasa = 0, golesFuera = 0;
	/**
	 * Cleared at match end so a goal slide that finishes afterwards does not start the goal text
	 * fade-out again.
	 */
	private boolean animarTextoGol = true;
	/**
	 * Final totals, counted all at once in addGoles before any goal plays; they decide the
	 * verdict, the confetti and the score set by the skip button.
	 */
	private int golesMarcadosEnCasa = 0, golesMarcadosFuera = 0;
	/**
	 * True when the user's id matches the local team's id, meaning the user's team sits in the
	 * left column.
	 */
	private boolean casa = true;
	
	/**
	 * Each array maps a score from 0 to 9 to its drawable, with index 0 being the white zero in
	 * both coloured arrays.
	 */
	private static final int[] greennums = { R.drawable.white_0, R.drawable.green_1, R.drawable.green_2, R.drawable.green_3, R.drawable.green_4, R.drawable.green_5, R.drawable.green_6, R.drawable.green_7, R.drawable.green_8, R.drawable.green_9 };
	private static final int[] rednums = { R.drawable.white_0, R.drawable.red_1, R.drawable.red_2, R.drawable.red_3, R.drawable.red_4, R.drawable.red_5, R.drawable.red_6, R.drawable.red_7, R.drawable.red_8, R.drawable.red_9 };
	private static final int VERDE = Color.parseColor("#33cc66");
	private static final int ROJO = Color.parseColor("#cc3333");
	/**
	 * Neutral digits, shown once the coloured flash after a goal ends and when the replay is
	 * skipped.
	 */
	private final int[] whitenums = { R.drawable.white_0, R.drawable.white_1, R.drawable.white_2, R.drawable.white_3, R.drawable.white_4, R.drawable.white_5, R.drawable.white_6, R.drawable.white_7, R.drawable.white_8, R.drawable.white_9 };

	public RetosResultado(){
		super();
	}
	
	public RetosResultado(JSONObject rd){
		super();
		rdRetos = rd;
		// loadSubirNivel reads the level-up from receivedData
		receivedData = rd;
		// Picks the user's side once, so every later choice of label and colour can branch on casa
		// instead of reading the ids again.
		casa = (Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("local").getInt("id").toInt() == Usuario.getInstance().getUserId());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.retos_resultado, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Menu and back stay off during the replay; runPartidoTerminado and onStop turn them back
		// on.
		miInterfaz.setMenuActive(false);
		miInterfaz.setBackEnabled(false);
		miInterfaz.removeAllViews();
		
		loadTextos();
		loadResources();
		setListeners();
		
		getView().findViewById(R.id.retos_resultado_iv_saltar).setOnClickListener(oclCancelAnimation);
		
		svi = (ScrollView)getView().findViewById(R.id.retos_resultado_sv_eq1);
		llsvi = (LinearLayout)getView().findViewById(R.id.retos_resultado_ll_eq1);
		svd = (ScrollView)getView().findViewById(R.id.retos_resultado_sv_eq2);
		llsvd = (LinearLayout)getView().findViewById(R.id.retos_resultado_ll_eq2);
		crono = (CronoView)getView().findViewById(R.id.retos_resultado_cronoview);
		
		// Must run before loadData, because loadData's win, loss or draw check reads the totals
		// that addGoles counts; in the reverse order both totals would be 0 and every match would
		// show as a draw.
		addGoles();
		loadData();
		// The match-end callback is the same runnable the skip button calls directly.
		crono.setOnceMatchEnd(runPartidoTerminado);
		
		View intro = Layer.inflar(getActivity(), R.layout.inc_retos_empieza_partido, null, false);
		if (intro != null){
			// Gives the layer the layout's resource id so that the delayed runnable can remove
			// this same layer by id.
			intro.setId(R.layout.inc_retos_empieza_partido);
			TextView tv = (TextView)intro.findViewById(R.id.inc_retos_empieza_partido_tv);
			tv.setText(Lang.get("retos", "empieza_el_partido"));
			miInterfaz.setLayer(intro);
			
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run(){
					miInterfaz.removeLayerById(R.layout.inc_retos_empieza_partido);
					// The null check covers the delayed runnable firing after onDestroyView has
					// already cleared crono.
					if (crono != null)
						crono.resume();
					
				}
			}, 1500);
		}
		
	}
	
	/**
	 * The left column always holds the local team, so its details label reads as the user's when
	 * casa is true and as the rival's otherwise, and the right column gets the reverse.
	 */
	private void loadTextos(){
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "retos"));
		((TextView)getView().findViewById(R.id.retos_resultado_has_conseguido)).setText(Lang.get("levelup", "has_conseguido"));
		((TextView)getView().findViewById(R.id.retos_resultado_tv_saltar)).setText(Lang.get("comun", "saltar"));
		((TextView)getView().findViewById(R.id.retos_resultado_2_tv_detalles_eq1)).setText(Lang.get("retos", casa ? "detalles_usuario" : "detalles_rival"));
		((TextView)getView().findViewById(R.id.retos_resultado_2_tv_detalles_eq2)).setText(Lang.get("retos", !casa ? "detalles_usuario" : "detalles_rival"));
		((TextView)getView().findViewById(R.id.retos_resultado_2_tv_continuar)).setText(Lang.get("comun", "continuar"));
		((TextView)getView().findViewById(R.id.retos_resultado_tv_goles_titulo)).setText(Lang.get("retos", "detalles_partido"));
	}
	
	@Override
	public void onStop(){
		// Undoes the replay's menu and back lock if the fragment stops before the match ends, and
		// closes the timed Flurry event opened in onStart.
		miInterfaz.setMenuActive(true);
		miInterfaz.setBackEnabled(true);
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
	
	private void loadResources(){
		// The background and both details buttons use the app's own CDN and team id, while each
		// shield uses a Cdn built from that team's two CDN strings and its id_equipo.
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.android.personalizada.matchresult_background_"+Config.id_equipo+".jpg"), (ImageView)getView().findViewById(R.id.retos_resultado_iv_background), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
		
		Cdn cdnEq1 = new Cdn(Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("local").getString("cdn_equipo").toString(), Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("local").getString("cdn_equipo_personalizadas").toString());
		ImageDownloader.setImageCache(cdnEq1.getUrl("mobile.shield_"+Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("local").getInt("id_equipo").toInt()+".png"), (ImageView)getView().findViewById(R.id.retos_resultado_iv_eq_1), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
		
		Cdn cdnEq2 = new Cdn(Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("visitante").getString("cdn_equipo").toString(), Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("visitante").getString("cdn_equipo_personalizadas").toString());
		ImageDownloader.setImageCache(cdnEq2.getUrl("mobile.shield_" +Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("visitante").getInt("id_equipo").toInt()+ ".png"), (ImageView)getView().findViewById(R.id.retos_resultado_iv_eq_2), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
		
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.button_details_"+Config.id_equipo+".png"), (ImageView)getView().findViewById(R.id.retos_resultado_2_iv_detalles_eq1), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageOptions());
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.button_details_"+Config.id_equipo+".png"), (ImageView)getView().findViewById(R.id.retos_resultado_2_iv_detalles_eq2), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageOptions());
	}
	
	private void addGoles(){
		// Resets the crono before scheduling, and zeroes the live score so the first goal per side
		// shows as 1.
		crono.resetCrono();
		
		golesCasa = 0;
		golesFuera = 0;
		
		JSONArray goles = Data.getInstance(rdRetos).getJSONObject("datos").getJSONArray("goles").toJSONArray();
		for (int i = 0; i < goles.length(); i++){
			JSONObject gol = Data.getInstance(goles).getJSONObject(i).toJSONObject();
			final boolean local = Data.getInstance(gol).getString("equipo").toString().equals("local");
			final int minuto = Data.getInstance(gol).getInt("minuto").toInt();
			final String id_jugador = Data.getInstance(gol).getString("id_futbolista").toString();
			final JSONObject plantilla;
			if (local)
				plantilla = Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("local").getJSONObject("plantilla").toJSONObject();
			else
				plantilla = Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("visitante").getJSONObject("plantilla").toJSONObject();
			
			// The totals grow now, at scheduling time, while golesCasa and golesFuera grow only
			// when the runnable runs at its minute.
			if (local)
				golesMarcadosEnCasa++;
			else
				golesMarcadosFuera++;
			
			Runnable rGol = new Runnable(){
				@Override
				public void run(){
					// The live score is raised before the row's animation starts, so the
					// scoreboard flip in onAnimationStart reads the new count.
					if (local) golesCasa++;
					else golesFuera++;
					
					View gol = Layer.inflar(getActivity(), (local ? R.layout.reto_gol_marcado : R.layout.reto_gol_marcado_d), null, false);
					if (gol != null){
						TextView tvGol = (TextView)gol.findViewById(R.id.reto_gol_marcado_tv_nombre);
						// The row reads minute and scorer name, e.g. "23' " plus the name found by
						// id_futbolista in the scoring side's plantilla.
						tvGol.setText(minuto+"' "+Data.getInstance(plantilla).getJSONObject(id_jugador).getString("nombre").toString());
						
						gol.startAnimation(getPlayerGoalAnimation(local));
						
						// Local goals go to the left column and visiting goals to the right.
						if (local) llsvi.addView(gol);
						else llsvd.addView(gol);
					}
				}
			};
			// Hands the runnable to the crono under the goal's minute; several goals may share one
			// minute.
			crono.addGolMarcado(minuto, rGol);
		}
	}
	
	/**
	 * Builds the 1500 ms decelerating entry for one scorer row; its start and end callbacks drive
	 * the rest of the goal effect, so each goal plays its effects through this animation. A left
	 * row loads slide_in_left and a right row loads slide_out_left.
	 */
	private Animation getPlayerGoalAnimation(final boolean izquierda){
		Animation a = AnimationUtils.loadAnimation(getActivity(), (izquierda ? R.anim.slide_in_left : R.anim.slide_out_left));
		a.setDuration(1500);
		a.setInterpolator(new DecelerateInterpolator());
		a.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation){
				// Scrolls the row's column to the bottom so the new row is in view as it slides
				// in.
				if (izquierda && svi != null) {
					svi.fullScroll(ScrollView.FOCUS_DOWN);
				}
				if (!izquierda && svd != null){
					svd.fullScroll(ScrollView.FOCUS_DOWN);
				}
				if (getView().findViewById(R.id.retos_resultado_iv_goal) != null){
					// Posting defers the goal image's scale-and-fade entry to the view's message
					// queue, where it starts and the image becomes visible.
					getView().findViewById(R.id.retos_resultado_iv_goal).post(new Runnable(){
						@Override
						public void run(){
							getView().findViewById(R.id.retos_resultado_iv_goal).startAnimation(getGoalScoreAnimation(true));
							getView().findViewById(R.id.retos_resultado_iv_goal).setVisibility(View.VISIBLE);
						}
					});
				}
				if (getView().findViewById(R.id.retos_resultado_tv_gol) != null){
					((TextView)getView().findViewById(R.id.retos_resultado_tv_gol)).setText(Lang.get("retos", (izquierda ? (casa ? "gol_usuario" : "gol_rival" ) : (casa ? "gol_rival" : "gol_usuario")) ));
					((TextView)getView().findViewById(R.id.retos_resultado_tv_gol)).setTextColor(izquierda ? (casa ? VERDE : ROJO) : (casa ? ROJO : VERDE));
					getView().findViewById(R.id.retos_resultado_tv_gol).startAnimation(getGoalTextAnimation(true));
				}
				
				// Starts the scoreboard flip for the same side, using the live score just raised.
				startMarcadorAnim(izquierda);
			}
			@Override
			public void onAnimationRepeat(Animation animation){}
			@Override
			public void onAnimationEnd(Animation animation){
				// Scrolls again at the end, because the row has its full height by now.
				if (izquierda && svi != null) {
					svi.fullScroll(ScrollView.FOCUS_DOWN);
				}
				if (!izquierda && svd != null){
					svd.fullScroll(ScrollView.FOCUS_DOWN);
				}
				if (getView().findViewById(R.id.retos_resultado_iv_goal) != null){
					// This fade-out carries the listener that resumes the crono when it ends.
					getView().findViewById(R.id.retos_resultado_iv_goal).setAnimation(getGoalScoreAnimation(false));
					getView().findViewById(R.id.retos_resultado_iv_goal).setVisibility(View.GONE);
				}
				// Skipped after match end, when animarTextoGol is false, so the text stays hidden.
				if (animarTextoGol && getView().findViewById(R.id.retos_resultado_tv_gol) != null){
					getView().findViewById(R.id.retos_resultado_tv_gol).startAnimation(getGoalTextAnimation(false));
				}
			}
		});
		return a;
	}
	
	private void startMarcadorAnim(final boolean izquierda){
		// Left side uses the first team's digit view, right side the second's.
		final ImageView iv = (ImageView)getView().findViewById(izquierda ? R.id.retos_resultado_iv_marcador_eq1: R.id.retos_resultado_iv_marcador_eq2);
		// Posting waits for layout so getWidth and getHeight are real and the pivot is the centre,
		// e.g. an 80 by 60 view turns about (40, 30).
		iv.post(new Runnable(){
			@Override
			public void run(){
				final float x = iv.getWidth() / 2f;
				final float y = iv.getHeight() / 2f;
				// First half turns the digit from 0 to 90 degrees, where it is edge-on, so the
				// image can change without a visible jump.
				Flip3dAnimation a = new Flip3dAnimation(0, 90, x, y);
				a.setDuration(350);
				a.setInterpolator(new LinearInterpolator());
				a.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation){}
					@Override
					public void onAnimationRepeat(Animation animation){}
					@Override
					public void onAnimationEnd(Animation animation){
						// Edge-on, the digit switches to the coloured version of the new score
						// before turning back.
						iv.setImageResource(getMarcadorImgColor(izquierda));
						
						Flip3dAnimation a = new Flip3dAnimation(90, 0, x, y);
						a.setDuration(350);
						a.setInterpolator(new LinearInterpolator());
						// Fill after keeps the digit at 0 degrees once the second half ends.
						a.setFillAfter(true);
						a.setAnimationListener(new Animation.AnimationListener(){
							@Override
							public void onAnimationStart(Animation animation){}
							@Override
							public void onAnimationRepeat(Animation animation){}
							@Override
							public void onAnimationEnd(Animation animation){
								// The coloured digit stays for 750 ms and then gives way to the
								// white one, so one flip takes about 1450 ms in total.
								new Handler().postDelayed(new Runnable(){
									@Override
									public void run(){
										iv.setImageResource(getMarcadorImg(izquierda));
									}
								}, 750);
							}
						});
						iv.startAnimation(a);
					}
				});
				iv.startAnimation(a);
			}
		});
	}
	
	private int getMarcadorImgColor(boolean izquierda){
		// Digits on the user's side are green and the rival's red: with casa false and the left
		// side scoring its first goal, this returns rednums[1].
		return casa ? (izquierda ? greennums[golesCasa] : rednums[golesFuera]) : (izquierda ? rednums[golesCasa] : greennums[golesFuera]);
	}
	
	private int getMarcadorImg(boolean izquierda){
		// Reads the live score at call time, so a late call after a skip shows the final totals.
		return whitenums[(izquierda ? golesCasa : golesFuera)];
	}
	
	/**
	 * Builds the goal image's entry or exit over 500 ms; entry is a scale from 0 to 1 about the
	 * centre plus the fade, and exit is the fade alone.
	 */
	private Animation getGoalScoreAnimation(final boolean in){
		// False keeps each child's own interpolator rather than sharing the set's.
		final AnimationSet a = new AnimationSet(false);
		Animation aIn = AnimationUtils.loadAnimation(getActivity(), (in ? R.anim.fade_in : R.anim.fade_out));
		aIn.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation){}
			@Override
			public void onAnimationRepeat(Animation animation){}
			@Override
			public void onAnimationEnd(Animation animation){
				// Only the exit's end resumes the crono, so the replay clock restarts after each
				// goal image has faded.
				if (!in && crono != null)
					crono.resume();
			}
		});
		aIn.setDuration(500);
		if (in){
			aIn.setInterpolator(new AccelerateInterpolator());

			ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			sa.setDuration(aIn.getDuration());
			sa.setInterpolator(new AccelerateInterpolator());
			a.addAnimation(sa);
		}
		a.addAnimation(aIn);
		return a;
	}
	
	/**
	 * Same shape as getGoalScoreAnimation, but for the goal text: its start makes the text visible
	 * and an exit's end hides it, and it does not touch the crono.
	 */
	private Animation getGoalTextAnimation(final boolean in){
		final AnimationSet a = new AnimationSet(false);
		Animation aIn = AnimationUtils.loadAnimation(getActivity(), (in ? R.anim.fade_in : R.anim.fade_out));
		aIn.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation){
				if (getView().findViewById(R.id.retos_resultado_tv_gol) != null)
					getView().findViewById(R.id.retos_resultado_tv_gol).setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation){}
			@Override
			public void onAnimationEnd(Animation animation){
				if (!in && getView().findViewById(R.id.retos_resultado_tv_gol) != null)
					getView().findViewById(R.id.retos_resultado_tv_gol).setVisibility(View.GONE);
			}
		});
		aIn.setDuration(500);
		if (in){
			aIn.setInterpolator(new AccelerateInterpolator());
	
			ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			sa.setDuration(aIn.getDuration());
			sa.setInterpolator(new AccelerateInterpolator());
			a.addAnimation(sa);
		}
		a.addAnimation(aIn);
		return a;
	}
	
	/**
	 * Ends the replay for both the crono's match end and the skip button. It unlocks navigation,
	 * refreshes the header, runs the level-up and mission checks, hides the replay and skip areas
	 * and fades in the final panel. Confetti and the interstitial appear only when the user won.
	 */
	private Runnable runPartidoTerminado = new Runnable(){
		public void run(){
			miInterfaz.setMenuActive(true);
			miInterfaz.setBackEnabled(true);
			actualizarCabecera(true);
			loadSubirNivel();
			Misiones.getInstance().launchRecogerLastMision(miInterfaz, iMisiones, getActivity());
			getView().findViewById(R.id.retos_resultado_rl).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
			getView().findViewById(R.id.retos_resultado_rl).setVisibility(View.GONE);
			
			getView().findViewById(R.id.retos_resultado_iv_goals).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.retos_resultado_2_tv_continuar).setVisibility(View.VISIBLE);
			
			// Blocks goal text fade-outs still pending from goal slides, whose start would
			// otherwise make the text visible again.
			animarTextoGol = false;
			getView().findViewById(R.id.retos_resultado_tv_gol).setVisibility(View.GONE);
			
			getView().findViewById(R.id.retos_resultado_rl_saltar).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
			getView().findViewById(R.id.retos_resultado_rl_saltar).setVisibility(View.GONE);
			
			getView().findViewById(R.id.retos_resultado_2_ll).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.retos_resultado_2_ll).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			getView().findViewById(R.id.retos_resultado_2_ll_detalles).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.retos_resultado_2_ll_detalles).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			ConfetiParticleView confeti = (ConfetiParticleView)getView().findViewById(R.id.retos_resultado_confeti);
			// A win is a higher score on the user's side: with casa false and a 1 to 2 result,
			// golesMarcadosEnCasa < golesMarcadosFuera holds, so confetti starts.
			if (confeti != null && ((casa && (golesMarcadosEnCasa > golesMarcadosFuera)) || (!casa && (golesMarcadosEnCasa < golesMarcadosFuera))))
				confeti.initParticleSystem();
			// The interstitial also needs Chartboost enabled in Config and the user flagged as a
			// non-paying Chartboost user.
			if (((casa && (golesMarcadosEnCasa > golesMarcadosFuera)) || (!casa && (golesMarcadosEnCasa < golesMarcadosFuera))) && Config.config_chartboost_abierto && Usuario.getInstance().isChartboostNoPagador())
				miInterfaz.getChartboost().showInterstitial("Ganar partido");
		}
	};
	
	/**
	 * Fills the summary shown after the replay: team names, formatted attack and defence values,
	 * the verdict from the final totals, the reward figures and a full list of goals.
	 */
	private void loadData(){
		JSONObject datos = Data.getInstance(rdRetos).getJSONObject("datos").toJSONObject();

		((TextView)getView().findViewById(R.id.retos_resultado_tv_nombre_local)).setText(Data.getInstance(datos).getJSONObject("local").getString("nombre").toString());
		((TextView)getView().findViewById(R.id.retos_resultado_tv_nombre_visitante)).setText(Data.getInstance(datos).getJSONObject("visitante").getString("nombre").toString());
		
		((TextView)getView().findViewById(R.id.retos_resultado_tv_ataque_local)).setText(Functions.formatearNumero(Data.getInstance(datos).getJSONObject("local").getInt("ataque").toInt()));
		((TextView)getView().findViewById(R.id.retos_resultado_tv_defensa_local)).setText(Functions.formatearNumero(Data.getInstance(datos).getJSONObject("local").getInt("defensa").toInt()));
		((TextView)getView().findViewById(R.id.retos_resultado_tv_ataque_visitante)).setText(Functions.formatearNumero(Data.getInstance(datos).getJSONObject("visitante").getInt("ataque").toInt()));
		((TextView)getView().findViewById(R.id.retos_resultado_tv_defensa_visitante)).setText(Functions.formatearNumero(Data.getInstance(datos).getJSONObject("visitante").getInt("defensa").toInt()));
		
		// Same win test as at match end; the second branch is its mirror for a loss, and a tie
		// falls through to draw, which logs no analytics event.
		if ((casa && (golesMarcadosEnCasa > golesMarcadosFuera)) || (!casa && (golesMarcadosEnCasa < golesMarcadosFuera))){
			((ImageView)getView().findViewById(R.id.retos_resultado_iv_vep)).setImageResource(R.drawable.victory);
			((TextView)getView().findViewById(R.id.retos_resultado_tv_vep)).setText(Lang.get("comun", "victoria"));
			
			if (Config.config_game_analytics_abierto)
				GameAnalytics.newDesignEvent("Retos:Victoria",0);
		}else if ((casa && (golesMarcadosEnCasa < golesMarcadosFuera)) || (!casa && (golesMarcadosEnCasa > golesMarcadosFuera))){
			((ImageView)getView().findViewById(R.id.retos_resultado_iv_vep)).setImageResource(R.drawable.defeat);
			((TextView)getView().findViewById(R.id.retos_resultado_tv_vep)).setText(Lang.get("comun", "derrota"));
			
			if (Config.config_game_analytics_abierto)
				GameAnalytics.newDesignEvent("Retos:Derrota",0);
		}else{
			((ImageView)getView().findViewById(R.id.retos_resultado_iv_vep)).setImageResource(R.drawable.draw);
			((TextView)getView().findViewById(R.id.retos_resultado_tv_vep)).setText(Lang.get("comun", "empate"));
		}
		// Sin recompensa se ocultan presupuesto y experiencia
		if ( Data.getInstance(datos).getJSONObject("recompensa").toJSONObject() == null || Data.getInstance(datos).getJSONObject("recompensa").toJSONObject().length() == 0 ){
			getView().findViewById(R.id.retos_resultado_ll_budget).setVisibility(View.GONE);
			getView().findViewById(R.id.retos_resultado_ll_exp).setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the heading's space in the layout.
			getView().findViewById(R.id.retos_resultado_has_conseguido).setVisibility(View.INVISIBLE);
		}else{
			((TextView)getView().findViewById(R.id.retos_resultado_tv_presupuesto)).setText(Functions.formatearNumero(Data.getInstance(datos).getJSONObject("recompensa").getInt("presupuesto").toInt()));
			((TextView)getView().findViewById(R.id.retos_resultado_tv_exp)).setText(Functions.formatearNumero(Data.getInstance(datos).getJSONObject("recompensa").getInt("experiencia").toInt()));
			// A negative budget shows in red; zero hides only the budget text, whereas zero
			// experience hides the whole experience row.
			if (Data.getInstance(datos).getJSONObject("recompensa").getInt("presupuesto").toInt() < 0){
				((TextView)getView().findViewById(R.id.retos_resultado_tv_presupuesto)).setTextColor(ROJO);
			}
			if (Data.getInstance(datos).getJSONObject("recompensa").getInt("presupuesto").toInt() == 0){
				getView().findViewById(R.id.retos_resultado_tv_presupuesto).setVisibility(View.GONE);
			}
			if (Data.getInstance(datos).getJSONObject("recompensa").getInt("experiencia").toInt() == 0){
				getView().findViewById(R.id.retos_resultado_ll_exp).setVisibility(View.GONE);
			}
		}
		
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.retos_resultado_ll_goles_scroll);
		// Clearing the list first keeps the goals from being duplicated if this method runs again.
		ll.removeAllViews();
		JSONArray goles = Data.getInstance(rdRetos).getJSONObject("datos").getJSONArray("goles").toJSONArray();
		for (int i = 0; i < goles.length(); i++){
			JSONObject gol = Data.getInstance(goles).getJSONObject(i).toJSONObject();
			boolean local = Data.getInstance(gol).getString("equipo").toString().equals("local");
			int minuto = Data.getInstance(gol).getInt("minuto").toInt();
			String id_jugador = Data.getInstance(gol).getString("id_futbolista").toString();
			JSONObject plantilla;
			if (local)
				plantilla = Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("local").getJSONObject("plantilla").toJSONObject();
			else
				plantilla = Data.getInstance(rdRetos).getJSONObject("datos").getJSONObject("visitante").getJSONObject("plantilla").toJSONObject();
		
			// Each row holds both a left and a right half, and the scoring side picks which half
			// is shown.
			View golMarcado = Layer.inflar(getActivity(), R.layout.item_detalles_partido_gol, null, false);
			if (golMarcado != null){
				if (local){
					golMarcado.findViewById(R.id.detalles_partido_gol_izquierda).setVisibility(View.VISIBLE);
					golMarcado.findViewById(R.id.detalles_partido_gol_derecha).setVisibility(View.GONE);
					
					TextView tvMinuto = (TextView)golMarcado.findViewById(R.id.detalles_partido_gol_tv_minuto_izq);
					tvMinuto.setText(minuto+"'");
					TextView tvNombre = (TextView)golMarcado.findViewById(R.id.detalles_partido_gol_tv_nombre_izq);
					tvNombre.setText(Data.getInstance(plantilla).getJSONObject(id_jugador).getString("nombre").toString());
				}else{
					golMarcado.findViewById(R.id.detalles_partido_gol_izquierda).setVisibility(View.GONE);
					golMarcado.findViewById(R.id.detalles_partido_gol_derecha).setVisibility(View.VISIBLE);
					
					TextView tvMinuto = (TextView)golMarcado.findViewById(R.id.detalles_partido_gol_tv_minuto_der);
					tvMinuto.setText(minuto+"'");
					TextView tvNombre = (TextView)golMarcado.findViewById(R.id.detalles_partido_gol_tv_nombre_der);
					tvNombre.setText(Data.getInstance(plantilla).getJSONObject(id_jugador).getString("nombre").toString());
				}
				
				ll.addView(golMarcado);
			}
		}
	}
	
	/**
	 * Skipping stops the crono, dropping its goals and match-end callback so that a later resume
	 * (the intro delay or a goal's fade-out) replays nothing, and jumps the live score to the
	 * final totals. It sets the white digits directly instead of flipping them, then finishes the
	 * match right away.
	 */
	private View.OnClickListener oclCancelAnimation = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			crono.resetCrono();
			ImageView iveq1 = (ImageView)getView().findViewById(R.id.retos_resultado_iv_marcador_eq1);
			ImageView iveq2 = (ImageView)getView().findViewById(R.id.retos_resultado_iv_marcador_eq2);
			
			// Moving the live score to the totals makes any flip still pending finish on the final
			// digits instead of an old score.
			golesCasa = golesMarcadosEnCasa;
			golesFuera = golesMarcadosFuera;
			iveq1.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			iveq2.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			iveq1.setVisibility(View.VISIBLE);
			iveq2.setVisibility(View.VISIBLE);
			iveq1.setImageResource(whitenums[golesMarcadosEnCasa]);
			iveq2.setImageResource(whitenums[golesMarcadosFuera]);
			runPartidoTerminado.run();
		}
	};
	
	/**
	 * Sets the click actions: each details button opens RetosDetalles for its side, the goals
	 * button and the close icon both toggle the same goals panel, and continuar finishes the
	 * fragment.
	 */
	private void setListeners(){
		getView().findViewById(R.id.retos_resultado_2_iv_detalles_eq1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				miInterfaz.cambiarDeFragment(new RetosDetalles(true, rdRetos));
			}
		});
		getView().findViewById(R.id.retos_resultado_2_iv_detalles_eq2).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				miInterfaz.cambiarDeFragment(new RetosDetalles(false, rdRetos));
			}
		});
		getView().findViewById(R.id.retos_resultado_iv_goals).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (getView().findViewById(R.id.retos_resultado_rl_goles_raiz).getVisibility() == View.VISIBLE)
					getView().findViewById(R.id.retos_resultado_rl_goles_raiz).setVisibility(View.GONE);
				else
					getView().findViewById(R.id.retos_resultado_rl_goles_raiz).setVisibility(View.VISIBLE);
			}
		});
		getView().findViewById(R.id.iv_close_detalles_partido).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (getView().findViewById(R.id.retos_resultado_rl_goles_raiz).getVisibility() == View.VISIBLE)
					getView().findViewById(R.id.retos_resultado_rl_goles_raiz).setVisibility(View.GONE);
				else
					getView().findViewById(R.id.retos_resultado_rl_goles_raiz).setVisibility(View.VISIBLE);
			}
		});
		getView().findViewById(R.id.retos_resultado_2_tv_continuar).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				miInterfaz.finishFragment();
			}
		});
	}
	
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.onPageView();
		// The true flag makes this a timed event, which onStop ends under the same name.
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onDestroyView(){
		// Resetting the crono first stops any goal or end callbacks queued on it before the views
		// are released.
		if (crono != null) crono.resetCrono();
		
		LiberarMemoria.unbindDrawablesSingle(crono);
		LiberarMemoria.unbindDrawablesSingle(svi);
		LiberarMemoria.unbindDrawablesSingle(llsvi);
		LiberarMemoria.unbindDrawablesSingle(svd);
		LiberarMemoria.unbindDrawablesSingle(llsvd);
		
		// Cleared fields are why the callbacks here check crono, svi and svd for null before use.
		crono = null;
		svi = null;
		llsvi = null;
		svd = null;
		llsvd = null;
		
		idr.updateTorneos(0);
		
		super.onDestroyView();
	}
}
