/*
 * Models a theme parsed from a JSON response: flat fields such as name, price, ids and
 * coordinates, plus lists of nested objects built by passing each array element to that type's
 * JSONObject constructor. fillFromJSONProperties fills everything, then calls getNumberOfFiles.
 * That method walks regions, items and resources to count distinct resource names and caches the
 * count in numberOfFiles. setThemeRegions resets and recomputes that cache; no other setter
 * touches it. Lookup helpers return the first store info or trailer that matches a type, and
 * isLanguageSupported matches languages ignoring case.
 */
package com.melletix.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Theme implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * List fields stay null when their JSON key is absent or null, so callers must null-check
	 * them. storeInformation is the one list the parser always creates.
	 */
	private ArrayList<Integer> assignmentIds = null;
	private String baseDir = null;
	private String description = null;
	private ArrayList<GeoGrid> geoGrids = null;
	/**
	 * Numeric fields start at -1 and keep it when the key is absent or JSON null, so -1 marks a
	 * value the response did not supply.
	 */
	private int id = -1;
	private String name = null;
	private double price = -1;
	private ArrayList<String> productIds = null;
	private String promoLatitude = null;
	private String promoLongitude = null;
	private String themeImage = null;
	private ArrayList<ThemeRegion> themeRegions = null;
	private ArrayList<StoreInfo> storeInformation = null;
	private int themeType = -1;
	private int version = -1;
	private String trailerUrl = null;
	private int relatedPlayThemeID = -1;
	private int relatedPlayThemeIDPartner = -1;
	private String purchaseDoodle = null;
	private ArrayList<Trailer> trailers = null;
	private ArrayList<ThemeSize> themeSizes = null;
	private ArrayList<CollectableDropLocation> collectableDropLocations;
	private ArrayList<String> supportedLanguages;
	private int carouselOrder = -1;
	/**
	 * Cache for getNumberOfFiles. 0 means not yet computed, so a theme whose real count is 0 is
	 * recounted on each call.
	 */
	private int numberOfFiles = 0;
	
	public Theme(){
		
	}

	
	public Theme(String wsResponse) throws JSONException{
		JSONObject themeJSON = new JSONObject(wsResponse);
		fillFromJSONProperties (themeJSON);
	}
	
	public Theme(JSONObject themeJSON) throws JSONException{
		fillFromJSONProperties (themeJSON);
	}
	
	private void fillFromJSONProperties (JSONObject themeJSON) throws JSONException{
		// Each scalar key is read only when it is present and not JSON null. A present value of
		// the wrong type makes the typed getter throw JSONException, which stops the parse and the
		// constructor.
		if(themeJSON.has("Name") && !themeJSON.isNull("Name")){
			this.name=themeJSON.getString("Name");
		}
		
		if(themeJSON.has("Description") && !themeJSON.isNull("Description")){
			this.description=themeJSON.getString("Description");
		}
		
		if(themeJSON.has("BaseDir") && !themeJSON.isNull("BaseDir")){
			this.baseDir=themeJSON.getString("BaseDir");
		}
		
		// Coordinates are kept as the strings received; no numeric parsing happens here.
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
			// getJSONArray throws if the value is not an array, and getJSONObject throws for any
			// element that is not an object, so one bad element fails the whole constructor.
			JSONArray jsonArray =  themeJSON.getJSONArray("GeoGrids");
            this.geoGrids = new ArrayList<GeoGrid> ();
            
            for (int i=0;i<jsonArray.length();i++){
            	GeoGrid geoGrid = new GeoGrid(jsonArray.getJSONObject(i));
            	this.geoGrids.add(geoGrid);
            }
		}
		
		//Adding theme sizes
		if(themeJSON.has("ThemeSizes") && !themeJSON.isNull("ThemeSizes")){
			JSONArray jsonArray =  themeJSON.getJSONArray("ThemeSizes");
            this.themeSizes = new ArrayList<ThemeSize> ();
            
            for (int i=0;i<jsonArray.length();i++){
            	ThemeSize ts = new ThemeSize(jsonArray.getJSONObject(i));
            	this.themeSizes.add(ts);
            }
		}
		
		//Adding product IDs
		if(themeJSON.has("ProductId") && !themeJSON.isNull("ProductId")){
			// "ProductId" holds an array. Each element is read as a string and kept in order,
			// duplicates included.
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
            this.assignmentIds = new ArrayList<Integer> ();
            
            for(int i=0;i<jsonArray.length();i++){
            	int assignmentId = jsonArray.getInt(i);
            	// Elements are read with getInt, so a non-numeric element throws JSONException.
            	this.assignmentIds.add(Integer.valueOf(assignmentId));
            }
		}
		
		//Adding theme regions
		if(themeJSON.has("ThemeRegions") && !themeJSON.isNull("ThemeRegions")){
			JSONArray jsonArray =  themeJSON.getJSONArray("ThemeRegions");
            this.themeRegions = new ArrayList<ThemeRegion> ();
            
            for (int i=0;i<jsonArray.length();i++){
            	ThemeRegion tr = new ThemeRegion(jsonArray.getJSONObject(i));
            	this.themeRegions.add(tr);
            }
		}
		
		// Created before the key check, so getStoreInformation returns an empty list rather than
		// null when the response has no store information.
		this.storeInformation = new ArrayList<StoreInfo>();
		//Adding store Information
		if(themeJSON.has("StoreInformation") && !themeJSON.isNull("StoreInformation")){
			JSONArray jsonArray =  themeJSON.getJSONArray("StoreInformation");   
            
            for (int i=0;i<jsonArray.length();i++){
            	StoreInfo si = new StoreInfo(jsonArray.getJSONObject(i));
            	this.storeInformation.add(si);
            }
		}
		
		//Trailers Information
		if(themeJSON.has("Trailers") && !themeJSON.isNull("Trailers")){
			JSONArray jsonArray =  themeJSON.getJSONArray("Trailers");   
			this.trailers = new ArrayList<Trailer>();
            
            for (int i=0;i<jsonArray.length();i++){
            	Trailer t = new Trailer(jsonArray.getJSONObject(i));
            	this.trailers.add(t);
            }
		}
		
		//Treasure Chest Information
		if(themeJSON.has("TreasureChest") && !themeJSON.isNull("TreasureChest")){
			// Collectables sit one level down, inside the TreasureChest object. A chest without a
			// Collectables key leaves collectableDropLocations null.
			JSONObject treasureChest =  themeJSON.getJSONObject("TreasureChest");
			
			if(treasureChest.has("Collectables") && !treasureChest.isNull("Collectables")){
				JSONArray jsonArray =  treasureChest.getJSONArray("Collectables");
				this.collectableDropLocations = new ArrayList<CollectableDropLocation>();
				
				for(int i=0; i<jsonArray.length(); i++){
					CollectableDropLocation cdl = new CollectableDropLocation(jsonArray.getJSONObject(i));
					this.collectableDropLocations.add(cdl);
				}
			}
			
			
		}
		
		//Supported languages
		if(themeJSON.has("SupportedLanguages") && !themeJSON.isNull("SupportedLanguages")){
			JSONArray jsonArray =  themeJSON.getJSONArray("SupportedLanguages");
			this.supportedLanguages = new ArrayList<String>();
			
			for(int i=0; i<jsonArray.length(); i++){
				// Language codes are stored as given; isLanguageSupported does the
				// case-insensitive comparison later.
				this.supportedLanguages.add(jsonArray.getString(i));
			}
		}
		
		if(themeJSON.has("TrailerUrl") && !themeJSON.isNull("TrailerUrl")){
			this.trailerUrl = (themeJSON.getString("TrailerUrl"));
		}
		
		if(themeJSON.has("RelatedPlayThemeID") && !themeJSON.isNull("RelatedPlayThemeID")){
			this.relatedPlayThemeID = (themeJSON.getInt("RelatedPlayThemeID"));
		}
		
		if(themeJSON.has("RelatedPlayThemeIDPartner") && !themeJSON.isNull("RelatedPlayThemeIDPartner")){
			this.relatedPlayThemeIDPartner = (themeJSON.getInt("RelatedPlayThemeIDPartner"));
		}
		
		if(themeJSON.has("PurchaseDoodle") && !themeJSON.isNull("PurchaseDoodle")){
			this.purchaseDoodle = (themeJSON.getString("PurchaseDoodle"));
		}
		
		if(themeJSON.has("CarouselOrder") && !themeJSON.isNull("CarouselOrder")){
			this.carouselOrder = (themeJSON.getInt("CarouselOrder"));
		}
		// Runs last because the count depends on themeRegions, which must already be parsed. The
		// return value is discarded; only the cached field matters.
		getNumberOfFiles();
	}
	
	
	/**
	 * Counts distinct resource names across all regions and items, skipping null regions, items,
	 * resource lists and resources at each level. Names go into a HashSet, so a name used by
	 * several items counts once: resource "a.png" in two regions plus "b.png" gives 2. A null name
	 * is a valid set entry and counts as one file. Returns 0 when themeRegions is null.
	 */
	public int getNumberOfFiles(){
		if (this.numberOfFiles == 0 && themeRegions != null){
			Set<String> themeResourcesName = new HashSet<String>();
			
			for (ThemeRegion tr : themeRegions){
				if (tr != null && tr.getThemeItems() != null){
					for (ThemeItem ti : tr.getThemeItems()){
						if(ti != null && ti.getItemResources() != null){
							for (ThemeResource tRes : ti.getItemResources()){
								if (tRes == null){
									continue;
								}
								// Resources with a null or blank name are skipped only in a region
								// named "IntroMovie" and an item named "Video". Elsewhere such
								// names are counted.
								if (("IntroMovie".equals(tr.getName()) && "Video".equals(ti.getName())) && 
										(tRes.getName() == null || "".equals(tRes.getName().trim()))){
									continue;
								}
								
								themeResourcesName.add(tRes.getName());
							}
						}
					}
				}
			}
			
			this.numberOfFiles = themeResourcesName.size();
		}
		
		return this.numberOfFiles;
	}
	
	/**
	 * Returns false for a null or empty list. Otherwise it returns true on the first entry that is
	 * equal ignoring case, so "EN" matches "en". A null argument never matches, so it yields
	 * false.
	 */
	public boolean isLanguageSupported(String language){
		if(this.supportedLanguages == null || this.supportedLanguages.size() == 0)
			return false;
		
		for(int i=0; i<this.supportedLanguages.size(); i++){
			if(this.supportedLanguages.get(i).equalsIgnoreCase(language))
				return true;
		}
		
		return false;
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
	public ArrayList<ThemeRegion> getThemeRegions() {
		return themeRegions;
	}
	/**
	 * Clears the cache before recounting. Without the reset, getNumberOfFiles would return the
	 * count for the old regions.
	 */
	public void setThemeRegions(ArrayList<ThemeRegion> themeRegions) {
		this.themeRegions = themeRegions;
		this.numberOfFiles = 0;
		getNumberOfFiles();
	}

	public ArrayList<StoreInfo> getStoreInformation() {
		return storeInformation;
	}

	/**
	 * Scans in list order and returns the first non-null entry whose store type matches. Later
	 * duplicates are ignored, and null means no match.
	 */
	public StoreInfo getStoreInfoForStoreType(int storeType){
		StoreInfo result = null;
		if(storeInformation != null){
			for(int i=0;i<storeInformation.size();i++){
				StoreInfo currentInfo = storeInformation.get(i);
				
				if(currentInfo != null){
					if(currentInfo.getStoreType() == storeType){
						result = currentInfo;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<Trailer> getTrailers() {
		return trailers;
	}

	/**
	 * Uses the same first-match scan as getStoreInfoForStoreType, keyed on platform type. Returns
	 * null when trailers is null or nothing matches.
	 */
	public Trailer getTrailerForPlatformType(int platformType){
		Trailer result = null;
		if(trailers != null){
			for(int i=0;i<trailers.size();i++){
				Trailer currentInfo = trailers.get(i);
				
				if(currentInfo != null){
					if(currentInfo.getPlatformType() == platformType){
						result = currentInfo;
						break;
					}
				}
			}
		}
		
		return result;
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

	public ArrayList<CollectableDropLocation> getCollectableDropLocations() {
		return collectableDropLocations;
	}

	public void setCollectableDropLocations(
			ArrayList<CollectableDropLocation> collectableDropLocations) {
		this.collectableDropLocations = collectableDropLocations;
	}

	public ArrayList<String> getSupportedLanguages() {
		return supportedLanguages;
	}

	public void setSupportedLanguages(ArrayList<String> supportedLanguages) {
		this.supportedLanguages = supportedLanguages;
	}

	public String getTrailerUrl() {
		return this.trailerUrl;
	}

	public void setTrailerUrl(String trailerUrl) {
		this.trailerUrl = trailerUrl;
	}

	public int getRelatedPlayThemeID() {
		return this.relatedPlayThemeID;
	}
	
	public int getRelatedPlayThemeIDPartner() {
		return this.relatedPlayThemeIDPartner;
	}
	
	public String getPurchaseDoodle() {
		// The stored value keeps its original case; only the returned string is lowercased, using
		// the default locale of String.toLowerCase().
		return this.purchaseDoodle == null ? null : this.purchaseDoodle.toLowerCase(); 
	}

	public ArrayList<ThemeSize> getThemeSizes() {
		return themeSizes;
	}

	public void setThemeSizes(ArrayList<ThemeSize> themeSizes) {
		this.themeSizes = themeSizes;
	}

	public int getCarouselOrder() {
		return this.carouselOrder;
	}

}
