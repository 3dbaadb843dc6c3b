/*
 * Represents one coin on a hunt route, with its number, its location and the distance to the next
 * point. It converts the coin to and from the web service's JSON. As with the chest, the location
 * keys sit in the same flat object as the coin's own keys.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureCoin implements Serializable {

	private static final long serialVersionUID = 1L;

	private int coinNumber;
	private TreasureLocation location;
	/**
	 * Package-private, unlike the other fields, so code in the same package can read it directly.
	 */
	float distanceToNext;

	// constructor

	public TreasureCoin(int coinNumber, TreasureLocation location, float distanceToNext) {
		this.coinNumber = coinNumber;
		this.location = location;
		this.distanceToNext = distanceToNext;
	}

	public TreasureCoin(String wsResponse) throws JSONException {
		JSONObject object = new JSONObject(wsResponse);
		fillFromJSONProperties(object);
	}

	public TreasureCoin(JSONObject object) throws JSONException {
		fillFromJSONProperties(object);
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {

			jsonObj.put("AssignmentId", location.getAssignmentId());
			// The coin writes its own distance, while the location type stays fixed at 0.
			jsonObj.put("DistanceToNext", distanceToNext);
			jsonObj.put("Latitude", location.getLatitude());
			jsonObj.put("LocationType", 0);
			jsonObj.put("Longitude", location.getLongitude());
			jsonObj.put("OrderNr", location.getOrderNr());
			jsonObj.put("StoryLineItem", null);

			jsonObj.put("CoinNumber", coinNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * A missing CoinNumber leaves the number at 0 for a new instance. A missing or non-numeric
	 * DistanceToNext becomes 0 through optDouble and is then narrowed to float.
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException {
		if (object.has("CoinNumber")) {
			coinNumber = object.getInt("CoinNumber");
		}
		location = new TreasureLocation(object);
		distanceToNext = (float) object.optDouble("DistanceToNext", 0);
	}

	// getter and setter

	public int getCoinNumber() {
		return coinNumber;
	}

	public void setCoinNumber(int coinNumber) {
		this.coinNumber = coinNumber;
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
