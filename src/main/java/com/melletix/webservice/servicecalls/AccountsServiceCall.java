/*
 * Posts the accounts JSON given to the constructor and, when the response envelope's status
 * succeeds, passes the envelope's response object unchanged to the listener.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class AccountsServiceCall extends BaseServiceCall {
	
	//************** CONSTRUCTOR ****************// 
	public AccountsServiceCall(Context context, IServiceInvokeListener serviceListener, JSONObject jsonAccountsData) {
		super();
		appContext = context;
		invokeListener = serviceListener;
		// Setting isPost makes doInBackground send jsonParam as the body.
		isPost = true;
		jsonParam = jsonAccountsData;
	}//eof constructor
	
	@Override
	protected Object successHandler(JSONObject parserValue) {
		JSONObject jsonAccountings = parserValue; 
		return jsonAccountings;
	}
}//eof class
