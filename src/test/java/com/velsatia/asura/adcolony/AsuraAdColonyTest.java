/*
 * Drives AsuraAdColony against a fake AdColony, after AdBridgeHost.launch starts the host app. The
 * fake's static fields expose the client options, app id, zones, pause state and reward listeners
 * it was given. Calls that reach the Engine are read from its journal and filtered to the
 * AsuraAdColony entries, and the journal is cleared after each test.
 */
package com.velsatia.asura.adcolony;

import static com.velsatia.asura.AdBridgeHost.launch;
import static com.velsatia.asura.AdBridgeHost.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.velsatia.asura.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsuraAdColonyTest
{
	@After
	public void clearJournal()
	{
		Engine.clear();
	}

	/**
	 * Keeps only entries that start with "AsuraAdColony.", in journal order, so calls from other
	 * parts of the app do not disturb the comparisons.
	 */
	private static List<String> adColonyCalls()
	{
		List<String> axCalls = new ArrayList<String>();
		for (String xCall : Engine.journal())
		{
			if (xCall.startsWith("AsuraAdColony."))
			{
				axCalls.add(xCall);
			}
		}
		return axCalls;
	}

	@Test
	public void adIsShownToOneFinishAndRewardsReachTheEngine()
	{
		launch();
		AsuraAdColony.initialise("app-1", new String[] { "zone1" });
		assertEquals("1.0,GooglePlay", AdColony.clientOptions);
		assertEquals("app-1", AdColony.appId);
		assertEquals(Arrays.asList("zone1"), AdColony.zones);

		AsuraAdColony.onPause();
		assertTrue(AdColony.paused);
		AsuraAdColony.onResume();
		assertFalse(AdColony.paused);

		assertTrue(AsuraAdColony.isAdReady("zone1"));
		AsuraAdColony.displayAd("zone1");
		assertEquals(Collections.singletonList("AsuraAdColony.onVideoFinished(zone1)"), adColonyCalls());

		// The newest registered reward listener gets one successful reward and one failed one.
		// Only the successful Gold 5 reaches the Engine.
		AdColony.v4vcListeners.get(AdColony.v4vcListeners.size() - 1).onAdColonyV4VCReward(new AdColonyV4VCReward(true, "Gold", 5));
		AdColony.v4vcListeners.get(AdColony.v4vcListeners.size() - 1).onAdColonyV4VCReward(new AdColonyV4VCReward(false, "Gold", 7));
		assertEquals(Arrays.asList("AsuraAdColony.onVideoFinished(zone1)", "AsuraAdColony.onCurrencyAwarded(Gold, 5)"), adColonyCalls());
	}

	@Test
	public void offlineOrUnreadyDisplayStillFinishesOnce()
	{
		launch();
		// The Engine answers true to areAdsSkippable, which adds "skippable" to the client options
		// built during initialise.
		Engine.answer("AsuraAdColony.areAdsSkippable", true);
		AsuraAdColony.initialise("app-1", new String[] { "zone1" });
		assertEquals("1.0,GooglePlay,skippable", AdColony.clientOptions);

		// An unknown zone, and later a known zone while offline, each still produce exactly one
		// onVideoFinished.
		AsuraAdColony.displayAd("unknownZone");
		setOnline(false);
		assertFalse(AsuraAdColony.isAdReady("zone1"));
		AsuraAdColony.displayAd("zone1");
		assertEquals(Arrays.asList("AsuraAdColony.onVideoFinished(unknownZone)", "AsuraAdColony.onVideoFinished(zone1)"), adColonyCalls());
	}
}
