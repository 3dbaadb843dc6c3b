// Stand-in for Google Play services (com.google.android.gms.location.LocationListener), which no
// registry serves: hears the locations FusedLocationProviderApi passes on from LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
