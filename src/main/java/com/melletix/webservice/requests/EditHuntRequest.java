/*
 * Forms the address by appending the hunt id to Constants.EditHuntServiceURL() and sends no
 * parameters.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class EditHuntRequest implements BaseRequest {

	private String huntId;
	
	public EditHuntRequest(final String huntId) {

		this.huntId = huntId;
	}
	
	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		// The id is not checked, so a null id makes string concatenation end the address with
		// "null".
		return Constants.EditHuntServiceURL() + huntId;
	}

}
