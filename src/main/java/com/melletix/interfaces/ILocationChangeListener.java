/*
 * Receives each new Location together with an int distance.
 */
package com.melletix.interfaces;

import android.location.Location;

public interface ILocationChangeListener 
{
	public void onLocationChanged(Location location, int distance);
}
