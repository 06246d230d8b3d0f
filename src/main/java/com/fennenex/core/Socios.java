package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.data.Config;
import com.fennenex.data.Empleados;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;

/**
 * Partners screen: the user's partner code (from the partners' unlock level on, as in MiCuenta),
 * the most partners the finance employee allows and the pending partner requests, which also set
 * the menu badge.
 */
public class Socios extends CommonFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.socios, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		loadTextos();
		loadDatos();
	}
	
	private void loadTextos()
	{
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "socios"));
		((TextView)getView().findViewById(R.id.socios_tv_codigo_titulo)).setText(Lang.get("socios", "codigo"));
		((TextView)getView().findViewById(R.id.socios_tv_max_titulo)).setText(Lang.get("socios", "max_socios"));
		((TextView)getView().findViewById(R.id.socios_tv_solicitudes_titulo)).setText(Lang.get("socios", "solicitudes"));
	}
	
	private void loadDatos()
	{
		// Codigo de socio
		((TextView)getView().findViewById(R.id.socios_tv_codigo)).setText(Usuario.getInstance().getNivel() >= Config.config_min_nivel_socios
				? Usuario.getInstance().getCodigoSocio()
				: Lang.get("comun", "bloqueado_nivel").replace("$$$", Config.config_min_nivel_socios+""));
		// Maximo de socios
		((TextView)getView().findViewById(R.id.socios_tv_max)).setText(Empleados.getFinanzasEmp().getMaxSocios()+"");
		// Solicitudes pendientes, tambien en la bolita del menu
		((TextView)getView().findViewById(R.id.socios_tv_solicitudes)).setText(Usuario.getInstance().getNumSolicitudesSocios()+"");
		updateNumSolicitudesSocios(Usuario.getInstance().getNumSolicitudesSocios());
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop()
	{
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
}
