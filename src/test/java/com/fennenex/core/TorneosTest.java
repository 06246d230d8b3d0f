/*
 * Robolectric tests for the tournament screens, built from chained helpers. packs() starts a
 * signed-in Device and opens the first world, and dentro() continues from there into the first
 * pack and its first tournament. jugar() plays the round on screen through to the result, and each
 * helper returns the same Device so calls can be chained. Tests pick the server's tournament state
 * with GameServer.variant on dame_datos and disputar_jornada before the screen that requests it.
 * tapEnPagina clicks inside a given page of a pager, because pages repeat the same view ids and a
 * tap by name could not choose between them.
 */
package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Tournaments from Home's tournaments button: worlds and packs, a pack's tournaments, a
 * tournament's rounds, its end, and the refresh of the screens below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="w360dp-h640dp")
public class TorneosTest
{
	@After
	public void tearDown()
	{
		// Clears the variants that tests set, so each test starts from the default tournament
		// answers.
		GameServer.reset();
	}

	/** Home, tournaments, the first world. */
	private Device packs()
	{
		return new Device().startSignedIn().tap("home_iv_torneos").tap("inc_torneos_selector_mundos_iv_especiales_background");
	}

	/** Taps a view of one page of a pager, as a player does after swiping to it. */
	private Device tapEnPagina(Device d, String pager, int pagina, int id)
	{
		((ViewGroup) d.find(pager)).getChildAt(pagina).findViewById(id).performClick();
		// settle lets the requests and screen changes started by the click finish before the
		// caller asserts on them.
		return d.settle();
	}

	/** The pack's first tournament (the league being played), entered. */
	private Device dentro()
	{
		// Both taps use page 0. The inner call opens the first pack from the world's pager, and
		// the outer call enters the first tournament in that pack's pager.
		return tapEnPagina(tapEnPagina(packs(), "torneos_hp", 0, R.id.item_torneos_pack_iv_packimg), "torneos_pack_hp", 0, R.id.item_torneos_torneo_iv_entrar);
	}

	/** Plays the round on screen through the preview and the match to the result's continue. */
	private Device jugar(Device d)
	{
		d.tap("torneos_inside_iv_jugar_jornada");
		// The preview below appears only once disputar_jornada has been posted for the current
		// tournament.
		assertTrue(GameServer.lastPost("torneos.php").contains("op=disputar_jornada&id_torneo="));
		assertTrue(d.shows("inc_torneos_inside_preview_tv_tu_partido: Your match"));
		d.tap("inc_torneos_inside_preview_iv_entrar");
		assertTrue(d.find("retos_resultado_iv_saltar").isShown());
		// Skipping the animated result and continuing brings the player back to the tournament
		// screen. The returned Device allows calls to be chained.
		return d.tap("retos_resultado_iv_saltar").tap("retos_resultado_2_tv_continuar");
	}

	@Test
	public void mundosYPacks()
	{
		Device d = new Device().startSignedIn().tap("home_iv_torneos");
		assertTrue(d.shows("inc_torneos_selector_mundos_tv_especiales_title: Special cups"));
		assertTrue(d.shows("inc_torneos_selector_mundos_tv_comunes_title: Classic cups"));

		// The second world: a trophy opens its pack on that tournament; back returns to that world
		d.tap("inc_torneos_selector_mundos_iv_comunes_background");
		assertTrue(d.shows("item_torneos_pack_tv_nombre: Classic pack"));
		// The progress bar is hidden for this world, unlike the first world, where unPack sees it
		// shown.
		assertFalse(d.activity().findViewById(R.id.torneos_rl_progreso_raiz).isShown());
		tapEnPagina(d, "torneos_hp", 0, R.id.item_torneos_pack_iv_trofeo03);
		// A trophy tap asks for pack 3 with ultimo_torneo=1, so the pack opens on that tournament
		// rather than on its first page.
		assertTrue(GameServer.lastPost("torneos.php").contains("op=dame_datos&id_pack=3&ultimo_torneo=1"));
		assertTrue(d.shows("item_torneos_torneo_tv_nombre: Spring League"));
		// Back returns to the pack list of the second world, not to the world selector and not to
		// the first world.
		d.back();
		assertTrue(d.shows("item_torneos_pack_tv_nombre: Classic pack"));
	}

