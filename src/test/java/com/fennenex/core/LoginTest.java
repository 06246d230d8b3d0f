/*
 * Exercises the login activity's sign-in paths against the stub game server: a returning device,
 * anonymous sign-up, the web account page, Facebook, team choice after sign-up, server errors and
 * the closed-game screen. Each test taps views by id name on a simulated device. It then checks
 * shown texts, the activity on top, saved preferences and the form last posted to
 * usuario_login.php or usuario_select_team.php. tearDown resets the stub server's answers and the
 * Facebook stub's static cancel flag so the next test starts from defaults.
 */
package com.fennenex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.Facebook;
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
public class LoginTest
{
	// nineoldandroids keeps its animations, and a handler of the last test's looper, on the main thread the tests share
	@After
	public void tearDown()
	{
		GameServer.reset();
		// Facebook.cancel is static; leaving it true would cancel the next test's Facebook
		// sign-in.
		Facebook.cancel = false;
	}

	private static Device menu()
	{
		// Starts without a saved session and waits three seconds before the login menu is used.
		return new Device().start().waitSeconds(3);
	}

	private static boolean shown(Device d, String idName)
	{
		try
		{
			// find reports a missing view by throwing AssertionError, so the catch turns that into
			// false for tests that expect a view to be gone.
			return d.find(idName) != null;
		}
		catch(AssertionError e)
		{
			return false;
		}
	}

	@Test
	public void returningDeviceOpensTheMainScreen()
	{
		Device d = new Device().startSignedIn();
		assertEquals(MainActivity.class, d.activity().getClass());
		// The home data handed to MainActivity carries the ticket from the login answer, and
		// Config holds a ticket with the same prefix.
		assertTrue(d.activity().getIntent().getStringExtra("datos_home").contains("\"ticket\":\"tk-"));
		assertTrue(com.fennenex.data.Config.ticket.startsWith("tk-"));
	}

	@Test
	public void anonymousSignUpChecksTheFormAndPostsIt()
	{
		Device d = menu().tap("login_iv_anonimo").waitSeconds(2);
		assertFalse(shown(d, "login_ll_menu_botones"));
		// The form defaults to United States, and the first opt-in starts unset with the tag "0".
		assertEquals("United States", ((Spinner) d.find("inc_login_anonimo_sp_pais")).getSelectedItem().toString());
		assertEquals("0", d.find("inc_login_anonimo_cb_optin1").getTag().toString());

		d.tap("inc_login_anonimo_avisolegal");
		// The legal notice opens in a WebView on the privacy section; back closes it again.
		assertTrue(shadowOf((WebView) d.find("inc_webview_wv")).getLastLoadedUrl().contains("ayuda.php?seccion=politica"));
		d.back();
		assertFalse(shown(d, "inc_webview_wv"));

		// The terms are checked before the fields. With the box unticked the terms error shows;
		// only once it is ticked does the empty name raise the fill-in error. Neither case posts
		// anything.
		d.tap("inc_login_anonimo_tv_login");
		assertTrue(d.shows("inc_alerta_error_tv_msg: You must accept the terms first."));
		d.tap("inc_alerta_error_tv_aceptar").tap("inc_login_anonimo_cb").tap("inc_login_anonimo_tv_login");
		assertTrue(d.shows("inc_alerta_error_tv_msg: Fill in every field."));
		d.tap("inc_alerta_error_tv_aceptar");
		assertNull(GameServer.lastPost("usuario_login.php"));

		// Cancel and back both return to the menu buttons.
		d.tap("inc_login_anonimo_tv_cancel");
		assertTrue(shown(d, "login_ll_menu_botones"));
		d.tap("login_iv_anonimo").back();
		assertTrue(shown(d, "login_ll_menu_botones"));

		d.tap("login_iv_anonimo").tap("inc_login_anonimo_cb").tap("inc_login_anonimo_cb_optin2");
		d.type("inc_login_anonimo_et_nombre", "Kim").tap("inc_login_anonimo_tv_login");
		String post = GameServer.lastPost("usuario_login.php");
		// Only optin2 was ticked, so the post has optin1=0 and optin2=1, and the default country
		// is sent as the code us.
		assertTrue(post, post.contains("tipo_login=1") && post.contains("nombre=Kim&pais=us") && post.contains("optin1=0&optin2=1"));
		// The team choice follows: the countries animation, or the clubs once it has run
		Login l = (Login) d.activity();
		assertTrue(l.getLayerById(R.layout.inc_paises_lic) != null || l.getLayerById(R.layout.inc_login_dos_opciones) != null);
	}

