/*
 * Fetches stock assignments as a bare JSON array, with no status envelope, and builds one
 * TreasureAssignment for each non-null element of it.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.entities.TreasureAssignment;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetAllStockAssignmentsServiceCall extends BaseServiceCall  {


	//************** CONSTRUCTOR ****************// 
	public GetAllStockAssignmentsServiceCall(Context context, IServiceInvokeListener serviceListener) {
		super();
		appContext = context;
		// With no envelope an object body reaches the base JSONObject handler and yields null,
		// because only the array overload is overridden.
		isStatusExpectable = false;
		invokeListener = serviceListener;
	}//eof constructor
	
	@Override
	protected Object successHandler(JSONArray parserValue) {
		ArrayList<TreasureAssignment> assignmentsList = null;
		try {
			assignmentsList = new ArrayList<TreasureAssignment>();
			for(int i = 0; i < parserValue.length(); i++){
				if(!parserValue.isNull(i)){
				TreasureAssignment currentAssignment = new TreasureAssignment(parserValue.getJSONObject(i));
				assignmentsList.add(currentAssignment);
				}
			}//eof for
		} catch (Exception e) {
			// A failing element discards the whole list. The stack trace is printed, the status
			// becomes -99999 and the result is null.
			e.printStackTrace();
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
			assignmentsList = null;
		}
		return assignmentsList;
	}
}//eof class
