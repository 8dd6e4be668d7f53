package com.google.android.gms.games;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the Google Play games service's side (not served here), reached by the
 * stand-in's Games calls. It keeps what the app submits (scores, unlocked and incremented
 * achievements, each also noted in getSubmissions) and answers loads from it. A test's own calls
 * add what only the service would hold (the player's friends and other players' scores, the
 * game's achievement list), make sign-in fail, or make loads answer an error status.
 */
public final class PlayGamesService
{
	private static final Player s_xPlayer = new Player("player", "Player");
	private static final List<Player> s_xFriends = new ArrayList<Player>();
	private static final Map<String, Map<String, LeaderboardScore>> s_xLeaderboards = new HashMap<String, Map<String, LeaderboardScore>>();
	private static final Map<String, Achievement> s_xAchievements = new LinkedHashMap<String, Achievement>();
	private static final List<String> s_xSubmissions = new ArrayList<String>();
	private static int s_iConnectError = ConnectionResult.SUCCESS;
	private static int s_iLoadStatus = GamesStatusCodes.STATUS_OK;

	private PlayGamesService()
	{
	}

	//--------------------------------------------------------------------- a test's own calls
	public static synchronized void reset()
	{
		s_xFriends.clear();
		s_xLeaderboards.clear();
		s_xAchievements.clear();
		s_xSubmissions.clear();
		s_iConnectError = ConnectionResult.SUCCESS;
		s_iLoadStatus = GamesStatusCodes.STATUS_OK;
	}

	public static synchronized Player addFriend(String xPlayerId, String xDisplayName)
	{
		Player xFriend = new Player(xPlayerId, xDisplayName);
		s_xFriends.add(xFriend);
		return xFriend;
	}

	/** A score on a leaderboard; each player keeps the best. */
	public static synchronized void addScore(Player xPlayer, String xLeaderboardId, long lScore, String xTag)
	{
		Map<String, LeaderboardScore> xScores = s_xLeaderboards.get(xLeaderboardId);
		if (xScores == null)
		{
			xScores = new HashMap<String, LeaderboardScore>();
			s_xLeaderboards.put(xLeaderboardId, xScores);
		}
		LeaderboardScore xBest = xScores.get(xPlayer.getPlayerId());
		if (xBest == null || xBest.getRawScore() < lScore)
		{
			xScores.put(xPlayer.getPlayerId(), new LeaderboardScore(0, lScore, xTag, xPlayer));
		}
	}

	public static synchronized void defineAchievement(String xAchievementId, int iType)
	{
		s_xAchievements.put(xAchievementId, new Achievement(xAchievementId, iType, Achievement.STATE_REVEALED));
	}

	/** The error every later connect fails with; ConnectionResult.SUCCESS lets them connect. */
	public static synchronized void setConnectError(int iErrorCode)
	{
		s_iConnectError = iErrorCode;
	}

	/** The status every later load answers. */
	public static synchronized void setLoadStatus(int iStatusCode)
	{
		s_iLoadStatus = iStatusCode;
	}

	public static synchronized List<String> getSubmissions()
	{
		return new ArrayList<String>(s_xSubmissions);
	}

	//--------------------------------------------------------------------- the stand-in's side
	public static synchronized int getConnectError()
	{
		return s_iConnectError;
	}

	public static synchronized int getLoadStatus()
	{
		return s_iLoadStatus;
	}

	public static synchronized List<Player> getFriends()
	{
		return new ArrayList<Player>(s_xFriends);
	}

	public static synchronized void submitScore(String xLeaderboardId, long lScore, String xTag)
	{
		s_xSubmissions.add("submitScore " + xLeaderboardId + " " + lScore + " " + xTag);
		addScore(s_xPlayer, xLeaderboardId, lScore, xTag);
	}

	/** A leaderboard's scores, best first and ranked; the social collection holds the player and friends only. */
	public static synchronized List<LeaderboardScore> getScores(String xLeaderboardId, boolean bSocial)
	{
		List<LeaderboardScore> xScores = new ArrayList<LeaderboardScore>();
		Map<String, LeaderboardScore> xBoard = s_xLeaderboards.get(xLeaderboardId);
		if (xBoard != null)
		{
			for (LeaderboardScore xScore : xBoard.values())
			{
				if (!bSocial || xScore.getScoreHolder() == s_xPlayer || s_xFriends.contains(xScore.getScoreHolder()))
				{
					xScores.add(xScore);
				}
			}
		}
		Collections.sort(xScores, new Comparator<LeaderboardScore>()
		{
			@Override
			public int compare(LeaderboardScore xA, LeaderboardScore xB)
			{
				return Long.compare(xB.getRawScore(), xA.getRawScore());
			}
		});
		for (int i = 0; i < xScores.size(); i++)
		{
			LeaderboardScore xScore = xScores.get(i);
			xScores.set(i, new LeaderboardScore(i + 1, xScore.getRawScore(), xScore.getScoreTag(), xScore.getScoreHolder()));
		}
		return xScores;
	}

	public static synchronized void unlock(String xAchievementId)
	{
		s_xSubmissions.add("unlock " + xAchievementId);
		Achievement xAchievement = s_xAchievements.get(xAchievementId);
		int iType = (xAchievement == null) ? Achievement.TYPE_STANDARD : xAchievement.getType();
		s_xAchievements.put(xAchievementId, new Achievement(xAchievementId, iType, Achievement.STATE_UNLOCKED));
	}

	/**
	 * Keeps no step count and never unlocks, unlike Play games, which adds the steps and unlocks
	 * the achievement at its total.
	 */
	public static synchronized void increment(String xAchievementId, int iSteps)
	{
		s_xSubmissions.add("increment " + xAchievementId + " " + iSteps);
		if (!s_xAchievements.containsKey(xAchievementId))
		{
			s_xAchievements.put(xAchievementId, new Achievement(xAchievementId, Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED));
		}
	}

	public static synchronized List<Achievement> getAchievements()
	{
		return new ArrayList<Achievement>(s_xAchievements.values());
	}
}
