package com.fennenex.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Response_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Usuario;
import com.fennenex.tools.Functions;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class Home extends CommonFragment{
	/**
	 * Ticks the league countdown once a second. It is cancelled before every reload so that timers
	 * do not pile up.
	 */
	private Timer tLigas;
	private ValueAnimator va_playerpoints;
	
	private void loadLigaNoEmpezadaFinalizadaVacantes(){
		final RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.home_ll_liga);
		View home_liga_no_empezada_finalizada_vacantes = rl.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes);
		// A ViewStub is gone from the hierarchy once inflated. Later calls must reuse the inflated
		// view, because the stub lookup would return null.
		if (home_liga_no_empezada_finalizada_vacantes == null){
			ViewStub vs = (ViewStub) rl.findViewById(R.id.home_vs_liga_no_empezada_finalizada_vacantes);
			home_liga_no_empezada_finalizada_vacantes = vs.inflate();
		}
		home_liga_no_empezada_finalizada_vacantes.setVisibility(View.VISIBLE);
		
		final TextView tvLigaBoton = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_tv_ir_a_liga);
		// stop timer
		if (tLigas != null) tLigas.cancel();
		// init vars
		final ImageView ivSpinner = (ImageView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_iv_spinner);
		// Stops a spinner left rotating by an earlier call made while the round was processing.
		ivSpinner.clearAnimation();
		final TextView tvRibbon = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_tv_ribbon);
		final int estado = Ligas.getInstance().getEstado();
		final int subestado = Ligas.getInstance().getSubestado();
		
		// behaviour
		final ImageView iv_nueva_liga_back = (ImageView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_iv_back);
		iv_nueva_liga_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A league in state 4 opens the obsolete-league layer instead of navigating to
				// Liga.
				if(4 == estado){
					loadLigaObsoleta();
				} else {
					Liga liga = new Liga();
					miInterfaz.cambiarDeFragment(liga, false);
				}
			}
		});
		
		if (3 == estado){
			tvLigaBoton.setText(Lang.get("liga", "btn_vacantes"));
			ivSpinner.setVisibility(View.GONE);
			tvRibbon.setVisibility(View.VISIBLE);
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.VISIBLE);
			final TextView tvLigaTitulo = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_tv_titulo);
			tvLigaTitulo.setText(Lang.get("liga", "siguiente_liga"));
			
			tLigas = new Timer();
			tLigas.schedule(new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on a background thread. It skips the tick once the
					// fragment is detached and posts the text change to the UI thread.
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable(){
							public void run() {
								if(tvRibbon != null){
									int countdown = Ligas.getInstance().getCountdown();
									// A negative countdown is shown as zero, and the timer then
									// stops itself.
									tvRibbon.setText(Functions.getFormattedTextFromSecs(countdown >= 0 ? countdown : 0));
									if(countdown < 0) tLigas.cancel();
								}
							}
						});
					}
				}
			}, 0, 1000);
		} else if (1 == estado){
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.VISIBLE);
			final TextView tvLigaTitulo = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_tv_titulo);
			tvLigaTitulo.setText(Lang.get("liga", "siguiente_liga"));
			tvRibbon.setText(Functions.getFormattedTextFromSecs(Ligas.getInstance().getCountdown()));
			tvRibbon.setVisibility(View.VISIBLE);
			ivSpinner.setVisibility(View.GONE);
			
			tLigas = new Timer();
			tLigas.schedule(new TimerTask() {
				@Override
				public void run() {
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable(){
							public void run() {
								if(tvRibbon != null){
									int countdown = Ligas.getInstance().getCountdown();
									tvRibbon.setText(Functions.getFormattedTextFromSecs(countdown >= 0 ? countdown : 0));
									if(countdown < 0) tLigas.cancel();
								}
							}
						});
					}
				}
			}, 0, 1000);
		} else if(2 == estado && 1 == subestado){
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			ivSpinner.setVisibility(View.VISIBLE);
			tvRibbon.setVisibility(View.GONE);
			ivSpinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.VISIBLE);
			final TextView tvLigaTitulo = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_tv_titulo);
			// The round number is appended only when it is non-zero.
			tvLigaTitulo.setText(Lang.get("liga", "procesando_jornada")+(Ligas.getInstance().getJornadaActual() != 0 ? " "+Ligas.getInstance().getJornadaActual(): ""));
		} else if(2 == estado && 2 == subestado && Ligas.getInstance().isFinalizada()){
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			tvRibbon.setText(Lang.get("liga", "finalizada"));
			tvRibbon.setVisibility(View.VISIBLE);
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.GONE);
			ivSpinner.setVisibility(View.GONE);
			tvRibbon.setVisibility(View.VISIBLE);
		} else if (4 == estado){
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			tvRibbon.setText(Lang.get("liga", "finalizada"));
			tvRibbon.setVisibility(View.VISIBLE);
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.GONE);
			ivSpinner.setVisibility(View.GONE);
			tvRibbon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the unsupported-language notice once per user and language pair. Every path ends in
	 * loadSistemaMensajes(4), either directly, on accept or on back.
	 */
	private void loadIdiomaNoSoportado(){
		//solo saco el layer si no he mostrado ya el mensaje
		if(!Config.idiomas_soporte.containsKey(Usuario.getInstance().getIdioma())){
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final String key = Usuario.getInstance().getUserId() + "_" + Usuario.getInstance().getIdioma();
			
			if(!p.getBoolean(key, false)){
				View v = Layer.inflar(getActivity(), R.layout.inc_idioma_no_soportado, null, false);
				// If the layer cannot be inflated, the notice is skipped and the message chain
				// continues.
				if(v == null) loadSistemaMensajes(4);
				else{ // OK no pasa nada, podemos cargar el layer
					// The id is set to the layout id so that removeLayerById can find this layer
					// later.
					v.setId(R.layout.inc_idioma_no_soportado);
					v.findViewById(R.id.inc_idioma_no_soportado_iv_aceptar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_idioma_no_soportado);
							loadSistemaMensajes(4);
						}
					});
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_aceptar)).setText(Lang.get("soporte", "language_warning_btn"));
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_titulo)).setText(Lang.get("soporte", "language_warning_title"));
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_texto)).setText(Lang.get("soporte", "language_warning_text"));
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_politica)).setText(Lang.get("comun", "politica_privacidad"));
					v.findViewById(R.id.inc_idioma_no_soportado_tv_politica).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Ayuda ay = new Ayuda();
							Bundle b = new Bundle();
							b.putInt("tipo", 2);
							ay.setArguments(b);
							miInterfaz.cambiarDeFragment(ay);
						}
					});
					miInterfaz.setLayer(v);
					// The flag is stored as soon as the layer is shown, so the notice is not
					// repeated even if it is never accepted.
					p.edit().putBoolean(key, true).commit(); // OK, here we will use a commit
					// Leaving via back also continues to loadSistemaMensajes(4).
					miInterfaz.checkBackRunnable(false, new Runnable() {
						@Override
						public void run() {
							loadSistemaMensajes(4);
						}
					});
				}
			} else{
				loadSistemaMensajes(4);
			}
		} else{
			loadSistemaMensajes(4);
		}	
	}
	
	private void loadLigaObsoleta(){
		final View v = Layer.inflar(getActivity(), R.layout.inc_liga_obsoleta, miInterfaz.getParentViewContainer(), false);
		if(v != null){
			v.setId(R.layout.inc_liga_obsoleta);
			((TextView)v.findViewById(R.id.inc_liga_obsoleta_tv_liga_finalizada)).setText(Lang.get("liga", "finalizada"));
			((TextView)v.findViewById(R.id.inc_liga_obsoleta_tv_descarga)).setText(Lang.get("liga", "sigue_jugando"));
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_liga_obsoleta);
				}
			});
			
			v.findViewById(R.id.inc_liga_obsoleta_iv_google_play).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Functions.descargarJuegoNuevo(getActivity(), Config.config_package_name);
				}
			});
			
			final RelativeLayout inc_liga_obsoleta_rl_container = (RelativeLayout) v.findViewById(R.id.inc_liga_obsoleta_rl_container);
			// Posted so that it runs after layout. Before that, getWidth() returns 0 and the image
			// would travel nowhere.
			v.post(new Runnable() {
				@Override
				public void run() {
					if(v != null){
						int duration = 30000;
						final ImageView ivNube = (ImageView) v.findViewById(R.id.inc_liga_obsoleta_iv_confeti);
						// Travels from fully off the left edge to the container's right edge over
						// 30 s, reversing forever.
						final ObjectAnimator tx = ObjectAnimator.ofFloat(ivNube, "translationX", -ivNube.getWidth(), inc_liga_obsoleta_rl_container.getWidth());
						tx.setInterpolator(new LinearInterpolator());
		                tx.setDuration(duration);
		                tx.setRepeatCount(ValueAnimator.INFINITE);
		                tx.setRepeatMode(ValueAnimator.REVERSE);
		                tx.start();
					}
				}
			});
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Scrolls the two child images of a RelativeLayout in step, so that one image follows the
	 * other as a loop. Child 1 is iv_a and child 0 is iv_b.
	 */
	private class ScrollXEvaluator extends IntEvaluator{
        private View v;
        private ImageView iv_a, iv_b;
        private int scroll_x_iva, scroll_x_ivb;

        public ScrollXEvaluator(View v) {
            this.v = v;
            this.iv_a = (ImageView) ((RelativeLayout)v).getChildAt(1);
            this.iv_b = (ImageView) ((RelativeLayout)v).getChildAt(0);
            this.scroll_x_iva = 0;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			// If the views are gone, the whole animator is stopped rather than scrolling nothing
			// on every frame.
			if(v == null || iv_a == null || iv_b == null){
				if(va_playerpoints != null) va_playerpoints.cancel();
				return 0;
			}
			// Both images start at scroll 0 only on the first frame, so iv_b is pushed one span
			// ahead of iv_a. With endValue 300, iv_a then runs 0..300 while iv_b runs -300..0, and
			// the two tile seamlessly.
			if(iv_a.getScrollX() == 0 && iv_b.getScrollX() == 0) {
				iv_b.scrollTo(-endValue, 0);
				this.scroll_x_ivb = -endValue;
			}
			else if(iv_a.getScrollX() == endValue) {
				iv_a.scrollTo(-endValue, 0);
				this.scroll_x_iva = -endValue;
			}
			else if(iv_b.getScrollX() == endValue) {
				iv_b.scrollTo(-endValue, 0);
				this.scroll_x_ivb = -endValue;
			}
			iv_a.scrollTo(this.scroll_x_iva+num, 0);
			iv_b.scrollTo(this.scroll_x_ivb+num, 0);
			return num;
        }
    }
	
	/**
	 * Despite the name, this interpolates a number and writes it, formatted, into the attack text
	 * on every frame.
	 */
	private class AtColorEvaluator extends IntEvaluator{
        private View v;

        public AtColorEvaluator(View v) {
            this.v = v;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
            TextView tvAtaque = (TextView) v.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque);
            tvAtaque.setText(Functions.formatearNumero(num));
			return num;
        }
    }
	
	/**
	 * Same as AtColorEvaluator, but for the defense text.
	 */
	private class DfColorEvaluator extends IntEvaluator{
        private View v;

        public DfColorEvaluator(View v) {
            this.v = v;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
            TextView tvDefensa = (TextView) v.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa);
            tvDefensa.setText(Functions.formatearNumero(num));
			return num;
        }
    }

	@SuppressWarnings("rawtypes")
	private class ConnectToServerPagosAsyncTask extends ConnectToServerAsyncTaskMaster{
		@SuppressWarnings("unused")
		public JSONObject receivedData;
		
		public ConnectToServerPagosAsyncTask(){
			super();
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * In modes 1 and 2 the response is kept as a JSONObject before the parent handling runs.
		 * In mode 0, receivedData stays unset.
		 */
		protected void onPostExecute(Response_Holder rh) {
			if(holder.getMode() != 0){
				if(holder.getMode() == 1){
					Object jObject=rh.getResponse();
					this.receivedData = (JSONObject) jObject;
				} else if(holder.getMode() == 2){
					Object jObject=rh.getResponse();
					this.receivedData = (JSONObject) jObject;
				}
			}
			super.onPostExecute(rh);
		}
	}
}
