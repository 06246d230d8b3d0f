/*
 * Robolectric tests that drive the training shop through Device, which taps views by their
 * resource names, and check both what the screen shows and the last form GameServer received for
 * tienda.php. Every test enters through tienda(), so each one starts from a shop whose opening
 * data request has already been checked. carta() reaches a single card inside the list so that its
 * cost or description image can be clicked directly. GameServer variants set in a test change
 * later answers only, and tearDown clears them.
 */
package com.fennenex.core;

import static org.junit.Assert.assertFalse;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TiendaTest
{
	@After
	public void tearDown()
	{
		// Variants set with GameServer.variant would otherwise shape the answers seen by the next
		// test.
		GameServer.reset();
	}

	// The drinks button of training opens the shop
	private Device tienda()
	{
		Device d = new Device().startSignedIn().tap("main_rl_tab_equipo").tap("equipo_iv_entrenamiento").tap("entrenamiento_iv_bebidas_iso");
		// Asserting the opening request here means that a failure to load the shop shows up in
		// this helper, before any test reads the list.
		assertTrue(GameServer.lastPost("tienda.php").startsWith("op=dame_datos"));
		return d;
	}

	// The card on one side of a row of the shop's list
	private static View carta(Device d, int fila, int lado)
	{
		// Rows are the direct children of tienda_ll_parent. fila is a zero-based row index and
		// lado is the id of the left or right card in that row. getChildAt returns null for a row
		// that is out of range.
		return ((ViewGroup) d.find("tienda_ll_parent")).getChildAt(fila).findViewById(lado);
	}

	@Test
	public void buyAGeneralItemAfterYesAndFlipACard()
	{
		Device d = tienda();
		assertTrue(d.shows("Golden drink") && d.shows("Isotonic drink") && d.shows("More cash"));

		carta(d, 1, R.id.item_tienda_fila_izquierda).findViewById(R.id.item_tienda_item_general_iv_coste).performClick();
		// settle lets the yes/no confirmation appear before the tap. The purchase is posted only
		// after yes.
		d.settle().tap("inc_alerta_confirmacion_sino_iv_si");
		assertTrue(GameServer.lastPost("tienda.php").startsWith("op=comprar&id=1&tipo=1"));
		assertTrue(d.shows("inc_tienda_respuesta_titulo: Bought"));
		d.tap("iv_close");

		// Clicking the description flips the card. The one-second wait lets the flip finish before
		// the back face's text is read.
		carta(d, 1, R.id.item_tienda_fila_izquierda).findViewById(R.id.item_tienda_item_general_iv_desc).performClick();
		d.waitSeconds(1);
		assertTrue(d.shows("item_tienda_item_general_tv_flip_b: Keeps one player fit for a match."));
	}

	@Test
	public void equipmentTabWithThePositionFilter()
	{
		Device d = tienda();
		d.tap("tienda_iv_tab_equipamientos");
		assertTrue(d.shows("Keeper gloves") && d.shows("Striker boots") && d.shows("Golden boots"));
		// The first tap switched to the equipment tab. A second tap on the same tab opens the
		// position filter panel checked next.
		d.tap("tienda_iv_tab_equipamientos");
		assertTrue(d.find("tienda_ll_equipamientos_panel").isShown());
		d.tap("tienda_tv_porteros");
		assertTrue(d.shows("Keeper gloves"));
		assertFalse(d.shows("Striker boots") || d.shows("Golden boots"));

		carta(d, 0, R.id.item_tienda_fila_izquierda).findViewById(R.id.item_tienda_item_normal_iv_coste).performClick();
		d.settle().tap("inc_alerta_confirmacion_sino_iv_si");
		assertTrue(GameServer.lastPost("tienda.php").startsWith("op=comprar&id=11&tipo=2"));
		// After the purchase the list is still filtered to keepers, so the striker items stay
		// hidden.
		assertTrue(d.shows("Keeper gloves"));
		assertFalse(d.shows("Striker boots"));
	}

	@Test
	public void notEnoughShieldsOpensTheShieldPacks()
	{
		Device d = tienda();
		// The variant is set after tienda() so that only the purchase answer changes. The shop has
		// already loaded with the normal data.
		GameServer.variant("tienda.php", "comprar", "sin_escudos");
		carta(d, 0, R.id.item_tienda_fila_izquierda).findViewById(R.id.item_tienda_item_limited_edition_general_iv_coste).performClick();
		d.settle().tap("inc_alerta_confirmacion_sino_iv_si");
		assertTrue(GameServer.lastPost("tienda.php").startsWith("op=comprar&id=21&tipo=1"));
		// Confirming the not-enough-shields alert leads to the shield packs, which load through
		// shieldcash.php.
		d.tap("inc_alerta_confirmacion_ok");
		assertTrue(GameServer.lastPost("shieldcash.php").startsWith("op=dame_datos&tipo=shields"));
	}
}
