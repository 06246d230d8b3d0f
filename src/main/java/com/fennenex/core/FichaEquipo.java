/*
 * Shows a team's profile in three tabs (general stats, squad players and equipment) for either the
 * logged-in user's team or a rival's. Once the activity exists, it reads the tab, rival flag and
 * ids from the arguments and asks the server for the team data. When the response arrives it
 * builds the CDN helper and inflates the layer. Each tab switch then rebuilds one shared container
 * from that same response, and resets the per-position filter arrays that drive the player grid
 * and equipment list to all-on. Tapping a player opens a detail layer; on the user's own team it
 * offers a sale, which is refused while the player is in the lineup or training, and otherwise is
 * confirmed, sent to the server and followed by a reload of the player tab.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Cdn;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Plantilla;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose state lives in the fields below plus the inherited receivedData,
 * lastReceivedData, miInterfaz and isErrorManager; every tab loader reads the team JSON from
 * receivedData, so those loaders are only valid after loadDatos has succeeded.
 */
public class FichaEquipo extends CommonFragment{
	/**
	 * Tab indices stored in actual and accepted through the "actual" argument; setTabActive treats
	 * any value other than GENERAL or JUGADORES as the equipment tab.
	 */
	public static final int GENERAL = 0;
	public static final int JUGADORES = 1;
	public static final int EQUIPAMIENTOS = 2;
	
	/**
	 * Root of the profile layer; it stays null until the server response arrives, so every tab
	 * loader and listener depends on loadFichaEquipoView having run first.
	 */
	private LinearLayout parent;

	/**
	 * Team id used in every CDN image name and sent as id_juego and equipo_rival; it defaults to
	 * Config.id_equipo when the argument is absent.
	 */
	private int id_equipo;
	/**
	 * Built from the response's cdn_equipo and cdn_equipo_personalizadas strings; every image URL
	 * in the tabs and the player grid comes from its getUrl.
	 */
	private Cdn cdn;
	/**
	 * A single adapter instance is reused across tab switches; loadJugadores clears and refills it
	 * rather than creating a new one.
	 */
	private JugadorAdapter jugAdapter = new JugadorAdapter();
	/**
	 * Owner's user id, defaulting to the logged-in user; it is sent as id_usuario when loading a
	 * rival and as rival when launching a challenge.
	 */
	private int id_2;
	private int actual = 0;
	/**
	 * When true, the request asks for another user's team, bank and drinks are hidden, the
	 * challenge button appears, equipment is blocked and the sell option is left out of the player
	 * detail.
	 */
	private boolean rival = false;
	
	/**
	 * Indices 0 to 3 are goalkeeper, defender, midfielder and forward; this order must match
	 * filtros_onJ, filtros_offJ, the filter row's children and the position test in
	 * JugadorAdapter.add.
	 */
	private boolean [] filtrosJ = {true, true, true, true};
	private int filtros_onJ [] = {R.drawable.filter_gk_on, R.drawable.filter_df_on, R.drawable.filter_md_on, R.drawable.filter_fw_on};
	private int filtros_offJ [] = {R.drawable.filter_gk_off, R.drawable.filter_df_off, R.drawable.filter_md_off, R.drawable.filter_fw_off};
	
	/**
	 * Indices 0 to 3 map to equipment posicion 1 to 4, and index 4 maps to posicion 0 (the "all"
	 * icon), as tested in inflarEquipamientos.
	 */
	private boolean [] filtrosE = {true, true, true, true, true};
	private int filtros_onE [] = {R.drawable.filter_gk_on, R.drawable.filter_df_on, R.drawable.filter_md_on, R.drawable.filter_fw_on, R.drawable.filter_all_on};
	private int filtros_offE [] = {R.drawable.filter_gk_off, R.drawable.filter_df_off, R.drawable.filter_md_off, R.drawable.filter_fw_off, R.drawable.filter_all_off};
	
