/*
 * Robolectric tests of the paid billing flow through IabManager. pagar() replaces the manager's
 * private mHelper by reflection with a helper whose purchases succeed at once. SkinHelper also
 * reports one licence as already owned. ops() reduces the request log to the first parameter of
 * each post to a script, so a test can check the order of billing steps such as temporal and then
 * final. The helper must be swapped after the screen has created its manager and before the
 * purchase or inventory query runs.
 */
package com.fennenex.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.fennenex.core.R;
import com.fennenex.interfaces.MiInterfaz;
import com.fennenex.start.Device;
import com.fennenex.stubserver.GameServer;
import com.fennenex.tools.FileUtils;
import com.fennenex.tools.Functions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The paid billing path: the store stand-in answers unpaid, so the test puts in a store that pays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class IabManagerTest
{
	/** A store that pays every purchase, with the payload it was given. */
	static class PaidHelper extends IabHelper
	{
		PaidHelper(Context ctx)
		{
			super(ctx, "");
		}

		@Override
		public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
		{
			// The purchase reports success synchronously inside launchPurchaseFlow and carries the
			// caller's extraData as its payload, so no activity result is needed.
			final Purchase p = new Purchase();
			p.mOrderId = "GPA.0001";
			p.mSku = sku;
			p.mDeveloperPayload = extraData;
			p.mOriginalJson = "{\"orderId\":\"GPA.0001\",\"productId\":\"" + sku + "\"}";
			p.mSignature = "sig";
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
		}
	}

	/** A store whose inventory holds a licence bought before (payload: the MD5 of the SKU, as comprarSkin sets it). */
	static class SkinHelper extends PaidHelper
	{
		SkinHelper(Context ctx)
		{
			super(ctx);
		}

		@Override
		public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
		{
			Purchase p = new Purchase();
			p.mSku = "fmsscn.skin.201";
			p.mDeveloperPayload = FileUtils.md5(p.mSku);
			p.mOriginalJson = "{\"orderId\":\"GPA.0002\",\"productId\":\"fmsscn.skin.201\"}";
			Inventory inv = new Inventory();
			// The inventory holds exactly one purchase, the licence for skin 201.
			inv.mPurchaseMap.put(p.mSku, p);
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
		}
	}

	@After
	public void tearDown()
	{
		GameServer.reset();
	}

	private static void pagar(Device d, IabHelper h) throws Exception
	{
		// Only the manager instance the activity holds at this moment is changed. A manager
		// created later keeps its own helper.
		IabManager m = ((MiInterfaz) d.activity()).getIabManager();
		Field f = IabManager.class.getDeclaredField("mHelper");
		f.setAccessible(true);
		f.set(m, h);
	}

	private static List<String> ops(String script)
	{
		List<String> l = new ArrayList<String>();
		for(String[] r : GameServer.requests())
			if(r[0].endsWith(script)) l.add(r[1].split("&")[0]);
		return l;
	}

	@Test
	public void aPaidPackGoesTemporalConsumeFinalAndReloads() throws Exception
	{
		Device d = new Device().startSignedIn().tap("cabecera_01_iv_shields");
		pagar(d, new PaidHelper(d.activity()));
		((ViewGroup) d.find("tienda_shields_hp")).getChildAt(1).findViewById(R.id.item_tienda_comprar_escudos_iv_comprar).performClick();
		d.settle();
		List<String> gp = ops("googleplay.php");
		// A pack purchase posts temporal before final. Only the last two googleplay.php operations
		// are compared, because earlier steps may have posted other operations.
		assertEquals("[op=temporal, op=final]", gp.subList(gp.size() - 2, gp.size()).toString());
		assertTrue(GameServer.lastPost("googleplay.php").contains("&data="));
		// Two shieldcash.php loads are made: one when the shop opens and one when it reloads after
		// the purchase.
		assertEquals(2, ops("shieldcash.php").size());
	}

	@Test
	public void aPaidLicenceIsFinalisedAndEquipped() throws Exception
	{
		Device d = new Device().startSignedIn().tap("main_rl_tab_finanzas").tap("finanzas_iv_club_shop");
		pagar(d, new PaidHelper(d.activity()));
		((ViewGroup) d.find("club_shop_gv")).getChildAt(0).findViewById(R.id.item_subastas_compra_iv_desbloquear).performClick();
		d.settle();
		d.tap("inc_comprar_equipo_iv_comprarequipar");
		// A licence goes straight to final, with no temporal step.
		assertEquals("[op=final]", ops("googleplay.php").toString());
		assertTrue(GameServer.lastPost("licencias.php").startsWith("op=equipar&id_franquicia=201"));
	}

	@Test
	public void anOwnedSkinIsRestoredOnEnteringTheClubShop() throws Exception
	{
		Device d = new Device().startSignedIn().tap("main_rl_tab_finanzas");
		MiInterfaz mi = (MiInterfaz) d.activity();
		IabManager antes = mi.getIabManager();
		d.find("finanzas_iv_club_shop").performClick();
		// The club shop makes its billing manager; its store is put in before it answers the inventory query
		for(int i = 0; i < 500 && mi.getIabManager() == antes; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		pagar(d, new SkinHelper(d.activity()));
		// Once the restore is posted the server grants licence 201 (estado 2), so the reload ends the rounds
		for(long fin = System.currentTimeMillis() + 10000; GameServer.lastPost("googleplay_restore_skins.php") == null && System.currentTimeMillis() < fin; Thread.sleep(1))
			shadowOf(Looper.getMainLooper()).runOneTask();
		// This answer is set only after the restore has been posted, so the reload that follows
		// sees licence 201 as owned.
		GameServer.answer("licencias.php", "dame_datos", "{\"status\":0,\"datos\":{\"franquicias\":[{\"id_franquicia\":201,\"product_id\":\"fmsscn.skin.201\",\"estado\":2,\"jugadores\":{}}]}}");
		d.waitSeconds(1);
		// The expected form holds the encrypted JSON array of the restored purchases' original
		// JSON.
		String chorizo = Functions.encriptar_chorizo("[{\"orderId\":\"GPA.0002\",\"productId\":\"fmsscn.skin.201\"}]", com.fennenex.data.Config.config_private_key_chorizo);
		assertTrue(GameServer.lastPost("googleplay_restore_skins.php").startsWith("array_products=" + chorizo + "&"));
		assertFalse(d.shows("Unlock"));
		// With the licence owned, the card offers equip and no longer offers unlock.
		assertTrue(d.shows("Equip"));
	}
}
