/*
 * setNotify is expected to schedule one alarm per id. fire delivers that alarm's PendingIntent and
 * runs the main looper, so NotificationReceiver can post. The tests then read what was posted
 * under id 7. Alarms and notifications are read from Robolectric's shadows of the system services.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
	private jmsg activity;
	private ShadowAlarmManager alarms;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(jmsg.class).setup().get();
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
	}

	/**
	 * All params are strings: a 60 second delay, id 7, and the showIfOnTop flag and title chosen
	 * by the test.
	 */
	private void setNotify(String showIfOnTop, String title) throws Exception {
		Script.call("setNotify", "{\"delay\":\"60\",\"id\":\"7\",\"showIfOnTop\":\"" + showIfOnTop
				+ "\",\"title\":\"" + title + "\",\"content\":\"Energy is full\"}");
	}

	private Notification fire() {
		// Firing sends the next alarm's PendingIntent; idling runs the receiver on the main
		// looper.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// This is null when nothing was posted under id 7.
		return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
	}

	@Test
	public void setNotifySetsAWakeupAlarmThatShowsTheNotification() throws Exception {
		// This is an earlier alarm under the same id, with a 5 second delay and other text, which
		// the next call must replace.
		Script.call("setNotify", "{\"delay\":\"5\",\"id\":\"7\",\"showIfOnTop\":\"1\",\"title\":\"Old\",\"content\":\"Old\"}");
		long before = System.currentTimeMillis();
		setNotify("1", "Jmsg");
		long after = System.currentTimeMillis();
		// The same id replaces the earlier alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// RTC_WAKEUP is used so that the alarm also fires while the device sleeps.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The delay is in seconds: 60 becomes 60000 ms after the call, bounded by the times taken
		// before and after it.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
		assertEquals(NotificationReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		Notification notification = fire();
		assertEquals("Jmsg", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void emptyTitleShowsTheAppLabel() throws Exception {
		setNotify("1", "");
		// An empty title is expected to fall back to the app's label, "jmsg".
		assertEquals("jmsg", fire().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void showIfOnTopZeroShowsNoneWhileTheAppIsOnTop() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, jmsg.class);
		// The single running task now has jmsg on top, which is what the receiver is expected to
		// check.
		shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		setNotify("0", "Jmsg");
		// With showIfOnTop "0" and the app on top, firing must post nothing.
		assertNull(fire());
	}

	@Test
	public void nonNumericDelaySetsNoAlarm() {
		// "soon" does not parse as a number. The exception passes out of Script.call because the
		// bridge rethrows a call's runtime exceptions, and no alarm may be scheduled before the
		// parse fails.
		assertThrows(NumberFormatException.class, () -> Script.call("setNotify", "{\"delay\":\"soon\",\"id\":\"7\"}"));
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
