package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

/**
 * Appends the numeric theme id, in decimal, to Constants.GetThemeServiceURL() and sends no
 * parameters; for example, 7 gives base + "7" and -3 gives base + "-3".
 */
public class GetThemeRequest implements BaseRequest {

	private int themeId;
	
	public GetThemeRequest(int themeId) {

		this.themeId = themeId;
	}
	
	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		return Constants.GetThemeServiceURL() + themeId;
	}

}
