/*
 * Fetches a pack's tournaments from the server and shows each one as a page in a horizontal pager.
 * Each page shows the panels for its state: locked, playing, ready, or ready but on cooldown. From
 * a page the user can open overlay layers through miInterfaz.setLayer: standings chosen by
 * tournament type and current round, a gold/silver/bronze reward pager, or a confirmation to leave
 * the tournament. Every server call goes through ConnectToServerAsyncTask with a Runnable
 * callback, and each successful callback rebuilds the whole pager from receivedData with
 * loadTorneos. Cooldown countdowns are kept in contadores and stopped before every rebuild and
 * when the view is destroyed.
 */
package com.fennenex.core;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.adapters.ClasificacionFaseGruposAdapter;
import com.fennenex.adapters.ClasificacionLigaAdapter;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Constant;
import com.fennenex.data.Contador;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.IBoxPreview;
import com.fennenex.stickylistheaders.StickyListHeadersListView;
import com.fennenex.tools.Functions;
import com.fennenex.view.ClasificacionEliminatoriaView;
import com.fennenex.view.HorizontalPager;
import com.fennenex.view.TDSEliminatoria;
import com.gameanalytics.android.GameAnalytics;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects arguments with "packid" and, optionally, "ultimo_torneo" and "idMundo"; getArguments()
 * is read without a null check, so the fragment must be created with a Bundle.
 */
public class TorneosPack extends CommonFragment{
	/**
	 * Pack whose tournaments are requested; getInt without a default gives 0 when the key is
	 * absent.
	 */
	private int packid = 0;
	/**
	 * Countdowns started for pages in the ready-with-cooldown state, kept so they can be stopped
	 * before their pages are discarded.
	 */
	private List<Contador> contadores = new ArrayList<Contador>();
	/**
	 * -1 means "not sent": only values >= 0 are appended to the request as ultimo_torneo.
	 */
	private int ultimo_torneo = -1;
	/**
	 * Only used when the view is destroyed, as the argument to idr.updateTorneos.
	 */
	private int idMundo = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.torneos_pack, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments are read before loadData because the request string is built from packid and
		// ultimo_torneo.
		packid = getArguments().getInt("packid");
		ultimo_torneo = getArguments().getInt("ultimo_torneo", -1);
		idMundo = getArguments().getInt("idMundo", 0);
		
