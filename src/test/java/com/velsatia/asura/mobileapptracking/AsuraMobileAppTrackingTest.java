/*
 * Robolectric tests of how AsuraMobileAppTracking sets up the shared MobileAppTracker. onCreate
 * should pass on the advertiser id and conversion key, mark the user as existing when save.dat is
 * already in the files directory and as new when it is absent, and set the advertising id,
 * possibly after it returns. onResume should count one session.
 */
package com.velsatia.asura.mobileapptracking;

import static com.velsatia.asura.AdBridgeHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MobileAppTracker;
import com.velsatia.asura.Asura;
import com.velsatia.asura.engine.Engine;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsuraMobileAppTrackingTest
{
	@After
	public void clearJournal()
	{
		// Empties Engine's journal and any answers a test set, so nothing carries into the next
		// test.
		Engine.clear();
	}

	@Test
	public void returningUserIsTrackedWithAdvertisingIdAndSessions() throws Exception
	{
		launch();
		assertTrue(new File(Asura.getApplication().getFilesDir(), "save.dat").createNewFile());
		AsuraMobileAppTracking.onCreate("advertiser-1", "conversion-key");
		MobileAppTracker xTracker = MobileAppTracker.getInstance();
		assertEquals("advertiser-1", xTracker.advertiserId);
		assertEquals("conversion-key", xTracker.conversionKey);
		assertTrue(xTracker.existingUser);

		// Polls up to 500 times at 10 ms, about 5 s, for the advertising id to appear.
		for (int i = 0; i < 500 && xTracker.googleAdvertisingId == null; i++)
		{
			Thread.sleep(10);
		}
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(Asura.getAppContext()).getId(), xTracker.googleAdvertisingId);
		assertFalse(xTracker.limitAdTracking);

		AsuraMobileAppTracking.onResume();
		assertEquals(1, xTracker.sessionsMeasured);
	}

	@Test
	public void firstRunIsANewUser()
	{
		launch();
		AsuraMobileAppTracking.onCreate("advertiser-1", "conversion-key");
		assertFalse(MobileAppTracker.getInstance().existingUser);
	}
}
