/*
 * Keeps one shared list of missions built from the user JSON. While the player qualifies, it asks
 * the server for a new mission after a random delay, and it builds the overlay layers that list,
 * describe and collect missions. loadMisiones rebuilds the list and then calls loadPeticion, whose
 * success callback feeds the server's user object back into loadMisiones, so each assignment
 * schedules the next until a gate stops it. launchMision and launchRecogerLastMision are the UI
 * entry points. Two timers refresh countdowns once a second off the UI thread and post text back
 * to the views; buttons and back handling cancel them.
 */
package com.fennenex.data;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.core.Alineacion;
import com.fennenex.core.Banco;
import com.fennenex.core.ContratarEmpleado;
import com.fennenex.core.Entrenamiento;
import com.fennenex.core.MejorarJugador;
import com.fennenex.core.R;
import com.fennenex.core.Retos;
import com.fennenex.core.Socios;
import com.fennenex.core.Subastas;
import com.fennenex.core.Torneos;
import com.fennenex.error.StatusCode;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.IMisiones;
import com.fennenex.interfaces.MiInterfaz;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Misiones {
    /**
     * Replaced as a whole by loadMisiones rather than filled in place. Timer threads read it under
     * the instance lock. Its first entry decides whether launchMision shows a single tutorial
     * mission or the full list.
     */
    private List<Mision> lista_misiones;
    /**
     * Keeps only one assignment request pending at a time. It is set when a delay is scheduled and
     * again when the request fires, and cleared in both request callbacks and when no delay entry
     * exists for the next slot.
     */
    private boolean loading;
    private static Misiones instance = null;
    /**
     * Drives the per-second refresh of the list layer. A new one is created each time the list
     * opens, and the close button, back and "go now" cancel it. It is never null after
     * construction, so cancel can be called even if the list was never shown.
     */
    private Timer t;
    /**
     * Drives the countdown on the description layer. It is replaced by loadMisionNueva for
     * non-tutorial missions and cancelled by "later", "now" and back on that layer.
     */
    private Timer tDesc = new Timer();

    /**
     * Starts with an empty list and idle loading state. Both timer fields end up holding fresh
     * Timer objects, which later code cancels without null checks.
     */
    private Misiones(){
    	loading = false;
    	lista_misiones = new ArrayList<Mision>();
    	if(t != null)
    		t.cancel();
    	t = new Timer();
    	if(tDesc != null)
    		tDesc.cancel();
    	tDesc = new Timer();
    }

    /**
     * Creates the instance on the first call and returns that same object until reset replaces it.
     */
    public static Misiones getInstance(){
        if(instance==null)
            instance = new Misiones();

        return instance;
    }

    public void reset(){
        // Later getInstance calls get a fresh object with an empty list. Code still holding the
        // old reference keeps using the old object and its timers.
        instance = new Misiones();
    }

    /**
     * A null user does nothing at all, and no request is scheduled. Otherwise the list is pruned,
     * rebuilt from the user's "misiones" object (one Mision per key, in key iteration order), and
     * a new assignment is attempted.
     */
    public void loadMisiones(JSONObject usuario){
    	if(usuario != null){
	    	deleteUnusedMisions();
	    	
	    	// When "misiones" is empty, the pruned previous list is kept as it is, not cleared.
	    	if(Data.getInstance(usuario).getJSONObject("misiones").toJSONObject().length() > 0){
	    		JSONObject j = Data.getInstance(usuario).getJSONObject("misiones").toJSONObject();
	    		lista_misiones = new ArrayList<Mision>();
	    		Iterator<?> it = j.keys();
	    		while(it.hasNext()){
	    			String key = (String) it.next();
	    			Mision m = new Mision(Data.getInstance(j).getJSONObject(key).toJSONObject());
	    			lista_misiones.add(m);
	    			
	    			// The analytics event goes out only when the config flag is on and the mission
	    			// is in the new state. Every reload sends it again for missions that are still
	    			// new.
	    			if(Config.config_game_analytics_abierto && m.getEstado() == Mision.STATE_NEW)
						GameAnalytics.newDesignEvent("Mision:Nueva", 0, m.getId_mision() + "", 0, 0, 0);
	    		}
	    	}
	    	// Runs even when the object was empty, so an empty or pruned list can still trigger a
	    	// request.
	    	loadPeticion();
    	}
    }

    /**
     * Checks three gates in order: minimum level, a request already pending, and the list at its
     * maximum size. Only then does it look up a delay range for the next slot and schedule the
     * server call.
     */
    private synchronized void loadPeticion(){
    	if(Usuario.getInstance().getNivel() < Config.config_misiones_nivel_min){
    		Functions.myLog("zzz", "No tenemos el nivel mÃ­nimo");
    		return;
    	}
    	
    	if(loading){
    		Functions.myLog("zzz", "Ya hay una peticiÃ³n en espera");
    		return;
    	}
    	
    	if(lista_misiones.size() >= Config.config_misiones_max_num){
    		Functions.myLog("zzz", "Sobrepasamos el nÃºmero de misiones mÃ¡ximas");
    		return;
    	}
    	
		// The task is built now but runs only when the delayed runnable fires. Both callbacks
		// capture it.
		final ConnectToServerAsyncTaskMaster ct = new ConnectToServerAsyncTaskMaster(true);
		final Runnable rMisiones = new Runnable(){
			@Override
			public void run() {
				// Cleared before the response is handled, because the nested loadMisiones calls
				// loadPeticion again. If it were still true, that call would stop at the
				// pending-request gate and no further mission would be requested.
				loading = false;
				Functions.myLog("zzz", "PeticiÃ³n hecha: "+ct.getReceivedData().toString());
    			// Only a status equal to K_ERROR_OK updates the user and reloads the missions. Any
    			// other status only clears loading.
    			if(ct.getReceivedData() != null && Data.getInstance(ct.getReceivedData()).getInt("status").toInt() == StatusCode.K_ERROR_OK){
    				Usuario.getInstance().updateUsuario(Data.getInstance(ct.getReceivedData()).getJSONObject("usuario").toJSONObject());
    				loadMisiones(Data.getInstance(ct.getReceivedData()).getJSONObject("usuario").toJSONObject());
    			}
			}
		};
		// The key is the next slot number as a string. For example, with two missions loaded it
		// looks up "3" in the timing config.
		JSONObject j = Data.getInstance(Config.config_misiones_tiempo).getJSONObject((lista_misiones.size() + 1) + "").toJSONObject();
		// A missing or empty entry schedules nothing and leaves loading false, so a later
		// loadMisiones call tries again.
		if(j == null || j.length() == 0){
			loading = false;
		} else {
			loading = true;

			Random r = new Random();
			int dif = Data.getInstance(j).getInt("max").toInt() - Data.getInstance(j).getInt("min").toInt();
			// The delay in seconds is min plus a random value in [0, max-min). For example, min 30
			// and max 90 give dif 60, so s is 30 to 89 and the delay is 30000 to 89000 ms. When
			// max is at or below min, the delay is exactly min.
			int s = (dif > 0 ? r.nextInt(dif) : 0) + Data.getInstance(j).getInt("min").toInt();
			long delayMillis = s * 1000;

			Functions.myLog("zzz", "PrÃ³xima peticiÃ³n: "+s);
			// A Handler created without arguments binds to the calling thread's Looper, so the
			// thread calling loadPeticion needs one. That includes the thread where rMisiones
			// runs, since it calls back into loadMisiones.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					loading = true;
					// The first runnable only clears loading. The second, rMisiones, applies the
					// response. The numeric argument is passed through as given.
					ct.execute(new Connect_Holder("misiones.php", "op=asignar", 2, new Runnable(){
						@Override
						public void run() {
							loading = false;
						}
					}, rMisiones));
				}
			}, delayMillis);// 1000 * segundos
		}
    }
    
    /**
     * Counts over the list as it stands, without pruning first.
     */
    public int getNumNewMision(){
    	int count = 0;
    	for(Mision m : lista_misiones)
    		if(m.getEstado() == Mision.STATE_NEW)
    			count++;
    	return count;
    }
    
    public int getMisionesCount(){
    	// Prunes first, so the count leaves out missions in the none state and expired
    	// non-tutorial missions in progress.
    	deleteUnusedMisions();
    	return lista_misiones.size();
    }
    
    /**
     * Uses the same state value that loadItemsDynamicMision writes when it shows a new mission's
     * row, so both lower getNumNewMision the same way.
     */
    public void setAllMisionToNotNew(){
    	deleteUnusedMisions();
    	
    	for(Mision m : lista_misiones)
    		if(m.getEstado() == Mision.STATE_NEW)
    			m.setEstado(2);
    }
    
    public void launchMision(final MiInterfaz miInterfaz, final IMisiones iMisiones, final Context cxt){
    	// An empty list shows nothing. Only the first entry is checked: if it is a tutorial, only
    	// that mission is shown, whatever follows it.
    	if(lista_misiones.size() == 0)
    		return;
    	
    	if(lista_misiones.get(0).isTutorial()){
    		launchTutorialMision(lista_misiones.get(0), miInterfaz, iMisiones, cxt);
    	} else {
    		launchDynamicMisionList(miInterfaz, iMisiones, cxt);
    	}
    }
    
    /**
     * Prunes, then inflates the list without attaching it to the parent. The layout id becomes the
     * view id, so removeLayerById and the back runnable can recognise this layer. The "$$$"
     * placeholder in the header text takes the mission count.
     */
    private void launchDynamicMisionList(final MiInterfaz miInterfaz, final IMisiones iMisiones, final Context cxt){
    	deleteUnusedMisions();
    	
		final View v = Layer.inflar(cxt, R.layout.inc_misiones_tasks, miInterfaz.getParentViewContainer(), false);
		if(v != null){
			v.setId(R.layout.inc_misiones_tasks);
			
			final LinearLayout ll = (LinearLayout) v.findViewById(R.id.inc_misiones_tasks_ll_container);
			TextView tv = (TextView) v.findViewById(R.id.inc_misiones_tasks_tv_num);
			tv.setText(Lang.get("misiones", "tareas_disponibles").replace("$$$", lista_misiones.size()+""));
			loadItemsDynamicMision(miInterfaz, iMisiones, cxt, ll);

			t = new Timer();
			// Starts at once and repeats every 1000 ms on the timer thread. Every view change is
			// posted back to the UI thread.
			t.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(ll != null){
						for(int i = 0; i < ll.getChildCount(); i++){
							final View item = ll.getChildAt(i);
							if(item != null){
								final Mision m;
								// Child i is read together with list entry i, under the same lock
								// that deleteUnusedMisions and loadPeticion hold. Rows line up by
								// index because loadItemsDynamicMision adds one row per mission,
								// in order, when each inflation succeeds.
								synchronized(Misiones.this){
									List<Mision> lm = lista_misiones;
									m = i < lm.size() ? lm.get(i) : null;
								}
								if(m != null){
									//Si se ha terminado el tiempo por lo que la misión se canceló
									if(m.getTiempo() < 0){
										ll.post(new Runnable() {
											@Override
											public void run() {
												deleteUnusedMisions();
												
												if(v != null){
													TextView tv = (TextView) v.findViewById(R.id.inc_misiones_tasks_tv_num);
													tv.setText(Lang.get("misiones", "tareas_disponibles").replace("$$$", lista_misiones.size()+""));
												}
												
												ll.removeAllViews();
												loadItemsDynamicMision(miInterfaz, iMisiones, cxt, ll);
											}
										});
										break;
									}
									
									//Si hay ya tareas disponibles
									if(m.getEstado() == Mision.STATE_NEW || m.getEstado() == Mision.STATE_IN_PROGRESS){
										item.findViewById(R.id.item_misiones_tasks_tv_cronometro).post(new Runnable() {
											@Override
											public void run() {
												if(item.findViewById(R.id.item_misiones_tasks_tv_cronometro) != null)
													((TextView)item.findViewById(R.id.item_misiones_tasks_tv_cronometro)).setText(Functions.getFormattedTextFromSecs(m.getTiempo()));														
											}
										});
									}
								}
							}
						}
					}
				}
			}, 0, 1000);
			
			// Looks at the top layer when back runs. On the list it stops t. On the description it
			// stops tDesc and passes itself to checkBackRunnable again, the same call that
			// registered it, so it can act on a later back press too.
			Runnable rBack = new Runnable(){
				@Override
				public void run() {
					if(miInterfaz != null && miInterfaz.getLastLayer() != null){
						if(miInterfaz.getLastLayer().getId() == R.layout.inc_misiones_tasks){
							if(t != null)
								t.cancel();
						} else if(miInterfaz.getLastLayer().getId() == R.layout.inc_misiones_desc){
							tDesc.cancel();
							miInterfaz.checkBackRunnable(false, this);
						}
					}
				}
			};
			miInterfaz.checkBackRunnable(false, rBack);
			
			// Closing the list also stops t, so no more refreshes are posted to the removed rows.
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_misiones_tasks);
					
					if(t != null)
						t.cancel();
				}
			});
			
			// The layer is added only after its rows, timer and listeners are all wired.
			miInterfaz.setLayer(v);
		}
    }

    /**
     * Appends one row per mission, in list order, without clearing ll first. Callers that rebuild
     * must call removeAllViews before it, as the timer tick does.
     */
    private void loadItemsDynamicMision(final MiInterfaz miInterfaz,final IMisiones iMisiones, final Context cxt, LinearLayout ll) {
    	for(int i = 0; i < lista_misiones.size(); i++){
			View item = Layer.inflar(cxt, R.layout.item_misiones_tasks, ll, false);
			if(item != null){
				final Mision m = lista_misiones.get(i);
				
				TextView tv;
				LinearLayout llRecompensa;
				int j, k;
				JSONObject j2;
				
				//Título
				tv = (TextView) item.findViewById(R.id.item_misiones_tasks_tv_title);
				tv.setText(m.getTitulo());
				//Descripción
				tv = (TextView) item.findViewById(R.id.item_misiones_tasks_tv_desc);
				tv.setText(m.getTexto());
				
				//Mostramos la recompensa
				llRecompensa = (LinearLayout) item.findViewById(R.id.item_misiones_tasks_ll_recompensa);
				// Every reward slot is hidden first and then shown only for the reward types
				// present. In the reward container, child 0 is used for type 5, child 1 for type 1
				// and child 2 for type 2. Any other type shows nothing.
				for(j = 0; j < llRecompensa.getChildCount(); j++){
					LinearLayout ll2 = (LinearLayout) llRecompensa.getChildAt(j);
					ll2.setVisibility(View.GONE);
				}
				JSONArray jRecompensa = m.getRecompensa();
				for(k = 0; k < jRecompensa.length(); k++){
					j2 = Data.getInstance(jRecompensa).getJSONObject(k).toJSONObject();
					if(Data.getInstance(j2).getInt("tipo").toInt() == 1){//Shields
						// The shield icon address is built from Config.id_equipo, so it follows
						// the player's team.
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_" + Config.id_equipo + ".png"), (ImageView)item.findViewById(R.id.item_misiones_tasks_iv_shields), AnimationUtils.loadAnimation(cxt, R.anim.fade_in));
				    	((LinearLayout)llRecompensa.getChildAt(1)).setVisibility(View.VISIBLE);
				    	tv = (TextView) item.findViewById(R.id.item_misiones_tasks_tv_shields);
				    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
					} else if(Data.getInstance(j2).getInt("tipo").toInt() == 2){//Dinero
				    	((LinearLayout)llRecompensa.getChildAt(2)).setVisibility(View.VISIBLE);
				    	tv = (TextView) item.findViewById(R.id.item_misiones_tasks_tv_cash);
				    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
					} else if(Data.getInstance(j2).getInt("tipo").toInt() == 5){//Xp
				    	((LinearLayout)llRecompensa.getChildAt(0)).setVisibility(View.VISIBLE);
				    	tv = (TextView) item.findViewById(R.id.item_misiones_tasks_tv_experiencia);
				    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
					}
					
				}
					//Progreso total
					tv = (TextView) item.findViewById(R.id.item_misiones_tasks_tv_progresototal);
					tv.setText(m.getProgreso() + "/" + m.getTotal());
					
					if(m.getEstado() == Mision.STATE_NEW || m.getEstado() == Mision.STATE_IN_PROGRESS){
						//Nueva o se está haciendo
						//Progreso actual
						float progreso = (float) m.getProgreso() / m.getTotal();
						float longitudMaxima = Functions.convertDpToPixel(229);
						float newWidth = longitudMaxima * progreso;
						LinearLayout llBarra = (LinearLayout) item.findViewById(R.id.item_misiones_tasks_ll_barra);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llBarra.getLayoutParams();
						lp.width = (int) newWidth;
						llBarra.setLayoutParams(lp);
						
						// Showing the row is what marks a new mission as no longer new.
						if(m.getEstado() == Mision.STATE_NEW)
							m.setEstado(2);
						
						// Each listener holds its own row's mission, so a tap opens the
						// description or collect layer for that mission.
						item.findViewById(R.id.item_misoines_tasks_iv_hacer_recoger).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								launchDynamicMision(miInterfaz, iMisiones, cxt, m);
							}
						});
					} else {
						// Rows for states other than new or in progress show a full bar, no
						// countdown, and the collect label and icon.
						float longitudMaxima = Functions.convertDpToPixel(229);
						LinearLayout llBarra = (LinearLayout) item.findViewById(R.id.item_misiones_tasks_ll_barra);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llBarra.getLayoutParams();
						lp.width = (int) longitudMaxima;
						llBarra.setLayoutParams(lp);
						
						item.findViewById(R.id.item_misiones_tasks_ll_cronometro).setVisibility(View.GONE);
						
						//Hacer / Recoger
						tv = (TextView) item.findViewById(R.id.item_misiones_tasks_tv_recoger);
						tv.setVisibility(View.VISIBLE);
						tv.setText(Lang.get("comun", "recoger"));
						
						((ImageView) item.findViewById(R.id.item_misoines_tasks_iv_hacer_recoger)).setImageResource(R.drawable.ok_task);
						item.findViewById(R.id.item_misoines_tasks_iv_hacer_recoger).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
							}
						});
					}
				ll.addView(item);
			}
		}
    	
    }
    
    /**
     * Routes by state: new or in progress opens the description, complete opens the collect layer.
     * Any other state, such as none, does nothing.
     */
    private void launchDynamicMision(MiInterfaz miInterfaz, IMisiones iMisiones, Context cxt, Mision m){    	
    	if(m.getEstado() == Mision.STATE_NEW || m.getEstado() == Mision.STATE_IN_PROGRESS){ //Se está haciendo o es nueva
    		loadMisionNueva(miInterfaz, iMisiones, cxt, m);
    	} else if(m.getEstado() == Mision.STATE_COMPLETE){ //Recoger
    		loadMisionRecoger(miInterfaz, iMisiones, cxt, m);
    	}
    }
    
    /**
     * Builds the description layer with rewards, progress and, for non-tutorial missions, a live
     * countdown. It reveals the body with a staged animation and offers "later" and "go now".
     */
    private void loadMisionNueva(MiInterfaz miInterfaz, IMisiones iMisiones, Context cxt, final Mision m){
		View v = Layer.inflar(cxt, R.layout.inc_misiones_desc, null, false);
		if(v != null){
			v.setId(R.layout.inc_misiones_desc);
			final MiInterfaz fminterfaz = miInterfaz;
			final IMisiones fiMisiones = iMisiones;
			TextView tv;
			
			//Título
			tv = (TextView)v.findViewById(R.id.inc_misiones_desc_tv_titulo);
			tv.setText(m.getTitulo());
			//Descripción
			tv = (TextView)v.findViewById(R.id.inc_misiones_desc_tv_descripcion);
	    	tv.setText(m.getTexto());
	    	//Recompensa
	    	tv = (TextView)v.findViewById(R.id.inc_misiones_desc_tv_recompensa);
	    	tv.setText(Lang.get("torneos", "recompensa"));
	    	//Duración
	    	tv = (TextView)v.findViewById(R.id.inc_misiones_desc_tv_duracion);
	    	tv.setText(Lang.get("subasta", "duracion"));
	    	
	    	//Mostramos la recompensa
			LinearLayout llRecompensa;
			llRecompensa = (LinearLayout) v.findViewById(R.id.inc_misiones_desc_ll_recompensa);
			for(int j = 0; j < llRecompensa.getChildCount(); j++){
				LinearLayout ll = (LinearLayout) llRecompensa.getChildAt(j);
				ll.setVisibility(View.GONE);
			}
			
			JSONArray jRecompensa = m.getRecompensa();
			for(int j = 0; j < jRecompensa.length(); j++){
				JSONObject j2 = Data.getInstance(jRecompensa).getJSONObject(j).toJSONObject();
				if(Data.getInstance(j2).getInt("tipo").toInt() == 1){//Shields
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_" + Config.id_equipo + ".png"), (ImageView)v.findViewById(R.id.inc_misiones_desc_iv_shields), AnimationUtils.loadAnimation(cxt, R.anim.fade_in));
			    	((LinearLayout)llRecompensa.getChildAt(1)).setVisibility(View.VISIBLE);
			    	tv = (TextView) v.findViewById(R.id.inc_misiones_desc_tv_shields);
			    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
				} else if(Data.getInstance(j2).getInt("tipo").toInt() == 2){//Dinero
			    	((LinearLayout)llRecompensa.getChildAt(2)).setVisibility(View.VISIBLE);
			    	tv = (TextView) v.findViewById(R.id.inc_misiones_desc_tv_cash);
			    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
				} else if(Data.getInstance(j2).getInt("tipo").toInt() == 5){//Xp
			    	((LinearLayout)llRecompensa.getChildAt(0)).setVisibility(View.VISIBLE);
			    	tv = (TextView) v.findViewById(R.id.inc_misiones_desc_tv_experiencia);
			    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
				}
			}
			
			// Tutorial missions hide the duration and progress sections and start no tDesc.
			if(m.isTutorial()){
				v.findViewById(R.id.inc_misiones_desc_tv_duracion).setVisibility(View.GONE);
				v.findViewById(R.id.inc_misiones_desc_ll_duracion).setVisibility(View.GONE);
				v.findViewById(R.id.inc_misiones_desc_rl_progreso).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.inc_misiones_desc_tv_duracion).setVisibility(View.VISIBLE);
				v.findViewById(R.id.inc_misiones_desc_ll_duracion).setVisibility(View.VISIBLE);
				v.findViewById(R.id.inc_misiones_desc_rl_progreso).setVisibility(View.VISIBLE);
				
				//Progreso total
				tv = (TextView) v.findViewById(R.id.inc_misiones_desc_tv_totalprogreso);
				tv.setText(m.getProgreso() + "/" + m.getTotal());
				
				//Progreso del trabajo
	        	float progreso = (float) m.getProgreso() / m.getTotal();
	        	float longitudMaxima = Functions.convertDpToPixel(229);
	        	float newWidth = longitudMaxima * progreso;
	        	
	        	LinearLayout llBarra = (LinearLayout) v.findViewById(R.id.inc_misiones_desc_ll_barra);
	        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llBarra.getLayoutParams();
	        	lp.width = (int) newWidth;
	        	llBarra.setLayoutParams(lp);
	        	
	        	//Generamos cronómetro
				final TextView tvCrono = (TextView) v.findViewById(R.id.inc_misiones_desc_tv_cronometro);
				// Each tick reads m.getTiempo() on the timer thread and posts the formatted text
				// to the countdown view.
				tDesc = new Timer();
				tDesc.scheduleAtFixedRate(new TimerTask(){
					@Override
					public void run() {
						if(tvCrono != null){
							tvCrono.post(new Runnable(){
								@Override
								public void run() {
									if(tvCrono != null)
										tvCrono.setText(Functions.getFormattedTextFromSecs(m.getTiempo()));
								}
							});
						}
					}
				}, 0, 1000);
			}
			
			// "Later" removes only this layer. The list underneath stays up and its timer t keeps
			// running.
			v.findViewById(R.id.inc_misiones_desc_iv_later).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					tDesc.cancel();
					fminterfaz.removeLayerById(R.layout.inc_misiones_desc);
				}
			});
			tv = (TextView) v.findViewById(R.id.inc_misiones_desc_tv_later);
			tv.setText(Lang.get("misiones", "en_otro_momento"));
			
			// "Go now" stops both timers and removes both layers, then chooses a destination by
			// mission id. A fragment from getFragmentToGo comes first. The four listed ids open
			// the shop through iMisiones. Any other id only closes the layers.
			v.findViewById(R.id.inc_misiones_desc_iv_now).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					tDesc.cancel();
					t.cancel();
					fminterfaz.removeLayerById(R.layout.inc_misiones_tasks);
					fminterfaz.removeLayerById(R.layout.inc_misiones_desc);
					CommonFragment cf = getFragmentToGo(m.getId_mision());
					if(cf != null){
			        	fminterfaz.cambiarDeFragment(cf);
			        } else if(m.getId_mision()==10 || m.getId_mision()==112 || m.getId_mision()==111 || m.getId_mision()==109){
			        	fiMisiones.abrirTienda();
			        } else if(m.getId_mision()==104){
			        	tDesc.cancel();
						t.cancel();
						fminterfaz.removeLayerById(R.layout.inc_misiones_tasks);
						fminterfaz.removeLayerById(R.layout.inc_misiones_desc);
			        }
				}
			});
			tv = (TextView) v.findViewById(R.id.inc_misiones_desc_tv_now);
			tv.setText(Lang.get("misiones", "ir_ya"));
			
			final View body = v.findViewById(R.id.inc_misiones_desc_ll_contenido);
			final View botones = v.findViewById(R.id.inc_misiones_desc_ll_botones);
			
			// For tutorial missions the last three body children are left out, both here and in
			// the reveal loop below. The two counts must match, or children stay hidden or appear
			// without fading in.
			for(int k = 0; k < ((LinearLayout)body).getChildCount() - (m.isTutorial() ? 3 : 0); k++)
				((LinearLayout)body).getChildAt(k).setVisibility(View.INVISIBLE);
			
			
			botones.setVisibility(View.GONE);
			
			// The body unrolls downward over 500 ms. When that ends, the buttons slide up from two
			// of their own heights below in 100 ms, and each child fades in over 300 ms, starting
			// 100 ms × its index later. For example, four children start at 0, 100, 200 and 300
			// ms.
			ObjectAnimator animation1 = ObjectAnimator.ofFloat(body, "scaleY", 0, 1);
			animation1.setDuration(500);
			animation1.setInterpolator(new AccelerateInterpolator());
			
			animation1.addListener(new Animator.AnimatorListener(){
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {	
					botones.setVisibility(View.VISIBLE);
					botones.post(new Runnable(){
						@Override
						public void run() {
							TranslateAnimation ta = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
									Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
							ta.setDuration(100);
							ta.setInterpolator(new LinearInterpolator());
							botones.startAnimation(ta);
						}
					});
					
					for(int k = 0; k < ((LinearLayout)body).getChildCount() - (m.isTutorial() ? 3 : 0); k++){
						final View item = ((LinearLayout)body).getChildAt(k);
						
						ObjectAnimator animation3 = ObjectAnimator.ofFloat(item, "alpha", 0, 1);
						animation3.setDuration(300);
						animation3.setStartDelay(100 * k);
						animation3.addListener(new Animator.AnimatorListener(){
							@Override
							public void onAnimationStart(Animator animation) {
								item.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animator animation) {
								
							}
							@Override
							public void onAnimationEnd(Animator animation) {
								
							}
							@Override
							public void onAnimationCancel(Animator animation) {
								
							}
						});
						
						animation3.start();
					}
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			
			// Setting the pivot to the top edge before start makes the scale grow from the top,
			// not from the centre.
			ViewHelper.setPivotY(body, 0);
			
			animation1.start();
			miInterfaz.setLayer(v);
		}
    }
    
    /**
     * Builds the collect layer the same way as the description layer, without a countdown. Its
     * button removes the layer and passes the mission to iMisiones.recoger. A stamp bounces in
     * after the last child has faded in.
     */
    private void loadMisionRecoger(MiInterfaz miInterfaz, IMisiones iMisiones, Context cxt, final Mision m){
    	final View v = Layer.inflar(cxt, R.layout.inc_misiones_recoger, null, false);
        if(v != null){
        	v.setId(R.layout.inc_misiones_recoger);
        	
        	final MiInterfaz fminterfaz = miInterfaz;
    		final IMisiones fiMisiones = iMisiones;
        	TextView tv;
        	
        	//Título
			tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_titulo);
        	tv.setText(m.getTitulo());
        	//Descripción
    		tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_descripcion);
    		tv.setText(m.getTexto());
    		//Recompensa
    		tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_recompensa);
    		tv.setText(Lang.get("torneos", "recompensa"));
    		
    		//Mostramos la recompensa
			LinearLayout llRecompensa;
			llRecompensa = (LinearLayout) v.findViewById(R.id.inc_misiones_recoger_ll_recompensa);
			for(int j = 0; j < llRecompensa.getChildCount(); j++){
				LinearLayout ll = (LinearLayout) llRecompensa.getChildAt(j);
				ll.setVisibility(View.GONE);
			}
			JSONArray jRecompensa = m.getRecompensa();
			for(int j = 0; j < jRecompensa.length(); j++){
				JSONObject j2 = Data.getInstance(jRecompensa).getJSONObject(j).toJSONObject();
				if(Data.getInstance(j2).getInt("tipo").toInt() == 1){//Shields
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_" + Config.id_equipo + ".png"), (ImageView)v.findViewById(R.id.inc_misiones_recoger_iv_shields), AnimationUtils.loadAnimation(cxt, R.anim.fade_in));
			    	((LinearLayout)llRecompensa.getChildAt(1)).setVisibility(View.VISIBLE);
			    	tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_shields);
			    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
				} else if(Data.getInstance(j2).getInt("tipo").toInt() == 2){//Dinero
			    	((LinearLayout)llRecompensa.getChildAt(2)).setVisibility(View.VISIBLE);
			    	tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_cash);
			    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
				} else if(Data.getInstance(j2).getInt("tipo").toInt() == 5){//Xp
			    	((LinearLayout)llRecompensa.getChildAt(0)).setVisibility(View.VISIBLE);
			    	tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_experiencia);
			    	tv.setText(Functions.formatearNumero(Data.getInstance(j2).getInt("cantidad").toInt()));
				}
			}
    		
    		// Tutorial missions hide the progress section here. Only the last body child is left
    		// out of the reveal.
    		if(m.isTutorial()){
    			v.findViewById(R.id.inc_misiones_recoger_rl_progreso).setVisibility(View.GONE);
    		} else {
    			v.findViewById(R.id.inc_misiones_recoger_rl_progreso).setVisibility(View.VISIBLE);
    			
    			//Progreso total
				tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_progresototal);
				tv.setText(m.getProgreso() + "/" + m.getTotal());
				
				//Progreso del trabajo
	        	float progreso = (float) m.getProgreso() / m.getTotal();
	        	float longitudMaxima = Functions.convertDpToPixel(229);
	        	float newWidth = longitudMaxima * progreso;
	        	
	        	LinearLayout llBarra = (LinearLayout) v.findViewById(R.id.inc_misiones_recoger_ll_barra);
	        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llBarra.getLayoutParams();
	        	lp.width = (int) newWidth;
	        	llBarra.setLayoutParams(lp);
    		}
    		
    		v.findViewById(R.id.inc_misiones_recoger_iv_now).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					fminterfaz.removeLayerById(R.layout.inc_misiones_recoger);
					fiMisiones.recoger(m);
				}
			});
			tv = (TextView) v.findViewById(R.id.inc_misiones_recoger_tv_now);
			tv.setText(Lang.get("misiones", "recoger_ahora"));
			
			final View body = v.findViewById(R.id.inc_misiones_recoger_ll_contenido);
			final View botones = v.findViewById(R.id.inc_misiones_recoger_ll_botones);
			
			// The stamp is hidden until the stamp animation starts and makes it visible.
			v.findViewById(R.id.inc_misiones_recoger_iv_stamp).setVisibility(View.GONE);
			
			for(int k = 0; k < ((LinearLayout)body).getChildCount() - (m.isTutorial() ? 1 : 0); k++){
				((LinearLayout)body).getChildAt(k).setVisibility(View.INVISIBLE);
			}
			
			botones.setVisibility(View.GONE);
			
			ObjectAnimator animation1 = ObjectAnimator.ofFloat(body, "scaleY", 0, 1);
			animation1.setDuration(500);
			animation1.setInterpolator(new AccelerateInterpolator());
			
			animation1.addListener(new Animator.AnimatorListener(){
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					botones.setVisibility(View.VISIBLE);
					botones.post(new Runnable(){
						@Override
						public void run() {
							TranslateAnimation ta = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
									Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
							ta.setDuration(100);
							ta.setInterpolator(new LinearInterpolator());
							botones.startAnimation(ta);
						}
					});
					
					for(int k = 0; k < ((LinearLayout)body).getChildCount() - (m.isTutorial() ? 1 : 0); k++){
						final int j = k;
						final View item = ((LinearLayout)body).getChildAt(k);
						
						ObjectAnimator animation3 = ObjectAnimator.ofFloat(item, "alpha", 0, 1);
						animation3.setDuration(300);
						animation3.setStartDelay(100 * k);
						animation3.addListener(new Animator.AnimatorListener(){
							@Override
							public void onAnimationStart(Animator animation) {
								item.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animator animation) {
								
							}
							@Override
							public void onAnimationEnd(Animator animation) {
								//Tras el último elemento mostramos el sello
								if(j == ((LinearLayout)body).getChildCount() - (m.isTutorial() ? 1 : 0) - 1){
									// The stamp shrinks from 4× to normal size on both axes over
									// 750 ms with a bounce.
									ObjectAnimator animation4 = ObjectAnimator.ofFloat(v.findViewById(R.id.inc_misiones_recoger_iv_stamp), "scaleX", 4, 1);
									animation4.setDuration(750);
									animation4.setInterpolator(new BounceInterpolator());
									
									ObjectAnimator animation5 = ObjectAnimator.ofFloat(v.findViewById(R.id.inc_misiones_recoger_iv_stamp), "scaleY", 4, 1);
									animation5.setDuration(750);
									animation5.setInterpolator(new BounceInterpolator());
									
									AnimatorSet as = new AnimatorSet();
									as.playTogether(animation4, animation5);
									as.addListener(new Animator.AnimatorListener(){
										@Override
										public void onAnimationStart(Animator animation) {
											v.findViewById(R.id.inc_misiones_recoger_iv_stamp).setVisibility(View.VISIBLE);
										}
										@Override
										public void onAnimationRepeat(Animator animation) {
											
										}
										@Override
										public void onAnimationEnd(Animator animation) {
										}
										@Override
										public void onAnimationCancel(Animator animation) {
											
										}
									});
									as.start();
								}
							}
							@Override
							public void onAnimationCancel(Animator animation) {
								
							}
						});
						
						animation3.start();
					}
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			
			ViewHelper.setPivotY(body, 0);
			
			animation1.start();
			
			// Back is switched off while this layer is shown, and nothing in this method turns it
			// back on.
			miInterfaz.setBackEnabled(false);
			miInterfaz.setLayer(v);
        }
    }
    
    /**
     * Routes by state exactly as launchDynamicMision does. It is called for a tutorial mission
     * that launchMision or launchRecogerLastMision has picked out.
     */
    private void launchTutorialMision(final Mision m, final MiInterfaz miInterfaz, final IMisiones iMisiones, final Context cxt){
    	if(m.getEstado() == Mision.STATE_NEW || m.getEstado() == Mision.STATE_IN_PROGRESS){ //Se está haciendo o es nueva
    		loadMisionNueva(miInterfaz, iMisiones, cxt, m);
    	} else if(m.getEstado() == Mision.STATE_COMPLETE){ //Recoger
    		loadMisionRecoger(miInterfaz, iMisiones, cxt, m);
    	}
    }
    
    /**
     * Opens the collect layer for the first complete mission in list order and stops there. If no
     * mission is complete, nothing happens. Tutorial or not, the state sends both branches to
     * loadMisionRecoger.
     */
    public void launchRecogerLastMision(final MiInterfaz miInterfaz, final IMisiones iMisiones, final Context cxt){
    	for(int i = 0; i < lista_misiones.size(); i++){
			final Mision m = lista_misiones.get(i);
			if(m.getEstado() == Mision.STATE_COMPLETE){
				if(m.isTutorial()){
		    		launchTutorialMision(m, miInterfaz, iMisiones, cxt);
		    	} else {
		    		launchDynamicMision(miInterfaz, iMisiones, cxt, m);
		    	}
				break;
			}
    	}
    }
    
    /**
     * Returns a new fragment for each known id and null for any other id. The "go now" handler
     * relies on that null to fall through to its shop and close-only cases.
     */
    private CommonFragment getFragmentToGo(int id_mision){
    	CommonFragment fragment = null;
        switch (id_mision) {
            case 1:
                fragment = new Alineacion();
                break;
            case 2:
            case 102:
                fragment = new Entrenamiento();
                break;
            case 3:
            case 105:
                fragment = new Socios();
                break;
            case 4:
            case 100:
            case 108:
            case 200:
            case 201:
                fragment = new Retos();
                break;
            case 5:
                fragment = new Banco();
                break;
            case 6:
            case 103:
            case 107:
                fragment = new Torneos();
                break;
            case 7:
            case 101:
                fragment = new MejorarJugador();
                break;
            case 9:
                fragment = new ContratarEmpleado();
                break;
            case 110:
            	fragment = new Subastas();
            	break;
        }
        
        return fragment;
    }
    
    /**
     * Holds the instance lock, like loadPeticion and the list timer's reads. It removes missions
     * in the none state, and non-tutorial missions in progress whose time has gone negative. New,
     * complete and tutorial missions stay even when their time is negative.
     */
    synchronized private void deleteUnusedMisions(){
    	//Se recogen primero y se borran después para no modificar la lista mientras se recorre
    	List<Mision> toDelete = new ArrayList<Mision>();
    	for(Mision m: lista_misiones){
    		if(m.getEstado() == Mision.STATE_NONE)
    			toDelete.add(m);
    		else if(!m.isTutorial() && m.getEstado() == Mision.STATE_IN_PROGRESS && m.getTiempo() < 0)
    			toDelete.add(m);
    	}

    	// removeAll drops every entry equal to one that was collected, and it runs only after the
    	// loop has finished.
    	lista_misiones.removeAll(toDelete);
    }
}
