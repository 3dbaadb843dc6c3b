package com.calnetix.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.billing.IabHelper;
import com.calnetix.R;
import com.calnetix.activities.CreateHuntHintStartActivity;
import com.calnetix.activities.GamePreloadingActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.activities.partnerthemes.PartnerBuyActivity;
import com.calnetix.activities.partnerthemes.PartnerHuntDetailActivity;
import com.calnetix.activities.partnerthemes.PartnerThemeDownloadingActivity;
import com.calnetix.activities.partnerthemes.PartnerThemePlayerChooserActivity;
import com.calnetix.listeners.GPSDataListener;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.LocationFinderManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14, J29: partner hunts, the partner theme, the partner build and proximity. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {

	static final double[] PARK = {52.3580, 4.8686}, EXCLUSIVE = {52.3731, 4.8926}, OUTSIDE = {52.3000, 4.7000};

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		IabHelper.reset();
		AppHost.prepareDevice();
	}

	@After
	public void tearDown() {
		AppHost.closeAll();
	}

	/** A GPS fix at the point, as the device reports it. */
	static void at(double[] point) {
		AppHost.pass(1500); // the app asks for a fix a second at most
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(point[0]);
		l.setLongitude(point[1]);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppHost.pass(100);
	}

	/** The user leaves the screen and comes back to it. */
	static void comeBack(Activity a) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		AppHost.pass(100);
	}

	static void drainStarted() {
		while (AppHost.nextStarted() != null)
			;
	}

	static String message(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	static GoogleMap mapOf(MainActivity activity) throws Exception {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		AppHost.waitFor(() -> map[0] != null, 5000);
		return map[0];
	}

	@Test
	public void insideAPartnerGridTheHomeMenuOffersThePartnerHunt() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		at(OUTSIDE);
		comeBack(home);
		assertNull(ShadowDialog.getLatestDialog());

		at(PARK);
		comeBack(home);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.doneBtn).performClick();
		PartnerHuntDetailActivity detail = AppHost.follow(PartnerHuntDetailActivity.class, 5000);
		assertEquals("1004", CurrentGameManager.getInstance().getCurrentGameHunt().getHuntId());
		assertTrue(AppHost.describe(detail).contains(detail.getString(R.string.Theme2HuntDetailsTitle)));
	}

	@Test
	public void anExclusiveGridBlocksHuntCreation() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		at(EXCLUSIVE);
		drainStarted();
		home.findViewById(R.id.btCreate).performClick();
		assertEquals(home.getString(R.string.geo_grid_exclusive_message), message(ShadowDialog.getLatestDialog()));
		assertNull(AppHost.nextStarted());

		at(OUTSIDE);
		home.findViewById(R.id.btCreate).performClick();
		assertEquals(CreateHuntHintStartActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aLockedPartnerHuntOnTheMapOpensWithAVoucherAndStarts() throws Exception {
		AppHost.startToHome().findViewById(R.id.btPlayAllHunts).performClick();
		GoogleMap map = mapOf(AppHost.follow(MainActivity.class, 5000));
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals("Partner hunt: city centre"))
				map.clickMarker(m);
		PartnerHuntDetailActivity detail = AppHost.follow(PartnerHuntDetailActivity.class, 5000);
		detail.findViewById(R.id.btnContinueOrDownload).performClick();
		Intent download = AppHost.nextStarted();
		PartnerThemeDownloadingActivity downloading = AppHost.open(download);
		AppHost.waitFor(() -> shadowOf(downloading).getResultCode() == Activity.RESULT_OK, 30000);
		shadowOf(detail).receiveResult(download, Activity.RESULT_OK, null);
		// the hunt is not paid for: the buy screen
		PartnerBuyActivity buy = AppHost.follow(PartnerBuyActivity.class, 10000);

		drainStarted();
		buy.findViewById(R.id.storeBuyBtn).performClick();
		AppHost.pass(1000);
		assertNull(AppHost.nextStarted());
		assertFalse(buy.isFinishing() || PreferencesManager.getInstance().isCPBought());

		EditText code = (EditText) buy.findViewById(R.id.voucherCodeEditText);
		code.setText("WRONG-1");
		buy.findViewById(R.id.voucherBuyBtn).performClick();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
		assertEquals(buy.getString(R.string.coupon_code_error_message), message(ShadowDialog.getLatestDialog()));

		code.setText("PARTNER-4444");
		buy.findViewById(R.id.voucherBuyBtn).performClick();
		PartnerThemePlayerChooserActivity chooser = AppHost.follow(PartnerThemePlayerChooserActivity.class, 10000);
		assertTrue(AppHost.server().isCouponUsed("PARTNER-4444"));
		chooser.findViewById(R.id.startBtn).performClick();
		assertEquals(GamePreloadingActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
	}

	@Test
	public void thePartnerBuildStartsOfflineAtThePlayerChooserAndAsksAnEmail() throws Exception {
		LoadingResourcesActivity loading = AppHost.startToLoading();
		AppHost.waitFor(() -> loading.findViewById(R.id.btnNext).isEnabled(), 60000);
		loading.showDebugDialog(); // what the two-finger quad tap opens
		Dialog debug = ShadowDialog.getLatestDialog();
		((EditText) debug.findViewById(R.id.etPassword)).setText("debugpanel");
		debug.findViewById(R.id.btnPassword).performClick();
		((CheckBox) debug.findViewById(R.id.cbCPBuild)).setChecked(true);
		debug.findViewById(R.id.btnOK).performClick();

		AppHost.server().setOffline(true);
		// the app started again in the same process: the hunt list is read again from its cache
		Field hunts = HuntsDownloadManager.class.getDeclaredField("instance");
		hunts.setAccessible(true);
		hunts.set(null, null);
		AppHost.closeAll();
		AppHost.pressNextWhenReady(AppHost.startToLoading());
		PartnerThemePlayerChooserActivity chooser = AppHost.follow(PartnerThemePlayerChooserActivity.class, 10000);
		chooser.findViewById(R.id.startBtn).performClick();
		Dialog email = ShadowDialog.getLatestDialog();
		assertEquals("1004", CurrentGameManager.getInstance().getCurrentGameHunt().getHuntId());
		((EditText) email.findViewById(R.id.etEmail)).setText("player@mail.example");
		email.findViewById(R.id.btnOK).performClick();
		assertEquals("player@mail.example", CurrentGameManager.getInstance().getUserEmail());
		Intent next = AppHost.nextStarted();
		assertEquals(ThemeDownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, next.getIntExtra("theme_id", 0));
	}
}
