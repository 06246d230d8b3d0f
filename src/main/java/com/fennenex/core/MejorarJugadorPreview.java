/*
 * Shows a preview of improving one player, built from the JSON handed to the constructor, and
 * sends the improvement request when the button is tapped. onActivityCreated fills the layout in a
 * fixed order: remote images, translated labels, player data, then the button listener. Each step
 * uses getView(), which exists only after onCreateView has inflated the layout. The before and
 * after cards share one Jugador instance whose convocado value is switched between 0 and 3, so
 * every read depends on the last setConvocado call. Tapping a card opens a player-detail layer
 * with two toggle popups, and onStart and onStop open and close a Flurry timed event under the
 * same name.
 */
package com.fennenex.core;

import android.os.Bundle;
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
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;

import org.json.JSONObject;

public class MejorarJugadorPreview extends CommonFragment
{
	/**
	 * Stores the server response that loadData and the button listener later read from its
	 * datos.jugador object.
	 */
	public MejorarJugadorPreview(JSONObject receivedData)
	{
		this.receivedData = receivedData;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.mejorar_jugador_preview, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The super call comes first so the inherited fragment state is ready before the helpers
		// below touch the view.
		super.onActivityCreated(savedInstanceState);
		loadResources();
		loadTextos();
		loadData();
		setListeners();
	}
	
