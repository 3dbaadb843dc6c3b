/*
 * Fetches the full prize list from a web service and reports the outcome to registered remote
 * callbacks. refreshList starts a GetAllPrizesServiceCall whose result reaches saveListener. The
 * listener stores the list or maps the error code, then posts a REPORT_ message to handler, which
 * broadcasts it to every callback in callbacks. The lookup methods read aryPrizes, which is empty
 * until the first successful call and is replaced wholesale by each later one.
 */
package com.calnetix.managers;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.melletix.entities.TreasurePrize;
import com.melletix.interfaces.IDownloadCallback;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetAllPrizesRequest;
import com.melletix.webservice.servicecalls.GetAllPrizesServiceCall;
import com.calnetix.main.MainApplicationClass;

import java.util.ArrayList;

public class PrizesDownloadManager  {
	
	
	/**
	 * Message codes passed from saveListener to handler; handler broadcasts only these three and
	 * passes any other what to the base Handler.
	 */
	private static final int REPORT_SUCCESS = 0;
	private static final int REPORT_ERROR = 1;
	private static final int REPORT_CANCEL = 2;
	
	
	private GetAllPrizesServiceCall serviceCall = null;
	private static PrizesDownloadManager instance = null;
	private ArrayList<TreasurePrize> aryPrizes = new ArrayList<TreasurePrize>();

	/**
	 * Remote download callbacks; beginBroadcast in handler works on a snapshot, so registering or
	 * unregistering during a broadcast does not disturb the loop.
	 */
	private final RemoteCallbackList<IDownloadCallback> callbacks = new RemoteCallbackList<IDownloadCallback>();

	
	
	
	private PrizesDownloadManager() {	}
	
	
	public static PrizesDownloadManager getInstance() {
		
		if (instance == null)  {
			instance = new PrizesDownloadManager();
		}
		
		return instance;
	}
	
	
		
	
	/**
	 * Kills the callback list and drops any queued, not yet handled reports, so no broadcast
	 * reaches a client after this call.
	 */
	public void onDestroy() {

		callbacks.kill();
		handler.removeMessages(REPORT_SUCCESS);
		handler.removeMessages(REPORT_ERROR);
		handler.removeMessages(REPORT_CANCEL);
	}
	
	/**
	 * A null callback is ignored; this method is synchronized together with unregisterCallback.
	 */
	public synchronized void registerCallback(IDownloadCallback cb) {

		if (cb != null)
			callbacks.register(cb);
	}

	public synchronized void unregisterCallback(IDownloadCallback cb) {
		
		if (cb != null)
			callbacks.unregister(cb);
	}
	
	
	public void refreshList()  {
		
		// Any running request is cancelled first, so serviceCall only ever refers to the newest
		// one.
		cancelServiceCall();
		
		try {
			serviceCall = 
					new GetAllPrizesServiceCall(
							MainApplicationClass.getAppContext(), 
							saveListener);
			
			serviceCall.execute(new GetAllPrizesRequest());
		}
		catch(Exception ex)  {
			Logger.log("PrizesDownloadManager.processRequest() error: " + ex.getMessage(), 10);
		}

	}
	
	/**
	 * Cancel a service call, if it's currently running
	 */
	private void cancelServiceCall()  {
		
		try {
			
			if (serviceCall != null)  {
				serviceCall.cancel(true);
				serviceCall = null;
			}
			
		}
		catch(Exception ex)  {
			Logger.log("PrizesDownloadManager.cancelServiceCall() error: " + ex.getMessage(), 10);
		}
	}
	
	


	private IServiceInvokeListener saveListener = new IServiceInvokeListener(){

		@SuppressWarnings("unchecked")
		@Override
		public void onCallSuccess(Object value) {

			try {
				
				// Only the ArrayList type is checked by this cast. Any other value throws
				// ClassCastException, which is logged, and then no success is reported.
				aryPrizes = (ArrayList<TreasurePrize>)value;
				handler.sendEmptyMessage(REPORT_SUCCESS);
			}	
			catch(Exception ex)  {
				Logger.log("PrizesDownloadManager.saveListener.onCallSuccess() error " + ex.getMessage(), 10);
			}
			finally  {
				
				// Runs on every outcome, so serviceCall is null once the request has finished.
				cancelServiceCall();
			}
			
		}

		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			try {
			
				Message msg = new Message();
				// arg1 carries the app error code that ErrorManager maps from the service's
				// errorID; handler turns it into a string, so code 5 reaches clients as "5".
				msg.arg1 = ErrorManager.getInstance(MainApplicationClass.getAppContext()).getError((int)errorID);
				msg.what = REPORT_ERROR;
				
				handler.sendMessage(msg);
			}	
			catch(Exception ex)  {
				Logger.log("PrizesDownloadManager.saveListener.onCallNotSuccess() error " + ex.getMessage(), 10);
			}
			finally  {
				
				cancelServiceCall();
			}			
		}

