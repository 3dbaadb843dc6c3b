/*
 * Exercises the settings screen reached from the home menu: background music, notification
 * choices, coupon codes, restoring purchases and choosing a language. Each test starts from
 * AppHost.startToHome and opens settings by clicking. Leaving goes through back and
 * AppHost.closeFinishedScreens, so the screen's exit handling runs before anything is checked.
 * Static state is reset around each test: the used-codes set before and the locale after.
 */
package com.calnetix.jobs;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.billing.IabHelper;
import com.calnetix.R;
import com.calnetix.activities.ChooseLanguageActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.SettingsActivity;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.standin.AppHost;
import com.melletix.utility.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen, opened from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		IabHelper.reset();
		SettingsActivity.USED_CODES.clear(); // static: kept between tests in one JVM
	}

	@After
	public void tearDown() {
		Constants.locale = "en"; // static: a chosen language would stay for the next tests
	}

	private static SettingsActivity openSettings(HomeMenuActivity home) throws Exception {
		home.findViewById(R.id.btnSettings).performClick();
		return AppHost.follow(SettingsActivity.class, 5000);
	}

	/** Leaves the screen with back; the host closes it and the music's delayed stop runs. */
	private static void leave(SettingsActivity settings) throws Exception {
		settings.onBackPressed();
		AppHost.closeFinishedScreens();
		AppHost.pass(1000);
	}

	private static MediaPlayer music() throws Exception {
		// Reads the private static player by reflection; get(null) works because the field is
		// static, and a renamed field throws NoSuchFieldException.
		Field f = SoundProviderManager.class.getDeclaredField("calnetixBackgroundMusic");
		f.setAccessible(true);
		return (MediaPlayer) f.get(null);
	}

	@Test
	public void musicStopsAndTheChoicesAreKept() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		SettingsActivity settings = openSettings(home);
		// Music plays when settings first opens.
		assertTrue(music().isPlaying());
		((RadioButton) settings.findViewById(R.id.rbBackgroundMusicNo)).setChecked(true);
		((RadioButton) settings.findViewById(R.id.rbInformedTrooviesYes)).setChecked(true);
		((RadioButton) settings.findViewById(R.id.rbInformedAdventuresYes)).setChecked(true);
		((RadioButton) settings.findViewById(R.id.rbTipsAndTricksNo)).setChecked(true);
		leave(settings);
		// Choosing No stops the music once the screen has closed.
		assertFalse(music().isPlaying());

		SettingsActivity again = openSettings(home);
		// The choice is kept: reopening settings does not restart the music.
		assertFalse(music().isPlaying());
		assertTrue(((RadioButton) again.findViewById(R.id.rbBackgroundMusicNo)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.rbInformedTrooviesYes)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.rbInformedAdventuresYes)).isChecked());
		// Tips and tricks was set to No, so its Yes button must be unchecked.
		assertFalse(((RadioButton) again.findViewById(R.id.rbTipsAndTricksYes)).isChecked());
		((RadioButton) again.findViewById(R.id.rbBackgroundMusicYes)).setChecked(true);
		leave(again);
		openSettings(home);
		// Switching back to Yes and leaving starts the music again by the next visit.
		assertTrue(music().isPlaying());
	}

	@Test
	public void voucherRestoreAndLanguage() throws Exception {
		// MEGA5 is registered with the server; redeeming it below must add 2 to whatever count was
		// there before and mark the coupon used on the server.
		AppHost.server().addCoupon("MEGA5", 5, 2);
		final SettingsActivity settings = openSettings(AppHost.startToHome());
		int before = PreferencesManager.getInstance().getNumberOfMegaHunts();

		((TextView) settings.findViewById(R.id.etVoucherCode)).setText("MEGA5");
		settings.findViewById(R.id.btnVoucherCode).performClick();
		// The bought overlay appearing marks the end of the redemption.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settings.findViewById(R.id.rlBoughtOverlay).getVisibility() == View.VISIBLE;
			}
		}, 10000);
		assertEquals(before + 2, PreferencesManager.getInstance().getNumberOfMegaHunts());
		assertTrue(AppHost.server().isCouponUsed("MEGA5"));

		IabHelper.markOwned(PurchasesManager.MEGA_VERSION_STORE_KEY); // bought on another phone
		// Owned only at the store so far; the app does not know until restore runs.
		assertFalse(PurchasesManager.getInstance().isMega());
		settings.findViewById(R.id.btRestorePurchases).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PurchasesManager.getInstance().isMega();
			}
		}, 10000);

		settings.findViewById(R.id.btnChooseLanguage).performClick();
		ChooseLanguageActivity languages = AppHost.follow(ChooseLanguageActivity.class, 5000);
		ListView list = (ListView) languages.findViewById(R.id.lvLanguages);
		// Row 1 of the list is the one the check below expects to give nl; the list must be laid
		// out with at least two rows for getChildAt(1) to return one.
		list.getChildAt(1).performClick();
		languages.findViewById(R.id.btnNext).performClick();
		assertEquals("nl", PreferencesManager.getChosenLanguage(AppHost.app()));
	}
}
