// Stand-in for the Google Maps SDK (com.google.android.gms.maps.OnMapReadyCallback), which no
// registry serves: hears when a map fragment's GoogleMap can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
