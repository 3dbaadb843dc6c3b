package com.calnetix.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.HuntDetailDraftActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.WaitingActivity;
import com.calnetix.activities.game.GameMainActivity;
import com.calnetix.activities.partnerthemes.PartnerHuntDetailActivity;
import com.calnetix.managers.GiftHuntsManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.OverlaysDownloadManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PrizesDownloadManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.StockAssignmentsDownloadManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.Utils;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The hunts on the map, from the home menu. Also holds the helpers of the other job tests here. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** A hunt of the server copied under a new id, title and creator, and added to the server. */
	static JSONObject hunt(String fromId, String id, String title, String creator) throws Exception {
		// Parsing the text yields a separate object, so the puts below leave what getHunt returned
		// unchanged.
		JSONObject hunt = new JSONObject(AppHost.server().getHunt(fromId).toString());
		return hunt.put("HuntId", id).put("Title", title).put("Creator", creator);
	}

	/**
	 * Unlike hunt, this also stores the copy on the server; the draft in the first test uses hunt
	 * alone so that it exists only on the phone.
	 */
	static JSONObject addHunt(String fromId, String id, String title, String creator) throws Exception {
		JSONObject hunt = hunt(fromId, id, title, creator);
		AppHost.server().addHunt(hunt);
		return hunt;
	}

	/** A hunt shared with this phone, downloaded as the loading screen does for a link. */
	static void receiveGift(String huntId) throws Exception {
		Utils.switchToUrls(AppHost.server().getStorageUrl(), AppHost.server().getWebServiceUrl(), AppHost.AZURITE_CONNECTION);
		GiftHuntsManager.getInstance().downloadGiftHunt(huntId);
		// The download runs asynchronously; this polls until at least one gift hunt is held, with
		// a limit of 20000.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GiftHuntsManager.getInstance().getNumberOfGiftHunts() > 0;
			}
		}, 20000);
	}

	static MainActivity openMap(HomeMenuActivity home, int button) throws Exception {
		home.findViewById(button).performClick();
		return AppHost.follow(MainActivity.class, 5000);
	}

	static GoogleMap mapOf(FragmentActivity activity) throws Exception {
		// A one-element array lets the anonymous callback hand the map back, since it can only
		// capture effectively final locals and may run after getMapAsync returns.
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
		// Sorting makes the assertions independent of the order in which markers were added.
		Collections.sort(titles);
		return titles;
	}

	/** Taps the marker of the hunt with this title. */
	static void tap(GoogleMap map, String title) {
		// The first marker with an equal title is clicked; if none matches, the AssertionError
		// names the missing title and fails the test.
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals(title)) {
				map.clickMarker(m);
				return;
			}
		throw new AssertionError("no marker " + title);
	}

	/** The last screen of this class the app asked for (skipping others), or null. */
	static Intent started(Class<?> type) {
		// The loop empties the queue, so a later call sees only intents started after this one;
		// null means no intent for that class was asked for.
		Intent found = null;
		for (Intent i = AppHost.nextStarted(); i != null; i = AppHost.nextStarted())
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
				found = i;
		return found;
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
	}

	@Test
	public void myHuntsGiftsAndDraftsAreMarkersThatOpenTheirScreens() throws Exception {
		// Two hunts of the current user on the server, a draft, a gift and one of the own hunts
		// marked as started: four kinds of marker on one map.
		String me = PreferencesManager.getInstance().getUsername();
		TreasureHunt started = new TreasureHunt(addHunt("1001", "1101", "My own walk", me));
		addHunt("1001", "1102", "My second walk", me);
		// startNewHunt comes before setHunt and saveDraftHunt, so the draft is saved under its
		// temporary id temp1, which the server never gets.
		NewHuntPreserverManager.getInstance().startNewHunt();
		NewHuntPreserverManager.getInstance().setHunt(new TreasureHunt(hunt("1001", "temp1", "My draft", me)));
		NewHuntPreserverManager.getInstance().saveDraftHunt();
		receiveGift("1002");
		PreferencesManager.getInstance().storeStartedHunt(started, new ArrayList<String>(), 0, 1);

		HomeMenuActivity home = AppHost.startToHome();
		ThemeDownloadTest.download(1); // a hunt is only started once its theme is on the phone
		GoogleMap map = mapOf(openMap(home, R.id.btPlayMyHunts));
		// "Long canal tour" is the gift, hunt 1002 copied unchanged; the started hunt "My own
		// walk" still shows as a marker.
		assertEquals(Arrays.asList("Long canal tour", "My draft", "My own walk", "My second walk"), titles(map));

		tap(map, "My second walk");
		assertEquals("1102", started(HuntDetailActivity.class).getStringExtra("huntId"));
		tap(map, "Long canal tour");
		assertEquals("1002", started(HuntDetailActivity.class).getStringExtra("huntId"));
		tap(map, "My draft");
		// Drafts open their own screen, and the id travels under the key "hunt_id" rather than
		// "huntId".
		assertEquals("temp1", AppHost.follow(HuntDetailDraftActivity.class, 5000).getIntent().getStringExtra("hunt_id"));

		tap(map, "My own walk");
		// The started hunt opens no detail screen; a dialog offering to resume it shows instead.
		assertEquals(null, started(HuntDetailActivity.class));
		AlertDialog resume = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(TranslationManager.getInstance().getTranslation("ResumeInteruptedHuntMessage"), shadowOf(resume).getMessage());
		resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the dialog starts the game with the started hunt's id.
		Intent game = started(GameMainActivity.class);
		assertEquals("1101", game.getStringExtra("startedHuntId"));
	}

	@Test
	public void allHuntsAreTheSuperAndPartnerHuntsAndRefreshFetchesThemAgain() throws Exception {
		// The all-hunts map shows only the server's super and partner hunts, none of the user's
		// own.
		MainActivity main = openMap(AppHost.startToHome(), R.id.btPlayAllHunts);
		GoogleMap map = mapOf(main);
		assertEquals(Arrays.asList("Partner hunt: city centre", "Super hunt: the harbour"), titles(map));

		// The copy keeps every field of hunt 1003 except id, title and creator, so after the
		// refresh it appears beside the others.
		addHunt("1003", "1103", "Another super hunt", "gameteam");
		main.findViewById(R.id.btRefreshAllData).performClick();
		// The refresh runs behind a waiting screen; once it finishes, back returns to the map, and
		// the same map object now has the new marker.
		final WaitingActivity waiting = AppHost.follow(WaitingActivity.class, 5000);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return waiting.isFinishing();
			}
		}, 20000);
		AppHost.back(main, waiting);
		assertEquals(Arrays.asList("Another super hunt", "Partner hunt: city centre", "Super hunt: the harbour"), titles(map));

		// the filter list beside the map: its super hunts row turns that filter off
		shadowOf((ListView) main.findViewById(R.id.right_menu_list)).performItemClick(2);
		// Position 2 is the super hunts row; one click sets that filter's preference to false.
		assertEquals(false, PreferencesManager.getInstance().getMapFilterSuper());

		// A partner hunt opens the partner detail screen, which gets the whole hunt serialized
		// under "hunt" rather than just its id.
		tap(map, "Partner hunt: city centre");
		Intent partner = AppHost.follow(PartnerHuntDetailActivity.class, 5000).getIntent();
		assertEquals("1004", ((TreasureHunt) partner.getSerializableExtra("hunt")).getHuntId());
	}
}
