/*
 * Drives the league screen on a simulated signed-in device against the stub game server, with one
 * test per league state or sub-screen. Each test picks a state through liga, which swaps the user
 * JSON inside the login answer for one that points at a league file for that state. It then taps
 * views by id name and checks the texts shown, the fragment on top and the last form posted to
 * liga.php. limpiar clears the stub server and both league singletons before each test, so answers
 * and league data do not carry over.
 */
package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennenex.data.Ligas;
import com.fennenex.data.LigasDirecto;
import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The league, opened from Home's league card, in each state its data gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="w360dp-h640dp")
public class LigaTest
{
	@Before
	public void limpiar() throws Exception
	{
		GameServer.reset();
		// Ligas and LigasDirecto are singletons that outlive a test, so their league data is reset
		// too; without this a test could start from the league the previous one loaded.
		Ligas.getInstance().reset();
		LigasDirecto.getInstance().reset();
	}

	/** Signs in with usuario.ligas from stubs/server/liga.php/ligas@<estado>.json (null: the default league in play) and opens the league. */
	private static Device liga(String estado) throws Exception
	{
		if(estado != null)
			GameServer.answer("apns.php", null, GameServer.file("apns.php/index@login.json").replace("\"${file:usuario.json}\"", usuario(estado)));
		// The league opens from Home through a tap on its card image.
		return new Device().startSignedIn().tap("home_liga_iv_back");
	}

	private static String usuario(String estado) throws Exception
	{
		// Returns the user JSON text itself, not a file name, so it can be inlined into the login
		// answer or into a dame_datos reply, as the live test does.
		return GameServer.file("usuario.json").replace("liga.php/ligas.json", "liga.php/ligas@" + estado + ".json");
	}

	private static Fragment cima(Device d)
	{
		// The last fragment the support manager lists is taken as the one on screen; an empty list
		// makes get(-1) throw, which fails the test.
		List<Fragment> l = ((FragmentActivity) d.activity()).getSupportFragmentManager().getFragments();
		return l.get(l.size() - 1);
	}

	private static String texto(Device d, String id)
	{
		// The view must be a TextView; any other kind fails with a ClassCastException.
		return ((TextView) d.find(id)).getText().toString();
	}

	@Test
	public void ligaEnJuego_banner_y_botones() throws Exception
	{
		Device d = liga(null);
		assertTrue(cima(d) instanceof Liga);
		assertEquals("3 Division - Group 2", texto(d, "liga_estado_normal_tv_division_y_grupo"));
		assertEquals("Blue Harriers", texto(d, "liga_normal_banner_tv_nombre_visitante"));
		assertTrue(texto(d, "liga_normal_banner_tv_titulo").startsWith("|  Plays in"));
		assertTrue(d.shows("Standings") && d.shows("Prizes"));
		// Tapping the rival's name opens that team's sheet on top of the league.
		d.tap("liga_normal_banner_tv_nombre_visitante");
		assertTrue(cima(d) instanceof FichaEquipo);
	}

	@Test
	public void premium_se_alterna_desde_la_cabecera() throws Exception
	{
		Device d = liga("premium");
		// The header button switches to the premium league; the one-second wait lets the switch
		// finish before Ligas and the banner are read.
		d.tap("cabecera_02_iv_historico_retos").waitSeconds(1);
		assertTrue(Ligas.getInstance().isPremiumSelected());
		assertEquals("Purple Kings", texto(d, "liga_normal_banner_tv_nombre_visitante"));
		assertEquals("1 Division - Group 1", texto(d, "liga_estado_normal_tv_division_y_grupo"));
	}

	@Test
	public void procesando_pide_datos_hasta_que_cambia_y_el_directo_abre_la_repeticion() throws Exception
	{
		// Primes the poll's reply with the live user, so the first dame_datos moves the league
		// from processing to live.
		GameServer.answer("liga.php", "dame_datos", "{\"status\":0,\"usuario\":" + usuario("directo") + "}");
		Device d = liga("procesando");
		assertTrue(d.shows("Rest tired players"));
		// Nothing is posted on opening, and after 31 seconds a dame_datos has gone out, so the
		// first poll comes after the screen opens but within that time.
		assertTrue(GameServer.lastPost("liga.php") == null);
		d.waitSeconds(31);
		assertTrue(GameServer.lastPost("liga.php").startsWith("op=dame_datos"));
		assertEquals("Live", texto(d, "liga_normal_banner_tv_directo"));
		assertEquals("Grey Wolves", texto(d, "liga_normal_banner_tv_nombre_local"));
		d.tap("liga_normal_banner_iv_ver_directo");
		assertTrue(cima(d) instanceof RetosResultado);
	}

	@Test
	public void no_empezada_cuenta_atras() throws Exception
	{
		Device d = liga("no_empezada");
		assertTrue(d.shows("Your team is in the league."));
		// Only checks that the countdown is filled, since its value depends on the clock.
		assertTrue(texto(d, "liga_estado_no_empezada_tv_countdown").length() > 0);
	}

