/*
 * Bundles a Theme with a JSONObject so both can be handed on together; neither reference can be
 * replaced after construction.
 */
package com.melletix.entities;

import org.json.JSONObject;

public class ThemeTransporter {
	private Theme theme = null;
	private JSONObject themeJson = null;

	public ThemeTransporter(Theme theme, JSONObject themeJson) {
		this.theme = theme;
		this.themeJson = themeJson;
	}

	public Theme getTheme() {
		return theme;
	}

	public JSONObject getThemeJson() {
		return themeJson;
	}
}
