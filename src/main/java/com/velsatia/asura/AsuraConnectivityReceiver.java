/*
 * Singleton receiver that, while registered on the main activity, reports connectivity and Wi-Fi
 * state broadcasts to native code. The same instance is registered under two filters, so one
 * unregisterReceiver call removes both.
 */
package com.velsatia.asura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class AsuraConnectivityReceiver extends BroadcastReceiver
{

	static private AsuraConnectivityReceiver s_xThis = null;

	static void register()
	{
		//----
		if (s_xThis == null)
		{
			s_xThis = new AsuraConnectivityReceiver();
		}

		//----
		if (Asura.getMainActivity() != null)
		{
			Asura.getMainActivity().registerReceiver(s_xThis, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			Asura.getMainActivity().registerReceiver(s_xThis, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
		}
	}

	static void unregister()
	{
		//----
		if ((s_xThis != null) && (Asura.getMainActivity() != null))
		{
			Asura.getMainActivity().unregisterReceiver(s_xThis);
		}
	}

	//----
	private AsuraConnectivityReceiver()
	{
	}

	//----
	@Override
	public void onReceive(Context xContext, Intent xIntent)
	{
		// The intent's contents are ignored, and the current connection type is read fresh from
		// Asura on each broadcast.
		onConnectivityChanged(Asura.getNetworkConnectionType());
	}

	private static native void onConnectivityChanged(int iConnectionType);
}
