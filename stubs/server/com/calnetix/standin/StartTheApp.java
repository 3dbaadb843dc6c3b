// The start command (README): runs the app under Robolectric, its host, with the stand-in server and
// azurite up, from the launcher through the loading screen to the home menu, printing each screen.
package com.calnetix.standin;

import android.app.Activity;
import android.content.Intent;

import com.calnetix.activities.HomeMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTheApp {

	@Test
	public void start() throws Exception {
		AppHost.startServices();
		HomeMenuActivity home = AppHost.startToHome();
		System.out.println("Reached " + home.getClass().getSimpleName());
	}
}
