/*
 * Addresses Constants.GetAllThemesServiceURL() and sends no parameters; a new empty table is built
 * on each getHashParams call.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class GetAllThemesRequest implements BaseRequest {
		
	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		return Constants.GetAllThemesServiceURL();
	}

}
