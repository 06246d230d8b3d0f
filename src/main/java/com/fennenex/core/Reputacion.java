/*
 * Runs a three-screen reputation flow as layers that are stacked on miInterfaz rather than inside
 * this fragment's own view. The first screen animates in and offers a calculate button. That
 * button shows a warning overlay leading to MiCuenta when neither connection id is positive;
 * otherwise it requests recoger_reputacion.php, fills the reputation view from the reply and
 * rewires itself to open the second screen. The second screen reads the same receivedData for
 * section points, stars, a counted-up total and category rewards, and can open two info overlays.
 * Its continue button then leads to a third screen of steps and account names. Each layer gets its
 * layout id as its view id, so removeLayerById can find it later.
 */
package com.fennenex.core;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.data.UsuarioGraph;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.fennenex.view.ReputacionView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import org.json.JSONObject;

/**
 * Hosts every screen as a layer added through miInterfaz; the fragment's own view is only the
 * empty vacio layout. The server reply is kept in receivedData, and the second screen and both
 * overlays read it after the first screen's request.
 */
public class Reputacion extends CommonFragment{
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Returns the empty placeholder layout; all visible content arrives later as layers in
		// loadReputacion1.
		return inflater.inflate(R.layout.vacio, container, false);
	}
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Uses the layout id as the view id, the same convention every layer in this class
		// follows.
		getView().setId(R.layout.vacio);
		
		// The first screen is built here, not in onCreateView, because it inflates through
		// getActivity() and needs the activity to exist.
		loadReputacion1();
	}

	/**
	 * Carga la primera pantalla de reputación con el botón para calcularla.
	 */
	private void loadReputacion1(){
		// Inflates against the parent container without attaching it. A null result means the
		// screen can't be shown, so the whole fragment is closed instead of leaving the empty
		// placeholder on screen.
		final View v = Layer.inflar(getActivity(), R.layout.reputacion, miInterfaz.getParentViewContainer(), false);
		if(v == null){
			miInterfaz.finishFragment();
			return;
		}
		
		// loadReputacion2 removes this screen with removeLayerById(R.layout.reputacion), so this
		// id must match that call.
		v.setId(R.layout.reputacion);		
		final ReputacionView reputacion_rv = (ReputacionView) v.findViewById(R.id.reputacion_rv);
		final TextView reputacion_head_tv_titulo = (TextView) v.findViewById(R.id.reputacion_head_tv_titulo);
		final ImageView iv_close = (ImageView) v.findViewById(R.id.iv_close);
		final RelativeLayout reputacion_rl_calcula = (RelativeLayout) v.findViewById(R.id.reputacion_rl_calcula);
		final ImageView reputacion_iv_calcula = (ImageView) v.findViewById(R.id.reputacion_iv_calcula);
		final TextView reputacion_tv_calcula = (TextView) v.findViewById(R.id.reputacion_tv_calcula);
		final ImageView reputacion_ivs_spotlight_left = (ImageView) v.findViewById(R.id.reputacion_ivs_spotlight_left);
		final ImageView reputacion_iv_spotlight_right = (ImageView) v.findViewById(R.id.reputacion_iv_spotlight_right);
		final RelativeLayout reputacion_rl_textos = (RelativeLayout) v.findViewById(R.id.reputacion_rl_textos);
		final TextView reputacion_tv_torneos = (TextView) v.findViewById(R.id.reputacion_tv_torneos);
		final TextView reputacion_tv_nivel = (TextView) v.findViewById(R.id.reputacion_tv_nivel);
		final TextView reputacion_tv_liga = (TextView) v.findViewById(R.id.reputacion_tv_liga);
		final TextView reputacion_tv_cashshields = (TextView) v.findViewById(R.id.reputacion_tv_cashshields);
		final TextView reputacion_tv_jugadores = (TextView) v.findViewById(R.id.reputacion_tv_jugadores);
		
		// Every animated piece starts INVISIBLE. Each loadAnimate* helper turns its target VISIBLE
		// only when its animator starts, so nothing shows at its final place before sliding or
		// fading in.
		reputacion_ivs_spotlight_left.setVisibility(View.INVISIBLE);
		reputacion_iv_spotlight_right.setVisibility(View.INVISIBLE);
		reputacion_rv.setVisibility(View.INVISIBLE);
		reputacion_rl_calcula.setVisibility(View.INVISIBLE);
		reputacion_rl_textos.setVisibility(View.INVISIBLE);
		
		reputacion_head_tv_titulo.setText(Lang.get("reputacion", "reputacion_manager"));
				
		iv_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.finishFragment();
			}
		});
		
		// The calculate button behaves in two stages. The first tap checks the ids and sends the
		// request. After a good reply, rCalcula swaps this listener for one that opens the second
		// screen.
		reputacion_iv_calcula.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Revisa si está logueado en fb o ftb
				if(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getInt("id_fb").toInt() <= 0
						&& Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("id_ftb").toInt() <= 0){
					// Reached only when both id_fb and id_ftb are zero or negative. No request is
					// sent in that case.
					loadAccountWarning();
				}
				else{
					// rCalcula is handed to the request below. It reads receivedData, so it relies
					// on that field holding the reply when it runs.
					Runnable rCalcula = new Runnable(){
						@Override
						public void run(){
							// When isErrorManager() is true nothing changes: the label and this
							// first listener stay, so another tap sends the request again.
							if(!isErrorManager()){
								reputacion_tv_calcula.setText(Lang.get("comun", "continuar"));
								// From now on the same button advances to the second screen
								// instead of sending another request.
								reputacion_iv_calcula.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										loadReputacion2();
									}
								});
								
								// Expects datos.user_reputacion in the reply. loadReputacion2
								// reads the same object again for the per-section rows.
								JSONObject jUserReputation = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("user_reputacion").toJSONObject();
								reputacion_rv.setReputationValues(jUserReputation);
								// The reputation view animates the values it was just given over
								// 3000 ms.
								reputacion_rv.startAnimation(3000);
							}
						}
					};
					
					// A new task is built on each tap because an AsyncTask instance can only be
					// executed once.
					ConnectToServerAsyncTask calculaAT = new ConnectToServerAsyncTask();
					calculaAT.execute(new Connect_Holder("recoger_reputacion.php", null, 2, null, rCalcula));
				}
			}
		});
		
		// Labels are set before the layer is added, so the texts group already has its final
		// content when it fades in.
		reputacion_tv_calcula.setText(Lang.get("reputacion", "calcula_reputacion"));
		reputacion_tv_torneos.setText(Lang.get("seccion", "torneos"));
		reputacion_tv_nivel.setText(Lang.get("comun", "nivel"));
		reputacion_tv_liga.setText(Lang.get("seccion", "liga"));
		reputacion_tv_cashshields.setText(Lang.get("reputacion", "cash_shields"));
		reputacion_tv_jugadores.setText(Lang.get("comun", "jugadores"));
		
		// Animación de reputación
		loadAnimateFocos(v, 500);
		// The entrance is staggered: spotlights after 500 ms, the reputation view after 800, the
		// texts after 1150 and the calculate button after 1600. Each delay counts from when that
		// helper's posted runnable runs, that is, after layout.
		loadAnimateRv(reputacion_rv, 800);
		loadAnimateTextos(reputacion_rl_textos, 1150);
		loadAnimateCalcula(reputacion_rl_calcula, 1600);
		
		// The layer is added last, once listeners, texts and starting visibility are all in place.
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Avisa al usuario de que no puede continuar. Debe estar logueado en FB o FTB
	 */
	private void loadAccountWarning(){
		// Unlike the screens, this overlay is inflated with a null parent.
		final View v = Layer.inflar(getActivity(), R.layout.inc_arbol_ofertas, null, false);
		if(v == null) return;
		
		// Both buttons below remove this overlay through this id.
		v.setId(R.layout.inc_arbol_ofertas);
		// body is cast to LinearLayout further down, so the layout's contenido view must be a
		// LinearLayout.
		final View body = v.findViewById(R.id.inc_arbol_ofertas_ll_contenido);
		final View botones = v.findViewById(R.id.inc_arbol_ofertas_ll_botones);
		
		final TextView inc_arbol_ofertas_tv_titulo = ((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_titulo));
		final TextView inc_arbol_ofertas_tv_descripcion = ((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_descripcion));
		final View inc_arbol_ofertas_iv_later = v.findViewById(R.id.inc_arbol_ofertas_iv_later);
		final TextView inc_arbol_ofertas_tv_later = ((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_later));
		final View inc_arbol_ofertas_iv_now = v.findViewById(R.id.inc_arbol_ofertas_iv_now);
		final TextView inc_arbol_ofertas_tv_now = ((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_now));
		
		// The title is hidden, so only the description carries the message.
		inc_arbol_ofertas_tv_titulo.setVisibility(View.GONE);
		
		inc_arbol_ofertas_tv_descripcion.setText(Lang.get("reputacion", "debes_conectar"));
		
		// Later only removes the overlay, which leaves the first screen as it was and the request
		// unsent.
		inc_arbol_ofertas_iv_later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_arbol_ofertas);
			}
		});
			
		inc_arbol_ofertas_tv_later.setText(Lang.get("misiones", "en_otro_momento"));
		
		// Now removes the overlay first and then replaces this whole fragment with MiCuenta.
		inc_arbol_ofertas_iv_now.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				miInterfaz.removeLayerById(R.layout.inc_arbol_ofertas);
				
				//Creamos el fragmento
				MiCuenta miCuenta = new MiCuenta();
				
				//Cargamos el fragment:
				miInterfaz.cambiarDeFragment(miCuenta);
			}
		});
		
		inc_arbol_ofertas_tv_now.setText(Lang.get("misiones", "ir_ya"));
		
		// Each child of the body is hidden so it can fade in one at a time after the body has
		// finished growing.
		for(int i = 0; i < ((LinearLayout)body).getChildCount(); i++)
			((LinearLayout)body).getChildAt(i).setVisibility(View.INVISIBLE);
		
		// The buttons stay GONE, with no size, until the scale ends. That keeps them out of the
		// growing body's layout.
		botones.setVisibility(View.GONE);
		
		// The body grows from zero to full height over 500 ms. The pivot is set to its top edge
		// just before start, so it unrolls downward.
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(body, "scaleY", 0.0f, 1.0f);
		scaleY.setDuration(500);
		scaleY.setInterpolator(new AccelerateInterpolator());
		
		scaleY.addListener(new AnimListener(){
			@Override
			public void onAnimationEnd(Animator animation){
				// Buttons become VISIBLE here, but they only get a size after the next layout
				// pass.
				botones.setVisibility(View.VISIBLE);
				
				// Posting waits for that layout, so the slide below runs with the buttons' real
				// height.
				botones.post(new Runnable() {
					@Override
					public void run() {
						// With RELATIVE_TO_SELF, a fromY of 2 starts the buttons two of their own
						// heights below their place. They slide up to 0 in 100 ms.
						TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
								Animation.RELATIVE_TO_SELF, 0, 
								Animation.RELATIVE_TO_SELF, 2, 
								Animation.RELATIVE_TO_SELF, 0);
						ta.setDuration(100);
						ta.setInterpolator(new LinearInterpolator());
						
						botones.startAnimation(ta);
					}
				});
				
				// Children fade in over 300 ms, with start delays of i*100. Child 0 starts at
				// once, child 1 at 100 ms and child 2 at 200 ms, so they appear one after another.
				for(int i = 0; i < ((LinearLayout)body).getChildCount(); i++){
					final View item = ((LinearLayout)body).getChildAt(i);
					ObjectAnimator alpha = ObjectAnimator.ofFloat(item, "alpha", 0.0f, 1.0f);
					alpha.setDuration(300);
					alpha.setStartDelay(i * 100);
					alpha.addListener(new Animator.AnimatorListener(){
						@Override
						public void onAnimationStart(Animator animation){
							// Each child was INVISIBLE, so it must be made VISIBLE once its fade
							// starts or the alpha change would not show.
							item.setVisibility(View.VISIBLE);						
						}
						@Override
						public void onAnimationEnd(Animator animation){}
						@Override
						public void onAnimationCancel(Animator animation){}
						@Override
						public void onAnimationRepeat(Animator animation){}
					});
					alpha.start();
				}
			}
		});

		// A pivotY of 0 makes scaleY grow from the top edge instead of the centre.
		ViewHelper.setPivotY(body, 0);
		scaleY.start();
		
		// The overlay layer is added after its animation has been started.
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Fades the texts group in over 650 ms after delay. The work is posted so it runs after the
	 * view is attached and laid out, like the other entrance helpers.
	 */
	private void loadAnimateTextos(final View v, final int delay){
		v.post(new Runnable() {
			@Override
			public void run() {
				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				
				ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f);
				alpha.setDuration(650);
				alpha.setStartDelay(delay);
				alpha.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						v.setVisibility(View.VISIBLE);
					}
				});
				alpha.start();
			}
		});
	}
	
	
	/**
	 * Slides the calculate block in from off the left edge after delay. Its width and screen
	 * position are 0 before layout, which is why the work is posted.
	 */
	private void loadAnimateCalcula(final View v, final int delay){
		v.post(new Runnable() {
			@Override
			public void run() {
				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				
				// The start offset is -(screen x + width), which puts the view's right edge at the
				// screen's left edge. For example, at x=40 with width 200 it starts at -240 and
				// moves to 0 over 450 ms.
				ObjectAnimator tx = ObjectAnimator.ofFloat(v, "translationX", -loc[0] - v.getWidth(), 0);
				tx.setDuration(450);
				tx.setStartDelay(delay);
				tx.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						v.setVisibility(View.VISIBLE);
					}
				});
				tx.start();
			}
		});
	}
	
	/**
	 * Slides the reputation view up from a distance equal to its parent's height. A parent 1200 px
	 * tall makes it start 1200 px lower and rise to 0 over 450 ms. The parent height is only known
	 * after layout, hence the post.
	 */
	private void loadAnimateRv(final View v, final int delay){		
		v.post(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator ty = ObjectAnimator.ofFloat(v, "translationY", ((View)v.getParent()).getHeight(), 0);
				ty.setDuration(450);
				ty.setStartDelay(delay);
				ty.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						v.setVisibility(View.VISIBLE);
					}
				});
				ty.start();
			}
		});
	}
	
	/**
	 * Slides the two spotlights in from opposite sides, the left one from minus its width and the
	 * right one from plus its width. They play together over 350 ms after delay, posted on the
	 * right image so the widths are read after layout.
	 */
	private void loadAnimateFocos(final View v, final int delay){
		final ImageView reputacion_ivs_spotlight_left = (ImageView) v.findViewById(R.id.reputacion_ivs_spotlight_left);
		final ImageView reputacion_iv_spotlight_right = (ImageView) v.findViewById(R.id.reputacion_iv_spotlight_right);
		reputacion_iv_spotlight_right.post(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator txL = ObjectAnimator.ofFloat(reputacion_ivs_spotlight_left, "translationX", -reputacion_ivs_spotlight_left.getWidth(), 0);
				txL.setDuration(350);
				txL.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion_ivs_spotlight_left.setVisibility(View.VISIBLE);
					}
				});
				
				ObjectAnimator txR = ObjectAnimator.ofFloat(reputacion_iv_spotlight_right, "translationX", reputacion_iv_spotlight_right.getWidth(), 0);
				txR.setDuration(350);
				txR.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion_iv_spotlight_right.setVisibility(View.VISIBLE);
					}
				});
				
				AnimatorSet as = new AnimatorSet();
				as.playTogether(txL, txR);
				as.setStartDelay(delay);
				as.start();
			}
		});
	}
	
	/**
	 * Starts a timed analytics event keyed by the class name. onStop ends it with the same string,
	 * so both keys must stay built the same way.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: " + this.getClass().getName(), true);
    }
    
    public void onStop() {
    	FlurryAgent.endTimedEvent("Fragment: " + this.getClass().getName());
    	super.onStop();
    }
    
    /**
     * The layers were added through miInterfaz rather than to this fragment's view, so they are
     * cleared here together with that view.
     */
    public void onDestroyView(){
		miInterfaz.removeAllViews();
		super.onDestroyView();
	}
	
    /**
     * Builds the second screen from receivedData, which must already hold datos.user_reputacion,
     * datos.mi_categoria and datos.valor_total. Each section row shows its formatted valor, a
     * points label and stars from its rango.
     */
    private void loadReputacion2(){
    	// The first screen is removed before this one is inflated, so only one reputation screen
    	// layer is present at a time.
    	miInterfaz.removeLayerById(R.layout.reputacion);
    	
		final View v = Layer.inflar(getActivity(), R.layout.reputacion2, miInterfaz.getParentViewContainer(), false);
		if(v == null) return;
		
		v.setId(R.layout.reputacion2);
		
		// Each section object in user_reputacion carries valor and rango, and torneos also has
		// pack. mi_categoria carries categoria and a premios object with cash, shields and
		// num_jugadores.
		JSONObject jUserRep = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("user_reputacion").toJSONObject();
		JSONObject jMiCat = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("mi_categoria").toJSONObject();
		
		final ImageView iv_close = (ImageView) v.findViewById(R.id.iv_close);
		final TextView reputacion2_head_tv_titulo = (TextView) v.findViewById(R.id.reputacion2_head_tv_titulo);
		final ImageView reputacion2_iv_continuar = (ImageView) v.findViewById(R.id.reputacion2_iv_continuar);
		
		final LinearLayout reputacion2_ll_premios = (LinearLayout) v.findViewById(R.id.reputacion2_ll_premios);
		final ScrollView reputacion2_sv = (ScrollView) v.findViewById(R.id.reputacion2_sv);
		
		final TextView reputacion2_tv_exitos_title = (TextView) v.findViewById(R.id.reputacion2_tv_exitos_title);
		
		final TextView reputacion2_tv_nivel_title = (TextView) v.findViewById(R.id.reputacion2_tv_nivel_title);
		final TextView reputacion2_tv_nivel_value = (TextView) v.findViewById(R.id.reputacion2_tv_nivel_value);
		final RelativeLayout reputacion2_rl_nivel_estrellas = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_nivel_estrellas);
		
		final TextView reputacion2_tv_ligas_title = (TextView) v.findViewById(R.id.reputacion2_tv_ligas_title);
		final TextView reputacion2_tv_ligas_value = (TextView) v.findViewById(R.id.reputacion2_tv_ligas_value);
		final RelativeLayout reputacion2_rl_ligas_estrellas = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_ligas_estrellas);
		
		final TextView reputacion2_tv_torneos_title = (TextView) v.findViewById(R.id.reputacion2_tv_torneos_title);
		final TextView reputacion2_tv_torneos_value = (TextView) v.findViewById(R.id.reputacion2_tv_torneos_value);
		final RelativeLayout reputacion2_rl_torneos_estrellas = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_torneos_estrellas);
		
		final TextView reputacion2_tv_jugadores_title = (TextView) v.findViewById(R.id.reputacion2_tv_jugadores_title);
		final TextView reputacion2_tv_jugadores_value = (TextView) v.findViewById(R.id.reputacion2_tv_jugadores_value);
		final RelativeLayout reputacion2_rl_jugadores_estrellas = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_jugadores_estrellas);
		
		final TextView reputacion2_tv_cashshields_title = (TextView) v.findViewById(R.id.reputacion2_tv_cashshields_title);
		final TextView reputacion2_tv_cashshields_value = (TextView) v.findViewById(R.id.reputacion2_tv_cashshields_value);
		final RelativeLayout reputacion2_rl_cashshields_estrellas = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_cashshields_estrellas);
		
		final RelativeLayout reputacion2_rl_master_stars = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_master_stars);
		final TextView reputacion2_tv_master_value = (TextView) v.findViewById(R.id.reputacion2_tv_master_value);
		
		final TextView reputacion2_tv_bonus_title = (TextView) v.findViewById(R.id.reputacion2_tv_bonus_title);
		final ImageView reputacion2_iv_premios_medal = (ImageView) v.findViewById(R.id.reputacion2_iv_premios_medal);
		final ImageView reputacion2_iv_premios_medal_shield = (ImageView) v.findViewById(R.id.reputacion2_iv_premios_medal_shield);
		final TextView reputacion2_tv_medal = (TextView) v.findViewById(R.id.reputacion2_tv_medal);
		final ImageView reputacion2_iv_cash = (ImageView) v.findViewById(R.id.reputacion2_iv_cash);
		final TextView reputacion2_tv_cash = (TextView) v.findViewById(R.id.reputacion2_tv_cash);		
		final ImageView reputacion2_iv_shields = (ImageView) v.findViewById(R.id.reputacion2_iv_shields);
		final TextView reputacion2_tv_shields = (TextView) v.findViewById(R.id.reputacion2_tv_shields);
		final ImageView reputacion2_iv_players = (ImageView) v.findViewById(R.id.reputacion2_iv_players);
		final TextView reputacion2_tv_players = (TextView) v.findViewById(R.id.reputacion2_tv_players);
		final TextView reputacion2_tv_continuar = (TextView) v.findViewById(R.id.reputacion2_tv_continuar);
		
		final TextView reputacion2_tv_more_reputation = (TextView) v.findViewById(R.id.reputacion2_tv_more_reputation);
		final ImageView reputacion2_iv_medal_more_info = (ImageView) v.findViewById(R.id.reputacion2_iv_medal_more_info);

		// Animación
		final RelativeLayout reputacion2_rl_puntos = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_puntos);
		final RelativeLayout reputacion2_rl_continuar = (RelativeLayout) v.findViewById(R.id.reputacion2_rl_continuar);

				
		iv_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.finishFragment();
			}
		});
		
		reputacion2_tv_continuar.setText(Lang.get("comun", "continuar"));
		reputacion2_head_tv_titulo.setText(Lang.get("reputacion", "reputacion_manager"));
		
		// Returning true consumes every touch, so the scroll view can't be scrolled until the
		// continue button is pressed.
		reputacion2_sv.setOnTouchListener(new View.OnTouchListener(){   
			@Override
			public boolean onTouch(View v, MotionEvent event) {    
				return true; 
			}
		});    
		
		// The first press gives scrolling back through a listener that returns false, reveals the
		// rewards block and scrolls down to it. It then replaces its own listener, so a second
		// press opens the third screen.
		reputacion2_iv_continuar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View vv){
				reputacion2_sv.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event){
						return false;
					}
				});
				reputacion2_ll_premios.setVisibility(View.VISIBLE);
				reputacion2_sv.fullScroll(ScrollView.FOCUS_DOWN);
				
				vv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vv){
						loadReputacion3();
					}
				});
			}
		});
		
		reputacion2_tv_exitos_title.setText(Lang.get("reputacion", "logros_tempoarada"));
		
		reputacion2_tv_nivel_title.setText(Lang.get("comun", "nivel"));
		// formatearNumero formats valor and the localized points label is appended. setStarsImages
		// then sets the stars from rango.
		reputacion2_tv_nivel_value.setText(Functions.formatearNumero(Data.getInstance(jUserRep).getJSONObject("nivel").getInt("valor").toInt()) + " " + Lang.get("clasificacion", "ptos"));
		setStarsImages(reputacion2_rl_nivel_estrellas, Data.getInstance(jUserRep).getJSONObject("nivel").getInt("rango").toInt());
		
		reputacion2_tv_ligas_title.setText(Lang.get("seccion", "liga"));
		reputacion2_tv_ligas_value.setText(Functions.formatearNumero(Data.getInstance(jUserRep).getJSONObject("ligas").getInt("valor").toInt()) + " " + Lang.get("clasificacion", "ptos"));
		setStarsImages(reputacion2_rl_ligas_estrellas, Data.getInstance(jUserRep).getJSONObject("ligas").getInt("rango").toInt());
		
		// The tournaments title has its $$$ placeholder filled with the pack string from the
		// reply.
		reputacion2_tv_torneos_title.setText(Lang.get("reputacion", "torneos_value").replace("$$$", Data.getInstance(jUserRep).getJSONObject("torneos").getString("pack").toString()));
		reputacion2_tv_torneos_value.setText(Functions.formatearNumero(Data.getInstance(jUserRep).getJSONObject("torneos").getInt("valor").toInt()) + " " + Lang.get("clasificacion", "ptos"));
		setStarsImages(reputacion2_rl_torneos_estrellas, Data.getInstance(jUserRep).getJSONObject("torneos").getInt("rango").toInt());
		
		reputacion2_tv_jugadores_title.setText(Lang.get("reputacion", "players_value"));
		reputacion2_tv_jugadores_value.setText(Functions.formatearNumero(Data.getInstance(jUserRep).getJSONObject("jugadores").getInt("valor").toInt()) + " " + Lang.get("clasificacion", "ptos"));
		setStarsImages(reputacion2_rl_jugadores_estrellas, Data.getInstance(jUserRep).getJSONObject("jugadores").getInt("rango").toInt());
		
		reputacion2_tv_cashshields_title.setText(Lang.get("reputacion", "cash_shields"));
		reputacion2_tv_cashshields_value.setText(Functions.formatearNumero(Data.getInstance(jUserRep).getJSONObject("cash_shields").getInt("valor").toInt()) + " " + Lang.get("clasificacion", "ptos"));
		setStarsImages(reputacion2_rl_cashshields_estrellas, Data.getInstance(jUserRep).getJSONObject("cash_shields").getInt("rango").toInt());
		
		// The large stars use the player's categoria, not a section rango.
		setStarsBigImages(reputacion2_rl_master_stars, Data.getInstance(jMiCat).getInt("categoria").toInt());
		// Shows the total as 0 until the count-up starts. The bold style and the 0xFF79ABE0 colour
		// cover only s1, so for a label of length n the span is [0, n) and the number after it
		// keeps the default style.
		String s1 = Lang.get("reputacion", "master_reputation") + ": ";
		String s2 = " 0 " + Lang.get("clasificacion", "ptos");
		String s_f = s1 + s2;
		SpannableString txtSpan = new SpannableString(s_f);
		txtSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, s1.length(), 0);
		txtSpan.setSpan(new ForegroundColorSpan(0xFF79ABE0), 0, s1.length(), 0);
		reputacion2_tv_master_value.setText(txtSpan);
		
		reputacion2_tv_bonus_title.setText(Lang.get("reputacion", "bonus_next_season"));
		// The medal, cash and shields images are each chosen by categoria through the helpers
		// below. Values outside 1–5 fall back to each helper's first image.
		reputacion2_iv_premios_medal.setImageResource(getIdImgMedal(Data.getInstance(jMiCat).getInt("categoria").toInt()));
		// The shield image is loaded from a CDN URL built from Config.id_equipo and fades in once
		// it is set.
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + Config.id_equipo +".png")
				,  reputacion2_iv_premios_medal_shield, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		reputacion2_tv_medal.setText(getStringMedal(Data.getInstance(jMiCat).getInt("categoria").toInt()));
		reputacion2_iv_cash.setImageResource(getIdImgCash(Data.getInstance(jMiCat).getInt("categoria").toInt()));
		reputacion2_tv_cash.setText("+" + Functions.formatearNumero(Data.getInstance(jMiCat).getJSONObject("premios").getInt("cash").toInt()) + " " + Lang.get("comun", "cash"));
		reputacion2_iv_shields.setImageResource(getIdImgShields(Data.getInstance(jMiCat).getInt("categoria").toInt()));
		reputacion2_tv_shields.setText("+" + Functions.formatearNumero(Data.getInstance(jMiCat).getJSONObject("premios").getInt("shields").toInt()) + " " + Lang.get("comun", "escudos"));
		// The players image is chosen by num_jugadores, not by categoria.
		reputacion2_iv_players.setImageResource(getIdImgPlayers(Data.getInstance(jMiCat).getJSONObject("premios").getInt("num_jugadores").toInt()));
		// The same count fills the $$$ placeholder of the players bonus text.
		reputacion2_tv_players.setText(Lang.get("reputacion", "bonus_player").replace("$$$", Functions.formatearNumero(Data.getInstance(jMiCat).getJSONObject("premios").getInt("num_jugadores").toInt())));
		
		reputacion2_tv_more_reputation.setText(Lang.get("reputacion", "ver_todas_reputaciones"));
		reputacion2_tv_more_reputation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadReputationsOverlay();
			}
		});
		
		reputacion2_iv_medal_more_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMedalOverlay();
			}
		});
		
		// The points block, big stars, total and continue button are hidden so the posted runnable
		// can bring them in one after another.
		reputacion2_rl_puntos.setVisibility(View.INVISIBLE);
		reputacion2_rl_master_stars.setVisibility(View.INVISIBLE);
		reputacion2_tv_master_value.setVisibility(View.INVISIBLE);
		reputacion2_rl_continuar.setVisibility(View.INVISIBLE);
		
		// Posted because the slide distances use widths that are 0 before layout.
		reputacion2_rl_puntos.post(new Runnable() {
			@Override
			public void run() {
				reputacion2_rl_puntos.setVisibility(View.VISIBLE);
				// The points block is made visible right away and slides in from minus its own
				// width over 750 ms.
				ObjectAnimator tx = ObjectAnimator.ofFloat(reputacion2_rl_puntos, "translationX", -reputacion2_rl_puntos.getWidth(), 0);
				tx.setDuration(750);
				tx.start();
				
				// The big stars start a full screen width (v.getWidth()) to the right. They slide
				// in after 200 ms and become visible only when their slide begins.
				ObjectAnimator txStars = ObjectAnimator.ofFloat(reputacion2_rl_master_stars, "translationX", v.getWidth(), 0);
				txStars.setDuration(750);
				txStars.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion2_rl_master_stars.setVisibility(View.VISIBLE);
					}
				});
				txStars.setStartDelay(200);
				txStars.start();
				
				// The total text fades in after 400 ms.
				ObjectAnimator alphaPoints = ObjectAnimator.ofFloat(reputacion2_tv_master_value, "alpha", 0.0f, 1.0f);
				alphaPoints.setDuration(750);
				alphaPoints.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion2_tv_master_value.setVisibility(View.VISIBLE);						
					}
				});
				alphaPoints.setStartDelay(400);
				alphaPoints.start();
				
				// Counts from 0 to datos.valor_total over 1700 ms, starting after 500 ms, so it
				// runs from 500 to 2200 ms. ofInt makes each animated value an Integer, which the
				// cast below relies on.
				ValueAnimator va = ValueAnimator.ofInt(0,Data.getInstance(receivedData).getJSONObject("datos").getInt("valor_total").toInt());
				va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int value = (Integer) animation.getAnimatedValue();
						// The styled text is rebuilt on every frame, with the same label-only span
						// as the initial 0 text.
						String s1 = Lang.get("reputacion", "master_reputation") + ": ";
						String s2 = Functions.formatearNumero(value) + " " + Lang.get("clasificacion", "ptos");
						String s_f = s1 + s2;
						SpannableString txtSpan = new SpannableString(s_f);
						txtSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, s1.length(), 0);
						txtSpan.setSpan(new ForegroundColorSpan(0xFF79ABE0), 0, s1.length(), 0);
						reputacion2_tv_master_value.setText(txtSpan);
					}
				});
				va.setDuration(1700);
				va.setStartDelay(500);
				va.start();
				
				// The continue button fades in from 1900 to 2650 ms, so it appears while the
				// count-up is still in its last 300 ms.
				ObjectAnimator alphaButton = ObjectAnimator.ofFloat(reputacion2_rl_continuar, "alpha", 0.0f, 1.0f);
				alphaButton.setDuration(750);
				alphaButton.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion2_rl_continuar.setVisibility(View.VISIBLE);						
					}
				});
				alphaButton.setStartDelay(1900);
				alphaButton.start();
			}
		});
		
		miInterfaz.setLayer(v);
	}
    
	/**
	 * Lists the reward tiers in one overlay. The row count comes from the layout's children, and
	 * child i is filled from category 5-i of datos.all_categorias.
	 */
	private void loadReputationsOverlay(){
		final View v = Layer.inflar(getActivity(), R.layout.inc_reputations, miInterfaz.getParentViewContainer(), false);
		if(v == null) return;

		v.setId(R.layout.inc_reputations);
		
		// all_categorias is keyed by category number as a string, and each entry holds a premios
		// object.
		JSONObject jRep = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("all_categorias").toJSONObject();
		LinearLayout inc_reputations_ll_container = (LinearLayout) v.findViewById(R.id.inc_reputations_ll_container);
		TextView inc_reputations_tv_title = (TextView) v.findViewById(R.id.inc_reputations_tv_title);
		ImageView iv_close = (ImageView) v.findViewById(R.id.iv_close);
		
		iv_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_reputations);
			}
		});
		
		inc_reputations_tv_title.setText(Lang.get("reputacion", "reputations"));

		View item;
		JSONObject jPremios;
		ImageView item_reputations_iv_medal;
		LinearLayout item_reputations_ll_background;
		TextView item_reputations_tv_title;
		TextView item_reputations_tv_mas;
		TextView item_reputations_tv_desc;
		
		// Rows run from the highest category down: i=0 reads key "5" and i=4 reads key "1".
		for(int i = 0; i < inc_reputations_ll_container.getChildCount(); i++){
			String tipo = "";
			String desde = "";
			item = inc_reputations_ll_container.getChildAt(i);
			// 5-i+"" is evaluated left to right, so the subtraction happens first. For i=1 it
			// gives 4, then the string "4".
			jPremios = Data.getInstance(jRep).getJSONObject(5-i+"").getJSONObject("premios").toJSONObject();
			item_reputations_iv_medal = (ImageView) item.findViewById(R.id.item_reputations_iv_medal);
			item_reputations_ll_background = (LinearLayout) item.findViewById(R.id.item_reputations_ll_background);
			item_reputations_tv_title = (TextView) item.findViewById(R.id.item_reputations_tv_title);
			item_reputations_tv_mas = (TextView) item.findViewById(R.id.item_reputations_tv_mas);
			item_reputations_tv_desc = (TextView) item.findViewById(R.id.item_reputations_tv_desc);
			
			// Each of the first five rows gets a fixed tier name, range text and title colour. The
			// range numbers are passed as literal strings into from_Xm_Ym.
			if(i == 0){
				tipo = Lang.get("reputacion", "master");
				desde = Lang.get("reputacion", "more_15m");
				item_reputations_tv_title.setTextColor(0xFF92814A);
			}
			else if(i == 1){
				tipo = Lang.get("reputacion", "champion");
				desde = Functions.replaceText(Lang.get("reputacion", "from_Xm_Ym"), "10.000", "15.000");
				item_reputations_tv_title.setTextColor(0xFF92814A);
			}
			else if(i == 2){
				tipo = Lang.get("torneos", "oro");
				desde = Functions.replaceText(Lang.get("reputacion", "from_Xm_Ym"), "6.000", "9.999");
				item_reputations_tv_title.setTextColor(0xFF92814A);
			}
			else if(i == 3){
				tipo = Lang.get("torneos", "plata");
				desde = Functions.replaceText(Lang.get("reputacion", "from_Xm_Ym"), "2.000", "5.999");
				item_reputations_tv_title.setTextColor(0xFF939393);
			}
			else if(i == 4){
				tipo = Lang.get("torneos", "bronce");
				desde = Lang.get("reputacion", "less_2m");
				item_reputations_tv_title.setTextColor(0xFF7E5540);
			}
			
			// The medal image uses the same 5-i category number as the data key, so the image and
			// rewards in a row always match.
			item_reputations_tv_title.setText(tipo);
			item_reputations_iv_medal.setImageResource(getIdImgMedalInfoMedalla(5-i));
			// Rows alternate colours: even rows get 0xFF222222 and odd rows get 0xFF333333.
			item_reputations_ll_background.setBackgroundColor(i % 2 == 0 ? 0xFF222222 : 0xFF333333);
			item_reputations_tv_mas.setText(desde);
			// all_rewards_type is filled in this order: player count (unformatted), then formatted
			// shields, then formatted cash.
			item_reputations_tv_desc.setText(Functions.replaceText(Lang.get("reputacion", "all_rewards_type"), 
					Data.getInstance(jPremios).getInt("num_jugadores").toInt()+""
					, Functions.formatearNumero(Data.getInstance(jPremios).getInt("shields").toInt())
					, Functions.formatearNumero(Data.getInstance(jPremios).getInt("cash").toInt())));
		}
		miInterfaz.setLayer(v);
	}
	
	@SuppressWarnings("deprecation")
	private void loadMedalOverlay(){
		JSONObject jMiCat = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("mi_categoria").toJSONObject();
		final View v = Layer.inflar(getActivity(), R.layout.inc_medal_info, miInterfaz.getParentViewContainer(), false);
		if(v == null) return;

		v.setId(R.layout.inc_medal_info);
		
		// The category is read once and passed to all three lookups below.
		int categoria = Data.getInstance(jMiCat).getInt("categoria").toInt();
		
		ImageView iv_close = (ImageView) v.findViewById(R.id.iv_close);
		TextView inc_medal_info_tv_title = (TextView) v.findViewById(R.id.inc_medal_info_tv_title);
		LinearLayout inc_medal_info_ll_fondo = (LinearLayout) v.findViewById(R.id.inc_medal_info_ll_fondo);
		ImageView inc_medal_info_iv_medalla = (ImageView) v.findViewById(R.id.inc_medal_info_iv_medalla);
		TextView inc_medal_info_tv_detalles = (TextView) v.findViewById(R.id.inc_medal_info_tv_detalles);
		TextView inc_medal_info_tv_desc = (TextView) v.findViewById(R.id.inc_medal_info_tv_desc);
		
		iv_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing removes only this overlay and leaves the second screen underneath.
				miInterfaz.removeLayerById(R.layout.inc_medal_info);
			}
		});
		
		inc_medal_info_tv_title.setText(getStringMedal(categoria));
		inc_medal_info_ll_fondo.setBackgroundResource(getIdImgMedalInfoBackground(categoria));
		inc_medal_info_iv_medalla.setImageResource(getIdImgMedalInfoMedalla(categoria));
		inc_medal_info_tv_detalles.setText(Lang.get("comun", "detalles"));
		inc_medal_info_tv_desc.setText(Lang.get("reputacion", "medal_info"));
		
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Maps categories 1–5 to bronze, silver, gold, champion and master medal images. Any other
	 * value keeps the bronze default.
	 */
	private int getIdImgMedalInfoMedalla(int cat){
		int medal = R.drawable.medal_bronze;
		switch(cat){
		case 1:	medal = R.drawable.medal_bronze; break;
		case 2:	medal = R.drawable.medal_silver; break;
		case 3:	medal = R.drawable.medal_gold; break;
		case 4:	medal = R.drawable.medal_champion; break;
		case 5:	medal = R.drawable.medal_master; break;
		}
		return medal;
	}
	
	/**
	 * Categories 3, 4 and 5 share the gold background. Any value outside 1–5 keeps bronze.
	 */
	private int getIdImgMedalInfoBackground(int cat){
		int background = R.drawable.background_overlay_bronze;
		switch(cat){
		case 1:	background = R.drawable.background_overlay_bronze; break;
		case 2:	background = R.drawable.background_overlay_silver; break;
		case 3: 
		case 4:
		case 5: background = R.drawable.background_overlay_gold; break;
		}
		return background;
	}
	
	/**
	 * Returns the localized medal name for categories 1–5. Any other value keeps the bronze name.
	 */
	private String getStringMedal(int cat){
		String medal = Lang.get("reputacion", "bronze_medal");
		switch(cat){
		case 1: medal = Lang.get("reputacion", "bronze_medal"); break;
		case 2: medal = Lang.get("reputacion", "silver_medal"); break;
		case 3: medal = Lang.get("reputacion", "gold_medal"); break;
		case 4: medal = Lang.get("reputacion", "champion_medal"); break;
		case 5: medal = Lang.get("reputacion", "master_medal"); break;
		}
		return medal;
	}
	
	/**
	 * Maps categories 1–5 to the bonus medal images, with bronze for any other value.
	 */
	private int getIdImgMedal(int cat){
		int bonus = R.drawable.bonus_medal_bronze;
		switch(cat){
		case 1: bonus = R.drawable.bonus_medal_bronze; break;
		case 2: bonus = R.drawable.bonus_medal_silver; break;
		case 3: bonus = R.drawable.bonus_medal_gold; break;
		case 4: bonus = R.drawable.bonus_medal_champion; break;
		case 5: bonus = R.drawable.bonus_medal_master; break;
		}
		return bonus;
	}
	
	/**
	 * Maps categories 1–5 to bonus_cash_1 through bonus_cash_5. Any other value gives
	 * bonus_cash_1.
	 */
	private int getIdImgCash(int cat){
		int bonus = R.drawable.bonus_cash_1;
		switch(cat){
		case 1: bonus = R.drawable.bonus_cash_1; break;
		case 2: bonus = R.drawable.bonus_cash_2; break;
		case 3: bonus = R.drawable.bonus_cash_3; break;
		case 4: bonus = R.drawable.bonus_cash_4; break;
		case 5: bonus = R.drawable.bonus_cash_5; break;
		}
		return bonus;
	}
	
	/**
	 * Maps categories 1–5 to bonus_shields_1 through bonus_shields_5. Any other value gives
	 * bonus_shields_1.
	 */
	private int getIdImgShields(int cat){
		int bonus = R.drawable.bonus_shields_1;
		switch(cat){
		case 1: bonus = R.drawable.bonus_shields_1; break;
		case 2: bonus = R.drawable.bonus_shields_2; break;
		case 3: bonus = R.drawable.bonus_shields_3; break;
		case 4: bonus = R.drawable.bonus_shields_4; break;
		case 5: bonus = R.drawable.bonus_shields_5; break;
		}
		return bonus;
	}
	
	/**
	 * Maps a player count of 1, 2 or 3 to its image. Any other count keeps the initial
	 * bonus_shields_1.
	 */
	private int getIdImgPlayers(int jugadores){
		int bonus = R.drawable.bonus_shields_1;
		switch(jugadores){
		case 1: bonus = R.drawable.bonus_1_player; break;
		case 2: bonus = R.drawable.bonus_2_player; break;
		case 3: bonus = R.drawable.bonus_3_player; break;
		}
		return bonus;
	}
	
	/**
	 * Expects the first three children of rl to be ImageViews. The middle one always shows, with
	 * its image set by rango: 1 to 3 give a single star of rising metal, 4 adds the left star and
	 * 5 adds both side stars. Other rango values leave only the middle child with its layout
	 * image.
	 */
	private void setStarsBigImages(RelativeLayout rl, int rango){
		ImageView iv1 = (ImageView) rl.getChildAt(0);
		ImageView iv2 = (ImageView) rl.getChildAt(1);
		ImageView iv3 = (ImageView) rl.getChildAt(2);
		iv1.setVisibility(View.GONE);
		iv3.setVisibility(View.GONE);
		
		switch(rango){
		case 1: iv2.setImageResource(R.drawable.bronze_gold_big); break; // 1 estrella
		case 2: iv2.setImageResource(R.drawable.star_silver_big); break; // 1 estrella
		case 3: iv2.setImageResource(R.drawable.star_gold_big); break; // 1 estrella
		case 4: iv1.setVisibility(View.VISIBLE); iv2.setImageResource(R.drawable.star_gold_big); break; // 2 estrellas
		case 5: iv1.setVisibility(View.VISIBLE); iv3.setVisibility(View.VISIBLE); iv2.setImageResource(R.drawable.star_gold_big); break; // 3 estrellas				
		}
	}
	
	/**
	 * Same three-child rule, but the third child is the one always shown. For example, rango 4
	 * shows the second and third children as gold and rango 5 shows all three. Other rango values
	 * leave only the third child with its layout image.
	 */
	private void setStarsImages(RelativeLayout rl, int rango){
		ImageView iv1 = (ImageView) rl.getChildAt(0);
		ImageView iv2 = (ImageView) rl.getChildAt(1);
		ImageView iv3 = (ImageView) rl.getChildAt(2);
		iv1.setVisibility(View.GONE);
		iv2.setVisibility(View.GONE);
		
		switch(rango){
		case 1: iv3.setImageResource(R.drawable.bronze_gold); break; // 1 estrella
		case 2: iv3.setImageResource(R.drawable.star_silver); break;
		case 3: iv3.setImageResource(R.drawable.star_gold); break;
		case 4: iv2.setVisibility(View.VISIBLE); iv3.setImageResource(R.drawable.star_gold); break;
		case 5: iv1.setVisibility(View.VISIBLE); iv2.setVisibility(View.VISIBLE); iv3.setImageResource(R.drawable.star_gold); break;
		}
	}
	
	/**
	 * Builds the final screen after removing the second one. It shows three numbered steps and a
	 * row for each connected account, whose text is filled in once that account's data refreshes.
	 */
	private void loadReputacion3(){
		miInterfaz.removeLayerById(R.layout.reputacion2);
    	
		final View v = Layer.inflar(getActivity(), R.layout.reputacion3, miInterfaz.getParentViewContainer(), false);
		if(v == null) return;
		
		v.setId(R.layout.reputacion3);
		
		final TextView reputacion3_head_tv_titulo = (TextView) v.findViewById(R.id.reputacion3_head_tv_titulo);
		final ImageView iv_close = (ImageView) v.findViewById(R.id.iv_close);
		final TextView reputacion3_tv_step1_title = (TextView) v.findViewById(R.id.reputacion3_tv_step1_title);
		final TextView reputacion3_tv_step2_title = (TextView) v.findViewById(R.id.reputacion3_tv_step2_title);
		final TextView reputacion3_tv_step3_title = (TextView) v.findViewById(R.id.reputacion3_tv_step3_title);
		final TextView reputacion3_tv_step2_haz_login = (TextView) v.findViewById(R.id.reputacion3_tv_step2_haz_login);
		final TextView reputacion3_tv_step2_fb = (TextView) v.findViewById(R.id.reputacion3_tv_step2_fb);
		final TextView reputacion3_tv_step2_ftb = (TextView) v.findViewById(R.id.reputacion3_tv_step2_ftb);
		final TextView reputacion3_tv_step3_disfruta = (TextView) v.findViewById(R.id.reputacion3_tv_step3_disfruta);
		final LinearLayout reputacion3_ll_step2_fb = (LinearLayout) v.findViewById(R.id.reputacion3_ll_step2_fb);
		final LinearLayout reputacion3_ll_step2_ftb = (LinearLayout) v.findViewById(R.id.reputacion3_ll_step2_ftb);
		final TextView reputacion3_tv_continuar = (TextView) v.findViewById(R.id.reputacion3_tv_continuar);
		final ImageView reputacion3_iv_continuar = (ImageView) v.findViewById(R.id.reputacion3_iv_continuar);
		
		final RelativeLayout reputacion3_rl_s1 = (RelativeLayout) v.findViewById(R.id.reputacion3_rl_s1);
		final RelativeLayout reputacion3_rl_s2 = (RelativeLayout) v.findViewById(R.id.reputacion3_rl_s2);
		final RelativeLayout reputacion3_rl_s3 = (RelativeLayout) v.findViewById(R.id.reputacion3_rl_s3);
		final RelativeLayout reputacion3_rl_continuar = (RelativeLayout) v.findViewById(R.id.reputacion3_rl_continuar);
		
		final ImageView reputacion3_iv_go = (ImageView) v.findViewById(R.id.reputacion3_iv_go);
		final ImageView reputacion3_iv_coming_soon = (ImageView) v.findViewById(R.id.reputacion3_iv_coming_soon);
				
		reputacion3_tv_continuar.setText(Lang.get("comun", "continuar"));
		reputacion3_iv_continuar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.finishFragment();
			}
		});
		
		reputacion3_head_tv_titulo.setText(Lang.get("reputacion", "reputacion_manager"));
				
		iv_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.finishFragment();
			}
		});
		
		// One reputation_step string is reused for all three titles, with $$$ replaced by the step
		// number.
		reputacion3_tv_step1_title.setText(Lang.get("reputacion", "reputation_step").replace("$$$", "1"));
		reputacion3_tv_step2_title.setText(Lang.get("reputacion", "reputation_step").replace("$$$", "2"));
		reputacion3_tv_step3_title.setText(Lang.get("reputacion", "reputation_step").replace("$$$", "3"));
		reputacion3_tv_step2_haz_login.setText(Lang.get("reputacion", "login_misma"));
		reputacion3_tv_step3_disfruta.setText(Lang.get("reputacion", "disfruta_premios"));
		
		// The Facebook row shows only when id_fb is positive. Its text first has an empty $$$ so
		// something is visible before the refresh ends.
		if(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getInt("id_fb").toInt() > 0){
			reputacion3_tv_step2_fb.setText(Lang.get("reputacion", "con_cuenta").replace("$$$", ""));
			reputacion3_ll_step2_fb.setVisibility(View.VISIBLE);
			// A Handler made with no Looper binds to the thread creating it, here the one building
			// the screen. It acts only on a message whose bundle has fin set to true.
			Handler h = new Handler(){
				@Override
				public void handleMessage(Message msg){
					Bundle b = msg.getData();
					if(b != null){
						boolean fin = b.getBoolean("fin", false);
						// If the fragment has lost its activity by the time the refresh ends, the
						// update is skipped.
						if(fin && getActivity() != null)
							getActivity().runOnUiThread(new Runnable(){
								@Override
								public void run(){
									if(reputacion3_tv_step2_fb != null){
										String email = Data.getInstance(UsuarioGraph.getInstance().getFbGraph()).getString("email").toString();
										String nombre = Data.getInstance(UsuarioGraph.getInstance().getFbGraph()).getString("name").toString();
										String username = Data.getInstance(UsuarioGraph.getInstance().getFbGraph()).getString("username").toString();
										
										// Uses the first non-empty value in the order email, name,
										// username.
										String value = email.length() != 0? email : nombre.length() != 0? nombre : username;
										
										reputacion3_tv_step2_fb.setText(Lang.get("reputacion", "con_cuenta").replace("$$$", value));
									}
								}
							});						
					}
				}
			};
			UsuarioGraph.getInstance().updateFbGraph(h);
		}
		else{
			reputacion3_ll_step2_fb.setVisibility(View.GONE);
		}
		
		// Same pattern for the FTB row, except only the refreshed email fills the placeholder.
		if(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("id_ftb").toInt() > 0){
			reputacion3_ll_step2_ftb.setVisibility(View.VISIBLE);
			reputacion3_tv_step2_ftb.setText(Lang.get("reputacion", "con_cuenta").replace("$$$", ""));
			Handler h = new Handler(){
				@Override
				public void handleMessage(Message msg){
					Bundle b = msg.getData();
					if(b != null){
						boolean fin = b.getBoolean("fin", false);
						if(fin && getActivity() != null)
							getActivity().runOnUiThread(new Runnable(){
								@Override
								public void run(){
									if(reputacion3_tv_step2_ftb != null){
										reputacion3_tv_step2_ftb.setText(Lang.get("reputacion", "con_cuenta")
												.replace("$$$", Data.getInstance(UsuarioGraph.getInstance().getFtbGraph()).getString("email").toString()));
									}
								}
							});						
					}
				}
			};
			UsuarioGraph.getInstance().updateFtbGraph(h);
		}
		else{
			reputacion3_ll_step2_ftb.setVisibility(View.GONE);
		}
		
		// The step blocks fade in over 750 ms each, starting at 0, 400 and 800 ms, and the
		// continue button at 1200 ms. Each is made visible only when its fade starts.
		reputacion3_rl_s1.setVisibility(View.INVISIBLE);
		reputacion3_rl_s2.setVisibility(View.INVISIBLE);
		reputacion3_rl_s3.setVisibility(View.INVISIBLE);
		reputacion3_rl_continuar.setVisibility(View.INVISIBLE);
		
		reputacion3_rl_s1.post(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator alphaS1 = ObjectAnimator.ofFloat(reputacion3_rl_s1, "alpha", 0.0f, 1.0f);
				alphaS1.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion3_rl_s1.setVisibility(View.VISIBLE);
					}
				});
				alphaS1.setDuration(750);
				alphaS1.start();
				
				ObjectAnimator alphaS2 = ObjectAnimator.ofFloat(reputacion3_rl_s2, "alpha", 0.0f, 1.0f);
				alphaS2.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion3_rl_s2.setVisibility(View.VISIBLE);						
					}
				});
				alphaS2.setDuration(750);
				alphaS2.setStartDelay(400);
				alphaS2.start();
				
				ObjectAnimator alphaS3 = ObjectAnimator.ofFloat(reputacion3_rl_s3, "alpha", 0.0f, 1.0f);
				alphaS3.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion3_rl_s3.setVisibility(View.VISIBLE);						
					}
				});
				alphaS3.setDuration(750);
				alphaS3.setStartDelay(800);
				alphaS3.start();
				
				ObjectAnimator alphaBt = ObjectAnimator.ofFloat(reputacion3_rl_continuar, "alpha", 0.0f, 1.0f);
				alphaBt.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation){
						reputacion3_rl_continuar.setVisibility(View.VISIBLE);						
					}
				});
				alphaBt.setDuration(750);
				alphaBt.setStartDelay(1200);
				alphaBt.start();
			}
		});
		
		// Con la nueva versión activa se ofrece descargar el otro juego.
		if(Config.config_reputacion_nueva_version){
			reputacion3_iv_go.setVisibility(View.VISIBLE);
			reputacion3_iv_coming_soon.setVisibility(View.GONE);
			
			reputacion3_iv_go.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Functions.descargarJuegoNuevo(getActivity(), Config.config_package_name);
				}
			});
		}
		else{
			reputacion3_iv_go.setVisibility(View.GONE);
			reputacion3_iv_coming_soon.setVisibility(View.VISIBLE);
		}
		
		// Both buttons on this screen close the whole fragment, which removes all layers in
		// onDestroyView.
		miInterfaz.setLayer(v);
	}
	
}
