/*
 * Receives sensor updates as sensor type, accuracy and an array of float values.
 */
package com.melletix.interfaces;

public interface ISensorChangeListener 
{
	public void onSensorUpdated(int sensorType, int accuracy, float[] values);
}
