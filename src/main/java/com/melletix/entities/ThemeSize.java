/*
 * Pairs a device string with an integer size read from JSON. Size starts at -1 and stays there
 * when the key is absent or null.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSize implements Serializable {
	private static final long serialVersionUID = 1L;
	private String device = null;
	private int size = -1;

	/**
	 * This is the only constructor, so every instance is built from a JSON object.
	 */
	public ThemeSize(JSONObject object) throws JSONException {
		fillFromJSONProperties(object);
	}

	private void fillFromJSONProperties(JSONObject obj) throws JSONException {
		if (obj.has("Device") && !obj.isNull("Device")) {
			this.device = obj.getString("Device");
		}
		if (obj.has("Size") && !obj.isNull("Size")) {
			this.size = obj.getInt("Size");
		}

	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
