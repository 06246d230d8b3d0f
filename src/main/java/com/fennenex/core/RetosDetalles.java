/*
 * Shows one side of a challenge: name, attack, defence, shield, players on the pitch and
 * equipment. The constructor picks datos.local or datos.visitante from the response, builds a Cdn
 * from that side's two CDN fields and formats the stats once. onActivityCreated then writes the
 * texts, loads the images, schedules player placement on the TerrenoView and inflates one row per
 * equipment item.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.data.Cdn;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;
import com.fennenex.view.TerrenoView;

import org.json.JSONObject;

public class RetosDetalles extends CommonFragment {
	private JSONObject rd;
	private JSONObject datos = null;
	private String nombre;
	private String ataque;
	private String defensa;
	private int id_equipo;
	/**
	 * Set only for the away side when both sides share an id_equipo, then passed to the
	 * TerrenoView.
	 */
	private boolean equipacionVisitante = false;
	/**
	 * Built from the chosen side's cdn_equipo and cdn_equipo_personalizadas and used for equipment
	 * images and for placing players; the background and shield use Config.cdn instead.
	 */
	private Cdn cdn;
	
	public RetosDetalles(boolean local, JSONObject rData) {
		this.rd = rData;
		if(!local){
			int local_id_equipo = Data.getInstance(rd).getJSONObject("datos").getJSONObject("local").getInt("id_equipo").toInt();
			int visitante_id_equipo = Data.getInstance(rd).getJSONObject("datos").getJSONObject("visitante").getInt("id_equipo").toInt();
			// Example: local id_equipo 12 and visitante id_equipo 12 with local false give true;
			// with local true the comparison is never made.
			if(local_id_equipo == visitante_id_equipo){
				this.equipacionVisitante = true;
			}
		}
		this.datos = Data.getInstance(rd).getJSONObject("datos").getJSONObject(local?"local":"visitante").toJSONObject();
		this.cdn = new Cdn(
				Data.getInstance(datos).getString("cdn_equipo").toString(), 
				Data.getInstance(datos).getString("cdn_equipo_personalizadas").toString());
		this.id_equipo = Data.getInstance(datos).getInt("id_equipo").toInt();
		this.nombre = Data.getInstance(datos).getString("nombre").toString();
		this.ataque = Functions.formatearNumero(Data.getInstance(datos).getInt("ataque").toInt());
		this.defensa = Functions.formatearNumero(Data.getInstance(datos).getInt("defensa").toInt());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.retos_detalles, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadTextos();
		loadResources();
		
		final TerrenoView terreno = (TerrenoView) getView().findViewById(R.id.retos_detalles_terreno_de_juego);
		terreno.setMiInterfaz(miInterfaz);
		terreno.setEquipacionVisitante(equipacionVisitante);
		// Player placement is queued on the pitch view and then delayed a further 300 ms by a
		// Handler created on the UI thread, so it runs later rather than inside onActivityCreated.
		terreno.post(new Runnable() {
            @Override
            public void run() {
            	Handler h = new Handler();
            	h.postDelayed(new Runnable() {
            		@Override
            		public void run() {
            			terreno.addJugadoresAlTerreno(cdn, id_equipo, Data.getInstance(datos).getJSONObject("plantilla").toJSONObject());
					}
				}, 300);
            }
        });
		
		inflarEquipamientos();
	}
	
	private void loadTextos(){
		((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "retos"));
		
		((TextView) getView().findViewById(R.id.retos_detalles_tv_equipamientos)).setText(Lang.get("comun", "equipamientos"));
		
		((TextView) getView().findViewById(R.id.retos_detalles_tv_nombre_usuario)).setText(this.nombre);
		((TextView) getView().findViewById(R.id.retos_detalles_tv_ataque)).setText(this.ataque);
		((TextView) getView().findViewById(R.id.retos_detalles_tv_defensa)).setText(this.defensa);
	}
	
	private void loadResources(){
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.background_details_" + Config.id_equipo + ".jpg"),
				(ImageView) getView().findViewById(R.id.retos_detalles_iv_background), 
				null, 
				ImageOptions.getInstance().getImageBackgroundOptions());
		
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.shield_" + this.id_equipo + ".png"),
				(ImageView) getView().findViewById(R.id.retos_detalles_iv_escudo), 
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
	}
	
	/**
	 * Shows the equipment heading only when datos.equipamientos has at least one element, then
	 * inflates one item per element and appends it to the LinearLayout in array order.
	 */
	private void inflarEquipamientos(){
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.retos_detalles_lv);
		
		// comprobar si se muestra en titular "equipamiento" o no
		if(Data.getInstance(this.datos).getJSONArray("equipamientos").toJSONArray().length() > 0){
			getView().findViewById(R.id.retos_detalles_tv_equipamientos).setVisibility(View.VISIBLE);
		}else{
			getView().findViewById(R.id.retos_detalles_tv_equipamientos).setVisibility(View.GONE);
		}
		
		// fichas equipamiento
		for(int i=0; i<Data.getInstance(this.datos).getJSONArray("equipamientos").toJSONArray().length(); i++){
			// Inflated with ll as parent for its layout parameters but not attached, because
			// addView at the end of the loop attaches it.
			View view = Layer.inflar(getActivity(), R.layout.item_retos_equipamiento, ll, false);
			
			JSONObject equipment = Data.getInstance(this.datos).getJSONArray("equipamientos").getJSONObject(i).toJSONObject();
			
			// texto
			((TextView)view.findViewById(R.id.item_retos_equipamiento_tv_nombre)).setText(Data.getInstance(equipment).getString("nombre").toString());
			((TextView)view.findViewById(R.id.item_retos_equipamiento_tv_ataque)).setText(Data.getInstance(equipment).getString("ataque").toString());
			((TextView)view.findViewById(R.id.item_retos_equipamiento_tv_defensa)).setText(Data.getInstance(equipment).getString("defensa").toString());
			
			// imagen
			ImageDownloader.setImageCache(
					this.cdn.getUrl("mobile." + Data.getInstance(equipment).getString("imagen").toString()), 
					(ImageView)view.findViewById(R.id.item_retos_equipamiento_iv),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			// background
			switch(Data.getInstance(equipment).getInt("posicion").toInt()){
				// Posicion values 0 to 4 each pick a background drawable; any other value leaves
				// the image the item layout already has.
				case 0:
					((ImageView)view.findViewById(R.id.item_retos_equipamiento_iv_position)).setImageResource(R.drawable.alllist_back);
				break;
				case 1:
					((ImageView)view.findViewById(R.id.item_retos_equipamiento_iv_position)).setImageResource(R.drawable.gklist_back);
				break;
				case 2:
					((ImageView)view.findViewById(R.id.item_retos_equipamiento_iv_position)).setImageResource(R.drawable.dflist_back);
				break;
				case 3:
					((ImageView)view.findViewById(R.id.item_retos_equipamiento_iv_position)).setImageResource(R.drawable.mdlist_back);
				break;
				case 4:
					((ImageView)view.findViewById(R.id.item_retos_equipamiento_iv_position)).setImageResource(R.drawable.fwlist_back);
				break;
			}
			
			ll.addView(view);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		// The timed event started here is closed in onStop under the same class-name key.
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}

	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
		super.onStop();
	}
}
