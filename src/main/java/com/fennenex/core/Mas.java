/*
 * Fragment that shows a menu screen: it inflates its layout, fills each label from Lang, and loads
 * a team-specific background and logo from the CDN. It then hooks each entry either to a new
 * fragment opened through miInterfaz or to a popup layer built here. There are four popups:
 * promo-code entry, the reward earned from a code, the points table, and a Play Games sign-in
 * prompt. Server calls go through ConnectToServerAsyncTask with a Runnable callback that checks
 * isErrorManager() before it reads receivedData. As a GPSStateListener it shows or hides the
 * ranking row when Play Games state changes.
 */
package com.fennenex.core;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.playgames.GPSController;
import com.fennenex.tools.Functions;

import org.json.JSONObject;

/**
 * updateGPS is the GPSStateListener callback; besides it, Play Games state is checked only once in
 * onActivityCreated and at the moment the ranking entry is clicked.
 */
public class Mas extends CommonFragment implements GPSController.GPSStateListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.mas, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Each later step calls getView(), so it can only run after onCreateView has produced the
		// view, which is why the setup happens here and not in onCreate.
		super.onActivityCreated(savedInstanceState);
        loadResources();
		loadTextos();
		setListeners();
		
		// The reputation row's visibility is decided once from the config flag; nothing later in
		// this class changes it.
		if(Config.config_reputacion_activa)
			getView().findViewById(R.id.mas_rl_reputacion).setVisibility(View.VISIBLE);
		else
			getView().findViewById(R.id.mas_rl_reputacion).setVisibility(View.GONE);
        
        // Only availability is checked here, not readiness, so the row can be visible before
        // sign-in; updateGPS may hide it again later.
        if(GPSController.GetInstancia().GPSIsAvailable())
        	getView().findViewById(R.id.mas_rl_ranking).setVisibility(View.VISIBLE);
        else
        	getView().findViewById(R.id.mas_rl_ranking).setVisibility(View.GONE);
	}
	
	private void loadResources()
	{
		//Fondo
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.menu_background_"+Config.id_equipo+".jpg"),
				(ImageView) getView().findViewById(R.id.mas_iv_background),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
				ImageOptions.getInstance().getImageBackgroundOptions()
		);
		
		//Logo opciones
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.brightness_logo_"+Config.id_equipo+".png"),
				(ImageView) getView().findViewById(R.id.mas_iv_brightness_logo),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
				ImageOptions.getInstance().getImageBackgroundOptions()
		);
	}
	
	private void setListeners()
	{
		// Every click creates a fresh fragment instance rather than reusing one.
		getView().findViewById(R.id.mas_iv_reputacion).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Reputacion reputacion = new Reputacion();
				miInterfaz.cambiarDeFragment(reputacion);
			}
		});
		
		getView().findViewById(R.id.mas_tv_periodico).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs after the request; when isErrorManager() reports an error the
				// news screen is simply not opened.
				Runnable rNews = new Runnable() {			
				@Override
				public void run() {
					if(!isErrorManager())
						loadPeriodico();
				  }
				};
				
				ConnectToServerAsyncTask newsAT = new ConnectToServerAsyncTask();
				// No request body is sent for the news request, unlike the promo-code request,
				// which posts form fields.
				newsAT.execute(new Connect_Holder("noticias.php", null, 2, null, rNews));
			}
		});
		
		getView().findViewById(R.id.mas_tv_ficha_de_equipo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new FichaEquipo());
			}
		});
		
		getView().findViewById(R.id.mas_tv_playgames).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vv) {
				// When signed in the leaderboards open directly; otherwise a confirm popup asks
				// the user to start the Play Games login.
				if(GPSController.GetInstancia().GPSIsReady())
					GPSController.GetInstancia().GPSShowLeaderboards(getActivity());
				else
				{
					View v = Layer.inflar(getActivity(), R.layout.inc_alerta_playgames, null, false);
					if(v!=null)
					{
						// The view id is set to the layout resource id so that removeLayerById
						// with the same value finds this layer; both buttons rely on that match.
						v.setId(R.layout.inc_alerta_playgames);
						((TextView) v.findViewById(R.id.inc_alerta_playgames_tv_msg)).setText(Lang.get("alertas", "play_games"));
						((TextView) v.findViewById(R.id.inc_alerta_playgames_cancel)).setText(Lang.get("comun", "btn_cancelar"));
						v.findViewById(R.id.inc_alerta_playgames_cancel).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								miInterfaz.removeLayerById(R.layout.inc_alerta_playgames);
							}
						});
						((TextView) v.findViewById(R.id.inc_alerta_playgames_ok)).setText(Lang.get("comun", "btn_aceptar"));
						v.findViewById(R.id.inc_alerta_playgames_ok).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								miInterfaz.removeLayerById(R.layout.inc_alerta_playgames);
								// The alert is removed before login starts, so it does not stay on
								// screen behind the sign-in flow.
								GPSController.GetInstancia().UserIniciatedLogin(getActivity());
							}
						});
						
						miInterfaz.setLayer(v);
					}
				}
			}
		});
		
		getView().findViewById(R.id.mas_iv_ayuda).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Ayuda ay = new Ayuda();
				// Help is opened with a "tipo" argument of 0.
				Bundle b  = new Bundle();
				
				b.putInt("tipo", 0);
				ay.setArguments(b);
				
				miInterfaz.cambiarDeFragment(ay);
			}
		});
		
		getView().findViewById(R.id.mas_iv_soporte).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Soporte());
			}
		});
		
		getView().findViewById(R.id.mas_iv_mi_cuenta).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new MiCuenta());
			}
		});
		
		// The points table, prizes and promo-code entries open popups or screens handled by the
		// methods below.
		getView().findViewById(R.id.mas_iv_tabla_de_puntos).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				loadTablaDePuntos();
			}
		});
		
		getView().findViewById(R.id.mas_iv_premios).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMasPremios();
			}
		});
		
		getView().findViewById(R.id.mas_tv_promo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCodigosPromocionales();
			}
		});
		
		getView().findViewById(R.id.mas_tv_mensajes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Mensajes mensajes = new Mensajes();
				miInterfaz.cambiarDeFragment(mensajes);
			}
		});
	}
	
	/**
	 * Shows the promo-code entry popup; on a successful server reply it replaces itself with the
	 * reward popup from loadCodigosPromocionalesRecoger.
	 */
	private void loadCodigosPromocionales()
	{
		// The parent container is passed only so layout params resolve; the view is not attached
		// here but added later through setLayer.
		final View v = Layer.inflar(
				getActivity(), 
				R.layout.inc_codigos_promocionales, 
				miInterfaz.getParentViewContainer(), 
				false
		);
		
		if(v!=null)
		{
			// The id must equal the value used by removeLayerById in the close button and in the
			// validation callback.
			v.setId(R.layout.inc_codigos_promocionales);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_codigos_promocionales);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_codigos_promocionales_tv_cod_pro)).setText(Lang.get("promociones", "codigos_promocionales"));
			((TextView)v.findViewById(R.id.inc_codigos_promocionales_tv_introduce)).setText(Lang.get("promociones", "introducir_cod"));
			((TextView)v.findViewById(R.id.inc_codigos_promocionales_tv_validar)).setText(Lang.get("promociones", "validar"));

			// Posted so the focus request runs after the layer has been attached and laid out; the
			// request targets the whole popup, not the text field.
			v.post(new Runnable() {
				@Override
				public void run() {
					v.requestFocus(163);
				}
			});
			
			final EditText et = (EditText)v.findViewById(R.id.inc_codigos_promocionales_et_codigo);
			et.setFocusable(true);
			et.setFocusableInTouchMode(true);
			// Whenever the field gains or loses focus, the change is logged and a focus request is
			// sent again to the popup container v.
			et.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View vv, boolean hasFocus) {
					Functions.myLog("zzz", "Ahora "+((hasFocus)?"tengo":"no tengo")+" el focus");

					v.requestFocus(163);
				}
			});
			v.findViewById(R.id.inc_codigos_promocionales_et_codigo).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Here v is the touched EditText, because the parameter shadows the outer
					// popup; returning false leaves the touch unconsumed so normal text-field
					// handling still runs.
					v.requestFocus(163);
					return false;
				}
			});
			
			v.findViewById(R.id.inc_codigos_promocionales_iv_validar).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The code is read when validate is tapped, so whatever the field holds at
					// that moment is sent.
					final String codigo = et.getEditableText().toString();
					
					Runnable rValidar = new Runnable() {
						@Override
						public void run() {
							// On success the entry popup is closed first, then the reward popup is
							// built from the reply now in receivedData.
							if(!isErrorManager())
							{
								miInterfaz.removeLayerById(R.layout.inc_codigos_promocionales);
								loadCodigosPromocionalesRecoger();
							}
						}
					};
					
					ConnectToServerAsyncTask validarAT = new ConnectToServerAsyncTask();
					// The typed code goes into the request body form-encoded. An empty field still
					// sends an empty code.
					validarAT.execute(new Connect_Holder("codigo_promocional.php", "op=recoger&codigo="+Uri.encode(codigo), 2, null, rValidar));
				}
			});
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Builds the reward popup from the last server reply; it must only run after a successful
	 * promo-code response has filled receivedData.
	 */
	private void loadCodigosPromocionalesRecoger()
	{
		// Expects the reply to contain datos.premio; the prize object is then read for tipo,
		// cantidad and, for equipment, a nested datos object.
		JSONObject premio = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("premio").toJSONObject();

		View v = Layer.inflar(getActivity(), R.layout.inc_codigos_promocionales_recoger, null, false);
		
		if(v!=null)
		{
			v.setId(R.layout.inc_codigos_promocionales_recoger);

			((TextView)v.findViewById(R.id.inc_codigos_promocionales_recoger_tv_titulo)).setText(Lang.get("promociones", "codigos_promocionales"));
			((TextView)v.findViewById(R.id.inc_codigos_promocionales_recoger_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			
			v.findViewById(R.id.inc_codigos_promocionales_recoger_iv_aceptar).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_codigos_promocionales_recoger);
				}
			});
			
			// Three reward sections exist in the layout; only the one matching tipo is set VISIBLE
			// below.
			View vEscudos = v.findViewById(R.id.inc_codigos_promocionales_recoger_ll_escudos);
			View vCash = v.findViewById(R.id.inc_codigos_promocionales_recoger_ll_cash);
			View vEquipamientos = v.findViewById(R.id.inc_codigos_promocionales_recoger_ll_equipamientos);
			
			//Si es escudos...
			if(Data.getInstance(premio).getInt("tipo").toInt() == 1)
			{
				vEscudos.setVisibility(View.VISIBLE);
				
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.reward_shield_"+Config.id_equipo+".png"), 
						(ImageView)vEscudos.findViewById(R.id.item_daily_escudos_iv),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
				((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
				
				((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));
			}
			else //Si es cash...
			if(Data.getInstance(premio).getInt("tipo").toInt() == 2)
			{
				vCash.setVisibility(View.VISIBLE);
				
				((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
				((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
				
				((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));
			}
			else //Si es equipamientos...
			if(Data.getInstance(premio).getInt("tipo").toInt() == 4)
			{
				vEquipamientos.setVisibility(View.VISIBLE);
				
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(premio).getJSONObject("datos").getString("nombre").toString());
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("ataque").toInt()));
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("defensa").toInt()));
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("partidos_valido").toInt()));
				
				((ImageView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(premio).getJSONObject("datos").getInt("posicion").toInt()));
				
				// The item image key is "mobile." followed by the image path sent by the server.
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile."+Data.getInstance(premio).getJSONObject("datos").getString("imagen").toString()), 
						(ImageView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));
				((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
			}
			else
			{
				// For any other tipo the method returns before setLayer, so no reward popup
				// appears.
				miInterfaz.removeLayerById(R.layout.inc_codigos_promocionales_recoger);
				return;
			}
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Fills every static menu label from Lang by section and key; the header label belongs to the
	 * shared header layout inside this view.
	 */
	private void loadTextos()
	{
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "mas"));
		
		((TextView)getView().findViewById(R.id.mas_tv_mi_cuenta)).setText(Lang.get("seccion", "mi_cuenta"));
		((TextView)getView().findViewById(R.id.mas_tv_ficha_de_equipo)).setText(Lang.get("seccion", "ficha_equipo"));
		((TextView)getView().findViewById(R.id.mas_tv_periodico)).setText(Lang.get("seccion", "periodico"));
		((TextView)getView().findViewById(R.id.mas_tv_ayuda)).setText(Lang.get("seccion", "ayuda"));
		((TextView)getView().findViewById(R.id.mas_tv_soporte)).setText(Lang.get("seccion", "soporte_foro"));
		((TextView)getView().findViewById(R.id.mas_tv_tabla_de_puntos)).setText(Lang.get("seccion", "tabla_puntos"));
		((TextView)getView().findViewById(R.id.mas_tv_playgames)).setText(Lang.get("seccion", "ranking"));
		((TextView)getView().findViewById(R.id.mas_tv_premios)).setText(Lang.get("comun", "premios"));
		((TextView) getView().findViewById(R.id.mas_tv_promo)).setText(Lang.get("seccion", "codigos_promocionales"));
		((TextView) getView().findViewById(R.id.mas_tv_reputacion)).setText(Lang.get("seccion", "reputacion"));
		((TextView)getView().findViewById(R.id.mas_tv_mensajes)).setText(Lang.get("seccion", "mensajes"));
	}
	
	/**
	 * Shows a static points-table popup; it makes no server call, and every text comes from Lang.
	 */
	private void loadTablaDePuntos()
	{		
		final View v = Layer.inflar(getActivity(), R.layout.tabla_de_puntos, null, false);
		
		if(v!=null)
		{
			// The id matches the value passed to removeLayerById by the close button.
			v.setId(R.layout.tabla_de_puntos);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.tabla_de_puntos);
				}
			});
			
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_titulo)).setText(Lang.get("seccion", "tabla_puntos"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_pts1)).setText(Lang.get("puntos", "tabla_pts_1"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_pts2)).setText(Lang.get("puntos", "tabla_pts_2"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_tabla_de_puntos)).setText(Lang.get("seccion", "tabla_puntos"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_01)).setText(Lang.get("puntos", "ptos_x_jugar"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_02)).setText(Lang.get("puntos", "ptos_x_jugar"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_03)).setText(Lang.get("puntos", "ptos_x_jugar_de_titular"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_04)).setText(Lang.get("puntos", "ptos_x_ganar"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_05)).setText(Lang.get("puntos", "ptos_x_empatar"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_06)).setText(Lang.get("puntos", "ptos_x_encajar_muchos_goles"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_07)).setText(Lang.get("comun", "porteros"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_08)).setText(Lang.get("comun", "defensas"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_09)).setText(Lang.get("comun", "medios"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_10)).setText(Lang.get("comun", "delanteros"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_11)).setText(Lang.get("puntos", "ptos_x_expulsion"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_12)).setText(Lang.get("puntos", "jugador_expulsado"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_13)).setText(Lang.get("puntos", "ptos_x_marcar"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_14)).setText(Lang.get("comun", "delanteros"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_15)).setText(Lang.get("comun", "medios"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_16)).setText(Lang.get("comun", "defensas"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_17)).setText(Lang.get("comun", "porteros"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_18)).setText(Lang.get("puntos", "en_propia") + " " +Lang.get("puntos", "cualquier_pos"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_19)).setText(Lang.get("puntos", "ptos_x_no_encajar_goles"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_20)).setText(Lang.get("comun", "porteros"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_21)).setText(Lang.get("comun", "defensas"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_22)).setText(Lang.get("comun", "medios"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_23)).setText(Lang.get("comun", "delanteros"));
			((TextView) v.findViewById(R.id.tabla_de_puntos_tv_24)).setText(Lang.get("puntos", "tabla_expl"));
			
			// The popup becomes visible only here, after all texts and listeners are set.
			miInterfaz.setLayer(v);
		}
	}

	@Override
	public void onStart() {	
		super.onStart();
		
		FlurryAgent.onPageView();
		// The timed event is named after the runtime class, so onStop must build the identical
		// string for endTimedEvent to close the same event.
		FlurryAgent.logEvent("Fragment: "+this.getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		// The timed event is ended before super.onStop(), mirroring how onStart begins it after
		// super.onStart().
		FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
		super.onStop();
	}
	
	@Override
	public void updateGPS() {
		// If Play Games is unavailable nothing changes. If it is available, ready and the row is
		// hidden, the row is shown and the leaderboards open at once. If it is not ready, the row
		// is hidden. If it is ready and the row is already visible, nothing happens.
		if(GPSController.GetInstancia().GPSIsAvailable()) {
			if((GPSController.GetInstancia().GPSIsReady()) && (View.GONE == getView().findViewById(R.id.mas_rl_ranking).getVisibility())) {
				getView().findViewById(R.id.mas_rl_ranking).setVisibility(View.VISIBLE);
				GPSController.GetInstancia().GPSShowLeaderboards(getActivity());
			}
			else if(!GPSController.GetInstancia().GPSIsReady()) {
				getView().findViewById(R.id.mas_rl_ranking).setVisibility(View.GONE);
			}
		}
	}
}
