/*
 * Bundles a list of Theme objects with a JSONArray so both can be passed around together; the
 * references are set once in the constructor and have no setters, although the list itself can
 * still be changed.
 */
package com.melletix.entities;

import java.util.ArrayList;

import org.json.JSONArray;

public class ThemesTransporter {
	private ArrayList<Theme> themesArray = null;
	private JSONArray themesJson = null;

	public ThemesTransporter(ArrayList<Theme> themesArray, JSONArray themesJson) {
		this.themesArray = themesArray;
		this.themesJson = themesJson;
	}

	public ArrayList<Theme> getThemesArray() {
		return themesArray;
	}

	public JSONArray getThemesJson() {
		return themesJson;
	}
}
