/*
 * Drives the hunt editor through the real screens under Robolectric. setUp stores an own copy of a
 * server hunt, and each test then goes from the home menu through the my-hunts map, the hunt
 * detail and the editor by way of openEditor. After acting, each test checks both the hunt stored
 * on the AppHost server and what the app then shows. openEditor fills main, map, detail, edit and
 * editMap in that order, so it must run before a test body reads any of them. Server work ends on
 * a WaitingActivity, which finishWaiting polls until it closes and then hands its result back.
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calnetix.R;
import com.calnetix.activities.EditHuntActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.InputTextActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.WaitingActivity;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.HuntsUploadManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.melletix.entities.TreasureHunt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An own hunt edited and deleted from its detail screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EditHuntTest {

	/**
	 * Server hunt 1001 stored again as 3001 under this app's username; the unsaved-hunt test
	 * reuses it under a temporary id.
	 */
	private JSONObject own;
	private MainActivity main;
	private GoogleMap map;
	private HuntDetailActivity detail;
	private EditHuntActivity edit;
	private GoogleMap editMap;

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		// The app caches its username in the PreferencesManager singleton across tests: use that one.
		PreferencesManager.getInstance().setContext(AppHost.app());
		// Parsing the string builds a separate object, so the puts below change only this copy and
		// never the server's hunt 1001.
		own = new JSONObject(AppHost.server().getHunt("1001").toString());
		// The creator is the username from the same PreferencesManager the app reads, which is
		// what puts the hunt on the my-hunts map opened later.
		own.put("HuntId", "3001").put("Title", "My own walk").put("Creator", PreferencesManager.getInstance().getUsername());
		AppHost.server().addHunt(own);
	}

	/** The app's managers are singletons: no refresh may still run, no screen may still listen, when the next test starts. */
	@After
	public void tearDown() throws Exception {
		// waitFor re-evaluates the condition until it holds or 20000 ms pass; it must come before
		// closeAll so no running download reports to a closed screen.
		AppHost.waitFor(() -> !HuntsDownloadManager.getInstance().isUpdateInProgress(), 20000);
		AppHost.closeAll();
	}

	@Test
	public void anEditedHuntReachesTheServerAndTheDetailShowsIt() throws Exception {
		openEditor(AppHost.startToHome(), "My own walk");
		// the chest's assignment gets a new title and description typed on the editor page
		editMap.clickMarker(editMap.getMarkers().get(7));
		// The assignment fields sit on the pager's last page; getCount() - 1 selects it, e.g.
		// index 3 when there are four pages.
		ViewPager pager = edit.vpContent;
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		// Lets the page switch take effect before type() searches the window for the visible
		// fields.
		AppHost.pass(10);
		type(R.id.txtAssignmentTitle, "Loud song");
		type(R.id.txtAssignmentDescription, "Sing as loud as you can.");
		edit.findViewById(R.id.ivAssignmentsChoose).performClick();
		ShadowDialog.getLatestDialog().dismiss(); // keep the typed assignment for this hunt only
		// the photo assignment of the second arrow is taken off the hunt
		editMap.clickMarker(editMap.getMarkers().get(4));
		edit.findViewById(R.id.btnRemoveAssignmentFromHunt).performClick();
		edit.findViewById(R.id.btnSave).performClick();
		// Saving runs behind a WaitingActivity; its result goes to edit, then edit's result to
		// detail and detail's to main, closing the screens in that order.
		finishWaiting(edit, AppHost.follow(WaitingActivity.class, 10000));
		AppHost.back(detail, edit);
		AppHost.back(main, detail);

		// The hunt starts with four assignments (the save-error test asserts four after a failed
		// save); one is removed and the chest's is retitled, leaving three.
		JSONObject saved = AppHost.server().getHunt("3001");
		assertEquals(3, saved.getJSONArray("Assignments").length());
		assertTrue(saved.getJSONArray("Assignments").toString().contains("\"Title\":\"Loud song\""));
		assertTrue(saved.getJSONArray("Assignments").toString().contains("Sing as loud as you can."));
		AppHost.waitFor(() -> { // the list is downloaded again after the edit
			String calls = AppHost.server().getRequestLog().toString();
			// Searches for the first list download from the edit call's position onward; a missing
			// GET gives -1, which is never greater than the POST's position, so the wait goes on.
			return calls.indexOf("GET /ws/hunts/user/", calls.indexOf("POST /ws/hunts/edit/3001")) > calls.indexOf("POST /ws/hunts/edit/3001");
		}, 10000);
		// The marker is tapped only after that download, so the detail screen is built from the
		// refreshed list.
		map.clickMarker(marker(map, "My own walk"));
		detail = AppHost.follow(HuntDetailActivity.class, 10000);
		assertTrue(AppHost.describe(detail).contains("3 assignments"));
	}

	@Test
	public void aHuntNeverSavedIsEditedLocallyAndUploadedAtTheNextStart() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		// as the overview screen keeps a hunt whose create call failed
		own.put("HuntId", "temp" + own.getString("Creator") + "1").put("Title", "Unsaved walk");
		// Registered after the home screen is up but before openEditor, so the my-hunts map opened
		// next lists the unsaved hunt.
		HuntsUploadManager.getInstance().addNotSavedHunt(new TreasureHunt(own));
		openEditor(home, "Unsaved walk");
		editMap.clickMarker(editMap.getMarkers().get(4));
		edit.findViewById(R.id.btnRemoveAssignmentFromHunt).performClick();
		edit.findViewById(R.id.btnSave).performClick();
		// The editor ends with result code 28469, and the loop below proves no edit call reached
		// the server, so the change stayed on the phone.
		assertEquals(28469, shadowOf(edit).getResultCode());
		for (String call : AppHost.server().getRequestLog())
			assertFalse(call, call.contains("/hunts/edit/"));

		// A second start uploads the pending hunt; the test reads it back under id 2001 and
		// expects the removal to be kept, three of four assignments.
		AppHost.startToHome();
		JSONObject uploaded = AppHost.server().getHunt("2001");
		assertEquals("Unsaved walk", uploaded.getString("Title"));
		assertEquals(3, uploaded.getJSONArray("Assignments").length());
	}

	@Test
	public void aDeletedHuntLeavesTheServerAndTheMap() throws Exception {
		openEditor(AppHost.startToHome(), "My own walk");
		delete();
		finishWaiting(edit, AppHost.follow(WaitingActivity.class, 10000));
		AppHost.back(detail, edit);
		AppHost.back(main, detail);
		assertNull(AppHost.server().getHunt("3001"));
		AppHost.waitFor(() -> marker(map, "My own walk") == null, 10000); // once the list is refreshed
	}

	@Test
	public void aServerErrorOnDeleteIsShownAndTheHuntStays() throws Exception {
		openEditor(AppHost.startToHome(), "My own walk");
		// From here the server fails its calls until setOffline(false).
		AppHost.server().setOffline(true);
		WaitingActivity waiting;
		synchronized (AppHost.server()) { // the server answers once the waiting screen is up, as on a phone
			delete();
			waiting = AppHost.follow(WaitingActivity.class, 10000);
		}
		finishWaiting(edit, waiting);
		// The failure shows the server_error_message string as a toast rather than closing the
		// editor.
		assertEquals(edit.getString(R.string.server_error_message), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// Back online, both the stored hunt and its marker prove the failed delete changed
		// nothing.
		AppHost.server().setOffline(false);
		assertNotNull(AppHost.server().getHunt("3001"));
		assertNotNull(marker(map, "My own walk"));
	}

	/** My hunts on the map, the hunt's marker, its detail, EDIT. */
	@Test
	public void aServerErrorOnSaveKeepsTheEditorAndTheHunt() throws Exception {
		openEditor(AppHost.startToHome(), "My own walk");
		editMap.clickMarker(editMap.getMarkers().get(4));
		edit.findViewById(R.id.btnRemoveAssignmentFromHunt).performClick();
		AppHost.server().setOffline(true);
		WaitingActivity waiting;
		synchronized (AppHost.server()) {
			edit.findViewById(R.id.btnSave).performClick();
			waiting = AppHost.follow(WaitingActivity.class, 10000);
		}
		finishWaiting(edit, waiting);
		assertFalse(edit.isFinishing());
		// Only the start of the toast is compared.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error while saving"));
		AppHost.server().setOffline(false);
		// Still four assignments: the removal made in the editor was never stored.
		assertEquals(4, AppHost.server().getHunt("3001").getJSONArray("Assignments").length());
	}

	/**
	 * Each follow waits up to 10 s for the named screen to be started and returns it. The
	 * explanation dialog that appears when the editor opens is dismissed, so a later
	 * getLatestDialog call returns a newer dialog.
	 */
	private void openEditor(HomeMenuActivity home, String title) throws Exception {
		home.findViewById(R.id.btPlayMyHunts).performClick();
		main = AppHost.follow(MainActivity.class, 10000);
		map = mapOf(main);
		map.clickMarker(marker(map, title));
		detail = AppHost.follow(HuntDetailActivity.class, 10000);
		detail.findViewById(R.id.btnCustomize).performClick();
		edit = AppHost.follow(EditHuntActivity.class, 10000);
		ShadowDialog.getLatestDialog().dismiss(); // the explanation
		editMap = mapOf(edit);
	}

	/**
	 * Taps delete and confirms with the alert's positive button; the cast expects the confirmation
	 * to be a platform AlertDialog.
	 */
	private void delete() {
		edit.findViewById(R.id.btnDelete).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the waiting screen to close, and hands its result back. */
	private void finishWaiting(Activity caller, final WaitingActivity waiting) throws Exception {
		// Each poll first lets 500 ms pass and then checks whether the waiting screen is
		// finishing, for up to 20 s; back then delivers its result to caller.
		AppHost.waitFor(() -> {
			AppHost.pass(500);
			return waiting.isFinishing();
		}, 20000);
		AppHost.back(caller, waiting);
	}

	/**
	 * Gives the fragment 10 ms and returns whatever onMapReady stored, which is null if it has not
	 * run yet; MapTest.mapOf polls instead. The one-element array lets the anonymous callback
	 * write the result.
	 */
	static GoogleMap mapOf(FragmentActivity activity) {
		final GoogleMap[] found = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				found[0] = m;
			}
		});
		AppHost.pass(10);
		return found[0];
	}

	/**
	 * Returns the first marker whose title matches exactly, or null; calling equals on title lets
	 * markers without a title be skipped.
	 */
	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		return null;
	}

	/** Taps the shown text field and types the text on the input screen it opens. */
	private void type(int field, String text) throws Exception {
		// Several pager pages can carry the same id, so only the EditText that is both matching
		// and shown gets the click, which opens the input screen.
		for (View v : allViews(edit.getWindow().getDecorView()))
			if (v.getId() == field && v.isShown() && v instanceof EditText)
				v.performClick();
		InputTextActivity input = AppHost.follow(InputTextActivity.class, 5000);
		((EditText) input.findViewById(R.id.etInput)).setText(text);
		input.findViewById(R.id.btnAccept).performClick();
		// Hands the input screen's result back to the editor, which is how the typed text reaches
		// the field.
		AppHost.back(edit, input);
	}

	/**
	 * Depth-first, each parent listed before its children; a view that is not a ViewGroup gives a
	 * list holding only itself.
	 */
	static List<View> allViews(View v) {
		List<View> list = new java.util.ArrayList<View>();
		list.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				list.addAll(allViews(((ViewGroup) v).getChildAt(i)));
		return list;
	}
}
