/*
 * Base activity that forces the app locale from a shared constant when created, and ties
 * background music and the application's background flag to the resume/pause lifecycle. Subclasses
 * can block music so that onResume skips restarting it, while onPause stops it every time. The
 * block flag belongs to each instance and starts unblocked.
 */
package com.calnetix.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.melletix.utility.Constants;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.SoundProviderManager;

import java.util.Locale;

public class BaseActivity extends FragmentActivity 
{
	private boolean isBackgroundMusicBlocked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set appropriate language
		Resources res = getResources();
		
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		
		// The locale comes from a global constant, not the device settings, so every activity
		// built on this class uses the same language.
		Locale newLocale = new Locale(Constants.locale.toLowerCase());
		// Change locale settings in the app.
		if (Build.VERSION.SDK_INT >= 17)
			conf.setLocale(newLocale);
		else
			conf.locale = newLocale;
		
		// Pushes the changed configuration into the resources so that resource lookups after this
		// point resolve in the chosen locale.
		res.updateConfiguration(conf, dm);
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();
		
		// The block flag is checked only here, so blocking keeps music off on resume but does not
		// change what onPause does.
		if (!isBackgroundMusicBlocked) resumeBackgroundMusic();
		
	    ((MainApplicationClass) getApplication()).setInBackground(false);
    }
	
	@Override
    protected void onPause()
	{
		super.onPause();    	
		stopBackgroundMusic();
		
		((MainApplicationClass) getApplication()).setInBackground(true);
    }
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	protected void resumeBackgroundMusic()
	{
		SoundProviderManager.getInstance(getApplicationContext()).startCalnetixBackgroundMusic();
	}
	
	protected void stopBackgroundMusic()
	{
		SoundProviderManager.getInstance(getApplicationContext()).stopCalnetixBackgroundMusic();
	}
	
	protected void blockBackgroundMusicPlayback()
	{
		isBackgroundMusicBlocked = true;
	}
	
	protected void unblockBackgroundMusicPlayback()
	{
		isBackgroundMusicBlocked = false;
	}
}
