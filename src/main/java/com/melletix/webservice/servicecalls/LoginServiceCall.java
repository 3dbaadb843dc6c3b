/*
 * Requests a login with the status envelope checked and builds UserData from the "result" object
 * inside the envelope's response object.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.UserData;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class LoginServiceCall extends BaseServiceCall{
	
	//************** CONSTRUCTOR ****************// 
	public LoginServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		invokeListener = serviceListener;
	}//eof constructor

	@Override
	protected Object successHandler(JSONObject parserValue) {
		UserData userInfo = null; 
		try {
			// A missing or non-object "result" throws JSONException. It is caught below and turned
			// into status -99999 with a null result.
			userInfo = new UserData(parserValue.getJSONObject("result"));
		} catch (Exception e) {
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return userInfo;
	}
}//eof class
