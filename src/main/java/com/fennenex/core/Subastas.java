/*
 * Runs the auction screen as a fragment: it asks subastas.php for data, caches the returned
 * players by id, and shows them in a list with live countdowns. In box mode it can instead show a
 * grid of franchises whose players can be bought directly. Each server callback follows one path:
 * loadJugadores copies the response into jFranquicias and into hmJugadores or hmCompraDirecta,
 * depending on tab_actual, and populateList then rebuilds CompraAdapter or SubastaAdapter from
 * those caches and the filtros flags. SubastaAdapter's notifyDataSetChanged restarts a one-second
 * Timer whose ticks rewrite the visible countdowns and call loadDatos once an auction reaches
 * zero. Bid, buy, player-sheet and club-shop dialogs are layers handed to miInterfaz and closed
 * again by the layout id each is given.
 */
package com.fennenex.core;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Plantilla;
import com.fennenex.data.Usuario;
import com.fennenex.iab.IabManager;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;
import com.fennenex.view.HorizontalListView;
import com.gameanalytics.android.GameAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members of CommonFragment that are used here but declared there: miInterfaz for layers
 * and navigation, isErrorManager to test the last server reply, receivedData and lastReceivedData
 * for reply contents, and ConnectToServerAsyncTask for requests.
 */
public class Subastas extends CommonFragment {
	private TextView tvNoPuja;
	private ListView lvSubastas;
	private SubastaAdapter subadapter;
	
	private View tb;
	private LinearLayout ll_filtros;
	/**
	 * Selected tab, set only by the header buttons: 0 for the auction list, 1 for the player's own
	 * bids, 2 for direct purchase. Tab 2 is set only inside the isBox branch of loadToolbar, so it
	 * is reachable only in box mode.
	 */
	private int tab_actual;
	/**
	 * Countdown ticker created in SubastaAdapter.notifyDataSetChanged. It is cancelled in
	 * populateList, in onDestroyView, and when a visible auction reaches zero, so at most one
	 * ticker is live.
	 */
	private Timer timer;
	/**
	 * True when Config.lic equals 10000. It selects the box header with the direct-purchase
	 * button, makes each data load also call restoreItems, and makes a franchise tap update the
	 * shield image.
	 */
	private boolean isBox;
	
	private GridView gvCompra;
	private CompraAdapter compraAdapter;
	
	private RelativeLayout rlCompraDirectaCambiar;
	/**
	 * Franchise whose players are listed on tab 2. It is set before that list is filled, and
	 * loadConfirmacionComprar appends it as id_franquicia when a purchase is sent from tab 2.
	 */
	private int id_franquicia_actual;
	
	/**
	 * Franchise entries from the last reply that had any. An empty "franquicias" array leaves the
	 * previous list in place, so the grid and restoreItems keep working from older data.
	 */
	private JSONArray jFranquicias; 
	
	/**
	 * Indexes 0 to 3 are the goalkeeper, defender, midfielder and forward filters, matched in
	 * SubastaAdapter.add against the Jugador position constants. Index 4 keeps only players with a
	 * bid state of 1 or 2; it is set true only when the my-bids tab opens.
	 */
	private boolean[] filtros = {true, true, true, true, false};
	/**
	 * Icons for an enabled filter, in the same order as filtros indexes 0 to 3; filtros_off holds
	 * the disabled icons in that order.
	 */
	private int[] filtros_on = {
		R.drawable.auction_gk_on,
		R.drawable.auction_df_on,
		R.drawable.auction_md_on,
		R.drawable.auction_fw_on
	};
	private int[] filtros_off = {
		R.drawable.auction_gk_off,
		R.drawable.auction_df_off,
		R.drawable.auction_md_off,
		R.drawable.auction_fw_off
	};
	
	/**
	 * Most recent bid/buy layer from loadPujarComprar. The ticker reads its countdown TextView
	 * through this field, and onDestroyView unbinds its drawables.
	 */
	private View layerView = null;
	
	//contenidos para cachear resultados
	private LinkedHashMap<Integer, Jugador> hmJugadores;
	/**
	 * Players of the opened franchise on tab 2, keyed by player id. LinkedHashMap keeps the
	 * server's array order for the list. A repeated id keeps its first position but takes the
	 * later object's data.
	 */
	private LinkedHashMap<Integer, Jugador> hmCompraDirecta;
	
	/**
	 * The caches are created once per fragment instance. onActivityCreated does not clear them, so
	 * a recreated view starts with the players of the previous load until the next reply arrives.
	 */
	public Subastas(){
		hmJugadores = new LinkedHashMap<Integer, Jugador>();
		hmCompraDirecta = new LinkedHashMap<Integer, Jugador>();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.subastas_1, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Preparamos lo que necesitemos para hacer compras
		if(miInterfaz.getIabManager() == null){
    		// Built only when miInterfaz holds no IabManager, then stored there, so the same
    		// billing helper is shared across screens. restoreItems and loadClubShop read it back
    		// from miInterfaz.
    		IabManager iabManager = new IabManager(getActivity(), new Handler(), Config.config_google_public_publisher_key);
    		iabManager.setDebugLogging(false);
    		iabManager.startSetup();
    		miInterfaz.setIabManager(iabManager);
    	}
		
		//Inicialitzam l'adaptador
		lvSubastas = (ListView) getView().findViewById(R.id.subastas_lv);
		// Both adapters must exist before loadDatos runs, because its callback calls populateList,
		// which uses subadapter or compraAdapter directly.
		subadapter = new SubastaAdapter();
		lvSubastas.setAdapter(subadapter);
		
		// Starts empty so CompraAdapter.add and restoreItems loop zero times until a reply
		// supplies franchises.
		jFranquicias = new JSONArray();
		gvCompra = (GridView) getView().findViewById(R.id.subastas_gv_compra_directa);

		compraAdapter = new CompraAdapter();
		gvCompra.setAdapter(compraAdapter);
		rlCompraDirectaCambiar = (RelativeLayout) getView().findViewById(R.id.subastas_1_rl_compra_directa_cambiar);
		tvNoPuja = (TextView) getView().findViewById(R.id.subastas_tv_no_puja);
		ll_filtros = (LinearLayout) getView().findViewById(R.id.subastas_1_ll_filtros); 
		// Each new view opens on the auction tab. loadToolbar's refreshToolbar call reads this
		// value, so it must be set before that call.
		tab_actual = 0;
		isBox = (10000 == Config.lic);
		// Order matters: the views and the header are bound before loadDatos, so the asynchronous
		// callback finds lvSubastas, gvCompra, tb and tvNoPuja ready.
		loadResources();
		loadTextos();
		loadListeners();
		loadToolbar();
		loadDatos();
	}
	
