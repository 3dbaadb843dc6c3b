package com.calnetix.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.melletix.interfaces.ILocationChangeListener;
import com.calnetix.listeners.ProximityIntentReceiver;
import com.calnetix.main.MainApplicationClass;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Singleton that wraps the system LocationManager, runs one network and one GPS listener, and fans
 * each fix out to the registered ILocationChangeListener objects.
 */
public class LocationFinderManager {
	public static String TAG = "LocationFinderManager";
	/**
	 * An expiration of -1 passed to addProximityAlert means the alert never expires.
	 */
	private static final long PROX_ALERT_EXPIRATION = -1;
	private static final String PROX_ALERT_INTENT = "com.javacodegeeks.android.lbs.ProximityAlert";
	private ProximityIntentReceiver proxReceiver;

	private static LocationFinderManager instance;
	private LocationManager locationManager;
	private LocationListener locationListener_Network;
	private LocationListener locationListener_GPS;
	
	private Location lastUserLocation = null;

	/**
	 * Three states. ALL_STOPPED means no provider is running. FIND_FIRST stops at the first fix or
	 * after the timeout. GET_ALL_LISTENER keeps both providers running until stopReceiveLocations
	 * is called.
	 */
	private int currentMode = CURRENT_MODE_ALL_STOPPED;
	public static final int CURRENT_MODE_ALL_STOPPED = 0;
	public static final int CURRENT_MODE_FIND_FIRST = 1;
	public static final int CURRENT_MODE_GET_ALL_LISTENER = 2;

	/**
	 * Passed to requestLocationUpdates as the minimum interval in milliseconds (5000 = 5 s) and
	 * the minimum movement in meters.
	 */
	private long locationUpdateTime = 5000;
	private float locationUpdateDistance = 1;

	private Vector<ILocationChangeListener> locationChangeListeners = new Vector<ILocationChangeListener>();
	
	public static final int LOCATION_TYPE_NETWORK = 0;
	public static final int LOCATION_TYPE_GPS = 1;	
	
	private Timer timeoutTimer;
	
	public boolean LocationManagerAvailable = false;

	/**
	 * singleton pattern
	 * 
	 */
	private LocationFinderManager() {
		// LocationManagerAvailable is set to true only here, so it reflects whether the service
		// was obtained when the singleton was built.
		Object tempObject = MainApplicationClass.getInstance().getSystemService(Context.LOCATION_SERVICE);
		if (tempObject != null) {
			locationManager = (LocationManager) tempObject;
			LocationManagerAvailable = true;
		}
	}

	public static LocationFinderManager getInstance() {
		if (instance == null) {
			instance = new LocationFinderManager();
		}
		return instance;
	}

