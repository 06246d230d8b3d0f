/*
 * Shows the rivals of one sprint, passed in as a JSON string in the fragment arguments, and lets
 * the user play each rival that is still unplayed. onActivityCreated parses the arguments into
 * RivalAdapter rows and binds the list. A row's play button sends a "jugar_partido" request. On
 * success it opens the result fragment and, one second later, writes the returned status into that
 * rival's row. shouldFinish reads the "resumen_sprint" object from receivedData and, if it is
 * non-empty, shows a summary layer whose buttons both close it and finish the fragment.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SprintsJugar extends CommonFragment {
	/**
	 * Stays -1 if getArguments() itself fails, and is sent as id_sprint in every play request.
	 */
	private int id_sprint = -1;
	private int partidos_totales;
	private JSONArray jRivales;
	private RivalAdapter rivalAdapter;
	private String nombre;
	
	/**
	 * Codes found in each rival's "estado" and in the server's "resultado_status"; only SIN_JUGAR
	 * enables the play button, and every other value counts as played.
	 */
	private static final int SIN_JUGAR = 0;
	private static final int GANADO = 1;
	private static final int PERDIDO = 2;
	private static final int EMPATADO = 3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sprints_jugar, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any failure falls back to an empty list, a total of 0 and an empty name. id_sprint keeps
		// whatever was read before the failure, for example the real id when only the "data" JSON
		// is malformed.
		try{
			id_sprint = getArguments().getInt("id_sprint");
			partidos_totales = getArguments().getInt("partidos_totales");
			jRivales = new JSONArray(getArguments().getString("data"));
			nombre = getArguments().getString("nombre");
		}catch(Exception e){
			jRivales = new JSONArray();
			partidos_totales = 0;
			nombre = "";
		}
		
		loadTextos();
		
		rivalAdapter = new RivalAdapter();
		// Filled before setAdapter so the list has its rows on first layout.
		rivalAdapter.add(jRivales);
		
		((ListView) getView().findViewById(R.id.sprints_jugar_lv)).setAdapter(rivalAdapter);
		// Needed once at start because the played counter is only written by updateList.
		updateList();
	}

	private void loadTextos() {
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "sprints"));
		((TextView)getView().findViewById(R.id.sprints_jugar_tv_oponentes)).setText(Lang.get("sprints", "oponentes"));
	}

	/**
	 * Redraws every row and rewrites the counter as "<jugados text> played/total". For example,
	 * estados 0, 1 and 3 with partidos_totales 5 give "2/5".
	 */
	private void updateList() {
		rivalAdapter.notifyDataSetChanged();
		
		((TextView)getView().findViewById(R.id.sprints_jugar_tv_played)).setText(Lang.get("sprints", "jugados")+" "+
			rivalAdapter.getPartidosJugados()+"/"+partidos_totales);
	}
	
	public void shouldFinish() {
		JSONObject jResumen = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("sprint").getJSONObject("resumen_sprint").toJSONObject();

		
		
		// An empty summary shows nothing and leaves the fragment open.
		if (jResumen.length()!=0){
			
			final View v =Layer.inflar(getActivity(), R.layout.inc_sprints_jugar_resumen, miInterfaz.getParentViewContainer(), false);
			
			// When Layer.inflar gives no view, no layer is shown and back stays enabled.
			if(v==null)
				return;
			

			// The layout id doubles as the view id so removeLayerById can find this layer when
			// either button closes it.
			v.setId(R.layout.inc_sprints_jugar_resumen);
			
			final TextView inc_sprints_jugar_resumen_tv_aceptar = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_aceptar);
	        ImageView  inc_sprints_jugar_resumen_iv_aceptar = (ImageView) v.findViewById(R.id.inc_sprints_jugar_resumen_iv_aceptar);
	        ImageView  iv_close = (ImageView)v.findViewById(R.id.iv_close);
			
			
	        TextView  inc_sprints_jugar_resumen_tv_tus_puntos = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_tus_puntos);
			TextView  inc_sprints_jugar_resumen_tv_tus_puntos_value = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_tus_puntos_value);
			TextView  inc_srpints_jugar_resumen_nivel_actual = (TextView) v.findViewById(R.id.inc_srpints_jugar_resumen_nivel_actual);
			TextView  inc_srpints_jugar_resumen_nivel_actual_value = (TextView) v.findViewById(R.id.inc_srpints_jugar_resumen_nivel_actual_value);
			
			TextView  inc_sprints_jugar_resumen_tv_recompensas = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_recompensas);
			RelativeLayout  inc_sprints_jugar_resumen_rl_victorias = (RelativeLayout) v.findViewById(R.id.inc_sprints_jugar_resumen_rl_victorias);
			RelativeLayout  inc_sprints_jugar_resumen_rl_victorias_seguidas = (RelativeLayout) v.findViewById(R.id.inc_sprints_jugar_resumen_rl_victorias_seguidas);
			RelativeLayout  inc_sprints_jugar_resumen_rl_victorias_totales = (RelativeLayout) v.findViewById(R.id.inc_sprints_jugar_resumen_rl_victorias_totales);
			
			
			TextView  inc_sprints_jugar_resumen_tv_victorias = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_victorias);
			TextView  inc_sprints_jugar_resumen_tv_victorias_puntos = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_victorias_puntos);
			
			TextView  inc_sprints_jugar_resumen_tv_victorias_seguidas = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_victorias_seguidas);
			TextView  inc_sprints_jugar_resumen_tv_victorias_seguidas_puntos = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_victorias_seguidas_puntos);
			
			
			TextView  inc_sprints_jugar_resumen_tv_victorias_totales = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_victorias_totales);
			TextView  inc_sprints_jugar_resumen_tv_victorias_totales_puntos = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_victorias_totales_puntos);
			
			TextView  inc_sprints_jugar_resumen_tv_suma_puntos = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_suma_puntos);
			ImageView  inc_sprints_jugar_resumen_iv_categoria = (ImageView) v.findViewById(R.id.inc_sprints_jugar_resumen_iv_categoria);
			TextView  inc_sprints_jugar_resumen_tv_round = (TextView) v.findViewById(R.id.inc_sprints_jugar_resumen_tv_round);
			
			
			// Back stays disabled while the summary is up; both button handlers turn it on again
			// before finishing the fragment.
			miInterfaz.setBackEnabled(false);
			inc_sprints_jugar_resumen_tv_round.setText(nombre);
			inc_sprints_jugar_resumen_tv_aceptar.setText(Lang.get("comun", "btn_aceptar"));
			
			inc_sprints_jugar_resumen_iv_aceptar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_sprints_jugar_resumen);
					miInterfaz.setBackEnabled(true);
					miInterfaz.finishFragment();
				}
			});
			
			iv_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_sprints_jugar_resumen);
					miInterfaz.setBackEnabled(true);
					miInterfaz.finishFragment();
				}
			});
			
			inc_sprints_jugar_resumen_tv_tus_puntos.setText(Lang.get("sprints", "tus_puntos"));
			inc_sprints_jugar_resumen_tv_tus_puntos_value.setText(Functions.formatearNumero(Data.getInstance(jResumen).getInt("ptos_actual").toInt()));
			
			inc_srpints_jugar_resumen_nivel_actual.setText(Lang.get("sprints", "tu_posicion"));
			inc_srpints_jugar_resumen_nivel_actual_value.setText(Functions.formatearNumero(Data.getInstance(jResumen).getInt("posicion_ranking").toInt()));
			
			inc_sprints_jugar_resumen_tv_recompensas.setText(Lang.get("sprints", "recompensas"));
			
			// Each reward row is shown only when its points are greater than zero; rows with zero
			// or negative points are removed from layout with GONE.
			if (Data.getInstance(jResumen).getInt("ptos_victoria").toInt()>0){
				inc_sprints_jugar_resumen_rl_victorias.setVisibility(View.VISIBLE);
			}else{
				inc_sprints_jugar_resumen_rl_victorias.setVisibility(View.GONE);
			}
			
			if (Data.getInstance(jResumen).getInt("ptos_victorias_seguidas").toInt()>0){
				inc_sprints_jugar_resumen_rl_victorias_seguidas.setVisibility(View.VISIBLE);
			}else{
				inc_sprints_jugar_resumen_rl_victorias_seguidas.setVisibility(View.GONE);
			}
			
			if (Data.getInstance(jResumen).getInt("ptos_victorias_totales").toInt()>0){
				inc_sprints_jugar_resumen_rl_victorias_totales.setVisibility(View.VISIBLE);
			}else{
				inc_sprints_jugar_resumen_rl_victorias_totales.setVisibility(View.GONE);
			}

			inc_sprints_jugar_resumen_tv_victorias.setText(Data.getInstance(jResumen).getInt("num_victoria").toInt()+" "+Lang.get("sprints", "victorias"));
			inc_sprints_jugar_resumen_tv_victorias_puntos.setText(Data.getInstance(jResumen).getInt("ptos_victoria").toInt()+" "+Lang.get("sprints", "puntos"));
			
			inc_sprints_jugar_resumen_tv_victorias_seguidas.setText(Data.getInstance(jResumen).getInt("num_victoria_seguidas").toInt()+" "+Lang.get("sprints", "racha_ganados"));
			inc_sprints_jugar_resumen_tv_victorias_seguidas_puntos.setText(Data.getInstance(jResumen).getInt("ptos_victorias_seguidas").toInt()+" "+Lang.get("sprints", "puntos"));
			
			
			inc_sprints_jugar_resumen_tv_victorias_totales.setText(Data.getInstance(jResumen).getInt("num_victoria_totales").toInt()+" "+Lang.get("sprints", "total_ganados"));
			inc_sprints_jugar_resumen_tv_victorias_totales_puntos.setText(Data.getInstance(jResumen).getInt("ptos_victorias_totales").toInt()+" "+Lang.get("sprints", "puntos"));
			
			// For example, 10 + 0 + 5 gives "+15 <puntos text>". A total of 0 shows "0" with no
			// sign, and a negative total shows only its own minus sign.
			int suma_puntos=Data.getInstance(jResumen).getInt("ptos_victoria").toInt() + Data.getInstance(jResumen).getInt("ptos_victorias_seguidas").toInt() + Data.getInstance(jResumen).getInt("ptos_victorias_totales").toInt();
			
			inc_sprints_jugar_resumen_tv_suma_puntos.setText((suma_puntos>0 ? "+" : "")+suma_puntos+" "+Lang.get("sprints", "puntos"));
			
			
			//CATEGORIA

			SprintsRecompensas.Categoria cat = SprintsRecompensas.getCategoriaFromStr(Data.getInstance(jResumen).getString("categoria_ranking").toString());
			int img = SprintsRecompensas.getDrawableFromCategoria(false, cat);
			
			
			inc_sprints_jugar_resumen_iv_categoria.setImageResource(img);
			
			
			miInterfaz.setLayer(v);
			
			
		}
		
		
	}
	
	/**
	 * Holds one Holder per rival; the list is replaced by add and changed in place by
	 * updateSprint, which then refreshes the whole screen.
	 */
	private class RivalAdapter extends BaseAdapter{
		private List<Holder> list;
		
		RivalAdapter(){
			list = new ArrayList<Holder>();
		}
		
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
			// Every row reports id 0, so rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// The Holder is final so the click listener and the delayed update below can use its
			// id and server.
			final Holder h = list.get(position);
			ViewHolder vh;
			
			// Recycled rows reuse the ViewHolder stored in the tag, so every field and the button
			// state must be set again below for the new position.
			if(view == null){
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_sprints_jugar, parent, false);
				vh = new ViewHolder();
				
				vh.item_sprints_jugar_iv_escudo = ((ImageView)view.findViewById(R.id.item_sprints_jugar_iv_escudo));
				vh.item_sprints_jugar_tv_nombre_usuario = ((TextView)view.findViewById(R.id.item_sprints_jugar_tv_nombre_usuario));
				vh.item_sprints_jugar_tv_rank = ((TextView)view.findViewById(R.id.item_sprints_jugar_tv_rank));
				vh.item_sprints_jugar_tv_rank_value = ((TextView)view.findViewById(R.id.item_sprints_jugar_tv_rank_value));
				vh.item_sprints_jugar_tv_ataque = ((TextView)view.findViewById(R.id.item_sprints_jugar_tv_ataque));
				vh.item_sprints_jugar_tv_defensa = ((TextView)view.findViewById(R.id.item_sprints_jugar_tv_defensa));
				vh.item_sprints_jugar_iv_accion = ((ImageView)view.findViewById(R.id.item_sprints_jugar_iv_accion));
				
				view.setTag(vh);
			}
			else
				vh = (ViewHolder) view.getTag();
			
			//Carga de recursos
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+h.id_equipo+".png"), vh.item_sprints_jugar_iv_escudo, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			vh.item_sprints_jugar_tv_nombre_usuario.setText(h.nombre);
			vh.item_sprints_jugar_tv_rank.setText(Lang.get("sprints", "rank"));
			vh.item_sprints_jugar_tv_rank_value.setText(Functions.formatearNumero(h.posicion));
			vh.item_sprints_jugar_tv_ataque.setText(Functions.formatearNumero(h.ataque));
			vh.item_sprints_jugar_tv_defensa.setText(Functions.formatearNumero(h.defensa));
			// Reset to disabled on each bind so a recycled row from an unplayed rival does not
			// stay clickable; only SIN_JUGAR turns it back on. An unknown estado keeps the play
			// image but leaves it disabled.
			vh.item_sprints_jugar_iv_accion.setEnabled(false);
			
			int img  = R.drawable.button_play_sprint;
			switch(h.estado){
				case SIN_JUGAR:
					img = R.drawable.button_play_sprint;
					vh.item_sprints_jugar_iv_accion.setEnabled(true);
					break;
				case GANADO:
					img = R.drawable.button_win;
					break;
				case PERDIDO:
					img = R.drawable.button_lost;
					break;
				case EMPATADO:
					img = R.drawable.button_draw;
					break;
			}

			vh.item_sprints_jugar_iv_accion.setImageResource(img);
			// Replaced on every bind so the listener always refers to the rival now shown in this
			// row.
			vh.item_sprints_jugar_iv_accion.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Runnable rJugar = new Runnable() {
						@Override
						public void run() {
							// Runs after the request finishes; nothing changes on screen when the
							// error check reports a failure.
							if(!isErrorManager()){
								RetosResultado rr = new RetosResultado(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("sprint").getJSONObject("resultado").toJSONObject());
								miInterfaz.cambiarDeFragment(rr);
								// The status is applied one second after the fragment switch, via
								// a Handler on the current thread. It becomes the rival's estado,
								// so the row then shows the win, loss or draw image and the
								// counter goes up.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										updateSprint(h.id, Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("sprint").getInt("resultado_status").toInt());
									}
								}, 1000);
							}
						}
					};
					ConnectToServerAsyncTask jugarAT = new ConnectToServerAsyncTask();
					// The rival is identified by its own id and server, alongside the sprint id
					// read from the arguments.
					jugarAT.execute(new Connect_Holder("sprints.php", "op=jugar_partido"+
							"&id_sprint="+id_sprint+
							"&id_rival="+h.id+
							"&id_server="+h.server,
							2, null, rJugar));
				}
			});
			
			return view;
		}

		/**
		 * Sets the status on every row whose id matches, so duplicate ids are all updated, and
		 * then refreshes the counter through updateList.
		 */
		private void updateSprint(int id, int resultado_status) {
			for(Holder h:list){
				if(h.id == id)
					h.estado = resultado_status;
			}
			
			updateList();
		}

		/**
		 * Counts rows whose estado is anything other than SIN_JUGAR, so unknown codes are counted
		 * as played.
		 */
		public int getPartidosJugados() {
			int jugados = 0;
			for(Holder h:list)
				if(h.estado != SIN_JUGAR)
					jugados++;
			return jugados;
		}

		/**
		 * Clears first, so each call replaces the rows instead of appending to them.
		 */
		public void add(JSONArray jRivales){
			clear();
			// The length is read through Data on each pass; each element's fields are read with
			// getInt or getString and stored as plain values.
			for(int i=0; i<Data.getInstance(jRivales).toJSONArray().length(); i++){
				Holder h = new Holder();
				JSONObject tmp = Data.getInstance(jRivales).getJSONObject(i).toJSONObject();
				h.estado 				= 	Data.getInstance(tmp).getInt("estado").toInt();
				h.server 				= 	Data.getInstance(tmp).getInt("server").toInt();
				h.id_franquicia 		= 	Data.getInstance(tmp).getInt("id_franquicia").toInt();
				h.id_equipo 			= 	Data.getInstance(tmp).getInt("id_equipo").toInt();
				h.id_juego 				= 	Data.getInstance(tmp).getInt("id_juego").toInt();
				h.id 					= 	Data.getInstance(tmp).getInt("id").toInt();
				h.nombre 				= 	Data.getInstance(tmp).getString("nombre").toString();
				h.posicion 				= 	Data.getInstance(tmp).getInt("posicion").toInt();
				h.ataque 				= 	Data.getInstance(tmp).getInt("ataque").toInt();
				h.defensa 				= 	Data.getInstance(tmp).getInt("defensa").toInt();
				
				list.add(h);
			}
		}
		
		/**
		 * Caches the row's views, found once when the row is inflated, so rebinding a recycled row
		 * skips findViewById.
		 */
		private class ViewHolder{
			ImageView item_sprints_jugar_iv_escudo;
			TextView item_sprints_jugar_tv_nombre_usuario;
			TextView item_sprints_jugar_tv_rank;
			TextView item_sprints_jugar_tv_rank_value;
			TextView item_sprints_jugar_tv_ataque;
			TextView item_sprints_jugar_tv_defensa;
			ImageView item_sprints_jugar_iv_accion;
		}
		
		/**
		 * One parsed rival. id and server go into the play request, id_equipo builds the shield
		 * image name, and estado is the only field changed after parsing.
		 */
		private class Holder{
			int estado;
			int server;
			int id_franquicia;
			int id_equipo;
			int id_juego;
			int id;
			String nombre;
			int posicion;
			int ataque;
			int defensa;
		}
	}
	
}
