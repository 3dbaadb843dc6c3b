/*
 * Robolectric tests that click through the real screens and hand each screen's result back to the
 * one that opened it. Static helpers build the path step by step: startToHome, themes, metadata
 * and toTheMap reach the map screen; at and assign place points and assignments;
 * smallHuntToOverview and save finish the hunt. Tests then check what AppHost.server() received,
 * the preferences, and the files kept on disk. startToHome fills the shared static fields loading
 * and home, which later helpers and tests reuse. Clicks whose work is posted to the main looper
 * are followed by idle(), so the next step sees their effects.
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;


import com.calnetix.R;
import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.activities.CreateHuntHintStartActivity;
import com.calnetix.activities.CreateHuntMetadataActivity;
import com.calnetix.activities.CreateHuntOverviewActivity;
import com.calnetix.activities.CrosshairTutorialActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailDraftActivity;
import com.calnetix.activities.InputTextActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.SelectPrizeActivity;
import com.calnetix.activities.SelectThemeActivity;
import com.calnetix.activities.ThankYouActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.activities.WaitingActivity;
import com.calnetix.managers.*;
import com.calnetix.squarecamera.SquareCameraWithAwardActivity;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;
import com.melletix.entities.AssignementAnswer;
import com.melletix.entities.TreasureAssignment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating an outdoor hunt from the home menu, as a user: mini or mega, theme, points and assignments on
 * the map (the crosshair sits on the camera target), route, prize, save; the mini limit, drafts and
 * saving without network.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateHuntTest {

	/**
	 * Point n sits n * STEP north of (LAT, LNG), so points n apart are about n * 60 m apart; tests
	 * pick n to reach set route lengths.
	 */
	static final double LAT = 52.3700, LNG = 4.8900, STEP = 0.00054; // about 60 m

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	/**
	 * Set by startToHome and reused by later steps; being static, they are overwritten by each
	 * call to startToHome.
	 */
	static LoadingResourcesActivity loading;
	static HomeMenuActivity home;

	/** From the launcher to the home menu (AppHost.startToHome), keeping the loading screen to close it later. */
	static HomeMenuActivity startToHome() throws Exception {
		// Written with commit, which is synchronous, so the value is stored before the launch
		// reads preferences.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("welcomeScreenShown", true).commit();
		loading = AppHost.startToLoading();
		AppHost.pressNextWhenReady(loading);
		return home = AppHost.follow(HomeMenuActivity.class, 10000);
	}

	static void idle() {
		// Runs every task queued on the main looper, including those posted by the clicks just
		// made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void returnTo(Activity caller, Activity callee) {
		// Robolectric does not hand results back by itself: this delivers the callee's result code
		// and data to the caller, matched by the callee's own intent, then idles so the caller's
		// handling of it runs.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	static SupportMapFragment mapFragment(FragmentManager manager) {
		// Depth-first through the fragments and their children; a null list from getFragments is
		// treated as empty, and null entries in it are skipped.
		for (Fragment f : manager.getFragments() == null ? new ArrayList<Fragment>() : manager.getFragments()) {
			if (f instanceof SupportMapFragment)
				return (SupportMapFragment) f;
			SupportMapFragment inner = f == null ? null : mapFragment(f.getChildFragmentManager());
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** The map a screen shows. */
	static GoogleMap map(FragmentActivity activity) {
		// The one-element array lets the anonymous callback hand the map out; it stays null if the
		// callback has not run by the time idle returns.
		final GoogleMap[] map = new GoogleMap[1];
		mapFragment(activity.getSupportFragmentManager()).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		idle();
		return map[0];
	}

	/** Pans the map so the crosshair is on the n-th point north of the start, and presses a crosshair button. */
	static void at(CreateHuntActivity create, int n, int button) {
		// Zoom 18 is fixed for every point; idle lets the camera move land before the button is
		// pressed.
		map(create).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + n * STEP, LNG), 18));
		idle();
		create.findViewById(button).performClick();
		idle();
	}

	/** Types into a field through InputTextActivity. */
	static void type(Activity screen, View field, String text) throws Exception {
		// Clicking the field opens the text input screen; its accepted text comes back to screen
		// through returnTo.
		field.performClick();
		InputTextActivity input = AppHost.follow(InputTextActivity.class, 5000);
		((EditText) input.findViewById(R.id.etInput)).setText(text);
		input.findViewById(R.id.btnAccept).performClick();
		returnTo(screen, input);
	}

	/** From the home menu to the map of a new hunt with the first free theme. */
	static CreateHuntActivity startCreating(boolean mega) throws Exception {
		return chooseTheme(themes(mega));
	}

	/** From the home menu to the themes of a new hunt. */
	static SelectThemeActivity themes(boolean mega) throws Exception {
		startToHome();
		home.findViewById(R.id.btCreate).performClick();
		CreateHuntHintStartActivity hint = AppHost.follow(CreateHuntHintStartActivity.class, 5000);
		hint.findViewById(mega ? R.id.btnBuyMega : R.id.btnMini).performClick();
		return AppHost.follow(SelectThemeActivity.class, 5000);
	}

	/** The theme card shown is chosen, downloaded first when it is not on the phone, on to the map of the new hunt. */
	static CreateHuntActivity chooseTheme(SelectThemeActivity select) throws Exception {
		return toTheMap(metadata(select));
	}

	/** The theme card shown is chosen, downloaded first when it is not on the phone, on to the size of the hunt. */
	static CreateHuntMetadataActivity metadata(SelectThemeActivity select) throws Exception {
		ViewPager pager = (ViewPager) select.findViewById(R.id.vpContent);
		// Each page carries the tag "Tag" plus its index, so this finds the page now on view.
		View page = pager.findViewWithTag("Tag" + pager.getCurrentItem());
		if (page.findViewById(R.id.btFtrSelect).getVisibility() == View.VISIBLE)
			page.findViewById(R.id.btFtrSelect).performClick(); // shows Download when the theme is not on the phone
		// Checked after the select click, since that click can make the Download button visible.
		if (page.findViewById(R.id.btFtrDownload).getVisibility() == View.VISIBLE) {
			page.findViewById(R.id.btFtrDownload).performClick();
			ThemeDownloadActivity download = AppHost.follow(ThemeDownloadActivity.class, 5000);
			waitUntilFinished(download);
			returnTo(select, download);
		}
		return AppHost.follow(CreateHuntMetadataActivity.class, 5000);
	}

	/** Next on the hunt's size and past the tutorial, on to the map of the new hunt. */
	static CreateHuntActivity toTheMap(CreateHuntMetadataActivity meta) throws Exception {
		meta.findViewById(R.id.btnNext).performClick();
		CrosshairTutorialActivity tutorial = AppHost.follow(CrosshairTutorialActivity.class, 5000);
		tutorial.findViewById(R.id.btTutorialSkip).performClick();
		returnTo(meta, tutorial);
		return AppHost.follow(CreateHuntActivity.class, 5000);
	}

	/** The last page of the assignment pager: the editor of a new assignment. */
	static View editor(CreateHuntActivity create) {
		ViewPager pager = (ViewPager) create.findViewById(R.id.vpContent);
		// Steps right one page at a time, passing 100 ms before each click so the previous move
		// settles; the loop stops on the page at count - 1.
		while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
			AppHost.pass(100);
			create.findViewById(R.id.ivNavigateRight).performClick();
		}
		AppHost.pass(100);
		// The page is picked out among the pager's children by its title field, not by position;
		// null when no child has one.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.txtAssignmentTitle) != null)
				return pager.getChildAt(i);
		return null;
	}

	/** Opens the panel of an assignment kind and chooses the first one offered, or with a title types a new one. */
	static void assign(CreateHuntActivity create, int kind, String title, String description) throws Exception {
		// kind is the id of the panel's button, such as R.id.ivTimerAssignment.
		create.findViewById(kind).performClick();
		idle();
		// With a null title the first offered assignment is chosen unchanged, and description is
		// not used.
		if (title != null) {
			View editor = editor(create);
			type(create, editor.findViewById(R.id.txtAssignmentTitle), title);
			type(create, editor.findViewById(R.id.txtAssignmentDescription), description);
		}
		create.findViewById(R.id.ivAssignmentsChoose).performClick();
		idle();
		if (title != null) // do not keep it among my own assignments
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	static void answer(int button) {
		// button is one of the DialogInterface.BUTTON_ constants and is pressed on the latest
		// dialog shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static void waitUntilFinished(final Activity activity) throws Exception {
		// 20000 ms is the limit handed to AppHost.waitFor for the screen to start finishing.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		}, 20000);
	}

	static int credits() {
		// Mega credits are read from PreferencesManager, so a test sees spent or granted credits
		// there.
		return PreferencesManager.getInstance().getNumberOfMegaHunts();
	}

	/** Six points, a stock assignment on the second, then route, prize and overview. */
	static CreateHuntOverviewActivity smallHuntToOverview() throws Exception {
		return smallHuntToOverview(startCreating(false));
	}

	static CreateHuntOverviewActivity smallHuntToOverview(CreateHuntActivity create) throws Exception {
		// Six points 60 m apart span about 300 m, well under the 750 m at which a Mini asks for a
		// Mega credit.
		at(create, 0, R.id.btCrosshairPoint);
		at(create, 1, R.id.btCrosshairAssignment);
		assign(create, R.id.ivStandardAssignment, null, null);
		for (int n = 2; n < 6; n++)
			at(create, n, R.id.btCrosshairPoint);
		// Two presses of Next: the first is idled, the second opens the prize screen, whose shown
		// prize is selected.
		create.findViewById(R.id.btnNext).performClick();
		idle();
		create.findViewById(R.id.btnNext).performClick();
		AppHost.follow(SelectPrizeActivity.class, 5000).findViewById(R.id.btFtrSelect).performClick();
		return AppHost.follow(CreateHuntOverviewActivity.class, 5000);
	}

	/** Save on the overview, confirmed, through the waiting screen. */
	static void save(CreateHuntOverviewActivity overview) throws Exception {
		overview.findViewById(R.id.btCreateHuntOverviewSave).performClick();
		idle();
		// Positive confirms the save question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the waiting screen opens before the server's answer is heard, as on a phone
		Intent next = null;
		// getNextStartedActivity pops started intents one at a time; when none is queued, one
		// main-looper task runs, and intents for other screens are passed over until the
		// WaitingActivity one appears.
		while (next == null || !next.getComponent().getClassName().equals(WaitingActivity.class.getName()))
			if ((next = shadowOf(AppHost.app()).getNextStartedActivity()) == null)
				shadowOf(Looper.getMainLooper()).runOneTask();
		// The waiting screen is opened from its intent, waited on until it finishes, and its
		// result goes back to the overview.
		WaitingActivity waiting = AppHost.open(next);
		waitUntilFinished(waiting);
		returnTo(overview, waiting);
	}

	/** My hunts on the map, from the home menu. */
	static MainActivity myHuntsMap(HomeMenuActivity home) throws Exception {
		home.findViewById(R.id.btPlayMyHunts).performClick();
		MainActivity main = AppHost.follow(MainActivity.class, 5000);
		AppHost.pass(2000);
		return main;
	}

	static Marker markerAt(MainActivity main, double lat, double lng) {
		// Coordinates are compared exactly, so the marker must sit on the very values given.
		for (Marker m : map(main).getMarkers())
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lng)
				return m;
		return null;
	}

	@Test
	public void aMegaHuntIsMadeFromTheHomeMenuAndPostedToTheServer() throws Exception {
		// One Mega credit is granted up front; credits() == 0 later shows it was spent.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putInt("numberOfMegaHunts", 1).commit();
		CreateHuntActivity create = startCreating(true);
		at(create, 0, R.id.btCrosshairPoint);
		at(create, 1, R.id.btCrosshairAssignment);
		assign(create, R.id.ivStandardAssignment, null, null);
		at(create, 2, R.id.btCrosshairAssignment);
		assign(create, R.id.ivTimerAssignment, "Hop", "Hop on one leg to the tree.");
		at(create, 3, R.id.btCrosshairAssignment);
		assign(create, R.id.ivPhotoAssignment, null, null);
		at(create, 4, R.id.btCrosshairAssignment);
		assign(create, R.id.ivQuestionAssignment, null, null);
		// Points 5 to 7 make eight points in all; the undo that follows removes one of them.
		for (int n = 5; n < 8; n++)
			at(create, n, R.id.btCrosshairPoint);
		create.findViewById(R.id.btCrosshairUndo).performClick();
		idle();
		create.findViewById(R.id.btnNext).performClick();
		idle();
		create.findViewById(R.id.btnNext).performClick();
		SelectPrizeActivity prize = AppHost.follow(SelectPrizeActivity.class, 5000);
		ViewPager prizes = (ViewPager) prize.findViewById(R.id.vpContent);
		// The last page holds the fields of an own prize, typed and clicked next.
		prizes.setCurrentItem(prizes.getAdapter().getCount() - 1); // my own prize: a title and a photo
		type(prize, prize.findViewById(R.id.txtCustomPrizeTitle), "Ice cream");
		prize.findViewById(R.id.ivCustomPrizeFrame).performClick();
		idle();
		// The first item of the list dialog leads to the square camera, as the follow below
		// expects; the captured photo's result goes back to the prize screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SquareCameraWithAwardActivity camera = AppHost.follow(SquareCameraWithAwardActivity.class, 5000);
		camera.findViewById(R.id.btnCapture).performClick();
		returnTo(prize, camera);
		prize.findViewById(R.id.btFtrSelect).performClick();
		CreateHuntOverviewActivity overview = AppHost.follow(CreateHuntOverviewActivity.class, 5000);
		save(overview);
		ThankYouActivity thanks = AppHost.follow(ThankYouActivity.class, 5000);

		List<JSONObject> hunts = AppHost.server().getHunts();
		JSONObject hunt = hunts.get(hunts.size() - 1);
		assertEquals("MEGA", hunt.getString("Description"));
		assertEquals(7, hunt.getJSONArray("Arrows").length() + hunt.getJSONArray("Coins").length() + 2); // eight points, one undone
		JSONArray assignments = hunt.getJSONArray("Assignments");
		StringBuilder kinds = new StringBuilder();
		for (int i = 0; i < assignments.length(); i++)
			kinds.append(assignments.getJSONObject(i).getInt("AssignmentType"));
		// Types in placing order, points 1 to 4: standard 0, timer 4, photo 1, question 2.
		assertEquals("0412", kinds.toString());
		assertEquals("Hop", assignments.getJSONObject(1).getString("Title"));
		// The fourth assignment is the first stock question offered; its second answer is checked.
		assertEquals("Two", assignments.getJSONObject(3).getJSONArray("Answers").getJSONObject(1).getString("AnswerText"));
		assertEquals(0, credits());
		JSONObject chest = hunt.getJSONObject("TreasureChest");
		// The own prize is posted with PrizeId 0, and its photo must be a file in the prizes
		// folder.
		assertEquals(0, chest.getInt("PrizeId"));
		assertEquals("Ice cream", chest.getString("Title"));
		assertTrue(new File(FilesDownloader.getDirForSubfolder("prizes"), chest.getString("Image")).isFile());

		thanks.findViewById(R.id.btHome).performClick();
		MainActivity main = myHuntsMap(AppHost.follow(HomeMenuActivity.class, 5000));
		JSONObject start = hunt.getJSONObject("StartPoint");
		assertNotNull(markerAt(main, start.getDouble("Latitude"), start.getDouble("Longitude")));
	}

	@Test
	public void aMiniRouteOver750MetresAsksForACreditAndWithoutOneStaysMini() throws Exception {
		CreateHuntActivity create = startCreating(false);
		for (int n = 0; n < 5; n++)
			at(create, 3 * n, R.id.btCrosshairPoint); // 180 m apart: the fifth point makes 720 m
		TextView miniMega = (TextView) create.findViewById(R.id.tvMiniMega);
		assertEquals("MINI", miniMega.getText().toString());
		// Point 15 makes the route 5 * 180 = 900 m, past 750 m.
		at(create, 15, R.id.btCrosshairPoint);
		assertEquals("MEGA", miniMega.getText().toString()); // asked: buy a Mega credit?
		// Declining the credit undoes both the Mega switch and the point that caused it, leaving
		// five points and no credit spent.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("MINI", miniMega.getText().toString());
		assertEquals(5, create.getMapPoints().size());
		assertEquals(0, credits());
	}

	@Test
	public void aHalfMadeHuntIsKeptAsADraftOnTheMapContinuedAndDeleted() throws Exception {
		CreateHuntActivity create = startCreating(false);
		at(create, 0, R.id.btCrosshairPoint);
		at(create, 1, R.id.btCrosshairPoint);
		// Closing midway asks whether to keep the hunt; positive keeps it as a draft and finishes
		// the screen.
		create.findViewById(R.id.btHdrClose).performClick();
		idle();
		answer(DialogInterface.BUTTON_POSITIVE); // keep it as a draft
		assertTrue(create.isFinishing());
		assertEquals(1, PreferencesManager.getInstance().getAllDraftHunts(create).size());

		// home still holds the menu from startToHome and is reused to open my hunts.
		MainActivity main = myHuntsMap(home);
		// The draft's marker sits on its first point.
		Marker marker = markerAt(main, create.getMapPoints().get(0).getPoint().latitude, create.getMapPoints().get(0).getPoint().longitude);
		map(main).clickMarker(marker);
		HuntDetailDraftActivity draft = AppHost.follow(HuntDetailDraftActivity.class, 5000);
		draft.findViewById(R.id.btnEdit).performClick();
		CreateHuntActivity continued = AppHost.follow(CreateHuntActivity.class, 5000);
		assertEquals(2, continued.getMapPoints().size());
		assertEquals(2, map(continued).getMarkers().size());

		// Delete is pressed on the draft detail screen opened before, whose instance is still
		// held.
		draft.findViewById(R.id.btnDelete).performClick();
		assertEquals(0, PreferencesManager.getInstance().getAllDraftHunts(draft).size());
	}

	@Test
	public void aHuntSavedWithoutNetworkIsKeptAndUploadedAtTheNextStart() throws Exception {
		CreateHuntOverviewActivity overview = smallHuntToOverview();
		// Offline is set only after the hunt is built, so just the save fails to reach the server.
		AppHost.server().setOffline(true);
		int before = AppHost.server().getHunts().size();
		save(overview);
		AppHost.follow(ThankYouActivity.class, 5000);
		String id = NewHuntPreserverManager.getInstance().getHunt().getHuntId();
		// The kept file is hunts/uploads/<hunt id> under the app's external files folder when
		// storage is mounted, otherwise under the cache folder.
		File kept = new File(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory(), "Android/data/com.calnetix/files") : AppHost.app().getCacheDir(), "hunts/uploads/" + id);
		assertTrue(kept.getPath(), kept.isFile());
		assertEquals(before, AppHost.server().getHunts().size());

		// closeAll and newProcess start the app over; the kept hunt must be uploaded during the
		// start to the home menu.
		AppHost.server().setOffline(false); // the next start, in a new process
		AppHost.closeAll();
		AppHost.newProcess();
		startToHome();
		assertEquals(before + 1, AppHost.server().getHunts().size());
		// The kept file is removed once it has been uploaded.
		assertFalse(kept.exists());
	}

	@Test
	public void anAssignmentWithoutTitleOrDescriptionCannotBeChosen() throws Exception {
		CreateHuntActivity create = startCreating(false);
		at(create, 0, R.id.btCrosshairPoint);
		at(create, 1, R.id.btCrosshairAssignment);
		create.findViewById(R.id.ivStandardAssignment).performClick();
		idle();
		View editor = editor(create);
		View choose = create.findViewById(R.id.ivAssignmentsChoose);
		// A title alone leaves choose disabled; both fields are needed, and a title of only a
		// space counts as empty.
		type(create, editor.findViewById(R.id.txtAssignmentTitle), "Hop");
		assertFalse(choose.isEnabled());
		type(create, editor.findViewById(R.id.txtAssignmentDescription), "Hop to the tree.");
		assertTrue(choose.isEnabled());
		type(create, editor.findViewById(R.id.txtAssignmentTitle), " ");
		assertFalse(choose.isEnabled());
	}

	@Test
	public void theHuntsSizeOutlastsAPauseAndAHeldButtonStopsWhenTheTouchIsCancelled() throws Exception {
		CreateHuntMetadataActivity meta = metadata(themes(false));
		View plus = meta.findViewById(R.id.btChildrenPlus);
		TextView children = (TextView) meta.findViewById(R.id.tvChildrenValue);
		// A single down-up tap moves the children count one step; that text is the reference for
		// the pause check.
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		String shown = children.getText().toString();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(meta); // another app comes in front
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(meta);
		assertEquals(shown, children.getText().toString());
		// Held down, the button keeps stepping; after ACTION_CANCEL the value must not change over
		// the following second.
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppHost.pass(600); // held: the value steps on
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		shown = children.getText().toString();
		AppHost.pass(1000);
		assertEquals(shown, children.getText().toString());
	}

	@Test
	public void onlyAnOwnSavedQuestionOffersDeleteAndIsDeleted() throws Exception {
		// Type 2 is the question type, as the posted kinds in the Mega test show; the empty stock
		// id and four answers, the first one correct, complete the own question.
		TreasureAssignment own = new TreasureAssignment(); // as the question form keeps it when asked to
		own.setType(2);
		own.setTitle("Which colour is the door?");
		own.setStockAssignmentId("");
		for (int i = 0; i < 4; i++)
			own.getAnswers().add(new AssignementAnswer("Colour " + i, i == 0, i));
		Utils.saveAssignment(own);
		CreateHuntActivity create = startCreating(false);
		at(create, 0, R.id.btCrosshairPoint);
		at(create, 1, R.id.btCrosshairAssignment);
		create.findViewById(R.id.ivQuestionAssignment).performClick();
		idle();
		ViewPager pager = (ViewPager) create.findViewById(R.id.vpContent);
		View delete = create.findViewById(R.id.ivDeleteAssignment);
		assertEquals(View.INVISIBLE, delete.getVisibility()); // a stock question
		// Here count - 2 is the own question, and count - 1 the editor of a new one.
		pager.setCurrentItem(pager.getAdapter().getCount() - 2, false); // swiped to my own question
		idle();
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming deletion leaves no saved own assignments.
		assertEquals(0, Utils.loadCustomAssignments().size());
	}

	@Test
	public void aRouteIsGeneratedAroundThePlayerThroughTheRouteService() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		here.setTime(System.currentTimeMillis());
		// The simulated GPS fix at (LAT, LNG) is where the route is generated around.
		shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		final CreateHuntActivity create = startCreating(false);
		((EditText) create.findViewById(R.id.etLen)).setText("600");
		((RadioButton) create.findViewById(R.id.rbTriangle)).setChecked(true);
		create.findViewById(R.id.btnGenerate).performClick();
		// Generation counts as done once isArrayFinalized turns true, within 20 s.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return create.isArrayFinalized();
			}
		}, 20000);
		String asked = null;
		// Doubles print in shortest form, so the origin reads 52.37,4.89 in the logged request
		// line.
		for (String request : AppHost.server().getRequestLog())
			if (request.startsWith("GET /ws/directions/json?origin=" + LAT + "," + LNG))
				asked = request;
		assertNotNull(asked);
		List<Marker> markers = map(create).getMarkers();
		assertTrue(markers.size() > 3);
		assertEquals(markers.get(0).getPosition(), markers.get(markers.size() - 1).getPosition()); // back at the start
		// a tap on a generated point takes an assignment, which the saved hunt holds
		map(create).clickMarker(markers.get(1));
		idle();
		assertEquals(View.VISIBLE, create.findViewById(R.id.rlAssignmentsFullContent).getVisibility());
		assign(create, R.id.ivStandardAssignment, null, null);
		// A single Next leads to the prize screen here, where the shown prize is chosen.
		create.findViewById(R.id.btnNext).performClick();
		AppHost.follow(SelectPrizeActivity.class, 5000).findViewById(R.id.btFtrSelect).performClick();
		save(AppHost.follow(CreateHuntOverviewActivity.class, 5000));
		List<JSONObject> hunts = AppHost.server().getHunts();
		// Only the one assignment placed on the generated point is posted.
		assertEquals(1, hunts.get(hunts.size() - 1).getJSONArray("Assignments").length());
	}
}
