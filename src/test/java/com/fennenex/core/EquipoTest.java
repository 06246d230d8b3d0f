package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;
import com.fennenex.view.TerrenoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens under the Team tab: menu, lineup, training, improve player, staff, and the team sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EquipoTest
{
	@After
	public void reset()
	{
		GameServer.reset();
	}

	private static Device equipo()
	{
		return new Device().startSignedIn().tap("main_rl_tab_equipo");
	}

	/** Taps the first view showing this text, or its nearest tappable parent. */
	private static Device tocar(Device d, String texto)
	{
		View v = buscar(d.activity().getWindow().getDecorView(), texto);
		if(v == null) throw new AssertionError("not on screen: " + texto);
		while(!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		return d.settle();
	}

	/** Turns off the position filters with these indexes (0 GK, 1 DF, 2 MD, 3 FW). */
	private static void filtrar(Device d, String fila, int... i)
	{
		for(int n : i) ((ViewGroup) d.find(fila)).getChildAt(n).performClick();
		d.settle();
	}

	private static View buscar(View v, String texto)
	{
		View r = null;
		if(v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) r = v;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View h = buscar(((ViewGroup) v).getChildAt(i), texto);
				if(r == null) r = h;
			}
		return r;
	}

	@Test
	public void alineacionEditarGuardarYTactica()
	{
		Device d = equipo().tap("equipo_iv_alineacion");
		// Unchanged lineup: saving stays local; leaving while editing asks first
		d.tap("alineacion_iv_modificar_alineacion").back();
		assertTrue(d.shows("Leave without saving"));
		d.tap("inc_alerta_alineacion_tv_guardar");
		assertFalse(GameServer.lastPost("alineacion.php").contains("guarda"));
		assertTrue(d.shows("Line-up saved."));
		d.tap("inc_alerta_general_ok_tv_aceptar");
		// A changed lineup is sent: the bench forward takes a starter's place
		d.tap("alineacion_iv_modificar_alineacion");
		TerrenoView t = (TerrenoView) d.find("alineacion_terreno_de_juego");
		t.getChildAt(t.getChildCount() - 1).performClick();
		tocar(d.settle(), "Kai Lund").tap("alineacion_iv_modificar_alineacion");
		assertTrue(GameServer.lastPost("alineacion.php").contains("op=guarda_alineacion&alineacion=[5001,"));
		assertTrue(GameServer.lastPost("alineacion.php").contains("5015]"));
		d.tap("inc_alerta_general_ok_tv_aceptar");
		// Recommended lineup, then a formation
		d.tap("alineacion_iv_alineacion_recomendada").waitSeconds(1).tap("inc_alerta_alineacion_recomendada_tv_guardar");
		assertTrue(GameServer.lastPost("alineacion.php").startsWith("op=guarda_alineacion&alineacion=[5001,5003"));
		d.tap("inc_alerta_general_ok_tv_aceptar").tap("alineacion_iv_tacticas");
		ViewGroup fila = (ViewGroup) d.find("inc_alerta_alineacion_tacticas_343").getParent();
		fila.getChildAt(2).performClick();
		d.settle();
		assertTrue(GameServer.lastPost("alineacion.php").startsWith("op=cambia_tactica&tactica=433"));
		d.tap("alineacion_iv_switch_ef");
		assertTrue(d.shows("80%"));
		d.tap("alineacion_iv_bebidas_iso");
		assertTrue(GameServer.lastPost("tienda.php").startsWith("op=dame_datos"));
	}

	@Test
	public void entrenamiento() throws InterruptedException
	{
		Device d = equipo().tap("equipo_iv_entrenamiento");
		Thread.sleep(1100); // the slots count down on a Timer that ticks each real second
		d.settle();
		// 3000 s left: a shield each 1800 s started; fitness 40 asks before removing
		assertTrue(d.shows("item_entrenamiento_hueco_tv_coste: x2"));
		d.tap("item_entrenamiento_hueco_iv_quitar");
		assertTrue(d.shows("inc_alerta_entrenamiento_quitar_tv_msg: "));
		d.tap("inc_alerta_entrenamiento_quitar_tv_quitar");
		assertEquals("op=quita&jugador=5017&ticket=tk-", GameServer.lastPost("entrenar.php").substring(0, 32));
		d.tap("item_entrenamiento_hueco_iv_terminaya").tap("inc_alerta_entrenamiento_terminaya_iv_yes");
		assertTrue(GameServer.lastPost("entrenar.php").startsWith("op=termina&jugador=5017"));
		d.waitSeconds(4);
		// The empty slot opens the picker: a filter hides its position, a starter can't train
		tocar(d, "Choose a player");
		assertTrue(d.shows("Dan Rowe"));
		filtrar(d, "inc_selector_general_ll_filtros", 1, 3);
		assertFalse(d.shows("Dan Rowe"));
		tocar(d, "Tom Gale");
		assertTrue(d.shows("is in the line-up"));
		d.tap("inc_alerta_entrenamiento_quitar_tv_quitar");
		tocar(d, "Tim Vale");
		assertTrue(GameServer.lastPost("entrenar.php").startsWith("op=entrena&jugador=5016"));
	}

	@Test
	public void mejorarJugador()
	{
		Device d = equipo().tap("equipo_iv_mejorar_jugador");
		// 3000 s left: a shield each 600 s started
		assertTrue(d.shows("mejorar_jugador_h01_tv_cargado_terminar_shields: 5"));
		d.tap("mejorar_jugador_h01_iv_cargado_terminar_button").tap("inc_alerta_entrenamiento_terminaya_iv_yes");
		assertTrue(GameServer.lastPost("mejorar_jugador.php").startsWith("op=termina&jugador=5018"));
		d.tap("mejorar_jugador_h02_iv_sincargar_addplayer");
		filtrar(d, "inc_selector_general_ll_filtros", 0, 1, 3);
		tocar(d, "Tim Vale");
		assertTrue(GameServer.lastPost("mejorar_jugador.php").startsWith("op=simula_mejora&jugador=5016"));
		assertTrue(d.shows("mejorar_jugador_preview_despues_tv_porcentaje: +35%"));
		d.tap("mejorar_jugador_preview_iv_mejorar");
		assertTrue(GameServer.lastPost("mejorar_jugador.php").startsWith("op=mejora&jugador=5016"));
		assertTrue(d.shows("mejorar_jugador_tv_huecos_mejora"));
	}

	@Test
	public void contratarEmpleado()
	{
		// Upgrade player and staff show as usuario.botones.equipo allows; each test opens its own Team button
		Device d = equipo();
		assertTrue(d.shows("Upgrade player") && d.shows("Hire staff"));
		d.tap("equipo_iv_contratar_empleado");
		assertTrue(d.shows("Offer: 20"));
		d.tap("item_contratar_empleado_iv_contratar").tap("inc_alerta_confirmacion_sino_iv_si");
		assertTrue(GameServer.lastPost("empleados.php").startsWith("op=mejora&&tipo=1"));
		assertFalse(d.shows("Offer: 20"));
	}

	@Test
	public void fichaDeEquipoPropiaYRival()
	{
		Device d = new Device().startSignedIn().tap("main_rl_tab_mas").tap("mas_tv_ficha_de_equipo");
		assertTrue(d.shows("Money in the bank"));
		d.tap("ficha_de_equipo_iv_tab_equipamientos");
		assertTrue(d.shows("Keeper gloves"));
		d.tap("ficha_de_equipo_iv_tab_jugadores");
		tocar(d, "Tom Gale").tap("inc_ficha_jugador_more_iv_vender");
		assertTrue(d.shows("inc_alerta_error_tv_msg: "));
		d.tap("inc_alerta_error_tv_aceptar").tap("iv_close");
		tocar(d, "Ash Bell").tap("inc_ficha_jugador_more_iv_vender");
		assertTrue(d.shows("inc_alerta_error_tv_msg: A player in training cannot be sold."));
		d.tap("inc_alerta_error_tv_aceptar").tap("iv_close");
		filtrar(d, "item_ficha_de_equipo_jugadores_ll_filtros", 0, 1, 3);
		tocar(d, "Tim Vale").tap("inc_ficha_jugador_more_iv_vender").tap("inc_alerta_entrenamiento_quitar_tv_seguir_entrenando");
		assertTrue(GameServer.lastPost("ficha_equipo.php").startsWith("op=vender&id_jugador=5016"));
		// The sale's answer is the sheet's data from then on
		assertTrue(d.tap("ficha_de_equipo_iv_tab_general").shows("item_ficha_de_equipo_general_tv_banco: Money in the bank: 50,000"));
		d.tap("ficha_de_equipo_iv_close");

		// A rival's sheet, from the next match on Home's league card, and a challenge from it
		GameServer.variant("ficha_equipo.php", "dame_datos", "rival");
		d.tap("main_rl_tab_home").tap("home_liga_normal_tv_nombre_visitante");
		assertTrue(d.shows("item_ficha_de_equipo_general_tv_nombre: Blue Harriers"));
		assertFalse(d.tap("ficha_de_equipo_iv_tab_equipamientos").screen().contains("ficha_de_equipo_iv_retar"));
		d.tap("ficha_de_equipo_iv_tab_general").tap("ficha_de_equipo_iv_retar");
		assertTrue(GameServer.lastPost("retos.php").startsWith("op=lanzar_reto&rival=2002&equipo_rival=102"));
		assertTrue(d.shows("retos_resultado"));
	}
}
