package com.calnetix.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.MainStarterScreen;
import com.calnetix.managers.GiftHuntsManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** J27: a shared hunt opened from a link. */
@RunWith(RobolectricTestRunner.class)
public class SharedHuntTest {

	static void forget(Class<?> singleton) throws Exception {
		java.lang.reflect.Field f = singleton.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		forget(GiftHuntsManager.class);
	}

	static LoadingResourcesActivity openLink(String link) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo handler = AppHost.app().getPackageManager().resolveActivity(view, 0);
		System.out.println("HANDLER " + (handler == null ? null : handler.activityInfo.name));
		view.setComponent(new ComponentName(AppHost.app(), handler.activityInfo.name));
		AppHost.pointAppAtStandIns();
		AppHost.prepareDevice();
		AppHost.open(view);
		AppHost.follow(MainStarterScreen.class, 5000);
		AppHost.pass(3000);
		return AppHost.follow(LoadingResourcesActivity.class, 10000);
	}

	@Test
	public void sharedHuntOpensWithItsPrize() throws Exception {
		File photo = File.createTempFile("prize", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[]{1, 2, 3, 4});
		out.close();
		System.out.println("UPLOAD " + Utils.sendFileToAzure(photo, AppHost.AZURITE_CONNECTION, "customprizes", "gift_prize.jpg"));
		JSONObject hunt = new JSONObject(AppHost.server().getHunt("1002").toString());
		hunt.getJSONObject("TreasureChest").put("PrizeId", 0).put("Image", "gift_prize.jpg");
		AppHost.server().addHunt(hunt);

		AppHost.pressNextWhenReady(openLink("troovieplay://huntid=1002"));
		HuntDetailActivity detail = AppHost.follow(HuntDetailActivity.class, 10000);
		System.out.println("EXTRAS " + detail.getIntent().getExtras());
		System.out.println("PRIZE " + new File(FilesDownloader.getDirForSubfolder("prizes"), "gift_prize.jpg").length());
	}

	@Test
	public void unknownHunt() throws Exception {
		AppHost.pressNextWhenReady(openLink("http://applinks.example/share?huntid=9999"));
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + d + " " + (d == null ? "" : shadowOf((android.app.AlertDialog) d).getMessage()));
	}
}
