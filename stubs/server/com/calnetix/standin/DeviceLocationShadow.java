// Stand-in for the device's GPS chip status: Android 11+ refuses the old GpsStatus listener API that
// the app uses; this phone keeps the listeners it is given (tests may fire events at them).
// Proximity alerts (which Robolectric does not keep) are kept too: a simulated location that enters
// or leaves an alert's circle sends its intent with KEY_PROXIMITY_ENTERING, as the phone does.
package com.calnetix.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class DeviceLocationShadow extends ShadowLocationManager {

	public static final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	private final List<Object[]> proximityAlerts = new ArrayList<Object[]>();

	@Implementation
	protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
		proximityAlerts.add(new Object[]{latitude, longitude, radius, intent, null});
	}

	@Implementation
	protected void removeProximityAlert(PendingIntent intent) {
		for (int i = proximityAlerts.size() - 1; i >= 0; i--)
			if (proximityAlerts.get(i)[3].equals(intent))
				proximityAlerts.remove(i);
	}

	@Override
	public void simulateLocation(Location location) {
		super.simulateLocation(location);
		for (Object[] alert : proximityAlerts) {
			float[] distance = new float[1];
			Location.distanceBetween((Double) alert[0], (Double) alert[1], location.getLatitude(), location.getLongitude(), distance);
			Boolean inside = distance[0] <= (Float) alert[2];
			if (!inside.equals(alert[4]) && (alert[4] != null || inside)) {
				try {
					((PendingIntent) alert[3]).send(RuntimeEnvironment.getApplication(), 0,
							new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
				} catch (PendingIntent.CanceledException e) {
				}
			}
			alert[4] = inside;
		}
	}
}
