/*
 * Bundles a list of TreasureHunt objects with a JSONArray, both fixed at construction. Nothing
 * checks that they have equal length or matching order, and both getters return the stored
 * references.
 */
package com.melletix.entities;

import java.util.ArrayList;

import org.json.JSONArray;

public class HuntsTransporter {
	/**
	 * Holds the hunts together with their parallel JSON array
	 */
	private ArrayList<TreasureHunt> huntsArray = null;
	private JSONArray huntsJson = null;
	public HuntsTransporter(ArrayList<TreasureHunt> pojos, JSONArray json){
		this.huntsArray = pojos;
		this.huntsJson = json;
	}
	
	public ArrayList<TreasureHunt> getHuntsArray(){
		return this.huntsArray;
	}
	
	public JSONArray getHuntsJson(){
		return this.huntsJson;
	}
}
