/*
 * Robolectric tests of the GarvaRix SDK and its AsuraGarvaRixAPI bridge against a GarvaRixService
 * test server, whose service and ping URLs are handed over through system properties. Each test
 * works on a fresh SDK singleton, because drop() pauses the current instance and clears its
 * private static m_instance by reflection, both before and after the test. Most tests start the
 * SDK through init(). That method registers listeners which write each "init", "start" or
 * "complete" result into m_axEvents, and then the test itself calls update() inside until() rather
 * than relying on a thread of the SDK's own. The bridge tests go through onCreate, onPause and
 * onResume instead. Assertions read the requests recorded by the server, the SDK's state and the
 * log entries tagged "Asura".
 */
package com.velsatia.asura.garvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvarix.sdk.v3.GarvaRix;
import com.garvarix.sdk.v3.GarvaRixInitResult;
import com.garvarix.sdk.v3.GarvaRixState;
import com.garvarix.sdk.v3.GarvaRixStateChangedEvent;
import com.garvarix.service.GarvaRixService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velsatia.asura.engine.Engine;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AsuraGarvaRixTest
{
	private static final String KEY = "key";
	private static final String SECRET = "secret";

	/**
	 * A new test server is built for each test in startService and stopped in stopService.
	 */
	private GarvaRixService m_xService;
	/**
	 * The SDK object that already has this test's listeners; it is compared against instance() so
	 * the listeners are added once per object.
	 */
	private GarvaRix m_xListened;
	/**
	 * Synchronized because listener lambdas append to it while the test reads it. Entries look
	 * like "init NEW_CLAIM": the kind of result, a space, then the result name.
	 */
	private final List<String> m_axEvents = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startService() throws Exception
	{
		m_xService = new GarvaRixService(KEY, SECRET);
		m_xService.setPlayer("ann", "p1");
		System.setProperty("garvarix.serviceUrl", m_xService.url());
		System.setProperty("garvarix.pingAddress", m_xService.pingUrl());
		// Discards any instance left over from an earlier test, so this test's first instance()
		// call builds a new one.
		drop();
	}

	@After
	public void stopService() throws Exception
	{
		drop();
		m_xService.stop();
		AdvertisingIdClient.setFailure(null);
		Engine.clear();
	}

	/** Ends the SDK as a process end would (its update thread stays paused); the next instance() is new. */
	private static void drop() throws Exception
	{
		GarvaRix.instance().pause();
		// Setting this private static field to null is what makes the next instance() call create
		// a new object, so the string must match the SDK's field name.
		Field xInstance = GarvaRix.class.getDeclaredField("m_instance");
		xInstance.setAccessible(true);
		xInstance.set(null, null);
	}

	private static String deviceId() throws Exception
	{
		// The server keys init requests by this id, as in "sdk/init/" followed by the id.
		return AdvertisingIdClient.getAdvertisingIdInfo(null).getId();
	}

	/** Starts the SDK in test mode without its own thread; the test's until() drives it. */
	private GarvaRix init(String xSecret)
	{
		Context xContext = RuntimeEnvironment.getApplication();
		// Every call passes the same "GarvaRix" preferences, so whatever the SDK keeps there is
		// still present after drop(). The restart tests depend on this.
		SharedPreferences xPreferences = xContext.getSharedPreferences("GarvaRix", Context.MODE_PRIVATE);
		GarvaRix xSdk = GarvaRix.instance();
		// Listeners are added only once per SDK object. Without this check, a repeated init on the
		// same instance would add another set of listeners and record every result twice.
		if (xSdk != m_xListened)
		{
			m_xListened = xSdk;
			xSdk.setCheckInternetInterval(100);
			xSdk.addInitListener(e -> m_axEvents.add("init " + e.getResult()));
			xSdk.addStartMissionListener(e -> m_axEvents.add("start " + e.getResult()));
			xSdk.addCompleteMissionListener(e -> m_axEvents.add("complete " + e.getResult()));
		}
		// The event count is taken before init so that until() waits for this call's result and
		// not for one already in the list.
		int iEvents = m_axEvents.size();
		xSdk.init(xContext, xPreferences, KEY, xSecret, false, true);
		until(xSdk, () -> m_axEvents.size() > iEvents);
		return xSdk;
	}

	private String initResult(String xSecret)
	{
		init(xSecret);
		return last();
	}

	private String last()
	{
		return m_axEvents.get(m_axEvents.size() - 1);
	}

	private static void until(GarvaRix xSdk, BooleanSupplier xDone)
	{
		// Fails with "timed out" once 8000 ms have passed. Each round checks the condition first,
		// then calls update() once and sleeps 20 ms, so a condition that is already true returns
		// without any update.
		long lEnd = System.currentTimeMillis() + 8000;
		while (!xDone.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			xSdk.update();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupt becomes an assertion failure, so callers need not declare
				// InterruptedException.
				throw new AssertionError(e);
			}
		}
	}

	private static int logged(Class<?> xEvent)
	{
		int iCount = 0;
		// Counts entries tagged "Asura" whose message starts with "AsuraGarvaRix: " followed by
		// the event class's full name, for example GarvaRixInitEvent.
		for (ShadowLog.LogItem xItem : ShadowLog.getLogsForTag("Asura"))
		{
			iCount += xItem.msg.startsWith("AsuraGarvaRix: " + xEvent.getName()) ? 1 : 0;
		}
		return iCount;
	}

	@Test
	public void bridgeInitStartsPausesAndStopsAMissionAndLogsTheEvents() throws Exception
	{
		m_xService.setClaim("c1", 1, 30);
		AsuraGarvaRixAPI.onCreate(KEY, SECRET);
		GarvaRix xSdk = GarvaRix.instance();
		// Although the SDK was started through the bridge, the test still drives update() itself
		// until the SDK reaches IDLE.
		until(xSdk, () -> xSdk.getState() == GarvaRixState.IDLE);
		assertEquals(GarvaRixInitResult.NEW_CLAIM, xSdk.getInitResult());
		assertEquals(1, m_xService.requests("sdk/init/" + deviceId()).size());

		AsuraGarvaRixAPI.startMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.MISSION_ACTIVE);
		assertEquals("NEW_CLAIM", xSdk.getStartMissionResult().name());
		assertEquals(180, xSdk.getTenMinuteMission().getSeconds());
		// The bridge's pause and resume change the mission state at once, without an update()
		// round, as the direct assertions show.
		AsuraGarvaRixAPI.onPause();
		assertEquals(GarvaRixState.MISSION_PAUSED, xSdk.getState());
		AsuraGarvaRixAPI.onResume();
		assertEquals(GarvaRixState.MISSION_ACTIVE, xSdk.getState());
		AsuraGarvaRixAPI.stopMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.IDLE);

		// Across the whole sequence, exactly one init event and six state-change events are
		// expected in the "Asura" log.
		assertEquals(1, logged(com.garvarix.sdk.v3.GarvaRixInitEvent.class));
		assertEquals(6, logged(GarvaRixStateChangedEvent.class));
	}

	@Test
	public void initReportsPlayerAndEachErrorResult() throws Exception
	{
		List<String> axPlayers = new ArrayList<String>();
		// The listener goes on the first instance before any init. Since no drop() follows, every
		// failed init below reuses that instance, and only one player change, to "bob", is
		// expected.
		GarvaRix.instance().getPlayer().addChangedEventListener(e -> axPlayers.add(e.getPlayer().getUserName()));
		// With no advertising id available, init fails with NO_DEVICE_ID before any server request
		// is made.
		AdvertisingIdClient.setFailure(new IOException("no id"));
		init(SECRET);
		assertEquals("init NO_DEVICE_ID", last());
		AdvertisingIdClient.setFailure(null);

		String xInit = "sdk/init/" + deviceId();
		// Each service error code is paired by index with the init result it must produce, and
		// after each failure the state must stay NONE.
		int[] aiCodes = { 10004, 10005, 13001, 10099 };
		String[] axResults = { "PLAYER_NOT_ACTIVE", "DEVICE_NOT_ACTIVE", "INVALID_PARAMETERS", "UNKNOWN_SERVICE_ERROR" };
		for (int i = 0; i < aiCodes.length; i++)
		{
			m_xService.fail(xInit, 400, "{\"error\":{\"code\":" + aiCodes[i] + ",\"message\":\"no\"}}");
			assertEquals("init " + axResults[i], initResult(SECRET));
			assertEquals(GarvaRixState.NONE, GarvaRix.instance().getState());
		}
		// A 500 with an empty JSON body, a 503 with an empty body, and then a wrong secret are all
		// expected to report SERVER_ERROR.
		m_xService.fail(xInit, 500, "{}");
		assertEquals("init SERVER_ERROR", initResult(SECRET));
		m_xService.fail(xInit, 503, "");
		assertEquals("init SERVER_ERROR", initResult(SECRET));
		assertEquals("init SERVER_ERROR", initResult("wrong secret"));
		m_xService.setPlayer(null, null);
		// With no player set on the server, init reports UNKNOWN_PLAYER.
		assertEquals("init UNKNOWN_PLAYER", initResult(SECRET));

		// While the server is offline, init reports NO_INTERNET. Once it is back online with
		// player bob set, update() rounds alone, with no further init call, must finish the init
		// with NO_CLAIM, player p2 and state IDLE.
		m_xService.setOnline(false);
		assertEquals("init NO_INTERNET", initResult(SECRET));
		m_xService.setPlayer("bob", "p2");
		m_xService.setOnline(true);
		until(GarvaRix.instance(), () -> "init NO_CLAIM".equals(last()));
		assertEquals(Collections.singletonList("bob"), axPlayers);
		assertEquals("p2", GarvaRix.instance().getPlayer().getPlayerId());
		assertEquals(GarvaRixState.IDLE, GarvaRix.instance().getState());
	}

	@Test
	public void missionStartsTracksStopsContinuesAndCompletesIntoTheNextClaim() throws Exception
	{
		m_xService.setClaim("c1", 1, 9);
		GarvaRix xSdk = init(SECRET);
		assertEquals("init NEW_CLAIM", last());

		xSdk.startMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.MISSION_ACTIVE);
		assertEquals("start NEW_CLAIM", last());
		// Waits until the server has recorded progress 10 for claim c1 while the mission is
		// running.
		until(xSdk, () -> m_xService.progress("c1") == 10);
		xSdk.stopMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.IDLE);
		xSdk.startMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.MISSION_ACTIVE);
		// Starting again on the same claim reports CONTINUE_CLAIM, and only one progress/start
		// request exists, so continuing sends no second start.
		assertEquals("start CONTINUE_CLAIM", last());
		assertTrue(xSdk.getTenMinuteMission().getSeconds() >= 6);
		assertEquals(1, m_xService.requests("progress/start").size());

		// With a next claim queued, completion reports COMPLETE_WITH_NEW_CLAIM and leaves c1 at
		// progress 100. The SDK then starts c2 by itself, sending a second progress/start that
		// names "c2" and staying MISSION_ACTIVE.
		m_xService.setNextClaim("c2", 1);
		xSdk.completeMission();
		until(xSdk, () -> "start NEW_CLAIM".equals(last()));
		assertTrue(m_axEvents.contains("complete COMPLETE_WITH_NEW_CLAIM"));
		assertEquals(100, (int) m_xService.progress("c1"));
		assertTrue(m_xService.requests("progress/start").get(1).contains("\"c2\""));
		assertEquals(GarvaRixState.MISSION_ACTIVE, xSdk.getState());

		// With no next claim queued, completion returns to IDLE, reports COMPLETE_WITH_NO_CLAIM
		// and leaves no mission.
		xSdk.completeMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.IDLE);
		assertEquals("complete COMPLETE_WITH_NO_CLAIM", last());
		assertFalse(xSdk.getHasMission());
	}

	@Test
	public void failedCompletionWithAnUnlistedCodeRequiresReinitialize() throws Exception
	{
		m_xService.setClaim("c1", 1, 0);
		GarvaRix xSdk = init(SECRET);
		xSdk.startMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.MISSION_ACTIVE);
		// A 502 on completion moves the SDK to REQUIRE_REINITIALIZE. From then on a start reports
		// NOT_INITIALIZED until reinitialize(), which finds the claim still open and reports
		// UNFINISHED_CLAIM.
		m_xService.fail("progress/complete", 502, "{}");
		xSdk.completeMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.REQUIRE_REINITIALIZE);
		assertEquals("complete SERVER_ERROR", last());
		xSdk.startMission();
		until(xSdk, () -> "start NOT_INITIALIZED".equals(last()));

		xSdk.reinitialize();
		until(xSdk, () -> "init UNFINISHED_CLAIM".equals(last()));
		assertEquals(GarvaRixState.IDLE, xSdk.getState());
	}

	@Test
	public void analyticsStartsAndBeatsWithTheServersInterval() throws Exception
	{
		m_xService.setHeartBeat(1);
		GarvaRix xSdk = init(SECRET);
		// Waits for two activity reports. The first carries the player id and device id with 0
		// seconds played, and the second reports at least 1 second.
		until(xSdk, () -> m_xService.requests("gameActivity/track").size() == 2);
		JSONObject xStart = new JSONObject(m_xService.requests("gameActivity/track").get(0));
		assertEquals("p1", xStart.getString("playerId"));
		assertEquals(deviceId(), xStart.getString("deviceUniqueIdentifier"));
		assertEquals(0, xStart.getInt("secondsPlayed"));
		assertTrue(new JSONObject(m_xService.requests("gameActivity/track").get(1)).getInt("secondsPlayed") >= 1);
	}

	@Test
	public void offlineMessagesAreQueuedSentInBatchesAndKeptAcrossARestart() throws Exception
	{
		m_xService.setHeartBeat(1);
		GarvaRix xSdk = init(SECRET);
		m_xService.setOnline(false);
		// The test waits until the SDK notices it is offline, then stays offline for more than
		// 1100 ms. Back online, the reports queued in that time go out together in one
		// gameActivities/track batch of at least two, the first flagged sendedWithDelay.
		until(xSdk, () -> !xSdk.getHasInternet());
		long lEnd = System.currentTimeMillis() + 1100;
		until(xSdk, () -> System.currentTimeMillis() > lEnd);
		m_xService.setOnline(true);
		until(xSdk, () -> m_xService.requests("gameActivities/track").size() == 1);
		JSONArray axFirst = new JSONArray(m_xService.requests("gameActivities/track").get(0));
		assertTrue(axFirst.length() >= 2);
		assertTrue(axFirst.getJSONObject(0).getBoolean("sendedWithDelay"));

		m_xService.setOnline(false);
		until(xSdk, () -> !xSdk.getHasInternet());
		// This time the instance is dropped while offline. A new instance sends the queued reports
		// as a second batch, so the queue outlives the instance through the shared preferences.
		drop();
		m_xService.setOnline(true);
		init(SECRET);
		until(GarvaRix.instance(), () -> m_xService.requests("gameActivities/track").size() == 2);
		assertTrue(new JSONArray(m_xService.requests("gameActivities/track").get(1)).getJSONObject(0).getBoolean("sendedWithDelay"));
	}

	@Test
	public void aCompletionQueuedOfflineIsHandledOnceSent() throws Exception
	{
		m_xService.setClaim("{c1}", 1, 0);
		GarvaRix xSdk = init(SECRET);
		xSdk.startMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.MISSION_ACTIVE);
		m_xService.setOnline(false);
		xSdk.completeMission();
		// A completion requested while offline leaves the state at MISSION_COMPLETING. Once
		// online, the queued completion is sent with "sendedWithDelay":true and handled as usual,
		// ending IDLE with COMPLETE_WITH_NO_CLAIM.
		until(xSdk, () -> !xSdk.getHasInternet());
		assertEquals(GarvaRixState.MISSION_COMPLETING, xSdk.getState());
		m_xService.setOnline(true);
		until(xSdk, () -> xSdk.getState() == GarvaRixState.IDLE);
		assertEquals("complete COMPLETE_WITH_NO_CLAIM", last());
		assertTrue(m_xService.requests("progress/complete").get(0).contains("\"sendedWithDelay\":true"));
	}

	@Test
	public void analyticsStoppedWhilePausedReportsThePlayTimeUpToThePause() throws Exception
	{
		GarvaRix xSdk = init(SECRET);
		until(xSdk, () -> m_xService.requests("gameActivity/track").size() == 1);
		// Analytics is paused, given one update() round, and left paused for over a second.
		// Stopping it then must report 0 seconds played, so paused time is not counted.
		xSdk.getAnalytics().pause();
		xSdk.update();
		Thread.sleep(1100);
		xSdk.getAnalytics().stop();
		until(xSdk, () -> m_xService.requests("gameActivity/track").size() == 2);
		assertEquals(0, new JSONObject(m_xService.requests("gameActivity/track").get(1)).getInt("secondsPlayed"));
	}

	@Test
	public void aSlowAnswerTimesOutAsNoInternet() throws Exception
	{
		// The 500 ms send timeout is shorter than the server's 3000 ms delay, so the unanswered
		// init is expected to report NO_INTERNET.
		GarvaRix.instance().setSendTimeout(500);
		m_xService.setDelay(3000);
		assertEquals("init NO_INTERNET", initResult(SECRET));
	}

	@Test
	public void errorsAreReportedWithTheLastInternetCheckTime() throws Exception
	{
		m_xService.setClaim("c1", 1, 0);
		m_xService.setHeartBeat(1);
		GarvaRix xSdk = init(SECRET);
		xSdk.setLogErrorAtServer(true);
		m_xService.setOnline(false);
		until(xSdk, () -> !xSdk.getHasInternet());
		// Taken before the server comes back online, so any internet check that saw it online
		// happened at or after this time.
		long lOnline = System.currentTimeMillis();
		m_xService.setOnline(true);
		until(xSdk, () -> xSdk.getHasInternet());

		m_xService.fail("progress/start", 400, "{\"error\":{\"code\":13001,\"message\":\"bad\"}}");
		xSdk.startMission();
		until(xSdk, () -> m_xService.requests("log/sdkAndroid_3_0_3").size() == 1);
		// The error log's message is the failing request path, and its stackTrace field holds a
		// JSON object with the failing Result and the SDK's CheckTime. That time must fall after
		// lOnline, so it comes from the latest check.
		JSONObject xLog = new JSONObject(m_xService.requests("log/sdkAndroid_3_0_3").get(0));
		assertEquals("progress/start", xLog.getString("message"));
		JSONObject xStates = new JSONObject(xLog.getString("stackTrace"));
		assertEquals(13001, xStates.getJSONObject("Result").getInt("code"));
		long lCheckTime = xStates.getJSONObject("GarvaRix").getLong("CheckTime");
		assertTrue(lCheckTime >= lOnline && lCheckTime <= System.currentTimeMillis());
	}

	@Test
	public void failedStartsKeepTheClaimForTheNextStart() throws Exception
	{
		m_xService.setClaim("c1", 1, 0);
		GarvaRix xSdk = init(SECRET);
		m_xService.setOnline(false);
		xSdk.startMission();
		// These waits go by event count, because the checks here are on the reported results
		// rather than on a state change.
		until(xSdk, () -> m_axEvents.size() > 1);
		assertEquals("start NO_INTERNET", last());
		m_xService.setOnline(true);
		until(xSdk, () -> xSdk.getHasInternet());

		m_xService.fail("progress/start", 400, "{\"error\":{\"code\":13001,\"message\":\"bad\"}}");
		xSdk.startMission();
		until(xSdk, () -> m_axEvents.size() > 2);
		assertEquals("start INVALID_PARAMETERS", last());
		// The third start still reports NEW_CLAIM, so neither the offline failure nor the
		// INVALID_PARAMETERS failure used up the claim.
		xSdk.startMission();
		until(xSdk, () -> m_axEvents.size() > 3);
		assertEquals("start NEW_CLAIM", last());
	}

	@Test
	public void aNewClaimOfAnUnknownTypeIsKeptWithItsOwnTypeAcrossARestart() throws Exception
	{
		m_xService.setClaim("c1", 1, 0);
		GarvaRix xSdk = init(SECRET);
		xSdk.startMission();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.MISSION_ACTIVE);
		// The next claim is set up with a type value that the SDK does not handle. Its automatic
		// start reports UNKNOWN_TYPE and the SDK stays IDLE. After drop(), a fresh init reports
		// NEW_CLAIM, so the claim was kept across the restart.
		m_xService.setNextClaim("c2", 7);
		xSdk.completeMission();
		until(xSdk, () -> "start UNKNOWN_TYPE".equals(last()));
		assertEquals(GarvaRixState.IDLE, xSdk.getState());

		drop();
		m_axEvents.clear();
		assertEquals("init NEW_CLAIM", initResult(SECRET));
	}

	@Test
	public void pauseDuringTheInitRequestResendsItAfterResume() throws Exception
	{
		// The 1000 ms delay keeps the init request open while the bridge pauses. Resuming with no
		// delay is expected to send init again and end in IDLE with NO_CLAIM.
		m_xService.setDelay(1000);
		AsuraGarvaRixAPI.onCreate(KEY, SECRET);
		GarvaRix xSdk = GarvaRix.instance();
		until(xSdk, () -> m_xService.requests("sdk/init/").size() == 1);
		AsuraGarvaRixAPI.onPause();
		m_xService.setDelay(0);
		AsuraGarvaRixAPI.onResume();
		until(xSdk, () -> xSdk.getState() == GarvaRixState.IDLE);
		assertEquals(GarvaRixInitResult.NO_CLAIM, xSdk.getInitResult());
	}

	@Test
	public void initAgainAfterAFailedInitKeepsOneUpdateThread() throws Exception
	{
		AdvertisingIdClient.setFailure(new IOException("no id"));
		AsuraGarvaRixAPI.onCreate(KEY, SECRET);
		GarvaRix xSdk = GarvaRix.instance();
		until(xSdk, () -> xSdk.getInitResult() == GarvaRixInitResult.NO_DEVICE_ID && xSdk.getState() == GarvaRixState.NONE);
		// The first onCreate failed with NO_DEVICE_ID on this instance. A second onCreate on the
		// same instance must leave the number of update threads unchanged.
		int iThreads = updateThreads();
		AdvertisingIdClient.setFailure(null);
		AsuraGarvaRixAPI.onCreate(KEY, SECRET);
		until(xSdk, () -> xSdk.getState() == GarvaRixState.IDLE);
		assertEquals(iThreads, updateThreads());
	}

	private static int updateThreads()
	{
		int iCount = 0;
		// Counts live threads whose class is declared inside GarvaRix's init method.
		for (Thread xThread : Thread.getAllStackTraces().keySet())
		{
			Class<?> xClass = xThread.getClass();
			iCount += xClass.getEnclosingClass() == GarvaRix.class && xClass.getEnclosingMethod().getName().equals("init") ? 1 : 0;
		}
		return iCount;
	}
}
