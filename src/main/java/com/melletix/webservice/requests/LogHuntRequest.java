/*
 * Chooses between two logging addresses from a flag fixed at construction and sends no parameters.
 */
package com.melletix.webservice.requests;

import com.melletix.utility.Constants;

import java.util.Hashtable;

import org.json.JSONException;

public class LogHuntRequest implements BaseRequest {

	boolean targetingProduction = false;
	
	public LogHuntRequest(boolean targetingProduction) {
		this.targetingProduction = targetingProduction;
	}
	
	@Override
	public Hashtable<String, Object> getHashParams() throws JSONException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		return params;
	}

	@Override
	public String getUrl() {
		// true selects Constants.HuntLoggingProductionURL() and false selects
		// Constants.HuntLoggingDevURL(); the field's initial false is always overwritten by the
		// constructor.
		return targetingProduction ? Constants.HuntLoggingProductionURL() : Constants.HuntLoggingDevURL();
	}
}
