/*
 * Fetches the prizes as a bare JSON array, with no status envelope, and builds one TreasurePrize
 * for each non-null element.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.TreasurePrize;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetAllPrizesServiceCall extends BaseServiceCall{
	
	//************** CONSTRUCTOR ****************// 
	public GetAllPrizesServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		// Without an envelope the whole body must be a JSON object or array. Only the array
		// overload is overridden here, so an object body gets the base handler's null.
		isStatusExpectable = false;
		invokeListener = serviceListener;
	}//eof constructor
	
	@Override
	protected Object successHandler(JSONArray parserValue) {
		ArrayList<TreasurePrize> prizesList = null;
		try {
			prizesList = new ArrayList<TreasurePrize>();
			for(int i = 0; i < parserValue.length(); i++){
				if(!parserValue.isNull(i)){
				TreasurePrize currentPrize = new TreasurePrize(parserValue.getJSONObject(i));
				prizesList.add(currentPrize);
				}
			}//eof for
		} catch (Exception e) {
			// If any element fails, the partial list is dropped: the result is null and the status
			// becomes -99999.
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
			prizesList = null;
		}
		return prizesList;
	}
}//eof class
