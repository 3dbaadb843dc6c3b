/*
 * Starts and stops GPS and network location updates and returns the latest Location; starting GPS
 * returns a boolean.
 */
package com.melletix.interfaces;

import android.location.Location;

public interface ILocationHelper 
{
	public boolean StartGPSLocator();
	public void StartNetworkLocator();
	public void StopGPSLocator();
	public void StopNetworkLocator();
	public Location GetLatestLocation();
}
