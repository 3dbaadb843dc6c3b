/*
 * Checks the reminder alarms the app schedules once it reaches the home screen, using
 * Robolectric's shadow alarm and notification managers. byCode indexes the scheduled alarms by the
 * NotificationAlarmCode extra of each alarm's saved intent. Each test reads that map again after
 * firing an alarm, because firing makes the app schedule the next reminder. One test follows a
 * share notification's tap back to the home screen's share panel and then simulates a reboot. The
 * other checks that the share and inactivity reminders choose their next dates independently.
 */
package com.calnetix.jobs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calnetix.R;
import com.calnetix.activities.HandleNotificationClickActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.MainStarterScreen;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.AlarmUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The reminder alarms, their notifications and the way back to the share panel. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarms by their NotificationAlarmCode. */
	static TreeMap<Integer, ScheduledAlarm> byCode() {
		// A TreeMap keeps the codes in ascending order, which makes the keySet string in the first
		// test predictable. An alarm without the extra lands under -1, and two alarms with the
		// same code leave only the last one read.
		TreeMap<Integer, ScheduledAlarm> map = new TreeMap<Integer, ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			map.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("NotificationAlarmCode", -1), alarm);
		return map;
	}

	static NotificationManager notifications() {
		return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void shareReminderLeadsToTheSharePanelAndSurvivesAReboot() throws Exception {
		AppHost.startToHome();
		TreeMap<Integer, ScheduledAlarm> set = byCode();
		// Exactly two alarms exist after reaching home, and since the map is sorted, the share
		// code must be the smaller of the two.
		assertEquals("[" + AlarmUtils.SHARE_ALARM_REQUEST_CODE + ", " + AlarmUtils.INACTIVITY_ALARM_REQUEST_CODE + "]", set.keySet().toString());
		long week = 7L * 24 * 60 * 60 * 1000;
		// Seven days are 7 × 86,400,000 = 604,800,000 ms; the delta of 60,000 ms lets the trigger
		// time be up to a minute off from now plus a week.
		assertEquals(week, set.get(AlarmUtils.SHARE_ALARM_REQUEST_CODE).triggerAtTime - System.currentTimeMillis(), 60000);

		alarms().fireAlarm(set.get(AlarmUtils.SHARE_ALARM_REQUEST_CODE));
		AppHost.pass(100);
		Notification shown = shadowOf(notifications()).getNotification(AlarmUtils.SHARE_ALARM_REQUEST_CODE);
		assertNotNull(shown);
		assertEquals(1, PreferencesManager.getInstance().getNumberOfShareNotificationsDisplayedSoFar());

		// Sending the content intent stands for the user's tap; the screens must follow in this
		// order, and the loading screen needs its next button pressed.
		shown.contentIntent.send();
		AppHost.follow(HandleNotificationClickActivity.class, 5000);
		AppHost.follow(MainStarterScreen.class, 5000);
		AppHost.pass(3000);
		AppHost.pressNextWhenReady(AppHost.follow(LoadingResourcesActivity.class, 10000));
		HomeMenuActivity home = AppHost.follow(HomeMenuActivity.class, 10000);
		assertEquals(View.VISIBLE, home.findViewById(R.id.rlShareCalnetix).getVisibility());

		// a reboot forgets every alarm; the boot broadcast sets the stored ones again
		TreeMap<Integer, ScheduledAlarm> before = byCode();
		AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : before.values())
			am.cancel(alarm.operation);
		assertEquals(0, alarms().getScheduledAlarms().size());
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppHost.app().getPackageName()));
		AppHost.pass(100);
		TreeMap<Integer, ScheduledAlarm> after = byCode();
		assertEquals(before.keySet(), after.keySet());
		for (Integer code : before.keySet())
			assertEquals(before.get(code).triggerAtTime, after.get(code).triggerAtTime);
	}

	@Test
	public void theShareAndInactivityRemindersCountApart() throws Exception {
		AppHost.startToHome();
		// The share alarm fires first, so the later share firing is its second, which the last
		// assertion ties to a 14-day gap (1,209,600,000 ms, again within one minute).
		alarms().fireAlarm(byCode().get(AlarmUtils.SHARE_ALARM_REQUEST_CODE));
		AppHost.pass(100);
		alarms().fireAlarm(byCode().get(AlarmUtils.INACTIVITY_ALARM_REQUEST_CODE));
		AppHost.pass(100);
		// the first inactivity reminder is followed by the two weeks' one, on a Wednesday
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(byCode().get(AlarmUtils.INACTIVITY_ALARM_REQUEST_CODE).triggerAtTime);
		assertEquals(Calendar.WEDNESDAY, next.get(Calendar.DAY_OF_WEEK));
		// the second share reminder is followed by the third, two weeks on
		alarms().fireAlarm(byCode().get(AlarmUtils.SHARE_ALARM_REQUEST_CODE));
		AppHost.pass(100);
		assertEquals(14L * 24 * 60 * 60 * 1000, byCode().get(AlarmUtils.SHARE_ALARM_REQUEST_CODE).triggerAtTime - System.currentTimeMillis(), 60000);
	}
}
