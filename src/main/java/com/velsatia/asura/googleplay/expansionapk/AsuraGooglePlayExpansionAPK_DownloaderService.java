/*
 * Supplies the library DownloaderService with the licensing public key and salt held by
 * AsuraGooglePlayAPI, and names AsuraGooglePlayExpansionAPK_AlarmReceiver as the receiver for its
 * alarms.
 */
package com.velsatia.asura.googleplay.expansionapk;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.velsatia.asura.googleplay.AsuraGooglePlayAPI;

public class
AsuraGooglePlayExpansionAPK_DownloaderService extends DownloaderService
{
	@Override
	public
	String getPublicKey ()
	{
		return AsuraGooglePlayAPI.getPublicKey ();
	}

	@Override
	public
	byte [] getSALT ()
	{
		return AsuraGooglePlayAPI.getSALT ();
	}

	@Override
	public
	String getAlarmReceiverClassName ()
	{
		return AsuraGooglePlayExpansionAPK_AlarmReceiver.class.getName ();
	}
}
