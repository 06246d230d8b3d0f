package com.fennenex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.fennenex.commons.CommonActivity;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.compat.Compatibility;
import com.fennenex.data.Config;
import com.fennenex.data.GestorAlarmas;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.LigasDirecto;
import com.fennenex.data.Misiones;
import com.fennenex.data.Plantilla;
import com.fennenex.data.Promo;
import com.fennenex.data.Usuario;
import com.fennenex.data.UsuarioGraph;
import com.fennenex.interfaces.IReset;
import com.fennenex.interfaces.InterfazDeRetorno;
import com.fennenex.playgames.GPSController;
import com.fennenex.playgames.GameHelper;
import com.fennenex.services.ScheduleClient;
import com.fennenex.tools.Functions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Host of every screen, started by Login with the home data. Screens stack (added, never
 * replaced) in main_fl_contenedor over Home, which stays at the bottom; the tab bar opens Equipo,
 * Finanzas and Mas over Home. Layers, the loading overlay and the animated header are the
 * activity's own.
 */
public class MainActivity extends CommonActivity implements InterfazDeRetorno
{
	/** The Launcher at the bottom of the task; set by Launcher. */
	public static IReset ireset;
	public static SharedPreferences p;
	
	private JSONObject datosHome;
	private Bundle notificacion;
	private ScheduleClient scheduleClient;
	private Chartboost chartboost = null;
	
	// Pantallas apiladas; la primera es Home
	private List<Fragment> lPantallas = new ArrayList<Fragment>();
	// Capas abiertas al apilar cada pantalla; las de encima son suyas
	private Map<Fragment, Integer> capasDebajo = new WeakHashMap<Fragment, Integer>();
	private Handler handler = new Handler();
	
	private boolean isBackEnabled = true;
	private boolean checkBack = false;
	private Runnable rBack = null;
	
	private boolean isMenuActivo = true;
	private String lastTab = "home";
	private static final int[] tabs = {R.id.main_rl_tab_home, R.id.main_rl_tab_equipo, R.id.main_rl_tab_finanzas, R.id.main_rl_tab_mas};
	private static final int[] badges = {R.id.main_tv_badge_0, R.id.main_tv_badge_1, R.id.main_tv_badge_2, R.id.main_tv_badge_3};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// No screen is restored: Home is built again from the extras, and without a ticket it sends
		// the game back to the Launcher.
		super.onCreate(null);
		
		setContentView(R.layout.main);
		
		p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		GestorAlarmas.getInstance().loadSharedPref(p);
		
