/*
 * Shows the league standings for the user's division and group in a fragment. Once the activity
 * exists, onActivityCreated attaches a ClasifAdapter to the list, fills the column headers with
 * localized labels and fills the header with the user's position, division and group. It then has
 * the adapter rebuild its rows from the Ligas classification JSON. Each row is drawn from a
 * Holder, and the user's own row gets its own layout and a downloaded background. Tapping a team
 * name opens FichaEquipo through miInterfaz, and onStart and onStop open and close a timed
 * analytics event named after the class.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LigaClasificacion extends CommonFragment{
	/**
	 * Created along with the fragment, so it exists before any view does; add() refills it each
	 * time the activity is created.
	 */
	private ClasifAdapter clasifadapter = new ClasifAdapter();
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		//Inflamos la vista del layout
		View view = inflater.inflate(R.layout.liga_clasificacion, container, false);
		return view;
	}
	
	@Override
	//Cuando la activity está creada
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		//Añadimos el adaptador a la lista
		ListView lv = (ListView) getView().findViewById(R.id.liga_clasificacion_lv);
		// The adapter is attached before loadClasificacion runs, so its notifyDataSetChanged
		// reaches this ListView.
		lv.setAdapter(clasifadapter);
		
		//Cargamos los textos
		loadTextos();
		
		loadCabeceraLiga();
		
		//LoadClasificación
		loadClasificacion();
		
	}
	
		//Cargamos textos
		private void loadTextos(){
			((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "liga"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_pos)).setText(Lang.get("clasificacion", "pos"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_equipo)).setText(Lang.get("comun", "equipo"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_pts)).setText(Lang.get("clasificacion", "ptos"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_pj)).setText(Lang.get("clasificacion", "pj"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_pg)).setText(Lang.get("clasificacion", "pg"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_pe)).setText(Lang.get("clasificacion", "pe"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_pp)).setText(Lang.get("clasificacion", "pp"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_gf)).setText(Lang.get("clasificacion", "gf"));
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_gc)).setText(Lang.get("clasificacion", "gc"));
		}
		
		/**
		 * add() clears the list before refilling it, so calling this again replaces the rows
		 * instead of duplicating them.
		 */
		private void loadClasificacion(){
			//Obtenemos la clasificación
			clasifadapter.add();
			
			//Dibujamos
			clasifadapter.notifyDataSetChanged();
		}
		
		//Cargamos la información en la cabecera
		private void loadCabeceraLiga(){
			// The header background depends only on whether a premium league is selected; the
			// position and group texts come from the same Ligas singleton as the table.
			getView().findViewById(R.id.liga_clasificacion_ll).setBackgroundResource(Ligas.getInstance().isPremiumSelected() ? R.drawable.infoposition_back_special : R.drawable.infoposition_back);
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_posicion)).setText(Lang.get("comun", "posicion")+": "+ Ligas.getInstance().getUserPosition());
			((TextView) getView().findViewById(R.id.liga_clasificacion_tv_division_y_grupo)).setText(Ligas.getInstance().getUserDivision()+" "+Lang.get("liga", "division")+" - "+Lang.get("liga", "grupo")+" "+ Ligas.getInstance().getUserGroup());
		}
	
		
	//Adaptador de clasificación
	private class ClasifAdapter extends BaseAdapter{
		/**
		 * Rows keep the order of the classification array, and getView shows the index as the
		 * rank, so the array must arrive already sorted.
		 */
		private List<Holder> list = new ArrayList<Holder>();
		
		//Limpia el array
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
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		//Dos tipos de celda: la nuestra y la del resto, para no reciclar una en la otra
		@Override
		public int getViewTypeCount() {
			// Type 0 is a normal team and type 1 is the user's team, matching getItemViewType
			// below.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The ListView only passes a recycled cell of the same type, so a cell inflated with
			// the special layout is never reused for another team and the reverse.
			return Usuario.getInstance().getUserId() == list.get(position).id ? 1 : 0;
		}

		@Override
		public View getView(int position, View cell, ViewGroup parent) {
			Holder h = list.get(position);
			
			View v = cell;
			ViewHolder vh;
			
			// The layout is only chosen when inflating; a recycled cell keeps the layout its type
			// had, which is why getItemViewType must agree with this check.
			if(v == null){
				LayoutInflater vi = LayoutInflater.from(getActivity());
				
				//Si somos nosotros, añadimos el layout especial
				if(Usuario.getInstance().getUserId() == h.id)
					v = vi.inflate(R.layout.item_liga_clasificacion_fila_mycell, parent, false);
				else
					v = vi.inflate(R.layout.item_liga_clasificacion_fila, parent, false);

				vh = new ViewHolder();
				vh.item_liga_clasificacion_fila_iv = (ImageView) v.findViewById(R.id.item_liga_clasificacion_fila_iv);
				vh.item_liga_clasificacion_fila_tv_posicion = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_posicion);
				vh.item_liga_clasificacion_fila_tv_nombre = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_nombre);
				vh.item_liga_clasificacion_fila_tv_ptos = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_ptos);
				vh.item_liga_clasificacion_fila_tv_pj = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_pj);
				vh.item_liga_clasificacion_fila_tv_pg = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_pg);
				vh.item_liga_clasificacion_fila_tv_pe = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_pe);
				vh.item_liga_clasificacion_fila_tv_pp = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_pp);
				vh.item_liga_clasificacion_fila_tv_gf = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_gf);
				vh.item_liga_clasificacion_fila_tv_gc = (TextView) v.findViewById(R.id.item_liga_clasificacion_fila_tv_gc);
				// Looked up for both layouts, but only used in the user's-row branch below.
				vh.item_liga_clasificacion_fila_mycell_iv_background = (ImageView) v.findViewById(R.id.item_liga_clasificacion_fila_mycell_iv_background);
				
				// Storing the holder in the tag lets recycled cells skip the findViewById lookups.
				v.setTag(vh);
			}else{
				vh = (ViewHolder) v.getTag();
			}
			
			//Mi celda
			if(Usuario.getInstance().getUserId() == h.id){
				// The background URL is built from the configured team id and fades in once
				// loaded.
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.yourcell_classification_"+Config.id_equipo+".jpg"), 
					vh.item_liga_clasificacion_fila_mycell_iv_background, 
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
			}
			
			// Rank is index plus one, so index 4 shows 5; the same rank picks the icon below: 1
			// orange, 2 to 4 gold, 5 to 6 green, 7 to 8 gray, 9 and above red.
			vh.item_liga_clasificacion_fila_tv_posicion.setText( (position+1)+"" );
			vh.item_liga_clasificacion_fila_tv_nombre.setText(h.nombre+"");
			vh.item_liga_clasificacion_fila_tv_ptos.setText(h.ptos+"");
			vh.item_liga_clasificacion_fila_tv_pj.setText(h.pj+"");
			vh.item_liga_clasificacion_fila_tv_pg.setText(h.pg+"");
			vh.item_liga_clasificacion_fila_tv_pe.setText(h.pe+"");
			vh.item_liga_clasificacion_fila_tv_pp.setText(h.pp+"");
			vh.item_liga_clasificacion_fila_tv_gf.setText(h.gf+"");
			vh.item_liga_clasificacion_fila_tv_gc.setText(h.gc+"");
			
			//Icono dependiendo de la posición
			if( (position+1) == 1 )
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.orange_classification);
			else if( (position+1) >= 2 && (position+1) <= 4 )
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.gold_classification);
			else if( (position+1) >= 5 && (position+1) <= 6 )
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.green_classification);
			else if( (position+1) >= 7 && (position+1) <= 8 )
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.gray_classification);
			else if( (position+1) >= 9 )
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.red_classification);
			
			//Al clicar al nombre del equipo
			vh.item_liga_clasificacion_fila_tv_nombre.setOnClickListener(new View.OnClickListener() {
				// A new listener is set on every bind, so a recycled cell always opens the team of
				// the row it currently shows.
				@Override
				public void onClick(View v) {
					FichaEquipo fe = new FichaEquipo();
					//Metemos datos
					Bundle b = new Bundle();
					// "rival" is false only when the tapped team is the logged-in user's, so
					// FichaEquipo can tell the user's own sheet from an opponent's.
					b.putBoolean("rival", Usuario.getInstance().getUserId() != h.id);
					b.putInt("id_equipo", h.id_equipo);
					b.putInt("id", h.id);
					
					fe.setArguments(b);
					
					//cambiamos
					miInterfaz.cambiarDeFragment(fe);
				}
			});
			
			// The returned view is either freshly inflated or the recycled cell, updated in place.
			return v;
		}
		
		//Recupera la clasificación y la mete en el array
		public void add(){
			//Limpiamos
			clear();
			
			//Obtenemos clasificación
			JSONArray j_array = Ligas.getInstance().getClasification();
			
			Holder h;
			// An empty classification array leaves the list empty and the table shows no rows.
			for (int i=0; i<j_array.length(); i++){
				// Each entry is read through the Data wrapper, and every field below is read the
				// same way by key.
				JSONObject j = Data.getInstance(j_array).getJSONObject(i).toJSONObject();
				h = new Holder();
				// This id is what getItemViewType and getView compare with the logged-in user's id
				// to find the user's row.
				h.id = Data.getInstance(j).getInt("id").toInt();
				h.gc = Data.getInstance(j).getInt("gc").toInt();
				h.gf = Data.getInstance(j).getInt("gf").toInt();
				h.id_equipo = Data.getInstance(j).getInt("id_equipo").toInt();
				h.nombre = Data.getInstance(j).getString("nombre").toString();
				h.pe = Data.getInstance(j).getInt("pe").toInt();
				h.pg = Data.getInstance(j).getInt("pg").toInt();
				h.pj = Data.getInstance(j).getInt("pj").toInt();
				h.pp = Data.getInstance(j).getInt("pp").toInt();
				h.ptos = Data.getInstance(j).getInt("ptos").toInt();
				
				// Appending keeps the array order, which is the rank order shown.
				list.add(h);
			}
			
		}
		
		//Guarda la información de las celdas
		private class ViewHolder{
			/**
			 * Caches the row's views so binding only sets values.
			 */
			ImageView item_liga_clasificacion_fila_iv, item_liga_clasificacion_fila_mycell_iv_background;
			TextView item_liga_clasificacion_fila_tv_posicion, item_liga_clasificacion_fila_tv_nombre, item_liga_clasificacion_fila_tv_ptos;
			TextView item_liga_clasificacion_fila_tv_pj, item_liga_clasificacion_fila_tv_pg, item_liga_clasificacion_fila_tv_pe, item_liga_clasificacion_fila_tv_pp, item_liga_clasificacion_fila_tv_gf, item_liga_clasificacion_fila_tv_gc;
		}
		
		//Guarda la información de la clasificación
		private class Holder{
			/**
			 * Per-team figures copied from one JSON entry: points, games played, won, drawn and
			 * lost, and goals for and against.
			 */
			private int id, gc, gf, id_equipo, pe, pg, pj, pp, ptos;
			private String nombre;
		}
		
	}//Adaptador de clasificación
	
	/*****************FLURRY*****************/
	/* Métodos propios para controlar Flurry **/
	/**
	 * onStart Flurry
	 * */
	@Override
	public void onStart(){
		super.onStart();
		// The page view is counted first, then a timed event opens under the class name.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+this.getClass().getName(), true);
	}

	/**
	 * onStop Flurry
	 * */
	@Override
	public void onStop(){
		// Uses the same name string as onStart so the timed event is closed, and this is done
		// before the superclass stops the fragment.
		FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
		super.onStop();
	}
	/**********************************************/
	
	
}
