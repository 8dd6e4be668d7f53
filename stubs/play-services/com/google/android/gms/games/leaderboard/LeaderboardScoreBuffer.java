package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for Google Play games' leaderboard score buffer (not served here): the scores
 * loaded so far, and which leaderboard and collection they came from, for loading more. Once
 * closed it is an error to use, as the service's is.
 */
public class LeaderboardScoreBuffer
{
	final String m_xLeaderboardId;
	final int m_iCollection;
	private final List<LeaderboardScore> m_xScores;
	private boolean m_bClosed = false;

	LeaderboardScoreBuffer(String xLeaderboardId, int iCollection, List<LeaderboardScore> xScores)
	{
		m_xLeaderboardId = xLeaderboardId;
		m_iCollection = iCollection;
		m_xScores = new ArrayList<LeaderboardScore>(xScores);
	}

	public int getCount()
	{
		return open().size();
	}

	public LeaderboardScore get(int i)
	{
		return open().get(i);
	}

	public void close()
	{
		m_bClosed = true;
	}

	private List<LeaderboardScore> open()
	{
		if (m_bClosed)
		{
			throw new IllegalStateException("Buffer is closed");
		}
		return m_xScores;
	}
}
