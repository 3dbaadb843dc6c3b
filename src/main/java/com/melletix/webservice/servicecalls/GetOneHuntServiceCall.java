/*
 * Requests hunts with the status envelope checked and keeps only the first element of the "Hunts"
 * array, wrapped with its raw JSON in a HuntTransporter.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;
import android.util.Log;

import com.melletix.entities.HuntTransporter;
import com.melletix.entities.TreasureHunt;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOneHuntServiceCall extends BaseServiceCall{
	
	private static final String TAG = "GetOneHuntServiceCall";
	
	//************** CONSTRUCTOR ****************// 
	public GetOneHuntServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		invokeListener = serviceListener;
	}//eof constructor
	
	@Override
	protected Object successHandler(JSONObject parserValue) {
		HuntTransporter huntInfo = null;
		JSONObject huntJSON = null;
		TreasureHunt resultingHunt = null;
		try {
			if(parserValue.has("Hunts")){
				 JSONArray jsonHunts = parserValue.getJSONArray("Hunts"); 
				// Only index 0 is read. An empty array, a null first element or a missing key each
				// give a transporter holding a null hunt and null JSON, and later elements are
				// ignored even when the first one is null.
				if(jsonHunts.length() > 0 && !jsonHunts.isNull(0)){	
					huntJSON = jsonHunts.getJSONObject(0);
					resultingHunt = new TreasureHunt(huntJSON);
				}		
			}//eof if			
			huntInfo = new HuntTransporter(resultingHunt,huntJSON);
		} catch (Exception e) {
			// On failure the status becomes -99999 and null is returned instead of a transporter.
			Log.d(TAG, "ONE HUNT: " + e.getMessage());
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
		}
		return huntInfo;
	}
}//eof class
