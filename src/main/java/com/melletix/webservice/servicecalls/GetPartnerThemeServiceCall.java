package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.calnetix.managers.FileBackupManager;
import com.melletix.entities.Theme;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

/**
 * Has no status envelope. The whole JSON object body is parsed as a single Theme, and kept in the
 * theme cache.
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
			// kept like the themes of GetThemeServiceCall, for the CP build offline
			new FileBackupManager(appContext).cacheThemeJSON(theme.getId(), theme.getVersion(), parserValue.toString());
		} catch (Exception e) {
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return theme;
	}
}//eof class
