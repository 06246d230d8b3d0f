/*
 * Tests the transfers screen, opened from Home. It covers auction tabs and filters, bidding from
 * the bank, buying the player of the day, direct purchase from a franchise, auctions that end, and
 * opening the game from an auction push. tapEnFila finds a list row that shows an exact text
 * anywhere inside it, using the recursive search in contiene, and clicks a named view in that row.
 * Tests check shown texts and the bodies posted to subastas.php and ficha_equipo.php.
 */
package com.fennenex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennenex.fmsscn2014.Launcher;
import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SubastasTest
{
	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	private Device subastas()
	{
		Device d = new Device().startSignedIn();
		// Every test relies on the transfers screen having posted dame_datos on opening.
		d.tap("home_iv_fichajes");
		assertTrue(GameServer.lastPost("subastas.php").startsWith("op=dame_datos"));
		return d;
	}

	// Taps the view idName in the list row that shows the text
	private static void tapEnFila(Device d, String texto, String idName)
	{
		ListView lv = (ListView) d.find("subastas_lv");
		// Only the rows the ListView has laid out are searched, so a row scrolled off screen is
		// not found.
		for(int i = 0; i < lv.getChildCount(); i++)
		{
			View fila = lv.getChildAt(i);
			if(contiene(fila, texto))
			{
				// The id is resolved from its name at run time, and settle lets the click's
				// effects run.
				fila.findViewById(d.activity().getResources().getIdentifier(idName, "id", d.activity().getPackageName())).performClick();
				d.settle();
				return;
			}
		}
		// No matching row fails the test.
		throw new AssertionError("no row shows " + texto);
	}

	private static boolean contiene(View v, String texto)
	{
		// A TextView matches only when its whole text equals texto, not part of it; view groups
		// are searched depth first.
		if(v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return true;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if(contiene(((ViewGroup) v).getChildAt(i), texto)) return true;
		return false;
	}

	@Test
	public void tabsFilterMyBidsAndSquadCounter()
	{
		Device d = subastas();
		assertTrue(d.shows("Max Crack") && d.shows("Lou Limited") && d.shows("Gus Goalie") && d.shows("Finn Forward"));

		d.tap("item_subastas_cabecera_iv_subastas").waitSeconds(1);
		// The auctions tab reveals the filter bar.
		assertTrue(d.find("subastas_1_ll_filtros").isShown());
		// The GK filter hides the goalkeeper but keeps the defender.
		d.tap("subastas_1_iv_filtro_gk");
		assertFalse(d.shows("Gus Goalie"));
		assertTrue(d.shows("Dan Defender"));

		d.tap("item_subastas_cabecera_iv_mis_pujas");
		// My bids shows only the players bid on.
		assertTrue(d.shows("Dan Defender") && d.shows("Milo Middle"));
		assertFalse(d.shows("Finn Forward") || d.shows("Max Crack"));

		// The squad counter opens the team file, seen through its ficha_equipo.php dame_datos
		// post.
		d.tap("item_subastas_cabecera_rl_num_jugadores_actuales");
		assertTrue(GameServer.lastPost("ficha_equipo.php").startsWith("op=dame_datos"));
	}

	@Test
	public void bidFromTheBankAfterYes()
	{
		Device d = subastas();
		tapEnFila(d, "Gus Goalie", "item_subastas_iv_pujar_ahora");
		assertTrue(d.shows("Bid for Gus Goalie"));
		// The drop-down opens the payment choices, one of which is the bank.
		d.tap("inc_subastas_pujar_comprar_iv_pujar_desplegable").waitSeconds(1);
		d.tap("inc_subastas_pujar_comprar_iv_pujar_banco");
		// The bid asks for confirmation in a reused alert, and its continue button confirms.
		assertTrue(d.find("inc_alerta_entrenamiento_quitar_tv_msg").isShown());
		d.tap("inc_alerta_entrenamiento_quitar_tv_seguir_entrenando");

		// The bid posts player 3003 at 11000 with banco=1, and the bid box closes.
		assertTrue(GameServer.lastPost("subastas.php"), GameServer.lastPost("subastas.php").startsWith("op=pujar&id_jugador=3003&cantidad=11000&banco=1"));
		assertFalse(d.shows("Bid for Gus Goalie"));
		// Reopening the row shows the new price with a thousands separator.
		tapEnFila(d, "Gus Goalie", "item_subastas_iv_camiseta");
		assertTrue(d.shows("item_subastas_tv_precio: 11,000"));
	}

	@Test
	public void buyTheCrackForShieldsOrCash()
	{
		Device d = subastas();
		d.tap("item_subastas_crack_del_dia_iv_shields");
		d.tap("inc_alerta_entrenamiento_quitar_tv_seguir_entrenando");
		// Paying with shields sends no cash parameter, so the ticket follows the player id
		// directly; a purchase alert follows.
		assertTrue(GameServer.lastPost("subastas.php").startsWith("op=comprar&id_jugador=3001&ticket"));
		assertTrue(d.find("inc_alerta_jugador_comprar_tv_msg").isShown());
		d.tap("inc_alerta_jugador_comprar_tv_aceptar");

		d.tap("item_subastas_crack_del_dia_iv_precio_cash");
		d.tap("inc_alerta_entrenamiento_quitar_tv_seguir_entrenando");
		// The cash price sends cash=1.
		assertTrue(GameServer.lastPost("subastas.php").startsWith("op=comprar&id_jugador=3001&cash=1"));
	}

	@Test
	public void directPurchaseOfAFranchisePlayer()
	{
		Device d = subastas();
		d.tap("item_subastas_cabecera_box_iv_compra_directa");
		// A locked franchise shows Unlock.
		assertTrue(d.shows("item_subastas_compra_tv_desbloquear: Unlock"));

		// An owned franchise lists its players, bought for shields with the team sent along
		GameServer.answer("subastas.php", "dame_datos", "{\"status\":0,\"datos\":{\"subastas_actuales\":\"${file:subastas/compra_directa.json}\"}}");
		((ViewGroup) d.find("subastas_gv_compra_directa")).getChildAt(1).findViewById(R.id.item_subastas_compra_iv_status).performClick();
		d.settle();
		// Clicking the second franchise cell asks for its players with id_franquicia=202, and the
		// change-franchise bar appears.
		assertTrue(GameServer.lastPost("subastas.php").startsWith("op=dame_datos&id_franquicia=202"));
		assertTrue(d.find("subastas_1_rl_compra_directa_cambiar").isShown());
		d.tap("item_subastas_edicion_limitada_iv_comprar");
		d.tap("inc_alerta_entrenamiento_quitar_tv_seguir_entrenando");
		// The player id is matched loosely as 410 plus any one digit, and the franchise id is sent
		// with it.
		assertTrue(GameServer.lastPost("subastas.php").matches("op=comprar&id_jugador=410\\d&id_franquicia=202&ticket.*"));
	}

	@Test
	public void anEndedAuctionReloadsTheList() throws Exception
	{
		GameServer.answer("subastas.php", "dame_datos", "{\"status\":0,\"datos\":{\"subastas_actuales\":[{\"id\":3009,\"nombre\":\"Ed Ending\",\"posicion\":2,\"fin_subasta\":1,\"precio_actual\":100,\"precio_siguiente\":200}]}}");
		Device d = subastas();
		int antes = GameServer.requests().size();
		// Sleeps in real time rather than advancing the device clock; the test passes if any
		// subastas.php request follows the sleep.
		Thread.sleep(2500);
		d.settle();
		assertTrue(GameServer.requests().subList(antes, GameServer.requests().size()).stream().anyMatch(r -> r[0].endsWith("subastas.php")));
	}

	@Test
	public void anEndedAuctionTakesNoBid()
	{
		// With fin_subasta at 0 the row is shown, but no bid-now button appears anywhere on
		// screen.
		GameServer.answer("subastas.php", "dame_datos", "{\"status\":0,\"datos\":{\"subastas_actuales\":[{\"id\":3009,\"nombre\":\"Ed Ending\",\"posicion\":2,\"fin_subasta\":0,\"precio_actual\":100,\"precio_siguiente\":200}]}}");
		Device d = subastas();
		assertTrue(d.shows("Ed Ending"));
		assertFalse(d.screen().contains("item_subastas_iv_pujar_ahora"));
	}

	@Test
	public void anAuctionPushShowsItsLayer()
	{
		// The player opens the game from the auction push
		Bundle b = new Bundle();
		b.putString("accion", "SUBASTA");
		b.putString("message", "You were outbid on Gus Goalie");
		// The server is started and given the login variant of apns.php here, because this test
		// starts the Launcher with its own intent rather than through startSignedIn.
		GameServer.start();
		GameServer.variant("apns.php", null, "login");
		// The notification bundle goes into the Launcher intent's notificacion extra.
		Device d = new Device().start(new Intent(RuntimeEnvironment.getApplication(), Launcher.class).putExtra("notificacion", b)).waitSeconds(3);
		assertTrue(d.shows("inc_alerta_confirmacion_tv_msg: You were outbid on Gus Goalie"));
		// Accepting the alert opens the auctions, which posts dame_datos.
		d.tap("inc_alerta_confirmacion_ok");
		assertTrue(GameServer.lastPost("subastas.php").startsWith("op=dame_datos"));
	}
}