		// loadTextos can call getView() here because onCreateView has already returned; loadData
		// runs last since its callback rebuilds the views set up before it.
		loadTextos();
		setListeners();
		loadData();
	}
	
	/**
	 * Requests the pack data; e.g. packid 3 with ultimo_torneo 1 sends
	 * "op=dame_datos&id_pack=3&ultimo_torneo=1", and with ultimo_torneo -1 just
	 * "op=dame_datos&id_pack=3".
	 */
	public void loadData(){
		Runnable rData = new Runnable(){
			@Override
			public void run(){
				// The callback runs when the request finishes; if isErrorManager() reports an
				// error, nothing is rebuilt and the current pages stay as they are.
				if(!isErrorManager())
					loadTorneos();
			}
		};
		
		ConnectToServerAsyncTask dataAT = new ConnectToServerAsyncTask();
		dataAT.execute(new Connect_Holder(
				"torneos.php",
				"op=dame_datos&id_pack="+packid+(ultimo_torneo >= 0 ? "&ultimo_torneo="+ultimo_torneo : ""),
				2,
				null,
				rData)
		);
	}
	
	/**
	 * Rebuilds every tournament page from receivedData.datos.torneos, so it must only run after a
	 * request has filled receivedData.
	 */
	private void loadTorneos(){
		// A response can arrive after the view has been destroyed; without this return the
		// findViewById calls below would fail.
		if(getView() == null)
			return;
		
		// Old pages are about to be dropped, so their countdowns are stopped first; otherwise they
		// would keep ticking into text views that are no longer shown.
		clearContadores();
		
		JSONArray torneos = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("torneos").toJSONArray();
		
		HorizontalPager hp = (HorizontalPager) getView().findViewById(R.id.torneos_pack_hp);
		hp.setItemDivider(1f);
		// Clears pages from an earlier build, so calling this again after a cooldown skip or a
		// leave does not duplicate pages.
		hp.removeAllViews();
		
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.torneos_pack_ll_pageindicator);
		ll.removeAllViews();
		
		// Resets to the first screen without animation while the pager is being refilled; the real
		// target is set at the end.
		hp.setCurrentScreen(0, false);
		
		for(int i=0; i<torneos.length(); i++){
			View item = Layer.inflar(getActivity(), R.layout.item_torneos_torneo, null, false);
			// Pages whose layout fails to inflate are skipped, so page indexes can fall behind the
			// indexes in the torneos array.
			if(item == null)
				continue;
			// Declared final because the click listeners below capture it and read the
			// tournament's fields when clicked.
			final JSONObject torneo = Data.getInstance(torneos).getJSONObject(i).toJSONObject();
			
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile."+Data.getInstance(torneo).getString("imagen").toString()),
					(ImageView) item.findViewById(R.id.item_torneos_torneo_iv_background_torneo),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
			);
			
			((TextView) item.findViewById(R.id.item_torneos_torneo_tv_nombre)).setText(Data.getInstance(torneo).getString("nombre").toString());
			// estado picks which panels show; a value matching none of the three constants leaves
			// the layout's default visibility.
			if (Data.getInstance(torneo).getInt("estado").toInt() == Constant.TORNEO_BLOQUEADO) {
				item.findViewById(R.id.item_torneos_torneo_iv_torneo_bloqueado).setVisibility(View.VISIBLE);
				item.findViewById(R.id.item_torneos_torneo_ll_info).setVisibility(View.VISIBLE);
				item.findViewById(R.id.item_torneos_torneo_rl_ranking).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_rl_listo).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_ll_jugando).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_tv_bloqueado).setVisibility(View.VISIBLE);
				item.findViewById(R.id.item_torneos_torneo_ll_listo_couldown).setVisibility(View.GONE);
			} else if (Data.getInstance(torneo).getInt("estado").toInt() == Constant.TORNEO_JUGANDO) {
				item.findViewById(R.id.item_torneos_torneo_iv_torneo_bloqueado).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_ll_info).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_rl_ranking).setVisibility(View.VISIBLE);
				item.findViewById(R.id.item_torneos_torneo_rl_listo).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_ll_jugando).setVisibility(View.VISIBLE);
				item.findViewById(R.id.item_torneos_torneo_tv_bloqueado).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_ll_listo_couldown).setVisibility(View.GONE);
			} else if (Data.getInstance(torneo).getInt("estado").toInt() == Constant.TORNEO_LISTO) {
				item.findViewById(R.id.item_torneos_torneo_iv_torneo_bloqueado).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_ll_info).setVisibility(View.VISIBLE);
				item.findViewById(R.id.item_torneos_torneo_rl_ranking).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_ll_jugando).setVisibility(View.GONE);
				item.findViewById(R.id.item_torneos_torneo_tv_bloqueado).setVisibility(View.GONE);
				
				// The play button is wired even during a cooldown so it works as soon as the
				// countdown swaps rl_listo back into view.
				cargarTorneoListoJugar(item, torneo);
				// A positive cooldown shows the cooldown panel and starts a countdown; 0 or less
				// shows the play panel at once.
				if(Data.getInstance(torneo).getInt("cooldown").toInt() > 0){
					item.findViewById(R.id.item_torneos_torneo_rl_listo).setVisibility(View.GONE);
					item.findViewById(R.id.item_torneos_torneo_ll_listo_couldown).setVisibility(View.VISIBLE);
					cargarTorneoListoCooldown(item, torneo);
				}
				else{
					item.findViewById(R.id.item_torneos_torneo_rl_listo).setVisibility(View.VISIBLE);
					item.findViewById(R.id.item_torneos_torneo_ll_listo_couldown).setVisibility(View.GONE);
				}
			}
			
			//tipo_torneo
			((TextView) item.findViewById(R.id.item_torneos_torneo_info_tv_tipo_de_torneo)).setText(Lang.get("torneos", "tipo_torneo"));
			((TextView) item.findViewById(R.id.item_torneos_torneo_info_tv_tipo_de_torneo_value)).setText(Data.getInstance(torneo).getString("tipo_txt").toString());
			
			//ranking
			item.findViewById(R.id.item_torneos_torneo_iv_ranking).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// loadRanking picks the standings layer from the tournament's tipo and
					// jornada_actual.
					loadRanking(torneo);
				}
			});
			((TextView) item.findViewById(R.id.item_torneos_torneo_tv_ranking)).setText(Lang.get("seccion", "ranking"));
			
			//recompensa
			item.findViewById(R.id.item_torneos_torneo_iv_recompensa).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passes only this tournament's "recompensas" object; loadPremiosRecompensa
					// returns early if it is null.
					loadPremiosRecompensa(Data.getInstance(torneo).getJSONObject("recompensas").toJSONObject());
				}
			});
			((TextView) item.findViewById(R.id.item_torneos_torneo_tv_recompensa)).setText(Lang.get("torneos", "recompensa"));
			
			//torneos_copa
			((ImageView) item.findViewById(R.id.item_torneos_torneo_iv_copa)).setImageResource(Functions.getIdImgCupTorneo(false, Data.getInstance(torneo).getInt("trofeo").toInt()));
			
			//torneos_bloqueado
			((TextView) item.findViewById(R.id.item_torneos_torneo_tv_bloqueado)).setText(Lang.get("torneos", "bloqueado"));
			
			//torneos_jugando
			cargarTorneoJugando(item, torneo);
			
			//Añadir item a hp
			hp.addView(item);
		}
		
		// The page indicator is bound only after all pages have been added, so it can match the
		// final page count.
		hp.setSeparadorView((LinearLayout) getView().findViewById(R.id.torneos_pack_ll_pageindicator));
		// Animates to the page index the server returned as datos.ultimo_torneo; because skipped
		// pages shift indexes, this assumes every page inflated.
		hp.setCurrentScreen(Data.getInstance(receivedData).getJSONObject("datos").getInt("ultimo_torneo").toInt(), true);
	}
	
	/**
	 * tipo 0 opens league standings; tipo 2 with jornada_actual >= 0 or exactly -2 opens group
	 * standings; tipo 1, or tipo 2 with jornada_actual < -2, opens the knockout view. tipo 2 with
	 * -1, or any other tipo, opens nothing.
	 */
	private void loadRanking(JSONObject torneo){
		if(Data.getInstance(torneo).getInt("tipo").toInt() == 0)
			loadRankingLiga(torneo);
		else if(Data.getInstance(torneo).getInt("tipo").toInt() == 2 && (Data.getInstance(torneo).getInt("jornada_actual").toInt() >= 0 || Data.getInstance(torneo).getInt("jornada_actual").toInt() == -2))
			loadRankingFaseDeGrupos(torneo);
		else if(Data.getInstance(torneo).getInt("tipo").toInt() == 1 || (Data.getInstance(torneo).getInt("tipo").toInt() == 2 && Data.getInstance(torneo).getInt("jornada_actual").toInt() < -2))
			loadRankingEliminatorias(torneo);
	}
	
	@SuppressLint("InflateParams")
	private void loadRankingEliminatorias(JSONObject torneo){
		// Declared final because the IBoxPreview callbacks below read it; if inflation returns
		// null, no layer is shown.
		final View v = Layer.inflar(getActivity(), R.layout.inc_torneos_ranking_eliminatorias, null, false);
		if(v != null){
			// The layer's id is set to its layout id so removeLayerById can find and close this
			// same layer later.
			v.setId(R.layout.inc_torneos_ranking_eliminatorias);
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.background_inside_"+Config.id_equipo+".jpg"),
					(ImageView)v.findViewById(R.id.inc_torneos_ranking_iv_background)
			);
			
			//close
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_eliminatorias);
				}
			});
			
			//reforzar_equipo
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_reforzar)).setText(Lang.get("torneos", "reforzar_equipo"));
			
			//continuar
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_continuar)).setText(Lang.get("comun", "continuar"));
			
			//listeners
			v.findViewById(R.id.inc_torneos_ranking_tv_reforzar).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// The layer is removed before switching fragments so it is not left over the
					// shop screen.
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_eliminatorias); //capa
					miInterfaz.cambiarDeFragment(new Tienda());
				}
			});
			v.findViewById(R.id.inc_torneos_ranking_tv_continuar).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_eliminatorias);
				}
			});
			
			//vista del gráfico de progreso del torneo
			final TDSEliminatoria tdse = (TDSEliminatoria) v.findViewById(R.id.inc_torneos_ranking_eliminatoria_tdse);
			// TDSEliminatoria reports scrolling through this interface so the small preview box
			// and the section title can follow it.
			tdse.setInterface(new IBoxPreview(){
				@Override
				public void moveLittleBox(int l, int t, int oldl, int oldt) {
					if(v != null){
						ImageView iv = (ImageView) v.findViewById(R.id.inc_torneos_ranking_eliminatorias_iv_preview);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
						if(iv != null){
							// Largest margins the preview box may get, 33 and 63, passed through
							// convertDpToPixel.
							int max_top_margin = (int)Functions.convertDpToPixel(33f);
							int max_left_margin = (int)Functions.convertDpToPixel(63f);
							
							// Scales position by the ratio t/oldt; e.g. t=50 and oldt=200 give a
							// quarter of the top limit, 16 px when that limit is 66 px.
							int y_offset = (int)(((float)(t)*max_top_margin/(float)oldt));
							int x_offset = (int)(((float)(l)*max_left_margin/(float)oldl));
							
							lp.topMargin = y_offset;
							lp.leftMargin = x_offset;
							iv.setLayoutParams(lp);
						}
					}
				}
				
				@Override
				public void titleSeccion(String seccion){
					if(v != null)
						((TextView)v.findViewById(R.id.inc_torneos_ranking_tv_nombre)).setText(Lang.get("torneos", seccion));
				}
			});
			// Previous and next arrows only step the bracket view; its callbacks above then update
			// the preview box and title.
			v.findViewById(R.id.inc_torneos_ranking_eliminatorias_iv_anterior).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					tdse.anterior();
				}
			});
			v.findViewById(R.id.inc_torneos_ranking_eliminatorias_iv_posterior).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					tdse.posterior();
				}
			});
			
			//clasificación eliminatorias
			ClasificacionEliminatoriaView cev = (ClasificacionEliminatoriaView) v.findViewById(R.id.inc_torneos_ranking_eliminatorias_view);
			// The bracket view builds its content from the whole tournament object.
			cev.init(torneo);
			
			// Nothing is visible until setLayer adds the finished view as an overlay.
			miInterfaz.setLayer(v);
		}
	}
	
	@SuppressLint("InflateParams")
	private void loadRankingFaseDeGrupos(JSONObject torneo){
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_ranking_fase_de_grupos, null, false);
		if(v != null){
			// Same id-equals-layout convention as the other layers, used by the close and continue
			// buttons.
			v.setId(R.layout.inc_torneos_ranking_fase_de_grupos);
			
			//background
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.background_inside_"+Config.id_equipo+".jpg"),
					(ImageView)v.findViewById(R.id.inc_torneos_ranking_iv_background)
			);
			
			//lista
			ClasificacionFaseGruposAdapter fasegruposadapter = new ClasificacionFaseGruposAdapter(getActivity(), miInterfaz);
			((StickyListHeadersListView)v.findViewById(R.id.inc_torneos_ranking_lv)).setAdapter(fasegruposadapter);
			// Group standings arrive as a JSONObject under "clasificacion", not the JSONArray the
			// league view reads, and go to a sticky-header list.
			fasegruposadapter.add(Data.getInstance(torneo).getJSONObject("clasificacion").toJSONObject());
			// Called after add so the list redraws with the rows just added.
			fasegruposadapter.notifyDataSetChanged();
			
			//headers
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pos)).setText(Lang.get("clasificacion", "pos"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_equipo)).setText(Lang.get("comun", "equipo"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pts)).setText(Lang.get("clasificacion", "ptos"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pj)).setText(Lang.get("clasificacion", "pj"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pg)).setText(Lang.get("clasificacion", "pg"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pe)).setText(Lang.get("clasificacion", "pe"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pp)).setText(Lang.get("clasificacion", "pp"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_gf)).setText(Lang.get("clasificacion", "gf"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_gc)).setText(Lang.get("clasificacion", "gc"));
			
			//cerrar layer
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_fase_de_grupos);
				}
			});
			
			//titulo nombre torneo
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_nombre)).setText(Data.getInstance(torneo).getString("nombre").toString());
			
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_reforzar)).setText(Lang.get("torneos", "reforzar_equipo"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_continuar)).setText(Lang.get("comun", "continuar"));
			v.findViewById(R.id.inc_torneos_ranking_tv_reforzar).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// The layer is removed before moving to the shop fragment.
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_fase_de_grupos); //capa
					miInterfaz.cambiarDeFragment(new Tienda());
				}
			});
			v.findViewById(R.id.inc_torneos_ranking_tv_continuar).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking_fase_de_grupos);
				}
			});
			
			// The layer is shown only after all headers, texts and listeners are set.
			miInterfaz.setLayer(v);
		}
	}
	
	@SuppressLint("InflateParams")
	private void loadRankingLiga(JSONObject torneo){
		View v = Layer.inflar(getActivity(), R.layout.inc_torneos_ranking, null, false);
		if(v != null) {
			// Same id-equals-layout convention, so removeLayerById(R.layout.inc_torneos_ranking)
			// closes this layer.
			v.setId(R.layout.inc_torneos_ranking);

			//background
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.background_inside_" + Config.id_equipo + ".jpg"),
					(ImageView) v.findViewById(R.id.inc_torneos_ranking_iv_background)
			);

			//lista
			ClasificacionLigaAdapter clasifadapter = new ClasificacionLigaAdapter(getActivity(), miInterfaz);
			((ListView) v.findViewById(R.id.inc_torneos_ranking_lv)).setAdapter(clasifadapter);
			// League standings are read as a JSONArray under "clasificacion", one entry per team
			// row for ClasificacionLigaAdapter.
			clasifadapter.add(Data.getInstance(torneo).getJSONArray("clasificacion").toJSONArray());
			clasifadapter.notifyDataSetChanged();

			//headers
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pos)).setText(Lang.get("clasificacion", "pos"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_equipo)).setText(Lang.get("comun", "equipo"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pts)).setText(Lang.get("clasificacion", "ptos"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pj)).setText(Lang.get("clasificacion", "pj"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pg)).setText(Lang.get("clasificacion", "pg"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pe)).setText(Lang.get("clasificacion", "pe"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_pp)).setText(Lang.get("clasificacion", "pp"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_gf)).setText(Lang.get("clasificacion", "gf"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_gc)).setText(Lang.get("clasificacion", "gc"));

			//cerrar layer
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking);
				}
			});

			//titulo nombre torneo
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_nombre)).setText(Data.getInstance(torneo).getString("nombre").toString());

			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_reforzar)).setText(Lang.get("torneos", "reforzar_equipo"));
			((TextView) v.findViewById(R.id.inc_torneos_ranking_tv_continuar)).setText(Lang.get("comun", "continuar"));
			v.findViewById(R.id.inc_torneos_ranking_tv_reforzar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closes the layer and then opens the shop, in the same order as the other
					// standings layers.
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking); //capa
					miInterfaz.cambiarDeFragment(new Tienda());
				}
			});
			v.findViewById(R.id.inc_torneos_ranking_tv_continuar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					miInterfaz.removeLayerById(R.layout.inc_torneos_ranking);
				}
			});

			// The layer is shown only after the list, headers and buttons are ready.
			miInterfaz.setLayer(v);
		}
	}
	
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void loadPremiosRecompensa(JSONObject recompensa){
		// A missing "recompensas" object opens no layer at all.
		if(recompensa == null)
			return;
		
		final View v = Layer.inflar(getActivity(), R.layout.inc_torneos_premios_recompensa, null, false);
		if(v == null)
			return;
		
		// The id lets the close button find this layer through removeLayerById.
		v.setId(R.layout.inc_torneos_premios_recompensa);
		
		//cerrar layer
		v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.inc_torneos_premios_recompensa);
			}
		});
		
		//horizontalpager
		HorizontalPager hp = (HorizontalPager) v.findViewById(R.id.inc_torneos_premios_recompensa_hp);
		// Same pager setup as the tournament list: pages are cleared before the tier pages are
		// added.
		hp.setItemDivider(1f);
		hp.removeAllViews();
		
		//oro
		JSONObject jOro = Data.getInstance(recompensa).getJSONObject("oro").toJSONObject(); 
		// Gold adds a page only when it has at least one entry.
		if(jOro.length() > 0){
			View oro;
			// Key "4" holds an item with its own "datos"; when it is present, gold uses the richer
			// layout that shows that item's name, attack, defence, match count, position and
			// image.
			if(!jOro.isNull("4")){
				oro = Layer.inflar(getActivity(), R.layout.item_torneos_premios_recompensa, null, false);
				// Read before oro is null-checked below, so this block expects the inflation to
				// succeed.
				JSONObject equipDatos = Data.getInstance(jOro).getJSONObject("4").getJSONObject("datos").toJSONObject();
				
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(equipDatos).getString("nombre").toString());
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#ffffff"));
				
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(equipDatos).getInt("ataque").toInt()));
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#ffffff"));
				
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(equipDatos).getInt("defensa").toInt()));
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#ffffff"));
				
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(equipDatos).getInt("partidos_valido").toInt()));
				((TextView) oro.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
				
				((ImageView) oro.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(equipDatos).getInt("posicion").toInt()));
				
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile."+Data.getInstance(equipDatos).getString("imagen").toString()),
						(ImageView) oro.findViewById(R.id.item_daily_equipamientos_iv),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
			}
			else{
				// Without key "4", gold uses the same plain layout as silver and bronze.
				oro = Layer.inflar(getActivity(), R.layout.item_torneos_premios_recompensa_2, null, false);
			}
			
			if(oro != null){
				// Tier number 1 selects the gold title, condition text and cups in
				// cargarBasicInfoPremiosRecompensas.
				cargarBasicInfoPremiosRecompensas(oro, jOro, 1);
				hp.addView(oro);
			}
		}
		
		//plata
		JSONObject jPlata = Data.getInstance(recompensa).getJSONObject("plata").toJSONObject();
		// Silver always uses the plain layout and tier number 2.
		if(jPlata.length() > 0){
			View plata = Layer.inflar(getActivity(), R.layout.item_torneos_premios_recompensa_2, null, false);
			if(plata != null){
				cargarBasicInfoPremiosRecompensas(plata, jPlata, 2);
				hp.addView(plata);
			}
		}
		
		//bronce
		JSONObject jBronce = Data.getInstance(recompensa).getJSONObject("bronce").toJSONObject();
		// Bronze uses tier number 3, which falls into the default branch of every choice in
		// cargarBasicInfoPremiosRecompensas.
		if(jBronce != null && jBronce.length() > 0){
			View bronce = Layer.inflar(getActivity(), R.layout.item_torneos_premios_recompensa_2, null, false);
			if(bronce != null){
				cargarBasicInfoPremiosRecompensas(bronce, jBronce, 3);
				hp.addView(bronce);
			}
		}
		
		// The indicator is bound after the pages exist so it can match their number, between zero
		// and three.
		hp.setSeparadorView((LinearLayout) v.findViewById(R.id.inc_torneos_premios_recompensa_ll_pageindicator));
		// The reward layer is shown only once every tier page has been added.
		miInterfaz.setLayer(v);
	}
	
	/**
	 * Fills the parts shared by all tiers: 1 is gold, 2 is silver, anything else is bronze; e.g.
	 * tipo 2 gives title "plata", condition "quedar_segundo" and bigcup_2.
	 */
	private void cargarBasicInfoPremiosRecompensas(View item, JSONObject j, int tipo){
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.ribbon_award_"+Config.id_equipo+".png"),
				(ImageView) item.findViewById(R.id.item_torneos_premios_recompensa_iv_ribbon),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
		);
		
		//title
		String premio="bronce";
		if(tipo == 2)
			premio="plata";
		else if(tipo == 1)
			premio="oro";
		((TextView) item.findViewById(R.id.item_torneos_premios_recompensa_tv_title)).setText(Lang.get("torneos", premio));
	
		//cup
		((ImageView) item.findViewById(R.id.item_torneos_premios_recompensa_iv_cup)).setImageResource(Functions.getIdImgCupTorneo(false, tipo));
		
		//condition
		String condicion="quedar_tercero";
		if(tipo == 2)
			condicion="quedar_segundo";
		else if(tipo == 1)
			condicion="quedar_primero";
		((TextView) item.findViewById(R.id.item_torneos_premios_recompensa_tv_condition)).setText(Lang.get("torneos", condicion));
		
		//bigcup
		int idBigCup = R.drawable.bigcup_3;
		if(tipo == 2)
			idBigCup = R.drawable.bigcup_2;
		else if(tipo == 1)
			idBigCup = R.drawable.bigcup_1;
		((ImageView) item.findViewById(R.id.item_torneos_premios_recompensa_iv_bigcup)).setImageResource(idBigCup);
		
		//experiencia
		if(!j.isNull("5")){
			item.findViewById(R.id.item_torneos_premios_recompensa_ll_experiencia).setVisibility(View.VISIBLE);
			((TextView) item.findViewById(R.id.item_torneos_premios_recompensa_tv_experiencia)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("5").getInt("cantidad").toInt()));
		}
		else
			item.findViewById(R.id.item_torneos_premios_recompensa_ll_experiencia).setVisibility(View.GONE);
		
		//escudos
		if(!j.isNull("1")){
			// The shield icon is loaded only when the shield row will be visible.
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.icobig_shield_"+Config.id_equipo+".png"),
					(ImageView) item.findViewById(R.id.item_torneos_premios_recompensa_iv_escudos),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
			);
			item.findViewById(R.id.item_torneos_premios_recompensa_ll_escudos).setVisibility(View.VISIBLE);
			((TextView) item.findViewById(R.id.item_torneos_premios_recompensa_tv_escudos)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("1").getInt("cantidad").toInt()));
		}
		else
			item.findViewById(R.id.item_torneos_premios_recompensa_ll_escudos).setVisibility(View.GONE);

		//cash
		if(!j.isNull("2")){
			// Rows without data are set to GONE so the visible rows close up.
			item.findViewById(R.id.item_torneos_premios_recompensa_ll_cash).setVisibility(View.VISIBLE);
			((TextView) item.findViewById(R.id.item_torneos_premios_recompensa_tv_cash)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("2").getInt("cantidad").toInt()));
		}
		else
			item.findViewById(R.id.item_torneos_premios_recompensa_ll_cash).setVisibility(View.GONE);
	}
	
	/**
	 * Wires the play button to open TorneoInside for this tournament's id; the button image comes
	 * from the CDN for the current team.
	 */
	private void cargarTorneoListoJugar(View item, final JSONObject torneo){
		//torneos_boton_jugar
		item.findViewById(R.id.item_torneos_torneo_iv_jugar_torneo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The id is read at click time from the captured tournament object.
				miInterfaz.cambiarDeFragment(new TorneoInside(Data.getInstance(torneo).getInt("id").toInt()));
			}
		});
		
		//jugar_torneo
		((TextView) item.findViewById(R.id.item_torneos_torneo_tv_jugar_torneo)).setText(Lang.get("torneos", "jugar_torneo"));
		
		//imagen boton
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.button_play_"+Config.id_equipo+".png"),
				(ImageView) item.findViewById(R.id.item_torneos_torneo_iv_jugar_torneo),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
		);
	}
	
	/**
	 * Fills the cooldown panel with its texts, the shield cost, a skip-cooldown request and a
	 * countdown that shows the play panel when it ends.
	 */
	private void cargarTorneoListoCooldown(View item, final JSONObject torneo){
		//no_inscripcion
		((TextView) item.findViewById(R.id.item_torneos_torneo_tv_no_puedo)).setText(Lang.get("torneos", "no_inscripcion"));
		
		//saltarse_cooldown
		((TextView) item.findViewById(R.id.item_torneos_torneo_tv_saltar)).setText(Lang.get("torneos", "saltarse_cooldown"));
	
		//imagen escudos cooldown
		ImageDownloader.setImageCache(
				Config.cdn.getUrl("mobile.personalizada.button_countdown_"+Config.id_equipo+".png"),
				(ImageView)item.findViewById(R.id.item_torneos_torneo_iv_escudos_cooldown),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
		);
		
		//escudos
		((TextView)item.findViewById(R.id.item_torneos_torneo_tv_escudos_cooldown)).setText(Functions.formatearNumero(Data.getInstance(torneo).getInt("coste_cooldown").toInt()));
		
		//listener
		item.findViewById(R.id.item_torneos_torneo_iv_escudos_cooldown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Runs after the eliminar_cooldown request finishes.
				Runnable rCooldown = new Runnable(){
					@Override
					public void run(){
						// On error, receivedData is reset to lastReceivedData so later rebuilds
						// use the last good pack data, not the failed reply.
						if(isErrorManager())
							receivedData = lastReceivedData;
						else{
							// The analytics event records the shield cost and the tournament id
							// only when config_game_analytics_abierto is set.
							if(Config.config_game_analytics_abierto)
								GameAnalytics.newDesignEvent("ShieldsGastados:ComprarCooldown", Data.getInstance(torneo).getInt("coste_cooldown").toInt(), Data.getInstance(torneo).getInt("id").toInt()+"", 0, 0, 0);
							
							// On success the response is the new receivedData, and the whole pager
							// is rebuilt from it, including all countdowns.
							loadTorneos();
						}
					}
				};
				
				// Sends the tournament id with op=eliminar_cooldown; the view changes only when
				// the callback runs.
				ConnectToServerAsyncTask cooldownAT = new ConnectToServerAsyncTask();
				cooldownAT.execute(new Connect_Holder(
						"torneos.php",
						"op=eliminar_cooldown"
						+"&id_torneo="+Data.getInstance(torneo).getInt("id").toInt(),
						2,
						null,
						rCooldown)
				);
			}
		});
		
		// A final copy of the parameter so the countdown's Runnable can reach this page's views.
		final View item2 = item;
		// Counts down from the server's cooldown value into the tv_cooldown text; the end Runnable
		// swaps the view to the play panel.
		Contador c = new Contador(Data.getInstance(torneo).getInt("cooldown").toInt(), ((TextView)item.findViewById(R.id.item_torneos_torneo_tv_cooldown)), new Runnable() {
			@Override
			public void run() {
				// The end callback switches to the UI thread before touching views, so Contador
				// may call it from another thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(item2 != null){
							item2.findViewById(R.id.item_torneos_torneo_rl_listo).setVisibility(View.VISIBLE);
							item2.findViewById(R.id.item_torneos_torneo_ll_listo_couldown).setVisibility(View.GONE);
						}
					}	
				});
			}
		}, true);
		c.start();
		// Stored so clearContadores can stop it on the next rebuild or when the view is destroyed.
		contadores.add(c);
	}

	@SuppressWarnings("deprecation")
	private void cargarTorneoJugando(final View item, final JSONObject torneo){
		// Knockout tournaments (tipo 1, or tipo 2 with jornada_actual <= -3) hide the round
		// progress bar. INVISIBLE rather than GONE keeps its space in the layout.
		if(Data.getInstance(torneo).getInt("tipo").toInt() == 1 || (Data.getInstance(torneo).getInt("tipo").toInt() == 2 && Data.getInstance(torneo).getInt("jornada_actual").toInt() <= -3)){
			((LinearLayout)(item.findViewById(R.id.item_torneos_torneo_ll_progreso_jornada).getParent())).setVisibility(View.INVISIBLE);
		}
		else{
			((LinearLayout)(item.findViewById(R.id.item_torneos_torneo_ll_progreso_jornada).getParent())).setVisibility(View.VISIBLE);
			
			// Posted to the view's queue so the bar is sized after the page has been laid out.
			item.findViewById(R.id.item_torneos_torneo_ll_progreso_jornada).post(new Runnable(){
				public void run(){
					final LinearLayout ll = (LinearLayout) item.findViewById(R.id.item_torneos_torneo_ll_progreso_jornada);
					// Percentage of rounds played; e.g. jornada_actual 3 of total_jornadas 10
					// gives 30, so the bar width is 174 × 0.3 = 52.2 passed through
					// convertDpToPixel.
					float completed = ((float) Data.getInstance(torneo).getInt("jornada_actual").toInt()*100f) / (float) Data.getInstance(torneo).getInt("total_jornadas").toInt(); 
					float CLIPPED_WIDTH = Functions.convertDpToPixel(174f * completed / 100f);
					
					@SuppressWarnings("deprecation")
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
					// The final width is set first; the animator below then drives it from 0 back
					// up to that width.
					lp.width = (int) CLIPPED_WIDTH;
					ll.setLayoutParams(lp);
					
					// WidthEvaluator writes each interpolated value into the bar's width, growing
					// it from 0 over 1250 ms.
					ValueAnimator.ofObject(new WidthEvaluator(ll), 0, (int) CLIPPED_WIDTH).setDuration(1250).start();
				}
			});
		}
		
		//jornada_actual
		((TextView) item.findViewById(R.id.item_torneos_torneo_tv_jornada_actual)).setText(
				Functions.getTxtTorneoJornada(
						Data.getInstance(torneo).getInt("tipo").toInt(),
						Data.getInstance(torneo).getInt("jornada_actual").toInt(),
						Data.getInstance(torneo).getInt("total_jornadas").toInt()
				)
		);
		
		//abandonar_torneo
		item.findViewById(R.id.item_torneos_torneo_iv_abandonar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving a tournament always goes through the yes/no confirmation layer first.
				loadConfirmacionAbandonarTorneo(Data.getInstance(torneo).getInt("id").toInt());
			}
		});
		((TextView) item.findViewById(R.id.item_torneos_torneo_tv_abandonar)).setText(Lang.get("torneos", "abandonar_torneo"));
		
		//entrar_torneo
		item.findViewById(R.id.item_torneos_torneo_iv_entrar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Entering opens TorneoInside with the same id the play button uses.
				miInterfaz.cambiarDeFragment(new TorneoInside(Data.getInstance(torneo).getInt("id").toInt()));
			}
		});
		((TextView) item.findViewById(R.id.item_torneos_torneo_tv_entrar)).setText(Lang.get("torneos", "entrar_torneo"));
	}
	
	@SuppressLint("InflateParams")
	private void loadConfirmacionAbandonarTorneo(final int id_torneo){
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
		if(v != null){
			// The id lets both buttons close this exact layer through removeLayerById.
			v.setId(R.layout.inc_alerta_confirmacion_sino);
			
			//boton no
			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
				}
			});
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));
			
			//boton si
			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The confirmation is removed before the request, so it is gone while the
					// request runs.
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
					
					Runnable rAbandonar = new Runnable(){
						@Override
						public void run(){
							// On success the pager is rebuilt from the reply; on error it is left
							// as it was.
							if(!isErrorManager())
								loadTorneos();
						}
					};
					ConnectToServerAsyncTask abandonarAT = new ConnectToServerAsyncTask();
					abandonarAT.execute(new Connect_Holder(
							"torneos.php",
							"op=abandonar_torneo"
							+"&id_torneo="+id_torneo,
							2,
							null,
							rAbandonar)
					);
				}
			});
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
			
			//mensaje
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Lang.get("torneos", "txt_abandonar_torneo"));
			
			//imagen
			((ImageView) v.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_error);
			
			// The confirmation appears only after both buttons, the message and the image are set.
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Empty, but still called from onActivityCreated between loadTextos and loadData.
	 */
	private void setListeners(){}
	
	/**
	 * Sets the section title in the header; it needs getView() to be non-null, which holds after
	 * onCreateView.
	 */
	private void loadTextos(){
		//¡Cabecera!
	    ((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "torneos"));
	}
	
	/*
	 * FLURRY
	 */
	@Override
	public void onStart() {
	   // Logs a page view and opens a timed event named after this class.
	   super.onStart();
	   FlurryAgent.onPageView();
	   FlurryAgent.logEvent("Fragment: "+this.getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
	   // Ends the timed event opened in onStart; both names come from getClass().getName(), so
	   // they match.
	   FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
	   super.onStop();
	}
	
	/*
	 * FUNCIONES DE LA CLASE
	 */
	private class WidthEvaluator extends IntEvaluator {
		private View v;
		
		public WidthEvaluator(View v) {
		    this.v = v;
		}
		
		/**
		 * Interpolates as IntEvaluator does, and as a side effect writes the value into the target
		 * view's width on every animation frame. This is what makes the bar grow.
		 */
		@Override
		public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		    int num = super.evaluate(fraction, startValue, endValue);
		    ViewGroup.LayoutParams params = v.getLayoutParams();
		    // Reassigning the layout params with setLayoutParams makes the view lay out again at
		    // the new width.
		    params.width = num;
		    v.setLayoutParams(params);
		    return num;
		}
	}
	
	/**
	 * Stops every running countdown, then empties the list so the next build starts with no
	 * timers.
	 */
	private void clearContadores(){
		for(Contador c : contadores)
			c.stop();
		contadores.clear();
	}
	
	@Override
	public void onDestroyView(){
		// Countdowns are stopped before the view goes, so none of them updates detached views
		// afterward. idMundo is then handed to idr.updateTorneos.
		clearContadores();
		idr.updateTorneos(idMundo);
		super.onDestroyView();
	}
}
