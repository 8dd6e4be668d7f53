/*
 * Leaderboard calls answered from PlayGamesService after a connection check; a status other than
 * OK yields an empty buffer.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.PlayGamesService;

import java.util.List;

/**
 * Plain stand-in for Google Play games' leaderboards calls (not served here): scores go to
 * PlayGamesService and loads answer from it, all time; each further load hands back all the
 * scores loaded so far and the next page. The leaderboard screens are intents.
 */
public class Leaderboards
{
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	public static final class LoadScoresResult
	{
		private final Status m_xStatus;
		private final LeaderboardScoreBuffer m_xScores;

		LoadScoresResult(Status xStatus, LeaderboardScoreBuffer xScores)
		{
			m_xStatus = xStatus;
			m_xScores = xScores;
		}

		public Status getStatus()
		{
			return m_xStatus;
		}

		public LeaderboardScoreBuffer getScores()
		{
			return m_xScores;
		}

		/**
		 * Empty here, whereas in Play services release frees the result's score buffer.
		 */
		public void release()
		{
		}
	}

	public Leaderboards()
	{
	}

	public void submitScore(GoogleApiClient xClient, String xLeaderboardId, long lScore, String xScoreTag)
	{
		Games.checkConnected(xClient);
		PlayGamesService.submitScore(xLeaderboardId, lScore, xScoreTag);
	}

	public Intent getLeaderboardIntent(GoogleApiClient xClient, String xLeaderboardId)
	{
		Games.checkConnected(xClient);
		return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, xLeaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient xClient)
	{
		Games.checkConnected(xClient);
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}

	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient xClient, String xLeaderboardId, int iSpan, int iCollection, int iMaxResults, boolean bForceReload)
	{
		return load(xClient, xLeaderboardId, iCollection, iMaxResults);
	}

	/**
	 * Page direction is ignored here: it reloads from the top with the buffer count plus
	 * iMaxResults (25 held, 25 more gives 50).
	 */
	public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient xClient, LeaderboardScoreBuffer xBuffer, int iMaxResults, int iPageDirection)
	{
		return load(xClient, xBuffer.m_xLeaderboardId, xBuffer.m_iCollection, xBuffer.getCount() + iMaxResults);
	}

	private PendingResult<LoadScoresResult> load(GoogleApiClient xClient, String xLeaderboardId, int iCollection, int iCount)
	{
		int iStatus = Games.loadStatus(xClient);
		List<LeaderboardScore> xScores = PlayGamesService.getScores(xLeaderboardId, iCollection == LeaderboardVariant.COLLECTION_SOCIAL);
		xScores = xScores.subList(0, (iStatus == GamesStatusCodes.STATUS_OK) ? Math.min(iCount, xScores.size()) : 0);
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(iStatus), new LeaderboardScoreBuffer(xLeaderboardId, iCollection, xScores)));
	}
}
