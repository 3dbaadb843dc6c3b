package com.calnetix.activities;

import android.app.Activity;
import android.os.Bundle;

import com.calnetix.R;

/**
 * Splash shown by MainStarterScreen while the app starts; MainStarterScreen closes it through
 * getInstance() before it opens the loading screen.
 */
public class SplashScreen extends Activity
{
	/**
	 * Set while the splash is alive, so the launcher can reach it to close it.
	 */
	private static SplashScreen instance = null;

	/**
	 * Null before the first onCreate and again after onDestroy, so a caller must check it before
	 * closing the splash.
	 */
	public static SplashScreen getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		instance = this;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cleared so the static field does not keep a destroyed activity reachable.
		instance = null;
	}
}
