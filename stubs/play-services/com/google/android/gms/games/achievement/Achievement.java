package com.google.android.gms.games.achievement;

/** Plain stand-in for a Google Play games achievement (not served here): id, type and state. */
public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String m_xAchievementId;
	private final int m_iType;
	private final int m_iState;

	public Achievement(String xAchievementId, int iType, int iState)
	{
		m_xAchievementId = xAchievementId;
		m_iType = iType;
		m_iState = iState;
	}

	public String getAchievementId()
	{
		return m_xAchievementId;
	}

	public int getType()
	{
		return m_iType;
	}

	public int getState()
	{
		return m_iState;
	}
}