	/**
	 * Fills the section title, the empty-list message and the change-team label with localized
	 * strings, each looked up by section and key.
	 */
	private void loadTextos(){
		//cabecera
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "subasta"));
		((TextView)getView().findViewById(R.id.subastas_tv_no_puja)).setText(Lang.get("subasta", "no_tienes_pujas"));
		((TextView)getView().findViewById(R.id.subastas_1_tv_compra_directa_cambiar)).setText(Lang.get("subasta", "cambiar_equipo"));
	}
	
	/**
	 * Requests the screen data and, if the reply carries no error, recaches it, retries owned
	 * purchases in box mode and redraws. An error reply leaves the screen untouched. Besides the
	 * first load it is called after a failed bid or purchase, after restoreItems succeeds, and
	 * when a countdown ends.
	 */
	public void loadDatos(){
		
		Runnable rDatos = new Runnable() {
			@Override
			public void run() {
				if(!isErrorManager()){
					loadJugadores();
					
					if(isBox){
						restoreItems();
					}
					
					// On tab 2 this passes true while a franchise's player list is showing, so its
					// players go to the list, and false while the grid is showing, so the grid is
					// rebuilt. On tabs 0 and 1 it passes false, which goes to the list because
					// tab_actual is below 2.
					populateList(tab_actual == 2 && gvCompra.getVisibility() != View.VISIBLE);
				}
			}
		};
		
		// The operation is sent as form text "op=dame_datos"; rDatos runs when the task completes.
		ConnectToServerAsyncTask datosAT = new ConnectToServerAsyncTask();
		datosAT.execute(
			new Connect_Holder("subastas.php", "op=dame_datos", 2,
				null, rDatos
			)
		);
		
		
	}
	
	//almacenamos en cache
	private synchronized void loadJugadores(){
		// Reads datos.franquicias and datos.subastas_actuales through the Data wrapper. Which
		// cache gets the players depends on tab_actual when the callback runs, not when the
		// request was sent. Example: a reply with ids 5, 9 and 12 on tab 0 clears subadapter and
		// hmJugadores, then stores those three in that order. An empty subastas_actuales changes
		// neither cache nor adapter.
		JSONArray jf = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("franquicias").toJSONArray();
		if(jf.length() > 0){
			jFranquicias = jf;
		}
		JSONArray subastas = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("subastas_actuales").toJSONArray();
		if(tab_actual != 2){
			if(subastas.length() > 0 ){
				// Only empties the adapter's backing list; the ListView is not told until
				// populateList calls notifyDataSetChanged.
				if(subadapter != null) subadapter.clear();
				hmJugadores.clear();
				Jugador j;
				for(int i=0; i<subastas.length(); i++){
					j = new Jugador(Data.getInstance(subastas).getJSONObject(i).toJSONObject());
					hmJugadores.put(j.getId(), j);
				}	
			}
		}else{
			if(subastas.length() > 0 ){
				if(subadapter != null) subadapter.clear();
				hmCompraDirecta.clear();
				Jugador j;
				for(int i=0; i<subastas.length(); i++){
					j = new Jugador(Data.getInstance(subastas).getJSONObject(i).toJSONObject());
					hmCompraDirecta.put(j.getId(), j);
				}
			}
		}
		
		// Refreshed on every parse because a purchase can change the squad size.
		updateNumPlantilla();
	}
	
	/**
	 * Shows the squad size from Plantilla and the limit from Config, for example "18" and "/25".
	 * The null-view check matters because it runs from server callbacks that can finish after the
	 * view is gone.
	 */
	public void updateNumPlantilla(){
		if(getView() != null){
			((TextView)getView().findViewById(R.id.item_subastas_cabecera_tv_num_jugadores_actuales)).setText(
					new StringBuilder()
					.append(
							Plantilla.getInstance().getJSONPlantilla().length())
					.toString()
			);
			((TextView)getView().findViewById(R.id.item_subastas_cabecera_tv_num_max_jugadores)).setText("/"+Config.config_max_jugadores_plantilla);
		}
	}
	
	/**
	 * Each position icon flips its filtros flag, swaps its icon and redraws. populateList(false)
	 * goes to the list on tabs 0 and 1, but on tab 2 it rebuilds the franchise grid instead.
	 */
	private void loadListeners(){
		getView().findViewById(R.id.subastas_1_iv_filtro_gk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: a goalkeeper filter that was on turns off, shows auction_gk_off, and
				// SubastaAdapter.add then leaves out every goalkeeper.
				filtros[0] = !filtros[0];
				((ImageView)v).setImageResource(filtros[0]? filtros_on[0] : filtros_off[0]);
				populateList(false);
			}
		});
		getView().findViewById(R.id.subastas_1_iv_filtro_df).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filtros[1] = !filtros[1];
				((ImageView)v).setImageResource(filtros[1]? filtros_on[1] : filtros_off[1]);
				populateList(false);
			}
		});
		getView().findViewById(R.id.subastas_1_iv_filtro_md).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filtros[2] = !filtros[2];
				((ImageView)v).setImageResource(filtros[2]? filtros_on[2] : filtros_off[2]);
				populateList(false);
			}
		});
		getView().findViewById(R.id.subastas_1_iv_filtro_fw).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filtros[3] = !filtros[3];
				((ImageView)v).setImageResource(filtros[3]? filtros_on[3] : filtros_off[3]);
				populateList(false);
			}
		});
		
		// Returns from a franchise's player list to the grid: it hides the change-team bar and the
		// list, shows the grid, and populateList(false) on tab 2 rebuilds the grid from
		// jFranquicias.
		getView().findViewById(R.id.subastas_1_iv_compra_directa_cambiar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlCompraDirectaCambiar.setVisibility(View.GONE);
				gvCompra.setVisibility(View.VISIBLE);
				lvSubastas.setVisibility(View.GONE);
				populateList(false);
			}
		});
	}
	
	/**
	 * Loads a team-specific background from the CDN, keyed by Config.id_equipo, with a fade-in.
	 */
	private void loadResources(){
		ImageDownloader.setImageCache(
			Config.cdn.getUrl("mobile.personalizada.background_league2_"+Config.id_equipo+".jpg"),
			(ImageView) getView().findViewById(R.id.subastas_iv_background),
			AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
			ImageOptions.getInstance().getImageBackgroundOptions()
		);
	}
	
	/**
	 * Routes a redraw. Tabs 0 and 1 always fill the list. Tab 2 with false rebuilds the franchise
	 * grid. Tab 2 with true fills the list with the opened franchise's players. The ticker is
	 * cancelled first; only SubastaAdapter restarts it, so it stays stopped while the grid shows.
	 * The method is synchronized on the fragment, as is loadJugadores.
	 */
	private synchronized void populateList(boolean isCompraDirecta)
	{
		if (timer != null) {
			timer.cancel();
		}
		if(tab_actual >= 2 && isCompraDirecta == false){
			compraAdapter.add();
			compraAdapter.notifyDataSetChanged();
		}else{
			subadapter.add();
			subadapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Inflates the box or the non-box header from its ViewStub. Once a stub is inflated it is no
	 * longer in the view tree, so a later call finds the inflated layout by its own id instead.
	 */
	private void loadToolbar()
	{
		//activamos el layout
		if(isBox){
			ViewStub vs = (ViewStub)getView().findViewById(R.id.subastas_vs_cabecera_box);
			if(vs != null){
				tb = vs.inflate();
			}
			else{
				tb = getView().findViewById(R.id.subastas_ll_cabecera_box);
			}
			
			((TextView)tb.findViewById(R.id.item_subastas_cabecera_box_tv_compra_directa)).setText(Lang.get("subasta", "compra_directa"));
			
			/**###Listeners####**/
			tb.findViewById(R.id.item_subastas_cabecera_box_iv_compra_directa).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opening direct purchase clears the my-bids flag, shows the grid through
					// refreshToolbar and populateList(false), then calls restoreItems against the
					// franchise list already cached.
					if(tab_actual != 2)
					{
						tab_actual = 2;
						refreshToolbar();
						filtros[4] = false;
						populateList(false);
						restoreItems();
					}
				}
			});
		}else{
			ViewStub vs = (ViewStub)getView().findViewById(R.id.subastas_vs_cabecera_no_box);
			if(vs != null){
				tb = vs.inflate();
			}
			else{
				tb = getView().findViewById(R.id.subastas_ll_cabecera_no_box);
			}
		}
		// Must follow the assignment to tb, because refreshToolbar does nothing while tb is null.
		refreshToolbar();
		
		((TextView)tb.findViewById(R.id.item_subastas_cabecera_tv_subastas)).setText(Lang.get("subasta", "subastas"));
		((TextView)tb.findViewById(R.id.item_subastas_cabecera_tv_mis_pujas)).setText(Lang.get("subasta", "mis_pujas"));
		
		/**###Listeners####**/
		tb.findViewById(R.id.item_subastas_cabecera_iv_subastas).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The auction button clears the my-bids flag. On tab 0 a second tap opens or
				// closes the filter panel; on any other tab it switches back to tab 0 and redraws.
				filtros[4] = false;
				if(tab_actual==0)
				{
					// Pivot at the top edge, so the panel grows and shrinks from under the header.
					ViewHelper.setPivotY(ll_filtros, 0);
					
					if(View.GONE == ll_filtros.getVisibility()
					|| View.INVISIBLE == ll_filtros.getVisibility()){
						// Mostramos los filtros
				        ObjectAnimator sy = ObjectAnimator.ofFloat(ll_filtros, "scaleY", 0f, 1f);
				        // The panel becomes visible as the scale animation starts from 0, so it is
				        // never shown at full size before it grows; the overshoot briefly
				        // stretches it past full height.
				        sy.setDuration(400); 
				        sy.setInterpolator(new OvershootInterpolator());
				        sy.addListener(new AnimListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								ll_filtros.setVisibility(View.VISIBLE);
							}
						});
		                sy.start();
			        }
			        else{
			        	// GONE is applied only when the collapse ends, so the 250 ms shrink stays
			        	// visible.
			        	ObjectAnimator sy = ObjectAnimator.ofFloat(ll_filtros, "scaleY", 1f, 0f);
				        sy.setDuration(250); 
				        sy.setInterpolator(new DecelerateInterpolator());
				        sy.addListener(new AnimListener() {
							@Override
							public void onAnimationEnd(Animator animation) {
								ll_filtros.setVisibility(View.GONE);
							}
						});
			        	sy.start();
			        }
				}
				else{
					tab_actual = 0;
					refreshToolbar();
					populateList(false);
				}					
			}								 
		});
		
		tb.findViewById(R.id.item_subastas_cabecera_iv_mis_pujas).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Turning filtros[4] on makes SubastaAdapter.add keep only players whose bid state
				// is 1 or 2.
				if(tab_actual != 1)
				{
					tab_actual = 1;
					refreshToolbar();
					filtros[4] = true;
					populateList(false);
				}
			}
		});
		
		
		final ImageView ivSubasta = (ImageView) tb.findViewById(R.id.item_subastas_cabecera_iv_subastas);
		// Posted so it runs after layout, when widths are known. It centres the filter panel under
		// the auction button, hides it, and applies the offset with a zero-length animator.
		// Example: button left edge at 200 with width 100 and panel width 240 gives 200 + 50 - 120
		// = 130.
		ivSubasta.post(new Runnable() 
		{	
			@Override
			public void run() {
				int[] loc = new int[2];
				ivSubasta.getLocationOnScreen(loc);
				int x = loc[0]+(ivSubasta.getWidth()/2);
				x = x - (ll_filtros.getWidth()/2);
				
				ll_filtros.setVisibility(View.GONE);
				
				ObjectAnimator tx = ObjectAnimator.ofFloat(ll_filtros, "translationX", 0, x);
				tx.setDuration(0);
				tx.start();
			}
		});
		
		// Tapping the squad counter hands navigation to FichaEquipo through miInterfaz.
		tb.findViewById(R.id.item_subastas_cabecera_rl_num_jugadores_actuales).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fe = new FichaEquipo();
				miInterfaz.cambiarDeFragment(fe);
			}
		});
	}
	
	/**
	 * Turns all four position filters on and resets their icons; filtros[4] is left alone. Tabs 1
	 * and 2 call it so position filters set on tab 0 do not hide players there.
	 */
	private void activarFiltros(){
		if(getView() != null){
			filtros[0] = true;
			filtros[1] = true;
			filtros[2] = true;
			filtros[3] = true;
			((ImageView)getView().findViewById(R.id.subastas_1_iv_filtro_gk)).setImageResource(filtros_on[0]);
			((ImageView)getView().findViewById(R.id.subastas_1_iv_filtro_df)).setImageResource(filtros_on[1]);
			((ImageView)getView().findViewById(R.id.subastas_1_iv_filtro_md)).setImageResource(filtros_on[2]);
			((ImageView)getView().findViewById(R.id.subastas_1_iv_filtro_fw)).setImageResource(filtros_on[3]);
		}
	}
	
	/**
	 * Brings views and header styling in line with tab_actual: which of list, grid and change-team
	 * bar is visible, the text colours, and the button images. It does nothing until both the view
	 * and the header exist. The tab 2 branch uses the box header views without checking isBox,
	 * which holds because tab 2 is reachable only in box mode.
	 */
	private void refreshToolbar()
	{
		if(getView() != null && tb != null){
			ImageView
				item_subastas_cabecera_iv_subastas,
				item_subastas_cabecera_iv_mis_pujas,
				item_subastas_cabecera_box_iv_compra_directa;
			TextView 
				item_subastas_cabecera_tv_subastas,
				item_subastas_cabecera_tv_mis_pujas,
				item_subastas_cabecera_box_tv_compra_directa;
			
			
			/**### Inicializacion Vistas ####**/
			item_subastas_cabecera_iv_subastas = (ImageView)tb.findViewById(R.id.item_subastas_cabecera_iv_subastas);
			item_subastas_cabecera_iv_mis_pujas = (ImageView)tb.findViewById(R.id.item_subastas_cabecera_iv_mis_pujas);
			item_subastas_cabecera_box_iv_compra_directa = (ImageView)tb.findViewById(R.id.item_subastas_cabecera_box_iv_compra_directa);
			item_subastas_cabecera_tv_subastas = (TextView)tb.findViewById(R.id.item_subastas_cabecera_tv_subastas);
			item_subastas_cabecera_tv_mis_pujas = (TextView)tb.findViewById(R.id.item_subastas_cabecera_tv_mis_pujas);
			item_subastas_cabecera_box_tv_compra_directa = (TextView)tb.findViewById(R.id.item_subastas_cabecera_box_tv_compra_directa);
			
			/**### Logica ####**/
			if(tab_actual == 0)
			{
				rlCompraDirectaCambiar.setVisibility(View.GONE);
				gvCompra.setVisibility(View.GONE);
				lvSubastas.setVisibility(View.VISIBLE);

				// The selected label is drawn white and the others light grey; each branch below
				// repeats this pattern.
				item_subastas_cabecera_tv_subastas.setTextColor(Color.parseColor("#ffffff"));
				item_subastas_cabecera_tv_mis_pujas.setTextColor(Color.parseColor("#cccccc"));
				if(isBox){
					// A packaged drawable is shown at once, then ImageDownloader is asked for the
					// team-specific version for the same ImageView.
					item_subastas_cabecera_iv_subastas.setImageResource(R.drawable.auction_button_on);
					ImageDownloader.setImageCache(
							Config.cdn.getUrl("mobile.personalizada.auction_button_on_"+Config.id_equipo+".png"),
						item_subastas_cabecera_iv_subastas,
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					item_subastas_cabecera_iv_mis_pujas.setImageResource(R.drawable.auction_button_off);
					item_subastas_cabecera_box_iv_compra_directa.setImageResource(R.drawable.auction_button_off);
					item_subastas_cabecera_box_tv_compra_directa.setTextColor(Color.parseColor("#cccccc"));
				}else{
					item_subastas_cabecera_iv_subastas.setImageResource(R.drawable.auction_button_on_franchise);
					item_subastas_cabecera_iv_mis_pujas.setImageResource(R.drawable.auction_button_off_franchise);
					ImageDownloader.setImageCache(
							Config.cdn.getUrl("mobile.personalizada.auction_button_on_franchise_"+Config.id_equipo+".png"),
						item_subastas_cabecera_iv_subastas,
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}			
			}
			else if(tab_actual == 1)
			{
				rlCompraDirectaCambiar.setVisibility(View.GONE);
				gvCompra.setVisibility(View.GONE);
				lvSubastas.setVisibility(View.VISIBLE);
				
				item_subastas_cabecera_tv_subastas.setTextColor(Color.parseColor("#cccccc"));
				item_subastas_cabecera_tv_mis_pujas.setTextColor(Color.parseColor("#ffffff"));
				if(isBox){
					item_subastas_cabecera_iv_subastas.setImageResource(R.drawable.auction_button_off);
					item_subastas_cabecera_iv_mis_pujas.setImageResource(R.drawable.auction_button_on);
					item_subastas_cabecera_box_iv_compra_directa.setImageResource(R.drawable.auction_button_off);
					ImageDownloader.setImageCache(
							Config.cdn.getUrl("mobile.personalizada.auction_button_on_"+Config.id_equipo+".png"),
						item_subastas_cabecera_iv_mis_pujas,
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					item_subastas_cabecera_box_tv_compra_directa.setTextColor(Color.parseColor("#cccccc"));
				}else{
					item_subastas_cabecera_iv_subastas.setImageResource(R.drawable.auction_button_off_franchise);
					item_subastas_cabecera_iv_mis_pujas.setImageResource(R.drawable.auction_button_on_franchise);
					ImageDownloader.setImageCache(
							Config.cdn.getUrl("mobile.personalizada.auction_button_on_franchise_"+Config.id_equipo+".png"),
						item_subastas_cabecera_iv_mis_pujas,
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				
				// Position filters can only be changed from tab 0, so leaving it resets them and
				// collapses the panel if it is open.
				activarFiltros();
				
				if(ll_filtros.getVisibility() == View.VISIBLE)
				{
					ObjectAnimator sy = ObjectAnimator.ofFloat(ll_filtros, "scaleY", 1f, 0f);
			        sy.setDuration(250); 
			        sy.setInterpolator(new DecelerateInterpolator());
			        sy.addListener(new AnimListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							ll_filtros.setVisibility(View.GONE);
						}
					});
		        	sy.start();
				}
			}
			else
			{
				// The grid shows first on tab 2; the change-team bar stays hidden until a
				// franchise's players are opened.
				rlCompraDirectaCambiar.setVisibility(View.GONE);
				gvCompra.setVisibility(View.VISIBLE);
				lvSubastas.setVisibility(View.GONE);
				item_subastas_cabecera_iv_subastas.setImageResource(R.drawable.auction_button_off);
				item_subastas_cabecera_iv_mis_pujas.setImageResource(R.drawable.auction_button_off);
				item_subastas_cabecera_box_iv_compra_directa.setImageResource(R.drawable.auction_button_on);
				item_subastas_cabecera_tv_subastas.setTextColor(Color.parseColor("#cccccc"));
				item_subastas_cabecera_tv_mis_pujas.setTextColor(Color.parseColor("#cccccc"));
				item_subastas_cabecera_box_tv_compra_directa.setTextColor(Color.parseColor("#ffffff"));
				
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.auction_button_on_"+Config.id_equipo+".png"),
					item_subastas_cabecera_box_iv_compra_directa,
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				activarFiltros();
				
				if(ll_filtros.getVisibility() == View.VISIBLE)
				{
					ObjectAnimator sy = ObjectAnimator.ofFloat(ll_filtros, "scaleY", 1f, 0f);
			        sy.setDuration(250); 
			        sy.setInterpolator(new DecelerateInterpolator());
			        sy.addListener(new AnimListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							ll_filtros.setVisibility(View.GONE);
						}
					});
		        	sy.start();
				}
			}
		}
	}
	
	/**
	 * Cancelling and clearing the ticker stops ticks from touching a view that is gone.
	 * SubastaAdapter.notifyDataSetChanged also refuses to start a new ticker while getView() is
	 * null.
	 */
	@Override
	public void onDestroyView() {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		LiberarMemoria.unbindDrawablesSingle(layerView);
		super.onDestroyView();
	}
	
	/**
	 * Builds the bid/buy layer for one player. Its countdown TextView is tagged with the player id
	 * so updateContadoresUI can refresh it. Both bid buttons share oclPujar, and the buy button
	 * leads to loadConfirmacionComprar. The layer is kept in layerView for the ticker.
	 */
	private void loadPujarComprar(final Jugador j){
		
		
		final View v = Layer.inflar(getActivity(), R.layout.inc_subastas_pujar_comprar, null, false);
		
		if(v != null){
			// The view id is set to its layout id, the same value later passed to removeLayerById
			// to close this layer.
			v.setId(R.layout.inc_subastas_pujar_comprar);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
				}
			});
			
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png"),
					(ImageView)v.findViewById(R.id.inc_subastas_pujar_comprar_iv_banco_shield),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png"),
					(ImageView)v.findViewById(R.id.inc_subastas_pujar_comprar_iv_disponible_shield),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png"),
					(ImageView)v.findViewById(R.id.inc_subastas_pujar_comprar_iv_comprar_shield),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_display)).setTag(j.getId());
			
			
			Functions.cargarCartaJugador(
					Config.cdn, 
					j.getIdEquipoReal(), 
					v.findViewById(R.id.inc_subastas_pujar_comprar_ll_cartapeq), 
					j
			);
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_tuoferta)).setText(Lang.get("subasta", "tu_oferta"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_tuoferta_value)).setText(Functions.formatearNumero( j.getPrecioSiguiente() ));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_pujar_desplegable)).setText(Lang.get("subasta", "pujar"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_pujar_banco)).setText(Lang.get("subasta", "pujar"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_pujar_disponible)).setText(Lang.get("subasta", "pujar"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_coste_pujar_banco)).setText(new StringBuilder().append(Config.config_coste_puja_subastas).toString());
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_coste_pujar_disponible)).setText(new StringBuilder().append(Config.config_coste_puja_subastas).toString());
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_comprarya)).setText(Lang.get("subasta", "compra_ya_por"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_comprarya_coste)).setText(Functions.formatearNumero(j.getEscudos()));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_comprar)).setText(Lang.get("comun", "comprar"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_hacerofertapor)).setText(
					Lang.get("subasta", "pujar_por_jugador").replace("$$$", j.getNombre()));  
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_subasta_termina_en)).setText(Lang.get("subasta", "subasta_termina_en"));
			
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_banco)).setText(Lang.get("seccion", "banco"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_banco_tienes)).setText(Lang.get("comun", "tienes"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_disponible_tienes)).setText(Lang.get("comun", "tienes"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_banco_value)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuestoBanco()));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_disponible)).setText(Lang.get("comun", "cash"));
			((TextView)v.findViewById(R.id.inc_subastas_pujar_comprar_tv_disponible_value)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
			
			// Expands the bid dropdown once: the toggle row and its button are disabled so a
			// second tap cannot restart it. The panel is measured, set to height 0 and grown by
			// height = target × interpolatedTime, switching to WRAP_CONTENT at 1. The duration is
			// one millisecond per dp; for example, 300 px at density 2 takes 150 ms.
			v.findViewById(R.id.inc_subastas_pujar_comprar_iv_pujar_desplegable).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View vv) {
					v.findViewById(R.id.inc_subastas_pujar_comprar_rl_pujar_desplegable).startAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.disabled) );
					v.findViewById(R.id.inc_subastas_pujar_comprar_rl_pujar_desplegable).setEnabled(false);
					vv.setEnabled(false);
					final RelativeLayout rlDesplegable = (RelativeLayout) v.findViewById(R.id.inc_subastas_pujar_comprar_rl_desplegable);
					rlDesplegable.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					final int targtetHeight = rlDesplegable.getMeasuredHeight();
					rlDesplegable.getLayoutParams().height = 0;
					rlDesplegable.setVisibility(View.VISIBLE);
					Animation a = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							rlDesplegable.getLayoutParams().height =
									interpolatedTime == 1
											? ViewGroup.LayoutParams.WRAP_CONTENT
											: (int) (targtetHeight * interpolatedTime);
							rlDesplegable.requestLayout();
						}
	
						@Override
						public boolean willChangeBounds() {
							return true;
						}
					};
					a.setDuration((int) (targtetHeight / rlDesplegable.getContext().getResources().getDisplayMetrics().density));
					rlDesplegable.startAnimation(a) ;
				}
			});
			
			// The tapped button picks the balance: the bank button checks the bank budget and the
			// other button checks the cash budget, against the next bid price. Example: bank 5000
			// and next price 4800 opens the confirmation, while 4700 shows loadErrorNoCash.
			View.OnClickListener oclPujar = new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(final View vv) {
					int dinero = 0;
					
					if(vv.getId() == R.id.inc_subastas_pujar_comprar_iv_pujar_banco){ 
						dinero = Usuario.getInstance().getPresupuestoBanco();
					}else{
						 dinero = Usuario.getInstance().getPresupuesto();
					}
							
					if(dinero >= j.getPrecioSiguiente()){
						// Reuses the generic alert layout, refilled with bid texts, the player's
						// face and his shirt.
						View vConfirma = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_quitar, null, false);
						if(vConfirma != null){
							vConfirma.setId(R.layout.inc_alerta_entrenamiento_quitar);
							((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_msg)).setText(
								Functions.replaceText(
										Lang.get("subasta", "pujar_por"),
										j.getNombre(),
										Functions.formatearNumero(j.getPrecioSiguiente()))
							);
							((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando)).setText(Lang.get("subasta", "pujar"));
							((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar)).setText(Lang.get("comun", "btn_cancelar"));
								
							// The shirt file gains a "pt_" prefix only for goalkeepers; every
							// other card in this screen builds its shirt file the same way.
							ImageDownloader.setCaraCamiseta(Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
								Config.cdn.getUrl("mobile.oficial_"
										+ (j.getPosicion() == Jugador.PORTERO ? "pt_" : "")
										+ j.getIdEquipoReal()
										+ ".png"
									),
							
								j,
								(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_cara),
								(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_camiseta),
								
								AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in)
							);
							
							vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v){
									miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
								}
							});
							
							// Confirming closes the alert and sends the bid with player id, amount
							// and bank flag. The amount is read from the player object when
							// confirmed.
							vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v){
									miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);       		
									
									Runnable rPujar = new Runnable(){
										@Override
										public void run(){
											// On error the previous reply is restored into
											// receivedData before loadDatos, so data read before
											// the new reply arrives matches the screen. Both
											// layers are closed either way.
											if(isErrorManager()){
												receivedData = lastReceivedData;
												loadDatos();
												miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
												miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
											}
											else{
												if(Config.config_game_analytics_abierto)
													GameAnalytics.newDesignEvent("ShieldsGastados:Pujas", Config.config_coste_puja_subastas);
												miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
												miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
												// On success the bid reply itself is reparsed, so
												// the list reflects the new bid state without
												// another request.
												loadJugadores();
												populateList(false);
											}
										}
									};
		        					ConnectToServerAsyncTask pujarAT = new ConnectToServerAsyncTask();
		        					// The bank flag is the integer in the tapped button's tag, or
		        					// 0 when it has no tag.
		        					int banco = 0;
		        					if(vv.getTag() != null){
		        						banco = Integer.parseInt( vv.getTag().toString() );
		        					}
		        					pujarAT.execute(
		        						new Connect_Holder("subastas.php", "op=pujar&id_jugador=".concat(String.valueOf(j.getId()))
		        							.concat("&cantidad="+j.getPrecioSiguiente())
		        							.concat("&banco="+banco)
		        							, 2, null, rPujar)
		        						);
								}
							});
							
							miInterfaz.setLayer(vConfirma);
						}
					}else{
						loadErrorNoCash();
					}
				}
			};
			v.findViewById(R.id.inc_subastas_pujar_comprar_iv_pujar_banco).setOnClickListener(oclPujar);
			v.findViewById(R.id.inc_subastas_pujar_comprar_iv_pujar_disponible).setOnClickListener(oclPujar);
			
			v.findViewById(R.id.inc_subastas_pujar_comprar_tv_comprar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadConfirmacionComprar( j );
				}
			});
			
			// The layer is shown before layerView is set; both happen together on the UI thread,
			// so the ticker sees them together.
			miInterfaz.setLayer(v);
			
			layerView = v;
		}
	}
	
	/**
	 * Buying with shields: the user needs at least the player's shield price. On confirm it sends
	 * "op=comprar", adding the franchise id only when tab_actual is 2 at that moment. Example: 30
	 * shields against a price of 25 opens the alert, while 20 shows loadErrorNoEscudos.
	 */
	private void loadConfirmacionComprar(final Jugador j){
		if(Usuario.getInstance().getEscudos() >= j.getEscudos()){
			View vConfirma = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_quitar, null, false);
			if(vConfirma != null){
				vConfirma.setId(R.layout.inc_alerta_entrenamiento_quitar);
				((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_msg)).setText(
					Functions.replaceText(
							Lang.get("subasta", "agregar_a"),
							j.getNombre(),
							Functions.formatearNumero(j.getEscudos())
					)
				);
				((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando)).setText(Lang.get("subasta", "fichar"));
				((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar)).setText(Lang.get("comun", "btn_cancelar"));
					
				ImageDownloader.setCaraCamiseta(
						Config.cdn.getUrl(
								new StringBuilder()
								.append("mobile.r_")
								.append(j.getIdJugador())
								.append(".png")
								.toString()
							),
						Config.cdn.getUrl(
								new StringBuilder()
									.append("mobile.oficial_")
									.append(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")
									.append(j.getIdEquipoReal())
									.append(".png")
								.toString()
							),
					
						j,
						(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_cara),
						(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_camiseta),
						
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
					);
				
					vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
						}
					});
					
					vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
	        				miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
	        					
	        				Runnable rComprar = new Runnable() {
								@Override
								public void run() {
									// Same recovery as a failed bid: restore the last good reply,
									// reload, and close both layers.
									if(isErrorManager()){
										receivedData = lastReceivedData;
										loadDatos();
										miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
										miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
									}
									else{
										if(Config.config_game_analytics_abierto){				       					
											// The shield-spend analytics event is labelled by
											// player kind, with crack checked before limited.
											if(j.isCrack())
												GameAnalytics.newDesignEvent("ShieldsGastados:JugadorLeyenda", j.getEscudos());
											else if(j.isLimited())
												GameAnalytics.newDesignEvent("ShieldsGastados:JugadorLimitado", j.getEscudos());
											else
												GameAnalytics.newDesignEvent("ShieldsGastados:CompraDirecta", j.getEscudos());
									   	}
		         				   	if(Config.config_appsflyer_abierto){
		         				   		AppsFlyerLib.sendTrackingWithEvent(getActivity(), "loyal_user_buy_player", "");	         				   
		         				   	}
		         				   
		         				   miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
		         				   miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
		         				   // After a successful purchase the screen returns to the auction
		         				   // tab, even from tab 2. loadJugadores therefore fills
		         				   // hmJugadores, and populateList(tab_actual == 2) evaluates to
		         				   // false.
		         				   tab_actual = 0;
		         				   refreshToolbar();
								   loadJugadores(); 
								   populateList(tab_actual == 2);
								}
							}
		       					};
		        			ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
		        			comprarAT.execute(
		        					new Connect_Holder(
		        							"subastas.php", 
		        							new StringBuilder()
			        							.append("op=comprar&id_jugador=")
			        							.append(j.getId())
			        							.append(	tab_actual == 2
			        									? "&id_franquicia="+id_franquicia_actual
			        									: "")
		        							.toString(),
		        							2, null, rComprar)
		        					);
	        			
						}
					});
					
					
					
				miInterfaz.setLayer(vConfirma);
			}
		}else{
			loadErrorNoEscudos();
		}
	}
	
	/**
	 * Buying with cash against getPrecio rather than shields. The request carries "cash=1" and no
	 * franchise id, and success redraws without changing the tab. Example: budget 900 against
	 * price 1000 shows loadErrorNoCash.
	 */
	private void loadConfirmacionComprarCash(final Jugador j){
		if(Usuario.getInstance().getPresupuesto() >= j.getPrecio()){
			View vConfirma = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_quitar, null, false);
			if(vConfirma != null){
				vConfirma.setId(R.layout.inc_alerta_entrenamiento_quitar);
				((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_msg)).setText(
					Functions.replaceText(
							Lang.get("subasta", "agregar_a"),
							j.getNombre(),
							Functions.formatearNumero(j.getPrecio())
					)
				);
				((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando)).setText(Lang.get("subasta", "fichar"));
				((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar)).setText(Lang.get("comun", "btn_cancelar"));  
					
				ImageDownloader.setCaraCamiseta(
						Config.cdn.getUrl(
								new StringBuilder()
								.append("mobile.r_")
								.append(j.getIdJugador())
								.append(".png")
								.toString()
							),
						Config.cdn.getUrl(
								new StringBuilder()
									.append("mobile.oficial_")
									.append(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")
									.append(j.getIdEquipoReal())
									.append(".png")
								.toString()
							),
					
						j,
						(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_cara),
						(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_camiseta),
						
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
					);
				
					vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
						}
					});
					
					vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
	        				miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
	        					
	        				Runnable rComprar = new Runnable() {
								@Override
								public void run() {
									   		
									if(isErrorManager()){
										receivedData = lastReceivedData;
										loadDatos();
										miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
										miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
									}
									else{
		         				   
		         				   miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
		         				   miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
		         				   loadJugadores();
		         				   populateList( false);
								}
							}
		       					};
		        			ConnectToServerAsyncTask comprarAT = new ConnectToServerAsyncTask();
		        			comprarAT.execute(
			     						new Connect_Holder(
			     								"subastas.php", 
			     								"op=comprar&id_jugador="+j.getId()+"&cash=1",
			     								2,
			     								null,
			     								rComprar
			     						)
		     					   );
	        			
						}
					});
					
					
					
				miInterfaz.setLayer(vConfirma);
			}
		}else{
			loadErrorNoCash();
		}
	}
	
	/**
	 * Starts a timed analytics event named after this class; onStop ends the event with the same
	 * name.
	 */
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.onPageView();		
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop(){
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
	
	
	
	//########################################ADAPTERS#####################################//
	private class CompraAdapter extends BaseAdapter{
		
		/**
		 * Grid adapter for direct purchase. Each Holder is one franchise from jFranquicias, and
		 * add rebuilds all of them from that array.
		 */
		private List<Holder> list = new ArrayList<Holder>();
		
		public class Holder{
			int id_franquicia;
			int orden;
			String nombre;
			int descuento;
			int estado;
			String product_id;
			String descripcion;
			String titulo;
			JSONObject jugadores;
		}
		
		public void clear()
		{
			list.clear();
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Holder getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int id)
		{
			return 0;
		}

		private class ViewHolder{
			ImageView item_subastas_compra_iv_escudo;
			ImageView item_subastas_compra_iv_status;
			RelativeLayout item_subastas_compra_rl_desbloquear;
			TextView item_subastas_compra_tv_desbloquear;
			ImageView item_subastas_compra_iv_desbloquear;
		}
		/**
		 * Recycles the cell through its ViewHolder tag. The club image is loaded by franchise id.
		 * A franchise with estado 0 shows the unlock overlay and opens the club shop; any other
		 * value makes the cell open that franchise's player list.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			final Holder h = list.get(position);
			final ViewHolder vh; 
			if(view == null)
			{
				vh = new ViewHolder();
				
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_subastas_compra, parent, false);
				
				vh.item_subastas_compra_iv_escudo = (ImageView)view.findViewById(R.id.item_subastas_compra_iv_escudo);
				vh.item_subastas_compra_iv_status = (ImageView)view.findViewById(R.id.item_subastas_compra_iv_status);
				vh.item_subastas_compra_rl_desbloquear = (RelativeLayout)view.findViewById(R.id.item_subastas_compra_rl_desbloquear);
				vh.item_subastas_compra_tv_desbloquear = (TextView)view.findViewById(R.id.item_subastas_compra_tv_desbloquear);
				vh.item_subastas_compra_iv_desbloquear = (ImageView)view.findViewById(R.id.item_subastas_compra_iv_desbloquear);
				
				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}
			
			ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.list_club_"+h.id_franquicia+".jpg"),
				vh.item_subastas_compra_iv_escudo,
				
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
			);
			
			// These are the same estado-0 franchises that restoreItems checks against the
			// purchases already owned.
			if(h.estado == 0)
			{
				vh.item_subastas_compra_iv_status.setImageResource(R.drawable.list_unlock);
				vh.item_subastas_compra_rl_desbloquear.setVisibility(View.VISIBLE);
				vh.item_subastas_compra_tv_desbloquear.setText(Lang.get("subasta", "desbloquear"));
				
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.list_button_unlock_"+Config.id_equipo+".png"),
					vh.item_subastas_compra_iv_desbloquear,
					
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				// An empty listener replaces any listener left by a recycled unlocked cell, so
				// tapping the status icon of a locked cell does nothing.
				vh.item_subastas_compra_iv_status.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v){}
				});
				vh.item_subastas_compra_iv_desbloquear.setOnClickListener(new View.OnClickListener()
				{
					@SuppressWarnings("unchecked")
					@Override
					public void onClick(View v){
						// Fetches the franchise's players for the shop, stores them on the Holder,
						// and opens loadClubShop with it.
						Runnable rCs = new Runnable() {
							@Override
							public void run() {
								if(!isErrorManager()) {
									h.jugadores = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("jugadores").toJSONObject();
									loadClubShop(h);
								}
							}
						};
						
						ConnectToServerAsyncTask csAT = new ConnectToServerAsyncTask();
						csAT.execute(
							new Connect_Holder("subastas.php", "op=compra_directa&id_franquicia="+h.id_franquicia,
								2, null, rCs)
						);
					}
				});
			}
			else
			{
				vh.item_subastas_compra_iv_status.setVisibility(View.VISIBLE);
				// The status bitmap is cleared and the overlay hidden, so a cell recycled from a
				// locked franchise shows no lock.
				vh.item_subastas_compra_iv_status.setImageBitmap(null);
				vh.item_subastas_compra_rl_desbloquear.setVisibility(View.GONE);
				
				vh.item_subastas_compra_iv_status.setOnClickListener(new View.OnClickListener()
				{
					@SuppressWarnings("unchecked")
					@Override
					public void onClick(View v)
					{
						Runnable rJug = new Runnable() {
							@Override
							public void run() {
								// Switches to the franchise's player list. id_franquicia_actual is
								// set before loadJugadores, which on tab 2 fills hmCompraDirecta,
								// and populateList(true) shows those players.
								if(!isErrorManager()) {
									rlCompraDirectaCambiar.setVisibility(View.VISIBLE);
									gvCompra.setVisibility(View.GONE);
									lvSubastas.setVisibility(View.VISIBLE);
									id_franquicia_actual = h.id_franquicia;
									if(isBox){
										updateShieldButton(h.id_franquicia);
									}
									loadJugadores();
									populateList(true);
								}
							}
						};
						
						ConnectToServerAsyncTask jugAT = new ConnectToServerAsyncTask();
						jugAT.execute(
							new Connect_Holder("subastas.php", "op=dame_datos&id_franquicia="+h.id_franquicia,
								2, null, rJug)
						);
					}
				});
			}
			return view;
		}
		
		
		
		/**
		 * Rebuilds the grid from jFranquicias in array order; "orden" is stored but not used to
		 * sort. tvNoPuja is hidden because the grid has no empty message.
		 */
		public void add()
		{
			clear();
			Holder h;
			
			for(int i=0; i<jFranquicias.length(); i++){
				h = new Holder();
				JSONObject j = Data.getInstance(jFranquicias).getJSONObject(i).toJSONObject();
				h.nombre = Data.getInstance(j).getString("nombre").toString();
				h.descuento = Data.getInstance(j).getInt("descuento").toInt();
				h.orden = Data.getInstance(j).getInt("orden").toInt(); 
				h.estado = Data.getInstance(j).getInt("estado").toInt();
				h.id_franquicia = Data.getInstance(j).getInt("id_franquicia").toInt();
				h.product_id = Data.getInstance(j).getString("product_id").toString();
				h.descripcion = Data.getInstance(j).getString("descripcion").toString();
				h.titulo = Data.getInstance(j).getString("titulo").toString();
				h.jugadores = Data.getInstance(j).getJSONObject("jugadores").toJSONObject();
				list.add(h);
			}
			
			tvNoPuja.setVisibility(View.GONE);
		}
	}
		
	/**
	 * List adapter for auction rows and direct-purchase player rows, filled by add from one of the
	 * two caches.
	 */
	private class SubastaAdapter extends BaseAdapter
	{
		private List<Jugador> list;

		public SubastaAdapter() {
			super();
			list = new ArrayList<Jugador>();
		}
		
		public void clear()
		{
			list.clear();
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Jugador getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int id)
		{
			return 0;
		} 
		
		private class ViewHolder{
			/**
			 * Layout kind of the recycled view: 0 for the crack layout, 1 for limited or
			 * direct-purchase rows, 2 for normal auction rows. A view is reused only when its mode
			 * matches the row's.
			 */
			int mode;
								
			TextView item_subastas_tv_pujar_ahora;
			RelativeLayout item_subastas_rl_ticket;
			ImageView item_subastas_iv_ticket;
			TextView item_subastas_tv_ticket;
			ImageView item_subastas_iv_cara;
			ImageView item_subastas_iv_camiseta;
			TextView item_subastas_tv_nombre;
			TextView item_subastas_tv_nombre_equipo;
			ImageView item_subastas_iv_posicion;
			TextView item_subastas_tv_ataque;
			TextView item_subastas_tv_defensa;
			TextView item_subastas_tv_precio;
			TextView item_subastas_tv_tiempo;
			RelativeLayout item_subastas_rl_pujar_ahora;
			ImageView item_subastas_iv_pujar_ahora;
			
			//miembros del 'layout' Crack del dia
			ImageView item_subastas_crack_del_dia_iv_cara;
			ImageView item_subastas_crack_del_dia_iv_camiseta;
			TextView item_subastas_crack_del_dia_tv_nombre;
			TextView item_subastas_crack_del_dia_tv_nombre_equipo;
			ImageView item_subastas_crack_del_dia_iv_posicion;
			TextView item_subastas_crack_del_dia_tv_ataque;
			TextView item_subastas_crack_del_dia_tv_tiempo;
			TextView item_subastas_crack_del_dia_tv_defensa;
			ImageView item_subastas_crack_del_dia_iv_precio_cash;
			TextView item_subastas_crack_del_dia_tv_precio_cash;
			ImageView item_subastas_crack_del_dia_iv_shields;
			TextView item_subastas_crack_del_dia_tv_shields;
			
			//miembros del 'layout' Ofertas especiales. Edicion Limitada
			TextView item_subastas_edicion_limitada_tv_oferta_especial;
			TextView item_subastas_edicion_limitada_tv_precio_original;
			ImageView item_subastas_edicion_limitada_iv_comprar;
			TextView item_subastas_edicion_limitada_tv_comprar;
			ImageView item_subastas_edicion_limitada_iv_cara;
			
			ImageView item_subastas_edicion_limitada_iv_precio_original;
			
			ImageView item_subastas_edicion_limitada_iv_camiseta;
			TextView item_subastas_edicion_limitada_tv_nombre;
			TextView item_subastas_edicion_limitada_tv_nombre_equipo;
			ImageView item_subastas_edicion_limitada_iv_posicion;
			
			TextView item_subastas_edicion_limitada_tv_ataque;
			TextView item_subastas_edicion_limitada_tv_defensa;
			TextView item_subastas_edicion_limitada_tv_unidades_fecha_precio;
			TextView item_subastas_edicion_limitada_tv_precio_original_tiempo;
			TextView item_subastas_edicion_limitada_tv_lvl;
			ImageView item_subastas_edicion_limitada_iv_marco;
		}
		
		@SuppressWarnings("unused")
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// The layout is chosen in order: isCrack first, then isLimited or tab 2, then the
			// auction row. A crack player on tab 2 therefore still gets the crack layout.
			// Listeners are set again on every bind, so each closure holds the current player.
			final Jugador j = list.get(position);
			// Cada tipo de fila (crack, edicion limitada, puja) usa su propio layout; se reutiliza la vista si el modo coincide
			
			final ViewHolder vh;
			
			if(j.isCrack())
			{
				//si ya hacen match modos de visualización
				if(view != null && ((ViewHolder)view.getTag()).mode == 0){
					//reutilización
					vh = (ViewHolder) view.getTag();
				}else{
					//creación e inicialización del 'Holder'
					vh= new ViewHolder();
					
					LayoutInflater inflate2 = LayoutInflater.from(getActivity());
					view = inflate2.inflate(R.layout.item_subastas_crack_del_dia, parent, false);
					
					vh.item_subastas_crack_del_dia_iv_cara = (ImageView)view.findViewById(R.id.item_subastas_crack_del_dia_iv_cara);
					vh.item_subastas_crack_del_dia_iv_camiseta = (ImageView)view.findViewById(R.id.item_subastas_crack_del_dia_iv_camiseta);
					vh.item_subastas_crack_del_dia_tv_nombre = (TextView)view.findViewById(R.id.item_subastas_crack_del_dia_tv_nombre);
					vh.item_subastas_crack_del_dia_tv_nombre_equipo = (TextView)view.findViewById(R.id.item_subastas_crack_del_dia_tv_nombre_equipo);
					vh.item_subastas_crack_del_dia_iv_posicion = (ImageView)view.findViewById(R.id.item_subastas_crack_del_dia_iv_posicion);
					vh.item_subastas_crack_del_dia_tv_ataque = (TextView)view.findViewById(R.id.item_subastas_crack_del_dia_tv_ataque);
					vh.item_subastas_crack_del_dia_tv_tiempo = (TextView)view.findViewById(R.id.item_subastas_crack_del_dia_tv_tiempo);
					vh.item_subastas_crack_del_dia_tv_defensa = (TextView)view.findViewById(R.id.item_subastas_crack_del_dia_tv_defensa);
					vh.item_subastas_crack_del_dia_iv_precio_cash = (ImageView)view.findViewById(R.id.item_subastas_crack_del_dia_iv_precio_cash);
					vh.item_subastas_crack_del_dia_tv_precio_cash = (TextView)view.findViewById(R.id.item_subastas_crack_del_dia_tv_precio_cash);
					vh.item_subastas_crack_del_dia_iv_shields = (ImageView)view.findViewById(R.id.item_subastas_crack_del_dia_iv_shields);
					vh.item_subastas_crack_del_dia_tv_shields = (TextView)view.findViewById(R.id.item_subastas_crack_del_dia_tv_shields);
					
					//asignamos propiedades y persistimos el diseño
					vh.mode=0;
					
					//cacheamos las propiedades de la vista
					view.setTag(vh);
				}
				
				
				vh.item_subastas_crack_del_dia_iv_camiseta.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						loadFichaJugador(j);
					}
				});
				
				ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl(
						new StringBuilder()
						.append("mobile.r_")
						.append(j.getIdJugador())
						.append(".png")
						.toString()
					),
					Config.cdn.getUrl(
						new StringBuilder()
							.append("mobile.oficial_")
							.append(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")
							.append(j.getIdEquipoReal())
							.append(".png")
						.toString()
					),
					
					j,
					vh.item_subastas_crack_del_dia_iv_cara,
					vh.item_subastas_crack_del_dia_iv_camiseta,
					
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
	
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.button_specialprice_"+Config.id_equipo+".png"),
					vh.item_subastas_crack_del_dia_iv_shields,
					
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				vh.item_subastas_crack_del_dia_tv_nombre.setText(j.getNombre());
				vh.item_subastas_crack_del_dia_tv_nombre_equipo.setText(j.getEquipoReal());
				vh.item_subastas_crack_del_dia_iv_posicion.setImageResource(
						Functions.getIdImgPosJugador(j.getPosicion()));
				vh.item_subastas_crack_del_dia_tv_ataque.setText(Functions.formatearNumero(j.getAtaque()));
				vh.item_subastas_crack_del_dia_tv_defensa.setText(Functions.formatearNumero(j.getDefensa()));
				vh.item_subastas_crack_del_dia_tv_shields.setText(
								new StringBuilder()
								.append(Functions.formatearNumero(j.getEscudos()))
								.append(" ")
								.append(Lang.get("comun", "escudos"))
								.toString());
				vh.item_subastas_crack_del_dia_iv_shields.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						loadConfirmacionComprar(j);
					}
				});
				vh.item_subastas_crack_del_dia_iv_precio_cash.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						loadConfirmacionComprarCash(j);
					}
				});
				vh.item_subastas_crack_del_dia_tv_precio_cash.setText(
								new StringBuilder()
								.append(Functions.formatearNumero(j.getPrecio()))
								.append(" ")
								.append(Lang.get("comun", "cash"))
								.toString());
				// The tag lets updateContadoresUI map this row back to its player; the crack time
				// text itself is written only by the ticker.
				vh.item_subastas_crack_del_dia_tv_tiempo.setTag(j.getId());
				
			}
			else if(j.isLimited() || tab_actual == 2){
				if(view != null && ((ViewHolder)view.getTag()).mode == 1){
					vh = (ViewHolder)view.getTag();
				}else{
					vh = new ViewHolder();
					
					LayoutInflater inflater3 = LayoutInflater.from(getActivity());
					view = inflater3.inflate(R.layout.item_subastas_edicion_limitada, parent, false);
					
					vh.item_subastas_edicion_limitada_tv_oferta_especial = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_oferta_especial);
					vh.item_subastas_edicion_limitada_tv_precio_original = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_precio_original);
					vh.item_subastas_edicion_limitada_iv_comprar = (ImageView) view.findViewById(R.id.item_subastas_edicion_limitada_iv_comprar);
					vh.item_subastas_edicion_limitada_tv_comprar = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_comprar);
					vh.item_subastas_edicion_limitada_iv_cara = (ImageView) view.findViewById(R.id.item_subastas_edicion_limitada_iv_cara);
					
					vh.item_subastas_edicion_limitada_iv_precio_original = (ImageView) view.findViewById(R.id.item_subastas_edicion_limitada_iv_precio_original);
					
					vh.item_subastas_edicion_limitada_iv_camiseta = (ImageView) view.findViewById(R.id.item_subastas_edicion_limitada_iv_camiseta);
					vh.item_subastas_edicion_limitada_tv_nombre = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_nombre);
					vh.item_subastas_edicion_limitada_tv_nombre_equipo = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_nombre_equipo);
					vh.item_subastas_edicion_limitada_iv_posicion = (ImageView) view.findViewById(R.id.item_subastas_edicion_limitada_iv_posicion);
					
					vh.item_subastas_edicion_limitada_tv_ataque = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_ataque);
					vh.item_subastas_edicion_limitada_tv_defensa = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_defensa);
					vh.item_subastas_edicion_limitada_tv_unidades_fecha_precio = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_unidades_fecha_precio);
					vh.item_subastas_edicion_limitada_tv_precio_original_tiempo = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_precio_original_tiempo);
					vh.item_subastas_edicion_limitada_tv_lvl = (TextView) view.findViewById(R.id.item_subastas_edicion_limitada_tv_lvl);
					vh.item_subastas_edicion_limitada_iv_marco = (ImageView) view.findViewById(R.id.item_subastas_edicion_limitada_iv_marco);
					
					vh.mode = 1;
					
					view.setTag(vh);
				}
				vh.item_subastas_edicion_limitada_iv_camiseta.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						loadFichaJugador(j);
					}
				});
				// The level label appears only above 1: level 3 shows "[lvl.3]", and level 1
				// clears any text left by a recycled view.
				if(j.getNivel() > 1)
					vh.item_subastas_edicion_limitada_tv_lvl.setText("[lvl."+j.getNivel()+"]");
				else
					vh.item_subastas_edicion_limitada_tv_lvl.setText("");
				ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl(
						new StringBuilder()
						.append("mobile.r_")
						.append(j.getIdJugador())
						.append(".png")
						.toString()
					),
					Config.cdn.getUrl(
						new StringBuilder()
							.append("mobile.oficial_")
							.append(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")
							.append(j.getIdEquipoReal())
							.append(".png")
						.toString()
					),
					
					j,
					vh.item_subastas_edicion_limitada_iv_cara,
					vh.item_subastas_edicion_limitada_iv_camiseta,
					
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.originalprice_"+Config.id_equipo+".png"),
					vh.item_subastas_edicion_limitada_iv_precio_original,
					
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
	
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.button_specialprice_"+Config.id_equipo+".png"),
					vh.item_subastas_edicion_limitada_iv_comprar,
					
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				vh.item_subastas_edicion_limitada_tv_nombre.setText(j.getNombre());
				vh.item_subastas_edicion_limitada_tv_nombre_equipo.setText(j.getEquipoReal());
				vh.item_subastas_edicion_limitada_iv_posicion.setImageResource(
						Functions.getIdImgPosJugador(j.getPosicion()));
	
				vh.item_subastas_edicion_limitada_tv_ataque.setText(Functions.formatearNumero(j.getAtaque()));
				vh.item_subastas_edicion_limitada_tv_defensa.setText(Functions.formatearNumero(j.getDefensa()));
				vh.item_subastas_edicion_limitada_tv_comprar.setText(new StringBuilder().append(j.getEscudos()).append(" ").append(Lang.get("comun", "escudos")).toString());
				vh.item_subastas_edicion_limitada_iv_comprar.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						loadConfirmacionComprar(j);
					}
				});
				
				vh.item_subastas_edicion_limitada_tv_oferta_especial.setText(Lang.get("subasta", "oferta_especial"));
				vh.item_subastas_edicion_limitada_tv_precio_original_tiempo.setText(Lang.get("subasta", "precio_original"));
				vh.item_subastas_edicion_limitada_tv_precio_original.setText(new StringBuilder().append(j.getEscudosSin()).append(" ").append(Lang.get("comun", "escudos")).toString());
				
				// Units are written only when getFechaLimited() is 0; otherwise this text is
				// cleared.
				if(j.getFechaLimited() == 0) vh.item_subastas_edicion_limitada_tv_unidades_fecha_precio.setText(new StringBuilder().append(Lang.get("comun", "unidades_2")).append(": ").append(j.getUnidades()).toString());
				else vh.item_subastas_edicion_limitada_tv_unidades_fecha_precio.setText("");
	
				// The frame is hidden on tab 2 and shown elsewhere. It is set both ways because
				// views are recycled.
				if(tab_actual == 2){
					vh.item_subastas_edicion_limitada_iv_marco.setVisibility(View.GONE);
				}else{
					vh.item_subastas_edicion_limitada_iv_marco.setVisibility(View.VISIBLE);
				}
				
			}else{
				if(view != null && ((ViewHolder)view.getTag()).mode == 2){
					vh = (ViewHolder) view.getTag();
				}else{
					
					vh = new ViewHolder();
					
					LayoutInflater inflate = LayoutInflater.from(getActivity());
					view = inflate.inflate(R.layout.item_subastas_pujar, parent, false);
					
					vh.item_subastas_tv_pujar_ahora = (TextView)view.findViewById(R.id.item_subastas_tv_pujar_ahora);
					vh.item_subastas_rl_ticket = (RelativeLayout)view.findViewById(R.id.item_subastas_rl_ticket);
					vh.item_subastas_iv_ticket = (ImageView)view.findViewById(R.id.item_subastas_iv_ticket);
					vh.item_subastas_tv_ticket = (TextView)view.findViewById(R.id.item_subastas_tv_ticket);
					vh.item_subastas_iv_cara = (ImageView)view.findViewById(R.id.item_subastas_iv_cara);
					vh.item_subastas_iv_camiseta = (ImageView)view.findViewById(R.id.item_subastas_iv_camiseta);
					vh.item_subastas_tv_nombre = (TextView)view.findViewById(R.id.item_subastas_tv_nombre);
					vh.item_subastas_tv_nombre_equipo = (TextView)view.findViewById(R.id.item_subastas_tv_nombre_equipo);
					vh.item_subastas_iv_posicion = (ImageView)view.findViewById(R.id.item_subastas_iv_posicion);
					vh.item_subastas_tv_ataque = (TextView)view.findViewById(R.id.item_subastas_tv_ataque);
					vh.item_subastas_tv_defensa = (TextView)view.findViewById(R.id.item_subastas_tv_defensa);
					vh.item_subastas_tv_precio = (TextView)view.findViewById(R.id.item_subastas_tv_precio);
					vh.item_subastas_tv_tiempo = (TextView)view.findViewById(R.id.item_subastas_tv_tiempo);
					vh.item_subastas_rl_pujar_ahora = (RelativeLayout)view.findViewById(R.id.item_subastas_rl_pujar_ahora);
					vh.item_subastas_iv_pujar_ahora = (ImageView)view.findViewById(R.id.item_subastas_iv_pujar_ahora);
					vh.mode = 2;
					view.setTag(vh);
				}
			
				
				ImageDownloader.setCaraCamiseta(
						Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
						Config.cdn.getUrl("mobile.oficial_"
							+ (j.getPosicion() == Jugador.PORTERO ? "pt_" : "")
							+ j.getIdEquipoReal()
							+ ".png"
						),
					j,
					vh.item_subastas_iv_cara,
					vh.item_subastas_iv_camiseta,
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				// The bid button image is loaded without an animation.
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.button_auction_"+Config.id_equipo+".png"),
					vh.item_subastas_iv_pujar_ahora,
					null,
					ImageOptions.getInstance().getImageFichajesOptionCara()
				);
				
				vh.item_subastas_tv_precio.setText(Functions.formatearNumero(j.getPrecioActual()));
				vh.item_subastas_tv_nombre.setText(j.getNombre());
				vh.item_subastas_tv_nombre_equipo.setText(j.getEquipoReal());
				vh.item_subastas_iv_posicion.setImageResource(
						Functions.getIdImgPosJugador(j.getPosicion()));
				vh.item_subastas_tv_ataque.setText(Functions.formatearNumero(j.getAtaque()));
				vh.item_subastas_tv_defensa.setText(Functions.formatearNumero(j.getDefensa()));
				vh.item_subastas_tv_pujar_ahora.setText(Lang.get("subasta", "pujar_ahora"));
				vh.item_subastas_iv_camiseta.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							loadFichaJugador(j);
						}
					});
				// The starting countdown is written here; after that the ticker rewrites it every
				// second.
				vh.item_subastas_tv_tiempo.setText(Functions.getFormattedTextFromSecsChrono(j.getFinSubasta()));
				// The bid button is hidden once the remaining time reaches zero. The estadoPuja
				// branches below keep it hidden then for states 0 and 2 too.
				if (j.getFinSubasta() <= 0){
					vh.item_subastas_rl_pujar_ahora.setVisibility(View.GONE);
				}
					else
					{
						vh.item_subastas_rl_pujar_ahora.setVisibility(View.VISIBLE);
					}
				// The ticker reads this tag back to find the player in hmJugadores.
				vh.item_subastas_tv_tiempo.setTag(j.getId());
			
				//1 -> mejor ticket
				//2 -> peor ticket 
				String pujar_ahora = Lang.get("subasta", "pujar_ahora");
				vh.item_subastas_tv_ticket.setText(pujar_ahora);
				
				// Bid state 0 shows no ticket and opens the bid layer. State 1 shows a green
				// "ultima_oferta" ticket and hides the bid button. State 2 shows a red
				// "oferta_superada" ticket and lets the user bid again.
				if(j.getEstadoPuja() == 0){
					vh.item_subastas_rl_ticket.setVisibility(View.GONE);
					vh.item_subastas_rl_pujar_ahora.setVisibility(j.getFinSubasta() <= 0 ? View.GONE : View.VISIBLE);
					vh.item_subastas_iv_pujar_ahora.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPujarComprar( j );
						}
					});
				}else if(j.getEstadoPuja() == 1){
					vh.item_subastas_rl_ticket.setVisibility(View.VISIBLE);
					vh.item_subastas_iv_ticket.setImageResource(R.drawable.ticket_green);
					vh.item_subastas_tv_ticket.setText(Lang.get("subasta", "ultima_oferta"));
					vh.item_subastas_rl_pujar_ahora.setVisibility(View.GONE);
				}else if(j.getEstadoPuja() == 2){
					vh.item_subastas_rl_pujar_ahora.setVisibility(j.getFinSubasta() <= 0 ? View.GONE : View.VISIBLE);
					vh.item_subastas_rl_ticket.setVisibility(View.VISIBLE);
					vh.item_subastas_iv_ticket.setImageResource(R.drawable.ticket_red);
					
					vh.item_subastas_tv_ticket.setText(Lang.get("subasta", "oferta_superada"));
					vh.item_subastas_iv_pujar_ahora.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadPujarComprar( j );
							
						}
					});
				}
			}
			
			
			return view;
		}
		
		
		/**
		 * Refills the list from hmCompraDirecta on tab 2, otherwise from hmJugadores, keeping map
		 * order. A player is kept when his position's flag is on and, if filtros[4] is set, his
		 * bid state is 1 or 2. Example: flags {on, off, on, on, my-bids}: a defender is dropped, a
		 * midfielder in state 0 is dropped, and a forward in state 1 is kept.
		 */
		public void add()
		{
			clear();
			
			Iterator<Integer> it;
			
			if(tab_actual == 2){
				it = hmCompraDirecta.keySet().iterator();
			}else{
				it = hmJugadores.keySet().iterator();
			}
			
			LinkedHashMap<Integer, Jugador> hm;
			if(tab_actual == 2){
				hm = hmCompraDirecta;
			}else{
				hm = hmJugadores;
			}
			
			while(it.hasNext()){
				int key = it.next().intValue();
				Jugador j = hm.get(key);
				
				if(
						(filtros[0] && j.getPosicion() == Jugador.PORTERO
								|| filtros[1] && j.getPosicion() == Jugador.DEFENSA
								|| filtros[2] && j.getPosicion() == Jugador.MEDIO
								|| filtros[3] && j.getPosicion() == Jugador.DELANTERO
						) && (
								(
										filtros[4]
												&& (j.getEstadoPuja() == 1 || j.getEstadoPuja() == 2)
								) ||
								!filtros[4]
						)
				){
					list.add(j);
				}
			}
			// An empty result, from empty data or from filters, shows the no-bids message.
			if(list.size() == 0)
			{
				tvNoPuja.setVisibility(View.VISIBLE);
			}
			else
			{
				tvNoPuja.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void notifyDataSetChanged(){
			// Every list refresh replaces the previous timer, so only one 1-second ticker runs at
			// a time. Its ticks fire on the Timer thread and are handed to the UI thread.
			super.notifyDataSetChanged();
			if (timer != null) {
				timer.cancel();
			}
			// Without a view there is nothing to tick, so no new Timer is created.
			if (Subastas.this.getView() == null) {
				return;
			}
			timer = new Timer();
			// First tick after one second, then every second at a fixed rate.
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					lvSubastas.post(new Runnable()
					{
						@Override
						public void run()
						{
							updateContadoresUI();
						}
					});
				}
			}, 1000, 1000);
		}
		
		//Gestiona el temporizador para cada uno de los elementos en cola por Auction...
		//Busca en hmJugadores el jugador de cada fila visible para actualizar su 'display' con el tiempo restante
		private synchronized void updateContadoresUI()
		{
			// Runs on the UI thread from the posted tick. Only rows currently attached to the
			// ListView are visited.
			if(getActivity() != null && lvSubastas != null){
				for(int i=0;i<lvSubastas.getChildCount();i++)
				{
					//obtenemos de la vista el elemento que está representado en el frontal de la UI
					View hijo = lvSubastas.getChildAt(i);
					
					//obtenemos la 'instancia TextView' desde donde leeremos el 'key'(id del jugador)
					TextView display; 
					// Crack rows carry the crack time view and auction rows the normal one.
					// Limited rows have neither, so display stays null and they are skipped.
					if( ((TextView)hijo.findViewById(R.id.item_subastas_crack_del_dia_tv_tiempo)) != null){
						display = (TextView) hijo.findViewById(R.id.item_subastas_crack_del_dia_tv_tiempo);
					}else{
						display = (TextView) hijo.findViewById(R.id.item_subastas_tv_tiempo);
					}
					
					if(display != null)
					{
						//recuperamos el id Jugador
						final int key = Integer.parseInt(display.getTag().toString());
						//Recuperamos el jugador mediante id Jugador desde la 'colección de Jugadores de subasta'
						//tal que luego obtendremos 'el tiempo que transcurre antes que termine la subasta'
						final Jugador j = hmJugadores.get(key);
						
						// Players are looked up only in hmJugadores, so an id not cached there is
						// skipped and its row is left as it is.
						if(j == null){
							continue;
						}else if (j.getFinSubasta() <= 0){
							if (timer != null){
								timer.cancel();
							}
							getActivity().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										miInterfaz.removeLayerById(R.layout.inc_ficha_jugador);
										miInterfaz.removeLayerById(R.layout.inc_subastas_pujar_comprar);
										hmJugadores.remove(key);
										loadDatos();
									}
								}
							);
							return;
						}
						
						final TextView view = display;
						//Establecer el tiempo que transcurre antes que termine la subasta que estamos gestionando
						display.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Any exception while formatting the text is swallowed, so one bad
								// value does not stop the tick.
								if(view != null) try{
									view.setText(Functions.getFormattedTextFromSecsChrono(j.getFinSubasta()));
								}catch(Exception e){}
							}
						});
					}
					// Also refreshes the countdown of the open bid layer from the same cache. A
					// null player inside the post skips the update.
					if(layerView != null){
						final TextView tvLayerDisplay = (TextView)layerView.findViewById(R.id.inc_subastas_pujar_comprar_tv_display);
						if(tvLayerDisplay != null){
							final int key = Integer.parseInt(tvLayerDisplay.getTag().toString());
							final Jugador j = hmJugadores.get(key);
							
							tvLayerDisplay.post(new Runnable() 
							{	
								@Override
								public void run() {
									if(tvLayerDisplay != null && j != null){
										tvLayerDisplay.setText( Functions.getFormattedTextFromSecsChrono(j.getFinSubasta()));
									}
								}
							});
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adapter for the club-shop strip; each item shows only a player's face and shirt.
	 */
	private class JugadoresAdapter extends BaseAdapter
	{
		private List<Jugador> list = new ArrayList<Jugador>();
		
		public void clear()
		{
			list.clear();
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Jugador getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int id)
		{
			return 0;
		}

		private class ViewHolder{
			ImageView item_club_shop_jugadores_iv_cara;
			ImageView item_club_shop_jugadores_iv_camiseta;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			final Jugador j = list.get(position);
			final ViewHolder vh;
			if(view == null)
			{
				vh = new ViewHolder();
				
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_club_shop_jugadores, parent, false);
				
				vh.item_club_shop_jugadores_iv_cara = (ImageView) view.findViewById(R.id.item_club_shop_jugadores_iv_cara);
				vh.item_club_shop_jugadores_iv_camiseta = (ImageView) view.findViewById(R.id.item_club_shop_jugadores_iv_camiseta);
				
				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}
			
			
			ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
					Config.cdn.getUrl("mobile.oficial_"
						+ (j.getPosicion() == Jugador.PORTERO ? "pt_" : "")
						+ j.getIdEquipoReal()
						+ ".png"
					),
				j,
				vh.item_club_shop_jugadores_iv_cara,
				vh.item_club_shop_jugadores_iv_camiseta,
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
			);
			
			return view;
		}
		
		/**
		 * Replaces the list with the players parsed from the franchise JSON and sorts them with
		 * Functions.CompararPorPosiciones.
		 */
		public void add(final JSONObject jJugadores)
		{
			clear();
			
			list = Functions.getListFromJSON(jJugadores);
			Collections.sort(list, new Functions.CompararPorPosiciones());
		}
	}
	
	//########################################HELPERS#####################################//
	
	private void loadFichaJugador(final Jugador j) {
		// Shows a player sheet layer with his card, level and points. The two popups are filled
		// only when opened and hidden again on the next tap.
		final View v = Layer.inflar(getActivity(), R.layout.inc_ficha_jugador, null, false);
		if(v != null) {
			v.setId(R.layout.inc_ficha_jugador);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					miInterfaz.removeLayerById(R.layout.inc_ficha_jugador);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_ficha_jugador_puntos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy_partido"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_ptos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel)).setText(Lang.get("puntos", "ptos_nivel").replace("$$$", new StringBuilder().append(j.getNivel()).toString()));
			
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_entrenamiento)).setText(Lang.get("puntos", "ptos_ef"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_equipamientos)).setText(Lang.get("puntos", "ptos_vg"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_total)).setText(Lang.get("comun", "total"));
			
			Functions.cargarCartaJugador(
					Config.cdn, 
					j.getIdEquipoReal(), 
					v.findViewById(R.id.inc_ficha_jugador_carta), 
					j
			);
			
				v.findViewById(R.id.inc_ficha_jugador_iv_puntos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vv) {
						boolean visible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).getVisibility() == View.VISIBLE;
						if(visible) {
							v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.GONE);
						}
						else {
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_ataque)).setText(new StringBuilder().append(j.getPuntosAtaque()).toString());
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_defensa)).setText(new StringBuilder().append(j.getPuntosDefensa()).toString());
				        	
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_ataque)).setText(new StringBuilder().append(j.getNivelAtaque()).toString());
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_defensa)).setText(new StringBuilder().append(j.getNivelDefensa()).toString());
				        	
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_ataque)).setText(new StringBuilder().append(j.getEfAtaque()).toString());
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_defensa)).setText(new StringBuilder().append(j.getEfDefensa()).toString());
				        	
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_ataque)).setText(new StringBuilder().append(j.getEquipamientosAtaque()).toString());
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_defensa)).setText(new StringBuilder().append(j.getEquipamientosDefensa()).toString());
				        	
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_ataque)).setText(new StringBuilder().append(j.getAtaque()).toString());
				        	((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_defensa)).setText(new StringBuilder().append(j.getDefensa()).toString());
				        	
			        		v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.VISIBLE);
						}
					}
				});
				
				v.findViewById(R.id.inc_ficha_jugador_popup_more_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vv) {
						boolean visible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).getVisibility() == View.VISIBLE;
						if(visible) {
							v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.GONE);
						}
						else {
							// Cleared first because this runs on every opening; otherwise rows
							// would pile up.
							LinearLayout ll = (LinearLayout)v.findViewById(R.id.inc_ficha_jugador_ll_more_info_container);
							ll.removeAllViews();
							
							View item;
							JSONObject jo;
							if(j.getInfoPartido() != null
							        && j.getInfoPartido().length() > 0) {
								for(int i=0; i<j.getInfoPartido().length(); i++) {
									item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
									jo = Data.getInstance(j.getInfoPartido()).getJSONObject(i).toJSONObject();
									item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.GONE);
									
									((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos)).setText(Data.getInstance(jo).getString("puntos").toString());
									
									// The row text is the localized "tipo" key. When "parametro"
									// is present, meaning anything other than the -1 default,
									// "$$$" is replaced with it; for example, parametro 2 turns
									// "$$$" into "2".
									String txt = Lang.get("puntos", Data.getInstance(jo).getString("tipo").toString());
									if(Data.getInstance(jo).getInt("parametro", -1).toInt() != -1) txt = txt.replace("$$$", Data.getInstance(jo).getString("parametro").toString());
									((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto)).setText(txt);
									ll.addView(item);
								}
							}
							else {
								// Without match info a single row says the player does not play,
								// with his team name in place of "$$$".
								item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
								
								item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos).setVisibility(View.GONE);
								item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto).setVisibility(View.GONE);
								
								item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.VISIBLE);
								((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos)).setText(Lang.get("puntos", "no_juega").replace("$$$", j.getEquipoReal()));
								ll.addView(item);
							}
							
			        		v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.VISIBLE);
						}
					}
				});
			
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_fantasy_totales)).setText(""+(j.getPuntosAtaque()+j.getPuntosDefensa()));
			
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_last_match)).setText(j.getResultadoUltimoPartido());
	        
			miInterfaz.setLayer(v);
	    }
	
	}
	
	/**
	 * Runs after a successful store purchase: it asks licencias.php to equip the franchise. On
	 * success it reparses that reply, then loads the franchise's players and shows them as a grid
	 * tap does.
	 */
	private void loadEquipar(final int id_franquicia) {
		Runnable rEquipar = new Runnable() {
			@Override
			public void run() {
				if(!isErrorManager()) {
					loadJugadores();
					
					Runnable rJug = new Runnable() {
						@Override
						public void run() {
							if(!isErrorManager()) {
								rlCompraDirectaCambiar.setVisibility(View.VISIBLE);
								gvCompra.setVisibility(View.GONE);
								lvSubastas.setVisibility(View.VISIBLE);
								id_franquicia_actual = id_franquicia;
								loadJugadores();
								populateList(true);
							}
						}
					};
					
					ConnectToServerAsyncTask jugAT = new ConnectToServerAsyncTask();
					jugAT.execute(
						new Connect_Holder(
							"subastas.php",
							"op=dame_datos&id_franquicia="+id_franquicia,
								2,
								null,
								rJug
						)
					);
				}
			}
		};
		
		ConnectToServerAsyncTask equiparAT = new ConnectToServerAsyncTask();
		equiparAT.execute(
			new Connect_Holder(
				"licencias.php",
				"op=equipar&id_franquicia="+id_franquicia,
				2,
				null,
				rEquipar
			)
		);
	}
	
	/**
	 * Finds owned store products whose productId matches the product_id of a franchise still in
	 * estado 0 and sends the matches to the restore endpoint. Example: owned A and B, locked
	 * franchises with B and C, sends [B]. A product matching two locked franchises is added twice.
	 * With no match no request is sent.
	 */
	private void restoreItems(){
		if(miInterfaz.getIabManager() != null) {
			JSONArray jItemsAlreadyOwned = miInterfaz.getIabManager().getLastInventario();
			JSONArray jNoMisFranquicias = new JSONArray();
			JSONArray jItemsToServer = new JSONArray();
			
			for(int i=0; i<jFranquicias.length(); i++){
				JSONObject jFranquicia = Data.getInstance(jFranquicias).getJSONObject(i).toJSONObject();
				if(Data.getInstance(jFranquicia).getInt("estado").toInt() == 0){
					jNoMisFranquicias.put(jFranquicia);
				}
			}
			
			for(int i=0; i<jItemsAlreadyOwned.length(); i++){
				JSONObject jOwned = Data.getInstance(jItemsAlreadyOwned).getJSONObject(i).toJSONObject();
				
				for(int j=0; j<jNoMisFranquicias.length(); j++){
					JSONObject jNoFran = Data.getInstance(jNoMisFranquicias).getJSONObject(j).toJSONObject();
					
					if( Data.getInstance(jOwned).getString("productId").toString().equals(Data.getInstance(jNoFran).getString("product_id").toString()) ){
						jItemsToServer.put(jOwned);
					}
				}
			}
			
			// On success back navigation is re-enabled and the screen reloads. In box mode that
			// reload calls restoreItems again with the new franchise list.
			if(jItemsToServer.length() != 0){
				Runnable rRestoreItems = new Runnable() {
					@Override
					public void run() {
						if(!isErrorManager()) {
							miInterfaz.setBackEnabled(true);
							loadDatos();
						}
					}
				};
				
				ConnectToServerAsyncTask restoreItemsAT = new ConnectToServerAsyncTask();
				// The product list is passed through Functions.encriptar_chorizo with the
				// configured key, then URL-encoded so it fits in the form body.
				String array = URLEncoder.encode(Functions.encriptar_chorizo(jItemsToServer.toString(), Config.config_private_key_chorizo));
				restoreItemsAT.execute(
					new Connect_Holder(
						"googleplay_restore_skins.php", 
						"array_products="+array,
						2, 
						null, 
						rRestoreItems
					)		
				);
			}
		}
	}
	
	/**
	 * Shop layer for a locked franchise: background, name, discount, description, store price, a
	 * grass image and an animated strip of its players. The buy button starts the store purchase.
	 */
	private void loadClubShop(final CompraAdapter.Holder h){
		final View v = Layer.inflar(getActivity(), R.layout.inc_comprar_equipo, null, false);
		if(v != null){
			v.setId(R.layout.inc_comprar_equipo);
			
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.skinclub_background_"+h.id_franquicia+".jpg"),
				(ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_fondo),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
			);
			ImageView ivClose = (ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_close);
			ivClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_comprar_equipo);
				}
			});
			// Posted so the helper runs after layout, when the close button's bounds are known; it
			// is given 30 on each side.
			v.post(Functions.getTouchDelegateRun(v, ivClose, 30, 30, 30, 30));
			
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_nombre)).setText(h.nombre);
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_descuento)).setText(new StringBuilder().append(h.descuento).append("% ").append(Lang.get("comun", "descuento")).toString());
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_desc)).setText(h.descripcion);
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.skin_button_buy_"+h.id_franquicia+".png"), 
					(ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_comprarequipar),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_comprarequipar)).setText(Lang.get("comun", "comprar"));
			
			v.findViewById(R.id.inc_comprar_equipo_iv_comprarequipar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Handles the purchase result codes. 0 re-enables back, stops the transition,
					// clears all layers and equips the franchise. -3 shows the payment error and
					// logs analytics. 1 disables back and starts the transition. -5 runs
					// restoreItems. Other codes do nothing.
					Handler mComprar = new Handler() {
		                @Override
		                public void handleMessage(Message msg) {
		                    super.handleMessage(msg);
		                    if(msg.getData() != null) {
		                    	if(msg.getData().getInt("response") == 0) {
		                    		miInterfaz.setBackEnabled(true);
			                        miInterfaz.setTransition(false);
			                        miInterfaz.removeAllViews();
				                    
				                    loadEquipar(h.id_franquicia);
		                    	}
		                    	else if(msg.getData().getInt("response") == -3) {
			                    	miInterfaz.setBackEnabled(true);
			                        miInterfaz.setTransition(false);
		                    		loadErrorPago();
		                    		if(Config.config_game_analytics_abierto){
		                    			GameAnalytics.newDesignEvent("Pagos:TransactionFailed", 10.0f);
		                    		}
		                    	}
		                    	else if(msg.getData().getInt("response") == 1) {
		                    		miInterfaz.setBackEnabled(false);
			                        miInterfaz.setTransition(true);
		                    	}
		                    	else if(msg.getData().getInt("response") == -5) {
		                    		restoreItems();
		                    	}
		                    	
		                    }
		                }
		            };
					
					miInterfaz.getIabManager().comprarSkin(mComprar, h.product_id);
				}
			  });
			
			// Shows the store price only when the reply carries a non-empty "json" string that
			// parses; parse errors leave the label hidden.
			Handler mSkuHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                super.handleMessage(msg);
	                if(msg.getData() != null) {
	                	// The price label stays hidden unless a non-empty JSON with "price"
	                	// arrives. A missing "json" string counts as empty.
	                	if(msg.getData().getString("json", "").length() != 0){
		                	try {
	            				JSONObject j = new JSONObject(msg.getData().getString("json"));
	            				
	            				TextView tvPrice = (TextView)v.findViewById(R.id.inc_comprar_equipo_tv_price);
	            				tvPrice.setText(j.optString("price"));
	            				tvPrice.setVisibility(View.VISIBLE);
	            			} catch (JSONException e) {
	            				e.printStackTrace();
	            			}
	            		    catch(NullPointerException e){
	            		    }
		                }
		            }
	            }
			};
			
			miInterfaz.getIabManager().getPrecioSku(mSkuHandler, h.product_id);
			
			final ImageView cesped = (ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_cesped);
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.skin_"+h.id_franquicia+".png"),
				cesped, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			cesped.post(new Runnable() {
				@Override
				public void run() {
					// Places the grass image relative to the layer's centre: half the layer height
					// minus 0.9 of the image height. Example: 800 and 200 give 400 - 180 = 220 px
					// down.
					float y = v.getMeasuredHeight()/2-cesped.getMeasuredHeight()*0.9f;
					ObjectAnimator ty = ObjectAnimator.ofFloat(cesped, "translationY", 0, y);
					ty.setDuration(0);
					ty.start();
				}
			});
			
			final HorizontalListView hlv = (HorizontalListView)v.findViewById(R.id.inc_comprar_equipo_hlv);
			final JugadoresAdapter jAdapter = new JugadoresAdapter();
			jAdapter.add(h.jugadores);
			hlv.setAdapter(jAdapter);
			jAdapter.notifyDataSetChanged();
			
			// Hidden until its slide-in starts, so it never shows in its start position.
			hlv.setVisibility(View.INVISIBLE);
			hlv.post(new Runnable() {
				@Override
				public void run() {
					// Runs after layout, only if items exist. Content width is item width × count,
					// for example 120 × 10 = 1200. It jumps to the end, slides in from the left
					// for 500 ms after a 500 ms delay, and scrolls from 1200 - 480 = 720 back to 0
					// over 3 s. The scroll starts after 200 ms, before the strip is visible.
					if(hlv != null && hlv.getChildCount() != 0){
						int itemWidth = hlv.getChildAt(0).getWidth();
						int nItems = jAdapter.getCount(); 
						int maxScrollWidth = itemWidth*nItems;
						hlv.scrollTo(maxScrollWidth);
						float xi = -hlv.getMeasuredWidth(); 
						ObjectAnimator tx = ObjectAnimator.ofFloat(hlv, "translationX", xi, 0);
						tx.setDuration(500);
						tx.setInterpolator(new LinearInterpolator());
						tx.setStartDelay(500);
						tx.addListener(new AnimListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								hlv.setVisibility(View.VISIBLE);
							}
						});
						tx.start();
						
						final ValueAnimator va = ValueAnimator.ofFloat(maxScrollWidth-hlv.getMeasuredWidth(), 0);
						va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						    @Override
						    public void onAnimationUpdate(ValueAnimator animation) {
						        float value = (Float)(animation.getAnimatedValue());
						        hlv.scrollTo((int)value);
						    }
						});
						va.setDuration(3000);
						va.setStartDelay(200);
						
						va.start();
					}
				}
			});
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Loads the franchise's shield image into the screen's shield button; it is only called in box
	 * mode, from the grid tap.
	 */
	private void updateShieldButton(int id_franquicia){
		ImageView subastas_1_iv_shield = (ImageView) getView().findViewById(R.id.subastas_1_iv_shield);
		ImageDownloader.setImageCache(
			Config.cdn.getUrl("mobile.shield_"+id_franquicia+".png"),
			subastas_1_iv_shield,
			AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
		);
		
	}
}
