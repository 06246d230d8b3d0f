/*
 * Runs a shop screen inside a fragment: once the op=dame_datos request to tienda.php has answered,
 * it inflates a shop layer with a general tab and an equipment tab, and fills a scrolling column
 * two item slots per row from the "datos" object in receivedData. Each list starts with
 * limited-edition items, which show either remaining stock or a live countdown, followed by the
 * normal items. Purchases go through a yes/no confirmation layer, then an op=comprar request, then
 * a result layer built from "datos.mensaje" and a redraw of the list being shown. The fields
 * actual and last_position remember the tab and the position filter, so a redraw after a purchase
 * returns to the same view. Every running countdown is kept in contadores so it can be stopped
 * before a redraw and when the view is torn down.
 */
package com.fennenex.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.animations.Flip3dAnimation;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Contador;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every list builder below reads the shop arrays from receivedData, so they only produce rows once
 * the op=dame_datos call has completed and loadTiendaView has set the parent field.
 */
public class Tienda extends CommonFragment{
	
	/**
	 * Values for actual. The fragment argument "actual" selects the tab the screen opens on.
	 */
	public static final int TAB_GENERAL 		= 1;
	public static final int TAB_EQUIPAMIENTOS 	= 2;
	
	public static final int ESPECIAL 	= 0;
	public static final int ESCUDOS 	= 1;
	public static final int DINERO	 	= 2;
	
	/**
	 * Hex colours that loadMensajeCompra passes to Color.parseColor to tint an "after" value:
	 * VERDE when it went up, GRIS when unchanged, ROJO when it went down.
	 */
	public static final String VERDE 	= "#33cc00";
	public static final String GRIS 	= "#cccccc";
	public static final String ROJO 	= "#cc3333";
	public static final String NARANJA 	= "#ff9900";
	
	/**
	 * Column inside the shop's ScrollView that receives the rows. It stays null until
	 * loadTiendaView finds it, which is why every loader returns early on null.
	 */
	private LinearLayout parent;

	/**
	 * Countdowns started for time-limited items. clearContadores stops and empties them before
	 * each limited-edition redraw and again in onDestroyView, so earlier counters stop writing
	 * into rows that have been removed.
	 */
	private List<Contador> contadores = new ArrayList<Contador>();
	/**
	 * The current tab, TAB_GENERAL or TAB_EQUIPAMIENTOS. The tab handlers compare a tap against it
	 * to decide between rebuilding the list and only scrolling or toggling the dropdown.
	 */
	private int actual = TAB_GENERAL;
	/**
	 * The equipment position filter: 0 for all, 1 to 4 for one position. Purchase callbacks reuse
	 * it so the equipment list is redrawn with the filter the user picked.
	 */
	private int last_position = 0;
	
	/**
	 * Returns only an empty container holding the header. The shop itself is not part of this
	 * view; it is pushed later as a layer through miInterfaz.setLayer, once the data has arrived.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Primero debemos colocar la cabecera en el hueco correspondiente
		View v = Layer.inflar(getActivity(), R.layout.cabecera, null, false);
		// This local root shadows the parent field, which is still null at this point.
		View parent = inflater.inflate(R.layout.vacio, container, false);
		((RelativeLayout)parent.findViewById(R.id.vacio_raiz)).addView(v);
		
		return parent;
	}
	
	/**
	 * Reads the starting tab and then starts the data request. Nothing shop-specific is drawn
	 * until that request answers.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getArguments() != null){
			// A missing key falls back to TAB_GENERAL. Any value other than TAB_GENERAL ends up in
			// the equipment branch of loadTiendaView.
			actual = getArguments().getInt("actual", TAB_GENERAL);
		}
		
		loadDatos();
	}
	
	/**
	 * Sends op=dame_datos to tienda.php through ConnectToServerAsyncTask, passing rError for
	 * failures and rDatos as the follow-up runnable.
	 */
	private void loadDatos(){
		Runnable rDatos = new Runnable() {
			public void run() {
				// On an error the fragment is closed rather than drawing a shop that has no data.
				if(isErrorManager()){
					miInterfaz.finishFragment();
				}else{
					loadTiendaView();
				}
			}
		};
		ConnectToServerAsyncTask datosAT = new ConnectToServerAsyncTask();
		datosAT.execute(new Connect_Holder("tienda.php", "op=dame_datos", 2, rError, rDatos));
	}

	/**
	 * Inflates the shop layer, wires the close button, both tab buttons and the five position
	 * buttons, draws the starting list, and only then shows the layer. Every listener captures v,
	 * so each handler looks up its views inside this same layer.
	 */
	private void loadTiendaView(){
		View v = Layer.inflar(getActivity(), R.layout.tienda, null, false);
		// If inflation fails there is nothing to show, so the fragment ends.
		if(v == null) miInterfaz.finishFragment();
		else{
			// Using the layout id as the view id lets removeLayerById(R.layout.tienda) find this
			// layer when the user exits.
			v.setId(R.layout.tienda);
			
			//Cargar textos
			loadTextosTienda(v);
			
			//Evento click cerrar
			v.findViewById(R.id.tienda_iv_comprar_salir).setOnClickListener(new View.OnClickListener() {
				// The layer is removed before the fragment is finished.
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.tienda);
					miInterfaz.finishFragment();
				}
			});
			
