package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.PlayGamesService;

import java.util.Collections;

/**
 * Plain stand-in for Google Play games' achievements calls (not served here): unlocks and
 * increments go to PlayGamesService, loads answer from it, the achievements screen is an intent.
 */
public class Achievements
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public static final class LoadAchievementsResult
	{
		private final Status m_xStatus;
		private final AchievementBuffer m_xAchievements;

		LoadAchievementsResult(Status xStatus, AchievementBuffer xAchievements)
		{
			m_xStatus = xStatus;
			m_xAchievements = xAchievements;
		}

		public Status getStatus()
		{
			return m_xStatus;
		}

		public AchievementBuffer getAchievements()
		{
			return m_xAchievements;
		}

		public void release()
		{
		}
	}

	public Achievements()
	{
	}

	public void unlock(GoogleApiClient xClient, String xAchievementId)
	{
		Games.checkConnected(xClient);
		PlayGamesService.unlock(xAchievementId);
	}

	public void increment(GoogleApiClient xClient, String xAchievementId, int iSteps)
	{
		Games.checkConnected(xClient);
		// This stub only notes the steps; on the service, increments add up and unlock the
		// achievement at its total.
		PlayGamesService.increment(xAchievementId, iSteps);
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient xClient, boolean bForceReload)
	{
		int iStatus = Games.loadStatus(xClient);
		AchievementBuffer xBuffer = new AchievementBuffer(iStatus == GamesStatusCodes.STATUS_OK ? PlayGamesService.getAchievements() : Collections.<Achievement>emptyList());
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(iStatus), xBuffer));
	}

	public Intent getAchievementsIntent(GoogleApiClient xClient)
	{
		Games.checkConnected(xClient);
		// A bare intent here; the library's intent opens Play Games' screen.
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}
}
