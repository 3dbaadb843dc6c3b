/*
 * Pairs a TreasureLocation with a float distance to the next point. Instances are built from
 * values, a JSON string or a flat JSONObject, and toJSONObject writes the location's fields and
 * the distance back into one flat object.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureArrow implements Serializable {

	private static final long serialVersionUID = 1L;

	private TreasureLocation location;
	private float distanceToNext;

	public TreasureArrow(TreasureLocation location, float distanceToNext) {
		this.location = location;
		this.distanceToNext = distanceToNext;
	}

	public TreasureArrow(String pWSResponse) throws JSONException {
		JSONObject object = new JSONObject(pWSResponse);
		fillFromJSONProperties(object);
	}

	public TreasureArrow(JSONObject pJSONObject) throws JSONException {
		fillFromJSONProperties(pJSONObject);
	}

	/**
	 * The location fields are copied to the top level next to DistanceToNext, the same flat shape
	 * the parser reads. location must be non-null; a NullPointerException is not caught by the
	 * JSONException handler.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("AssignmentId", location.getAssignmentId());
			jsonObj.put("DistanceToNext", distanceToNext);
			jsonObj.put("Latitude", location.getLatitude());
			jsonObj.put("LocationType", location.getLocationType());
			jsonObj.put("Longitude", location.getLongitude());
			jsonObj.put("OrderNr", location.getOrderNr());
			jsonObj.put("StoryLineItem", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	private void fillFromJSONProperties(JSONObject pJSONObject) throws JSONException {
		// distanceToNext is read from JSON when present and stays 0 otherwise.
		location = new TreasureLocation(pJSONObject);
		// optDouble also falls back to 0 when the value cannot be read as a number, and the cast
		// to float keeps only about seven significant digits.
		distanceToNext = (float) pJSONObject.optDouble("DistanceToNext", 0);
	}

	public TreasureLocation getLocation() {
		return location;
	}

	public void setLocation(TreasureLocation location) {
		this.location = location;
	}

	public float getDistanceToNext() {
		return distanceToNext;
	}

	public void setDistanceToNext(float distanceToNext) {
		this.distanceToNext = distanceToNext;
	}

}
