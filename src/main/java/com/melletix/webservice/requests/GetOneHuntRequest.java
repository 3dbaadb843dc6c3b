/*
 * Forms the address from Constants.GetOneHuntServiceURL() followed by the hunt id and sends no
 * parameters.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class GetOneHuntRequest implements BaseRequest {

	private String huntId;
	
	public GetOneHuntRequest(final String huntId) {
		this.huntId = huntId;
		// Null becomes "", so getUrl returns the base address unchanged instead of appending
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
		return Constants.GetOneHuntServiceURL() + huntId;
	}

}
