/*
 * Declares the parameter table and target address that each request class supplies.
 */
package com.melletix.webservice.requests;

import java.util.Hashtable;

import org.json.JSONException;

public interface BaseRequest {

	public Hashtable<String, Object> getHashParams() throws JSONException;
	public String getUrl();
	
}
