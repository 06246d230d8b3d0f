/*
 * Shows the employees offered for hire as pages of a horizontal pager and lets the user hire one
 * after a yes/no confirmation. Once the view exists, loadData asks the server for the list. Its
 * callback rebuilds the pager through updateUI, which turns each JSON entry into an EntrenadorEmp
 * and a page built by getItemView. Tapping a hire button opens a confirmation layer. Accepting it
 * sends the hire request, reloads Empleados from the reply and calls updateUI again. Replies reach
 * the callbacks through the inherited receivedData, and a callback does nothing when
 * isErrorManager reports an error.
 */
package com.fennenex.core;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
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
import com.fennenex.data.EntrenadorEmp;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.fennenex.view.HorizontalPager;
import com.gameanalytics.android.GameAnalytics;

import org.json.JSONArray;

public class ContratarEmpleado extends CommonFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contratar_empleado, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These run after onCreateView has returned the layout, so the getView() lookups they make
		// find the inflated views.
		loadResources();
		loadTextos();
		setListeners();
		
		//Cargar la informacion de los empleados para contratar
		loadData();
	}
	
	/**
	 * The request carries rData as its callback, and updateUI runs only when isErrorManager
	 * reports no error, so a failed request leaves the pager untouched.
	 */
	private void loadData(){
		//CallBacks
		Runnable rData = new Runnable() {
			public void run() {
				if(!isErrorManager())	updateUI();
			}
		};
		
		ConnectToServerAsyncTask dataAT = new ConnectToServerAsyncTask();
		dataAT.execute(
					new Connect_Holder("empleados.php", "op=dame_datos&tipo=1",2,null,rData)
		);		
	}
	
	/**
	 * Reads the list from receivedData under "datos" then "empleados", so it must only run after a
	 * reply with that shape has arrived. Entries whose page comes back null are skipped, so the
	 * page count can be lower than the array length.
	 */
	private void updateUI(){
		final HorizontalPager hp = (HorizontalPager)getView().findViewById(R.id.contratar_empleado_hp);
		hp.setItemDivider(1F);
		
		LinearLayout ll_indicator = (LinearLayout)getView().findViewById(R.id.contratar_empleado_ll_pageindicator);
		// Both containers are emptied first because updateUI runs again after each hire; without
		// this the pages and indicators would be appended a second time.
		ll_indicator.removeAllViews();
		hp.removeAllViews();
		
		JSONArray empleados = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("empleados").toJSONArray();
		EntrenadorEmp entrenador;
		View v;
		for(int i=0; i<empleados.length(); i++){
			entrenador = new EntrenadorEmp(
					Data.getInstance(empleados).getJSONObject(i).toJSONObject(),
						true //Indica que es info para contratar el jugador
			);
			
			v = getItemView(entrenador, i);
			if(v != null)	hp.addView(v);
		}
		hp.setSeparadorView(
				(LinearLayout)getView().findViewById(R.id.contratar_empleado_ll_pageindicator)
		);
		
		// Starts on the first page; a hired page's scale animation, set up in getItemView, later
		// moves the pager to its last page when that animation ends.
		hp.setCurrentScreen(0, true);
	}
	
	/**
	 * Builds one pager page, or returns null when the entry is null or inflation fails. The hire
	 * panel is shown only when the entry is not isMejorable and idx is not 0, so the first entry
	 * always gets the hired panel. For example, entries 0, 1 and 2 all with isMejorable false give
	 * hired, hire, hire. Both branches then fill the three stat lines by replacing "$$$" in each
	 * translated text with the entry's number. Only hire pages set tv_02 and tv_03 to bold.
	 */
	private View getItemView(final EntrenadorEmp entrenador, int idx){
		if(entrenador == null) return null;
		
		View v = null;
		v = Layer.inflar(getActivity().getApplicationContext(), R.layout.item_contratar_empleado, null, false);
		if(v == null)	return null;
		
		// The CDN key is "mobile." followed by the entry's mini image name.
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile." + entrenador.getImagenMini()),
				(ImageView)v.findViewById(R.id.item_contratar_empleado_iv_foto),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
		);
		
		((TextView)v.findViewById(R.id.item_contratar_empleado_tv_title)).setText(entrenador.getNombre());
		
		((TextView)v.findViewById(R.id.item_contratar_empleado_tv_nivel))
			.setText("* "+Lang.get("comun","nivel")+": "+entrenador.getNivel());
		
		//Contratar
		if(!entrenador.isMejorable() && idx!=0){
			v.findViewById(R.id.item_contratar_empleado_ll_contratado).setVisibility(View.GONE);
			v.findViewById(R.id.item_contratar_empleado_ll_contratar).setVisibility(View.VISIBLE);
			
			((TextView)v.findViewById(R.id.item_contratar_empleado_tv_contratar)).setText(Lang.get("empleados","contratar"));
			// entrenador is final so this listener can pass the same entry on to the confirmation
			// layer.
			v.findViewById(R.id.item_contratar_empleado_iv_contratar).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadContratarMejorarConfirmacion(entrenador);
				}
			});
			
			//-- Tipo coste
			//Si es de tipo shield cargar la imagen de shield
			if(entrenador.getTipoCoste() == 1){
				// A cost type of 1 loads a team-specific shield icon keyed by Config.id_equipo;
				// any other value uses the local budget drawable.
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png"),
						(ImageView)v.findViewById(R.id.item_contratar_empleado_iv_tipo),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
			}
			//Si es de tipo dinero cargar la imagen correspondiente
			else	((ImageView)v.findViewById(R.id.item_contratar_empleado_iv_tipo)).setImageResource(R.drawable.ico_budget);	
			//-- Fin tipo coste
			
			//Coste
			String coste = "";
			//Si el precio está de oferta mostrar precio original y oferta
			if(entrenador.isOferta()){				
				// On offer, the original price gets its own row and the main line is labelled as
				// the offer; for an original cost of 1000 now 800, the row shows the formatted
				// 1000 and the main line the formatted 800.
				v.findViewById(R.id.item_contratar_empleado_ll_coste_original).setVisibility(View.VISIBLE);
					
				//Mostrar coste normal del jugador cuando esta de oferta
				((TextView)v.findViewById(R.id.item_contratar_empleado_tv_coste_original))
					.setText(Lang.get("subasta","coste") + ":");
				((TextView)v.findViewById(R.id.item_contratar_empleado_tv_coste_original_value))
					.setText(Functions.formatearNumero(entrenador.getCosteCantidadOriginal()));
				
				coste = Lang.get("comun","oferta") + ": ";
			}
			else{
				// Without an offer the original-price row is hidden and the main line carries the
				// normal cost label.
				v.findViewById(R.id.item_contratar_empleado_ll_coste_original).setVisibility(View.GONE);
				
				coste = Lang.get("subasta","coste") + ": ";
			}
			
			((TextView)v.findViewById(R.id.item_contratar_empleado_tv_coste))
				.setText(coste + Functions.formatearNumero(entrenador.getCosteCantidad()));
			//Fin coste
			
			((TextView)v.findViewById(R.id.item_contratar_empleado_tv_02)).setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			((TextView)v.findViewById(R.id.item_contratar_empleado_tv_03)).setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}
		//Contratado
		else{
			// Hired pages swap panels and play a scale from six times size down to normal around
			// the centre, lasting 800 ms with a bounce.
			v.findViewById(R.id.item_contratar_empleado_ll_contratar).setVisibility(View.GONE);
			v.findViewById(R.id.item_contratar_empleado_ll_contratado).setVisibility(View.VISIBLE);
			v.findViewById(R.id.item_contratar_empleado_ll_contratado)
				.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_center));
			
			//Scale
			ScaleAnimation sa = new ScaleAnimation(6.0f, 1.0f, 6.0f, 1.0f, 
										Animation.RELATIVE_TO_SELF, 0.5f,
				                        Animation.RELATIVE_TO_SELF, 0.5f
			);
			sa.setDuration(800);
			sa.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				// Pages are added in array order, so getChildCount()-1 is the last one; with four
				// pages this scrolls to screen 3. The null check covers the lookup finding no
				// pager.
				public void onAnimationEnd(Animation animation) {
					//Scroll hasta la ultima view contratada después de terminar la animación
					HorizontalPager hp = (HorizontalPager)getView().findViewById(R.id.contratar_empleado_hp);
					if(hp != null)	
						hp.setCurrentScreen(hp.getChildCount()-1,true);
				}
			});
			sa.setInterpolator(new BounceInterpolator());
			v.findViewById(R.id.item_contratar_empleado_ll_contratado).startAnimation(sa);
			//Fin scale
		}
		//Fin contratado
		
		//Huecos mejora nivel max mejora
		((TextView)v.findViewById(R.id.item_contratar_empleado_tv_01))
			.setText(Lang.get("empleados", "huecos_mejora")
					.replace("$$$", entrenador.getHuecosMejora()+"")
			);
		
		//Nivel maximo
		((TextView)v.findViewById(R.id.item_contratar_empleado_tv_02))
			.setText(Lang.get("empleados","max_nivel_mejora")
					.replace("$$$", entrenador.getMaxNivelMejora()+"")
			);
		
		//Huecos entrenamiento
		((TextView)v.findViewById(R.id.item_contratar_empleado_tv_03))
			.setText(Lang.get("empleados","huecos_entrenamiento")
					.replace("$$$", entrenador.getHuecosEntrenamiento()+"")
			);
		
		return v;
	}
	
	/**
	 * The background image is team-specific, keyed by Config.id_equipo.
	 */
	private void loadResources() {		
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.background_inside_"+Config.id_equipo+".jpg"),
				(ImageView)getView().findViewById(R.id.mejorar_jugador_background)
		);
	}
	
	private void setListeners() {}
	
	private void loadTextos() {
		
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion))
			.setText(Lang.get("seccion","contratar_empleado"));
	}
	
	/**
	 * The timed event named after the class is started here and ended with the same name in
	 * onStop, so each visit to the screen is timed once.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+this.getClass().getName(),true);
	}
	
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
		super.onStop();
	}

	/**
	 * Builds a yes/no layer whose message is filled by Functions.replaceText with the employee
	 * name and formatted cost. Both buttons remove the layer; only yes goes on to send the hire
	 * request.
	 */
	private void loadContratarMejorarConfirmacion(final EntrenadorEmp entrenador){
		//Añadir capa de confirmacion
		View vc = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
		if(vc == null) return;
		// The layer gets the layout's resource id as its view id because the buttons remove it by
		// that same id through removeLayerById.
		vc.setId(R.layout.inc_alerta_confirmacion_sino);
		
		//No
		vc.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no)
			.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
				}
			});
		((TextView)vc.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no))
			.setText(Lang.get("comun","no"));
		
		//Si
		vc.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The layer is removed before the request starts, so the confirmation is gone
					// while the server call runs.
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);	//Borrar capa confirmacion
					contratarEmpleado(1, entrenador);
				}
			});
		((TextView)vc.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si))
			.setText(Lang.get("comun","si"));
		
		//Cargar mensaje
		((TextView)vc.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje))
			.setText(
					Functions.replaceText(
							Lang.get("empleados", "seguro_contratar"),
							entrenador.getNombre(),
							Functions.formatearNumero(entrenador.getCosteCantidad())
					)
			);
		
		//Cargar imagen de alerta
		((ImageView)vc.findViewById(R.id.inc_alerta_confirmacion_sino_iv))
			.setImageResource(R.drawable.alert_ok);
		//Mostrar confirmacion
		miInterfaz.setLayer(vc);
	}

	/**
	 * Sends the hire request, where tipo goes into the query; the only caller passes 1. On success
	 * the reply must hold both "empleados", loaded into Empleados, and "datos" then "empleados",
	 * which updateUI reads. An analytics design event is sent only when
	 * Config.config_game_analytics_abierto is set: cost type 1 logs shields spent, any other type
	 * logs cash, each with the cost amount.
	 */
	private void contratarEmpleado(final int tipo, final EntrenadorEmp entrenador) {
		//CallBacks
		Runnable rContratar = new Runnable() {
			public void run() {
				if(!isErrorManager()){
					//Cargar nueva información de empleado
					Empleados.loadEmpleados(
										Data.getInstance(receivedData).getJSONObject("empleados").toJSONObject()
					);
					
					//Actualizar interfaz
					updateUI();
					
					if(Config.config_game_analytics_abierto){
						GameAnalytics.newDesignEvent(
								(entrenador.getTipoCoste()==1?"ShieldsGastados:Empleados":"CashGastado:Empleados"),
																entrenador.getCosteCantidad()
						);
					}
				}
			}
		};
		
		ConnectToServerAsyncTask contratarAT = new ConnectToServerAsyncTask();
		contratarAT.execute(
					new Connect_Holder("empleados.php", "op=mejora&&tipo="+tipo, 2, null, rContratar)
		);
	}
	
	public void onDestroyView() {
		idr.updateEquipo();
	    super.onDestroyView();
	}
}
