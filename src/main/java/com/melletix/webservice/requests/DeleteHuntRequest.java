/*
 * Forms the request address by appending the hunt id to Constants.DeleteHuntServiceURL() and sends
 * no parameters.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class DeleteHuntRequest implements BaseRequest {

	private String huntId;
	
	public DeleteHuntRequest(final String huntId) {
		
		this.huntId = huntId;
		// A null id becomes "", so getUrl returns the base address itself instead of one ending in
		// "null".
		if (this.huntId == null) {
			this.huntId = "";
		}
	}
	
	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		return Constants.DeleteHuntServiceURL() + huntId;
	}
}
