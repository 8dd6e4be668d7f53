package com.velsatia.asura;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * An interface for setting alarms
 */
public class AsuraAlarmSystem
{

	/**
	 * A Handle to the group notification (used when several alarms are triggered at once)
	 */
	static final int iGroupHandle = Integer.MAX_VALUE;

	/**
	 * The intent-extra-string id used by AlarmManager and AsuraAlarmReceiver, to identify the
	 * alarm's 'handle'
	 */
	public static final String s_xExtraID_Handle     = "com.velsatia.asura.alarm_extra_handle";
	/**
	 * The intent-extra-string id used by AlarmManager and AsuraAlarmReceiver, to identify the
	 * Asura-specific part of the alarm: the alarm properties (AsuraAlarmProperties)
	 */
	public static final String s_xExtraID_Properties = "com.velsatia.asura.alarm_extra_properties";
	/**
	 * The intent-extra-string id used by AlarmManager and AsuraAlarmReceiver, to identify the
	 * Asura-specific part of the alarm: the alarm chunk data (a byte array to be passed
	 * to the AsuraAlarmCallback system)
	 */
	public static final String s_xExtraID_ChunkData  = "com.velsatia.asura.alarm_extra_chunkdata";

	/**
	 * Action set on the notification intent of a triggered alarm
	 */
	public static final String s_xActionID_AlarmNotification          = "asura.intent.action.ALARM_NOTIFICATION";
	/**
	 * A broadcast message, used internally to the notification system
	 */
	public static final String s_xActionID_AlarmDismissedNotification = "asura.intent.action.ALARM_DISMISSED";

	/**
	 * The 'receiver' class for alarm system broadcasts
	 */
	public static Class<?> s_xAlarmReceiverClass = AsuraAlarmReceiver.class;


	/**
	 * Alarm intents waiting to be handled on the next update
	 */
	protected static ArrayList<Intent> s_xTriggeredAlarms = new ArrayList<Intent>();

	/**
	 * Initialises the AsuraAlarm system
	 */
	public static void initialise()
	{
	}