	@Test
	public void webAccountPostsWhatThePageHandsOver() throws Exception
	{
		Device d = menu().tap("login_iv_ftb_account");
		WebView w = (WebView) d.find("login_webview");
		// The account page loads the configured URL, and back removes the WebView.
		assertEquals(com.fennenex.data.Config.config_url_ftbaccount, shadowOf(w).getLastLoadedUrl());
		d.back();
		assertFalse(shown(d, "login_webview"));

		d.tap("login_iv_ftb_account");
		// The bridge is read from the WebView found on the first opening, so the second tap must
		// reuse that same view object.
		Object bridge = shadowOf(w).getJavascriptInterface("Android");
		// Android exposes only methods marked @JavascriptInterface to page script on newer
		// versions, so the annotation is asserted.
		assertTrue(bridge.getClass().getMethod("creationSuccess", String.class).isAnnotationPresent(JavascriptInterface.class));
		((Login.WebAppInterface) bridge).creationSuccess("{\"status\":0,\"id_ftb\":1,\"nick\":\"kim\"}");
		d.settle();
		assertFalse(shown(d, "login_webview"));
		String post = GameServer.lastPost("usuario_login.php");
		// The page's JSON is forwarded URL-encoded in a tipo_login=3 post, and the WebView closes.
		assertTrue(post, post.contains("tipo_login=3") && post.contains("%22nick%22%3A%22kim%22"));
	}

	@Test
	public void facebookSignsInOrReturnsToTheMenu()
	{
		// With cancel set the Facebook stub gives up: the menu stays and nothing is posted.
		Facebook.cancel = true;
		Device d = menu().tap("login_iv_facebook");
		assertTrue(shown(d, "login_ll_menu_botones"));
		assertNull(GameServer.lastPost("usuario_login.php"));

		Facebook.cancel = false;
		d.tap("login_iv_facebook");
		String post = GameServer.lastPost("usuario_login.php");
		// A completed Facebook sign-in posts tipo_login=2 with the stub account's email and name,
		// URL-encoded.
		assertTrue(post, post.contains("tipo_login=2") && post.contains("email=alex.sample%40example.com&nombre=Alex%20Sample"));
	}

	// Signs up anonymously and waits out the countries animation
	private static Device teamChoice()
	{
		Device d = menu().tap("login_iv_anonimo").tap("inc_login_anonimo_cb");
		d.type("inc_login_anonimo_et_nombre", "Kim").tap("inc_login_anonimo_tv_login");
		return d.waitSeconds(10);
	}

	@Test
	public void teamChoiceWithARealClub()
	{
		Device d = teamChoice();
		assertTrue(d.shows("item_dos_opciones_equipo_tv_nombre: Northbridge FC"));
		// The club picked here is the one later sent as id_franquicia=6.
		d.tap("item_dos_opciones_equipo_iv_escudo:6");
		assertTrue(d.shows("inc_box_club_oficial_tv_equipo: Eastport Town"));

		// The error variant makes the server refuse the team, and Login stays on top.
		GameServer.variant("usuario_select_team.php", null, "error");
		d.tap("inc_box_club_oficial_iv_aceptar");
		assertTrue(d.shows("That team name is taken."));
		assertEquals(Login.class, d.activity().getClass());
		d.tap("inc_alerta_error_tv_aceptar");

		// Resetting the server drops the error variant, so the retry succeeds.
		GameServer.reset();
		d.tap("inc_box_club_oficial_iv_aceptar").waitSeconds(1);
		// For a real club only lic and id_franquicia come before the ticket, and success opens
		// MainActivity.
		assertEquals("lic=10000&id_franquicia=6", GameServer.lastPost("usuario_select_team.php").split("&ticket")[0]);
		assertEquals(MainActivity.class, d.activity().getClass());
	}

