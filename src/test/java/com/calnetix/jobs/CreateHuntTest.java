package com.calnetix.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import com.calnetix.activities.CreateHuntOverviewActivity;
import com.calnetix.activities.SelectPrizeActivity;
import com.calnetix.activities.ThankYouActivity;
import com.calnetix.activities.WaitingActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.calnetix.R;
import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.activities.CreateHuntHintStartActivity;
import com.calnetix.activities.CreateHuntMetadataActivity;
import com.calnetix.activities.CrosshairTutorialActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.InputTextActivity;
import com.calnetix.activities.MainActivity;
import com.google.android.gms.maps.model.Marker;
import com.calnetix.activities.SelectThemeActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.standin.AppHost;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateHuntTest {

	static final double LAT = 52.3700, LNG = 4.8900, STEP = 0.00054; // about 60 m

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void returnTo(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	static SupportMapFragment mapFragment(FragmentManager manager) {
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
		map(create).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + n * STEP, LNG), 18));
		idle();
		create.findViewById(button).performClick();
		idle();
	}

	/** Types into a field through InputTextActivity. */
	static void type(CreateHuntActivity create, View field, String text) throws Exception {
		field.performClick();
		InputTextActivity input = AppHost.follow(InputTextActivity.class, 5000);
		((EditText) input.findViewById(R.id.etInput)).setText(text);
		input.findViewById(R.id.btnAccept).performClick();
		returnTo(create, input);
	}

	/** From the home menu to the map of a new hunt with the first free theme. */
	static CreateHuntActivity startCreating(boolean mega) throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		home.findViewById(R.id.btCreate).performClick();
		CreateHuntHintStartActivity hint = AppHost.follow(CreateHuntHintStartActivity.class, 5000);
		hint.findViewById(mega ? R.id.btnBuyMega : R.id.btnMini).performClick();
		SelectThemeActivity select = AppHost.follow(SelectThemeActivity.class, 5000);
		ViewPager pager = (ViewPager) select.findViewById(R.id.vpContent);
		View page = pager.findViewWithTag("Tag" + pager.getCurrentItem());
		page.findViewById(R.id.btFtrDownload).performClick();
		final ThemeDownloadActivity download = AppHost.follow(ThemeDownloadActivity.class, 5000);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return download.isFinishing();
			}
		}, 30000);
		returnTo(select, download);
		CreateHuntMetadataActivity meta = AppHost.follow(CreateHuntMetadataActivity.class, 5000);
		meta.findViewById(R.id.btnNext).performClick();
		CrosshairTutorialActivity tutorial = AppHost.follow(CrosshairTutorialActivity.class, 5000);
		tutorial.findViewById(R.id.btTutorialSkip).performClick();
		returnTo(meta, tutorial);
		return AppHost.follow(CreateHuntActivity.class, 5000);
	}

	/** Opens the assignment panel of the given kind and chooses the page the pager shows, or types a new one on the last page. */
	static void assign(CreateHuntActivity create, int kind, String title, String description) throws Exception {
		create.findViewById(kind).performClick();
		idle();
		if (title != null) {
			ViewPager pager = (ViewPager) create.findViewById(R.id.vpContent);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			idle();
			type(create, pager.findViewById(R.id.txtAssignmentTitle), title);
			type(create, pager.findViewById(R.id.txtAssignmentDescription), description);
		}
		create.findViewById(R.id.ivAssignmentsChoose).performClick();
		idle();
		if (title != null) // do not keep it among my own assignments
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static void waitUntilFinished(final Activity activity) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		}, 20000);
	}

	static int credits() {
		return PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getInt("numberOfMegaHunts", -1);
	}

	/** Six points, a stock assignment on the second, then route, prize and overview. */
	static CreateHuntOverviewActivity smallHuntToOverview() throws Exception {
		CreateHuntActivity create = startCreating(false);
		at(create, 0, R.id.btCrosshairPoint);
		at(create, 1, R.id.btCrosshairAssignment);
		assign(create, R.id.ivStandardAssignment, null, null);
		for (int n = 2; n < 6; n++)
			at(create, n, R.id.btCrosshairPoint);
		create.findViewById(R.id.btnNext).performClick();
		idle();
		create.findViewById(R.id.btnNext).performClick();
		AppHost.follow(SelectPrizeActivity.class, 5000).findViewById(R.id.btFtrSelect).performClick();
		return AppHost.follow(CreateHuntOverviewActivity.class, 5000);
	}

	/** Save on the overview, confirmed; returns the waiting screen once it has closed. */
	static void save(CreateHuntOverviewActivity overview) throws Exception {
		overview.findViewById(R.id.btCreateHuntOverviewSave).performClick();
		idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		WaitingActivity waiting = AppHost.follow(WaitingActivity.class, 5000);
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
		for (Marker m : map(main).getMarkers())
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lng)
				return m;
		return null;
	}

	@Test
	public void aMegaHuntIsMadeFromTheHomeMenuAndPostedToTheServer() throws Exception {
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
		for (int n = 5; n < 8; n++)
			at(create, n, R.id.btCrosshairPoint);
		create.findViewById(R.id.btCrosshairUndo).performClick();
		idle();
		create.findViewById(R.id.btnNext).performClick();
		idle();
		create.findViewById(R.id.btnNext).performClick();
		AppHost.follow(SelectPrizeActivity.class, 5000).findViewById(R.id.btFtrSelect).performClick();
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
		assertEquals("0412", kinds.toString());
		assertEquals("Hop", assignments.getJSONObject(1).getString("Title"));
		assertEquals("Two", assignments.getJSONObject(3).getJSONArray("Answers").getJSONObject(1).getString("AnswerText"));
		assertEquals(0, credits());

		thanks.findViewById(R.id.btHome).performClick();
		MainActivity main = myHuntsMap(AppHost.follow(HomeMenuActivity.class, 5000));
		JSONObject start = hunt.getJSONObject("StartPoint");
		assertNotNull(markerAt(main, start.getDouble("Latitude"), start.getDouble("Longitude")));
	}
}
