/*
 * Requests the user's hunts with the status envelope checked and turns the "Hunts" array of the
 * response object into a HuntsTransporter that holds the TreasureHunt list and the raw array. A
 * parse failure replaces the status with -99999, so the listener is told that status.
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

public class GetMyHuntsServiceCall extends BaseServiceCall{
	
	//************** CONSTRUCTOR ****************// 
	public GetMyHuntsServiceCall(Context context, IServiceInvokeListener serviceListener) {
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
			// A missing "Hunts" key gives an empty list paired with a null raw array.
			if(parserValue.has("Hunts")){
				 jsonHunts = parserValue.getJSONArray("Hunts"); 
				
				for(int i = 0; i < jsonHunts.length(); i++){
					// Null entries are skipped: [h1, null] yields one hunt and a raw array of
					// length two.
					if(!jsonHunts.isNull(i)){
						allHuntsList.add(new TreasureHunt(jsonHunts.getJSONObject(i)));
					}
				}//eof jsonHunts for iteration
			}//eof if
			
			huntsInfo = new HuntsTransporter(allHuntsList, jsonHunts);
		} catch (Exception e) {
			// The log entry uses the "PHOTOS" tag, so filter on that tag to find it.
			Log.d("PHOTOS", "MY HUNTS: " + e.getMessage());
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return huntsInfo;
	}
}//eof class