	@Test
	public void unPack()
	{
		Device d = packs();
		assertTrue(d.shows("item_torneos_pack_tv_nombre: Pro pack"));
		assertTrue(d.find("torneos_rl_progreso_raiz").isShown());
		tapEnPagina(d, "torneos_hp", 0, R.id.item_torneos_pack_iv_packimg);
		assertTrue(GameServer.lastPost("torneos.php").contains("op=dame_datos&id_pack=1"));
		// These texts come from different pages of the pack's pager. Each page holds one
		// tournament in a different state: being played, playable, locked or cooling down.
		assertTrue(d.shows("item_torneos_torneo_tv_jornada_actual: Matchday 2 of 3"));
		assertTrue(d.shows("item_torneos_torneo_tv_jugar_torneo: Play"));
		assertTrue(d.shows("item_torneos_torneo_tv_bloqueado: Locked"));
		assertTrue(d.shows("item_torneos_torneo_tv_escudos_cooldown: 5"));

		// The cooldown skipped for shields: the page shows play instead
		tapEnPagina(d, "torneos_pack_hp", 4, R.id.item_torneos_torneo_iv_escudos_cooldown);
		// Page 4 is tournament 16. Its cooldown is removed on the server, and the page redraws
		// without the shield price.
		assertTrue(GameServer.lastPost("torneos.php").contains("op=eliminar_cooldown&id_torneo=16"));
		assertFalse(d.shows("item_torneos_torneo_tv_escudos_cooldown"));

		// The three kinds of ranking
		tapEnPagina(d, "torneos_pack_hp", 0, R.id.item_torneos_torneo_iv_ranking);
		assertTrue(d.shows("item_ranking_fase_de_grupos_fila_tv_nombre [tap]: Green Eagles"));
		d.tap("inc_torneos_ranking_tv_continuar");
		// Page 2 shows a group ranking that is closed with iv_close, while pages 0 and 1 use the
		// continue button.
		tapEnPagina(d, "torneos_pack_hp", 2, R.id.item_torneos_torneo_iv_ranking);
		assertTrue(d.shows("item_ranking_fase_de_grupos_header_tv_title: Group A"));
		d.tap("iv_close");
		tapEnPagina(d, "torneos_pack_hp", 1, R.id.item_torneos_torneo_iv_ranking);
		assertTrue(d.shows("inc_torneos_ranking_tv_nombre: Quarter-finals"));
		assertTrue(d.shows("item_torneos_clasif_eliminatoria_single_tv_nombre_1: Red Lions"));
		// posterior steps the knockout ranking forward one round, from quarter-finals to
		// semi-finals.
		d.tap("inc_torneos_ranking_eliminatorias_iv_posterior");
		assertTrue(d.shows("inc_torneos_ranking_tv_nombre: Semi-finals"));
		d.tap("inc_torneos_ranking_tv_continuar");

		// The rewards: gold (with its equipment), silver, bronze
		tapEnPagina(d, "torneos_pack_hp", 0, R.id.item_torneos_torneo_iv_recompensa);
		assertTrue(d.shows("item_daily_equipamientos_tv_nombre: Golden boots"));
		assertTrue(d.shows("item_torneos_premios_recompensa_tv_title: Silver"));
		// The rewards pager has three pages: gold, silver and bronze.
		assertEquals(3, ((ViewGroup) d.find("inc_torneos_premios_recompensa_hp")).getChildCount());
		d.tap("iv_close");

		// Leaving after a yes/no
		tapEnPagina(d, "torneos_pack_hp", 0, R.id.item_torneos_torneo_iv_abandonar);
		assertTrue(d.shows("Leave this tournament?"));
		d.tap("inc_alerta_confirmacion_sino_iv_si");
		// Leaving is posted only after yes in the confirmation, and the tournament's matchday text
		// then disappears from the page.
		assertTrue(GameServer.lastPost("torneos.php").contains("op=abandonar_torneo&id_torneo=11"));
		assertFalse(d.shows("Matchday 2 of 3"));
	}

