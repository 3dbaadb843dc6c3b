// Stand-in for the Google Maps SDK (com.google.android.gms.maps.CameraUpdate), which no registry
// serves: a camera move that GoogleMap.moveCamera or animateCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	// Exactly one of position, target or bounds is set
	final CameraPosition position;
	final LatLng target;
	// NaN keeps the current zoom
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
