/*
 * Singleton broadcast receiver that, while registered on the main activity, passes low-battery
 * broadcasts on to AsuraLib.onLowBattery. The constructor is private, so register and unregister
 * are the only way to use it.
 */
package com.velsatia.asura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AsuraBatteryLevelReceiver extends BroadcastReceiver
{

	static private AsuraBatteryLevelReceiver s_xThis = null;

	/**
	 * The instance is created on first call and reused after that. With no main activity, the
	 * instance is still created but nothing is registered.
	 */
	static void register()
	{
		//----
		if (s_xThis == null)
		{
			s_xThis = new AsuraBatteryLevelReceiver();
		}

		//----
		if (Asura.getMainActivity() != null)
			Asura.getMainActivity().registerReceiver(s_xThis, new IntentFilter(Intent.ACTION_BATTERY_LOW));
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
	private AsuraBatteryLevelReceiver()
	{
	}

	//----
	@Override
	public void onReceive(Context xContext, Intent xIntent)
	{
		Asura.OutputToDebugger.info("Low Battery Alert Received (" + xIntent.getAction() + ")");

		AsuraLib.onLowBattery();
 	}

}
