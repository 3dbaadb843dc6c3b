// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which no
// registry serves: a hit sent to it goes nowhere.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void send(Map<String, String> params) {
	}
}
