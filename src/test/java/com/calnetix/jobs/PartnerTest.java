/*
 * Exercises partner content in three ways. A GPS fix inside one grid offers a partner hunt that a
 * voucher unlocks, and a fix inside another grid refuses hunt creation. A build switched on in the
 * tester menu runs hunt 1004 for players who give an e-mail address, even after a restart without
 * network. The static helpers simulate device input and drive the shared path from the player
 * chooser into the game screen, reusing PlayHuntTest's intro, walking and AR steps. Results are
 * checked through started activities, dialogs, the current game, preferences and AppHost.server().
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.billing.IabHelper;
import com.calnetix.R;
import com.calnetix.activities.CompassCheckActivity;
import com.calnetix.activities.CreateHuntHintStartActivity;
import com.calnetix.activities.GamePreloadingActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.activities.game.GameARActivity;
import com.calnetix.activities.game.GameMainActivity;
import com.calnetix.activities.partnerthemes.PartnerBuyActivity;
import com.calnetix.activities.partnerthemes.PartnerHuntDetailActivity;
import com.calnetix.activities.partnerthemes.PartnerThemeDownloadingActivity;
import com.calnetix.activities.partnerthemes.PartnerThemePlayerChooserActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Partner hunts, the partner theme and the partner (CP) build. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {

	/**
	 * PARK brings the partner popup, EXCLUSIVE blocks hunt creation and OUTSIDE does neither;
	 * EXCLUSIVE is the same point as PlayHuntTest.START.
	 */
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
		// Both time stamps come from the current clocks, so the fix carries the present time in
		// the wall-clock and the elapsed-realtime bases alike.
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppHost.pass(100);
	}

	/** The user leaves the screen and comes back to it. */
	static void comeBack(Activity a) {
		// The first test expects the partner popup only after this pause and resume, not from the
		// fix alone.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		AppHost.pass(100);
	}

	static void drainStarted() {
		// Every queued start is consumed, so that a later nextStarted() returning null proves the
		// clicks that follow started no screen.
		while (AppHost.nextStarted() != null)
			;
	}

	static String message(Dialog d) {
		// Only alert dialogs qualify; any other Dialog fails the cast with a ClassCastException.
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	/** Hunt 1004's start and points: coin, arrow + question, coin, arrow + photo, coin, coin, chest + standard. */
	static final double[][] ROUTE = {{52.3728, 4.8920}, {52.3731, 4.8923}, {52.3734, 4.8926}, {52.3737, 4.8929},
			{52.3740, 4.8932}, {52.3743, 4.8935}, {52.3746, 4.8938}, {52.3749, 4.8941}};

	/** From the chooser's preloading through the compass page, intro and start to the game screen. */
	static GameMainActivity intoTheGame(PartnerThemePlayerChooserActivity chooser) throws Exception {
		// The partner flow meets the preloading screen before the compass page, the reverse of
		// PlayHuntTest.startHunt. Each child screen is handed back to the chooser with
		// AppHost.back before the next one is followed.
		GamePreloadingActivity preloading = AppHost.follow(GamePreloadingActivity.class, 5000);
		AppHost.pass(5000);
		preloading.findViewById(R.id.btStart).performClick();
		AppHost.back(chooser, preloading);
		// only the compass page, whose button goes on
		CompassCheckActivity compass = AppHost.follow(CompassCheckActivity.class, 5000);
		compass.findViewById(R.id.btnRight).performClick();
		AppHost.back(chooser, compass);
		// The search begins 0.003° south of ROUTE[0], and the walk then ends on it with 5 m
		// accuracy.
		PlayHuntTest.fromTheIntroToTheSearch(ROUTE[0]);
		PlayHuntTest.walkTo(ROUTE[0][0], ROUTE[0][1], 5);
		// This class's setUp adds no orientation sensor, and turnPhone in catchOnAr sends readings
		// from the default one, so it is added here before the AR page.
		shadowOf((SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		PlayHuntTest.catchOnAr(AppHost.follow(GameARActivity.class, 5000));
		GameMainActivity game = AppHost.follow(GameMainActivity.class, 5000);
		PlayHuntTest.follow(game);
		return game;
	}

	@Test
	public void insideAPartnerGridAVoucherUnlocksThePartnerHuntAndItStarts() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		at(OUTSIDE);
		comeBack(home);
		// Outside every grid, no dialog has been shown at all.
		assertNull(ShadowDialog.getLatestDialog());

		at(PARK);
		comeBack(home);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.doneBtn).performClick();
		PartnerHuntDetailActivity detail = AppHost.follow(PartnerHuntDetailActivity.class, 5000);
		assertEquals("1004", CurrentGameManager.getInstance().getCurrentGameHunt().getHuntId());
		detail.findViewById(R.id.btnContinueOrDownload).performClick();
		PartnerThemeDownloadingActivity downloading = AppHost.follow(PartnerThemeDownloadingActivity.class, 5000);
		// The download counts as done once the screen has set RESULT_OK, polled for up to 30 s.
		AppHost.waitFor(() -> shadowOf(downloading).getResultCode() == Activity.RESULT_OK, 30000);
		AppHost.back(detail, downloading);
		// the hunt is not paid for: the buy screen
		PartnerBuyActivity buy = AppHost.follow(PartnerBuyActivity.class, 10000);

		// Starts queued so far are dropped so the store button is judged on its own: it may start
		// nothing, must not close the buy screen and marks nothing bought.
		drainStarted();
		buy.findViewById(R.id.storeBuyBtn).performClick();
		AppHost.pass(1000);
		assertNull(AppHost.nextStarted());
		assertFalse(buy.isFinishing() || PreferencesManager.getInstance().isCPBought());

		EditText code = (EditText) buy.findViewById(R.id.voucherCodeEditText);
		code.setText("WRONG-1");
		buy.findViewById(R.id.voucherBuyBtn).performClick();
		// The wait ends once a dialog other than the partner popup is the latest one, and that
		// dialog must carry the coupon error.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != popup, 10000);
		assertEquals(buy.getString(R.string.coupon_code_error_message), message(ShadowDialog.getLatestDialog()));

		code.setText("PARTNER-4444");
		buy.findViewById(R.id.voucherBuyBtn).performClick();
		PartnerThemePlayerChooserActivity chooser = AppHost.follow(PartnerThemePlayerChooserActivity.class, 10000);
		// The accepted voucher must also be marked used on the server. The single press of plus
		// gives the two players checked once the game has started.
		assertTrue(AppHost.server().isCouponUsed("PARTNER-4444"));
		chooser.findViewById(R.id.btnPlus).performClick();
		chooser.findViewById(R.id.startBtn).performClick();
		intoTheGame(chooser);
		assertEquals(2, CurrentGameManager.getInstance().getNumberOfPlayers());
	}

	@Test
	public void anExclusiveGridBlocksHuntCreation() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		at(EXCLUSIVE);
		// Hunt creation is judged at the click, so only the fix is needed, no comeBack. Nothing
		// may start while the exclusive message shows.
		drainStarted();
		home.findViewById(R.id.btCreate).performClick();
		assertEquals(home.getString(R.string.geo_grid_exclusive_message), message(ShadowDialog.getLatestDialog()));
		assertNull(AppHost.nextStarted());

		at(OUTSIDE);
		home.findViewById(R.id.btCreate).performClick();
		// After the move outside, the same button starts hunt creation's first screen.
		assertEquals(CreateHuntHintStartActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
	}

	/** Through the e-mail dialog of the CP chooser, as a player of the kiosk does. */
	static void startWithEmail(PartnerThemePlayerChooserActivity chooser) {
		// The start button opens the e-mail dialog, and its OK stores the address in
		// CurrentGameManager, as the kiosk test then checks.
		chooser.findViewById(R.id.startBtn).performClick();
		Dialog email = ShadowDialog.getLatestDialog();
		((EditText) email.findViewById(R.id.etEmail)).setText("player@mail.example");
		email.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void theKioskBuildPlaysOnlineThenStartsOfflineAndMailsThePhotos() throws Exception {
		// online, the tester ticks the CP build and chooses the Netherlands hunt
		LoadingResourcesActivity loading = AppHost.startToLoading();
		// The tester menu, opened on the loading screen with the debug password, switches on the
		// CP build and picks the hunt before loading moves on.
		Dialog debug = TesterMenuTest.openMenu(loading, CalnetixConstants.DEBUG_PASSWORD);
		((CheckBox) debug.findViewById(R.id.cbCPBuild)).setChecked(true);
		debug.findViewById(R.id.btnNetherlandsCPHunt).performClick();
		debug.findViewById(R.id.btnOK).performClick();
		AppHost.pressNextWhenReady(loading);
		PartnerThemePlayerChooserActivity chooser = AppHost.follow(PartnerThemePlayerChooserActivity.class, 10000);
		assertFalse(chooser.isFinishing());
		assertEquals("1004", CurrentGameManager.getInstance().getCurrentGameHunt().getHuntId());
		startWithEmail(chooser);
		assertEquals("player@mail.example", CurrentGameManager.getInstance().getUserEmail());
		ThemeDownloadActivity download = AppHost.follow(ThemeDownloadActivity.class, 5000);
		// The theme download must be asked for theme 4; 0 would mean the intent carried no
		// theme_id.
		assertEquals(4, download.getIntent().getIntExtra("theme_id", 0));
		AppHost.waitFor(() -> download.isFinishing(), 60000);
		AppHost.back(chooser, download);
		// a game to its end keeps its photo for the player's mail
		PlayHuntTest.playToPrize(intoTheGame(chooser), ROUTE, false);
		// The folder under cpmails named by the player's address must hold exactly one file; if
		// the folder were absent, list() would return null and the test would fail.
		assertEquals(1, new File(AppHost.app().getFilesDir(), "cpmails/player@mail.example").list().length);

		// the next start of the kiosk: a new process, without network
		AppHost.closeAll();
		AppHost.newProcess();
		AppHost.server().setOffline(true);
		// Both the server and the device's connectivity report offline, so this run can only use
		// what the first run stored, yet the hunt is still 1004 and the player reaches preloading.
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		loading = AppHost.startToLoading();
		// The count 1 matches the single file saved in the online run.
		TesterMenuTest.mailsThePhotos(loading, 1);
		AppHost.pressNextWhenReady(loading);
		chooser = AppHost.follow(PartnerThemePlayerChooserActivity.class, 10000);
		assertEquals("1004", CurrentGameManager.getInstance().getCurrentGameHunt().getHuntId());
		startWithEmail(chooser);
		AppHost.follow(GamePreloadingActivity.class, 5000);
	}
}
