package com.fennenex.core;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fennenex.commons.CommonFragment;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.connect.Response_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.GestorAlarmas;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.data.Misiones;
import com.fennenex.data.Plantilla;
import com.fennenex.data.Promo;
import com.fennenex.data.Usuario;
import com.fennenex.db.Database;
import com.fennenex.iab.IabManager;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends CommonFragment {

	private Timer tMega, tMejorar, tLigas;
	private ValueAnimator va_playerpoints;
	private Handler handler = new Handler();

	private int last_scrollx_completed 	= 0;
	private int ix_anim_partido 		= 0;
	private int ix_anim_partido_info 	= 0;
	private boolean saltar_anim_puntos 	= false;
	private List<AnimatorSet> lAnims = new ArrayList<AnimatorSet>();
	private int[] locGOriginal = null;

	private Timer tMegaLayer;
	private boolean isAnimPuntosMostrado = false;

	private Timer tPromocion = new Timer();

	private final static int[] ll_ids = new int[] {
		R.id.item_alta_02_ll_hijo_01, R.id.item_alta_02_ll_hijo_02, R.id.item_alta_02_ll_hijo_03, R.id.item_alta_02_ll_hijo_04,
		R.id.item_alta_02_ll_hijo_05, R.id.item_alta_02_ll_hijo_06, R.id.item_alta_02_ll_hijo_07
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		receivedData = miInterfaz.getHomeFirstData();
		// Both fields point to the same JSONObject, so changes made through one are seen through
		// the other.
		lastReceivedData = receivedData;

		loadResources();
		loadTextos();
		setListeners();
		actualizarHomeLigas();
		loadRetryPagosConsumedAsync();
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "3");
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "2");
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "4");
		GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "1");
		Usuario.getInstance().setNotifs(miInterfaz.getScheduleClient());

		final ImageView iv = (ImageView) getView().findViewById(R.id.home_misiones_iv_mobile);
        // The background of this view must be an AnimationDrawable, or this cast throws.
        AnimationDrawable ivanim = (AnimationDrawable) iv.getBackground();
		ivanim.start();
		loadSistemaMensajes(0);

		loadSubirNivel();
		loadNotificacionSubasta();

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
		// Each orden value runs one step, from 0 for welcome to 5 for the newspaper. Any other
		// value only runs checkBackRunnable.
		miInterfaz.checkBackRunnable(false, null);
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
	 * The delay is in milliseconds. The pending runnable is removed in onDestroyView.
	 */
	public void loadDelayedData(int mTime){
		handler.postDelayed(rUpdateData, mTime);
	}

	private Runnable rUpdateData = new Runnable() {
		@Override
		public void run() {
			Runnable rData = new Runnable() {
				@Override
				public void run() {
					// The promo is refreshed only when the response carried no error.
					if(!isErrorManager()) {
						Promo.getInstance().updatePromo(Data.getInstance(receivedData)
								.getJSONObject("datos")
								.getJSONObject("promo")
								.toJSONObject());
					}
				}
			};

			CommonFragment.ConnectToServerAsyncTask dataAT = new ConnectToServerAsyncTask(true);
			dataAT.execute(new Connect_Holder("escritorio.php", null, 2, null, rData));
		}
	};

	/*=================================================
	 * RETRY PAGOS CONSUMED ASYNC
	=================================================*/
	private class ConnectToServerPagosAsyncTask extends ConnectToServerAsyncTaskMaster {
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
			// Mode 0 keeps no response; modes 1 and 2 store it the same way.
			if(holder.getMode() != 0){
				if(holder.getMode() == 1){
					this.receivedData = rh.getResponse();
				}
				else if(holder.getMode() == 2){
					this.receivedData = rh.getResponse();
				}
			}
			// The response is stored before delegating to super, so it is already in place when
			// super's handling runs.
			super.onPostExecute(rh);
		}
	}

	private void loadRetryPagosConsumedAsync(){
		Database.initialize(getActivity());
		// Debug builds dump the payments table before the retry.
		if(Compatibility.debuggable){
			Database.db.showTable("payments");
		}
		Cursor c = Database.db.queryAllPagosNotSent();
		// A null or empty cursor means there are no pending payments to retry.
		if(c == null || c.getCount() == 0) return;
		else {
			if (c.moveToFirst()) {
				do {
					String purchaseJson = c.getString(c.getColumnIndex("data"));
					// This is final because rPagos captures it to mark this order as sent once the
					// server confirms.
					final String orderId = c.getString(c.getColumnIndex("orderId"));

					// The stored data is split on '#' and only the first field is kept. The
					// current Config.ticket is then appended before re-encrypting, so the request
					// carries this session's ticket rather than the stored one.
					String[] tmp = Functions.desencriptarChorizo(purchaseJson, Config.config_private_key_chorizo).split("#");
					purchaseJson = tmp[0];
					String encrypted = Functions.encriptar_chorizo(purchaseJson + "#" + Config.ticket, Config.config_private_key_chorizo);

					// Each unsent row gets its own task, and its runnable reads the response from
					// that task's receivedData field.
					final ConnectToServerPagosAsyncTask pagosAT = new ConnectToServerPagosAsyncTask();
					Runnable rPagos = new Runnable() {
						@Override
						public void run() {
							// Only a status of 0 marks the order as sent. Any other answer leaves
							// the row unsent, so it is sent again the next time this fragment's
							// activity is created.
							if(Data.getInstance(pagosAT.receivedData).getInt("status", -1).toInt() == 0){
								Database.db.setPagoEnviado(orderId, true);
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
					pagosAT.execute(new Connect_Holder("googleplay.php", "op=final&data="+encrypted, 2, null, rPagos));
				} while (c.moveToNext());
			}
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

	public void loadData() {
		// loadData may be called after the view is destroyed, so this returns early without a
		// view.
		if(getView() == null) return;

		updateNumSocios();
		loadMensajes();
		loadMisiones();
		loadNotificacionSubasta();
		loadPromocion();
		// When the points animation is shown, level-up, newspaper, daily bonus, support alert and
		// pending payments are skipped for this refresh.
		if(!loadAnimPuntos()){
			loadSubirNivel();
			loadPeriodico();
			loadDailyBonus();
			loadAlertaSoporte();
			loadPagosPendientes();
		}
		loadMejorando();
	}

	public void loadMisiones(){
		if(getView() == null) return;

		// New missions show the animated phone icon; otherwise it is hidden and its animation
		// stopped.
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
			// This runs on every load while any mission exists.
			Misiones.getInstance().launchRecogerLastMision(miInterfaz, iMisiones, getActivity());
		}
		else{
			getView().findViewById(R.id.home_ll_misiones_num).setVisibility(View.GONE);
			getView().findViewById(R.id.home_ll_misiones).setVisibility(View.GONE);
			((TextView)getView().findViewById(R.id.home_tv_misiones_num)).setText(num_total_misiones+"");
		}
	}

	private void updateNumSocios(){
		int num_solicitudes_socios = Data.getInstance(receivedData).getJSONObject("datos").getInt("num_solicitudes_socios").toInt();
		updateNumSolicitudesSocios(num_solicitudes_socios);
	}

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
			// The alarm is set again on every load while a player is improving.
			j.setAlarma(miInterfaz.getScheduleClient());

			getView().findViewById(R.id.home_iv_mejora_jugador).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					terminaYaMejorar(j);
				}
			});

			((TextView)getView().findViewById(R.id.home_tv_mejorar_finalizar)).setText(Lang.get("comun", "finalizar"));

			// loadMejorando runs again on every loadData. Without cancelling the old timer, each
			// call would add another task that decrements the same countdown, making it run
			// faster.
			if(tMejorar != null)
				tMejorar.cancel();

			tMejorar = new Timer();
			// This ticks every 1000 ms starting at once. The countdown drops on the timer thread,
			// and the UI is touched only through runOnUiThread. getActivity is checked because the
			// fragment may be detached by then.
			tMejorar.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(j.getCountdownMejora() > 0){
						j.decCountdownMejora();
						if(getActivity() != null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(getView() != null && j != null && getView().findViewById(R.id.home_tv_mejorando_time) != null){
										((TextView)getView().findViewById(R.id.home_tv_mejorando_time)).setText(Functions.getFormattedTextFromSecs(j.getCountdownMejora()));
										updateMejorarBarra(j);
									}
								}
							});
						}
					}
					else{
						if(getActivity() != null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(getView() != null && getView().findViewById(R.id.home_ll_barra_mejora) != null){
										getView().findViewById(R.id.home_ll_barra_mejora).setVisibility(View.GONE);
									}
								}
							});
						}
						// The timer cancels itself when the countdown hits 0, after hiding the
						// bar.
						tMejorar.cancel();
					}
				}
			}, 0, 1000);

			((LinearLayout)getView().findViewById(R.id.home_ll_barra_mejora)).setVisibility(View.VISIBLE);
			ImageDownloader.setCaraCamiseta(
					Config.cdn.getUrl("mobile.r_"+j.getIdJugador()+".png"),
					Config.cdn.getUrl("mobile.oficial_"+(j.getPosicion()==1 ? "pt_" : "")+Config.id_equipo+".png"),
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

	private void updateMejorarBarra(Jugador j){
		int countdown = j.getCountdownMejora(); //restante
		int total = j.getTiempoTotalMejora(); //total
		float w = 0; //width

		// When total is 0 the width stays 0, which avoids dividing by zero.
		if(total != 0){
			// Elapsed share of 98dp. For example, total 100 and countdown 25 give 75/100 of 98dp,
			// about 73.5dp.
			w = (float)(total - countdown) * Functions.convertDpToPixel(98) / (float)(total);
		}

		ImageView iv = (ImageView)getView().findViewById(R.id.home_iv_mejora);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
		lp.width = (int) w;
		iv.setLayoutParams(lp);
		iv.invalidate();
	}

	public void loadPagosPendientes() {

		// A new IabManager is built and set up on each call.
		IabManager iabManager = new IabManager(getActivity(), new Handler(), Config.config_google_public_publisher_key);
		iabManager.startSetup();
	}

	/*=======================
	 * NOTIFICACION
	 ========================*/
	private OnClickListener oclNotificationOpen = new OnClickListener() {
		@Override
		public void onClick(View v) {
	       	//Animacion Open
			getView().findViewById(R.id.home_rl_notification_body)					.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
			// setAnimation only attaches the slide; it plays when the now visible body is drawn.
			getView().findViewById(R.id.home_rl_notification_body)					.setVisibility(View.VISIBLE);
		}
	};

	private OnClickListener oclNotificationClose = new OnClickListener() {
		@Override
		public void onClick(View v) {
	       	//Animacion Close
			getView().findViewById(R.id.home_rl_notification_body)					.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_2));
			// The slide-out is started before hiding, so it plays on the view going invisible.
			getView().findViewById(R.id.home_rl_notification_body)					.setVisibility(View.INVISIBLE);
		}
	};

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
		// A value of -1 marks the count as already consumed. Otherwise the server count is copied
		// into Usuario once.
		if(Data.getInstance(receivedData).getJSONObject("datos").getInt("num_mensajes_no_leidos", -1).toInt() != -1){
			Usuario.getInstance().setNumMensajesNoLeidos(
					Data.getInstance(receivedData)
					.getJSONObject("datos")
					.getInt("num_mensajes_no_leidos", 0).toInt()
				);
			try {
				// The -1 is written back so later calls with the same receivedData keep Usuario's
				// count instead of overwriting it. receivedData is the same object as
				// lastReceivedData, so both see the change.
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

	@Override
	public void onDestroyView() {
		// Timers keep running after the view is gone and post UI updates, so all of them are
		// cancelled here together with the delayed data refresh.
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

		handler.removeCallbacks(rUpdateData);

		super.onDestroyView();
	}

	private void setListeners() {
		//ABRIR MENSAJES
		getView().findViewById(R.id.home_iv_open_notification).setOnClickListener(		oclNotificationOpen);
		getView().findViewById(R.id.home_iv_close_notification).setOnClickListener(	oclNotificationClose);

		getView().findViewById(R.id.home_iv_message).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				// The interstitial is shown only when the config flag is on and
				// isChartboostNoPagador holds, and navigation happens either way.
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
				// Missions are marked as not new before reloading, so the phone icon hides before
				// the mission opens.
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
}
