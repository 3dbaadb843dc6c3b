/*
 * Launcher screen that first shows SplashScreen, then moves to LoadingResourcesActivity. It moves
 * on either when a data-loaded broadcast arrives or after a 3000 ms timeout, whichever comes
 * first. A receiver registered in onCreate and unregistered in onDestroy turns broadcasts into
 * HANDLER_ALL_DATA_LOADED messages. Every path ends in hideSplashScreen, which closes the splash
 * and then launches the loading screen and finishes this activity.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melletix.utility.Logger;

public class MainStarterScreen extends Activity
{

	public static final int HANDLER_ALL_DATA_LOADED = 0;
	/**
	 * Set by the receiver when the matching broadcast arrives, and reset to false in onCreate.
	 */
	private boolean huntsLoaded;
	private boolean themeItemsDownloaded;

	private ApplicationLoadedReceiver applicationLoadedReceiver = new ApplicationLoadedReceiver();


	/**
	 * The first HANDLER_ALL_DATA_LOADED message, from a broadcast or the timeout, closes the splash
	 * and starts the loading screen; the others still queued are dropped.
	 */
	Handler hRefresh = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case HANDLER_ALL_DATA_LOADED:
			{
				removeMessages(HANDLER_ALL_DATA_LOADED);
				hideSplashScreen();
			}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		huntsLoaded = false;
		themeItemsDownloaded = false;
		registerReciver();
		showSplashScreen();
		// Fallback timer: after 3000 ms the splash closes even if no broadcast ever came.
		hRefresh.sendEmptyMessageDelayed(HANDLER_ALL_DATA_LOADED, 3000L);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; unregisterReceiver throws if the receiver was
		// never registered, and that error is only logged.
		destroyReciver();
	}

	private void registerReciver()
	{
		try
		{
			IntentFilter filter = new IntentFilter();
			// String.valueOf of a literal returns the same text, so this action must match the
			// string checked in onReceive.
			filter.addAction(String.valueOf("BROADCAST_MESSAGE_ALL_DATA_LOADED"));
			this.registerReceiver(applicationLoadedReceiver, filter);
		}
		catch (Exception ex)
		{
			Logger.log("MoCuStarterScreen.registerReciver Exception" + ex.getMessage(), 10);
		}
	}

	private void destroyReciver()
	{
		try
		{
			this.unregisterReceiver(applicationLoadedReceiver);
		}
		catch (Exception ex)
		{
			Logger.log("MoCuStarterScreen.destroyReciver Exception" + ex.getMessage(), 10);
		}
	}

	private void showMainScreen()
	{
		try
		{

			// launch the loading resources
			Intent i = new Intent();
			i.setClass(this, LoadingResourcesActivity.class);
			startActivity(i);
			// Finishing removes this screen from the back stack, so pressing Back on the loading
			// screen does not come back here.
			finish();
		}
		catch (Exception ex)
		{
			Logger.log("MoCuStarterScreen.showMainScreen Exception" + ex.getMessage(), 10);
		}
	}

	private void showSplashScreen()
	{
		try
		{
			// launch the loading splash screen
			Intent i = new Intent();
			i.setClass(this, SplashScreen.class);
			// This activity is not finished here; it stays running underneath to receive the
			// broadcast or the timeout.
			startActivity(i);

		}
		catch (Exception ex)
		{
			Logger.log("MoCuStarterScreen.showSplashScreen Exception" + ex.getMessage(), 10);
		}
	}

	private void hideSplashScreen()
	{
		try
		{
			// close the loading splash screen
			if (SplashScreen.getInstance() != null) SplashScreen.getInstance().finish();
		}
		catch (Exception ex)
		{
			Logger.log("MoCuStarterScreen.hideSplashScreen Exception" + ex.getMessage(), 10);
		}
		finally
		{
			// Placed in finally so the loading screen starts even if finishing the splash throws.
			showMainScreen();
		}
	}

	private class ApplicationLoadedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The two checks are independent, and each sends the same message; the handler acts
			// only on the first one.
			if (intent.getAction().equals(String.valueOf("BROADCAST_MESSAGE_ALL_DATA_LOADED")))
			{
				huntsLoaded = true;
				hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
			}

			if (intent.getAction().equals(String.valueOf("BROADCAST_MESSAGE_THEME_RESOURCES_LOADED")))
			{
				themeItemsDownloaded = true;
				hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
			}

		}
	}
}
