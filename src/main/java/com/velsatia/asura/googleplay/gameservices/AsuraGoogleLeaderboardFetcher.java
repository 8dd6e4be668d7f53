package com.velsatia.asura.googleplay.gameservices;

import android.os.AsyncTask;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.velsatia.asura.Asura;

import java.util.concurrent.TimeUnit;

public class AsuraGoogleLeaderboardFetcher
{
	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------
	/**
	 *	The maximum number of score records to retrieve from the server at
	 *	one time.
	 *
	 */
	private static final int iMAX_SCORES_FROM_SERVER = 25;


	/**
	 *	Represents all scores from a leaderboard when fetching.
	 *
	 */
	private static final int iALL_SCORES = -1;


	//--------------------------------------------------------------------------
	// Member varibales
	//--------------------------------------------------------------------------
	// Debug output flag
	private static boolean s_bEnableDebugLog = false;

	// This fetcher's handle.
	private int m_iHandle = -1;

	// The ID of the leaderboard from which scores are being pulled
	private String m_xLeaderboardID = null;

	// whether to only pull friend scores
	private boolean m_bFriendsOnly = false;

	// The number of scores that have not yet been retrieved from the leaderboard
	int m_iScoresLeftToGet = 0;

	// The number of scores, initially defined, that were to be retrieved by this
	int m_iTotalScoresToGet = 0;

	// The object in which to store the best scores retrieved so far
	AsuraGoogleLeaderboardScores m_xScores = null;

	// The functor to call when the fetcher has retrieved all of the requested
	// scores
	AsuraGoogleGameServicesAPI.AsuraOnAllScoresLoadedListener m_xCallbackFunctor = null;


	//--------------------------------------------------------------------------
	// CONSTRUCTION
	//--------------------------------------------------------------------------
	/**
	 *	Constructs a new AsuraGoogleLeaderboardFetcher
	 *
	 * @param iHandle
	 * 	The handle that the fetcher manager use to represent this fetcher to the
	 *	system.
	 *
	 *	@param xLeaderboardID
	 * 	The ID of the leaderboard from which scores will be pulled.
	 *
	 */
	AsuraGoogleLeaderboardFetcher(int iHandle, String xLeaderboardID, boolean bFriendsOnly)
	{
		m_iHandle = iHandle;
		m_xLeaderboardID = xLeaderboardID;
		m_bFriendsOnly = bFriendsOnly;
		m_xCallbackFunctor = null;
	}


	/**
	 *	Writes the message to the debug output when debug logging is enabled
	 *
	 */
	public static void debugLog(String xMessage)
	{
		if(s_bEnableDebugLog)
		{
			Asura.OutputToDebugger.info(xMessage);
		}
	}


