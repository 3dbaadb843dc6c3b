/*
 * Holds a store product's price, key and store type, and converts it to and from JSON with the
 * keys Price, StoreKey and StoreType. JSON input, whether a string or an object, goes through one
 * parser that logs and swallows field errors. equals and hashCode compare all three fields in the
 * same way.
 */
package com.melletix.entities;

import com.melletix.utility.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfo implements Serializable {
	private static final long serialVersionUID = 7433562849537233456L;
	
	private double price;
	private String storeKey;
	private int storeType;
	
	/**
	 * These are the known values for storeType, but nothing limits storeType to these two.
	 */
	public static final int STORE_TYPE_ITUNES = 1;
	public static final int STORE_TYPE_GOOGLE_PLAY = 2;
	
	/**
	 * Initialize the object with the given properties
	 * @param price
	 * @param storeKey
	 * @param storeType
	 */
	public StoreInfo(double price, String storeKey, int storeType){
		this.price = price;
		this.storeKey = storeKey;
		this.storeType = storeType;
	}
	
	public StoreInfo(String wsResponse) throws JSONException{
		JSONObject object = new JSONObject(wsResponse);
		fillFromJSONProperties(object);
	}
	
	public StoreInfo(JSONObject object) throws JSONException{
		fillFromJSONProperties(object);
	}
	
	/***
	 * Set values to the object from a JSONObject
	 * @param object The JSONObject to parse
	 * @throws JSONException
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException{
		// Any exception is passed to Logger.log with 10 and ends parsing, so fields after a bad
		// key keep their defaults: price 0.0, a null key and type 0. Only the String constructor's
		// JSON parsing can still throw.
		try{
			if(object.has("Price"))
				this.price = object.getDouble("Price");
			if(object.has("StoreKey"))
				this.storeKey = object.getString("StoreKey");
			if(object.has("StoreType"))
				this.storeType = object.getInt("StoreType");
		} catch(Exception ex){
			Logger.log(ex.getMessage(), 10);
		}
	}
	
	public JSONObject toJSONObject(){
		JSONObject jsonObj = new JSONObject();
			try {
				jsonObj = new JSONObject();
				// JSONObject.put rejects a NaN or infinite price with JSONException before the
				// other keys are added, so such a price yields an empty object. A null storeKey
				// leaves StoreKey out.
				jsonObj.put("Price", price);
				jsonObj.put("StoreKey", storeKey);
				jsonObj.put("StoreType", storeType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsonObj;
	}
	
	
	
	
	
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public String getStoreKey() {
		return storeKey;
	}
	public void setStoreKey(String storeKey) {
		this.storeKey = storeKey;
	}
	public int getStoreType() {
		return storeType;
	}
	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Hashing the raw bits matches equals, which also compares bits, so NaN equals NaN while
		// 0.0 and -0.0 differ.
		temp = Double.doubleToLongBits(price);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((storeKey == null) ? 0 : storeKey.hashCode());
		result = prime * result + storeType;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StoreInfo other = (StoreInfo) obj;
		if (Double.doubleToLongBits(price) != Double
				.doubleToLongBits(other.price))
			return false;
		if (storeKey == null) {
			if (other.storeKey != null)
				return false;
		} else if (!storeKey.equals(other.storeKey))
			return false;
		if (storeType != other.storeType)
			return false;
		return true;
	}
	
}
