/*
 * Shows one tournament's rounds, results and rankings inside a fragment. loadData fetches the
 * tournament from "torneos.php". Its callback runs loadJornadas, which reads the "torneo" object
 * from receivedData and uses jornada_actual to choose a view. A negative value gets the knockout
 * view (loadCurrentJornadaElim), tipo 2 gets the group-phase list, and anything else gets the
 * league list. The play button posts a "disputar_jornada" request, shows a preview overlay and
 * then opens RetosResultado, while the ranking overlays from loadRanking can lead to a reward
 * overlay that finishes the fragment. All of these methods share currentJornada, ida and
 * receivedData, and they re-read receivedData on each call instead of caching the tournament.
 */
package com.fennenex.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.adapters.ClasificacionFaseGruposAdapter;
import com.fennenex.adapters.JornadaFaseGruposAdapter;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.IBoxPreview;
import com.fennenex.stickylistheaders.StickyListHeadersListView;
import com.fennenex.tools.Functions;
import com.fennenex.view.ClasificacionEliminatoriaView;
import com.fennenex.view.TDSEliminatoria;
import com.gameanalytics.android.GameAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each view is rebuilt from scratch on every navigation step. Click listeners are re-registered on
 * each render, so the anonymous listeners always capture the torneo object passed to the render
 * that created them.
 */
public class TorneoInside extends CommonFragment{
	/**
	 * Sent as id_torneo in the "dame_datos" query. The value 1 holds only until the constructor
	 * overwrites it.
	 */
	private int id_torneo = 1;
	/**
	 * Round currently displayed, keyed into torneo.jornadas as a string (3 becomes "3").
	 * loadJornadas sets it from jornada_actual, the previous and next arrows in the league and
	 * group views step it by one, and the preview methods read it to pick their layout. Negative
	 * values route to the knockout view.
	 */
	private int currentJornada = 0;
	/**
	 * One adapter instance is reused every time the league ranking overlay opens. Its add method
	 * clears the list first, so reopening the overlay never stacks duplicate rows.
	 */
	private ClasifAdapter clasifadapter = new ClasifAdapter();
	/**
	 * True shows the first leg of a knockout tie, false the second. It decides which of local and
	 * visitante is drawn on the home side and whether "goles" or "goles_vuelta" is read.
	 * loadJornadaPreviewNormal declares a local ida that hides this field inside that method.
	 */
	private boolean ida = true;
	
	/**
	 * Keeps only the tournament id. Nothing else is set up until onActivityCreated.
	 */
	public TorneoInside(int id_torneo){
		this.id_torneo = id_torneo;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.torneos_inside, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		// getView() is non-null from here on, because onCreateView has already returned the
		// inflated layout. Every helper called below depends on that.
		super.onActivityCreated(savedInstanceState);	
		
		// Background and header text are set before loadData so the screen is dressed while the
		// request is still in flight. loadData returns at once, and the actual rendering happens
		// later in its callback.
		loadResources();
		
		loadTextos();
		this.setListeners();
		
		loadData();
	}

	private void loadResources(){
		// The image is loaded through ImageDownloader with a fade-in animation, and its URL is
		// built by Config.cdn from a resource key.
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.background_inside.jpg"), (ImageView) this.getView().findViewById(R.id.torneos_inside_iv_background), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
	}
	
	/**
	 * Public so other code can trigger a refresh. It posts the "dame_datos" request, and rData
	 * runs after the response. It passes show=false, so the first render goes straight to the
	 * round view and never opens the qualification alert.
	 */
	public void loadData(){
		Runnable rData = new Runnable(){
			public void run(){
				// When isErrorManager() reports an error, nothing is rendered and the fragment
				// keeps whatever it showed before.
				if(!isErrorManager())
					loadJornadas(false);
			}
		};
		ConnectToServerAsyncTask dataAT = new ConnectToServerAsyncTask();
		dataAT.execute(
			new Connect_Holder(
				"torneos.php", 
				"op=dame_datos&id_torneo="+id_torneo,
				2,
				null, rData
			)
		);
	}
	
	/**
	 * Chooses a view from jornada_actual. For example, 3 goes to loadCurrentJornada; -2 opens the
	 * qualification alert when show is true, otherwise loadCurrentJornada; -5 picks a leg and
	 * calls loadCurrentJornadaElim; -10 renders nothing in this method.
	 */
	public void loadJornadas(boolean show){
		// Read fresh from receivedData on each call, so a call made after a "disputar_jornada"
		// response works on whatever that response left in receivedData.
		final JSONObject torneo = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("torneo").toJSONObject();
		currentJornada = Data.getInstance(torneo).getInt("jornada_actual").toInt();

		if(currentJornada < 0){
			if(currentJornada == -2){
				// Only an integer value of exactly 1 counts as qualified; any other value,
				// including 0, is treated as eliminated.
				final boolean clasificado = Data.getInstance(torneo).getInt("clasificado").toInt() == 1;
				// show is true only for calls made after the user has acted: the play callback
				// with faseFinal, closing a ranking overlay, or continuing from the preview. That
				// keeps the alert from appearing on the first load.
				if(show){
					View v = Layer.inflar(getActivity(), R.layout.inc_alerta_torneos_clasificado, null, false);
					if(v != null){
						// The layout resource id doubles as the view id, so removeLayerById with
						// the same constant in rCerrar finds this exact overlay.
						v.setId(R.layout.inc_alerta_torneos_clasificado);
						
						((ImageView)v.findViewById(R.id.inc_alerta_torneos_clasificado_iv_marker)).setImageResource(clasificado ? R.drawable.marker_classify : R.drawable.marker_eliminate);
						((TextView)v.findViewById(R.id.inc_alerta_torneos_clasificado_tv_titulo)).setText(Lang.get("torneos", clasificado ? "enhorabuena" : ""));
						((TextView)v.findViewById(R.id.inc_alerta_torneos_clasificado_tv_subtitulo)).setText(Lang.get("torneos", clasificado ? "txt_clasificado" : "no_trophy_msg"));
						((TextView)v.findViewById(R.id.inc_alerta_torneos_clasificado_tv_cerrar)).setText(Lang.get("comun", "cerrar"));
						((TextView)v.findViewById(R.id.inc_alerta_torneos_clasificado_tv_goto)).setText(Lang.get("comun", "continuar"));
						
						// A qualified user goes on to the group view through loadCurrentJornada.
						// Anyone else has the fragment finished with finishFragment.
						final Runnable rCerrar = new Runnable(){
							public void run(){
								miInterfaz.removeLayerById(R.layout.inc_alerta_torneos_clasificado);
								
								if(clasificado)
									loadCurrentJornada(torneo);
								else							
									miInterfaz.finishFragment();
							}
						};
						// Registers rCerrar as the back action, so pressing back behaves like
						// either button.
						miInterfaz.checkBackRunnable(true, rCerrar);
						
						// Both buttons first clear the registered back runnable and then run
						// rCerrar, which is the same path the back action takes, so the result
						// does not depend on which control was used.
						v.findViewById(R.id.inc_alerta_torneos_clasificado_tv_cerrar).setOnClickListener(new OnClickListener(){
							public void onClick(View v){
								miInterfaz.checkBackRunnable(false, null);
								rCerrar.run();
							}
						});
						
						v.findViewById(R.id.inc_alerta_torneos_clasificado_tv_goto).setOnClickListener(new OnClickListener(){
							public void onClick(View v){
								miInterfaz.checkBackRunnable(false, null);
								rCerrar.run();
							}
						});
						
						miInterfaz.setLayer(v);
					}
				}
				else loadCurrentJornada(torneo);
			}
			else{
				// The -2 case was taken by the outer branch, so of the remaining negative values
				// only -10 is filtered out here; for -10 the screen is left untouched.
				if(Data.getInstance(torneo).getInt("jornada_actual").toInt() != -10 && Data.getInstance(torneo).getInt("jornada_actual").toInt() != -2){					
					// The "jugado" marker of the first match's local side in the current round
					// decides which round and leg to show next.
					String jugado_actual = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(Data.getInstance(torneo).getInt("jornada_actual").toInt()+"").getJSONObject("p1").getJSONObject("local").getString("jugado").toString();
					JSONObject jJornada = null;
					// An empty marker means the current round has not started. The code then looks
					// at the key one below: jornada_actual -5 checks "-6". If "-6" has matches,
					// jJornada is "-6"; if it is empty, jJornada falls back to "-5".
					if(jugado_actual.equals("")){
						if(Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject((Data.getInstance(torneo).getInt("jornada_actual").toInt()-1)+"").toJSONObject().length() == 0)
							jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(Data.getInstance(torneo).getInt("jornada_actual").toInt()+"").toJSONObject();
						else
							jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject((Data.getInstance(torneo).getInt("jornada_actual").toInt()-1)+"").toJSONObject();
					}
					else
						jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(Data.getInstance(torneo).getInt("jornada_actual").toInt()+"").toJSONObject();
					// ida becomes false only when the chosen round's marker reads "ida"; an empty
					// marker or any other text keeps the first leg. jJornada decides only the leg,
					// because loadCurrentJornadaElim renders jornadas[currentJornada] itself.
					ida = !Data.getInstance(jJornada).getJSONObject("p1").getJSONObject("local").getString("jugado").toString().equals("ida");
					loadCurrentJornadaElim(torneo);
				}
			}
		}
		else loadCurrentJornada(torneo);
	}