		@Override
		public void onCallCancel() {
			// A cancel that arrives while a newer request is running belongs to the replaced one.
			if (serviceCall != null) {
				return;
			}
			try {
				handler.sendEmptyMessage(REPORT_CANCEL);
			}	
			catch(Exception ex)  {
				Logger.log("PrizesDownloadManager.saveListener.onCallCancel() error " + ex.getMessage(), 10);
			}
			finally  {
				
				cancelServiceCall();
			}
		}

		@Override
		public void onCallStart() {
			
		}
		
	};
	
	
	
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that first
	 * calls getInstance, and callbacks are invoked on that thread.
	 */
	private final Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) {
			
			if (msg.what == REPORT_SUCCESS || msg.what == REPORT_ERROR || msg.what == REPORT_CANCEL) {
				
				// Broadcast to all clients of the event.
				final int N = callbacks.beginBroadcast();
				
	            for (int i = 0; i < N; i++) {
	                // A RemoteException from one callback is swallowed, so the remaining callbacks
	                // still receive the event.
	                try {
		                switch(msg.what) {
		                case REPORT_SUCCESS:
		                	callbacks.getBroadcastItem(i).onSuccess();
		                	break;
		                case REPORT_ERROR:
		                	callbacks.getBroadcastItem(i).onError(String.valueOf(msg.arg1));
		                	break;
		                case REPORT_CANCEL:
		                	callbacks.getBroadcastItem(i).onCancel();
		                	break;
		                }
	                } 
	                catch (RemoteException e) {
	                	
	                }
	            }
	            // Must pair with beginBroadcast, which is why it sits outside the per-item try.
	            callbacks.finishBroadcast();
			}
			else {
				super.handleMessage(msg);
			}
		} 
	}; 
	
	public int getNumberOfPrizes()  {
		
		// aryPrizes becomes null if the service reports success with a null value.
		return aryPrizes == null ? 0 : aryPrizes.size();
	}
	
	/**
	 * Linear scan that returns the first prize whose id equals prizeId, or null when nothing
	 * matches or no list is held.
	 */
	public TreasurePrize getPrizeWithId(String prizeId)  {
		
		TreasurePrize result = null;
		
		if (aryPrizes != null)  {
			
			for(int i = 0; i < aryPrizes.size(); i++)  {
				
				TreasurePrize currentPrize = aryPrizes.get(i);
				if (currentPrize != null && currentPrize.getId().equals(prizeId))  {
					
					result = currentPrize;
					break;
				}
			}
		}
		
		return result;
	}
	
	
	public TreasurePrize getPrizeAtPosition(int position)  {
		
		TreasurePrize result = null;
		
		// An out-of-range position returns null instead of throwing.
		if (aryPrizes != null && position >=0 && position < aryPrizes.size()) {
			result = aryPrizes.get(position);
		}
		
		return result;
	}
	
	
	public ArrayList<TreasurePrize> getPrizesForThemeIdsAndType(
			ArrayList<Integer> themeIds, 
			int prizeType)  {
		
		ArrayList<TreasurePrize> results = new ArrayList<TreasurePrize>();
		
		// Type 1 ignores themeIds and the downloaded list and always returns one locally built
		// prize with id "A".
		if (prizeType == 1)  {
			
			TreasurePrize award = new TreasurePrize();
			award.setId("A");
			award.setImage("prize.png");
			award.setType(1);
			
			results.add(award);
			
		}
		else {
			
			// Otherwise this keeps each downloaded prize of the requested type that shares at
			// least one theme id with themeIds. For example, themeIds [3, 7] matches a prize with
			// [7, 9] but not one with [4]. Each prize is added at most once, and a null themeIds
			// yields an empty list.
			if (aryPrizes != null && themeIds != null)  {
				
				for(int i = 0; i < aryPrizes.size(); i++)  {
					
					boolean isMatch = false;
					TreasurePrize currentPrize = aryPrizes.get(i);
					
					if (currentPrize != null && currentPrize.getType() == prizeType)  {
						
						ArrayList<Integer> currentThemeIds = currentPrize.getThemeIds();
						if (currentThemeIds != null)  {
							
							for(int j = 0; j < themeIds.size(); j++)  {
								
								if (currentThemeIds.contains(themeIds.get(j)))  {
									isMatch = true;
									break;
								}
							}
						}
						
						if (isMatch)  {
							results.add(currentPrize);
						}
					}
				}
			}
		}
		
		return results;
	}
}
