/*
 * Fragment activity base that starts background music and clears the application's background flag
 * on every resume, then stops the music and sets the flag on every pause. It sets no locale and
 * offers no music blocking.
 */
package com.calnetix.activities;

import android.support.v4.app.FragmentActivity;

import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.SoundProviderManager;

public class BaseFragmentActivity extends FragmentActivity 
{
	@Override
    protected void onResume() 
	{
		super.onResume();
		
		SoundProviderManager.getInstance(getApplicationContext()).startCalnetixBackgroundMusic();
		
	    ((MainApplicationClass) getApplication()).setInBackground(false);
	}
	
	@Override
    protected void onPause()
	{
		super.onPause();    	
		SoundProviderManager.getInstance(getApplicationContext()).stopCalnetixBackgroundMusic();
		
		((MainApplicationClass) getApplication()).setInBackground(true);
    }
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
