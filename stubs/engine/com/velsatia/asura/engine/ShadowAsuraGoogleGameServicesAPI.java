package com.velsatia.asura.engine;

import com.velsatia.asura.googleplay.gameservices.AsuraGoogleGameServicesAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: AsuraGoogleGameServicesAPI's native methods (see Engine). The default
 * leaderboard is a plain id; a sign-out request is only logged (the engine would then call
 * signOut).
 */
@Implements(AsuraGoogleGameServicesAPI.class)
public class ShadowAsuraGoogleGameServicesAPI
{
	@Implementation protected static void requestSignOut() { Engine.log("AsuraGoogleGameServicesAPI.requestSignOut"); }
	@Implementation protected static void onScoresLoaded(int iHandle, long[] alRanks, long[] alScores, String[] axNames, String[] axTags) { Engine.log("AsuraGoogleGameServicesAPI.onScoresLoaded", iHandle, alRanks, alScores, axNames, axTags); }
	@Implementation protected static void onScoresDownloadError(int iHandle) { Engine.log("AsuraGoogleGameServicesAPI.onScoresDownloadError", iHandle); }
	@Implementation protected static void onFriendsDownloaded(String[] axIDs, String[] axNames) { Engine.log("AsuraGoogleGameServicesAPI.onFriendsDownloaded", axIDs, axNames); }
	@Implementation protected static void onFriendsDownloadError() { Engine.log("AsuraGoogleGameServicesAPI.onFriendsDownloadError"); }
	@Implementation protected static void onConnectionFail() { Engine.log("AsuraGoogleGameServicesAPI.onConnectionFail"); }
	@Implementation protected static void onConnectionSuccess() { Engine.log("AsuraGoogleGameServicesAPI.onConnectionSuccess"); }
	@Implementation protected static void onDisconnected() { Engine.log("AsuraGoogleGameServicesAPI.onDisconnected"); }
	@Implementation protected static String getDefaultLeaderboard() { Engine.log("AsuraGoogleGameServicesAPI.getDefaultLeaderboard"); return Engine.reply("AsuraGoogleGameServicesAPI.getDefaultLeaderboard", "leaderboard"); }
}
