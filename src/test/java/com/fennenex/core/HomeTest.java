/*
 * Drives Home on a simulated signed-in device, checking what Home shows and which posts reach
 * GameServer as the login, desktop and promotion answers are varied. Most tests sign in through
 * entrar, which rewrites the apns.php login answer by literal string replacement before start. A
 * variant therefore takes effect only if its quoted text appears exactly, whitespace included, in
 * that file. Answers for later calls are installed with GameServer.answer before the tap that
 * triggers them. Results are read from posts, view texts and cima, the topmost fragment.
 */
package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennenex.data.Misiones;
import com.fennenex.db.Database;
import com.fennenex.fmsscn2014.Launcher;
import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;
import com.fennenex.tools.Functions;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home after Login's hand-over: header, sections, first-open chain, promotions, missions, layers, pushes, payments. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers="w360dp-h640dp")
public class HomeTest
{
	/**
	 * Both GameServer and the Misiones singleton outlive a test, and the mission count is
	 * asserted, so both are cleared before each test rather than after.
	 */
	@Before
	public void limpiar()
	{
		GameServer.reset();
		Misiones.getInstance().reset();
	}

	/** Signs in with the login data changed by the given replacements (pairs: old, new). */
	private static Device entrar(String... cambios) throws Exception
	{
		// Replacements are applied in order as old/new pairs with String.replace, so an odd-length
		// argument list throws ArrayIndexOutOfBoundsException. The result is installed as the
		// apns.php answer for any op (null) before the device starts.
		String s = GameServer.file("apns.php/index@login.json");
		for(int i = 0; i < cambios.length; i += 2)
			s = s.replace(cambios[i], cambios[i + 1]);
		GameServer.answer("apns.php", null, s);
		return new Device().startSignedIn();
	}

	/**
	 * Scans the support fragment list from the end and returns the last non-null entry, which the
	 * tests treat as the screen on top; returns null when the list holds no fragment.
	 */
	private static Fragment cima(Device d)
	{
		List<Fragment> l = ((FragmentActivity) d.activity()).getSupportFragmentManager().getFragments();
		for(int i = l.size() - 1; i >= 0; i--)
			if(l.get(i) != null)
				return l.get(i);
		return null;
	}

	/** A text of Home's own view (the host's animated header repeats the header's ids). */
	private static String enHome(Device d, String id)
	{
		// Takes the fragment at index 0 as Home and resolves the id by name inside its own view,
		// so the host's header copies with the same ids are never matched, as they could be with
		// d.find.
		Fragment h = ((FragmentActivity) d.activity()).getSupportFragmentManager().getFragments().get(0);
		return ((TextView) h.getView().findViewById(d.activity().getResources().getIdentifier(id, "id", d.activity().getPackageName()))).getText().toString();
	}

	private static String texto(Device d, String id)
	{
		return ((TextView) d.find(id)).getText().toString();
	}

	@Test
	public void cabecera_secciones_liga_y_terminar_mejora() throws Exception
	{
		Device d = new Device().startSignedIn();
		assertEquals("5", enHome(d, "cabecera_01_tv_nivel"));
		assertEquals("250,000", enHome(d, "cabecera_01_tv_presupuesto"));
		assertEquals("40", enHome(d, "cabecera_01_tv_escudos"));
		assertEquals("8", enHome(d, "cabecera_01_tv_energia_1"));
		assertEquals("2", texto(d, "home_tv_mensajes_num"));
		assertEquals("1", texto(d, "home_tv_misiones_num"));
		assertTrue(d.shows("Tournaments") && d.shows("Sprints") && d.shows("Matchday 3"));
		// Finish the improving player now: the refresh after it brings the support notice
		GameServer.answer("escritorio.php", null, GameServer.file("escritorio.php/index.json").replace("\"alerta_soporte\": \"\"", "\"alerta_soporte\": \"Servers down tonight\""));
		assertEquals("Cy Moor", texto(d, "home_tv_mejorando_nombre_jugador"));
		d.tap("home_iv_mejora_jugador").tap("inc_alerta_entrenamiento_terminaya_iv_yes");
		// escritorio=1 tells the finish call apart from the one made on the Upgrade player screen,
		// whose post starts op=termina&jugador.
		assertTrue(GameServer.lastPost("mejorar_jugador.php").startsWith("op=termina&escritorio=1&jugador="));
		d.tap("home_iv_open_notification");
		assertEquals("Servers down tonight", texto(d, "home_tv_notification_msg"));
		assertNotNull(GameServer.lastPost("escritorio.php"));
	}

