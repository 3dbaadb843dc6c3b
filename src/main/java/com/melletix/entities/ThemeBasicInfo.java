/*
 * Parses the same flat keys, GeoGrids, ProductId and AssignmentIDs that Theme reads, into the same
 * kinds of fields. It leaves out regions, sizes, store info, trailers, collectables, languages and
 * the file count. Both parsing constructors go through fillFromJSONProperties, from either a JSON
 * string or an already parsed object. After that the object is a plain holder with getters and
 * setters and no derived state.
 */
package com.melletix.entities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeBasicInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private ArrayList<Integer> assignmentIds = null;
	private String baseDir = null;
	private String description = null;
	private ArrayList<GeoGrid> geoGrids = null;
	/**
	 * -1 in the numeric fields and null in the others mean the key was absent or JSON null in the
	 * response.
	 */
	private int id = -1;
	private String name = null;
	private double price = -1;
	private ArrayList<String> productIds = null;
	private String promoLatitude = null;
	private String promoLongitude = null;
	private String themeImage = null;
	private int themeType = -1;
	private int version = -1;
	
	public ThemeBasicInfo(){
		
	}
	
	
	/**
	 * new JSONObject throws JSONException for text that is not a JSON object, before any field is
	 * set.
	 */
	public ThemeBasicInfo(String wsResponse) throws JSONException{
		JSONObject themeJSON = new JSONObject(wsResponse);
		fillFromJSONProperties (themeJSON);
	}
	
	public ThemeBasicInfo(JSONObject themeJSON) throws JSONException{
		fillFromJSONProperties (themeJSON);
	}
	
	private void fillFromJSONProperties (JSONObject themeJSON) throws JSONException{
		// Keys are case-sensitive: "Name" is read but "name" is not. A key with the wrong value
		// type throws from the typed getter and stops the parse partway. Earlier fields are then
		// set on an instance the caller never receives, because the constructor throws.
		if(themeJSON.has("Name") && !themeJSON.isNull("Name")){
			this.name=themeJSON.getString("Name");
		}
		
		if(themeJSON.has("Description") && !themeJSON.isNull("Description")){
			this.description=themeJSON.getString("Description");
		}
		
		if(themeJSON.has("BaseDir") && !themeJSON.isNull("BaseDir")){
			this.baseDir=themeJSON.getString("BaseDir");
		}
		
		if(themeJSON.has("PromoLatitude") && !themeJSON.isNull("PromoLatitude")){
			this.promoLatitude=themeJSON.getString("PromoLatitude");
		}
		
		if(themeJSON.has("PromoLongitude") && !themeJSON.isNull("PromoLongitude")){
			this.promoLongitude=themeJSON.getString("PromoLongitude");
		}
		
		if(themeJSON.has("ThemeImage") && !themeJSON.isNull("ThemeImage")){
			this.themeImage=themeJSON.getString("ThemeImage");
		}
		
		if(themeJSON.has("Price") && !themeJSON.isNull("Price")){
			this.price=themeJSON.getDouble("Price");
		}
		
		if(themeJSON.has("Id") && !themeJSON.isNull("Id")){
			this.id=themeJSON.getInt("Id");
		}
		
		if(themeJSON.has("Version") && !themeJSON.isNull("Version")){
			this.version=themeJSON.getInt("Version");
		}
		
		if(themeJSON.has("ThemeType") && !themeJSON.isNull("ThemeType")){
			this.themeType=themeJSON.getInt("ThemeType");
		}
		
		//Adding GeoGrids
		if(themeJSON.has("GeoGrids") && !themeJSON.isNull("GeoGrids")){
			// Each GeoGrid is built from its own element; an element that is not an object makes
			// getJSONObject throw.
			JSONArray jsonArray =  themeJSON.getJSONArray("GeoGrids");
            this.geoGrids = new ArrayList<GeoGrid> ();
            
            for (int i=0;i<jsonArray.length();i++){
            	GeoGrid geoGrid = new GeoGrid(jsonArray.getJSONObject(i));
            	this.geoGrids.add(geoGrid);
            }
		}
		
		//Adding product IDs
		if(themeJSON.has("ProductId") && !themeJSON.isNull("ProductId")){
			// Product ids keep array order and may repeat. An empty array yields an empty list,
			// not null.
			JSONArray jsonArray = themeJSON.getJSONArray("ProductId");
            this.productIds = new ArrayList<String> ();
            
            for(int i=0;i<jsonArray.length();i++){
            	String productId = jsonArray.getString(i);
            	this.productIds.add(productId);
            }
		}
		
		//Adding AssignmentIds
		if(themeJSON.has("AssignmentIDs") && !themeJSON.isNull("AssignmentIDs")){
			JSONArray jsonArray = themeJSON.getJSONArray("AssignmentIDs");
            // Assignment ids are boxed with Integer.valueOf to fit the Integer list; non-integer
            // elements throw JSONException.
            this.assignmentIds = new ArrayList<Integer> ();
            
            for(int i=0;i<jsonArray.length();i++){
            	int assignmentId = jsonArray.getInt(i);
            	this.assignmentIds.add(Integer.valueOf(assignmentId));
            }
		}
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<Integer> getAssignmentIds() {
		return assignmentIds;
	}
	/**
	 * Setters store the given list reference itself, so later changes made by the caller show
	 * through this object.
	 */
	public void setAssignmentIds(ArrayList<Integer> assignmentIds) {
		this.assignmentIds = assignmentIds;
	}
	public String getBaseDir() {
		return baseDir;
	}
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
	public ArrayList<GeoGrid> getGeoGrids() {
		return geoGrids;
	}
	public void setGeoGrids(ArrayList<GeoGrid> geoGrids) {
		this.geoGrids = geoGrids;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public ArrayList<String> getProductIds() {
		return productIds;
	}
	public void setProductIds(ArrayList<String> productIds) {
		this.productIds = productIds;
	}
	public String getPromoLatitude() {
		return promoLatitude;
	}
	public void setPromoLatitude(String promoLatitude) {
		this.promoLatitude = promoLatitude;
	}
	public String getPromoLongitude() {
		return promoLongitude;
	}
	public void setPromoLongitude(String promoLongitude) {
		this.promoLongitude = promoLongitude;
	}
	public String getThemeImage() {
		return themeImage;
	}
	public void setThemeImage(String themeImage) {
		this.themeImage = themeImage;
	}
	public int getThemeType() {
		return themeType;
	}
	public void setThemeType(int themeType) {
		this.themeType = themeType;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
