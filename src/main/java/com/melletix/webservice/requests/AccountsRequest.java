/*
 * Supplies the address from Constants.GetAccountsUrl() and no parameters; getHashParams builds a
 * new empty table on each call, so edits to it never carry over.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class AccountsRequest implements BaseRequest {

	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		return Constants.GetAccountsUrl();
	}
	
}
