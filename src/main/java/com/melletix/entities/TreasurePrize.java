/*
 * Describes a prize with an id, title, description, image, sound, type and list of theme ids, and
 * converts it to and from JSON. fillFromJSONProperties reads the keys Id, Title, Description,
 * Image, PrizeType, Sound and Themes, and getJSONObject writes the same keys back, so a prize can
 * be sent as JSON and read again. Theme ids are carried as strings in JSON and held as integers in
 * memory.
 */
package com.melletix.entities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreasurePrize implements Serializable
{
	public static final int PRIZE_TYPE_STOCK = 0;
	public static final int PRIZE_TYPE_AWARD = 1;
	
	private static final long serialVersionUID = 773882393237632112L;

	private String title;
	private String id;
	private int type;
	private String description;
	private String image;
	private String sound;
	/**
	 * Starts as an empty list so JSON parsing can append to it; the seven-argument constructor
	 * replaces it with the list object the caller passes, which may be null.
	 */
	private ArrayList<Integer> themeIds = new ArrayList<Integer>();
	
	public TreasurePrize(){}
	
	public TreasurePrize(String wsResponse) throws JSONException
	{
		JSONObject object = new JSONObject(wsResponse);
		
		fillFromJSONProperties(object);
	}
	
	public TreasurePrize(String id, String title, String description, String image, int type, String sound, ArrayList<Integer> themeIds)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.image = image;
		this.type = type;
		this.sound = sound;
		this.themeIds = themeIds;
	}
	
	public TreasurePrize(JSONObject object) throws JSONException 
	{
		fillFromJSONProperties(object);
	}

	/**
	 * Absent keys leave fields unchanged, so the strings stay null and type stays 0, the value of
	 * PRIZE_TYPE_STOCK.
	 */
	private void fillFromJSONProperties(JSONObject object) throws JSONException 
	{
		if(object.has("Id")) this.id = object.getString("Id");		
		if(object.has("Title")) this.title = object.getString("Title");		
		if(object.has("Description")) this.description = object.getString("Description");
		if(object.has("Image")) this.image = object.getString("Image");
		if(object.has("PrizeType")) this.type = object.getInt("PrizeType");
		if(object.has("Sound")) this.sound = object.getString("Sound");
		
		if(object.has("Themes") && !object.isNull("Themes"))
		{
			JSONArray listOfIds = object.getJSONArray("Themes");
								    
			for(int i = 0; i < listOfIds.length(); i++){
				// Null entries are skipped; every other entry is read as a string and parsed, so
				// "7" adds 7, while a non-numeric entry throws NumberFormatException out of the
				// constructor.
				if(!listOfIds.isNull(i))
				{
					String tempId = listOfIds.getString(i);
						    				    	
					themeIds.add(Integer.parseInt(tempId));
				}
			}
		}
	}
	
	public JSONObject getJSONObject()
	{
		JSONObject jsonObj = new JSONObject();
		
		try 
		{
			if(getId() != null)
				jsonObj.put("Id", getId());
			
			if(getTitle() != null)
				jsonObj.put("Title", getTitle());
			
			if(getDescription() != null)
				jsonObj.put("Description", getDescription());
			
			if(getImage() != null)
				jsonObj.put("Image", getImage());
			
			// PrizeType is always written, even at its default 0; the string fields are written
			// only when set, and Themes only when the list is non-null and has entries.
			jsonObj.put("PrizeType", getType());
			
			if(getSound() != null)
				jsonObj.put("Sound", getSound());
			
			if(getThemeIds() != null && getThemeIds().size() > 0)
			{
				JSONArray themeIdsArray = new JSONArray();
				for(int themeId: getThemeIds())
					themeIdsArray.put(Integer.toString(themeId));
				
				jsonObj.put("Themes", themeIdsArray);
			}
		} 
		catch (JSONException e) { e.printStackTrace(); }
		
		return jsonObj;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	/**
	 * Returns the live list, so changes made by the caller alter this prize.
	 */
	public ArrayList<Integer> getThemeIds() {
		return themeIds;
	}
}
