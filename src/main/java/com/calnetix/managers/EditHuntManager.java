/*
 * Sends an edited hunt to the server and reports the outcome in two ways: an app-wide broadcast
 * Intent and a Handler message that fans out to every registered IDownloadCallback. editHunt
 * cancels any earlier call before starting a new one, so only the latest EditHuntServiceCall is
 * tracked. The listener clears saveInProgress after success, failure or cancel. The single
 * instance is created lazily by getInstance, and onDestroy shuts down the callback list and drops
 * any reports still queued.
 */
package com.calnetix.managers;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.melletix.interfaces.IDownloadCallback;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.BaseRequest;
import com.melletix.webservice.requests.EditHuntRequest;
import com.melletix.webservice.servicecalls.EditHuntServiceCall;
import com.calnetix.main.MainApplicationClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This manager in charge of communication with the server and handling the save data operation.
 */
public class EditHuntManager {

	/**
	 * Used as Message.what values; the handler passes any other code to the default handling.
	 */
	private static final int REPORT_SUCCESS = 0;
	private static final int REPORT_ERROR = 1;
	private static final int REPORT_CANCEL = 2;
	
	/**
	 * Intent actions for the app-wide broadcasts; receivers filter on these strings.
	 */
	public static final String EDIT_HUNT_SUCCEED = "EDIT_HUNT_SUCCEED";
	public static final String EDIT_HUNT_ERROR = "EDIT_HUNT_ERROR";
	public static final String EDIT_HUNT_CANCEL = "EDIT_HUNT_CANCEL";
	
	/**
	 * The call in flight; each editHunt replaces it, and cancelEditHunt nulls it.
	 */
	private EditHuntServiceCall editHuntServiceCall;

	
	/*flag stating whether the user are saving items to the server*/
	private boolean saveInProgress = false;
	
	/**
	 * A list of callbacks to be invoked when data report statuses change.
	 */
	private final RemoteCallbackList<IDownloadCallback> callbacks = new RemoteCallbackList<IDownloadCallback>();
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * instance (the first getInstance caller), so client callbacks run on that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == REPORT_SUCCESS || msg.what == REPORT_ERROR || msg.what == REPORT_CANCEL) {

				// Broadcast to all clients the new value.
				final int N = callbacks.beginBroadcast();
				// N is taken from beginBroadcast, so callbacks registered during the loop are not
				// reached until the next report.
				for (int i = 0; i < N; i++) {
					try {
						switch (msg.what) {
						case REPORT_SUCCESS:
							callbacks.getBroadcastItem(i).onSuccess();
							break;
						case REPORT_ERROR:
							// arg1 is the code from ErrorManager.getError, sent as text: server
							// error -99998 becomes 0 and is sent as "0"; an unmapped number also
							// gives "0".
							callbacks.getBroadcastItem(i).onError(
									String.valueOf(msg.arg1));
							break;
						case REPORT_CANCEL:
							callbacks.getBroadcastItem(i).onCancel();
							break;
						}

					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing the
						// dead object for us.
					}
				}
				// Must pair with beginBroadcast; a RemoteException from a dead client is caught
				// inside the loop, so the loop still reaches this line.
				callbacks.finishBroadcast();

			} else {
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Null callbacks are ignored rather than registered.
	 */
	public synchronized void registerCallback(IDownloadCallback cb) {
		if (cb != null)
			callbacks.register(cb);
	}

	public synchronized void unregisterCallback(IDownloadCallback cb) {
		if (cb != null)
			callbacks.unregister(cb);
	}
	
	private static EditHuntManager instance=null;

	private EditHuntManager(){
	}
	
	
	/**
	 * Created on first call and reused after that.
	 */
	public static EditHuntManager getInstance(){
		
		if (instance == null){
			instance = new EditHuntManager();
		}
		
		return instance;
	}
	
	/**
	 * After kill the list drops all clients and refuses new ones; removing the queued reports
	 * keeps a result that is still pending from reaching them.
	 */
	public void onDestroy() {
		callbacks.kill();

		handler.removeMessages(REPORT_SUCCESS);
		handler.removeMessages(REPORT_ERROR);
		handler.removeMessages(REPORT_CANCEL);
	}
	
	private IServiceInvokeListener editListener = new IServiceInvokeListener() {

		@Override
		public void onCallSuccess(Object response) {
			try {
				// send broadcast
				Intent intent = new Intent(EDIT_HUNT_SUCCEED);
				// The broadcast goes out before the callback report is queued.
				MainApplicationClass.getInstance().sendBroadcast(intent);

				// send success to all listeners
				handler.sendEmptyMessage(REPORT_SUCCESS);
			} catch (Exception e) {
				Logger.log(
						"ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error "
								+ e.getMessage(), 10);
			}
			// Outside the try, so the flag is cleared even when reporting throws.
			saveInProgress = false;
		}

		@Override
		public void onCallNotSuccess(long ErrorNumber, String ErrorDescription) {
			try {
				// send broadcast
				Intent intent = new Intent(EDIT_HUNT_ERROR);
				intent.putExtra("ErrorID", ErrorNumber);
				intent.putExtra("ErrorMessage", ErrorDescription);
				MainApplicationClass.getInstance().sendBroadcast(intent);

				// send a report to all listeners
				Message msg = new Message();
				// Maps the raw server error number to a small status code (0, 1 or 2).
				msg.arg1 = ErrorManager.getInstance(
						MainApplicationClass.getAppContext()).getError(
						(int) ErrorNumber);
				msg.what = REPORT_ERROR;
				handler.sendMessage(msg);

			} catch (Exception e) {
				Logger.log(
						"ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error "
								+ e.getMessage(), 10);
			}
			saveInProgress = false;
		}

		@Override
		public void onCallStart() {
		}

		@Override
		public void onCallCancel() {
			try {
				// send broadcast

				Intent intent = new Intent(EDIT_HUNT_CANCEL);

				// Unlike the other paths, the callback report is queued before the broadcast, and
				// the broadcast carries no extras.
				handler.sendEmptyMessage(REPORT_CANCEL);

				MainApplicationClass.getInstance().sendBroadcast(intent);
			} catch (Exception e) {
				Logger.log(
						"ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error "
								+ e.getMessage(), 10);
			}
			saveInProgress = false;
		}
	};
	
	public void editHunt(JSONObject hunt){
		
		// Set before the previous call is cancelled and the new one is started.
		saveInProgress = true;
		
		cancelEditHunt();
		
		// Stays empty when hunt has no HuntId or getString throws, and the request is built with
		// that value.
		String AzureId="";
		
		if(hunt.has("HuntId")){
			try {
				AzureId = hunt.getString("HuntId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The whole hunt object goes to the service call, and only its id goes into the request.
		editHuntServiceCall = new EditHuntServiceCall(MainApplicationClass
				.getAppContext(), editListener,hunt);
		editHuntServiceCall.execute(new BaseRequest[]{new EditHuntRequest(AzureId)});
		
	}
	
	private void cancelEditHunt() {
		try {
			if (editHuntServiceCall != null) {
				// Exceptions here are logged, not rethrown, so editHunt continues to the new call.
				editHuntServiceCall.cancel(true);
				editHuntServiceCall = null;
			}
		} catch (Exception e) {
			Logger.log("MapActivity.getAllHuntsServiceCall() error: " + e.getMessage(), 10);
		}
	}
}
