/*
 * Keeps one shared instance that, on first creation, takes the first accelerometer and the first
 * magnetic field sensor from the system sensor service, then passes every reading from them to the
 * registered ISensorChangeListener objects. Callers add listeners, then call startUpdateingSensors
 * to subscribe the single inner SensorEventListener to whichever sensors were found, and
 * stopUpdateingSensors to unsubscribe it.
 */
package com.calnetix.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.melletix.interfaces.ISensorChangeListener;

import java.util.List;
import java.util.Vector;

/**
 * Class which manages receiving data from sensors such as accelerometer.
 */
public class SensorUpdaterManager {

	private static SensorUpdaterManager instance = null;

	private static SensorManager sensorMgr = null;
	private static List<Sensor> sensors = null;
	/**
	 * Stays null when the device has no accelerometer; start and stop skip null sensors.
	 */
	private static Sensor sensorGrav = null;
	private static Sensor sensorMag = null;
	private static float lastHandling = 0f;

	/**
	 * Duplicates are allowed, so a listener added twice receives each event twice.
	 */
	private Vector<ISensorChangeListener> sensorChangeListeners = new Vector<ISensorChangeListener>();

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Both sensors feed this one callback, so listeners tell readings apart by the sensor
			// type argument.
			for (ISensorChangeListener scl : sensorChangeListeners) {
				scl.onSensorUpdated(event.accuracy, event.sensor.getType(),
						event.values);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Looks up the accelerometer and magnetic field sensors
	 */
	private SensorUpdaterManager(Context appContext) {
		sensorMgr = (SensorManager) appContext
				.getSystemService(Context.SENSOR_SERVICE);
		// The list may be empty; only its first entry is used.
		sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			sensorGrav = sensors.get(0);
		}
		sensors = sensorMgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if (sensors.size() > 0) {
			sensorMag = sensors.get(0);
		}

	}

	/**
	 * Get instance
	 */
	public static SensorUpdaterManager getInstance(Context appContext) {
		// The context is used only on the first call; later calls ignore their argument.
		if (instance == null) {
			instance = new SensorUpdaterManager(appContext);
		}
		return instance;
	}

	/**
	 * Add a sensor change listener
	 */
	public void addLocationChangeListener(ISensorChangeListener lcl) {
		sensorChangeListeners.add(lcl);
	}

	/**
	 * Remove a sensor change listener
	 */
	public void removeLocationChangeListener(ISensorChangeListener lcl) {
		sensorChangeListeners.remove(lcl);
	}

	/**
	 * Start updating sensors
	 */
	public void startUpdateingSensors() {
		// Both sensors are registered at the normal delay rate.
		if (sensorGrav != null)
			sensorMgr.registerListener(sensorEventListener, sensorGrav,
					SensorManager.SENSOR_DELAY_NORMAL);

		if (sensorMag != null)
			sensorMgr.registerListener(sensorEventListener, sensorMag,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Stop updating sensors
	 */
	public void stopUpdateingSensors() {
		if (sensorGrav != null)
			sensorMgr.unregisterListener(sensorEventListener, sensorGrav);
		if (sensorMag != null)
			sensorMgr.unregisterListener(sensorEventListener, sensorMag);
	}

}
