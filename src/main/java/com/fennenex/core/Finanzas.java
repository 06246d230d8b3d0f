/*
 * Finance menu screen with bank, members and club shop buttons that each swap in a new fragment.
 * After the view exists, it loads the background and image, sets the labels and listeners, and
 * then loadData decides which entries are visible. The members entry depends on the finance
 * employee in Empleados, and its badge shows the pending request count from Usuario. The club shop
 * entry depends on Config.lic. A timed analytics event covers each visit from onStart to onStop.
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
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;

public class Finanzas extends CommonFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.finanzas, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		loadResources();
		loadTextos();
		loadListeners();
		//cargar la información
		loadData();
	}
	private void loadTextos() {
		((TextView)getView().findViewById(R.id.finanzas_tv_banco))
		.setText(Lang.get("seccion", "banco"));
		((TextView)getView().findViewById(R.id.finanzas_tv_socios))
		.setText(Lang.get("seccion", "socios"));
		((TextView)getView().findViewById(R.id.finanzas_tv_club_shop))
		.setText(Lang.get("seccion", "licencias"));
	}
	
	/**
	 * Public and null-checked on both the view and the badge, so it can be called when this screen
	 * has no view. With 3 pending requests the badge shows "3" and is visible; with 0 or fewer it
	 * is reset to "0" and hidden.
	 */
	public void updateSociosBadge(){
		if(getView()!=null){
			TextView tv_socios = (TextView)getView().findViewById(R.id.finanzas_tv_badge_socios);			
			if(tv_socios!=null){
				if(Usuario.getInstance().getNumSolicitudesSocios()>0){
					tv_socios.setText(Usuario.getInstance().getNumSolicitudesSocios()+"");	
					tv_socios.setVisibility(View.VISIBLE);
				}
				else{
					tv_socios.setText("0");
					tv_socios.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The badge is refreshed only when the members entry is shown. The club shop entry is visible
	 * only when Config.lic equals 10000 exactly; any other value hides it.
	 */
	private void loadData(){
		//Cargar la bolita de socios según el numero de solicitudes pendientes
		if(Empleados.getFinanzasEmp().isSociosEnabled()){
			getView().findViewById(R.id.finanzas_rl_socios).setVisibility(View.VISIBLE);
			updateSociosBadge();
		}
		else{
			getView().findViewById(R.id.finanzas_rl_socios).setVisibility(View.GONE);
		}

		if(Config.lic == 10000){
			getView().findViewById(R.id.finanzas_rl_club_shop).setVisibility(View.VISIBLE);
		}
		else{
			getView().findViewById(R.id.finanzas_rl_club_shop).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when there is no view; otherwise it requests both images and then starts the
	 * button animation.
	 */
	public void loadResources(){
		if(getView()!=null){			
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.menu_background_"+Config.id_equipo+".jpg"),
					(ImageView)getView().findViewById(R.id.finanzas_iv_background),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
					ImageOptions.getInstance().getImageBackgroundOptions()
			);
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.judith_lvl1.png"),
					(ImageView)getView().findViewById(R.id.finanzas_iv_jugador),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
					ImageOptions.getInstance().getImageBackgroundOptions()
			);			
			animButtons();
		}
	}
	
	private void loadListeners() {
		getView().findViewById(R.id.finanzas_iv_banco).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Banco());
			}
		});
		
		getView().findViewById(R.id.finanzas_iv_socios).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Socios());
			}
		});
		
		getView().findViewById(R.id.finanzas_iv_club_shop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the other two buttons, the club shop uses the cambiarDeFragment overload
				// with an extra true argument.
				miInterfaz.cambiarDeFragment(new ClubShop(), true);
			}
		});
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