		// Un fallo sin capturar abre Reporte
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ManejadorReporte))
			Thread.setDefaultUncaughtExceptionHandler(new ManejadorReporte(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
		
		try
		{
			datosHome = new JSONObject(getIntent().getStringExtra("datos_home"));
		}
		catch(Exception e)
		{
			datosHome = new JSONObject();
		}
		notificacion = getIntent().getBundleExtra("notificacion");
		
		scheduleClient = new ScheduleClient(this);
		
		if(Config.config_chartboost_abierto)
		{
			chartboost = Chartboost.sharedChartboost();
			chartboost.onCreate(this, Config.config_chartboost_appid, Config.config_chartboost_appsignature, null);
		}
		
		GPSController.GetInstancia().GPSOnCreate(this, true, Compatibility.debuggable, null);
		
		for(int tab : tabs)
			findViewById(tab).setOnClickListener(oclTab);
		
		// Avisos (push y alarmas locales) con el juego abierto
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(brNotificacion, new IntentFilter("NOTIFICACION"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(brNotificacion, new IntentFilter("NOTIFICACION"));
		
		cambiarDeFragment(new Home());
		setTab("home");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		GPSController.GetInstancia().GPSOnStart(this);
	}
	
	@Override
	protected void onStop()
	{
		GPSController.GetInstancia().GPSOnStop();
		// Keeps the local alarms' record for the next start (Login loads it).
		GestorAlarmas.getInstance().saveJson();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(brNotificacion);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GPSController.GetInstancia().GPSOnActivityResult(this, requestCode, resultCode, data);
	}
	
	// ----------------------------------------------------------
	// PANTALLAS
	
	@Override
	public void cambiarDeFragment(Fragment fragment)
	{
		cambiarDeFragment(fragment, false);
	}
	
	/**
	 * With verificarUltimoFragment, a screen of the same class as the top one is not stacked again
	 * (a second tap before the first has opened it).
	 */
	@Override
	public void cambiarDeFragment(Fragment fragment, boolean verificarUltimoFragment)
	{
		if(verificarUltimoFragment && !lPantallas.isEmpty() && lPantallas.get(lPantallas.size() - 1).getClass() == fragment.getClass())
			return;
		
		getSupportFragmentManager().beginTransaction().add(R.id.main_fl_contenedor, fragment).commitAllowingStateLoss();
		lPantallas.add(fragment);
		capasDebajo.put(fragment, getParentViewContainer().getChildCount());
		mostrarCima();
	}
	
	/**
	 * Closes the top screen. Home, at the bottom, is never closed.
	 */
	@Override
	public void finishFragment()
	{
		if(lPantallas.size() > 1)
		{
			// The list drops it first, so the refreshes its onDestroyView asks for reach the screen
			// under it.
			Fragment f = lPantallas.remove(lPantallas.size() - 1);
			getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
			mostrarCima();
			if(lPantallas.size() == 1)
				setTab("home");
		}
	}
	
	/**
	 * Leaves Home alone and puts the tab's screen (none for Home) over it.
	 */
	private void abrirSeccion(Fragment seccion)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		while(lPantallas.size() > 1)
			ft.remove(lPantallas.remove(lPantallas.size() - 1));
		if(seccion != null)
		{
			ft.add(R.id.main_fl_contenedor, seccion);
			lPantallas.add(seccion);
			capasDebajo.put(seccion, getParentViewContainer().getChildCount());
		}
		ft.commitAllowingStateLoss();
		mostrarCima();
	}
	
	/**
	 * Once the transactions have run, only the top screen is shown.
	 */
	private void mostrarCima()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i = 0; i < lPantallas.size(); i++)
				{
					View v = lPantallas.get(i).getView();
					if(v != null)
						v.setVisibility(i == lPantallas.size() - 1 ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
	}
	
	/** The top screen, while it has its view. */
	private CommonFragment getCima()
	{
		if(lPantallas.isEmpty()) return null;
		Fragment f = lPantallas.get(lPantallas.size() - 1);
		return (f instanceof CommonFragment && f.getView() != null) ? (CommonFragment) f : null;
	}
	
	/** The highest stacked screen of that class that has its view. */
	private <T> T getPantalla(Class<T> c)
	{
		for(int i = lPantallas.size() - 1; i >= 0; i--)
			if(c.isInstance(lPantallas.get(i)) && lPantallas.get(i).getView() != null)
				return c.cast(lPantallas.get(i));
		return null;
	}
	
	// ----------------------------------------------------------
	// MENU
	
	private View.OnClickListener oclTab = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(!isMenuActivo) return;
			
			String tab = (String) v.getTag();
			Fragment cima = lPantallas.get(lPantallas.size() - 1);
			setTab(tab);
			
			if(tab.equals("home"))
				abrirSeccion(null);
			else if(tab.equals("equipo") && !(lPantallas.size() == 2 && cima instanceof Equipo))
				abrirSeccion(new Equipo());
			else if(tab.equals("finanzas") && !(lPantallas.size() == 2 && cima instanceof Finanzas))
				abrirSeccion(new Finanzas());
			else if(tab.equals("mas") && !(lPantallas.size() == 2 && cima instanceof Mas))
				abrirSeccion(new Mas());
		}
	};
	
	/** Marks the tab whose tag is given ("home", "equipo", "finanzas", "mas"). */
	@Override
	public void setTab(String tab)
	{
		lastTab = tab;
		for(int id : tabs)
			findViewById(id).setSelected(tab.equals(findViewById(id).getTag()));
	}
	
	@Override
	public void setLastTab()
	{
		setTab(lastTab);
	}
	
	/** While a match plays the tabs are dimmed and do nothing. */
	@Override
	public void setMenuActive(boolean activo)
	{
		if(activo == isMenuActivo) return;
		isMenuActivo = activo;
		findViewById(R.id.main_ll_menu).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), activo ? R.anim.enabled : R.anim.disabled));
		if(activo)
			setLastTab();
	}
	
	/** The tab badges, 0 to 3 as the tabs; 2 (Finanzas) counts the partner requests. */
	@Override
	public TextView getBadgeIconTextView(int element)
	{
		return (element >= 0 && element < badges.length) ? (TextView) findViewById(badges[element]) : null;
	}
	
	@Override
	public View getAnimHeader()
	{
		return findViewById(R.id.main_rl_anim_header);
	}
	
	@Override
	public ViewGroup getParentViewContainer()
	{
		return (ViewGroup) findViewById(R.id.layer_generic);
	}
	
	// ----------------------------------------------------------
	// BACK
	
	@Override
	public void setBackEnabled(boolean enabled)
	{
		isBackEnabled = enabled;
	}
	
	@Override
	public void checkBackRunnable(boolean check, Runnable r)
	{
		checkBack = check;
		rBack = r;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		
		if(isBackEnabled)
		{
			// La capa de arriba al pulsar (el back runnable puede abrir otra encima)
			View capa = getLastLayer();
			
			// Ejecutar back runnable
			if(rBack != null)
			{
				Runnable r = rBack;
				rBack = null;
				
				if(checkBack)
				{
					checkBack = false;
					r.run();
					return true;
				}
				
				r.run();
			}
			
			// Si hay capas abiertas, se cierra la ultima
			if(capa != null)
			{
				if(getLayerById(R.layout.mantenimiento) != null)
					Functions.exit();
				else
				{
					removeLayerN(getParentViewContainer().indexOfChild(capa));
					// Una pantalla que se muestra como capa sobre vacio se cierra con su capa, como con su boton de cerrar
					Fragment f = lPantallas.get(lPantallas.size() - 1);
					if(f.getView() != null && f.getView().findViewById(R.id.vacio_raiz) != null && getParentViewContainer().getChildCount() <= capasDebajo.get(f))
						finishFragment();
				}
			}
			// Si no, se cierra la pantalla de arriba
			else if(lPantallas.size() > 1)
			{
				Fragment f = lPantallas.get(lPantallas.size() - 1);
				if(f instanceof Alineacion && ((Alineacion) f).isTerrenoEditando())
				{
					// Editing: asks before leaving without saving.
					((Alineacion) f).rAlerta.run();
				}
				else if(f instanceof SprintsJugar)
				{
					// An ended sprint shows its summary, whose buttons close the screen.
					((SprintsJugar) f).shouldFinish();
					if(getLayerById(R.layout.inc_sprints_jugar_resumen) == null)
						finishFragment();
				}
				else
					finishFragment();
			}
			// En Home se sale del juego
			else
				Functions.exit();
		}
		
		return true;
	}
	
	// ----------------------------------------------------------
	// DATOS Y SERVICIOS
	
	@Override
	public JSONObject getHomeFirstData()
	{
		return datosHome;
	}
	
	@Override
	public Bundle getHomeNotificacion()
	{
		return notificacion;
	}
	
	@Override
	public ScheduleClient getScheduleClient()
	{
		return scheduleClient;
	}
	
	/**
	 * GPSController keeps its GameHelper to itself (the hooks above drive it), and
	 * Usuario.sendLeaderboardScores, the only reader, sends nothing.
	 */
	@Override
	public GameHelper getGameHelper()
	{
		return null;
	}
	
	/** Set up when config_chartboost_abierto, null otherwise. */
	@Override
	public Chartboost getChartboost()
	{
		return chartboost;
	}
	
	/**
	 * After logging out or deleting the account: back to Login, which then shows the sign-in menu,
	 * with nothing left of the previous user.
	 */
	@Override
	public void reiniciar()
	{
		Usuario.getInstance().reset();
		Ligas.getInstance().reset();
		LigasDirecto.getInstance().reset();
		Misiones.getInstance().reset();
		Plantilla.getInstance().reset();
		Promo.getInstance().reset();
		UsuarioGraph.getInstance().reset();
		Config.ticket = "";
		
		Intent i = new Intent(this, Login.class);
		i.putExtra("logout", true);
		startActivity(i);
		finish();
	}
	
	/**
	 * The session ticket is gone (the process was restored): the boot starts again from the
	 * Launcher, or from the package's launch activity when the Launcher is gone too.
	 */
	@Override
	public void reiniciarToLauncher()
	{
		if(ireset != null)
			ireset.reset();
		else
		{
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if(i != null)
			{
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		}
		finish();
	}
	
	// ----------------------------------------------------------
	// NOTIFICACIONES
	
	/**
	 * NOTIFICACION broadcasts (BackgroundService, NotifyService) while the game is open.
	 */
	private BroadcastReceiver brNotificacion = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle b = intent.getBundleExtra("notificacion");
			if(b != null)
			{
				String tipo = b.getString("accion");
				// Any other accion (energy and league alarms) shows nothing.
				if("SUBASTA".equals(tipo))
					loadSubastaLayer(b);
				else if("ENTRENAMIENTO".equals(tipo))
					loadEntrenandoLayer(b);
				else if("MEJORAR".equals(tipo))
					loadMejorarLayer(b);
				else if("SOCIOS".equals(tipo))
					loadSociosLayer(b);
			}
		}
	};
	
	@Override
	public void loadSubastaLayer(Bundle b)
	{
		loadNotificacionLayer(b, new Subastas());
	}
	
	@Override
	public void loadEntrenandoLayer(Bundle b)
	{
		loadNotificacionLayer(b, new Entrenamiento());
	}
	
	@Override
	public void loadMejorarLayer(Bundle b)
	{
		loadNotificacionLayer(b, new MejorarJugador());
	}
	
	@Override
	public void loadSociosLayer(Bundle b)
	{
		loadNotificacionLayer(b, new Socios());
	}
	
	/**
	 * The notice's message, with "see" to the screen it is about and "cancel".
	 */
	private void loadNotificacionLayer(Bundle b, final Fragment pantalla)
	{
		View v = Layer.inflar(getApplicationContext(), R.layout.inc_alerta_confirmacion, null, false);
		
		if(v != null)
		{
			v.setId(R.layout.inc_alerta_confirmacion);
			
			((ImageView)v.findViewById(R.id.inc_alerta_confirmacion_iv)).setImageResource(R.drawable.alert_ok);
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_tv_msg)).setText(b.getString("message"));
			
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_cancel)).setText(Lang.get("comun", "btn_cancelar"));
			v.findViewById(R.id.inc_alerta_confirmacion_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removeLayerById(R.layout.inc_alerta_confirmacion);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_alerta_confirmacion_ok)).setText(Lang.get("comun", "ver"));
			v.findViewById(R.id.inc_alerta_confirmacion_ok).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removeLayerById(R.layout.inc_alerta_confirmacion);
					cambiarDeFragment(pantalla);
				}
			});
			
			setLayer(v);
		}
	}
	
	// ----------------------------------------------------------
	// INTERFAZ DE RETORNO: refresca las pantallas que quedan debajo
	
	/** Retos, Mensajes or EscudosCash closed: Home's own refresh from the server (badges, promotions, support notice ...). */
	@Override
	public void updateHome()
	{
		Home h = getPantalla(Home.class);
		if(h != null)
			h.loadDelayedData(0);
	}
	
	/** The header of the screen now on top, with the +/- changes animated. */
	@Override
	public void updateHeader()
	{
		CommonFragment f = getCima();
		if(f != null)
			f.actualizarCabecera(true);
	}
	
	/** ContratarEmpleado closed: the hired staff shows in Equipo and in the slots. */
	@Override
	public void updateEquipo()
	{
		Equipo eq = getPantalla(Equipo.class);
		if(eq != null)
			eq.loadResources();
		Entrenamiento en = getPantalla(Entrenamiento.class);
		if(en != null)
			en.loadDatos();
		MejorarJugador mj = getPantalla(MejorarJugador.class);
		if(mj != null)
			mj.loadData();
	}
	
	/** Any screen closed: the partners badge, and Finanzas itself when it is back on top. */
	@Override
	public void updateFinanzas()
	{
		Finanzas f = getPantalla(Finanzas.class);
		if(f != null)
		{
			f.updateSociosBadge();
			if(f == getCima())
				f.loadResources();
		}
	}
	
	/** LigaVacantes bought a place: Liga redrawn with the new league data. */
	@Override
	public void updateLiga(JSONObject liga_aux)
	{
		Liga l = getPantalla(Liga.class);
		if(l != null)
		{
			l.setReceivedData(liga_aux);
			l.loadDatos();
		}
	}
	
	/**
	 * A match, a tournament or a pack closed: the tournament screen now on top is reloaded
	 * (Torneos on the world id_copa).
	 */
	@Override
	public void updateTorneos(int id_copa)
	{
		CommonFragment f = getCima();
		if(f instanceof TorneoInside)
			((TorneoInside) f).loadRanking();
		else if(f instanceof TorneosPack)
			((TorneosPack) f).loadData();
		else if(f instanceof Torneos)
			((Torneos) f).loadData(id_copa);
	}
	
	/** RetosHistorico closed: its unread badge is cleared. */
	@Override
	public void updateRetos()
	{
		Retos r = getPantalla(Retos.class);
		if(r != null)
			r.hideUpdateHistoricoBadgeIcon();
	}
	
	/** MejorarJugadorPreview closed: the improving slots and Home's improving bar. */
	@Override
	public void updateMejorarJugador()
	{
		MejorarJugador mj = getPantalla(MejorarJugador.class);
		if(mj != null)
			mj.loadData();
		Home h = getPantalla(Home.class);
		if(h != null)
			h.loadMejorando();
	}
	
	/** Tienda closed: the bottles count in Alineacion and Entrenamiento. */
	@Override
	public void updateBebidasIsotonicas()
	{
		Alineacion a = getPantalla(Alineacion.class);
		if(a != null)
			a.updateBebidasIsotonicas();
		Entrenamiento en = getPantalla(Entrenamiento.class);
		if(en != null)
			en.updateBebidasIsotonicas();
	}
	
	/** Any screen closed: the section buttons of the one on top and the squad count in Subastas. */
	@Override
	public void updateAll()
	{
		CommonFragment f = getCima();
		if(f != null)
			f.actualizarBotones();
		Subastas s = getPantalla(Subastas.class);
		if(s != null)
			s.updateNumPlantilla();
	}
	
	/** The ad banner of the screen on top. */
	@Override
	public void setPublicidadVisibilityIdr(int visibility)
	{
		CommonFragment f = getCima();
		if(f != null)
			f.setPublicidadVisibility(visibility);
	}
	
	// ----------------------------------------------------------
	// REPORTE
	
	/**
	 * Opens Reporte with the crash and what it needs to send it from a fresh process, then lets
	 * the previous handler end the process.
	 */
	private static class ManejadorReporte implements Thread.UncaughtExceptionHandler
	{
		private Context cxt;
		private Thread.UncaughtExceptionHandler anterior;
		
		ManejadorReporte(Context cxt, Thread.UncaughtExceptionHandler anterior)
		{
			this.cxt = cxt;
			this.anterior = anterior;
		}
		
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			
			Intent i = new Intent(cxt, Reporte.class);
			i.putExtra("textos", Lang.getJSONTexts() != null ? Lang.getJSONTexts().toString() : "");
			i.putExtra("reporte", sw.toString());
			i.putExtra("idioma", Usuario.getInstance().getIdioma());
			i.putExtra("id", Usuario.getInstance().getUserId());
			i.putExtra("nombre", Usuario.getInstance().getNombre());
			i.putExtra("lic", Config.lic);
			i.putExtra("ticket", Config.ticket);
			i.putExtra("gameUrl", Config.gameURL);
			i.putExtra("version", Compatibility.getAppVersionName(cxt));
			i.putExtra("config_php_base_url", Config.config_php_base_url);
			i.putExtra("debug", Compatibility.debuggable);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			cxt.startActivity(i);
			
			if(anterior != null)
				anterior.uncaughtException(t, e);
		}
	}
}
