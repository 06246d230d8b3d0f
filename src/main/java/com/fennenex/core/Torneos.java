/*
 * Requests tournament data from the server and then either shows a chooser between two worlds or
 * fills a horizontal pager with one card per pack of the chosen world, plus a trophy progress bar.
 * onActivityCreated sets the header text and calls loadData(0), whose callback runnable reads the
 * inherited receivedData and decides between loadSelectorMundos and loadPacks. The chooser's
 * buttons call loadPacks with world index 0 or 1. Every card or trophy click clears the pager
 * through removeHpViews and opens TorneosPack with the pack id, the world index and sometimes a
 * trophy index. onDestroyView cancels the pending request.
 */
package com.fennenex.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.ImageViewPulsado;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.IBoxPreview;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;
import com.fennenex.view.ScrollHorizontalPager;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Torneos extends CommonFragment{
	/**
	 * Colours for the progress numbers: gold for trophies already won, blue for the next one, dark
	 * for the rest.
	 */
	private static final int PROGRESS_GOLD = Color.parseColor("#D0B544");
	private static final int PROGRESS_BLUE = Color.parseColor("#5E9CF1");
	private static final int PROGRESS_DARK = Color.parseColor("#30323F");
	
	/**
	 * Stays true until the chooser has been shown once, so a later loadData call on the same
	 * instance goes straight to loadPacks.
	 */
	private boolean showWorldSelection = true;
	/**
	 * Pixel width of the progress marker after the last animation, used as the start of the next
	 * one so the bar grows from where it was; at 0 the first animation grows from nothing.
	 */
	private int last_completed = 0;
	
	/**
	 * Kept so onDestroyView can cancel a request that is still running.
	 */
	private ConnectToServerAsyncTask dataAT = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.torneos, container, false);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		loadTextos();
		setListeners();
		// Starts on world 0, though the chooser replaces this when the server sends exactly two
		// worlds.
		loadData(0);
	}
	
	public void loadData(final int idMundo){
		// With no view there is nothing to fill, so the fragment closes instead of requesting
		// data.
		if(getView() == null)
			miInterfaz.finishFragment();
		else{
			// Runs after the server reply and does nothing when isErrorManager reports true.
			Runnable rData = new Runnable() {
				public void run() {
					if(!isErrorManager()){
						// The chooser appears only when exactly two worlds arrive, and only once
						// per instance; any other count, or any later load, builds the packs of
						// idMundo directly.
						if(Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("mundos").toJSONArray().length() == 2 && showWorldSelection){
							showWorldSelection = false;
							loadSelectorMundos();
						}
						else
							loadPacks(idMundo);
					}
				}
			};
			dataAT = new ConnectToServerAsyncTask();
			// The request goes to torneos.php with op=dame_datos, and rData travels in the holder
			// so it can run once the reply is stored.
			dataAT.execute(new Connect_Holder("torneos.php",  "op=dame_datos",  2, null, rData));
		}
	}
	
	private void loadPacks(final int idMundo){
		// idMundo indexes this array, so 0 and 1 match the chooser's first and second buttons.
		final JSONArray mundos = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("mundos").toJSONArray();
		final JSONObject currentMundo = Data.getInstance(mundos).getJSONObject(idMundo).toJSONObject();
		final JSONArray packs = Data.getInstance(currentMundo).getJSONArray("packs").toJSONArray();
		
		// IMPLEMENTACION DEL LAYOUT DE PROGRESO
		if(Data.getInstance(currentMundo).getInt("progreso").toInt() == 1){
			final double trofeos_conseguidos = Data.getInstance(currentMundo).getDouble("trofeos_conseguidos").toDouble();
			
			// INICIAR EL NUMERO CON EL COLOR ADECUADO
			LinearLayout ll = (LinearLayout)getView().findViewById(R.id.torneos_progreso_ll_numbers);
			
			// All numbers are reset to dark first, so colours from a previously loaded world don't
			// linger. For example, with 3 trophies and 8 packs, children 0 to 2 turn gold, child 3
			// turns blue and the rest stay dark.
			for(int i = 0; i < ll.getChildCount(); i++)
				((TextView)ll.getChildAt(i)).setTextColor(PROGRESS_DARK);
			
			for(int i = 0; i < (int)trofeos_conseguidos; i++)
				((TextView)ll.getChildAt(i)).setTextColor(PROGRESS_GOLD);
			
			// The blue "next" number is set only while trophies are fewer than packs, so a
			// completed world shows no blue number.
			if((int)trofeos_conseguidos < Data.getInstance(currentMundo).getJSONArray("packs").toJSONArray().length() )
				((TextView)ll.getChildAt((int)trofeos_conseguidos)).setTextColor(PROGRESS_BLUE);
			
			// AGREGAR ANIMACION Y POST AL ELEMENTO DEL MARCADOR
			getView().findViewById(R.id.torneos_rl_progreso_marcador).post(new Runnable() {
				@Override
				public void run() {
					// The view may be gone by the time the posted runnable runs.
					if(getView() != null){
						RelativeLayout rlProgreso = (RelativeLayout)getView().findViewById(R.id.torneos_rl_progreso_marcador);
						
						if (rlProgreso != null){
							// Each trophy counts as 10 percent of a 290 dp track. For example, 3
							// trophies give 30, so the width is 87 dp, converted to pixels; ten
							// trophies fill the track.
							float completed = (float)(trofeos_conseguidos * 10);
							float width_dp = Functions.convertDpToPixel( (float)290 * completed / 100);
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlProgreso.getLayoutParams();
							lp.width = (int) width_dp;
							rlProgreso.setLayoutParams(lp);
							// Over 1250 ms, WidthEvaluator rewrites the width on every frame,
							// moving it from last_completed to the new width.
							ValueAnimator.ofObject(new WidthEvaluator(rlProgreso), last_completed, (int) width_dp).setDuration(1250).start();
							// Stored so the next load animates from this width.
							last_completed = (int) width_dp;
						}
					}
				}
			});
			
			getView().findViewById(R.id.torneos_rl_progreso_raiz).setVisibility(View.VISIBLE);
		}
		else
			getView().findViewById(R.id.torneos_rl_progreso_raiz).setVisibility(View.GONE);
			
		ScrollHorizontalPager hp = (ScrollHorizontalPager)getView().findViewById(R.id.torneos_hp);
		final ImageView iv_bracket = (ImageView)getView().findViewById(R.id.torneos_iv_square);
		
		hp.setInterface(new IBoxPreview() {
			@Override
			public void titleSeccion(String seccion) {}
			
			@Override
			public void moveLittleBox(int scrollX, int scrollY, int maxScrollX, int maxScrollY) {
				// A full scroll moves the marker by a tenth of 289 dp. For example, halfway
				// through the scroll range the left margin is 14.45 dp in pixels.
				float maxWidth = Functions.convertDpToPixel(289) / 10;
				float left_margin = (float)scrollX * maxWidth / (float)maxScrollX;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv_bracket.getLayoutParams();
				lp.leftMargin = (int) left_margin;
				iv_bracket.setLayoutParams(lp);
			}
		});
		
		hp.setItemDivider(1);
		// Clears earlier cards so that switching worlds replaces the pages instead of appending to
		// them.
		hp.removeAllViews();
		
		for(int i = 0; i < packs.length(); i++){
			// A null inflation skips that pack, so the pager can end up with fewer pages than
			// packs.
			View item = Layer.inflar(getActivity(), R.layout.item_torneos_pack, null, false);
			
			if(item != null){
				final JSONObject pack = Data.getInstance(packs).getJSONObject(i).toJSONObject();
				
				// IMAGEN DE FONDO
				if( Data.getInstance(pack).getInt("bloqueado").toInt() == 1 ){
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(pack).getString("imagen_fondo_blocked").toString()), ((ImageView)item.findViewById(R.id.item_torneos_pack_iv_background)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(pack).getString("imagen_bloqueado").toString()), ((ImageView)item.findViewById(R.id.item_torneos_pack_iv_packimg)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));					
				}
				else{
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(pack).getString("imagen_fondo").toString()), ((ImageView)item.findViewById(R.id.item_torneos_pack_iv_background)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(pack).getString("imagen").toString()), ((ImageView)item.findViewById(R.id.item_torneos_pack_iv_packimg)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					 ((ImageViewPulsado)item.findViewById(R.id.item_torneos_pack_iv_packimg)).setEnabled(true);
				}

				// Clicking the pack image opens the pack with only packid and idMundo, and no
				// ultimo_torneo.
				item.findViewById(R.id.item_torneos_pack_iv_packimg).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TorneosPack tp = new TorneosPack();
						Bundle b = new Bundle();
						b.putInt("packid", Data.getInstance(pack).getInt("id").toInt());
						b.putInt("idMundo", idMundo);
						tp.setArguments(b);
						removeHpViews();
						miInterfaz.cambiarDeFragment(tp);
					}
				});
				
				// NOMBRE DEL PACK
				((TextView)item.findViewById(R.id.item_torneos_pack_tv_nombre)).setText(Data.getInstance(pack).getString("nombre").toString());
				
				// TEXTO NUEVO
				if(Data.getInstance(pack).getInt("nuevo").toInt() == 1 )
					item.findViewById(R.id.item_torneos_pack_iv_new).setVisibility(View.VISIBLE);
				else
					item.findViewById(R.id.item_torneos_pack_iv_new).setVisibility(View.INVISIBLE);
					
				// GESTION DE TROFEOS
				item.findViewById(R.id.item_torneos_pack_iv_trofeo01).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TorneosPack tp = new TorneosPack();
						Bundle b = new Bundle();
						b.putInt("packid", Data.getInstance(pack).getInt("id").toInt());
						b.putInt("ultimo_torneo", 0);
						b.putInt("idMundo", idMundo);
						tp.setArguments(b);
						removeHpViews();
						miInterfaz.cambiarDeFragment(tp);
					}
				});
				
				// trofeos is a comma-separated list of cup ids. Two ids use slots 1 and 3, with
				// slot 2 gone, so slot 3 sends ultimo_torneo 1. Three ids fill all three slots.
				// Any other count leaves the slots as inflated, with only the slot-1 listener. A
				// non-numeric id makes parseInt throw.
				final String [] tmp = Data.getInstance(pack).getString("trofeos").toString().split(",");
				if ( tmp.length == 2 ){  // IMAGEN DE FONDO + 2 IMAGENES A VER: VISIBLE,GONE,VISIBLE
					item.findViewById(R.id.item_torneos_pack_iv_trofeo02).setVisibility(View.GONE);
					
					int id_1 = Integer.parseInt(tmp[0]);
					int id_2 = Integer.parseInt(tmp[1]);
					
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo01)).setImageResource(Functions.getIdImgCupTorneo(true, id_1));
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo03)).setImageResource(Functions.getIdImgCupTorneo(true, id_2));
					
					// SET LISTENER IMAGEN 2
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo03)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TorneosPack tp = new TorneosPack();
							Bundle b = new Bundle();
							b.putInt("packid", Data.getInstance(pack).getInt("id").toInt());
							b.putInt("ultimo_torneo", 1);
							b.putInt("idMundo", idMundo);
							tp.setArguments(b);
							removeHpViews();
							miInterfaz.cambiarDeFragment(tp);
						}
					});
					
				}else if ( tmp.length == 3 ){  // IMAGEN DE FONDO + 3 IMAGENES A VER: VISIBLE,VISIBLE,VISIBLE
					// Slot 3 is made visible explicitly for the three-trophy layout.
					item.findViewById(R.id.item_torneos_pack_iv_trofeo03).setVisibility(View.VISIBLE);
					
					int id_1 = Integer.parseInt(tmp[0]);
					int id_2 = Integer.parseInt(tmp[1]);
					int id_3 = Integer.parseInt(tmp[2]);
					
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo01)).setImageResource(Functions.getIdImgCupTorneo(true, id_1));
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo02)).setImageResource(Functions.getIdImgCupTorneo(true, id_2));
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo03)).setImageResource(Functions.getIdImgCupTorneo(true, id_3));
					
					// SET LISTENER IMAGEN 2
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo02)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TorneosPack tp = new TorneosPack();
							Bundle b = new Bundle();
							b.putInt("packid", Data.getInstance(pack).getInt("id").toInt());
							b.putInt("ultimo_torneo", 1);
							b.putInt("idMundo", idMundo);
							tp.setArguments(b);
							removeHpViews();
							miInterfaz.cambiarDeFragment(tp);
						}
					});
					
					// SET LISTENER IMAGEN 3
					((ImageView)item.findViewById(R.id.item_torneos_pack_iv_trofeo03)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TorneosPack tp = new TorneosPack();
							Bundle b = new Bundle();
							b.putInt("packid", Data.getInstance(pack).getInt("id").toInt());
							b.putInt("ultimo_torneo", 2);
							b.putInt("idMundo", idMundo);
							tp.setArguments(b);
							removeHpViews();
							miInterfaz.cambiarDeFragment(tp);
						}
					});
				}
				
				// AGREGAR EL ITEM AL HP
				hp.addView(item);
			}
		}
		
		// The page indicator is attached once all cards are added. The pager then jumps to the
		// server's ultimo_pack index.
		hp.setSeparadorView((LinearLayout)getView().findViewById(R.id.torneos_ll_pageindicator));
		hp.setCurrentScreen(Data.getInstance(currentMundo).getInt("ultimo_pack").toInt(), true);
	}
	
	private void loadSelectorMundos(){
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_selector_mundos, null, false);
		
		if(v != null){
			// The view gets the layout constant as its id, so that removeLayerById with the same
			// constant finds this overlay.
			v.setId(R.layout.inc_torneos_selector_mundos);
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("mundos").getJSONObject(0).getString("imagen").toString()), ((ImageView)v.findViewById(R.id.inc_torneos_selector_mundos_iv_especiales_background)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("mundos").getJSONObject(1).getString("imagen").toString()), ((ImageView)v.findViewById(R.id.inc_torneos_selector_mundos_iv_comunes_background)), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			((TextView)v.findViewById(R.id.inc_torneos_selector_mundos_tv_especiales_title)).setText(Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("mundos").getJSONObject(0).getString("nombre").toString());
			((TextView)v.findViewById(R.id.inc_torneos_selector_mundos_tv_comunes_title)).setText(Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("mundos").getJSONObject(1).getString("nombre").toString());
			
			v.findViewById(R.id.inc_torneos_selector_mundos_iv_especiales_background).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each button drops the back handler registered below, removes the overlay and
					// then loads that world's packs.
					miInterfaz.checkBackRunnable(false, null);
					miInterfaz.removeLayerById(R.layout.inc_torneos_selector_mundos);
					loadPacks(0);
				}
			});
			
			v.findViewById(R.id.inc_torneos_selector_mundos_iv_comunes_background).setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					miInterfaz.checkBackRunnable(false, null);
					miInterfaz.removeLayerById(R.layout.inc_torneos_selector_mundos);
					loadPacks(1);
				}
			});
			
			// While the overlay is up, Back clears the views and closes the whole fragment instead
			// of revealing the empty pager.
			miInterfaz.checkBackRunnable(true, new Runnable() {
				public void run() {
					miInterfaz.removeAllViews();
					miInterfaz.finishFragment();
				}
			});
			miInterfaz.setLayer(v);
		}
	}
	
	private void setListeners(){
	}
	
	private void loadTextos(){
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "torneos"));
	}

	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onPageView();
	    // This timed event is keyed by class name, and onStop ends it using the same string.
	    FlurryAgent.logEvent("Fragment: " + getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: " + getClass().getName());
	    super.onStop();
	}
	
	@Override
	public void onDestroyView(){
		// Cancels any request still in flight when the view is torn down, because its callback
		// reads getView().
		if(dataAT != null)
			dataAT.cancel(true);
		
		super.onDestroyView();
	}
	
	/**
	 * Runs before each navigation: it unbinds the cards' drawables and then empties the pager.
	 */
	private void removeHpViews(){
		LiberarMemoria.unbindDrawablesSingle(getView().findViewById(R.id.torneos_hp));
		((ScrollHorizontalPager)getView().findViewById(R.id.torneos_hp)).removeAllViews();
	}
	
	/**
	 * Resizes its view from each interpolated value, so an animator that only produces numbers
	 * ends up changing the view's width.
	 */
	private class WidthEvaluator extends IntEvaluator{
		private View v;
		public WidthEvaluator(View v) {
			this.v = v;
		}

		@Override
		public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			// For example, from 0 to 200 at fraction 0.25 this yields 50, and the view becomes 50
			// pixels wide.
			int num = super.evaluate(fraction, startValue, endValue);

	        ViewGroup.LayoutParams params = v.getLayoutParams();
	        params.width = num;
	        v.setLayoutParams(params);

	        return num;
		}		
	}
}
