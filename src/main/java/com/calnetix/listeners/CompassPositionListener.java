package com.calnetix.listeners;

import android.location.Location;

/**
 * Receives the compass heading and new locations from GameCompassActivity.
 */
public interface CompassPositionListener {
	/**
	 * Called with each heading the compass screen computes.
	 */
	void onCompassReceiveData(float heading);

	void onNewLocation(Location location);
}
