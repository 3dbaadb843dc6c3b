/*
 * Bundles a TreasureHunt with a JSONObject, both fixed at construction since there are no setters;
 * nothing checks that the two describe the same hunt.
 */
package com.melletix.entities;

import org.json.JSONObject;

public class HuntTransporter {
	/**
	 * Holds a hunt together with its JSON form
	 */
	private TreasureHunt hunt = null;
	private JSONObject huntJson = null;
	public HuntTransporter(TreasureHunt hunt, JSONObject huntJson){
		this.hunt = hunt;
		this.huntJson = huntJson;
	}
	
	public TreasureHunt getHunt(){
		return this.hunt;
	}
	
	public JSONObject getHuntJson(){
		return this.huntJson;
	}
}
