/*
 * Checks the two sharing paths: sharing one of the user's hunts from its detail screen and sharing
 * the app from the home menu. Both are verified through the chooser intent the app starts, read by
 * assertSends. Sharing a hunt whose prize is a local photo also uploads that photo to the
 * customprizes container of the storage at AZURITE_CONNECTION. The test proves the upload happens
 * on the first share only.
 */
package com.calnetix.jobs;

import android.content.Intent;
import android.view.View;

import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.fragments.HuntsMapFragment;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.FilesDownloader;
import com.google.android.gms.maps.GoogleMap;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sharing a hunt and sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	private static void assertSends(Intent chooser, String text) {
		// Expects a chooser wrapping an ACTION_SEND intent whose text contains the given piece,
		// with the text as the failure message; an empty piece matches any text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(text));
	}

	@Test
	public void myHuntIsSharedAfterItsOwnPrizePhotoIsUploadedOnce() throws Exception {
		// A name unique to this run, so a blob or an uploaded flag left by an earlier run cannot
		// satisfy the checks.
		final String prize = "prize_" + System.nanoTime() + ".jpg";
		JSONObject hunt = new JSONObject(AppHost.server().getHunt("1001").toString());
		hunt.put("HuntId", "2001").put("Creator", PreferencesManager.getInstance().getUsername());
		hunt.getJSONObject("TreasureChest").put("PrizeId", 0).put("Image", prize);
		AppHost.server().addHunt(hunt);
		File photo = new File(FilesDownloader.getDirForSubfolder("prizes"), prize);
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		// Three known bytes, so the uploaded blob can be compared exactly.
		out.write(new byte[]{7, 7, 7});
		out.close();

		AppHost.startToHome().findViewById(R.id.btPlayMyHunts).performClick();
		MainActivity main = AppHost.follow(MainActivity.class, 5000);
		Field field = HuntsMapFragment.class.getDeclaredField("map");
		field.setAccessible(true);
		// Reads the map from the private field of the first fragment, which must be the
		// HuntsMapFragment.
		final GoogleMap map = (GoogleMap) field.get(main.getSupportFragmentManager().getFragments().get(0));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !map.getMarkers().isEmpty();
			}
		}, 10000);
		Intent opened = null;
		// Clicks markers in order until one starts a screen and keeps only that first hit; running
		// past the last marker throws.
		for (int i = 0; opened == null; i++) {
			map.clickMarker(map.getMarkers().get(i));
			opened = AppHost.nextStarted();
		}
		assertEquals("2001", opened.getStringExtra("huntId"));
		HuntDetailActivity detail = AppHost.open(opened);

		detail.findViewById(R.id.btnShare).performClick();
		assertSends(AppHost.nextStarted(), "share.php?huntid=2001");
		// The upload runs asynchronously, and the flag in preferences is the signal that it
		// finished.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PreferencesManager.getInstance().isPrizeUploadedToAzure(prize);
			}
		}, 20000);
		CloudBlockBlob blob = CloudStorageAccount.parse(AppHost.AZURITE_CONNECTION).createCloudBlobClient()
				.getContainerReference("customprizes").getBlockBlobReference(prize);
		byte[] stored = new byte[3];
		// Reads 3 bytes from offset 0 into the buffer for the exact comparison.
		blob.downloadToByteArray(stored, 0);
		assertTrue(Arrays.equals(new byte[]{7, 7, 7}, stored));

		// With the blob deleted, a second share must not upload again: the flag is already set, so
		// after 2000 ms the blob is still absent.
		blob.delete();
		detail.findViewById(R.id.btnShare).performClick();
		assertSends(AppHost.nextStarted(), "share.php?huntid=2001");
		AppHost.pass(2000);
		assertFalse(blob.exists());
	}

	@Test
	public void sharingTheAppUnlocksTheSharePack() throws Exception {
		PreferencesManager.getInstance().setShouldDisplayShareInGame(true); // as the share reminder leaves it
		HomeMenuActivity home = AppHost.startToHome();
		assertEquals(View.VISIBLE, home.findViewById(R.id.rlShareCalnetix).getVisibility());
		assertFalse(PreferencesManager.getInstance().hasAlreadySharedCalnetix());
		home.findViewById(R.id.btnShare).performClick();
		Intent chooser = AppHost.nextStarted();
		assertSends(chooser, "");
		// assertSends with an empty piece checks only the actions, so non-empty text is checked
		// here.
		assertFalse(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).isEmpty());
		assertTrue(PreferencesManager.getInstance().hasAlreadySharedCalnetix()); // what the assignment screens read
	}
}
