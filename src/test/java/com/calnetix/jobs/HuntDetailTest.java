/*
 * Checks the hunt detail screen for three kinds of hunt: one owned by this app's user, a gift from
 * someone else and a super hunt. buttons() encodes which actions are visible as a short string, so
 * each kind's set of actions is one assertion. It also follows unfold to the route map and
 * compares its markers with the hunt stored on the server. The map and marker helpers come from
 * MapTest.
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.HuntUnfoldedActivity;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.standin.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A hunt's detail screen, for an own hunt, a hunt of someone else and a super hunt; unfold shows the route. */
@RunWith(RobolectricTestRunner.class)
public class HuntDetailTest {

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Which of the buttons and rows are visible, in this order: customize, play, download, continue, unfold, buy, share. */
	static String buttons(Activity screen) {
		// One character per id, V when VISIBLE and - for INVISIBLE or GONE, so "VV----V" means
		// customize, play and share.
		StringBuilder sb = new StringBuilder();
		for (int id : new int[]{R.id.btnCustomize, R.id.btnPlay, R.id.downloadBtn, R.id.btHuntDetailContinue, R.id.btUnfold, R.id.btHuntDetailBuy, R.id.llShare})
			sb.append(screen.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : '-');
		return sb.toString();
	}

	/**
	 * MapTest.tap throws AssertionError when no marker has this title; follow then waits up to 5 s
	 * for the detail screen.
	 */
	static HuntDetailActivity openDetail(GoogleMap map, String title) throws Exception {
		MapTest.tap(map, title);
		return AppHost.follow(HuntDetailActivity.class, 5000);
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@Test
	public void ownOtherAndSuperHuntsShowTheirTextsAndButtons() throws Exception {
		// A copy of hunt 1001 owned by this app's user, and hunt 1002 received as a gift, which
		// shows as Long canal tour.
		MapTest.addHunt("1001", "1101", "My own walk", PreferencesManager.getInstance().getUsername());
		MapTest.receiveGift("1002");
		HomeMenuActivity home = AppHost.startToHome();
		GoogleMap map = MapTest.mapOf(MapTest.openMap(home, R.id.btPlayMyHunts));

		HuntDetailActivity own = openDetail(map, "My own walk");
		// The detail shows the title Island Treasure even though the marker reads My own walk.
		assertEquals("Island Treasure", text(own, R.id.tvTitle));
		assertEquals("Follow the arrows across the island and collect four pieces of the map.", text(own, R.id.tvText1));
		assertEquals("About 0.4 hours, 0.5 km, 4 assignments", text(own, R.id.tvLengthInfo));
		assertEquals("VV----V", buttons(own));

		HuntDetailActivity other = openDetail(map, "Long canal tour");
		assertEquals("About 0.4 hours, 1.3 km, 2 assignments", text(other, R.id.tvLengthInfo));
		// Someone else's hunt offers download and unfold but neither customize nor play.
		assertEquals("--V-V--", buttons(other));
		other.findViewById(R.id.downloadBtn).performClick();
		// The download asks for theme 1; getIntExtra gives 0 if the extra is missing.
		assertEquals(1, MapTest.started(ThemeDownloadActivity.class).getIntExtra("theme_id", 0));
		other.findViewById(R.id.btUnfold).performClick();
		HuntUnfoldedActivity unfolded = AppHost.follow(HuntUnfoldedActivity.class, 5000);
		GoogleMap route = MapTest.mapOf(unfolded);
		JSONObject hunt = AppHost.server().getHunt("1002");
		JSONObject start = hunt.getJSONObject("StartPoint");
		JSONObject chest = hunt.getJSONObject("TreasureChest");
		// One marker each for start and chest plus one per arrow and coin, e.g. 3 arrows and 2
		// coins would give 7.
		assertEquals(2 + hunt.getJSONArray("Arrows").length() + hunt.getJSONArray("Coins").length(), route.getMarkers().size());
		// Start comes first and the chest last, with arrows and coins in between.
		assertEquals(new LatLng(start.getDouble("Latitude"), start.getDouble("Longitude")), route.getMarkers().get(0).getPosition());
		assertEquals(new LatLng(chest.getDouble("Latitude"), chest.getDouble("Longitude")), route.getMarkers().get(route.getMarkers().size() - 1).getPosition());
		assertEquals("2", text(unfolded, R.id.tvRouteAssgnCalculated));

		// The super hunt appears on the all-hunts map, so that map is opened from the same home
		// screen.
		HuntDetailActivity superHunt = openDetail(MapTest.mapOf(MapTest.openMap(home, R.id.btPlayAllHunts)), "Super hunt: the harbour");
		assertEquals(superHunt.getString(R.string.super_calnetix), text(superHunt, R.id.tvTitle));
		// A super hunt offers only unfold and buy, and its title is the super_calnetix string.
		assertEquals("----VV-", buttons(superHunt));
	}
}
