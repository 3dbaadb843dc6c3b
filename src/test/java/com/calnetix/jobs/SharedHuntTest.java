/*
 * Opens hunt links as the system would and follows the app through its start-up screens. A known
 * hunt reaches its detail screen with its prize photo downloaded, and an unknown one ends in a
 * not-found dialog. openLink first proves HandleAppLinkActivity is the screen whose filter takes
 * the link. It then prepares the app and device and walks from MainStarterScreen to
 * LoadingResourcesActivity, which each test advances with pressNextWhenReady.
 */
package com.calnetix.jobs;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calnetix.R;
import com.calnetix.activities.HandleAppLinkActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.MainStarterScreen;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A link to a shared hunt restarts the app, which fetches the hunt with its prize photo and shows it. */
@RunWith(RobolectricTestRunner.class)
public class SharedHuntTest {

	/** The system hands the link to the screen whose filter takes it; the app then starts again from its launcher. */
	static LoadingResourcesActivity openLink(String link) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolution uses the installed intent filters; a link that no filter takes gives no
		// handler, and the check below fails.
		ResolveInfo handler = AppHost.app().getPackageManager().resolveActivity(view, 0);
		assertEquals(HandleAppLinkActivity.class.getName(), handler.activityInfo.name);
		AppHost.pointAppAtStandIns();
		AppHost.prepareDevice();
		// Opened with an explicit component, the screen just resolved.
		AppHost.open(view.setComponent(new ComponentName(AppHost.app(), handler.activityInfo.name)));
		AppHost.follow(MainStarterScreen.class, 5000);
		// Three seconds let the starter screen hand over to the loading screen.
		AppHost.pass(3000);
		return AppHost.follow(LoadingResourcesActivity.class, 10000);
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@Test
	public void aSharedHuntOpensWithItsOwnPrizePhoto() throws Exception {
		final byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};
		File file = File.createTempFile("prize", ".jpg");
		Files.write(file.toPath(), photo);
		// The photo is put in storage first; the app must download it under the same name.
		assertTrue(Utils.sendFileToAzure(file, AppHost.AZURITE_CONNECTION, "customprizes", "gift_prize_1002.jpg"));
		JSONObject hunt = AppHost.server().getHunt("1002");
		// The hunt's prize points at that blob name.
		hunt.getJSONObject("TreasureChest").put("PrizeId", 0).put("Image", "gift_prize_1002.jpg");

		AppHost.pressNextWhenReady(openLink("troovieplay://huntid=1002"));
		HuntDetailActivity detail = AppHost.follow(HuntDetailActivity.class, 10000);
		assertEquals("1002", detail.getIntent().getStringExtra("huntId"));
		assertTrue(detail.getIntent().getBooleanExtra("sharedHunt", false));
		// The request log proves the hunt was fetched by its id from the server.
		assertTrue(AppHost.server().getRequestLog().contains("GET /ws/hunts/one/1002"));
		final File prize = new File(FilesDownloader.getDirForSubfolder("prizes"), "gift_prize_1002.jpg");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits until the downloaded file exists and holds exactly the uploaded bytes.
				return prize.exists() && Arrays.equals(photo, Files.readAllBytes(prize.toPath()));
			}
		}, 10000);

		detail.findViewById(R.id.btnHuntDetailClose).performClick();
		// Closing a shared hunt's detail screen goes home with exactly NEW_TASK and CLEAR_TASK, so
		// the screens before it are dropped.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, MapTest.started(HomeMenuActivity.class).getFlags());
	}

	@Test
	public void anUnknownHuntShowsTheNotFoundDialog() throws Exception {
		// An http link also resolves to the link handler; hunt 9999 is not on the server.
		LoadingResourcesActivity loading = openLink("http://applinks.example/share.php?huntid=9999");
		AppHost.pressNextWhenReady(loading);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(loading.getString(R.string.hunt_not_found_error), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pass(0);
		// Confirming the dialog closes the loading screen, and no detail screen is started.
		assertTrue(loading.isFinishing());
		assertEquals(null, MapTest.started(HuntDetailActivity.class));
	}
}
