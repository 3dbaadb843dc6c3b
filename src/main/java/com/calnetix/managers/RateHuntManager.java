/*
 * Sends a user's rating for a hunt to a web service and announces the outcome as app-wide
 * broadcast intents. rateHunt replaces any running call with a new RateHuntServiceCall wired to
 * saveListener. That listener sends RATE_HUNT_SUCCEED, RATE_HUNT_ERROR or RATE_HUNT_CANCEL and
 * then clears ratingInProgress.
 */
package com.calnetix.managers;

import android.content.Intent;

import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.RateHuntRequest;
import com.melletix.webservice.servicecalls.RateHuntServiceCall;
import com.calnetix.main.MainApplicationClass;

public class RateHuntManager {
	
	/**
	 * Intent actions that receivers must filter on to hear the result of a rating.
	 */
	public static final String RATE_HUNT_SUCCEED = "RATE_HUNT_SUCCEED";
	public static final String RATE_HUNT_ERROR = "RATE_HUNT_ERROR";
	public static final String RATE_HUNT_CANCEL = "RATE_HUNT_CANCEL";
	
	private boolean ratingInProgress = false;
	private RateHuntServiceCall rateHuntServiceCall;
	
	private static RateHuntManager instance = null;
	
	public static RateHuntManager getInstance() {
		if(instance == null) {
			instance = new RateHuntManager();
		}
		return instance;
	}
	
	// This is a singleton class
	private RateHuntManager() {
	}
	
	public void rateHunt(String huntId, int rating) {
		this.ratingInProgress = true;
		
		cancelRateHunt();
		// The rating is passed to the call as a string (4 becomes "4"), while huntId travels in
		// the request.
		rateHuntServiceCall = 
				   new RateHuntServiceCall(MainApplicationClass.getAppContext(), saveListener, ""+rating);

		rateHuntServiceCall.execute(new RateHuntRequest(huntId));
	}
	
	/**
	 * Cancel the rate-hunt service call, if it's currently running
	 */
	private void cancelRateHunt() {
		
		try  {				
			if (rateHuntServiceCall != null)  {
				rateHuntServiceCall.cancel(true);
				rateHuntServiceCall = null;
			}
		}
		catch(Exception ex)  {
			Logger.log("MapActivity.getAllHuntsServiceCall() error: " + ex.getMessage(), 10);
		} 
	}
	
	private IServiceInvokeListener saveListener = new IServiceInvokeListener(){

		@Override
		public void onCallSuccess(Object value) {
			try {
				Intent intent = new Intent(RATE_HUNT_SUCCEED);
				
				MainApplicationClass.getInstance().sendBroadcast(intent);
			}
			catch(Exception ex)  {
				Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
			}
			// Reset after the try, so the flag clears even when sending the broadcast throws.
			ratingInProgress = false;
		}

		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			
			try {
				final Intent intent = new Intent(RATE_HUNT_ERROR);
				// ErrorID is put as a long, so receivers must read it with getLongExtra, and
				// ErrorMessage with getStringExtra.
				intent.putExtra("ErrorID", errorID);
				intent.putExtra("ErrorMessage", errorMessage);
				
				MainApplicationClass.getInstance().sendBroadcast(intent);
			}
			catch(Exception ex)  {
				Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
			}

			ratingInProgress = false;
		}

		@Override
		public void onCallCancel() {
			try {
				
				final Intent intent = new Intent(RATE_HUNT_CANCEL);
				MainApplicationClass.getInstance().sendBroadcast(intent);
			}
			catch(Exception ex)  {
				Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
			}
			// Each of the three outcomes clears the flag the same way, so ratingInProgress is
			// false after any finished call.
			ratingInProgress = false;
		}

		@Override
		public void onCallStart() {
			
		}
		
	};
}
