/*
 * Broadcast receiver that hands each alarm intent, with its context and AsuraLib's main activity
 * class, to AsuraAlarmSystem.handleAlarm.
 */
package com.velsatia.asura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AsuraAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context xContext, Intent xIntent)
	{
		AsuraAlarmSystem.handleAlarm(xContext, xIntent, AsuraLib.s_xMainActivityClass);
	}
}
