/*
 * Shows a grid of league vacancies to buy, built from the JSON array held by the Ligas singleton,
 * where each entry becomes a Holder with its quantity, cost and division. Tapping an item's buy
 * image opens a confirmation layer. Accepting it sends a compra_vacante request through
 * ConnectToServerAsyncTask. If isErrorManager() then reports no error, the callback sets refrescar
 * and finishes the fragment. onStop passes receivedData to idr.updateLiga only when that flag was
 * set, and closes the timed Flurry event that onStart opened.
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
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LigaVacantes extends CommonFragment{
	/**
	 * Set only by a purchase callback that finds no error. onStop reads it to decide whether
	 * league data is pushed back through idr.
	 */
	private boolean refrescar = false;
	private VacantesAdapter vadapter;
	/**
	 * The array reference is taken when the fragment object is constructed, not when the view is
	 * created.
	 */
	private JSONArray vacantes = Ligas.getInstance().getVacantes();
	
//-------------------------------------------------------------------------------------------------------------	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.liga_vacantes, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// Needs the inflated view, so it must run after onCreateView, which is the case in
		// onActivityCreated.
		loadTextos();
		
		// The adapter is filled before it is attached, so the grid reads the complete list on its
		// first layout.
		vadapter = new VacantesAdapter();
		vadapter.add();
		GridView gv = (GridView)getView().findViewById(R.id.liga_vacantes_gv);
		gv.setAdapter(vadapter);
	}
	
//-------------------------------------------------------------------------------------------------------------
	
	private void loadTextos(){
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "liga"));
		((TextView)getView().findViewById(R.id.liga_vacantes_tv_listado_vacantes)).setText(Lang.get("liga", "listado_vacantes"));
	}
	
//-------------------------------------------------------------------------------------------------------------
	
	private void loadAlertaConfirmacion(final VacantesAdapter.Holder holder){
		View alerta = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion, null, false);
		
		if(alerta != null){
			alerta.setId(R.layout.inc_alerta_confirmacion); // ID del layout para borrar la alerta mas adelante
			((TextView)alerta.findViewById(R.id.inc_alerta_confirmacion_cancel)).setText(Lang.get("comun", "btn_cancelar"));
			((TextView)alerta.findViewById(R.id.inc_alerta_confirmacion_cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
				}
			});
			((TextView)alerta.findViewById(R.id.inc_alerta_confirmacion_ok)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)alerta.findViewById(R.id.inc_alerta_confirmacion_ok)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					// The alert is removed before the request starts, so it does not stay on
					// screen while the request is pending.
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion); 
					Runnable rCompra = new Runnable() {
						@Override
						public void run() {
							// When isErrorManager() returns true the callback does nothing more
							// and the fragment stays open.
							if(isErrorManager()){}
							else{
								refrescar = true;
								miInterfaz.finishFragment();
							}
						}
					};
					ConnectToServerAsyncTask compraAT = new ConnectToServerAsyncTask();
					// Builds the request body by plain concatenation. For example, division 3 and
					// coste 50 give "op=compra_vacante&division=3&escudos=50". rCompra runs as the
					// request's callback.
					compraAT.execute(new Connect_Holder("liga.php", "op=compra_vacante&division="+holder.division+"&escudos="+holder.coste, 2, null, rCompra));
				}
			});
			((TextView)alerta.findViewById(R.id.inc_alerta_confirmacion_tv_msg)).setText(Functions.replaceText(Lang.get("liga", "comprar_vacante"), holder.coste+"", holder.division+""));
			((ImageView)alerta.findViewById(R.id.inc_alerta_confirmacion_iv)).setImageResource(R.drawable.alert_ok);
			// Reached only when Layer.inflar returned a view. Otherwise tapping buy shows nothing.
			miInterfaz.setLayer(alerta);
		}
	}
	
