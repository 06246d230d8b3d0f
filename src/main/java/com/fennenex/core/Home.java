/*
 * Builds and runs the home screen fragment: it takes the first home payload from the host, fills
 * badges, the promotion button, the league panel and the player-improvement bar from that JSON and
 * from shared getInstance() objects such as Promo, Ligas, Misiones and Plantilla, and redraws them
 * through loadData after every escritorio.php reload. Start-up popups run as a numbered chain in
 * loadSistemaMensajes, where each stage either shows its layer and calls the next stage from that
 * layer's continue, close or back action, or calls the next stage at once. Several java.util.Timer
 * tasks tick once a second on a background thread and push countdown text back through
 * runOnUiThread or View.post; onDestroyView stops all of them, the points-layer background
 * animator and any pending reload. receivedData and lastReceivedData start as the same object, so
 * flags written through one are visible through the other. Layers get their layout id as view id
 * so removeLayerById and getLayerById can find them later.
 */
package com.fennenex.core;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fennenex.animations.Flip3dAnimation;
import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.ImageViewPulsado;
import com.fennenex.commons.Layer;
import com.fennenex.commons.ResizableHeightImageView;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.connect.Response_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.GestorAlarmas;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Misiones;
import com.fennenex.data.Plantilla;
import com.fennenex.data.Promo;
import com.fennenex.data.Usuario;
import com.fennenex.db.Database;
import com.fennenex.evaluators.FBConnectScrollEvaluator;
import com.fennenex.iab.IabManager;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.tools.Functions;
import com.fennenex.view.HorizontalPager;
import com.flurry.android.FlurryAgent;
import com.gameanalytics.android.GameAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla principal
 */
public class Home extends CommonFragment {

	/**
	 * Countdown timers: tMega drives the megaprize countdown on the home screen, tMejorar the
	 * player-improvement bar, tLigas the league panel countdowns. Each section cancels its
	 * previous Timer before creating a new one, and onDestroyView cancels and nulls all of them,
	 * because their tasks keep running on a background thread until cancelled and only guard
	 * themselves with getActivity() or getView() checks.
	 */
	private Timer tMega, tMejorar, tLigas;
	/**
	 * Background scroll animator of the points layer. Each finished run replaces this reference
	 * with a fresh animator built in getAnimPuntosListener, so stopPlayerPoints must act on
	 * whatever instance is current at that moment.
	 */
	private ValueAnimator va_playerpoints;
	/**
	 * Created when the fragment object is constructed and bound to that thread's looper;
	 * rUpdateData is posted on it by loadDelayedData and removed again in onDestroyView so no
	 * reload fires after the view is torn down.
	 */
	private Handler handler = new Handler();

	/**
	 * Start value handed to the points background animator; getAnimPuntosListener sets it to 0
	 * before each new run, so every cycle scrolls from 0 to the image width.
	 */
	private int last_scrollx_completed 	= 0;
	/**
	 * Cursors for the league-results slide show: ix_anim_partido indexes partidos_ligas and
	 * ix_anim_partido_info indexes the current league's "partidos" strings. Both only move forward
	 * as slide animations end; the line cursor goes back to 0 whenever the league cursor advances.
	 */
	private int ix_anim_partido 		= 0;
	private int ix_anim_partido_info 	= 0;
	/**
	 * Set by the skip button and cleared by continue. Every points-layer animation reads it when
	 * it is built and uses a zero duration while it is true, so the remaining sequence runs to its
	 * end at once rather than being abandoned halfway.
	 */
	private boolean saltar_anim_puntos 	= false;
	/**
	 * AnimatorSets created by setAnimPuntos02, kept so the skip button can cancel every set that
	 * is still pending.
	 */
	private List<AnimatorSet> lAnims = new ArrayList<AnimatorSet>();
	/**
	 * Null until the first big-card fly-out in setAnimPuntos02 fills it with four values; once
	 * set, cargarDatosCarta uses its first two entries to reset the big card's translation when a
	 * new player list is loaded.
	 */
	private int[] locGOriginal = null;

	/**
	 * Ticks the countdown inside the megaprize popup; it is separate from tMega so closing the
	 * popup stops only its own counter while the home countdown keeps running.
	 */
	private Timer tMegaLayer;
	/**
	 * Becomes true when the user closes the points layer, so later loadData calls do not show it
	 * again for this fragment instance even while datos.ptos still has content.
	 */
	private boolean isAnimPuntosMostrado = false;

	/**
	 * Created with the fragment so it is not null before first use;
	 * loadPromocionShieldCashAsignados cancels and replaces it, and onDestroyView cancels and
	 * nulls it.
	 */
	private Timer tPromocion = new Timer();

