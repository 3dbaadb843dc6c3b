/*
 * Receives a hunt link, extracts the hunt id and relaunches the app with that id stored in
 * SessionDataStoreManager. It reads two link forms: a custom scheme whose host carries the id
 * after a huntid= prefix, and an http link on one host with the id in the huntid query parameter.
 * Without a usable id it shows a toast, and the activity finishes either way.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.calnetix.R;
import com.calnetix.managers.SessionDataStoreManager;

import java.util.List;

public class HandleAppLinkActivity extends Activity {
	
	private static final String TAG = "HandleAppLinkActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// getData() is null when the activity is opened without a URI.
		String scheme = uri != null ? uri.getScheme() : null;
        String host = uri != null ? uri.getHost() : null;
        String first = "";
        String second = "";
        String huntId = "";
		if (scheme != null && host != null) {
			// The scheme is compared case-insensitively, but the host prefix is case-sensitive;
			// for example, host huntid=42 gives the id 42.
			if (scheme.toLowerCase().equals("troovieplay")) {
				if (host.startsWith("huntid=")) {
					huntId = host.replace("huntid=", "");
				}
			} else if (scheme.toLowerCase().equals("http") && host.toLowerCase().equals("applinks.example")) {
                List<String> params = uri.getPathSegments();
                // Path segments are only logged; they play no part in choosing the hunt.
                if (params.size() >= 1) {
                    first = params.get(0);
                }
                if (params.size() >= 2) {
                    second = params.get(1);
                }
                // getQueryParameter returns null when huntid is missing; the check below handles
                // that.
                huntId = uri.getQueryParameter("huntid");
			}
		}
		Log.v(TAG, String.format("Received link with scheme: [%s]; host: [%s]; first: [%s]; second: [%s]; hunt ID: [%s]", scheme, host, first, second, huntId));
		// Blank ids, such as the empty default when neither form matched, take the toast branch.
		if (huntId != null && huntId.trim().length() > 0) {
			SessionDataStoreManager.setLaunchHuntWithId(huntId);
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// Clearing the task restarts the app from its launcher entry instead of stacking on
			// top of an existing task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(i);
		} else {
			Toast.makeText(this, R.string.hunt_id_not_found_error, Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
