/*
 * Tests the challenges screen, opened from Home's play button. It covers the rivals list with its
 * team picker and badge, a challenge played through to its result, skipping a match, and the
 * history with its tabs, rematch and delete-all. Every test drives a signed-in simulated device by
 * view id names. It checks shown texts and the retos.php posts that the stub game server records,
 * which tearDown clears.
 */
package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetosTest
{
	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	private Device retos()
	{
		// Waits a second after the tap so the rivals list has loaded.
		return new Device().startSignedIn().tap("home_iv_jugar_partido").waitSeconds(1);
	}

	@Test
	public void rivalsByTeamWithReloadPickerAndBadge()
	{
		Device d = retos();
		// equipo_elegido=0 is sent on first opening, before the picker is used.
		assertTrue(GameServer.lastPost("retos.php").startsWith("op=lista_rivales&equipo_elegido=0"));
		assertEquals(3, ((ListView) d.find("retos_lv")).getChildCount());
		assertTrue(d.shows("item_reto_tv_nombre_usuario: Green Oaks"));
		// One stat is hidden by the rival id's parity: 2003 hides the defence
		assertTrue(d.shows("item_reto_tv_ataque: 90"));
		assertTrue(d.shows("item_reto_tv_defensa: ???"));
		assertTrue(d.shows("cabecera_02_iv_historico_retos_badge_icon: 2"));

		// Each entry of requests() is a url and body pair; the entry at the old size is the first
		// request the reload sent.
		int antes = GameServer.requests().size();
		d.tap("retos_iv_reload");
		assertTrue(GameServer.requests().get(antes)[1].startsWith("op=lista_rivales"));

		d.tap("retos_tv_cambiar");
		assertTrue(d.shows("inc_select_team_tv_cambiar_de_equipo: Change team"));
		assertTrue(d.shows("item_retos_select_team_tv_nombre: All"));
		GridView gv = (GridView) d.find("inc_select_team_gv");
		// Clicks the cell at position 2, which is then sent as equipo_elegido=2, and the picker
		// closes.
		gv.performItemClick(gv.getChildAt(2), 2, 0);
		d.settle();
		assertTrue(GameServer.lastPost("retos.php").startsWith("op=lista_rivales&equipo_elegido=2"));
		assertFalse(d.shows("inc_select_team_tv_cambiar_de_equipo"));
	}

	@Test
	public void challengePlaysTheMatchToTheResult()
	{
		// The subenivel variant makes the challenge answer carry a level-up.
		GameServer.variant("retos.php", "lanzar_reto", "subenivel");
		Device d = retos();
		((ListView) d.find("retos_lv")).getChildAt(0).findViewById(R.id.item_reto_iv_reto).performClick();
		d.settle();
		assertTrue(GameServer.lastPost("retos.php").startsWith("op=lanzar_reto&rival=2002&equipo_rival=102"));
		// The level-up is held back while the match plays.
		assertFalse(d.shows("inc_subirnivel_has_alcanzado"));

		// The clock stops at each goal until its banner has faded out
		d.waitSeconds(4);
		assertTrue(d.shows("reto_gol_marcado_tv_nombre: 12' Leo Grant"));
		assertFalse(d.shows("retos_resultado_tv_vep"));
		d.waitSeconds(14);
		assertTrue(d.shows("retos_resultado_tv_vep: Victory"));
		assertTrue(d.shows("retos_resultado_tv_presupuesto: 1,500"));
		assertTrue(d.shows("retos_resultado_tv_exp: 20"));
		// The level-up the answer holds shows once the match is over
		assertTrue(d.shows("inc_subirnivel_has_alcanzado: You reached level 6!"));
		d.tap("iv_close");

		d.tap("retos_resultado_iv_goals");
		assertTrue(d.shows("detalles_partido_gol_tv_nombre_der: Al Brook"));
		assertTrue(d.shows("detalles_partido_gol_tv_nombre_izq: Ray Moss"));
		d.tap("iv_close_detalles_partido");

		// The rival's lineup on the pitch
		d.tap("retos_resultado_2_iv_detalles_eq2").waitSeconds(1);
		assertTrue(d.shows("retos_detalles_tv_nombre_usuario: Blue Harriers"));
		assertEquals(1, ((ViewGroup) d.find("retos_detalles_terreno_de_juego")).getChildCount());
		d.back();
		// Continue returns to the rivals list.
		d.tap("retos_resultado_2_tv_continuar");
		assertNotNull(d.find("retos_lv"));
	}

	@Test
	public void skipEndsTheMatchAtOnceAndOnlyOnce()
	{
		GameServer.variant("retos.php", "lanzar_reto", "subenivel");
		Device d = retos().tap("item_reto_iv_reto");
		// Skip shows the result at once.
		d.tap("retos_resultado_iv_saltar");
		assertTrue(d.shows("retos_resultado_tv_vep: Victory"));
		// After waiting well past the match's own length, no goal banner has appeared.
		d.waitSeconds(15);
		assertFalse(d.shows("reto_gol_marcado_tv_nombre"));
		// Layers are children of layer_generic whose id is their layout resource id. Exactly one
		// level-up layer proves that skipping and the match's natural end do not both add it.
		ViewGroup capas = (ViewGroup) d.activity().findViewById(R.id.layer_generic);
		int subirNivel = 0;
		for(int i = 0; i < capas.getChildCount(); i++)
			if(capas.getChildAt(i).getId() == R.layout.inc_subirnivel) subirNivel++;
		assertEquals(1, subirNivel);
	}

	@Test
	public void historyTabsDeleteAllAndRematch()
	{
		Device d = retos().tap("cabecera_02_iv_historico_retos");
		ListView lv = (ListView) d.find("retos_historico_lv");
		// The first tab shown holds two rows; received holds two and all shows four.
		assertEquals(2, lv.getChildCount());
		assertTrue(d.shows("You beat Blue Harriers 2-1."));
		d.tap("retos_historico_tv_recibidos");
		assertEquals(2, lv.getChildCount());
		assertTrue(d.shows("Green Oaks challenged you and won 2-0."));
		d.tap("retos_historico_tv_todos");
		assertEquals(4, lv.getChildCount());

		lv.getChildAt(0).findViewById(R.id.item_reto_historico_iv_revancha).performClick();
		d.settle();
		// Rematch on the first row posts lanzar_revancha with that history entry's message id.
		assertTrue(GameServer.lastPost("retos.php").startsWith("op=lanzar_revancha&rival=2002&equipo_rival=102&id_mensaje=301"));
		assertTrue(d.shows("retos_resultado_tv_nombre_visitante: Blue Harriers"));
		d.tap("retos_resultado_iv_saltar").tap("retos_resultado_2_tv_continuar");
		// Closing the history clears the unread badge on the rivals list
		assertFalse(d.shows("cabecera_02_iv_historico_retos_badge_icon"));

		d.tap("cabecera_02_iv_historico_retos").tap("retos_historico_tv_borrar_todos");
		// Deleting all posts borrar_historico and empties the list.
		assertTrue(GameServer.lastPost("retos.php").startsWith("op=borrar_historico"));
		assertEquals(0, ((ListView) d.find("retos_historico_lv")).getChildCount());
	}
}
