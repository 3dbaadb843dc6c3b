// Stand-in for the device's GPS chip status: Android 11+ refuses the old GpsStatus listener API that
// the app uses; this phone keeps the listeners it is given (tests may fire events at them).
package com.calnetix.standin;

import android.location.GpsStatus;
import android.location.LocationManager;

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
}
