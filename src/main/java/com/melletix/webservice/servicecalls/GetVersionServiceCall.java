/*
 * Fetches a bare JSON object, with no status envelope, and parses it into a VersionInfo, which is
 * the success result.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.VersionInfo;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class GetVersionServiceCall extends BaseServiceCall {
	
	//************** CONSTRUCTOR ****************// 
	public GetVersionServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		// The body must itself be a JSON object. An array goes to the base JSONArray handler and
		// yields null.
		isStatusExpectable = false;
		invokeListener = serviceListener;
	}//eof constructor

	@Override
	protected Object successHandler(JSONObject parserValue) {
		VersionInfo versionInfo = null; 
		try {
			versionInfo = new VersionInfo(parserValue);
		} catch (Exception e) {
			// A VersionInfo parse failure overrides the "Response ok" status set by
			// doInBackground.
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return versionInfo;
	}
}//eof class