	@Test
	public void unaJornada()
	{
		Device d = dentro();
		// Entering the tournament asks for it by id, which is 11 for the first tournament of pack
		// 1.
		assertTrue(GameServer.lastPost("torneos.php").contains("op=dame_datos&id_torneo=11"));
		assertTrue(d.shows("torneos_inside_tv_titulo: Matchday 2 of 3"));
		assertTrue(d.shows("item_torneos_inside_rival_jornada_tv_nombre_home: Green Eagles"));
		jugar(d);
		// Back from the match: the table, then the next matchday
		assertTrue(d.shows("item_liga_clasificacion_fila_tv_nombre [tap]: Red Lions"));
		// Continuing past the table shows the next matchday, 2 of 3 becoming 3 of 3.
		d.tap("inc_torneos_ranking_iv_continuar");
		assertTrue(d.shows("torneos_inside_tv_titulo: Matchday 3 of 3"));

		// The last group matchday: the group tables, then through to the knockouts
		GameServer.variant("torneos.php", "dame_datos", "grupos_j6");
		GameServer.variant("torneos.php", "disputar_jornada", "grupos_fin");
		// dentro() builds a new Device and starts it again, so the variants set above decide both
		// the tournament data and the play answer.
		d = dentro();
		assertTrue(d.shows("item_jornada_fase_de_grupos_header_tv_title: Group A"));
		jugar(d);
		d.tap("inc_torneos_ranking_iv_continuar");
		assertTrue(d.shows("inc_alerta_torneos_clasificado_tv_subtitulo: You are through to the knockouts!"));
		d.tap("inc_alerta_torneos_clasificado_tv_goto");
		assertTrue(d.shows("torneos_inside_tv_jugar_jornada: Go to knockouts"));
		// The go-to-knockouts tap uses the same play button, so its answer comes from this
		// disputar_jornada variant.
		GameServer.variant("torneos.php", "disputar_jornada", "semifinales");
		d.tap("torneos_inside_iv_jugar_jornada");
		assertTrue(d.shows("torneos_inside_tv_titulo: Semi-finals"));
		assertTrue(d.shows("torneos_inside_tv_eliminatoria_idavuelta: First leg"));
	}

	@Test
	public void eliminadoEnGrupos()
	{
		// Both variants are set before dentro() starts the app, so the first data and the first
		// play answer already come from the last group matchday.
		GameServer.variant("torneos.php", "dame_datos", "grupos_j6");
		GameServer.variant("torneos.php", "disputar_jornada", "grupos_out");
		Device d = jugar(dentro()).tap("inc_torneos_ranking_iv_continuar");
		assertTrue(d.shows("inc_alerta_torneos_clasificado_tv_subtitulo: You are out of the tournament."));
		// Closing the elimination alert returns to the pack's tournament list.
		d.tap("inc_alerta_torneos_clasificado_tv_cerrar");
		assertTrue(d.shows("item_torneos_torneo_tv_nombre: Spring League"));
	}

	@Test
	public void finDelTorneo()
	{
		GameServer.variant("torneos.php", "dame_datos", "eliminatoria");
		GameServer.variant("torneos.php", "disputar_jornada", "final");
		Device d = dentro();
		assertTrue(d.shows("torneos_inside_tv_titulo: Semi-finals"));
		jugar(d);
		// The bracket, then the reward; back waits for the reward
		assertTrue(d.find("inc_torneos_ranking_eliminatoria_tdse").isShown());
		// Back while the bracket is showing keeps the bracket on screen. Only continue moves on to
		// the reward.
		d.back();
		assertTrue(d.find("inc_torneos_ranking_eliminatoria_tdse").isShown());
		d.tap("inc_torneos_ranking_iv_continuar");
		assertTrue(d.shows("item_torneos_premios_recompensa_tv_title: Winter Cup"));
		assertTrue(d.shows("item_torneos_premios_recompensa_tv_condition: Finish first"));
		assertTrue(d.shows("item_torneos_premios_recompensa_tv_escudos: 20"));
		// Continuing past the reward returns to the pack's tournament list.
		d.tap("item_torneos_premios_recompensa_iv_continuar");
		assertTrue(d.shows("item_torneos_torneo_tv_nombre: Spring League"));
	}

	@Test
	public void salirRefrescaLasDeDebajo()
	{
		Device d = dentro();
		// Counting requests before back proves that the refresh is a new request, not the
		// dame_datos with id_pack=1 posted when the pack was first entered.
		int antes = GameServer.requests().size();
		d.back();
		assertTrue(GameServer.lastPost("torneos.php").contains("op=dame_datos&id_pack=1"));
		assertTrue(GameServer.requests().size() > antes);
		d.back();
		// The second back reaches the world list, which reloads with a dame_datos that carries no
		// pack id.
		assertTrue(GameServer.lastPost("torneos.php").matches("op=dame_datos(&.*)?") && !GameServer.lastPost("torneos.php").contains("id_pack"));
		assertTrue(d.shows("item_torneos_pack_tv_nombre: Starter pack"));
	}
}