	private void setListeners() 
	{
		getView().findViewById(R.id.mejorar_jugador_preview_iv_mejorar).setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v) 
			{				
				// The player is rebuilt from receivedData at click time instead of reusing the
				// instance from loadData, so convocado changes made by the cards never reach the
				// request, which uses only the id.
				Jugador j  = new Jugador(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("jugador").toJSONObject());
				// This runnable is passed to the request holder as its callback. When
				// isErrorManager() is true, receivedData is restored from lastReceivedData.
				// Otherwise the user is flagged for a forced return home and the fragment is
				// closed.
				Runnable rMejora = new Runnable() 
				{
							
					@Override
					public void run() 
					{
						if(isErrorManager())
						{
							receivedData = lastReceivedData;
						}
						else
						{
							// Forzamos la redireccion al home
							Usuario.getInstance().setForzarHome(true);
							miInterfaz.finishFragment();
						}
					}
				};
				
				ConnectToServerAsyncTask mejoraAT = new ConnectToServerAsyncTask();
				// The request posts op=mejora with the player id to mejorar_jugador.php, for
				// example jugador=42 for a player whose getId() is 42.
				mejoraAT.execute(new Connect_Holder("mejorar_jugador.php", "op=mejora&jugador="+j.getId(), 2, null, rMejora , 16));
			}
		});
	}

	private void loadData() 
	{
		// This j is final because the two card click handlers below capture it and keep mutating
		// the same object after loadData returns.
		final Jugador j = new Jugador(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("jugador").toJSONObject());
		((TextView)getView().findViewById(R.id.mejorar_jugador_preview_tv_title)).setText(Lang.get("mejorar", "tiempo_mejora") + " " + Functions.getFormattedTextFromSecs(j.getCountdownMejora()));
		
		// Antes
		j.setConvocado(0);
		((TextView)getView().findViewById(R.id.mejorar_jugador_preview_antes_tv_porcentaje)).setText("+"+j.getPctNivel()+"%");
		((ImageView)getView().findViewById(R.id.mejorar_jugador_preview_antes_iv_nivel)).setImageResource(Functions.getLevelImage(false, j.getNivel()));
		
		// The card is drawn from j while convocado is 0, so it shows the state of that moment and
		// not the later value of 3.
		Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, this.getView().findViewById(R.id.mejorar_jugador_preview_carta_jugador_antes), j);
		getView().findViewById(R.id.mejorar_jugador_preview_carta_jugador_antes).setOnClickListener(new View.OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				// The reset is needed because j is left at 3 by the after card, so without it the
				// before card would open the detail with the after values.
				j.setConvocado(0);
				loadFichaJugador(j);
			}
		});
		
		// From here until a card is tapped, the shared player stays at convocado 3, and the after
		// percentage and level are read in that state.
		j.setConvocado(3);
		((TextView)getView().findViewById(R.id.mejorar_jugador_preview_despues_tv_porcentaje)).setText("+"+j.getPctNivel()+"%");
		((ImageView)getView().findViewById(R.id.mejorar_jugador_preview_despues_iv_nivel)).setImageResource(Functions.getLevelImage(false, j.getNivel()));
		
		Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, this.getView().findViewById(R.id.mejorar_jugador_preview_carta_jugador_despues), j);
		getView().findViewById(R.id.mejorar_jugador_preview_carta_jugador_despues).setOnClickListener(new View.OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				// This is set again because the before card's handler may have moved the shared
				// player back to 0.
				j.setConvocado(3);
				loadFichaJugador(j);					
			}
		});	
	}

	/**
	 * Both images come from the CDN with a file name suffixed by Config.id_equipo, so each team
	 * gets its own background and button art, faded in when loaded.
	 */
	private void loadResources() 
	{
		// Fondo
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.background_improve_"+Config.id_equipo+".jpg"),
				(ImageView)getView().findViewById(R.id.mejorar_jugador_preview_background),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
				ImageOptions.getInstance().getImageBackgroundOptions());
		
		// Boton mejorar
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.button_improving_"+Config.id_equipo+".png"),
				(ImageView)getView().findViewById(R.id.mejorar_jugador_preview_iv_mejorar),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
				ImageOptions.getInstance().getImageBackgroundOptions());
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// The page view and the timed event started here are closed in onStop by endTimedEvent
		// with the identical name string.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}

	@Override
	public void onStop() 
	{
		// The event is ended before super.onStop, mirroring onStart, which starts it after
		// super.onStart.
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}	

	/**
	 * Fills the section header and the before and after labels from the Lang tables, using section
	 * and key pairs.
	 */
	private void loadTextos() 
	{
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "mejorar_jugador"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_preview_tv_mejorar)).setText(Lang.get("seccion", "mejorar_jugador"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_preview_tv_antes)).setText(Lang.get("mejorar", "ahora"));
		((TextView)getView().findViewById(R.id.mejorar_jugador_preview_tv_despues)).setText(Lang.get("mejorar", "despues"));
	}
	
	/**
	 * Builds the detail layer for the player in whatever convocado state the caller left it, wires
	 * its close and popup toggles, and hands it to miInterfaz as a layer. Nothing happens if
	 * inflation returns null.
	 */
	private void loadFichaJugador(final Jugador j)
	{
		final View v = Layer.inflar(getActivity(), R.layout.inc_ficha_jugador, null, false);
		if(v != null)
		{
			// The layout resource id doubles as the view id so the close handler can remove this
			// same layer with removeLayerById using that value.
			v.setId(R.layout.inc_ficha_jugador);

			// Close button
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					miInterfaz.removeLayerById(R.layout.inc_ficha_jugador);
				}
			});
			
			// Textos I18N
			((TextView)v.findViewById(R.id.inc_ficha_jugador_puntos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy_partido"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_ptos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel)).setText(Lang.get("puntos", "ptos_nivel").replace("$$$", ""+j.getNivel()));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_entrenamiento)).setText(Lang.get("puntos", "ptos_ef"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_equipamientos)).setText(Lang.get("puntos", "ptos_vg"));
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_total)).setText(Lang.get("comun", "total"));		
			
			// Carta jugador
			Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, v.findViewById(R.id.carta_ll_carta), j, false);
		
			
			v.findViewById(R.id.inc_ficha_jugador_iv_puntos).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View vv) 
				{
					// Consulta el estado del popup
					boolean abierto = false;
					// The popup's current visibility is the only toggle state: visible means the
					// next tap hides it, anything else fills the ten attack and defence fields and
					// shows it.
					abierto = v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).getVisibility() == View.VISIBLE;
					
					// Si esta abierto lo cerramos
					if(abierto)
						v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.GONE);
					else	// Si esta cerrado lo abrimos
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

			v.findViewById(R.id.inc_ficha_jugador_popup_more_info).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View vv) 
				{
					// Consulta el estado del popup
					boolean abierto = false;
					abierto = v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).getVisibility() == View.VISIBLE;
					
					// Si esta abierto lo cerramos
					if(abierto)
						v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.GONE);
					else	// Si esta cerrado lo abrimos
					{
						View item;
						LinearLayout ll = (LinearLayout)v.findViewById(R.id.inc_ficha_jugador_ll_more_info_container);
						// The container is cleared on each open so reopening the popup rebuilds
						// the rows instead of adding them a second time.
						ll.removeAllViews();
						// A null or empty match-info array produces one row that hides the points
						// and text views and shows the no_juega message with $$$ replaced by the
						// real team name.
						if(j.getInfoPartido() == null || j.getInfoPartido().length() <= 0)
						{
							item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
							
							item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos).setVisibility(View.GONE);
							item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto).setVisibility(View.GONE);
							item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.VISIBLE);
							
							((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos)).setText(Lang.get("puntos", "no_juega").replace("$$$", j.getEquipoReal()));						
							ll.addView(item);						
						}
						else
						{
							for(int i=0; i<j.getInfoPartido().length(); i++)
							{
								item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
								// Each element is one scoring entry: puntos is shown as-is and
								// tipo selects the Lang key for its description.
								JSONObject jo = Data.getInstance(j.getInfoPartido()).getJSONObject(i).toJSONObject();
								
								item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.GONE);
								((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos)).setText(Data.getInstance(jo).getString("puntos").toString());
								String txt = Lang.get("puntos", Data.getInstance(jo).getString("tipo").toString()); 
								// parametro is read as an int only to check for presence, with -1
								// as the default. When present, its string form replaces $$$, so a
								// parametro of 2 turns "$$$" into "2".
								if(Data.getInstance(jo).getInt("parametro", -1).toInt() != -1)
									txt = txt.replace("$$$", Data.getInstance(jo).getString("parametro").toString());
								((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto)).setText(txt);
								ll.addView(item);
							}						
						}
						
						v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.VISIBLE);
					}
				}
			});
			
			// The total is attack plus defence match points, for example 4 + 3 shows 7.
			int puntosFantasy = j.getPuntosAtaque() + j.getPuntosDefensa();
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_fantasy_totales)).setText(puntosFantasy+"");
			
			((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_last_match)).setText(j.getResultadoUltimoPartido());
			
			// Mostramos la ficha del jugador
			miInterfaz.setLayer(v);
		}
	}
	
	@Override
	public void onDestroyView() 
	{
		// The update call is made before super.onDestroyView, while this fragment's view still
		// exists.
		idr.updateMejorarJugador();
		super.onDestroyView();
	}

	
}