	/**
	 * Returns only the placeholder layout vacio; the visible profile is pushed later as a layer
	 * through miInterfaz.setLayer once the data arrives.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.vacio, container, false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A missing argument bundle becomes an empty one, so every read falls back to its default:
		// the general tab, own team, Config.id_equipo and the logged-in user id.
		Bundle b = getArguments();
		if(b == null) b = new Bundle();
		actual = b.getInt("actual", GENERAL);
		rival = b.getBoolean("rival", false);
		id_equipo = b.getInt("id_equipo", Config.id_equipo);
		id_2 = b.getInt("id", Usuario.getInstance().getUserId());
		// Nothing else is built here; the whole view waits on the asynchronous request started by
		// loadDatos.
		loadDatos();
	}
	
	/**
	 * Sends the data request and, in its success runnable, builds cdn and the layer, so both
	 * happen only after receivedData holds the team data.
	 */
	private void loadDatos(){
		Runnable rDatos = new Runnable() {
			@Override
			public void run() {
				// On a failed request the fragment finishes instead of showing an empty profile.
				if(isErrorManager())
					miInterfaz.finishFragment();
				else{
   					// cdn must be set before loadFichaEquipoView, because the general tab calls
   					// cdn.getUrl immediately.
   					cdn = new Cdn(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getString("cdn_equipo").toString(), Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getString("cdn_equipo_personalizadas").toString());
					loadFichaEquipoView();
				}
			}
		};		
		ConnectToServerAsyncTask datosAT = new ConnectToServerAsyncTask();
        // Own team sends just "op=dame_datos"; a rival with id_2 = 42 and id_equipo = 7 sends
        // "op=dame_datos&id_usuario=42&id_juego=7". rError is the error runnable.
        datosAT.execute(new Connect_Holder("ficha_equipo.php", "op=dame_datos"+(rival?"&id_usuario="+id_2+"&id_juego="+id_equipo : "") , 2, rError, rDatos));
	}
	
	private void loadFichaEquipoView(){
		parent = (LinearLayout)Layer.inflar(getActivity(), R.layout.ficha_de_equipo, null, false);
		if(parent == null) miInterfaz.finishFragment();
		// The layout id doubles as the view id so the close and challenge handlers can remove this
		// layer with removeLayerById(R.layout.ficha_de_equipo).
		parent.setId(R.layout.ficha_de_equipo);
		// Texts and listeners are set before the tab content, and setLayer comes last so the layer
		// is shown fully built.
		loadTextos();
		setListeners();
		// An "actual" argument that matches none of the three cases loads no tab content and
		// highlights no tab.
		switch(actual){
			case GENERAL:
				loadGeneral();
				break;
			case JUGADORES:
				loadJugadores();
				break;
			case EQUIPAMIENTOS:
				loadEquipamientos();
				break;
		}
		miInterfaz.setLayer(parent);
	}
	
	private void loadTextos(){
		((TextView)parent.findViewById(R.id.ficha_de_equipo_title)).setText(Lang.get("seccion", "ficha_equipo"));
		((TextView)parent.findViewById(R.id.ficha_de_equipo_tv_tab_general)).setText(Lang.get("comun", "general"));
		((TextView)parent.findViewById(R.id.ficha_de_equipo_tv_tab_jugadores)).setText(Lang.get("comun", "jugadores"));
		((TextView)parent.findViewById(R.id.ficha_de_equipo_tv_tab_equipamientos)).setText(Lang.get("comun", "equipamientos"));
		((TextView)parent.findViewById(R.id.ficha_de_equipo_tv_retar)).setText(Lang.get("retos", "retar"));
	}
	
