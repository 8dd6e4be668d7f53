package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Plain stand-in for Google Play games' entry point (not served here): the games API a client asks
 * for, and the leaderboards, achievements and players calls, answered by PlayGamesService.
 * Calls need a connected client; a load on one that is not connected answers
 * STATUS_CLIENT_RECONNECT_REQUIRED.
 */
public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();
	public static final Players Players = new Players();

	private Games()
	{
	}

	public static PendingResult<Status> signOut(GoogleApiClient xClient)
	{
		checkConnected(xClient);
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}

	/** For the stand-in's calls: submissions need a connected client, as on a device. */
	public static void checkConnected(GoogleApiClient xClient)
	{
		if (xClient == null || !xClient.isConnected())
		{
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	/** For the stand-in's loads: the status they answer. */
	public static int loadStatus(GoogleApiClient xClient)
	{
		return (xClient != null && xClient.isConnected()) ? PlayGamesService.getLoadStatus() : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
	}
}