	@Test
	public void aviso_de_soporte_al_cerrar_mensajes() throws Exception
	{
		Device d = entrar();
		GameServer.answer("escritorio.php", null, GameServer.file("escritorio.php/index.json").replace("\"alerta_soporte\": \"\"", "\"alerta_soporte\": \"Servers down tonight\""));
		d.tap("home_iv_message").back().tap("home_iv_open_notification");
		assertEquals("Servers down tonight", texto(d, "home_tv_notification_msg"));
	}

	@Test
	public void pestanas_secciones_y_atras() throws Exception
	{
		Device d = entrar();
		d.tap("main_rl_tab_equipo");
		assertTrue(cima(d) instanceof Equipo);
		d.tap("main_rl_tab_home");
		d.tap("home_iv_jugar_partido");
		assertTrue(cima(d) instanceof Retos);
		d.back();
		assertTrue(cima(d) instanceof Home);
		d.tap("home_iv_misiones_bt");
		assertTrue(d.shows("Set your line-up"));
		d.back();
		assertFalse(d.shows("Set your line-up"));
		assertTrue(cima(d) instanceof Home);
	}

	@Test
	public void primera_apertura_en_cadena() throws Exception
	{
		// The nuevo login variant starts the first-open chain: welcome, goalkeepers, first match,
		// points cards, daily bonus, Facebook prompt and then the newspaper.
		GameServer.start();
		GameServer.variant("apns.php", null, "nuevo");
		Device d = new Device().start().waitSeconds(3);
		assertEquals("Welcome, Alex!", texto(d, "inc_alta_01_tv_txt"));
		d.tap("inc_alta_01_tv_continuar").waitSeconds(11);
		assertTrue(d.shows("Your goalkeepers") && d.shows("Tom Gale"));
		d.tap("item_alta_03_iv_continuar").tap("inc_alta_03_iv_continuar").waitSeconds(3);
		assertTrue(d.shows("Premier Pro") && d.shows("Northbridge FC 2 - 1 Harbour City"));
		d.tap("anim_puntos_01_iv_continuar").waitSeconds(6);
		assertEquals("Points up", texto(d, "anim_puntos_02_tv_points_title"));
		d.tap("anim_puntos_01_iv_continuar").waitSeconds(6).tap("anim_puntos_01_iv_continuar");
		assertEquals("Day 3", texto(d, "inc_dailybonus_desc"));
		d.tap("inc_dailybonus_recoger_ahora");
		// Only the first parameter is compared, so the rest of the post, such as a ticket, can
		// vary.
		assertEquals("op=recoger", GameServer.lastPost("daily_bonus.php").split("&")[0]);
		assertEquals("+3,000", texto(d, "item_daily_presupuesto_tv_cantidad"));
		d.tap("inc_dailybonus_iv_continuar").tap("inc_fb_guardar_iv_later");
		assertEquals("New season", texto(d, "item_periodico_tv_titulo"));
		d.tap("item_periodico_iv_ir_a");
		assertTrue(cima(d) instanceof Mas);
	}

	@Test
	public void saltar_puntos_mientras_anima() throws Exception
	{
		GameServer.variant("apns.php", null, "nuevo");
		Device d = new Device().start().waitSeconds(3);
		d.tap("inc_alta_01_tv_continuar").waitSeconds(11).tap("item_alta_03_iv_continuar").tap("inc_alta_03_iv_continuar").waitSeconds(3);
		d.tap("anim_puntos_01_iv_continuar").waitSeconds(6);
		// Skip while the big card's first animation still runs
		d.find("anim_puntos_01_iv_continuar").performClick();
		d.find("anim_puntos_01_iv_skip").performClick();
		d.settle().tap("anim_puntos_01_iv_continuar");
		assertEquals("Day 3", texto(d, "inc_dailybonus_desc"));
	}

