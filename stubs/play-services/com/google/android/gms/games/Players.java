package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Plain stand-in for Google Play games' players calls (not served here): the invitable players are
 * the signed-in player's friends held by PlayGamesService; each further load hands back all those
 * loaded so far and the next page.
 */
public class Players
{
	public static final class LoadPlayersResult
	{
		private final Status m_xStatus;
		private final PlayerBuffer m_xPlayers;

		LoadPlayersResult(Status xStatus, PlayerBuffer xPlayers)
		{
			m_xStatus = xStatus;
			m_xPlayers = xPlayers;
		}

		public Status getStatus()
		{
			return m_xStatus;
		}

		public PlayerBuffer getPlayers()
		{
			return m_xPlayers;
		}

		/**
		 * Does nothing here; in Play games it releases the player buffer.
		 */
		public void release()
		{
		}
	}

	private int m_iLoaded = 0;

	Players()
	{
	}

	public synchronized PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient xClient, int iPageSize, boolean bForceReload)
	{
		m_iLoaded = 0;
		return loadMoreInvitablePlayers(xClient, iPageSize);
	}

	public synchronized PendingResult<LoadPlayersResult> loadMoreInvitablePlayers(GoogleApiClient xClient, int iPageSize)
	{
		int iStatus = Games.loadStatus(xClient);
		List<Player> xFriends = PlayGamesService.getFriends();
		m_iLoaded = Math.min(xFriends.size(), m_iLoaded + iPageSize);
		PlayerBuffer xBuffer = new PlayerBuffer(iStatus == GamesStatusCodes.STATUS_OK ? xFriends.subList(0, m_iLoaded) : xFriends.subList(0, 0));
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new Status(iStatus), xBuffer));
	}
}
