package com.calnetix.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.ChooseLanguageActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.MainStarterScreen;
import com.calnetix.managers.TranslationManager;
import com.calnetix.standin.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loading screen's language and version checks. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndVersionTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		// commit writes synchronously, so the flag is stored before the first screen reads it.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("welcomeScreenShown", true).commit();
	}

	@Test
	@Config(qualifiers = "de")
	public void aDeviceLanguageTheThemeLacksLetsTheUserChooseOneAndRestartsInIt() throws Exception {
		LoadingResourcesActivity loading = AppHost.startToLoading();
		ChooseLanguageActivity choose = AppHost.follow(ChooseLanguageActivity.class, 30000);
		// the loading screen has finished itself: the system destroys it, which drops its download callbacks
		AppHost.closeFinishedScreens();
		ListView list = (ListView) choose.findViewById(R.id.lvLanguages);
		// The list rows exist only after populateItems lays them out. The clickable row view is
		// kept for the Dutch entry.
		shadowOf(list).populateItems();
		List<String> shown = new ArrayList<String>();
		View dutch = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			String name = ((TextView) list.getChildAt(i).findViewById(R.id.tvLanguage)).getText().toString();
			shown.add(name);
			if (name.equals("Nederlands"))
				dutch = list.getChildAt(i).findViewById(R.id.menu_item);
		}
		assertEquals("[English, Nederlands]", shown.toString());
		dutch.performClick();
		choose.findViewById(R.id.btnNext).performClick();

		// The choice must be saved before the restart, since the new start-up reads it from the
		// preferences.
		assertEquals("nl", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("CHOSEN_LANGUAGE", null));
		AppHost.follow(MainStarterScreen.class, 5000);
		AppHost.pass(3000);
		AppHost.pressNextWhenReady(AppHost.follow(LoadingResourcesActivity.class, 10000));
		AppHost.follow(HomeMenuActivity.class, 10000);
		// The key now resolves to the Dutch text, which shows that the restart loaded the chosen
		// language.
		assertEquals("Kompas testen", TranslationManager.getInstance().getTranslation("COMPASSCHECK_title"));
	}

	@Test
	public void aServerVersionWithANewerMajorNumberBlocksTheAppAndAnEqualOneGoesOn() throws Exception {
		AppHost.server().setVersion("2.0");
		LoadingResourcesActivity loading = AppHost.startToLoading();
		AlertDialog blocking = StartUpTest.awaitDialog();
		assertEquals(AppHost.app().getString(R.string.get_major_app_version_message), shadowOf(blocking).getMessage().toString());
		// Confirming the dialog must finish the loading screen. Closing finished screens then
		// destroys it, so it cannot interfere with the second start-up.
		blocking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pass(10);
		assertTrue(loading.isFinishing());
		AppHost.closeFinishedScreens();

		AppHost.server().setVersion("1.9");
		AppHost.pressNextWhenReady(AppHost.startToLoading());
		AppHost.follow(HomeMenuActivity.class, 10000);
		// The second start-up raised no new alert: the latest alert is still the blocking one from
		// the first run.
		assertSame(blocking, ShadowAlertDialog.getLatestAlertDialog());
	}
}
