/*
 * Tests Facebook sign-in from the settings screen. The test user set on LoginManager decides what
 * sign-in returns, and tearDown clears it again. settings() and connect() reach the sign-in
 * dialogs, and waitVisible polls for the layout that each outcome reveals. The AppHost server
 * records every account call, so the tests can count and inspect them.
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.FacebookDialogsActivity;
import com.calnetix.activities.SettingsActivity;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Facebook account, connected from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@After
	public void tearDown() {
		LoginManager.setTestUser(null, null, null, null); // static: the stand-in keeps its user
	}

	private static SettingsActivity settings() throws Exception {
		AppHost.startToHome().findViewById(R.id.btnSettings).performClick();
		return AppHost.follow(SettingsActivity.class, 5000);
	}

	/**
	 * The connect button is tapped twice: on settings to open the dialogs screen, then on that
	 * screen to start the sign-in.
	 */
	private static FacebookDialogsActivity connect(SettingsActivity settings) throws Exception {
		settings.findViewById(R.id.btnFbConnect).performClick();
		FacebookDialogsActivity dialogs = AppHost.follow(FacebookDialogsActivity.class, 5000);
		dialogs.findViewById(R.id.btnFbConnect).performClick();
		return dialogs;
	}

	/**
	 * Polls for up to 20 s until the view with this id becomes VISIBLE.
	 */
	private static void waitVisible(final Activity activity, final int id) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(id).getVisibility() == View.VISIBLE;
			}
		}, 20000);
	}

	@Test
	public void signInMovesTheCreditsAndLogoutForgetsTheName() throws Exception {
		LoginManager.setTestUser("fb-77", "token-77", "Anna", "Jansen");
		// The server holds 9 credits for this token; accepting the transfer must leave 9 on the
		// phone.
		AppHost.server().addAccount("token-77", 9);
		SettingsActivity settings = settings();
		FacebookDialogsActivity dialogs = connect(settings);

		waitVisible(dialogs, R.id.rlTransferCredits);
		assertEquals("Anna Jansen", PreferencesManager.getInstance().getFacebookName());
		dialogs.findViewById(R.id.btnTransferCreditsYes).performClick();
		waitVisible(dialogs, R.id.rlThumbsUp);
		assertEquals(9, PreferencesManager.getInstance().getNumberOfMegaHunts());
		List<JSONObject> calls = AppHost.server().getAccountCalls();
		// Two account calls: the first carries no ExternalId, the second links fb-77 to this app's
		// username given as RowKey.
		assertEquals(2, calls.size());
		assertFalse(calls.get(0).has("ExternalId"));
		assertEquals("fb-77", calls.get(1).getString("ExternalId"));
		assertEquals(PreferencesManager.getInstance().getUsername(), calls.get(1).getString("RowKey"));

		dialogs.findViewById(R.id.btnThumbsUp).performClick();
		assertTrue(dialogs.isFinishing());
		// The dialogs' OK result is passed to settings by hand; only after that does the connect
		// button show the Facebook name.
		shadowOf(settings).receiveResult(new Intent(settings, FacebookDialogsActivity.class), Activity.RESULT_OK, null);
		TextView button = (TextView) settings.findViewById(R.id.btnFbConnect);
		assertEquals("Anna Jansen", button.getText().toString());

		// Tapping the button while signed in offers logout; confirming clears the login flag and
		// the name and restores the button's label.
		button.performClick();
		settings.findViewById(R.id.btnLogoutYes).performClick();
		assertFalse(PreferencesManager.getInstance().isFacebookLoggedIn());
		assertNull(PreferencesManager.getInstance().getFacebookName());
		assertEquals("Login Facebook", button.getText().toString());
	}

	@Test
	public void nobodySignedInIsACancel() throws Exception {
		// No test user is set, so sign-in yields nobody and ends on the thumbs-down layout without
		// any account call.
		FacebookDialogsActivity dialogs = connect(settings());
		waitVisible(dialogs, R.id.rlThumbsDown);
		assertFalse(PreferencesManager.getInstance().isFacebookLoggedIn());
		assertTrue(AppHost.server().getAccountCalls().isEmpty());
	}
}
