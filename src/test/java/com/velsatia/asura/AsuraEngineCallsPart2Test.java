/*
 * Robolectric tests of the broadcast receivers, launch intents, shared preferences, purchase
 * ledger and JNI string self-test, checked through the Engine journal and the stored preference
 * strings. Each test launches AsuraActivity first, and after each test the journal is cleared.
 * Launches go only up to resume, and the intent may carry a data URI.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.velsatia.asura.engine.Engine;
import com.velsatia.asura.unittests.AsuraJNIUnitTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AsuraEngineCallsPart2Test
{
	private final Application m_xApp = RuntimeEnvironment.getApplication();

	@After
	public void clearJournal()
	{
		Engine.clear();
	}

	/**
	 * Builds the launcher intent with the given data URI, null for none, and runs the activity
	 * through create, start and resume, but not to visible or focused.
	 */
	private ActivityController<AsuraActivity> launch(Uri xData)
	{
		Intent xLaunch = m_xApp.getPackageManager().getLaunchIntentForPackage(m_xApp.getPackageName());
		xLaunch.setData(xData);
		return Robolectric.buildActivity(AsuraActivity.class, xLaunch).create().start().resume();
	}

	/**
	 * Sends the broadcast and drains the main looper so the registered receivers run before the
	 * assertions.
	 */
	private void broadcast(String xAction)
	{
		m_xApp.sendBroadcast(new Intent(xAction));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A network with its type name, as a device has it (Robolectric's is null). */
	private void network(int iType, String xTypeName, NetworkInfo.State eState)
	{
		NetworkInfo xInfo = ShadowNetworkInfo.newInstance(null, iType, 0, true, eState);
		ReflectionHelpers.setField(xInfo, "mTypeName", xTypeName);
		shadowOf((ConnectivityManager) m_xApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(iType, xInfo);
	}

	@Test
	public void registeredReceiversReportBatteryAndConnectivity()
	{
		ActivityController<AsuraActivity> xController = launch(null);
		// Wi-Fi connected and mobile disconnected, so the connectivity broadcast below must report
		// type 1.
		network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED);

		broadcast(Intent.ACTION_BATTERY_LOW);
		assertTrue(Engine.called("AsuraLib.onLowBattery()"));
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(Engine.called("AsuraConnectivityReceiver.onConnectivityChanged(1)"));

		// Pausing unregisters the receivers, so a low-battery broadcast after the pause reaches
		// nothing.
		xController.pause();
		Engine.clear();
		broadcast(Intent.ACTION_BATTERY_LOW);
		assertFalse(Engine.called("AsuraLib.onLowBattery("));
	}

	@Test
	public void facebookRequestIdsReachTheEngineOnLaunchAndNewIntent()
	{
		// The request_ids query value is passed on as it stands, commas included, both at launch
		// and on a new intent.
		ActivityController<AsuraActivity> xController = launch(Uri.parse("fb42://authorize?request_ids=111,222"));
		assertTrue(Engine.called("AsuraIntentHandler.handleFacebookRequests(111,222)"));

		Engine.clear();
		// A new intent whose URI has no request_ids makes no call.
		xController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fb42://authorize?ref=notif")));
		assertFalse(Engine.called("AsuraIntentHandler.handleFacebookRequests("));
		xController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fb42://authorize?request_ids=333")));
		assertTrue(Engine.called("AsuraIntentHandler.handleFacebookRequests(333)"));
	}

	@Test
	public void preferencesKeepEachTypeUntilRemoved()
	{
		launch(null);
		AsuraSharedPreferences.setBooleanValue("music", true);
		AsuraSharedPreferences.setFloatValue("volume", 0.75f);
		AsuraSharedPreferences.setIntValue("level", 12);
		// The section name keeps this value apart from a plain "name" key, which is why the
		// unsectioned read below returns the default.
		AsuraSharedPreferences.setStringValue("Profile", "name", "Ada");

		assertTrue(AsuraSharedPreferences.getBooleanValue("music", false));
		assertEquals(0.75f, AsuraSharedPreferences.getFloatValue("volume", 0), 0);
		assertEquals(12, AsuraSharedPreferences.getIntValue("level", 0));
		assertEquals("Ada", AsuraSharedPreferences.getStringValue("Profile", "name", ""));
		assertEquals("", AsuraSharedPreferences.getStringValue("name", ""));

		AsuraSharedPreferences.remove("level");
		// After removal, a read falls back to the given default.
		assertEquals(-1, AsuraSharedPreferences.getIntValue("level", -1));
	}

	@Test
	public void purchaseLedgerReportsEachItemOnceItIsTaken()
	{
		launch(null);
		AsuraIAPSystem.addNewPurchase("gems");
		AsuraIAPSystem.addRevokedPurchase("sword");
		AsuraIAPSystem.setFailedPurchaseID(77);
		// With processItemPurchased answering false, "gems" stays in the PCHD list as its hash
		// followed by a comma. The revoked item is removed from RVKD once it is reported.
		Engine.answer("AsuraIAPSystem.processItemPurchased", false);
		AsuraIAPSystem.checkForNewPurchases();

		assertTrue(Engine.called("AsuraIAPSystem.processItemPurchased(" + Engine.hash("gems") + ")"));
		assertTrue(Engine.called("AsuraIAPSystem.processItemRevoked(" + Engine.hash("sword") + ")"));
		assertTrue(Engine.called("AsuraIAPSystem.processItemFailed(77)"));
		assertEquals(Engine.hash("gems") + ",", AsuraSharedPreferences.getStringValue("PCHD", ""));
		assertEquals("", AsuraSharedPreferences.getStringValue("RVKD", ""));

		Engine.clear();
		// The kept purchase is reported again on the next check and then leaves PCHD. The failed
		// ID was reported only on the first check.
		AsuraIAPSystem.checkForNewPurchases();
		assertTrue(Engine.called("AsuraIAPSystem.processItemPurchased(" + Engine.hash("gems") + ")"));
		assertFalse(Engine.called("AsuraIAPSystem.processItemFailed("));
		assertEquals("", AsuraSharedPreferences.getStringValue("PCHD", ""));
	}

	@Test
	public void pendingConsumesMatchWholeIdsOnly()
	{
		launch(null);
		// "a:" hashes to 3065, "A" to 65: a stored 3065 must not count as 65.
		AsuraIAPSystem.addFailedConsume("a:");
		assertFalse(AsuraIAPSystem.isItemInList(AsuraIAPSystem.xPENDINGCONSUMES_KEY, "A"));
		// Items are stored as comma-terminated hashes, and a second add of "A" adds no second
		// entry, giving "3065,65,".
		AsuraIAPSystem.addFailedConsume("A");
		AsuraIAPSystem.addFailedConsume("A");
		assertEquals("3065,65,", AsuraSharedPreferences.getStringValue(AsuraIAPSystem.xPENDINGCONSUMES_KEY, ""));

		// Removing "a:" drops only its own entry, and "A" stays listed.
		AsuraIAPSystem.removeItemFromList(AsuraIAPSystem.xPENDINGCONSUMES_KEY, "a:");
		assertTrue(AsuraIAPSystem.isItemInList(AsuraIAPSystem.xPENDINGCONSUMES_KEY, "A"));
		assertFalse(AsuraIAPSystem.isItemInList(AsuraIAPSystem.xPENDINGCONSUMES_KEY, "a:"));
	}

	@Test
	public void jniStringSelfTestPasses()
	{
		launch(null);
		// Each self-test must return true, and the UTF-8 test must pass its test string on to the
		// engine call.
		assertTrue(AsuraJNIUnitTest.testJavaUnicodeString());
		assertTrue(AsuraJNIUnitTest.testJavaUTF8String());
		assertTrue(AsuraJNIUnitTest.testReturnedNativeJavaString());
		assertTrue(Engine.called("AsuraJNIUnitTest.testJavaUTF8StringNative(Asura_Android_JNI_String Unit Test (UTF-8))"));
	}
}
