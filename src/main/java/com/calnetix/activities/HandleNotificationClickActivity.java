/*
 * Records in SessionDataStoreManager that the app was opened from a notification, restarts the app
 * from its launcher intent in a new, cleared task and finishes at once.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnetix.R;
import com.calnetix.managers.SessionDataStoreManager;

public class HandleNotificationClickActivity extends Activity {
	
	private static final String TAG = "HandleNotificationClickActivity";
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		SessionDataStoreManager.setClickedOnNotification(true);
		
		// getLaunchIntentForPackage gives this package's launcher entry, and the flags drop any
		// existing task.
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
		finish();
	}
	
}
