/*
 * Walks the help screen's sections and the crosshair tutorial. Buttons are tapped, and either the
 * shown layouts or the intents handed to AppHost.nextStarted are checked. Constants.locale is
 * static and decides whether the contact section offers a phone number, so the test sets it to
 * Dutch for a new screen and tearDown restores English.
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.calnetix.R;
import com.calnetix.activities.CrosshairTutorialActivity;
import com.calnetix.activities.HelpActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.melletix.utility.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help screen and the crosshair tutorial. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@After
	public void tearDown() {
		Constants.locale = "en"; // static: kept for the next tests in this JVM
	}

	/**
	 * The email button wraps its intent in a chooser; this asserts the chooser action and returns
	 * the inner intent stored under EXTRA_INTENT.
	 */
	private static Intent inChooser(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void pagesFaqVideosAndContact() throws Exception {
		// Each section button swaps the main content for its own layout, and btnGoBack brings the
		// main content back.
		AppHost.startToHome().findViewById(R.id.btnHelp).performClick();
		HelpActivity help = AppHost.follow(HelpActivity.class, 5000);

		help.findViewById(R.id.btnGoldenRules).performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.rlContentGoldenRules).getVisibility());
		assertTrue(((ViewPager) help.findViewById(R.id.vpContentGoldenRules)).getAdapter().getCount() > 0);
		help.findViewById(R.id.btnGoBack).performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.rlMainHelpContent).getVisibility());
		help.findViewById(R.id.btnFAQ).performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.rlContentFAQ).getVisibility());
		assertTrue(((ViewPager) help.findViewById(R.id.vpContentFAQ)).getAdapter().getCount() > 0);
		help.findViewById(R.id.btnGoBack).performClick();

		help.findViewById(R.id.btnWhatIsCalnetix).performClick();
		// nextStarted returns the next intent the app asked to start; the video button opens a
		// link with ACTION_VIEW.
		Intent video = AppHost.nextStarted();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://vimeo.com/92034149", video.getDataString());

		help.findViewById(R.id.btnContact).performClick();
		// With the English locale the phone button is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, help.findViewById(R.id.btnJasper).getVisibility());
		help.findViewById(R.id.btnEmail).performClick();
		Intent mail = inChooser(AppHost.nextStarted());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(CalnetixConstants.CONTACT_EMAIL, mail.getData().getSchemeSpecificPart());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body carries the username and credit count from the same PreferencesManager the
		// test reads.
		assertTrue(body, body.contains("User: " + PreferencesManager.getInstance().getUsername()));
		assertTrue(body, body.contains("Credits: " + PreferencesManager.getInstance().getNumberOfMegaHunts()));

		Constants.locale = "nl"; // the phone numbers are offered in Dutch only
		// A new HelpActivity is opened after the locale changes; the first screen keeps the
		// English contact section.
		HelpActivity dutch = AppHost.open(new Intent(AppHost.app(), HelpActivity.class));
		dutch.findViewById(R.id.btnContact).performClick();
		dutch.findViewById(R.id.btnJasper).performClick();
		Intent dial = AppHost.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0100000001", dial.getDataString());
	}

	@Test
	public void tutorialShowsItsPagesAndCanBeTurnedOff() throws Exception {
		AppHost.startToHome();
		final CrosshairTutorialActivity tutorial = AppHost.open(new Intent(AppHost.app(), CrosshairTutorialActivity.class));
		final ViewPager pages = (ViewPager) tutorial.findViewById(R.id.vpContent);
		// The tutorial pager has eight pages.
		assertEquals(8, pages.getAdapter().getCount());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getChildAt(getChildCount() - 1) is the last page the pager has created, not
				// necessarily page 8; the wait ends once its image has been loaded.
				return ((ImageView) pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.ivTutorialContent)).getDrawable() != null;
			}
		}, 10000);
		// Explain moves the pager from page 0 to page 1.
		tutorial.findViewById(R.id.btTutorialExplain).performClick();
		assertEquals(1, pages.getCurrentItem());

		pages.setCurrentItem(0);
		// Skip-forever clears the preference, finishes the tutorial and sets RESULT_OK, all of
		// which is checked below.
		tutorial.findViewById(R.id.btTutorialSkipForever).performClick();
		assertFalse(PreferencesManager.getInstance().getShowCrosshairTutorial());
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
	}
}
