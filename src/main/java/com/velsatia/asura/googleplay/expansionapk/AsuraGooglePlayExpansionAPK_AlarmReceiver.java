/*
 * Receives the alarm broadcast that AsuraGooglePlayExpansionAPK_DownloaderService names as its
 * alarm receiver, and passes the intent to the downloader library to restart that service if a
 * download is still needed.
 */
package com.velsatia.asura.googleplay.expansionapk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.velsatia.asura.Asura;

public class
AsuraGooglePlayExpansionAPK_AlarmReceiver extends BroadcastReceiver
{
	@Override
	public
	void onReceive (Context xContext, Intent xIntent)
	{
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired (xContext, xIntent, AsuraGooglePlayExpansionAPK_DownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException xException)
		{
			// A missing package entry is only logged, so the broadcast finishes without starting
			// the service.
			Asura.OutputToDebugger.error ("Failed to Start Expansion APK Download Service", xException);
		}
	}
}
