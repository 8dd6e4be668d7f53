package com.google.android.gms.games;

/** Plain stand-in for a Google Play games player (not served here): an id and a display name. */
public class Player
{
	private final String m_xPlayerId;
	private final String m_xDisplayName;

	public Player(String xPlayerId, String xDisplayName)
	{
		m_xPlayerId = xPlayerId;
		m_xDisplayName = xDisplayName;
	}

	public String getPlayerId()
	{
		return m_xPlayerId;
	}

	public String getDisplayName()
	{
		return m_xDisplayName;
	}
}
