/*
 * Drives the shield and cash store on a signed-in simulated device, checking the posts sent to
 * GameServer and the alerts and screens shown. Each test opens the store from the header's shield
 * button and clicks buttons inside the pack rows of tienda_shields_hp by position. The purchase
 * test expects an error alert with no googleplay.php post, then opens the cash store. The
 * free-shields test walks the video and Facebook entries. tearDown resets GameServer so recorded
 * posts and answers don't reach the next test.
 */
package com.fennenex.core;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EscudosCashTest
{
	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	@Test
	public void buyingAPackEndsUnpaid()
	{
		Device d = new Device().startSignedIn().tap("cabecera_01_iv_shields");
		assertTrue(GameServer.lastPost("shieldcash.php").startsWith("op=dame_datos&tipo=shields"));
		assertTrue(d.shows("Medium pack") && d.shows("tienda_shields_tv_shields: 40"));

		((ViewGroup) d.find("tienda_shields_hp")).getChildAt(2).findViewById(R.id.item_tienda_comprar_escudos_iv_comprar).performClick();
		d.settle();
		assertTrue(d.find("inc_alerta_error_tv_msg").isShown());
		// A path that was never posted gives null here, so this proves the pack tap raised the
		// error without starting a payment.
		assertTrue(GameServer.lastPost("googleplay.php") == null);
		d.tap("inc_alerta_error_tv_aceptar").tap("iv_close");

		d.tap("cabecera_01_iv_budget");
		assertTrue(GameServer.lastPost("shieldcash.php").startsWith("op=dame_datos&tipo=cash"));
		assertTrue(d.shows("item_tienda_comprar_cash_tv_cash_totales: 120,000"));
	}

	@Test
	public void theFreeShieldsMenu()
	{
		Device d = new Device().startSignedIn().tap("cabecera_01_iv_shields");
		((ViewGroup) d.find("tienda_shields_hp")).getChildAt(0).findViewById(R.id.item_tienda_comprar_escudos_iv_comprar).performClick();
		d.settle();
		assertTrue(d.shows("inc_escudos_gratis_iv_fb_ribbon: 10"));

		d.tap("inc_escudos_gratis_iv_tapjoy_videos");
		assertTrue(d.find("inc_alerta_error_tv_msg").isShown());
		d.tap("inc_alerta_error_tv_aceptar");

		((ViewGroup) d.find("tienda_shields_hp")).getChildAt(0).findViewById(R.id.item_tienda_comprar_escudos_iv_comprar).performClick();
		d.settle().tap("inc_escudos_gratis_iv_fb");
		assertTrue(d.find("mi_cuenta_tv_titulo").isShown());
	}
}