	@Test
	public void atras_en_facebook_sigue_al_periodico() throws Exception
	{
		// No points or daily bonus: the onboarding leads straight to the Facebook prompt
		GameServer.answer("apns.php", null, GameServer.file("apns.php/index@nuevo.json").replace("\"ptos\"", "\"x_ptos\"").replace("\"daily\"", "\"x_daily\""));
		Device d = new Device().start().waitSeconds(3);
		d.tap("inc_alta_01_tv_continuar").waitSeconds(11).tap("item_alta_03_iv_continuar").tap("inc_alta_03_iv_continuar").back();
		assertFalse(d.screen().contains("inc_fb_guardar"));
		assertEquals("New season", texto(d, "item_periodico_tv_titulo"));
	}

	@Test
	public void idioma_no_soportado() throws Exception
	{
		// The login file holds a ${file:usuario.json} placeholder; replacing it with the user file
		// inline lets the test change the language to an unsupported code.
		Device d = entrar("\"${file:usuario.json}\"", GameServer.file("usuario.json").replace("\"idioma\": \"en\"", "\"idioma\": \"xx\""));
		assertTrue(d.find("inc_idioma_no_soportado_tv_texto").isShown());
		d.tap("inc_idioma_no_soportado_iv_aceptar");
		assertFalse(d.screen().contains("inc_idioma_no_soportado"));
	}

	@Test
	public void promocion_recoger() throws Exception
	{
		Device d = entrar();
		d.tap("home_iv_promocion");
		assertEquals("Welcome gift", texto(d, "inc_promocion_recoger_normal_alta_liga_tv_titulo"));
		d.tap("inc_promocion_recoger_normal_alta_liga_iv_recoger");
		assertEquals("id=1", GameServer.lastPost("recoger_promocion.php").split("&")[0]);
		assertEquals("+10", texto(d, "item_daily_escudos_tv_cantidad"));
	}

	@Test
	public void promocion_premio_especial() throws Exception
	{
		// Turns the first promotion prize from type 1, amount 10, into type 6 with an image, which
		// the collected view then draws in its special slot.
		Device d = entrar("\"tipo\": 1,\n\t\t\t\t\t\"cantidad\": 10,\n\t\t\t\t\t\"datos\": {}", "\"tipo\": 6, \"cantidad\": 1, \"datos\": {\"imagen\": \"cup.png\"}");
		d.tap("home_iv_promocion").tap("inc_promocion_recoger_normal_alta_liga_iv_recoger");
		assertNotNull(((ImageView) d.find("inc_promocion_recogido_normal_alta_liga_iv_especial")).getDrawable());
	}

	@Test
	public void premio_de_liga() throws Exception
	{
		// With tipo_boton_escritorio -2 the promotion button collects a league prize, whose post
		// does not begin with a promotion id as the one in promocion_recoger does.
		Device d = entrar("\"tipo_boton_escritorio\": -1", "\"tipo_boton_escritorio\": -2");
		d.tap("home_iv_promocion");
		assertEquals("Collect", texto(d, "inc_promocion_recoger_normal_alta_liga_tv_recoger"));
		d.tap("inc_promocion_recoger_normal_alta_liga_iv_recoger");
		assertFalse(GameServer.lastPost("recoger_promocion.php").startsWith("id="));
		assertEquals("+10", texto(d, "item_daily_escudos_tv_cantidad"));
	}

	@Test
	public void clasificacion_de_premios_fisicos() throws Exception
	{
		// Row template: user id, name, points, then prize type with a fixed amount of 5; two rows
		// are built, Ann Lee first with type 1 and Bo Ray second with type 2.
		String fila = "{\"id_usuario\": %d, \"nombre\": \"%s\", \"puntos\": %d, \"premio\": {\"tipo\": %d, \"cantidad\": 5, \"datos\": {}}}";
		Device d = entrar("\"tipo_boton_escritorio\": -1", "\"tipo_boton_escritorio\": 6", "\"texto_jornada\": \"\"", "\"texto_jornada\": \"Matchday 3\", \"premios\": ["
			+ String.format(fila, 7, "Ann Lee", 30, 1) + "," + String.format(fila, 8, "Bo Ray", 20, 2) + "]");
		d.tap("home_iv_promocion").waitSeconds(1);
		assertTrue(d.shows("Ann Lee") && d.shows("Bo Ray") && d.shows("Matchday 3"));
		assertEquals("+5", texto(d, "item_daily_escudos_tv_cantidad"));
		// Bo Ray is the second entry and goes to the rest-of-list rows, so his position reads 2
		// while Ann Lee fills the first-place card.
		assertEquals("2", texto(d, "item_promocion_premios_fisicos_resto_posicion"));
		d.tap("item_promocion_premios_fisicos_primero_iv_ficha");
		assertTrue(cima(d) instanceof FichaEquipo);
	}

