/*
 * Posts a treasure assignment to the web service as the JSON object the assignment builds, with
 * isPost set. The success handler only logs the response's Code string and returns null in every
 * case. If Code is missing, it records a StatusMessage with error code -99999 and "Response error"
 * instead.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;
import android.util.Log;

import com.melletix.entities.TreasureAssignment;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class SetAssignmentServiceCall extends BaseServiceCall
{
	public static String TAG = "SetAssignmentServiceCall";
	
	public SetAssignmentServiceCall(Context context, IServiceInvokeListener listener, TreasureAssignment assignment)
	{
		appContext = context;
		invokeListener = listener;
		
		jsonParam = assignment.getTreasureAssigmentJSONObject();
		
		isPost = true;
	}
	
	@Override
	protected Object successHandler(JSONObject parserValue) 
	{				
		try
		{
			String resultCode = parserValue.getString("Code");
			
			Log.i(TAG, "SetAssignmentServiceCall result code: " + resultCode);
		}
		catch (Exception e)
		{
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");		
		}		
		
		return null;
	}
}