	/**
	 * Each tab button calls its loader even when that tab is already active, which rebuilds the
	 * content and, for players and equipment, resets the filters.
	 */
	private void setListeners(){
		parent.findViewById(R.id.ficha_de_equipo_iv_tab_general).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadGeneral();
			}
		});
		
		parent.findViewById(R.id.ficha_de_equipo_iv_tab_jugadores).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadJugadores();
			}
		});
		
		parent.findViewById(R.id.ficha_de_equipo_iv_tab_equipamientos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadEquipamientos();
			}
		});
		
		parent.findViewById(R.id.ficha_de_equipo_iv_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The layer is removed before the fragment finishes, because the layer is attached
				// through miInterfaz and not through this fragment's own view.
				miInterfaz.removeLayerById(R.layout.ficha_de_equipo);
				miInterfaz.finishFragment();
			}
		});
	}
	
	/**
	 * Swaps the three tab images so only the chosen tab shows its "on" drawable; the final else
	 * covers EQUIPAMIENTOS and any other value.
	 */
	private void setTabActive(int tab){
		if(tab == GENERAL){
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_general)).setImageResource(R.drawable.teamfile_menu1_on);
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_jugadores)).setImageResource(R.drawable.teamfile_menu2_off);
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_equipamientos)).setImageResource(R.drawable.teamfile_menu3_off);
		}else if(tab == JUGADORES){
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_general)).setImageResource(R.drawable.teamfile_menu1_off);
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_jugadores)).setImageResource(R.drawable.teamfile_menu2_on);
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_equipamientos)).setImageResource(R.drawable.teamfile_menu3_off);
		}else{
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_general)).setImageResource(R.drawable.teamfile_menu1_off);
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_jugadores)).setImageResource(R.drawable.teamfile_menu2_off);
			((ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_tab_equipamientos)).setImageResource(R.drawable.teamfile_menu3_on);		
		}
	}
	
	/**
	 * Fills the general tab from the response's usuario object; for a rival this is the rival's
	 * data, because loadDatos asked for that user.
	 */
	@SuppressWarnings("deprecation")
	private void loadGeneral(){
		actual = GENERAL;
		setTabActive(actual);
		// All three tabs share this container, so it is emptied before the new tab view is added.
		LinearLayout container = ((LinearLayout)parent.findViewById(R.id.inc_ficha_de_equipo_ll_tabcontainer));
		if(container != null){
			container.removeAllViews();
			View general = Layer.inflar(getActivity(), R.layout.item_ficha_de_equipo_general, container, false);
			if(general != null){
				JSONObject user = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").toJSONObject();
				
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_nombre)).setText(Data.getInstance(user).getString("nombre").toString());
				
				// Image names are built from id_equipo; with id_equipo = 7 this asks for
				// "mobile.personalizada.ribbon_club_7.png".
				ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.ribbon_club_"+id_equipo+".png"), (ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_ribbon), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.teamfile_level_"+id_equipo+".png"), (ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_nivel), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_nivel)).setText(Lang.get("comun", "nivel")+": "+Data.getInstance(user).getString("nivel").toString());
				
				// A division of 0 hides both the division icon and its text instead of showing a
				// zero division.
				if(Data.getInstance(user).getInt("division").toInt() != 0){
					((ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_division)).setImageResource(Functions.getImgResIdFromDivision(Data.getInstance(user).getInt("division").toInt(), false));
					((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_division)).setText(Data.getInstance(user).getInt("division").toInt() + " " + Lang.get("liga", "division"));
				}else{
					general.findViewById(R.id.item_ficha_de_equipo_general_iv_division).setVisibility(View.GONE);
					general.findViewById(R.id.item_ficha_de_equipo_general_tv_division).setVisibility(View.GONE);
				}
				
				ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.teamfile_cash_"+id_equipo+".png"), (ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_cash), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_cash)).setText(Lang.get("comun", "cash")+": "+Functions.formatearNumero(Data.getInstance(user).getInt("presupuesto").toInt()));

				// A rival shows only attack or defense, depending on the parity of its id
				ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.teamfile_attack_defense_"+id_equipo+".png"), (ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_ataque_defensa), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_ataque)).setText(Lang.get("comun", "ataque")+": "+ ( rival ? ((Data.getInstance(user).getInt("id").toInt()%2 == 0) ? "???" : Functions.formatearNumero(Data.getInstance(user).getInt("ataque").toInt())) : Functions.formatearNumero(Data.getInstance(user).getInt("ataque").toInt()) )  );
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_defensa)).setText(Lang.get("comun", "defensa")+": "+ (rival ? ((Data.getInstance(user).getInt("id").toInt()%2 != 0) ? "???" : Functions.formatearNumero(Data.getInstance(user).getInt("defensa").toInt())) : Functions.formatearNumero(Data.getInstance(user).getInt("defensa").toInt())) );
				
				ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.teamfile_matchs_"+id_equipo+".png"), (ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_partidos), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_ganados)).setText(Functions.formatearNumero(Data.getInstance(user).getInt("ganados").toInt())+" "+Lang.get("comun", "ganados"));
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_empatados)).setText(Functions.formatearNumero(Data.getInstance(user).getInt("empatados").toInt())+" "+Lang.get("comun", "empatados"));
				((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_perdidos)).setText(Functions.formatearNumero(Data.getInstance(user).getInt("perdidos").toInt())+" "+Lang.get("comun", "perdidos"));
				
				// Own team shows bank money and isotonic drinks (manten_ef of 0 shows the
				// "no_bebidas" text instead of a count) and hides the challenge bar.
				if(!rival){
					ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.teamfile_bank_"+id_equipo+".png"), (ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_banco), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_banco)).setText(Lang.get("banco", "dinero_banco")+": "+Functions.formatearNumero(Data.getInstance(user).getInt("banco").toInt()));
					
					ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.teamfile_isotonics_"+id_equipo+".png"), (ImageView)general.findViewById(R.id.item_ficha_de_equipo_general_iv_bebidas), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					((TextView)general.findViewById(R.id.item_ficha_de_equipo_general_tv_bebidas)).setText((Data.getInstance(user).getInt("manten_ef").toInt() == 0) ? Lang.get("ficha_equipo", "no_bebidas") : Lang.get("ficha_equipo", "bebidas_isotonicas")+": "+Functions.formatearNumero(Data.getInstance(user).getInt("manten_ef").toInt()));
					
					// The challenge bar sits in parent, outside the tab container, so each tab
					// sets its visibility explicitly; otherwise it would keep the state left by
					// the previous tab.
					parent.findViewById(R.id.ficha_de_equipo_rl_retar).setVisibility(View.GONE);							
				}else{
					// Bank and drinks rows are hidden for rivals, and the challenge bar is shown
					// only on this tab.
					general.findViewById(R.id.item_ficha_de_equipo_general_rl_banco).setVisibility(View.GONE);
					general.findViewById(R.id.item_ficha_de_equipo_general_rl_bebidas).setVisibility(View.GONE);
					
					parent.findViewById(R.id.ficha_de_equipo_rl_retar).setVisibility(View.VISIBLE);
					
					ImageDownloader.setImageCache(cdn.getUrl("mobile.personalizada.button_details_"+id_equipo+".png"), (ImageView)parent.findViewById(R.id.ficha_de_equipo_iv_retar), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageOptions());
					parent.findViewById(R.id.ficha_de_equipo_iv_retar).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Runs after the challenge request; on error it puts lastReceivedData
							// back into receivedData, which every tab loader still reads.
							Runnable rReto = new Runnable() {
								public void run() {
									if(isErrorManager())
										receivedData = lastReceivedData;
									else{
										miInterfaz.removeLayerById(R.layout.ficha_de_equipo);
										miInterfaz.finishFragment();
										// On success the profile layer and fragment are closed and
										// the challenge result screen opens with the server
										// response.
										miInterfaz.cambiarDeFragment(new RetosResultado(receivedData));
									}
								}
							};
							
							ConnectToServerAsyncTask retoAT = new ConnectToServerAsyncTask();
						    // With id_2 = 42 and id_equipo = 7 the query is
						    // "op=lanzar_reto&rival=42&equipo_rival=7"; the error runnable is null
						    // here, unlike in loadDatos.
						    retoAT.execute(new Connect_Holder("retos.php", "op=lanzar_reto&rival="+id_2+"&equipo_rival="+id_equipo, 2, null, rReto, 2));
						}
					});
				}
				
				
				// The view is added only after all fields are filled, so the tab appears complete.
				container.addView(general);
			}
		}
	}
	
	/**
	 * Builds the squad tab: a filter row, a count of players and a grid fed by jugAdapter.
	 */
	@SuppressWarnings("deprecation")
	private void loadJugadores(){
		actual = JUGADORES;
		setTabActive(actual);
		// Filters are reset before the icons are drawn, so every icon starts in its "on" state.
		resetFilters();
		LinearLayout container = ((LinearLayout)parent.findViewById(R.id.inc_ficha_de_equipo_ll_tabcontainer));
		
		if(container != null){
			container.removeAllViews();
			View jugadores = Layer.inflar(getActivity(), R.layout.item_ficha_de_equipo_jugadores, container, false);
            if(jugadores != null){
            	// Each child of the filter row is bound to filtrosJ at the same index, so the row
            	// must have no more than four children.
            	for(int i=0; i<((LinearLayout)jugadores.findViewById(R.id.item_ficha_de_equipo_jugadores_ll_filtros)).getChildCount(); i++){
            		View hijo = ((LinearLayout)jugadores.findViewById(R.id.item_ficha_de_equipo_jugadores_ll_filtros)).getChildAt(i);
            		final int fi = i;
            		((ImageView)hijo).setImageResource((filtrosJ[fi])?filtros_onJ[fi]:filtros_offJ[fi]);
            		hijo.setOnClickListener(new View.OnClickListener() {
						public void onClick(View vv) {
							// A tap flips one position, swaps its icon and rebuilds the adapter
							// list from the source data, so the filters combine freely.
							filtrosJ[fi] = !filtrosJ[fi];
		            		((ImageView)vv).setImageResource((filtrosJ[fi])?filtros_onJ[fi]:filtros_offJ[fi]);
		            		jugAdapter.add();
		            		jugAdapter.notifyDataSetChanged();
						}
					});
				}
            	// The count is the total squad size, not the filtered size: for a rival it is the
            	// number of keys in the response's plantilla, and for the own team it comes from
            	// the Plantilla singleton, shown as for example "18/" followed by the configured
            	// maximum.
            	int misJugadores = 0;
            	if(rival){
            		if(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getJSONObject("plantilla").toJSONObject().length() > 0)
            			misJugadores = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getJSONObject("plantilla").toJSONObject().length();
            	}else misJugadores = Plantilla.getInstance().getJSONPlantilla().length(); 


            	((TextView) jugadores.findViewById(R.id.item_ficha_de_equipo_jugadores_tv_total_plantilla)).setText(misJugadores + "/"+Config.config_max_jugadores_plantilla);
            	// The adapter is cleared and refilled before being attached, so an earlier tab
            	// visit leaves no stale players.
            	jugAdapter.clear();
	            jugAdapter.add();
				((GridView)jugadores.findViewById(R.id.item_ficha_de_equipo_jugadores_gv)).setAdapter(jugAdapter);
					
				// The challenge bar is hidden because only the general tab offers it.
				parent.findViewById(R.id.ficha_de_equipo_rl_retar).setVisibility(View.GONE);
						
				container.addView(jugadores);
            }
		}
	}
	
	/**
	 * Sets both filter arrays back to all-on; the player and equipment loaders call it so each
	 * visit starts unfiltered.
	 */
	private void resetFilters(){
		for(int i=0; i<filtrosJ.length; i++) filtrosJ[i]=true;
		for(int i=0; i<filtrosE.length; i++) filtrosE[i]=true;
	}
	
	/**
	 * Builds the equipment tab: rivals get a "no_permitido" notice, an empty own list gets a
	 * message, and otherwise a filter row above the item list.
	 */
	private void loadEquipamientos(){
		actual = EQUIPAMIENTOS;
		setTabActive(actual);
		resetFilters();
		LinearLayout container = ((LinearLayout)parent.findViewById(R.id.inc_ficha_de_equipo_ll_tabcontainer));
		
		if(container != null){
			container.removeAllViews();
			if(rival){
				// Rivals get no equipment request or list, only the notice layout.
				View v = Layer.inflar(getActivity(), R.layout.item_ficha_de_equipo_equipamientos_rival, container, false);
	            if(v != null){
	            	((TextView)v.findViewById(R.id.item_ficha_de_equipo_equipamientos_rival_tv)).setText(Lang.get("ficha_equipo", "no_permitido"));
	            	parent.findViewById(R.id.ficha_de_equipo_rl_retar).setVisibility(View.GONE);
					container.addView(v);
	            }
			}else{
				// The emptiness check here chooses whether a filter row is built at all, while
				// inflarEquipamientos repeats it for its own container.
				JSONArray equipamientos = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getJSONArray("equipamientos").toJSONArray();
				if(equipamientos.length() == 0){
					// The notice layout is reused for the empty case with its prohibited icon
					// hidden.
					View v = Layer.inflar(getActivity(), R.layout.item_ficha_de_equipo_equipamientos_rival, container, false);
		            if(v != null){
		            	v.findViewById(R.id.item_ficha_de_equipo_equipamientos_rival_iv_prohibido).setVisibility(View.GONE);
		            	((TextView)v.findViewById(R.id.item_ficha_de_equipo_equipamientos_rival_tv)).setText(Lang.get("ficha_equipo", "no_equipamientos"));
						container.addView(v);
		            }
				}else{
					// Declared final so each filter click listener can reach the list container
					// inside this view.
					final View eq = Layer.inflar(getActivity(), R.layout.item_ficha_de_equipo_equipamientos, container, false);
		            if(eq != null){
		            	// The list is filled once before the filter icons are wired, using the
		            	// all-on filters from resetFilters.
		            	inflarEquipamientos((LinearLayout)eq.findViewById(R.id.item_ficha_de_equipo_equipamientos_ll_container));
		            	for(int i=0; i<((LinearLayout)eq.findViewById(R.id.item_ficha_de_equipo_equipamientos_ll_filtros)).getChildCount(); i++){
		            		View hijo = ((LinearLayout)eq.findViewById(R.id.item_ficha_de_equipo_equipamientos_ll_filtros)).getChildAt(i);
		            		final int fi = i;
		            		((ImageView)hijo).setImageResource((filtrosE[fi])?filtros_onE[fi]:filtros_offE[fi]);
		            		hijo.setOnClickListener(new View.OnClickListener() {
								public void onClick(View vv) {
									// A tap flips one filter, swaps its icon and rebuilds the
									// whole list from receivedData.
									filtrosE[fi] = !filtrosE[fi];
				            		((ImageView)vv).setImageResource((filtrosE[fi])?filtros_onE[fi]:filtros_offE[fi]);
				            		inflarEquipamientos((LinearLayout)eq.findViewById(R.id.item_ficha_de_equipo_equipamientos_ll_container));	
								}
							});
		            		
						}
						
						parent.findViewById(R.id.ficha_de_equipo_rl_retar).setVisibility(View.GONE);						
						container.addView(eq);
		            }
				}
			}
		}
	}
	
	/**
	 * Rebuilds the equipment rows from receivedData on every call, so it can run again after any
	 * filter change.
	 */
	private void inflarEquipamientos(LinearLayout container){
		container.removeAllViews();
		JSONArray equipamientos = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getJSONArray("equipamientos").toJSONArray();
		// With no equipment, a single message row replaces the list.
		if(equipamientos.length() == 0){
			View v = Layer.inflar(getActivity(), R.layout.item_ficha_de_equipo_equipamientos_rival, container, false);
            if(v != null){
            	v.findViewById(R.id.item_ficha_de_equipo_equipamientos_rival_iv_prohibido).setVisibility(View.GONE);
            	((TextView)v.findViewById(R.id.item_ficha_de_equipo_equipamientos_rival_tv)).setText(Lang.get("ficha_equipo", "no_equipamientos"));
				container.addView(v);
            }
		}else{
			for(int i=0; i<equipamientos.length(); i++){
				final JSONObject j = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getJSONArray("equipamientos").getJSONObject(i).toJSONObject();
				// Position 1 to 4 checks filtrosE[0] to [3], and position 0 checks filtrosE[4];
				// any other position is never shown. For example, an item with posicion 3 is
				// skipped while filtrosE[2] is false.
				if((Data.getInstance(j).getInt("posicion").toInt() == 1 && filtrosE[0]) || 
						(Data.getInstance(j).getInt("posicion").toInt() == 2 && filtrosE[1]) || 
						(Data.getInstance(j).getInt("posicion").toInt() == 3 && filtrosE[2]) || 
						(Data.getInstance(j).getInt("posicion").toInt() == 4 && filtrosE[3]) ||
						(Data.getInstance(j).getInt("posicion").toInt() == 0 && filtrosE[4])){
					final View v = Layer.inflar(getActivity(), R.layout.item_ficha_de_equipo_equipamientos_fila, container, false);
					if(v != null){
						((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(j).getString("nombre").toString());
						((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(j).getInt("ataque").toInt()));
						((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(j).getInt("defensa").toInt()));
						((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(j).getInt("partidos_valido").toInt()));
						((ImageView)v.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(j).getInt("posicion").toInt()));
						// The item image name comes straight from the item's "imagen" field with a
						// "mobile." prefix.
						ImageDownloader.setImageCache(cdn.getUrl("mobile."+Data.getInstance(j).getString("imagen").toString()), (ImageView)v.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						container.addView(v);
					}
				}
			}
		}
	}
	
	/**
	 * Grid adapter over the squad's players after the position filters; add rebuilds the list, and
	 * notifyDataSetChanged must follow for the grid to redraw.
	 */
	private class JugadorAdapter extends BaseAdapter{
        /**
         * Caches the card container so recycled views skip findViewById.
         */
        private class ViewHolder{
        	LinearLayout item_selector_general_carta;
        }

		private List<Jugador> list = new ArrayList<Jugador>();
		
		public void clear(){
			list.clear();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Jugador getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int id) {
			// Every item reports id 0, so no stable ids are available to the grid.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Jugador j = list.get(position);
			ViewHolder vh;
			
			// A new card is inflated only when the grid supplies no view to recycle; otherwise the
			// holder is read back from the tag.
			if (view==null){
             LayoutInflater inflate = LayoutInflater.from(getActivity());
             view = inflate.inflate(R.layout.carta_small, parent, false);
         
             vh = new ViewHolder();
             
             vh.item_selector_general_carta = (LinearLayout) view.findViewById(R.id.carta_small_id_ll);
             
             view.setTag(vh);
			}else 
				vh = (ViewHolder) view.getTag();
			
			// The card is refilled and its listener replaced on every bind, because a recycled
			// view still shows and points to its previous player.
			Functions.cargarCartaJugador(cdn, id_equipo, vh.item_selector_general_carta, j);
			vh.item_selector_general_carta.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadFichaJugador(j);
				}
			});
			
			return view;
		}
		
        /**
         * Reloads the list from the rival's plantilla in the response or from the own Plantilla
         * singleton, keeping only players whose position filter is on, then sorts them by
         * position; a null source leaves the list empty.
         */
        public void add(){
        	list.clear();
        	JSONObject jg;
        	
        	if(rival){
        		jg = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getJSONObject("plantilla").toJSONObject();
        	}
        	else jg = Plantilla.getInstance().getJSONPlantilla();
        	
			if(jg != null){
				Iterator<?> it = jg.keys();
				while(it.hasNext()){
					String k = (String) it.next();
					Jugador j = new Jugador( Data.getInstance(jg).getJSONObject(k).toJSONObject() );
					// Each Jugador is attached to the interface's schedule client as it is
					// created.
					j.setAlarma(miInterfaz.getScheduleClient());
					// Example: with only filtrosJ[0] off, every goalkeeper is dropped and every
					// other position is kept.
					if((filtrosJ[0] && j.getPosicion() == Jugador.PORTERO) || (filtrosJ[1] && j.getPosicion() == Jugador.DEFENSA) || (filtrosJ[2] && j.getPosicion() == Jugador.MEDIO) || (filtrosJ[3] && j.getPosicion() == Jugador.DELANTERO))
						list.add(j);
				}
				// Sorting happens after filtering, so the order is the same whichever filters are
				// on.
				Collections.sort(list, new Functions.CompararPorPosiciones());
			}
        }

	}
	
	/**
	 * Opens a player detail layer: the simple layout for rivals, the "more" layout with a sell
	 * option for the own team.
	 */
	private void loadFichaJugador(final Jugador j){
		final View v = Layer.inflar(getActivity(), (rival)?R.layout.inc_ficha_jugador:R.layout.inc_ficha_jugador_more, null, false);
        if(v != null){
        	// The view id equals the chosen layout id so the close button and the sale flow can
        	// remove this layer by that id.
        	v.setId((rival)?R.layout.inc_ficha_jugador:R.layout.inc_ficha_jugador_more);
        	((TextView) v.findViewById(R.id.inc_ficha_jugador_puntos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy_partido"));
        	((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_ptos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy"));
        	
        	((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_nivel)).setText(Lang.get("puntos", "ptos_nivel").replace("$$$", j.getNivel()+""));
        	((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_entrenamiento)).setText(Lang.get("puntos", "ptos_ef"));
        	((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_equipamientos)).setText(Lang.get("puntos", "ptos_vg"));
        	((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_capa1_total)).setText(Lang.get("comun", "total"));
            v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				miInterfaz.removeLayerById((rival)?R.layout.inc_ficha_jugador:R.layout.inc_ficha_jugador_more);
    			}
    		});
            
            // A local Cdn shadows the field here, and the card uses the response's
            // usuario.id_equipo rather than the id_equipo field.
            Cdn cdn = new Cdn(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getString("cdn_equipo").toString(), Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getString("cdn_equipo_personalizadas").toString());
       Functions.cargarCartaJugador(cdn, Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("usuario").getInt("id_equipo").toInt(), v.findViewById(R.id.carta_ll_carta), j, false);
      
            // Toggles the points popup; values are written only when opening, so each opening
            // shows the player's current figures.
            v.findViewById(R.id.inc_ficha_jugador_iv_puntos).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View vv) {
    				boolean visible = (v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).getVisibility() == View.VISIBLE);
    				if(visible) v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.GONE);
    				else{
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_ataque)).setText(j.getPuntosAtaque()+"");
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_defensa)).setText(j.getPuntosDefensa()+"");
    					
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_nivel_ataque)).setText(j.getNivelAtaque()+"");
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_nivel_defensa)).setText(j.getNivelDefensa()+"");
    					
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_ataque)).setText(j.getEfAtaque()+"");
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_defensa)).setText(j.getEfDefensa()+"");
    					
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_ataque)).setText(j.getEquipamientosAtaque()+"");
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_defensa)).setText(j.getEquipamientosDefensa()+"");
    					
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_total_ataque)).setText(j.getAtaque()+"");
    					((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_total_defensa)).setText(j.getDefensa()+"");
    					
    					v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.VISIBLE);
    				}
    			}
    		});

            v.findViewById(R.id.inc_ficha_jugador_popup_more_info).setOnClickListener(new View.OnClickListener() {
            	public void onClick(View vv) {
    				boolean visible = (v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).getVisibility() == View.VISIBLE);
    				if(visible) v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.GONE);
    				else{
    					// The info list is emptied and rebuilt on each opening, so repeated taps
    					// do not duplicate rows.
    					final LinearLayout ll = (LinearLayout)v.findViewById(R.id.inc_ficha_jugador_ll_more_info_container);
    					ll.removeAllViews();
    					if(j.getInfoPartido() != null && j.getInfoPartido().length() > 0){
	    					for(int i=0; i<j.getInfoPartido().length(); i++){
	    						View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
	    						JSONObject jo = Data.getInstance(j.getInfoPartido()).getJSONObject(i).toJSONObject();
	    						item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.GONE);
	    						((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos)).setText(Data.getInstance(jo).getString("puntos").toString());
	    						String txt = Lang.get("puntos", Data.getInstance(jo).getString("tipo").toString());
	    						// A parameter of -1 (also the default when absent) leaves the text
	    						// as it is; any other value replaces "$$$" in the localized text,
	    						// so parametro 2 turns "$$$" into "2".
	    						if(Data.getInstance(jo).getInt("parametro", -1).toInt() != -1) txt = txt.replace("$$$", Data.getInstance(jo).getString("parametro").toString());
	    						((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto)).setText(txt);
	    						ll.addView(item);
	    					}
    					}else{
    						// A player with no match info gets one row saying he did not play,
    						// with his real team's name put in place of "$$$".
    						View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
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
            
            ((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_puntos_fantasy_totales)).setText((j.getPuntosAtaque()+j.getPuntosDefensa())+"");
            ((TextView) v.findViewById(R.id.inc_ficha_jugador_tv_last_match)).setText(j.getResultadoUltimoPartido());
    		// Only the own team's layout has the sell controls, so they are set up only when not
    		// viewing a rival.
    		if(!rival){
    			((TextView)v.findViewById(R.id.inc_ficha_jugador_more_tv_vender_jugador)).setText(Lang.get("ficha_equipo", "recupera_ficha").replace("$$$", j.getNombre()));
    			((TextView)v.findViewById(R.id.inc_ficha_jugador_more_tv_vender)).setText(Lang.get("ficha_equipo", "vender"));
    			v.findViewById(R.id.inc_ficha_jugador_more_iv_vender).setOnClickListener(new View.OnClickListener() {
    				public void onClick(View vv) {
    					// The "more" layout id is passed so a successful sale can close this
    					// detail layer.
    					venderJugador(R.layout.inc_ficha_jugador_more, j);
    				}
    			});
    		}
            miInterfaz.setLayer(v);
        }
	}
	
	/**
	 * Decides whether a player may be sold: 0 means free, 1 means in the lineup, 2 means training.
	 * Training overrides the lineup flag, so a player who is both gets 2.
	 */
	private void venderJugador(final int viewId, final Jugador j){
		int venta = (j.isConvocado())?1:0;
		venta = (j.isEntrenando())?2:venta;

		if(venta == 0){
			// The sale confirmation reuses the training-removal alert layout: its
			// "seguir_entrenando" button is relabeled as sell and its "quitar" button as cancel.
			View vConfirma = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_quitar, null, false);
			if(vConfirma != null){
				vConfirma.setId(R.layout.inc_alerta_entrenamiento_quitar);
	            ((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_msg)).setText(Lang.get("ficha_equipo", "vender_pregunta").replace("$$$", j.getNombre()));
	            ((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando)).setText(Lang.get("subasta", "vender"));
	            ((TextView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar)).setText(Lang.get("comun", "btn_cancelar"));
	            // Goalkeepers get a "pt_" shirt prefix, so a keeper on team 7 loads
	            // "mobile.oficial_pt_7.png" while others load "mobile.oficial_7.png".
	            ImageDownloader.setCaraCamiseta(cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"), 
	    				cdn.getUrl("mobile.oficial_"+((j.getPosicion() == Jugador.PORTERO)?"pt_":"")+id_equipo+".png"), 
	    				j,  
	    				(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_cara), 
	    				(ImageView)vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_camiseta), 
	    				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
					}
				});
				vConfirma.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The confirmation is closed before the request is sent, so it cannot be
						// tapped twice.
						miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
						Runnable rVender = new Runnable() {
							public void run() {
								// On error, lastReceivedData is put back into receivedData so the
								// tabs keep reading the team data.
								if(isErrorManager()) receivedData = lastReceivedData;
								else{
									// The analytics event is sent only when the config flag allows
									// it.
									if(Config.config_game_analytics_abierto) GameAnalytics.newDesignEvent("DespedirJugador", j.getId());
									// On success the player detail layer closes and the squad tab
									// is rebuilt, which also resets the filters.
									miInterfaz.removeLayerById(viewId);
									loadJugadores();
								}
							}
						};
						ConnectToServerAsyncTask venderAT = new ConnectToServerAsyncTask();
		                // The request sends j.getId(), while the face image above uses
		                // j.getIdJugador().
		                venderAT.execute(new Connect_Holder("ficha_equipo.php", "op=vender&id_jugador="+j.getId(), 2, null, rVender));
					}
				});
				miInterfaz.setLayer(vConfirma);				
			}
		}else{
			View v = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
			if(v != null){
				v.setId(R.layout.inc_alerta_error);
				// INVISIBLE hides the title but keeps its space in the layout, unlike GONE.
				v.findViewById(R.id.inc_alerta_error_tv_title).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_alerta_error);
					}
				});
				((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
				
				// venta is 1 or 2 in this branch, so one of the two error texts is always chosen.
				String txt = "";
				if(venta == 1) txt = Lang.get("error", "no_vender_alineado");
				else if(venta == 2) txt = Lang.get("error", "no_vender_entrenando");
				((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(txt);
				miInterfaz.setLayer(v);
			}
		}
	}
    /**
     * Starts a timed Flurry event named after this class; onStop ends the event with the same
     * name.
     */
    @Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onPageView();
	    FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
	   // The timed event is ended before super.onStop runs.
	   FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
	   super.onStop();
	}

}
