/*
 * Records where the collectable with a given id is placed, as x and y offsets, built either from
 * values or from a JSON object with the keys Id, X and Y.
 */
package com.melletix.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectableDropLocation implements Serializable {
    int collectableId;
    float xOffset;
    float yOffset;

	private static final long serialVersionUID = 1L;
	
	public CollectableDropLocation(int collectableId, float xOffset, float yOffset){
		this.collectableId = collectableId;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	public CollectableDropLocation(JSONObject object) throws JSONException{
		fillFromJSONProperties(object);
	}
	
	private void fillFromJSONProperties(JSONObject object) throws JSONException{
		// A key that is absent or JSON null leaves its field at 0. X and Y are read as strings and
		// then parsed, so "2.5" gives 2.5f. A string that cannot be parsed throws
		// NumberFormatException out of the constructor.
		if(object.has("Id") && !object.isNull("Id"))
			this.collectableId = object.getInt("Id");
		if(object.has("X") && !object.isNull("X"))
			this.xOffset = Float.parseFloat(object.getString("X"));
		if(object.has("Y") && !object.isNull("Y"))
			this.yOffset = Float.parseFloat(object.getString("Y"));
	}
	
	public int getCollectableId() {
		return collectableId;
	}

	public void setCollectableId(int collectableId) {
		this.collectableId = collectableId;
	}

	public float getxOffset() {
		return xOffset;
	}

	public void setxOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	public float getyOffset() {
		return yOffset;
	}

	public void setyOffset(float yOffset) {
		this.yOffset = yOffset;
	}

}
