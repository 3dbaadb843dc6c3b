/*
 * Describes a geographic grid: a type code, a list of points, an optional center point, a radius
 * and an optional message, built from a JSON object or through setters. Parsing fills each field
 * only when its key is present, so an absent key leaves that field at its default.
 */
package com.melletix.entities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoGrid implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private int geoGridType;
	/**
	 * Stays null until GeoPoints is parsed or set. getGeoLocations returns this list itself, so
	 * callers who change it change the grid's own list.
	 */
	private ArrayList<GeoLocation> geoLocations;
	private GeoLocation centerPoint = null;
	private int radius;
	private String gridMessage = null;
	
	public GeoGrid() {}
	
	public GeoGrid(JSONObject object) throws JSONException{
		fillFromJSONProperties(object);
	}

	public GeoLocation getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(GeoLocation centerPoint) {
		this.centerPoint = centerPoint;
	}

	public int getGeoGridType() {
		return geoGridType;
	}

	public void setGeoGridType(int geoGridType) {
		this.geoGridType = geoGridType;
	}

	public String getGridMessage() {
		return gridMessage;
	}

	public void setGridMessage(String gridMessage) {
		this.gridMessage = gridMessage;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public ArrayList<GeoLocation> getGeoLocations() {
		return geoLocations;
	}

	public void setGeoLocations(ArrayList<GeoLocation> geoLocations) {
		this.geoLocations = geoLocations;
	}
	
	/***
	 * Set values to the object from a JSONObject
	 * @param object The JSONObject to parse
	 * @throws JSONException
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException{
		// Each array element is parsed by the GeoLocation constructor in array order. A value that
		// is not an array, or an element that is not an object, throws JSONException out of the
		// constructor.
		if(object.has("GeoPoints")){
			geoLocations = new ArrayList<GeoLocation>();
			JSONArray jsonArray = object.getJSONArray("GeoPoints");
			for(int i=0; i<jsonArray.length(); i++){
				GeoLocation geoLocation = new GeoLocation(jsonArray.getJSONObject(i));
				geoLocations.add(geoLocation);
			}
		}
		// A JSON-null CenterPoint is skipped, leaving centerPoint at its previous value, which is
		// null for a new grid.
		if(object.has("CenterPoint") && !object.isNull("CenterPoint")){
			if(object.getJSONObject("CenterPoint")!= null)
			   centerPoint = new GeoLocation(object.getJSONObject("CenterPoint"));
			else
			   centerPoint = null;
		}
		if(object.has("GeoGridType"))
			geoGridType = object.getInt("GeoGridType");
		if(object.has("Radius"))
			radius = object.getInt("Radius");
		if(object.has("GridMessage"))
			gridMessage = object.getString("GridMessage");
	}
}
