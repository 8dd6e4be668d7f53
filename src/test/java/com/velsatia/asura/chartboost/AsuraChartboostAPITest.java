/*
 * Checks that AsuraChartboostAPI passes the app id, signature and lifecycle calls to the shared
 * fake Chartboost, whose public fields record them. It also checks that an interstitial closed
 * with Back is cached again for its location.
 */
package com.velsatia.asura.chartboost;

import static com.velsatia.asura.AdBridgeHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
import com.velsatia.asura.engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsuraChartboostAPITest
{
	@After
	public void clearJournal()
	{
		Engine.clear();
	}

	@Test
	public void dismissedInterstitialIsCachedAgain()
	{
		launch();
		AsuraChartboostAPI.onCreate("cb-app", "cb-signature");
		Chartboost xChartboost = Chartboost.sharedChartboost();
		assertEquals("cb-app", xChartboost.appId);
		assertEquals("cb-signature", xChartboost.appSignature);
		assertTrue(xChartboost.impressionsUseActivities);
		// Sessions are compared with the count before onStart, so only the increase caused by this
		// call is tested.
		int iSessions = xChartboost.sessions;
		AsuraChartboostAPI.onStart();
		assertTrue(xChartboost.started);
		assertEquals(iSessions + 1, xChartboost.sessions);

		assertFalse(AsuraChartboostAPI.hasCachedInterstitial("Home"));
		AsuraChartboostAPI.cacheInterstitial("Home");
		assertTrue(AsuraChartboostAPI.hasCachedInterstitial("Home"));
		AsuraChartboostAPI.showInterstitial("Home");
		assertEquals("Home", xChartboost.showing);
		// Showing an interstitial uses up its cached copy.
		assertFalse(AsuraChartboostAPI.hasCachedInterstitial("Home"));

		// Back reports true while an interstitial is showing and closes it; with nothing showing
		// it reports false.
		assertTrue(AsuraChartboostAPI.onBackPressed());
		assertNull(xChartboost.showing);
		assertTrue(AsuraChartboostAPI.hasCachedInterstitial("Home"));
		assertFalse(AsuraChartboostAPI.onBackPressed());

		AsuraChartboostAPI.onStop();
		assertFalse(xChartboost.started);
		AsuraChartboostAPI.onDestroy();
		assertTrue(xChartboost.destroyed);
	}
}
