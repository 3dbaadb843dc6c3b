package com.calnetix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.ThemeDownloadActivity;
import com.calnetix.managers.ThemeManager;
import com.calnetix.standin.AppHost;
import com.calnetix.utility.FilesDownloader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** J5: downloading a theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadTest {

	static void forget(Class<?> singleton) throws Exception {
		java.lang.reflect.Field f = singleton.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startServices();
		forget(ThemeManager.class);
	}

	static Activity download(int themeId) throws Exception {
		final Activity screen = AppHost.open(new Intent(AppHost.app(), ThemeDownloadActivity.class).putExtra("theme_id", themeId));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				System.out.println("PROGRESS " + ((TextView) screen.findViewById(R.id.percentTextView)).getText());
				return screen.isFinishing();
			}
		}, 30000);
		return screen;
	}

	@Test
	public void themeFilesAreDownloaded() throws Exception {
		AppHost.startToHome();
		Activity screen = download(1);
		System.out.println("RESULT " + shadowOf(screen).getResultCode());
		AppHost.server().addTheme(new JSONObject(AppHost.server().getTheme(1).toString()).put("Version", 2));
		forget(ThemeManager.class);
		AppHost.startToHome();
		int before = AppHost.server().getRequestLog().size();
		screen = download(1);
		System.out.println("RESULT2 " + shadowOf(screen).getResultCode());
		System.out.println("REQ2 " + AppHost.server().getRequestLog().subList(before, AppHost.server().getRequestLog().size()).size());
		System.out.println("DIR " + FilesDownloader.getDir(1, 1).exists() + " " + FilesDownloader.getDir(1, 2).list().length);
	}
}
