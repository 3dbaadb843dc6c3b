/*
 * Drives complete outdoor plays of seed hunt 1001 through Robolectric, from the home map to the
 * prize. The path runs through player choice, theme download, compass and preloading, the intro,
 * the search for the start, each route point with its assignment and AR page, and the chest.
 * Static helpers simulate the device (battery broadcasts, GPS fixes, orientation readings,
 * touches) and are shared with PartnerTest. follow is the loop that waits on the game screen until
 * it needs the players. playPoint and playToPrize rely on ROUTE listing the hunt's points in
 * order, and on the game's player position index to know where to go on. Tests then check the
 * server's logs and ratings, the reminders, stored state and resumption.
 */
package com.calnetix.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.os.SystemClock;
import android.widget.VideoView;

import com.calnetix.R;
import com.calnetix.activities.CompassCheckActivity;
import com.calnetix.activities.GamePlayersChooserActivity;
import com.calnetix.activities.GamePreloadingActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.activities.game.GameARActivity;
import com.calnetix.activities.game.GameAreYouReadyActivity;
import com.calnetix.activities.game.GameFindStartActivity;
import com.calnetix.activities.game.GameIntroMovieActivity;
import com.calnetix.activities.game.GameMainActivity;
import com.calnetix.activities.game.GameDragAndDropActivity;
import com.calnetix.activities.game.GamePrizeActivity;
import com.calnetix.activities.game.GameGPSAccuracyActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.squarecamera.SquareCameraWithAwardActivity;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.calnetix.standin.DeviceLocationShadow;
import com.calnetix.utility.AlarmUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing an outdoor hunt (seed hunt 1001: question, photo, timed and standard assignments). */
@RunWith(RobolectricTestRunner.class)
public class PlayHuntTest {

