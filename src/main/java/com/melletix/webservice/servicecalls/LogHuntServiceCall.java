/*
 * Posts a hunt log as a JSON string, with no status envelope, and reports the fixed string
 * "Success." when the reply parses as a JSON object.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;
import android.util.Log;

import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class LogHuntServiceCall extends BaseServiceCall {

	public LogHuntServiceCall(Context context, IServiceInvokeListener serviceListener, JSONObject jsonLog) {
		super();
		appContext = context;
		invokeListener = serviceListener;
		isStatusExpectable = false;
		// isPostString makes doInBackground send stringParam. The log is serialized here and also
		// written under the "HUNT_DEBUG" tag.
		isPostString = true;
		Log.d("HUNT_DEBUG", jsonLog.toString());
		this.stringParam = jsonLog.toString();
	}//eof constructor
	
	@Override
	protected Object successHandler(JSONObject parserValue) {
		// The reply's content is ignored. An array reply reaches the base JSONArray handler
		// instead and yields null.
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
