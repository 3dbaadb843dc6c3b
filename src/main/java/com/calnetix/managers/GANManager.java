/*
 * Sends one Google Analytics event hit built from the given label, category and action.
 */
package com.calnetix.managers;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

public class GANManager {

	public static void registerAnaliticsData(Context context,String label,String category,String action)
	{

		Tracker easyTracker=GoogleAnalytics.getInstance(context).getTracker("UA-XXXXXXXX-X"); 

		// The keys are Measurement Protocol fields: event label, category, action, and hit type
		// "event".
		HashMap<String, String> hitParameters=new HashMap<String, String>();

		hitParameters.put("&el", label);
		hitParameters.put("&ec", category);
		hitParameters.put("&ea", action);
		hitParameters.put("&t", "event");
		easyTracker.send(hitParameters);


	}

}
