/*
 * Fetches one theme whose whole response body, with no status envelope, is a JSON object, and
 * returns a ThemeTransporter that holds the parsed Theme and that raw object.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.Theme;
import com.melletix.entities.ThemeTransporter;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class GetThemeServiceCall extends BaseServiceCall {
	
	//************** CONSTRUCTOR ****************// 
	public GetThemeServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		// With no envelope, an array body reaches the base JSONArray handler and yields null.
		isStatusExpectable = false;
		invokeListener = serviceListener;
	}//eof constructor

	@Override
	protected Object successHandler(JSONObject parserValue) {
		ThemeTransporter themeInfo = null;
		try {
				// If the Theme constructor throws, no transporter is built: the result is null and
				// the status becomes -99999.
				themeInfo = new ThemeTransporter(new Theme(parserValue), parserValue);
		} catch (Exception e) {
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return themeInfo;
	}
}//eof class
