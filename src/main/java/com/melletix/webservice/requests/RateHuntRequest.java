/*
 * Forms the address from Constants.RateHuntServiceURL(), a slash and the hunt id, and sends no
 * parameters.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class RateHuntRequest implements BaseRequest {

	private String huntId;
	
	public RateHuntRequest(final String huntId) {
		this.huntId = huntId;
	}
	
	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		// This is the only request here that inserts "/" itself: id "42" gives base + "/42", and a
		// null id gives base + "/null".
		return Constants.RateHuntServiceURL() + "/" + huntId;
	}

}
