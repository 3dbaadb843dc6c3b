/*
 * Sends a delete request to the BaseRequest URL and, when the response status succeeds, reports
 * the fixed string "Success." instead of any parsed data.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class DeleteHuntServiceCall extends BaseServiceCall{

	//************** CONSTRUCTOR ****************// 
	public DeleteHuntServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		invokeListener = serviceListener;
		// isDelete takes precedence over every other request flag, so no body is set.
		isDelete = true;
	}//eof constructor

	@Override
	protected Object successHandler(JSONObject parserValue) {
		// parserValue is ignored; only the status decides the outcome.
		String result = null; 
		try {
			result = "Success.";
		} catch (Exception e) {
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("");
		}
		return result;
	}
}//eof class
