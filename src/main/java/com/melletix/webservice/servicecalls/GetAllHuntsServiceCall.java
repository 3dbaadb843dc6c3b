/*
 * Requests all hunts with the status envelope checked and turns the response object's "Hunts"
 * array into a HuntsTransporter that holds both the TreasureHunt list and the raw array. A parse
 * failure replaces the status with -99999 "Response error", so the listener is told that status
 * instead of the success one.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;
import android.util.Log;

import com.melletix.entities.HuntsTransporter;
import com.melletix.entities.TreasureHunt;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllHuntsServiceCall extends BaseServiceCall{
	
	private static final String TAG = "GetAllHuntsServiceCall";
	
	//************** CONSTRUCTOR ****************// 
	public GetAllHuntsServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		invokeListener = serviceListener;
	}//eof constructor
	
	@Override
	protected Object successHandler(JSONObject parserValue) {
		HuntsTransporter huntsInfo = null;
		JSONArray jsonHunts = null;
		try {
			ArrayList<TreasureHunt> allHuntsList = new ArrayList<TreasureHunt>();
			// Without a "Hunts" key the list stays empty and the raw array stays null, but a
			// transporter is still returned.
			if(parserValue.has("Hunts")){
				 jsonHunts = parserValue.getJSONArray("Hunts"); 
				
				for(int i = 0; i < jsonHunts.length(); i++){
					// Null entries are skipped. For [h1, null, h2] the list holds two hunts while
					// the raw array keeps three entries.
					if(!jsonHunts.isNull(i)){
						allHuntsList.add(new TreasureHunt(jsonHunts.getJSONObject(i)));
					}
				}//eof jsonHunts for iteration
			}//eof if
			
			huntsInfo = new HuntsTransporter(allHuntsList, jsonHunts);
		} catch (Exception e) {
			Log.d(TAG, "ALL HUNTS: " + e.getMessage());
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return huntsInfo;
	}
}//eof class
