package com.calnetix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.calnetix.R;
import com.calnetix.activities.MainActivity;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.melletix.entities.TreasureHunt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** J3: the hunts map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	static GoogleMap mapOf(FragmentActivity activity) throws Exception {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map[0] != null;
			}
		}, 5000);
		return map[0];
	}

	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			titles.add(m.getTitle());
		Collections.sort(titles);
		return titles;
	}

	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals(title))
				return m;
		throw new AssertionError("no marker " + title);
	}

	/** A server hunt copied under a new id, title and creator. */
	static JSONObject hunt(String fromId, String id, String title, String creator) throws Exception {
		JSONObject hunt = new JSONObject(AppHost.server().getHunt(fromId).toString());
		return hunt.put("HuntId", id).put("Title", title).put("Creator", creator);
	}

	static MainActivity openMap(int button) throws Exception {
		AppHost.startToHome().findViewById(button).performClick();
		return AppHost.follow(MainActivity.class, 5000);
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@Test
	public void myHuntsShowAsMarkers() throws Exception {
		String me = PreferencesManager.getInstance().getUsername();
		AppHost.server().addHunt(hunt("1001", "1101", "My own walk", me));
		NewHuntPreserverManager.getInstance().startNewHunt();
		NewHuntPreserverManager.getInstance().setHunt(new TreasureHunt(hunt("1001", "temp1", "My draft", me)));
		NewHuntPreserverManager.getInstance().saveDraftHunt();

		MainActivity main = openMap(R.id.btPlayMyHunts);
		GoogleMap map = mapOf(main);
		System.out.println("MARKERS " + titles(map));
		map.clickMarker(marker(map, "My own walk"));
		Intent i = AppHost.nextStarted();
		System.out.println(i + " " + i.getExtras());
		map.clickMarker(marker(map, "My draft"));
		i = AppHost.nextStarted();
		System.out.println(i + " " + i.getExtras());
	}

	@Test
	public void allHuntsShowAsMarkers() throws Exception {
		MainActivity main = openMap(R.id.btPlayAllHunts);
		GoogleMap map = mapOf(main);
		System.out.println("MARKERS " + titles(map));
		AppHost.server().addHunt(hunt("1003", "1103", "Another super hunt", "gameteam"));
		main.findViewById(R.id.btRefreshAllData).performClick();
		Activity waiting = AppHost.follow(com.calnetix.activities.WaitingActivity.class, 5000);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return waiting.isFinishing();
			}
		}, 20000);
		System.out.println("RESULT " + org.robolectric.Shadows.shadowOf(waiting).getResultCode() + " " + org.robolectric.Shadows.shadowOf(waiting).getResultIntent());
		System.out.println("MARKERS " + titles(map));
		map.clickMarker(marker(map, "Partner hunt: city centre"));
		Intent i = AppHost.nextStarted();
		System.out.println(i + " " + i.getExtras());
	}
}
