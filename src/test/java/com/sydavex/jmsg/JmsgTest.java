/*
 * Each test drives jmsg as the script would. It builds the activity through setup (create, start,
 * resume), hands one call to Script.call and then checks either the answer logged for the script,
 * via Script.last, or what Robolectric's shadows recorded. A false return from Script.call means
 * the call ended the process.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class JmsgTest {
	/**
	 * A new activity is built before each test. It is the one that started activities and system
	 * services are read from.
	 */
	private jmsg activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(jmsg.class).setup().get();
	}

	@Test
	public void startKeepsTheWakeLockBalanced() {
		// The controller is kept so that pause and resume can be driven. getLatestWakeLock gives
		// the lock this activity took last.
		ActivityController<jmsg> controller = Robolectric.buildActivity(jmsg.class).setup();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		controller.pause();
		// The lock must be released on pause and taken again on resume, never left held twice or
		// dropped.
		assertFalse(wakeLock.isHeld());
		controller.resume();
		assertTrue(wakeLock.isHeld());
	}

	@Test
	public void activityBroughtToFrontAgainFinishes() {
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a launch that only brought a running task forward.
		// The test expects that second instance to finish while the first one stays.
		Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		jmsg again = Robolectric.buildActivity(jmsg.class, intent).setup().get();
		assertTrue(again.isFinishing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void getChannelSendsUmengChannelElseSydavexChannel() throws Exception {
		Script.call("getChannel", "{}");
		// The payload is compared as a whole string, so key order and values must match exactly.
		assertEquals("{\"data\":\"SG_FL\",\"subChannel\":\"aligames\"}", Script.last("jsbcall_getChannel").toString());
		// An empty UMENG_CHANNEL value is expected to count as absent, which turns subChannel into
		// "sydavex".
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("UMENG_CHANNEL", "");
		Script.call("getChannel", "{}");
		assertEquals("sydavex", Script.last("jsbcall_getChannel").getString("subChannel"));
	}

	@Test
	public void getCidSendsTheChannel() throws Exception {
		Script.call("getCid", "{}");
		assertEquals("{\"data\":\"SG_FL\",\"subChannel\":\"aligames\"}", Script.last("jsbcall_getCid").toString());
	}

	@Test
	public void getVersionSendsTheManifestVersion() throws Exception {
		Script.call("getVersion", "{}");
		// The version is read from the manifest's versionName of the test build.
		assertEquals("1.0", Script.last("cbGetVersion").getString("version"));
	}

	@Test
	public void setUMengGivesAnalyticsThePlayerLevel() throws Exception {
		Script.call("setUMeng", "{\"lv\":\"12\"}");
		// The level arrives as the string "12", and exactly one matching log line must follow.
		assertEquals(1, Script.logged("UMGameAgent", "player level 12"));
	}

	@Test
	public void tdSetAccountOnlyLogs() throws Exception {
		// The call must return normally (true), log once and send nothing back to the script.
		assertTrue(Script.call("tdSetAccount", "{\"account\":\"a\"}"));
		assertEquals(1, Script.logged("UC", "tdSetAccount...."));
		assertTrue(Script.sent().isEmpty());
	}

	@Test
	public void openurlViewsTheUrl() throws Exception {
		Script.call("openurl", "{\"url\":\"http://example.com/news\"}");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/news", started.getDataString());
	}

	@Test
	public void exitFinishesAndEndsTheProcess() throws Exception {
		// false means Script caught the process's exit; the activity must also have been asked to
		// finish first.
		assertFalse(Script.call("exit", "{}"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void restartSetsAnAlarmForJmsgAndEndsTheProcess() throws Exception {
		long before = System.currentTimeMillis();
		assertFalse(Script.call("restart", "{}"));
		long after = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The alarm must fall 500 ms after the call. For example, with before 1000 and after 1003,
		// the trigger must lie between 1500 and 1503.
		assertTrue(alarm.getTriggerAtMs() >= before + 500 && alarm.getTriggerAtMs() <= after + 500);
		// The alarm's PendingIntent must start the jmsg activity again, which is what makes this a
		// restart.
		assertEquals(jmsg.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void playMp4ShowsTheVideoUntilItEnds() throws Exception {
		// Every media source reports a 1000 ms duration, so advancing the clock by one second
		// reaches the clip's end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
		// The child count is taken before the call, so the new view is expected at index views.
		int views = group.getChildCount();
		Script.call("playMp4", "{\"url\":\"intro\"}");
		assertEquals("1", Script.last("cbPlay").getString("status"));
		assertTrue(group.getChildAt(views) instanceof VideoView);
		// Until the clip ends there is no cbPlayMp4, only the cbPlay that answered the start.
		assertNull(Script.last("cbPlayMp4"));
		// Idling for one second lets the completion run; after it, cbPlayMp4 reports status 1 and
		// the VideoView is removed again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1", Script.last("cbPlayMp4").getString("status"));
		assertEquals(views, group.getChildCount());
		// A url with no asset leaves the app running.
		assertTrue(Script.call("playMp4", "{\"url\":\"missing\"}"));
	}
}
