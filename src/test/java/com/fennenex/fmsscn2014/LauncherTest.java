/*
 * Robolectric tests of the boot path from Launcher. The first test checks a normal boot that
 * reaches Login after the boot and push-registration requests. The second test switches the
 * boot.php answer between maintenance, obsolete and error, and finally stops GameServer, checking
 * each screen that results. Every Device is given three seconds of simulated time for the boot to
 * finish.
 */
package com.fennenex.fmsscn2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennenex.core.Login;
import com.fennenex.data.Config;
import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;
import com.google.android.gcm.GCMRegistrar;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	@Test
	public void bootReachesTheLoginMenu()
	{
		Device d = new Device().start();
		// Straight after start the app is still on Launcher. Only after the wait does it move to
		// Login.
		assertEquals(Launcher.class, d.activity().getClass());
		d.waitSeconds(3);

		assertTrue(GameServer.lastPost("boot.php").contains("lic=10000"));
		// The boot answer sets the game URL that later requests use.
		assertEquals("http://127.0.0.1:18765/android/", Config.gameURL);
		assertFalse(GCMRegistrar.getRegistrationId(d.activity()).isEmpty());
		assertTrue(GameServer.lastPost("apns.php").contains("devicetoken=" + GCMRegistrar.getRegistrationId(d.activity())));
		assertEquals(Login.class, d.activity().getClass());
		assertTrue(d.shows("login_tv_anonima: Play now"));
		assertTrue(d.shows("login_tv_facebook"));
		assertTrue(d.shows("login_tv_ftb_account"));
	}

	@Test
	public void bootErrorsShowTheirLayers()
	{
		GameServer.variant("boot.php", null, "mantenimiento");
		Device d = new Device().start().waitSeconds(3);
		assertTrue(d.find("mantenimiento_ll_mantenimiento").isShown());
		assertTrue(d.shows("mantenimiento_tv_titulo: Closed for maintenance"));
		assertEquals(Launcher.class, d.activity().getClass());

		GameServer.variant("boot.php", null, "obsoleto");
		d = new Device().start().waitSeconds(3);
		d.tap("mantenimiento_tv_link");
		// d.fuera records intents that leave the app. The update link opens the store page for
		// this package.
		assertTrue(d.fuera.get(0).getDataString().contains("details?id=com.fennenex.fmsscn2014"));

		GameServer.variant("boot.php", null, "error");
		d = new Device().start().waitSeconds(3);
		assertTrue(d.find("inc_alerta_error_tv_msg").isShown());

		// The server is stopped to make the boot fail for lack of a connection. The finally block
		// restarts it even if the assertion fails, so later tests can reach it.
		GameServer.start().stop();
		try
		{
			d = new Device().start(new Intent(RuntimeEnvironment.getApplication(), Launcher.class)).waitSeconds(3);
			assertTrue(d.shows(d.activity().getString(R.string.check_inet)));
		}
		finally
		{
			GameServer.start();
		}
	}
}
