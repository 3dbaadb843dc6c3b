/*
 * Targets Constants.LoginServiceURL() and sends one parameter holding the user data as JSON.
 */
package com.melletix.webservice.requests;

import com.melletix.entities.UserData;
import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class LoginRequest implements BaseRequest {

	private static final String requestName = "userData";

	private UserData userData;

	public LoginRequest(UserData userData) {
		this.userData = userData;
	}

	@Override
	public String getUrl() {

		return Constants.LoginServiceURL();
	}

	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// Stored under the key "userData". A null userData throws NullPointerException here, and
		// so does a null toJSON() result, because Hashtable rejects null values.
		params.put(requestName, userData.toJSON());
		return params;
	}

}
