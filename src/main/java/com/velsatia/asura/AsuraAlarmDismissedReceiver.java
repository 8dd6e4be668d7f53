/*
 * Broadcast receiver that wipes stored alarm messages: it reads the saved count, removes it, then
 * deletes each numbered message key from the highest index down to zero.
 */
package com.velsatia.asura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AsuraAlarmDismissedReceiver extends BroadcastReceiver
{
	@Override
    public void onReceive(Context context, Intent intent)
	{
		ClearAlarmData();
	}
	
	public static void ClearAlarmData()
	{
		// With no count stored, the default of 0 makes the loop run zero times.
		int iCount = AsuraSharedPreferences.getIntValue("AlarmCount", 0);

		Asura.OutputToDebugger.info("  AsuraAlarmDismissedReceiver with count " + iCount);
		AsuraSharedPreferences.remove("AlarmCount");
		
		for (int i = iCount - 1; i >= 0; i--)
		{
			AsuraSharedPreferences.remove("AlarmMessage" + i);
		}
	}
}
