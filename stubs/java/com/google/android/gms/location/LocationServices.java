// Stand-in for Google Play services (com.google.android.gms.location.LocationServices), which no
// registry serves: the location API a GoogleApiClient is built with, and its fused provider.
package com.google.android.gms.location;

public final class LocationServices {
	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
