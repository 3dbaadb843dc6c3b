/*
 * Turns a proximity broadcast into a popup or a log line, depending on the entering extra.
 */
package com.calnetix.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.calnetix.activities.ProximityPopupDialogActivity;

/**
 * Receives the proximity alerts of LocationFinderManager; entering the area opens the partner
 * popup.
 */
public class ProximityIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "ProximityIntentReceiver";
	private String message;

	public void setMesagge(String message) {
		this.message = message;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra counts as leaving, so only a definite entry opens the popup.
		boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		if (entering) {
			Log.d(TAG, "Entering: " + message);
			Intent i = new Intent(context, ProximityPopupDialogActivity.class);
			// A receiver's context is not an activity, so the new task flag is needed to start one
			// from here.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			Log.d(TAG, "Exiting: " + message);
		}
	}
}
