/*
 * Fetches all themes as a bare JSON array, with no status envelope, and returns a
 * ThemesTransporter that pairs the parsed Theme list with the raw array.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.Theme;
import com.melletix.entities.ThemesTransporter;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetAllThemesServiceCall extends BaseServiceCall {
	
	//************** CONSTRUCTOR ****************// 
	public GetAllThemesServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		isStatusExpectable = false;
		invokeListener = serviceListener;
	}//eof constructor

	@Override
	protected Object successHandler(JSONArray parserValue) {
		ThemesTransporter themesInfo = null;
		try {
			ArrayList<Theme> allThemesList = new ArrayList<Theme>();
			for(int i = 0; i < parserValue.length(); i++){
				// Null elements are skipped, so the list can be shorter than the raw array it
				// travels with.
				if(!parserValue.isNull(i)){
				Theme currentTheme = new Theme(parserValue.getJSONObject(i));
				allThemesList.add(currentTheme);
				}
			}//eof for
			themesInfo = new ThemesTransporter(allThemesList,parserValue);
		} catch (Exception e) {
			// If one Theme fails to parse, no transporter is returned: the result is null and the
			// status is replaced with -99999 "Response error".
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return themesInfo;
	}
}//eof class