	@Test
	public void teamChoiceWithAnOwnTeam()
	{
		Device d = teamChoice().tap("inc_login_dos_opciones_iv_crear_sin_franquicia");
		// Each step checks its own input before moving on: no name raises the name alert, and no
		// shield raises the shield alert.
		d.tap("inc_login_box_create_account_step_01_iv_aceptar");
		assertTrue(d.shows("inc_alerta_info_tv_msg: Type a team name first."));
		d.tap("inc_alerta_info_ok").type("inc_login_box_create_account_step_01_et_nombre_equipo", "Kim FC");
		d.tap("inc_login_box_create_account_step_01_iv_aceptar").tap("inc_login_box_create_account_step_02_iv_aceptar");
		assertTrue(d.shows("inc_alerta_info_tv_msg: Choose a shield first."));
		d.tap("inc_alerta_info_ok").tap("item_box_equipo_sin_franquicia_iv_fondo").tap("inc_login_box_create_account_step_02_iv_aceptar");
		assertTrue(d.shows("inc_box_club_oficial_tv_equipo: Kim FC"));

		// Back unwinds one step at a time, from the club box to step 2, then step 1, then the two
		// options, where a further back stays put.
		d.back();
		assertTrue(shown(d, "inc_login_box_create_account_step_02_gv"));
		d.back();
		assertTrue(shown(d, "inc_login_box_create_account_step_01_et_nombre_equipo"));
		d.back();
		assertTrue(shown(d, "inc_login_dos_opciones_gv"));
		d.back();
		assertTrue(shown(d, "inc_login_dos_opciones_gv"));

		// A name with an ampersand tests the encoding: it is sent as Kim%20%26%20FC so the &
		// cannot split the form, and an own team goes with id_franquicia=106.
		d.tap("inc_login_dos_opciones_iv_crear_sin_franquicia").type("inc_login_box_create_account_step_01_et_nombre_equipo", "Kim & FC");
		d.tap("inc_login_box_create_account_step_01_iv_aceptar").tap("item_box_equipo_sin_franquicia_iv_fondo");
		d.tap("inc_login_box_create_account_step_02_iv_aceptar").tap("inc_box_club_oficial_iv_aceptar").waitSeconds(1);
		assertTrue(GameServer.lastPost("usuario_select_team.php").startsWith("lic=10000&id_franquicia=106&nombre_equipo=Kim%20%26%20FC"));
		assertEquals(MainActivity.class, d.activity().getClass());
	}

	@Test
	public void signUpErrors()
	{
		// A stored last user id shows which errors keep the preferences and which wipe them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("last_user_id", 7).commit();
		// The error variant refuses the name: the form stays open and the saved id 7 survives.
		GameServer.variant("usuario_login.php", null, "error");
		Device d = menu().tap("login_iv_anonimo").tap("inc_login_anonimo_cb");
		d.type("inc_login_anonimo_et_nombre", "Kim").tap("inc_login_anonimo_tv_login");
		assertTrue(d.shows("That manager name is taken."));
		d.tap("inc_alerta_error_tv_aceptar");
		assertTrue(shown(d, "inc_login_anonimo_et_nombre"));
		assertEquals(7, PreferenceManager.getDefaultSharedPreferences(d.activity()).getInt("last_user_id", 0));

		// The menos2 variant reports the account as gone; every default preference is wiped and
		// the menu buttons come back.
		GameServer.variant("usuario_login.php", null, "menos2");
		d.tap("inc_login_anonimo_tv_login");
		assertTrue(d.shows("This account no longer exists."));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(d.activity()).getAll().isEmpty());
		assertEquals(View.VISIBLE, d.activity().findViewById(R.id.login_ll_menu_botones).getVisibility());
	}

	@Test
	public void closedGameShowsOnlyTheStoreButton()
	{
		// The cierre variant of the login answer puts up the closed-game layer instead of the
		// menu.
		GameServer.variant("apns.php", null, "cierre");
		Device d = menu();
		assertTrue(d.shows("inc_cierre_definitivo_tv_juego_cerrado: This game has closed."));
		assertFalse(shown(d, "login_ll_menu_botones"));
		// Back does not close that layer.
		d.back();
		assertTrue(shown(d, "inc_cierre_definitivo_tv_juego_cerrado"));
		d.tap("inc_cierre_definitivo_iv_google_play");
		// The store button's outgoing intent, captured in d.fuera, points at the market page of
		// the package named.
		assertEquals("market://details?id=com.fennenex.newgame", d.fuera.get(0).getDataString());
		assertEquals("", ((TextView) d.activity().findViewById(R.id.login_tv_anonima)).getText().toString());
	}
}