			//Establecer el tab inicial
			((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_on);
			((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#ffffff"));
			((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_off);
			((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#333333"));
			
			//Referencia para luego cargar los datos
			parent = (LinearLayout) v.findViewById(R.id.tienda_ll_parent);
			
			//Animación y eventos tab
				//Fijamos primero los eventos de los tab
			v.findViewById(R.id.tienda_iv_tab_general).setOnClickListener(new View.OnClickListener() {
				// General tab handler. It always hides the position dropdown and its companion
				// view and clears the highlight on all five position buttons. It restyles the tabs
				// and rebuilds the list only when switching over from the equipment tab.
				public void onClick(View vv) {
					v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
					v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
					
					((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_off);
					
					// Already on the general tab: the rows are kept as drawn and the scroll just
					// returns to the top.
					if(actual == TAB_GENERAL){
						((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
					}else{
						actual = TAB_GENERAL;
						((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_on);
						((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#ffffff"));
						((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_off);
						((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#333333"));
						parent.removeAllViews();
						loadGeneral();
						((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
					}
				}
			});
			v.findViewById(R.id.tienda_iv_tab_equipamientos).setOnClickListener(new View.OnClickListener() {
				// The equipment tab acts as a toggle. An open dropdown is closed; when already on
				// this tab, a closed dropdown is opened; coming from the general tab, it switches
				// over and lists all positions without opening the dropdown.
				public void onClick(View vv) {
					if(v.findViewById(R.id.tienda_ll_equipamientos_panel).getVisibility() == View.VISIBLE)
					{
						v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
						v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
					}else{
						if(actual == TAB_EQUIPAMIENTOS){
							v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.VISIBLE);
							v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.VISIBLE);
						}else{
							actual = TAB_EQUIPAMIENTOS;
							last_position = 0;
							((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_on);
							((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_off);
							((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_off);
							((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_off);
							((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_off);
							
							((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_off);
							((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#333333"));
							((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_on);
							((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#ffffff"));
							parent.removeAllViews();
							loadEquipamientos(0);
							((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
						}
					}
				}
			});
				//Ahora asignamos los textos
			((TextView)v.findViewById(R.id.tienda_tv_todos)).setText(Lang.get("comun", "todos"));
			((TextView)v.findViewById(R.id.tienda_tv_porteros)).setText(Lang.get("comun", "porteros"));
			((TextView)v.findViewById(R.id.tienda_tv_defensas)).setText(Lang.get("comun", "defensas"));
			((TextView)v.findViewById(R.id.tienda_tv_medios)).setText(Lang.get("comun", "medios"));
			((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setText(Lang.get("comun", "delanteros"));
			
			//Ahora obligamos mediante eventos a que aparezcan los paneles de cada posicion
			
			v.findViewById(R.id.tienda_tv_todos).setOnClickListener(new View.OnClickListener() {
				public void onClick(View vv) {
					actual = TAB_EQUIPAMIENTOS;
					last_position = 0;
					((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_on);
					((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_off);
					
					((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_off);
					((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#333333"));
					((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_on);
					((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#ffffff"));
					parent.removeAllViews();
					v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
					v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
					loadEquipamientos(0);
					((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
				}
			});
			v.findViewById(R.id.tienda_tv_porteros).setOnClickListener(new View.OnClickListener() {
				public void onClick(View vv) {
					actual = TAB_EQUIPAMIENTOS;
					// Position 1. The number is compared for equality with each item's "posicion",
					// both by loadEquipamientos and by loadEdicionesLimitadas.
					last_position = 1;
					((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_on);
					((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_off);
					
					((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_off);
					((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#333333"));
					((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_on);
					((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#ffffff"));
					parent.removeAllViews();
					v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
					v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
					loadEquipamientos(1);
					((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
				}
			});
			v.findViewById(R.id.tienda_tv_defensas).setOnClickListener(new View.OnClickListener() {
				public void onClick(View vv) {
					actual = TAB_EQUIPAMIENTOS;
					// Position 2, matched against "posicion" in the same way.
					last_position = 2;
					((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_on);
					((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_off);
					
					((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_off);
					((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#333333"));
					((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_on);
					((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#ffffff"));
					parent.removeAllViews();
					v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
					v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
					loadEquipamientos(2);
					((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
				}
			});
			v.findViewById(R.id.tienda_tv_medios).setOnClickListener(new View.OnClickListener() {
				public void onClick(View vv) {
					actual = TAB_EQUIPAMIENTOS;
					// Position 3, matched against "posicion" in the same way.
					last_position = 3;
					((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_on);
					((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_off);
					
					((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_off);
					((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#333333"));
					((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_on);
					((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#ffffff"));
					parent.removeAllViews();
					v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
					v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
					loadEquipamientos(3);
					((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
				}
			});
			v.findViewById(R.id.tienda_tv_delanteros).setOnClickListener(new View.OnClickListener() {
				public void onClick(View vv) {
					actual = TAB_EQUIPAMIENTOS;
					// Position 4, matched against "posicion" in the same way.
					last_position = 4;
					((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_off);
					((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_on);
					
					((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_off);
					((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#333333"));
					((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_on);
					((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#ffffff"));
					parent.removeAllViews();
					v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
					v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
					loadEquipamientos(4);
					((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
				}
			});
			
			//Ahora procedemos a cargar el tab correspondiente
			if(actual == TAB_GENERAL){
				// Opening on the general tab needs no extra styling, because the tab visuals above
				// were already set for it.
				loadGeneral();
			}
			//En el caso de que sea el de equipamientos necesitaremos también saber el panel de posición que se está mostrando
			else{
				
				last_position = 0;
				((TextView)v.findViewById(R.id.tienda_tv_todos)).setBackgroundResource(R.drawable.dropdown_on);
				((TextView)v.findViewById(R.id.tienda_tv_porteros)).setBackgroundResource(R.drawable.dropdown_off);
				((TextView)v.findViewById(R.id.tienda_tv_defensas)).setBackgroundResource(R.drawable.dropdown_off);
				((TextView)v.findViewById(R.id.tienda_tv_medios)).setBackgroundResource(R.drawable.dropdown_off);
				((TextView)v.findViewById(R.id.tienda_tv_delanteros)).setBackgroundResource(R.drawable.dropdown_off);
				
				((ImageView)v.findViewById(R.id.tienda_iv_tab_general)).setImageResource(R.drawable.store_general_off);
				((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setTextColor(Color.parseColor("#333333"));
				((ImageView)v.findViewById(R.id.tienda_iv_tab_equipamientos)).setImageResource(R.drawable.store_equipment_on);
				((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setTextColor(Color.parseColor("#ffffff"));
				parent.removeAllViews();
				v.findViewById(R.id.tienda_ll_disabled).setVisibility(View.GONE);
				v.findViewById(R.id.tienda_ll_equipamientos_panel).setVisibility(View.GONE);
				loadEquipamientos(0);
				((ScrollView)v.findViewById(R.id.tienda_sv)).scrollTo(0, 0);
				
				loadEquipamientos(0);
			}
			// The layer becomes visible only here, after its content and all its handlers are in
			// place.
			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Rebuilds the general tab: limited-edition items with tipo_limited 1 first, then the
	 * "general" array two per row. Example with 3 items: i=0 inflates row A, fills its left slot
	 * and hides its right slot; i=1 takes row A back as the column's last child, shows its right
	 * slot and fills it; i=2 inflates row B, whose right slot stays hidden.
	 */
	private void loadGeneral(){
		// Si no existe el padre, salimos del método
		if(parent == null) return;
		// Clears the column so that a redraw after a purchase replaces the rows instead of adding
		// to them.
		parent.removeAllViews();
		
		// Cargamos las ediciones limitadas generales
		loadEdicionesLimitadas(0, true);
		
		// Leemos el array de items de general
		JSONArray general = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("general").toJSONArray();
		
		// Si no existe el array, salimos del método
		if(general == null) return;
		
		// The pairing depends on the row from the previous even index being the column's last
		// child; nothing else is added to parent between the two iterations.
		for(int i=0; i<general.length(); i++){
			// Comprobamos si es una fila nueva o no
			boolean filaNueva = (i % 2 == 0) ? true : false;
			
			// Leemos el item correspondiente
			View fila = filaNueva ? Layer.inflar(getActivity(), R.layout.item_tienda_fila_general, parent, false) : parent.getChildAt(parent.getChildCount()-1);
			// A null row skips only this item. On an odd index, getChildAt returns null only when
			// the column has no children at all.
			if(fila == null) continue;
			
			// Hacemos visible u oculto el hueco derecho en función de si es la fila izquierda o no
			fila.findViewById(R.id.item_tienda_fila_derecha).setVisibility(filaNueva ? View.GONE : View.VISIBLE);
			
			// Cargamos los datos del hueco
			loadDatosHuecoGeneral(fila.findViewById(filaNueva ? R.id.item_tienda_fila_izquierda : R.id.item_tienda_fila_derecha), Data.getInstance(general).getJSONObject(i).toJSONObject());
			
			// Si es una fila nueva, la añadimos al padre
			if(filaNueva) parent.addView(fila);
		}
	}
	
	/**
	 * Equipment version of loadGeneral. It first copies the "equipamientos" array into eq, keeping
	 * only the items for pos, so the two-per-row pairing runs over the filtered list. Example: pos
	 * 2 with posicion values 1, 2, 2, 4 keeps the two items with 2, giving one full row.
	 */
	private void loadEquipamientos(int pos){
		// Si no existe el padre, salimos del método
		if(parent == null) return;
		// Clears the column for the same reason as loadGeneral, since purchase callbacks call this
		// to redraw.
		parent.removeAllViews();
		
		// Cargamos las ediciones limitadas de equipamientos
		loadEdicionesLimitadas(pos, false);
		
		// Leemos el array de items de equipamentos
		JSONArray eqq = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("equipamientos").toJSONArray();
		
		// Si no existe el array, salimos del método
		if(eqq == null) return;
		
		// Filtering into a separate array first keeps the row indices contiguous; skipping items
		// inside the layout loop would break the even/odd pairing.
		JSONArray eq = new JSONArray();
		// Realizamos un filtrado de los items en función de la posición a la que nos referimos
		for(int i=0; i<eqq.length(); i++){
			JSONObject j = Data.getInstance(eqq).getJSONObject(i).toJSONObject();
			// pos 0 keeps every item; any other pos keeps only exact "posicion" matches.
			if(pos != 0 && Data.getInstance(j).getInt("posicion").toInt() == pos) eq.put(j);
			else if(pos == 0) eq.put(j);
		}
		
		// Same pairing as loadGeneral, using the equipment row layout.
		for(int i=0; i<eq.length(); i++){
			// Comprobamos si es una fila nueva o no
			boolean filaNueva = (i % 2 == 0) ? true : false;

			// Leemos el item correspondiente
			View fila = filaNueva ? Layer.inflar(getActivity(), R.layout.item_tienda_fila_normal, parent, false) : parent.getChildAt(parent.getChildCount()-1);
			// Same null handling as the general list.
			if(fila == null) continue;
			
			// Hacemos visible u oculto el hueco derecho en función de si es la fila izquierda o no
			fila.findViewById(R.id.item_tienda_fila_derecha).setVisibility(filaNueva ? View.GONE : View.VISIBLE);

			// Cargamos los datos del hueco
			loadDatosHuecoEquipamientos(fila.findViewById(filaNueva ? R.id.item_tienda_fila_izquierda : R.id.item_tienda_fila_derecha), Data.getInstance(eq).getJSONObject(i).toJSONObject());
			
			// Si es una fila nueva, la añadimos al padre
			if(filaNueva) parent.addView(fila);
		}
	}

	/**
	 * Stops the old countdowns, then adds limited-edition rows from "limited". general=true keeps
	 * tipo_limited 1 regardless of pos. general=false keeps tipo_limited 2, filtered by "posicion"
	 * unless pos is 0. Items with any other tipo_limited are not shown.
	 */
	private void loadEdicionesLimitadas(int pos, boolean general){
		// Clearing comes before the null checks, so the previous countdowns stop even when nothing
		// new is drawn.
		clearContadores();
		
		// Si no existe el padre, salimos del método
		if(parent == null) return;
		
		// Leemos el array de items de limited
		JSONArray limitedd = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("limited").toJSONArray();
		
		// Si no existe el array, salimos del método
		if(limitedd == null) return;
		// Filtered copy, so that row pairing and the badge rule below both work on indices within
		// the shown items only.
		JSONArray limited = new JSONArray();
		
		// Example with general=false and pos 3: items of tipo_limited 2 with posicion 3 are kept,
		// and all tipo_limited 1 items are dropped.
		for(int i=0; i<limitedd.length(); i++){
			JSONObject j = Data.getInstance(limitedd).getJSONObject(i).toJSONObject();
			if(general && Data.getInstance(j).getInt("tipo_limited").toInt() == 1) limited.put(j);
			else if(!general && Data.getInstance(j).getInt("tipo_limited").toInt() == 2){
				if(pos == 0){
					limited.put(j);
				}else if(Data.getInstance(j).getInt("posicion").toInt() == pos){
					limited.put(j);
				}
			} 
		}
		
		// Same two-per-row pairing, using the limited-edition row layout.
		for(int i=0; i<limited.length(); i++){
			// Comprobamos si es una fila nueva o no
			boolean filaNueva = (i % 2 == 0) ? true : false;
			
			// Leemos el item correspondiente
			View fila = filaNueva ? Layer.inflar(getActivity(), R.layout.item_tienda_fila_limited_edition, parent, false) : parent.getChildAt(parent.getChildCount()-1);
			// Same null handling as the other lists.
			if(fila == null) continue;

			// Only the first row, indices 0 and 1, shows the limited-edition badge.
			fila.findViewById(R.id.item_tienda_fila_limited_edition_iv_le).setVisibility(i<=1 ? View.VISIBLE : View.GONE);
			
			// Hacemos visible u oculto el hueco derecho en función de si es la fila izquierda o no
			fila.findViewById(R.id.item_tienda_fila_derecha).setVisibility(filaNueva ? View.INVISIBLE : View.VISIBLE);

			// Cargamos los datos del hueco
			loadDatosHuecoLimited(fila, Data.getInstance(limited).getJSONObject(i).toJSONObject(), filaNueva);
			
			// Si es una fila nueva, la añadimos al padre
			if(filaNueva) parent.addView(fila);
		}
	}

	/**
	 * Stops every registered Contador and then empties the list. Runs on each limited-edition
	 * redraw and when the view is destroyed.
	 */
	private void clearContadores(){
		// Bucle para la parada de los contadores
		for(Contador c : contadores){
			c.stop();
		}
		contadores.clear();
	}

	/**
	 * Builds one limited-edition slot and adds it to fila. tipo_limited 1 uses the general layout,
	 * with a description flip; when locked, that layout hides the flip front. Other values use the
	 * equipment layout, with stats, owned count and valid matches; when locked, it hides the buy
	 * block. Both layouts show "stock" when it is positive, and otherwise a Contador running
	 * toward "fecha_limited".
	 */
	private void loadDatosHuecoLimited(final View fila, final JSONObject item, boolean izquierda){
		// The layout is chosen from tipo_limited: 1 gives the general variant, any other value the
		// equipment variant. The branch below uses the same test.
		final View hueco = Layer.inflar(getActivity(), Data.getInstance(item).getInt("tipo_limited").toInt()==1 ? R.layout.item_tienda_item_limited_edition_general : R.layout.item_tienda_item_limited_edition, null, false);

		// Datos de cabecera de limited
		((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_nombre)).setText(Data.getInstance(item).getString("nombre").toString());
		
		//General
		if(Data.getInstance(item).getInt("tipo_limited").toInt() == 1){
			// The description button appears only when "desc" is non-empty. Tapping it flips
			// between the front block and the description text.
			if(Data.getInstance(item).getString("desc").toString().length() > 0){
				hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_desc).setVisibility(View.VISIBLE);
				// Eventos de flipamiento para la descripción larga
				hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_desc).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						flipViews(hueco.findViewById(R.id.item_tienda_item_general_rl_flip_a), 
								  hueco.findViewById(R.id.item_tienda_item_general_tv_flip_b));
					}
				});
				((TextView)hueco.findViewById(R.id.item_tienda_item_general_tv_flip_b)).setText(Data.getInstance(item).getString("desc").toString());
			}else{
				hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_desc).setVisibility(View.GONE);
			}
				
			// Botón de compra del item
			((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_general_tv_coste)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()));
			// "tipo" 1 means payment in shields and any other value means cash. The bundled
			// drawable is set as the background, and the team image for Config.id_equipo is loaded
			// from Config.cdn into the same view.
			if(Data.getInstance(item).getInt("tipo").toInt() == 1){
				// Item de compra por escudos
				((ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_coste)).setBackgroundResource(R.drawable.store_shield);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_shield_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_coste), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}else{
				// Item de compra por cash
				((ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_coste)).setBackgroundResource(R.drawable.store_cash);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_cash_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_coste), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}
			
			// Compra del item
			hueco.findViewById(R.id.item_tienda_item_limited_edition_general_iv_coste).setOnClickListener(new View.OnClickListener() {
				// Opens a confirmation layer whose message is "aviso_general", filled with the
				// name, the formatted cost and the localised currency word.
				public void onClick(View v) {
					// Lanzamos el layer de confirmación de compra
					View vconfirmacion = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
					// If the confirmation layer cannot be inflated, the tap does nothing.
					if(vconfirmacion == null) return;
					// The id lets each of the three buttons close the dialog through
					// removeLayerById.
					vconfirmacion.setId(R.layout.inc_alerta_confirmacion_sino);
					vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_title).setVisibility(View.INVISIBLE);
					((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Functions.replaceText(Lang.get("tienda", "aviso_general"), 
							Data.getInstance(item).getString("nombre").toString(), 
							Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()), 
							Lang.get("comun", Data.getInstance(item).getInt("tipo").toInt()==1?"escudos":"cash")));
					((ImageView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_ok);
					vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
						// "Yes" closes the dialog and sends op=comprar with the item id and its
						// tipo_limited. No error runnable is passed, so rBuy handles both
						// outcomes.
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
							
							// Lanzamos el proceso de compra
							Runnable rBuy = new Runnable() {
								public void run() {
									miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
									
									// On an error, receivedData is set to lastReceivedData, so
									// later redraws read that data. Neither the message nor the
									// list is redrawn.
									if(isErrorManager()){
										receivedData = lastReceivedData;
									}else{
										// Cargamos el layer con el mensaje de compra correspondiente
										loadMensajeCompra();
										// Actualizamos los items de compra
										if(Data.getInstance(item).getInt("tipo_limited").toInt() == 1) loadGeneral();
										else loadEquipamientos(last_position);
									}
								}
							};
							ConnectToServerAsyncTask buyAT = new ConnectToServerAsyncTask();
							buyAT.execute(new Connect_Holder("tienda.php", "op=comprar&id="+Data.getInstance(item).getInt("id").toInt()+"&tipo="+Data.getInstance(item).getInt("tipo_limited").toInt(), 2, null, rBuy));
						}
					});
					// "No" and the close icon only dismiss the dialog; no request is sent.
					vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
						}
					});
					vconfirmacion.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
						}
					});
					((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
					((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
					// The dialog is pushed as a layer above the shop.
					miInterfaz.setLayer(vconfirmacion);
				}
			});
			
			// Imagen del item
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(item).getString("imagen").toString()),
					(ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			// Indicador de item nuevo
			((ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_nuevo)).setVisibility(Data.getInstance(item).getInt("nuevo").toInt()==1 ? View.VISIBLE : View.INVISIBLE);
			
			// Información de stock
			
			if(Data.getInstance(item).getInt("stock").toInt() > 0){
				// Quedan unidades en stock
				((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_remain)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("stock").toInt()));
			}else{
				// Disponibilidad limitada por tiempo
				Contador c = new Contador(Data.getInstance(item).getLong("fecha_limited").toLong(), (TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_remain), null);
				// A stock of 0 or less switches the slot to a time limit. The Contador counts down
				// to "fecha_limited" in the remain text and is registered so it can be stopped
				// later.
				c.start();
				contadores.add(c);
			}
			
			// Indicador de bloqueo de nivel
			if(Data.getInstance(item).getInt("bloqueado").toInt() == 1){
				// A mostrar el requisito de nivel mínimo
				hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_fondo_blocked).setVisibility(View.VISIBLE);
				// A locked item hides the flip front and shows the requirement text, with "$$$"
				// replaced by "min_nivel"; for example, min_nivel 12 puts 12 in its place.
				hueco.findViewById(R.id.item_tienda_item_general_rl_flip_a).setVisibility(View.GONE);
				hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_requiere).setVisibility(View.VISIBLE);
				((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_requiere)).setText(Lang.get("comun", "bloqueado_nivel").replace("$$$", Data.getInstance(item).getInt("min_nivel").toInt()+""));
			}else{
				// Lo dejamos como esta
				hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_fondo_blocked).setVisibility(View.GONE);
				// Unlocked items keep the flip front and hide the lock overlay and the requirement
				// text.
				hueco.findViewById(R.id.item_tienda_item_general_rl_flip_a).setVisibility(View.VISIBLE);
				hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_requiere).setVisibility(View.GONE);
			}
		}else{
			// Equipamientos
			// Boton coste
			((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_coste)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()));
			// Equipment variant. The price image follows the same shield/cash rule as the general
			// branch.
			if(Data.getInstance(item).getInt("tipo").toInt() == 1){
				// Item de compra por escudos
				((ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_coste)).setBackgroundResource(R.drawable.store_shield);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_shield_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_coste), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}else{
				// Item de compra por cash
				((ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_coste)).setBackgroundResource(R.drawable.store_cash);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_cash_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_coste), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}
			// Imagen del item
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(item).getString("imagen").toString()),
					(ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			// Indicador de item nuevo
			((ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_nuevo)).setVisibility(Data.getInstance(item).getInt("nuevo").toInt()==1 ? View.VISIBLE : View.INVISIBLE);
			
			// Información de stock
				// Si tiene stock, se pone el stock, si ya no tiene es porque es en función del tiempo
			if(Data.getInstance(item).getInt("stock").toInt() > 0){
				((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_remain)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("stock").toInt()));
			}else{
				// Same time-limit fallback as the general branch, registered in contadores.
				Contador c = new Contador(Data.getInstance(item).getLong("fecha_limited").toLong(), (TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_remain), null);
				c.start();
				contadores.add(c);
			}

			// Contador tienes
			((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_tienes)).setText(Lang.get("comun", "tienes")+" "+Functions.formatearNumero(Data.getInstance(item).getInt("contador").toInt()));
						
			// Partidos válidos
			((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_stock)).setText("x"+Functions.formatearNumero(Data.getInstance(item).getInt("partidos_valido").toInt()));

			// Ataque y defensa
			((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_ataque)).setText(Data.getInstance(item).getInt("ataque").toInt()+"");
			((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_defensa)).setText(Data.getInstance(item).getInt("defensa").toInt()+"");
			
			// Posición del item
			((ImageView)hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(item).getInt("posicion").toInt()));
			
			// Indicador de bloqueo de nivel
			if(Data.getInstance(item).getInt("bloqueado").toInt() == 1){
				// A mostrar el requisito de nivel mínimo
				hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_fondo_blocked).setVisibility(View.VISIBLE);
				// Locked equipment hides the rl_comprar block and shows the level requirement.
				hueco.findViewById(R.id.item_tienda_item_limited_edition_rl_comprar).setVisibility(View.GONE);
				hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_requiere).setVisibility(View.VISIBLE);
				((TextView)hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_requiere)).setText(Lang.get("comun", "bloqueado_nivel").replace("$$$", Data.getInstance(item).getInt("min_nivel").toInt()+""));
			}else{
				// Lo dejamos como esta
				hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_fondo_blocked).setVisibility(View.GONE);
				// Unlocked equipment shows rl_comprar and hides the lock overlay and the
				// requirement text.
				hueco.findViewById(R.id.item_tienda_item_limited_edition_rl_comprar).setVisibility(View.VISIBLE);
				hueco.findViewById(R.id.item_tienda_item_limited_edition_tv_requiere).setVisibility(View.GONE);
			}
			
			// Compra del item
			hueco.findViewById(R.id.item_tienda_item_limited_edition_iv_coste).setOnClickListener(new View.OnClickListener() {
				// Same confirmation flow as the general branch, but with the "aviso_equipamiento"
				// text. On success the equipment list is always redrawn with last_position.
				public void onClick(View v) {
					// Lanzamos el layer de confirmación de compra
					View vconfirmacion = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
					if(vconfirmacion == null) return;
					vconfirmacion.setId(R.layout.inc_alerta_confirmacion_sino);
					vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_title).setVisibility(View.INVISIBLE);
					((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Functions.replaceText(Lang.get("tienda", "aviso_equipamiento"), 
							Data.getInstance(item).getString("nombre").toString(), 
							Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()), 
							Lang.get("comun", Data.getInstance(item).getInt("tipo").toInt()==1?"escudos":"cash")));
					((ImageView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_ok);
					vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
							
							// Lanzamos el proceso de compra
							Runnable rBuy = new Runnable() {
								public void run() {
									miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
									
									// The same error fallback as in the general branch.
									if(isErrorManager()){
										receivedData = lastReceivedData;
									}else{
										// Cargamos el layer con el mensaje de compra correspondiente
										loadMensajeCompra();
										// Actualizamos los items de compra
										loadEquipamientos(last_position);
									}
								}
							};
							ConnectToServerAsyncTask buyAT = new ConnectToServerAsyncTask();
							// The tipo sent is the item's own tipo_limited.
							buyAT.execute(new Connect_Holder("tienda.php", "op=comprar&id="+Data.getInstance(item).getInt("id").toInt()+"&tipo="+Data.getInstance(item).getInt("tipo_limited").toInt(), 2, null, rBuy));
						}
					});
					vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
						}
					});
					vconfirmacion.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
						}
					});
					((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
					((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
					miInterfaz.setLayer(vconfirmacion);
				}
			});
		}
		((LinearLayout)fila.findViewById(izquierda ? R.id.item_tienda_fila_izquierda : R.id.item_tienda_fila_derecha)).addView(hueco);
	}
	
	/**
	 * Fills one general slot. It starts in the plain price layout. For shield items (tipo 1) whose
	 * coste_original is positive and above coste, it switches to the offer layout with the old
	 * price greyed out. tipo 2 is cash. tipo 0 is a shortcut that opens EscudosCash according to
	 * "op". tipo 1 and 2 open the purchase confirmation through comprarItem.
	 */
	private void loadDatosHuecoGeneral(final View hueco, final JSONObject item){
		LinearLayout 
						item_tienda_item_general_ll_oferta 				= (LinearLayout) 
							hueco.findViewById(R.id.item_tienda_item_general_ll_oferta);
		RelativeLayout 
						item_tienda_item_general_rl_normal 				= (RelativeLayout) 
							hueco.findViewById(R.id.item_tienda_item_general_rl_normal),
						item_tienda_item_general_rl_coste_original		= (RelativeLayout) 
							hueco.findViewById(R.id.item_tienda_item_general_rl_coste_original);
		ImageView 
						item_tienda_item_general_iv_coste_original_fondo 	= (ImageView) 
							hueco.findViewById(R.id.item_tienda_item_general_iv_coste_original_fondo),
						item_tienda_item_general_iv_coste_original_shield 	= (ImageView) 
							hueco.findViewById(R.id.item_tienda_item_general_iv_coste_original_shield), 
						item_tienda_item_general_iv_coste_fondo 			= (ImageView) 
							hueco.findViewById(R.id.item_tienda_item_general_iv_coste_fondo),
						item_tienda_item_general_iv_coste_shield 			= (ImageView) 
							hueco.findViewById(R.id.item_tienda_item_general_iv_coste_shield);
		TextView 
						item_tienda_item_general_tv_coste_original_value 	= (TextView) 
							hueco.findViewById(R.id.item_tienda_item_general_tv_coste_original_value),
					 	item_tienda_item_general_tv_coste_value 			= (TextView) 
							hueco.findViewById(R.id.item_tienda_item_general_tv_coste_value);
		
		// Resets the slot to the non-offer state before the price type is examined; only the
		// shield branch can switch it to the offer state.
		hueco.findViewById(R.id.item_tienda_item_general_iv_oferta).setVisibility(View.GONE);
		item_tienda_item_general_ll_oferta.setVisibility(View.GONE);
		item_tienda_item_general_rl_normal.setVisibility(View.VISIBLE);
		
		// Información de coste, incluido por si hay oferta
		if(Data.getInstance(item).getInt("tipo").toInt() == 1){//Escudos
			((TextView)hueco.findViewById(R.id.item_tienda_item_general_tv_coste)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_shield_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_general_iv_coste),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			int coste = Data.getInstance(item).getInt("coste").toInt();
			int coste_original = Data.getInstance(item).getInt("coste_original").toInt();
			// Example: coste 80 and coste_original 100 show the offer; a coste_original of 0 or of
			// 80 keeps the normal layout.
			if(coste_original > 0 && coste_original > coste){
				hueco.findViewById(R.id.item_tienda_item_general_iv_oferta).setVisibility(View.VISIBLE);
				item_tienda_item_general_ll_oferta.setVisibility(View.VISIBLE);
				item_tienda_item_general_rl_normal.setVisibility(View.GONE);
				// The old-price block is disabled and runs the "disabled" animation, while the new
				// price sits in the offer background next to it.
				item_tienda_item_general_rl_coste_original.setEnabled(false);
				item_tienda_item_general_rl_coste_original.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_old_prize_shield_"+Config.id_equipo+".png"), item_tienda_item_general_iv_coste_original_fondo);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.shield_"+Config.id_equipo+".png"), item_tienda_item_general_iv_coste_original_shield);
				item_tienda_item_general_tv_coste_original_value.setText(Functions.formatearNumero(coste_original));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_offer_shield_"+Config.id_equipo+".png"), item_tienda_item_general_iv_coste_fondo);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.shield_"+Config.id_equipo+".png"), item_tienda_item_general_iv_coste_shield);
				item_tienda_item_general_tv_coste_value.setText(Functions.formatearNumero(coste));
			}
		}else if(Data.getInstance(item).getInt("tipo").toInt() == 2){//Cash
			((ImageView)hueco.findViewById(R.id.item_tienda_item_general_iv_coste)).setImageResource(R.drawable.store_cash);
			((TextView)hueco.findViewById(R.id.item_tienda_item_general_tv_coste)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_cash_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_general_iv_coste),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}else if(Data.getInstance(item).getInt("tipo").toInt() == 0){//Otros
			((ImageView)hueco.findViewById(R.id.item_tienda_item_general_iv_coste)).setImageResource(R.drawable.store_buy);
			((TextView)hueco.findViewById(R.id.item_tienda_item_general_tv_coste)).setText(Lang.get("comun", "comprar_mas"));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_buy_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_general_iv_coste),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}
		
		// Eventos de compra del item
		if(Data.getInstance(item).getInt("tipo").toInt() == 0){
			// is especial => al hacer click hay que ir a otro tab
			hueco.findViewById(R.id.item_tienda_item_general_iv_coste).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Any "op" other than the two values tested leaves the tap without effect.
					if(Data.getInstance(item).getString("op").toString().equals("ir_a_comprar_escudos")){
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						// The isEscudos argument is true for ir_a_comprar_escudos and false for
						// ir_a_comprar_cash.
						b.putBoolean("isEscudos", true);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}else if(Data.getInstance(item).getString("op").toString().equals("ir_a_comprar_cash")){
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						b.putBoolean("isEscudos", false);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}
				}
			});
		}else{
			// No es especial
			hueco.findViewById(R.id.item_tienda_item_general_iv_coste).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Lanzamos el layer de confirmación de compra
					comprarItem(item);
				}
			});
			// The offer layout's price background gets the same handler, so tapping either price
			// image opens the confirmation.
			item_tienda_item_general_iv_coste_fondo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Lanzamos el layer de confirmación de compra
					comprarItem(item);
				}
			});
		}
		
		// Información nombre
		((TextView)hueco.findViewById(R.id.item_tienda_item_general_tv_nombre)).setText(Data.getInstance(item).getString("nombre").toString());

		// Eventos de flipamiento que darán acceso a la descripción larga
		if(Data.getInstance(item).getString("desc").toString().length() > 0){
			// The description button and its flip are wired only when "desc" is non-empty.
			hueco.findViewById(R.id.item_tienda_item_general_iv_desc).setVisibility(View.VISIBLE);
			hueco.findViewById(R.id.item_tienda_item_general_iv_desc).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					flipViews(hueco.findViewById(R.id.item_tienda_item_general_rl_flip_a), 
							  hueco.findViewById(R.id.item_tienda_item_general_tv_flip_b));
				}
			});
			((TextView)hueco.findViewById(R.id.item_tienda_item_general_tv_flip_b)).setText(Data.getInstance(item).getString("desc").toString());
		}else{
			hueco.findViewById(R.id.item_tienda_item_general_iv_desc).setVisibility(View.GONE);
		}
		
		// Imagen del item
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(item).getString("imagen").toString()), 
										(ImageView)hueco.findViewById(R.id.item_tienda_item_general_iv_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
	}
	
	/**
	 * Shows the yes/no confirmation for a general item. "Yes" sends op=comprar with a fixed
	 * tipo=1. On success it records an analytics event when that is enabled, shows the result
	 * layer and redraws the general tab.
	 */
	private void comprarItem(final JSONObject item){
		View vconfirmacion = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
		// If the confirmation layer cannot be inflated, nothing happens.
		if(vconfirmacion == null) return;
		vconfirmacion.setId(R.layout.inc_alerta_confirmacion_sino);
		vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_title).setVisibility(View.INVISIBLE);
		((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Functions.replaceText(Lang.get("tienda", "aviso_general"), 
				Data.getInstance(item).getString("nombre").toString(), 
				Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()), 
				Lang.get("comun", Data.getInstance(item).getInt("tipo").toInt()==1?"escudos":"cash")));
		((ImageView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_ok);
		vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
				
				// Lanzamos el proceso de compra
				Runnable rBuy = new Runnable() {
					public void run() {
						// On an error, receivedData takes lastReceivedData and the list is left as
						// it is.
						if(isErrorManager()){
							receivedData = lastReceivedData;
						}else{
							// A GameAnalytics design event is sent only when
							// config_game_analytics_abierto is set. Its name depends on the
							// currency (tipo 1 shields, otherwise cash), its value is coste, and
							// the item id is passed as a string.
							if(Config.config_game_analytics_abierto){
								GameAnalytics.newDesignEvent(
										(Data.getInstance(item).getInt("tipo").toInt()==1 ? "ShieldsGastados:TiendaGeneral" : "CashGastado:TiendaGeneral"), 
										Data.getInstance(item).getInt("coste").toInt(), Data.getInstance(item).getString("id").toString(), 0.0f, 0.0f, 0.0f);
							}
							// Cargamos el layer con el mensaje de compra correspondiente
							loadMensajeCompra();
							// Actualizamos los items de compra
							loadGeneral();
						}
					}
				};
				ConnectToServerAsyncTask buyAT = new ConnectToServerAsyncTask();
				// The fixed tipo=1 separates general purchases from equipment purchases, which
				// send tipo=2.
				buyAT.execute(new Connect_Holder("tienda.php", "op=comprar&id="+Data.getInstance(item).getInt("id").toInt()+"&tipo=1", 2, null, rBuy));
			}
		});
		vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
			}
		});
		vconfirmacion.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
			}
		});
		((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
		((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
		miInterfaz.setLayer(vconfirmacion);
	}
	
	/**
	 * Fills one normal equipment slot. The price follows tipo: 1 shields, 2 cash, 0 a shortcut to
	 * EscudosCash chosen by "op". Only a non-zero tipo gets the purchase listener, so the
	 * shortcut's listener is not replaced. Then it sets the name, image, new flag, owned count,
	 * valid matches, attack, defence, position icon and level lock.
	 */
	private void loadDatosHuecoEquipamientos(final View hueco, final JSONObject item){
		if(Data.getInstance(item).getInt("tipo").toInt() == 1){
			// Item de compra por escudos
			((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_coste)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_shield_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_normal_iv_coste),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}else if(Data.getInstance(item).getInt("tipo").toInt() == 2){
			// Item de compra por cash
			((ImageView)hueco.findViewById(R.id.item_tienda_item_normal_iv_coste)).setImageResource(R.drawable.store_cash);
			((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_coste)).setText(Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_cash_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_normal_iv_coste),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}else if(Data.getInstance(item).getInt("tipo").toInt() == 0){
			// Item de compra por otros
			((ImageView)hueco.findViewById(R.id.item_tienda_item_normal_iv_coste)).setImageResource(R.drawable.store_buy);
			((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_coste)).setText(Lang.get("comun", "comprar_mas"));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.store_buy_"+Config.id_equipo+".png"), (ImageView)hueco.findViewById(R.id.item_tienda_item_normal_iv_coste),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			// The shortcut handler matches the one for general items: ir_a_comprar_escudos opens
			// the shield screen, ir_a_comprar_cash the cash screen, and anything else does
			// nothing.
			hueco.findViewById(R.id.item_tienda_item_normal_iv_coste).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(Data.getInstance(item).getString("op").toString().equals("ir_a_comprar_escudos")){
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						b.putBoolean("isEscudos", true);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}else if(Data.getInstance(item).getString("op").toString().equals("ir_a_comprar_cash")){
						EscudosCash ec = new EscudosCash();
						Bundle b = new Bundle();
						b.putBoolean("isEscudos", false);
						ec.setArguments(b);
						miInterfaz.cambiarDeFragment(ec);
					}
				}
			});
		}
		
		// Compra del item (los items especiales ya tienen su propio evento)
		if(Data.getInstance(item).getInt("tipo").toInt() != 0)
		hueco.findViewById(R.id.item_tienda_item_normal_iv_coste).setOnClickListener(new View.OnClickListener() {
			// Confirmation for an equipment purchase, using the "aviso_equipamiento" text. "Yes"
			// sends op=comprar with a fixed tipo=2, records an analytics event when enabled, shows
			// the result and redraws the list with last_position.
			public void onClick(View v) {
				// Lanzamos el layer de confirmación de compra
				View vconfirmacion = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
				if(vconfirmacion == null) return;
				vconfirmacion.setId(R.layout.inc_alerta_confirmacion_sino);
				vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_title).setVisibility(View.INVISIBLE);
				((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Functions.replaceText(Lang.get("tienda", "aviso_equipamiento"), 
						Data.getInstance(item).getString("nombre").toString(), 
						Functions.formatearNumero(Data.getInstance(item).getInt("coste").toInt()), 
						Lang.get("comun", Data.getInstance(item).getInt("tipo").toInt()==1?"escudos":"cash")));
				((ImageView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_ok);
				vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
						
						// Lanzamos el proceso de compra
						Runnable rBuy = new Runnable() {
							public void run() {
								// On an error, receivedData takes lastReceivedData and no redraw
								// happens.
								if(isErrorManager()){
									receivedData = lastReceivedData;
								}else{
									if(Config.config_game_analytics_abierto){
										GameAnalytics.newDesignEvent(
												(Data.getInstance(item).getInt("tipo").toInt()==1 ? "ShieldsGastados:Equipamiento" : "CashGastado:Equipamiento"), 
												Data.getInstance(item).getInt("coste").toInt(), Data.getInstance(item).getString("id").toString(), 0.0f, 0.0f, 0.0f);
									}
									// Cargamos el layer con el mensaje de compra correspondiente
									loadMensajeCompra();
									// Actualizamos los items de compra
									loadEquipamientos(last_position);
								}
							}
						};
						ConnectToServerAsyncTask buyAT = new ConnectToServerAsyncTask();
						// The fixed tipo=2 marks this as an equipment purchase.
						buyAT.execute(new Connect_Holder("tienda.php", "op=comprar&id="+Data.getInstance(item).getInt("id").toInt()+"&tipo=2", 2, null, rBuy));
					}
				});
				vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
					}
				});
				vconfirmacion.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
					}
				});
				((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
				((TextView)vconfirmacion.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
				miInterfaz.setLayer(vconfirmacion);
			}
		});
		
		// Información nombre
		((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_nombre)).setText(Data.getInstance(item).getString("nombre").toString());

		// Imagen del item
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(item).getString("imagen").toString()), 
				(ImageView)hueco.findViewById(R.id.item_tienda_item_normal_iv_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		// Indicador de item nuevo
		((ImageView)hueco.findViewById(R.id.item_tienda_item_normal_nuevo)).setVisibility(Data.getInstance(item).getInt("nuevo").toInt()==1 ? View.VISIBLE : View.INVISIBLE);
		
		// Contador tienes
		((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_tienes)).setText(Lang.get("comun", "tienes")+" "+Functions.formatearNumero(Data.getInstance(item).getInt("contador").toInt()));

		// Partidos válidos
		((TextView)hueco.findViewById(R.id.item_tienda_item_stock_tv_stock)).setText("x"+Functions.formatearNumero(Data.getInstance(item).getInt("partidos_valido").toInt()));

		// Ataque y defensa
		((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_ataque)).setText(Data.getInstance(item).getInt("ataque").toInt()+"");
		((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_defensa)).setText(Data.getInstance(item).getInt("defensa").toInt()+"");
		
		// Posición del item
		((ImageView)hueco.findViewById(R.id.item_tienda_item_normal_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(item).getInt("posicion").toInt()));
		
		// Indicador de bloqueo de nivel
		if(Data.getInstance(item).getInt("bloqueado").toInt() == 1){
			// A mostrar el requisito de nivel mínimo
			hueco.findViewById(R.id.item_tienda_item_normal_iv_fondo_blocked).setVisibility(View.VISIBLE);
			// A locked item hides the buy block and shows the level requirement, with "$$$"
			// replaced by "min_nivel".
			hueco.findViewById(R.id.item_tienda_item_normal_rl_comprar).setVisibility(View.GONE);
			hueco.findViewById(R.id.item_tienda_item_normal_tv_requiere).setVisibility(View.VISIBLE);
			((TextView)hueco.findViewById(R.id.item_tienda_item_normal_tv_requiere)).setText(Lang.get("comun", "bloqueado_nivel").replace("$$$", Data.getInstance(item).getInt("min_nivel").toInt()+""));
		}else{
			// Lo dejamos como esta
			hueco.findViewById(R.id.item_tienda_item_normal_iv_fondo_blocked).setVisibility(View.GONE);
			// Unlocked items show the buy block and hide the overlay and the requirement text.
			hueco.findViewById(R.id.item_tienda_item_normal_rl_comprar).setVisibility(View.VISIBLE);
			hueco.findViewById(R.id.item_tienda_item_normal_tv_requiere).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Two-stage 3D flip between a front view and a back view. The visible one rotates out by 90
	 * degrees over 300 ms, is hidden while the other is shown, and the other then rotates in from
	 * the opposite 90 degrees back to 0. Example: front visible gives front 0 to -90, then back 90
	 * to 0; back visible gives back 0 to 90, then front -90 to 0.
	 */
	private void flipViews(final View vorigen_o, final View vdestino_o){
		// Comprobamos qué item es el que está visible y qué ángulos tocan
		final boolean izquierda = vorigen_o.getVisibility() == View.VISIBLE ? true : false;
		final int 
				angulo_a	= izquierda ? 0 : 0,
				angulo_a2	= izquierda ? 0 : 0,
				angulo_b	= izquierda ? -90 : 90,
				angulo_a3	= izquierda ? 90 : -90;

		// Roles are swapped so that vorigen is always the view currently shown and vdestino the
		// one to reveal.
		final View vorigen	= izquierda ? vorigen_o : vdestino_o;
		final View vdestino	= izquierda ? vdestino_o : vorigen_o;
		// Width and height are read inside post, after a layout pass, so the pivot reflects the
		// view's measured size.
		vorigen.post(new Runnable() {
			public void run() {
				// Find the center of image
				final float x = vorigen.getWidth()/2.0f;
				final float y = vorigen.getHeight()/2.0f;
	
				// Create a new 3D rotation with the supplied parameter
				// The animation listener is used to trigger the next animation
				final Flip3dAnimation r = new Flip3dAnimation(angulo_a, angulo_b, x, y, true);
				r.setDuration(300);
				r.setInterpolator(new LinearInterpolator());
				r.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						// Visibility is swapped at the 90-degree point, where the outgoing view is
						// edge-on, so the change is not visible.
						vorigen.setVisibility(View.GONE);
						vdestino.setVisibility(View.VISIBLE);
						
						Flip3dAnimation r2 = new Flip3dAnimation(angulo_a3, angulo_a2, x, y, true);
						r2.setDuration(300);
						r2.setInterpolator(new LinearInterpolator());
						// fillAfter keeps the incoming view at its final 0-degree state after the
						// second stage ends.
						r2.setFillAfter(true);
						vdestino.startAnimation(r2);
					}
				});
				// Only the first stage is started here; the listener starts the second.
				vorigen.startAnimation(r);
			}
		});
	}
	
	/**
	 * Shows the purchase result layer from datos.mensaje. For tipo 1: with nuevo 0, one row
	 * compares "antes" with the user's current bottle count; otherwise the comparison block is
	 * hidden. For other tipo values: with nuevo 0, one row compares "antes" with "despues";
	 * otherwise two rows compare antes_ataque and antes_defensa with the user's current attack and
	 * defence. Each "after" value is tinted with VERDE, GRIS or ROJO.
	 */
	private void loadMensajeCompra(){
		// Leemos los datos que se han enviado al completar la compra y si no lo están, salimos del método
		JSONObject msg = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("mensaje").toJSONObject();
		// Without a message object nothing is shown.
		if(msg == null) return;
		
		// Cargamos el componente donde se muestra el resultado de la compra
		View v = Layer.inflar(getActivity(), R.layout.inc_tienda_respuesta, null, false);
		// If the layer cannot be inflated, no result is shown.
		if(v == null) return;
		// The id lets the close icon remove exactly this layer.
		v.setId(R.layout.inc_tienda_respuesta);
		
		// Ponemos la funcionalidad del botón cerrar
		v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_tienda_respuesta);
			}
		});
		
		// Textos dependientes del idioma correspondiente
		((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_partidos)).setText(Lang.get("comun", "partidos"));
		((TextView)v.findViewById(R.id.inc_tienda_respuesta_total_ataque)).setText(Lang.get("alineacion", "total_ataque"));
		((TextView)v.findViewById(R.id.inc_tienda_respuesta_total_defensa)).setText(Lang.get("alineacion", "total_defensa"));
		
		// Datos que se leen del JSONObject "msg"
		((TextView)v.findViewById(R.id.inc_tienda_respuesta_titulo)).setText(Data.getInstance(msg).getString("titulo").toString());
		((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_nombre)).setText(Data.getInstance(msg).getString("nombre").toString());
		
		// Carga de la imagen del item seleccionado
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(msg).getString("imagen").toString()), 
				(ImageView)v.findViewById(R.id.inc_tienda_respuesta_iv_imagen), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		// Carga de la descripción del item
		((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_descripcion)).setText(Data.getInstance(msg).getString("descripcion").toString());
		
		// Comprobación del tipo de compra
		if(Data.getInstance(msg).getInt("tipo").toInt() == 1){//Mensaje comun general
			// nuevo 0 shows the one-row comparison; any other value hides block ll01 entirely.
			if(Data.getInstance(msg).getInt("nuevo").toInt() == 0){
				v.findViewById(R.id.ll01).setVisibility(View.VISIBLE);
				v.findViewById(R.id.inc_tienda_respuesta_ll_una_fila).setVisibility(View.VISIBLE);
				v.findViewById(R.id.inc_tienda_respuesta_ll_dos_filas).setVisibility(View.GONE);
	
				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes").toInt()));
				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setText(Functions.formatearNumero(Usuario.getInstance().getNumBotellas()));

				// Compares the old value from the message with Usuario's current count. Example:
				// antes 10 and count 15 tint "15" green, an equal count tints it grey, and a count
				// of 8 tints it red.
				if(Data.getInstance(msg).getInt("antes").toInt() < Usuario.getInstance().getNumBotellas()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor(VERDE));
				}else if(Data.getInstance(msg).getInt("antes").toInt() == Usuario.getInstance().getNumBotellas()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor(GRIS));
				}else if(Data.getInstance(msg).getInt("antes").toInt() > Usuario.getInstance().getNumBotellas()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor(ROJO));
				}
			}else{
				v.findViewById(R.id.ll01).setVisibility(View.GONE);
			}
		}else{
			// Equipment results always show ll01; nuevo picks the one-row or the two-row form.
			v.findViewById(R.id.ll01).setVisibility(View.VISIBLE);
			if(Data.getInstance(msg).getInt("nuevo").toInt() == 0){
				// Equipamientos existentes
				v.findViewById(R.id.inc_tienda_respuesta_ll_una_fila).setVisibility(View.VISIBLE);
				v.findViewById(R.id.inc_tienda_respuesta_ll_dos_filas).setVisibility(View.GONE);
	
				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes").toInt()));
				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("despues").toInt()));
	
				// Both values come from the message. Example: antes 3, despues 4 gives green.
				if(Data.getInstance(msg).getInt("antes").toInt() < Data.getInstance(msg).getInt("despues").toInt()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor(VERDE));
				}else if(Data.getInstance(msg).getInt("antes").toInt() == Data.getInstance(msg).getInt("despues").toInt()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor(GRIS));
				}else if(Data.getInstance(msg).getInt("antes").toInt() > Data.getInstance(msg).getInt("despues").toInt()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues)).setTextColor(Color.parseColor(ROJO));
				}
			}else{
				// Equipamientos nuevos
				v.findViewById(R.id.inc_tienda_respuesta_ll_una_fila).setVisibility(View.GONE);
				v.findViewById(R.id.inc_tienda_respuesta_ll_dos_filas).setVisibility(View.VISIBLE);
	
				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes_2)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes_ataque").toInt()));
				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setText(Functions.formatearNumero(Usuario.getInstance().getAtaque()));

				// Attack compared with Usuario's current value. Example: antes_ataque 100 against
				// 120 gives green.
				if(Data.getInstance(msg).getInt("antes_ataque").toInt() < Usuario.getInstance().getAtaque()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setTextColor(Color.parseColor(VERDE));
				}else if(Data.getInstance(msg).getInt("antes_ataque").toInt() == Usuario.getInstance().getAtaque()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setTextColor(Color.parseColor(GRIS));
				}else if(Data.getInstance(msg).getInt("antes_ataque").toInt() > Usuario.getInstance().getAtaque()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2)).setTextColor(Color.parseColor(ROJO));
				}

				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_antes_2_defensa)).setText(Functions.formatearNumero(Data.getInstance(msg).getInt("antes_defensa").toInt()));
				((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setText(Functions.formatearNumero(Usuario.getInstance().getDefensa()));

				// Defence uses the same three-way tint, against Usuario.getDefensa().
				if(Data.getInstance(msg).getInt("antes_defensa").toInt() < Usuario.getInstance().getDefensa()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setTextColor(Color.parseColor(VERDE));
				}else if(Data.getInstance(msg).getInt("antes_defensa").toInt() == Usuario.getInstance().getDefensa()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setTextColor(Color.parseColor(GRIS));
				}else if(Data.getInstance(msg).getInt("antes_defensa").toInt() > Usuario.getInstance().getDefensa()){
					((TextView)v.findViewById(R.id.inc_tienda_respuesta_tv_despues_2_defensa)).setTextColor(Color.parseColor(ROJO));
				}
			}
		}
		
		// Cargamos el layer
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Sets the localised static texts of the shop layer. The title uses the same "equipamientos"
	 * key as the equipment tab.
	 */
	private void loadTextosTienda(View v){
		((TextView)v.findViewById(R.id.tienda_tv_tab_general)).setText(Lang.get("comun", "general"));
		((TextView)v.findViewById(R.id.tienda_tv_tab_equipamientos)).setText(Lang.get("comun", "equipamientos"));
		((TextView)v.findViewById(R.id.tienda_tv_title)).setText(Lang.get("comun", "equipamientos"));
		((TextView)v.findViewById(R.id.tienda_tv_comprar_salir)).setText(Lang.get("comun", "salir"));
	}
	
	/**
	 * Logs a Flurry page view and starts a timed event named after the class. onStop ends the
	 * event under the same name.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: " + getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		// End timed event with Flurry and call super method
		FlurryAgent.endTimedEvent("Fragment: " + getClass().getName());
		// The Flurry event is closed before the superclass stop runs.
		super.onStop();
	}
	
	/**
	 * When the Chartboost config flag is on and the user counts as a non-payer, an interstitial is
	 * shown. idr.updateBebidasIsotonicas is then called, and the countdowns are stopped before the
	 * superclass tears the view down.
	 */
	@Override
	public void onDestroyView() {
		if(Config.config_chartboost_abierto && Usuario.getInstance().isChartboostNoPagador()){
			//Si es no pagador
			miInterfaz.getChartboost().showInterstitial("Cerrar tienda");
		}
		
		idr.updateBebidasIsotonicas();
		// Stops every countdown still writing into this layer's TextViews.
		clearContadores();
		super.onDestroyView();
	}
	
}