	/**
	 * Ids of the seven player slots inside one item_alta_02 page of the welcome pager. Slot i
	 * shows the i-th player of that position; the loops hide all seven first and then show one per
	 * player, so a page with three goalkeepers leaves slots 3 to 6 invisible.
	 */
	private final static int[] ll_ids = new int[] {
		R.id.item_alta_02_ll_hijo_01, R.id.item_alta_02_ll_hijo_02, R.id.item_alta_02_ll_hijo_03, R.id.item_alta_02_ll_hijo_04,
		R.id.item_alta_02_ll_hijo_05, R.id.item_alta_02_ll_hijo_06, R.id.item_alta_02_ll_hijo_07
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home, container, false);
	}

	/**
	 * Builds the screen in a fixed order: the payload must be set first because every loader below
	 * reads receivedData, texts and listeners need the inflated view, then the league panel, the
	 * pending-payment retry and alarm registration follow. The popup chain starts at stage 0
	 * before the badge and promotion loaders run, and errorManager is called last.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both fields now reference the same JSONObject, so a key written or removed through one
		// is visible through the other until one of them is reassigned.
		receivedData = miInterfaz.getHomeFirstData();
		lastReceivedData = receivedData;

		loadResources();
		loadTextos();
		setListeners();
		actualizarHomeLigas();
		// Resends to the server every purchase the local database still marks as not sent; see
		// loadRetryPagosConsumedAsync.
		loadRetryPagosConsumedAsync();
		// Re-registers pending alarms with the schedule client for four alarm groups, passed as
		// the strings "3", "2", "4" and "1" in that order.
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "3");
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "2");
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "4");
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "1");
		Usuario.getInstance().setNotifs(miInterfaz.getScheduleClient());

		// Starts the frame animation of the missions phone icon; loadMisiones below starts or
		// stops it again depending on whether new missions exist.
		final ImageView iv = (ImageView) getView().findViewById(R.id.home_misiones_iv_mobile);
        AnimationDrawable ivanim = (AnimationDrawable) iv.getBackground();
		ivanim.start();
		// Stage 0 of the popup chain, the welcome sequence; later stages follow as each layer is
		// closed or skipped.
		loadSistemaMensajes(0);

		loadSubirNivel();
		loadNotificacionSubasta();

		// Badge and section loaders on the first payload: partner requests, unread messages,
		// missions, the promotion button and the improvement bar.
		updateNumSocios();
		loadMensajes();
		loadMisiones();
		loadPromocion();
		loadMejorando();

		errorManager();
	}

	/**
	 * Función para centralizar las cargas de elementos en el home
	 */
	private void loadSistemaMensajes(int orden){
		// Called with a null runnable at the start of every stage; the Facebook and language
		// stages later register a runnable here that moves on to the next stage when back is
		// pressed.
		miInterfaz.checkBackRunnable(false, null);
		// Chain order: 0 welcome, 1 points update, 2 daily bonus, 3 unsupported language, 4
		// Facebook connect, 5 loadPeriodico. Each stage either shows its layer and calls the next
		// stage from that layer's action, or calls the next stage itself when it has nothing to
		// show. Any other value does nothing beyond the back reset above.
		if(orden==0)
			loadBienvenida();

		else if(orden==1)
			loadAnimPuntos();

		else if(orden==2)
			loadDailyBonus();

		else if(orden==3)
			loadIdiomaNoSoportado();

		else if(orden==4)
			loadFacebookConnect();

		else if(orden==5)
			loadPeriodico();
	}

	/**
	 * Schedules one escritorio.php reload after mTime milliseconds; terminaYaMejorar passes 0 to
	 * refresh right after an improvement is finished.
	 */
	public void loadDelayedData(int mTime){
		handler.postDelayed(rUpdateData, mTime);
	}

	/**
	 * Posted by loadDelayedData. It only starts the request; rData runs once the request completes
	 * and, when no error is reported, refreshes the promo and every home section.
	 */
	private Runnable rUpdateData = new Runnable() {
		@Override
		public void run() {
			Runnable rData = new Runnable() {
				@Override
				public void run() {
					// The promo and the screen are refreshed only when the response carried no error.
					if(!isErrorManager()) {
						// Promo is fed datos.promo from the current payload before loadData
						// redraws the sections, so the promotion loaders read the new values.
						Promo.getInstance().updatePromo(Data.getInstance(receivedData)
								.getJSONObject("datos")
								.getJSONObject("promo")
								.toJSONObject());
						loadData();
					}
				}
			};

			CommonFragment.ConnectToServerAsyncTask dataAT = new ConnectToServerAsyncTask(true);
			// Requests escritorio.php with no parameters and mode 2, with rData as the completion
			// runnable.
			dataAT.execute(new Connect_Holder("escritorio.php", null, 2, null, rData));
		}
	};

	/*=================================================
	 * RETRY PAGOS CONSUMED ASYNC
	=================================================*/
	private class ConnectToServerPagosAsyncTask extends ConnectToServerAsyncTaskMaster {
		/**
		 * This task's own copy of the response. rPagos reads it through the task instance, so each
		 * queued payment checks its own reply; inside this class the name hides the fragment's
		 * receivedData.
		 */
		public JSONObject receivedData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Response_Holder rh) {
			// Modes 1 and 2 store the response; with mode 0 the field stays null. It is stored
			// before super.onPostExecute is called.
			if(holder.getMode() != 0){
				if(holder.getMode() == 1){
					this.receivedData = rh.getResponse();
				}
				else if(holder.getMode() == 2){
					this.receivedData = rh.getResponse();
				}
			}
			super.onPostExecute(rh);
		}
	}

	/**
	 * Retries server confirmation for every purchase row the local database marks as not sent.
	 * Each row gets its own request; when the server answers status 0 the row is flagged sent and
	 * a user refresh followed by a header update is requested. The cursor and the database are
	 * closed once the loop has issued every request.
	 */
	private void loadRetryPagosConsumedAsync(){
		Database.initialize(getActivity());
		// Debug builds dump the payments table first.
		if(Compatibility.debuggable){
			Database.db.showTable("payments");
		}
		Cursor c = Database.db.queryAllPagosNotSent();
		// Nothing pending: the cursor, when present, and the database are closed and no request is
		// made.
		if(c == null || c.getCount() == 0) {
			if(c != null) c.close();
			Database.db.close();
			return;
		}
		else {
			if (c.moveToFirst()) {
				do {
					// "data" holds an encrypted string whose plain text has parts separated by
					// '#'.
					String purchaseJson = c.getString(c.getColumnIndex("data"));
					final String orderId = c.getString(c.getColumnIndex("orderId"));

					// Only the part before the first '#' is kept; the other parts are dropped and
					// the current Config.ticket is appended in their place before encrypting
					// again, so the server receives the stored purchase together with the current
					// ticket.
					String[] tmp = Functions.desencriptarChorizo(purchaseJson, Config.config_private_key_chorizo).split("#");
					purchaseJson = tmp[0];
					String encrypted = Functions.encriptar_chorizo(purchaseJson + "#" + Config.ticket, Config.config_private_key_chorizo);

					// A new task and runnable per row; orderId is final so the runnable flags the
					// right row when its reply arrives.
					final ConnectToServerPagosAsyncTask pagosAT = new ConnectToServerPagosAsyncTask();
					Runnable rPagos = new Runnable() {
						@Override
						public void run() {
							// getInt falls back to -1 when status is missing, so only an explicit
							// 0 counts as success; any other reply leaves the row unsent and a
							// later run of this method sends it again.
							if(Data.getInstance(pagosAT.receivedData).getInt("status", -1).toInt() == 0){
								Database.db.setPagoEnviado(orderId, true);
								// After a confirmed payment usuario_refresh.php is requested, and
								// rPagosHeader updates the header once that reply is in.
								ConnectToServerAsyncTask updateAT = new ConnectToServerAsyncTask(true);
								Runnable rPagosHeader = new Runnable() {
									@Override
									public void run() {
										idr.updateHeader();
									}
								};
								updateAT.execute(new Connect_Holder("usuario_refresh.php", null, 0, null, rPagosHeader, 2));
							}
						}
					};
					// Sends op=final with the re-encrypted purchase to googleplay.php.
					pagosAT.execute(new Connect_Holder("googleplay.php", "op=final&data="+encrypted, 2, null, rPagos));
				} while (c.moveToNext());
			}
			// Reached after every row has had its request issued.
			c.close();
			Database.db.close();
		}
	}

	/*=======================
	 * GENERALES
	 ========================*/

	private void loadTextos() {
		((TextView)getView().findViewById(R.id.home_tv_jugar_partido))		.setText(Lang.get("seccion", "btn_jugar_partido"));
		((TextView)getView().findViewById(R.id.home_tv_fichajes))			.setText(Lang.get("seccion", "btn_fichajes"));
		((TextView)getView().findViewById(R.id.home_tv_jugar_torneo))		.setText(Lang.get("seccion", "btn_jugar_torneo"));
		((TextView)getView().findViewById(R.id.home_tv_sprints))			.setText(Lang.get("seccion", "sprints"));
		((TextView)getView().findViewById(R.id.home_tv_sprints_live))		.setText(Lang.get("sprints", "live"));
		((TextView)getView().findViewById(R.id.home_tv_notification_title)).setText(Lang.get("alertas", "aviso"));
	}

	/**
	 * Redraws the home sections from the current receivedData, as rUpdateData does after a reload;
	 * returns at once when the view is already gone.
	 */
	public void loadData() {
		if(getView() == null) return;

		updateNumSocios();
		loadMensajes();
		loadMisiones();
		loadNotificacionSubasta();
		loadPromocion();
		// loadAnimPuntos returns true only when it placed the points layer. In that case the
		// level-up, newspaper, daily bonus, support alert and pending-payment checks are skipped
		// here, and the points layer's continue action resumes the chain at stage 2 when it
		// closes.
		if(!loadAnimPuntos()){
			loadSubirNivel();
			loadPeriodico();
			loadDailyBonus();
			loadAlertaSoporte();
			loadPagosPendientes();
		}
		loadMejorando();
	}

	/**
	 * Shows the missions button while any mission exists, and animates the phone icon only while
	 * there are new ones. Tapping the missions button marks all missions as not new and calls this
	 * again, which stops the icon.
	 */
	public void loadMisiones(){
		if(getView() == null) return;

		if(Misiones.getInstance().getNumNewMision() > 0){
			getView().findViewById(R.id.home_ll_misiones).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.home_misiones_iv_mobile).setVisibility(View.VISIBLE);
			final ImageView mobile = (ImageView) getView().findViewById(R.id.home_misiones_iv_mobile);
	        AnimationDrawable ivanim = (AnimationDrawable) mobile.getBackground();
			ivanim.start();
		}
		else{
			getView().findViewById(R.id.home_misiones_iv_mobile).setVisibility(View.GONE);
			final ImageView mobile = (ImageView) getView().findViewById(R.id.home_misiones_iv_mobile);
	        AnimationDrawable ivanim = (AnimationDrawable) mobile.getBackground();
			ivanim.stop();
		}

		int num_total_misiones = Misiones.getInstance().getMisionesCount();
		if(num_total_misiones > 0){
			getView().findViewById(R.id.home_ll_misiones_num).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.home_ll_misiones).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.home_tv_misiones_num)).setText(num_total_misiones+"");
			// With at least one mission, launchRecogerLastMision is called on every run of this
			// method.
			Misiones.getInstance().launchRecogerLastMision(miInterfaz, iMisiones, getActivity());
		}
		else{
			getView().findViewById(R.id.home_ll_misiones_num).setVisibility(View.GONE);
			getView().findViewById(R.id.home_ll_misiones).setVisibility(View.GONE);
			((TextView)getView().findViewById(R.id.home_tv_misiones_num)).setText(num_total_misiones+"");
		}
	}

	/**
	 * Reads datos.num_solicitudes_socios from the payload and passes it to the partner-request
	 * badge updater.
	 */
	private void updateNumSocios(){
		int num_solicitudes_socios = Data.getInstance(receivedData).getJSONObject("datos").getInt("num_solicitudes_socios").toInt();
		updateNumSolicitudesSocios(num_solicitudes_socios);
	}

	/**
	 * Shows the improvement bar for Plantilla's last improving player and runs a one-second
	 * countdown on it; with no such player the timer is cancelled and the bar hidden.
	 */
	public void loadMejorando(){

		if(getView() == null) return;

		final Jugador j = Plantilla.getInstance().getLastJugadorMejorando();
		if(j == null){
			if(tMejorar != null){
				tMejorar.cancel();
				tMejorar = null;
			}
			getView().findViewById(R.id.home_ll_barra_mejora).setVisibility(View.GONE);
		}
		else{
			// Registers the player's alarm with the schedule client every time the bar is built.
			j.setAlarma(miInterfaz.getScheduleClient());

			getView().findViewById(R.id.home_iv_mejora_jugador).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					terminaYaMejorar(j);
				}
			});

			((TextView)getView().findViewById(R.id.home_tv_mejorar_finalizar)).setText(Lang.get("comun", "finalizar"));

			// The previous Timer is cancelled so a reload does not leave two tasks decrementing
			// the same player's countdown.
			if(tMejorar != null)
				tMejorar.cancel();

			tMejorar = new Timer();
			// First tick runs at once, then every second on the timer thread. Each tick with time
			// left decrements the player's countdown and posts the new text and bar width; the
			// first tick that finds 0 hides the bar and cancels the Timer. With 3 seconds left the
			// ticks show 2, 1 and 0, and the fourth tick hides the bar.
			tMejorar.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(j.getCountdownMejora() > 0){
						j.decCountdownMejora();
						final Activity act = getActivity();
						if(act != null){
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The view may be gone by the time this runs on the UI thread,
									// so it is checked again here.
									if(getView() != null && j != null && getView().findViewById(R.id.home_tv_mejorando_time) != null){
										((TextView)getView().findViewById(R.id.home_tv_mejorando_time)).setText(Functions.getFormattedTextFromSecs(j.getCountdownMejora()));
										updateMejorarBarra(j);
									}
								}
							});
						}
					}
					else{
						final Activity act = getActivity();
						if(act != null){
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(getView() != null && getView().findViewById(R.id.home_ll_barra_mejora) != null){
										getView().findViewById(R.id.home_ll_barra_mejora).setVisibility(View.GONE);
									}
								}
							});
						}
						// Cancels the whole Timer from inside its own task; no later tick runs.
						tMejorar.cancel();
					}
				}
			}, 0, 1000);

			((LinearLayout)getView().findViewById(R.id.home_ll_barra_mejora)).setVisibility(View.VISIBLE);
			// Face and shirt images for the player; the shirt URL adds "pt_" for goalkeepers.
			ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
					Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion()==Jugador.PORTERO ? "pt_" : "")+Config.id_equipo+".png"),
					j,
					(ImageView)getView().findViewById(R.id.home_iv_cara),
					(ImageView)getView().findViewById(R.id.home_iv_camiseta),
					AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in)
			);
			((TextView)getView().findViewById(R.id.home_tv_mejorando_title)).setText(Lang.get("mejorar", "mejorando_nivel").replace("$$$", j.getNivel()+""));
			((TextView)getView().findViewById(R.id.home_tv_mejorando_nombre_jugador)).setText(j.getNombre());
			((TextView)getView().findViewById(R.id.home_tv_mejorando_time)).setText(Functions.getFormattedTextFromSecs(j.getCountdownMejora()));
		}
	}

	/**
	 * Sets the fill image width to the elapsed share of the improvement on a 98 dp track. With 600
	 * s total and 150 s left: (600 - 150) × 98 dp / 600 = 73.5 dp, converted to pixels and
	 * truncated to an int. A total of 0 leaves the width at 0.
	 */
	private void updateMejorarBarra(Jugador j){
		int countdown = j.getCountdownMejora(); //restante
		int total = j.getTiempoTotalMejora(); //total
		float w = 0; //width

		if(total != 0){
			w = (float)(total - countdown) * Functions.convertDpToPixel(98) / (float)(total);
		}

		ImageView iv = (ImageView)getView().findViewById(R.id.home_iv_mejora);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
		lp.width = (int) w;
		iv.setLayoutParams(lp);
		iv.invalidate();
	}

	/**
	 * Creates an IabManager with a new Handler and the publisher key and starts its setup; what
	 * follows the setup is up to IabManager.
	 */
	public void loadPagosPendientes() {

		IabManager iabManager = new IabManager(getActivity(), new Handler(), Config.config_google_public_publisher_key);
		iabManager.startSetup();
	}

	/*=======================
	 * NOTIFICACION
	 ========================*/
	private OnClickListener oclNotificationOpen = new OnClickListener() {
		// Slides the notification body in from the left and makes it visible.
		@Override
		public void onClick(View v) {
	       	//Animacion Open
			getView().findViewById(R.id.home_rl_notification_body)					.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
			getView().findViewById(R.id.home_rl_notification_body)					.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Starts the slide-out and sets the body INVISIBLE in the same call; a view with a running
	 * animation is still drawn by its parent while the animation plays.
	 */
	private OnClickListener oclNotificationClose = new OnClickListener() {
		@Override
		public void onClick(View v) {
	       	//Animacion Close
			getView().findViewById(R.id.home_rl_notification_body)					.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_2));
			getView().findViewById(R.id.home_rl_notification_body)					.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Hides the open button and the body, then shows the button again only when
	 * datos.alerta_soporte has text, with that text placed in the message view.
	 */
	private void loadAlertaSoporte() {
		//Reseteo el boton
		getView().findViewById(R.id.home_iv_open_notification)						.setVisibility(View.GONE);
		getView().findViewById(R.id.home_rl_notification_body)						.setVisibility(View.GONE);
		//Vemos alerta soporte
		String texto = Data.getInstance(receivedData).getJSONObject("datos")		.getString("alerta_soporte").toString();
		//Si vacio, no lo mostramos
		if(texto.length() == 0)
			getView().findViewById(R.id.home_iv_open_notification)					.setVisibility(View.GONE);
		else{
			getView().findViewById(R.id.home_iv_open_notification)					.setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.home_tv_notification_msg))		.setText(texto);
		}
	}

	/*=======================
	 * MENSAJES
	 ========================*/

	public void loadMensajes(){

		if(getView() == null) return;

		int num_mensajes_no_leidos;
		// The payload's count is applied once: a value other than -1 is copied to Usuario and -1
		// is written back into receivedData. Later calls on the same payload skip this block and
		// show Usuario's count, which other screens may change. Example: payload 4 → Usuario 4 →
		// payload -1; a second call still shows 4 unless Usuario was updated meanwhile.
		if(Data.getInstance(receivedData).getJSONObject("datos").getInt("num_mensajes_no_leidos", -1).toInt() != -1){
			Usuario.getInstance().setNumMensajesNoLeidos(
					Data.getInstance(receivedData)
					.getJSONObject("datos")
					.getInt("num_mensajes_no_leidos", 0).toInt()
				);
			try {
				receivedData.optJSONObject("datos").put("num_mensajes_no_leidos", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		num_mensajes_no_leidos = Usuario.getInstance().getNumMensajesNoLeidos();
		if(num_mensajes_no_leidos > 0){
			if(getView().findViewById(R.id.home_ll_mensajes_num) != null){
				getView().findViewById(R.id.home_ll_mensajes_num).setVisibility(View.VISIBLE);
				((TextView)getView().findViewById(R.id.home_tv_mensajes_num)).setText(num_mensajes_no_leidos+"");
			}
		}
		else{
			if(getView().findViewById(R.id.home_ll_mensajes_num) != null)
				getView().findViewById(R.id.home_ll_mensajes_num).setVisibility(View.GONE);
		}
	}

	/**
	 * Stops everything that could touch this view after it is destroyed: all five timers, the
	 * points scroll animator and any pending reload. Each timer field is nulled so a later loader
	 * creates a fresh one.
	 */
	@Override
	public void onDestroyView() {
		if(tMega != null){
			tMega.cancel();
			tMega = null;
		}

		if(tMejorar != null){
			tMejorar.cancel();
			tMejorar = null;
		}

		if(tLigas != null){
			tLigas.cancel();
			tLigas = null;
		}

		if(tMegaLayer != null){
			tMegaLayer.cancel();
			tMegaLayer = null;
		}

		if(tPromocion != null){
			tPromocion.cancel();
			tPromocion = null;
		}

		stopPlayerPoints();

		handler.removeCallbacks(rUpdateData);

		super.onDestroyView();
	}

	/**
	 * Stops the points layer's background scroll for good: its end listener, which would start
	 * the next run, is removed before the cancel.
	 */
	private void stopPlayerPoints() {
		if(va_playerpoints != null){
			va_playerpoints.removeAllListeners();
			va_playerpoints.cancel();
			va_playerpoints = null;
		}
	}

	/**
	 * Binds the home buttons. Each destination button swaps in a new fragment through miInterfaz;
	 * the message button first shows an interstitial when both the Config flag and the Usuario
	 * flag checked there are true.
	 */
	private void setListeners() {
		//ABRIR MENSAJES
		getView().findViewById(R.id.home_iv_open_notification).setOnClickListener(		oclNotificationOpen);
		getView().findViewById(R.id.home_iv_close_notification).setOnClickListener(	oclNotificationClose);

		getView().findViewById(R.id.home_iv_message).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				if(Config.config_chartboost_abierto
						&& Usuario.getInstance().isChartboostNoPagador()){
					miInterfaz.getChartboost().showInterstitial("Ver mensajes");
				}

				miInterfaz.cambiarDeFragment(new Mensajes());
			}
		});
		//BOTONERA
		getView().findViewById(R.id.home_iv_jugar_partido).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Retos());
			}
		});
		getView().findViewById(R.id.home_iv_fichajes).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Subastas(), false);
			}
		});
		getView().findViewById(R.id.home_iv_torneos).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Torneos());
			}
		});
		//MISIONES
		getView().findViewById(R.id.home_iv_misiones_bt).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Marks all missions as not new before reloading the button so the phone icon
				// stops, then opens the mission flow.
				Misiones.getInstance().setAllMisionToNotNew();
				loadMisiones();
				Misiones.getInstance().launchMision(miInterfaz, iMisiones, getActivity());
			}
		});
		//SPRINTS
		getView().findViewById(R.id.home_iv_sprints).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				miInterfaz.cambiarDeFragment(new Sprints());
			}
		});
	}

	/**
	 * Loads the background, a random player image and the message button image from the CDN, then
	 * starts animButtons.
	 */
	public void loadResources() {
		if(getView() == null) return;

		/*IMAGENES*/
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.menu_background_" + Config.id_equipo + ".jpg"),
				(ImageView)getView().findViewById(R.id.home_iv_background),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
				ImageOptions.getInstance().getImageBackgroundOptions());

		updateBackgroundPlayer();

		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.home_message_" + Config.id_equipo + ".png"),
				(ImageView)getView().findViewById(R.id.home_iv_message),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		animButtons();
	}

	/**
	 * Picks one of five player images for the team at random. Without a view the fragment is
	 * finished instead and nothing is loaded.
	 */
	public void updateBackgroundPlayer(){
		if(getView() == null){
			miInterfaz.finishFragment();
			return;
		}

		//generar número aleatorio entre 1 y 5
		Random rm = new Random();
		// nextInt(5) yields 0 to 4, so numero runs from 1 to 5; a draw of 2 gives numero 3 and the
		// file home_img3_ followed by the team id.
		int numero = rm.nextInt(5) + 1;
		
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.home_img"+numero+"_"+Config.id_equipo+".png"), (ImageView) getView().findViewById(R.id.home_iv_jugador), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageBackgroundOptions());
	}
	
	/**
	 * Shows the megaprize cup with a live countdown and a rotating spinner behind it. Tapping the
	 * cup opens a popup with its own countdown timer and a button that leads to the shield shop.
	 * Both countdowns compute the remaining seconds in the same way from the promo and stop
	 * themselves once it reaches 0.
	 */
	private void loadMegapremio(){
		final View vMega = getView().findViewById(R.id.home_rl_megapremio);
		vMega.setVisibility(View.VISIBLE);
		
		final ImageView iv_megapremio = (ImageView) vMega.findViewById(R.id.home_iv_megapremio_copa);
		vMega.findViewById(R.id.home_iv_megapremio_copa).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is inflated against the host's parent container and placed with
				// setLayer at the end of this handler.
				final View vMegaLayer = Layer.inflar(getActivity(), R.layout.inc_megapremio, miInterfaz.getParentViewContainer(), false);
				if(vMegaLayer != null){
					// The layout id doubles as view id so removeLayerById(R.layout.inc_megapremio)
					// can find and remove this layer.
					vMegaLayer.setId(R.layout.inc_megapremio);
					
					//iniciar contador
					if(Home.this.tMegaLayer != null)
						Home.this.tMegaLayer.cancel();
					
					// The previous popup timer was cancelled just above, so reopening the popup
					// leaves a single counter running.
					Home.this.tMegaLayer = new Timer();
					Home.this.tMegaLayer.scheduleAtFixedRate(new TimerTask() {
						
						@Override
						public void run() {
							Functions.myLog("zzz", "tMegaLayer");
							final Activity act = Home.this.getActivity();
							if(act != null){
								act.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if(vMegaLayer != null){
											//tiempo disponible en segundos
											int time_megapremio = Data.getInstance(Promo.getInstance().getPromo()).getInt("time_megapremio").toInt();
											
											//incluir el delta
											long mLastUpdate = Promo.getInstance().getLastUpdate();
											// Remaining seconds are time_megapremio minus the
											// whole seconds since Promo's last update. The cast
											// applies to the millisecond difference before
											// dividing, so that difference must fit in an int.
											// Example: time_megapremio 3600 and an update 90,500
											// ms ago: 90500 / 1000 = 90, so 3510 seconds remain.
											int transcurrido = (int) (System.currentTimeMillis() - mLastUpdate)/1000;
											int restante = time_megapremio - transcurrido;
											
											// At 0 or below the popup is removed and its timer
											// cancelled; the timer is also cancelled if the
											// counter text view cannot be found.
											if(restante <= 0){
												//desaparecer el popup
												Home.this.miInterfaz.removeLayerById(R.layout.inc_megapremio);

												//destruir el temporizador
												if(Home.this.tMegaLayer != null)
													Home.this.tMegaLayer.cancel();
											}
											else{
												//actualizar text para el contador
												TextView tvCrono = (TextView) vMegaLayer.findViewById(R.id.inc_megapremio_contador);
												if(tvCrono != null)
													tvCrono.setText(Functions.getFormattedTextFromSecs(restante));
												else
													if(Home.this.tMegaLayer != null)
														Home.this.tMegaLayer.cancel();
											}
										}
									}
								});
							}
						}
					}, 0, 1000);
					
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.megaprize_"+Config.id_equipo+".png"), (ImageView) vMegaLayer.findViewById(R.id.inc_megapremio_iv_premio), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					vMegaLayer.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Home.this.tMegaLayer != null)
								Home.this.tMegaLayer.cancel();
							miInterfaz.removeLayerById(R.layout.inc_megapremio);
						}
					});
					
					//textos
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_bt_continuar)).setText(Lang.get("comun", "continuar"));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_titulo)).setText(Lang.get("oferta_principiante", "titulo"));
					vMegaLayer.findViewById(R.id.inc_megapremio_iv_rising).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_subtit1)).setText(Lang.get("oferta_principiante", "antes_de").replace("$$$", Config.config_escudos_principiante+""));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_subtit2)).setText(Lang.get("oferta_principiante", "regalamos").replace("$$$", Functions.formatearNumero(Config.config_oferta_principiante)));
					((TextView) vMegaLayer.findViewById(R.id.inc_megapremio_subtit3)).setText(Lang.get("oferta_principiante", "no_puedes"));
					
					// Continue closes the popup, stops its timer, hides the advertising button and
					// opens EscudosCash with isEscudos set to true.
					vMegaLayer.findViewById(R.id.inc_megapremio_bt_continuar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Home.this.tMegaLayer != null)
								Home.this.tMegaLayer.cancel();
							miInterfaz.removeLayerById(R.layout.inc_megapremio);
							
							//ocultar boton de publicidad
							setPublicidadVisibility(View.INVISIBLE);
							
							//ir a la tienda de escudos
							EscudosCash ec = new EscudosCash();
							Bundle b = new Bundle();
							b.putBoolean("isEscudos", true);
							ec.setArguments(b);
							miInterfaz.cambiarDeFragment(ec);
						}
					});
					
					//expandemos la capa de la copa
					miInterfaz.setLayer(vMegaLayer);
				}
			}
		});
		// The cup image is requested before the countdown starts; setVisibility below shows it
		// even if an earlier run hid it.
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.home_megaprize_"+Config.id_equipo+".png"), iv_megapremio, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), ImageOptions.getInstance().getImageMegapremioOptions());
		
		iv_megapremio.setVisibility(View.VISIBLE);
		
		if(tMega != null)
			tMega.cancel();
		
		// Home countdown: every second, on the UI thread, recomputes the remaining time as the
		// popup does; at 0 it hides the megaprize block, stops the spinner and cancels tMega.
		tMega = new Timer();
		tMega.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				final Activity act = Home.this.getActivity();
				if(act != null){
					act.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							if(Home.this.getView() != null){
								//tiempo disponible en segundos
								int time_megapremio = Data.getInstance(Promo.getInstance().getPromo()).getInt("time_megapremio").toInt();
								
								//incluir el delta
								long mLastUpdate = Promo.getInstance().getLastUpdate();
								int transcurrido = (int) (System.currentTimeMillis() - mLastUpdate)/1000;
								int restante = time_megapremio - transcurrido;
								
								if(restante <= 0){
									//ocultar el megapremio
									Home.this.getView().findViewById(R.id.home_rl_megapremio).setVisibility(View.GONE);
									
									Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner).clearAnimation();
									Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner).setVisibility(View.INVISIBLE);
									
									//destruir el temporizador
									if(Home.this.tMega != null)
										Home.this.tMega.cancel();
								}
								else{
									//actualizar text para el contador
									TextView tvCrono = (TextView) Home.this.getView().findViewById(R.id.home_tv_megapremio_contador);
									if(tvCrono != null)
										tvCrono.setText(Functions.getFormattedTextFromSecs(restante));
									else
										if(Home.this.tMega != null)
											tMega.cancel();
								}
							}
						}
					});
				}
			}
		}, 0, 1000);
		
		//iniciar el spinner
		iv_megapremio.post(new Runnable() {
			@Override
			public void run() {
				// Runs after layout so the cup has a screen position and size; it stops if the
				// view or the spinner is gone by then.
				if(Home.this.getView() == null || Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner) == null)
					return;
				
				//recuperamos la posicion de la copa
				final int[] loc = new int[2];
				iv_megapremio.getLocationOnScreen(loc);
				
				final ImageView iv_megapremio_spinner = (ImageView) Home.this.getView().findViewById(R.id.home_iv_megapremio_spinner);
				iv_megapremio_spinner.setVisibility(View.VISIBLE);
				
				// A second post waits for the spinner, just made visible, to be laid out so its
				// own position and height are known.
				iv_megapremio_spinner.post(new Runnable() {
					@Override
					public void run() {
						final int[] locSpinner = new int[2];
						iv_megapremio_spinner.getLocationOnScreen(locSpinner);
						
						ViewGroup.LayoutParams lp = iv_megapremio_spinner.getLayoutParams();
						// The spinner is centred on the cup: top = cup's screen y - half the cup's
						// height - half the spinner's height, and left is the spinner's current
						// screen x minus one pixel. Example: cup at y 400 with height 200 and a
						// spinner 300 high: 400 - 100 - 150 = 150.
						ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(lp);
						
						//restamos la mitad de la altura de la copa y la mitad de la altura del spinner
						int top = loc[1] - iv_megapremio.getHeight()/2 - iv_megapremio_spinner.getHeight()/2;
						
						//restamos un pixel
						marginParams.setMargins(locSpinner[0]-1, top, 0, 0);
						
						// The margins are carried into new RelativeLayout params before being
						// applied, then the spinner starts rotating.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
						
						//asignamos el margen
						iv_megapremio_spinner.setLayoutParams(layoutParams);
						
						//animamos la vista
						iv_megapremio_spinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
					}
				});
			}
		});
	}
	
	/**
	 * Hides every promotion element first so switching from one promo type to another leaves
	 * nothing of the previous one on screen, stores datos.promo into Promo, and returns early when
	 * that promo is empty.
	 */
	private void loadPromocion(){
		//ocultamos las promociones y llamamos al loader correspondiente
		getView().findViewById(R.id.home_rl_promocion).setVisibility(View.GONE);
		
		getView().findViewById(R.id.home_rl_megapremio).setVisibility(View.GONE);

		getView().findViewById(R.id.home_iv_megapremio_spinner).clearAnimation();
		getView().findViewById(R.id.home_iv_megapremio_spinner).setVisibility(View.INVISIBLE);
		
		//simplemente mandamos a llamar el inflador segun el tipo
		final JSONObject jPromo = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("promo").toJSONObject();
		
		//actualizar promo
		Promo.getInstance().updatePromo(jPromo);
		
		//checar si esta vacio
		if(Promo.getInstance().getPromo().length() == 0)
			return;
		
		// Dispatch: 1 or 2 is the shield or cash offer (1 meaning shields), 0 the megaprize, -1, 3
		// and 4 the normal promo, -2 the league prize promo, 6 the physical prizes. -999 is the
		// default used when the key is absent; it matches no branch and, like any other value,
		// keeps the button hidden.
		int tipo_boton_escritorio = Data.getInstance(Promo.getInstance().getPromo()).getInt("tipo_boton_escritorio", -999).toInt();
		if(tipo_boton_escritorio == 1 || tipo_boton_escritorio == 2)
			loadPromocionShieldCashAsignados(tipo_boton_escritorio == 1);
		else if(tipo_boton_escritorio == 0)
			loadMegapremio();
		else if(tipo_boton_escritorio == -1)
			loadPromocionNormalOAlta();
		else if(tipo_boton_escritorio == -2)
			loadPromocionPremiosLiga();
		else if(tipo_boton_escritorio == 3 || tipo_boton_escritorio == 4)
			loadPromocionNormalOAlta();
		else if(tipo_boton_escritorio == 6)
			loadPromocionPremiosFisicos();
		else
			getView().findViewById(R.id.home_rl_promocion).setVisibility(View.GONE);
	}
	
	/**
	 * Shows the promo button with the promo image; tapping it opens an info layer whose collect
	 * button claims the promo on the server and, on success, hides the button and shows what was
	 * won.
	 */
	private void loadPromocionNormalOAlta(){
		final View vPromo = getView().findViewById(R.id.home_rl_promocion);
		vPromo.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.GONE);
		
		final ImageView iv = (ImageView) getView().findViewById(R.id.home_iv_promocion);
		// The old image is cleared first so a previous promo's picture does not stay while the new
		// one loads.
		iv.setImageDrawable(null);
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(Promo.getInstance().getPromo()).getString("imagen").toString()), iv);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//popup de informacion con las instrucciones de la promo
				final View v = Layer.inflar(getActivity(), R.layout.inc_promocion_recoger_normal_alta_liga, null, false);
				// Layer.inflar can return null; then the tap does nothing.
				if(v != null){
					// Layout id used as view id so the close and success paths can remove this
					// layer by id.
					v.setId(R.layout.inc_promocion_recoger_normal_alta_liga);
					
					v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Home.this.miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
						}
					});
					
					//textos
					((TextView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
					((TextView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_desc)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("descripcion").toString());
					((TextView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_recoger)).setText(Lang.get("comun", "recoger"));
					
					
					
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(Promo.getInstance().getPromo()).getString("imagen_overlay").toString()), (ImageView) v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_imagen), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					//clickOnListeners
					v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_recoger).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							// Runs after recoger_promocion.php completes. When an error is
							// reported nothing changes and the info layer stays open.
							Runnable rRecoger = new Runnable() {
								
								@Override
								public void run() {
									if(!isErrorManager()){
										Home.this.miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
										
										// The home promo button is hidden once the prize is
										// collected.
										vPromo.setVisibility(View.GONE);
										
										//popup de exito
										final View vRecogido = Layer.inflar(getActivity(), R.layout.inc_promocion_recogido_normal_alta_liga, null, false);
										if(vRecogido != null){
											vRecogido.setId(R.layout.inc_promocion_recogido_normal_alta_liga);
											
											vRecogido.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Home.this.miInterfaz.removeLayerById(R.layout.inc_promocion_recogido_normal_alta_liga);
												}
											});
											
											//titulo principal
											((TextView) vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
											
											//premio de la promo
											JSONObject premio = Data.getInstance(Promo.getInstance().getPromo()).getJSONObject("premio").toJSONObject();
											
											//items
											View vEscudos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_escudos);
											View vCash = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_cash);
											View vEquipamientos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_equipamientos);
											final ImageView ivEspecial = (ImageView) vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_iv_especial);
											
											//1=escudos, 2=cash, 4=equipamiento
											if(Data.getInstance(premio).getInt("tipo").toInt() == 1){
												vEscudos.setVisibility(View.VISIBLE);
												
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_"+Config.id_equipo+".png"), (ImageView) vEscudos.findViewById(R.id.item_daily_escudos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
												
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
												
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView) vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));
											}
											else if(Data.getInstance(premio).getInt("tipo").toInt() == 2){
												vCash.setVisibility(View.VISIBLE);
												
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
												
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView) vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));
											}
											else if(Data.getInstance(premio).getInt("tipo").toInt() == 4){
												// Equipment shows its name, attack, defence, "x"
												// followed by the number of matches it stays valid,
												// and a position icon from
												// Functions.getIdImgPosJugador.
												vEquipamientos.setVisibility(View.VISIBLE);
												
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(premio).getJSONObject("datos").getString("nombre").toString());
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("ataque").toInt()));
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("defensa").toInt()));
												((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("partidos_valido").toInt()));
												((ImageView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(premio).getJSONObject("datos").getInt("posicion").toInt()));
												
									        	ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(premio).getJSONObject("datos").getString("imagen").toString()), (ImageView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									        	
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));
									        	((TextView) vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
											}
											else{
												// 6 is the special prize, shown by its image; any
												// other tipo returns here with no success popup.
												if(Data.getInstance(premio).getInt("tipo").toInt() != 6)
													return;
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(premio).getJSONObject("datos").getString("imagen").toString()), ivEspecial);
												((ImageView) vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_iv_imagen)).setVisibility(View.GONE);
											}
											
											//expandemos la capa
											Home.this.miInterfaz.setLayer(vRecogido);
										}
									}
								}
							};
							
							ConnectToServerAsyncTask recogerAT = new ConnectToServerAsyncTask();
							// The claim sends the current promo's id.
							recogerAT.execute(new Connect_Holder("recoger_promocion.php", "id="+Data.getInstance(Promo.getInstance().getPromo()).getInt("id").toInt(), 2, null, rRecoger));
						}
					});
					
					//expandemos la capa
					Home.this.miInterfaz.setLayer(v);
				}
			}
		});
	}

	/*
	 * Shows the physical prizes promotion: fills the promo image and, on click,
	 * builds the prizes ranking layer with one row per prize.
	 */
	private void loadPromocionPremiosFisicos()
	{
		// Unlike the other promo types this one has no claim step; the layer only lists prizes and
		// links rows to team sheets.
		View vPromo = getView().findViewById(R.id.home_rl_promocion);
		vPromo.setVisibility(View.VISIBLE);

		getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.GONE);
		final View vIv = getView().findViewById(R.id.home_iv_promocion);

		ImageView iv = (ImageView) vIv;

		// The first entry of "premios" decides the home icon and the layer header: tipo 1 shield
		// drawable, 2 cash drawable, 4 equipment drawable, 6 a CDN icon from datos.icono. Other
		// types leave the image empty.
		final JSONObject firstItem = Data.getInstance(Promo.getInstance().getPromo()).getJSONArray("premios").getJSONObject(0).toJSONObject();

		iv.setImageDrawable(null);

		if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 1) //shield
			iv.setImageResource(R.drawable.prizeleague_shield);
		else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 2) //cash
			iv.setImageResource(R.drawable.prizeleague_cash);
		else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 6) {
			String imgUrl = Data.getInstance(firstItem).getJSONObject("premio").getJSONObject("datos").getString("icono").toString();
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + imgUrl), iv); //img especial
		}else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 4) //equipamiento
			iv.setImageResource(R.drawable.prizeleague);

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
			  // The ranking layer is rebuilt on every tap of the promo button.
			  View vLista = Layer.inflar(getActivity(), R.layout.inc_promocion_premios_fisicos, null, false);
				
			   if(vLista != null)
			   {
				  vLista.setId(R.layout.inc_promocion_premios_fisicos);
				  vLista.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View v) 
					  {
					    	miInterfaz.removeLayerById(R.layout.inc_promocion_premios_fisicos);
					  }
				   });
				   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_premios)).setText(Lang.get("comun", "clasificacion"));			   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_jornada)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("texto_jornada").toString());	
				   
				   final ImageView ivPremioCabecera = (ImageView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_iv_cabecera); 
				   
				   // The header image is cleared before the same tipo choice as the home icon is
				   // applied.
				   ivPremioCabecera.setImageDrawable(null);
				   
				   if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 1) //shield
					   ivPremioCabecera.setImageResource(R.drawable.prizeleague_shield);
				   else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 2) //cash
					   ivPremioCabecera.setImageResource(R.drawable.prizeleague_cash);			   
				   
				   if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 6) {
					   String imgUrl = Data.getInstance(firstItem).getJSONObject("premio").getJSONObject("datos").getString("icono").toString();
					   ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + imgUrl), ivPremioCabecera); //img especial
				   }else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 4) //equipamiento
					   ivPremioCabecera.setImageResource(R.drawable.prizeleague);  				   
				   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_posicion)).setText(Lang.get("comun", "posicion"));			   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_premio)).setText(Lang.get("comun", "premio"));			   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_puntos)).setText(Lang.get("clasificacion", "ptos"));	   
				   								   
				   LinearLayout llContenedor = (LinearLayout) vLista.findViewById(R.id.inc_promocion_premios_fisicos_ll_contenedor);
				   
				   final JSONArray premios = Data.getInstance(Promo.getInstance().getPromo()).getJSONArray("premios").toJSONArray();
				   
				   // One row per prize: index 0 uses the large first-place layout with its prize
				   // shown in full, the others a compact row with position, points, name and prize
				   // amount. Every row fades in over 750 ms, starting i × 150 ms after the layer
				   // is built, e.g. row 3 starts at 450 ms.
				   for(int i = 0; i < premios.length(); ++i)
				   {
					   final View vItem;
					   final JSONObject jItem = Data.getInstance(premios).getJSONObject(i).toJSONObject();
					   
					   if(i == 0)
					   {
						   vItem = Layer.inflar(getActivity(), R.layout.item_promocion_premios_fisicos_primero, llContenedor, false);
						   
						   if(vItem != null)
						   {
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_tv_nombre)).setText(Data.getInstance(jItem).getString("nombre").toString());
							   
							   // Tapping the winner opens FichaEquipo as a rival, with the row's
							   // id_usuario and Config.id_equipo.
							   vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_iv_ficha).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										FichaEquipo fe = new FichaEquipo();
										Bundle b = new Bundle();
										b.putBoolean("rival", true);
										b.putInt("id_equipo", Config.id_equipo);
										b.putInt("id", Data.getInstance(jItem).getInt("id_usuario").toInt());
										fe.setArguments(b);
										miInterfaz.cambiarDeFragment(fe);
									}
								});
							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_tv_puntos)).setText(Data.getInstance(jItem).getInt("puntos").toInt() + "");
							   
							   // The winner's prize block depends on tipo: 1 shields, 2 cash and 4
							   // equipment, each shown at 80% scale, or 6 a special prize image
							   // with its text. Other types show no block.
							   JSONObject bonus = Data.getInstance(jItem).getJSONObject("premio").toJSONObject();
							   
								int tipo = Data.getInstance(bonus).getInt("tipo").toInt();
								
								if(tipo == 1)
								{
									vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_escudos).setVisibility(View.VISIBLE);
									 
									View vPremioEscudos = ((LinearLayout) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_escudos)).getChildAt(0);
									
									// Zero-duration animators apply the 0.8 scale as soon as they
									// run.
									ObjectAnimator.ofFloat(vPremioEscudos, "scaleX", 1f, 0.8f).setDuration(0).start();
									ObjectAnimator.ofFloat(vPremioEscudos, "scaleY", 1f, 0.8f).setDuration(0).start(); 
									ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_" + Config.id_equipo + ".png"), 
											(ImageView) vPremioEscudos.findViewById(R.id.item_daily_escudos_iv), 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getInt("cantidad").toInt()));
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));									
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));									
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));									
								}
								else if(tipo == 2)
								{
									vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_cash).setVisibility(View.VISIBLE);
									
									View vPremioCash = ((LinearLayout) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_cash)).getChildAt(0);
									
									ObjectAnimator.ofFloat(vPremioCash, "scaleX", 1f, 0.8f).setDuration(0).start();
									ObjectAnimator.ofFloat(vPremioCash, "scaleY", 1f, 0.8f).setDuration(0).start(); 
									
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getInt("cantidad").toInt()));
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));									
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));									
								}
								else if(tipo == 4)
								{
									vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_equipamientos).setVisibility(View.VISIBLE);
									
									View vPremioEquipamiento = ((LinearLayout) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_equipamientos)).getChildAt(0);
									
									ObjectAnimator.ofFloat(vPremioEquipamiento, "scaleX", 1f, 0.8f).setDuration(0).start();
									ObjectAnimator.ofFloat(vPremioEquipamiento, "scaleY", 1f, 0.8f).setDuration(0).start(); 
									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject("datos").getString("nombre").toString());
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("ataque").toInt()));
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("defensa").toInt()));
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x" + Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("partidos_valido").toInt()));
									((ImageView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(bonus).getJSONObject("datos").getInt("posicion").toInt()));
									ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(bonus).getJSONObject("datos").getString("imagen").toString()), 
											(ImageView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_iv), 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));									
								}
								else if(tipo == 6)
								{
									final View vPremioEspecial = vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_rl_especial);
									vPremioEspecial.setVisibility(View.VISIBLE);
									 
									 ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(bonus).getJSONObject("datos").getString("imagen").toString()), 
									 (ImageView) vPremioEspecial.findViewById(R.id.item_promocion_premios_fisicos_primero_iv_especial_img), 
									 AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									 
									 ((TextView) vPremioEspecial.findViewById(R.id.item_promocion_premios_fisicos_primero_tv_especial_titulo)).setText(Data.getInstance(bonus).getJSONObject("datos").getString("texto").toString());
								}
							   
							   // The row is attached first, then faded in; the listener makes it
							   // visible when the fade starts.
							   llContenedor.addView(vItem);
							   
							   // rows fade in one after another
							   ObjectAnimator alpha = ObjectAnimator.ofFloat(vItem, "alpha", 0f, 1f);
								alpha.setDuration(750);				    
								alpha.addListener(new AnimListener()
								{
									@Override
									public void onAnimationStart(Animator animator) 
									{
										vItem.setVisibility(View.VISIBLE);
									}
								});
								alpha.setStartDelay(i * 150);
								alpha.setInterpolator(new LinearInterpolator());						
								alpha.start();
						   }
					   }
					   else
					   {
						   vItem = Layer.inflar(getActivity(), R.layout.item_promocion_premios_fisicos_resto, llContenedor, false);
						   
						   if(vItem != null)
						   {
							   // Compact rows start invisible; their fade listener shows them.
							   vItem.setVisibility(View.INVISIBLE);							   
							   
							   // Even indexes use cell_2nd with light text (#cccccc), odd ones
							   // cell_1st with dark text (#333333); so row 1 is dark and row 2
							   // light.
							   boolean par = i % 2 == 0;
							   
							   ((ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto)).setImageResource(par ? R.drawable.cell_2nd : R.drawable.cell_1st);
							   
							   vItem.findViewById(R.id.item_promocion_premios_fisicos_resto).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{										
										// Same team-sheet link as the winner's row, for this row's
										// id_usuario.
										FichaEquipo fe = new FichaEquipo();
										Bundle b = new Bundle();
										b.putBoolean("rival", true);
										b.putInt("id_equipo", Config.id_equipo);
										b.putInt("id", Data.getInstance(jItem).getInt("id_usuario").toInt());
										fe.setArguments(b);
										miInterfaz.cambiarDeFragment(fe);
									}
								});
							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_posicion)).setText((i + 1) + "");
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_posicion)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_puntos)).setText(Data.getInstance(jItem).getString("puntos").toString());
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_puntos)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_nombre)).setText(Data.getInstance(jItem).getString("nombre").toString());
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_nombre)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
								
								// Compact rows show an icon for tipo 1 (the bundled shield, then
								// the team's CDN shield) and tipo 2; the amount label says shields
								// for tipo 1 and cash for every other type.
								int tipo = Data.getInstance(jItem).getJSONObject("premio").getInt("tipo").toInt();
								
								if(tipo == 1)
								{									
									((ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_iv_premio)).setImageResource(R.drawable.ico_shield);
									
									ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_" + Config.id_equipo + ".png"), 
											(ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_iv_premio), 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
								}
								else if(tipo == 2)
								{								
									((ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_iv_premio)).setImageResource(R.drawable.ico_budget);
								}							   
							   
								((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_premio)).setText("x " + Functions.formatearNumero(Data.getInstance(jItem).getJSONObject("premio").getInt("cantidad").toInt()) + " " + (tipo == 1 ? Lang.get("comun", "escudos") : Lang.get("comun", "cash")));							   
								((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_premio)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
							   
							   llContenedor.addView(vItem);
							   
							   ObjectAnimator alpha = ObjectAnimator.ofFloat(vItem, "alpha", 0f, 1f);
								alpha.setDuration(750);				    
								alpha.addListener(new AnimListener()
								{
									@Override
									public void onAnimationStart(Animator animator) 
									{
										vItem.setVisibility(View.VISIBLE);
									}
								});
								alpha.setStartDelay(i * 150);
								alpha.setInterpolator(new LinearInterpolator());						
								alpha.start();
						   }
					   }
				   }								  									
				   
				   miInterfaz.setLayer(vLista);
			   }	
			}
		});
	}

	/**
	 * Same claim flow as loadPromocionNormalOAlta, except that the collect text comes from the
	 * promo's texto_boton, the claim sends no id and the reward popup handles types 1, 2 and 4.
	 */
	private void loadPromocionPremiosLiga(){
		final View vPromo = getView().findViewById(R.id.home_rl_promocion);
		final ImageView iv = (ImageView) getView().findViewById(R.id.home_iv_promocion);
		vPromo.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.GONE);

		// setImageResource(0) clears the previous image before the CDN one loads.
		iv.setImageResource(0);
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(Promo.getInstance().getPromo()).getString("imagen").toString()), iv);


		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final View v = Layer.inflar(getActivity(), R.layout.inc_promocion_recoger_normal_alta_liga, null, false);
				if(v != null){
					v.setId(R.layout.inc_promocion_recoger_normal_alta_liga);
					v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
						}
					});

					((TextView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
					((TextView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_desc)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("descripcion").toString());
					((TextView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_tv_recoger)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("texto_boton").toString());
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(Promo.getInstance().getPromo()).getString("imagen_overlay").toString()), (ImageView)v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_imagen), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

					v.findViewById(R.id.inc_promocion_recoger_normal_alta_liga_iv_recoger).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Runnable rRecoger = new Runnable() {
								@Override
								public void run() {
									if(!isErrorManager()){
										miInterfaz.removeLayerById(R.layout.inc_promocion_recoger_normal_alta_liga);
										vPromo.setVisibility(View.GONE);

										View vRecogido = Layer.inflar(getActivity(), R.layout.inc_promocion_recogido_normal_alta_liga, null, false);
										if(vRecogido != null){
											vRecogido.setId(R.layout.inc_promocion_recogido_normal_alta_liga);
											vRecogido.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													miInterfaz.removeLayerById(R.layout.inc_promocion_recogido_normal_alta_liga);
												}
											});

											((TextView)vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
											JSONObject premio = Data.getInstance(Promo.getInstance().getPromo()).getJSONObject("premio").toJSONObject();
											View 
												vEscudos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_escudos), 
												vCash = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_cash), 
												vEquipamientos = vRecogido.findViewById(R.id.inc_promocion_recogido_normal_alta_liga_ll_equipamientos);
											if(Data.getInstance(premio).getInt("tipo").toInt() == 1){
												vEscudos.setVisibility(View.VISIBLE);
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_" + Config.id_equipo + ".png"), (ImageView)vEscudos.findViewById(R.id.item_daily_escudos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView)vEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));
											}else if(Data.getInstance(premio).getInt("tipo").toInt() == 2){
												vCash.setVisibility(View.VISIBLE);
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+"+Functions.formatearNumero(Data.getInstance(premio).getInt("cantidad").toInt()));
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));
												((TextView)vCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));
											}else{
												// Unknown reward type: no layer is shown
												if(Data.getInstance(premio).getInt("tipo").toInt() != 4)
													return;
												vEquipamientos.setVisibility(View.VISIBLE);
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(premio).getJSONObject("datos").getString("nombre").toString());
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("ataque").toInt()));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("defensa").toInt()));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(premio).getJSONObject("datos").getInt("partidos_valido").toInt()));
												((ImageView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(premio).getJSONObject("datos").getInt("posicion").toInt()));
												ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(premio).getJSONObject("datos").getString("imagen").toString()), (ImageView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));
												((TextView)vEquipamientos.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));
											}

											miInterfaz.setLayer(vRecogido);
										}
									}
								}
							};
							// recoger_promocion.php is called with no parameters here; rRecoger
							// runs when it completes.
							new ConnectToServerAsyncTask().execute(new Connect_Holder("recoger_promocion.php", null, 2, null, rRecoger));
						}
					});

					miInterfaz.setLayer(v);
				}

			}
		});
	}

	/**
	 * Shield or cash offer with a countdown; nothing is shown unless the promo's countdown is
	 * above 0. Tapping opens an offer layer with an animated reveal, and a timer counts the
	 * promo's countdown down once a second and hides the button at 0.
	 */
	private void loadPromocionShieldCashAsignados(final boolean isEscudos){
		if(Data.getInstance(Promo.getInstance().getPromo()).getInt("countdown").toInt() > 0){
			final View vPromo = getView().findViewById(R.id.home_rl_promocion);
			final ImageView iv = (ImageView) getView().findViewById(R.id.home_iv_promocion);
			vPromo.setVisibility(View.VISIBLE);
			// Shields show a bundled drawable at once and then the team's CDN version; cash uses
			// the bundled drawable only.
			if(isEscudos){
				iv.setImageResource(R.drawable.home_shieldoferta);
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.home_shieldoferta_" + Config.id_equipo + ".png"), iv);
			}else{
				iv.setImageResource(R.drawable.home_cashoferta);
			}

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final View v = Layer.inflar(getActivity(), R.layout.inc_arbol_ofertas, null, false);
					if(v != null){
						v.setId(R.layout.inc_arbol_ofertas);
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_titulo)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("titulo").toString());
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_descripcion)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("descripcion").toString());

						//Botón en otro momento
						v.findViewById(R.id.inc_arbol_ofertas_iv_later).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								miInterfaz.removeLayerById(R.layout.inc_arbol_ofertas);
							}
						});
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_later)).setText(Lang.get("misiones", "en_otro_momento"));

						//Botón ir ya
						v.findViewById(R.id.inc_arbol_ofertas_iv_now).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Go-now closes the layer and opens EscudosCash with isEscudos
								// matching this offer and isScrollToOffer set to true.
								miInterfaz.removeLayerById(R.layout.inc_arbol_ofertas);
								EscudosCash ec = new EscudosCash();
								Bundle b = new Bundle();
								b.putBoolean("isEscudos", isEscudos);
								b.putBoolean("isScrollToOffer", true);
								ec.setArguments(b);
								miInterfaz.cambiarDeFragment(ec);
							}
						});
						((TextView)v.findViewById(R.id.inc_arbol_ofertas_tv_now)).setText(Lang.get("misiones", "ir_ya"));

						final View body = v.findViewById(R.id.inc_arbol_ofertas_ll_contenido),
								   botones = v.findViewById(R.id.inc_arbol_ofertas_ll_botones);
						// Reveal setup: all body rows start INVISIBLE and the buttons GONE, so
						// nothing shows before the body has grown.
						for(int i=0, total=((LinearLayout)body).getChildCount(); i<total; i++)
							((LinearLayout)body).getChildAt(i).setVisibility(View.INVISIBLE);
						botones.setVisibility(View.GONE);

						// The body grows vertically from 0 to full height in 500 ms, pinned at its
						// top edge by the pivot set below.
						ObjectAnimator scaleY = ObjectAnimator.ofFloat(body, "scaleY", 0, 1);
						scaleY.setDuration(500);
						scaleY.setInterpolator(new AccelerateInterpolator());
						scaleY.addListener(new AnimListener() {
							@Override
							public void onAnimationEnd(Animator animation) {
								//Mostrar botones
								botones.setVisibility(View.VISIBLE);
								// After the growth the buttons slide up in 100 ms from two of
								// their own heights below; posted so they are laid out first.
								botones.post(new Runnable() {
									@Override
									public void run() {
										TranslateAnimation ta = new TranslateAnimation(
												Animation.RELATIVE_TO_SELF, 0,
												Animation.RELATIVE_TO_SELF, 0,
												Animation.RELATIVE_TO_SELF, 2,
												Animation.RELATIVE_TO_SELF, 0);
										ta.setDuration(100);
										ta.setInterpolator(new LinearInterpolator());
										botones.startAnimation(ta);
									}
								});

								//Mostrar contenido
								for(int i=0, total=((LinearLayout)body).getChildCount(); i<total; i++){
									// Body rows then fade in over 300 ms each, staggered 100 ms
									// apart: row 0 at 0 ms, row 2 at 200 ms.
									final View item = ((LinearLayout)body).getChildAt(i);
									ObjectAnimator alpha = ObjectAnimator.ofFloat(item, "alpha", 0, 1);
									alpha.setDuration(300);
									alpha.setStartDelay(i*100);
									alpha.addListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation){
											item.setVisibility(View.VISIBLE);
										}
										public void onAnimationRepeat(Animator animation) {}
										public void onAnimationEnd(Animator animation) {}
										public void onAnimationCancel(Animator animation) {}
									});
									alpha.start();
								}
							}
						});
						// Pivot at the top so the scale grows downwards; it is set before the
						// animator starts.
						ViewHelper.setPivotY(body, 0);
						scaleY.start();

						miInterfaz.setLayer(v);
					}
				}
			});

			// Replaces any countdown still running for an earlier offer.
			if(tPromocion != null)
				tPromocion.cancel();

			tPromocion = new Timer();

			getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.VISIBLE);

			// Each second on the timer thread: reads countdown from the shared Promo JSON, shows
			// it through post, then writes countdown - 1 back. With countdown 2 the ticks show 2
			// and 1, and the third tick, reading 0, hides the button and the text.
			tPromocion.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(getView() != null){
						final int countdown = Data.getInstance(Promo.getInstance().getPromo()).getInt("countdown").toInt();
						final TextView tvCountdown = (TextView)getView().findViewById(R.id.home_tv_promocion_countdown);
						if(countdown <= 0){
							if(tvCountdown != null){
								tvCountdown.post(new Runnable() {
									public void run() {
										if(tvCountdown != null){
											vPromo.setVisibility(View.GONE);
											tvCountdown.setVisibility(View.GONE);
										}
									}
								});
							}
							// cancel() here is the TimerTask's own, so only this task stops;
							// tPromocion itself stays until it is replaced or cancelled in
							// onDestroyView.
							cancel();
						}else{
							if(tvCountdown != null){
								tvCountdown.post(new Runnable() {
									public void run() {
										if(tvCountdown != null)
											tvCountdown.setText(Functions.getFormattedTextFromSecs(countdown));
									}
								});
							}
							// Decrementing the stored value means a later call of this method
							// starts from the reduced countdown unless the promo has been replaced
							// meanwhile.
							try {Promo.getInstance().getPromo().put("countdown", countdown-1);} catch (JSONException e) {}
						}
					}
				}
			}, 0, 1000);
		}
	}
	
	@Override
	public void onPause() {
		Functions.myLog("cicloVidaHome", "onPause");
		super.onPause();
	}

	
	/**
	 * Stage 2. Falls through to stage 3 when there is no daily block, it has no bonus entries,
	 * hasRecibidoHoy is 1, or the layer cannot be inflated. Otherwise it shows the daily bonus
	 * layer with back disabled; the layer's continue button, shown only after a successful claim,
	 * moves on to stage 3.
	 */
	private void loadDailyBonus()
	{
		JSONObject daily = Data.getInstance(receivedData)
								.getJSONObject("datos")
								.getJSONObject("daily").toJSONObject();
		
		if(daily.length() == 0)
			loadSistemaMensajes(3);
		else
		{
			JSONArray bonus = Data.getInstance(daily).getJSONArray("bonus").toJSONArray();
			if(bonus.length() == 0) loadSistemaMensajes(3);
			else
			{
				final int hasRecibidoHoy = Data.getInstance(daily).getInt("hasRecibidoHoy").toInt();
				if(hasRecibidoHoy == 1) loadSistemaMensajes(3);
				else
				{
					final View v = Layer.inflar(getActivity(), R.layout.inc_dailybonus, null, false);
					if(v != null)
					{
						// Back stays disabled while the layer is up; only an error reply or the
						// continue button turns it on again.
						miInterfaz.setBackEnabled(false);
						
						v.setId(R.layout.inc_dailybonus);
						((TextView)v.findViewById(R.id.inc_dailybonus_tv_consigue)).setText(Lang.get("daily", "titulo"));
						((TextView)v.findViewById(R.id.inc_dailybonus_tv_recoge)).setText(Lang.get("daily", "subtitulo"));
						((TextView)v.findViewById(R.id.inc_dailybonus_recoge_ahora)).setText(Lang.get("daily", "recoge_ahora"));
						((TextView)v.findViewById(R.id.inc_dailybonus_tv_continuar)).setText(Lang.get("comun", "continuar"));
						
						
						// The sign drops from one of its own heights above with a bounce while
						// widening from 80% to full width, both over 1.5 s; posted so its height
						// is known.
						final View cartel = v.findViewById(R.id.inc_dailybonus_cartel);
						cartel.post(new Runnable() 
						{
							public void run() 
							{
									TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -cartel.getHeight(), Animation.ABSOLUTE, 0);
									ta.setDuration(1500);
									ta.setInterpolator(new BounceInterpolator());
									
									ScaleAnimation sa = new ScaleAnimation(0.8f, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
									sa.setDuration(1500);
									sa.setInterpolator(new BounceInterpolator());
									
									AnimationSet aset = new AnimationSet(false);
									aset.addAnimation(ta);
									aset.addAnimation(sa);
									aset.setDuration(1500);
									aset.setInterpolator(new BounceInterpolator());
									
									cartel.startAnimation(aset);
							}
						});
						
						// day_inRow is the index of today's bonus in the bonus array.
						final int day_in_row = Data.getInstance(daily).getInt("day_inRow").toInt();
						final RelativeLayout row = (RelativeLayout)v.findViewById(R.id.inc_dailybonus_row);
						
						// Disables every row child between the first and the last with the
						// disabled animation; child 0 is the banner and child i + 1 is the button
						// for bonus i.
						for(int i=1; i<row.getChildCount()-1; i++)
						{
							((ImageViewPulsado)row.getChildAt(i)).setEnabled(false);
							((ImageViewPulsado)row.getChildAt(i)).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.disabled));
						}
						// Enables each day up to today plus the final day. Five bonuses with
						// day_inRow 1: days 0, 1 and 4 respond; days 2 and 3 stay disabled. A tap
						// redraws the layer for that day.
						for(int i=0; i<bonus.length(); i++)
						{
							if(i <= day_in_row || i == bonus.length()-1)
							{
								row.getChildAt(i+1).setEnabled(true);
								((ImageViewPulsado)row.getChildAt(i+1)).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enabled));
								
								// Copied into a final local so each listener redraws its own day.
								final int fi = i;
								row.getChildAt(i+1).setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View vv) 
									{
										recargarItemDaily(v, fi);
									}
								});
							}
						}
						
						// Banner image for days 0 to 4; any other day_inRow keeps the layout's
						// banner.
						switch(day_in_row)
						{
							case 0: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day1); break;
							case 1: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day2); break;
							case 2: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day3); break;
							case 3: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day4); break;
							case 4: ((ImageView)row.getChildAt(0)).setImageResource(R.drawable.daily_day5); break;
						}
						
						// The first draw focuses on today's bonus.
						recargarItemDaily(v, day_in_row);
						
						//Recoger
						v.findViewById(R.id.inc_dailybonus_recoger_ahora).setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View vv)
							{
								Runnable rRecoger = new Runnable() 
								{
									@Override
									public void run() 
									{
										// On error the payload reference is set back to
										// lastReceivedData and back is enabled again; the layer
										// stays as it was.
										if(isErrorManager())
										{
											receivedData = lastReceivedData;
											miInterfaz.setBackEnabled(true);
										}
										else
										{
											// Marks today as received so hasRecibidoHoy reads 1 in
											// this payload from now on.
											try{receivedData.optJSONObject("datos").optJSONObject("daily").put("hasRecibidoHoy", 1);}catch(JSONException e){}
											
											v.findViewById(R.id.inc_dailybonus_rl_continuar).setVisibility(View.VISIBLE);
											v.findViewById(R.id.inc_dailybonus_iv_continuar).setOnClickListener(new View.OnClickListener() 
											{
												@Override
												public void onClick(View v) 
												{
													miInterfaz.setBackEnabled(true);
													miInterfaz.removeLayerById(R.layout.inc_dailybonus);
													loadSistemaMensajes(3);
												}
											});
											
											// The redraw happens before "daily" is removed below,
											// because recargarItemDaily reads that block.
											recargarItemDaily(v, day_in_row);
											
											receivedData = lastReceivedData;
											// After the redraw, removal of "daily" is requested on
											// the datos object read through Data.
											Data.getInstance(receivedData).getJSONObject("datos").toJSONObject().remove("daily");
											
											// Back stays off until the continue button is tapped.
											miInterfaz.setBackEnabled(false);
										}
									}
								};
								
								ConnectToServerAsyncTask recogerAT = new ConnectToServerAsyncTask();
								recogerAT.execute(new Connect_Holder("daily_bonus.php", "op=recoger", 2, null, rRecoger));
							}
						});
						
						// If a welcome layer (inc_alta_01, 02 or 03) is open, the daily layer goes
						// behind the first one found in that order so the welcome sequence stays
						// on top; otherwise it is added normally.
						if(miInterfaz.getLayerById(R.layout.inc_alta_01) == null)
							if(miInterfaz.getLayerById(R.layout.inc_alta_02) == null)
								if(miInterfaz.getLayerById(R.layout.inc_alta_03) == null)
									miInterfaz.setLayer(v);
								else
									miInterfaz.setLayerDetrasDe(v, R.layout.inc_alta_03);
							else
								miInterfaz.setLayerDetrasDe(v, R.layout.inc_alta_02);
						else
							miInterfaz.setLayerDetrasDe(v, R.layout.inc_alta_01);
					}
					else loadSistemaMensajes(3);
				}
			}
		}
	}
	
	/**
	 * Redraws the day buttons and the prize area of the daily layer for day pos, reading the daily
	 * block from receivedData each time. Collected days up to today turn green by reward type,
	 * other days show gray numbered buttons, and the last day gets the team's gray shield from the
	 * CDN. The prize area then shows either the reward card or the collect button.
	 */
	private void recargarItemDaily(final View v, final int pos)
	{
		JSONObject daily = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("daily").toJSONObject();
		
		if(daily.length() != 0)
		{
			final JSONArray bonus = Data.getInstance(daily).getJSONArray("bonus").toJSONArray();
			
			final RelativeLayout row = (RelativeLayout)v.findViewById(R.id.inc_dailybonus_row);
			((TextView)v.findViewById(R.id.inc_dailybonus_desc)).setText(Data.getInstance(bonus).getJSONObject(pos).getString("desc").toString());
			
			for(int i=0; i<bonus.length(); i++)
			{
				// Days up to day_inRow: green image when collected, otherwise a gray numbered
				// button. Later days are always gray.
				if(i <= Data.getInstance(daily).getInt("day_inRow").toInt())
				{
					if(Data.getInstance(bonus).getJSONObject(i).getInt("recogido").toInt() == 1)
					{
						int tipo = Data.getInstance(bonus).getJSONObject(i).getInt("tipo").toInt();
						switch (tipo)
						{
							case 1: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_shield); break;
							case 2: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_cash); break;
							case 3: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_boost); break;
							case 4: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_green_equipment); break;
						}
					}
					else
					{
						// The final day also gets the team's gray shield from the CDN; index 4
						// gets it through the switch below as well.
						if(i == bonus.length()-1)
						{
                            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                            Config.id_equipo + ".png"),
                                    (ImageView)row.getChildAt(i+1));
						}
						
						switch (i)
						{
							case 0: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_1); break;
							case 1: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_2); break;
							case 2: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_3); break;
							case 3: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_4); break;
							case 4: {

                                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                                Config.id_equipo + ".png"),
                                        (ImageView)row.getChildAt(i+1));
                                break;
                            }
						}
					}
				}
				else
				{
					if(i == bonus.length()-1)
					{
 
                        ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                        Config.id_equipo + ".png"),
                                (ImageView)row.getChildAt(i+1));
					}
					
					switch (i)
					{
						case 0: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_1); break;
						case 1: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_2); break;
						case 2: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_3); break;
						case 3: ((ImageView)row.getChildAt(i+1)).setImageResource(R.drawable.btn_gray_4); break;
						case 4: {
                            ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                            Config.id_equipo + ".png"),
                                    (ImageView)row.getChildAt(i+1));
                            break;
                        }
					}
				}
			}
			
			// The reward card is shown when day pos is already collected, or when pos is the final
			// day but not today, as a preview of that prize. Five bonuses with day_inRow 1:
			// tapping day 4 shows its reward without the stamp; tapping uncollected day 1 shows
			// the collect button.
			if(Data.getInstance(bonus).getJSONObject(pos).getInt("recogido").toInt() == 1 || (pos == bonus.length()-1 && pos != Data.getInstance(daily).getInt("day_inRow").toInt()))
			{
				v.findViewById(R.id.inc_dailybonus_recoger_ahora).setVisibility(View.GONE);
				int tipo = Data.getInstance(bonus).getJSONObject(pos).getInt("tipo").toInt();
				
				// The collected stamp appears only for days up to today.
				if(pos <= Data.getInstance(daily).getInt("day_inRow").toInt())
				{
					v.findViewById(R.id.inc_dailybonus_recogido).setVisibility(View.VISIBLE);
					
					String tag = "";
					if(v.findViewById(R.id.inc_dailybonus_recogido).getTag() != null)
						tag = v.findViewById(R.id.inc_dailybonus_recogido).getTag().toString();
					// The stamp's bounce-in (scale 6× down to 1× in 800 ms) plays once: tag "1" is
					// set after the first run, so later redraws of today do not repeat it.
					if(pos == Data.getInstance(daily).getInt("day_inRow").toInt() && !tag.equals("1"))
					{
						ScaleAnimation sa = new ScaleAnimation(6, 1, 6, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						sa.setDuration(800);
						sa.setInterpolator(new BounceInterpolator());
						v.findViewById(R.id.inc_dailybonus_recogido).startAnimation(sa);
						
						v.findViewById(R.id.inc_dailybonus_recogido).setTag("1");
					}
				}
				else
					v.findViewById(R.id.inc_dailybonus_recogido).setVisibility(View.GONE);
				
				// The final day uses gold images once collected and green ones before; other days
				// use green.
				if(pos+1 == bonus.length())
				{
					if(Data.getInstance(bonus).getJSONObject(pos).getInt("recogido").toInt() == 1)
					{
						switch (tipo)
						{
							case 1: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_shield);
                                    ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gold_shield_" +
                                                    Config.id_equipo + ".png"),
                                            (ImageView)row.getChildAt(pos+1), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                                    break;
							case 2: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_cash); break;
							case 3: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_boost); break;
							case 4: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_gold_equipment); break;
						}
					}
					else
					{
						switch (tipo)
						{
							case 1: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_shield);
                                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gray_shield_" +
                                                Config.id_equipo + ".png"),
                                        (ImageView)row.getChildAt(pos+1));
                                break;
							case 2: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_cash); break;
							case 3: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_boost); break;
							case 4: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_equipment); break;
						}
					}
				}else{
					switch (tipo)
					{
						case 1: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_shield); break;
						case 2: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_cash); break;
						case 3: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_boost); break;
						case 4: ((ImageView)row.getChildAt(pos+1)).setImageResource(R.drawable.btn_green_equipment); break;
					}
				}
				
				View premio = null;
				
				// The reward card is inflated by type: 1 shields and 2 cash also send a
				// GameAnalytics design event with the amount each time the card is drawn while
				// analytics is on; 3 loads its image path as given, 4 equipment prefixes
				// "mobile.".
				if(tipo == 1)
				{
					//GAMEANALYTICS
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("Shields:Daily", Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt());
					premio = Layer.inflar(getActivity(), R.layout.item_daily_escudos, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_" +
							Config.id_equipo + ".png"),
							(ImageView)premio.findViewById(R.id.item_daily_escudos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

					((TextView)premio.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));
				}
				else if(tipo == 2)
				{
					//GameAnalytics
					if(Config.config_game_analytics_abierto)
						GameAnalytics.newDesignEvent("Cash:Daily", Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt());
					premio = Layer.inflar(getActivity(), R.layout.item_daily_presupuesto, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getInt("cantidad").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
				}
				else if(tipo == 3)
				{
					premio = Layer.inflar(getActivity(), R.layout.item_daily_estimulos, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("nombre").toString());
					((TextView)premio.findViewById(R.id.item_daily_estimulos_tv_desc)).setText(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("desc").toString());
					ImageDownloader.setImageCache(Config.cdn.getUrl(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("imagen").toString()),
							(ImageView)premio.findViewById(R.id.item_daily_estimulos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				else if(tipo == 4)
				{
					premio = Layer.inflar(getActivity(), R.layout.item_daily_equipamientos, ((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)), false);
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("nombre").toString());
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("ataque").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("defensa").toInt()));
					((TextView)premio.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x"+Functions.formatearNumero(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("partidos_valido").toInt()));
					((ImageView)premio.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getInt("posicion").toInt()));
					
					ImageDownloader.setImageCache(Config.cdn.getUrl(("mobile."+Data.getInstance(bonus).getJSONObject(pos).getJSONObject("datos").getString("imagen").toString())),
							(ImageView)premio.findViewById(R.id.item_daily_equipamientos_iv), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				
				// The prize area is emptied first so only one card shows; an unknown type keeps
				// the previous card.
				if(premio != null)
				{
					((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)).removeAllViews();
					((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)).addView(premio);
				}
			}
			else
			{
				((LinearLayout)v.findViewById(R.id.inc_dailybonus_ll_premio)).removeAllViews();
				// An uncollected day that is not a preview: the card area is cleared, the stamp
				// hidden and the collect button shown.
				v.findViewById(R.id.inc_dailybonus_recogido).setVisibility(View.GONE);
				v.findViewById(R.id.inc_dailybonus_recoger_ahora).setVisibility(View.VISIBLE);
			}
			
			// When the final bonus is collected its button gets the team's gold shield from the
			// CDN; bonus.length() is its child index because child 0 is the banner.
			if(Data.getInstance(bonus).getJSONObject(bonus.length()-1).getInt("recogido").toInt() == 1)
			{
                ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.btn_gold_shield_" +
                                Config.id_equipo + ".png"),
                        (ImageView)row.getChildAt(bonus.length()));
			}
		}
	}

	
	/**
	 * Stage 0. With a non-empty datos.plantilla it shows the first welcome layer over a black
	 * backdrop and disables back; continue leads to the squad pager. With no plantilla or a failed
	 * inflate it goes straight to stage 1.
	 */
	private void loadBienvenida() {
		JSONObject plantilla;
		
		plantilla = Data.getInstance(lastReceivedData).getJSONObject("datos").getJSONObject("plantilla").toJSONObject();
		
		// comprobar si tiene jugadores la plantilla
		if(plantilla.length() == 0) {
			loadSistemaMensajes(1);
		}
		else {
			// inflamos la animación de bienvenida informativa
			View v = Layer.inflar(getActivity(), R.layout.inc_alta_01, null, false);
			
			// si ha ido mal, vamos al sistema de mensajes
			if(v == null) {
				loadSistemaMensajes(1);
			}
			// si va todo bien, se carga la bienvenida
			else {
				// Layout id as view id, which loadDailyBonus also checks to stack its layer behind
				// this one.
				v.setId(R.layout.inc_alta_01);
				
				// cargamos las imágenes
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.background_league2_" + Config.id_equipo + ".jpg"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_fondo),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
						ImageOptions.getInstance().getImageBackgroundOptions()
					);
			    
				// cintas
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.ribbon_club_" + Config.id_equipo + ".png"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_ribbon),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			    
				// presentación
				((TextView)v.findViewById(R.id.inc_alta_01_tv_txt)).setText(Lang.get("animacion", "bienvenido").replace("$$$", Usuario.getInstance().getNombre()));
				((TextView)v.findViewById(R.id.inc_alta_01_tv_txt)).setMovementMethod(new ScrollingMovementMethod());
				
				// botón continuar
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.button_login_" + Config.id_equipo + ".png"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_continuar),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				((TextView)v.findViewById(R.id.inc_alta_01_tv_continuar)).setText(Lang.get("comun", "continuar"));
				
				// acción del botón continuar
				v.findViewById(R.id.inc_alta_01_tv_continuar).setOnClickListener(new View.OnClickListener() {
					// The next layer is added before this one is removed, so the black backdrop
					// never shows alone.
					@Override
					public void onClick(View v) {
						loadBienvenida02();
						miInterfaz.removeLayerById(R.layout.inc_alta_01);
					}
				});
				
				// cargar fondo negro
				View vBlack = Layer.inflar(getActivity(), R.layout.inc_black, null, false);
				// The black layer is added before the welcome layer so it sits beneath it; both
				// pass false as the second setLayer argument.
				if(vBlack != null) {
					vBlack.setId(R.layout.inc_black);
					miInterfaz.setLayer(vBlack, false);
				}
				
				// cargamos la capa
				miInterfaz.setLayer(v, false);
				miInterfaz.setBackEnabled(false);
			}
		}
	}
	
	/**
	 * Second welcome layer: a pager with one page per position (goalkeepers, defenders,
	 * midfielders, forwards), then the user's presupuesto and escudos. It pages itself every two
	 * seconds and becomes touchable only after the last page.
	 */
	private void loadBienvenida02() {
		JSONObject plantilla;
		
		plantilla = Data.getInstance(lastReceivedData).getJSONObject("datos").getJSONObject("plantilla").toJSONObject();
		
		// comprobar si tiene jugadores la plantilla
		if(plantilla.length() == 0) {
			loadSistemaMensajes(1);
		}
		else {
			View v = Layer.inflar(getActivity(), R.layout.inc_alta_02, null, false);
			
			if(v != null) {
				v.setId(R.layout.inc_alta_02);
				// cintas
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.ribbon_club_" + Config.id_equipo + ".png"), 
						(ImageView) v.findViewById(R.id.inc_alta_01_iv_ribbon),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				// obtenemos el pager
				final HorizontalPager hp = (HorizontalPager) v.findViewById(R.id.inc_alta_02_hp_container);
				// The pager is emptied and reset to screen 0 before pages are added.
				hp.setFadingEdgeLength(60);
	    		hp.removeAllViews();
	    		hp.setItemDivider(1.0f);
				hp.setCurrentScreen(0, false);
				
				// creamos una lista para cada posición
				List<Jugador> porteros = new ArrayList<Jugador>();
				List<Jugador> defensas = new ArrayList<Jugador>();
				List<Jugador> medios = new ArrayList<Jugador>();
				List<Jugador> delanteros = new ArrayList<Jugador>();
				
				// agrupamos los jugadores por posición
				Iterator<?> it = plantilla.keys();
				// Each plantilla entry becomes a Jugador and is grouped by position; any other
				// position is dropped.
				while(it.hasNext()) {
					String k = (String) it.next();
					Jugador j = new Jugador(Data.getInstance(plantilla).getJSONObject(k).toJSONObject());
					
					if(j.getPosicion() == Jugador.PORTERO)
						porteros.add(j);
					else if(j.getPosicion() == Jugador.DEFENSA)
						defensas.add(j);
					else if(j.getPosicion() == Jugador.MEDIO)
						medios.add(j);
					else if(j.getPosicion() == Jugador.DELANTERO)
						delanteros.add(j);
				}
				
				// CREAMOS LOS ITEMS DEL ADAPTADOR
				
				// porteros
				View gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(1));
				// Every page first hides all seven slots, then shows one per player.
				int i = 0;
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				// Player i fills slot ll_ids[i].
				for(i = 0;i < porteros.size();++i) {
					// obtención del jugador
					final Jugador j = porteros.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == Jugador.PORTERO ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_porteros"));
				
				if(gk != null)
					hp.addView(gk);
				
				// defensas
				gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(2));
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				for(i = 0;i < defensas.size();++i) {
					// obtención del jugador
					final Jugador j = defensas.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == Jugador.PORTERO ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_defensas"));
				
				if(gk != null)
					hp.addView(gk);
				
				// medios
				gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(3));
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				for(i = 0;i < medios.size();++i) {
					// obtención del jugador
					final Jugador j = medios.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == Jugador.PORTERO ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_medios"));
				
				if(gk != null)
					hp.addView(gk);
				
				// delanteros
				gk = Layer.inflar(getActivity(), R.layout.item_alta_02, hp, false);
				((ImageView) gk.findViewById(R.id.item_alta_02_iv_ico)).setImageResource(Functions.getIdImgPosJugador(4));
				for(i = 0;i < ll_ids.length;++i)
					gk.findViewById(ll_ids[i]).setVisibility(View.INVISIBLE);
				for(i = 0;i < delanteros.size();++i) {
					// obtención del jugador
					final Jugador j = delanteros.get(i);
					final LinearLayout ll = (LinearLayout) gk.findViewById(ll_ids[i]);
					
					ll.setVisibility(View.VISIBLE);
					
					//cargamos cara
					ImageDownloader.setCaraCamiseta(
							Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), 
							Config.cdn.getUrl("mobile.oficial_" + (j.getPosicion() == Jugador.PORTERO ? "pt_" : "") + Config.id_equipo + ".png"),
							j, 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_cara), 
							(ImageView) ll.findViewById(R.id.item_jugador_iv_camiseta),
							AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
						);
					
					// nombre
					((TextView)ll.findViewById(R.id.item_jugador_tv_nombre)).setText(j.getNombre());
					
					// equipo
					((TextView)ll.findViewById(R.id.item_jugador_tv_equipo)).setText(j.getEquipoReal());
				}
				((TextView)gk.findViewById(R.id.item_alta_02_tv_pos)).setText(Lang.get("animacion", "tus_delanteros"));
				
				if(gk != null)
					hp.addView(gk);
				
				// cash
				View cash = Layer.inflar(getActivity(), R.layout.item_alta_03, null, false);
				((ImageView) cash.findViewById(R.id.item_alta_03_iv_ico)).setImageResource(R.drawable.ico_budget);
				((TextView) cash.findViewById(R.id.item_alta_03_tv_cantidad)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
				((TextView) cash.findViewById(R.id.item_alta_03_titulo)).setText(Lang.get("animacion", "cash_ini"));
				// Pages are added in order: four positions, cash, shields; screen indexes 0 to 5.
				if(cash != null)
					hp.addView(cash);
				
				// shields
				View shields = Layer.inflar(getActivity(), R.layout.item_alta_03, null, false);
				// The shields page: head icon from the CDN, the user's shield count, and the
				// pager's only continue button, which closes this layer and opens the third.
				final ImageView ivShield = ((ImageView) shields.findViewById(R.id.item_alta_03_iv_ico));
				ivShield.setImageResource(R.drawable.ico_shield);
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.head_shield_" + Config.id_equipo  +".png"),
						ivShield, 
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
						ImageOptions.getInstance().getImageBackgroundOptions()
					);
				((TextView) shields.findViewById(R.id.item_alta_03_tv_cantidad)).setText(Functions.formatearNumero(Usuario.getInstance().getEscudos()));
				((ImageView) shields.findViewById(R.id.item_alta_03_iv)).setImageResource(R.drawable.shield_inicio);
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.shield_inicio_" + Config.id_equipo + ".png"),
						(ImageView) shields.findViewById(R.id.item_alta_03_iv),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
					);
				shields.findViewById(R.id.item_alta_03_rl_continuar).setVisibility(View.VISIBLE);
				((TextView) shields.findViewById(R.id.item_alta_03_titulo)).setText(Lang.get("animacion", "shields_ini"));
				shields.findViewById(R.id.item_alta_03_iv_continuar).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						miInterfaz.removeLayerById(R.layout.inc_alta_02);
						loadBienvenida03();
					}
				});
				((TextView) shields.findViewById(R.id.item_alta_03_tv_continuar)).setText(Lang.get("comun", "continuar"));
				ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.button_login_" + Config.id_equipo + ".png"), 
						(ImageView) shields.findViewById(R.id.item_alta_03_iv_continuar),
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				if(shields != null)
					hp.addView(shields);
				
				// DATOS DEL PAGE INDICATOR
				hp.setSeparadorView((LinearLayout) v.findViewById(R.id.inc_alta_02_ll_pageindicator));
				
				// empezamos a animar el pager después de 2 segundos
				final Handler h = new Handler();
				// Advances at 2, 4, 6, 8 and 10 s to screens 1 through 5, then enables touch.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						hp.setCurrentScreen(1, true);
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								hp.setCurrentScreen(2, true);
								h.postDelayed(new Runnable() {
									@Override
									public void run() {
										hp.setCurrentScreen(3, true);
										h.postDelayed(new Runnable() {
											@Override
											public void run() {
												hp.setCurrentScreen(4, true);
												h.postDelayed(new Runnable() {
													@Override
													public void run() {
														hp.setCurrentScreen(5, true);
														hp.setTouchable(true);
													}
												}, 2000);
											}
										}, 2000);
									}
								}, 2000);
							}
						}, 2000);
					}
				}, 2000);
				
				// Touch stays off until the timed paging has shown every page.
				hp.setTouchable(false);

				// cargamos la capa
				miInterfaz.setLayer(v, false);
			}
			else {
				loadSistemaMensajes(1);
			}
		}
	}

	/**
	 * Final welcome layer. Its button removes the black backdrop and this layer, turns back on and
	 * continues at stage 1. A failed inflate goes straight to stage 1.
	 */
	private void loadBienvenida03() {
		View v = Layer.inflar(getActivity(), R.layout.inc_alta_03, null, false);
		
		if(v == null) {
			loadSistemaMensajes(1);
		}
		else {
			v.setId(R.layout.inc_alta_03);
			
			// cargamos las imágenes
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.stadium_congrats_" + Config.id_equipo + ".png"), 
					(ImageView) v.findViewById(R.id.inc_alta_03_iv_estadio),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			// textos
			((TextView)v.findViewById(R.id.inc_alta_03_tv_continuar)).setText(Lang.get("animacion", "jugar"));
			((TextView)v.findViewById(R.id.inc_alta_03_tv_enhorabuena)).setText(Lang.get("animacion", "enhorabuena"));
			
			// ButtonLogin
			ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.personalizada.button_login_" + Config.id_equipo + ".png"), 
					(ImageView) v.findViewById(R.id.inc_alta_03_iv_continuar),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			v.findViewById(R.id.inc_alta_03_iv_continuar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_black);
					miInterfaz.removeLayerById(R.layout.inc_alta_03);
					miInterfaz.setBackEnabled(true);
					lastReceivedData.remove("plantilla");
					loadSistemaMensajes(1);
				}
			});
			
			// cargamos la capa
			miInterfaz.setLayer(v, false);
		}
	}

	/**
	 * Stage 4. Shown only when the default preferences do not yet hold isFacebookConnectShown, the
	 * plantilla is non-empty and connection info "2" has id_fb of 0 or less. Otherwise it goes
	 * straight to stage 5.
	 */
	private void loadFacebookConnect(){
		JSONObject plantilla = Data.getInstance(lastReceivedData).getJSONObject("datos").getJSONObject("plantilla").toJSONObject();
		if(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isFacebookConnectShown", false)
				&& plantilla.length() != 0
				&& Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getInt("id_fb").toInt() <= 0){
			final View v = Layer.inflar(getActivity(), R.layout.inc_fb_guardar, null, false);
			if(v == null)
				loadSistemaMensajes(5);
			else{
				v.setId(R.layout.inc_fb_guardar);
				// The shown flag is saved as soon as the layer is inflated, before the user
				// answers, so it appears at most once while the preferences keep that flag.
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("isFacebookConnectShown", true).commit();
				
				//Fondo y nube animados
				v.post(new Runnable() {
					@Override
					public void run() {
						if(v != null){
							ResizableHeightImageView ivFondo = (ResizableHeightImageView) v.findViewById(R.id.inc_fb_guardar_iv_fondo);
							// Background scroll distance is the image's original width minus the
							// layer width; it scrolls there and back, 30 s each way, without end.
							// The confetti image crosses from just off the left edge to the right
							// edge on the same period.
							float completed = ivFondo.getOriginalWidth() - v.getWidth();
							int last_scroll = 0;
							int duration = 30000;
							
							ValueAnimator va = ValueAnimator.ofObject(new FBConnectScrollEvaluator(ivFondo), last_scroll, (int) completed);
							va.setInterpolator(new LinearInterpolator());
							va.setDuration(duration);
							va.setRepeatCount(ValueAnimator.INFINITE);
							va.setRepeatMode(ValueAnimator.REVERSE);
							va.start();
							
							ImageView ivNube = (ImageView) v.findViewById(R.id.inc_fb_guardar_iv_confeti);
							ObjectAnimator tx = ObjectAnimator.ofFloat(ivNube, "translationX", new float[]{-ivNube.getWidth(), v.getWidth()});
							tx.setInterpolator(new LinearInterpolator());
							tx.setDuration(duration);
							tx.setRepeatCount(ValueAnimator.INFINITE);
							tx.setRepeatMode(ValueAnimator.REVERSE);
							tx.start();
						}
					}
				});
				
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_desc_1)).setText(Lang.get("mi_cuenta", "guardar_segura"));
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_desc_2)).setText(Lang.get("mi_cuenta", "conecta_facebook"));
				
				//Más adelante
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_later)).setText(Lang.get("mi_cuenta", "mas_adelante"));
				v.findViewById(R.id.inc_fb_guardar_iv_later).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vv) {
						loadSistemaMensajes(5);
						miInterfaz.removeLayerById(R.layout.inc_fb_guardar);
					}
				});
				
				//Conectar
				((TextView) v.findViewById(R.id.inc_fb_guardar_tv_connect)).setText(Lang.get("mi_cuenta", "fb_connect"));
				// Connect closes the layer and opens MiCuenta with isLanzarFacebookConnect set to
				// true; this path does not call stage 5.
				v.findViewById(R.id.inc_fb_guardar_iv_connect).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						miInterfaz.checkBackRunnable(false, null);
						miInterfaz.removeLayerById(R.layout.inc_fb_guardar);
						MiCuenta miCuenta = new MiCuenta();
						Bundle b = new Bundle();
						b.putBoolean("isLanzarFacebookConnect", true);
						miCuenta.setArguments(b);
						miInterfaz.cambiarDeFragment(miCuenta);
					}
				});
				
				// Back while the layer is up continues with stage 5.
				miInterfaz.checkBackRunnable(false, new Runnable() {
					@Override
					public void run() {
						loadSistemaMensajes(5);
					}
				});
				miInterfaz.setLayer(v);
			}
		}
		else
			loadSistemaMensajes(5);
	}
	
	/**
	 * Handles a notification bundle passed in by the host: "accion" SUBASTA, ENTRENAMIENTO,
	 * MEJORAR or SOCIOS selects the matching layer loader on miInterfaz. A null bundle or another
	 * action does nothing.
	 */
	private void loadNotificacionSubasta(){
		Bundle b = miInterfaz.getHomeNotificacion();
		if(b != null){
			String tipo = b.getString("accion");
			if(tipo.equals("SUBASTA"))
				miInterfaz.loadSubastaLayer(b);
			else if(tipo.equals("ENTRENAMIENTO"))
				miInterfaz.loadEntrenandoLayer(b);
			else if(tipo.equals("MEJORAR"))
				miInterfaz.loadMejorarLayer(b);
			else if(tipo.equals("SOCIOS"))
				miInterfaz.loadSociosLayer(b);
		}
	}
	
	/**
	 * Flurry page view plus a timed event named after this class; onStop ends that same event.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: " + Home.this.getClass().getName(), true);
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: " + Home.this.getClass().getName());
		super.onStop();
	}
	
	/**
	 * Confirmation layer to finish the current improvement at once; yes calls mejorar_jugador.php
	 * op=termina, and on success rTermina cancels the bar timer, hides the bar and reloads the
	 * home data immediately.
	 */
	private void terminaYaMejorar(final Jugador j){
		final Runnable rTermina = new Runnable() {
			@Override
			public void run() {
				if(!isErrorManager()){
					if(tMejorar != null){
						tMejorar.cancel();
						tMejorar = null;
					}
					getView().findViewById(R.id.home_ll_barra_mejora).setVisibility(View.GONE);
					loadDelayedData(0);
				}
			}
		};
		
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_entrenamiento_terminaya, null, false);
		if(v != null){
			v.setId(R.layout.inc_alerta_entrenamiento_terminaya);
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_titulo)).setVisibility(View.GONE);
			// Cost is one unit per started 600 seconds of remaining time: 1,250 s → 1250 / 600 =
			// 2.08 → 3; exactly 600 s → 1.
			int coste = (int) Math.ceil(j.getCountdownMejora() / 600.0F);
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_msg)).setText(Functions.replaceText(Lang.get("mejorar", "completar_mejora"), j.getNombre(), coste + ""));
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_yes)).setText(Lang.get("comun", "si"));
			((TextView) v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_tv_no)).setText(Lang.get("comun", "no"));
			//Cerrar
			v.findViewById(R.id.iv_close).setVisibility(View.GONE);
			//No
			v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);
				}
			});
			//Sí
			v.findViewById(R.id.inc_alerta_entrenamiento_terminaya_iv_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConnectToServerAsyncTask terminaAT = new ConnectToServerAsyncTask();
					// The request is sent and the layer removed right away, before the reply
					// arrives.
					terminaAT.execute(new Connect_Holder("mejorar_jugador.php", "op=termina&escritorio=1&jugador="+j.getId(), 2, null, rTermina));
					miInterfaz.removeLayerById(R.layout.inc_alerta_entrenamiento_terminaya);
				}
			});
			//Cara y camiseta
			ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
					Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion()==Jugador.PORTERO?"pt_":"")+Config.id_equipo+".png"), 
					j, 
					(ImageView) v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_cara),
					(ImageView) v.findViewById(R.id.inc_alerta_entrenamiento_terminarya_iv_camiseta),
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
			//Cargar
			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Stage 1, also called from loadData. Shows the points update layer when datos.ptos has
	 * content and the layer has not yet been closed in this fragment, returning true only when the
	 * layer was placed. Otherwise it goes to stage 2 and returns false.
	 */
	private boolean loadAnimPuntos(){
		boolean resultado = false;
		if(Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("ptos").toJSONObject().length() != 0 && !isAnimPuntosMostrado){
			final View vRoot = Layer.inflar(getActivity(), R.layout.anim_puntos_01, null, false);
			if(vRoot == null)
				loadSistemaMensajes(2);
			else{
				miInterfaz.setBackEnabled(false);
				
				((TextView) vRoot.findViewById(R.id.anim_puntos_01_tv_head)).setText(Lang.get("puntos", "tit_actualizacion_ptos"));
				((TextView) vRoot.findViewById(R.id.anim_puntos_01_tv_skip)).setText(Lang.get("comun", "saltar"));
				((TextView) vRoot.findViewById(R.id.anim_puntos_01_tv_continuar)).setText(Lang.get("comun", "continuar"));
				((TextView) vRoot.findViewById(R.id.anim_puntos_02_tv_head)).setText(Lang.get("puntos", "tit_actualizacion_players"));
				
				vRoot.setId(R.layout.anim_puntos_01);
				
				// Posted so the background image has its size: the scroll runs from
				// last_scrollx_completed to the image's original width over 40 s and restarts
				// itself through the listener.
				vRoot.post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout rl = (RelativeLayout) vRoot.findViewById(R.id.anim_puntos_01_rl_bg);
						ResizableHeightImageView riv = (ResizableHeightImageView) rl.getChildAt(0);
						float completed = riv.getOriginalWidth();
						int duration = 40000;
						
						va_playerpoints = ValueAnimator.ofObject(new ScrollXEvaluator(rl), last_scrollx_completed, (int) completed);
						va_playerpoints.setInterpolator(new LinearInterpolator());
						va_playerpoints.setDuration(duration);
						va_playerpoints.addListener(getAnimPuntosListener(rl, completed, duration));
						va_playerpoints.start();
					
						// The league-results slides start together with the background.
						loadAnimPuntosPartidosLigas(vRoot);
					}
				});
				
				miInterfaz.setLayer(vRoot);
				resultado = true;
			}
		}
		else
			loadSistemaMensajes(2);
		
		return resultado;
	}
	/**
	 * Wires skip and continue for the points layer and starts the league-results slides. Page one
	 * lists each league with its match lines; continue then shows the players who went up, then
	 * those who went down, then closes.
	 */
	private void loadAnimPuntosPartidosLigas(final View vRoot){
		//Cargar las ligas
		final JSONObject ptos = Data.getInstance(receivedData).getJSONObject("datos").getJSONObject("ptos").toJSONObject();
		final JSONArray partidos_ligas = Data.getInstance(ptos).getJSONArray("partidos_ligas").toJSONArray();
		
		vRoot.findViewById(R.id.anim_puntos_01_iv_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip flags all later animations to run at zero duration, clears the first
				// running view animation found breadth-first from the layer root, cancels every
				// pending AnimatorSet, and swaps skip for continue.
				saltar_anim_puntos = true;
				List<View> children = new ArrayList<View>();
				
					//Animations
					boolean encontrada_anim = false;
					children.add(vRoot);
					while(children.size() > 0 && !encontrada_anim){
						View actual = children.remove(0);
						if(actual.getAnimation() != null && actual.getAnimation().hasStarted() && !actual.getAnimation().hasEnded()){
							encontrada_anim = true;
							actual.clearAnimation();
						}
						else if(actual instanceof ViewGroup){
							for(int i=0; i<((ViewGroup) actual).getChildCount(); i++)
								children.add(((ViewGroup) actual).getChildAt(i));
						}
					}
				
					//AprovechoANIMACIONES
				for(AnimatorSet as: new ArrayList<AnimatorSet>(lAnims)){
					// Cancelling fires end listeners that can add new sets to lAnims, so the loop
					// runs over a copy and the list is cleared afterwards.
					as.cancel();
				}
				lAnims.clear();
				children.clear();
				
				vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
				vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
			}			
		});
		
		//Continuar
		vRoot.findViewById(R.id.anim_puntos_01_iv_continuar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue clears the skip flag so the next page animates normally, and removes
				// the first page after releasing its drawables.
				saltar_anim_puntos = false;
				
				View vTmp = vRoot.findViewById(R.id.anim_puntos_01_rl_p01);
				if(vTmp != null){
					vTmp.setVisibility(View.GONE);
					LiberarMemoria.unbindDrawablesIt(vTmp);
					((ViewGroup) vRoot).removeView(vTmp);
				}
				
				vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.VISIBLE);
				vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.GONE);
				vRoot.findViewById(R.id.anim_puntos_01_rl_p02).setVisibility(View.VISIBLE);
				
				boolean down = false;
				// The button's tag drives the pages: null or "up" shows risers when any exist and
				// sets "down"; "down" shows fallers when any exist and sets "end"; otherwise the
				// layer closes. Empty lists are passed within the same tap: with no risers but
				// some fallers, the first tap shows fallers and sets "end".
				if(v.getTag() == null || (v.getTag() != null && v.getTag().toString().equals("up"))){
					if(Data.getInstance(ptos).getJSONObject("up").toJSONObject().length() > 0){
						down = false;
						((TextView) vRoot.findViewById(R.id.anim_puntos_02_tv_points_title)).setText(Lang.get("puntos", "ptos_arriba"));
						((RelativeLayout) vRoot.findViewById(R.id.anim_puntos_02_rl_head_pointsup)).setBackgroundResource(R.drawable.head_pointsup);
						v.setTag("down");
						loadAnimPuntos02(vRoot, ptos, down);
						return;
					}
					else
						v.setTag("down");
				}
				if(v.getTag() != null && v.getTag().toString().equals("down")){
					if(Data.getInstance(ptos).getJSONObject("down").toJSONObject().length() > 0){
						down = true;
						((TextView) vRoot.findViewById(R.id.anim_puntos_02_tv_points_title)).setText(Lang.get("puntos", "ptos_abajo"));
						((RelativeLayout) vRoot.findViewById(R.id.anim_puntos_02_rl_head_pointsup)).setBackgroundResource(R.drawable.head_pointsdown);
						v.setTag("end");
						loadAnimPuntos02(vRoot, ptos, down);
						return;
					}
					else
						v.setTag("end");
				}
				
				// Closing: stop the background scroll for good, remove the layer, turn back on,
				// mark it shown and continue at stage 2.
				stopPlayerPoints();
				miInterfaz.removeLayerById(R.layout.anim_puntos_01);
				miInterfaz.setBackEnabled(true);
				isAnimPuntosMostrado = true;
				loadSistemaMensajes(2);
			}
		});
		
		//Inciar la lógica para cargar los partidos
		setAnimationPartidoLiga(vRoot, partidos_ligas);
	}
	/**
	 * Adds the header for league ix_anim_partido and slides it in from the left; its match lines
	 * follow when the slide ends. When the entry at the cursor has no keys, the sequence ends by
	 * swapping skip for continue.
	 */
	private void setAnimationPartidoLiga(final View vRoot, final JSONArray partidos_ligas){
		//Forzar scroll abajo
		((ScrollView) vRoot.findViewById(R.id.anim_puntos_01_sv)).fullScroll(ScrollView.FOCUS_DOWN);
		final LinearLayout ll = (LinearLayout) vRoot.findViewById(R.id.anim_puntos_01_ll_container);
		ll.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the container has been laid out after the scroll to the bottom.
				final View vLiga = Layer.inflar(getActivity(), R.layout.item_anim_puntos_01_liga, null, true);
				if(vLiga != null){
					final LinearLayout ll_info = (LinearLayout) vLiga.findViewById(R.id.item_anim_puntos_01_liga_ll_container_info_partidos);
					JSONObject partido = Data.getInstance(partidos_ligas).getJSONObject(ix_anim_partido).toJSONObject();
					if(partido.length() == 0){
						vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
						vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
					}
					else{
						String imageName = "leagues_flags_"+Data.getInstance(partido).getString("abreviatura").toString()+".png";
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+imageName), (ImageView) vLiga.findViewById(R.id.item_anim_puntos_01_liga_iv_flag), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
						((TextView) vLiga.findViewById(R.id.item_anim_puntos_01_liga_tv_nombre_liga)).setText(Data.getInstance(partido).getString("nombre").toString());
						ll.addView(vLiga);
						vLiga.post(new Runnable() {
							@Override
							public void run() {
								int[] loc = new int[2];
								vLiga.getLocationOnScreen(loc);
								TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, -vLiga.getWidth(), Animation.ABSOLUTE, loc[0], Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
								ta.setInterpolator(new AccelerateInterpolator());
								// 500 ms normally, 0 once skip was pressed.
								ta.setDuration(!saltar_anim_puntos?500:0);
								ta.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
										//Forzar scroll abajo
										((ScrollView) vRoot.findViewById(R.id.anim_puntos_01_sv)).fullScroll(ScrollView.FOCUS_DOWN);
									}
									@Override
									public void onAnimationRepeat(Animation animation) {}
									@Override
									public void onAnimationEnd(Animation animation) {
										// The lines are added to this league's info container.
										setAnimationPartidoInfo(ll_info, partidos_ligas, vRoot);
									}
								});
								vLiga.startAnimation(ta);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Adds match line ix_anim_partido_info of the current league, sliding in from the right over
	 * 500 ms (0 after skip), then calls itself for the next line. An empty string at the cursor
	 * moves to the next league with the line cursor reset to 0.
	 */
	private void setAnimationPartidoInfo(final View vLiga, final JSONArray partidos_ligas, final View vRoot){
		JSONObject partido = Data.getInstance(partidos_ligas).getJSONObject(ix_anim_partido).toJSONObject();
		final JSONArray info = Data.getInstance(partido).getJSONArray("partidos").toJSONArray();
		if(Data.getInstance(info).getString(ix_anim_partido_info).toString().length() == 0){
			ix_anim_partido++;
			ix_anim_partido_info = 0;
			setAnimationPartidoLiga(vRoot, partidos_ligas);
		}
		else{
			final LinearLayout ll_partidos = (LinearLayout) vLiga.findViewById(R.id.item_anim_puntos_01_liga_ll_container_info_partidos);
			final View vInfo = Layer.inflar(getActivity(), R.layout.item_anim_puntos_01_liga_info_partido, null, false);
			if(vInfo != null){
				final TextView tvInfo = (TextView) vInfo;
				tvInfo.setText(Data.getInstance(info).getString(ix_anim_partido_info).toString());
				// Hidden until its slide starts so it does not flash at its final place first.
				tvInfo.setVisibility(View.INVISIBLE);
				tvInfo.post(new Runnable() {
					@Override
					public void run() {
						int[] loc = new int[2];
						vInfo.getLocationOnScreen(loc);
						TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, vLiga.getWidth(), Animation.ABSOLUTE, loc[0], Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						ta.setInterpolator(new AccelerateInterpolator());
						ta.setDuration(!saltar_anim_puntos?500:0);
						ta.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								//Forzar scroll abajo
								((ScrollView) vRoot.findViewById(R.id.anim_puntos_01_sv)).fullScroll(ScrollView.FOCUS_DOWN);
								tvInfo.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								ix_anim_partido_info++;
								tvInfo.setVisibility(View.VISIBLE);
								//Probar siguiente
								setAnimationPartidoInfo(vLiga, partidos_ligas, vRoot);
							}
						});
						tvInfo.startAnimation(ta);
					}
				});
				// Attached after the post is queued; the posted runnable runs once the line has
				// been laid out and has a screen position.
				ll_partidos.addView(vInfo);
			}
		}
	}

	/**
	 * Integer evaluator with a side effect: every frame writes the interpolated attack value into
	 * the big card's text. From 100 to 120 at fraction 0.5 it returns and shows 110.
	 */
	private class AtColorEvaluator extends IntEvaluator{
		private View v;
		public AtColorEvaluator(View v){
			this.v = v;
		}
		@Override
		public Integer evaluate(float fraction, Integer startValue,Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			TextView tvAtaque = (TextView)v.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque);
			tvAtaque.setText(Functions.formatearNumero(num));
			return num;
		}
	}
	
	/**
	 * Same as AtColorEvaluator for the defence text.
	 */
	private class DfColorEvaluator extends IntEvaluator{
		private View v;
		public DfColorEvaluator(View v){
			this.v = v;
		}
		@Override
		public Integer evaluate(float fraction, Integer startValue,Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			TextView tvDefensa = (TextView)v.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa);
			tvDefensa.setText(Functions.formatearNumero(num));
			return num;
		}
	}
	
	/**
	 * Listener that makes the points background scroll loop: on end it starts a new animator over
	 * the same range with a new evaluator and a new copy of this listener. stopPlayerPoints
	 * removes listeners before cancelling, which is what ends the loop.
	 */
	private Animator.AnimatorListener getAnimPuntosListener(final View v, final float completed, final int duration) {
		Animator.AnimatorListener al = new Animator.AnimatorListener() {
	        @Override
	        public void onAnimationStart(Animator animation) {
	        }

	        @Override
	        public void onAnimationRepeat(Animator animation) {
	        }

	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	// Every new run starts at 0; ScrollXEvaluator reads the images' current scroll
	        	// positions so the picture continues without a jump.
	        	last_scrollx_completed = 0;
	        	if(va_playerpoints != null){
	        		va_playerpoints.cancel();
	        	}
	        	if(v!=null){
	        		va_playerpoints = ValueAnimator.ofObject(new ScrollXEvaluator(v), last_scrollx_completed, (int)completed);
		    		va_playerpoints.setInterpolator(new LinearInterpolator());
		    		va_playerpoints.setDuration(duration);
		    		va_playerpoints.addListener(getAnimPuntosListener(v, completed, duration));
		    		va_playerpoints.start();
	        	}
	        }

	        @Override
	        public void onAnimationCancel(Animator animation) {
	        }
	    };
	    return al;
	}
	
	/**
	 * Fills the riser or faller page: players from ptos.up or ptos.down, ordered by
	 * Functions.ComparadorPeso, three small cards per row. Each used card is tagged true, filled
	 * and hidden, and the big card gets the first player; then setAnimPuntos02 plays the cards
	 * from index 0.
	 */
	private void loadAnimPuntos02(View vRoot, JSONObject ptos, boolean down){
		LinearLayout ll = (LinearLayout)vRoot.findViewById(R.id.anim_puntos_02_ll);
		ll.removeAllViews();
		JSONObject jugadores = Data.getInstance(ptos).getJSONObject(down ? "down" : "up").toJSONObject();
		Iterator<?> it = jugadores.keys();
		List<Jugador> lista = new ArrayList<Jugador>();
		while(it.hasNext()){
			String key = it.next().toString();
			JSONObject j = Data.getInstance(jugadores).getJSONObject(key).toJSONObject();
			Jugador jug = new Jugador(j);
			lista.add(jug);
		}
		Collections.sort(lista, new Functions.ComparadorPeso());
		for(int i=0; i<lista.size(); i++){
			LinearLayout v;
			
			// Row s = i / 3 and column r = i % 3: player 4 goes to row 1, column 1. Row 0 uses its
			// own layout.
			int s = i/3;
			int r = i%3;

			if(ll.getChildAt(s) == null){
				v = (LinearLayout)Layer.inflar(getActivity(), (s == 0) ? R.layout.item_anim_puntos_02_fila_primera : R.layout.item_anim_puntos_02_fila, null, false);
				ll.addView(v);
			}
			else
				v = (LinearLayout)ll.getChildAt(s);
			
			if(v == null)
				continue;
			
			View carta = ((LinearLayout)v.getChildAt(r)).getChildAt(0);
			
			if(carta == null)
				continue;
			
			// Tag true marks a slot holding a player; setAnimPuntos02 stops at the first slot
			// without it.
			carta.setTag(true);
			cargarDatosCarta(carta, lista.get(i), false, down);
			carta.setVisibility(View.GONE);
		}
		// The big card starts with the first player, the same one as index 0.
		View cartaGrande = ((LinearLayout)vRoot.findViewById(R.id.anim_puntos_02_ll_carta_grande)).getChildAt(0);
		cargarDatosCarta(cartaGrande, lista.get(0), true, down);
		
		setAnimPuntos02(vRoot, ll, 0, lista.get(0), down);
	}
	
	/**
	 * Fills one card. The big card shows the previous attack and defence in gray, a small card the
	 * new values in green for risers or red for fallers. Small cards open the player sheet on tap.
	 * For the big card, once locGOriginal exists, zero-duration animators reset alpha to 1, its
	 * translation and the number scale.
	 */
	private void cargarDatosCarta(View carta, final Jugador j, boolean grande, boolean down){
		if(carta != null && j != null){
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_nombre)).setText(j.getNombre());
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_equipo)).setText(j.getEquipoReal());
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque)).setText(Functions.formatearNumero(grande ? j.getAtaqueAnterior() : j.getAtaque()));
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa)).setText(Functions.formatearNumero(grande ? j.getDefensaAnterior() : j.getDefensa()));
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque)).setTextColor(grande ? Color.parseColor("#cccccc") : (down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66")));
			((TextView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa)).setTextColor(grande ? Color.parseColor("#cccccc") : (down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66")));
			ImageDownloader.setCaraCamiseta(Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"), Config.cdn.getUrl(("mobile.oficial_"+(j.getPosicion() == Jugador.PORTERO ? "pt_" : "")+Config.id_equipo+".png")), j, ((ImageView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_iv_cara)), ((ImageView)carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_iv_camiseta)), AnimationUtils.loadAnimation(carta.getContext(), R.anim.fade_in));
			
			if(!grande){
				carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_rl_raiz).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadFichaJugador(j);
					}
				});
			}
			else if(locGOriginal != null){	//Es la carta grande.
				// locGOriginal's first two entries are copied from a freshly created array before
				// it is filled, so they hold 0 and these translations put the big card back at its
				// unmoved place.
				ObjectAnimator alphaG = ObjectAnimator.ofFloat(carta, "alpha", 0f, 1f);
				alphaG.setDuration(0);
					
				ObjectAnimator translateX = ObjectAnimator.ofFloat(carta, "translationX", 0f, locGOriginal[0]);
				translateX.setDuration(0);
					
				ObjectAnimator translateY = ObjectAnimator.ofFloat(carta, "translationY", 0f, locGOriginal[1]);
				translateY.setDuration(0);
				
				ObjectAnimator scaleXAt = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleX", 1f, 1f);
				scaleXAt.setDuration(0);
						
				ObjectAnimator scaleYAt = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleY", 1f, 1f);
				scaleYAt.setDuration(0);
						
				ObjectAnimator scaleXDf = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleX", 1f, 1f);
				scaleXDf.setDuration(0);
								
				ObjectAnimator scaleYDf = ObjectAnimator.ofFloat(carta.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleY", 1f, 1f);
				scaleYDf.setDuration(0);
				
				AnimatorSet as = new AnimatorSet();
				as.playTogether(alphaG, translateX, translateY, scaleXAt, scaleYAt, scaleXDf, scaleYDf);
				as.start();
			}
		}
	}
	
    /**
     * Plays card ix of the current page and chains to ix + 1 from its end listener. The first
     * card, called with a player, gets the big-card sequence; later cards slide in from the right
     * screen edge over 250 ms. The sequence stops and shows continue when the rows or the tagged
     * slots run out.
     */
    private void setAnimPuntos02(final View vRoot, final LinearLayout ll, final int ix, final Jugador j, final boolean down){
    	int s = ix/3;
    	int r = ix%3;
    	
    	final ScrollView sv = (ScrollView)ll.getParent();
    	if(sv != null){
    		sv.fullScroll(View.FOCUS_DOWN);
    		//Entonces todos los jugadores han sido mostrados
    		if(ll.getChildCount() <= s){
    			vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
    	  		vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
    		} else {
	    		LinearLayout v = (LinearLayout)ll.getChildAt(s);
	    		final View carta = ((LinearLayout)v.getChildAt(r)).getChildAt(0);
	    		
	    		// True when the slot has no tag or a false tag, meaning no player was loaded
	    		// there. Four players: index 4 is row 1 column 1, untagged, so continue appears.
	    		if((carta.getTag() != null && (carta.getTag() != null && !(Boolean)carta.getTag())) || carta.getTag() == null){
	    			vRoot.findViewById(R.id.anim_puntos_01_rl_continuar).setVisibility(View.VISIBLE);
	    	  		vRoot.findViewById(R.id.anim_puntos_01_rl_skip).setVisibility(View.INVISIBLE);
	    			return;
	    		} else if(s == 0 && r == 0 && j != null){
	    			final RelativeLayout rl = (RelativeLayout)sv.getParent();
	    			final View cartaGrande = ((LinearLayout)rl.findViewById(R.id.anim_puntos_02_ll_carta_grande)).getChildAt(0);
	    			
	    			
	    			final AnimatorSet as = new AnimatorSet();
	    			lAnims.add(as);
	    			// The big card scales in over 750 ms; its end starts the number animation.
	    			final int durationBig = this.saltar_anim_puntos ? 0: 750;
	    			
	    			ObjectAnimator scaleX = ObjectAnimator.ofFloat(cartaGrande, "scaleX", 0f, 1f);
	    			scaleX.setDuration(durationBig);
	    				
	    			ObjectAnimator scaleY = ObjectAnimator.ofFloat(cartaGrande, "scaleY", 0f, 1f);
	    			scaleY.setDuration(durationBig);
	    			
	    			as.playTogether(scaleX, scaleY);
	    			as.setInterpolator(new DecelerateInterpolator());
	    			as.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							((LinearLayout)rl.findViewById(R.id.anim_puntos_02_ll_carta_grande)).setVisibility(View.VISIBLE);
						}
	    						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
	    					
						@Override
						public void onAnimationEnd(Animator animation) {
							// Attack and defence grow to 1.4×, count from the previous to the new
							// values through the evaluators and shift colour from gray to green or
							// red, all over 2 s.
							final int duration = saltar_anim_puntos ? 0: 2000;	
							
							ObjectAnimator scaleXAt = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleX", 1f, 1.4f);
							scaleXAt.setDuration(duration);
	    								
							ObjectAnimator scaleYAt = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque), "scaleY", 1f, 1.4f);
							scaleYAt.setDuration(duration);
	    								
							ObjectAnimator scaleXDf = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleX", 1f, 1.4f);
							scaleXDf.setDuration(duration);
	    										
							ObjectAnimator scaleYDf = ObjectAnimator.ofFloat(cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa), "scaleY", 1f, 1.4f);
							scaleYDf.setDuration(duration);

							ValueAnimator at = ValueAnimator.ofObject(new AtColorEvaluator(cartaGrande), j.getAtaqueAnterior(), j.getAtaque());
							at.setDuration(duration);
	    								
							ValueAnimator df = ValueAnimator.ofObject(new DfColorEvaluator(cartaGrande), j.getDefensaAnterior(), j.getDefensa());
							df.setDuration(duration);
		    					
							TextView tvAt = (TextView)cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_ataque);
							TextView tvDf = (TextView)cartaGrande.findViewById(R.id.anim_puntos_02_jugador_carta_grande_tv_defensa);
							
							ValueAnimator cat = ObjectAnimator.ofInt(tvAt, "textColor", Color.parseColor("#cccccc"), down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66"));
							cat.setDuration(duration);
							cat.setEvaluator(new ArgbEvaluator());
								
							ValueAnimator cdf = ObjectAnimator.ofInt(tvDf, "textColor", Color.parseColor("#cccccc"), down ? Color.parseColor("#cc6666") : Color.parseColor("#66cc66"));
							cdf.setDuration(duration);
							cdf.setEvaluator(new ArgbEvaluator());
	    						
							AnimatorSet as = new AnimatorSet();
							lAnims.add(as);
							as.playTogether(scaleXAt, scaleYAt, scaleXDf, scaleYDf, at, df, cat, cdf);
							as.setInterpolator(new DecelerateInterpolator());
							as.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}
																			
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
									
								@Override
								public void onAnimationEnd(Animator animation) {
									// After a 1 s pause the small card's position is read and the
									// big card flies onto it.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											carta.setVisibility(View.INVISIBLE);
											int loc[] = new int[2];
					    					carta.getLocationOnScreen(loc);
					    						
					    					int locG[] = new int[2];
					    					// Saved only on the first fly-out; see
					    					// cargarDatosCarta.
					    					if(locGOriginal == null){
					    						locGOriginal = new int[4];
					    						locGOriginal[0] = locG[0];
					    						locGOriginal[1] = locG[1];
					    						locGOriginal[2] = loc[0];
					    						locGOriginal[3] = loc[1];
					    					}
					    						
					    					cartaGrande.getLocationOnScreen(locG);
					    					Functions.myLog("zzz", "Pos. Grande -> (" + locG[0] + ", " + locG[1] + ")");
					    					Functions.myLog("zzz", "Pos. PequeÃ±a -> (" + loc[0] + ", " + loc[1] + ")");
					    						
					    					// Target offsets: toX = big card's x + half its width
					    					// - half the small card's width; toY = big card's y +
					    					// half its height - (small card's height + half its
					    					// y). Example: big x 100, width 400, small width 200:
					    					// 300 - 100 = 200, so the big card moves by -200.
					    					int pmGx = locG[0] + (cartaGrande.getLayoutParams().width / 2);
					    					int pmx = carta.getLayoutParams().width / 2;
					    					int toX = pmGx - pmx;
					    						
					    					int pmGy = locG[1] + (cartaGrande.getLayoutParams().height / 2);
					    					int pmy = carta.getLayoutParams().height + (loc[1] / 2);
					    					int toY = pmGy - pmy;
					    						
					    					final AnimatorSet as = new AnimatorSet();
					    					lAnims.add(as);
					    					// Over 400 ms (0 after skip) the big card moves by the
					    					// negated offsets, shrinks to 0.48 and fades out while
					    					// the small card fades in; then the big-card holder is
					    					// hidden and the next index plays.
					    					int i = (saltar_anim_puntos) ? 0 : 400;
					    						
					    					ObjectAnimator translateX = ObjectAnimator.ofFloat(cartaGrande, "translationX", 0f, -toX);
					    					translateX.setDuration(i);
					    						
					    					ObjectAnimator translateY = ObjectAnimator.ofFloat(cartaGrande, "translationY", 0f, -toY);
					    					translateY.setDuration(i);
					    						
					    					ObjectAnimator scaleX = ObjectAnimator.ofFloat(cartaGrande, "scaleX", 1f, 0.48f);
					    					scaleX.setDuration(i);
					    						
					    					ObjectAnimator scaleY = ObjectAnimator.ofFloat(cartaGrande, "scaleY", 1f, 0.48f);
					    					scaleY.setDuration(i);
					    						
					    					ObjectAnimator alphaG = ObjectAnimator.ofFloat(cartaGrande, "alpha", 1f, 0f);
					    					alphaG.setDuration(i);
					    						
					    					ObjectAnimator alpha = ObjectAnimator.ofFloat(carta, "alpha", 0f, 1f);
								    		alpha.setDuration(i);
								    		
			    							as.playTogether(translateX, translateY, scaleX, scaleY, alpha, alphaG);
			    							as.setInterpolator(new DecelerateInterpolator());
			    							as.addListener(new Animator.AnimatorListener() {
			    								@Override
			    								public void onAnimationStart(Animator animation) {
			    									carta.setVisibility(View.VISIBLE);
			    								}
			    																				
			    								@Override
			    								public void onAnimationRepeat(Animator animation) {
			    								}
			    										
			    								@Override
			    								public void onAnimationEnd(Animator animation) {
			    									((LinearLayout)rl.findViewById(R.id.anim_puntos_02_ll_carta_grande)).setVisibility(View.GONE);
			    										
			    									setAnimPuntos02(vRoot, ll, ix+1, null, down);
			    								}
			    										
			    								@Override
			    								public void onAnimationCancel(Animator animation) 
			    								{
			    								}
			    							});
			    							as.start();
										}
									}, saltar_anim_puntos ? 0 : 1000);
								}
									
								@Override
								public void onAnimationCancel(Animator animation){
								}
							});
							as.start();
						}
									
						@Override
						public void onAnimationCancel(Animator animation){
						}
					});
	    			as.start();
	    		} else {
	    			// Starts one screen width to the right and slides into place.
	    			ObjectAnimator translateX = ObjectAnimator.ofFloat(carta, "translationX", Compatibility.getScreenSize(getActivity())[0], 0f);
		    		translateX.setDuration(saltar_anim_puntos ? 0:250);
		    		translateX.setInterpolator(new DecelerateInterpolator());
		    		translateX.addListener(new Animator.AnimatorListener() {
		    			@Override
		    			public void onAnimationStart(Animator animation) {
		    				carta.setVisibility(View.VISIBLE);
		    			}
		    	    													
		    			@Override
		    			public void onAnimationRepeat(Animator animation) {
		    			}
		    													
		    			@Override
		    			public void onAnimationEnd(Animator animation) {
		    				// Keeps the newest card in view before moving on to the next index.
		    				sv.fullScroll(View.FOCUS_DOWN);
		    				
		    				setAnimPuntos02(vRoot, ll, ix+1, null, down);
		    			}
		    													
		    			@Override
		    			public void onAnimationCancel(Animator animation){
		    			}
		    	    });
		    		translateX.start();
	    		}
    		}
    	}
    }

    /**
     * Carga un layer con la ficha del jugador.
     *
     */
    private void loadFichaJugador(final Jugador j){
        // The sheet is built on every tap of a small card; its two popups toggle on repeated taps.
        final View v = Layer.inflar(getActivity(), R.layout.inc_ficha_jugador, null, false);

        if(v != null) {
            v.setId(R.layout.inc_ficha_jugador);
            v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    miInterfaz.removeLayerById(R.layout.inc_ficha_jugador);
                }
            });

            ((TextView)v.findViewById(R.id.inc_ficha_jugador_puntos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy_partido"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_ptos_fantasy)).setText(Lang.get("puntos", "ptos_fantasy"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel)).setText(Lang.get("puntos", "ptos_nivel").replace("$$$", "" + j.getNivel()));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_entrenamiento)).setText(Lang.get("puntos", "ptos_ef"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_ptos_equipamientos)).setText(Lang.get("puntos", "ptos_vg"));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_capa1_total)).setText(Lang.get("comun", "total"));

            Functions.cargarCartaJugador(Config.cdn, Config.id_equipo, v.findViewById(R.id.carta_ll_carta), j, false);

            v.findViewById(R.id.inc_ficha_jugador_iv_puntos).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Toggles the points breakdown; when opened it is refilled from the player's
                    // match, level, training and equipment points plus the totals.
                    boolean isPopUpPuntosVisible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).getVisibility() == View.VISIBLE;

                    //Si hemos hecho click y esta visible... lo quitamos
                    if(isPopUpPuntosVisible)
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.GONE);
                    else{
                        //Cargamos sus datos
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_ataque)).setText(""+j.getPuntosAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_partido_defensa)).setText(""+j.getPuntosDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_ataque)).setText(""+j.getNivelAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_nivel_defensa)).setText(""+j.getNivelDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_ataque)).setText(""+j.getEfAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_entrenamiento_defensa)).setText(""+j.getEfDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_ataque)).setText(""+j.getEquipamientosAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_equipamientos_defensa)).setText(""+j.getEquipamientosDefensa());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_ataque)).setText(""+j.getAtaque());
                        ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_total_defensa)).setText(""+j.getDefensa());

                        //Y lo mostramos
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_puntos).setVisibility(View.VISIBLE);
                    }
                }
            });
            v.findViewById(R.id.inc_ficha_jugador_popup_more_info).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    boolean isPopUpInfoVisible = v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).getVisibility() == View.VISIBLE;

                    //Si hemos hecho click y esta visible... lo quitamos
                    if(isPopUpInfoVisible)
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.GONE);
                    else{
                        //Cargamos los datos - Recorremos la Data y añadimos tanto inflates como data individual
                        LinearLayout ll = (LinearLayout)v.findViewById(R.id.inc_ficha_jugador_ll_more_info_container);
                        ll.removeAllViews();

                        // One line per entry in the player's match info: its points, and a Lang
                        // text chosen by "tipo" where "$$$" is replaced by "parametro" when that
                        // reads as an int other than -1. With no entries a single line says the
                        // player did not play, naming the real team.
                        if(j.getInfoPartido() != null && j.getInfoPartido().length() > 0){
                            for(int i=0; i<j.getInfoPartido().length(); i++){
                                View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);
                                JSONObject jo = Data.getInstance(j.getInfoPartido()).getJSONObject(i).toJSONObject();

                                item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.GONE);

                                ((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos)).setText(Data.getInstance(jo).getString("puntos").toString());
                                String txt = Lang.get("puntos", Data.getInstance(jo).getString("tipo").toString());
                                if(Data.getInstance(jo).getInt("parametro", -1).toInt() != -1)
                                    txt = txt.replace("$$$", Data.getInstance(jo).getString("parametro").toString());

                                ((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto)).setText(txt);
                                ll.addView(item);
                            }
                        }else{
                            View item = Layer.inflar(getActivity(), R.layout.item_ficha_jugador_more_info, null, false);

                            item.findViewById(R.id.item_ficha_jugador_more_info_tv_puntos).setVisibility(View.GONE);
                            item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto).setVisibility(View.GONE);
                            item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos).setVisibility(View.VISIBLE);
                            ((TextView)item.findViewById(R.id.item_ficha_jugador_more_info_tv_texto_no_puntos)).setText(Lang.get("puntos", "no_juega").replace("$$$", j.getEquipoReal()));
                            ll.addView(item);
                        }

                        //Y lo mostramos
                        v.findViewById(R.id.inc_ficha_jugador_rl_popup_more_info).setVisibility(View.VISIBLE);
                    }
                }
            });

            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_puntos_fantasy_totales)).setText(""+(j.getPuntosAtaque() + j.getPuntosDefensa()));
            ((TextView)v.findViewById(R.id.inc_ficha_jugador_tv_last_match)).setText(j.getResultadoUltimoPartido());

            miInterfaz.setLayer(v);
        }
    }

    /**
     * Rebuilds the league panel from Ligas: with no leagues it only hides the premium button;
     * otherwise it hides all panel children except ViewStubs, builds the normal or the other view
     * and wires the premium toggle. It is called again by the league countdown and by the premium
     * flip.
     */
    @Override
    protected void actualizarHomeLigas(){
        if(getView() != null){
            // Any league countdown from an earlier build is stopped first.
            if(tLigas != null) tLigas.cancel();
            if(Ligas.getInstance().isLigas()){
                ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setVisibility(View.VISIBLE);
                if(Ligas.getInstance().isPremiumSelected()) ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setImageResource(R.drawable.button_league);
                else ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setImageResource(R.drawable.button_league_special);

                final RelativeLayout rl = (RelativeLayout)getView().findViewById(R.id.home_ll_liga);
                // ViewStubs are left alone; inflated views are hidden and the chosen one is made
                // visible again by its loader.
                for (int i=0; i<rl.getChildCount(); i++) {
                    View v = rl.getChildAt(i);
                    if(!(v instanceof ViewStub))
                        v.setVisibility(View.GONE);
                }

                int estado = Ligas.getInstance().getEstado();
                int subestado = Ligas.getInstance().getSubestado();
                boolean directo = Ligas.getInstance().isDirecto();
                boolean finalizada = Ligas.getInstance().isFinalizada();

                /*
                    Si la liga esta en juego (o en directo) cargamos la vista normal; si no, la de liga no empezada, finalizada o con vacantes
                 */
                if(estado == Ligas.LIGA_EMPEZADA && subestado == Ligas.LIGA_SUBESTADO_NORMAL && ((!directo && !finalizada) || (directo))){
                    // The condition reduces to: started, normal substate, and live or not
                    // finished. Started, normal and finished without live goes to the other view.
                    loadLigaNormal();
                }
                else
                {
                    loadLigaNoEmpezadaFinalizadaVacantes();
                }

                final ImageView ivPremium = ((ImageView)getView().findViewById(R.id.home_liga_iv_premium));
                // The toggle is wired only when premium is available; otherwise the button is
                // hidden.
                if(Ligas.getInstance().isPremiumAvailable()){
                    ivPremium.setVisibility(View.VISIBLE);
                    ivPremium.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            //Primero actualizamos ahora mismo el campo y el boton
                            Ligas.getInstance().setPremium(!Ligas.getInstance().isPremiumSelected());
                            // The flag and the icon change immediately; the panel content follows
                            // at the midpoint of the flip.
                            if(Ligas.getInstance().isPremiumSelected()) ((ImageView) v).setImageResource(R.drawable.button_league);
                            else ((ImageView) v).setImageResource(R.drawable.button_league_special);

                            Runnable rFlip = new Runnable() {
                                @Override
                                public void run() {
                                    if (rl != null) {
                                        // First half of the flip, built with 0 and 90, 250 ms
                                        // accelerating, around the panel's centre (left + width /
                                        // 2, top + height / 2). At its end the panel is rebuilt
                                        // for the new selection and the second half, built with
                                        // -90 and 0, runs decelerating.
                                        Flip3dAnimation fa = new Flip3dAnimation(0, 90, rl.getLeft() + (rl.getWidth() / 2), rl.getTop() + (rl.getHeight() / 2), true);
                                        fa.setDuration(250);
                                        fa.setInterpolator(new AccelerateInterpolator());
                                        fa.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart( Animation animation ) {
                                            }
                                            @Override
                                            public void onAnimationRepeat( Animation animation ) {
                                            }
                                            @Override
                                            public void onAnimationEnd( Animation animation ) {
                                                //Actualizamos la info de la Liga y hacemos la segunda animacion
                                                actualizarHomeLigas();

                                                //Segunda animacion
                                                Flip3dAnimation fa = new Flip3dAnimation(-90, 0, rl.getLeft() + (rl.getWidth() / 2), rl.getTop() + (rl.getHeight() / 2), true);
                                                fa.setDuration(250);
                                                fa.setInterpolator(new DecelerateInterpolator());
                                                rl.startAnimation(fa);
                                            }
                                        });
                                        rl.startAnimation(fa);
                                    }
                                }
                            };
                            // Posted so the panel has its size when the centre is computed.
                            rl.post(rFlip);
                        }
                    });
                }else{
                    ivPremium.setVisibility(View.GONE);
                }
            }else{
                ((ImageView)getView().findViewById(R.id.home_liga_iv_premium)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Normal league view: inflated from its ViewStub on first use, found by its inflated id
     * afterwards. Shows the current round's match with a countdown or, while live, the live match,
     * which opens its result on tap.
     */
    private void loadLigaNormal(){
        final RelativeLayout rl = (RelativeLayout)getView().findViewById(R.id.home_ll_liga);
        View v_liga_normal = rl.findViewById(R.id.home_liga_normal);
        // After inflating, the stub is gone from the hierarchy, so later calls must find
        // R.id.home_liga_normal.
        if(v_liga_normal == null){
            ViewStub vs = (ViewStub)rl.findViewById(R.id.home_vs_liga_normal);
            v_liga_normal = vs.inflate();
        }
        v_liga_normal.setVisibility(View.VISIBLE);

        int jornada_actual = Ligas.getInstance().getJornadaActual();
        int playerIdLocal = Ligas.getInstance().getPlayerId(true);
        int playerIdEquipoLocal = Ligas.getInstance().getPlayerIdEquipo(true);
        String playerNameLocal = Ligas.getInstance().getPlayerName(true);
        int playerPosLocal = Ligas.getInstance().getPlayerPosition(true);
        int playerIdVisitante = Ligas.getInstance().getPlayerId(false);
        int playerIdEquipoVisitante = Ligas.getInstance().getPlayerIdEquipo(false);
        String playerNameVisitante = Ligas.getInstance().getPlayerName(false);
        int playerPosVisitante = Ligas.getInstance().getPlayerPosition(false);

        final TextView tvTitulo = ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_titulo));
        LinearLayout llDirecto = ((LinearLayout)v_liga_normal.findViewById(R.id.home_liga_normal_ll_directo));


        boolean isPremium = Ligas.getInstance().isPremiumSelected();
        if(isPremium) ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setImageResource(R.drawable.home_leaguespecial);
        else ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setImageResource(R.drawable.home_league_back);

        if(Ligas.getInstance().isDirecto()){
            llDirecto.setVisibility(View.VISIBLE);
            tvTitulo.setVisibility(View.GONE);

            ImageView ivBall = (ImageView)v_liga_normal.findViewById(R.id.home_liga_normal_iv_directo_ball);
            AnimationDrawable animation = (AnimationDrawable) ivBall.getDrawable();
            animation.start();

            ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_directo)).setText(Lang.get("liga", "en_directo"));
            ((TextView)v_liga_normal.findViewById(R.id.home_liga_tv_ir_a_liga)).setText(Lang.get("liga", "ver_partido"));
            ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Marcamos el directo como visto
                    Ligas.getInstance().setDirectoVisto();
                    JSONObject datos = Ligas.getInstance().getUltimoPartidoDirecto();
                    RetosResultado retosResultado = new RetosResultado(datos);
                    miInterfaz.cambiarDeFragment(retosResultado);
                }
            });

            // Live: the round shown is one before the current, and both teams come from the
            // live-match getters.
            jornada_actual = Ligas.getInstance().getJornadaActual()-1;
            playerIdLocal = Ligas.getInstance().getPlayerIdDirecto(true);
            playerIdEquipoLocal = Ligas.getInstance().getPlayerIdEquipoDirecto(true);
            playerNameLocal = Ligas.getInstance().getPlayerNameDirecto(true);
            playerPosLocal = Ligas.getInstance().getPlayerPositionDirecto(true);
            playerIdVisitante = Ligas.getInstance().getPlayerIdDirecto(false);
            playerIdEquipoVisitante = Ligas.getInstance().getPlayerIdEquipoDirecto(false);
            playerNameVisitante = Ligas.getInstance().getPlayerNameDirecto(false);
            playerPosVisitante = Ligas.getInstance().getPlayerPositionDirecto(false);
        }else{
            tvTitulo.setVisibility(View.VISIBLE);
            llDirecto.setVisibility(View.GONE);

            ((TextView)v_liga_normal.findViewById(R.id.home_liga_tv_ir_a_liga)).setText(Lang.get("liga", "ir_a_liga"));
            ((ImageView)v_liga_normal.findViewById(R.id.home_liga_iv_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Liga liga = new Liga();
                    miInterfaz.cambiarDeFragment(liga, true);
                }
            });

            tvTitulo.setText("|  " + Lang.get("liga", "se_juega_en") + " " + Functions.getFormattedTextFromSecs(Ligas.getInstance().getCountdown()));

            // Each second on the UI thread the title shows the countdown clamped at 0. At 0 or
            // below the Timer is cancelled, Ligas is set to processing and the panel is rebuilt
            // from that new state.
            if(tLigas != null) tLigas.cancel();
            tLigas = new Timer();
            tLigas.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final Activity act = getActivity();
                    if(act != null)
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tvTitulo != null){
                                    int countdown = Ligas.getInstance().getCountdown();
                                    tvTitulo.setText("|  " + Lang.get("liga", "se_juega_en") + " " + Functions.getFormattedTextFromSecs(countdown >= 0? countdown : 0));

                                    if(countdown <= 0){
                                        //Si es la cuenta final, actualizamos el estado de las Ligas
                                        tLigas.cancel();
                                        Ligas.getInstance().setEstadoProcesando();
                                        actualizarHomeLigas();
                                    }
                                }
                            }
                        });
                }
            }, 0, 1000);
        }
        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_jornada)).setText(Lang.get("comun", "jornada")+" "+jornada_actual);


        /*
        LOCAL
         */
        final TextView tvNombreLocal = ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_nombre_local));
        // The name and the shield open FichaEquipo with the same bundle; rival is true unless the
        // home player is the user.
        final Bundle b = new Bundle();
        b.putBoolean("rival", Usuario.getInstance().getUserId() != playerIdLocal);
        b.putInt("id_equipo", playerIdEquipoLocal);
        b.putInt("id", playerIdLocal);
        tvNombreLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });
        v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });


        tvNombreLocal.setText(playerNameLocal);
        ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + playerIdEquipoLocal + ".png"), (ImageView)v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_local), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_local)).setText(Lang.get("clasificacion", "pos"));
        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_value_local)).setText(""+playerPosLocal);



        /*
        VISITANTE
         */
        final TextView tvNombreVisitante = ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_nombre_visitante));

        final Bundle b2 = new Bundle();
        b2.putBoolean("rival", Usuario.getInstance().getUserId() != playerIdVisitante);
        b2.putInt("id_equipo", playerIdEquipoVisitante);
        b2.putInt("id", playerIdVisitante);
        tvNombreVisitante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b2);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });
        v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_visitante).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaEquipo fichaEquipo = new FichaEquipo();
                fichaEquipo.setArguments(b2);
                miInterfaz.cambiarDeFragment(fichaEquipo);
            }
        });

        tvNombreVisitante.setText(playerNameVisitante);
        ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + playerIdEquipoVisitante + ".png"), (ImageView)v_liga_normal.findViewById(R.id.home_liga_normal_iv_escudo_visitante), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_visitante)).setText(Lang.get("clasificacion", "pos"));
        ((TextView)v_liga_normal.findViewById(R.id.home_liga_normal_tv_pos_value_visitante)).setText(""+playerPosVisitante);
    }

	/**
	 * League view for every non-running case, inflated from its stub on first use. By state it
	 * shows vacancies with a countdown, not started with a countdown, processing with a spinner,
	 * or a finished ribbon for finished and obsolete leagues. Tapping the back image opens the
	 * obsolete popup for an obsolete league, and the Liga fragment otherwise.
	 */
	private void loadLigaNoEmpezadaFinalizadaVacantes(){
		final RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.home_ll_liga);
		View home_liga_no_empezada_finalizada_vacantes = rl.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes);
		if (home_liga_no_empezada_finalizada_vacantes == null){
			ViewStub vs = (ViewStub) rl.findViewById(R.id.home_vs_liga_no_empezada_finalizada_vacantes);
			home_liga_no_empezada_finalizada_vacantes = vs.inflate();
		}
		home_liga_no_empezada_finalizada_vacantes.setVisibility(View.VISIBLE);
		
		final TextView tvLigaBoton = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_tv_ir_a_liga);
		// stop timer
		if (tLigas != null) tLigas.cancel();
		// init vars
		final ImageView ivSpinner = (ImageView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_iv_spinner);
		// The spinner animation is cleared so only the processing state runs it.
		ivSpinner.clearAnimation();
		final TextView tvRibbon = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_tv_ribbon);
		final int estado = Ligas.getInstance().getEstado();
		final int subestado = Ligas.getInstance().getSubestado();
		
		// behaviour
		final ImageView iv_nueva_liga_back = (ImageView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_iv_back);
		// estado is captured when the view is built; the click uses that value, not the current
		// one.
		iv_nueva_liga_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Ligas.LIGA_OBSOLETA == estado){
					loadLigaObsoleta();
				} else {
					Liga liga = new Liga();
					miInterfaz.cambiarDeFragment(liga, false);
				}
			}
		});
		
		if (Ligas.LIGA_VACANTES == estado){
			tvLigaBoton.setText(Lang.get("liga", "btn_vacantes"));
			ivSpinner.setVisibility(View.GONE);
			tvRibbon.setVisibility(View.VISIBLE);
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.VISIBLE);
			final TextView tvLigaTitulo = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_tv_titulo);
			tvLigaTitulo.setText(Lang.get("liga", "siguiente_liga"));
			
			tLigas = new Timer();
			// schedule with a period repeats with a fixed delay. The ribbon shows the countdown
			// clamped at 0; the task keeps running while it reads 0 and cancels the Timer on the
			// first tick that reads a negative value.
			tLigas.schedule(new TimerTask() {
				@Override
				public void run() {
					final Activity act = getActivity();
					if(act != null){
						act.runOnUiThread(new Runnable(){
							public void run() {
								if(tvRibbon != null){
									int countdown = Ligas.getInstance().getCountdown();
									tvRibbon.setText(Functions.getFormattedTextFromSecs(countdown >= 0 ? countdown : 0));
									if(countdown < 0) tLigas.cancel();
								}
							}
						});
					}
				}
			}, 0, 1000);
		} else if (Ligas.LIGA_NO_EMPEZADA == estado){
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.VISIBLE);
			final TextView tvLigaTitulo = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_tv_titulo);
			tvLigaTitulo.setText(Lang.get("liga", "siguiente_liga"));
			// Same countdown as the vacancies case; the ribbon also gets its first value right
			// away.
			tvRibbon.setText(Functions.getFormattedTextFromSecs(Ligas.getInstance().getCountdown()));
			tvRibbon.setVisibility(View.VISIBLE);
			ivSpinner.setVisibility(View.GONE);
			
			tLigas = new Timer();
			tLigas.schedule(new TimerTask() {
				@Override
				public void run() {
					final Activity act = getActivity();
					if(act != null){
						act.runOnUiThread(new Runnable(){
							public void run() {
								if(tvRibbon != null){
									int countdown = Ligas.getInstance().getCountdown();
									tvRibbon.setText(Functions.getFormattedTextFromSecs(countdown >= 0 ? countdown : 0));
									if(countdown < 0) tLigas.cancel();
								}
							}
						});
					}
				}
			}, 0, 1000);
		} else if(Ligas.LIGA_EMPEZADA == estado && Ligas.LIGA_SUBESTADO_PROCESANDO == subestado){
			// Processing: spinner shown and rotating, ribbon hidden; the title appends the round
			// number unless it is 0.
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			ivSpinner.setVisibility(View.VISIBLE);
			tvRibbon.setVisibility(View.GONE);
			ivSpinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_spinner));
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.VISIBLE);
			final TextView tvLigaTitulo = (TextView) home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_tv_titulo);
			tvLigaTitulo.setText(Lang.get("liga", "procesando_jornada")+(Ligas.getInstance().getJornadaActual() != 0 ? " "+Ligas.getInstance().getJornadaActual(): ""));
		} else if(Ligas.LIGA_EMPEZADA == estado && Ligas.LIGA_SUBESTADO_NORMAL == subestado && Ligas.getInstance().isFinalizada()){
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			// Finished with normal substate: the ribbon says finished and the title row is hidden.
			tvRibbon.setText(Lang.get("liga", "finalizada"));
			tvRibbon.setVisibility(View.VISIBLE);
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.GONE);
			ivSpinner.setVisibility(View.GONE);
			tvRibbon.setVisibility(View.VISIBLE);
		} else if (Ligas.LIGA_OBSOLETA == estado){
			tvLigaBoton.setText(Lang.get("liga", "ir_a_liga"));
			tvRibbon.setText(Lang.get("liga", "finalizada"));
			tvRibbon.setVisibility(View.VISIBLE);
			home_liga_no_empezada_finalizada_vacantes.findViewById(R.id.home_liga_no_empezada_finalizada_vacantes_ll_titulo).setVisibility(View.GONE);
			ivSpinner.setVisibility(View.GONE);
			tvRibbon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stage 3. When the user's language is not a key of Config.idiomas_soporte, shows a warning
	 * once per user and language; every path ends at stage 4, either at once or from the accept
	 * button or back.
	 */
	private void loadIdiomaNoSoportado(){
		//solo saco el layer si no he mostrado ya el mensaje
		if(!Config.idiomas_soporte.containsKey(Usuario.getInstance().getIdioma())){
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Preference key is the user id, "_" and the language, e.g. user 42 with "pt" gives
			// "42_pt".
			final String key = Usuario.getInstance().getUserId() + "_" + Usuario.getInstance().getIdioma();
			
			if(!p.getBoolean(key, false)){
				View v = Layer.inflar(getActivity(), R.layout.inc_idioma_no_soportado, null, false);
				if(v == null) loadSistemaMensajes(4);
				else{ // OK no pasa nada, podemos cargar el layer
					v.setId(R.layout.inc_idioma_no_soportado);
					v.findViewById(R.id.inc_idioma_no_soportado_iv_aceptar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							miInterfaz.removeLayerById(R.layout.inc_idioma_no_soportado);
							loadSistemaMensajes(4);
						}
					});
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_aceptar)).setText(Lang.get("soporte", "language_warning_btn"));
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_titulo)).setText(Lang.get("soporte", "language_warning_title"));
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_texto)).setText(Lang.get("soporte", "language_warning_text"));
					((TextView)v.findViewById(R.id.inc_idioma_no_soportado_tv_politica)).setText(Lang.get("comun", "politica_privacidad"));
					v.findViewById(R.id.inc_idioma_no_soportado_tv_politica).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Ayuda ay = new Ayuda();
							Bundle b = new Bundle();
							b.putInt("tipo", 2);
							ay.setArguments(b);
							miInterfaz.cambiarDeFragment(ay);
						}
					});
					miInterfaz.setLayer(v);
					p.edit().putBoolean(key, true).commit(); // OK, here we will use a commit
					// Back while the warning is up also continues with stage 4.
					miInterfaz.checkBackRunnable(false, new Runnable() {
						@Override
						public void run() {
							loadSistemaMensajes(4);
						}
					});
				}
			} else{
				loadSistemaMensajes(4);
			}
		} else{
			loadSistemaMensajes(4);
		}	
	}
	
	/**
	 * Popup for an obsolete league: a close button, a button calling Functions.descargarJuegoNuevo
	 * with Config.config_package_name, and a confetti image crossing the container, 30 s each way,
	 * without end.
	 */
	private void loadLigaObsoleta(){
		final View v = Layer.inflar(getActivity(), R.layout.inc_liga_obsoleta, miInterfaz.getParentViewContainer(), false);
		if(v != null){
			v.setId(R.layout.inc_liga_obsoleta);
			((TextView)v.findViewById(R.id.inc_liga_obsoleta_tv_liga_finalizada)).setText(Lang.get("liga", "finalizada"));
			((TextView)v.findViewById(R.id.inc_liga_obsoleta_tv_descarga)).setText(Lang.get("liga", "sigue_jugando"));
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_liga_obsoleta);
				}
			});
			
			v.findViewById(R.id.inc_liga_obsoleta_iv_google_play).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Functions.descargarJuegoNuevo(getActivity(), Config.config_package_name);
				}
			});
			
			final RelativeLayout inc_liga_obsoleta_rl_container = (RelativeLayout) v.findViewById(R.id.inc_liga_obsoleta_rl_container);
			v.post(new Runnable() {
				@Override
				public void run() {
					if(v != null){
						int duration = 30000;
						final ImageView ivNube = (ImageView) v.findViewById(R.id.inc_liga_obsoleta_iv_confeti);
						final ObjectAnimator tx = ObjectAnimator.ofFloat(ivNube, "translationX", -ivNube.getWidth(), inc_liga_obsoleta_rl_container.getWidth());
						tx.setInterpolator(new LinearInterpolator());
		                tx.setDuration(duration);
		                tx.setRepeatCount(ValueAnimator.INFINITE);
		                tx.setRepeatMode(ValueAnimator.REVERSE);
		                tx.start();
					}
				}
			});
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Evaluator behind the points background: two copies of the image (children 1 and 0) scroll
	 * side by side so the picture wraps. Each frame it scrolls both by num on top of a base
	 * offset. When one copy has scrolled a full width out, its base becomes -width so it re-enters
	 * from the right.
	 */
	private class ScrollXEvaluator extends IntEvaluator{
        private View v;
        private ImageView iv_a, iv_b;
        private int scroll_x_iva, scroll_x_ivb;

        /**
         * A new evaluator is made per cycle, so base offsets start at 0 and the branches read the
         * views' current scroll to decide which copy moves behind.
         */
        public ScrollXEvaluator(View v) {
            this.v = v;
            this.iv_a = (ImageView) ((RelativeLayout)v).getChildAt(1);
            this.iv_b = (ImageView) ((RelativeLayout)v).getChildAt(0);
            this.scroll_x_iva = 0;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
			int num = super.evaluate(fraction, startValue, endValue);
			// Missing views stop the current animator and return 0.
			if(v == null || iv_a == null || iv_b == null){
				if(va_playerpoints != null) va_playerpoints.cancel();
				return 0;
			}
			// First cycle: both are at 0, so iv_b is parked one width to the right. Width 1000 at
			// num 400: iv_a scrollX 400, iv_b -600, so iv_b begins exactly where iv_a's visible
			// part ends.
			if(iv_a.getScrollX() == 0 && iv_b.getScrollX() == 0) {
				iv_b.scrollTo(-endValue, 0);
				this.scroll_x_ivb = -endValue;
			}
			else if(iv_a.getScrollX() == endValue) {
				// Next cycle: iv_a ended at scrollX = width, so it gets base -width and trails
				// iv_b, which restarts from base 0.
				iv_a.scrollTo(-endValue, 0);
				this.scroll_x_iva = -endValue;
			}
			else if(iv_b.getScrollX() == endValue) {
				iv_b.scrollTo(-endValue, 0);
				this.scroll_x_ivb = -endValue;
			}
			// Both copies move together by the interpolated amount.
			iv_a.scrollTo(this.scroll_x_iva+num, 0);
			iv_b.scrollTo(this.scroll_x_ivb+num, 0);
			return num;
        }
    }
}
