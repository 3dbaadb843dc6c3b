package com.calnetix.jobs;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.AlarmUtils;
import com.calnetix.utility.Utils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.utility.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hidden tester menu of the loading screen. */
@RunWith(RobolectricTestRunner.class)
public class TesterMenuTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@After
	public void tearDown() {
		// static: the server roots stay switched for the next tests in this JVM
		Utils.switchToUrls(AppHost.server().getStorageUrl(), AppHost.server().getWebServiceUrl(), AppHost.AZURITE_CONNECTION);
	}

	/** A second finger lifted while two are down. */
	private static MotionEvent secondFingerUp(long down, long time) {
		// Both pointers keep default coordinates. Only the second gets id 1, so the ids are 0 and
		// 1.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		props[1].id = 1;
		// The action packs pointer index 1 above ACTION_POINTER_INDEX_SHIFT: 6 | (1 << 8) = 262,
		// which reads as ACTION_POINTER_UP for index 1. The remaining arguments are pointerCount
		// 2, meta and button state 0, precision 1 by 1, then device, edge flags, source and flags
		// all 0.
		return MotionEvent.obtain(down, time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Four two-finger taps on the loading screen, then its password field and button. */
	static Dialog openMenu(final LoadingResourcesActivity loading, String password) throws Exception {
		// after the loading is done, so that no call of it goes to a switched server
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loading.findViewById(R.id.btnNext).isEnabled();
			}
		}, 60000);
		View main = loading.findViewById(R.id.rlMain);
		long down = SystemClock.uptimeMillis();
		// Tap n starts at down + n*100 ms (0, 100, 200, 300). Each tap is a first finger down at
		// t, the second finger up at t+40 and the first finger up at t+50.
		for (int tap = 0; tap < 4; tap++) {
			long t = down + tap * 100;
			main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
			main.dispatchTouchEvent(secondFingerUp(t, t + 40));
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		}
		// The newest dialog is taken as the password dialog. The assertion fails if the four taps
		// opened nothing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		((TextView) dialog.findViewById(R.id.etPassword)).setText(password);
		// The same dialog is returned, so callers check the password's effect on it rather than on
		// a new dialog.
		dialog.findViewById(R.id.btnPassword).performClick();
		return dialog;
	}

	@Test
	public void passwordOpensTheMenuThatSwitchesServersFlagsAndNotifications() throws Exception {
		LoadingResourcesActivity loading = AppHost.startToLoading();
		// A wrong password leaves svContent GONE and shows btnOK, and pressing OK dismisses the
		// dialog.
		Dialog refused = openMenu(loading, "guess");
		assertEquals(View.GONE, refused.findViewById(R.id.svContent).getVisibility());
		assertTrue(refused.findViewById(R.id.btnOK).isShown());
		refused.findViewById(R.id.btnOK).performClick();
		assertFalse(refused.isShowing());

		// The menu is opened a second time on the same loading screen.
		Dialog menu = openMenu(loading, CalnetixConstants.DEBUG_PASSWORD);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.svContent).getVisibility());
		// Dev and staging are checked through the static Constants.WebServiceUrl. Prod is checked
		// through the stored storage URL and isSetForProd.
		menu.findViewById(R.id.btnDev).performClick();
		assertEquals(Constants.DEV_WEB_SERVICE_URL, Constants.WebServiceUrl);
		menu.findViewById(R.id.btnStaging).performClick();
		assertEquals(Constants.STAGING_WEB_SERVICE_URL, Constants.WebServiceUrl);
		menu.findViewById(R.id.btnProd).performClick();
		assertEquals(Constants.PRODUCTION_STORAGE_URL, PreferencesManager.getInstance().getStorageUrl());
		assertTrue(Utils.isSetForProd());

		((CheckBox) menu.findViewById(R.id.cbCPBuild)).setChecked(true);
		((CheckBox) menu.findViewById(R.id.cbARDebug)).setChecked(true);
		((CheckBox) menu.findViewById(R.id.cbCompassDebug)).setChecked(true);
		// Each checkbox writes its flag as soon as it changes; no save button is pressed.
		assertTrue(PreferencesManager.getInstance().isCPBuild() && PreferencesManager.getInstance().isARDebug()
				&& PreferencesManager.getInstance().isCompassDebug());
		((CheckBox) menu.findViewById(R.id.cbCPBuild)).setChecked(false); // a partner build would open no home menu

		// Quick notifications must schedule exactly the request codes 0 to 3, each due within
		// 3*60*1000 = 180000 ms of now.
		menu.findViewById(R.id.btnQuickNotifications).performClick();
		assertTrue(PreferencesManager.getInstance().isQuickNotifications());
		assertEquals("[0, 1, 2, 3]", NotificationsTest.byCode().keySet().toString());
		for (ScheduledAlarm alarm : NotificationsTest.byCode().values()) {
			assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 3 * 60 * 1000);
			NotificationsTest.alarms().fireAlarm(alarm);
		}
		// Runs the main looper for 100 ms after the alarms fire, so the notifications they lead to
		// are posted under the same codes 0 to 3.
		AppHost.pass(100);
		for (int code = 0; code <= 3; code++)
			assertNotNull(shadowOf(NotificationsTest.notifications()).getNotification(code));
	}

	/**
	 * The tester menu's mail button sends the photos that the CP games kept, through the mail server
	 * the settings name: one mail to the player with the text and each photo.
	 */
	static void mailsThePhotos(LoadingResourcesActivity loading, int photos) throws Exception {
		// Port 0 is passed here. The settings take whatever port getSmtp().getPort() reports, so
		// start must come before that read.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			// The host and port go into default shared preferences before the menu opens. commit
			// writes them at once.
			PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("MailServerHost", "127.0.0.1")
					.putInt("MailServerPort", mail.getSmtp().getPort()).commit();
			openMenu(loading, " CPMails ");
			// The password opens a further dialog, taken as the newest one.
			final Dialog send = ShadowDialog.getLatestDialog();
			send.findViewById(R.id.btnSend).performClick();
			// The sending finishes off the main thread. waitFor pumps the looper until the button
			// reads DONE, for at most 20 s.
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "DONE".equals(((TextView) send.findViewById(R.id.btnSend)).getText().toString());
				}
			}, 20000);

			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("player@mail.example", got[0].getAllRecipients()[0].toString());
			assertEquals(CalnetixConstants.CONTACT_EMAIL, got[0].getFrom()[0].toString());
			// One text part plus one part per photo: for example, 2 photos give 3 parts.
			assertEquals(1 + photos, ((MimeMultipart) got[0].getContent()).getCount());
			// After sending, the player's kept file under cpmails is gone.
			assertFalse(new File(AppHost.app().getFilesDir(), "cpmails/player@mail.example").exists());
			send.findViewById(R.id.btnSend).performClick(); // closes it
		} finally {
			// Stopping in finally frees the SMTP port even when an assertion fails.
			mail.stop();
		}
	}
}
