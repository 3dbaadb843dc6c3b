/*
 * Hosts the app's main fragment screen. On creation it restores the saved content fragment, builds
 * a billing manager whose listener keeps the list of purchased themes, and builds the menus. If
 * the launching intent carries a "partner_theme" extra, it builds the menus again, filtered by
 * that theme's partner ID. Lifecycle callbacks come in pairs: the GPS locator runs between onStart
 * and onStop, and background music and the application's in-background flag follow onResume and
 * onPause. Activity results go to the billing manager first, and only go to the superclass when
 * the manager does not handle them.
 */
package com.calnetix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.melletix.entities.Theme;
import com.calnetix.billing.InAppPurchaseListener;
import com.calnetix.billing.InAppPurchaseManager;
import com.calnetix.entities.UserTheme;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.LocationFinderManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.slidemenu.BaseFragmentActivity;

import java.util.ArrayList;

public class MainActivity extends BaseFragmentActivity
{

	private static final String TAG = "MainActivity";
	public InAppPurchaseManager inAppManager;
	/**
	 * Stays null until onQuerySuccess hands over the list of purchased themes.
	 */
	private ArrayList<UserTheme> purchased = null;

	private Fragment mContent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs only when the activity is recreated; it restores the fragment saved under the
		// "mContent" key.
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");

		//sets up initial in app manager without product ID
		setupInAppBillingManager(this, new InAppPurchasedThemesListener(), null);

		// The menus are first built without a filter; a partner launch calls initMenus again
		// below, passing the theme's ID.
		initMenus();

		//filter hunts by partner theme ID if launched as Partner theme
		Bundle lBundle = getIntent().getExtras();
		if (lBundle != null)
		{
			// getSerializable returns null when the key is absent, so launches without a partner
			// theme skip the filtered rebuild.
			Theme lTheme = (Theme) lBundle.getSerializable("partner_theme");
			if (lTheme != null)
			{
				Log.d(TAG, "filtering partner hunts");
				initMenus(lTheme.getRelatedPlayThemeIDPartner());
			}
		}

	}

	/**
	 * Of all the callbacks, only onQuerySuccess acts; the others ignore their events.
	 */
	private class InAppPurchasedThemesListener implements InAppPurchaseListener
	{
		public void onSetupFailed(String message)
		{
		}

		public void onQueryFailed(String message)
		{
		}

		public void onQuerySuccess(ArrayList<UserTheme> purchasedThemes)
		{
			System.out.println("GOT PURCHASED");
			purchased = purchasedThemes;
		}

		public void onPurchaseSuccess()
		{
		}

		public void onPurchaseCancel()
		{
		}

		public void onRefund()
		{
		}

		public void onAlreadyPurchased()
		{
		}
	}

	/**
	 * Disposes of any previous manager before making a new one, so only one helper is alive at a
	 * time; productId may be null, as in onCreate.
	 */
	public void setupInAppBillingManager(Context context, InAppPurchaseListener mListener, String productId)
	{
		//always reset from scratch
		if (inAppManager != null)
		{
			inAppManager.disposeHelper();
			inAppManager = null;
		}

		inAppManager = new InAppPurchaseManager(context, mListener, productId);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// GPS updates run only while the activity is visible, and are stopped again in onStop.
		LocationFinderManager.getInstance().StartGPSLocator();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		LocationFinderManager.getInstance().StopGPSLocator();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The mirror of onPause: music starts and the application is marked as in the foreground.
		SoundProviderManager.getInstance(this.getApplicationContext())
				.startCalnetixBackgroundMusic();
		((MainApplicationClass) this.getApplication())
				.setInBackground(false);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SoundProviderManager.getInstance(this.getApplicationContext())
				.stopCalnetixBackgroundMusic();
		((MainApplicationClass) this.getApplication())
				.setInBackground(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// handleResult returns true when the billing manager used the result; any other request
		// falls through to the superclass. inAppManager is set in onCreate, before any result can
		// arrive.
		if (!inAppManager.handleResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
}
