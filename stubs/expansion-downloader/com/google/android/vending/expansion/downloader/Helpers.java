package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Plain stand-in for the Play expansion downloader library (not served here): expansion file
 * names and places as Android documents them (main/patch.VERSION.PACKAGE.obb under
 * Android/obb/PACKAGE on shared storage), and the state texts, which ship with the app's
 * resources as strings named state_*.
 */
public class Helpers
{
	private static Resources s_xResources;
	private static String s_xPackageName;

	public static String getExpansionAPKFileName(Context xContext, boolean bMain, int iVersionCode)
	{
		return (bMain ? "main." : "patch.") + iVersionCode + "." + xContext.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context xContext, String xFileName)
	{
		File xFolder = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "obb" + File.separator + xContext.getPackageName());
		return xFolder.getPath() + File.separator + xFileName;
	}

	/** Where the state texts are looked up by name. */
	public static void setResources(Resources xResources, String xPackageName)
	{
		s_xResources = xResources;
		s_xPackageName = xPackageName;
	}

	public static int getDownloaderStringResourceIDFromState(int iState)
	{
		String xName;
		switch (iState)
		{
			case IDownloaderClient.STATE_IDLE: xName = "state_idle"; break;
			case IDownloaderClient.STATE_FETCHING_URL: xName = "state_fetching_url"; break;
			case IDownloaderClient.STATE_CONNECTING: xName = "state_connecting"; break;
			case IDownloaderClient.STATE_DOWNLOADING: xName = "state_downloading"; break;
			case IDownloaderClient.STATE_COMPLETED: xName = "state_completed"; break;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: xName = "state_paused_network_unavailable"; break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST: xName = "state_paused_by_request"; break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: xName = "state_paused_wifi_disabled"; break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: xName = "state_paused_wifi_unavailable"; break;
			case IDownloaderClient.STATE_PAUSED_ROAMING: xName = "state_paused_roaming"; break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: xName = "state_paused_sdcard_unavailable"; break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED: xName = "state_failed_unlicensed"; break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL: xName = "state_failed_fetching_url"; break;
			case IDownloaderClient.STATE_FAILED_CANCELED: xName = "state_failed_cancelled"; break;
			case IDownloaderClient.STATE_FAILED: xName = "state_failed"; break;
			default: xName = "state_unknown"; break;
		}
		// Looks the name up in the resources passed to setResources, which the library has no need
		// of: it returns ids from its own R.string table.
		return s_xResources.getIdentifier(xName, "string", s_xPackageName);
	}

	/** e.g. "0.50MB / 2.00MB". */
	public static String getDownloadProgressString(long lProgress, long lTotal)
	{
		return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", lProgress / 1048576.0, lTotal / 1048576.0);
	}
}
