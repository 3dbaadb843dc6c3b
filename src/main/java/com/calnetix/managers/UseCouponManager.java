/*
 * Sends one coupon to a web service and passes the outcome back to the IUsedCoupon given to the
 * constructor. processRequest cancels any pending call, builds a UseCouponServiceCall from the
 * coupon's JSON and the shared saveListener, and executes it. saveListener then forwards success,
 * failure or cancel to the caller, and in every case drops the finished call through
 * cancelServiceCall. The serviceCall field holds at most one call, so a new request replaces the
 * previous one.
 */
package com.calnetix.managers;

import com.melletix.entities.Coupon;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.UseCouponRequest;
import com.melletix.webservice.servicecalls.UseCouponServiceCall;
import com.calnetix.main.MainApplicationClass;

import org.json.JSONObject;

public class UseCouponManager {

	private UseCouponServiceCall serviceCall = null;
	
	public static final int VOUCHER_RESPONSE_CODE_WRONG 			= 1;
	public static final int VOUCHER_RESPONSE_CODE_ALREADY_USED 		= 3;
	
	private IUsedCoupon context = null;
	
	
	/**
	 * Each callback catches and logs any exception thrown by the caller's handler, then clears
	 * serviceCall in finally, so a failing handler still leaves no call behind.
	 */
	private IServiceInvokeListener saveListener = new IServiceInvokeListener(){

		@Override
		public void onCallStart() {}
		
		@Override
		public void onCallSuccess(Object jsonResponse) {
			
			try {
				if (context!=null)
				{
					// Any response that is not a JSONObject, including null, is passed on as null,
					// so the success handler must accept null.
					if (jsonResponse!=null&&jsonResponse instanceof JSONObject)
						context.onUseCouponCallSuccess((JSONObject)jsonResponse);
					else
						context.onUseCouponCallSuccess(null);
				}
			} catch (Exception ex) {
				Logger.log("UseCouponManager.saveListener.onCallSuccess() error "+ex.getMessage(), 10);
			} finally {
				cancelServiceCall();
			}
		}

		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			
			try {
				if (context!=null)
					context.onUseCouponCallNotSuccess(errorID, errorMessage);
			} catch (Exception ex) {
				Logger.log("UseCouponManager.saveListener.onCallNotSuccess() error "+ex.getMessage(), 10);
			} finally {
				cancelServiceCall();
			}
		}

		@Override
		public void onCallCancel(){
			
			try {
				if (context!=null)
					context.onUseCouponCallCancel();
			} catch (Exception ex) {
				Logger.log("UseCouponManager.saveListener.onCallCancel() error "+ex.getMessage(), 10);
			} finally {
				cancelServiceCall();
			}
		}
	};
	
	
	public UseCouponManager(IUsedCoupon caller)
	{
		context = caller;
	}
	
	
	public void processRequest(Coupon coupon)
	{
		// Cancelling first keeps a single call in flight, so the latest coupon replaces any
		// earlier request still running.
		cancelServiceCall();
		
		try {
			// A null coupon or a failure while building the call is only logged here, and the
			// caller gets no callback.
			serviceCall = new UseCouponServiceCall(MainApplicationClass.getAppContext(), saveListener, coupon.toJSONObject());
			serviceCall.execute(new UseCouponRequest());
		} catch(Exception ex) {
			Logger.log("UseCouponManager.processRequest() error: "+ex.getMessage(), 10);
		}
	}
	
	private void cancelServiceCall()
	{
		try {
			if (serviceCall!=null)
			{
				serviceCall.cancel(true);
				// Clearing the field after cancelling makes later calls to this method do nothing
				// until a new request is started.
				serviceCall = null;
			}
		} catch(Exception ex) {
			Logger.log("UseCouponManager.cancelServiceCall() error: "+ex.getMessage(), 10);
		}
	}
	
	public static interface IUsedCoupon
	{
		public void onUseCouponCallNotSuccess(long errorID, String errorMessage);
		public void onUseCouponCallSuccess(JSONObject jsonResponse);//can be null
		public void onUseCouponCallCancel();
	}
	
}
