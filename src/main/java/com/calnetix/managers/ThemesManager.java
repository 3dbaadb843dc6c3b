/*
 * Collects Theme objects fetched by a service call into a list created on the first success.
 * setThemes cancels any earlier call and starts a new one with a GetThemeRequest built from 1.
 * Each success appends the returned theme without checking for duplicates, so repeated calls grow
 * the list instead of replacing it, and getThemes returns null until the first success.
 */
package com.calnetix.managers;

import android.util.Log;

import com.melletix.entities.Theme;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetThemeRequest;
import com.melletix.webservice.servicecalls.GetThemeServiceCall;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

public class ThemesManager
{
	public static final String TAG = "ThemesManager";
	
	private static ThemesManager instance = null;
	
	private ArrayList<Theme> themes = null;
	
	private GetThemeServiceCall getThemeServiceCall;
	
	private ThemesManager(){}
	
	public static ThemesManager getInstance ()
	{
		Utils.checkIfSingletonsAlive();
		if (instance == null)
		{
			instance = new ThemesManager();
		}
		
		return instance;
	}
	
	private IServiceInvokeListener getThemesListener = new IServiceInvokeListener()
	{
		
		@Override
		public void onCallSuccess(Object value)
		{
			if (themes == null)
			{
				themes = new ArrayList<Theme>();
			}
			
			// The value is cast to Theme; a failed call only logs and leaves the list as it was.
			themes.add((Theme) value);
			Log.d(TAG, "Successfully retrieved themes.");
		}
		
		@Override
		public void onCallStart()
		{
		}
		
		@Override
		public void onCallNotSuccess(long errorID, String errorMessage)
		{
			Log.d(TAG, "Failed during themes retrieval.");
		}
		
		@Override
		public void onCallCancel()
		{
		}
	};
	
	public ArrayList<Theme> getThemes ()
	{
		return themes;
	}
	
	public void setThemes ()
	{
		if (getThemeServiceCall != null)
		{
			getThemeServiceCall.cancel(true);
			getThemeServiceCall = null;
		}
		
		//invoke service call
		getThemeServiceCall = new GetThemeServiceCall(
				MainApplicationClass.getAppContext(), getThemesListener);
		getThemeServiceCall.execute(new GetThemeRequest(1));
		
	}
}