//-------------------------------------------------------------------------------------------------------------
	
	private class VacantesAdapter extends BaseAdapter{
		/**
		 * Plain row data parsed from one JSON entry. The buy listener captures it, so the
		 * confirmation and the request use this row's values.
		 */
		public class Holder{
			int cantidad;
			int coste;
			int division;
		}
		
		private List<Holder> list = new ArrayList<Holder>();
		
		/**
		 * Called at the start of add() so that repeated loads do not duplicate rows.
		 */
		public void clear(){
			list.clear();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int id) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final Holder holder = list.get(position);

			final ViewHolder vholder;
			// A null v means no view can be reused, so the layout is inflated and its children are
			// looked up once and cached in the tag. Recycled views reuse that tag.
			if (v == null) {
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				v = inflate.inflate(R.layout.item_liga_vacante, parent, false);
				vholder = new ViewHolder();
									
				vholder.item_liga_vacante_tv_num = (TextView)v.findViewById(R.id.item_liga_vacante_tv_num);			
				vholder.item_liga_vacante_tv_num_escudos = (TextView)v.findViewById(R.id.item_liga_vacante_tv_num_escudos);
				vholder.item_liga_vacante_iv_comprar = (ImageView)v.findViewById(R.id.item_liga_vacante_iv_comprar);
				vholder.item_liga_vacante_iv_shield = (ImageView)v.findViewById(R.id.item_liga_vacante_iv_shield);
				vholder.item_liga_vacante_tv_division = (TextView)v.findViewById(R.id.item_liga_vacante_tv_division);
				vholder.item_liga_vacante_tv_escudos = (TextView)v.findViewById(R.id.item_liga_vacante_tv_escudos);
				vholder.item_liga_vacante_tv_comprar = (TextView)v.findViewById(R.id.item_liga_vacante_tv_comprar);

				v.setTag(vholder);
			}
			else{
				vholder = (ViewHolder) v.getTag();
			}
			
			vholder.item_liga_vacante_tv_num.setText(Lang.get("liga", "btn_vacantes") + " " + holder.cantidad);
			vholder.item_liga_vacante_tv_num_escudos.setText(holder.coste+"");
			// Both image URLs depend only on Config.id_equipo, so every row loads the same shield
			// and buy-button images.
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_" + Config.id_equipo +".png"), vholder.item_liga_vacante_iv_shield, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.button_buyvacancies_" + Config.id_equipo +".png"), vholder.item_liga_vacante_iv_comprar, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			vholder.item_liga_vacante_tv_division.setText(holder.division+"");
			// The division text's background drawable is chosen from the division number.
			vholder.item_liga_vacante_tv_division.setBackgroundResource(Functions.getImgResIdFromDivision(holder.division));
			
			// The listener is set again on every bind because a recycled view may still carry the
			// listener of a row it showed before.
			vholder.item_liga_vacante_iv_comprar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					loadAlertaConfirmacion(holder);
				}
			});
			
			vholder.item_liga_vacante_tv_escudos.setText(Lang.get("comun", "escudos"));
			vholder.item_liga_vacante_tv_comprar.setText(Lang.get("comun", "comprar"));

			return v;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// All rows report as disabled, so the grid items themselves do not react to taps. Only
			// the buy image's own listener does.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		/**
		 * Rebuilds the list from vacantes. Only the null or empty case calls notifyDataSetChanged.
		 * The filled case relies on running before the adapter is set on the grid.
		 */
		public void add(){
			clear();
			if(vacantes == null || vacantes.length() == 0){
				notifyDataSetChanged();		
			}
			else{				
				final int tam = vacantes.length();
				for(int i=0; i<tam; i++){					
                	Holder element = new Holder();
                	// Each entry is read through the Data wrapper. The fields cantidad, coste and
                	// division are converted to ints for the Holder.
                	JSONObject jsonObject = Data.getInstance(vacantes).getJSONObject(i).toJSONObject();
                	
                	element.cantidad = Data.getInstance(jsonObject).getInt("cantidad").toInt();
                	element.coste = Data.getInstance(jsonObject).getInt("coste").toInt();
                	element.division = Data.getInstance(jsonObject).getInt("division").toInt();
                	
    				list.add(element);
				}
			}
		}
		
		/**
		 * Caches the child views of one inflated item so getView does not repeat findViewById when
		 * a view is recycled.
		 */
		private class ViewHolder{	
			TextView item_liga_vacante_tv_num;
			TextView item_liga_vacante_tv_num_escudos;
			ImageView item_liga_vacante_iv_comprar;
			ImageView item_liga_vacante_iv_shield;
			TextView item_liga_vacante_tv_division;
			TextView item_liga_vacante_tv_escudos;
			TextView item_liga_vacante_tv_comprar;
		}
	}	
	
//-------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onStop() {
		// Ends the timed event that onStart began under the same name built from the class name.
		FlurryAgent.endTimedEvent("Fragment: " + getClass().getName());
		// The league update runs only after a purchase whose callback found no error.
		if(refrescar)
			idr.updateLiga(receivedData);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: " + getClass().getName(), true);
	}
}
