package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

/** Plain stand-in for Google Play games' player buffer (not served here): a list of players. */
public class PlayerBuffer
{
	private final List<Player> m_xPlayers;

	PlayerBuffer(List<Player> xPlayers)
	{
		m_xPlayers = new ArrayList<Player>(xPlayers);
	}

	public int getCount()
	{
		return m_xPlayers.size();
	}

	public Player get(int i)
	{
		return m_xPlayers.get(i);
	}

	public void close()
	{
	}
}
