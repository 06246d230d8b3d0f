/*
 * Robolectric tests for the app's background work: push messages, local alarms, image sync and the
 * crash report. Each test boots the app through Device. It then inspects the shadows of
 * AlarmManager and NotificationManager and the request log of GameServer. d.home() sends the app
 * to the background, so a push or alarm delivered afterwards must show a notification instead of
 * the in-app layer. Alarms are identified by the category on the intent they fire: tipos() lists
 * those categories and alarma() finds the alarm that carries one. push() builds the intent that
 * runService hands to GCMIntentService.
 */
package com.fennenex.fmsscn2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fennenex.core.MainActivity;
import com.fennenex.core.Reporte;
import com.fennenex.data.Config;
import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The parts that run without a screen: push, local alarms, image sync, crash report. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest
{
	/**
	 * The Robolectric application used by every helper to reach system services and preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// MainActivity sets its crash handler once: here for this test's app
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	@Test
	public void pushRegistrationSendsTheDeviceToApns()
	{
		// The three-second wait lets the boot and the push registration finish before their
		// requests are read.
		new Device().start().waitSeconds(3);
		String token = GCMRegistrar.getRegistrationId(app);
		String post = GameServer.lastPost("apns.php");
		// Passing post as the message prints the whole form on failure. Before sign-in the email
		// is empty, and the token is always the last parameter.
		assertTrue(post, post.contains("&email=&") && post.contains("&devicemodel=") && post.endsWith("&devicetoken=" + token));

		// The next boot keeps the registration and sends the same token again
		new Device().start().waitSeconds(3);
		assertEquals(token, GCMRegistrar.getRegistrationId(app));
		// apns() keeps only the registrations that carry a token, so other apns.php calls cannot
		// hide the second send.
		assertTrue(apns().get(apns().size() - 1).endsWith("&devicetoken=" + token));
	}

	@Test
	public void pushShowsTheLayerInFrontOrANotificationWhoseTapOpensIt()
	{
		Device d = new Device().startSignedIn();
		d.runService(push("SUBASTA", "Your auction has ended"));
		d.settle();
		// While the app is in front, a push shows its message as a confirmation layer instead of a
		// notification.
		assertTrue(d.shows("inc_alerta_confirmacion_tv_msg: Your auction has ended"));
		d.tap("inc_alerta_confirmacion_cancel");

		d.home();
		d.runService(push("SOCIOS", "A new member asks to join"));
		d.settle();
		assertFalse(d.shows("A new member asks to join"));
		Notification n = shadowOf(notificaciones()).getNotification(0);
		// The notification's title comes from the push's ticker extra, and its text comes from the
		// message extra.
		assertEquals("Push", shadowOf(n).getContentTitle());
		assertEquals("A new member asks to join", shadowOf(n).getContentText());

		// Starting the intent saved in the notification opens MainActivity with the message layer,
		// and the notification is cleared.
		d.start(shadowOf(n.contentIntent).getSavedIntent()).waitSeconds(3);
		assertEquals(MainActivity.class, d.activity().getClass());
		assertTrue(d.shows("inc_alerta_confirmacion_tv_msg: A new member asks to join"));
		assertEquals(0, shadowOf(notificaciones()).size());
	}

	@Test
	public void pushKindSwitchedOffInMyAccountShowsNothing()
	{
		Device d = new Device().startSignedIn();
		d.tap("main_rl_tab_mas").tap("mas_iv_mi_cuenta").tap("mi_cuenta_iv_alertas").tap("inc_micuenta_alertas_tb_subastas");
		// The ticket changes with each session, so it is normalised before the form is compared
		// with its expected value.
		assertEquals("tipo=2&activo=0&ticket=tk-device", GameServer.lastPost("config_push.php").replaceAll("tk-\\w+", "tk-device"));

		d.runService(push("SUBASTA", "Your auction has ended"));
		d.settle();
		assertFalse(d.shows("Your auction has ended"));
		d.home();
		d.runService(push("SUBASTA", "Your auction has ended"));
		d.settle();
		// With the auction kind switched off, the push is dropped whether the app is in front or
		// in the background.
		assertEquals(0, shadowOf(notificaciones()).size());
	}

	@Test
	public void alarmsSetByHomeNotifyOrShowTheLayerAtTheirTime()
	{
		// Taking the time before the boot bounds the alarm from both sides. It was scheduled
		// between antes and now, so it must fire between antes + 300000 ms and now + 300000 ms.
		long antes = System.currentTimeMillis();
		Device d = new Device().startSignedIn();
		// Energy 8 of 10 with 240 s to the next point: full in 300 s; Cy Moor's upgrade ends in 3000 s
		ScheduledAlarm energia = alarma("3#1001");
		assertTrue(energia.triggerAtTime >= antes + 300000 && energia.triggerAtTime <= System.currentTimeMillis() + 300000);
		ScheduledAlarm mejora = alarma("1#5018");

		d.runService(shadowOf(mejora.operation).getSavedIntent());
		d.settle();
		// The upgrade alarm fires while the app is in front, so it shows a layer and posts no
		// notification.
		assertTrue(d.shows("inc_alerta_confirmacion_tv_msg: Cy Moor reached level 3."));
		assertEquals(0, shadowOf(notificaciones()).size());

		d.home();
		d.runService(shadowOf(energia.operation).getSavedIntent());
		d.settle();
		Notification n = shadowOf(notificaciones()).getAllNotifications().get(0);
		assertEquals("Your energy is full.", shadowOf(n).getContentText());
		d.start(shadowOf(n.contentIntent).getSavedIntent()).waitSeconds(3);
		assertEquals(MainActivity.class, d.activity().getClass());
	}

	@Test
	public void alarmSwitchedOffInMyAccountIsCancelledAndShowsNothing()
	{
		Device d = new Device().startSignedIn();
		// The intent is saved before the energy switch is turned off, so it can still be delivered
		// afterwards, like an alarm that fires just as the option is changed.
		Intent energia = shadowOf(alarma("3#1001").operation).getSavedIntent();
		d.tap("main_rl_tab_mas").tap("mas_iv_mi_cuenta").tap("mi_cuenta_iv_alertas").tap("inc_micuenta_alertas_tb_energia");
		assertFalse(tipos().contains("3#1001"));
		// Only the energy alarm is cancelled. The upgrade alarm stays scheduled.
		assertTrue(tipos().contains("1#5018"));

		d.home();
		d.runService(energia);
		d.settle();
		assertEquals(0, shadowOf(notificaciones()).size());

		// Switched on again, the pending alarm is set again
		d.start(new Intent(app, Launcher.class)).waitSeconds(3);
		d.tap("main_rl_tab_mas").tap("mas_iv_mi_cuenta").tap("mi_cuenta_iv_alertas").tap("inc_micuenta_alertas_tb_energia");
		assertTrue(tipos().contains("3#1001"));
	}

	@Test
	public void leagueAlarmKeepsTheRemainingSecondsWhenALaterAnswerComes() throws Exception
	{
		// The bank's answer carries a league calendar entry 1800 s ahead; the deposit's answer has no league data
		String ligas = GameServer.file("liga.php/ligas.json").replace("\"calendario\": []", "\"calendario\": [{\"key\": 7, \"contador\": 1800, \"texto\": \"Match\"}]");
		// substring(1) drops the opening brace of the bank answer, so the ligas object is joined
		// as the first member of the same JSON object, inside usuario.
		GameServer.answer("banco.php", "dame_datos", "{\"usuario\": {\"ligas\": " + ligas + "}," + GameServer.file("banco.php/dame_datos.json").substring(1));
		Device d = new Device().startSignedIn().tap("main_rl_tab_finanzas").tap("finanzas_iv_banco");
		// The calendar entry with key 7 schedules an alarm with category 4#7.
		assertTrue(tipos().contains("4#7"));

		Thread.sleep(3000);
		d.type("banco_et_cantidad_a_ingresar", "10000").tap("banco_iv_ingresar").tap("inc_alerta_confirmacion_sino_iv_si");
		long resto = alarma("4#7").triggerAtTime - System.currentTimeMillis();
		// After about three seconds of real time, roughly 1797000 ms should remain. A value in
		// this window shows the alarm kept its count from the first answer instead of being reset
		// to 1800 s or cancelled by the deposit's answer.
		assertTrue(resto > 1780000 && resto < 1800000);
	}

	@Test
	public void imageSyncFetchesRefetchesAndDeletesUntilTheListIsEmpty() throws Exception
	{
		// Cached images are named by the MD5 of their image name, matching the file names the
		// image loader uses, so the test can seed and check files directly.
		String cache = Config.setCacheDir(app).getAbsolutePath() + "/";
		File nueva = new File(cache + new Md5FileNameGenerator().generate("mobile.shield_101.png"));
		File cambiada = new File(cache + new Md5FileNameGenerator().generate("mobile.promo_welcome.png"));
		File vieja = new File(cache + new Md5FileNameGenerator().generate("mobile.promo_old.png"));
		Files.write(cambiada.toPath(), "old".getBytes());
		Files.write(vieja.toPath(), "old".getBytes());

		new Device().startSignedIn();
		byte[] png = Files.readAllBytes(nueva.toPath());
		// Byte 1 of any PNG signature is 'P', so this shows that a real image was downloaded.
		assertEquals('P', png[1]);
		// The changed image is fetched again and now holds the same bytes as the new one. The
		// stale image is deleted.
		assertArrayEquals(png, Files.readAllBytes(cambiada.toPath()));
		assertFalse(vieja.exists());

		List<String> posts = new ArrayList<String>();
		for(String[] r : GameServer.requests())
			if(r[0].endsWith("/listado_imagenes_background.php"))
				posts.add(r[1]);
		// Exactly two list requests are made. The first has empty updatesImagenes, and the second
		// sends back the value saved from the first answer. The second answer lists nothing, so
		// syncing stops.
		assertEquals(2, posts.size());
		assertTrue(posts.get(0).startsWith("prefijoImagenes=mobile.&updatesImagenes=&ticket=tk-"));
		assertTrue(posts.get(1).startsWith("prefijoImagenes=mobile.&updatesImagenes=0:20140601&"));
		assertEquals("0:20140601", PreferenceManager.getDefaultSharedPreferences(app).getString("updatesImagenes", null));
	}

	@Test
	public void crashOpensTheReportAndSendsIt()
	{
		Device d = new Device().startSignedIn();
		// Calling the installed handler directly sends the report without the test thread ending.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
		d.settle();
		assertEquals(Reporte.class, d.activity().getClass());
		assertTrue(d.shows("mantenimiento_tv_titulo: Error"));
		assertTrue(d.shows("mantenimiento_tv_reporte_mensaje: Something went wrong. The report will be sent."));
		String post = GameServer.lastPost("error_guarda_log.php");
		// The exception text is URL-encoded in the form, so ": " arrives as %3A%20.
		assertTrue(post, post.startsWith("lic=10000&data=java.lang.IllegalStateException%3A%20broken") && post.contains("&ticket=tk-"));
	}

	// What the GCM stand-in hands to GCMIntentService when a push arrives
	private Intent push(String accion, String mensaje)
	{
		// The class name is set explicitly, so runService delivers the intent to GCMIntentService.
		// accion picks the kind of push, which the alert settings can switch off.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.setClassName(app, GCMIntentService.class.getName());
		i.putExtra("accion", accion);
		i.putExtra("ticker", "Push");
		i.putExtra("message", mensaje);
		return i;
	}

	private List<String> apns()
	{
		List<String> l = new ArrayList<String>();
		for(String[] r : GameServer.requests())
			if(r[0].endsWith("/apns.php") && r[1].contains("devicetoken="))
				l.add(r[1]);
		return l;
	}

	private NotificationManager notificaciones()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<ScheduledAlarm> alarmas()
	{
		// Returns the alarms that the app currently has scheduled with AlarmManager, as the shadow
		// records them.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private List<String> tipos()
	{
		List<String> l = new ArrayList<String>();
		for(ScheduledAlarm a : alarmas())
			l.addAll(shadowOf(a.operation).getSavedIntent().getCategories());
		return l;
	}

	private ScheduledAlarm alarma(String tipo)
	{
		for(ScheduledAlarm a : alarmas())
			if(shadowOf(a.operation).getSavedIntent().hasCategory(tipo))
				return a;
		// The failure message lists the categories that are present, to show which alarms were
		// scheduled instead.
		throw new AssertionError("no alarm " + tipo + " in " + tipos());
	}
}
