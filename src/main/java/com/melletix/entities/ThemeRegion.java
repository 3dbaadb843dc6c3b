/*
 * Holds a theme region's description, id, name and list of ThemeItem objects, set through setters
 * or read from a JSON object. The JSON constructor copies each key only when it is present and not
 * JSON null, so a missing key leaves its field null. Each element of the ThemeItems array becomes
 * a ThemeItem, in array order.
 */
package com.melletix.entities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeRegion implements Serializable {
	private static final long serialVersionUID = 1L;
	private String description = null;
	private String id = null;
	private String name = null;
	private ArrayList<ThemeItem> themeItems = null;

	public ThemeRegion() {
		super();
	}

	public ThemeRegion(JSONObject obj) throws JSONException {
		fillFromJSONProperties(obj);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<ThemeItem> getThemeItems() {
		return themeItems;
	}

	public void setThemeItems(ArrayList<ThemeItem> themeItems) {
		this.themeItems = themeItems;
	}

	/**
	 * Any JSONException raised by a getter here passes out of the constructor, so no object is
	 * built.
	 */
	private void fillFromJSONProperties(JSONObject obj) throws JSONException {
		if (obj.has("Description") && !obj.isNull("Description")) {
			this.description = obj.getString("Description");
		}
		if (obj.has("Id") && !obj.isNull("Id")) {
			this.id = obj.getString("Id");
		}
		if (obj.has("Name") && !obj.isNull("Name")) {
			this.name = obj.getString("Name");
		}
		// themeItems stays null when the key is missing or null, but an empty array gives an empty
		// list, so callers must check for null before iterating.
		if (obj.has("ThemeItems") && !obj.isNull("ThemeItems")) {
			JSONArray itemArray = obj.getJSONArray("ThemeItems");
			this.themeItems = new ArrayList<ThemeItem>();
			for (int i = 0; i < itemArray.length(); i++) {
				ThemeItem ti = new ThemeItem(itemArray.getJSONObject(i));
				this.themeItems.add(ti);
			}
		}
	}
}
