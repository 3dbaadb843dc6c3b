/*
 * Fetches a bare JSON array of themes, with no status envelope, and returns a ThemeBasicInfo built
 * from the first element whose "Id" equals the themeId given to the constructor.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.ThemeBasicInfo;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONArray;

public class GetThemeBasicInfoServiceCall extends BaseServiceCall {
	
	private int themeId;
	
	//************** CONSTRUCTOR ****************// 
	public GetThemeBasicInfoServiceCall(Context context, IServiceInvokeListener serviceListener, int themeId) {
		super();
		appContext = context;
		this.themeId = themeId;
		isStatusExpectable = false;
		invokeListener = serviceListener;
	}//eof constructor

	@Override
	protected Object successHandler(JSONArray parserValue) {
		ThemeBasicInfo currentTheme = null; 
		try {
			for(int i = 0; i < parserValue.length(); i++){
				if(!parserValue.isNull(i)){
					// Returns on the first match: with ids [3, 7, 7] and themeId 7 the element at
					// index 1 is used. With no match the result is null, and the status stays as
					// doInBackground set it.
					if(parserValue.getJSONObject(i).getInt("Id") == themeId){
						currentTheme = new ThemeBasicInfo(parserValue.getJSONObject(i));
						return currentTheme;
					}
				}
			}//eof for	
		} catch (Exception e) {
			// An element without a readable integer "Id" ends the search here with -99999, even if
			// a later element would match.
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return currentTheme;
	}
}//eof class
