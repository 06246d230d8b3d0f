/*
 * Team menu screen with four image buttons, each replacing the current fragment with a fresh
 * screen: lineup, training, player upgrade and employee hiring. After the view exists, it loads a
 * team-specific background and an employee image taken from Empleados, starts the button
 * animation, fills the labels from Lang and wires the buttons. A timed analytics event covers each
 * visit from onStart to onStop.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.data.Config;
import com.fennenex.data.Empleados;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;

public class Equipo extends CommonFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.equipo, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		loadResources();
		loadTextos();
		setListeners();
	}
	private void loadTextos() {
		((TextView)getView().findViewById(R.id.equipo_tv_alineacion))
			.setText(Lang.get("seccion", "alineacion"));
		((TextView)getView().findViewById(R.id.equipo_tv_entrenamiento))
			.setText(Lang.get("seccion", "entrenamiento"));
		((TextView)getView().findViewById(R.id.equipo_tv_mejorar_jugador))
			.setText(Lang.get("seccion", "mejorar_jugador"));
		((TextView)getView().findViewById(R.id.equipo_tv_contratar_empleado))
			.setText(Lang.get("seccion", "contratar_empleado"));
	}
	/**
	 * Every tap creates a new fragment instance, so the target screen never keeps state from an
	 * earlier visit.
	 */
	private void setListeners() {
		getView().findViewById(R.id.equipo_iv_alineacion).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Alineacion());
			}
		});
		getView().findViewById(R.id.equipo_iv_entrenamiento).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Entrenamiento());
			}
		});
		getView().findViewById(R.id.equipo_iv_mejorar_jugador).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new MejorarJugador());
			}
		});
		getView().findViewById(R.id.equipo_iv_contratar_empleado).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new ContratarEmpleado());
			}
		});
	}
	/**
	 * Does nothing when there is no view, so it can be called outside the creation path. The
	 * second image comes from Empleados.getSegundoEntrenadorEmp() with no null check, so that
	 * entry must already be loaded. The button animation starts after both image loads have been
	 * requested.
	 */
	public void loadResources() {
		if(getView()!=null) {			
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.menu_background_"+Config.id_equipo+".jpg"),
					(ImageView)getView().findViewById(R.id.equipo_iv_background),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
					ImageOptions.getInstance().getImageBackgroundOptions()
			);
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile."+Empleados.getSegundoEntrenadorEmp().getImagen()),
					(ImageView)getView().findViewById(R.id.equipo_iv_jugador),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
					ImageOptions.getInstance().getImageBackgroundOptions()
			);			
			animButtons();
		}
	}
	/**
	 * The event started here with the class name is ended under the same name in onStop.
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
}
