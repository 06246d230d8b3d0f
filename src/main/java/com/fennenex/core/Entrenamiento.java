/*
 * Runs the training screen as a vertical list of slots, one per getHuecosEntrenamiento() of
 * Empleados.getSegundoEntrenadorEmp(). Each slot is either empty, and opens a squad selector, or
 * shows a player in training with a progress bar, remaining time and finish and remove buttons.
 * loadHuecos rebuilds the slots from the squad's training players and adds one Holder per filled
 * slot to contadores. A java.util.Timer then calls actualizarContadores once a second; it counts
 * each player's seconds down and posts bar, efficiency and cost updates to the slot views.
 * Starting, finishing early and removing training each send an entrenar.php request through
 * ConnectToServerAsyncTask, whose success runnable reloads the slots, and every change to
 * contadores holds this fragment's monitor because the timer runs on its own thread.
 */
package com.fennenex.core;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.fennenex.data.Plantilla;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Entrenamiento extends CommonFragment 
{	
	/**
	 * Background timer that drives actualizarContadores; it is created in onActivityCreated and
	 * cancelled in onDestroyView.
	 */
	private Timer timer;
	/**
	 * A single adapter instance is reused by every selector overlay this fragment opens, so its
	 * list and posHueco reflect the most recent opening. It is set to null in onDestroyView.
	 */
	private SelectorAdapter selAdapter = new SelectorAdapter();
	/**
	 * Selector filters, indexed like filtros_on and filtros_off; SelectorAdapter.add reads only
	 * indexes 0 to 3. Because this is a field, a toggle survives closing and reopening the
	 * selector for as long as the fragment lives.
	 */
	private boolean[] filtros = {true, true, true, true, true};
	/**
	 * Icon for each filter when it is on; filtros_off holds the off icon at the same index.
	 */
	private int[] filtros_on = {R.drawable.filter_gk_on, R.drawable.filter_df_on, R.drawable.filter_md_on, R.drawable.filter_fw_on, R.drawable.filter_aligned_on};
	private int[] filtros_off = {R.drawable.filter_gk_off, R.drawable.filter_df_off, R.drawable.filter_md_off, R.drawable.filter_fw_off, R.drawable.filter_aligned_off};
	/**
	 * One Holder for each slot that currently shows a player. cargarDatosHueco fills the list and
	 * the once-a-second tick consumes it, and it is only changed under this fragment's monitor.
	 */
	private List<Holder> contadores = new ArrayList<Holder>();
	/**
	 * Inclusive efficiency ranges that pick the removal message and the bar background; ef 45, for
	 * example, falls in tramo2 (30 to 59). The first value of tramo4 is also the point from which
	 * quitar skips its confirmation.
	 */
	private static final int[] tramo1 = {0,29}, tramo2 = {30, 59}, tramo3 = {60, 94}, tramo4 = {95, 100};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final View rootView = inflater.inflate(R.layout.entrenamiento, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Each of these steps reads getView(), so they must run after onCreateView has produced
		// the view.
		loadTextos();
		setListeners();
		updateBebidasIsotonicas();
		loadDatos();
		
		// Fixed-rate schedule with no initial delay: the first tick runs at once, then every 1000
		// ms, on the timer's own thread rather than the UI thread.
		timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() 
        {
            @Override
            public void run() 
            {
            	// An exception escaping a TimerTask would stop the java.util.Timer for good.
            	// Catching everything here keeps the countdown alive, including ticks that land
            	// after the view or the counter list is gone.
            	try{actualizarContadores();}catch(Exception e){/*No action needed*/}
            }
        }, 0, 1000);
	}
	
	private void setListeners()
	{
		// The drinks icon opens the shop fragment with argument "actual" set to 1.
		getView().findViewById(R.id.entrenamiento_iv_bebidas_iso).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Tienda tienda = new Tienda();
				Bundle b = new Bundle();
				b.putInt("actual", 1);
				tienda.setArguments(b);
				miInterfaz.cambiarDeFragment(tienda);
			}
		});
		
		// The free-slots label links to ContratarEmpleado only when the "equipo" object of
		// Usuario.getBotonesActivos() has a non-null "mejorar_empleado"; otherwise the label gets
		// no click listener.
		if(!Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("equipo").toJSONObject().isNull("mejorar_empleado"))
		{
			getView().findViewById(R.id.entrenamiento_tv_free_holes).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ContratarEmpleado ce = new ContratarEmpleado();
					miInterfaz.cambiarDeFragment(ce);
				}
			});
		}
	}
	
	/**
	 * Public entry point for rebuilding the slot list; it only delegates to loadHuecos.
	 */
	public void loadDatos()
	{
		loadHuecos();
	}
	
	private void loadTextos() 
	{
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "entrenamiento"));
		((TextView)getView().findViewById(R.id.entrenamiento_tv_mejora_rendimiento)).setText(Lang.get("entrenamiento", "mejora_rendimiento"));
	}
	
	/**
	 * Synchronized so that a rebuild, which clears contadores, cannot interleave with a timer tick
	 * or with another rebuild.
	 */
	private synchronized void loadHuecos() 
	{
		// Server callbacks and the animation end listener call this later, when the view may
		// already be gone.
		if(getView() == null) return;
		
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.entrenamiento_ll_lista);
		
		// Old holders are dropped here; cargarDatosHueco adds one back for each slot filled below.
		contadores.clear();
		
		// Each player currently in training has its alarm set through the schedule client before
		// the list is sorted and handed out to slots.
		final List<Jugador> entrenando = Functions.getListFromJSON(Plantilla.getInstance().getJSONPlantilla(Jugador.ENTRENANDO));
		for(final Jugador j : entrenando)
			j.setAlarma(miInterfaz.getScheduleClient());
		
		
		// Slots take players in this sorted order, each taking the head of the list. The label
		// reads "in training/slots", for example "2/3".
		Collections.sort(entrenando, new Functions.CompararPorTiendoEntrenandoCreciente());		
		((TextView)getView().findViewById(R.id.entrenamiento_tv_free_holes)).setText(entrenando.size()+"/"+Empleados.getSegundoEntrenadorEmp().getHuecosEntrenamiento());

		// Views already in the list are reused by index; missing ones are inflated and appended.
		// Example: 3 slots and a list holding 1 child reuses index 0 and inflates indexes 1 and 2.
		for(int i = 0; i < Empleados.getSegundoEntrenadorEmp().getHuecosEntrenamiento(); i++)
		{
			View vHuecoSuperior = ll.getChildAt(i);
			if(vHuecoSuperior == null)
			{
				View huecoInferior = Layer.inflar(getActivity(), R.layout.item_entrenamiento_hueco, ll, false);
				
				if(huecoInferior != null)
				{
					ImageView item_entrenamiento_hueco_iv_fondo = (ImageView)huecoInferior.findViewById(R.id.item_entrenamiento_hueco_iv_fondo);
				 	ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.box_training_"+Config.id_equipo+".png"), item_entrenamiento_hueco_iv_fondo, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					((TextView)huecoInferior.findViewById(R.id.item_entrenamiento_hueco_tv_selecciona)).setText(Lang.get("entrenamiento", "selecciona_jugador"));
					((TextView)huecoInferior.findViewById(R.id.item_entrenamiento_hueco_tv_entrenando)).setText(Lang.get("entrenamiento", "entrenando"));
					((TextView)huecoInferior.findViewById(R.id.item_entrenamiento_hueco_tv_quitar)).setText(Lang.get("comun", "quitar"));
					((TextView)huecoInferior.findViewById(R.id.item_entrenamiento_hueco_tv_terminar)).setText(Lang.get("comun", "terminar"));
					// Filling is posted because cargarHuecoVacio and cargarDatosHueco find the
					// slot through ll.getChildAt(fi), and this view is only added to ll by addView
					// further down. The posted runnable runs after this method has returned.
					final int fi = i;
					huecoInferior.post(new Runnable() {					
						@Override
						public void run() {
							// Slot 0 only gets a player when every slot is taken; otherwise it
							// stays empty so a free slot comes first. Example: 3 slots and 2
							// players leaves slot 0 empty and puts the players in slots 1 and 2; 3
							// players fill slots 0, 1 and 2 in sorted order.
							if(fi == 0)
							{
								if(entrenando.size() >= Empleados.getSegundoEntrenadorEmp().getHuecosEntrenamiento() && entrenando.size() != 0)
								{
									if(entrenando.size() > 0)
										cargarDatosHueco(fi, entrenando.remove(0));
								}
								else
									cargarHuecoVacio(fi);
							}
							else
							{
								if(entrenando.size() > 0)
									cargarDatosHueco(fi, entrenando.remove(0));
								else
									cargarHuecoVacio(fi);
							}
						}
					});
					
					ll.addView(huecoInferior);
				}
			}
			else
			{
				// The same placement rule as the posted branch, applied at once because the view
				// already exists.
				if(i == 0)
				{
					if(entrenando.size() >= Empleados.getSegundoEntrenadorEmp().getHuecosEntrenamiento() && entrenando.size() != 0)
					{
						if(entrenando.size() > 0)
							cargarDatosHueco(i, entrenando.remove(0));
					}
					else
						cargarHuecoVacio(i);
				}		
				else
				{
					if(entrenando.size() > 0)
						cargarDatosHueco(i, entrenando.remove(0));
					else
						cargarHuecoVacio(i);
				}
			}
		}
	}

	/**
	 * Turns a slot into an empty one: the card and data areas are hidden and the card area opens
	 * the selector for this slot index.
	 */
	private void cargarHuecoVacio(final int posHueco) 
	{
		final View item = ((LinearLayout)getView().findViewById(R.id.entrenamiento_ll_lista)).getChildAt(posHueco);								
		item.findViewById(R.id.item_entrenamiento_hueco_carta).setVisibility(View.GONE);
		item.findViewById(R.id.item_entrenamiento_hueco_ll_datos).setVisibility(View.GONE);
		item.findViewById(R.id.item_entrenamiento_hueco_rl_carta).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				loadSelector(posHueco);
			}
		});
	}	
	
	/**
	 * Shows a player in a slot and registers a Holder so the timer animates it; the slot's finish
	 * and remove buttons capture this slot index and player.
	 */
	private void cargarDatosHueco(final int posHueco, final Jugador j) 
	{
		final View hueco = ((LinearLayout)getView().findViewById(R.id.entrenamiento_ll_lista)).getChildAt(posHueco);
		
		hueco.findViewById(R.id.item_entrenamiento_hueco_carta).setVisibility(View.VISIBLE);
		hueco.findViewById(R.id.item_entrenamiento_hueco_ll_datos).setVisibility(View.VISIBLE);		
		hueco.findViewById(R.id.item_entrenamiento_hueco_rl_carta).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				loadFichaJugador(j);
			}
		});
		
		Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, hueco.findViewById(R.id.carta_small_id_ll), j);
				
		((TextView)hueco.findViewById(R.id.item_entrenamiento_hueco_tv_ef)).setText(j.getEf()+"");

		Holder contador = new Holder();
		contador.posHueco = posHueco;
		contador.jugador = j;
		// The timer thread iterates contadores, so the add takes the same monitor.
		synchronized(this) { contadores.add(contador); }
		
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.button_finish_"+Config.id_equipo+".png"), (ImageView) hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

		hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				terminaYa(posHueco, j);
			}
		});
		
		hueco.findViewById(R.id.item_entrenamiento_hueco_iv_quitar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				quitar(posHueco, j);
			}
		});
		
		// At ef 100 or more the finish-now button is dimmed and disabled and the time is hidden.
		// Below 100 the enabled state is set explicitly, because a reused slot view may still
		// carry the disabled state from an earlier player.
		if(j.getEf() >= 100)
		{
			((View)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya).getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
			hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya).setEnabled(false);
			hueco.findViewById(R.id.item_entrenamiento_hueco_tv_tiempo).setVisibility(View.GONE);
		}
		else
		{
			((View)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya).getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
			hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya).setEnabled(true);
			hueco.findViewById(R.id.item_entrenamiento_hueco_tv_tiempo).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes a player from training. rQuitar runs as the task's callback and, unless
	 * isErrorManager reports an error, cancels the player's alarm (passing 2) and rebuilds the
	 * slots.
	 */
	private void quitar(final int posHueco, final Jugador j) 
	{
		final Runnable rQuitar = new Runnable() {
			@Override
			public void run() 
			{
				if(!isErrorManager())
				{
					j.cancelAlarm(miInterfaz.getScheduleClient(), 2);
					loadHuecos();
				}
			}
		};
			
		// From ef 95 upward the request is sent straight away; lower values first show a
		// confirmation whose text depends on the range.
		if(j.getEf() >= tramo4[0])
		{
			ConnectToServerAsyncTask quitarAT = new ConnectToServerAsyncTask();
			quitarAT.execute(new Connect_Holder("entrenar.php", "op=quita&jugador="+j.getId(), 2, null, rQuitar));	
		}
		else
		{
			View v = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_quitar, null, false);		
			if(v != null)
			{
				// The layer takes its layout id as its view id, so removeLayerById can later close
				// it with that same id.
				v.setId(R.layout.inc_alerta_entrenamiento_quitar);
				v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);							
					}
				});
				v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
						ConnectToServerAsyncTask quitarAT = new ConnectToServerAsyncTask();
						quitarAT.execute(new Connect_Holder("entrenar.php", "op=quita&jugador="+j.getId(), 2, null, rQuitar));	
					}
				});
				
				((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_entrenando)).setText(Lang.get("entrenamiento", "entrenando"));
				// The message key is chosen by range: ef 10 gives rango1, 45 gives rango2 and 80
				// gives rango3. "$$$" in the text is replaced by the player's name.
				String txt = "";
				if(j.getEf() <= tramo1[1]) txt = "quitar_entrenando_rango1";
				else if(j.getEf() >= tramo2[0] && j.getEf() <= tramo2[1]) txt = "quitar_entrenando_rango2";
				else if(j.getEf() >= tramo3[0] && j.getEf() <= tramo3[1]) txt = "quitar_entrenando_rango3";
				((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_msg)).setText(Lang.get("entrenamiento", txt).replace("$$$", j.getNombre()));
				((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando)).setText(Lang.get("entrenamiento", "seguir_entrenando"));
				((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar)).setText(Lang.get("entrenamiento", "dejar_de_entrenar"));
				
				// Loads the face image and the shirt image for the dialog; a PORTERO gets the
				// shirt URL with the "pt_" prefix.
				ImageDownloader.setCaraCamiseta(
						Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"), 
						Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")+Config.id_equipo+".png"), 
						j, 
						(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_cara), 
						(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_camiseta),
						AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in));	
						
				miInterfaz.setLayer(v);
			}
		}
	}
	
	/**
	 * Opens the squad selector overlay for one slot; tapping an eligible player calls entrenar
	 * through the adapter.
	 */
	private void loadSelector(final int posHueco) 
	{
		View v = Layer.inflar(getActivity(), R.layout.inc_selector_general, null, false);
		if(v != null)
		{
			v.setId(R.layout.inc_selector_general);
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					miInterfaz.removeLayerById(R.layout.inc_selector_general);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_selector_general_tv_selecciona_jugador)).setText(Lang.get("entrenamiento", "selecciona_jugador"));			
			// Assumes the filter row has no more children than filtros has entries. The last child
			// is hidden, so only the filters before it can be toggled.
			for(int i=0; i<((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildCount(); i++)
			{
				if(i+1 == ((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildCount())
					((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildAt(i).setVisibility(View.GONE);
				
				View hijo = ((LinearLayout)v.findViewById(R.id.inc_selector_general_ll_filtros)).getChildAt(i);
				final int fi = i;
				((ImageView)hijo).setImageResource(filtros[fi] ? filtros_on[fi] : filtros_off[fi]);				
				hijo.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View vv) 
					{
						// A toggle rebuilds the whole list from the squad JSON; add clears the old
						// list first, so no entries are duplicated.
						filtros[fi] = !filtros[fi];
						((ImageView)vv).setImageResource(filtros[fi] ? filtros_on[fi] : filtros_off[fi]);
						selAdapter.add(Plantilla.getInstance().getJSONPlantilla());
						selAdapter.notifyDataSetChanged();
					}
				});
			}
			
			// posHueco is stored before the list is filled, and getView reads it when a player is
			// tapped.
			selAdapter.setPosHueco(posHueco);
			selAdapter.clear();
			selAdapter.add(Plantilla.getInstance().getJSONPlantilla());
			((GridView)v.findViewById(R.id.inc_selector_general_gv)).setAdapter(selAdapter);
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Starts training the chosen player. The request does not include the slot index; after
	 * success loadHuecos places the player by the sorted-list rule, and the selector overlay is
	 * closed.
	 */
	private void entrenar(int posHueco, final Jugador j)
	{
		Runnable rEntrena = new Runnable() {				
			@Override
			public void run() 
			{
				if(!isErrorManager())
				{
					loadHuecos();
					miInterfaz.removeLayerById(R.layout.inc_selector_general);	
				}
			}
		};
		
		ConnectToServerAsyncTask entrenaAT = new ConnectToServerAsyncTask();
		entrenaAT.execute(new Connect_Holder("entrenar.php", "op=entrena&jugador="+j.getId(), 2, null, rEntrena));				
	}
	
	/**
	 * Runs once a second on the timer thread. For each holder it posts a UI update of the slot,
	 * then counts the remaining time down by one second on this thread, clamped at 0.
	 */
	private synchronized void actualizarContadores()
	{		
		for(final Iterator<Holder> it = contadores.iterator(); it.hasNext();)
		{		
			final Holder h = it.next();
			// getChildAt returns null when posHueco is past the list's current children.
			final View hueco = ((LinearLayout)getView().findViewById(R.id.entrenamiento_ll_lista)).getChildAt(h.posHueco);				
			// A player with negative time or ef of 100 or more leaves the counter list, and its
			// finish button is disabled on the UI thread; this tick still posts one last bar
			// update for it below.
			if(h.jugador.getTiempoRestanteEntrenamiento() < 0 || h.jugador.getEf() >= 100)
			{
				it.remove(); //si el tiempo restante es negativo o la eficiencia llega a 100, borramos el jugador de la lista de contadores
				if(hueco != null)
				{
					hueco.post(new Runnable() {
						
						@Override
						public void run() 
						{
							((View)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya).getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
							hueco.findViewById(R.id.item_entrenamiento_hueco_iv_terminaya).setEnabled(false);
							hueco.findViewById(R.id.item_entrenamiento_hueco_tv_tiempo).setVisibility(View.GONE);						
						}
					});					
				}
			}
			
			if(hueco == null) break; //si el hueco es null no hay ninguno más, rompemos el bucle
			
			hueco.post(new Runnable() {
				
				@Override
				public void run() 
				{
					// Bar math example: with config_velocidad_entrenamiento 1 and 600 s left,
					// xRestante = 1/60*600 = 10 and xCompletado = 90. The bar width is then
					// 126*90*scale/100, which is 113.4*scale before rounding. With 0 s left
					// xCompletado is 100, which the next tick treats as finished.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef).getLayoutParams();
					int tiempo_restante = h.jugador.getTiempoRestanteEntrenamiento();					
					float xRestante = Config.config_velocidad_entrenamiento / 60.0F * tiempo_restante;
					float xCompletado = 100 - xRestante;
					float xBarra = 126.0F * xCompletado * Config.scale / 100.0F;	
					lp.width = Math.round(xBarra);				
	
					((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef)).setLayoutParams(lp);
					((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef)).setImageResource(Functions.getImgResIdRepeatBar(h.jugador.getEf()));	
					
					// Picks the background image by efficiency range, using the same boundaries as
					// the removal messages.
					if(h.jugador.getEf() <= tramo1[1])	((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef_back)).setImageResource(R.drawable.back_0_29);
					else if(h.jugador.getEf() >= tramo2[0] && h.jugador.getEf() <= tramo2[1])	((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef_back)).setImageResource(R.drawable.back_30_59);
					else if(h.jugador.getEf() >= tramo3[0] && h.jugador.getEf() <= tramo3[1]) ((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef_back)).setImageResource(R.drawable.back_60_94);
					else if(h.jugador.getEf() >= tramo4[0]) ((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef_back)).setImageResource(R.drawable.back_95_100);

					// The cost is ceil(seconds/1800): 1800 s gives 1, 1801 s gives 2 and 0 s gives
					// 0.
					int coste = (int) Math.ceil((float)h.jugador.getTiempoRestanteEntrenamiento() / 1800.0F);
					((TextView)hueco.findViewById(R.id.item_entrenamiento_hueco_tv_coste)).setText("x"+coste);
					
					// Efficiency is derived here from the remaining time, and this value feeds the
					// ef >= 100 check on later ticks. The cast truncates, so 89.9 becomes 89.
					h.jugador.setEf((int)xCompletado);
					
					try{
						// The label is only rewritten when its text differs.
						if(!(((TextView)hueco.findViewById(R.id.item_entrenamiento_hueco_tv_ef)).getText().toString().equals(h.jugador.getEf()+"")))
							((TextView)hueco.findViewById(R.id.item_entrenamiento_hueco_tv_ef)).setText(h.jugador.getEf()+"");
					
					}catch(Exception e){e.printStackTrace();}
					
					((TextView)hueco.findViewById(R.id.item_entrenamiento_hueco_tv_tiempo)).setText(Functions.getFormattedTextFromSecs(h.jugador.getTiempoRestanteEntrenamiento()));					
				}
			});
			
			// Runs on the timer thread right after posting, so the posted runnable may already see
			// the decremented value when it executes.
			h.jugador.setTiempoRestanteEntrenamiento(h.jugador.getTiempoRestanteEntrenamiento()-1);
			if(h.jugador.getTiempoRestanteEntrenamiento() <= 0)
				h.jugador.setTiempoRestanteEntrenamiento(0);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() 
	{
		// The timer is cancelled before the list is dropped; a tick that is already running can
		// still finish, and the catch in the timer task covers it.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if(contadores != null)
		{
			// Taking the monitor waits for any running tick to finish before the list is cleared
			// and released.
			synchronized(this) {
			contadores.clear();
			contadores = null;	
			}
		}
		
		selAdapter = null;
		super.onDestroyView();
	}
	
	/**
	 * Offers to finish a player's training at once for a cost. The cost is fixed when the dialog
	 * opens: 4000 s left gives ceil(2.22) = 3, and that same value appears in the message and is
	 * reported to GameAnalytics after success.
	 */
	private synchronized void terminaYa(final int posHueco, final Jugador j)
	{
		final int coste = (int) Math.ceil((float)j.getTiempoRestanteEntrenamiento() / 1800.0F);
		final Runnable rTermina = new Runnable() {				
			@Override
			public void run() 
			{
				if(!isErrorManager())
				{
					j.cancelAlarm(miInterfaz.getScheduleClient(), 2);
					// The holder is removed first so the timer stops resizing this bar while the
					// completion animation runs. Matching is by player id, and only the first
					// match is removed.
					synchronized(Entrenamiento.this) {
					for(int i = 0; i < contadores.size(); i++)
					{						
						if(contadores.get(i).jugador.getId() == j.getId())
						{
							contadores.remove(i);//quitamos al jugador de la lista de contadores
							break;
						}
					}
					}
					
					// The design event is only sent when Config.config_game_analytics_abierto is
					// set.
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("ShieldsGastados:EntrenarJugador", coste);
					
					final View hueco = ((LinearLayout)getView().findViewById(R.id.entrenamiento_ll_lista)).getChildAt(posHueco);
					
					hueco.post(new Runnable() {
						
						@Override
						public void run() 
						{
							final ImageView ivBarra = (ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_barra_ef);
							
							//animación de la barra hasta completar el entrenamiento
							
							((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_destello)).setVisibility(View.VISIBLE);
							// The flash is the image's background AnimationDrawable; it starts
							// here and is hidden again when the bar animation ends.
							AnimationDrawable destello = (AnimationDrawable)((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_destello)).getBackground();
							destello.start();					
							
							final float efactual = j.getEf();
							final float total = 126 * Config.scale; 
							
							// Animates from the current ef to 100 over 3000 ms at a constant rate.
							// Example: ef 40 with scale 2 gives total 252; halfway, the value is
							// 70 and the width is 252*70/100 = 176.4, rounded to 176.
							ValueAnimator va = ValueAnimator.ofFloat(efactual, 100);
							va.setTarget(ivBarra);
							va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {						
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {
									final float value = (Float)animation.getAnimatedValue();
									final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ivBarra.getLayoutParams();
									float x = (total * value / 100);
									lp.width = Math.round(x);
									// The width and bar image are applied in a runnable posted to
									// the bar view, while the ef label is set directly in the
									// listener.
									ivBarra.post(new Runnable() {										
										@Override
										public void run() {
											ivBarra.setLayoutParams(lp);
											ivBarra.setImageResource(Functions.getImgResIdRepeatBar((int)value));
										}
									});
									((TextView)hueco.findViewById(R.id.item_entrenamiento_hueco_tv_ef)).setText((Math.round(value))+"");									
								}
							});
							va.addListener(new Animator.AnimatorListener() {								
								@Override
								public void onAnimationStart(Animator animation) {}								
								@Override
								public void onAnimationRepeat(Animator animation) {}								
								@Override
								public void onAnimationEnd(Animator animation) {
									((ImageView)hueco.findViewById(R.id.item_entrenamiento_hueco_iv_destello)).setVisibility(View.GONE);
									// The slots are rebuilt only once the animation has reached
									// 100.
									loadHuecos();
								}								
								@Override
								public void onAnimationCancel(Animator animation) {}
							});
							va.setDuration(3000);
							va.setInterpolator(new LinearInterpolator());
							va.start();
						}
					});						
				}
			}
		};
			
		// In the confirmation dialog, the close icon and the "no" button only remove it. "yes"
		// sends op=termina and closes the dialog without waiting for the reply.
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_terminaya, null, false);		
		if(v != null)
		{
			v.setId(R.layout.inc_alerta_entrenamiento_terminaya);
			((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_titulo)).setText(Lang.get("entrenamiento", "entrenando"));
			((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_msg)).setText(Functions.replaceText(Lang.get("entrenamiento", "completar_entrenamiento"), j.getNombre(), coste+""));
			((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_yes)).setText(Lang.get("comun", "si"));
			((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_no)).setText(Lang.get("comun", "no"));
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);							
				}
			});
			v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_no).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);							
				}
			});
			v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_yes).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{	
					ConnectToServerAsyncTask terminaAT = new ConnectToServerAsyncTask();
					terminaAT.execute(new Connect_Holder("entrenar.php", "op=termina&jugador="+j.getId(), 2, null, rTermina));				
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);							
				}
			});
			
			ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"), 
					Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")+Config.id_equipo+".png"), 
					j, 
					(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_cara), 
					(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_camiseta),
					AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in));	
								
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Shows the player's detail sheet as an overlay with two popups, each toggled by its own
	 * button.
	 */
	private void loadFichaJugador(final Jugador j)
	{
		final View v = Layer.inflar(getActivity(), R.layout.inc_ficha_jugador, null, false);		
		if(v != null)
		{
			v.setId(R.layout.inc_ficha_jugador);
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					miInterfaz.removeLayerById(R.layout.inc_ficha_jugador);							
				}
			});

			((TextView)v.findViewById(R.id.inc_ficha_jugador_puntos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy_partido"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_ptos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel)).setText(Lang.get("puntos", "ptos_nivel").replace("$$$", j.getNivel()+""));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_entrenamiento)).setText(Lang.get("puntos", "ptos_ef"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_equipamientos)).setText(Lang.get("puntos", "ptos_vg"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_total)).setText(Lang.get("comun", "total"));
			
			Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, v.findViewById(R.id.carta_ll_carta), j, false);
					
			// Each tap toggles the points popup; the values are read from the Jugador at the
			// moment it opens.
			v.findViewById(R.id.inc_ficha_jugador_iv_puntos).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) 
				{
					boolean abierto = v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).getVisibility() == View.VISIBLE ? true : false;
					if(abierto)
						v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.GONE);
					else
					{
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
					boolean abierto = v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).getVisibility() == View.VISIBLE ? true : false;
					if(abierto)
						v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.GONE);
					else
					{
						LinearLayout ll = (LinearLayout)v.findViewById(R.id.inc_ficha_jugador_ll_more_info_container);
						ll.removeAllViews();
						
						// Each entry of the match info array becomes one row. "puntos" is shown as
						// it is, "tipo" serves as a Lang key, and when "parametro" reads as
						// something other than -1 it replaces "$$$" in that text.
						if(j.getInfoPartido() != null && j.getInfoPartido().length() > 0)
						{
							for(int i=0; i<j.getInfoPartido().length(); i++)
							{
								View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);		
								
								JSONObject jo = Data.getInstance(j.getInfoPartido()).getJSONObject(i).toJSONObject();
								
								item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.GONE);
								((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos)).setText(Data.getInstance(jo).getString("puntos").toString());
								
								String txt = Lang.get("puntos", Data.getInstance(jo).getString("tipo").toString());		
								if(Data.getInstance(jo).getInt("parametro", -1).toInt() != -1)
									txt = txt.replace("$$$", Data.getInstance(jo).getString("parametro").toString());				
								
								((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto)).setText(txt);							
								ll.addView(item);
							}
						}
						else
						{
							// With no entries, a single row shows the no_juega message with
							// getEquipoReal() substituted for "$$$".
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
			
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_fantasy_totales)).setText((j.getPuntosAtaque() + j.getPuntosDefensa())+"");
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_last_match)).setText(j.getResultadoUltimoPartido());
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Pairs a slot index with the player shown there; these are the entries of contadores. The
	 * Jugador is the same object the slot's listeners captured, so terminaYa and quitar see the
	 * time and ef the timer changes.
	 */
	private class Holder
	{
		int posHueco;
		Jugador jugador;
	}
	
	/**
	 * Grid adapter for the selector; it holds the filtered, sorted squad and the slot that new
	 * training targets.
	 */
	private class SelectorAdapter extends BaseAdapter
	{
		private List<Jugador> list = new ArrayList<Jugador>();
		private int posHueco;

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
		public View getView(final int position, View view, ViewGroup parent) 
		{
			// View holder cached in each row's tag, so recycled rows skip the findViewById
			// lookups.
			class ViewHolder
			{
				LinearLayout item_selector_general_carta, item_selector_general_ll;
				ImageView item_selector_general_iv_ef;
				TextView item_selector_general_tv_ef;
			}

			ViewHolder vh;			
			final Jugador j = list.get(position);
				
			if(view == null) 
			{
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_selector_general , parent, false);
				vh = new ViewHolder();
				vh.item_selector_general_carta = (LinearLayout)view.findViewById(R.id.carta_small_id_ll);
				vh.item_selector_general_iv_ef = (ImageView)view.findViewById(R.id.item_selector_general_iv_ef);
				vh.item_selector_general_ll = (LinearLayout)view.findViewById(R.id.item_selector_general_ll);
				vh.item_selector_general_tv_ef = (TextView)view.findViewById(R.id.item_selector_general_tv_ef);				
				view.setTag(vh);
			}
			else
				vh = (ViewHolder)view.getTag();			
			
			Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, vh.item_selector_general_carta, j);			
			
			// At ef 100 the efficiency bar spans Functions.convertDpToPixel(98); ef 50 gives half
			// that width, truncated to an int.
			float ancho = (Functions.convertDpToPixel(98.0F) * j.getEf()) / 100.0F;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)vh.item_selector_general_iv_ef.getLayoutParams();
			lp.width = (int)ancho;
			vh.item_selector_general_iv_ef.setLayoutParams(lp);
			vh.item_selector_general_iv_ef.setImageResource(Functions.getImgResIdRepeatBar(j.getEf()));
			vh.item_selector_general_tv_ef.setText(j.getEf()+"");
			
			RelativeLayout.LayoutParams lpEf = (RelativeLayout.LayoutParams)vh.item_selector_general_tv_ef.getLayoutParams();
			// From ef 30 upward the label sits at the bar's right end, moved back by 20*scale,
			// right-aligned and in dark text; below 30 it starts at the end of the bar and is
			// white.
			lpEf.leftMargin = (int)ancho - (j.getEf() >= 30 ? (int)(20 * Config.scale) : 0);
			vh.item_selector_general_tv_ef.setLayoutParams(lpEf);
			vh.item_selector_general_tv_ef.setGravity(j.getEf() >= 30 ? Gravity.RIGHT : Gravity.LEFT);
			vh.item_selector_general_tv_ef.setTextColor(Color.parseColor(j.getEf() >= 30 ? "#2A2B2F" : "#ffffff"));
			
			// Players that are ENTRENANDO, MEJORANDO or TITULAR are dimmed and open an explanation
			// instead of starting training. Both branches set the animation state because rows are
			// recycled.
			if(j.getConvocado() == Jugador.ENTRENANDO || j.getConvocado() == Jugador.MEJORANDO || j.getConvocado() == Jugador.TITULAR)
			{
				vh.item_selector_general_carta.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
				vh.item_selector_general_ll.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) 
					{
						loadAlertaNoEntrenar(j);
					}
				});
			}
			else
			{
				vh.item_selector_general_carta.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
				vh.item_selector_general_ll.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) 
					{
						entrenar(posHueco, j);
					}
				});
			}
			
			return view;
		}
		
		/**
		 * Empties the list without notifying; callers set the adapter or call notifyDataSetChanged
		 * themselves.
		 */
		public void clear()
		{
			this.list.clear();
		}
				
		/**
		 * Replaces the list with every squad entry whose position filter is on; each key of the
		 * JSON object maps to one player object. A null argument leaves the list empty.
		 */
		public void add(JSONObject datos)
		{
			this.list.clear();
			final JSONObject json = datos;
			if(json == null) return;
			final Iterator<?> it = json.keys();
	        while(it.hasNext()) 
	        {
	        	String k = (String) it.next();
	        	Jugador j = new Jugador(Data.getInstance(json).getJSONObject(k).toJSONObject());
	        	if(
        			(filtros[0] && j.getPosicion() == Jugador.PORTERO) ||
        			(filtros[1] && j.getPosicion() == Jugador.DEFENSA) ||
        			(filtros[2] && j.getPosicion() == Jugador.MEDIO) ||
        			(filtros[3] && j.getPosicion() == Jugador.DELANTERO)
	        	) list.add(j);        		
	        }
	        // The list is sorted with the position comparator after filtering, so the order holds
	        // whichever filters are on.
	        Collections.sort(list, new Functions.CompararPorPosiciones());
		}
		
		public void setPosHueco(int pos)
		{
			this.posHueco = pos;
		}
	}
	
    /**
     * Logs a page view and starts a timed analytics event named after this class; onStop ends the
     * event under the same name.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Fragment: "+ getClass().getName(), true);
    }

    @Override
    public void onStop() {
        FlurryAgent.endTimedEvent("Fragment: "+ getClass().getName());
        super.onStop();
    }
    
    /**
     * Explains why a player cannot be trained, reusing the removal dialog's layout and id. The
     * message key depends on the player's state, and any other state leaves the message empty.
     */
    private void loadAlertaNoEntrenar(final Jugador j)
    {
    	View v = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_quitar, null, false);	
		if(v != null)
		{
			v.setId(R.layout.inc_alerta_entrenamiento_quitar);
			ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"), 
					Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")+Config.id_equipo+".png"), 
					j, 
					(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_cara), 
					(ImageView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_iv_camiseta),
					AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in));	
			
			// Only convocado 3 and 1 have a target fragment. For 4 "ver" just closes both layers.
			String msg = "";
			if(j.getConvocado() == Jugador.MEJORANDO) msg = Lang.get("error", "msg_ko_entrenar_mejorando").replace("$$$", j.getNombre());	
			else if(j.getConvocado() == Jugador.TITULAR) msg = Lang.get("error", "msg_ko_entrenar_alineados").replace("$$$", j.getNombre());	
			else if(j.getConvocado() == Jugador.ENTRENANDO) msg = Lang.get("error", "msg_ko_entrenar_entrenando").replace("$$$", j.getNombre());	

			
			((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_msg)).setText(msg);
			((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando)).setText(Lang.get("comun", "ver"));
			((TextView)v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar)).setText(Lang.get("comun", "btn_cancelar"));
			// The cancel button only closes this alert, leaving the selector open beneath it.
			v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_quitar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);
				}
			});		
			v.findViewById(R.id.inc_alerta_entrenamiento_quitar_tv_seguir_entrenando).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_quitar);							
					miInterfaz.removeLayerById(R.layout.inc_selector_general);							
					Fragment frg = null;
					if(j.getConvocado() == Jugador.MEJORANDO) frg = new MejorarJugador();	
					else if(j.getConvocado() == Jugador.TITULAR) frg = new Alineacion();	
					if(frg != null) miInterfaz.cambiarDeFragment(frg);
				}
			});
			
			miInterfaz.setLayer(v);
		}
    }
	
    /**
     * Writes the user's bottle count from Usuario into the drinks label; the fragment's view must
     * already exist.
     */
    public void updateBebidasIsotonicas()
    {
    	((TextView) getView().findViewById(R.id.entrenamiento_tv_bebidas_iso)).setText(Usuario.getInstance().getNumBotellas()+"");
    }
}
