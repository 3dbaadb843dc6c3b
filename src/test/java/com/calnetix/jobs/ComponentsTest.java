/*
 * Robolectric tests that drive two app parts directly, without going through their screens. The
 * first test adds two points through the create-hunt screen's command manager and then undoes one.
 * The second fires the notification alarm receiver and checks what lands in the shadow
 * NotificationManager. Before each test, services are started, singletons are marked loaded and
 * the shared hunt manager is reset, so no route from an earlier test reaches this one.
 */
package com.calnetix.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.activities.HandleNotificationClickActivity;
import com.calnetix.command.AddPointCommand;
import com.calnetix.entities.SerializableLocation;
import com.calnetix.listeners.NotificationAlarmReceiver;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.AlarmUtils;
import com.melletix.entities.TreasureLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the app's parts that no job test reaches: the undo of a point, the reminders. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		// The app's static singletons outlive a test: the managers must not restart the app.
		MainApplicationClass.singletonsLoaded = true;
		// Runs the same reset as after a test, which clears any route a test in an earlier class
		// left in the shared hunt manager.
		tearDown();
	}

	/** Leaves no drawn route to the tests that follow in this JVM. */
	@After
	public void tearDown() {
		NewHuntPreserverManager.getInstance().startNewHunt();
	}

	@Test
	public void undoTakesBackTheLastPointAndItsMegaFlag() throws Exception {
		AppHost.startToHome();
		CreateHuntActivity create = Robolectric.buildActivity(CreateHuntActivity.class).setup().get();
		// Lets 500 ms pass so the new screen's start-up work has run before points are added.
		AppHost.pass(500);
		NewHuntPreserverManager hunt = NewHuntPreserverManager.getInstance();
		hunt.getCommandManager().executeCommand(new AddPointCommand(new SerializableLocation(52.0, 4.0),
				TreasureLocation.LOCATION_TYPE_ARROW, create, hunt.isMegaHunt()));
		hunt.getCommandManager().executeCommand(new AddPointCommand(new SerializableLocation(52.01, 4.0),
				TreasureLocation.LOCATION_TYPE_ARROW, create, hunt.isMegaHunt()));
		hunt.setMegaHunt(true); // as CreateHuntActivity does when the route grows too long for a mini hunt
		// Undo reverses only the second AddPointCommand. That command was built while the flag was
		// false, so undo puts the flag back to false.
		hunt.getCommandManager().undo();
		// One point is left, and it is the first one, at latitude 52.0.
		assertEquals(1, create.getMapPoints().size());
		assertEquals(52.0, create.getMapPoints().get(0).getPoint().latitude, 1e-9);
		assertFalse(hunt.isMegaHunt());
	}

	@Test
	public void anAlarmPostsItsNotificationAndTheFirstHuntReminderOnlyOnce() {
		Context app = AppHost.app();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationAlarmReceiver receiver = new NotificationAlarmReceiver();
		// The alarm code is also the notification id, so the notification is looked up by that
		// code. Tapping it must open HandleNotificationClickActivity.
		receiver.onReceive(app, new Intent().putExtra("NotificationAlarmCode", AlarmUtils.TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE));
		Notification shown = shadowOf(nm).getNotification(AlarmUtils.TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE);
		assertEquals(HandleNotificationClickActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// The first-hunt reminder is fired twice, with the tray cleared in between. An empty tray
		// after the second firing shows that it posts only once.
		receiver.onReceive(app, new Intent().putExtra("NotificationAlarmCode", AlarmUtils.DAY_AFTER_FIRST_HUNT_REQUEST_CODE));
		nm.cancelAll();
		receiver.onReceive(app, new Intent().putExtra("NotificationAlarmCode", AlarmUtils.DAY_AFTER_FIRST_HUNT_REQUEST_CODE));
		assertEquals(0, shadowOf(nm).size());
	}
}
