/*
 * Test helper that starts AsuraActivity through the package's launch intent, as the launcher
 * would. It then marks the device online by replacing the connectivity shadow's Wi-Fi and mobile
 * entries.
 */
package com.velsatia.asura;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** For the ad and analytics bridges' tests: starts the app as the start does, and sets its network as a device reports it. */
public final class AdBridgeHost
{
	private AdBridgeHost()
	{
	}

	public static AsuraActivity launch()
	{
		Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		AsuraActivity xActivity = Robolectric.buildActivity(AsuraActivity.class, xLaunch).create().start().resume().visible().get();
		setOnline(true);
		return xActivity;
	}

	/** Online: Wi-Fi connected; offline: Wi-Fi and mobile data both disconnected. */
	public static void setOnline(boolean bOnline)
	{
		// Reads the connectivity manager through Asura.getMainActivity, so an activity must have
		// been launched first; launch does this itself.
		ShadowConnectivityManager xNetworks = shadowOf((ConnectivityManager) Asura.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
		xNetworks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", bOnline));
		xNetworks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
	}

	private static NetworkInfo network(int iType, String xTypeName, boolean bConnected)
	{
		NetworkInfo xNetwork = ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, iType, 0, true,
			bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The factory takes no type name, so the name a device would report is set on the field
		// directly.
		ReflectionHelpers.setField(xNetwork, "mTypeName", xTypeName);
		return xNetwork;
	}
}
