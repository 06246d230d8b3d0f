package com.fennenex.core;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.compat.Compatibility;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class Home extends CommonFragment								  {
 	/* ANIMACIÓN DE LOS PUNTOS V2 */
 	private ValueAnimator va_playerpoints;										//Para esta animación
	private int last_scrollx_completed = 0;										// Última posición de scrollX completada
	private boolean saltar_anim_puntos = false;
	private List<AnimatorSet> lAnims  = new ArrayList<AnimatorSet>();
	private int [] locGOriginal = null; // Coordenadas de la Carta grande original
	
	/**
	 * Besides interpolating the int, this writes each frame's value into the big card's attack
	 * text, so the number counts up with the animation.
	 */
	private class AtColorEvaluator extends IntEvaluator{
		private View v;
		public AtColorEvaluator(View v){
			this.v = v;
		}
		@Override
		public Integer evaluate(float fraction, Integer startValue,Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			TextView tvAtaque = (TextView)v.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque);
			tvAtaque.setText(Functions.formatearNumero(num));
			return num;
		}
	}
	
	/**
	 * Same as AtColorEvaluator, for the defence text.
	 */
	private class DfColorEvaluator extends IntEvaluator{
		private View v;
		public DfColorEvaluator(View v){
			this.v = v;
		}
		@Override
		public Integer evaluate(float fraction, Integer startValue,Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			TextView tvDefensa = (TextView)v.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa);
			tvDefensa.setText(Functions.formatearNumero(num));
			return num;
		}
	}
	
	/**
	 * Every end starts a new animator from 0 to completed with a fresh copy of this listener, so
	 * the scroll repeats until something stops it.
	 */
	private Animator.AnimatorListener getAnimPuntosListener(final View v, final float completed, final int duration) {
		Animator.AnimatorListener al = new Animator.AnimatorListener() {
	        @Override
	        public void onAnimationStart(Animator animation) {
	        }

	        @Override
	        public void onAnimationRepeat(Animator animation) {
	        }

	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	last_scrollx_completed = 0;
	        	if(va_playerpoints != null){
	        		va_playerpoints.cancel();
	        	}
	        	if(v!=null){
	        		va_playerpoints = ValueAnimator.ofObject(new ScrollXEvaluator(v), last_scrollx_completed, (int)completed);
		    		va_playerpoints.setInterpolator(new LinearInterpolator());
		    		va_playerpoints.setDuration(duration);
		    		va_playerpoints.addListener(getAnimPuntosListener(v, completed, duration));
		    		va_playerpoints.start();
	        	}
	        }

	        @Override
	        public void onAnimationCancel(Animator animation) {
	        }
	    };
	    return al;
	}
	
	/**
	 * Fills the grid with the "down" or "up" players, three per row, and starts the sequence. The
	 * list is sorted, so JSON key order does not matter. At least one player is required: with
	 * none, lista.get(0) throws.
	 */
	private void loadAnimPuntos02(View vRoot, JSONObject ptos, boolean down){
		LinearLayout ll = (LinearLayout)vRoot.findViewById(R.id.anim_puntos_02_ll);
		ll.removeAllViews();
		JSONObject jugadores = Data.getInstance(ptos).getJSONObject(down ? "down" : "up").toJSONObject();
		Iterator<?> it = jugadores.keys();
		List<Jugador> lista = new ArrayList<Jugador>();
		while(it.hasNext()){
			String key = it.next().toString();
			JSONObject j = Data.getInstance(jugadores).getJSONObject(key).toJSONObject();
			Jugador jug = new Jugador(j);
			lista.add(jug);
		}
		Collections.sort(lista, new Functions.ComparadorPeso());
		for(int i=0; i<lista.size(); i++){
			LinearLayout v;
			
			// For example, i=7 gives row 2, column 1.
			int s = i/3;
			int r = i%3;

			// Rows are inflated lazily as i reaches s*3. Only row 0 uses the first-row layout.
			if(ll.getChildAt(s) == null){
				v = (LinearLayout)Layer.inflar(getActivity(), (s == 0) ? R.layout.item_anim_puntos_02_fila_primera : R.layout.item_anim_puntos_02_fila, null, false);
				ll.addView(v);
			}
			else
				v = (LinearLayout)ll.getChildAt(s);
			
			if(v == null)
				continue;
			
			View carta = ((LinearLayout)v.getChildAt(r)).getChildAt(0);
			
			if(carta == null)
				continue;
			
			// The true tag marks a filled slot; setAnimPuntos02 stops at the first slot without
			// it.
			carta.setTag(true);
			cargarDatosCarta(carta, lista.get(i), false, down);
			// Hidden until its own step in setAnimPuntos02 shows it.
			carta.setVisibility(View.GONE);
		}
		View cartaGrande = ((LinearLayout)vRoot.findViewById(R.id.anim_puntos_02_ll_carta_grande)).getChildAt(0);
		cargarDatosCarta(cartaGrande, lista.get(0), true, down);
		
		setAnimPuntos02(vRoot, ll, 0, lista.get(0), down);
	}
	
	/**
	 * The big card shows the previous attack and defence in grey, which the animation then counts
	 * up. Small cards show the current values, in red when down and green when up.
	 */
	private void cargarDatosCarta(View carta, final Jugador j, boolean grande, boolean down){
		if(carta != null && j != null){
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_nombre)).setText(j.getNombre());
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_equipo)).setText(j.getEquipoReal());
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque)).setText(Functions.formatearNumero(grande ? j.getAtaqueAnterior() : j.getAtaque()));
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa)).setText(Functions.formatearNumero(grande ? j.getDefensaAnterior() : j.getDefensa()));
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque)).setTextColor(grande ? Color.parseColor("#cccccc") : (down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66")));
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa)).setTextColor(grande ? Color.parseColor("#cccccc") : (down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66")));
			ImageDownloader.setCaraCamiseta(Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"), Config.cdn.getUrl(("mobile.oficial_"+(j.getPosicion() == 1 ? "pt_" : "")+Config.id_equipo+".png")), j, ((ImageView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_iv_cara)), ((ImageView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_iv_camiseta)), AnimationUtils.loadAnimation(carta.getContext(), R.anim.fade_in));
			
			// Only small cards open the player sheet on click.
			if(!grande){
				carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_rl_raiz).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadFichaJugador(j);
					}
				});
			}
			else if(locGOriginal != null){	//Es la carta grande.
				ObjectAnimator alphaG = ObjectAnimator.ofFloat(carta, "alpha", 0f, 1f);
				alphaG.setDuration(0);
					
				ObjectAnimator translateX = ObjectAnimator.ofFloat(carta, "translationX", 0f, locGOriginal[0]);
				translateX.setDuration(0);
					
				ObjectAnimator translateY = ObjectAnimator.ofFloat(carta, "translationY", 0f, locGOriginal[1]);
				translateY.setDuration(0);
				
				ObjectAnimator scaleXAt = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleX", 1f, 1f);
				scaleXAt.setDuration(0);
						
				ObjectAnimator scaleYAt = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleY", 1f, 1f);
				scaleYAt.setDuration(0);
						
				ObjectAnimator scaleXDf = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleX", 1f, 1f);
				scaleXDf.setDuration(0);
								
				ObjectAnimator scaleYDf = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleY", 1f, 1f);
				scaleYDf.setDuration(0);
				
				AnimatorSet as = new AnimatorSet();
				as.playTogether(alphaG, translateX, translateY, scaleXAt, scaleYAt, scaleXDf, scaleYDf);
				as.start();
			}
		}
	}
	
    /**
     * One step of a chain. Each card's last animation calls this again with ix+1, so cards appear
     * strictly one after another. Only the first call passes a player, and only that call runs the
     * big-card sequence.
     */
    private void setAnimPuntos02(final View vRoot, final LinearLayout ll, final int ix, final Jugador j, final boolean down){
    	// Same 3-per-row mapping as loadAnimPuntos02.
    	int s = ix/3;
    	int r = ix%3;
    	
    	// The layout must have ll directly inside a ScrollView, whose parent is the RelativeLayout
    	// used below.
    	final ScrollView sv = (ScrollView)ll.getParent();
    	if(sv != null){
    		sv.fullScroll(View.FOCUS_DOWN);
    		//Entonces todos los jugadores han sido mostrados
    		if(ll.getChildCount() <= s){
    			vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
    	  		vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
    		} else {
	    		LinearLayout v = (LinearLayout)ll.getChildAt(s);
	    		final View carta = ((LinearLayout)v.getChildAt(r)).getChildAt(0);
	    		
	    		// Stop once the slot was never filled: loadAnimPuntos02 tags only the slots that
	    		// received a player with true, so unused slots in the last row end the chain. For
	    		// example, with 5 players, ix 5 is row 1, column 2, which is untagged.
	    		if((carta.getTag() != null && (carta.getTag() != null && !(Boolean)carta.getTag())) || carta.getTag() == null){
	    			vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
	    	  		vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
	    			return;
	    		} else if(s == 0 && r == 0 && j != null){
	    			final RelativeLayout rl = (RelativeLayout)sv.getParent();
	    			final View cartaGrande = ((LinearLayout)rl.findViewById(R.id.anim_puntos_02_ll_carta_grande)).getChildAt(0);
	    			
	    			
	    			final AnimatorSet as = new AnimatorSet();
	    			lAnims.add(as);
	    			// With saltar_anim_puntos set, every duration and delay becomes 0, so the
	    			// chain still runs through all listeners but finishes at once.
	    			final int durationBig = this.saltar_anim_puntos ? 0: 750;
	    			
	    			ObjectAnimator scaleX = ObjectAnimator.ofFloat(cartaGrande, "scaleX", 0f, 1f);
	    			scaleX.setDuration(durationBig);
	    				
	    			ObjectAnimator scaleY = ObjectAnimator.ofFloat(cartaGrande, "scaleY", 0f, 1f);
	    			scaleY.setDuration(durationBig);
	    			
	    			as.playTogether(scaleX, scaleY);
	    			as.setInterpolator(new DecelerateInterpolator());
	    			as.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							((LinearLayout)rl.findViewById(R.id.anim_puntos_02_ll_carta_grande)).setVisibility(View.VISIBLE);
						}
	    						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
	    					
						@Override
						public void onAnimationEnd(Animator animation) {
							// Over 2000 ms the big card's attack and defence count up from the
							// previous to the current values, grow to 1.4x, and turn from grey to
							// red (down) or green (up).
							final int duration = saltar_anim_puntos ? 0: 2000;	
							
							ObjectAnimator scaleXAt = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleX", 1f, 1.4f);
							scaleXAt.setDuration(duration);
	    								
							ObjectAnimator scaleYAt = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleY", 1f, 1.4f);
							scaleYAt.setDuration(duration);
	    								
							ObjectAnimator scaleXDf = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleX", 1f, 1.4f);
							scaleXDf.setDuration(duration);
	    										
							ObjectAnimator scaleYDf = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleY", 1f, 1.4f);
							scaleYDf.setDuration(duration);

							ValueAnimator at = ValueAnimator.ofObject(new AtColorEvaluator(cartaGrande), j.getAtaqueAnterior(), j.getAtaque());
							at.setDuration(duration);
	    								
							ValueAnimator df = ValueAnimator.ofObject(new DfColorEvaluator(cartaGrande), j.getDefensaAnterior(), j.getDefensa());
							df.setDuration(duration);
		    					
							TextView tvAt = (TextView)cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque);
							TextView tvDf = (TextView)cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa);
							
							ValueAnimator cat = ObjectAnimator.ofInt(tvAt, "textColor", Color.parseColor("#cccccc"), down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66"));
							cat.setDuration(duration);
							cat.setEvaluator(new ArgbEvaluator());
								
							ValueAnimator cdf = ObjectAnimator.ofInt(tvDf, "textColor", Color.parseColor("#cccccc"), down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66"));
							cdf.setDuration(duration);
							cdf.setEvaluator(new ArgbEvaluator());
	    						
							AnimatorSet as = new AnimatorSet();
							lAnims.add(as);
							as.playTogether(scaleXAt, scaleYAt, scaleXDf, scaleYDf, at, df, cat, cdf);
							as.setInterpolator(new DecelerateInterpolator());
							as.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}
																			
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
									
								@Override
								public void onAnimationEnd(Animator animation) {
									// Created inside an animator callback, so it posts to that
									// thread's looper. The 1000 ms pause keeps the final numbers
									// on screen before the big card shrinks away.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											// INVISIBLE keeps the small card in the layout while
											// hidden, unlike the GONE it was loaded with; it
											// becomes VISIBLE only when its fade-in starts.
											carta.setVisibility(View.INVISIBLE);
											int loc[] = new int[2];
					    					carta.getLocationOnScreen(loc);
					    						
					    					int locG[] = new int[2];
					    					// Recorded only on the first pass, so later runs of
					    					// cargarDatosCarta reuse these values for the big
					    					// card.
					    					if(locGOriginal == null){
					    						locGOriginal = new int[4];
					    						locGOriginal[0] = locG[0];
					    						locGOriginal[1] = locG[1];
					    						locGOriginal[2] = loc[0];
					    						locGOriginal[3] = loc[1];
					    					}
					    						
					    					cartaGrande.getLocationOnScreen(locG);
					    					Functions.myLog("zzz", "Pos. Grande -> (" + locG[0] + ", " + locG[1] + ")");
					    					Functions.myLog("zzz", "Pos. PequeÃ±a -> (" + loc[0] + ", " + loc[1] + ")");
					    						
					    					// Centre-to-centre offset, assuming the layout params
					    					// hold explicit pixel sizes (MATCH_PARENT and
					    					// WRAP_CONTENT are negative constants). For example,
					    					// locG[0]=100, big width 400 gives pmGx=300; small
					    					// width 200 gives pmx=100, so toX=200 and the card
					    					// moves to -200.
					    					int pmGx = locG[0] + (cartaGrande.getLayoutParams().width / 2);
					    					int pmx = carta.getLayoutParams().width / 2;
					    					int toX = pmGx - pmx;
					    						
					    					int pmGy = locG[1] + (cartaGrande.getLayoutParams().height / 2);
					    					// The vertical target mixes the small card's full
					    					// height with half its screen Y. For example,
					    					// locG[1]=200, big height 600 gives pmGy=500; small
					    					// height 300, loc[1]=400 gives pmy=500, so toY=0.
					    					int pmy = carta.getLayoutParams().height + (loc[1] / 2);
					    					int toY = pmGy - pmy;
					    						
					    					final AnimatorSet as = new AnimatorSet();
					    					lAnims.add(as);
					    					int i = (saltar_anim_puntos) ? 0 : 400;
					    						
					    					ObjectAnimator translateX = ObjectAnimator.ofFloat(cartaGrande, "translationX", 0f, -toX);
					    					translateX.setDuration(i);
					    						
					    					ObjectAnimator translateY = ObjectAnimator.ofFloat(cartaGrande, "translationY", 0f, -toY);
					    					translateY.setDuration(i);
					    						
					    					ObjectAnimator scaleX = ObjectAnimator.ofFloat(cartaGrande, "scaleX", 1f, 0.48f);
					    					scaleX.setDuration(i);
					    						
					    					ObjectAnimator scaleY = ObjectAnimator.ofFloat(cartaGrande, "scaleY", 1f, 0.48f);
					    					scaleY.setDuration(i);
					    						
					    					ObjectAnimator alphaG = ObjectAnimator.ofFloat(cartaGrande, "alpha", 1f, 0f);
					    					alphaG.setDuration(i);
					    						
					    					ObjectAnimator alpha = ObjectAnimator.ofFloat(carta, "alpha", 0f, 1f);
								    		alpha.setDuration(i);
								    		
			    							as.playTogether(translateX, translateY, scaleX, scaleY, alpha, alphaG);
			    							as.setInterpolator(new DecelerateInterpolator());
			    							as.addListener(new Animator.AnimatorListener() {
			    								@Override
			    								public void onAnimationStart(Animator animation) {
			    									carta.setVisibility(View.VISIBLE);
			    								}
			    																				
			    								@Override
			    								public void onAnimationRepeat(Animator animation) {
			    								}
			    										
			    								@Override
			    								public void onAnimationEnd(Animator animation) {
			    									((LinearLayout)rl.findViewById(R.id.anim_puntos_02_ll_carta_grande)).setVisibility(View.GONE);
			    										
			    									// The chain continues only after the big card has
			    									// landed on the first slot.
			    									setAnimPuntos02(vRoot, ll, ix+1, null, down);
			    								}
			    										
			    								@Override
			    								public void onAnimationCancel(Animator animation) 
			    								{
			    								}
			    							});
			    							as.start();
										}
									}, saltar_anim_puntos ? 0 : 1000);
								}
									
								@Override
								public void onAnimationCancel(Animator animation){
								}
							});
							as.start();
						}
									
						@Override
						public void onAnimationCancel(Animator animation){
						}
					});
	    			as.start();
	    		} else {
	    			// Later cards slide in from the right edge over 250 ms.
	    			ObjectAnimator translateX = ObjectAnimator.ofFloat(carta, "translationX", Functions.convertPixelsToDp(Compatibility.getScreenSize(getActivity())[0]), 0f);
		    		translateX.setDuration(saltar_anim_puntos ? 0:250);
		    		translateX.setInterpolator(new DecelerateInterpolator());
		    		translateX.addListener(new Animator.AnimatorListener() {
		    			@Override
		    			public void onAnimationStart(Animator animation) {
		    				carta.setVisibility(View.VISIBLE);
		    			}
		    	    													
		    			@Override
		    			public void onAnimationRepeat(Animator animation) {
		    			}
		    													
		    			@Override
		    			public void onAnimationEnd(Animator animation) {
		    				// Scrolls again after each card lands so that a newly added row stays
		    				// in view.
		    				sv.fullScroll(View.FOCUS_DOWN);
		    				
		    				setAnimPuntos02(vRoot, ll, ix+1, null, down);
		    			}
		    													
		    			@Override
		    			public void onAnimationCancel(Animator animation){
		    			}
		    	    });
		    		translateX.start();
	    		}
    		}
    	}
    }
}
