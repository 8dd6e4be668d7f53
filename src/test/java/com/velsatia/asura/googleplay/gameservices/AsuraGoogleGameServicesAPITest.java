package com.velsatia.asura.googleplay.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayGamesService;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.velsatia.asura.AsuraActivity;
import com.velsatia.asura.AsuraSharedPreferences;
import com.velsatia.asura.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AsuraGoogleGameServicesAPITest
{
	private static final String xAPI = "AsuraGoogleGameServicesAPI.";
	private AsuraActivity m_xActivity;

	@Before
	public void start()
	{
		// Background loads run in turn on the calling thread; their results arrive when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable xRunnable)
			{
				xRunnable.run();
			}
		});
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		m_xActivity = Robolectric.buildActivity(AsuraActivity.class, xLaunch).create().start().resume().visible().windowFocusChanged(true).get();
		AsuraGoogleGameServicesAPI.initialise();
	}

	@After
	public void clear()
	{
		Engine.clear();
		PlayGamesService.reset();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void signIn()
	{
		AsuraGoogleGameServicesAPI.signIn(true);
		idle();
		assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());
	}

	private static int count(String xCall)
	{
		int iCount = 0;
		for (String xEntry : Engine.journal())
		{
			iCount += xEntry.equals(xCall) ? 1 : 0;
		}
		return iCount;
	}

	private static void click(int iButton)
	{
		idle();
		AlertDialog xDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		xDialog.getButton(iButton).performClick();
		idle();
	}

	// Job 1: sign in and out, as the engine calls them from the start
	@Test
	public void signInAndOutReachTheEngineAndKeepTheFlags()
	{
		AsuraGoogleGameServicesAPI.onStart();
		idle();
		assertEquals(1, count(xAPI + "onConnectionFail()"));
		assertFalse(AsuraGoogleGameServicesAPI.isInitialising());
		assertTrue(AsuraGoogleGameServicesAPI.shouldShowSignInPrompt());

		AsuraGoogleGameServicesAPI.displaySignInPrompt("Sign in?", "Yes", "No");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());
		assertEquals(1, count(xAPI + "onConnectionSuccess()"));
		assertTrue(AsuraGoogleGameServicesAPI.isAutomaticSignInEnabled());
		assertFalse(AsuraGoogleGameServicesAPI.shouldShowSignInPrompt());

		// Signed in before: the next start signs in on its own
		AsuraGoogleGameServicesAPI.onStop();
		assertFalse(AsuraGoogleGameServicesAPI.isSignedIn());
		AsuraGoogleGameServicesAPI.onStart();
		assertTrue(AsuraGoogleGameServicesAPI.isInitialising());
		idle();
		assertEquals(2, count(xAPI + "onConnectionSuccess()"));
		assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());

		AsuraGoogleGameServicesAPI.displaySignOutPrompt("Sign out?", "Yes", "No");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Engine.called(xAPI + "requestSignOut()"));
		AsuraGoogleGameServicesAPI.signOut();
		idle();
		assertFalse(AsuraGoogleGameServicesAPI.isSignedIn());
		assertTrue(Engine.called(xAPI + "onDisconnected()"));
		assertFalse(AsuraGoogleGameServicesAPI.isAutomaticSignInEnabled());

		// Signed out: an automatic sign-in does not connect
		AsuraGoogleGameServicesAPI.signIn(false);
		idle();
		assertFalse(AsuraGoogleGameServicesAPI.isSignedIn());
		assertEquals(2, count(xAPI + "onConnectionFail()"));
	}

	@Test
	public void failedAutomaticSignInTurnsItOffWithoutAScreen()
	{
		AsuraSharedPreferences.setBooleanValue("GooglePlusSignWasUserSignedIn", true);
		PlayGamesService.setConnectError(ConnectionResult.SIGN_IN_REQUIRED);
		AsuraGoogleGameServicesAPI.onStart();
		idle();

		assertTrue(Engine.called(xAPI + "onConnectionFail()"));
		assertFalse(AsuraGoogleGameServicesAPI.isAutomaticSignInEnabled());
		assertNull(shadowOf(m_xActivity).getNextStartedActivityForResult());
	}

	// Job 5: the sign-in screen's answer comes back through the activity and the engine
	@Test
	public void signInScreenResultCompletesOrFailsTheSignIn()
	{
		PlayGamesService.setConnectError(ConnectionResult.SIGN_IN_REQUIRED);
		AsuraGoogleGameServicesAPI.signIn(true);
		idle();
		ShadowActivity.IntentForResult xScreen = shadowOf(m_xActivity).getNextStartedActivityForResult();
		assertEquals(ConnectionResult.ACTION_SIGN_IN, xScreen.intent.getAction());
		assertEquals(AsuraGoogleGameServicesAPI.getAPIID(), xScreen.requestCode);

		// The player backs out of the screen
		m_xActivity.onActivityResult(xScreen.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(Engine.called("AsuraLib.processActivityResult(9001, " + Activity.RESULT_CANCELED + ")"));
		AsuraGoogleGameServicesAPI.handleActivityResult(Activity.RESULT_CANCELED);
		idle();
		assertEquals(1, count(xAPI + "onConnectionFail()"));

		// Then tries again and picks an account
		AsuraGoogleGameServicesAPI.signIn(true);
		xScreen = shadowOf(m_xActivity).getNextStartedActivityForResult();
		PlayGamesService.setConnectError(ConnectionResult.SUCCESS);
		m_xActivity.onActivityResult(xScreen.requestCode, Activity.RESULT_OK, new Intent());
		AsuraGoogleGameServicesAPI.handleActivityResult(Activity.RESULT_OK);
		idle();
		assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());
		assertEquals(1, count(xAPI + "onConnectionSuccess()"));

		// A result of another screen with the shared id changes nothing
		m_xActivity.onActivityResult(xScreen.requestCode, Activity.RESULT_CANCELED, null);
		AsuraGoogleGameServicesAPI.handleActivityResult(Activity.RESULT_CANCELED);
		idle();
		assertEquals(1, count(xAPI + "onConnectionFail()"));
		assertTrue(AsuraGoogleGameServicesAPI.isSignedIn());
	}

	// Job 2: achievements
	@Test
	public void achievementsAreUnlockedIncrementedAndShown()
	{
		PlayGamesService.defineAchievement("locked", Achievement.TYPE_STANDARD);
		PlayGamesService.defineAchievement("steps", Achievement.TYPE_INCREMENTAL);
		AsuraGoogleGameServicesAPI.unlockAchievement("early");
		assertTrue(PlayGamesService.getSubmissions().isEmpty());
		signIn();

		AsuraGoogleGameServicesAPI.unlockAchievement("done");
		AsuraGoogleGameServicesAPI.incrementAchievement("steps", 3);
		AsuraGoogleGameServicesAPI.unlockAchievements(new String[] { "done", "steps", "locked", "unknown" });
		idle();
		assertEquals(Arrays.asList("unlock done", "increment steps 3", "unlock locked"), PlayGamesService.getSubmissions());

		// The task is over: a new list is taken; a failed load unlocks nothing
		PlayGamesService.defineAchievement("later", Achievement.TYPE_STANDARD);
		PlayGamesService.setLoadStatus(GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA);
		AsuraGoogleGameServicesAPI.unlockAchievements(new String[] { "later" });
		idle();
		PlayGamesService.setLoadStatus(GamesStatusCodes.STATUS_OK);
		AsuraGoogleGameServicesAPI.unlockAchievements(new String[] { "later" });
		idle();
		assertEquals("unlock later", PlayGamesService.getSubmissions().get(3));
		assertEquals(4, PlayGamesService.getSubmissions().size());

		AsuraGoogleGameServicesAPI.displayAchievements();
		ShadowActivity.IntentForResult xScreen = shadowOf(m_xActivity).getNextStartedActivityForResult();
		assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, xScreen.intent.getAction());
		assertEquals(9001, xScreen.requestCode);
	}

	// Job 3: leaderboards
	@Test
	public void scoresAreSubmittedShownAndFetchedInPages()
	{
		for (int i = 1; i <= 30; i++)
		{
			PlayGamesService.addScore(new Player("id" + i, "P" + i), "board", i * 10, "t" + i);
		}
		signIn();
		AsuraGoogleGameServicesAPI.uploadScore("board", 500, 42);
		assertEquals(Arrays.asList("submitScore board 500 42"), PlayGamesService.getSubmissions());

		assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(7, "board", false, -1));
		idle();
		List<Long> xRanks = new ArrayList<Long>();
		List<Long> xScores = new ArrayList<Long>(Arrays.asList(500L));
		List<String> xNames = new ArrayList<String>(Arrays.asList("Player"));
		List<String> xTags = new ArrayList<String>(Arrays.asList("42"));
		for (int i = 30; i >= 1; i--)
		{
			xScores.add(i * 10L);
			xNames.add("P" + i);
			xTags.add("t" + i);
		}
		for (long l = 1; l <= 31; l++)
		{
			xRanks.add(l);
		}
		assertEquals(xAPI + "onScoresLoaded(7, " + xRanks + ", " + xScores + ", " + xNames + ", " + xTags + ")", Engine.journal().get(Engine.journal().size() - 1));

		// A count below a page, then a failed load
		assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(7, "board", false, 2));
		idle();
		assertTrue(Engine.called(xAPI + "onScoresLoaded(7, [1, 2], [500, 300], [Player, P30], [42, t30])"));
		PlayGamesService.setLoadStatus(GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA);
		assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(7, "board", false, 2));
		idle();
		assertTrue(Engine.called(xAPI + "onScoresDownloadError(7)"));

		AsuraGoogleGameServicesAPI.displayLeaderboard("board");
		Intent xScreen = shadowOf(m_xActivity).getNextStartedActivityForResult().intent;
		assertEquals("board", xScreen.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
		AsuraGoogleGameServicesAPI.displayLeaderboards();
		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, shadowOf(m_xActivity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void leaderboardFetchNeedsSignInAndRunsOncePerHandle()
	{
		assertFalse(AsuraGoogleGameServicesAPI.fetchLeaderboardData(3, "board", false, 5));
		signIn();
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable xRunnable)
			{
			}
		});
		assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(3, "board", false, 5));
		assertFalse(AsuraGoogleGameServicesAPI.fetchLeaderboardData(3, "board", false, 5));
		assertTrue(AsuraGoogleGameServicesAPI.fetchLeaderboardData(4, "board", false, 5));
	}

	// Job 4: friends
	@Test
	public void friendsAreFetchedFromInvitablePlayersOrTheDefaultLeaderboard()
	{
		assertFalse(AsuraGoogleGameServicesAPI.getFriends(-1, false, false));
		List<String> xIDs = new ArrayList<String>();
		List<String> xNames = new ArrayList<String>();
		for (int i = 1; i <= 30; i++)
		{
			PlayGamesService.addFriend("f" + i, "Friend " + i);
			xIDs.add("f" + i);
			xNames.add("Friend " + i);
		}
		signIn();

		assertTrue(AsuraGoogleGameServicesAPI.getFriends(-1, false, true));
		idle();
		assertTrue(Engine.called(xAPI + "onFriendsDownloaded(" + xIDs + ", " + xNames + ")"));
		assertTrue(AsuraGoogleGameServicesAPI.getFriends(3, false, false));
		idle();
		assertTrue(Engine.called(xAPI + "onFriendsDownloaded([f1, f2, f3], [Friend 1, Friend 2, Friend 3])"));

		// Played only: the social scores of the engine's default leaderboard (not a stranger's)
		PlayGamesService.addScore(PlayGamesService.getFriends().get(4), "leaderboard", 70, "");
		PlayGamesService.addScore(new Player("x", "Stranger"), "leaderboard", 90, "");
		AsuraGoogleGameServicesAPI.uploadScore("leaderboard", 80, 0);
		assertTrue(AsuraGoogleGameServicesAPI.getFriends(-1, true, false));
		idle();
		assertTrue(Engine.called(xAPI + "getDefaultLeaderboard()"));
		assertTrue(Engine.called(xAPI + "onFriendsDownloaded([player, f5], [Player, Friend 5])"));

		PlayGamesService.setLoadStatus(GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA);
		assertTrue(AsuraGoogleGameServicesAPI.getFriends(-1, false, false));
		idle();
		assertTrue(AsuraGoogleGameServicesAPI.getFriends(-1, true, false));
		idle();
		assertEquals(2, count(xAPI + "onFriendsDownloadError()"));
	}
}
