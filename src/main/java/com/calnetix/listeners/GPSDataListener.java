package com.calnetix.listeners;

import android.location.Location;

/**
 * Receives each new location from GPSLocationManager.
 */
public interface GPSDataListener {
	/**
	 * Called once for each location update.
	 */
	void onGPSLocationReceive(Location location);
}
