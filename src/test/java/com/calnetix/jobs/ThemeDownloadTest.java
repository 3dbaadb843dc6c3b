/*
 * Tests that opening the theme download screen fetches a theme's JSON and then its files into a
 * folder per theme and version. A second open of the same version fetches nothing, and a newer
 * version replaces the older folder. A resource the server lacks ends the download with an error
 * dialog and a cancelled result. download opens the screen with a theme_id and pumps until it
 * finishes or shows a dialog. requestsSince slices the server's request log from a count taken
 * just before each action, so only that action's requests are checked.
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.FileDownloader;
import com.calnetix.utility.FilesDownloader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A theme's JSON and files come from the server into the theme folder, once per version. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadTest {

	/** Opens the download screen as the hunt detail does and waits until it closes itself or shows a dialog. */
	static Activity download(int themeId) throws Exception {
		// The dialog shown before opening is kept so a new one can be told apart by identity. When
		// a new one appears, the screen is returned without the success checks, and the caller
		// inspects the dialog.
		final Dialog before = ShadowDialog.getLatestDialog();
		final Activity screen = AppHost.open(new Intent(AppHost.app(), ThemeDownloadActivity.class).putExtra("theme_id", themeId));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing() || ShadowDialog.getLatestDialog() != before;
			}
		}, 30000);
		if (ShadowDialog.getLatestDialog() != before)
			return screen;
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("100%", ((TextView) screen.findViewById(R.id.percentTextView)).getText().toString());
		return screen;
	}

	/** The requests the server got since the given count. */
	static List<String> requestsSince(int count) {
		List<String> log = AppHost.server().getRequestLog();
		// count must not exceed the log's size, or subList throws.
		return log.subList(count, log.size());
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@Test
	public void filesComeOnceAndANewerVersionReplacesThem() throws Exception {
		AppHost.startToHome();
		int count = AppHost.server().getRequestLog().size();
		// The first request is the theme JSON and each later one fetches one file into getDir(1,
		// 1). For example, 5 requests leave 4 files.
		download(1);
		List<String> requests = requestsSince(count);
		assertEquals("GET /ws/themes/1", requests.get(0));
		assertEquals(requests.size() - 1, FilesDownloader.getDir(1, 1).list().length);
		for (String request : requests.subList(1, requests.size()))
			assertEquals(true, request.startsWith("GET /blob/themes/1/en/1a/"));

		count = AppHost.server().getRequestLog().size();
		download(1);
		assertEquals(0, requestsSince(count).size());

		// A copy of theme 1 with Version 2 is served, and newProcess drops the app's singletons
		// before the home screen loads again.
		AppHost.server().addTheme(new JSONObject(AppHost.server().getTheme(1).toString()).put("Version", 2));
		AppHost.newProcess();
		AppHost.startToHome();
		count = AppHost.server().getRequestLog().size();
		download(1);
		assertEquals(requestsSince(count).size() - 1, FilesDownloader.getDir(1, 2).list().length);
		// Only the version 2 cache folder of theme 1 remains.
		assertFalse(FilesDownloader.getDir(1, 1).exists());
		assertEquals("[theme_cache_1_2]", Arrays.toString(FileDownloader.getDir(AppHost.app(), "themes").list((dir, name) -> name.startsWith("theme_cache_1_"))));
	}

	@Test
	public void aFileTheServerLacksEndsTheDownloadWithTheErrorDialog() throws Exception {
		JSONObject theme = AppHost.server().getTheme(1);
		// The added resource has an empty ItemUrl and is the one file the download cannot get.
		theme.getJSONArray("ThemeRegions").getJSONObject(0).getJSONArray("ThemeItems").getJSONObject(0)
				.getJSONArray("ItemResources").put(new JSONObject().put("Name", "Missing.dat").put("ItemUrl", "").put("OrderNr", 1));
		AppHost.startToHome();
		Activity screen = download(1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.download_theme_problem_error), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// pass(0) runs the pending looper messages without moving time forward, letting the OK
		// press finish the screen.
		AppHost.pass(0);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
