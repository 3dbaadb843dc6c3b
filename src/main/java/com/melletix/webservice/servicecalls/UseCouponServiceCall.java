/*
 * Posts the JSON object the caller supplies as the coupon request, and passes the parsed response
 * object back unchanged as the result.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;

import com.melletix.webservice.base.IServiceInvokeListener;

import org.json.JSONObject;

public class UseCouponServiceCall extends BaseServiceCall 
{	
	public UseCouponServiceCall(Context context, IServiceInvokeListener listener, JSONObject param)
	{
		appContext = context;
		invokeListener = listener;
		
		isPost = true;
		
		jsonParam = param;
	}
	
	@Override
	protected Object successHandler(JSONObject parserValue) 
	{				
		return parserValue;
	}
}
