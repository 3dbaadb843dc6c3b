package com.calnetix.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import com.billing.IabHelper;
import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.activities.HandleNotificationClickActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.command.AddPointCommand;
import com.calnetix.directions.DirectionsParser;
import com.calnetix.entities.FilterTransporter;
import com.calnetix.entities.SerializableLocation;
import com.calnetix.listeners.NotificationAlarmReceiver;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.FileBackupManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PrizesDownloadManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.StockAssignmentsDownloadManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.AlarmUtils;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureLocation;
import com.melletix.interfaces.IFileDownloaderListener;
import com.melletix.utility.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's parts of issues 3-5 (entities, commands, directions, storage, downloads, billing, map) at work. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		// The app's static singletons outlive a test: the managers must not restart the app, and
		// nothing is owned or bought from an earlier test.
		MainApplicationClass.singletonsLoaded = true;
		tearDown();
	}

	/** Leaves no purchase and no drawn route to the tests that follow in this JVM. */
	@After
	public void tearDown() {
		IabHelper.reset();
		PurchasesManager.getInstance().doConsume(PurchasesManager.MEGA_VERSION_STORE_KEY);
		NewHuntPreserverManager.getInstance().startNewHunt();
	}


	// ------------------------------------------------------------------ issue 3

	@Test
	public void filterTransporterKeepsItsFiltersThroughABundle() {
		FilterTransporter filters = new FilterTransporter();
		filters.addPositiveFilter("HUNT_LIST_SUCCEED");
		filters.addNegativeFilter("HUNT_LIST_CANCEL");
		Bundle bundle = new Bundle();
		bundle.putSerializable("filters", filters);
		Parcel parcel = Parcel.obtain(); // as the bundle travels to another screen
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		FilterTransporter back = (FilterTransporter) parcel.readBundle(getClass().getClassLoader()).getSerializable("filters");
		assertTrue(back != filters);
		assertTrue(back.isPositiveFilter("HUNT_LIST_SUCCEED"));
		assertTrue(back.isNegativeFilter("HUNT_LIST_CANCEL"));
		assertFalse(back.isPositiveFilter("HUNT_LIST_CANCEL"));
		assertTrue(back.getIntentFilter().hasAction("HUNT_LIST_CANCEL"));
	}

	@Test
	public void undoTakesBackTheLastPointAndItsMegaFlag() throws Exception {
		AppHost.startToHome();
		CreateHuntActivity create = Robolectric.buildActivity(CreateHuntActivity.class).setup().get();
		AppHost.pass(500);
		NewHuntPreserverManager hunt = NewHuntPreserverManager.getInstance();
		hunt.getCommandManager().executeCommand(new AddPointCommand(new SerializableLocation(52.0, 4.0),
				TreasureLocation.LOCATION_TYPE_ARROW, create, hunt.isMegaHunt()));
		hunt.getCommandManager().executeCommand(new AddPointCommand(new SerializableLocation(52.01, 4.0),
				TreasureLocation.LOCATION_TYPE_ARROW, create, hunt.isMegaHunt()));
		hunt.setMegaHunt(true); // as CreateHuntActivity does when the route grows too long for a mini hunt
		hunt.getCommandManager().undo();
		assertEquals(1, create.getMapPoints().size());
		assertEquals(52.0, create.getMapPoints().get(0).getPoint().latitude, 1e-9);
		assertFalse(hunt.isMegaHunt());
	}

	@Test
	public void directionsOfTheRouteServiceBecomePoints() {
		// the query as GetRoutesAsyncTask builds it: start = destination, the shape's corners as via points
		String query = "origin=52.0,4.0&destination=52.0,4.0&waypoints=optimize:false|via:52.001,4.0|via:52.001,4.002"
				+ "&sensor=true&mode=walking&avoid=highways";
		List<LatLng> points = new DirectionsParser(AppHost.server().getRouteServiceUrl() + query).parse().getLatLngPoints();
		assertEquals(4, points.size());
		assertEquals(52.001, points.get(1).latitude, 1e-6);
		assertEquals(4.002, points.get(2).longitude, 1e-6);
		assertEquals(52.0, points.get(3).latitude, 1e-6);

		AppHost.server().setOffline(true);
		assertEquals(0, new DirectionsParser(AppHost.server().getRouteServiceUrl() + query).parse().getLatLngPoints().size());
	}

	@Test
	public void anAlarmPostsItsNotificationAndTheFirstHuntReminderOnlyOnce() {
		Context app = AppHost.app();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationAlarmReceiver receiver = new NotificationAlarmReceiver();
		receiver.onReceive(app, new Intent().putExtra("NotificationAlarmCode", AlarmUtils.TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE));
		Notification shown = shadowOf(nm).getNotification(AlarmUtils.TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE);
		assertEquals(HandleNotificationClickActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		receiver.onReceive(app, new Intent().putExtra("NotificationAlarmCode", AlarmUtils.DAY_AFTER_FIRST_HUNT_REQUEST_CODE));
		nm.cancelAll();
		receiver.onReceive(app, new Intent().putExtra("NotificationAlarmCode", AlarmUtils.DAY_AFTER_FIRST_HUNT_REQUEST_CODE));
		assertEquals(0, shadowOf(nm).size());
	}

	// ------------------------------------------------------------------ issue 4

	@Test
	public void theCacheGivesBackWhatItKeptAndDropsOldVersions() {
		FileBackupManager cache = new FileBackupManager(AppHost.app());
		cache.cacheFile("themes", "theme_cache_7_1", "{\"Version\":1}");
		cache.cacheFile("themes", "theme_cache_7_2", "{\"Version\":2}");
		assertEquals(1, cache.getPreviousVersion("themes", 7, 2));
		cache.deletePreviousVersionsOfFile("themes", 7, 2);
		assertNull(cache.loadFile("themes", "theme_cache_7_1"));
		assertEquals("{\"Version\":2}", cache.loadThemeJSONFromCache(7));
		assertTrue(cache.isFileNotValid("themes", 7, 3));
	}

	@Test
	public void aThemeFileIsDownloadedIntoTheThemeFolderAndAFailedOneLeavesNothing() throws Exception {
		final List<String> heard = new ArrayList<String>();
		FilesDownloader downloader = new FilesDownloader(9, 3, new IFileDownloaderListener() {
			public void onFileDownloadError(String fileName) {
				heard.add("error " + fileName);
			}

			public void onFileProcessed(String fileName) {
				heard.add("done " + fileName);
			}

			public void onStart() {
			}

			public void onFinish() {
				heard.add("finish");
			}
		});
		String root = AppHost.server().getStorageUrl();
		downloader.download(root + "strings/en/Localizable.strings", "Localizable.strings");
		downloader.download(root + "no/such/file.txt", "file.txt");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return heard.contains("finish");
			}
		}, 20000);
		assertTrue(heard.contains("done Localizable.strings"));
		assertTrue(heard.contains("error file.txt"));
		File dir = FilesDownloader.getDir(9, 3);
		assertTrue(FilesDownloader.readFromFile(new File(dir, "Localizable.strings")).length() > 0);
		assertFalse(new File(dir, "file.txt").exists());
	}

	@Test
	public void aFileGoesToTheBlobServiceAndComesBack() throws Exception {
		File photo = new File(AppHost.app().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write("not really a jpeg".getBytes("UTF-8"));
		out.close();
		assertTrue(Utils.sendFileToAzure(photo, AppHost.AZURITE_CONNECTION, "prizes", "photo-back.jpg"));
		assertTrue(Utils.downloadFileFromAzure(AppHost.AZURITE_CONNECTION, "prizes", "photo-back.jpg"));
		assertEquals("not really a jpeg", FilesDownloader.readFromFile(new File(FilesDownloader.getDirForSubfolder("prizes"), "photo-back.jpg")));
		assertFalse(Utils.downloadFileFromAzure(AppHost.AZURITE_CONNECTION, "prizes", "never-sent.jpg"));
	}

	@Test
	public void switchingTheRootsMovesTheRequestUrlsAndTheProductionCheck() {
		Utils.switchToUrls("http://127.0.0.1:1/blob/", "http://127.0.0.1:1/ws", AppHost.AZURITE_CONNECTION);
		assertTrue(Constants.GetPublicHuntsServiceURL().startsWith("http://127.0.0.1:1/ws/"));
		assertFalse(Utils.isSetForProd());
		assertFalse(Utils.isTargetingProd());
		Utils.switchToProduction();
		assertTrue(Utils.isSetForProd());
		assertTrue(Utils.isTargetingProd());
		Utils.switchToUrls(AppHost.server().getStorageUrl(), AppHost.server().getWebServiceUrl(), AppHost.AZURITE_CONNECTION);
	}

	@Test
	public void aSavedCustomAssignmentIsLoadedBackOnceAndCanBeDeleted() {
		TreasureAssignment own = new TreasureAssignment();
		own.setType(1);
		own.setTitle("Sing a song");
		own.setDescription("Sing the pirate song");
		Utils.saveAssignment(own);
		Utils.saveAssignment(own);
		ArrayList<TreasureAssignment> loaded = Utils.loadCustomAssignments();
		assertEquals(1, loaded.size());
		assertEquals("Sing the pirate song", loaded.get(0).getDescription());
		Utils.deleteAssignment(own);
		assertEquals(0, Utils.loadCustomAssignments().size());
	}

	// ------------------------------------------------------------------ issue 5

	static class Heard implements IPurchaseListener {
		final List<String> calls = new ArrayList<String>();

		public void onAlreadyPurchased() {
			calls.add("already");
		}

		public void onSetupFailed(String message) {
			calls.add("setupFailed");
		}

		public void onQueryFailed(String message) {
			calls.add("queryFailed");
		}

		public void onQuerySuccess() {
			calls.add("query");
		}

		public void onPurchaseSuccess() {
			calls.add("paid");
		}

		public void onPurchaseCancel() {
			calls.add("cancel");
		}

		public void onRefund() {
			calls.add("refund");
		}
	}

	@Test
	public void aPurchaseEndsUnpaidAndOnlyAnOwnedItemIsRestored() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Heard heard = new Heard();
		new InAppPurchaseBasic(activity, heard, false, PurchasesManager.MEGA_VERSION_STORE_KEY);
		AppHost.pass(100);
		assertTrue(heard.calls.contains("cancel"));
		assertFalse(heard.calls.contains("paid"));

		PurchasesManager purchases = PurchasesManager.getInstance();
		purchases.setContext(AppHost.app());
		purchases.restorePurchasesFromStore();
		AppHost.pass(100);
		assertFalse(purchases.isMega());

		IabHelper.markOwned(PurchasesManager.MEGA_VERSION_STORE_KEY);
		purchases.restorePurchasesFromStore();
		AppHost.pass(100);
		assertTrue(purchases.isMega());
	}

	@Test
	public void theHuntsMapShowsMarkersForTheHunts() throws Exception {
		AppHost.startToHome();
		PreferencesManager.getInstance().setMapFilterMine(false); // the filter: not only my own hunts
		MainActivity main = AppHost.open(new Intent(AppHost.app(), MainActivity.class));
		AppHost.pass(1000);
		final GoogleMap[] map = new GoogleMap[1];
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof SupportMapFragment)
				((SupportMapFragment) f).getMapAsync(new OnMapReadyCallback() {
					public void onMapReady(GoogleMap googleMap) {
						map[0] = googleMap;
					}
				});
		AppHost.pass(100);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map[0].getMarkers())
			titles.add(marker.getTitle());
		assertTrue(titles.toString(), titles.contains("Super hunt: the harbour"));
	}
}
