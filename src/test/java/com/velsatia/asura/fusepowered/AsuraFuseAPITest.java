/*
 * Robolectric tests of AsuraFuseAPI against the FuseAPI classes, whose static fields record the
 * key, session state, events, level and opt-out, and against the Engine journal. Work posted to
 * the main looper only runs when idle() drains it. This lets a test assert state on both sides of
 * that point: for example, the session is not connected and has no configuration until idle()
 * runs. The first test walks one session from start to end. The second answers an ad-availability
 * query from a background thread and ends the ad display through its browser activity's lifecycle.
 */
package com.velsatia.asura.fusepowered;

import static com.velsatia.asura.AdBridgeHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fusepowered.fuseactivities.FuseApiAdBrowser;
import com.fusepowered.fuseactivities.FuseApiMoregamesBrowser;
import com.fusepowered.fuseapi.FuseAPI;
import com.velsatia.asura.AsuraActivity;
import com.velsatia.asura.engine.Engine;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AsuraFuseAPITest
{
	@After
	public void clearJournal()
	{
		Engine.clear();
	}

	private static void idle()
	{
		// Runs the tasks queued on the main looper up to now, including callbacks that the bridge
		// posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sessionConfigurationAndEventsReachFuseAndTheEngine() throws Exception
	{
		AsuraActivity xActivity = launch();
		FuseAPI.gameConfiguration.clear();
		FuseAPI.gameConfiguration.put("coins", "5");
		AsuraFuseAPI.startSession("fuse-key");
		assertEquals("fuse-key", FuseAPI.apiKey);
		// Before the looper runs, the session is not connected and no configuration parameter has
		// reached the engine.
		assertFalse(AsuraFuseAPI.isConnected());
		assertFalse(Engine.called("AsuraFuseAPI.registerGameConfigurationParameter("));

		idle();
		assertTrue(AsuraFuseAPI.isConnected());
		assertTrue(Engine.called("AsuraFuseAPI.registerGameConfigurationParameter(coins, 5)"));
		// The configuration is also written to fuseconfig.dat in the activity's files directory.
		// The journal and FuseAPI.gameConfiguration are then cleared, so the loaded coins=5 can
		// only come from the saved copy, and the engine's parameters are cleared before it is
		// registered.
		assertTrue(new File(xActivity.getFilesDir(), "fuseconfig.dat").exists());
		Engine.clear();
		FuseAPI.gameConfiguration.clear();
		assertTrue(AsuraFuseAPI.loadGameConfiguration());
		assertEquals(Arrays.asList("AsuraFuseAPI.clearGameConfigurationParameters()", "AsuraFuseAPI.registerGameConfigurationParameter(coins, 5)"), Engine.journal());

		AsuraFuseAPI.suspendSession();
		assertEquals("suspended", FuseAPI.session);
		AsuraFuseAPI.resumeSession();
		assertEquals("resumed", FuseAPI.session);

		FuseAPI.notifications.add("Daily bonus");
		AsuraFuseAPI.displayNotifications();
		assertEquals("Daily bonus", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AsuraFuseAPI.displayMoreGames();
		assertEquals(FuseApiMoregamesBrowser.class.getName(), shadowOf(xActivity).getNextStartedActivity().getComponent().getClassName());

		FuseAPI.events.clear();
		AsuraFuseAPI.registerEvent("Boot");
		// The trailing token "odd" has no value and is expected to be dropped. The loop waits up
		// to about five seconds for both events, since they are not present immediately after the
		// calls.
		AsuraFuseAPI.registerEventWithParams("Buy", "item;sword;odd");
		for (int i = 0; i < 500 && FuseAPI.events.size() < 2; i++)
		{
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("Boot", "Buy {item=sword}"), FuseAPI.events);
		AsuraFuseAPI.registerLevelUpEvent(3);
		assertEquals(3, FuseAPI.level);
		AsuraFuseAPI.setSharingOfPersonalInfoEnabled(false);
		// Turning sharing of personal info off is expected to show up as an opt-out value of 1.
		assertEquals(1, FuseAPI.optOut);

		AsuraFuseAPI.endSession();
		assertEquals("ended", FuseAPI.session);
	}

	@Test
	public void adIsAvailableAndShownUntilItsBrowserCloses() throws Exception
	{
		AsuraActivity xActivity = launch();
		AsuraFuseAPI.startSession("fuse-key");
		idle();

		// A one-element array lets the anonymous Runnable write its result back, because it can
		// only capture effectively final locals.
		final boolean[] abAvailable = new boolean[1];
		Thread xCaller = new Thread(new Runnable()
		{
			public void run()
			{
				abAvailable[0] = AsuraFuseAPI.isAdAvailable();
			}
		});
		xCaller.start();
		// While the caller thread is alive, each round drains the main looper and then sleeps 10
		// ms, for at most 500 rounds. Any work the query posts to the main thread can therefore
		// run while the query waits on it.
		for (int i = 0; i < 500 && xCaller.isAlive(); i++)
		{
			idle();
			Thread.sleep(10);
		}
		assertTrue(abAvailable[0]);

		AsuraFuseAPI.beginShowingAd();
		assertTrue(AsuraFuseAPI.isShowingAd());
		Intent xBrowser = shadowOf(xActivity).getNextStartedActivity();
		assertEquals(FuseApiAdBrowser.class.getName(), xBrowser.getComponent().getClassName());
		assertFalse(Engine.called("AsuraFuseAPI.finishedShowingAd("));

		// Running the browser activity through its whole lifecycle, up to destroy, is what reports
		// finishedShowingAd to the engine and clears the showing flag.
		Robolectric.buildActivity(FuseApiAdBrowser.class, xBrowser).setup().pause().stop().destroy();
		assertTrue(Engine.called("AsuraFuseAPI.finishedShowingAd()"));
		assertFalse(AsuraFuseAPI.isShowingAd());
	}
}
