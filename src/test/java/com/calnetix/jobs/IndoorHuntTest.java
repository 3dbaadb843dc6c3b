package com.calnetix.jobs;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.activities.indoor.ChooseIndoorOutdoorActivity;
import com.calnetix.activities.indoor.IndoorCreateHuntActivity;
import com.calnetix.activities.indoor.IndoorCreateHuntMetadataActivity;
import com.calnetix.activities.indoor.IndoorGameMainActivity;
import com.calnetix.activities.indoor.IndoorSelectThemeActivity;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.melletix.entities.TreasureHunt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An indoor hunt made from photos and played, reached as the home menu does with IndoorDebug on. */
@RunWith(RobolectricTestRunner.class)
public class IndoorHuntTest {

	/** Stand-in for the phone's media store: the framework asks it to scan the file a camera intent names. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() throws Exception {
		PreferencesManager.getInstance().IndoorDebug = false; // a singleton: leave it as the app has it
		AppHost.closeAll();
	}

	@Test
	public void aHuntOfPhotosIsMadeAndPlayed() throws Exception {
		IndoorCreateHuntActivity create = startCreating();
		takePhoto(create, 40);
		assertFalse(create.findViewById(R.id.btnNext).isEnabled());
		// the first point gets the first standard assignment offered
		page(create).findViewById(R.id.btnAddAssignment).performClick();
		create.findViewById(R.id.ivStandardAssignment).performClick();
		AppHost.pass(100);
		create.findViewById(R.id.ivAssignmentsChoose).performClick();
		AppHost.pass(100);
		create.findViewById(R.id.btNavigateRight).performClick();
		AppHost.pass(10);
		takePhoto(create, 40);
		assertTrue(create.findViewById(R.id.btnNext).isEnabled()); // two points with photos, and the next one blank
		create.findViewById(R.id.btnNext).performClick();
		IndoorGameMainActivity game = AppHost.follow(IndoorGameMainActivity.class, 5000);
		TreasureHunt hunt = (TreasureHunt) game.getIntent().getSerializableExtra("hunt");
		String huntId = hunt.getHuntId();
		assertEquals(1, hunt.getAssignments().size());
		// each point shows the photo taken for it; found the last one, the hunt is over
		for (int point = 0; point < 2; point++) {
			assertTrue(shadowOf(shown(game)).getDescription().contains("/IndoorPoints/" + point + huntId + ".jpg"));
			assertFalse(game.isFinishing());
			game.findViewById(R.id.btnFoundIt).performClick();
		}
		assertTrue(game.isFinishing());
	}

	@Test
	public void aRemovedPointLeavesTheHunt() throws Exception {
		IndoorCreateHuntActivity create = startCreating();
		for (int width : new int[] {40, 60, 90}) { // told apart by their shapes: shown 450 wide, 338, 225 and 150 high
			takePhoto(create, width);
			create.findViewById(R.id.btNavigateRight).performClick();
			AppHost.pass(10);
		}
		create.getVpContent().setCurrentItem(1);
		AppHost.pass(10);
		page(create).findViewById(R.id.btnRemovePoint).performClick();
		AppHost.pass(10);
		assertEquals(3, create.getVpContent().getAdapter().getCount()); // the first and third points, and the blank one
		assertEquals(150, ((BitmapDrawable) ((ImageView) page(create).findViewById(R.id.ivPointImage)).getDrawable()).getBitmap().getHeight());
		create.findViewById(R.id.btnNext).performClick();
		IndoorGameMainActivity game = AppHost.follow(IndoorGameMainActivity.class, 5000);
		assertEquals(338, shown(game).getHeight());
		game.findViewById(R.id.btnFoundIt).performClick();
		assertEquals(150, shown(game).getHeight());
		game.findViewById(R.id.btnFoundIt).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void aPhotoOnTheTwelfthPointShowsOnItsPage() throws Exception {
		IndoorCreateHuntActivity create = startCreating();
		for (int point = 0; point < 12; point++) { // the first pages are detached from the pager by then
			takePhoto(create, point == 11 ? 90 : 40);
			create.findViewById(R.id.btNavigateRight).performClick();
			AppHost.pass(10);
		}
		create.getVpContent().setCurrentItem(11);
		AppHost.pass(10);
		assertEquals(150, ((BitmapDrawable) ((ImageView) page(create).findViewById(R.id.ivPointImage)).getDrawable()).getBitmap().getHeight());
	}

	/** Goes from the home menu, with IndoorDebug on, through the free theme and the metadata to the points. */
	private IndoorCreateHuntActivity startCreating() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		PreferencesManager.getInstance().IndoorDebug = true;
		home.findViewById(R.id.btCreate).performClick();
		ChooseIndoorOutdoorActivity choose = AppHost.follow(ChooseIndoorOutdoorActivity.class, 5000);
		choose.findViewById(R.id.btnIndoor).performClick();
		IndoorSelectThemeActivity select = AppHost.follow(IndoorSelectThemeActivity.class, 5000);
		// the paid theme stays locked: only its buy button shows
		select.findViewById(R.id.btNavigateRight).performClick();
		AppHost.pass(10);
		assertEquals(View.VISIBLE, select.findViewById(R.id.btFtrBuyTheme).getVisibility());
		assertEquals(View.GONE, select.findViewById(R.id.btFtrSelect).getVisibility());
		assertEquals(View.GONE, select.findViewById(R.id.downloadBtn).getVisibility());
		select.findViewById(R.id.btNavigateLeft).performClick();
		AppHost.pass(10);
		if (select.findViewById(R.id.downloadBtn).getVisibility() == View.VISIBLE) { // the free theme is fetched first
			select.findViewById(R.id.downloadBtn).performClick();
			ThemeDownloadActivity download = AppHost.follow(ThemeDownloadActivity.class, 5000);
			AppHost.waitFor(() -> download.isFinishing(), 30000);
			AppHost.back(select, download);
		}
		select.findViewById(R.id.btFtrSelect).performClick();
		IndoorCreateHuntMetadataActivity metadata = AppHost.follow(IndoorCreateHuntMetadataActivity.class, 5000);
		metadata.findViewById(R.id.btnNext).performClick();
		return AppHost.follow(IndoorCreateHuntActivity.class, 5000);
	}

	private static Bitmap shown(IndoorGameMainActivity game) {
		return ((BitmapDrawable) ((ImageView) game.findViewById(R.id.ivPointImage)).getDrawable()).getBitmap();
	}

	/** The pager's page titled for the current point. */
	private static View page(IndoorCreateHuntActivity create) {
		String title = "Location " + (create.getVpContent().getCurrentItem() + 1);
		for (int i = 0; i < create.getVpContent().getChildCount(); i++) {
			View page = create.getVpContent().getChildAt(i);
			if (title.equals(((TextView) page.findViewById(R.id.tvTitle)).getText().toString()))
				return page;
		}
		return null;
	}

	/** Taps the current page's photo frame, picks the camera and delivers a photo width x 30 as the camera app would. */
	private void takePhoto(IndoorCreateHuntActivity create, int width) throws Exception {
		page(create).findViewById(R.id.ivPointFrame).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = chooser.getListView();
		shadowOf(list).performItemClick(0);
		Intent camera = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(create).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());
		AppHost.pass(10);
	}
}
