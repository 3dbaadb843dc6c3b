package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.Theme;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

/**
 * Has no status envelope. The whole JSON object body is parsed as a single Theme.
 */
public class GetPartnerThemeServiceCall extends BaseServiceCall{
	
	//************** CONSTRUCTOR ****************// 
	public GetPartnerThemeServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		isStatusExpectable = false;
		invokeListener = serviceListener;
	}//eof constructor

	@Override
	protected Object successHandler(JSONObject parserValue) {
		Theme theme = null; 
		try {
			theme = new Theme(parserValue);
		} catch (Exception e) {
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return theme;
	}
}//eof class
