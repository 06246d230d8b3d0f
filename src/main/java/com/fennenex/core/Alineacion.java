/*
 * Shows the team's lineup on a TerrenoView pitch and lets the user edit it, pick a tactic, apply a
 * server-recommended lineup and toggle a physical-state overlay. On activity creation it wires the
 * pitch and the listeners, then asks alineacion.php for the tactic list. Once that list arrives,
 * it draws the squad from Plantilla and snapshots the lineup into aliInicial. Editing is a
 * two-click cycle on the modify button: the first click locks the other buttons and registers
 * rAlerta with miInterfaz, and the second goes through guardarAlineacion. guardarAlineacion
 * contacts the server only when the lineup differs from the snapshot. Each server call runs
 * through ConnectToServerAsyncTask with a callback Runnable that first checks isErrorManager().
 */
package com.fennenex.core;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.ImageViewPulsado;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Plantilla;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;
import com.fennenex.view.TerrenoView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alineacion extends CommonFragment{
	/**
	 * Text colours for the recommended alert's final totals: VERDE when the new value is not lower
	 * than the current one, ROJO when it is lower.
	 */
	private static final int VERDE = Color.parseColor("#33CC00");
	private static final int ROJO = Color.parseColor("#CB3332");
	private TerrenoView terreno;
	/**
	 * One row per tactic from the server, holding {tactic number, availability flag}.
	 */
	private int[][] tacticas;
	/**
	 * JSON text of the pitch's lineup right after it was last loaded; both save paths compare
	 * against it, treating null as "[]".
	 */
	private String aliInicial;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.alineacion, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// configTerreno must run first because it assigns terreno, which the response callback's
		// cargarAlineacion and every listener dereference.
		configTerreno();
		loadTextos();
		setListeners();
		loadResources();
		updateBebidasIsotonicas();

		// Runs after the dame_datos request. Each entry of datos.tacticas is a "number:flag"
		// string, so "433:1" becomes the row {433, 1}, and the lineup is drawn only after the
		// whole array is filled.
		Runnable rDatos = new Runnable(){public void run(){
			if(!isErrorManager()){
				JSONArray jTacticas = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("tacticas").toJSONArray();
				tacticas = new int[jTacticas.length()][2];
				for(int i=0; i<jTacticas.length(); i++){
					String[] parts = Data.getInstance(jTacticas).getString(i).toString().split(":");
					if(parts == null || parts.length < 2) parts = new String[]{"",""};
					tacticas[i][0] = Integer.parseInt(parts[0]);
					tacticas[i][1] = Integer.parseInt(parts[1]);
				}
				cargarAlineacion();
			}
		}};
		ConnectToServerAsyncTask datosAT = new ConnectToServerAsyncTask();
		datosAT.execute(new Connect_Holder("alineacion.php", "op=dame_datos", 2, null, rDatos));
	}
	
	/**
	 * Labels come from Lang by section and key, so their wording follows the loaded language
	 * tables.
	 */
	private void loadTextos(){
		((TextView)getView().findViewById(R.id.alineacion_tv_alineacion_recomendada)).setText(Lang.get("alineacion", "alineacion_recomendada"));
		((TextView)getView().findViewById(R.id.alineacion_tv_tacticas)).setText(Lang.get("alineacion", "tacticas"));
		((TextView)getView().findViewById(R.id.alineacion_tv_modificar_alineacion)).setText(Lang.get("alineacion", "modificar_alineacion"));
			
		//Cabecera
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "alineacion"));
	}
	
	public void updateBebidasIsotonicas(){
		((TextView)getView().findViewById(R.id.alineacion_tv_bebidas_iso)).setText(""+Usuario.getInstance().getNumBotellas());
	}
	
	private void cargarBtTactica(){
		Resources res = getResources();
		// The drawable is looked up by name from the pitch's current tactic, e.g. tactic 442 gives
		// "button_442"; getIdentifier returns 0 when no such drawable exists, and then the button
		// keeps its previous image.
		String resName = "button_"+terreno.getTactica();
		int resId = res.getIdentifier(resName, "drawable", getActivity().getPackageName());
		if(resId != 0) ((ImageView)getView().findViewById(R.id.alineacion_iv_tacticas)).setImageResource(resId);
	}
	
	/**
	 * The background URL is built per team, e.g. team 7 gives
	 * "mobile.personalizada.background_details_7.jpg" passed to Config.cdn.getUrl.
	 */
	private void loadResources(){
		//cargar fondo
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.background_details_"+Config.id_equipo+".jpg"),
				(ImageView)getView().findViewById(R.id.alineacion_iv_background),
				null,
				ImageOptions.getInstance().getImageBackgroundOptions());
	}
	 
	/**
	 * Rebuilds the pitch from Plantilla's squad JSON and resets aliInicial to the lineup just
	 * drawn, so later saves measure changes from this point; when Plantilla has no squad nothing
	 * is touched, not even aliInicial.
	 */
	private void cargarAlineacion(){
		JSONObject jugadores = Plantilla.getInstance().getJSONPlantilla();
		if(jugadores != null){
			terreno.addJugadoresAlTerreno(Config.cdn, Config.id_equipo, jugadores);
			aliInicial = terreno.getAlineados().toString();
			cargarBtTactica();
		}
	}

	/**
	 * Null-safe because onDestroyView clears terreno while callers may still ask.
	 */
	public boolean isTerrenoEditando(){
		return terreno == null ? false : terreno.isEditando();
	}
	
	private void setListeners(){
		//modificar alineación
		getView().findViewById(R.id.alineacion_iv_modificar_alineacion).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click enters edit mode: the label and icon switch to saving, the
				// recommended and tactics buttons are faded and disabled, the header stats turn
				// orange, and rAlerta is registered through miInterfaz.checkBackRunnable.
				if(!terreno.isEditando()){
					((TextView)getView().findViewById(R.id.alineacion_tv_modificar_alineacion)).setText(Lang.get("alineacion", "guarda_alineacion"));
					((ImageView)getView().findViewById(R.id.alineacion_iv_modificar_alineacion)).setImageResource(R.drawable.button_savelineup);
					terreno.setEditando(true);
					miInterfaz.checkBackRunnable(true, rAlerta);
					((View)getView().findViewById(R.id.alineacion_iv_alineacion_recomendada).getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
					((ImageViewPulsado)getView().findViewById(R.id.alineacion_iv_alineacion_recomendada)).setEnabled(false);
					((View)getView().findViewById(R.id.alineacion_iv_tacticas).getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
					((ImageViewPulsado)getView().findViewById(R.id.alineacion_iv_tacticas)).setEnabled(false);
					((TextView)getView().findViewById(R.id.cabecera_02_tv_ataque)).setTextColor(Color.parseColor("#ff9900"));
					((TextView)getView().findViewById(R.id.cabecera_02_tv_defensa)).setTextColor(Color.parseColor("#ff9900"));
				}else{
					// The second click saves. When the lineup's JSON text equals the snapshot, or
					// "[]" if none was taken, guardarAlineacion runs its success path locally
					// without a request; otherwise it posts the lineup to the server.
					if(terreno.getAlineados().toString().equals(aliInicial == null ? "[]" : aliInicial)){
						guardarAlineacion(false, terreno.getAlineados(), false);
					}else{
						guardarAlineacion(true, terreno.getAlineados(), false);
					}
				}
			}
		});
		
		//quitar la edición
		getView().findViewById(R.id.alineacion_iv_alineacion_recomendada).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				terreno.setEditando(false);
			}
		});
		
		//cargar la alineación recomendada
		getView().findViewById(R.id.alineacion_iv_alineacion_recomendada).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks alineacion.php for op=mejor_alineacion and opens the comparison alert only
				// if the response carried no error.
				Runnable rMejorAlineacion = new Runnable() {public void run() {
					if(!isErrorManager()){
						showAlertaAlineacionRecomendada();
					}
				}};
				ConnectToServerAsyncTask mejorAlineacionAT = new ConnectToServerAsyncTask();
				mejorAlineacionAT.execute(new Connect_Holder("alineacion.php", "op=mejor_alineacion", 2, null, rMejorAlineacion));
			}
		});
		
		//cambiar la táctica
		getView().findViewById(R.id.alineacion_iv_tacticas).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// tacticas is null until the first response has been parsed, so clicks before then
				// do nothing.
				if(tacticas != null) showAlertaTactica();
			}
		});
		
		//switch de Estado Físico
		getView().findViewById(R.id.alineacion_iv_switch_ef).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag stores the current state, and anything other than Boolean true counts as
				// off, so the first click (tag null) yields true and the next one yields false.
				final boolean efVisible = !(v.getTag() != null && v.getTag() instanceof Boolean && ((Boolean) v.getTag() == true));
				v.setTag(efVisible);
				((ImageView) v).setImageResource(efVisible ? R.drawable.lineup_switch_on : R.drawable.lineup_switch_off);
				terreno.setEstadoFisicoVisible(efVisible);
				
				final View bebiso = getView().findViewById(R.id.alineacion_rl_bebidas_iso);
				// Fades the drinks panel from 0 to 1 when showing it and from 1 to 0 when hiding
				// it, over 250 ms.
				ObjectAnimator alpha = ObjectAnimator.ofFloat(bebiso, "alpha", new float[]{efVisible ? 0 : 1, efVisible ? 1 : 0});
				alpha.setDuration(250);
				alpha.addListener(new AnimListener(){
					@Override
					public void onAnimationStart(Animator animation) {
						// Both branches make the panel visible at the start, so a fade-out is seen
						// before onAnimationEnd hides it with GONE.
						bebiso.setVisibility(efVisible ? View.VISIBLE : View.VISIBLE);
					}
					@Override
					public void onAnimationEnd(Animator animation) {
						bebiso.setVisibility(efVisible ? View.VISIBLE : View.GONE);
					}
				});
				alpha.start();
			}
		});
		getView().findViewById(R.id.alineacion_iv_bebidas_iso).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the shop fragment with the argument "actual" set to 1, switching to it
				// through miInterfaz.cambiarDeFragment.
				Tienda tienda = new Tienda();
				Bundle b = new Bundle();
				b.putInt("actual", 1);
				tienda.setArguments(b);
				miInterfaz.cambiarDeFragment(tienda);
			}
		});
	}
	
	/**
	 * Builds the tactic picker from tacticas. The layer view gets the layout id as its view id, so
	 * the close button and a chosen tactic can both remove it with removeLayerById.
	 */
	private void showAlertaTactica(){
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_alineacion_tacticas, null, false);
		if(v != null){
			v.setId(R.layout.inc_alerta_alineacion_tacticas);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_alineacion_tacticas);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_titulo)).setText(Lang.get("alineacion", "tacticas_posibles"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_msg)).setText(Lang.get("alineacion", "seleccione_tactica"));
			
			LinearLayout ll;
			int miTactica = terreno.getTactica();
			// Each tactic maps to child i%4 of its row, so index 5 lands on the second child of
			// the second row.
			for(int i=0; i<tacticas.length; i++){
                // The first four tactics go in the row holding the 343 button and the rest in the
                // row holding the 451 button.
                if(i < 4) ll = (LinearLayout)v.findViewById(R.id.inc_alerta_alineacion_tacticas_343).getParent();
				else ll = (LinearLayout)v.findViewById(R.id.inc_alerta_alineacion_tacticas_451).getParent();
				
				//buscar el recurso para lanzarlo en el ImageView
				int resId;
				// The current tactic shows its "_on" image and is disabled with no listener, e.g.
				// a current 433 uses "btn_433_on".
				if(miTactica == tacticas[i][0]){
					String resName = "btn_"+tacticas[i][0]+"_on";
					resId = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
					((ImageViewPulsado)ll.getChildAt(i%4)).setEnabled(false);
				}else{
					String resName = "btn_"+tacticas[i][0];
					// A flag of 0 marks an unavailable tactic, which shows "btn_<number>_off" and
					// is disabled.
					if(tacticas[i][1] == 0){
						resName += "_off";
						((ImageViewPulsado)ll.getChildAt(i%4)).setEnabled(false);
					}
					resId = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
					
					// The loop index is copied to a final local so the anonymous listener can read
					// it.
					final int fi=i;
					ll.getChildAt(i%4).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View ve) {
							cambiarTactica(tacticas[fi][0]);
							miInterfaz.removeLayerById(R.layout.inc_alerta_alineacion_tacticas);
						}
					});
				}
				// When the named drawable is missing, getIdentifier gives 0 and the button keeps
				// its layout image.
				if(resId != 0) ((ImageView)ll.getChildAt(i%4)).setImageResource(resId);
			}
			
			miInterfaz.setLayer(v);
		}

		
		
	}
	
	/**
	 * Sends the chosen tactic number, e.g. op=cambia_tactica&tactica=433. On success it redraws
	 * from Plantilla, which also resets aliInicial and the tactics button.
	 */
	private void cambiarTactica(final int tactica){
		Runnable rCambiar = new Runnable() {public void run() {
			if(!isErrorManager()){
				cargarAlineacion();
			}
		}};
		ConnectToServerAsyncTask cambiarAT = new ConnectToServerAsyncTask();
		cambiarAT.execute(new Connect_Holder("alineacion.php", "op=cambia_tactica&tactica="+tactica, 2, null, rCambiar));
	}

	private void showAlertaAlineacionRecomendada(){
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_alineacion_recomendada, null, false);
		if(v != null){
			v.setId(R.layout.inc_alerta_alineacion_recomendada);
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_titulo)).setText(Lang.get("alineacion", "alineacion_recomendada"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_msg)).setText(Lang.get("alineacion", "te_recomendamos"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_total_ataque)).setText(Lang.get("alineacion", "total_ataque"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_total_defensa)).setText(Lang.get("alineacion", "total_defensa"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_pregunta)).setText(Lang.get("alineacion", "utilizar_alineacion"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_cancelar)).setText(Lang.get("comun", "btn_cancelar"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_cancelar)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_alineacion_recomendada);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_ataque_inicial)).setText(Functions.formatearNumero(Usuario.getInstance().getAtaque()));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_defensa_inicial)).setText(Functions.formatearNumero(Usuario.getInstance().getDefensa()));
			
			// A difference of zero or more counts as an increase: new_ataque 1200 against a
			// current 1000 gives 200 and a green icon, while 900 gives -100 and a red one.
			boolean aumentaAtaque = Data.getInstance(receivedData).getJSONObject("datos").getInt("new_ataque").toInt()-Usuario.getInstance().getAtaque() >= 0 ? true : false;
			boolean aumentaDefensa = Data.getInstance(receivedData).getJSONObject("datos").getInt("new_defensa").toInt()-Usuario.getInstance().getDefensa() >= 0 ? true : false;

			((ImageView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_iv_ataque)).setImageResource(aumentaAtaque ? R.drawable.ico_datagreen : R.drawable.ico_datared);
			((ImageView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_iv_defensa)).setImageResource(aumentaDefensa ? R.drawable.ico_datagreen : R.drawable.ico_datared);

			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_ataque_final)).setText(Functions.formatearNumero(Data.getInstance(receivedData).getJSONObject("datos").getInt("new_ataque").toInt()));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_defensa_final)).setText(Functions.formatearNumero(Data.getInstance(receivedData).getJSONObject("datos").getInt("new_defensa").toInt()));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_ataque_final)).setTextColor(aumentaAtaque ? VERDE : ROJO);
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_defensa_final)).setTextColor(aumentaDefensa ? VERDE : ROJO);
			// An unchanged value, e.g. 1000 against 1000, first gets VERDE above and is then
			// overridden with grey here.
			if(Data.getInstance(receivedData).getJSONObject("datos").getInt("new_ataque").toInt()-Usuario.getInstance().getAtaque() == 0){
				((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_ataque_final)).setTextColor(Color.parseColor("#cccccc"));
			}
			if(Data.getInstance(receivedData).getJSONObject("datos").getInt("new_defensa").toInt()-Usuario.getInstance().getDefensa() == 0){
				((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_defensa_final)).setTextColor(Color.parseColor("#cccccc"));
			}
			
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_guardar)).setText(Lang.get("alineacion", "guarda_alineacion"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_recomendada_tv_guardar)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_alineacion_recomendada);
					// Builds the id list from the recommended jugadores in receivedData and saves
					// it on the server with actualizarTerreno set, so the pitch is redrawn after
					// the save.
					guardarAlineacion(true, getAlineados(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("jugadores").toJSONObject()), true);
				}
			});
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Shared save path for the edit button, the recommended alert and rAlerta. server decides
	 * whether alineados is sent to alineacion.php first, and actualizarTerreno decides whether the
	 * pitch is redrawn afterwards.
	 */
	private void guardarAlineacion(boolean server, JSONArray alineados, final boolean actualizarTerreno){
		Runnable rGuardar = new Runnable() {public void run() {
			if(!isErrorManager()){
				// Clears the back-check runnable registered when editing started, then restores
				// the button to its modify state and leaves edit mode.
				miInterfaz.checkBackRunnable(false, null);
				((TextView)getView().findViewById(R.id.alineacion_tv_modificar_alineacion)).setText(Lang.get("alineacion", "modificar_alineacion"));
				((ImageView)getView().findViewById(R.id.alineacion_iv_modificar_alineacion)).setImageResource(R.drawable.button_changelineup);
				terreno.setEditando(false);
				
				//actualizar el terreno de juego
				if(actualizarTerreno){
					// Redraws the pitch from datos.jugadores of lastReceivedData, then refreshes
					// the tactics button from the pitch's tactic.
					terreno.addJugadoresAlTerreno(Config.cdn, Config.id_equipo, Data.getInstance(lastReceivedData).getJSONObject("datos").getJSONObject("jugadores").toJSONObject());
					cargarBtTactica();
				}
				
				//volver a habilitar los botones
				((View)getView().findViewById(R.id.alineacion_iv_alineacion_recomendada).getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
				((ImageViewPulsado)getView().findViewById(R.id.alineacion_iv_alineacion_recomendada)).setEnabled(true);
				((View)getView().findViewById(R.id.alineacion_iv_tacticas).getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
				((ImageViewPulsado)getView().findViewById(R.id.alineacion_iv_tacticas)).setEnabled(true);
				
				//mostrar alerta
				View v = Layer.inflar(getActivity(), R.layout.inc_alerta_general_ok, null, false);
	 
				if(v != null){
					v.setId(R.layout.inc_alerta_general_ok);
					((TextView)v.findViewById(R.id.inc_alerta_general_ok_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
					v.findViewById(R.id.inc_alerta_general_ok_tv_aceptar).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_alerta_general_ok);
						}
					});
					((TextView)v.findViewById(R.id.inc_alerta_general_ok_tv_titulo)).setText(Lang.get("seccion", "alineacion"));
					((TextView)v.findViewById(R.id.inc_alerta_general_ok_tv_msg)).setText(Lang.get("alineacion", "alineacion_guardada_ok"));
					
					// The confirmation is shown, and the header colours reset to white, only when
					// the view still exists and both header containers are present; otherwise the
					// inflated alert is not attached.
					if(getView() != null && getView().findViewById(R.id.cabecera_cab01) != null && getView().findViewById(R.id.cabecera_cab02) != null){
						((TextView)getView().findViewById(R.id.cabecera_02_tv_ataque)).setTextColor(Color.parseColor("#ffffff"));
						((TextView)getView().findViewById(R.id.cabecera_02_tv_defensa)).setTextColor(Color.parseColor("#ffffff"));
						miInterfaz.setLayer(v);
					}
				}
			}
		}};
		
		if(server){
			ConnectToServerAsyncTask guardarAT = new ConnectToServerAsyncTask();
			Functions.myLog("alineados", ""+terreno.getAlineados());
			// The array's JSON text is appended to the query as is, e.g. alineacion=[12,5,9]. The
			// log line before it records the pitch's lineup, not alineados.
			guardarAT.execute(new Connect_Holder("alineacion.php", "op=guarda_alineacion&alineacion="+alineados, 2, null, rGuardar));
		}else{
			// With no request the callback runs at once on the calling thread, and its
			// isErrorManager() check still applies.
			rGuardar.run();
		}
	}
	
	/**
	 * After this the pitch calls back whenever attack and defence change. The callback copies
	 * atdf[0] into Usuario's attack and atdf[1] into its defence before refreshing the header.
	 */
	private void configTerreno(){
		//definir terreno de juego
		terreno = (TerrenoView)getView().findViewById(R.id.alineacion_terreno_de_juego);
		terreno.setMiInterfaz(miInterfaz);
		
		//configurar el run para cuando se actualice el contador de ataque y defensa
		terreno.setUpdateCabeceraRun(new Runnable() {
			@Override
			public void run() {
				int[] atdf = terreno.getAtaqueDefensa(); 
				Usuario.getInstance().setAtaque(atdf[0]);
				Usuario.getInstance().setDefensa(atdf[1]);
				actualizarCabecera(true);
			}
		});
	}
	
	/**
	 * Turns a jugadores object keyed by strings into a JSONArray of the ids of the convocado
	 * players only, ordered by Functions.ComparadorIdPosCampo; with no convocado players it
	 * returns an empty array.
	 */
	private JSONArray getAlineados(JSONObject jugadores){
	 	Iterator<?> it;
	   	JSONArray ja = new JSONArray();
	   	List<Jugador> l = new ArrayList<Jugador>();
	   	String k;
	   	Jugador j;
	   	it = jugadores.keys();
	   	while(it.hasNext()){
	   		k = (String) it.next();
	   		j = new Jugador(Data.getInstance(jugadores).getJSONObject(k).toJSONObject());
	   		if(j.isConvocado()) l.add(j);
	   	}
	   	Collections.sort(l, new Functions.ComparadorIdPosCampo());
	   	for(int i=0; i<l.size(); i++){
	   		ja.put(l.get(i).getId());
	   	}
	   	return ja;
	}
	
	/**
	 * Registered with checkBackRunnable while editing, and each run toggles the unsaved-changes
	 * alert. If the alert is not on screen, all layers are removed and the alert is shown;
	 * otherwise all layers are removed, which closes it.
	 */
	final Runnable rAlerta = new Runnable() {public void run() {
		if(miInterfaz.getLayerById(R.layout.inc_alerta_alineacion) == null){
			miInterfaz.removeAllViews();
			View v = Layer.inflar(getActivity(), R.layout.inc_alerta_alineacion, null, false);
			// If inflating fails it returns early, and the runnable is then not registered again.
			if(v == null) return;
			v.setId(R.layout.inc_alerta_alineacion);
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_msg)).setText(Lang.get("alertas", "salir_sin_guardar"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_salir)).setText(Lang.get("comun", "salir"));
			((TextView)v.findViewById(R.id.inc_alerta_alineacion_tv_guardar)).setText(Lang.get("alineacion", "guardar"));
			// Leaving discards the edit and finishes the fragment.
			v.findViewById(R.id.inc_alerta_alineacion_tv_salir).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_alineacion);
					miInterfaz.finishFragment();
				}
			});
			
			v.findViewById(R.id.inc_alerta_alineacion_tv_guardar).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving uses the same unchanged-versus-changed test as the edit button, then
					// closes the alert.
					if(terreno.getAlineados().toString().equals(aliInicial == null ? "[]" : aliInicial)){
						guardarAlineacion(false, terreno.getAlineados(), false);
					}else{
						guardarAlineacion(true, terreno.getAlineados(), false);
					}
					miInterfaz.removeLayerById(R.layout.inc_alerta_alineacion);
				}
			});
			miInterfaz.setLayer(v);
		}else{
			miInterfaz.removeAllViews();
		}
		// Registers itself again so the next run toggles the alert once more.
		miInterfaz.checkBackRunnable(true, rAlerta);
	}};
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts a timed analytics event named after the class; onStop ends it under the same
		// name.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
	
	/** Called when the view of this Fragment is being destroyed. */
	@Override
	public void onDestroyView() {
		// Releases the pitch's drawables and drops the reference, so isTerrenoEditando reports
		// false from here on.
		LiberarMemoria.unbindDrawablesSingle(terreno);
		terreno = null;
		miInterfaz.checkBackRunnable(false, null); //si quedara el checkBackRunnable del rAlerta esto se encargará de descargarlo
        super.onDestroyView();
    }
}
