/*
 * Posts the edited hunt JSON from the constructor, with the status envelope checked, and hands the
 * envelope's response object to the listener unchanged on success.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class EditHuntServiceCall extends BaseServiceCall{
	
	//************** CONSTRUCTOR ****************// 
	public EditHuntServiceCall(Context context, IServiceInvokeListener serviceListener, JSONObject jsonHuntData) {
		super();
		appContext = context;
		invokeListener = serviceListener;
		isPost = true;
		// Sent because isPost is set; isDelete stays false.
		jsonParam = jsonHuntData;
	}//eof constructor

	@Override
	protected Object successHandler(JSONObject parserValue) {
		JSONObject result = parserValue;
		return result;
	}
}//eof class
