package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of a geo grid. Latitude and longitude are kept as the text of the JSON values;
 * callers parse them. A key that is absent or null leaves its field null.
 */
public class GeoLocation implements Serializable {

	/**
	 * Kept at 1 so serialized points still read back after compatible changes; raise it when a
	 * field change leaves old data unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String latitude;
	private String longitude;

	/**
	 * Either coordinate may be null after this, so callers must check before parsing.
	 */
	public GeoLocation(JSONObject object) throws JSONException {
		fillFromJSONProperties(object);
	}

	private void fillFromJSONProperties(JSONObject object) throws JSONException {
		if (object.has("Latitude") && !object.isNull("Latitude")) {
			this.latitude = object.getString("Latitude");
		}
		if (object.has("Longitude") && !object.isNull("Longitude")) {
			this.longitude = object.getString("Longitude");
		}
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
