/*
 * Models a trailer as a URL plus an integer platform code, one of the PLATFORM_TYPE constants. It
 * can be built from values, a JSON string or a JSONObject, and toJSONObject writes it back with
 * the same Url and Platform keys.
 */
package com.melletix.entities;

import com.melletix.utility.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Trailer implements Serializable {
	private static final long serialVersionUID = 8342839412939432921L;
	private String url;
	/**
	 * When Platform is missing from the JSON, this stays 0, which is the Android code.
	 */
	private int platformType;
	public static final int PLATFORM_TYPE_ANDROID = 0;
	public static final int PLATFORM_TYPE_WEBSERVICES = 1;
	public static final int PLATFORM_TYPE_ITUNES = 2;

	public Trailer(String url, int platformType) {
		this.url = url;
		this.platformType = platformType;
	}

	public Trailer(String wsResponse) throws JSONException {
		JSONObject object = new JSONObject(wsResponse);
		fillFromJSONProperties(object);
	}

	public Trailer(JSONObject object) throws JSONException {
		fillFromJSONProperties(object);
	}

	/**
	 * Any failure while reading, such as a Platform value that is not an integer, is logged and
	 * swallowed, so the object keeps whichever fields were set before the error. Only parsing the
	 * raw string in the string constructor can still throw.
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException {
		try {
			if (object.has("Url")) {
				this.url = object.getString("Url");
			}
			if (object.has("Platform")) {
				this.platformType = object.getInt("Platform");
			}
		} catch (Exception ex) {
			Logger.log(ex.getMessage(), 10);
		}
	}

	/**
	 * Errors from put are printed, and the object is returned with whatever keys were added before
	 * the error.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = new JSONObject();
			jsonObj.put("Url", this.url);
			jsonObj.put("Platform", this.platformType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPlatformType() {
		return platformType;
	}

	public void setPlatformType(int platformType) {
		this.platformType = platformType;
	}

}
