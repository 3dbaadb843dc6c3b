/*
 * Pairs a starting TreasureLocation with a first distance, built either from arguments or from
 * JSON holding Latitude, Longitude and DistanceToNext.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureStart implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private TreasureLocation _location;
	private float _firstDistance;
	
	public TreasureStart(TreasureLocation location, float fDistance)
	{
		this._location = location;
		this._firstDistance = fDistance;
	}
	
	public TreasureStart(String wsResponse) throws JSONException
	{
		JSONObject object = new JSONObject(wsResponse);
		
		fillFromJSONProperties(object);
	}
	
	public TreasureStart(JSONObject object) throws JSONException 
	{
		fillFromJSONProperties(object);
	}

	private void fillFromJSONProperties(JSONObject object) throws JSONException 
	{
		// Latitude and Longitude are required, since getDouble throws JSONException when they are
		// missing; the location gets assignment id 0, order number 0, type 0 and no Location,
		// which TreasureLocation builds later on demand.
		this._location = new TreasureLocation(0, object.getDouble("Latitude"), object.getDouble("Longitude"), 0, null);
		// DistanceToNext is read as an int and then widened to float, so the stored distance is
		// always a whole number.
		this._firstDistance = object.getInt("DistanceToNext");
	}

	public TreasureLocation getLocation() {
		return _location;
	}

	public void setLocation(TreasureLocation _location) {
		this._location = _location;
	}

	public float getFirstDistance() {
		return _firstDistance;
	}

	public void setFirstDistance(float firstDistance) {
		this._firstDistance = firstDistance;
	}
}
