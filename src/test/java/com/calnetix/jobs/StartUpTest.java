package com.calnetix.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calnetix.R;
import com.calnetix.activities.CompassCheckActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.managers.CreateHuntManager;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.HuntsUploadManager;
import com.calnetix.managers.OverlaysDownloadManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PrizesDownloadManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.StockAssignmentsDownloadManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.VersionManager;
import com.calnetix.standin.AppHost;
import com.melletix.entities.TreasureHunt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app: the loading screen's sync, no network, a server failure, the first run and the second start. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@Test
	public void theLoadingScreenSyncsEverythingAndSendsWhatWasKeptOffline() throws Exception {
		// what an earlier run kept: two hunts saved offline, a rating and two hunt logs
		File uploads = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory(), "Android/data/" + AppHost.app().getPackageName() + "/files/hunts/uploads")
				: new File(AppHost.app().getCacheDir(), "hunts/uploads");
		// Each pending hunt is a file named by its id in this directory; the test expects the sync
		// to upload both and leave the directory empty.
		uploads.mkdirs();
		for (String id : new String[]{"offline1", "offline2"}) {
			JSONObject hunt = new JSONObject(AppHost.server().getHunt("1001").toString()).put("HuntId", id).put("Title", "Walk " + id);
			FileWriter out = new FileWriter(new File(uploads, id));
			out.write(hunt.toString());
			out.close();
		}
		// A stored rating and two stored hunt logs, which the sync is expected to send to the
		// server.
		PreferencesManager.getInstance().storeRating("1002", 4);
		PreferencesManager.getInstance().addStoredHuntLog("1001");
		PreferencesManager.getInstance().addStoredHuntLog("1003");

		AppHost.startToHome();

		List<String> titles = new ArrayList<String>();
		for (JSONObject hunt : AppHost.server().getHunts())
			titles.add(hunt.optString("Title"));
		assertTrue(titles.toString(), titles.contains("Walk offline1") && titles.contains("Walk offline2"));
		assertEquals(0, uploads.list().length);
		assertEquals("1002", AppHost.server().getRatings().get(0).getString("HuntId"));
		assertEquals(2, AppHost.server().getLogs().size());
		assertEquals(0, AppHost.server().getPointsTransactions().get(0).getInt("TransactionType"));
		List<String> requests = AppHost.server().getRequestLog();
		// Every request listed must appear somewhere in the server's log; order is not checked,
		// and other requests may be present too.
		for (String call : new String[]{"GET /ws/themes", "GET /ws/prizes", "GET /ws/hunts/public", "GET /ws/assignments",
				"GET /ws/hunts/user/" + PreferencesManager.getInstance().getUsername(), "GET /ws/themes/2", "GET /ws/themes/4",
				"GET /blob/overlays/nl/mdpi/overlay_1.png", "GET /blob/strings/en/Localizable.strings"})
			assertTrue(call, requests.contains(call));
		// The translation comes from the downloaded Localizable.strings, so it shows that the
		// strings were both fetched and loaded.
		assertEquals("Compass check", TranslationManager.getInstance().getTranslation("COMPASSCHECK_title"));
	}

	@Test
	public void withoutNetworkTheAppSaysSoAndGoesOnWithItsCachesKeepingTheRatingsForLater() throws Exception {
		// Marking the welcome screen as shown skips the onboarding that the first-run test walks
		// through.
		PreferencesManager.getInstance().setWelcomeScreenShown(true);
		LoadingResourcesActivity loading = AppHost.startToLoading();
		AppHost.pressNextWhenReady(loading);
		AppHost.follow(HomeMenuActivity.class, 10000);
		AppHost.closeFinishedScreens();
		// a later start without network, in a new process that has only the files of the first
		AppHost.newProcess();
		// A null active network is how this start sees no connection at all.
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PreferencesManager.getInstance().storeRating("1002", 5);

		AppHost.startToLoading();
		// The no-network dialog must show before the app goes on; its positive button continues to
		// the home menu.
		AlertDialog dialog = awaitDialog();
		assertEquals(AppHost.app().getString(R.string.no_network_limited_usage), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.follow(HomeMenuActivity.class, 10000);
		// The 4 themes and 2 public hunts come from the caches the first start wrote, since no
		// request can reach the server.
		assertEquals(4, ThemesDownloadManager.getInstance().getAryThemes().size());
		assertEquals(2, HuntsDownloadManager.getInstance().getLstPublicHunts().size());
		// The rating made offline is not sent; it stays in the preferences with its value 5, to be
		// sent on a later start.
		assertTrue(AppHost.server().getRatings().isEmpty());
		assertEquals(Integer.valueOf(5), PreferencesManager.getInstance().getStoredRatings().get("1002"));
	}

	@Test
	public void aServerFailureOffersRetryWhichLoadsOnceTheServerIsBack() throws Exception {
		PreferencesManager.getInstance().setWelcomeScreenShown(true);
		// The server fails from the very first request, so the loading screen cannot finish.
		AppHost.server().setOffline(true);
		LoadingResourcesActivity loading = AppHost.startToLoading();
		final View retry = loading.findViewById(R.id.btRetry);
		// After the failure the retry button appears, a server-error toast shows and Next stays
		// disabled until loading succeeds.
		AppHost.waitFor(() -> retry.getVisibility() == View.VISIBLE, 20000);
		assertEquals(AppHost.app().getString(R.string.server_error_message), ShadowToast.getTextOfLatestToast());
		assertFalse(loading.findViewById(R.id.btnNext).isEnabled());

		// With the server back, one press of retry must load everything so that Next leads to the
		// home menu.
		AppHost.server().setOffline(false);
		retry.performClick();
		AppHost.pressNextWhenReady(loading);
		AppHost.follow(HomeMenuActivity.class, 10000);
	}

	@Test
	public void theFirstRunShowsTheOnboardingAndTheSecondStartGoesStraightHome() throws Exception {
		LoadingResourcesActivity loading = AppHost.startToLoading();
		AppHost.pressNextWhenReady(loading);
		CompassCheckActivity onboarding = AppHost.follow(CompassCheckActivity.class, 10000);
		// Five moves to the right reach the last onboarding page, whose right button leads home.
		for (int i = 0; i < 5; i++)
			onboarding.findViewById(R.id.btNavigateRight).performClick();
		onboarding.findViewById(R.id.btnRight).performClick();
		AppHost.follow(HomeMenuActivity.class, 10000);
		AppHost.closeFinishedScreens();

		// A second start in the same process goes straight to the home menu with no alert dialog.
		AppHost.pressNextWhenReady(AppHost.startToLoading());
		Intent next = AppHost.nextStarted();
		assertEquals(HomeMenuActivity.class.getName(), next.getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theDataLoadedNoticeBeforeTheTimeoutStartsTheLoadingScreenOnce() throws Exception {
		AppHost.pointAppAtStandIns();
		AppHost.prepareDevice();
		AppHost.open(AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName()));
		// The all-data-loaded notice is sent at once; after the pause the loading screen must have
		// been started exactly once, not again by a later path.
		AppHost.app().sendBroadcast(new Intent("BROADCAST_MESSAGE_ALL_DATA_LOADED"));
		AppHost.pass(3000);
		int loading = 0;
		for (Intent i = AppHost.nextStarted(); i != null; i = AppHost.nextStarted())
			if (i.getComponent().getClassName().equals(LoadingResourcesActivity.class.getName()))
				loading++;
		assertEquals(1, loading);
	}

	@Test
	public void anotherAppsCreatedNoticeDropsNoHuntThatWaitsForUpload() throws Exception {
		AppHost.startToHome();
		for (String id : new String[]{"offline1", "offline2"})
			HuntsUploadManager.getInstance().addNotSavedHunt(new TreasureHunt(new JSONObject(AppHost.server().getHunt("1001").toString()).put("HuntId", id)));
		// With the server offline, both pending hunts fail to upload and must stay counted.
		AppHost.server().setOffline(true); // neither upload gets through
		// Remembering the log size lets the wait below look only at requests made after this
		// point.
		final int before = AppHost.server().getRequestLog().size();
		HuntsUploadManager.getInstance().uploadNotSavedHunts();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		other.applicationInfo.dataDir = new File(AppHost.app().getCacheDir(), "other").getPath();
		shadowOf(AppHost.app().getPackageManager()).installPackage(other);
		// The notice comes from a separate installed package; the app's own receivers take
		// broadcasts only from senders holding its broadcast permission.
		AppHost.app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(CreateHuntManager.CREATE_HUNT_SUCCEED));
		// the run ends with a refresh of the hunt list
		final String refresh = "GET /ws/hunts/user/" + PreferencesManager.getInstance().getUsername();
		// The user's hunt-list request marks the end of the upload run, so the count is checked
		// only once that run is over.
		AppHost.waitFor(() -> AppHost.server().getRequestLog().subList(before, AppHost.server().getRequestLog().size()).contains(refresh), 20000);
		assertEquals(2, SessionDataStoreManager.getNotSavedHuntCount());
	}

	static AlertDialog awaitDialog() throws Exception {
		// Any alert dialog ends the wait; the latest one is returned, whichever screen showed it.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
