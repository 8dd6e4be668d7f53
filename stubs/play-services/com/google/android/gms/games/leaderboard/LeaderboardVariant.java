package com.google.android.gms.games.leaderboard;

/** Plain stand-in for Google Play games' leaderboard variant constants (not served here). */
public final class LeaderboardVariant
{
	public static final int TIME_SPAN_ALL_TIME = 2;
	public static final int COLLECTION_PUBLIC = 0;
	public static final int COLLECTION_SOCIAL = 1;

	private LeaderboardVariant()
	{
	}
}