	@Test
	public void finalizada() throws Exception
	{
		assertEquals("Finished", texto(liga("finalizada"), "liga_finalizada_banner_tv_finalizada"));
	}

	@Test
	public void clasificacion_colores_y_fila_propia() throws Exception
	{
		Device d = liga(null).tap("liga_estado_normal_iv_clasificacion");
		ListView lv = (ListView) d.find("liga_clasificacion_lv");
		assertEquals(10, lv.getCount());
		// Row 1 is the player's own team and carries the highlight background; row 0 does not.
		View propia = lv.getChildAt(1);
		assertTrue(propia.findViewById(R.id.item_liga_clasificacion_fila_mycell_iv_background) != null);
		assertTrue(lv.getChildAt(0).findViewById(R.id.item_liga_clasificacion_fila_mycell_iv_background) == null);
		// The click goes to the view directly, so settle runs before cima is read.
		lv.getChildAt(0).findViewById(R.id.item_liga_clasificacion_fila_tv_nombre).performClick();
		d.settle();
		assertTrue(cima(d) instanceof FichaEquipo);
	}

	@Test
	public void jornadas_flechas_y_repeticion() throws Exception
	{
		Device d = liga(null).tap("liga_estado_normal_iv_jornada");
		assertTrue(texto(d, "liga_jornada_tv_when").startsWith("Plays in"));
		// The back arrow steps to the previous matchday, shown as 2 of 4.
		d.tap("liga_jornada_iv_anterior");
		assertEquals("Matchday 2 of 4", texto(d, "liga_jornada_tv_titulo"));
		View fila = ((ViewGroup) d.find("liga_jornada_ll_filas")).getChildAt(0);
		assertEquals("1 - 1", ((TextView) fila.findViewById(R.id.item_liga_jornada_fila_tv_resultado)).getText().toString());
		fila.findViewById(R.id.item_liga_jornada_fila_tv_resultado).performClick();
		d.settle();
		assertTrue(cima(d) instanceof RetosResultado);
	}

	@Test
	public void premios_normales() throws Exception
	{
		Device d = liga(null).tap("liga_estado_normal_iv_premios");
		// The ticket and everything after it are cut off, leaving only the op and the premium
		// flag, which is 0 for the normal league.
		assertEquals("op=dame_premios&premium=0", GameServer.lastPost("liga.php").split("&ticket")[0]);
		// One child view per prize row is expected, ten in all.
		assertEquals(10, ((ViewGroup) d.find("liga_premios_ll")).getChildCount());
		assertTrue(d.shows("Relegated to division 4"));
	}

	@Test
	public void premios_premium_con_mas_info() throws Exception
	{
		// The premium variant of dame_premios supplies the premium prize list.
		GameServer.variant("liga.php", "dame_premios", "premium");
		Device d = liga("premium").tap("cabecera_02_iv_historico_retos").waitSeconds(1).tap("liga_estado_normal_iv_premios");
		// premium=1 shows that the request follows the header switch.
		assertTrue(GameServer.lastPost("liga.php").startsWith("op=dame_premios&premium=1"));
		assertTrue(d.shows("A signed shirt"));
		// "More info" (CommonFragment.loadMasPremios) needs iv_close in the premios layout, which is not the league's
		d.find("liga_premios_iv_more_info");
	}

	@Test
	public void comprar_vacante() throws Exception
	{
		Device d = liga("vacantes").tap("liga_estado_3_tv_comprar_vacantes");
		assertTrue(cima(d) instanceof LigaVacantes);
		((ViewGroup) d.find("liga_vacantes_gv")).getChildAt(0).findViewById(R.id.item_liga_vacante_iv_comprar).performClick();
		// The purchase needs the confirmation alert's OK. The post then carries division 2 and 20
		// shields, and the league screen comes back in its in-play state.
		d.settle().tap("inc_alerta_confirmacion_ok");
		assertTrue(GameServer.lastPost("liga.php").startsWith("op=compra_vacante&division=2&escudos=20"));
		assertEquals("Blue Harriers", texto(d, "liga_normal_banner_tv_nombre_visitante"));
	}

	@Test
	public void vacante_sin_escudos() throws Exception
	{
		// The test treats status 3 as lacking shields: the screen stays on the vacancies and an
		// alert is shown.
		GameServer.answer("liga.php", "compra_vacante", "{\"status\":3}");
		Device d = liga("vacantes").tap("liga_estado_3_tv_comprar_vacantes");
		((ViewGroup) d.find("liga_vacantes_gv")).getChildAt(0).findViewById(R.id.item_liga_vacante_iv_comprar).performClick();
		d.settle().tap("inc_alerta_confirmacion_ok");
		assertTrue(cima(d) instanceof LigaVacantes);
		// find fails the test when the view is missing, so this line asserts that the alert is
		// there.
		d.find("inc_alerta_confirmacion_tv_msg");
	}
}