	/**
	 * Use the network locator first, if it isn't found, then try the gps
	 * locator.
	 * 
	 * @return the location gathered.
	 */
	public Location GetLatestLocation() {

		Location retVal = null;
		if (locationManager != null) {
			// Network is asked first, and GPS only when network has no cached fix. The result may
			// be old or null, because this never waits for a new fix.
			retVal = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (retVal == null) {
				//GPS provider
				retVal = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

		} else {
			LocationManagerAvailable = false;
		}

		return retVal;
	}
	
	public boolean isGPSEnabled() {
		boolean enabled = false;
		if (locationManager != null) {
			enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return enabled;
	}

	/**
	 * Add a location change listener, so when ever the location changes this listener will be notified.
	 * @param lcl location change listener.
	 */
	public void addLocationChangeListener(ILocationChangeListener lcl) {
		locationChangeListeners.add(lcl);
	}
	
	/**
	 * Remove a location change listener, so it won't be notified when the location changes.
	 * @param lcl location change listener.
	 */
	public void removeLocationChangeListener(ILocationChangeListener lcl) {
		locationChangeListeners.remove(lcl);
	}

	/**
	 *  
	 * @param location location to be set.
	 */
	public void setLastLocation(Location location){
		lastUserLocation = location;
	}
	
	/**
	 * Get the last known location. If there is currently no location than get one
	 * from the location manager.
	 * @param isForMap 
	 * @return last known location.
	 */
	public Location getLastLocation(boolean isForMap){
		Location refLocation = null;
		
		// A cached fix from the listeners or setLastLocation always wins, however old it is.
		if (lastUserLocation != null) {
			refLocation = lastUserLocation;
		} else {
			// Callers not drawing a map get null instead of a guessed position.
			if (!isForMap) {
				return null;
			}
			refLocation = GetLatestLocation();
			if (refLocation == null) {
				// Fixed coordinates, so a map always has a center even with no provider data.
				refLocation = new Location("RefLocation");
				//fallback reference location.
				refLocation.setLatitude(51.912790);
				refLocation.setLongitude(4.454634);
			}
		}

		return refLocation;
	}
	
	private void startTimeoutTask(){

		
		// A new Timer is made on each start. After 20000 ms (20 s) it ends the first-location
		// search if no fix has arrived.
		timeoutTimer = new Timer();
		TimerTask task = new TimerTask() {
		    public void run() {
		    	stopGetingFirstLocation();
		    }
		};
		timeoutTimer.schedule(task, 20000);
	}
	
	private void stopTimeoutTask(){
		// Requires startTimeoutTask to have run first, otherwise timeoutTimer is still null.
		timeoutTimer.cancel();
	}
	
	/**
	 * Start getting a first location (for geo location webservices) turns both
	 * gps and network listern on. Once the first one is found it will
	 * automatically turn them both off again.
	 */
	public void startGetingFirstLocation() {
		// The guard keeps providers from being requested twice while any mode is active.
		if (currentMode == CURRENT_MODE_ALL_STOPPED) {
			currentMode = CURRENT_MODE_FIND_FIRST;
			
			StartNetworkLocator();
			StartGPSLocator();
			startTimeoutTask();
		}
	}
	
	/**
	 * Stop the gathering of the fist location. This is called automatically for
	 * the user, and can be executed before the location is found.
	 */
	public void stopGetingFirstLocation() {
		
		// This only acts in FIND_FIRST. After a switch to continuous mode, the timeout and
		// first-fix calls do nothing.
		if (currentMode == CURRENT_MODE_FIND_FIRST) {
			stopTimeoutTask();
			stopReceiveLocations();
		}
	}

	/**
	 * Start receiving locations from both the gps and network location providers.
	 * All the locations can be used by the listeners that are added to this class.
	 */
	public void startReciveLocations() {
		// When FIND_FIRST is running the providers are already on, so only the mode changes. That
		// turns a first-location search into continuous reception.
		if (currentMode == CURRENT_MODE_ALL_STOPPED) {
			StartNetworkLocator();
			StartGPSLocator();
		}
		currentMode = CURRENT_MODE_GET_ALL_LISTENER;
	}
	
	/**
	 * stop both the gps and network location providers.
	 */
	public void stopReceiveLocations() {

		// The mode is reset before the providers stop, so a late callback does not see FIND_FIRST
		// again.
		if (currentMode != CURRENT_MODE_ALL_STOPPED) {
			currentMode = CURRENT_MODE_ALL_STOPPED;
			StopNetworkLocator();
			StopGPSLocator();
		}
	}
	
	/**
	 * Start listening for locations from the network provider.
	 */
	public void StartNetworkLocator() {
		if (locationManager != null) {
			// Each start stores a new listener in the field. StopNetworkLocator removes only the
			// listener held there at that time.
			SetupLocationNetworkListener();
			try {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, locationUpdateTime,
						locationUpdateDistance, locationListener_Network);
			} catch (SecurityException se) {
				System.out.print(se.getMessage());
			} catch (IllegalArgumentException iae) {
				System.out.print(iae.getMessage());

			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Init the location network listener.
	 */
	private void SetupLocationNetworkListener() {
		locationListener_Network = new LocationListener() {
			public void onLocationChanged(Location newLocation) {
				// The cache is updated before listeners are notified, so a listener that calls
				// getLastLocation sees this fix.
				lastUserLocation = newLocation;
				
				for (ILocationChangeListener lcl : locationChangeListeners) {
					lcl.onLocationChanged(lastUserLocation, LOCATION_TYPE_NETWORK);
				}
				
				// The first fix from either provider ends FIND_FIRST. The timer is cancelled so it
				// does not fire later.
				if(currentMode == CURRENT_MODE_FIND_FIRST){
					stopTimeoutTask();
					stopGetingFirstLocation();
				}
			}

			public void onStatusChanged(String s, int i, Bundle bundle) {
			}

			public void onProviderEnabled(String s) {
			}

			public void onProviderDisabled(String s) {

			}
		};
	}

	/**
	 * Stop listening for locations from the network provider.
	 */
	public void StopNetworkLocator() {
		if (locationManager != null && locationListener_Network != null) {
			locationManager.removeUpdates(locationListener_Network);
		}
	}

	/**
	 * Start listening for locations from the gps provider.
	 */
	public boolean StartGPSLocator() {
		// Returns true only when the GPS request was accepted. Missing permission or an unknown
		// provider gives false.
		boolean retVal = false;

		if (locationManager != null) {
			SetupLocationGPSListener();

			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, locationUpdateTime,
						locationUpdateDistance, locationListener_GPS);
				retVal = true;
			} catch (SecurityException se) {
			} catch (IllegalArgumentException iae) {
			} catch (Exception e) {
			}

		}

		return retVal;
	}
	
	/**
	 * Init the location gps listener.
	 */
	private void SetupLocationGPSListener() {
		locationListener_GPS = new LocationListener() {
			public void onLocationChanged(Location newLocation) {
				lastUserLocation = newLocation;
				
				for (ILocationChangeListener lcl : locationChangeListeners) {
					lcl.onLocationChanged(lastUserLocation, LOCATION_TYPE_GPS);
				}
								
				if(currentMode == CURRENT_MODE_FIND_FIRST){
					stopTimeoutTask();
					stopGetingFirstLocation();
				}
			}

			public void onStatusChanged(String s, int i, Bundle bundle) {
			}

			public void onProviderEnabled(String s) {
			}

			public void onProviderDisabled(String s) {
			}
		};
	}

	/**
	 * Stop listening for locations from the gps provider.
	 */
	public void StopGPSLocator() {
		if (locationManager != null && locationListener_GPS != null) {
			locationManager.removeUpdates(locationListener_GPS);
		}
	}
	
	/**
	 * Add a new proximity alert, based on a point and radius.
	 * @param context context of where the proximity alert was added.
	 * @param latitude latitude of the point.
	 * @param longitude longitude of the point.
	 * @param radius radius in meters.
	 * @param message message to fire when the proximity alert fires.
	 */
	public void addProximityAlert(Context context, Double latitude, double longitude, int radius, String message) {
		if (locationManager != null) {
			Log.d(TAG, "Adding proximity alert");

			Intent intent = new Intent(PROX_ALERT_INTENT);
			// The same action and request code 0 give a matching PendingIntent on every call.
			PendingIntent proximityIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);

			locationManager.addProximityAlert(latitude, longitude, radius, PROX_ALERT_EXPIRATION, proximityIntent);

			IntentFilter filter = new IntentFilter(PROX_ALERT_INTENT);
			// The earlier receiver is unregistered before proxReceiver is replaced, so only one
			// receiver stays registered.
			unregisterProximityReceiver(context);
			proxReceiver =new ProximityIntentReceiver();
			proxReceiver.setMesagge(message);
			context.registerReceiver(proxReceiver, filter);
		}
	}

	public void unregisterProximityReceiver(Context context) {
		if (proxReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered. Catching it makes a repeated unregister harmless.
				context.unregisterReceiver(proxReceiver);
			} catch (IllegalArgumentException e) {
			}

		}
	}
}