	//--------------------------------------------------------------------------
	// PUBLIC FUNCTIONS
	//--------------------------------------------------------------------------
	boolean fetchLeaderboards(int iNumScores, AsuraGoogleGameServicesAPI.AsuraOnAllScoresLoadedListener xCallback)
	{
		boolean bStarted = false;
		// A positive count means a fetch is still running; shutdown sets it back to 0, so only one
		// fetch per fetcher runs at a time.
		if(m_iScoresLeftToGet > 0)
		{
			Asura.OutputToDebugger.error("System is already obtaining scores for the " + m_xLeaderboardID + " leaderboard.");
		}
		else if(!AsuraGoogleGameServicesAPI.isSignedIn())
		{
			Asura.OutputToDebugger.warn("  Attempting to retrieve scores when not connected to Google Play services.");
		}
		else
		{
			// Check for a performance warning condition
			if((iALL_SCORES == iNumScores) && (!m_bFriendsOnly))
			{
				Asura.OutputToDebugger.warn("It is NOT recommended to get all scores from a non-friends leaderboard.");
			}

			// Set up our internal and public parameters
			debugLog("Getting " + ((iALL_SCORES == iNumScores) ? "all" : iNumScores) + ((m_bFriendsOnly) ? " friends'" : "") + " scores from " + m_xLeaderboardID);
			// A request of -1 means all scores and becomes Integer.MAX_VALUE, so it stays
			// positive; getNextBatchAmount still caps every request at 25.
			m_iTotalScoresToGet = ((iALL_SCORES == iNumScores) ? Integer.MAX_VALUE : iNumScores);
			m_iScoresLeftToGet = m_iTotalScoresToGet;
			// Each fetch starts with an empty store, so nothing carries over from an earlier
			// fetch.
			m_xScores = new AsuraGoogleLeaderboardScores();
			m_xCallbackFunctor = xCallback;

			// Fetch on a background thread
			AsyncTask<Void, Void, Boolean> xTask = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					// Fetch the scores
					Boolean bResult = true;
					// Friends-only fetchers read the social collection; all others read the public
					// one.
					int iCollectionType = (m_bFriendsOnly) ? LeaderboardVariant.COLLECTION_SOCIAL : LeaderboardVariant.COLLECTION_PUBLIC;
					int iScoresToGet = getNextBatchAmount();
					debugLog("  Retrieving initial batch of " + iScoresToGet + " scores");
					int iLastAmountRetrieved = 0;
					PendingResult<Leaderboards.LoadScoresResult> xPendingResult = Games.Leaderboards.loadTopScores(AsuraGoogleGameServicesAPI.getApiClient(), m_xLeaderboardID,
        LeaderboardVariant.TIME_SPAN_ALL_TIME, iCollectionType, iScoresToGet, false);
					while(null != xPendingResult)
					{
						// Wait on the GooglePlay thread
						int iStatus = 0;
						// Blocks this background thread for up to 60 seconds per page, which is
						// why the loop runs inside doInBackground.
						Leaderboards.LoadScoresResult xLoadResult = xPendingResult.await(60, TimeUnit.SECONDS);
						if((iStatus = xLoadResult.getStatus().getStatusCode()) != GamesStatusCodes.STATUS_OK)
						{
        							Asura.OutputToDebugger.warn("Failed to get leaderboard scores: " + GamesStatusCodes.getStatusString(iStatus));
        							xLoadResult.release();
        							bResult = false;
        							break;
						}
      					else
						{
        							LeaderboardScoreBuffer xNewScores = xLoadResult.getScores();
        							xPendingResult = null;

        							// add the most recent results to the pile
        							m_iScoresLeftToGet = m_iTotalScoresToGet - xNewScores.getCount();
        							debugLog("    Retrieved " + xNewScores.getCount() + " scores (Last retrieved: " + iLastAmountRetrieved + ", Left to get: " + m_iScoresLeftToGet + ")");
        							// Caps processing at the requested total, in case the buffer
        							// holds more than was asked for.
        							int iTotalToProcess = Math.min(m_iTotalScoresToGet, xNewScores.getCount());
        							debugLog("  Processing " + (iTotalToProcess - iLastAmountRetrieved) + " scores");
        							// Starts at the previous count so only the newly appended
        							// entries are added. In the 60 example the loops cover 0 to
        							// 25, then 25 to 50, then 50 to 60.
        							for(int i = iLastAmountRetrieved; i < iTotalToProcess; i++)
        							{
          								LeaderboardScore xScore = xNewScores.get(i);
          								m_xScores.add(xScore);
          								debugLog("      " + xScore.getRank() + ": " + xScore.getScoreHolderDisplayName()
            									+ " - " + xScore.getRawScore() + " (" + xScore.getScoreTag() + ") - " + xScore.getScoreHolder().getPlayerId());
        							}
        							// Stops when nothing more is wanted, or when the count did not
        							// grow, meaning the leaderboard has no more entries.
        							if((m_iScoresLeftToGet > 0) && (xNewScores.getCount() != iLastAmountRetrieved))
        							{
        								iScoresToGet = getNextBatchAmount();
        								debugLog("  Retrieving additional batch of " + iScoresToGet + " scores");
        								xPendingResult = Games.Leaderboards.loadMoreScores(AsuraGoogleGameServicesAPI.getApiClient(), xNewScores, iScoresToGet, 0);
        							}
                // Must be updated after the check above, which compares against the previous
                // count.
                iLastAmountRetrieved = xNewScores.getCount();
        							xNewScores.close();
        							xLoadResult.release();
      					}
					}
    			return bResult;
				}

				@Override
				protected void onPostExecute(Boolean xResult)
				{
					// and notify the system of the result
					shutdown(xResult.booleanValue());
				}
			};
			xTask.execute();
			bStarted = true;
		}
		return(bStarted);
	}


	//--------------------------------------------------------------------------
	// PRIVATE FUNCTION
	//--------------------------------------------------------------------------
	private int getNextBatchAmount()
	{
		// Never more than 25 per request, and never more than are still wanted.
		return(Math.min(iMAX_SCORES_FROM_SERVER, m_iScoresLeftToGet));
	}


	/**
	 * Shuts down.
	 * @param bSuccess the loading success state.
	 */
	void shutdown(boolean bSuccess)
	{
		if(bSuccess)
		{
			// Needs a listener from fetchLeaderboards; the fields are cleared only after the
			// listener has been called.
			m_xCallbackFunctor.onAllScoresLoaded(m_iHandle, m_xScores);
		}
		else
		{
			m_xCallbackFunctor.onError(m_iHandle);
		}

		// clear out our public parameters
		m_iScoresLeftToGet = 0;
		m_xScores = null;
		m_xCallbackFunctor = null;
	}
}
