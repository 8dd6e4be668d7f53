/*
 * Robolectric tests that drive the Flurry bridge, AsuraFlurryAPI, and check the results through
 * static fields on FlurryAgent and FlurryAds and through the Engine journal. Each test first calls
 * launch() to start the host activity, and clearJournal empties the journal afterwards so that
 * assertions on its tail see only the current test's calls. Session, ad and fetch state is
 * asserted right after each call, but logged events are awaited with a bounded poll before the
 * list is compared.
 */
package com.velsatia.asura.flurry;

import static com.velsatia.asura.AdBridgeHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.velsatia.asura.engine.Engine;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AsuraFlurryAPITest
{
	@After
	public void clearJournal()
	{
		Engine.clear();
	}

	/**
	 * Polls up to 500 times with a 10 ms sleep, so it waits about five seconds at most, until
	 * FlurryAgent.events holds iCount entries. On timeout it returns without failing, and the next
	 * assertEquals reports the shortfall.
	 */
	private static void awaitEvents(int iCount) throws InterruptedException
	{
		for (int i = 0; i < 500 && FlurryAgent.events.size() < iCount; i++)
		{
			Thread.sleep(10);
		}
	}

	@Test
	public void sessionAndEventsReachFlurry() throws Exception
	{
		launch();
		// Cleared after launch() so that the expected list below starts from an empty event log.
		FlurryAgent.events.clear();
		AsuraFlurryAPI.startSession("flurry-key");
		assertEquals("flurry-key", FlurryAgent.sessionKey);
		assertTrue(FlurryAgent.sessionActive && FlurryAgent.logEnabled);
		assertEquals(Log.VERBOSE, FlurryAgent.logLevel);

		AsuraFlurryAPI.logEvent("Boot");
		// The parameter string alternates keys and values separated by ';'. The expected text
		// keeps world=2 and mode=hard but drops the trailing "odd", which has no value.
		AsuraFlurryAPI.logEventWithParams("Level", true, "world;2;mode;hard;odd");
		awaitEvents(2);
		AsuraFlurryAPI.stopTimedEventWithParams("Level", "score;10");
		awaitEvents(3);
		assertEquals(Arrays.asList("Boot", "Level {mode=hard, world=2} timed", "end Level {score=10}"), FlurryAgent.events);

		AsuraFlurryAPI.stopSession();
		assertFalse(FlurryAgent.sessionActive);
	}

	@Test
	public void adIsCachedShownAndItsEndReachesTheEngine()
	{
		launch();
		AsuraFlurryAPI.initialiseAdSystem();
		assertTrue(FlurryAds.initialised && FlurryAds.testAds);

		// The first availability check on an uncached zone reports false. The second check reports
		// true, so the first check must have started caching it.
		assertFalse(AsuraFlurryAPI.isAdAvailable("zoneA"));
		assertTrue(AsuraFlurryAPI.isAdAvailable("zoneA"));
		AsuraFlurryAPI.displayAd("zoneA");
		assertEquals("zoneA", FlurryAds.displayed.get(FlurryAds.displayed.size() - 1));

		// Fires the Flurry listener callbacks directly. Each one is expected to become exactly one
		// engine call, in order, at the end of the journal.
		FlurryAds.listener.onVideoCompleted("zoneA");
		FlurryAds.listener.onAdClosed("zoneA");
		assertEquals(Arrays.asList("AsuraFlurryAPI.onVideoCompleted(zoneA)", "AsuraFlurryAPI.onAdFinished(zoneA)"), Engine.journal().subList(Engine.journal().size() - 2, Engine.journal().size()));
	}

	@Test
	public void aZoneIsFetchedAtMostOnceInTenSeconds()
	{
		launch();
		AsuraFlurryAPI.initialiseAdSystem();
		FlurryAds.fetches.clear();
		AsuraFlurryAPI.cacheAd("zoneB");
		AsuraFlurryAPI.displayAd("zoneB");
		FlurryAds.listener.onAdClosed("zoneB");
		// Caching, showing and closing the ad together record a single fetch, so the close does
		// not refetch inside the ten-second window.
		assertEquals(1, FlurryAds.fetches.size());

		// Robolectric's shadow clock is moved to 9999 ms, which is still inside the window, so the
		// check fetches nothing. One more millisecond reaches 10000 ms, and the next check fetches
		// again, giving two fetches.
		ShadowSystemClock.advanceBy(9999, TimeUnit.MILLISECONDS);
		assertFalse(AsuraFlurryAPI.isAdAvailable("zoneB"));
		assertEquals(1, FlurryAds.fetches.size());
		ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
		assertFalse(AsuraFlurryAPI.isAdAvailable("zoneB"));
		assertEquals(Arrays.asList("zoneB", "zoneB"), FlurryAds.fetches);
	}
}
