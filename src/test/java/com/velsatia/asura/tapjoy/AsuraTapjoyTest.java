/*
 * Robolectric tests of AsuraTapjoy against TapjoyConnect, with the clock and main-looper tasks
 * stepped by hand. A points check that finds a balance should spend it, then award that amount
 * through the engine and a toast. Checks should run only once more than 30000 ms have passed since
 * the last, and a failed spend should award nothing.
 */
package com.velsatia.asura.tapjoy;

import static com.velsatia.asura.AdBridgeHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapjoy.TapjoyConnect;
import com.velsatia.asura.engine.Engine;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AsuraTapjoyTest
{
	@After
	public void clearJournal()
	{
		Engine.clear();
	}

	@Test
	public void pointsAreSpentAndAwardedAtMostEveryThirtySeconds()
	{
		launch();
		TapjoyConnect.balance = 40;
		AsuraTapjoy.connect("tj-app", "tj-secret");
		TapjoyConnect xConnect = TapjoyConnect.getTapjoyConnectInstance();
		assertEquals("tj-app", xConnect.appId);
		assertNotNull(xConnect.earnedPointsNotifier);

		AsuraTapjoy.onPause();
		assertTrue(xConnect.paused);
		AsuraTapjoy.onResume();
		assertFalse(xConnect.paused);
		AsuraTapjoy.showOffers();
		assertEquals(1, xConnect.offersShown);

		ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
		AsuraTapjoy.checkForNewPoints();
		shadowOf(Looper.getMainLooper()).idle();
		// A prefix ending in ')' matches only the call whose single argument is 40.
		assertTrue(Engine.called("AsuraTapjoy.awardTapjoyPoints(40)"));
		assertEquals("Award 40", ShadowToast.getTextOfLatestToast());
		assertEquals(0, TapjoyConnect.balance);

		// This is exactly 30000 ms after the first check, which is too soon, so the count stays 1.
		// One more millisecond lets the second check run.
		ShadowSystemClock.advanceBy(30000, TimeUnit.MILLISECONDS);
		AsuraTapjoy.checkForNewPoints();
		assertEquals(1, xConnect.pointChecks);
		ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
		AsuraTapjoy.checkForNewPoints();
		assertEquals(2, xConnect.pointChecks);
	}

	@Test
	public void aFailedSpendIsNotAwardedWithTheNext()
	{
		launch();
		TapjoyConnect.balance = 40;
		AsuraTapjoy.connect("tj-app", "tj-secret");
		AsuraTapjoy.onResume();
		ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
		AsuraTapjoy.checkForNewPoints();
		// the check answers 40; 10 go elsewhere before the spend of 40 arrives, which fails
		shadowOf(Looper.getMainLooper()).runOneTask();
		TapjoyConnect.balance = 30;
		// Runs the remaining queued tasks, so the spend of 40 meets a balance of 30.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Engine.called("AsuraTapjoy.awardTapjoyPoints("));

		// This is past the 30000 ms spacing. The award should be the 30 found now, not 40 or 70.
		ShadowSystemClock.advanceBy(30001, TimeUnit.MILLISECONDS);
		AsuraTapjoy.checkForNewPoints();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.called("AsuraTapjoy.awardTapjoyPoints(30)"));
		assertEquals(0, TapjoyConnect.balance);
	}
}
