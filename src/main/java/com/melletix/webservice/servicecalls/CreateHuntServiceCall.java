/*
 * Posts the new hunt JSON given to the constructor, with the status envelope checked, and returns
 * the envelope's response object unchanged as the success result.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class CreateHuntServiceCall extends BaseServiceCall{

	//************** CONSTRUCTOR ****************// 
	public CreateHuntServiceCall(Context context, IServiceInvokeListener serviceListener, JSONObject jsonHuntData) {
		super();
		appContext = context;
		invokeListener = serviceListener;
		// jsonParam is sent only because isPost is set.
		isPost = true;
		jsonParam = jsonHuntData;
	}//eof constructor

	@Override
	protected Object successHandler(JSONObject parserValue) {
		JSONObject result = parserValue; 
		return result;
	}
}//eof class
