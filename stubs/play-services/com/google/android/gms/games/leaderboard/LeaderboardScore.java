package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/** Plain stand-in for a Google Play games leaderboard score (not served here): rank, score, tag and holder. */
public class LeaderboardScore
{
	private final long m_lRank;
	private final long m_lRawScore;
	private final String m_xScoreTag;
	private final Player m_xScoreHolder;

	public LeaderboardScore(long lRank, long lRawScore, String xScoreTag, Player xScoreHolder)
	{
		m_lRank = lRank;
		m_lRawScore = lRawScore;
		m_xScoreTag = xScoreTag;
		m_xScoreHolder = xScoreHolder;
	}

	public long getRank()
	{
		return m_lRank;
	}

	public long getRawScore()
	{
		return m_lRawScore;
	}

	public String getScoreTag()
	{
		return m_xScoreTag;
	}

	public Player getScoreHolder()
	{
		return m_xScoreHolder;
	}

	public String getScoreHolderDisplayName()
	{
		return m_xScoreHolder.getDisplayName();
	}
}
