/*
 * Tests the sprints screen. It covers how round countdowns are shown and reloaded, signing up for
 * a sprint and playing it to its end summary, and collecting a finished sprint's prize. It also
 * covers the rewards table and the category helpers of SprintsRecompensas. Round times come from
 * the stub file sprints.php/dame_datos.json, and the tests rewrite its ${now+3600} placeholder to
 * move the next round nearer or further away. llamadas reads back the stub server's request log,
 * and shadowDrawable reads an ImageView's drawable resource.
 */
package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SprintsTest
{
	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	private Device sprints()
	{
		return new Device().startSignedIn().tap("home_iv_sprints").waitSeconds(1);
	}

	@Test
	public void aRoundADayAwayCountsItsHours() throws Exception
	{
		Device d = new Device().startSignedIn();
		// 25 hours away: the countdown shows 24 hours, not the hour of the day
		GameServer.answer("sprints.php", "dame_datos", GameServer.file("sprints.php/dame_datos.json").replace("${now+3600}", "${now+90000}"));
		assertTrue(d.tap("home_iv_sprints").waitSeconds(1).shows("item_sprints_ctv_crono: 24:59:5"));
	}

	@Test
	public void pagesByRoundStatusAndTheCountdownReload() throws Exception
	{
		Device d = new Device().startSignedIn();
		// The coming round starts in 10 seconds
		String rondas = GameServer.file("sprints.php/dame_datos.json");
		GameServer.answer("sprints.php", "dame_datos", rondas.replace("${now+3600}", "${now+10}"));
		d.tap("home_iv_sprints").waitSeconds(1);
		// Only the op is compared; the body is cut at its first &.
		assertEquals("op=dame_datos", GameServer.lastPost("sprints.php").split("&")[0]);
		assertTrue(d.shows("item_sprints_foc_tv_recompensa: Collect"));
		assertTrue(d.shows("item_sprints_live_tv_noparticipado: You did not take part."));
		assertTrue(d.shows("item_sprints_live_tv_play_coste: 2"));
		// One second into the ten, the clock shows a single-digit seconds value above zero: its
		// text starts 00:00:0 but is not 00:00:00.
		assertTrue(d.shows("item_sprints_ctv_crono: 00:00:0"));
		assertFalse(d.shows("item_sprints_ctv_crono: 00:00:00"));
		// Once the countdown passes zero, at least one more dame_datos goes out within the next 15
		// seconds.
		int antes = llamadas("op=dame_datos");
		d.waitSeconds(15);
		assertTrue(llamadas("op=dame_datos") > antes);
	}

	@Test
	public void signUpPlayAndTheEndOfSprintSummary()
	{
		Device d = sprints().tap("item_sprints_live_iv_play");
		// Play signs up for sprint 12 and opens its match list, showing one of three matches
		// played.
		assertTrue(GameServer.lastPost("sprints.php").startsWith("op=inscribir&id_sprint=12"));
		assertTrue(d.shows("sprints_jugar_tv_played: Played 1/3"));
		assertEquals(3, ((ListView) d.find("sprints_jugar_lv")).getChildCount());

		// The ultimo variant makes this the sprint's last match reply.
		GameServer.variant("sprints.php", "jugar_partido", "ultimo");
		d.tap("item_sprints_jugar_iv_accion");
		assertTrue(GameServer.lastPost("sprints.php").startsWith("op=jugar_partido&id_sprint=12&id_rival=2005&id_server=2"));
		assertTrue(d.shows("retos_resultado_tv_nombre_local: Red Lions"));
		d.tap("retos_resultado_iv_saltar").tap("retos_resultado_2_tv_continuar");
		// Back from the result, the counter shows the match just played.
		assertTrue(d.shows("sprints_jugar_tv_played: Played 2/3"));

		// Leaving after the last match shows the summary: 55 points, 15 gained, a two-win streak,
		// no total-wins line and the F category badge.
		d.waitSeconds(2).back();
		assertTrue(d.shows("inc_sprints_jugar_resumen_tv_tus_puntos_value: 55"));
		assertTrue(d.shows("inc_sprints_jugar_resumen_tv_suma_puntos: +15 Points"));
		assertTrue(d.shows("inc_sprints_jugar_resumen_tv_victorias_seguidas: 2 wins in a row"));
		assertFalse(d.shows("inc_sprints_jugar_resumen_tv_victorias_totales"));
		assertEquals(R.drawable.button_ranking_f, shadowDrawable(d.find("inc_sprints_jugar_resumen_iv_categoria")));
		d.tap("inc_sprints_jugar_resumen_iv_aceptar");
		// Accept closes the summary and returns to the sprints list.
		assertTrue(d.shows("item_sprints_foc_tv_recompensa"));
	}

	@Test
	public void collectThePrizeOfTheCategoryReached()
	{
		Device d = sprints().tap("item_sprints_foc_iv_recompensa");
		// Collecting posts recoger_premio for sprint 11 and shows the prize of category F+.
		assertTrue(GameServer.lastPost("sprints.php").startsWith("op=recoger_premio&id_sprint=11"));
		assertTrue(d.shows("sprints_recompensas_tv_premios_categoria_titulo: Category F+"));
		assertTrue(d.shows("sprints_recompensas_tv_premios_categoria_subtitulo: Positions 1001 to 1100"));
		assertTrue(d.shows("sprints_recompensas_tv_premio_1: 2 Shields"));
		assertEquals(R.drawable.button_ranking_f_plus, shadowDrawable(d.find("inc_sprints_recoger_iv_categoria")));
		d.tap("inc_sprints_recoger_iv_aceptar");
		// Accept reloads the sprints data and closes the prize layer.
		assertEquals("op=dame_datos", GameServer.lastPost("sprints.php").split("&")[0]);
		assertFalse(d.shows("inc_sprints_recoger_tv_congrats"));
	}

	@Test
	public void rewardsTableByCategory()
	{
		Device d = sprints().tap("item_sprints_foc_iv_recompensas");
		// The player's own category F+ is framed and shown first
		ViewGroup fila2 = (ViewGroup) d.find("sprints_recompensas_ll_fila_2");
		// The fifth cell of row 2 holds F+, and its second child is the frame, visible for the
		// player's category.
		assertEquals(View.VISIBLE, ((ViewGroup) fila2.getChildAt(4)).getChildAt(1).getVisibility());
		assertTrue(d.shows("sprints_recompensas_tv_premios_categoria_titulo: Category F+"));
		((ViewGroup) fila2.getChildAt(5)).getChildAt(0).performClick();
		// Clicking the sixth cell, F, swaps the prize list: F has a second prize line but no
		// first.
		d.settle();
		assertTrue(d.shows("sprints_recompensas_tv_premios_categoria_titulo: Category F"));
		assertTrue(d.shows("sprints_recompensas_tv_premio_2: 1,000 Cash"));
		assertFalse(d.shows("sprints_recompensas_tv_premio_1"));
	}

	@Test
	public void everyCategoryNamesItsOwnTierAndBadge()
	{
		String[] nombres = {"A+", "A", "B+", "B", "C+", "C", "D+", "D", "E+", "E", "F+", "F"};
		// The names from A+ down to F must map to the enum constants in declaration order, and
		// each constant's index must equal its position.
		for(int i = 0; i < nombres.length; i++)
		{
			SprintsRecompensas.Categoria c = SprintsRecompensas.getCategoriaFromStr(nombres[i]);
			assertEquals(SprintsRecompensas.Categoria.values()[i], c);
			assertEquals(i, SprintsRecompensas.getIndexFromCategoria(c));
		}
		// Lookup is case-sensitive: a lowercase f gives NONE.
		assertEquals(SprintsRecompensas.Categoria.NONE, SprintsRecompensas.getCategoriaFromStr("f"));
		assertEquals(R.drawable.button_ranking_f_plus, SprintsRecompensas.getDrawableFromCategoria(false, SprintsRecompensas.Categoria.FP));
	}

	private static int llamadas(String op)
	{
		int n = 0;
		for(String[] r : GameServer.requests())
			if(r[0].endsWith("sprints.php") && r[1].startsWith(op)) n++;
		return n;
	}

	private static int shadowDrawable(View v)
	{
		// Returns the resource id the ImageView's drawable was created from, read through the
		// Robolectric shadow; the view must be an ImageView.
		return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
	}
}