	// Negative jornada values identify the knockout rounds
	private String getReferenciaElim(int jornada){
		// Any value outside -7..-3, such as -2, -1, -10 or a positive round, leaves txt as the
		// empty string, so the title or label shows blank.
		String txt = "";
		switch (jornada) {
		case -7:
			txt = Lang.get("torneos", "dieciseisavos_final");
			break;
		case -6:
			txt = Lang.get("torneos", "octavos_final");
			break;
		case -5:
			txt = Lang.get("torneos", "cuartos_final");
			break;
		case -4:
			txt = Lang.get("torneos", "semifinal");
			break;
		case -3:
			txt = Lang.get("torneos", "final");
			break;
		default:
			break;
		}
		return txt;
	}

	/**
	 * Renders the knockout round stored under currentJornada into the scroll view. Here the arrows
	 * toggle ida between the two legs instead of changing the round, and each toggle re-enters
	 * this method, which rebuilds every row.
	 */
	private void loadCurrentJornadaElim(final JSONObject torneo){
		// The scroll view and the sticky list share one area, so one is hidden whenever the other
		// is shown.
		getView().findViewById(R.id.torneos_inside_stickylist).setVisibility(View.GONE);
		getView().findViewById(R.id.torneos_inside_sv).setVisibility(View.VISIBLE);
		
		final JSONObject jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(currentJornada+"").toJSONObject();
		getView().findViewById(R.id.torneos_inside_tv_eliminatoria_idavuelta).setVisibility(View.VISIBLE);
		// A tie has only two legs. The first leg hides the "previous" arrow and the second hides
		// "next", so the arrows can only flip between the two.
		if(ida){
			((TextView)getView().findViewById(R.id.torneos_inside_tv_eliminatoria_idavuelta)).setText(Lang.get("torneos", "ida"));
			getView().findViewById(R.id.torneos_inside_iv_anterior).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.torneos_inside_iv_posterior).setVisibility(View.VISIBLE);
		}
		else{
			((TextView)getView().findViewById(R.id.torneos_inside_tv_eliminatoria_idavuelta)).setText(Lang.get("torneos", "vuelta"));
			getView().findViewById(R.id.torneos_inside_iv_anterior).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.torneos_inside_iv_posterior).setVisibility(View.INVISIBLE);
			
		}
		// setOnClickListener replaces the previous listener, so re-rendering never stacks
		// handlers. torneo is the same object captured on the first entry.
		getView().findViewById(R.id.torneos_inside_iv_posterior).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ida = false;
				loadCurrentJornadaElim(torneo);
			}
		});
		getView().findViewById(R.id.torneos_inside_iv_anterior).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ida = true;
				loadCurrentJornadaElim(torneo);
			}
		});
		((TextView)getView().findViewById(R.id.torneos_inside_tv_titulo)).setText(getReferenciaElim(currentJornada));
		
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.torneos_inside_ll_container);
		// Cleared first; without this, each leg toggle would append a second copy of every row.
		ll.removeAllViews();
		
		// Expects the matches under the keys "p1".."pN", where N is the number of keys in the
		// round. In the final (-3) only "p1" is listed here, because "p2" is drawn in the separate
		// third-place block further down.
		for(int i=1; i<=jJornada.length(); i++){
			if(currentJornada == -3 && i > 1)
				break;
			String jid = "p"+i;
			JSONObject currentPartido = Data.getInstance(jJornada).getJSONObject(jid).toJSONObject();
			// A match that comes back as an empty object is skipped, and no row is added for it.
			if(currentPartido.length() == 0)
				continue;
			
			final JSONObject local = Data.getInstance(currentPartido).getJSONObject("local").toJSONObject();
			final JSONObject visitante = Data.getInstance(currentPartido).getJSONObject("visitante").toJSONObject();
			// The row is inflated against ll for its layout parameters but not attached, so
			// ll.addView below adds it exactly once.
			View v = Layer.inflar(getActivity(), R.layout.item_torneos_inside_rival_jornada, ll, false);
			if(v != null){
				// If neither team is the user, both slots get the generic images. If the user is
				// local, the team image goes in the home slot for the first leg and the away slot
				// for the second. If the user is visitante, it is the reverse, matching how the
				// sides swap between legs.
				if(Data.getInstance(local).getInt("id").toInt() != Usuario.getInstance().getUserId() && Data.getInstance(visitante).getInt("id").toInt() != Usuario.getInstance().getUserId()){
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo)).setImageResource(R.drawable.tournament_teamhome);
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo)).setImageResource(R.drawable.tournament_teamaway);
				}
				else if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId()){
					if(ida)
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamhome_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					else
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamaway_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				else{
					if(!ida)
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamhome_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					else
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamaway_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));		
				}
				
				// ida is read when the click happens, not when the row is built. The home slot
				// therefore opens local in the first leg and visitante in the second. "rival" is
				// true whenever the chosen id is not the user's.
				v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						
						int id = Data.getInstance(ida ? local : visitante).getInt("id").toInt();
						int id_equipo = Data.getInstance(ida ? local : visitante).getInt("id_equipo").toInt();
						
						FichaEquipo fe = new FichaEquipo();
						Bundle b = new Bundle();
						b.putBoolean("rival", Usuario.getInstance().getUserId() != id);
						b.putInt("id_equipo", id_equipo);
						b.putInt("id", id);
						fe.setArguments(b);
						miInterfaz.cambiarDeFragment(fe);
					}
				});
				
				// Mirror of the home slot: it opens visitante in the first leg and local in the
				// second.
				v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						
						int id = Data.getInstance(!ida ? local : visitante).getInt("id").toInt();
						int id_equipo = Data.getInstance(!ida ? local : visitante).getInt("id_equipo").toInt();
						
						FichaEquipo fe = new FichaEquipo();
						Bundle b = new Bundle();
						b.putBoolean("rival", Usuario.getInstance().getUserId() != id);
						b.putInt("id_equipo", id_equipo);
						b.putInt("id", id);
						fe.setArguments(b);
						miInterfaz.cambiarDeFragment(fe);
					}
				});
				((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_home)).setText(Data.getInstance(ida ? local : visitante).getString("nombre").toString());
				((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_away)).setText(Data.getInstance(ida ? visitante : local).getString("nombre").toString());
				// The score is shown once the local side's value for the displayed leg is not "-".
				// msg always puts local's goals first, so local 2 and visitante 1 in goles_vuelta
				// gives "2-1" even when the second leg lists visitante on the home side.
				if((ida && !Data.getInstance(local).getString("goles").toString().equals("-")) || (!ida && !Data.getInstance(local).getString("goles_vuelta").toString().equals("-"))){
					v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_result);
					String msg = Data.getInstance(local).getInt(ida ? "goles" : "goles_vuelta").toInt()+"-"+Data.getInstance(visitante).getInt(ida ? "goles" : "goles_vuelta").toInt();
					((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result)).setText(msg);
				}
				else{
					v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.GONE);
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_versus);
				}
				
				// The shields follow the same swap as the names: shield1 is the side shown at home
				// for the current leg.
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(ida ? local : visitante).getInt("id_equipo").toInt()+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield1));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(ida ? visitante : local).getInt("id_equipo").toInt()+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield2));
			
				ll.addView(v);
			}
		}
		
		// In the final, the leg label becomes the final's name, both arrows are hidden, the
		// third-place block is filled from "p2", and the ad banner is hidden. Every other round
		// hides that block and shows the banner again.
		if(currentJornada == -3){
			((TextView)getView().findViewById(R.id.torneos_inside_tv_eliminatoria_idavuelta)).setText(getReferenciaElim(currentJornada));
			getView().findViewById(R.id.torneos_inside_iv_anterior).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.torneos_inside_iv_posterior).setVisibility(View.INVISIBLE);

			getView().findViewById(R.id.torneos_inside_ll_tercer_y_cuarto).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.home_ad_banner).setVisibility(View.GONE);
			((TextView)getView().findViewById(R.id.torneos_inside_tv_eliminatoria_tercer_y_cuarto)).setText(Lang.get("torneos", "tercer_puesto"));
			// The third-place block reuses the row layout's view ids, so cargarTercerCuartoPuesto
			// can look them up inside that container.
			cargarTercerCuartoPuesto(Data.getInstance(jJornada).getJSONObject("p2").toJSONObject(), getView().findViewById(R.id.torneos_inside_ll_tercer_y_cuarto));
		}
		else{
			getView().findViewById(R.id.torneos_inside_ll_tercer_y_cuarto).setVisibility(View.GONE);
			getView().findViewById(R.id.home_ad_banner).setVisibility(View.VISIBLE);
		}
			
		// Opens the shop. The overlay views are not touched here.
		getView().findViewById(R.id.torneos_inside_iv_reforzar_equipo).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Tienda());
			}
		});
		
		((TextView)getView().findViewById(R.id.torneos_inside_tv_reforzar_equipo)).setText(Lang.get("torneos", "reforzar_equipo"));
		
		// faseFinal is false, so a successful play leads to the preview overlay rather than a
		// plain reload.
		getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				procesarJornada(torneo, false);
			}
		});
		((TextView)getView().findViewById(R.id.torneos_inside_tv_jugar_jornada)).setText(Lang.get("comun", "continuar"));
		((TextView)getView().findViewById(R.id.torneos_inside_tv_jugar_jornada_coste)).setText(Config.config_torneos_coste_partido+"");
		
		// The same "jugado" marker that loadJornadas reads, taken from the round being displayed.
		String jugado = Data.getInstance(jJornada).getJSONObject("p1").getJSONObject("local").getString("jugado").toString();
		
		// Play is allowed on the first leg only while the marker is "", and on the second leg only
		// while it is "ida". For example, marker "ida" while viewing the first leg disables the
		// button.
		if((ida && jugado.equals("")) || (!ida && jugado.equals("ida"))){
			getView().findViewById(R.id.torneos_inside_rl_jugar_jornada).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
			getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setEnabled(true);
		}
		else{
			getView().findViewById(R.id.torneos_inside_rl_jugar_jornada).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
			getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setEnabled(false);
		}
	}
	
	/**
	 * Fills the third-place match into v without the leg swap the knockout rows use: local is
	 * always drawn at home and visitante away. The shared ida field still picks whether "goles" or
	 * "goles_vuelta" is shown.
	 */
	private void cargarTercerCuartoPuesto(final JSONObject currentPartido, View v){
		final JSONObject local = Data.getInstance(currentPartido).getJSONObject("local").toJSONObject();
		final JSONObject visitante = Data.getInstance(currentPartido).getJSONObject("visitante").toJSONObject();
		// Only one slot can hold the user's team image. A user who is not in this match leaves
		// both slots with the generic images.
		if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId()){
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamhome_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));			
		}
		else if(Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId()){
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamaway_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		}
		else{
			((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo)).setImageResource(R.drawable.tournament_teamhome);
			((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo)).setImageResource(R.drawable.tournament_teamaway);
		}
		
		// These handlers open local and visitante directly, because this block never swaps sides.
		v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				FichaEquipo fe = new FichaEquipo();
				Bundle b = new Bundle();
				b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(local).getInt("id").toInt());
				b.putInt("id_equipo", Data.getInstance(local).getInt("id_equipo").toInt());
				b.putInt("id", Data.getInstance(local).getInt("id").toInt());
				fe.setArguments(b);
				miInterfaz.cambiarDeFragment(fe);
			}
		});
		
		v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				FichaEquipo fe = new FichaEquipo();
				Bundle b = new Bundle();
				b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(visitante).getInt("id").toInt());
				b.putInt("id_equipo", Data.getInstance(visitante).getInt("id_equipo").toInt());
				b.putInt("id", Data.getInstance(visitante).getInt("id").toInt());
				fe.setArguments(b);
				miInterfaz.cambiarDeFragment(fe);
			}
		});
		((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_home)).setText(Data.getInstance(local).getString("nombre").toString());
		((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_away)).setText(Data.getInstance(visitante).getString("nombre").toString());
		// Same score rule as the knockout rows: hidden while local's value for the chosen leg is
		// "-", otherwise shown as local's goals, a dash, then visitante's goals.
		if((ida && !Data.getInstance(local).getString("goles").toString().equals("-")) || (!ida && !Data.getInstance(local).getString("goles_vuelta").toString().equals("-"))){
			v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.VISIBLE);
			((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_result);
			String msg = Data.getInstance(local).getInt(ida ? "goles" : "goles_vuelta").toInt()+"-"+Data.getInstance(visitante).getInt(ida ? "goles" : "goles_vuelta").toInt();
			((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result)).setText(msg);
		}
		else{
			v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.GONE);
			((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_versus);
		}
				
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(local).getInt("id_equipo").toInt()+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield1));
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(visitante).getInt("id_equipo").toInt()+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield2));
	}
	
	/**
	 * With a null torneo nothing happens. tipo 2 with a positive round or -2 goes to the group
	 * view, and everything else goes to the league view. For example, tipo 2 and round 3 gives the
	 * group view, while tipo 1 and round 3 gives the league view.
	 */
	private void loadCurrentJornada(final JSONObject torneo){
		if(torneo != null){
			if(Data.getInstance(torneo).getInt("tipo").toInt() == 2 && (currentJornada > 0 || currentJornada == -2))
				loadCurrentJornadaChampionsFaseGrupos(torneo);
			else
				loadCurrentJornadaLiga(torneo);
		}
	}
	
	/**
	 * Draws the group-phase round into the sticky list. The arrows step currentJornada and
	 * re-dispatch through loadCurrentJornada, which keeps returning here while the round stays
	 * positive.
	 */
	private void loadCurrentJornadaChampionsFaseGrupos(final JSONObject torneo){
		getView().findViewById(R.id.torneos_inside_sv).setVisibility(View.GONE);
		getView().findViewById(R.id.torneos_inside_stickylist).setVisibility(View.VISIBLE);
		
		// Group rounds have no legs, so the first-leg/second-leg label is hidden.
		getView().findViewById(R.id.torneos_inside_tv_eliminatoria_idavuelta).setVisibility(View.GONE);
		
		// While jornada_actual is -2, a currentJornada of -2 is replaced by 6 so the list has a
		// real round to show. Other values stay as they are, so after an arrow click from 6 to 5
		// the 5 is kept.
		if(Data.getInstance(torneo).getInt("jornada_actual").toInt() == -2)
			currentJornada = currentJornada == -2 ? 6 : currentJornada;
			
		// A new adapter is built for each render and given every round's data along with
		// currentJornada, so the adapter itself chooses which round to list.
		final JornadaFaseGruposAdapter fasegruposadapter = new JornadaFaseGruposAdapter(getActivity(), miInterfaz);
		((StickyListHeadersListView) getView().findViewById(R.id.torneos_inside_stickylist)).setAdapter(fasegruposadapter);
		fasegruposadapter.add(Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject(), currentJornada);
		fasegruposadapter.notifyDataSetChanged();
		
		// "next" is hidden on the last round (total_jornadas) and "previous" on round 1, so the
		// arrows cannot leave the range 1..total_jornadas.
		if(currentJornada == Data.getInstance(torneo).getInt("total_jornadas").toInt())
			getView().findViewById(R.id.torneos_inside_iv_posterior).setVisibility(View.INVISIBLE);
		else
			getView().findViewById(R.id.torneos_inside_iv_posterior).setVisibility(View.VISIBLE);
		
		if(currentJornada > 1)
			getView().findViewById(R.id.torneos_inside_iv_anterior).setVisibility(View.VISIBLE);
		else
			getView().findViewById(R.id.torneos_inside_iv_anterior).setVisibility(View.INVISIBLE);
		((TextView)getView().findViewById(R.id.torneos_inside_tv_titulo)).setText(Lang.get("comun", "jornada_de").replace("$$$", currentJornada+"")+" "+Data.getInstance(torneo).getInt("total_jornadas").toInt());
		
		// Incrementing and re-dispatching goes through loadCurrentJornada, so the tipo check picks
		// the view again on every step.
		getView().findViewById(R.id.torneos_inside_iv_posterior).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				currentJornada++;
				loadCurrentJornada(torneo);
			}
		});
		getView().findViewById(R.id.torneos_inside_iv_anterior).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				currentJornada--;
				loadCurrentJornada(torneo);
			}
		});
		
		getView().findViewById(R.id.torneos_inside_iv_reforzar_equipo).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Tienda());
			}
		});
		
		((TextView)getView().findViewById(R.id.torneos_inside_tv_reforzar_equipo)).setText(Lang.get("torneos", "reforzar_equipo"));
		
		// faseFinal is true while jornada_actual is -2. In that case the callback reloads the
		// round view, which opens the qualification alert, instead of showing a preview.
		getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				procesarJornada(torneo, Data.getInstance(torneo).getInt("jornada_actual").toInt() == -2);
			}
		});
		((TextView)getView().findViewById(R.id.torneos_inside_tv_jugar_jornada)).setText(Data.getInstance(torneo).getInt("jornada_actual").toInt() == -2 ? Lang.get("torneos", "pasar_eliminatorias") : Lang.get("comun", "continuar"));

		((TextView)getView().findViewById(R.id.torneos_inside_tv_jugar_jornada_coste)).setText(Data.getInstance(torneo).getInt("jornada_actual").toInt() == -2 ? "0" : Config.config_torneos_coste_partido+"");
		
		// Enabled only on the round that can be played: round 6 while jornada_actual is -2,
		// otherwise the round equal to jornada_actual. Browsing to any other round disables it.
		if((Data.getInstance(torneo).getInt("jornada_actual").toInt() == -2 && currentJornada == 6) || (Data.getInstance(torneo).getInt("jornada_actual").toInt() != -2 && currentJornada == Data.getInstance(torneo).getInt("jornada_actual").toInt())){
			getView().findViewById(R.id.torneos_inside_rl_jugar_jornada).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
			getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setEnabled(true);
		}
		else{
			getView().findViewById(R.id.torneos_inside_rl_jugar_jornada).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
			getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setEnabled(false);
		}
	}
	
	/**
	 * Draws a league round into the scroll view, with one row per match. It uses the same arrow
	 * and title rules as the group view, but builds the rows by hand instead of through an
	 * adapter.
	 */
	private void loadCurrentJornadaLiga(final JSONObject torneo){
		getView().findViewById(R.id.torneos_inside_stickylist).setVisibility(View.GONE);
		getView().findViewById(R.id.torneos_inside_sv).setVisibility(View.VISIBLE);
		
		final JSONObject jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(currentJornada+"").toJSONObject();
		getView().findViewById(R.id.torneos_inside_tv_eliminatoria_idavuelta).setVisibility(View.GONE);
		
		if(currentJornada == Data.getInstance(torneo).getInt("total_jornadas").toInt())
			getView().findViewById(R.id.torneos_inside_iv_posterior).setVisibility(View.INVISIBLE);
		else
			getView().findViewById(R.id.torneos_inside_iv_posterior).setVisibility(View.VISIBLE);
		
		if(currentJornada > 1)
			getView().findViewById(R.id.torneos_inside_iv_anterior).setVisibility(View.VISIBLE);
		else
			getView().findViewById(R.id.torneos_inside_iv_anterior).setVisibility(View.INVISIBLE);
		((TextView)getView().findViewById(R.id.torneos_inside_tv_titulo)).setText(Lang.get("comun", "jornada_de").replace("$$$", currentJornada+"")+" "+Data.getInstance(torneo).getInt("total_jornadas").toInt());
		
		getView().findViewById(R.id.torneos_inside_iv_posterior).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				currentJornada++;
				loadCurrentJornada(torneo);
			}
		});
		getView().findViewById(R.id.torneos_inside_iv_anterior).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				currentJornada--;
				loadCurrentJornada(torneo);
			}
		});
		
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.torneos_inside_ll_container);
		ll.removeAllViews();
		
		// Unlike the knockout loop, empty matches are not skipped here; every key from "p1" to
		// "pN" is read and given a row.
		for(int i=1; i<=jJornada.length(); i++){
			String jid = "p"+i;
			
			JSONObject currentPartido = Data.getInstance(jJornada).getJSONObject(jid).toJSONObject();
			final JSONObject local = Data.getInstance(currentPartido).getJSONObject("local").toJSONObject();
			final JSONObject visitante = Data.getInstance(currentPartido).getJSONObject("visitante").toJSONObject();
			View v = Layer.inflar(getActivity(), R.layout.item_torneos_inside_rival_jornada, ll, false);
			if(v != null){
				// The user's team image goes on whichever side the user plays. If the user is in
				// neither, both slots get the generic images.
				if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId())
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamhome_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				else if(Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId())
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamaway_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				else{
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo)).setImageResource(R.drawable.tournament_teamhome);
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo)).setImageResource(R.drawable.tournament_teamaway);
				}
				
				v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						FichaEquipo fe = new FichaEquipo();
						Bundle b = new Bundle();
						b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(local).getInt("id").toInt());
						b.putInt("id_equipo", Data.getInstance(local).getInt("id_equipo").toInt());
						b.putInt("id", Data.getInstance(local).getInt("id").toInt());
						fe.setArguments(b);
						miInterfaz.cambiarDeFragment(fe);
					}
				});
				
				v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						FichaEquipo fe = new FichaEquipo();
						Bundle b = new Bundle();
						b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(visitante).getInt("id").toInt());
						b.putInt("id_equipo", Data.getInstance(visitante).getInt("id_equipo").toInt());
						b.putInt("id", Data.getInstance(visitante).getInt("id").toInt());
						fe.setArguments(b);
						miInterfaz.cambiarDeFragment(fe);
					}
				});
				
				((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_home)).setText(Data.getInstance(local).getString("nombre").toString());
				((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_away)).setText(Data.getInstance(visitante).getString("nombre").toString());
				// "-" marks an unplayed match, which gets the versus icon and no score text.
				if(Data.getInstance(local).getString("goles").toString().equals("-")){
					v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.GONE);
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_versus);
				}
				else{
					v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_result);
					String msg = Data.getInstance(local).getInt("goles").toInt()+"-"+Data.getInstance(visitante).getInt("goles").toInt();
					((TextView)v.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result)).setText(msg);
				}
				
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(local).getInt("id_equipo").toInt()+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield1));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(visitante).getInt("id_equipo").toInt()+".png"), (ImageView)v.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield2));
				
				ll.addView(v);
			}
		}
		
		getView().findViewById(R.id.torneos_inside_iv_reforzar_equipo).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Tienda());
			}
		});
		
		((TextView)getView().findViewById(R.id.torneos_inside_tv_reforzar_equipo)).setText(Lang.get("torneos", "reforzar_equipo"));
		
		getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				procesarJornada(torneo, false);
			}
		});
		((TextView)getView().findViewById(R.id.torneos_inside_tv_jugar_jornada)).setText(Lang.get("comun", "continuar"));
		((TextView)getView().findViewById(R.id.torneos_inside_tv_jugar_jornada_coste)).setText(Config.config_torneos_coste_partido+"");
		
		// Play is enabled only while the displayed round equals jornada_actual. Earlier or later
		// rounds reached with the arrows can be viewed but not played.
		if(currentJornada == Data.getInstance(torneo).getInt("jornada_actual").toInt()){
			getView().findViewById(R.id.torneos_inside_rl_jugar_jornada).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
			getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setEnabled(true);
		}
		else{
			getView().findViewById(R.id.torneos_inside_rl_jugar_jornada).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
			getView().findViewById(R.id.torneos_inside_iv_jugar_jornada).setEnabled(false);
		}
	}
	
	/**
	 * Posts "disputar_jornada" with the tournament's own "id" field. faseFinal only decides what
	 * the callback does next. The callback returns early without rendering if isErrorManager()
	 * reports an error.
	 */
	private void procesarJornada(final JSONObject torneo, final boolean faseFinal){
		Runnable rJornada = new Runnable(){
			public void run(){
				if(!isErrorManager()){
					if(!faseFinal){
						// The energy-spent design event is logged only when the analytics flag in
						// Config is set, and its value is the configured match cost.
						if(Config.config_game_analytics_abierto)
							GameAnalytics.newDesignEvent("EnergiaGastada:Torneos", Config.config_torneos_coste_partido);
						
						loadJornadaPreview();
					}
					else
						loadJornadas(true);
				}
			}
		};
		ConnectToServerAsyncTask jornadaAT = new ConnectToServerAsyncTask();
		jornadaAT.execute(
			new Connect_Holder(
				"torneos.php", 
				"op=disputar_jornada&id_torneo="+Data.getInstance(torneo).getInt("id").toInt(),
				2,
				null, rJornada, 22
			)
		);
	}
	
	/**
	 * Reads the tournament from receivedData after the play request; an empty tournament object
	 * shows nothing. currentJornada is still the round that was on screen, so tipo 2 with a
	 * positive round gets the group preview and everything else the normal one.
	 */
	private void loadJornadaPreview(){
		if(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("torneo").toJSONObject().length() != 0){
			final JSONObject torneo = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("torneo").toJSONObject();
			
			if(Data.getInstance(torneo).getInt("tipo").toInt() == 2 && currentJornada > 0)
				loadJornadaPreviewChampionsFaseGrupos(torneo);
			else
				loadJornadaPreviewNormal(torneo);
		}
	}
	
	/**
	 * Builds the overlay that follows a group-phase play. Back is disabled, every group's round is
	 * listed, the user's own match is highlighted, and "continuar" opens RetosResultado.
	 */
	private void loadJornadaPreviewChampionsFaseGrupos(final JSONObject torneo){
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_inside_preview, null, false);
		if(v != null){
			v.setId(R.layout.inc_torneos_inside_preview);
			
			v.findViewById(R.id.inc_torneos_inside_preview_sv).setVisibility(View.GONE);
			// The preview layout holds both a scroll view and a sticky list; group rounds use the
			// list.
			v.findViewById(R.id.inc_torneos_inside_preview_sl).setVisibility(View.VISIBLE);
			v.findViewById(R.id.inc_torneos_inside_preview_tv_idavuelta).setVisibility(View.GONE);
			
			// Back stays disabled for this overlay. The code here gives the overlay no back
			// runnable; it is left only through its button, which removes it and switches
			// fragment.
			miInterfaz.setBackEnabled(false);
			
			final JornadaFaseGruposAdapter fasegruposadapter = new JornadaFaseGruposAdapter(getActivity(), miInterfaz);
			((StickyListHeadersListView) v.findViewById(R.id.inc_torneos_inside_preview_sl)).setAdapter(fasegruposadapter);
			// This overload also receives the user id and returns the user's match, or null when
			// the adapter finds none.
			JSONObject p = fasegruposadapter.add(Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject(), currentJornada, Usuario.getInstance().getUserId());
			fasegruposadapter.notifyDataSetChanged();
			
			View vv;
			LinearLayout llMyTeam = (LinearLayout)v.findViewById(R.id.inc_torneos_inside_preview_ll_container_myteam);
			
			// When p is null the "my team" row is left empty, but the rest of the overlay is still
			// shown.
			if(p != null){
				final JSONObject local = Data.getInstance(p).getJSONObject("local").toJSONObject();
				final JSONObject visitante = Data.getInstance(p).getJSONObject("visitante").toJSONObject();
				
				vv = Layer.inflar(getActivity(), R.layout.item_torneos_inside_rival_jornada, llMyTeam, false);
			
				if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId())
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamhome_"+Config.id_equipo+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				else if(Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId())
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamaway_"+Config.id_equipo+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				else{
					((ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo)).setImageResource(R.drawable.tournament_teamhome);
					((ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo)).setImageResource(R.drawable.tournament_teamaway);
				}
					
				((TextView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_home)).setText(Data.getInstance(local).getString("nombre").toString());
				((TextView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_away)).setText(Data.getInstance(visitante).getString("nombre").toString());
				
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(local).getInt("id_equipo").toInt()+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield1));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(visitante).getInt("id_equipo").toInt()+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield2));
				
				// The preview always shows the user's match as versus with no score, whatever the
				// data holds.
				vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.GONE);
				((ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_versus);
			
				llMyTeam.addView(vv);
			}
			
			final Runnable rCerrar = new Runnable(){
				public void run(){
					miInterfaz.removeLayerById(R.layout.inc_torneos_inside_preview);
					// "datos" is read again when the button is pressed, so RetosResultado gets the
					// data from the play response.
					miInterfaz.cambiarDeFragment(new RetosResultado(Data.getInstance(receivedData).getJSONObject("datos").toJSONObject()));
				}
			};

			((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_entrar)).setText(Lang.get("comun", "continuar"));
			v.findViewById(R.id.inc_torneos_inside_preview_iv_entrar).setOnClickListener(new OnClickListener(){
				public void onClick(View vv){
					rCerrar.run();
				}
			});
			
			((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_tu_partido)).setText(Lang.get("torneos", "tu_partido"));
			// With jornada_actual -2 the label is fixed to round 6. Otherwise it shows
			// jornada_actual minus one, so 4 is labelled as round 3.
			if(Data.getInstance(torneo).getInt("jornada_actual").toInt() == -2)
				((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_jornada)).setText(Lang.get("comun", "jornada")+" "+"6");
			else
				((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_jornada)).setText(Lang.get("comun", "jornada")+" "+(Data.getInstance(torneo).getInt("jornada_actual").toInt() -1));
				
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Builds the overlay that follows a league or knockout play. The user's match goes in its own
	 * container and every other match in the main list with its score. "continuar" reloads the
	 * round view and then opens RetosResultado.
	 */
	private void loadJornadaPreviewNormal(final JSONObject torneo){
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_inside_preview, null, false);
		if(v != null){
			v.setId(R.layout.inc_torneos_inside_preview);			
			// Back is turned off; the only exit is the "continuar" button below.
			miInterfaz.setBackEnabled(false);		
			
			// This local ida hides the field for the rest of the method, so the leg chosen here
			// never changes the field used by the round view.
			boolean ida;
			JSONObject jJornada = null;
			if(currentJornada < 0){				
				// jornada_actual -10 reads the round key "-3"; any other value reads its own key,
				// so -5 reads "-5".
				String current = Data.getInstance(torneo).getInt("jornada_actual").toInt() == -10 ? "-3" : Data.getInstance(torneo).getInt("jornada_actual").toInt()+"";
				String jugado_actual = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(current).getJSONObject("p1").getJSONObject("local").getString("jugado").toString();
				// Same fallback as loadJornadas: with an empty marker, the key one below
				// jornada_actual is used if it holds matches, otherwise jornada_actual itself.
				if(jugado_actual.equals("")){
					if(Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject((Data.getInstance(torneo).getInt("jornada_actual").toInt()-1)+"").toJSONObject().length() == 0)
						jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(Data.getInstance(torneo).getInt("jornada_actual").toInt()+"").toJSONObject();
					else
						jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject((Data.getInstance(torneo).getInt("jornada_actual").toInt()-1)+"").toJSONObject();
				}
				else
					jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(current).toJSONObject();
				// Here ida means the marker reads "ida", which is the opposite test to the field
				// assignment in loadJornadas; a marker of "ida" makes this label say the first
				// leg.
				ida = Data.getInstance(jJornada).getJSONObject("p1").getJSONObject("local").getString("jugado").toString().equals("ida");
				
				// With jornada_actual -10 the label is "final" or "tercer_puesto" instead of the
				// leg name.
				if(Data.getInstance(torneo).getInt("jornada_actual").toInt() == -10)
					((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_idavuelta)).setText(Lang.get("torneos", ida ? "final" : "tercer_puesto"));
				else
					((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_idavuelta)).setText(Lang.get("torneos", ida ? "ida" : "vuelta"));
				v.findViewById(R.id.inc_torneos_inside_preview_tv_idavuelta).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_jornada)).setText(getReferenciaElim(currentJornada));
			}
			else{
				v.findViewById(R.id.inc_torneos_inside_preview_tv_idavuelta).setVisibility(View.GONE);
				// For positive rounds the preview shows the round just below jornada_actual, so
				// jornada_actual 5 reads key "4".
				jJornada = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject((Data.getInstance(torneo).getInt("jornada_actual").toInt()-1)+"").toJSONObject();
				((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_jornada)).setText(Lang.get("comun", "jornada")+" "+(Data.getInstance(torneo).getInt("jornada_actual").toInt() -1));
			}
			
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.inc_torneos_inside_preview_ll_container);
			LinearLayout llMyTeam = (LinearLayout)v.findViewById(R.id.inc_torneos_inside_preview_ll_container_myteam);
			
			llMyTeam.removeAllViews();
			ll.removeAllViews();
			
			// Each match is inflated against the container it will join. The user's match goes to
			// llMyTeam and every other match to ll.
			for(int i=1; i<=jJornada.length(); i++){
				String jid = "p"+i;
				
				JSONObject currentPartido = Data.getInstance(jJornada).getJSONObject(jid).toJSONObject();
				// The rows below assume local and visitante exist inside the match.
				if(currentPartido != null){
					final JSONObject local = Data.getInstance(currentPartido).getJSONObject("local").toJSONObject();
					final JSONObject visitante = Data.getInstance(currentPartido).getJSONObject("visitante").toJSONObject();
					View vv;
					
					if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId() || Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId())
						vv = Layer.inflar(getActivity(), R.layout.item_torneos_inside_rival_jornada, llMyTeam, false);
					else
						vv = Layer.inflar(getActivity(), R.layout.item_torneos_inside_rival_jornada, ll, false);

					if(vv != null){				
						if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId())
							ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamhome_"+Config.id_equipo+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						else if(Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId())
							ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.tournament_yourteamaway_"+Config.id_equipo+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						else{
							((ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo)).setImageResource(R.drawable.tournament_teamhome);
							((ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo)).setImageResource(R.drawable.tournament_teamaway);
						}
						
						((TextView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_home)).setText(Data.getInstance(local).getString("nombre").toString());
						((TextView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_away)).setText(Data.getInstance(visitante).getString("nombre").toString());
						
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(local).getInt("id_equipo").toInt()+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield1));
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(visitante).getInt("id_equipo").toInt()+".png"), (ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield2));
						
						vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.GONE);
						((ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_versus);
					
						// The user's row keeps the versus icon. Other rows switch to a score once
						// local's "goles" is not "-", formatted local first, so 3 and 0 gives
						// "3-0".
						if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId() || Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId())
							llMyTeam.addView(vv);
						else{				
							if(!Data.getInstance(local).getString("goles").toString().equals("-")){
								vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result).setVisibility(View.VISIBLE);
								((ImageView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result)).setImageResource(R.drawable.tournament_result);
								String msg = Data.getInstance(local).getInt("goles").toInt()+"-"+Data.getInstance(visitante).getInt("goles").toInt();
								((TextView)vv.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result)).setText(msg);
							}
							ll.addView(vv);	
						}
					}
				}
			}
			
			((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_tu_partido)).setText(Lang.get("torneos", "tu_partido"));

			((TextView)v.findViewById(R.id.inc_torneos_inside_preview_tv_entrar)).setText(Lang.get("comun", "continuar"));
			// The order matters: the overlay is removed and loadJornadas(true) rebuilds the view
			// underneath before RetosResultado is opened, so returning to this fragment shows the
			// updated round.
			v.findViewById(R.id.inc_torneos_inside_preview_iv_entrar).setOnClickListener(new OnClickListener(){
				public void onClick(View vv){
					miInterfaz.removeLayerById(R.layout.inc_torneos_inside_preview);
					loadJornadas(true);
					miInterfaz.cambiarDeFragment(new RetosResultado(Data.getInstance(receivedData).getJSONObject("datos").toJSONObject()));
				}
			});
				
			miInterfaz.setLayer(v);
		}
	}	

	private void setListeners(){
		
	}


	/**
	 * Sets the section header text, which is the only text that does not depend on the server
	 * response.
	 */
	private void loadTextos(){
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "torneos"));
	}

	
	@Override
	public void onStart() {
	    // The timed Flurry event is keyed by the class name, and onStop ends the event under the
	    // same key, so the two strings must stay identical.
	    super.onStart();
	    FlurryAgent.onPageView();	    
	    FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
	    super.onStop();
	}
	
	@Override
	public void onDestroyView(){
		idr.updateTorneos(0);
		super.onDestroyView();
	}
	
	/**
	 * Opens the ranking overlay that matches the tournament state. For example, jornada_actual -5
	 * opens the knockout bracket, -2 with tipo 2 opens the group table, and 3 with tipo 1 opens
	 * the league table.
	 */
	public void loadRanking(){
		JSONObject torneo = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("torneo").toJSONObject();

		if(Data.getInstance(torneo).getInt("jornada_actual").toInt() < 0 && Data.getInstance(torneo).getInt("jornada_actual").toInt() != -2)
			loadRankingEliminatorias(torneo);
		else if(Data.getInstance(torneo).getInt("tipo").toInt() == 2){
			loadRankingFaseDeGrupos(torneo);
		}
		else{
			loadRankingLiga();
		}
	}
	
	/**
	 * Knockout bracket overlay. Closing it reloads the round view through rCerrar, and the close
	 * and continue buttons also run rShowRecompensa, so any pending reward appears after the
	 * bracket.
	 */
	private void loadRankingEliminatorias(final JSONObject torneo){
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_ranking_eliminatorias, null, false);
		if(v != null){
			v.setId(R.layout.inc_torneos_ranking_eliminatorias);
			
			final Runnable rCerrar = new Runnable(){
				public void run(){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_eliminatorias);
					loadJornadas(true);
				}
			};
			// The back action only runs rCerrar, so pressing back reloads the round without going
			// through rShowRecompensa.
			miInterfaz.checkBackRunnable(true, rCerrar);
			// A non-empty "recompensa" disables back so the reward is not skipped. rShowRecompensa
			// turns back on again.
			if(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("recompensa").toJSONObject().length() > 0)
				miInterfaz.setBackEnabled(false);
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.background_inside_"+Config.id_equipo+".jpg"), (ImageView)v.findViewById(R.id.inc_torneos_ranking_iv_background));
			
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					// The overlay is removed and the back runnable cleared before rCerrar runs.
					// rCerrar also asks for removal by the same id, and then reloads the round.
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_eliminatorias);
					miInterfaz.checkBackRunnable(false, null);
					rCerrar.run();
					rShowRecompensa.run();
				}
			});
			
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_reforzar)).setText(Lang.get("torneos", "reforzar_equipo"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_continuar)).setText(Lang.get("comun", "continuar"));
			
			// The shop button removes the overlay but does not clear the registered back runnable
			// or run rShowRecompensa.
			v.findViewById(R.id.inc_torneos_ranking_iv_reforzar).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_eliminatorias);
					miInterfaz.cambiarDeFragment(new Tienda());
				}
			});
			
			v.findViewById(R.id.inc_torneos_ranking_iv_continuar).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_eliminatorias);
					miInterfaz.checkBackRunnable(false, null);
					rCerrar.run();
					rShowRecompensa.run();
				}
			});		
			
			final TDSEliminatoria tdse = (TDSEliminatoria)v.findViewById(R.id.inc_torneos_ranking_eliminatoria_tdse);
			// The interface lets the bracket view move a small preview marker and change the
			// section title as it scrolls.
			tdse.setInterface(new IBoxPreview(){
				public void moveLittleBox(int scrollX, int scrollY, int maxScrollX, int maxScrollY){
					if(v != null){
						ImageView iv = (ImageView)v.findViewById(R.id.inc_torneos_ranking_eliminatorias_iv_preview);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
						if(iv != null){
							int max_top_margin = (int)Functions.convertDpToPixel(33);
							int max_left_margin = (int)Functions.convertDpToPixel(63);
							// Each scroll position is mapped linearly onto a margin range of 33 dp
							// high and 63 dp wide. For example, scrollY 50 of 100 gives 33 × 0.5,
							// which the int cast truncates to 16 (in pixels).
							int y_offset = (int)(((float)scrollY * max_top_margin)/(maxScrollY));
							int x_offset = (int)(((float)scrollX * max_left_margin)/(maxScrollX));
							
							lp.topMargin = y_offset;
							lp.leftMargin = x_offset;
							iv.setLayoutParams(lp);
						}	
					}
				}

				// The section key sent by the bracket view is looked up in the "torneos" language
				// table.
				public void titleSeccion(String seccion){
					if(v != null)
						((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_nombre)).setText(Lang.get("torneos", seccion));
				}
			});
			
			// The arrows only delegate to the bracket view, which handles the paging itself.
			v.findViewById(R.id.inc_torneos_ranking_eliminatorias_iv_anterior).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					tdse.anterior();
				}
			});
			v.findViewById(R.id.inc_torneos_ranking_eliminatorias_iv_posterior).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					tdse.posterior();
				}
			});
			
			// The bracket view builds its content from the whole torneo object.
			ClasificacionEliminatoriaView cev = (ClasificacionEliminatoriaView)v.findViewById(R.id.inc_torneos_ranking_eliminatorias_view);
			cev.init(torneo);
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * League table overlay. It reads torneo from receivedData itself rather than taking it as a
	 * parameter, and its close, continue and back handling matches the knockout overlay.
	 */
	private void loadRankingLiga(){
		final JSONObject torneo = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("torneo").toJSONObject();
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_ranking, null, false);
		if(v != null){
			v.setId(R.layout.inc_torneos_ranking);

			final Runnable rCerrar = new Runnable(){
				public void run(){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking);
					loadJornadas(true);
				}
			};
			miInterfaz.checkBackRunnable(true, rCerrar);
			if(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("recompensa").toJSONObject().length() > 0)
				miInterfaz.setBackEnabled(false);
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.background_inside_"+Config.id_equipo+".jpg"), (ImageView)v.findViewById(R.id.inc_torneos_ranking_iv_background));
			
			((ListView)v.findViewById(R.id.inc_torneos_ranking_lv)).setAdapter(clasifadapter);
			// add empties the shared adapter before refilling it, and notifyDataSetChanged makes
			// the ListView draw the new rows.
			clasifadapter.add(Data.getInstance(torneo).getJSONArray("clasificacion").toJSONArray());
			clasifadapter.notifyDataSetChanged();
			
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pos)).setText(Lang.get("clasificacion", "pos"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_equipo)).setText(Lang.get("comun", "equipo"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pts)).setText(Lang.get("clasificacion", "ptos"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pj)).setText(Lang.get("clasificacion", "pj"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pg)).setText(Lang.get("clasificacion", "pg"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pe)).setText(Lang.get("clasificacion", "pe"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pp)).setText(Lang.get("clasificacion", "pp"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_gf)).setText(Lang.get("clasificacion", "gf"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_gc)).setText(Lang.get("clasificacion", "gc"));
			
			// Close and continue both remove the overlay, clear the back runnable, reload the
			// round, and then offer the reward.
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking);
					miInterfaz.checkBackRunnable(false, null);
					rCerrar.run();
					rShowRecompensa.run();
				}
			});
			
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_nombre)).setText(Data.getInstance(torneo).getString("nombre").toString());
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_reforzar)).setText(Lang.get("torneos", "reforzar_equipo"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_continuar)).setText(Lang.get("comun", "continuar"));
			
			v.findViewById(R.id.inc_torneos_ranking_iv_reforzar).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking);
					miInterfaz.cambiarDeFragment(new Tienda());
				}
			});
			
			v.findViewById(R.id.inc_torneos_ranking_iv_continuar).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking);
					miInterfaz.checkBackRunnable(false, null);
					rCerrar.run();
					rShowRecompensa.run();
				}
			});
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Re-enables back, which the ranking overlays may have disabled, and then shows the reward
	 * only if "recompensa" is non-empty. It is a field so that several button handlers can share
	 * it.
	 */
	private final Runnable rShowRecompensa = new Runnable(){
		public void run(){
			miInterfaz.setBackEnabled(true);
			if(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("recompensa").toJSONObject().length() > 0)
				loadRecompensa(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("recompensa").toJSONObject());
		}
	};
	
	/**
	 * Builds the reward overlay from recompensa. Positions 1 to 3 get cups and prize lines, and
	 * any other position gets the no-trophy message. Both continue and back remove the overlay and
	 * finish the fragment.
	 */
	private void loadRecompensa(final JSONObject recompensa){
		if(recompensa != null){			
			final JSONObject premio = Data.getInstance(recompensa).getJSONObject("premio").toJSONObject();
			View v; 
			
			// The equipment layout is used only for first place when the prize has key "4". Every
			// other case uses the simpler "_2" layout.
			if(Data.getInstance(recompensa).getInt("posicion").toInt() == 1 && !premio.isNull("4")){
				v = Layer.inflar(getActivity(), R.layout.item_torneos_premios_recompensa, null, false);
				if(v == null) return;
				
				v.setId(R.layout.item_torneos_premios_recompensa);
				
				// The equipment's name, attack, defence and match count are shown in white text on
				// this layout.
				JSONObject equipDatos = Data.getInstance(premio).getJSONObject("4").getJSONObject("datos").toJSONObject();
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(equipDatos).getString("nombre").toString());
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(equipDatos).getInt("ataque").toInt()));
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(equipDatos).getInt("defensa").toInt()));
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#ffffff"));
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(equipDatos).getInt("partidos_valido").toInt()));
				((TextView)v.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
				
				((ImageView)v.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(equipDatos).getInt("posicion").toInt()));
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(equipDatos).getString("imagen").toString()), (ImageView)v.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}
			else{
				v = Layer.inflar(getActivity(), R.layout.item_torneos_premios_recompensa_2, null, false);
				if(v == null) return;
				
				// The "_2" layout is given the same id as the first layout, so
				// removeLayerById(item_torneos_premios_recompensa) removes whichever of the two
				// was shown.
				v.setId(R.layout.item_torneos_premios_recompensa);
			}
			
			if(Data.getInstance(recompensa).getInt("posicion").toInt() <= 3){
				((ImageView)v.findViewById(R.id.item_torneos_premios_recompensa_iv_cup)).setImageResource(Functions.getIdImgCupTorneo(false, Data.getInstance(recompensa).getInt("posicion").toInt()));
				
				// Defaults to third place and is then overridden, so posicion 2 gives
				// "quedar_segundo" and posicion 1 gives "quedar_primero".
				String condicion = "quedar_tercero";
				if(Data.getInstance(recompensa).getInt("posicion").toInt() == 2)
					condicion = "quedar_segundo";
				else if(Data.getInstance(recompensa).getInt("posicion").toInt() == 1)
					condicion = "quedar_primero";
				((TextView)v.findViewById(R.id.item_torneos_premios_recompensa_tv_condition)).setText(Lang.get("torneos", condicion));
				
				// Chosen the same way as the condition text: bigcup_3 by default, replaced for
				// second or first place.
				int idBigCup = R.drawable.bigcup_3;
				if(Data.getInstance(recompensa).getInt("posicion").toInt() == 2)
					idBigCup = R.drawable.bigcup_2;
				else if(Data.getInstance(recompensa).getInt("posicion").toInt() == 1)
					idBigCup = R.drawable.bigcup_1;
				((ImageView)v.findViewById(R.id.item_torneos_premios_recompensa_iv_bigcup)).setImageResource(idBigCup);

				// Experience uses key "5" and shields use key "1", and both are tested with
				// isNull. Cash uses key "2" and is tested by whether the object is non-empty. A
				// missing line's row is hidden.
				if(!premio.isNull("5")){
					v.findViewById(R.id.item_torneos_premios_recompensa_ll_experiencia).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.item_torneos_premios_recompensa_tv_experiencia)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("5").getInt("cantidad").toInt()));
					// Each prize amount is also sent as a design event, but only while the
					// analytics flag in Config is set.
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("Exp:Torneos", Data.getInstance(premio).getJSONObject("5").getInt("cantidad").toInt());
				}
				else v.findViewById(R.id.item_torneos_premios_recompensa_ll_experiencia).setVisibility(View.GONE);
						
				if(!premio.isNull("1")){
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("Shields:Torneos", Data.getInstance(premio).getJSONObject("1").getInt("cantidad").toInt());
					
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.icobig_shield_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.item_torneos_premios_recompensa_iv_escudos), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					v.findViewById(R.id.item_torneos_premios_recompensa_ll_escudos).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.item_torneos_premios_recompensa_tv_escudos)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("1").getInt("cantidad").toInt()));
				}
				else v.findViewById(R.id.item_torneos_premios_recompensa_ll_escudos).setVisibility(View.GONE);
				
				if(Data.getInstance(premio).getJSONObject("2").toJSONObject().length() > 0){
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("Cash:Torneos", Data.getInstance(premio).getJSONObject("2").getInt("cantidad").toInt());
					
					v.findViewById(R.id.item_torneos_premios_recompensa_ll_cash).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.item_torneos_premios_recompensa_tv_cash)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("2").getInt("cantidad").toInt()));
				}
				else v.findViewById(R.id.item_torneos_premios_recompensa_ll_cash).setVisibility(View.GONE);
			}
			else{
				((ImageView)v.findViewById(R.id.item_torneos_premios_recompensa_iv_bigcup)).setImageResource(R.drawable.bigcup_0);
				((TextView)v.findViewById(R.id.item_torneos_premios_recompensa_tv_condition)).setText(Lang.get("torneos", "no_trophy_msg"));
				((LinearLayout)v.findViewById(R.id.item_torneos_premios_recompensa_ll_experiencia).getParent()).setVisibility(View.GONE);
			}
			
			((TextView)v.findViewById(R.id.item_torneos_premios_recompensa_tv_title)).setText(Data.getInstance(recompensa).getString("nombre").toString());
			// The condition text is centred by adding CENTER_HORIZONTAL and clearing
			// ALIGN_PARENT_RIGHT with the value 0, since the layout may set the right alignment.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.findViewById(R.id.item_torneos_premios_recompensa_tv_condition).getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			v.findViewById(R.id.item_torneos_premios_recompensa_tv_condition).setLayoutParams(lp);
			
			v.findViewById(R.id.item_torneos_premios_recompensa_rl_continuar).setVisibility(View.VISIBLE);		
			((TextView)v.findViewById(R.id.item_torneos_premios_recompensa_tv_continuar)).setText(Lang.get("comun", "continuar"));
			// Continue and back do the same thing: remove the reward overlay and finish the
			// fragment, so the reward is the last screen of this fragment.
			v.findViewById(R.id.item_torneos_premios_recompensa_iv_continuar).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.item_torneos_premios_recompensa);
					miInterfaz.finishFragment();
				}
			});
			
			miInterfaz.checkBackRunnable(
				true, 
				new Runnable(){
					public void run(){
						miInterfaz.removeLayerById(R.layout.item_torneos_premios_recompensa);
						miInterfaz.finishFragment();
					}
				}
			);
			
			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Group-phase table overlay. It disables back for nothing and never runs rShowRecompensa, so
	 * closing it only reloads the round view.
	 */
	private void loadRankingFaseDeGrupos(final JSONObject torneo) {
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_ranking_fase_de_grupos, null, false);
		if(v != null){
			v.setId(R.layout.inc_torneos_ranking_fase_de_grupos);

			final Runnable rCerrar = new Runnable(){
				public void run(){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_fase_de_grupos);
					loadJornadas(true);
				}
			};
			miInterfaz.checkBackRunnable(true, rCerrar);
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.background_inside_"+Config.id_equipo+".jpg"), (ImageView)v.findViewById(R.id.inc_torneos_ranking_iv_background));
			
			// A new adapter is built for each opening and filled from the "clasificacion" object,
			// unlike the league overlay, which reuses clasifadapter with an array.
			final ClasificacionFaseGruposAdapter fasegruposadapter = new ClasificacionFaseGruposAdapter(getActivity(), miInterfaz);
			((StickyListHeadersListView) v.findViewById(R.id.inc_torneos_ranking_lv)).setAdapter(fasegruposadapter);
			fasegruposadapter.add(Data.getInstance(torneo).getJSONObject("clasificacion").toJSONObject());
			fasegruposadapter.notifyDataSetChanged();
			
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pos)).setText(Lang.get("clasificacion", "pos"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_equipo)).setText(Lang.get("comun", "equipo"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pts)).setText(Lang.get("clasificacion", "ptos"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pj)).setText(Lang.get("clasificacion", "pj"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pg)).setText(Lang.get("clasificacion", "pg"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pe)).setText(Lang.get("clasificacion", "pe"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_pp)).setText(Lang.get("clasificacion", "pp"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_gf)).setText(Lang.get("clasificacion", "gf"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_gc)).setText(Lang.get("clasificacion", "gc"));
			
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_fase_de_grupos);
					miInterfaz.checkBackRunnable(false, null);
					rCerrar.run();
				}
			});
			
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_nombre)).setText(Data.getInstance(torneo).getString("nombre").toString());
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_reforzar)).setText(Lang.get("torneos", "reforzar_equipo"));
			((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_continuar)).setText(Lang.get("comun", "continuar"));
			
			v.findViewById(R.id.inc_torneos_ranking_iv_reforzar).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_fase_de_grupos);
					miInterfaz.cambiarDeFragment(new Tienda());
				}
			});
			
			v.findViewById(R.id.inc_torneos_ranking_iv_continuar).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_fase_de_grupos);
					miInterfaz.checkBackRunnable(false, null);
					rCerrar.run();	
				}
			});
			
			miInterfaz.setLayer(v);
		}
	}
	

	/**
	 * Row adapter for the league table. It holds one Holder per team in the order the server sends
	 * them, and the row's position number comes from that order.
	 */
	private class ClasifAdapter extends BaseAdapter{
		private List<Holder> list = new ArrayList<Holder>();

		public void clear() {
			list.clear();
		}
		public int getCount() {
			return list.size();
		}
		public Holder getItem(int position) {
			return list.get(position);
		}
		/**
		 * Every row reports id 0, because nothing here needs stable ids.
		 */
		public long getItemId(int id) {
			return 0;
		}
		public View getView(int position, View view, ViewGroup parent){
			Holder h = list.get(position);
			
			boolean isMyCell = Usuario.getInstance().getUserId() == h.id;
			// Each row stores under R.id.ids_tipo_torneo_view whether it was inflated as the
			// user's row. XOR with the current need forces a new inflate when the kinds differ: a
			// recycled normal row (false) for the user's entry (true) gives true.
			boolean isLastCellMyCell = view == null ? false : (Boolean) view.getTag(R.id.ids_tipo_torneo_view);
			boolean isReloadView = isMyCell ^ isLastCellMyCell;
			
			ViewHolder vh;
			if(view == null || isReloadView){
				LayoutInflater inflate = LayoutInflater.from(getActivity());	
			
				if(isMyCell)
					view = inflate.inflate(R.layout.item_liga_clasificacion_fila_mycell, parent, false);
				else
					view = inflate.inflate(R.layout.item_liga_clasificacion_fila, parent, false);
				
				vh = new ViewHolder();					
				vh.item_liga_clasificacion_fila_iv = (ImageView) view.findViewById(R.id.item_liga_clasificacion_fila_iv);
				vh.item_liga_clasificacion_fila_tv_posicion = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_posicion);
				vh.item_liga_clasificacion_fila_tv_nombre = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_nombre);
				vh.item_liga_clasificacion_fila_tv_ptos = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_ptos);
				vh.item_liga_clasificacion_fila_tv_pj = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_pj);
				vh.item_liga_clasificacion_fila_tv_pg = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_pg);
				vh.item_liga_clasificacion_fila_tv_pe = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_pe);
				vh.item_liga_clasificacion_fila_tv_pp = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_pp);
				vh.item_liga_clasificacion_fila_tv_gf = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_gf);
				vh.item_liga_clasificacion_fila_tv_gc = (TextView) view.findViewById(R.id.item_liga_clasificacion_fila_tv_gc);
				
				// Only the user's-row layout contains this background view. It is used only when
				// the entry belongs to the user.
				vh.item_liga_clasificacion_fila_mycell_iv_background = (ImageView) view.findViewById(R.id.item_liga_clasificacion_fila_mycell_iv_background);
				
				// Both tags are written together, so any view reused in the else branch below
				// carries a ViewHolder and the row-kind flag.
				view.setTag(R.id.ids_tipo_torneo_view, isMyCell);
				view.setTag(vh);
			}
			else vh = (ViewHolder)view.getTag();
			
			if(Usuario.getInstance().getUserId() == h.id){
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.yourcell_classification_"+Config.id_equipo+".jpg"), vh.item_liga_clasificacion_fila_mycell_iv_background, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}
			
			// The position shown is the list index plus one, not a field from the data.
			vh.item_liga_clasificacion_fila_tv_posicion.setText((position+1)+"");
			vh.item_liga_clasificacion_fila_tv_nombre.setText(h.nombre+"");
			vh.item_liga_clasificacion_fila_tv_ptos.setText(h.ptos+"");				
			vh.item_liga_clasificacion_fila_tv_pj.setText(h.pj+"");
			vh.item_liga_clasificacion_fila_tv_pg.setText(h.pg+"");
			vh.item_liga_clasificacion_fila_tv_pe.setText(h.pe+"");
			vh.item_liga_clasificacion_fila_tv_pp.setText(h.pp+"");
			vh.item_liga_clasificacion_fila_tv_gf.setText(h.gf+"");
			vh.item_liga_clasificacion_fila_tv_gc.setText(h.gc+"");
			// Colour bands by 1-based position: 1 orange, 2–4 gold, 5–6 green, 7–8 gray, 9 and
			// above red. For example, index 5 is position 6, which is green.
			if(position+1 == 1)
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.orange_classification);
			else if(position+1 >= 2 && position+1 <= 4)
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.gold_classification);
			else if(position+1 >= 5 && position+1 <= 6)
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.green_classification);
			else if(position+1 >= 7 && position+1 <= 8)
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.gray_classification);
			else if(position+1 >= 9)
				vh.item_liga_clasificacion_fila_iv.setImageResource(R.drawable.red_classification);
			
			// A new listener is attached on each bind, so a recycled view opens the team of the
			// entry it currently shows.
			vh.item_liga_clasificacion_fila_tv_nombre.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					FichaEquipo fe = new FichaEquipo();
					Bundle b = new Bundle();
					b.putBoolean("rival", Usuario.getInstance().getUserId() != h.id);
					b.putInt("id_equipo", h.id_equipo);
					b.putInt("id", h.id);
					fe.setArguments(b);
					miInterfaz.cambiarDeFragment(fe);
				}
			});
			
			return view;
		}
		
		/**
		 * The list is replaced, not appended to. Entries are read from index 0 upward, and each
		 * one's fields are copied into a Holder.
		 */
		public void add(JSONArray clasif){
			clear();
				
			for(int i=0; i<clasif.length(); i++){					
				JSONObject j = Data.getInstance(clasif).getJSONObject(i).toJSONObject();
				Holder h = new Holder();
				h.id = Data.getInstance(j).getInt("id").toInt();
				h.gc = Data.getInstance(j).getInt("gc").toInt();
				h.gf = Data.getInstance(j).getInt("gf").toInt();
				h.id_equipo = Data.getInstance(j).getInt("id_equipo").toInt();
				h.nombre = Data.getInstance(j).getString("nombre").toString();
				h.pe = Data.getInstance(j).getInt("pe").toInt();
				h.pg = Data.getInstance(j).getInt("pg").toInt();
				h.pj = Data.getInstance(j).getInt("pj").toInt();
				h.pp = Data.getInstance(j).getInt("pp").toInt();
				h.ptos = Data.getInstance(j).getInt("ptos").toInt();
				
				list.add(h);
			}
		}
		
		/**
		 * Caches the row's child views so that a recycled row skips findViewById.
		 */
		private class ViewHolder{
			ImageView item_liga_clasificacion_fila_iv;			
			TextView item_liga_clasificacion_fila_tv_posicion;
			TextView item_liga_clasificacion_fila_tv_nombre;
			TextView item_liga_clasificacion_fila_tv_ptos;
			TextView item_liga_clasificacion_fila_tv_pj;
			TextView item_liga_clasificacion_fila_tv_pg;
			TextView item_liga_clasificacion_fila_tv_pe;
			TextView item_liga_clasificacion_fila_tv_pp;
			TextView item_liga_clasificacion_fila_tv_gf;
			TextView item_liga_clasificacion_fila_tv_gc;
			ImageView item_liga_clasificacion_fila_mycell_iv_background;
		}
		
		/**
		 * One table row, with one field per key read in add.
		 */
		private class Holder{
			int id, id_equipo, pj, pg, pe, pp, gf, gc, ptos;
			String nombre;
		}
	}

}
