/*
 * Posts the point transaction JSON from the constructor, with the status envelope checked, and
 * passes the envelope's response object to the listener unchanged.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class PointsTransactionsServiceCall extends BaseServiceCall {

	//************** CONSTRUCTOR ****************// 
	public PointsTransactionsServiceCall(Context context, IServiceInvokeListener serviceListener, JSONObject jsonPointInfo) {
		super();
		appContext = context;
		invokeListener = serviceListener;
		// isPost selects the JSON body; no other request flag is set.
		isPost = true;
		jsonParam = jsonPointInfo;
	}//eof constructor
	
	@Override
	protected Object successHandler(JSONObject parserValue) {
		JSONObject jsonResult = parserValue; 
		return jsonResult;
	}
}//eof class
