/*
 * Callback run by the AR view when the target marker is caught.
 */
package com.calnetix.activities.game.ar;

public interface MarkerPositionListener {
	void onMarkerCaught();
}
