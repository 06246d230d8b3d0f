/*
 * Shows the user's league screen and swaps its content by the state held in the Ligas singleton.
 * loadDatos is the single dispatcher: a not-started league gets a countdown page, a league being
 * processed gets a progress page that polls the server, a running league gets navigation buttons
 * plus a match banner, and the vacancies state gets a vacancies page. All countdowns share one
 * Timer field, which is cancelled before each new one and in onDestroyView. A Handler carries the
 * delayed polling. last_progress and last_completed keep the previous progress values, so each
 * refresh animates from where the last one stopped.
 */
package com.fennenex.core;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.animations.Flip3dAnimation;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Liga extends CommonFragment {
   /**
    * The one countdown Timer shared by the not-started, vacancies and normal-banner screens; each
    * screen cancels the previous timer before creating its own, so at most one countdown ticks at
    * a time.
    */
   private Timer timer;
   /**
    * Progress bar width in pixels reached on the previous processing refresh, used as the start of
    * the next width animation; 0 at first, so the first animation grows from an empty bar.
    */
   private int last_completed = 0;
   /**
    * Percentage shown on the previous processing refresh; the next text animation counts up from
    * it.
    */
   private int last_progress = 0;
   /**
    * Created with the fragment and used only for the delayed server poll; onDestroyView removes
    * everything still queued on it.
    */
   private Handler handler = new Handler();
   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base layout holds liga_estado_base_rl_container, whose children are replaced by each
		// state-specific layout.
		return inflater.inflate(R.layout.liga_estado_base, container, false);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// loadTextos runs first and calls getView() without a null check, so it depends on
		// onCreateView having already returned the inflated view.
		loadTextos();
		loadDatos();
	}
	
	/**
	 * Re-renders the screen for the current league state and is also the re-entry point after
	 * state changes. Estado or subestado values that match none of the branches leave the
	 * container as it was.
	 */
	public void loadDatos(){
		// Stops any countdown left from the previously shown state so it cannot keep ticking
		// against views about to be removed.
		if(timer != null) timer.cancel();
		if(this.getView() != null){
			if(Ligas.getInstance().isLigas()){
				int estado = Ligas.getInstance().getEstado();
				int subestado = Ligas.getInstance().getSubestado();
				if(Ligas.LIGA_NO_EMPEZADA == estado){ //no empezada
					loadEstadoNoEmpezada();
				}else if(Ligas.LIGA_EMPEZADA == estado){ //empezada
					if(Ligas.LIGA_SUBESTADO_PROCESANDO == subestado){ //procesando
						loadProcesando();
					}else if(Ligas.LIGA_SUBESTADO_NORMAL == subestado){ //normal
						RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.liga_estado_base_rl_container);
						
						// When Layer.inflar returns null, the old content stays and nothing is
						// reloaded.
						View v = Layer.inflar(getActivity(), R.layout.liga_estado_normal, container, false);

						if(v != null){
							container.removeAllViews();
							container.addView(v);
							
							// Runs only after the layout is attached, because loadDatosNormal
							// finds its views through getView() and not through v.
							loadDatosNormal();
						}
					}
				}else if(Ligas.LIGA_VACANTES == estado){ //vacantes
					loadVacantes();
				}
			}else{
				// With no league data there is nothing to show, so the host is asked to close this
				// fragment.
				miInterfaz.finishFragment();
			}
		}
	}

	/**
	 * Builds the processing page. It shows either a spinner or an animated percentage, animates
	 * the bar width, and schedules a poll after Config.config_ligas_velocidad_actualizacion
	 * seconds. The poll goes through updateLigaProcesando, which calls this method again while the
	 * league is still processing, so the page refreshes in a loop until the state changes.
	 */
	private void loadProcesando() {
		if(getView() != null){
			RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.liga_estado_base_rl_container);
			final View v = Layer.inflar(getActivity(), R.layout.liga_estado_normal_procesando, container, false);
			
			if(v != null){
				container.removeAllViews();
				container.addView(v);
				
				final RelativeLayout flipRoot = (RelativeLayout) getView().findViewById(R.id.liga_estado_normal_procesando_rl_fliproot);
				ImageView ivSpinner = (ImageView) flipRoot.findViewById(R.id.liga_estado_normal_procesando_iv_spinner);
				
				// A progress of 0 shows the rotating spinner instead of a number.
				if(Ligas.getInstance().getProgreso() == 0){
					//mostramos el spinner
					flipRoot.findViewById(R.id.liga_estado_normal_procesando_tv_porcentaje).setVisibility(View.GONE);
					ivSpinner.setVisibility(View.VISIBLE);
					ivSpinner.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
				}else{
					//ocultamos el spinner y damos valor al porcentaje
					flipRoot.findViewById(R.id.liga_estado_normal_procesando_tv_porcentaje).setVisibility(View.VISIBLE);
					// Clears a rotation that an earlier refresh, when progress was still 0, may
					// have left running.
					if(ivSpinner.getAnimation() != null) ivSpinner.clearAnimation();
					ivSpinner.setVisibility(View.GONE);
					final TextView tv = (TextView) flipRoot.findViewById(R.id.liga_estado_normal_procesando_tv_porcentaje);
					// Deferred with post, and getView() is checked again because the fragment may
					// already have lost its view by the time this runs.
					tv.post(new Runnable() {
						@Override
						public void run() {
							if(Liga.this.getView() != null){
								// TextEvaluator rewrites the label on every frame. For example,
								// from 20 to 60 with the default interpolator, fraction 0.5 at
								// mid-run gives 40 %.
								ValueAnimator.ofObject(new TextEvaluator(tv), last_progress, Ligas.getInstance().getProgreso())
										  .setDuration(750)
										  .start();
								
								// Stored so the next refresh starts counting from this value.
								last_progress = Ligas.getInstance().getProgreso();
							}
						}
					});
				}
				
				((TextView) flipRoot.findViewById(R.id.liga_estado_normal_procesando_tv_procesando_jornada)).setText(Ligas.getInstance().getJornadaTxt());
				
				// Posted so the bar's layout params are read after the new layout is attached; the
				// getView() check guards against the fragment being torn down meanwhile.
				flipRoot.findViewById(R.id.liga_estado_normal_procesando_iv_progress_bar).post(new Runnable() {
					@Override
					public void run() {
						if(Liga.this.getView() != null){
							ImageView iv = (ImageView) flipRoot.findViewById(R.id.liga_estado_normal_procesando_iv_progress_bar);
							float xpc = Ligas.getInstance().getProgreso();
							// At 100 % the bar reaches 221 * Config.scale pixels. For example,
							// with scale 2 and progress 50: 221 * 2 * 50 / 100 = 221 px.
							float x = 221 * Config.scale * xpc / 100;
							
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
							// The final width is applied at once, and the animator then rewrites
							// the width on every frame from last_completed up to it.
							lp.width = Math.round(x);
							iv.setLayoutParams(lp);
							
							ValueAnimator.ofObject(new WidthEvaluator(iv), last_completed, (int)x)
										  .setDuration(750)
										  .start();
							
							// The cast truncates, so a width of 110.6 is stored as 110, while the
							// Math.round above gives 111.
							last_completed = (int)x;
						}
					}
				});
				
				((TextView) flipRoot.findViewById(R.id.liga_estado_normal_procesando_tv_consejos_title)).setText(Lang.get("comun", "consejos"));
				((TextView) flipRoot.findViewById(R.id.liga_estado_normal_procesando_tv_consejos_msg)).setText(Ligas.getInstance().getConsejo());
				
				// Seconds are converted to milliseconds. onDestroyView removes this pending poll
				// if the view goes away first.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateLigaProcesando(true);
					}
				}, Config.config_ligas_velocidad_actualizacion * 1000);
			}
		}
		
	}
   
   /**
    * Requests fresh league data with op=dame_datos from liga.php through ConnectToServerAsyncTask.
    * rLiga travels in the Connect_Holder and redraws the screen when it runs; isHide is passed
    * straight to the task constructor.
    */
   private void updateLigaProcesando(boolean isHide) {
	   Runnable rLiga = new Runnable() {
		   @Override
		   public void run() {
			   // Does nothing when isErrorManager() reports true.
			   if(!isErrorManager()){
				   // If the league is still processing, only the progress page is redrawn, which
				   // schedules the next poll; any other state goes through the full loadDatos
				   // dispatch.
				   if(Ligas.LIGA_EMPEZADA == Ligas.getInstance().getEstado() && Ligas.LIGA_SUBESTADO_PROCESANDO == Ligas.getInstance().getSubestado()) loadProcesando();
				   else loadDatos();
			   }
		   }
	   };

		ConnectToServerAsyncTask ligaAT = new ConnectToServerAsyncTask(isHide);
		ligaAT.execute(new Connect_Holder("liga.php", "op=dame_datos", 2, null, rLiga));
	}

	/**
	 * Fills the running-league page: three navigation buttons, the optional premium toggle,
	 * division, group and position, then one of two banners. The flip animation calls it again to
	 * redraw after the toggle.
	 */
	private void loadDatosNormal() {
		if(getView() != null){
			// final so the click and animation callbacks below can capture it.
			final LinearLayout flipRoot = (LinearLayout) getView().findViewById(R.id.liga_estado_normal_ll_fliproot);
			
			((TextView) flipRoot.findViewById(R.id.liga_estado_normal_tv_clasificacion)).setText(Lang.get("torneos", "clasificacion"));
			flipRoot.findViewById(R.id.liga_estado_normal_iv_clasificacion).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.cambiarDeFragment(new LigaClasificacion());
				}
			});

			((TextView) flipRoot.findViewById(R.id.liga_estado_normal_tv_jornada)).setText(Lang.get("comun", "jornada"));
			flipRoot.findViewById(R.id.liga_estado_normal_iv_jornada).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.cambiarDeFragment(new LigaJornada());
				}
			});
			
			((TextView) flipRoot.findViewById(R.id.liga_estado_normal_tv_premios)).setText(Lang.get("comun", "premios"));
			flipRoot.findViewById(R.id.liga_estado_normal_iv_premios).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.cambiarDeFragment(new LigaPremios());
				}
			});
			
			// The toggle is shown only when premium is available. Its icon is button_league while
			// premium is selected and button_league_special otherwise, the same mapping the click
			// handler applies after toggling.
			if(Ligas.getInstance().isPremiumAvailable()){
				((ImageView)getView().findViewById(R.id.cabecera_02_iv_historico_retos))
					.setImageResource((Ligas.getInstance().isPremiumSelected())
							? R.drawable.button_league
							: R.drawable.button_league_special);
				
				// Each call to loadDatosNormal sets this listener again; the view keeps only the
				// latest one.
				getView().findViewById(R.id.cabecera_02_iv_historico_retos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selection is flipped before the animation, so the reload at the
						// halfway point reads the new choice.
						Ligas.getInstance().setPremium(!Ligas.getInstance().isPremiumSelected());
						
						if(Ligas.getInstance().isPremiumSelected())((ImageView)v).setImageResource(R.drawable.button_league);
						else ((ImageView)v).setImageResource(R.drawable.button_league_special);
						
						Runnable rFlip = new Runnable() {
							@Override
							public void run() {
								if(flipRoot != null){
						            // Rotates from 0 to 90 degrees about the centre of flipRoot in
						            // parent coordinates. For example, left 0 and width 400 give a
						            // pivot x of 200.
						            Flip3dAnimation fa = new Flip3dAnimation(0, 90, flipRoot.getLeft() + flipRoot.getWidth()/2, flipRoot.getTop() + flipRoot.getHeight()/2, true);
						            fa.setDuration(250);
						            fa.setInterpolator(new AccelerateInterpolator());
						            fa.setAnimationListener(new Animation.AnimationListener() {
										
										@Override
										public void onAnimationStart(Animation animation) {}
										
										@Override
										public void onAnimationRepeat(Animation animation) {}
										
										@Override
										public void onAnimationEnd(Animation animation) {
											// At 90 degrees the view is edge-on, so the content is
											// rebuilt here before the second half rotates it back
											// from -90 to 0.
											loadDatosNormal();
											
											 Flip3dAnimation fa = new Flip3dAnimation(-90, 0, flipRoot.getLeft() + flipRoot.getWidth()/2, flipRoot.getTop() + flipRoot.getHeight()/2, true);
									            fa.setDuration(250);
									            fa.setInterpolator(new DecelerateInterpolator());
									            
									            flipRoot.startAnimation(fa);
										}
									});
						            flipRoot.startAnimation(fa);
								}
							}
						};
						
						// Posted so the animation starts from the UI queue after the click
						// handling ends.
						flipRoot.post(rFlip);
					}
				});
				
				getView().findViewById(R.id.cabecera_02_iv_historico_retos).setVisibility(View.VISIBLE);
			}else{
				getView().findViewById(R.id.cabecera_02_iv_historico_retos).setVisibility(View.GONE);
			}
			
			((TextView) getView().findViewById(R.id.liga_estado_normal_tv_division_y_grupo))
				.setText(Ligas.getInstance().getUserDivision()
						+ " " + Lang.get("liga", "division")
						+ " - " + Lang.get("liga", "grupo")
						+ " " + Ligas.getInstance().getUserGroup());
			
			((TextView) getView().findViewById(R.id.liga_estado_normal_tv_posicion))
			.setText(Lang.get("comun", "posicion") + ": " + Ligas.getInstance().getUserPosition());
			
			// A finished league with no live match gets the finished banner; a live match always
			// gets the normal banner, even when the league is finished.
			if(Ligas.getInstance().isFinalizada() && !Ligas.getInstance().isDirecto()){
				loadDatosFinalizadaBanner();
			}else{
				loadDatosNormalBanner();
			}
		}
	}

	/**
	 * Shows the finished banner in place of the normal one. It uses getView() unchecked, relying
	 * on its only caller, loadDatosNormal, having checked it.
	 */
	private void loadDatosFinalizadaBanner() {
		View banner = getView().findViewById(R.id.liga_estado_normal_rl_liga_banner_normal);
		View bannerFin = getView().findViewById(R.id.liga_estado_normal_rl_liga_banner_finalizada);

		banner.setVisibility(View.GONE);
		bannerFin.setVisibility(View.VISIBLE);
		
		((TextView) bannerFin.findViewById(R.id.liga_finalizada_banner_tv_finalizada)).setText(Lang.get("liga", "finalizada"));
	}
	
	/**
	 * Interpolates integers exactly as IntEvaluator does and, as a side effect, writes "N %" into
	 * the TextView. ValueAnimator calls evaluate on every frame, so the label follows the
	 * animation.
	 */
	private class TextEvaluator extends IntEvaluator{
		private TextView tv;
		
		public TextEvaluator(TextView tv) {
			this.tv = tv;
		}
		
		@Override
		public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			
			tv.setText(num + " %");
			
			return num;
		}
	}
	
	/**
	 * Like TextEvaluator, but writes the interpolated value as the view's width; setLayoutParams
	 * triggers a new layout on each frame.
	 */
	private class WidthEvaluator extends IntEvaluator{
		private View v;
		
		public WidthEvaluator(View v) {
			this.v = v;
		}
		
		@Override
		public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = num;
			v.setLayoutParams(params);
			
			return num;
		}
	}

	/**
	 * Fills the match banner. By default it uses the current matchday fixture. During a live match
	 * it switches to the previous matchday's live fixture and links to the result screen;
	 * otherwise it runs a one-second countdown that, at zero, changes the state and reloads. Both
	 * sides are then filled the same way.
	 */
	private void loadDatosNormalBanner() {
		// These defaults describe the upcoming fixture; the live branch overwrites all of them.
		int jornada_actual = Ligas.getInstance().getJornadaActual();
		int playerIdLocal = Ligas.getInstance().getPlayerId(true);
		int playerIdEquipoLocal = Ligas.getInstance().getPlayerIdEquipo(true);
		String playerNameLocal = Ligas.getInstance().getPlayerName(true);
		int playerPosLocal = Ligas.getInstance().getPlayerPosition(true);
		int playerIdVisitante = Ligas.getInstance().getPlayerId(false);
		int playerIdEquipoVisitante = Ligas.getInstance().getPlayerIdEquipo(false);
		String playerNameVisitante = Ligas.getInstance().getPlayerName(false);
		int playerPosVisitante = Ligas.getInstance().getPlayerPosition(false);
		
		View banner = getView().findViewById(R.id.liga_estado_normal_rl_liga_banner_normal);
		View bannerFin = getView().findViewById(R.id.liga_estado_normal_rl_liga_banner_finalizada);

		banner.setVisibility(View.VISIBLE);
		bannerFin.setVisibility(View.GONE);
		
		final TextView tvTitulo = (TextView) banner.findViewById(R.id.liga_normal_banner_tv_titulo);
		LinearLayout llDirecto = (LinearLayout) banner.findViewById(R.id.liga_normal_banner_ll_directo);
		
		boolean isPremium = Ligas.getInstance().isPremiumSelected();
		
		// The banner background follows the premium selection.
		if(isPremium){
			((ImageView)banner.findViewById(R.id.liga_normal_banner_iv_back)).setImageResource(R.drawable.infoversus_special);
		}else{			
			((ImageView)banner.findViewById(R.id.liga_normal_banner_iv_back)).setImageResource(R.drawable.infoversus);
		}
			
		// Live match: the live indicator replaces the title, and tapping either the background or
		// the watch button opens the result screen.
		if(Ligas.getInstance().isDirecto()){
			llDirecto.setVisibility(View.VISIBLE);
			tvTitulo.setVisibility(View.GONE);
			
			ImageView ivBall = (ImageView) banner.findViewById(R.id.liga_normal_banner_iv_directo_ball);
			((AnimationDrawable)ivBall.getDrawable()).start();
			
			((TextView) banner.findViewById(R.id.liga_normal_banner_tv_directo)).setText(Lang.get("liga", "en_directo"));
			
			((ImageView)banner.findViewById(R.id.liga_normal_banner_iv_back)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The live match is marked as seen before its result screen opens.
					Ligas.getInstance().setDirectoVisto();
					JSONObject datos = Ligas.getInstance().getUltimoPartidoDirecto();
					RetosResultado retosResultado = new RetosResultado(datos);
					miInterfaz.cambiarDeFragment(retosResultado);
				}
			});
			
			//pedimos los datos del ultimo partido directo
			jornada_actual = Ligas.getInstance().getJornadaActual() - 1;
			// The live fixture belongs to the previous matchday, hence jornada_actual - 1 just
			// above.
			playerIdLocal = Ligas.getInstance().getPlayerIdDirecto(true);
			playerIdEquipoLocal = Ligas.getInstance().getPlayerIdEquipoDirecto(true);
			playerNameLocal = Ligas.getInstance().getPlayerNameDirecto(true);
			playerPosLocal = Ligas.getInstance().getPlayerPositionDirecto(true);
			playerIdVisitante = Ligas.getInstance().getPlayerIdDirecto(false);
			playerIdEquipoVisitante = Ligas.getInstance().getPlayerIdEquipoDirecto(false);
			playerNameVisitante = Ligas.getInstance().getPlayerNameDirecto(false);
			playerPosVisitante = Ligas.getInstance().getPlayerPositionDirecto(false);
			
			banner.findViewById(R.id.liga_normal_banner_rl_ver_directo).setVisibility(View.VISIBLE);
			((TextView)banner.findViewById(R.id.liga_normal_banner_tv_ver_directo)).setText(Lang.get("liga", "ver_partido"));
			
			// Same action as tapping the banner background.
			banner.findViewById(R.id.liga_normal_banner_iv_ver_directo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Ligas.getInstance().setDirectoVisto();
					JSONObject datos = Ligas.getInstance().getUltimoPartidoDirecto();
					RetosResultado retosResultado = new RetosResultado(datos);
					miInterfaz.cambiarDeFragment(retosResultado);
				}
			});
			
		}else{
			tvTitulo.setVisibility(View.VISIBLE);
			llDirecto.setVisibility(View.GONE);
			tvTitulo.setText("|  " + Lang.get("liga", "se_juega_en") + " " + Functions.getFormattedTextFromSecs(Ligas.getInstance().getCountdown()));
			// Cancels any countdown already running before starting a new one.
			if(timer != null) timer.cancel();
			timer = new Timer();
			// Runs at once and then every 1000 ms on the timer's own thread, so UI work goes
			// through runOnUiThread; after the fragment detaches, getActivity() is null and the
			// tick is skipped.
			timer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					final Activity act = getActivity();
					if(act != null){
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(tvTitulo != null){
									int countdown = Ligas.getInstance().getCountdown();
									
									// A negative countdown is shown as 0.
									tvTitulo.setText("|  " + Lang.get("liga", "se_juega_en") + " " + Functions.getFormattedTextFromSecs(((countdown >= 0) ? countdown : 0)));
									
									// Once the countdown reaches zero, the timer stops and the
									// state is set to processing, and loadDatos redraws for that
									// state.
									if(countdown <= 0){
										timer.cancel();
										Ligas.getInstance().setEstadoProcesando();
										loadDatos();
									}
								}
							}
						});
					}
				}
			}, 0, 1000);
			
			// The watch-match link appears only for a live match.
			banner.findViewById(R.id.liga_normal_banner_rl_ver_directo).setVisibility(View.GONE);
		}
		
		((TextView)banner.findViewById(R.id.liga_normal_banner_tv_jornada)).setText(Lang.get("comun", "jornada") + " " + jornada_actual);
		
		TextView tvNombreLocal = (TextView) banner.findViewById(R.id.liga_normal_banner_tv_nombre_local);
		
		final Bundle b = new Bundle();
		// rival is true unless this side belongs to the current user. The same Bundle is reused by
		// both the name and shield listeners.
		b.putBoolean("rival", (Usuario.getInstance().getUserId() != playerIdLocal));
		b.putInt("id_equipo", playerIdEquipoLocal);
		b.putInt("id", playerIdLocal);
		
		tvNombreLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fichaEquipo = new FichaEquipo();
				fichaEquipo.setArguments(b);
				miInterfaz.cambiarDeFragment(fichaEquipo);
			}
		});
		
		// The shield opens the same team card as the name.
		banner.findViewById(R.id.liga_normal_banner_iv_escudo_local).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fichaEquipo = new FichaEquipo();
				fichaEquipo.setArguments(b);
				miInterfaz.cambiarDeFragment(fichaEquipo);
			}
		});
		
		tvNombreLocal.setText(playerNameLocal);
		
		// The home team's shield is loaded by team id from the CDN, with a fade-in.
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + playerIdEquipoLocal + ".png"), (ImageView) banner.findViewById(R.id.liga_normal_banner_iv_escudo_local),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		((TextView)banner.findViewById(R.id.liga_normal_banner_tv_pos_local)).setText(Lang.get("clasificacion", "pos"));
		((TextView)banner.findViewById(R.id.liga_normal_banner_tv_pos_value_local)).setText(playerPosLocal+"");
		
		TextView tvNombreVisitante = (TextView) banner.findViewById(R.id.liga_normal_banner_tv_nombre_visitante);
		
		// Same setup for the away side, with its own Bundle.
		final Bundle b2 = new Bundle();
		b2.putBoolean("rival", (Usuario.getInstance().getUserId() != playerIdVisitante));
		b2.putInt("id_equipo", playerIdEquipoVisitante);
		b2.putInt("id", playerIdVisitante);
		
		tvNombreVisitante.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fichaEquipo = new FichaEquipo();
				fichaEquipo.setArguments(b2);
				miInterfaz.cambiarDeFragment(fichaEquipo);
			}
		});
		
		banner.findViewById(R.id.liga_normal_banner_iv_escudo_visitante).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fichaEquipo = new FichaEquipo();
				fichaEquipo.setArguments(b2);
				miInterfaz.cambiarDeFragment(fichaEquipo);
			}
		});
		
		tvNombreVisitante.setText(playerNameVisitante);
		
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + playerIdEquipoVisitante + ".png"), (ImageView) banner.findViewById(R.id.liga_normal_banner_iv_escudo_visitante),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		((TextView)banner.findViewById(R.id.liga_normal_banner_tv_pos_visitante)).setText(Lang.get("clasificacion", "pos"));
		((TextView)banner.findViewById(R.id.liga_normal_banner_tv_pos_value_visitante)).setText(playerPosVisitante+"");
	}
	
	/**
	 * getView() is used unchecked; the only caller is onActivityCreated, after the view exists.
	 */
	private void loadTextos(){
		((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "liga"));
	}

	/**
	 * Builds the not-started page with a countdown refreshed every second. When the countdown goes
	 * negative the timer simply stops, with no state change or reload.
	 */
	private void loadEstadoNoEmpezada(){
		if(getView() != null){
			RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.liga_estado_base_rl_container);
			
			final View v = Layer.inflar(getActivity(), R.layout.liga_estado_no_empezada, container, false);

			if(v != null){
				container.removeAllViews();
				container.addView(v);
				
				((TextView) v.findViewById(R.id.liga_estado_no_empezada_tv_enhorabuena)).setText(Lang.get("comun", "enhorabuena"));
				((TextView) v.findViewById(R.id.liga_estado_no_empezada_tv_equipo_admitido)).setText(Lang.get("liga", "admitido_liga"));
				((TextView) v.findViewById(R.id.liga_estado_no_empezada_tv_equipo_comienzo)).setText(Lang.get("liga", "empieza_participacion"));
				
				if(timer != null) timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Posted through a view so the text update runs on the UI thread and not
						// on the timer thread.
						v.findViewById(R.id.liga_estado_no_empezada_tv_countdown).post(new Runnable() {
							@Override
							public void run() {
								if(Ligas.getInstance().getCountdown() >= 0){
									((TextView) v.findViewById(R.id.liga_estado_no_empezada_tv_countdown)).setText(Functions.getFormattedTextFromSecs(Ligas.getInstance().getCountdown()));
								}else timer.cancel();
							}
						});
					}
				}, 0, 1000);
				
				// The award image is chosen by Config.id_equipo.
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.leagueaward_" + Config.id_equipo + ".png"), (ImageView) v.findViewById(R.id.liga_estado_no_empezada_iv_premio),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}
		}
	}

	/**
	 * Builds the vacancies page: a spinner, labels, the user's division badge, a countdown, and
	 * either the vacancies block or a placeholder image.
	 */
	private void loadVacantes() {
		if(getView() != null){
			RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.liga_estado_base_rl_container);
			
			final View v = Layer.inflar(getActivity(), R.layout.liga_estado_3, container, false);
			
			if(v != null){
				container.removeAllViews();
				container.addView(v);
				
				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner);
				// Sets the rotation's duration to 1000 ms, whatever the animation resource says.
				a.setDuration(1000);
				getView().findViewById(R.id.liga_estado_3_iv_spinner_league).setAnimation(a);
				
				((TextView) v.findViewById(R.id.liga_estado_3_tv_procesando)).setText(Lang.get("liga", "procesando"));
				((TextView) v.findViewById(R.id.liga_estado_3_tv_liga_siguiente)).setText(Lang.get("liga", "siguiente_liga"));
				((TextView) v.findViewById(R.id.liga_estado_3_tv_competiras_en)).setText(Lang.get("liga", "competiras"));
				((TextView) v.findViewById(R.id.liga_estado_3_tv_division_text)).setText(Lang.get("liga", "division"));
				((TextView) v.findViewById(R.id.liga_estado_3_enfrentarse)).setText(Lang.get("liga", "vacantes_tip"));
				((TextView) v.findViewById(R.id.liga_estado_3_tv_comprar_vacantes)).setText(Lang.get("liga", "btn_vacantes"));
				
				((TextView) v.findViewById(R.id.liga_estado_3_tv_division)).setBackgroundResource(Functions.getImgResIdFromDivision(Ligas.getInstance().getUserDivision()));
				((TextView) v.findViewById(R.id.liga_estado_3_tv_division)).setText(Ligas.getInstance().getUserDivision() + "");
				
				if(timer != null) timer.cancel();
				timer = new Timer();
				// Repeats every second. When the countdown goes negative, the timer stops and the
				// state is set to processing, but this page is not redrawn here.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						v.findViewById(R.id.liga_estado_3_tv_countdown).post(new Runnable() {
							@Override
							public void run() {
								if(Ligas.getInstance().getCountdown() >= 0){
									((TextView) v.findViewById(R.id.liga_estado_3_tv_countdown)).setText(Functions.getFormattedTextFromSecs(Ligas.getInstance().getCountdown()));
								}else{
									timer.cancel();
									Ligas.getInstance().setEstadoProcesando();
								}
							}
						});
					}
				}, 0, 1000);
				
				JSONArray vacantes = Ligas.getInstance().getVacantes();
					
				// The placeholder image is loaded every time, even when it will end up hidden.
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.vacancies_img_" + Config.id_equipo + ".png"), (ImageView) getView().findViewById(R.id.liga_estado_3_iv_no_vacantes),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
				// A non-empty list shows the vacancies block with a buy button that opens
				// LigaVacantes; an empty list shows only the placeholder image.
				if(vacantes.length() > 0){
					getView().findViewById(R.id.liga_estado_3_iv_no_vacantes).setVisibility(View.GONE);
					getView().findViewById(R.id.liga_estado_3_rl_vacantes).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.liga_estado_3_tv_comprar_vacantes).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.cambiarDeFragment(new LigaVacantes());
						}
					});
				}else{
					getView().findViewById(R.id.liga_estado_3_iv_no_vacantes).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.liga_estado_3_rl_vacantes).setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Stops the countdown and drops the pending poll before the view goes away, so neither can
		// touch destroyed views.
		if(timer != null) timer.cancel();
		if(handler != null) handler.removeCallbacksAndMessages(null);
		
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onPageView();
		// Starts a timed event keyed by class name; onStop ends the event with the same key.
		FlurryAgent.logEvent("Fragment: " + this.getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: " + this.getClass().getName());
		
		super.onStop();
	}
}
