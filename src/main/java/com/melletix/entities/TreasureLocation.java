/*
 * Holds one game location: latitude, longitude, assignment id, order number and location type, set
 * from constructor arguments or from a JSON object or string. An android Location built from the
 * two coordinates is cached on demand by getLocationData. Either coordinate setter drops that
 * cache, so the next call rebuilds it from the new values. The cache is transient, so a
 * deserialized instance starts without it and rebuilds it lazily.
 */
package com.melletix.entities;

import android.location.Location;

import com.melletix.utility.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureLocation implements Serializable
{
	private static final long serialVersionUID = 1L;
	private double _latitude;
	private double _longitude;
	private int _assignmentId = 0;
	private int _orderNr = 0;
	private int _locationType;
	/**
	 * Lazily created cache; null means getLocationData must build it from _latitude and
	 * _longitude.
	 */
	private transient Location _locationData;
	
	public static int LOCATION_TYPE_WAYPOINT = 1;
	public static int LOCATION_TYPE_ARROW = 0;
	
	public TreasureLocation(int assignmentId, double latitude,
			double longitude, int orderNr, Location location) 
	{
		this._assignmentId = assignmentId;
		this._latitude = latitude;
		// The five-argument form always uses type 0, the value of LOCATION_TYPE_ARROW.
		this._locationType = 0;
		this._longitude = longitude;
		this._orderNr = orderNr;
		this._locationData = location;
	}

	public TreasureLocation(int assignmentId, double latitude,
			int locationType, double longitude, int orderNr, Location location) 
	{
		this._assignmentId = assignmentId;
		this._latitude = latitude;
		this._locationType = locationType;
		this._longitude = longitude;
		this._orderNr = orderNr;
		this._locationData = location;
	}
	
	public TreasureLocation(String wsResponse) throws JSONException
	{
		JSONObject object = new JSONObject(wsResponse);
		
		fillFromJSONProperties(object);
	}
	
	public TreasureLocation(JSONObject object) throws JSONException 
	{
		fillFromJSONProperties(object);
	}

	/**
	 * Each key is read in its own try block, so a bad value for one key is logged at level 10 and
	 * skipped while the remaining keys are still read. An absent or failing key leaves its field
	 * at the default, which is 0 for every numeric field here.
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException {
		try
		{
			if(object.has("Latitude")) this._latitude = object.getDouble("Latitude");	
		}
		catch(Exception ex){Logger.log(ex.getMessage(), 10);}
						
		try
		{
			if(object.has("LocationType")) this._locationType = object.getInt("LocationType");		
		}
		catch(Exception ex){Logger.log(ex.getMessage(), 10);}
				
		try
		{
			if(object.has("Longitude")) this._longitude = object.getDouble("Longitude");
		}
		catch(Exception ex){Logger.log(ex.getMessage(), 10);}
		
		try
		{
			if(object.has("OrderNr")) this._orderNr = object.getInt("OrderNr");	
		}
		catch(Exception ex){Logger.log(ex.getMessage(), 10);}
							
		try
		{
			if(object.has("AssignmentId")) this._assignmentId = object.getInt("AssignmentId");	
		}
		catch(Exception ex){Logger.log(ex.getMessage(), 10);}
	}
	
	public int getAssignmentId() {
		return _assignmentId;
	}

	public void setAssignmentId(int assignmentId) {
		this._assignmentId = assignmentId;
	}
	
	public void setLocationData(Location location)
	{
		// A Location set here is returned by getLocationData as is, even if its coordinates differ
		// from _latitude and _longitude.
		this._locationData = location;
	}
		
	public double getLatitude() {
		return _latitude;
	}

	public void setLatitude(double latitude) {
		// Clearing the cache makes getLocationData rebuild it with the new latitude instead of
		// returning the old position.
		this._locationData = null;
		this._latitude = latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	public void setLongitude(double longitude) {
		this._locationData = null;
		this._longitude = longitude;
	}
	
	public int getOrderNr() {
		return _orderNr;
	}
	
	public void setOrderNr(int orderNr) {
		this._orderNr = orderNr;
	}
	
	public int getLocationType() {
		return _locationType;
	}
	
	public void setLocationType(int locationType) {
		this._locationType = locationType;
	}
	
	public Location getLocationData()
	{
		if(_locationData == null)
		{
			// Built with the provider name InGame, and only latitude and longitude are set on it.
			_locationData = new Location("InGame");
			_locationData.setLatitude(this._latitude);
			_locationData.setLongitude(this._longitude);
		}
		
		return _locationData;
	}
}