	@Test
	public void megapremio() throws Exception
	{
		// The pattern includes the following texto_jornada key so that only this time_megapremio
		// zero is replaced; a 3600 s countdown makes the cup button appear.
		Device d = entrar("\"tipo_boton_escritorio\": -1", "\"tipo_boton_escritorio\": 0", "\"time_megapremio\": 0,\n\t\t\t\t\"texto_jornada\"", "\"time_megapremio\": 3600,\n\t\t\t\t\"texto_jornada\"");
		d.tap("home_iv_megapremio_copa").tap("inc_megapremio_bt_continuar");
		assertTrue(cima(d) instanceof EscudosCash);
	}

	@Test
	public void oferta_de_escudos() throws Exception
	{
		// A 3600 s offer countdown with desk button type 1 makes the promotion button open the
		// offers tree.
		Device d = entrar("\"tipo_boton_escritorio\": -1", "\"tipo_boton_escritorio\": 1", "\"countdown\": 0", "\"countdown\": 3600");
		d.tap("home_iv_promocion").tap("inc_arbol_ofertas_iv_now");
		assertTrue(cima(d) instanceof EscudosCash);
	}

	@Test
	public void misiones_lista_y_asignar() throws Exception
	{
		Device d = entrar();
		d.tap("home_iv_misiones_bt").tap("item_misoines_tasks_iv_hacer_recoger").waitSeconds(2);
		assertEquals("Save a line-up for your next league match.", texto(d, "inc_misiones_desc_tv_descripcion"));
		d.tap("inc_misiones_desc_iv_now");
		assertTrue(cima(d) instanceof Alineacion);
		// The next mission is asked for a while after a call through CommonFragment (here the promo collect)
		d.back().tap("home_iv_promocion").tap("inc_promocion_recoger_normal_alta_liga_iv_recoger").waitSeconds(245);
		assertEquals("op=asignar", GameServer.lastPost("misiones.php").split("&")[0]);
		assertEquals(2, Misiones.getInstance().getMisionesCount());
	}

	@Test
	public void mision_terminada_se_recoge() throws Exception
	{
		// Mission state 3 marks it finished, so Home offers the reward card by itself after
		// sign-in without any tap.
		Device d = entrar("\"${file:usuario.json}\"", GameServer.file("usuario.json").replace("\"estado\": 1", "\"estado\": 3")).waitSeconds(2);
		assertEquals("5", texto(d, "inc_misiones_recoger_tv_shields"));
		d.tap("inc_misiones_recoger_iv_now");
		assertTrue(GameServer.lastPost("misiones.php").startsWith("op=recompensa&id_mision=1&"));
		assertFalse(d.screen().contains("inc_misiones_recoger"));
	}

