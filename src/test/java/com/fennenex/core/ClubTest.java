/*
 * Robolectric tests that drive the main screen through Device, tapping views by id name and typing
 * into fields. They check both what the screens show and the requests GameServer recorded. Helpers
 * open a tab or a Mas entry from a fresh signed-in start, read the fragment in the main container,
 * and open a message row. Some tests change GameServer answers with variant, or edit the Usuario
 * singleton before a screen builds. tearDown resets GameServer after each test.
 */
package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.fennenex.data.Usuario;
import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;
import com.fennenex.view.ReputacionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens under the Finanzas and Mas tabs, each reached from the host's tabs with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ClubTest
{
	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	private static Device tab(String tab)
	{
		// Each call starts a fresh signed-in Device, so tests share no screen state.
		return new Device().startSignedIn().tap(tab);
	}

	private static Device mas(String entry)
	{
		return tab("main_rl_tab_mas").tap(entry);
	}

	private static Fragment actual(Device d)
	{
		// The fragment currently in the main container, used to tell which screen a tap opened.
		return ((MainActivity) d.activity()).getSupportFragmentManager().findFragmentById(R.id.main_fl_contenedor);
	}

	private static ListView lista(Device d)
	{
		return (ListView) d.find("mensajes_lv");
	}

	private static void leer(Device d, int pos)
	{
		ListView lv = lista(d);
		// The row view comes from the adapter, so the click does not depend on the list having
		// laid out that row. settle runs before any assertion reads the screen.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		d.settle();
	}

	@Test
	public void finanzasOpensBankPartnersAndClubShop()
	{
		Device d = new Device().startSignedIn();
		// Set before the tab opens, so the partners badge built with the screen reads 2.
		Usuario.getInstance().setNumSolicitudesSocios(2);
		d.tap("main_rl_tab_finanzas");
		assertTrue(d.shows("finanzas_tv_banco: Bank"));
		assertTrue(d.shows("finanzas_tv_badge_socios: 2"));
		assertTrue(d.find("finanzas_rl_club_shop").isShown());

		d.tap("finanzas_iv_banco");
		assertTrue(d.shows("banco_tv_cantidad_guardada: 50,000"));
		d.back().tap("finanzas_iv_socios");
		assertTrue(d.shows("socios_tv_codigo_titulo: Your partner code"));
		assertTrue(d.shows("socios_tv_codigo: FAN1001"));
		assertTrue(d.shows("socios_tv_max: 5"));
		assertTrue(d.shows("socios_tv_solicitudes: 2"));
		d.back().tap("finanzas_iv_club_shop");
		assertEquals(ClubShop.class, actual(d).getClass());
	}

	@Test
	public void bankDepositsAfterYesDepositsAllAndWithdraws()
	{
		Device d = tab("main_rl_tab_finanzas").tap("finanzas_iv_banco");
		d.type("banco_et_cantidad_a_ingresar", "10000").tap("banco_iv_ingresar");
		// A typed deposit first asks for confirmation; only Yes posts it.
		assertTrue(d.shows("inc_alerta_confirmacion_sino_tv_mensaje: Deposit 10,000?"));
		d.tap("inc_alerta_confirmacion_sino_iv_si");
		assertTrue(GameServer.lastPost("banco.php").startsWith("op=ingresar&cantidad=10000&"));
		assertTrue(d.shows("banco_tv_cantidad_guardada: 59,000"));
		assertTrue(d.shows("banco_et_cash_actual: 240,000"));

		d.tap("banco_tv_ingresar_todo").tap("inc_alerta_confirmacion_sino_iv_no");
		// No posts nothing: the last bank request is still the 10,000 deposit.
		assertTrue(GameServer.lastPost("banco.php").startsWith("op=ingresar&cantidad=10000&"));
		d.tap("banco_tv_ingresar_todo").tap("inc_alerta_confirmacion_sino_iv_si");
		// Depositing everything posts op=ingresar with no cantidad field.
		assertTrue(GameServer.lastPost("banco.php").startsWith("op=ingresar&ticket="));

		d.type("banco_et_cantidad_a_retirar", "10000").tap("banco_iv_retirar");
		assertTrue(GameServer.lastPost("banco.php").startsWith("op=retirar&cantidad=10000&"));
		assertTrue(d.shows("banco_tv_cantidad_guardada: 40,000"));
	}

	@Test
	public void bankRefusesAmountsOutsideItsLimits()
	{
		Device d = tab("main_rl_tab_finanzas").tap("finanzas_iv_banco");
		// Each case gives a field, the typed text, a button and the expected error. The cases
		// cover empty, too small, too large, a decimal, more than is held and a negative amount.
		String[][] casos = {
			{"banco_et_cantidad_a_ingresar", "", "banco_iv_ingresar", "The least you can move is 1,000."},
			{"banco_et_cantidad_a_ingresar", "500", "banco_iv_ingresar", "The least you can move is 1,000."},
			{"banco_et_cantidad_a_ingresar", "2000000", "banco_iv_ingresar", "You can deposit at most 1,000,000."},
			{"banco_et_cantidad_a_ingresar", "300000.7", "banco_iv_ingresar", "You do not have 300,000 to deposit."},
			{"banco_et_cantidad_a_retirar", "600000", "banco_iv_retirar", "You can withdraw at most 500,000."},
			{"banco_et_cantidad_a_retirar", "60000", "banco_iv_retirar", "The bank does not hold 60,000."},
			{"banco_et_cantidad_a_retirar", "-5", "banco_iv_retirar", "Type an amount above zero."}};
		for(String[] c : casos)
		{
			// The deposit field is filled first, so each case proves the error clears both fields,
			// not just the one typed into.
			d.type("banco_et_cantidad_a_ingresar", "1");
			d.type(c[0], c[1]).tap(c[2]);
			assertTrue(c[1], d.shows("inc_alerta_error_tv_msg: " + c[3]));
			assertEquals("", ((android.widget.EditText) d.find("banco_et_cantidad_a_ingresar")).getText().toString());
			assertEquals("", ((android.widget.EditText) d.find("banco_et_cantidad_a_retirar")).getText().toString());
			d.tap("inc_alerta_error_tv_aceptar");
		}
		// None of the cases reached the server: the last bank request is still the data load.
		assertTrue(GameServer.lastPost("banco.php").startsWith("op=dame_datos"));
	}

	@Test
	public void reputationAsksForALinkedAccountThenCalculatesAndShowsRewards() throws Exception
	{
		Device d = mas("mas_iv_reputacion").waitSeconds(2).tap("reputacion_iv_calcula");
		// Without a linked account, the first tap posts nothing to the reputation script.
		assertNull(GameServer.lastPost("recoger_reputacion.php"));
		d.waitSeconds(1).tap("inc_arbol_ofertas_iv_now");
		GameServer.variant("mi_cuenta.php", "conectar", "cuentas");
		d.tap("inc_micuenta_conectar_iv_fb_iv_crear");
		assertTrue(GameServer.lastPost("mi_cuenta.php").contains("tipo=2"));

		d.tap("iv_close").tap("main_rl_tab_mas").tap("mas_iv_reputacion").waitSeconds(2);
		d.tap("reputacion_iv_calcula");
		assertTrue(GameServer.lastPost("recoger_reputacion.php") != null);
		assertTrue(d.waitSeconds(3).shows("reputacion_tv_calcula: Continue"));
		// The chart's vertices, placed by each category's share, fall inside the chart
		View rv = d.find("reputacion_rv");
		for(int i = 0; i < 5; i++)
		{
			// The private fields p0_v to p4_v of ReputacionView are read by reflection. The view
			// must have a width, and each vertex must lie within its bounds.
			java.lang.reflect.Field f = ReputacionView.class.getDeclaredField("p" + i + "_v");
			f.setAccessible(true);
			Point p = (Point) f.get(rv);
			assertTrue(p.toString(), rv.getWidth() > 0 && p.x >= 0 && p.x <= rv.getWidth() && p.y >= 0 && p.y <= rv.getHeight());
		}
		d.tap("reputacion_iv_calcula").waitSeconds(4);
		assertTrue(d.shows("reputacion2_tv_nivel_value: 2,500"));
		assertTrue(d.shows("reputacion2_tv_master_value"));
		d.tap("reputacion2_iv_continuar");
		assertTrue(d.shows("reputacion2_tv_cash: +20,000"));
		d.tap("reputacion2_tv_more_reputation");
		assertTrue(d.find("inc_reputations_ll_container").isShown());
		d.tap("iv_close").tap("reputacion2_iv_medal_more_info");
		assertTrue(d.find("inc_medal_info_tv_desc").isShown());
		d.tap("iv_close").tap("reputacion2_iv_continuar").waitSeconds(3);
		assertTrue(d.find("reputacion3_tv_step3_disfruta").isShown());
	}

	@Test
	public void messagesFilterReadAndDelete()
	{
		Device d = mas("mas_tv_mensajes");
		// There are three messages, two of them under the competition filter; the second tap
		// clears the filter.
		assertEquals(3, lista(d).getAdapter().getCount());
		d.tap("mensajes_iv_filter_competition");
		assertEquals(2, lista(d).getAdapter().getCount());
		d.tap("mensajes_iv_filter_competition");

		// The unread count is set to 2 so that reading one can be seen to lower it to 1.
		Usuario.getInstance().setNumMensajesNoLeidos(2);
		leer(d, 0);
		assertTrue(GameServer.lastPost("mensajes.php").startsWith("op=lee_mensaje&id_mensaje=1&especial=0"));
		assertEquals(1, Usuario.getInstance().getNumMensajesNoLeidos());
		assertTrue(d.shows("mensajes_mc_tv_titulo: League match won"));
		assertFalse(d.find("mensajes_mc_iv_eliminar_uno").getRootView() == null);
		d.tap("mensajes_iv_back");
		assertEquals(3, lista(d).getAdapter().getCount());
		// A message read on this screen stays read: opening it again asks nothing
		int antes = GameServer.requests().size();
		leer(d, 0);
		// Only requests recorded after index antes are checked for a lee_mensaje body.
		assertFalse(GameServer.requests().subList(antes, GameServer.requests().size()).stream().anyMatch(r -> ("" + r[1]).startsWith("op=lee_mensaje")));
		d.tap("mensajes_iv_back");

		leer(d, 2);
		d.tap("mensajes_mc_iv_eliminar_uno").tap("inc_alerta_confirmacion_sino_iv_si");
		// Row 2 is message 3, posted with especial=1.
		assertTrue(GameServer.lastPost("mensajes.php").startsWith("op=eliminar_mensaje&id_mensaje=3&especial=1"));
		assertEquals(2, lista(d).getAdapter().getCount());
		assertTrue(d.shows("mensajes_tv_bandeja_entrada: Inbox"));
		d.tap("mensajes_iv_eliminar_todo").tap("inc_alerta_confirmacion_sino_iv_si");
		assertTrue(GameServer.lastPost("mensajes.php").startsWith("op=eliminar_mensajes"));
		assertEquals(0, lista(d).getAdapter().getCount());
	}

	@Test
	public void messageGoLinkOpensItsSection()
	{
		Device d = mas("mas_tv_mensajes");
		leer(d, 2);
		d.tap("mensajes_mc_iv_ir");
		// The message at row 2 links to the bank, which is recognised by the saved amount it
		// shows.
		assertTrue(d.shows("banco_tv_cantidad_guardada: 50,000"));
	}

	@Test
	public void supportAnswersForumAndTicket()
	{
		Device d = mas("mas_iv_soporte");
		assertTrue(d.shows("item_soporte_01_fila_tv: Game rules"));
		d.tap("item_soporte_01_iv_incidencia").tap("item_soporte_01_iv_foro");
		// The last entry of d.fuera must point at the forum page.
		assertTrue(d.fuera.get(d.fuera.size() - 1).getDataString().endsWith("/pages/foro.html"));
		((ViewGroup) d.find("item_soporte_01_ll_container")).getChildAt(1).findViewById(R.id.item_soporte_01_fila_iv).performClick();
		d.settle();
		assertTrue(d.shows("item_soporte_02_respuesta_tv: Purchases can take"));
		d.tap("item_soporte_02_contacto_iv_contacta").tap("item_soporte_03_tv_enviar");
		// Sending the empty form shows the error alert.
		assertTrue(d.find("inc_alerta_error_tv_msg").isShown());
		d.tap("inc_alerta_error_tv_aceptar");
		d.type("item_soporte_03_et_email", "me@example.com").type("item_soporte_03_et_asunto", "Shields").type("item_soporte_03_et_descripcion", "Missing shields");
		d.tap("item_soporte_03_tv_enviar");
		String ticket = GameServer.lastPost("zendesk.php");
		// The email reaches the request URL-encoded, with @ as %40.
		assertTrue(ticket.contains("Shields") && ticket.contains("me%40example.com"));
		assertTrue(d.shows("inc_alerta_general_ok_tv_msg: Message sent."));
		d.tap("inc_alerta_general_ok_tv_aceptar");
		// After OK, the support screen is no longer shown.
		assertFalse(d.shows("soporte_tv_soporte"));
	}

	@Test
	public void myAccountLinksChangesDataAndAlerts()
	{
		Device d = mas("mas_iv_mi_cuenta");
		d.type("inc_micuenta_conectar_et_email_mail", "not-an-email").tap("inc_micuenta_conectar_iv_email_iv_crear");
		assertTrue(d.shows("That email is not valid."));
		d.tap("inc_alerta_error_tv_aceptar");
		d.type("inc_micuenta_conectar_et_email_mail", "player+1@example.com").tap("inc_micuenta_conectar_iv_email_iv_crear");
		// The plus sign is encoded as %2B inside the JSON sent to mi_cuenta.php.
		assertTrue(GameServer.lastPost("mi_cuenta.php").contains("%22email%22%3A%22player%2B1%40example.com%22"));
		// The stored email is expected to stay the earlier one after this request.
		assertEquals("player@example.com", Usuario.getInstance().getEmail());

		d.tap("inc_micuenta_conectar_iv_ftb_iv_creargo");
		GameServer.variant("mi_cuenta.php", "conectar", "cuentas");
		// This is the JavaScript bridge registered on the WebView under the name Android. It is
		// called directly with a successful creation result.
		Object puente = shadowOf((WebView) d.find("inc_webview_wv")).getJavascriptInterface("Android");
		((MiCuenta.WebAppInterface) puente).creationSuccess("{\"status\":0,\"id_ftb\":5001}");
		d.settle();
		assertTrue(GameServer.lastPost("mi_cuenta.php").contains("tipo=3"));

		d.tap("mi_cuenta_iv_mis_datos");
		((Spinner) d.find("inc_micuenta_misdatos_sp_pais")).setSelection(2);
		d.settle();
		assertTrue(GameServer.lastPost("mi_cuenta.php").startsWith("op=cambiar_pais&pais=es"));
		d.tap("inc_micuenta_misdatos_bt_politica");
		assertTrue(d.shows("ayuda_tv_titulo"));
		d.tap("iv_close").tap("mi_cuenta_iv_alertas").tap("inc_micuenta_alertas_tb_socios");
		// Switching the partners alert off posts tipo=1 with activo=0.
		assertTrue(GameServer.lastPost("config_push.php").startsWith("tipo=1&activo=0"));
	}

	// The game restarts at Login, which signs this device in again and opens a new main screen
	private static void reinicia(Device d, android.app.Activity antes, String script)
	{
		// Keeps the last index of each: the script call must come before the last apns.php
		// request. For example, a call at 4 with apns.php at 7 passes, while apns.php only at 2
		// fails.
		int llamada = -1, login = -1;
		java.util.List<String[]> rs = GameServer.requests();
		for(int i = 0; i < rs.size(); i++)
		{
			if(rs.get(i)[0].contains(script)) llamada = i;
			if(rs.get(i)[0].contains("apns.php")) login = i;
		}
		assertTrue(llamada >= 0 && login > llamada);
		// A new activity instance shows that the main screen was opened again.
		assertTrue(d.activity() != antes);
	}

	@Test
	public void logoutAndDeleteRestartTheGame()
	{
		Device d = mas("mas_iv_mi_cuenta").tap("mi_cuenta_iv_mis_datos").tap("inc_micuenta_misdatos_iv_logoutsession");
		android.app.Activity antes = d.activity();
		// Before any account is linked, the button asks for confirmation and then posts
		// usuario_baja.php.
		d.tap("inc_alerta_confirmacion_ok");
		reinicia(d, antes, "usuario_baja.php");

		GameServer.variant("mi_cuenta.php", "conectar", "cuentas");
		d.tap("main_rl_tab_mas").tap("mas_iv_mi_cuenta").tap("inc_micuenta_conectar_iv_fb_iv_crear").tap("mi_cuenta_iv_mis_datos");
		antes = d.activity();
		// After linking an account, the same button posts usuario_logout.php with no confirmation
		// tap.
		d.tap("inc_micuenta_misdatos_iv_logoutsession");
		reinicia(d, antes, "usuario_logout.php");
	}

	// Help, messages, support, my account, reputation and promo codes have their own tests; the team sheet is in EquipoTest
	@Test
	public void moreOpensEachEntry()
	{
		Device d = tab("main_rl_tab_mas").tap("mas_iv_tabla_de_puntos");
		assertTrue(d.find("tabla_de_puntos_tv_titulo").isShown());
		d.tap("iv_close").tap("mas_iv_premios");
		assertTrue(d.find("premios_tv_titulo").isShown());
		d.tap("iv_close").tap("mas_tv_playgames");
		assertTrue(d.find("inc_alerta_playgames_tv_msg").isShown());
		d.tap("inc_alerta_playgames_cancel").tap("mas_tv_periodico");
		// The newspaper entry is recognised by text it shows.
		assertTrue(d.shows("Bank open"));
	}

	@Test
	public void helpShowsItsPageInALayer()
	{
		Device d = mas("mas_iv_ayuda");
		assertTrue(d.shows("ayuda_tv_titulo: Help"));
		// The help page URL carries the section, the language en and lic=10000.
		assertTrue(shadowOf((WebView) d.find("ayuda_wv")).getLastLoadedUrl().contains("ayuda.php?seccion=ayuda&idioma=en&lic=10000"));
		d.tap("iv_close");
		assertTrue(d.find("mas_iv_ayuda").isShown());
	}

	@Test
	public void promoCodeShowsItsReward()
	{
		Device d = mas("mas_tv_promo").type("inc_codigos_promocionales_et_codigo", "WELCOME").tap("inc_codigos_promocionales_iv_validar");
		// The code is posted with op=recoger, and the reward is shown until it is accepted.
		assertTrue(GameServer.lastPost("codigo_promocional.php").startsWith("op=recoger&codigo=WELCOME&"));
		assertTrue(d.shows("item_daily_escudos_tv_cantidad: +25"));
		d.tap("inc_codigos_promocionales_recoger_iv_aceptar");
		assertFalse(d.shows("item_daily_escudos_tv_cantidad"));
	}
}
