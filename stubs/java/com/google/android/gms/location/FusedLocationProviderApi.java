// Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderApi),
// which no registry serves. It hands on to the LocationManager of the client's application
// context: updates are requested from the GPS provider (so a location set there, e.g. with
// Robolectric's ShadowLocationManager, reaches the listener on the main looper), and the last
// location is the GPS provider's last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public final class FusedLocationProviderApi {
	// Each listener's registration with LocationManager, so a new request replaces the old one
	private final HashMap<LocationListener, android.location.LocationListener> registrations =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		// Only the GPS provider is read, so a location known only to the network provider gives
		// null here, unlike the fused provider.
		return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		android.location.LocationListener registration = registrations.get(listener);
		if (registration == null) {
			registration = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			registrations.put(listener, registration);
		}
		locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, registration,
				Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener registration = registrations.remove(listener);
		if (registration != null) {
			locationManager(client).removeUpdates(registration);
		}
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
