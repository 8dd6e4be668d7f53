package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

/** Plain stand-in for Google Play games' player buffer (not served here): a list of players, an error to use once closed. */
public class PlayerBuffer
{
	private final List<Player> m_xPlayers;
	private boolean m_bClosed = false;

	PlayerBuffer(List<Player> xPlayers)
	{
		m_xPlayers = new ArrayList<Player>(xPlayers);
	}

	public int getCount()
	{
		return open().size();
	}

	public Player get(int i)
	{
		return open().get(i);
	}

	public void close()
	{
		m_bClosed = true;
	}

	private List<Player> open()
	{
		if (m_bClosed)
		{
			throw new IllegalStateException("Buffer is closed");
		}
		return m_xPlayers;
	}
}
