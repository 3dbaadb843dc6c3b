/*
 * Appends the creator username to Constants.GetMyHuntsServiceURL() to form the address and sends
 * no parameters.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class GetMyHuntsRequest implements BaseRequest {

	
	private String creatorUsername;
	
	public GetMyHuntsRequest(String creatorUsername) {
		
		this.creatorUsername = creatorUsername;
		// Replacing null with "" makes getUrl return the bare base address rather than one ending
		// in "null"; for example, "anna" gives base + "anna".
		if (this.creatorUsername == null) {
			this.creatorUsername = "";
		}
	}
	
	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		return Constants.GetMyHuntsServiceURL() + creatorUsername;
	}

}