	/**
	 * Default timeout in ms for following screens and waiting on conditions.
	 */
	static final long WAIT = 30000;

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		// seed hunt 1001 (question, photo, timed and standard assignments) is one of the player's own hunts
		AppHost.server().addHunt(AppHost.server().getHunt("1001").put("Creator", PreferencesManager.getInstance().getUsername()));
		// 80 % keeps the low-battery warning away; aLowBatteryWarnsBeforeTheHunt shows that 40 %
		// brings it.
		battery(80);
		shadowOf((SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	/** The app is closed at the end: its screens are destroyed, as the system does. */
	@After
	public void tearDown() {
		AppHost.closeAll();
	}

	static void battery(int level) {
		// A sticky broadcast is kept by the system, so a receiver registered later for battery
		// changes still gets this level.
		AppHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	static void walkTo(double lat, double lng, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// The listener list is copied before the callbacks run, so a listener that adds or removes
		// itself cannot disturb the loop.
		for (GpsStatus.Listener g : new ArrayList<GpsStatus.Listener>(DeviceLocationShadow.gpsStatusListeners))
			g.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		// 1100 ms keeps consecutive fixes more than a second apart, the rate PartnerTest.at notes
		// the app asks for.
		AppHost.pass(1100);
	}

	/** The phone's orientation sensor reports a heading and pitch. */
	static void turnPhone(float azimuth, float pitch) {
		SensorManager sm = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
		// For TYPE_ORIENTATION, the values are azimuth, pitch and roll in degrees; roll is always
		// 0 here.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[]{azimuth, pitch, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/**
	 * An AR page: the players read what to look for, look around until the marker is in the middle
	 * (after 15 s the screen helps by moving it there; the screen is drawn on each reading) and tap
	 * what they found.
	 */
	static void catchOnAr(GameARActivity ar) {
		ViewGroup page = (ViewGroup) ar.findViewById(R.id.flArPage);
		page.getChildAt(0).performClick();
		// Moving creationTime back 16 s puts the screen past its 15 s mark at once, so the help
		// applies from the first reading.
		ar.creationTime -= 16000;
		View surface = ar.findViewById(R.id.drawSurfaceView);
		// Up to 200 readings are sent, with the azimuth stepping 0°, 1°, 2° … at -90° pitch. Each
		// is drawn on a fresh Canvas and given 20 ms, and the loop stops as soon as ivFound
		// exists. If it never appears, the click below fails with a NullPointerException.
		for (int i = 0; i < 200 && ar.findViewById(R.id.ivFound) == null; i++) {
			turnPhone(i, -90);
			surface.draw(new Canvas());
			AppHost.pass(20);
		}
		ar.findViewById(R.id.ivFound).performClick();
	}

	/**
	 * The players follow the game screen: they wait for its sounds and animations and press the
	 * main button whenever it is live, until the game waits for them to walk, shows an assignment
	 * or opens another screen.
	 */
	static void follow(GameMainActivity game) {
		// At most 60 rounds of 1.5 s, about 90 s of app time, before the test fails with the
		// screen's description.
		for (int i = 0; i < 60; i++) {
			AppHost.pass(1500);
			// Peeking leaves the started intent in the queue, so the caller's AppHost.follow can
			// still pick it up.
			if (shadowOf(AppHost.app()).peekNextStartedActivity() != null)
				return;
			for (int id : new int[]{R.id.llSAContent, R.id.llQAContent, R.id.rlTAContent, R.id.rlPAContent, R.id.rlPAResultContent})
				if (game.findViewById(id).getVisibility() == View.VISIBLE)
					return;
			View main = game.findViewById(R.id.btnBottomMiddle);
			// The button is pressed only when it is shown and has a listener. The loop stops only
			// when it cannot be pressed and the arrow is visible.
			if (main.isShown() && main.hasOnClickListeners())
				main.performClick();
			else if (game.findViewById(R.id.ivArrow).getVisibility() == View.VISIBLE)
				return;
		}
		throw new AssertionError("the game got stuck: " + AppHost.describe(game));
	}

	/** Slides the assignment's slider to the end. */
	static void slide(GameMainActivity game) {
		View handle = game.findViewById(R.id.ivSliderHandle);
		// x = 10000 lies past any handle's track, so the move and the release put the slider at
		// its end.
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10000, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000, 10, 0));
	}

	/** Walks from the last point towards the next one: 40, 25 and 10 m before it. */
	static void approach(double[] from, double[] to) {
		float[] d = new float[1];
		// d[0] is the distance in metres between the points; the points must differ, since d[0]
		// divides each offset.
		Location.distanceBetween(from[0], from[1], to[0], to[1], d);
		for (double m : new double[]{40, 25, 10})
			walkTo(to[0] + (from[0] - to[0]) * m / d[0], to[1] + (from[1] - to[1]) * m / d[0], 5);
	}

	/** Hunt 1001 opened from "my hunts" on the map. */
	HuntDetailActivity openHunt(HomeMenuActivity home) throws Exception {
		clickHuntOnMap(home);
		return AppHost.follow(HuntDetailActivity.class, WAIT);
	}

	void clickHuntOnMap(HomeMenuActivity home) throws Exception {
		home.findViewById(R.id.btPlayMyHunts).performClick();
		MainActivity main = AppHost.follow(MainActivity.class, WAIT);
		// A one-element array lets the anonymous callback hand the map out, since it cannot assign
		// a local variable.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map[0] != null && !map[0].getMarkers().isEmpty();
			}
		}, WAIT);
		// Every marker within 1e-6° of START's latitude is clicked; the longitude is not compared.
		for (Marker m : map[0].getMarkers())
			if (Math.abs(m.getPosition().latitude - START[0]) < 1e-6)
				map[0].clickMarker(m);
	}

	/** From the hunt's detail through the preparing screens to the search for the start. */
	GameFindStartActivity startHunt(HuntDetailActivity detail) throws Exception {

		detail.findViewById(R.id.btnPlay).performClick();
		GamePlayersChooserActivity players = AppHost.follow(GamePlayersChooserActivity.class, WAIT);
		// This one press of plus gives the two players that assertResumedAtPoint4 expects.
		players.findViewById(R.id.btPlus).performClick();
		players.findViewById(R.id.btStart).performClick();
		final ThemeDownloadActivity download = AppHost.follow(ThemeDownloadActivity.class, WAIT);
		// The theme download may take up to 60 s, twice WAIT, and ends when its screen finishes.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return download.isFinishing();
			}
		}, 60000);
		// Each child screen is handed back to the players chooser before the next one is followed:
		// download, compass, then preloading.
		AppHost.back(players, download);
		CompassCheckActivity compass = AppHost.follow(CompassCheckActivity.class, WAIT);
		compass.findViewById(R.id.btnRight).performClick();
		AppHost.back(players, compass);
		GamePreloadingActivity preloading = AppHost.follow(GamePreloadingActivity.class, WAIT);
		AppHost.pass(5000);
		preloading.findViewById(R.id.btStart).performClick();
		AppHost.back(players, preloading);
		return fromTheIntroToTheSearch(START);
	}

	/** The intro plays, the players say they are ready 333 m from the start, and the search for it begins. */
	static GameFindStartActivity fromTheIntroToTheSearch(double[] start) throws Exception {
		GameIntroMovieActivity intro = AppHost.follow(GameIntroMovieActivity.class, WAIT);
		// Calling the video's completion listener directly stands for the intro movie playing to
		// its end.
		shadowOf((VideoView) intro.findViewById(R.id.vvIntro)).getOnCompletionListener().onCompletion(null);
		GameAreYouReadyActivity ready = AppHost.follow(GameAreYouReadyActivity.class, WAIT);
		// 0.003° of latitude is about 0.003 × 111 km ≈ 333 m, placed south of the start.
		walkTo(start[0] - 0.003, start[1], 5);
		ready.findViewById(R.id.btnReady).performClick();
		return AppHost.follow(GameFindStartActivity.class, WAIT);
	}

	static final double[] START = {52.3731, 4.8926};
	/** Hunt 1001's start and points in order: coin, arrow + question, coin, arrow + photo, coin, coin + timed, chest + standard. */
	static final double[][] ROUTE = {START, {52.3737, 4.8929}, {52.3743, 4.8932}, {52.3749, 4.8935}, {52.3755, 4.8938},
			{52.3761, 4.8941}, {52.3767, 4.8944}, {52.3773, 4.8947}};

	/** Walks to the route's point (its start is 0) and plays what the game shows there up to the next search. */
	static void playPoint(GameMainActivity game, double[][] route, int point) throws Exception {
		// route[point] is where the players stand and route[point + 1] the point they walk to, so
		// point runs from 0 to route.length − 2.
		approach(route[point], route[point + 1]);
		follow(game);
		// At most one assignment branch runs, and a point showing none goes straight on; for a
		// question, answer 1 and then answer 2 are tapped, 3 s apart, before the slide.
		if (game.findViewById(R.id.llQAContent).getVisibility() == View.VISIBLE) {
			game.findViewById(R.id.rlQAAnswer1).performClick();
			AppHost.pass(3000);
			game.findViewById(R.id.rlQAAnswer2).performClick();
			AppHost.pass(3000);
			slide(game);
		} else if (game.findViewById(R.id.rlTAContent).getVisibility() == View.VISIBLE) {
			game.findViewById(R.id.ivTATimer).performClick();
			AppHost.pass(3000);
			slide(game);
		} else if (game.findViewById(R.id.rlPAContent).getVisibility() == View.VISIBLE) {
			game.findViewById(R.id.ivTakePhoto).performClick();
			// The camera screen captures and is handed back, and follow then stops on the photo
			// result view before the slide.
			SquareCameraWithAwardActivity camera = AppHost.follow(SquareCameraWithAwardActivity.class, WAIT);
			camera.findViewById(R.id.btnCapture).performClick();
			AppHost.pass(1000);
			AppHost.back(game, camera);
			follow(game);
			slide(game);
		} else if (game.findViewById(R.id.llSAContent).getVisibility() == View.VISIBLE) {
			slide(game);
		}
		// route.length − 2 is the chest's point. Every earlier point leads to an AR page for the
		// next search, while the chest's AR page is played in playToPrize.
		if (point < route.length - 2) {
			GameARActivity ar = AppHost.follow(GameARActivity.class, WAIT);
			catchOnAr(ar);
			AppHost.back(game, ar);
			follow(game);
		}
	}

	/** From the home menu to the game screen, standing at the start. */
	GameMainActivity startGame() throws Exception {
		GameFindStartActivity findStart = startHunt(openHunt(AppHost.startToHome()));
		// 0.0029° is about 322 m short of the start, shown as 614 steps. 0.0001°, about 11 m, is
		// near enough for the start's AR page.
		walkTo(START[0] - 0.0029, START[1], 5);
		assertEquals("614 steps to the start", ((TextView) findStart.findViewById(R.id.tvSteps)).getText().toString());
		walkTo(START[0] - 0.0001, START[1], 5);
		catchOnAr(AppHost.follow(GameARActivity.class, WAIT));
		GameMainActivity game = AppHost.follow(GameMainActivity.class, WAIT);
		follow(game);
		return game;
	}

	/** Plays the points left and the chest, on to the prize. */
	static GamePrizeActivity playToPrize(GameMainActivity game, double[][] route, boolean serverDownAtTheEnd) throws Exception {
		// The position index minus one is the next point to play: a game resumed at index 5 goes
		// on with point 4, as aHuntLeftMidwayResumesAtTheNextStartAndFromTheMap shows.
		for (int p = game.getGamePlayManager().getPlayerPositionIndex() - 1; p < route.length - 1; p++)
			playPoint(game, route, p);
		GameARActivity finish = AppHost.follow(GameARActivity.class, WAIT);
		catchOnAr(finish);
		AppHost.back(game, finish);
		follow(game);
		// The server goes offline only here, so everything before the chest still reaches it while
		// the sends that follow the prize fail when asked.
		AppHost.server().setOffline(serverDownAtTheEnd);
		openChest(AppHost.follow(GameDragAndDropActivity.class, WAIT));
		GamePrizeActivity prize = AppHost.follow(GamePrizeActivity.class, WAIT);
		((RatingBar) prize.findViewById(R.id.rbHuntRating)).setRating(4);
		return prize;
	}

	static void awaitLogAndRating() throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one log and one rating must arrive; a second of either keeps the
				// condition false until the timeout.
				return AppHost.server().getLogs().size() == 1 && AppHost.server().getRatings().size() == 1;
			}
		}, WAIT);
		assertEquals("1001", AppHost.server().getLogs().get(0).getString("huntid"));
		assertEquals(4, AppHost.server().getRatings().get(0).getInt("Rating"));
	}

	@Test
	public void playsTheHuntFromTheStartToThePrize() throws Exception {
		GamePrizeActivity prize = playToPrize(startGame(), ROUTE, false);
		// One photo, from the photo assignment at route point 4.
		assertEquals(1, ((ViewGroup) prize.findViewById(R.id.llPrizePhotos)).getChildCount());
		// the reminders of a played hunt: a day after it and two weeks without pirates
		long day = 24L * 60 * 60 * 1000;
		// A day is 86,400,000 ms and two weeks 1,209,600,000 ms, each checked within one minute.
		assertEquals(day, NotificationsTest.byCode().get(AlarmUtils.DAY_AFTER_FIRST_HUNT_REQUEST_CODE).triggerAtTime - System.currentTimeMillis(), 60000);
		assertEquals(14 * day, NotificationsTest.byCode().get(AlarmUtils.TWO_WEEKS_WITHOUT_PIRATES_ALARM_REQUEST_CODE).triggerAtTime - System.currentTimeMillis(), 60000);
		prize.findViewById(R.id.btnPrizeHome).performClick();
		AppHost.follow(HomeMenuActivity.class, WAIT);
		awaitLogAndRating();
		assertFalse(PreferencesManager.getInstance().isStartedHuntAvailable("1001"));
	}

	@Test
	public void aFailedLogAndRatingAreKeptAndSentAtTheNextStart() throws Exception {
		GamePrizeActivity prize = playToPrize(startGame(), ROUTE, true);
		prize.findViewById(R.id.btnPrizeHome).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once preferences hold a stored log and a stored rating, kept after
				// the failed sends.
				return !PreferencesManager.getInstance().getStoredHuntLogs().isEmpty() && PreferencesManager.getInstance().getStoredRatings() != null;
			}
		}, WAIT);
		AppHost.server().setOffline(false);
		// Back online, a new start from the loading screen must send what was stored.
		AppHost.startToLoading();
		awaitLogAndRating();
	}

	@Test
	public void aLowBatteryWarnsBeforeTheHunt() throws Exception {
		battery(40);
		openHunt(AppHost.startToHome()).findViewById(R.id.btnPlay).performClick();
		AppHost.follow(GamePlayersChooserActivity.class, WAIT).findViewById(R.id.btStart).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AppHost.app().getString(R.string.battery_level_message), shadowOf(warning).getMessage().toString());
		// Nothing may start while the warning shows; only its positive button goes on to the theme
		// download.
		assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.follow(ThemeDownloadActivity.class, WAIT);
	}

	@Test
	public void poorGpsAccuracyOpensTheAccuracyPageAndTheGameGoesOn() throws Exception {
		GameMainActivity game = startGame();
		pressBackAndStay(game);
		// Five fixes with 100 m accuracy are sent, each 0.0002° of longitude (about 14 m) further
		// east, and they must bring up the accuracy page.
		for (int i = 0; i < 5; i++)
			walkTo(START[0], START[1] + 0.0002 * i, 100);
		final GameGPSAccuracyActivity accuracy = AppHost.follow(GameGPSAccuracyActivity.class, WAIT);
		pressBackAndStay(accuracy);
		// A 5 m fix at the start must give the page's button a click listener, which the wait
		// below polls for.
		walkTo(START[0], START[1], 5);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return accuracy.findViewById(R.id.btnGPSWarning).hasOnClickListeners();
			}
		}, WAIT);
		accuracy.findViewById(R.id.btnGPSWarning).performClick();
		AppHost.back(game, accuracy);
		playPoint(game, ROUTE, 0);
		// Point 0 leads to route point 1, a coin, hence one collectable.
		assertEquals(1, game.getGamePlayManager().getCollectablesFound());
	}

	@Test
	public void aHuntLeftMidwayResumesAtTheNextStartAndFromTheMap() throws Exception {
		GameMainActivity game = startGame();
		for (int p = 0; p < 4; p++)
			playPoint(game, ROUTE, p);
		assertTrue(PreferencesManager.getInstance().isInterruptedHuntAvailable());
		assertTrue(PreferencesManager.getInstance().isStartedHuntAvailable("1001"));
		AppHost.closeAll(); // the app is left: its screens close
		// The count is set to 1 so that the 2 checked after resuming cannot be left over from this
		// run's in-memory value.
		CurrentGameManager.getInstance().setNumberOfPlayers(1);

		AppHost.startToLoading();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertResumedAtPoint4(AppHost.follow(GameMainActivity.class, WAIT));
		AppHost.closeAll();

		CurrentGameManager.getInstance().setNumberOfPlayers(1);
		LoadingResourcesActivity loading = AppHost.startToLoading();
		// The resume is refused at start here, so the hunt must be resumable from its map marker,
		// whose dialog's positive button opens the game.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.pressNextWhenReady(loading);
		clickHuntOnMap(AppHost.follow(HomeMenuActivity.class, WAIT));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game = AppHost.follow(GameMainActivity.class, WAIT); // the map behind it has stopped
		assertResumedAtPoint4(game);
		playPoint(game, ROUTE, 4);
		// Point 4 leads to route point 5, a third coin.
		assertEquals(3, game.getGamePlayManager().getCollectablesFound());
	}

	/** The back key asks before the hunt ends: the screen stays, and No goes on with the hunt. */
	static void pressBackAndStay(android.app.Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.pass(10);
		assertFalse(screen.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	static void assertResumedAtPoint4(GameMainActivity game) {
		// Index 5 with two coins and one photo is the state after route points 1 to 4; the two
		// players come from the one press of plus.
		assertEquals(5, game.getGamePlayManager().getPlayerPositionIndex());
		assertEquals(2, game.getGamePlayManager().getCollectablesFound());
		assertEquals(1, game.getGamePlayManager().getPhotoPaths().size());
		assertEquals(2, CurrentGameManager.getInstance().getNumberOfPlayers());
	}

	/**
	 * The four collectables are dragged into the chest, which opens on the prize. A finger touches the
	 * screen where each piece is drawn, so a piece drawn off the screen cannot be picked up.
	 */
	static void openChest(GameDragAndDropActivity chest) {
		View main = chest.findViewById(R.id.btnBottomMiddle);
		// The main button is pressed once before the four drags and twice after them, with 2 s
		// between the last two presses.
		main.performClick();
		AppHost.pass(500);
		View screen = chest.getWindow().getDecorView();
		for (int i = 0; i < 4; i++) {
			// Each drag is a press on the enlarged collectable and a release on the chest's
			// centred content, with 500 ms after each.
			touchAt(screen, MotionEvent.ACTION_DOWN, chest.findViewById(R.id.ivCollectableEnlarged));
			touchAt(screen, MotionEvent.ACTION_UP, chest.findViewById(R.id.ivContentCentered));
			AppHost.pass(500);
		}
		main.performClick();
		AppHost.pass(2000);
		main.performClick();
	}

	/** A finger touches the middle of the view where the screen shows it. */
	static void touchAt(View screen, int action, View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		// Touches go to the decor view at screen coordinates, so the window's own hit testing
		// picks the view. For example, an 80 × 60 view at (100, 200) is touched at (140, 230).
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, 0));
	}
}
