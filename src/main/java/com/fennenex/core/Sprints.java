/*
 * Shows the sprint rounds fetched from the server in a horizontal pager, with one page per round,
 * and fills each page with a loader chosen by the round's status. loadDatos sends the request, and
 * its callback calls populateSprints. That method reads receivedData, clears the pager, rebuilds
 * every page and scrolls to the first open round. Countdowns on upcoming rounds are tracked in
 * lCronos and given mHandler, whose "isUpdate" messages call loadDatos again; they are stopped on
 * every rebuild and in onDestroyView. Page buttons lead to the rewards screen, to the play screen
 * (enrolling first when needed) or to a reward-collection layer whose buttons reload the data.
 */
package com.fennenex.core;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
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
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.fennenex.view.CronoTimeView;
import com.fennenex.view.HorizontalPager;
import com.fennenex.view.NumberDisplay;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its own fields hold only the running countdowns and the reload handler; round data is read again
 * from receivedData on each rebuild.
 */
public class Sprints extends CommonFragment {
	/**
	 * Countdowns started by loadComingSoon, kept so they can be stopped before the pager is
	 * cleared and when the view is destroyed; otherwise they would keep running for pages that no
	 * longer exist.
	 */
	private List<CronoTimeView> lCronos = new ArrayList<CronoTimeView>();
	
