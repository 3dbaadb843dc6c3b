/*
 * Deletes a hunt through a web service call and reports the result as app-wide broadcasts.
 * deleteHunt cancels any call already in progress, then runs a new DeleteHuntServiceCall with one
 * DeleteHuntRequest and deleteListener; the listener turns success, failure and cancellation into
 * broadcasts whose actions are the three constants here.
 */
package com.calnetix.managers;

import android.content.Intent;
import android.os.Bundle;

import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.BaseRequest;
import com.melletix.webservice.requests.DeleteHuntRequest;
import com.melletix.webservice.servicecalls.DeleteHuntServiceCall;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.Utils;

public class DeleteHuntManager {
	public static final String DELETE_HUNT_SUCCEED = "DELETE_HUNT_SUCCEED";
	public static final String DELETE_HUNT_CANCEL = "DELETE_HUNT_CANCEL";
	public static final String DELETE_HUNT_ERROR = "DELETE_HUNT_ERROR";

	private static DeleteHuntManager instance = null;
	
	private DeleteHuntServiceCall deleteHuntServiceCall;
	
	private DeleteHuntManager (){
	}
	
	/**
	 * Utils.checkIfSingletonsAlive runs on every call, before the instance is made on first use.
	 */
	public static DeleteHuntManager getInstance(){
		Utils.checkIfSingletonsAlive();
		if(instance == null){
			instance = new DeleteHuntManager();
		}
		return instance;
	}
	
	public void deleteHunt(String huntId){
		// Only one call is tracked; an earlier one is cancelled before the field is replaced.
		cancelDeleteHunt();
		deleteHuntServiceCall = new DeleteHuntServiceCall(MainApplicationClass.getAppContext(), deleteListener);
		deleteHuntServiceCall.execute(new BaseRequest[] {new DeleteHuntRequest(huntId)});
	}
	
	private void cancelDeleteHunt() {
		// Any failure while cancelling is logged at level 10 and swallowed, so deleteHunt always
		// goes on to start the new call.
		try {
			if (deleteHuntServiceCall != null) {
				deleteHuntServiceCall.cancel(true);
				deleteHuntServiceCall = null;
			}
		} catch (Exception ex) {
			Logger.log("MapActivity.getAllHuntsServiceCall() error: "
					+ ex.getMessage(), 10);
		}
	}
	
	 private IServiceInvokeListener deleteListener = new IServiceInvokeListener() {

			@Override
			public void onCallStart() {
			}

			@Override
			public void onCallSuccess(Object value) {
				try {
					
					// Success is sent with no extras.
					Intent intent = new Intent(DELETE_HUNT_SUCCEED);
					MainApplicationClass.getInstance().sendBroadcast(intent);

				} catch (Exception ex) {
					Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
				}

			}

			@Override
			public void onCallNotSuccess(long errorID, String errorMessage) {
				try {
					Bundle bundle = new Bundle();
					// Receivers read the extras "ErrorID" (long) and "ErrorMessage".
					bundle.putLong("ErrorID", errorID);
					bundle.putString("ErrorMessage", errorMessage);
					Intent intent = new Intent(DELETE_HUNT_ERROR);
					intent.putExtras(bundle);
					MainApplicationClass.getInstance().sendBroadcast(intent);

				} catch (Exception ex) {
					Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
				}

			}

			@Override
			public void onCallCancel() {
				try {
					// Cancellation is broadcast without extras, like success.
					Intent intent = new Intent(DELETE_HUNT_CANCEL);
					MainApplicationClass.getInstance().sendBroadcast(intent);

				} catch (Exception ex) {
					Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
				}

			}

		};
	
}
