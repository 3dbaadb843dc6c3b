/*
 * Drives the app's purchase flows end to end on Robolectric: buying Mega, credit packs, super
 * hunts by voucher, paid and banner themes, coupons in settings and restoring purchases. Each test
 * first tries a purchase while IabHelper does not report the item as owned and checks that nothing
 * was granted. It then calls IabHelper.markOwned and repeats the same click to see the item
 * unlock. Screens are reached by clicking from the home menu and caught with AppHost.follow, and
 * results between screens are handed back by hand with receiveResult. Set-up and tear-down reset
 * IabHelper, the static used-codes set and the PurchasesManager field so no test sees another's
 * purchases.
 */
package com.calnetix.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.billing.IabHelper;
import com.calnetix.R;
import com.calnetix.activities.BuyMegaActivity;
import com.calnetix.activities.BuySuperActivity;
import com.calnetix.activities.CreateHuntHintStartActivity;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.MegaBoughtActivity;
import com.calnetix.activities.SelectThemeActivity;
import com.calnetix.activities.SettingsActivity;
import com.calnetix.activities.ThankYouActivity;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.standin.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mega, credits, super hunts, themes, coupons and restore; the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		IabHelper.reset();
		// USED_CODES is static, so a code redeemed in one test would read as already used in the
		// next unless it is cleared here.
		SettingsActivity.USED_CODES.clear();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.closeAll();
		IabHelper.reset();
		// Clears the PurchasesManager field so whatever Mega or theme state it holds is not seen
		// through that field by the next test.
		fresh(PurchasesManager.class);
	}

	static void fresh(Class<?> singleton) throws Exception {
		// Reflection on a static field named instance; set(null, null) passes null as the receiver
		// because the field is static, and a class without that field throws NoSuchFieldException.
		Field f = singleton.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static void drainStarted() {
		// Empties the queue of started intents so a later started() reads only what the next step
		// opens, not leftovers from an earlier attempt.
		while (AppHost.nextStarted() != null)
			;
	}

	static String started() {
		Intent i = AppHost.nextStarted();
		// Null when nothing is queued; an intent with no component, such as an implicit one,
		// cannot be read this way, so this is for explicit screen starts.
		return i == null ? null : i.getComponent().getClassName();
	}

	static String message(Dialog d) {
		// Works only for an AlertDialog; any other dialog type makes the cast fail.
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	/**
	 * Confirms the newest dialog with its positive button, then lets 500 ms pass so the work the
	 * click triggers can run before the caller checks it.
	 */
	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pass(500);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int credits() {
		// Mega credits are read from the count kept in PreferencesManager, so the tests check the
		// stored number rather than a label on screen.
		return PreferencesManager.getInstance().getNumberOfMegaHunts();
	}

	/** The hunt's detail screen, opened from its marker on the map of all hunts. */
	static HuntDetailActivity fromTheMap(HomeMenuActivity home, int button, String title) throws Exception {
		home.findViewById(button).performClick();
		MainActivity main = AppHost.follow(MainActivity.class, 5000);
		// A one-element array because the callback cannot assign a local variable; it stays null
		// until the map is ready, which is why the wait below is needed.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		AppHost.waitFor(() -> map[0] != null, 5000);
		// Clicks every marker whose title matches, not just the first; if none matches, no marker
		// is clicked and the detail screen is never opened.
		for (Marker m : map[0].getMarkers())
			if (m.getTitle().equals(title))
				map[0].clickMarker(m);
		return AppHost.follow(HuntDetailActivity.class, 5000);
	}

	@Test
	public void megaStaysLockedUnpaidAndOnceOwnedUnlocksThemesAndTheAward() throws Exception {
		HomeMenuActivity home = AppHost.startToHome();
		home.findViewById(R.id.btCreate).performClick();
		CreateHuntHintStartActivity hint = AppHost.follow(CreateHuntHintStartActivity.class, 5000);
		hint.findViewById(R.id.btnNext).performClick();
		BuyMegaActivity buy = AppHost.follow(BuyMegaActivity.class, 5000);
		buy.findViewById(R.id.btBuyMega).performClick();
		yes();
		AppHost.pass(1000);
		assertFalse(PurchasesManager.getInstance().isMega());
		drainStarted();

		IabHelper.markOwned("proversion");
		buy.findViewById(R.id.btBuyMega).performClick();
		yes();
		MegaBoughtActivity bought = AppHost.follow(MegaBoughtActivity.class, 5000);
		assertTrue(PurchasesManager.getInstance().isMega());
		bought.findViewById(R.id.btnNext).performClick();
		// Robolectric does not hand results back on its own, so each finished screen's result is
		// passed on by hand: MegaBoughtActivity's to BuyMegaActivity, then BuyMegaActivity's to
		// the create hint, which must then start theme selection.
		shadowOf(buy).receiveResult(bought.getIntent(), shadowOf(bought).getResultCode(), shadowOf(bought).getResultIntent());
		shadowOf(hint).receiveResult(buy.getIntent(), shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		assertEquals(SelectThemeActivity.class.getName(), started());

		// the next hunt made gets the 99 credits of Mega, once
		home.findViewById(R.id.btCreate).performClick();
		AppHost.follow(CreateHuntHintStartActivity.class, 5000);
		assertEquals("Thank you for buying Mega: you get 99 Mega credits.", message(ShadowDialog.getLatestDialog()));
		// Worked case: credits go from 0 to 99 on the first create after buying, and the second
		// create below must leave 99, not 198.
		assertEquals(99, credits());
		home.findViewById(R.id.btCreate).performClick();
		AppHost.follow(CreateHuntHintStartActivity.class, 5000);
		assertEquals(99, credits());
	}

	@Test
	public void creditPacksEndUnpaidAndEveryChangeOfCreditsGoesToTheServer() throws Exception {
		// The copy goes into a separate JSONObject, so the new hunt 1102 owned by the current user
		// is added without editing the object getHunt returned.
		JSONObject mine = new JSONObject(AppHost.server().getHunt("1002").toString());
		AppHost.server().addHunt(mine.put("HuntId", "1102").put("Creator", PreferencesManager.getInstance().getUsername()));
		HomeMenuActivity home = AppHost.startToHome();
		home.findViewById(R.id.btCreate).performClick();
		CreateHuntHintStartActivity hint = AppHost.follow(CreateHuntHintStartActivity.class, 5000);
		hint.findViewById(R.id.btnBuyMega).performClick();
		// Buy Mega on the hint screen shows the pack overlay on the same screen rather than
		// opening a new one.
		assertEquals(View.VISIBLE, hint.findViewById(R.id.rlBuyOverlay).getVisibility());
		hint.findViewById(R.id.btnBuyPack2).performClick();
		AppHost.pass(1000);
		// With the pack not reported owned, the click grants nothing and the count stays 0.
		assertEquals(0, credits());

		IabHelper.markOwned("mega_speurtocht_3_credits_ob");
		hint.findViewById(R.id.btnBuyPack2).performClick();
		// Once the pack is owned the count reaches 3 asynchronously, hence the wait; the counter
		// on the hint screen must show the same number.
		AppHost.waitFor(() -> credits() == 3, 5000);
		assertEquals("3", text(hint, R.id.tvMegaCounter));

		// sharing a mega hunt spends one
		HuntDetailActivity detail = fromTheMap(home, R.id.btPlayMyHunts, "Long canal tour");
		detail.findViewById(R.id.btnShare).performClick();
		yes();
		// Confirming the share of the user's own hunt spends one credit: 3 - 1 = 2.
		assertEquals(2, credits());
		// Reports reach the server asynchronously; at least three are awaited, and only the last
		// two, the pack and the share, are checked.
		AppHost.waitFor(() -> AppHost.server().getPointsTransactions().size() >= 3, 10000);
		List<JSONObject> sent = AppHost.server().getPointsTransactions();
		JSONObject bought = sent.get(sent.size() - 2), spent = sent.get(sent.size() - 1);
		// Worked numbers: the pack is sent as PointsSpent -3 with ClientPointsStatus 3 (0 + 3),
		// and the share as PointsSpent 1 with status 2 (3 - 1); each status equals the count after
		// that change.
		assertEquals(-3, bought.getInt("PointsSpent"));
		assertEquals(3, bought.getInt("ClientPointsStatus"));
		assertEquals(1, spent.getInt("PointsSpent"));
		assertEquals(2, spent.getInt("ClientPointsStatus"));
	}

	@Test
	public void thePointsServiceError3WipesTheCreditsAtStart() throws Exception {
		// Five stored credits and a points service answering with error code 3; reaching the home
		// screen must reset the count to 0.
		PreferencesManager.getInstance().setNumberOfMegaHunts(5);
		AppHost.server().setPointsErrorCode(3);
		AppHost.startToHome();
		assertEquals(0, credits());
	}

	@Test
	public void aSuperHuntOpensWithAVoucherOnly() throws Exception {
		HuntDetailActivity detail = fromTheMap(AppHost.startToHome(), R.id.btPlayAllHunts, "Super hunt: the harbour");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btHuntDetailBuy).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btHuntDetailContinue).getVisibility());
		detail.findViewById(R.id.btHuntDetailBuy).performClick();
		BuySuperActivity buy = AppHost.follow(BuySuperActivity.class, 5000);
		EditText code = (EditText) buy.findViewById(R.id.txtVoucherCode);
		code.setText("   ");
		// Three spaces count as an empty code, so the voucher button stays disabled.
		assertFalse(buy.findViewById(R.id.btBuyVoucher).isEnabled());

		drainStarted();
		buy.findViewById(R.id.btBuyStore).performClick();
		AppHost.pass(1000);
		// The store answers unpaid, so the buy screen does not finish.
		assertFalse(buy.isFinishing());

		code.setText("WRONG-3");
		buy.findViewById(R.id.btBuyVoucher).performClick();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
		// A code the server rejects shows the coupon error dialog and keeps the screen open for
		// another try.
		assertEquals(buy.getString(R.string.coupon_code_error_message), message(ShadowDialog.getLatestDialog()));
		assertFalse(buy.isFinishing());

		code.setText("SUPER-3333");
		buy.findViewById(R.id.btBuyVoucher).performClick();
		// A valid code finishes the buy screen; its result is handed to the detail screen by hand,
		// which then swaps Buy for Continue.
		AppHost.waitFor(buy::isFinishing, 10000);
		shadowOf(detail).receiveResult(buy.getIntent(), shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btHuntDetailContinue).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btHuntDetailBuy).getVisibility());
	}

	static View page(SelectThemeActivity select) {
		ViewPager pager = (ViewPager) select.findViewById(R.id.vpContent);
		// Pages are found by the tag Tag plus their index, so current item 1 looks up Tag1; a page
		// not yet created gives null.
		return pager.findViewWithTag("Tag" + pager.getCurrentItem());
	}

	static int shown(View page, int id) {
		return page.findViewById(id).getVisibility();
	}

	/** The user swipes to the theme card at the position (the carousel goes by CarouselOrder). */
	static View swipeTo(SelectThemeActivity select, int position) {
		((ViewPager) select.findViewById(R.id.vpContent)).setCurrentItem(position);
		// 500 ms let the pager lay out the new page before it is read.
		AppHost.pass(500);
		return page(select);
	}

	@Test
	public void aPaidThemeStaysLockedUntilOwned() throws Exception {
		AppHost.startToHome().findViewById(R.id.btCreate).performClick();
		AppHost.follow(CreateHuntHintStartActivity.class, 5000).findViewById(R.id.btnMini).performClick();
		SelectThemeActivity select = AppHost.follow(SelectThemeActivity.class, 5000);
		View castle = swipeTo(select, 1);
		assertNotNull(((ImageView) castle.findViewById(R.id.ivFrame)).getDrawable()); // the card's frame shows
		assertEquals(View.VISIBLE, shown(castle, R.id.btFtrBuyTheme));
		assertEquals(View.GONE, shown(castle, R.id.btFtrDownload));
		castle.findViewById(R.id.btFtrBuyTheme).performClick();
		AppHost.pass(1000);
		assertFalse(PurchasesManager.getInstance().isPurchased("theme_3_castle"));
		// Swiping again reads the card afresh after the failed purchase, and Buy must still show.
		assertEquals(View.VISIBLE, shown(swipeTo(select, 1), R.id.btFtrBuyTheme));

		IabHelper.markOwned("theme_3_castle");
		// The castle card is still the current page, so the same button is clicked again, now with
		// the theme owned.
		page(select).findViewById(R.id.btFtrBuyTheme).performClick();
		AppHost.pass(1000);
		assertTrue(PurchasesManager.getInstance().isPurchased("theme_3_castle"));
		castle = swipeTo(select, 1);
		assertEquals(View.GONE, shown(castle, R.id.btFtrBuyTheme));
		assertEquals(View.VISIBLE, shown(castle, R.id.btFtrDownload));
	}

	@Test
	public void theBannerThemeOpensWithTheCodeFromTheTranslations() throws Exception {
		// Reads the English strings from a relative path and appends the four banner keys, so the
		// home banner points at theme 1 with the code BANNER-1; the test must run from the
		// directory that holds stubs.
		String strings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/files/strings/en/Localizable.strings")), "UTF-8");
		AppHost.server().setFile("strings/en/Localizable.strings", strings + "\n\"HomepageBannerThemeId\" = \"1\";\n"
				+ "\"HomepageBannerVoucherCode\" = \"BANNER-1\";\n\"HomepageBannerImg\" = \"banner.png\";\n\"HomepageBannerClickable\" = \"Y\";\n");
		AppHost.startToHome().findViewById(R.id.btBanner).performClick();
		SelectThemeActivity select = AppHost.follow(SelectThemeActivity.class, 5000);
		assertEquals(View.VISIBLE, shown(page(select), R.id.btnEnterVoucherCode));
		assertEquals(View.GONE, shown(page(select), R.id.btFtrDownload));

		page(select).findViewById(R.id.btnEnterVoucherCode).performClick();
		Dialog enter = ShadowDialog.getLatestDialog();
		((EditText) enter.findViewById(R.id.etVoucherCode)).setText("BANNER-2");
		enter.findViewById(R.id.btnOK).performClick();
		// A wrong code leaves theme 1 locked, and the same dialog is reused for the next try.
		assertFalse(PreferencesManager.getInstance().isBannerThemeActivated(1));
		((EditText) enter.findViewById(R.id.etVoucherCode)).setText("banner-1");
		enter.findViewById(R.id.btnOK).performClick();
		// banner-1 in lower case unlocks the theme, so the code is matched without regard to case.
		assertTrue(PreferencesManager.getInstance().isBannerThemeActivated(1));
		assertEquals(View.GONE, shown(page(select), R.id.btnEnterVoucherCode));
		assertEquals(View.VISIBLE, shown(page(select), R.id.btFtrDownload));
		// a hunt made with the banner's theme; the banner's next hunt starts with no points
		CreateHuntTest.save(CreateHuntTest.smallHuntToOverview(CreateHuntTest.chooseTheme(select)));
		AppHost.follow(ThankYouActivity.class, 5000).findViewById(R.id.btHome).performClick();
		AppHost.follow(HomeMenuActivity.class, 5000).findViewById(R.id.btBanner).performClick();
		assertEquals(0, CreateHuntTest.chooseTheme(AppHost.follow(SelectThemeActivity.class, 5000)).getMapPoints().size());
	}

	@Test
	public void settingsCouponsSayWhatTheyDid() throws Exception {
		AppHost.server().addVoucher("cb-7");
		AppHost.startToHome().findViewById(R.id.btnSettings).performClick();
		final SettingsActivity settings = AppHost.follow(SettingsActivity.class, 5000);
		final TextView status = (TextView) settings.findViewById(R.id.tvVoucherCodeStatus);
		String[][] codes = {{"WRONG-5", "This code is not correct.", "0"}, {"MEGA-5555", "", "5"},
				{"MEGA-5555", "This code is already used.", "5"}, {"cb-7", "", "6"}, {"cb-8", "This code is not correct.", "6"}};
		for (final String[] c : codes) {
			// Cleared first so the check reads this code's message, not the previous one.
			status.setText("");
			((TextView) settings.findViewById(R.id.etVoucherCode)).setText(c[0]);
			settings.findViewById(R.id.btnVoucherCode).performClick();
			// The loop takes the voucher button being enabled again as the sign that the request
			// has ended.
			AppHost.waitFor(() -> settings.findViewById(R.id.btnVoucherCode).isEnabled(), 10000);
			if (c[1].length() > 0)
				assertEquals(c[0], c[1], status.getText().toString());
			// The code is the assertion message, so a failure names the row that broke.
			assertEquals(c[0], Integer.parseInt(c[2]), credits());
		}
		// Once at least one code has taken effect, the bought overlay is shown.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rlBoughtOverlay).getVisibility());
	}

	@Test
	public void restoreFindsOnlyWhatIsOwned() throws Exception {
		AppHost.startToHome().findViewById(R.id.btnSettings).performClick();
		SettingsActivity settings = AppHost.follow(SettingsActivity.class, 5000);
		settings.findViewById(R.id.btRestorePurchases).performClick();
		AppHost.pass(1000);
		assertFalse(PurchasesManager.getInstance().isMega() || PurchasesManager.getInstance().isPurchased("theme_3_castle"));

		IabHelper.markOwned("proversion");
		IabHelper.markOwned("theme_3_castle");
		settings.findViewById(R.id.btRestorePurchases).performClick();
		AppHost.pass(1000);
		assertTrue(PurchasesManager.getInstance().isMega());
		assertTrue(PurchasesManager.getInstance().isPurchased("theme_3_castle"));
	}
}