	/**
	 * Values of a round's "status" field. populateSprints picks one loader per value; any other
	 * value still adds a page, but only its shield image is set.
	 */
	private static final int COMING_SOON = 1;
	private static final int OPEN = 2;
	private static final int OPEN_AND_PLAYING = 3;
	private static final int FINISH_TO_COLLECT = 4;
	private static final int FINISH = 5;
	private static final int PROCESS_PENDING = 6;
	/**
	 * Created in onActivityCreated before the first load, so loadComingSoon can hand it to each
	 * countdown.
	 */
	private Handler mHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sprints, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reloads all rounds only when the message carries a Bundle with "isUpdate" true; other
		// messages are ignored. The no-argument Handler binds to the thread that creates it, here
		// the main thread, so loadDatos starts there.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg != null && msg.getData() != null && msg.getData().getBoolean("isUpdate")) {
					loadDatos();
				}
			};
		};
		// The header text is set once; only the data is reloaded later.
		loadTextos();
		loadDatos();
	}
	
	
	private void loadTextos() {
		((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "sprints"));
	}
	

	@Override
	public void onStart() {
		super.onStart();
		// Opens a timed event whose name must match the one ended in onStop; both are built from
		// the runtime class name.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: " + getClass().getName(), true);
	}
	
	
	@Override
	public void onStop() {
		// Ends the timed event opened in onStart before the fragment stops.
		FlurryAgent.endTimedEvent("Fragment: " + getClass().getName());
		super.onStop();
	}
	
	
	/**
	 * Asks the server for all rounds with "op=dame_datos". The rDatos callback runs after the
	 * response and draws nothing when isErrorManager() is true. This is the single reload path,
	 * used by mHandler and by the reward layer's buttons as well.
	 */
	public void loadDatos() {
		Runnable rDatos = new Runnable() {
			@Override
			public void run() {
				if(isErrorManager()) return;
				populateSprints();
			}
		};
		ConnectToServerAsyncTask datosAT = new ConnectToServerAsyncTask();
		datosAT.execute(new Connect_Holder("sprints.php", "op=dame_datos",
				2, null, rDatos));
	}
	

	private void populateSprints() {
		// The response can arrive after the view is gone, so drawing is skipped when getView() is
		// null.
		if(getView() == null) return;
		final HorizontalPager hp = (HorizontalPager) getView().findViewById(R.id.sprints_hp);
		hp.setItemDivider(1);
		hp.removeAllViews();
		// Countdowns are stopped before the list is cleared, because the pages holding them were
		// just removed.
		for(CronoTimeView ctv: lCronos)
			ctv.stopCrono();
		lCronos.clear();
		
		// Every page is built from datos.rondas of the last response, kept in receivedData.
		final JSONArray jSprints = Data.getInstance(receivedData)
			.getJSONObject("datos")
			.getJSONArray("rondas")
			.toJSONArray();
		
		// Index of the first round with status OPEN or OPEN_AND_PLAYING; it stays -1 when there is
		// none and then falls back to 0. For statuses [5, 1, 2, 3] offset becomes 2, so the pager
		// opens on the third page.
		int offset = -1;
		for(int i = 0; i < jSprints.length(); i++) {
			// If inflation returns null, the round gets no page.
			View item = Layer.inflar(getActivity(), R.layout.item_sprints, hp, false);
			if(item != null) {
				final JSONObject jSprint = Data.getInstance(jSprints).getJSONObject(i).toJSONObject();
				// Every page shows the same shield image, built from Config.id_equipo rather than
				// from a per-round value.
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.shield_"+Config.id_equipo+".png"), 
						(ImageView) item.findViewById(R.id.item_sprints_shield),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				int status = Data.getInstance(jSprint).getInt("status").toInt();
				
				if(COMING_SOON == status) {
					loadComingSoon(jSprint, item);
					
				} else if(OPEN == status ||
						OPEN_AND_PLAYING == status) {
					if(offset == -1) offset = i;
					loadOpenOrPlaying(jSprint, item);
					
				} else if(FINISH_TO_COLLECT == status ||
						FINISH == status) {
					loadFinishOrCollect(jSprint, item);
					
				} else if(PROCESS_PENDING == status) {
					loadProcessPending(jSprint, item);
					
				}
				// Pages are added in the order of the JSON array, whatever their status.
				hp.addView(item);
			}
		}
		// The page indicator is attached only after all pages are added.
		hp.setSeparadorView((LinearLayout) getView().findViewById(R.id.sprints_ll_pageindicator));
		if(offset == -1) offset = 0;
		
		// Jumps to the chosen page once the rebuild is complete.
		hp.setCurrentScreen(offset, true);
	}
	
	/**
	 * For a round still being processed: shows its section, sets the processing body image, starts
	 * the spinner and wires the rewards button.
	 */
	private void loadProcessPending(final JSONObject jSprint, View item) {
		View ll = item.findViewById(R.id.item_sprints_ll_procesando);
		ImageView item_sprints_iv_body = (ImageView) item.findViewById(R.id.item_sprints_iv_body);
		ImageView item_sprints_procesando_iv_procesando = (ImageView) item.findViewById(R.id.item_sprints_procesando_iv_procesando);
		TextView item_sprints_procesando_tv_procesando = (TextView) item.findViewById(R.id.item_sprints_procesando_tv_procesando);
		ImageView item_sprints_procesando_iv_recompensas = (ImageView) item.findViewById(R.id.item_sprints_procesando_iv_recompensas);
		TextView item_sprints_procesando_tv_recompensas = (TextView) item.findViewById(R.id.item_sprints_procesando_tv_recompensas);
		
		ll.setVisibility(View.VISIBLE);
		item_sprints_iv_body.setImageResource(R.drawable.superleague_procesando_datos);
		
		item_sprints_procesando_tv_procesando.setText(Lang.get("sprints", "procesando_resultados"));
		// The spinner is the view's background; the cast relies on the layout giving it an
		// AnimationDrawable, and start() begins frame playback.
		AnimationDrawable ivanim = (AnimationDrawable) item_sprints_procesando_iv_procesando.getBackground();
		ivanim.start();
		
		// The rewards button opens the rewards list with this round's "categoria" (an empty string
		// if absent) and its "premios" array.
		item_sprints_procesando_iv_recompensas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRecompensas(Data.getInstance(jSprint).getString("categoria", "").toString(),
						Data.getInstance(jSprint).getJSONArray("premios").toJSONArray());
			}
		});
		item_sprints_procesando_tv_recompensas.setText(Lang.get("sprints", "recompensas"));
	}
	
	/**
	 * Fills the finished-round section. With status FINISH and "puntos" missing (read as -1) or
	 * not positive, the player is shown as not having taken part and no reward box appears.
	 * Otherwise the rank and points show and the category ranking image replaces the default one.
	 * The collect box is visible only for FINISH_TO_COLLECT.
	 */
	private void loadFinishOrCollect(final JSONObject jSprint, View item) {
		int status = Data.getInstance(jSprint).getInt("status").toInt();
		View llLive = item.findViewById(R.id.item_sprints_ll_foc);
		
		ImageView item_sprints_iv_body = (ImageView) item.findViewById(R.id.item_sprints_iv_body);
		LinearLayout item_sprints_foc_ll_rank = (LinearLayout) item.findViewById(R.id.item_sprints_foc_ll_rank);
		NumberDisplay item_sprints_foc_nd_rank = (NumberDisplay) item.findViewById(R.id.item_sprints_foc_nd_rank);
		TextView item_sprints_foc_tv_your_rank = (TextView) item.findViewById(R.id.item_sprints_foc_tv_your_rank);
		NumberDisplay item_sprints_foc_nd_points = (NumberDisplay) item.findViewById(R.id.item_sprints_foc_nd_points);
		TextView item_sprints_foc_tv_points = (TextView) item.findViewById(R.id.item_sprints_foc_tv_points);
		TextView item_sprints_foc_tv_noparticipado = (TextView) item.findViewById(R.id.item_sprints_foc_tv_noparticipado);
		ImageView item_sprints_iv_foc_ranking = (ImageView) item.findViewById(R.id.item_sprints_iv_foc_ranking);
		ImageView item_sprints_foc_iv_recompensas = (ImageView) item.findViewById(R.id.item_sprints_foc_iv_recompensas);
		TextView item_sprints_foc_tv_recompensas = (TextView) item.findViewById(R.id.item_sprints_foc_tv_recompensas);
		RelativeLayout item_sprints_foc_rl_recompensa = (RelativeLayout) item.findViewById(R.id.item_sprints_foc_rl_recompensa);
		ImageView item_sprints_foc_iv_recompensa = (ImageView) item.findViewById(R.id.item_sprints_foc_iv_recompensa);
		TextView item_sprints_foc_tv_recompensa = (TextView) item.findViewById(R.id.item_sprints_foc_tv_recompensa);
		
		llLive.setVisibility(View.VISIBLE);
		// Default icon, kept only in the not-participated case; the else branch replaces it.
		item_sprints_iv_foc_ranking.setImageResource(R.drawable.button_ranking_x);
		// For example, FINISH with puntos 0 counts as not participated, while FINISH_TO_COLLECT
		// with puntos 0 still takes the else branch and shows the collect box.
		if(FINISH == status && Data.getInstance(jSprint).getInt("puntos", -1).toInt() <= 0) {
			item_sprints_foc_ll_rank.setVisibility(View.GONE);
			item_sprints_foc_tv_noparticipado.setVisibility(View.VISIBLE);
			item_sprints_foc_rl_recompensa.setVisibility(View.GONE);
		} else {
			if(FINISH == status)
				item_sprints_foc_rl_recompensa.setVisibility(View.GONE); // No mostrar recompensa si la ronda ya terminó de recolectar
			else 
				item_sprints_foc_rl_recompensa.setVisibility(View.VISIBLE);
			
			item_sprints_foc_ll_rank.setVisibility(View.VISIBLE);
			item_sprints_foc_tv_noparticipado.setVisibility(View.GONE);
			item_sprints_iv_foc_ranking.setImageResource(Functions.getIdImgSprintsCategoria(Data.getInstance(jSprint).getString("categoria").toString()));
		}
		
		item_sprints_iv_body.setImageResource(R.drawable.superleague_finalizado_recompensa);
		
		// Rank and points are written even when their row is hidden.
		item_sprints_foc_nd_rank.setNumber(Data.getInstance(jSprint).getInt("posicion_ranking").toInt());
		item_sprints_foc_tv_your_rank.setText(Lang.get("sprints", "rank"));
		item_sprints_foc_nd_points.setNumber(Data.getInstance(jSprint).getInt("puntos").toInt());
		item_sprints_foc_tv_points.setText(Lang.get("sprints", "puntos"));
		item_sprints_foc_tv_noparticipado.setText(Lang.get("sprints", "no_has_participado"));
		
		item_sprints_foc_iv_recompensas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRecompensas(Data.getInstance(jSprint).getString("categoria", "").toString(),
						Data.getInstance(jSprint).getJSONArray("premios").toJSONArray());
			}
		});
		item_sprints_foc_tv_recompensas.setText(Lang.get("sprints", "recompensas"));
		// The collect button sends the claim request for this round. It is wired in every case,
		// but its box is only visible for FINISH_TO_COLLECT.
		item_sprints_foc_iv_recompensa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRecogerPremio(jSprint);
			}
		});
		
		item_sprints_foc_tv_recompensa.setText(Lang.get("comun", "recoger"));
	}
	
	/**
	 * Fills the live section for OPEN and OPEN_AND_PLAYING rounds. A missing or negative
	 * "posicion_ranking" (default -1) marks the player as not yet enrolled: the rank and points
	 * rows are hidden and the default ranking icon is kept. The play button's look depends on
	 * status, and its click goes to loadJugar.
	 */
	private void loadOpenOrPlaying(final JSONObject jSprint, View item) {
		int status = Data.getInstance(jSprint).getInt("status").toInt();
		
		View llLive = item.findViewById(R.id.item_sprints_ll_live);
		llLive.setVisibility(View.VISIBLE);
		
		ImageView item_sprints_iv_body = (ImageView) item.findViewById(R.id.item_sprints_iv_body);
		// The following lookups search inside llLive, so the ids resolve within the live section
		// only.
		ImageView item_sprints_iv_live_ranking = (ImageView) llLive.findViewById(R.id.item_sprints_iv_live_ranking);
		View item_sprints_live_ll_rank = llLive.findViewById(R.id.item_sprints_live_ll_rank);
		NumberDisplay item_sprints_live_nd_rank = (NumberDisplay) llLive.findViewById(R.id.item_sprints_live_nd_rank);
		TextView item_sprints_live_tv_your_rank = (TextView) llLive.findViewById(R.id.item_sprints_live_tv_your_rank);
		View item_sprints_live_ll_points = llLive.findViewById(R.id.item_sprints_live_ll_points);
		NumberDisplay item_sprints_live_nd_points = (NumberDisplay) llLive.findViewById(R.id.item_sprints_live_nd_points);
		TextView item_sprints_live_tv_points = (TextView) llLive.findViewById(R.id.item_sprints_live_tv_points);
		TextView item_sprints_live_tv_noparticipado = (TextView) llLive.findViewById(R.id.item_sprints_live_tv_noparticipado);
		ImageView item_sprints_live_iv_recompensas = (ImageView) llLive.findViewById(R.id.item_sprints_live_iv_recompensas);
		TextView item_sprints_live_tv_recompensas = (TextView) llLive.findViewById(R.id.item_sprints_live_tv_recompensas);
		ImageView item_sprints_live_iv_play = (ImageView) llLive.findViewById(R.id.item_sprints_live_iv_play);
		TextView item_sprints_live_tv_play = (TextView) llLive.findViewById(R.id.item_sprints_live_tv_play);
		TextView item_sprints_live_tv_play_coste =  (TextView) llLive.findViewById(R.id.item_sprints_live_tv_play_coste);
		
		int posicion_ranking = Data.getInstance(jSprint).getInt("posicion_ranking", -1).toInt();
		if(posicion_ranking < 0) {
			item_sprints_iv_live_ranking.setImageResource(R.drawable.button_ranking_x);
			item_sprints_live_tv_noparticipado.setVisibility(View.VISIBLE);
			item_sprints_live_ll_rank.setVisibility(View.GONE);
			item_sprints_live_ll_points.setVisibility(View.GONE);
		} else {
			item_sprints_iv_live_ranking.setImageResource(Functions.getIdImgSprintsCategoria(Data.getInstance(jSprint).getString("categoria").toString()));
			item_sprints_live_tv_noparticipado.setVisibility(View.GONE);
			item_sprints_live_ll_rank.setVisibility(View.VISIBLE);
			item_sprints_live_ll_points.setVisibility(View.VISIBLE);
		}
		
		item_sprints_iv_body.setImageResource(R.drawable.superleague_live);
		
		item_sprints_live_tv_noparticipado.setText(Lang.get("sprints", "no_has_participado"));
		
		// Still set when negative, because the row is hidden in that case.
		item_sprints_live_nd_rank.setNumber(posicion_ranking);
		item_sprints_live_tv_your_rank.setText(Lang.get("sprints", "rank"));
		item_sprints_live_nd_points.setNumber(Data.getInstance(jSprint).getInt("puntos").toInt());
		item_sprints_live_tv_points.setText(Lang.get("sprints", "puntos"));
		
		item_sprints_live_iv_recompensas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRecompensas(Data.getInstance(jSprint).getString("categoria", "").toString(),
						Data.getInstance(jSprint).getJSONArray("premios").toJSONArray());
			}
		});
		item_sprints_live_tv_recompensas.setText(Lang.get("sprints", "recompensas"));
		
		item_sprints_live_tv_play.setText(Lang.get("animacion", "jugar"));
		// Already playing: the label spans the full width, the play image replaces the energy icon
		// and the cost is hidden. For OPEN, the energy icon shows beside the "coste_energia"
		// value.
		if(OPEN_AND_PLAYING == status) {
			RelativeLayout.LayoutParams lp_item_sprints_live_tv_play = (RelativeLayout.LayoutParams) item_sprints_live_tv_play.getLayoutParams();
			lp_item_sprints_live_tv_play.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			item_sprints_live_tv_play.setLayoutParams(lp_item_sprints_live_tv_play);
			item_sprints_live_iv_play.setImageResource(R.drawable.button_superleague_play);
			item_sprints_live_tv_play_coste.setVisibility(View.GONE);
		} else {
			item_sprints_live_iv_play.setImageResource(R.drawable.button_energy_on);
			item_sprints_live_tv_play_coste.setVisibility(View.VISIBLE);
		}
		// The cost text is filled for both statuses, even when hidden. Appending "" turns the int
		// into a String, so the CharSequence overload of setText is used instead of the
		// resource-id overload.
		item_sprints_live_tv_play_coste.setText(Data.getInstance(jSprint).getInt("coste_energia").toInt() + "");
		
		item_sprints_live_iv_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadJugar(jSprint);
			}
		});
	}
	
	/**
	 * Starts play for a round. For OPEN it first sends "op=inscribir" with the round id. On the
	 * response it redraws the pager, finds the round with the same "id" in the new data and opens
	 * the play screen with it, falling back to the old object if no id matches. OPEN_AND_PLAYING
	 * opens the play screen directly; other statuses do nothing.
	 */
	private void loadJugar(final JSONObject jSprint) {
		int status = Data.getInstance(jSprint).getInt("status").toInt();
		if(OPEN == status) {
			Runnable rInscribir = new Runnable() {
				@Override
				public void run() {
					if(isErrorManager()) return;
					// The redraw comes first, so the pages reflect the enrollment before the
					// screen changes.
					populateSprints();
					JSONObject jSprintUpdated = jSprint;
					// Example: enrolling in round id 7 scans the new rondas until one has id 7, so
					// fields such as "rivales" come from the fresh response.
					for(int i = 0; i < Data.getInstance(receivedData)
						.getJSONObject("datos").getJSONArray("rondas").toJSONArray().length(); i++) {
						JSONObject jSprintTmp = Data.getInstance(receivedData)
							.getJSONObject("datos").getJSONArray("rondas").getJSONObject(i).toJSONObject();
						if(Data.getInstance(jSprintTmp).getInt("id").toInt() == 
								Data.getInstance(jSprint).getInt("id").toInt()) {
							jSprintUpdated = jSprintTmp;
							break;
						}
					}
					goToSprintJugar(jSprintUpdated);
				}
			};
			ConnectToServerAsyncTask inscribirAT = new ConnectToServerAsyncTask();
			inscribirAT.execute(new Connect_Holder("sprints.php", "op=inscribir" +
					"&id_sprint=" + Data.getInstance(jSprint).getInt("id").toInt(),
					2, null, rInscribir));
		} else if(OPEN_AND_PLAYING == status) {
			goToSprintJugar(jSprint);
		}
		
	}
	
	/**
	 * Passes the round to SprintsJugar through a Bundle: "rivales" as a JSON string under "data",
	 * "id" (default -1), "partidos_totales" and "nombre". It then swaps fragments through
	 * miInterfaz.
	 */
	private void goToSprintJugar(JSONObject jSprintUpdated) {
		SprintsJugar sj = new SprintsJugar();
		Bundle b = new Bundle();
		b.putString("data", Data.getInstance(jSprintUpdated).getJSONArray("rivales").toJSONArray().toString());
		b.putInt("id_sprint", Data.getInstance(jSprintUpdated).getInt("id", -1).toInt());
		b.putInt("partidos_totales", Data.getInstance(jSprintUpdated).getInt("partidos_totales").toInt());
		b.putString("nombre", Data.getInstance(jSprintUpdated).getString("nombre").toString());
		sj.setArguments(b);
		miInterfaz.cambiarDeFragment(sj);
	}
	
	/**
	 * Fills the upcoming-round section: a locked body image, a countdown to "tiempo_comienzo", a
	 * disabled and faded play area showing the energy cost, and a rewards link.
	 */
	private void loadComingSoon(final JSONObject jSprint, View item) {
		ImageView ivBody = (ImageView) item.findViewById(R.id.item_sprints_iv_body);
		
		View v = item.findViewById(R.id.item_sprints_ll_coming_soon);
		v.setVisibility(View.VISIBLE);
		ivBody.setImageResource(R.drawable.coming_soon_blocked);
		CronoTimeView ctv = (CronoTimeView) item.findViewById(R.id.item_sprints_ctv_crono);
		ctv.setVisibility(View.VISIBLE);
		// The countdown gets mHandler, whose isUpdate messages reload the data.
		ctv.setHandler(mHandler);
		// Starts from the round's start time and the current clock in milliseconds. The view joins
		// lCronos so it can be stopped later.
		ctv.startCrono(Data.getInstance(jSprint).getLong("tiempo_comienzo").toLong(), System.currentTimeMillis());
		lCronos.add(ctv);
		
		((TextView)item.findViewById(R.id.item_sprints_coming_soon_tv_recompensas)).setText(Lang.get("sprints", "recompensas"));
		
		View rlPlay = item.findViewById(R.id.item_sprints_coming_soon_rl_play);
		// A zero-duration animator sets alpha to 0.2 at once, marking the play area as
		// unavailable.
		ObjectAnimator.ofFloat(rlPlay, "alpha", 1f, .2f).setDuration(0).start();
		((ImageView)rlPlay.findViewById(R.id.item_sprints_coming_soon_iv_play)).setEnabled(false);
		((TextView)rlPlay.findViewById(R.id.item_sprints_coming_soon_tv_play)).setText(Lang.get("animacion", "jugar"));
		((TextView)rlPlay.findViewById(R.id.item_sprints_coming_soon_tv_play_coste)).setText(Data.getInstance(jSprint).getInt("coste_energia").toInt() + "");
		
		// Here the click target is the rewards text view itself, not an image button as in the
		// other sections.
		item.findViewById(R.id.item_sprints_coming_soon_tv_recompensas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRecompensas(Data.getInstance(jSprint).getString("categoria", "").toString(),
						Data.getInstance(jSprint).getJSONArray("premios").toJSONArray());
			}
		});
	}
	
	/**
	 * Countdowns are stopped here as well as on each rebuild, so none outlive the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		for(CronoTimeView ctv: lCronos)
			ctv.stopCrono();
		lCronos.clear();
	};
	
	/**
	 * Opens SprintsRecompensas with the prize array serialized to a string under "data" and the
	 * player's category under "mi_categoria".
	 */
	private void loadRecompensas(String miCategoria, JSONArray premios) {
		SprintsRecompensas sr = new SprintsRecompensas();
		Bundle b = new Bundle();
		b.putString("data", Data.getInstance(premios).toJSONArray().toString());
		b.putString("mi_categoria", miCategoria);
		sr.setArguments(b);
		miInterfaz.cambiarDeFragment(sr);
	}
	
	/**
	 * Sends "op=recoger_premio" with the round id. On a response without error it builds a layer
	 * that shows the prizes for the player's category and reloads the rounds when dismissed.
	 */
	private void loadRecogerPremio(final JSONObject jSprint) {
		Runnable rRecoger = new Runnable() {
			@Override
			public void run() {
				if(isErrorManager()) return;
				
				// rUpdate reloads all rounds. It is handed to miInterfaz.checkBackRunnable while
				// the layer is up, and the close and accept buttons run it directly.
				final Runnable rUpdate = new Runnable() {
					@Override
					public void run() {
						loadDatos();
					}
				};
				miInterfaz.checkBackRunnable(false, rUpdate);
				
				View v = Layer.inflar(getActivity(), R.layout.inc_sprints_recoger, miInterfaz.getParentViewContainer(), false);
				if(v != null) {
					// The layer's id is set to the layout id, so
					// removeLayerById(R.layout.inc_sprints_recoger) can find it later.
					v.setId(R.layout.inc_sprints_recoger);
					ImageView ivClose = (ImageView)v.findViewById(R.id.iv_close);
					
					ImageView inc_sprints_recoger_iv_categoria = (ImageView)v.findViewById(R.id.inc_sprints_recoger_iv_categoria);
					TextView inc_sprints_recoger_tv_congrats = (TextView)v.findViewById(R.id.inc_sprints_recoger_tv_congrats);
					TextView inc_sprints_recoger_tv_desc = (TextView)v.findViewById(R.id.inc_sprints_recoger_tv_desc);
					TextView sprints_recompensas_tv_premios_categoria_titulo = (TextView)v.findViewById(R.id.sprints_recompensas_tv_premios_categoria_titulo);
					TextView sprints_recompensas_tv_premios_categoria_subtitulo = (TextView)v.findViewById(R.id.sprints_recompensas_tv_premios_categoria_subtitulo);
					
					TextView sprints_recompensas_tv_premio_1 = (TextView)v.findViewById(R.id.sprints_recompensas_tv_premio_1);
					TextView sprints_recompensas_tv_premio_2 = (TextView)v.findViewById(R.id.sprints_recompensas_tv_premio_2);

					ImageView sprints_recompensas_iv_tipo_1 = (ImageView)v.findViewById(R.id.sprints_recompensas_iv_tipo_1);
					ImageView sprints_recompensas_iv_tipo_2 = (ImageView)v.findViewById(R.id.sprints_recompensas_iv_tipo_2);
					ImageView sprints_recompensas_iv_cara = (ImageView)v.findViewById(R.id.sprints_recompensas_iv_cara);
					ImageView sprints_recompensas_iv_camiseta = (ImageView)v.findViewById(R.id.sprints_recompensas_iv_camiseta);
					RelativeLayout sprints_recompensas_rl_jugador = (RelativeLayout)v.findViewById(R.id.sprints_recompensas_rl_jugador);
					ImageView sprints_recompensas_iv_nivel = (ImageView)v.findViewById(R.id.sprints_recompensas_iv_nivel);
					RelativeLayout sprints_recompensas_rl_tipo_1_2_9 = (RelativeLayout)v.findViewById(R.id.sprints_recompensas_rl_tipo_1_2_9);
					ImageView sprints_recompensas_iv_premio_fisico = (ImageView)v.findViewById(R.id.sprints_recompensas_iv_premio_fisico);

					ImageView inc_sprints_recoger_iv_aceptar = (ImageView)v.findViewById(R.id.inc_sprints_recoger_iv_aceptar);
					TextView inc_sprints_recoger_tv_aceptar = (TextView)v.findViewById(R.id.inc_sprints_recoger_tv_aceptar);
					
					// Close clears the registered runnable, reloads the rounds and removes this
					// layer, in that order.
					ivClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.checkBackRunnable(false, null);
							rUpdate.run();
							miInterfaz.removeLayerById(R.layout.inc_sprints_recoger);
						}
					});
					
					// The round's "categoria" string selects the category, which gives both the
					// header image and the index of the matching entry in "premios".
					SprintsRecompensas.Categoria categoria = SprintsRecompensas.getCategoriaFromStr(Data.getInstance(jSprint).getString("categoria").toString());
					
					int img = SprintsRecompensas.getDrawableFromCategoria(false, categoria);
					inc_sprints_recoger_iv_categoria.setImageResource(img);
					inc_sprints_recoger_tv_congrats.setText(Lang.get("comun", "enhorabuena"));
					inc_sprints_recoger_tv_desc.setText(Lang.get("sprints", "has_conseguido_premios"));
					
					JSONArray jPremios = Data.getInstance(jSprint).getJSONArray("premios").toJSONArray();
					
					int index_premio = SprintsRecompensas.getIndexFromCategoria(categoria);
					JSONObject jPremioActual = Data.getInstance(jPremios).getJSONObject(index_premio).toJSONObject();
					
					// "$$$" in the localized title is replaced by the entry's category name; the
					// subtitle is filled with its "posicion_inicio" and "posicion_fin".
					sprints_recompensas_tv_premios_categoria_titulo.setText(Lang.get("sprints", "categoria_x").replace("$$$", Data.getInstance(jPremioActual).getString("categoria").toString()));
					sprints_recompensas_tv_premios_categoria_subtitulo.setText(Functions.replaceText(Lang.get("sprints", "rango_categoria"),
							Data.getInstance(jPremioActual).getString("posicion_inicio").toString(), Data.getInstance(jPremioActual).getString("posicion_fin").toString()));
					
					// The first prize slot shows element 1 of the entry's "premios" array, and the
					// second slot shows element 0.
					JSONObject jPremio1 = Data.getInstance(jPremioActual).getJSONArray("premios").getJSONObject(1).toJSONObject();
					JSONObject jPremio2 = Data.getInstance(jPremioActual).getJSONArray("premios").getJSONObject(0).toJSONObject();
					
					// Every prize view is reset to hidden, and the generic icon block to visible,
					// before the slots decide what to show. An empty prize object (length 0)
					// leaves its slot hidden.
					sprints_recompensas_iv_tipo_1.setVisibility(View.GONE);
					sprints_recompensas_iv_tipo_2.setVisibility(View.GONE);
					sprints_recompensas_rl_jugador.setVisibility(View.GONE);
					
					sprints_recompensas_tv_premio_1.setVisibility(View.GONE);
					sprints_recompensas_tv_premio_2.setVisibility(View.GONE);
					
					sprints_recompensas_rl_tipo_1_2_9.setVisibility(View.VISIBLE);
					sprints_recompensas_iv_premio_fisico.setVisibility(View.GONE);
					
					int tipo_premio;
					if(Data.getInstance(jPremio1).toJSONObject().length() > 0) {
						sprints_recompensas_tv_premio_1.setVisibility(View.VISIBLE);
						tipo_premio = Data.getInstance(jPremio1).getInt("tipo").toInt();
						// tipo 1 and 2 show the formatted "cantidad" with the shields or cash
						// label and icon. tipo 6 shows "datos.texto" and a downloaded
						// "datos.imagen" in place of the icon block. tipo 9 shows a player's name,
						// level, face, shirt and level badge. Example: tipo 1 with cantidad 500
						// gives the formatted 500 followed by the localized "escudos" text.
						if(1 == tipo_premio) {
							sprints_recompensas_tv_premio_1.setText(Functions.formatearNumero(Data.getInstance(jPremio1).getInt("cantidad").toInt()) + " " + Lang.get("comun", "escudos"));
							sprints_recompensas_iv_tipo_1.setVisibility(View.VISIBLE);
						}
						else if(2 == tipo_premio) {
							sprints_recompensas_tv_premio_1.setText(Functions.formatearNumero(Data.getInstance(jPremio1).getInt("cantidad").toInt()) + " " + Lang.get("comun", "cash"));
							sprints_recompensas_iv_tipo_2.setVisibility(View.VISIBLE);
						}
						else if(6 == tipo_premio) {
							sprints_recompensas_tv_premio_1.setText(Data.getInstance(jPremio1).getJSONObject("datos").getString("texto").toString());
							sprints_recompensas_rl_tipo_1_2_9.setVisibility(View.GONE);
							sprints_recompensas_iv_premio_fisico.setVisibility(View.VISIBLE);
							ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(jPremio1).getJSONObject("datos").getString("imagen").toString()), sprints_recompensas_iv_premio_fisico, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						}
						else if(9 == tipo_premio) {
							sprints_recompensas_tv_premio_1.setText(Data.getInstance(jPremio1).getJSONObject("datos").getString("nombre").toString() + " " + Lang.get("comun", "nivel") + " " + Data.getInstance(jPremio1).getJSONObject("datos").getInt("nivel").toInt());
							sprints_recompensas_rl_jugador.setVisibility(View.VISIBLE);
							Jugador j = new Jugador(Data.getInstance(jPremio1).getJSONObject("datos").toJSONObject());
							ImageDownloader.setCaraCamiseta(
									Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"),
									Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion()==Jugador.PORTERO?"pt_":"") + j.getIdEquipoReal() + ".png"),
									j, sprints_recompensas_iv_cara, sprints_recompensas_iv_camiseta,
									AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
							sprints_recompensas_iv_nivel.setImageResource(Functions.getLevelImage(false, j.getNivel()));
						}
					}
					
					// The same rules apply to the second slot. Both slots share the icon and
					// player views, so two prizes of the same tipo show a single icon.
					if(Data.getInstance(jPremio2).toJSONObject().length() > 0) {
						sprints_recompensas_tv_premio_2.setVisibility(View.VISIBLE);
						tipo_premio = Data.getInstance(jPremio2).getInt("tipo").toInt();
						if(1 == tipo_premio) {
							sprints_recompensas_tv_premio_2.setText(Functions.formatearNumero(Data.getInstance(jPremio2).getInt("cantidad").toInt()) + " " + Lang.get("comun", "escudos"));
							sprints_recompensas_iv_tipo_1.setVisibility(View.VISIBLE);
						}
						else if(2 == tipo_premio) {
							sprints_recompensas_tv_premio_2.setText(Functions.formatearNumero(Data.getInstance(jPremio2).getInt("cantidad").toInt()) + " " + Lang.get("comun", "cash"));
							sprints_recompensas_iv_tipo_2.setVisibility(View.VISIBLE);
						}
						else if(6 == tipo_premio) {
							sprints_recompensas_tv_premio_2.setText(Data.getInstance(jPremio2).getJSONObject("datos").getString("texto").toString());
							sprints_recompensas_rl_tipo_1_2_9.setVisibility(View.GONE);
							sprints_recompensas_iv_premio_fisico.setVisibility(View.VISIBLE);
							ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(jPremio2).getJSONObject("datos").getString("imagen").toString()), sprints_recompensas_iv_premio_fisico, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						}
						else if(9 == tipo_premio) {
							sprints_recompensas_tv_premio_2.setText(Data.getInstance(jPremio2).getJSONObject("datos").getString("nombre").toString() + " " + Lang.get("comun", "nivel") + " " + Data.getInstance(jPremio2).getJSONObject("datos").getInt("nivel").toInt());
							sprints_recompensas_rl_jugador.setVisibility(View.VISIBLE);
							Jugador j = new Jugador(Data.getInstance(jPremio2).getJSONObject("datos").toJSONObject());
							ImageDownloader.setCaraCamiseta(
									Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"),
									Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion()==Jugador.PORTERO?"pt_":"") + j.getIdEquipoReal() + ".png"),
									j, sprints_recompensas_iv_cara, sprints_recompensas_iv_camiseta,
									AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
							sprints_recompensas_iv_nivel.setImageResource(Functions.getLevelImage(false, j.getNivel()));
						}
					}
					
					// The accept button does exactly what the close button does.
					inc_sprints_recoger_tv_aceptar.setText(Lang.get("comun", "btn_aceptar"));
					inc_sprints_recoger_iv_aceptar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.checkBackRunnable(false, null);
							rUpdate.run();
							miInterfaz.removeLayerById(R.layout.inc_sprints_recoger);
						}
					});
					
					// The layer is shown only after all its views are filled.
					miInterfaz.setLayer(v);
				}
			}
		};
		// The request is a query string carrying the round id, and rRecoger handles the response.
		ConnectToServerAsyncTask recogerAT = new ConnectToServerAsyncTask();
		recogerAT.execute(new Connect_Holder("sprints.php", "op=recoger_premio" +
				"&id_sprint=" + Data.getInstance(jSprint).getInt("id").toInt(), 2, null, rRecoger));
	}
	
	
}