	/**
	 * Schedule an alarm to be triggered at a specific time
	 *
	 * @param  iWhen    The time (in seconds since 1970) at which the alarm should be fired
	 * @param  iHandle  A unique identifier for the alarm
	 */
	public static boolean schedule
		(
		int    iHandle,
		int    iWhen,
		Object xPropertiesObject,
		byte[] abChunkData
		)
	{
		// Stays false when the properties object has the wrong type; true only once the alarm has
		// been handed to AlarmManager.
		boolean bScheduled;

		//----
		if (!(xPropertiesObject instanceof AsuraAlarmProperties))
		{
			Asura.OutputToDebugger.error("Object passed to AsuraAlarmSystem.schedule is not of type AsuraAlarmProperties.");
			bScheduled = false;
		}
		else
		{
			Asura.OutputToDebugger.info("Scheduling alarm!");

			//----
			AsuraAlarmProperties xAlarmProperties = (AsuraAlarmProperties) xPropertiesObject;

			//----

			Activity xMainActivity = Asura.getMainActivity();

			//----
			long lMillisecondsSince1970 = ((long) iWhen) * 1000;

			//----
			Calendar xCalendar = Calendar.getInstance();

			//----
			long lTimeZoneBiasMilliseconds = xCalendar.get(Calendar.ZONE_OFFSET) + xCalendar.get(Calendar.DST_OFFSET);

			Asura.OutputToDebugger.info("Timezone bias: " + lTimeZoneBiasMilliseconds);

			// Subtracts the current zone and DST offset, so iWhen is treated as local wall-clock
			// seconds rather than UTC. Example: with a +3600000 ms bias, iWhen 7200 becomes
			// 3600000 ms UTC.
			lMillisecondsSince1970 -= lTimeZoneBiasMilliseconds;

			//----
			Intent xIntent = new Intent(xMainActivity, s_xAlarmReceiverClass);
			// These extras are read back by handleAlarm; changing a key here without changing it
			// there loses the data.
			xIntent.putExtra(s_xExtraID_Handle, iHandle);
			xIntent.putExtra(s_xExtraID_Properties, xAlarmProperties);
			xIntent.putExtra(s_xExtraID_ChunkData, abChunkData);

			// The request code is the handle, so each handle gets its own PendingIntent. isValid
			// and cancel find it again by rebuilding the same intent with the same code.
			PendingIntent xSender = PendingIntent.getBroadcast(xMainActivity, iHandle, xIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			//----
			AlarmManager xAlarmManager = (AlarmManager) xMainActivity.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. Scheduling the same
			// handle again replaces the earlier alarm, because the PendingIntent matches.
			xAlarmManager.set(AlarmManager.RTC_WAKEUP, lMillisecondsSince1970, xSender);

			//----
			DateFormat xTimeFormatter = DateFormat.getTimeInstance();

			Date xAlarmTime      = new Date(lMillisecondsSince1970);
			Date xCurrentTime    = new Date();

			Asura.OutputToDebugger.info("Scheduling alarm (" + s_xAlarmReceiverClass.getName() + ") #" + iHandle + " at time: " + xTimeFormatter.format(xAlarmTime) + " Current time: " + xTimeFormatter.format(xCurrentTime) + " Milliseconds since 1970: " + lMillisecondsSince1970);

			bScheduled = true;
		}

		//----
		return (bScheduled);
	}

	/**
	 * Check if an alarm is valid (i.e. scheduled)
	 *
	 * @param  iHandle  The alarm's handle / identifier
	 */
	public static boolean isValid(int iHandle)
	{
		// Extras do not affect PendingIntent matching, so a bare intent to the receiver class is
		// enough to find the alarm.
		boolean bIsValid;

		//----
		Activity xMainActivity = Asura.getMainActivity();

		//----
		Intent xIntent = new Intent(xMainActivity, s_xAlarmReceiverClass);

		// FLAG_NO_CREATE returns null instead of creating an entry, so this check never registers
		// a new PendingIntent.
		PendingIntent xPendingIntent = PendingIntent.getBroadcast(xMainActivity, iHandle, xIntent, PendingIntent.FLAG_NO_CREATE);

		//----
		bIsValid = (xPendingIntent != null);

		return (bIsValid);
	}

	/**
	 * Cancel the alarm of the given handle
	 * @param  iHandle  The alarm's handle / identifier
	 */
	public static boolean cancel(int iHandle)
	{
		boolean bCancelled;

		//----
		Activity xMainActivity = Asura.getMainActivity();

		AlarmManager xAlarmManager = (AlarmManager) xMainActivity.getSystemService(Context.ALARM_SERVICE);

		//----
		Intent xIntent = new Intent(xMainActivity, s_xAlarmReceiverClass);

		// Same lookup as isValid; null means nothing is registered under this handle.
		PendingIntent xPendingIntent = PendingIntent.getBroadcast(xMainActivity, iHandle, xIntent, PendingIntent.FLAG_NO_CREATE);

		//----
		if (xPendingIntent != null)
		{
			// The PendingIntent is cancelled too, so isValid turns false and the handle can be reused.
			xAlarmManager.cancel(xPendingIntent);
			xPendingIntent.cancel();

			//----
			Asura.OutputToDebugger.info("Cancelling alarm (" + s_xAlarmReceiverClass.getName() + ") #" + iHandle);

			bCancelled = true;
		}
		else
		{
			bCancelled = false;
		}

		return (bCancelled);
	}

	/**
	 * Search the platform alarm system for an unused handle
	 * @return The lowest handle that has no scheduled alarm
	 */
	public static int findNextUnusedHandle()
	{
		// Scans upward from 0 and stops at the first handle with no PendingIntent, so the cost
		// grows with the number of live handles.
		int iNextUnusedHandle = -1;

		int iHandle = 0;

		//----
		while (iNextUnusedHandle < 0)
		{
			if (!isValid(iHandle))
			{
				iNextUnusedHandle = iHandle;
			}

			++iHandle;
		}

		return (iNextUnusedHandle);
	}

	/**
	 * Turns a fired alarm into a notification. When several are pending, it keeps a grouped
	 * summary under iGroupHandle. xClass is the activity opened when the notification is tapped.
	 */
	public static void handleAlarm(Context xContext, Intent xIntent, Class<?> xClass)
	{
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraAlarmReceiver.onReceive (intent: " + xIntent.getAction() + ")");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");

		//----
		//Get details out of the 'alarm' object.
		try
		{
			int iHandle = xIntent.getIntExtra(AsuraAlarmSystem.s_xExtraID_Handle, 0);

			// An intent carrying the group handle is ignored, so a group summary is never
			// processed as an alarm.
			if (iHandle != AsuraAlarmSystem.iGroupHandle)
			{
				// The fired alarm is no longer scheduled: its PendingIntent is cancelled as in cancel,
				// so isValid turns false and the handle can be reused.
				PendingIntent xFired = PendingIntent.getBroadcast(xContext, iHandle, new Intent(xContext, s_xAlarmReceiverClass), PendingIntent.FLAG_NO_CREATE);
				if (xFired != null)
				{
					xFired.cancel();
				}

				AsuraAlarmProperties xAlarmProperties = (AsuraAlarmProperties) xIntent.getSerializableExtra(AsuraAlarmSystem.s_xExtraID_Properties);

				//----
				byte[] xAlarmChunkData = xIntent.getByteArrayExtra(AsuraAlarmSystem.s_xExtraID_ChunkData);

				//----
				int iNumAlarms = AsuraSharedPreferences.getIntValue("AlarmCount", 0);

				//----
				NotificationManagerCompat xNotificationManager = NotificationManagerCompat.from(xContext);

				//----
				Intent xNotificationIntent = new Intent(xContext, xClass);
				xNotificationIntent.setAction(AsuraAlarmSystem.s_xActionID_AlarmNotification);

				xNotificationIntent.putExtra(AsuraAlarmSystem.s_xExtraID_Handle, iHandle);
				xNotificationIntent.putExtra(AsuraAlarmSystem.s_xExtraID_ChunkData, xAlarmChunkData);

				//----
				Intent xNotificationDismissedIntent = new Intent(xContext, AsuraAlarmDismissedReceiver.class);
				xNotificationDismissedIntent.setAction(AsuraAlarmSystem.s_xActionID_AlarmDismissedNotification);

				xNotificationDismissedIntent.putExtra(AsuraAlarmSystem.s_xExtraID_Handle, iHandle);

				//----
				PendingIntent xContentIntent = PendingIntent.getActivity(xContext, iHandle, xNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The request code is the handle, so each alarm keeps its own content and delete
				// intent and its own extras.
				PendingIntent xDeleteIntent = PendingIntent.getBroadcast(xContext, iHandle, xNotificationDismissedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				//----
				//Store this current alarm's message into shared preferences
				AsuraSharedPreferences.setStringValue("AlarmMessage" + iNumAlarms, xAlarmProperties.getText());

				Asura.OutputToDebugger.info("Alarm: " + xAlarmProperties.getText() + " Count: " + iNumAlarms);

				//Now add this one!
				++iNumAlarms;

				// The count and messages stored in shared preferences build up until dismissal
				// clears them, and the inbox lines are rebuilt from them.
				AsuraSharedPreferences.setIntValue("AlarmCount", iNumAlarms);

				//----
				//If we have more than one notification, we need to group them
				if (iNumAlarms > 1)
				{
					// getGroupText must be a format string that takes one integer, the count.
					String xCountString = String.format(xAlarmProperties.getGroupText(), iNumAlarms);

					//----
					NotificationCompat.InboxStyle xStyle = new NotificationCompat.InboxStyle();

					// Lists every stored message, in the order the alarms fired.
					for (int i = 0; i < iNumAlarms; ++i)
					{
						xStyle.addLine(AsuraSharedPreferences.getStringValue("AlarmMessage" + i, ""));
					}

					xStyle.setBigContentTitle(AsuraAlarmSystem.getAlarmTitle());
					xStyle.setSummaryText(xCountString);

					//----
					NotificationCompat.Builder xGroup = new NotificationCompat.Builder(xContext);

					xGroup.setAutoCancel(true);
					xGroup.setSmallIcon(AsuraConfig.getResource("drawable","notification"));

					xGroup.setContentTitle(AsuraAlarmSystem.getAlarmTitle());
					xGroup.setContentText(xCountString);

					xGroup.setContentIntent(xContentIntent);
					xGroup.setDeleteIntent(xDeleteIntent);
					xGroup.setNumber(iNumAlarms);
					xGroup.setGroup(AsuraLib.getProjectName() + "NotificationGroup");
					xGroup.setGroupSummary(true);
					xGroup.setStyle(xStyle);

					xNotificationManager.notify(AsuraAlarmSystem.iGroupHandle, xGroup.build());
				}

				//----
				NotificationCompat.Builder xBuilder = new NotificationCompat.Builder(xContext);

				xBuilder.setAutoCancel(true);
				xBuilder.setSmallIcon(AsuraConfig.getResource("drawable","notification"));

				xBuilder.setContentTitle(AsuraAlarmSystem.getAlarmTitle());
				xBuilder.setContentText(xAlarmProperties.getText());

				xBuilder.setContentIntent(xContentIntent);
				xBuilder.setDeleteIntent(xDeleteIntent);
				xBuilder.setWhen(System.currentTimeMillis());
				xBuilder.setGroup(AsuraLib.getProjectName() + "NotificationGroup");
				// The first alarm is itself the summary. Later alarms are children shown under
				// their own handles, while the summary at iGroupHandle is replaced.
				xBuilder.setGroupSummary(iNumAlarms == 1);

				//----
				//A lone alarm is shown under the group handle, as the group summary
				xNotificationManager.notify((iNumAlarms == 1) ? AsuraAlarmSystem.iGroupHandle : iHandle, xBuilder.build());
			}
		}
		catch (Exception e)
		{
			// Any failure, such as missing properties, is logged and swallowed so the receiver
			// does not crash.
			Asura.OutputToDebugger.error("Alarm received but something went awry", e);
		}
	}

	//Handle the given intent, and return true if it's an alarm intent - otherwise return false.
	public static boolean handleIntent(Intent xIntent)
	{
		// The intent is queued here and passed to native code only on the next update call.
		boolean bHandled = false;

		String xAction = xIntent.getAction();

		//----
		if (xAction != null)
		{
			//----
			if (xAction.contentEquals(AsuraAlarmSystem.s_xActionID_AlarmNotification))
			{
				// Pending alarm data is cleared once the notification is opened.
				Asura.OutputToDebugger.info("  Received Alarm intent '" + xAction + ". Adding to pending list.");

				//----
				s_xTriggeredAlarms.add(xIntent);

				//----
				AsuraAlarmDismissedReceiver.ClearAlarmData();

				//----
				bHandled = true;
			}
		}

		return (bHandled);
	}

	/**
	 * Runs the queued alarm intents in order and removes each one after its callback returns.
	 */
	public static void update()
	{
		//----
		Iterator<Intent> xIterator = s_xTriggeredAlarms.iterator();

		while (xIterator.hasNext())
		{
			Intent xIntent = xIterator.next();

			handleTriggeredAlarm(xIntent);

			xIterator.remove();
		}
	}

	/**
	 * A missing handle extra reads as 0.
	 */
	protected static void handleTriggeredAlarm(Intent xIntent)
	{
		int    iHandle    = xIntent.getIntExtra(s_xExtraID_Handle, 0);
		byte[] xChunkData = xIntent.getByteArrayExtra(s_xExtraID_ChunkData);

		AsuraAlarmSystem.alarmCallback(iHandle, xChunkData);
	}

	//--------------------------------------------------------------
	//-- Platform callbacks --------------------------------------------------
	public static native void alarmCallback(int iHandle, byte[] abChunkData);
	public static native String getAlarmTitle();

}
