/*
 * Models one item inside a theme region, parsed from a JSON object: scalar attributes, a list of
 * custom code flags, a list of resources and an optional text style. Resources are built as
 * ThemeResource objects. Theme.getNumberOfFiles reads them through getItemResources, together with
 * this item's name. Only the JSONObject constructor parses; the no-argument one leaves every field
 * at its Java default.
 */
package com.melletix.entities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeItem implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	//values of the ThemeItemType field
	public static final int ITEM_TYPE_IMAGE = 1;
	public static final int ITEM_TYPE_VIDEO = 2;
	public static final int ITEM_TYPE_ANIMATION = 3;
	public static final int ITEM_TYPE_SOUND = 4;
	
	private String description;
	private ArrayList<CustomCode> customCodeFlags;
	/**
	 * duration and loop stay 0 when their keys are missing or JSON null, since they have no
	 * explicit default.
	 */
	private int duration;
	private ArrayList<ThemeResource> itemResources;
	private int loop;
	/**
	 * Compared against the ITEM_TYPE constants, 1 for image up to 4 for sound. The parser stores
	 * whatever integer arrives without a range check, and 0 means the key was absent.
	 */
	private int themeItemType;
	/**
	 * The id is a string here, unlike Theme's integer id, and is read with getString.
	 */
	private String id;
	private String name;
	private TextStyle textStyle;
	
	public ThemeItem(){
		
	}
	
	public ThemeItem(JSONObject themeItemJsonObject) throws JSONException{
		fillFromJSONProperties (themeItemJsonObject);
	}
	
	/**
	 * A key that is absent or JSON null leaves its field untouched. A value of the wrong type
	 * throws JSONException out of the constructor.
	 */
	private void fillFromJSONProperties (JSONObject themeItemJsonObject) throws JSONException{
		if(themeItemJsonObject.has("Description") && !themeItemJsonObject.isNull("Description")){
			this.description=themeItemJsonObject.getString("Description");
		}
		
		if(themeItemJsonObject.has("Id") && !themeItemJsonObject.isNull("Id")){
			this.id=themeItemJsonObject.getString("Id");
		}
		
		if(themeItemJsonObject.has("Name") && !themeItemJsonObject.isNull("Name")){
			this.name=themeItemJsonObject.getString("Name");
		}
		
		if(themeItemJsonObject.has("Loop") && !themeItemJsonObject.isNull("Loop")){
			this.loop=themeItemJsonObject.getInt("Loop");
		}
		
		if(themeItemJsonObject.has("Duration") && !themeItemJsonObject.isNull("Duration")){
			this.duration=themeItemJsonObject.getInt("Duration");
		}
		
		if(themeItemJsonObject.has("ThemeItemType") && !themeItemJsonObject.isNull("ThemeItemType")){
			this.themeItemType =themeItemJsonObject.getInt("ThemeItemType");
		}
		
		//ThemeItem Custom code flags
		if(themeItemJsonObject.has("CustomCodeFlags") && !themeItemJsonObject.isNull("CustomCodeFlags")){
			// Each flag element must be a JSON object; it is passed whole to the CustomCode
			// constructor.
			JSONArray jsonArray =  themeItemJsonObject.getJSONArray("CustomCodeFlags");
            this.customCodeFlags = new ArrayList<CustomCode> ();
            
            for (int i=0;i<jsonArray.length();i++){
            	CustomCode cc = new CustomCode(jsonArray.getJSONObject(i));
            	this.customCodeFlags.add(cc);
            }
		}
		
		//Adding theme ItemResources
		if(themeItemJsonObject.has("ItemResources") && !themeItemJsonObject.isNull("ItemResources")){
			// Order is kept from the array. Theme.getNumberOfFiles later de-duplicates these
			// resources by name.
			JSONArray jsonArray =  themeItemJsonObject.getJSONArray("ItemResources");
            this.itemResources = new ArrayList<ThemeResource> ();
            
            for (int i=0;i<jsonArray.length();i++){
            	ThemeResource tr = new ThemeResource(jsonArray.getJSONObject(i));
            	this.itemResources.add(tr);
            }
		}
		
		//adding TextStyle text object
		if (themeItemJsonObject.has("TextStyle") && !themeItemJsonObject.isNull("TextStyle")){
            JSONObject textStyleObj = themeItemJsonObject.getJSONObject("TextStyle");
            // A TextStyle is created whenever the key holds an object, even one with none of
            // Color, Font or Size. In that case textStyle is non-null but its properties are
            // unset.
            TextStyle ts = new TextStyle();
            if(textStyleObj.has("Color") && !textStyleObj.isNull("Color")){
                ts.setColor(textStyleObj.getString("Color"));
            }
            if(textStyleObj.has("Font") && !textStyleObj.isNull("Font")){
                ts.setFont(textStyleObj.getString("Font"));
            }
            if(textStyleObj.has("Size") && !textStyleObj.isNull("Size")){
                // Size is read with getString, so it is kept as text rather than as a number.
                ts.setSize(textStyleObj.getString("Size"));
            }

            this.textStyle = ts;
        }
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public ArrayList<CustomCode> getCustomCodeFlags() {
		return customCodeFlags;
	}
	public void setCustomCodeFlags(ArrayList<CustomCode> customCodeFlags) {
		this.customCodeFlags = customCodeFlags;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public ArrayList<ThemeResource> getItemResources() {
		return itemResources;
	}
	public void setItemResources(ArrayList<ThemeResource> itemResources) {
		this.itemResources = itemResources;
	}
	public int getLoop() {
		return loop;
	}
	public void setLoop(int loop) {
		this.loop = loop;
	}
	public int getThemeItemType() {
		return themeItemType;
	}
	public void setThemeItemType(int themeItemType) {
		this.themeItemType = themeItemType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public TextStyle getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(TextStyle textStyle) {
		this.textStyle = textStyle;
	}
}
