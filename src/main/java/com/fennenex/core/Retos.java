/*
 * Shows a list of rival teams to challenge and lets the user filter the rivals by team. When the
 * activity is created, the fragment sets the selected team, fills the header texts and images,
 * wires the listeners and builds the picker and list adapters. It then requests the rival list
 * from retos.php; the request's Runnable refreshes the unread-history badge and refills
 * RetosAdapter from receivedData. Picking a team in the grid layer changes id_selected_team, swaps
 * the second shield and repeats the request. The outer list field holds the picker entries for
 * TeamAdapter and the grid listener, while RetosAdapter keeps its own list of rivals.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Equipo;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Retos extends CommonFragment {
	private ListView lv;
	/**
	 * Team choices for the picker grid; filled by TeamAdapter.addData and indexed by grid position
	 * in oclSelectedTeam, so both must see the same order. RetosAdapter's own field with the same
	 * name shadows this one inside that class.
	 */
	private List<Equipo> list = new ArrayList<Equipo>();
	
	private RetosAdapter adapter = null;
	private TeamAdapter teamAdapter = null;
	/**
	 * Team id sent as equipo_elegido in each rival request and used for the second shield; 0 is
	 * also the id of the "all" picker entry.
	 */
	private int id_selected_team;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.retos, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// mi id
		this.id_selected_team = (10000 == Config.lic) ? 0 : Config.id_equipo;
		
		loadTextos();
		loadResources();
		setListeners();
		
		getView().findViewById(R.id.cabecera_02_iv_historico_retos).setVisibility(View.VISIBLE);
		
		// teamAdapter
		teamAdapter = new TeamAdapter();
		// Builds the picker entries now so the grid has data the first time the change button
		// opens it.
		teamAdapter.addData();
		
		// lv
		lv = (ListView) getView().findViewById(R.id.retos_lv);
		
		// adapter
		adapter = new RetosAdapter();
		lv.setAdapter(adapter);
		
		// animación al listview
		Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_left);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        // Slides the list in from the left over 500 ms at constant speed.
        lv.setAnimation(animation);
        
        // lanzar conexión
        loadRivales();
	}
	
	private void loadTextos(){
		((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "retos"));
		((TextView) getView().findViewById(R.id.retos_tv_cambiar)).setText(Lang.get("comun", "cambiar"));
	}
	
	/**
	 * Sends op=lista_rivales with the current id_selected_team to retos.php; the Runnable packed
	 * into the Connect_Holder touches the badge and list only when isErrorManager() is false. Runs
	 * at start, on the reload icon and after each team choice, and each run replaces the rows
	 * rather than adding to them.
	 */
	private void loadRivales(){
		Runnable rDatos = new Runnable() {
			@Override
			public void run() {
				if(!isErrorManager()){
					// actualizar el icono de retos no leídos
					updateHistoricoBadgeIcon();
					
					// poblar la lista
					populateList();
				}
			}
		};
		
		ConnectToServerAsyncTask datosAT = new ConnectToServerAsyncTask();
		datosAT.execute(new Connect_Holder("retos.php", "op=lista_rivales&equipo_elegido=" + id_selected_team, 2, null, rDatos));
	}
	
	/**
	 * Reads datos.num_retos_no_leidos from receivedData; a count of 3 shows "3" with a fade-in,
	 * while 0 or any negative count hides the badge and sets it to "0". Nothing happens when the
	 * fragment's view is null, so a response handled after the view is destroyed is ignored.
	 */
	public void updateHistoricoBadgeIcon() {
		// arrancamos el proceso solo si la vista está creada
		if(null != getView()) {
			// obtenemos el numero de retos no leídos
			int num_hist = Data.getInstance(this.receivedData).getJSONObject("datos").getInt("num_retos_no_leidos").toInt();
			
			// obtenemos el objeto visual que mostrará el número de retos y lo modificamos
			TextView tv_hist = (TextView)getView().findViewById(R.id.cabecera_02_iv_historico_retos_badge_icon);
			
			if(null != tv_hist) {
				// si el número de retos es mayor que 0 lo mostramos
				if(num_hist > 0) {
					tv_hist.setText(""+num_hist);
					tv_hist.setVisibility(TextView.VISIBLE);
					tv_hist.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				// si no lo ocultamos
				else {
					tv_hist.setText("0");
					tv_hist.setVisibility(TextView.GONE);					
					tv_hist.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
				}
			}
		}
	}
	
	/**
	 * Puts the badge into the same hidden "0" state as the zero-count branch of
	 * updateHistoricoBadgeIcon, whatever the current count.
	 */
	public void hideUpdateHistoricoBadgeIcon() {
		// obtenemos el objeto visual que mostrará el número de retos y lo ocultamos
		TextView tv_hist = (TextView)getView().findViewById(R.id.cabecera_02_iv_historico_retos_badge_icon);
		
		if(null != tv_hist) {
			tv_hist.setText("0");
			tv_hist.setVisibility(TextView.GONE);					
			tv_hist.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
		}
	}
	
	
	/**
	 * Clearing before adding makes each response replace the rows; the scroll-to-top calls are
	 * skipped when lv is null, which onDestroyView sets.
	 */
	private void populateList(){
		if(null != adapter){
			adapter.clear();
			adapter.add(receivedData);
			adapter.notifyDataSetChanged();
			
			if(null != lv){
				lv.setSelection(0);
				lv.setSelectionAfterHeaderView(); // hack para que haga scrollTop
			}
		}
	}
	
	private void setListeners(){
		getView().findViewById(R.id.retos_tv_cambiar).setOnClickListener(oclMostrarSelectTeam);
		
		getView().findViewById(R.id.retos_iv_reload).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRivales();
			}
		});
		
		// ir a histórico
		getView().findViewById(R.id.cabecera_02_iv_historico_retos).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new RetosHistorico());
			}
		});
	}
	
	/**
	 * Loads three images from Config.cdn: a background keyed by the user's team, the user's shield
	 * and the shield of id_selected_team.
	 */
	private void loadResources(){
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.rivals_background_" + Config.id_equipo + ".jpg"), 
				(ImageView)getView().findViewById(R.id.retos_iv_background), 
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
				ImageOptions.getInstance().getImageBackgroundOptions());
		
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.shield_" + Config.id_equipo + ".png"), 
				(ImageView)getView().findViewById(R.id.retos_iv_shield_eq1), 
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
				ImageOptions.getInstance().getImageOptions());
		
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.shield_" + this.id_selected_team + ".png"), 
				(ImageView)getView().findViewById(R.id.retos_iv_shield_eq2), 
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
				ImageOptions.getInstance().getImageOptions());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		// The timed event started here is closed in onStop under the same name built from the
		// class name, so both strings must stay in step.
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}

	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// Releases the list's drawables and drops the reference, so a later callback skips the lv
		// step in populateList.
		LiberarMemoria.unbindDrawablesSingle(lv);
		lv = null;
		idr.updateHome();
		super.onDestroyView();
	}
	
	// ----------------------------------------------- SELECT TEAM ----------------------------------------------- //
	private OnClickListener oclMostrarSelectTeam = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// inflamos
			View view = Layer.inflar(getActivity(), R.layout.inc_select_team, null, false);
			
			if(null != view){
				// Gives the layer the same id that the close button and oclSelectedTeam pass to
				// removeLayerById, so either one can find and remove it.
				view.setId(R.layout.inc_select_team);
				
				// texto
				((TextView)view.findViewById(R.id.inc_select_team_tv_cambiar_de_equipo)).setText(Lang.get("retos", "cambiar_equipo"));
				
				// cerrar
				view.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_select_team);
					}
				});
				
				// popular el gridview y activar listener
				((GridView)view.findViewById(R.id.inc_select_team_gv)).setAdapter(teamAdapter);
				((GridView)view.findViewById(R.id.inc_select_team_gv)).setOnItemClickListener(oclSelectedTeam);
				
				// mostrar la capa
				miInterfaz.setLayer(view);
			}
		}
	};
	// ----------------------------------------------- SELECT TEAM ----------------------------------------------- //
	
	
	// ----------------------------------------------- LISTENER ----------------------------------------------- //
	private OnItemClickListener oclSelectedTeam = new OnItemClickListener() {
		// Position indexes the outer list built by TeamAdapter.addData, so position 0 selects the
		// "all" entry with id 0. The new id is stored before loadRivales so the request uses it,
		// the shield is refreshed from it, and the picker layer is removed last.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
			// obtener id del equipo seleccionado
			id_selected_team = list.get(position).id;
			
			// actualizar escudo del equipo seleccionado
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.shield_" + id_selected_team + ".png"), 
					(ImageView)getView().findViewById(R.id.retos_iv_shield_eq2), 
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
					ImageOptions.getInstance().getImageOptions());
			
			// recargar los rivales con el nuevo equipo
			loadRivales();
			
			// eliminar la capa
			miInterfaz.removeLayerById(R.layout.inc_select_team);
		}
	};

	// ----------------------------------------------- LISTENER ----------------------------------------------- //
	
	
	// ----------------------------------------------- LISTVIEW ----------------------------------------------- //
	private class RetosAdapter extends BaseAdapter{
		/**
		 * Rivals from the latest response, in the order the server sent them; populateList clears
		 * it before each add.
		 */
		private List<Holder> list = new ArrayList<Holder>();

		private class ViewHolder{
			ImageView iv_escudo;
			ImageView iv_fondo;
			ImageView iv_reto;
			
			TextView tv_coste_reto;
			TextView tv_nombre_usuario;
			TextView tv_presupuesto;
			TextView tv_level;
			TextView tv_ataque;
			TextView tv_defensa;
		}
		
		/**
		 * One parsed rival. The id decides which of attack or defence is hidden and is passed on
		 * when challenging or opening details; id_equipo picks the shield.
		 */
		private class Holder{
			int		id;
			int		id_equipo;
			String	nombre;
			int		ataque;
			int		defensa;
			int		nivel;
			int		presupuesto;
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
		public long getItemId(int position) {
			return 0; 
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Holder holder = list.get(position);
			ViewHolder vh;
			
			if(view==null){
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.item_reto, parent, false);
				vh = new ViewHolder();
				vh.iv_escudo = (ImageView) view.findViewById(R.id.item_reto_iv_shield);
				vh.tv_coste_reto = (TextView) view.findViewById(R.id.item_reto_tv_coste_reto);
				vh.tv_nombre_usuario = (TextView) view.findViewById(R.id.item_reto_tv_nombre_usuario);
				vh.iv_fondo = (ImageView) view.findViewById(R.id.item_reto_iv_fondo);
				vh.tv_presupuesto = (TextView) view.findViewById(R.id.item_reto_tv_presupuesto);
				vh.tv_level = (TextView) view.findViewById(R.id.item_reto_tv_level);
				vh.tv_ataque = (TextView) view.findViewById(R.id.item_reto_tv_ataque);
				vh.tv_defensa = (TextView) view.findViewById(R.id.item_reto_tv_defensa);
				vh.iv_reto = (ImageView) view.findViewById(R.id.item_reto_iv_reto);
				view.setTag(vh);
			}else{
				vh = (ViewHolder) view.getTag();
			}
			
			// textview
			vh.tv_coste_reto.setText("" + Config.config_reto_coste_energia);
			vh.tv_nombre_usuario.setText(holder.nombre);
			vh.tv_presupuesto.setText(Functions.formatearNumero(holder.presupuesto));
			vh.tv_level.setText("LVL. " + holder.nivel);
			// Exactly one stat is masked per row: an even id such as 4 hides attack and shows
			// defence, while an odd id such as 7 shows attack and hides defence.
			vh.tv_ataque.setText((holder.id % 2 == 0) ? "???" : Functions.formatearNumero(holder.ataque));
			vh.tv_defensa.setText((holder.id % 2 != 0) ? "???" :Functions.formatearNumero(holder.defensa));
			
			// imageview
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.shield_" + holder.id_equipo + ".png"), 
					vh.iv_escudo, 
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.android.personalizada.back_user_" + Config.id_equipo + ".png"),
					vh.iv_fondo);
			
			// lanzar reto
			vh.iv_reto.setOnClickListener(new OnClickListener() {
				// Listeners are set again on every bind, so a recycled row always acts on the
				// rival it now shows, which is captured through the final holder.
				@Override
				public void onClick(View v) {
					procesarPartido(holder.id, holder.id_equipo);
				}
			});
			
			// ir a detalles
			vh.iv_fondo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the team detail fragment flagged as a rival, passing both the rival id
					// and its team id.
					FichaEquipo fe = new FichaEquipo();
					Bundle args = new Bundle();
					args.putBoolean("rival", true);
					args.putInt("id_equipo", holder.id_equipo);
					args.putInt("id", holder.id);
					fe.setArguments(args);
					miInterfaz.cambiarDeFragment(fe);
				}
			});
			
			return view;
		}
		
		/**
		 * Parses datos.rivales from the response into Holder objects and appends them, so callers
		 * clear the list first. Each element is read through Data for id_equipo, nombre, ataque,
		 * defensa, id, nivel and presupuesto.
		 */
		public void add(JSONObject data){
			JSONArray rivales = Data.getInstance(data).getJSONObject("datos").getJSONArray("rivales").toJSONArray();
			Holder holder;
			for(int i=0; i<rivales.length(); i++){
				holder = new Holder();
				JSONObject tmp = Data.getInstance(rivales).getJSONObject(i).toJSONObject();
				holder.id_equipo = Data.getInstance(tmp).getInt("id_equipo").toInt();
				holder.nombre = Data.getInstance(tmp).getString("nombre").toString();
				holder.ataque = Data.getInstance(tmp).getInt("ataque").toInt();
				holder.defensa = Data.getInstance(tmp).getInt("defensa").toInt();
				holder.id = Data.getInstance(tmp).getInt("id").toInt();
				holder.nivel = Data.getInstance(tmp).getInt("nivel").toInt();
				holder.presupuesto = Data.getInstance(tmp).getInt("presupuesto").toInt();
				list.add(holder);
			}
		}
	}
	
	// ----------------------------------------------- LISTVIEW ----------------------------------------------- //
	
	// ----------------------------------------------- GRIDVIEW ----------------------------------------------- //
	private class TeamAdapter extends BaseAdapter{
		private class ViewHolder{
			ImageView iv_escudo;
			TextView tv_nombre_equipo;
		}
		
		@Override
		public int getCount() {
			// Counts the outer list, so the grid shows whatever addData last put there.
			return list.size();
		}

		@Override
		public Equipo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Equipo eq = list.get(position);
			ViewHolder vh;
			
			if(view == null){
				// inflar layout
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.item_retos_select_team, parent, false);
				
				vh = new ViewHolder();
				vh.iv_escudo = (ImageView) view.findViewById(R.id.item_retos_select_team_iv_escudo);
				vh.tv_nombre_equipo = (TextView) view.findViewById(R.id.item_retos_select_team_tv_nombre);

				view.setTag(vh);
			}else{
				vh = (ViewHolder) view.getTag();
			}
			
			// textview
			vh.tv_nombre_equipo.setText(eq.nombre);
			
			// img
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.shield_" + eq.id + ".png"), 
					vh.iv_escudo, 
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			return view;
		}
		
		/**
		 * Rebuilds the picker with an "all" entry of id 0 first. After it come the teams from
		 * Config.lIdEquiposActivos that are found in Config.equipos and are both active and
		 * corporate, in that list's order. For ids [3, 5] where team 5 is inactive, the result is
		 * [all, 3].
		 */
		public void addData(){
			list.clear();
			Equipo eqTodos;
			
			// opción de todos
			eqTodos = new Equipo();
			eqTodos.activo = true;
			eqTodos.corporativo = true;
			eqTodos.id = 0;
			eqTodos.nombre = Lang.get("comun", "todos");
			list.add(eqTodos);
			
			// por cada equipo activo
			for(int i=0; i<Config.lIdEquiposActivos.size(); i++){
				int id = Config.lIdEquiposActivos.get(i);
				Equipo eq = Config.equipos.get(id);
				
				if(null != eq && eq.activo && eq.corporativo){
					list.add(eq);
				}
			}
		}
	}
	// ----------------------------------------------- GRIDVIEW ----------------------------------------------- //
}
