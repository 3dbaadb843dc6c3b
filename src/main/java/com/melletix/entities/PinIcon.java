/*
 * Holds a name and an item URL, set directly or parsed from a JSON string or object with the keys
 * "Name" and "ItemUrl". Each key is read in its own try block, so a failure on one goes to
 * Logger.log and the other is still read.
 */
package com.melletix.entities;

import com.melletix.utility.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PinIcon implements Serializable{

	private static final long serialVersionUID = 1L;

	private String name;
	private String itemURL;

	public PinIcon(){

	}

	public PinIcon(String name, String itemURL){
		this.name = name;
		this.itemURL = itemURL;
	}

	 public PinIcon(String wsResponse) throws JSONException{
	        JSONObject jsonObject = new JSONObject(wsResponse);
	        fillFromJSONProperties(jsonObject);
	    }

	    public PinIcon(JSONObject jsonObject) throws JSONException{
	        fillFromJSONProperties(jsonObject);
	    }

	    /**
	     * A missing key leaves its field as it was, which is null for a new instance. Exceptions
	     * from the two reads are caught here, so none reaches a constructor's caller from this
	     * method.
	     */
	    private void fillFromJSONProperties (JSONObject jsonObject) throws JSONException{

	        try {
	            if(jsonObject.has("Name")){
	                this.name = jsonObject.getString("Name");
	            }
	        }
	        catch (Exception e){
	            Logger.log(e.getMessage(), 10);
	        }

	        try {
	            if(jsonObject.has("ItemUrl")){
	                this.itemURL = jsonObject.getString("ItemUrl");
	            }
	        }
	        catch (Exception e){
	            Logger.log(e.getMessage(), 10);
	        }
	    }

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getItemURL() {
			return itemURL;
		}

		public void setItemURL(String itemURL) {
			this.itemURL = itemURL;
		}
}
