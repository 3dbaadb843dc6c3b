/*
 * Describes a named theme resource with an item URL and an order number, read from a JSON object
 * in which the ItemUrl, Name and OrderNr keys are each optional.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeResource implements Serializable {
	private static final long serialVersionUID = 1L;
	private String itemUrl;
	private String name;
	private int orderNr;

	public ThemeResource() {
	}

	public ThemeResource(JSONObject obj) throws JSONException {
		fillFromJSONProperties(obj);
	}

	/**
	 * A missing or null key leaves itemUrl and name null and orderNr at 0, so an absent OrderNr
	 * cannot be told apart from an explicit 0.
	 */
	private void fillFromJSONProperties(JSONObject obj) throws JSONException {
		if (obj.has("ItemUrl") && !obj.isNull("ItemUrl")) {
			this.itemUrl = obj.getString("ItemUrl");
		}
		if (obj.has("Name") && !obj.isNull("Name")) {
			this.name = obj.getString("Name");
		}
		if (obj.has("OrderNr") && !obj.isNull("OrderNr")) {
			this.orderNr = obj.getInt("OrderNr");
		}
	}

	public String getItemUrl() {
		return itemUrl;
	}

	public void setItemUrl(String itemUrl) {
		this.itemUrl = itemUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderNr() {
		return orderNr;
	}

	public void setOrderNr(int orderNr) {
		this.orderNr = orderNr;
	}

}
