/*
 * Opens the club shop from the finance tab and checks two things: equipping an owned licence, and
 * trying to unlock an unpaid one. Both are checked against the requests GameServer recorded.
 */
package com.fennenex.core;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under Robolectric with a 360 by 640 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ClubShopTest
{
	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	@Test
	public void equipAnOwnedLicenceAndUnlockOneUnpaid()
	{
		Device d = new Device().startSignedIn().tap("main_rl_tab_finanzas").tap("finanzas_iv_club_shop");
		assertTrue(GameServer.lastPost("licencias.php").startsWith("op=dame_datos"));
		assertTrue(d.shows("item_subastas_compra_tv_desbloquear: Unlock") && d.shows("item_subastas_compra_tv_desbloquear: Equip"));

		// Cell 2 holds an owned licence: its button posts an equip request for franchise 203,
		// after which the cell's unlock panel is gone.
		celda(d, 2).findViewById(R.id.item_subastas_compra_iv_desbloquear).performClick();
		d.settle();
		assertTrue(GameServer.lastPost("licencias.php").startsWith("op=equipar&id_franquicia=203"));
		assertTrue(celda(d, 2).findViewById(R.id.item_subastas_compra_rl_desbloquear).getVisibility() == View.GONE);

		// Cell 0 is unpaid: its button opens the purchase screen, and confirming there ends in the
		// error alert.
		celda(d, 0).findViewById(R.id.item_subastas_compra_iv_desbloquear).performClick();
		d.settle();
		assertTrue(d.shows("inc_comprar_equipo_tv_nombre: North City"));
		d.tap("inc_comprar_equipo_iv_comprarequipar");
		assertTrue(d.find("inc_alerta_error_tv_msg").isShown());
	}

	private static View celda(Device d, int i)
	{
		// Index i counts the grid's child views.
		return ((ViewGroup) d.find("club_shop_gv")).getChildAt(i);
	}
}