	@Test
	public void subir_nivel_y_error_sin_escudos() throws Exception
	{
		Device d = entrar();
		// The first brace of the user object is replaced to prepend a level-up bonus and a
		// purchase message, so one collect answer shows both the level-up and the item's before
		// and after values.
		GameServer.answer("recoger_promocion.php", null, "{\"status\": 0, \"usuario\": " + GameServer.file("usuario.json").replaceFirst("\\{", "{\"sube_nivel\": {\"bonus\": {\"tipo\": 1, \"cantidad\": 5, \"datos\": {}}}, \"mensaje\": {\"tipo\": 2, \"nuevo\": 0, \"titulo\": \"Bought\", \"nombre\": \"Boots\", \"imagen\": \"boots.png\", \"descripcion\": \"\", \"antes\": 3, \"despues\": 5},") + "}");
		d.tap("home_iv_promocion").tap("inc_promocion_recoger_normal_alta_liga_iv_recoger");
		assertTrue(d.find("inc_subirnivel_has_alcanzado").isShown());
		assertEquals("5", texto(d, "inc_tienda_respuesta_tv_despues"));
		assertTrue(d.find("inc_tienda_respuesta_tv_nombre").isShown());

		// Status 3 makes the collect fail with a confirmation whose OK opens the shield store; a
		// fresh sign-in is needed because the first device's screens are still covered.
		GameServer.answer("recoger_promocion.php", null, "{\"status\": 3}");
		d = entrar();
		d.tap("home_iv_promocion").tap("inc_promocion_recoger_normal_alta_liga_iv_recoger").tap("inc_alerta_confirmacion_ok");
		assertTrue(cima(d) instanceof EscudosCash);
	}

	@Test
	public void subir_nivel_con_seccion_desbloqueada() throws Exception
	{
		Device d = entrar();
		// Unlocking the liga section adds a go button to the level-up card that opens Liga.
		GameServer.answer("recoger_promocion.php", null, "{\"status\": 0, \"usuario\": " + GameServer.file("usuario.json").replaceFirst("\\{", "{\"sube_nivel\": {\"desbloqueado\": {\"referencia\": \"liga\"}, \"bonus\": {\"tipo\": 1, \"cantidad\": 5, \"datos\": {}}},") + "}");
		d.tap("home_iv_promocion").tap("inc_promocion_recoger_normal_alta_liga_iv_recoger");
		assertEquals("You reached level 5!", texto(d, "inc_subirnivel_has_alcanzado"));
		d.tap("inc_subirnivel_desbloqueado_rl_ir");
		assertTrue(cima(d) instanceof Liga);
	}

	@Test
	public void aviso_pulsado_y_difundido() throws Exception
	{
		GameServer.start();
		GameServer.variant("apns.php", null, "login");
		// The push arrives in two ways: as a notificacion bundle on the Launcher intent at start,
		// and as a NOTIFICACION broadcast while running. In both, accion picks the screen opened
		// by OK.
		Bundle b = new Bundle();
		b.putString("accion", "MEJORAR");
		b.putString("message", "Your player is ready");
		Device d = new Device().start(new Intent(RuntimeEnvironment.getApplication(), Launcher.class).putExtra("notificacion", b)).waitSeconds(3);
		assertEquals("Your player is ready", texto(d, "inc_alerta_confirmacion_tv_msg"));
		d.tap("inc_alerta_confirmacion_ok");
		assertTrue(cima(d) instanceof MejorarJugador);

		Bundle b2 = new Bundle();
		b2.putString("accion", "SUBASTA");
		b2.putString("message", "You were outbid");
		// setPackage limits the broadcast to the app's own receivers.
		d.activity().sendBroadcast(new Intent("NOTIFICACION").setPackage(d.activity().getPackageName()).putExtra("notificacion", b2));
		d.settle();
		assertEquals("You were outbid", texto(d, "inc_alerta_confirmacion_tv_msg"));
		d.tap("inc_alerta_confirmacion_ok");
		assertTrue(cima(d) instanceof Subastas);
	}

	@Test
	public void pagos_sin_enviar_se_reenvian() throws Exception
	{
		Database.initialize(RuntimeEnvironment.getApplication());
		// An unsent payment stored before sign-in is sent again as op=final, followed by a user
		// refresh, and must then be marked as sent.
		Database.db.insertPago("GPA.1", Functions.encriptar_chorizo("{\"orderId\":\"GPA.1\"}#old-ticket#sig", com.fennenex.data.Config.config_private_key_chorizo));
		Device d = entrar();
		assertTrue(GameServer.lastPost("googleplay.php").startsWith("op=final&data="));
		assertNotNull(GameServer.lastPost("usuario_refresh.php"));
		// The database is opened again before counting, and no unsent payment may remain.
		Database.initialize(RuntimeEnvironment.getApplication());
		assertEquals(0, Database.db.queryAllPagosNotSent().getCount());
	}
}
