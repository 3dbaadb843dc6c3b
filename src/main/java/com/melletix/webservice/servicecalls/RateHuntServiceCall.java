/*
 * Posts the given rate string as the request body through BaseServiceCall, flagged with
 * isPostString. On success, the parsed JSON response is not read; the handler returns the fixed
 * text "Success." to the base class.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class RateHuntServiceCall extends BaseServiceCall
{
	public RateHuntServiceCall(Context context, IServiceInvokeListener listener, String rate)
	{
		appContext = context;
		invokeListener = listener;
		
		isPostString = true;
		stringParam = rate;
	}
	
	@Override
	protected Object successHandler(JSONObject parserValue) 
	{		
		String result = null;
		
		try
		{
			result = "Success.";
		}
		catch (Exception e)
		{
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");		
		}		
		
		return result;
	}
}
