// Stand-in for the Google Maps SDK (com.google.android.gms.maps.CameraUpdateFactory), which no
// registry serves: makes the camera moves GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null, Float.NaN, null, 0);
	}

	/**
	 * Centres the camera on the point and keeps the zoom.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(null, latLng, Float.NaN, null, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(null, latLng, zoom, null, 0);
	}

	/**
	 * Centres the camera on the bounds at the greatest zoom that shows them whole inside the map
	 * view, padding pixels in from each edge.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, null, Float.NaN, bounds, padding);
	}
}
