package com.fennenex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenex.fmsscn2014.Launcher;
import com.fennenex.stubserver.GameServer;

import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Plays the device's part under Robolectric: starts the activities and services the app asks for,
 * taps, types, presses back, lets the looper and the stand-in server's calls finish, and shows the screen.
 */
public class Device
{
	private final List<ActivityController<? extends Activity>> pila = new ArrayList<>();
	/** False once the player went to the device's home screen. */
	private boolean delante = true;
	/** What the app asked other apps to open (browser, store ...), in order. */
	public final List<Intent> fuera = new ArrayList<>();

	/** Starts the game server stand-in and the app as its launcher icon does. */
	public Device start()
	{
		// A new app: the animation library keeps its animations and handler on this thread between runs
		ValueAnimator.clearAllAnimations();
		try
		{
			Field f = ValueAnimator.class.getDeclaredField("sAnimationHandler");
			f.setAccessible(true);
			((ThreadLocal<?>) f.get(null)).remove();
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		// The layers' endless animations: with vsync 15 ms ahead of the looper's clock, each nineoldandroids
		// frame falls due at once and the looper never gets past it
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		GameServer.start();
		return start(new Intent(RuntimeEnvironment.getApplication(), Launcher.class));
	}

	/** Starts the app on a device that signed in before: Login signs in by itself and opens the main screen. */
	public Device startSignedIn()
	{
		GameServer.variant("apns.php", null, "login");
		return start().waitSeconds(3);
	}

	@SuppressWarnings("unchecked")
	public Device start(Intent intent)
	{
		try
		{
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			delante = true;
			pila.add(Robolectric.buildActivity(c, intent).setup());
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		return settle();
	}

	public Activity activity()
	{
		return pila.get(pila.size() - 1).get();
	}

	/** Runs the looper, the server calls, and the activities and services started meanwhile, until all is quiet. */
	public Device settle()
	{
		long fin = System.currentTimeMillis() + 20000;
		long quieto = System.currentTimeMillis();
		while(System.currentTimeMillis() < fin)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean trabajo = siguiente();
			// The screen is drawn, as a device does each frame (some views measure themselves there)
			if(!pila.isEmpty())
				dibujar();
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if(trabajo || pool.getTaskCount() > pool.getCompletedTaskCount() || GameServer.inFlight() > 0 || System.currentTimeMillis() - GameServer.lastRequestTime() < 300)
				quieto = System.currentTimeMillis();
			else if(System.currentTimeMillis() - quieto > 300)
				break;
			try { Thread.sleep(20); } catch(InterruptedException e) { break; }
		}
		return this;
	}

	/** Lets simulated time pass, running what falls due. */
	public Device waitSeconds(double s)
	{
		for(int i = 0; i < s * 10; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			siguiente();
		}
		return settle();
	}

	/** The home key: the game goes to the background, as the device's task list then shows. */
	public Device home()
	{
		delante = false;
		pila.get(pila.size() - 1).pause().stop();
		return settle();
	}

	// The device's task list: the game's top activity while it is in front, the home screen otherwise
	private void tareas()
	{
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = delante && !pila.isEmpty() ? activity().getComponentName() : new ComponentName("com.android.launcher", "com.android.launcher.Home");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	// Starts what the app asked for: one activity or service a call
	private boolean siguiente()
	{
		Application app = RuntimeEnvironment.getApplication();
		boolean hecho = false;
		tareas();
		if(!pila.isEmpty())
		{
			Intent i = shadowOf(activity()).getNextStartedActivity();
			if(i != null && i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName()))
			{
				if((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
					while(pila.size() > 1 && !pila.get(pila.size() - 1).get().getClass().getName().equals(i.getComponent().getClassName()))
						pila.remove(pila.size() - 1).pause().stop().destroy();
				start(i);
				hecho = true;
			}
			else if(i != null)
				fuera.add(i);
		}
		Intent s = shadowOf(app).getNextStartedService();
		if(s != null && s.getComponent() != null)
		{
			runService(s);
			hecho = true;
		}
		while(pila.size() > 1 && activity().isFinishing())
		{
			pila.remove(pila.size() - 1).pause().stop().destroy();
			pila.get(pila.size() - 1).resume();
			hecho = true;
		}
		return hecho;
	}

	@SuppressWarnings("unchecked")
	public void runService(Intent s)
	{
		try
		{
			Class<?> c = Class.forName(s.getComponent().getClassName());
			if(IntentService.class.isAssignableFrom(c))
				Robolectric.buildIntentService((Class<IntentService>) c, s).create().handleIntent().destroy();
			else
				Robolectric.buildService((Class<Service>) c, s).create().startCommand(0, 1);
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The shown view with this id name; "name:n" picks the n-th of several (from 1), else the last drawn. */
	public View find(String idName)
	{
		String[] p = idName.split(":");
		int id = activity().getResources().getIdentifier(p[0], "id", activity().getPackageName());
		List<View> vs = new ArrayList<>();
		recoger(activity().getWindow().getDecorView(), vs);
		List<View> encontrados = new ArrayList<>();
		for(View v : vs)
			if(v.getId() == id && v.isShown())
				encontrados.add(v);
		int n = p.length > 1 ? Integer.parseInt(p[1]) : encontrados.size();
		if(n < 1 || n > encontrados.size())
			throw new AssertionError("no view on screen: " + idName);
		return encontrados.get(n - 1);
	}

	public Device tap(String idName)
	{
		find(idName).performClick();
		return settle();
	}

	public Device type(String idName, String text)
	{
		((EditText) find(idName)).setText(text);
		return settle();
	}

	public Device back()
	{
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return settle();
	}

	/** The texts on screen, a line each, with their view-id names; "[tap]" marks what can be tapped. */
	public String screen()
	{
		return screen(true);
	}

	// With "numerados", an id that several shown views share gets ":n" (what tap and type take)
	private String screen(boolean numerados)
	{
		List<View> vs = new ArrayList<>();
		recoger(activity().getWindow().getDecorView(), vs);
		List<View> mostrados = new ArrayList<>();
		java.util.Map<Integer, Integer> veces = new java.util.HashMap<>(), vista = new java.util.HashMap<>();
		for(View v : vs)
			if(v.isShown() && (!texto(v).isEmpty() || v.hasOnClickListeners() && v.getId() != View.NO_ID))
			{
				mostrados.add(v);
				veces.merge(v.getId(), 1, Integer::sum);
			}
		StringBuilder sb = new StringBuilder();
		for(View v : mostrados)
		{
			int k = vista.merge(v.getId(), 1, Integer::sum);
			sb.append(nombre(v)).append(numerados && v.getId() != View.NO_ID && veces.get(v.getId()) > 1 ? ":" + k : "").append(v.hasOnClickListeners() ? " [tap]" : "")
				.append(texto(v).isEmpty() ? "" : ": " + texto(v).replace('\n', ' ')).append('\n');
		}
		return sb.toString();
	}

	private static String texto(View v)
	{
		return v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
	}

	/** True when some shown view holds this text. */
	public boolean shows(String texto)
	{
		return screen(false).contains(texto);
	}

	private Bitmap pantalla;

	private Bitmap dibujar()
	{
		View root = activity().getWindow().getDecorView().getRootView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		if(pantalla == null || pantalla.getWidth() != w || pantalla.getHeight() != h)
			pantalla = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		pantalla.eraseColor(0);
		root.draw(new Canvas(pantalla));
		return pantalla;
	}

	/** The screen as a PNG under target/screens, without the fading copies of layers already closed. */
	public File picture(String name)
	{
		List<View> vs = new ArrayList<>();
		recoger(activity().getWindow().getDecorView(), vs);
		for(View v : vs)
			if(v instanceof ViewGroup)
				((ViewGroup) v).clearDisappearingChildren();
		Bitmap b = dibujar();
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(f))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return f;
	}

	private String nombre(View v)
	{
		if(v.getId() == View.NO_ID)
			return "-";
		try
		{
			return v.getResources().getResourceEntryName(v.getId());
		}
		catch(Exception e)
		{
			return "#" + v.getId();
		}
	}

	private static void recoger(View v, List<View> vs)
	{
		vs.add(v);
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				recoger(((ViewGroup) v).getChildAt(i), vs);
	}
}
