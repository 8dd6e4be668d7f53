/*
 * Robolectric tests of alarm scheduling and notification. A test schedules through
 * AsuraAlarmSystem and fires the alarm by handing the alarm manager's saved intent to
 * AsuraAlarmReceiver. It reads the posted notification from the shadow notification manager, then
 * taps it by giving its content intent to the activity and running AsuraAlarmSystem.update. The
 * engine journal then shows alarmCallback with the handle and the chunk as text, and shared
 * preferences show the stored count and messages.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velsatia.asura.engine.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AsuraAlarmSystemTest
{
	/** A game's own main activity (AsuraLib.s_xMainActivityClass). */
	public static class GameActivity extends AsuraActivity
	{
	}

	private final Application m_xApp = RuntimeEnvironment.getApplication();
	/**
	 * Seconds since the epoch, one minute ahead, as an int.
	 */
	private final int m_iWhen = (int) (System.currentTimeMillis() / 1000) + 60;

	@After
	public void clearJournal()
	{
		// A test may set its own main activity class, so the default is restored for the next one.
		AsuraLib.s_xMainActivityClass = AsuraActivity.class;
		AsuraAlarmSystem.update();
		Engine.clear();
	}

	private ActivityController<AsuraActivity> launch()
	{
		return Robolectric.buildActivity(AsuraActivity.class, m_xApp.getPackageManager().getLaunchIntentForPackage(m_xApp.getPackageName())).create().start().resume();
	}

	private static AsuraAlarmProperties properties(String xText)
	{
		AsuraAlarmProperties xProperties = new AsuraAlarmProperties();
		xProperties.setText(xText);
		// "%d" takes the number of shown alarms, so three grouped alarms read "3 alarms".
		xProperties.setGroupText("%d alarms");
		return xProperties;
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) m_xApp.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) m_xApp.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The wake-up itself can't run here: hand the intent the alarm manager holds to the receiver. */
	private void fire(int iHandle)
	{
		for (ShadowAlarmManager.ScheduledAlarm xAlarm : alarms().getScheduledAlarms())
		{
			Intent xIntent = shadowOf(xAlarm.operation).getSavedIntent();
			// Alarms are matched by their handle extra; -1 for a missing extra never equals a
			// handle, and no match fails the test.
			if (xIntent.getIntExtra(AsuraAlarmSystem.s_xExtraID_Handle, -1) == iHandle)
			{
				new AsuraAlarmReceiver().onReceive(m_xApp, xIntent);
				return;
			}
		}
		throw new AssertionError();
	}

	/** A tap on the notification: the activity gets its intent, then the engine's next update. */
	private static void tap(ActivityController<AsuraActivity> xController, Notification xNotification)
	{
		xController.newIntent(shadowOf(xNotification.contentIntent).getSavedIntent());
		AsuraAlarmSystem.update();
	}

	@Test
	public void dueAlarmNotifiesAndItsTapReachesTheEngine()
	{
		ActivityController<AsuraActivity> xController = launch();

		int iHandle = AsuraAlarmSystem.findNextUnusedHandle();
		// Handles start at 0, and the next unused one moves up once 0 is taken.
		assertEquals(0, iHandle);
		assertTrue(AsuraAlarmSystem.schedule(iHandle, m_iWhen, properties("Crops are ready"), "crops".getBytes()));
		assertTrue(AsuraAlarmSystem.isValid(iHandle));
		assertEquals(1, AsuraAlarmSystem.findNextUnusedHandle());
		// Anything other than AsuraAlarmProperties is refused with false.
		assertFalse(AsuraAlarmSystem.schedule(1, m_iWhen, "not properties", null));

		fire(iHandle);
		// Firing uses up the handle; the alarm is shown under the group handle's id, and the count
		// of shown alarms becomes 1.
		assertFalse(AsuraAlarmSystem.isValid(iHandle));
		Notification xNotification = notifications().getNotification(AsuraAlarmSystem.iGroupHandle);
		assertEquals("Crops are ready", xNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotEquals(0, xNotification.icon);
		assertEquals(1, AsuraSharedPreferences.getIntValue("AlarmCount", 0));

		tap(xController, xNotification);
		assertTrue(Engine.called("AsuraAlarmSystem.alarmCallback(0, crops)"));
		// Tapping hands the chunk to the engine and clears both the count and the stored message.
		assertEquals(0, AsuraSharedPreferences.getIntValue("AlarmCount", 0));
		assertEquals("", AsuraSharedPreferences.getStringValue("AlarmMessage0", ""));
	}

	@Test
	public void cancelledHandleIsNoLongerValidAndIsReused()
	{
		launch();
		AsuraAlarmSystem.schedule(0, m_iWhen, properties("a"), null);
		AsuraAlarmSystem.schedule(1, m_iWhen, properties("b"), null);

		assertTrue(AsuraAlarmSystem.cancel(1));
		assertFalse(AsuraAlarmSystem.isValid(1));
		// A second cancel of the same handle fails; the freed handle is reused, and only handle
		// 0's alarm remains with the alarm manager.
		assertFalse(AsuraAlarmSystem.cancel(1));
		assertEquals(1, AsuraAlarmSystem.findNextUnusedHandle());
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void rescheduledAlarmFiresWithItsNewTextAndChunk()
	{
		ActivityController<AsuraActivity> xController = launch();
		AsuraAlarmSystem.schedule(3, m_iWhen, properties("Old"), "old".getBytes());
		// Scheduling an existing handle again replaces its text and chunk rather than adding a
		// second alarm.
		AsuraAlarmSystem.schedule(3, m_iWhen, properties("New"), "new".getBytes());
		fire(3);
		Notification xNotification = notifications().getNotification(AsuraAlarmSystem.iGroupHandle);
		assertEquals("New", xNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		tap(xController, xNotification);
		assertTrue(Engine.called("AsuraAlarmSystem.alarmCallback(3, new)"));
	}

	@Test
	public void severalAlarmsGroupAndEachKeepsItsOwnChunk()
	{
		ActivityController<AsuraActivity> xController = launch();
		for (int iHandle = 4; iHandle <= 6; iHandle++)
		{
			AsuraAlarmSystem.schedule(iHandle, m_iWhen, properties("Alarm " + iHandle), ("chunk" + iHandle).getBytes());
			fire(iHandle);
		}

		Notification xSummary = notifications().getNotification(AsuraAlarmSystem.iGroupHandle);
		// The summary under the group handle lists the texts in firing order, while each alarm
		// keeps its own notification, with id equal to its handle, in the same group.
		assertTrue((xSummary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
		assertEquals("AsuraNotificationGroup", xSummary.getGroup());
		assertEquals("3 alarms", xSummary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("[Alarm 4, Alarm 5, Alarm 6]", Arrays.toString(xSummary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals("AsuraNotificationGroup", notifications().getNotification(5).getGroup());

		tap(xController, notifications().getNotification(5));
		List<String> axCalls = Engine.journal();
		// Only the tapped alarm's chunk reaches the engine, as the journal's last entry.
		assertEquals("AsuraAlarmSystem.alarmCallback(5, chunk5)", axCalls.get(axCalls.size() - 1));
	}

	@Test
	public void alarmOpensTheMainActivityClassAndDismissClearsTheCount()
	{
		launch();
		// Set after launch but before scheduling: the notification must open this class, not
		// AsuraActivity.
		AsuraLib.s_xMainActivityClass = GameActivity.class;
		AsuraAlarmSystem.schedule(2, m_iWhen, properties("Come back"), null);
		fire(2);
		Notification xNotification = notifications().getNotification(AsuraAlarmSystem.iGroupHandle);
		assertEquals(GameActivity.class.getName(), shadowOf(xNotification.contentIntent).getSavedIntent().getComponent().getClassName());

		Intent xDelete = shadowOf(xNotification.deleteIntent).getSavedIntent();
		// Dismissing goes to a separate receiver, which clears the count and the message as a tap
		// would.
		assertEquals(AsuraAlarmDismissedReceiver.class.getName(), xDelete.getComponent().getClassName());
		new AsuraAlarmDismissedReceiver().onReceive(m_xApp, xDelete);
		assertEquals(0, AsuraSharedPreferences.getIntValue("AlarmCount", 0));
		assertEquals("", AsuraSharedPreferences.getStringValue("AlarmMessage0", ""));
	}
}
