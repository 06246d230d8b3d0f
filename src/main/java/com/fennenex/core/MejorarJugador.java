/*
 * Shows the player-improvement screen, with up to three improvement slots. Each slot is either
 * empty, with a button that opens a player selector, or filled with a player, a live countdown and
 * the shield cost to finish at once. fillData loads the whole squad and the players being
 * improved, draws each slot with loadDatosHueco, and starts a one-second Timer whose ticks run
 * updateMejorando. updateMejorando lowers every countdown and, on the UI thread, refreshes the
 * slot texts or reloads everything once a countdown reaches zero. Picking a free player asks the
 * server for a preview and opens MejorarJugadorPreview. Dialogs are shown as layers whose view id
 * is their layout id, so they can be removed by that id.
 */
package com.fennenex.core;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Empleados;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Misiones;
import com.fennenex.data.Plantilla;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MejorarJugador extends CommonFragment {
	/**
	 * jugadores holds the whole squad and feeds the selector. mejorando holds the players being
	 * improved, in slot order, so mejorando.get(i) belongs to slot i and to tvs[i]. Both lists are
	 * replaced on every fillData.
	 */
	private List<Jugador> jugadores, mejorando;
	/**
	 * Drives the one-second countdown. fillData cancels the previous Timer before starting a new
	 * one, and onDestroyView cancels it, so one is kept alive at a time.
	 */
	private Timer timer;
	private SelectorAdapter selAdapter = new SelectorAdapter(); 
	/**
	 * Filter toggles in the same order as the drawables below. They persist across selector
	 * openings of this fragment, and SelectorAdapter.add checks indexes 0 to 3 against the
	 * player's position.
	 */
	private boolean filtros[] = {true, true, true, true, true};
	/**
	 * Image for each filter in its on state, indexed like filtros; filtros_off holds the off
	 * images.
	 */
	private int filtros_on[] = { R.drawable.filter_gk_on
								,R.drawable.filter_df_on
								,R.drawable.filter_md_on
								,R.drawable.filter_fw_on
								,R.drawable.filter_aligned_on};
	
	private int filtros_off[] = { R.drawable.filter_gk_off
								,R.drawable.filter_df_off
								,R.drawable.filter_md_off
								,R.drawable.filter_fw_off
								,R.drawable.filter_aligned_off};
	
	/**
	 * Countdown TextViews of slots 1 to 3; tvsShields holds their finish-cost TextViews. Both are
	 * filled in onActivityCreated, written by updateMejorando on each tick and nulled in
	 * onDestroyView.
	 */
	private final TextView tvs[] = new TextView[3];
	private final TextView tvsShields[] = new TextView[3];
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mejorar_jugador, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TextView tv1 = (TextView) getView().findViewById(R.id.mejorar_jugador_h01_tv_cargado_countdown);
		TextView tv2 = (TextView) getView().findViewById(R.id.mejorar_jugador_h02_tv_cargado_countdown);
		TextView tv3 = (TextView) getView().findViewById(R.id.mejorar_jugador_h03_tv_cargado_countdown);
		tvs[0] = tv1;
		tvs[1] = tv2;
		tvs[2] = tv3;
		
		TextView tvshield1 = (TextView) getView().findViewById(R.id.mejorar_jugador_h01_tv_cargado_terminar_shields);
		TextView tvshield2 = (TextView) getView().findViewById(R.id.mejorar_jugador_h02_tv_cargado_terminar_shields);
		TextView tvshield3 = (TextView) getView().findViewById(R.id.mejorar_jugador_h03_tv_cargado_terminar_shields);
		tvsShields[0] = tvshield1;
		tvsShields[1] = tvshield2;
		tvsShields[2] = tvshield3;
		
		// Order matters: loadTextos writes a "0/N" placeholder that fillData, reached through
		// loadData, overwrites with the real count, and loadHuecos sets slot visibility before the
		// slots are filled.
		loadResources();
		loadTextos();
		loadHuecos();
		loadData();
	}
	
	private void loadHuecos(){
		// All three slots are hidden first so the switch below reveals only as many as the
		// assistant coach allows.
		getView().findViewById(R.id.mejorar_jugador_ll_hueco03).setVisibility(View.GONE);
		getView().findViewById(R.id.mejorar_jugador_ll_hueco02).setVisibility(View.GONE);
		getView().findViewById(R.id.mejorar_jugador_ll_hueco01).setVisibility(View.GONE);
		
		
		
		// Cases fall through: 3 shows slots 3, 2 and 1; 2 shows slots 2 and 1; 1 shows slot 1
		// only. Any other value leaves every slot hidden.
		switch(Empleados.getSegundoEntrenadorEmp().getHuecosMejora()){
		case 3: getView().findViewById(R.id.mejorar_jugador_ll_hueco03).setVisibility(View.VISIBLE);
		case 2: getView().findViewById(R.id.mejorar_jugador_ll_hueco02).setVisibility(View.VISIBLE);
		case 1: getView().findViewById(R.id.mejorar_jugador_ll_hueco01).setVisibility(View.VISIBLE);
		}
		
		// With all three slots showing, the first and third get a 30 dp top margin converted to
		// pixels, and the middle one keeps its layout margin.
		if(Empleados.getSegundoEntrenadorEmp().getHuecosMejora() == 3){
			LinearLayout ll01 = (LinearLayout) getView().findViewById(R.id.mejorar_jugador_ll_hueco01);
			LinearLayout.LayoutParams lp01 = (LinearLayout.LayoutParams) ll01.getLayoutParams();
			lp01.topMargin = (int)Functions.convertDpToPixel(30);
			ll01.setLayoutParams(lp01);
			
			LinearLayout ll03 = (LinearLayout) getView().findViewById(R.id.mejorar_jugador_ll_hueco03);
			LinearLayout.LayoutParams lp03 = (LinearLayout.LayoutParams) ll03.getLayoutParams();
			lp03.topMargin = (int)Functions.convertDpToPixel(30);
			ll03.setLayoutParams(lp03);
		}
		
		
		getView().findViewById(R.id.mejorar_jugador_iv_contratar_empleado).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new ContratarEmpleado());
			}
		});
		// The hire-employee panel shows only when the employee reports isMejorable.
		if(Empleados.getSegundoEntrenadorEmp().isMejorable()){
			getView().findViewById(R.id.mejorar_jugador_rl_contratar_empleado).setVisibility(View.VISIBLE);
		}else{
			getView().findViewById(R.id.mejorar_jugador_rl_contratar_empleado).setVisibility(View.GONE);
		}
	}

	public void loadData(){
		// Clears the views held by miInterfaz, refills the slots and restarts the countdown, then
		// lets Misiones show a pending mission. updateMejorando calls this again whenever a
		// countdown ends.
		miInterfaz.removeAllViews();
		fillData();
		Misiones.getInstance().launchRecogerLastMision(miInterfaz, iMisiones, getActivity());		
	}
	
	private void fillData(){
		// jugadores takes the full squad; mejorando takes only the squad entries selected by
		// Jugador.MEJORANDO.
		jugadores = Functions.getListFromJSON(Plantilla.getInstance().getJSONPlantilla());
		mejorando = Functions.getListFromJSON(Plantilla.getInstance().getJSONPlantilla(Jugador.MEJORANDO));
		
		// Cuando recargamos los datos, regeneramos todas las alarmas
		for(Jugador j: jugadores)
			j.setAlarma(miInterfaz.getScheduleClient());
		
		// The lists and the alarms are already refreshed at this point. Returning here skips the
		// drawing and leaves the timer as it was.
		if(getView() == null  || getView().findViewById(R.id.mejorar_jugador_tv_huecos_mejora) == null ) return;
		((TextView)getView().findViewById(R.id.mejorar_jugador_tv_huecos_mejora)).setText(mejorando.size() + "/" + Empleados.getSegundoEntrenadorEmp().getHuecosMejora());
		
		// Same fall-through as in loadHuecos: 3 slots fill indexes 2, 1 and 0, and 2 slots fill
		// indexes 1 and 0.
		switch(Empleados.getSegundoEntrenadorEmp().getHuecosMejora()){
		case 3: loadDatosHueco(2);
		case 2: loadDatosHueco(1);
		case 1: loadDatosHueco(0);
		}
		
		// Cancelling first keeps a single ticking task. Otherwise each reload would add another
		// task, and countdowns would drop by more than one second per second.
		if(timer != null)
			timer.cancel();
		
		timer = new Timer();
		// Delay 0 and period 1000 ms, so the first tick, with its one-second decrement, runs right
		// after loading.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateMejorando();
			}
		}, 0, 1000);
	}
	
	/**
	 * Runs on the Timer thread and is synchronized on the fragment, as terminaYa is. It lowers
	 * each countdown by one before posting the view update.
	 */
	private synchronized void updateMejorando(){
		for(Jugador j: mejorando)
			j.decCountdownMejora();
		
		// Once detached there is no activity to post to, so the tick only lowers the counters.
		if(getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After onDestroyView the view is gone, and an empty list has nothing to show.
				if(getView() == null || mejorando == null || mejorando.size() == 0) return;
				
				for(int i = 0; i<mejorando.size(); i++){
					// Si el countdown llego a cero, recargamos los datos
					if(mejorando.get(i).getCountdownMejora() <= 0){
						// loadData redraws the slots and restarts the timer, so checking stops at
						// the first finished player.
						loadData();
						return;
					}
					else{
						// En caso contrario, actualizamos el TV con el contador
						if(i>=tvs.length) return;
						if(tvs[i] != null)
							tvs[i].setText(Functions.getFormattedTextFromSecs(mejorando.get(i).getCountdownMejora()));
						if(tvsShields[i] != null)
							tvsShields[i].setText(Functions.formatearNumero(getShieldsToPay(mejorando.get(i).getCountdownMejora())));
					}
				}
			}
		});		
	}
	
	
	/**
	 * One shield per started ten minutes, rounded up. For example, 600 s gives 1, 601 s gives 2,
	 * 3599 s gives 6 and 0 s gives 0.
	 */
	private int getShieldsToPay(int secs){
		return ((int)Math.ceil(secs / 600f));
	}
	
	/**
	 * Asks the user to confirm finishing j's improvement for shields. The cost is read once, so
	 * the message and the analytics event use the figure from when the dialog opened, even though
	 * the timer keeps lowering the countdown.
	 */
	private synchronized void terminaYa(final Jugador j){
		final int coste = getShieldsToPay(j.getCountdownMejora());
		// Passed to the request as its completion runnable. If isErrorManager reports an error
		// nothing changes. Otherwise the player's alarm is cancelled, the slots are reloaded and
		// Usuario's forzarHome flag is set.
		final Runnable rTermina = new Runnable() {
			@Override
			public void run() {
				if(isErrorManager()) return;
				
				// Eliminamos la alarma
				j.cancelAlarm(miInterfaz.getScheduleClient(), 1);
				
				fillData();
				Usuario.getInstance().setForzarHome(true);
				
				if(Config.config_game_analytics_abierto){
					GameAnalytics.newDesignEvent("ShieldsGastados:MejorarJugador", coste);
				}
			}
		};
		
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_terminaya, null, false);
		if(v == null) return;
		// Using the layout id as the view id lets the no and yes handlers remove this exact layer
		// with removeLayerById.
		v.setId(R.layout.inc_alerta_entrenamiento_terminaya);
		
		((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_titulo)).setVisibility(View.GONE);
		((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_msg)).setText(Functions.replaceText(Lang.get("mejorar", "completar_mejora"), j.getNombre(), coste+""));
		((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_yes)).setText(Lang.get("comun", "si"));
		((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_no)).setText(Lang.get("comun", "no"));
		
		v.findViewById(R.id.iv_close).setVisibility(View.GONE);
			
		v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);
			}
		});

		v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectToServerAsyncTask terminaAT = new ConnectToServerAsyncTask();
				// The request names the player by j.getId(); getIdJugador is used only to build
				// the face image URL.
				terminaAT.execute(new Connect_Holder("mejorar_jugador.php", "op=termina&jugador="+j.getId(), 2, null, rTermina));						
				
				// The dialog is removed as soon as the request starts, without waiting for the
				// answer.
				miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);
			}
		});
		
		// The face image comes from the player's image id. The shirt image uses a "pt_" prefix for
		// goalkeepers, followed by the team id.
		ImageDownloader.setCaraCamiseta(
				Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
				Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion()==Jugador.PORTERO?"pt_":"")+Config.id_equipo+".png"),
				j,
				(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_cara),
				(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_camiseta),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		
		miInterfaz.setLayer(v);
	}
	
	private void loadResources(){
		// The background image is chosen per team through Config.id_equipo.
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.background_improve_"+Config.id_equipo+".jpg"),
				(ImageView)getView().findViewById(R.id.mejorar_jugador_background),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
				ImageOptions.getInstance().getImageBackgroundOptions());
	}
	
	private void loadTextos(){
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "mejorar_jugador"));
		
		((TextView)getView().findViewById(R.id.mejorar_jugador_tv_title)).setText(Lang.get("mejorar", "mejora_nivel"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_tv_huecos_mejora)).setText("0/"+Empleados.getSegundoEntrenadorEmp().getHuecosMejora());
		((TextView)getView().findViewById(R.id.mejorar_jugador_h01_tv_terminar)).setText(Lang.get("comun", "terminar"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_h02_tv_terminar)).setText(Lang.get("comun", "terminar"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_h03_tv_terminar)).setText(Lang.get("comun", "terminar"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_h01_tv_sincargar_selecciona)).setText(Lang.get("mejorar", "selecciona_jugador"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_h02_tv_sincargar_selecciona)).setText(Lang.get("mejorar", "selecciona_jugador"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_h03_tv_sincargar_selecciona)).setText(Lang.get("mejorar", "selecciona_jugador"));
	} 
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		// The timed event opened here is closed in onStop under the same name, built from the
		// class name.
		FlurryAgent.logEvent("Fragment: "+getClass().getName(),true);
	}

	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
	
	/**
	 * Builds the selector layer: a row of filter buttons over a grid backed by selAdapter.
	 */
	private void loadSelector(){
		View v = Layer.inflar(getActivity(), R.layout.inc_selector_general, null, false);
		if(v == null) return;
		v.setId(R.layout.inc_selector_general);
		
		v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_selector_general);
			}
		});
		
		((TextView)v.findViewById(R.id.inc_selector_general_tv_selecciona_jugador)).setText(Lang.get("mejorar", "selecciona_jugador2"));

		// Each child of the filter row gets the image for its filtros state and a toggle that
		// flips the state, swaps the image and refilters the grid. The last child is also hidden.
		for(int i = 0; i < ((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildCount(); i++){
			if((i+1) == ((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildCount())
				((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildAt(i).setVisibility(View.GONE);
			View hijo = ((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildAt(i);
			final int fi = i;
			((ImageView)hijo).setImageResource(filtros[fi]?filtros_on[fi]:filtros_off[fi]);
			hijo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					filtros[fi] = !filtros[fi];
					((ImageView)vv).setImageResource(filtros[fi]?filtros_on[fi]:filtros_off[fi]);
					selAdapter.add();
					selAdapter.notifyDataSetChanged();
				}
			});
		}
		
		// The list is cleared before the adapter is attached and then rebuilt with the current
		// filters, so a reopened selector keeps the filters of the last one.
		selAdapter.clear();
		((GridView)v.findViewById(R.id.inc_selector_general_gv)).setAdapter(selAdapter);
		selAdapter.add();
		selAdapter.notifyDataSetChanged();
		
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Alert shown when a player who is not free is tapped in the selector. It says why the player
	 * cannot be improved and offers a "ver" button.
	 */
	private void loadAlertaNoMejorar(final Jugador j){
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_quitar, null, false);
		if(v == null) return;
		v.setId(R.layout.inc_alerta_entrenamiento_quitar);

		ImageDownloader.setCaraCamiseta(
				Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
				Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion()==Jugador.PORTERO?"pt_":"")+Config.id_equipo+".png"),
				j,
				(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_cara),
				(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_camiseta),
				AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in));
		
		// Only convocado 4 (training) and 1 (aligned) have a target fragment. Any other non-zero
		// value makes "ver" change to no fragment.
		String msg = "";
		// msg stays empty for any convocado value other than these three.
		if(j.getConvocado() == Jugador.ENTRENANDO)
			msg = Lang.get("error", "msg_ko_mejorar_entrenando").replace("$$$", j.getNombre());
		else if(j.getConvocado() == Jugador.TITULAR)
			msg = Lang.get("error", "msg_ko_mejorar_alineados").replace("$$$", j.getNombre());
		else if(j.getConvocado() == Jugador.BANQUILLO)
			msg = Lang.get("error", "msg_ko_mejorar_banquillo").replace("$$$", j.getNombre());
		
		((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_msg)).setText(msg);
		((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando)).setText(Lang.get("comun", "ver"));
		((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar)).setText(Lang.get("comun", "btn_cancelar"));
		
		v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
			}
		});
		
		// Both layers close before any screen change, so they go away even when no fragment
		// follows.
		v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
				miInterfaz.removeLayerById(R.layout.inc_selector_general);
				
				Fragment frg = null;
				
				if(j.getConvocado() == Jugador.ENTRENANDO)
					frg = new Entrenamiento();
				else if(j.getConvocado() == Jugador.TITULAR)
					frg = new Alineacion();
				
				if(frg != null)
					miInterfaz.cambiarDeFragment(frg);
			}
		});
		
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Requests a simulated improvement of the player with this id and, when there is no error,
	 * opens MejorarJugadorPreview with the server's answer.
	 */
	private void loadPreviewStats(int idJugador){
		Runnable rPreview = new Runnable() {
			@Override
			public void run() {
				// The answer is captured before receivedData is put back to lastReceivedData. Both
				// branches restore it, and only the no-error branch changes screen.
				JSONObject rd = receivedData;
				
				if(isErrorManager())
					receivedData = lastReceivedData;
				else{
					receivedData = lastReceivedData;
					miInterfaz.cambiarDeFragment(new MejorarJugadorPreview(rd));
				}
			}
		};
		
		ConnectToServerAsyncTask previewAT = new ConnectToServerAsyncTask();
		previewAT.execute(new Connect_Holder("mejorar_jugador.php", "op=simula_mejora&jugador="+idJugador, 2, null, rPreview));	
	}
	
	@Override
	public void onDestroyView() {
		// Cancelamos cuenta atras
		if(timer != null){
			// Stopping the timer ends the ticks that would otherwise post updates to a view being
			// torn down.
			timer.cancel();
			timer = null;
		}
		
		// Dropping the TextViews keeps the fragment from holding the destroyed view, and
		// updateMejorando skips null entries.
		tvs[0] = null;
		tvs[1] = null;
		tvs[2] = null;
		
		tvsShields[0] = null;
		tvsShields[1] = null;
		tvsShields[2] = null;
		
		super.onDestroyView();
	}

	
	/**
	 * Grid adapter of the selector. Its list is the filtered, sorted copy built by add().
	 */
	private class SelectorAdapter extends BaseAdapter{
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
			return 0;
		}
		
		@Override	
		public View getView(int position, View view, ViewGroup parent) {
			final Jugador j = list.get(position);
			ViewHolder vh;
			// Rows are recycled through a ViewHolder kept in the view tag, so the animation and
			// listener set below must be set again for every row.
			if(view == null){
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_selector_general, parent, false);
				
				vh = new ViewHolder();
				vh.item_selector_general_carta = (LinearLayout)view.findViewById(R.id.carta_small_id_ll);
				vh.item_selector_general_iv_ef = (ImageView)view.findViewById(R.id.item_selector_general_iv_ef);
				vh.item_selector_general_ll = (LinearLayout)view.findViewById(R.id.item_selector_general_ll);
				
				view.setTag(vh);
			}else
				vh = (ViewHolder)view.getTag();
			
			((View)vh.item_selector_general_iv_ef.getParent()).setVisibility(View.GONE);
			
			
				
			Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, vh.item_selector_general_carta, j);
			
			// Busy players get the disabled animation and open loadAlertaNoMejorar. Free players
			// close the selector and request a preview.
			if(j.getConvocado() != Jugador.LIBRE){ // El jugador no esta libre para mejorar
				vh.item_selector_general_carta.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
				vh.item_selector_general_ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadAlertaNoMejorar(j);
					}
				});
			}else{
				vh.item_selector_general_carta.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
				vh.item_selector_general_ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_selector_general);
						loadPreviewStats(j.getId());
					}
				});
			}
			
			return view;
		}
		
		/**
		 * Rebuilds list from jugadores, keeping a player only when the filter for their position
		 * is on. A player with none of the four positions never appears. A null or empty squad
		 * leaves the list empty, and the result is sorted with CompararPorPosiciones.
		 */
		public void add(){
			list.clear();
			
			if(jugadores == null || jugadores.size() == 0) return;
			
			for(Jugador j: jugadores)
				if(
					(filtros[0] && j.getPosicion() == Jugador.PORTERO) ||
					(filtros[1] && j.getPosicion() == Jugador.DEFENSA) ||
					(filtros[2] && j.getPosicion() == Jugador.MEDIO) ||
					(filtros[3] && j.getPosicion() == Jugador.DELANTERO))
					list.add(j);
			
			Collections.sort(list, new Functions.CompararPorPosiciones());
		}
		
		private class ViewHolder{
			LinearLayout item_selector_general_carta;
			ImageView item_selector_general_iv_ef;
			LinearLayout item_selector_general_ll;
		}
	}
	
	/**
	 * Player card layer with two popups toggled by taps: the points breakdown and the match
	 * details.
	 */
	private void loadFichaJugador(final Jugador j){
		//Vars
		final View v = Layer.inflar(getActivity(), R.layout.inc_ficha_jugador, null, false);
		if(v == null) return;
		v.setId(R.layout.inc_ficha_jugador);
		
		//Listeners
		v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_ficha_jugador);
			}
		});

		//Textos
		((TextView)v.findViewById(R.id.inc_ficha_jugador_puntos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy_partido"));
		((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_ptos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy"));
		((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel)).setText(Lang.get("puntos", "ptos_nivel").replace("$$$", j.getNivel()+""));
		((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_entrenamiento)).setText(Lang.get("puntos", "ptos_ef"));
		((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_equipamientos)).setText(Lang.get("puntos", "ptos_vg"));
		((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_total)).setText(Lang.get("comun", "total"));
		
		
		//Datos
		Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, v.findViewById(R.id.carta_ll_carta), j, false);
		
		
		
		v.findViewById(R.id.inc_ficha_jugador_iv_puntos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vv) {
				// Each tap flips the popup. Its numbers are written only when it opens, taken from
				// the Jugador captured when the card was built.
				boolean visible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).getVisibility() == View.VISIBLE;
				if(visible)
					v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.GONE);
				else{
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_ataque)).setText(j.getPuntosAtaque()+"");
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_defensa)).setText(j.getPuntosDefensa()+"");
					
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_ataque)).setText(j.getNivelAtaque()+"");
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_defensa)).setText(j.getNivelDefensa()+"");
					
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_ataque)).setText(j.getEfAtaque()+"");
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_defensa)).setText(j.getEfDefensa()+"");
					
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_ataque)).setText(j.getEquipamientosAtaque()+"");
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_defensa)).setText(j.getEquipamientosDefensa()+"");
					
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_ataque)).setText(j.getAtaque()+"");
					((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_defensa)).setText(j.getDefensa()+"");
					
					v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.VISIBLE);
				}
			}
		});
		
		v.findViewById(R.id.inc_ficha_jugador_popup_more_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vv) {
				boolean visible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).getVisibility() == View.VISIBLE;
				if(visible)
					v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.GONE);
				else{
					LinearLayout ll = (LinearLayout) v.findViewById(R.id.inc_ficha_jugador_ll_more_info_container);
					ll.removeAllViews();
					// One row per entry of getInfoPartido, showing its points and the text for its
					// "tipo" key. "$$$" in that text is replaced by "parametro" unless parametro
					// is -1; for example, parametro 2 puts 2 where "$$$" was.
					if(j.getInfoPartido() != null && j.getInfoPartido().length() > 0)
						for(int i = 0; i < j.getInfoPartido().length(); i++){
							
							View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
							JSONObject jo = Data.getInstance(j.getInfoPartido()).getJSONObject(i).toJSONObject();
							
							item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.GONE);
							((TextView) item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos)).setText(Data.getInstance(jo).getString("puntos").toString());
							String txt = Lang.get("puntos", Data.getInstance(jo).getString("tipo").toString());
							if(Data.getInstance(jo).getInt("parametro", -1).toInt() != -1)
								txt = txt.replace("$$$", Data.getInstance(jo).getString("parametro").toString());
							
							((TextView) item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto)).setText(txt);
							
							ll.addView(item);
						}
					else{
						// With no match info, a single row shows the no_juega text with "$$$"
						// replaced by getEquipoReal.
						View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
						
						// Sin informacion del partido: solo se muestra el texto de que no juega
						item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos).setVisibility(View.GONE);
						item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto).setVisibility(View.GONE);
						item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.VISIBLE);
						((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos)).setText(Lang.get("puntos","no_juega").replace("$$$", j.getEquipoReal()));
						
						ll.addView(item);
					}
					
					v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.VISIBLE);
				}
			}
		});
		
		((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_fantasy_totales)).setText("" + (j.getPuntosAtaque() + j.getPuntosDefensa()) );
		((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_last_match)).setText(j.getResultadoUltimoPartido());
		
		
		
				
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Draws slot hueco (0, 1 or 2) from mejorando, and the slot is empty when mejorando has no
	 * entry at that index. For example, with two players improving and three slots, indexes 0 and
	 * 1 show players and index 2 shows the add button.
	 */
	private void loadDatosHueco(final int hueco){
		// Ids are picked by index, and any value other than 0 or 1 resolves to slot 3's views.
		final int mejorar_jugador_ll_hueco = hueco == 0? R.id.mejorar_jugador_ll_hueco01: 
												hueco == 1? R.id.mejorar_jugador_ll_hueco02: R.id.mejorar_jugador_ll_hueco03;
		final int mejorar_jugador_rl_sincargar = hueco == 0? R.id.mejorar_jugador_h01_rl_sincargar : 
													hueco == 1? R.id.mejorar_jugador_h02_rl_sincargar : R.id.mejorar_jugador_h03_rl_sincargar;
		final int mejorar_jugador_tv_cargado_carta = hueco == 0? R.id.mejorar_jugador_h01_tv_cargado_carta : 
														hueco == 1? R.id.mejorar_jugador_h02_tv_cargado_carta : R.id.mejorar_jugador_h03_tv_cargado_carta;
		final int mejorar_jugador_rl_cargado_countdown = hueco == 0? R.id.mejorar_jugador_h01_rl_cargado_countdown : 
															hueco == 1? R.id.mejorar_jugador_h02_rl_cargado_countdown : R.id.mejorar_jugador_h03_rl_cargado_countdown;
		final int mejorar_jugador_rl_cargado_terminar = hueco == 0? R.id.mejorar_jugador_h01_rl_cargado_terminar : 
															hueco == 1? R.id.mejorar_jugador_h02_rl_cargado_terminar : R.id.mejorar_jugador_h03_rl_cargado_terminar;
		final int mejorar_jugador_iv_sincargar_addplayer = hueco == 0? R.id.mejorar_jugador_h01_iv_sincargar_addplayer : 
															hueco == 1? R.id.mejorar_jugador_h02_iv_sincargar_addplayer : R.id.mejorar_jugador_h03_iv_sincargar_addplayer;
		final int mejorar_jugador_iv_cargado_terminar_button = hueco == 0? R.id.mejorar_jugador_h01_iv_cargado_terminar_button : 
																hueco == 1? R.id.mejorar_jugador_h02_iv_cargado_terminar_button : R.id.mejorar_jugador_h03_iv_cargado_terminar_button;
		final int mejorar_jugador_iv_cargado_anim = hueco == 0? R.id.mejorar_jugador_h01_iv_cargado_anim : 
													hueco == 1? R.id.mejorar_jugador_h02_iv_cargado_anim : R.id.mejorar_jugador_h03_iv_cargado_anim;
		
		
		if(mejorando.size() <= hueco){
			// Empty slot: it is forced visible, only the select-player part shows, and the add
			// button opens the selector.
			getView().findViewById(mejorar_jugador_ll_hueco).setVisibility(View.VISIBLE);
			
			getView().findViewById(mejorar_jugador_rl_sincargar).setVisibility(View.VISIBLE);
			getView().findViewById(mejorar_jugador_tv_cargado_carta).setVisibility(View.GONE);
			getView().findViewById(mejorar_jugador_rl_cargado_countdown).setVisibility(View.GONE);
			getView().findViewById(mejorar_jugador_rl_cargado_terminar).setVisibility(View.GONE);
			
			getView().findViewById(mejorar_jugador_iv_sincargar_addplayer).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadSelector();
				}
			});
			
		}
		else{
			// Filled slot: the player card, countdown and finish button show in place of the
			// select-player part.
			getView().findViewById(mejorar_jugador_rl_sincargar).setVisibility(View.GONE);
			getView().findViewById(mejorar_jugador_tv_cargado_carta).setVisibility(View.VISIBLE);
			Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, getView().findViewById(mejorar_jugador_tv_cargado_carta), mejorando.get(hueco));
			
			getView().findViewById(mejorar_jugador_rl_cargado_countdown).setVisibility(View.VISIBLE);
			getView().findViewById(mejorar_jugador_rl_cargado_terminar).setVisibility(View.VISIBLE);
			
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.button_finishnow_"+Config.id_equipo+".png"),
					(ImageView)getView().findViewById(mejorar_jugador_iv_cargado_terminar_button),
					AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in));
						
			ImageView iv = (ImageView)getView().findViewById(mejorar_jugador_iv_cargado_anim);
			// The anim image's drawable is cast to AnimationDrawable and started on every fill.
			AnimationDrawable ivanim = (AnimationDrawable) iv.getDrawable();
			ivanim.start();
			
			getView().findViewById(mejorar_jugador_tv_cargado_carta).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The player is looked up on each tap, so a reload that replaced mejorando is
					// picked up.
					Jugador j = mejorando.get(hueco);
					loadFichaJugador(j);
				}
			});
			
			getView().findViewById(mejorar_jugador_iv_cargado_terminar_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Jugador j = mejorando.get(hueco);
					terminaYa(j);
				}
			});
		}
	}
}
