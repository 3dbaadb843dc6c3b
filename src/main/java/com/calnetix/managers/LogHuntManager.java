/*
 * Sends a record of a completed or failed hunt to a web service and passes the outcome to
 * registered remote callbacks. logHunt builds a JSON body (user name, hunt id, environment) and
 * runs a LogHuntServiceCall with a LogListener bound to that hunt id. The listener broadcasts an
 * app intent on success, stores the hunt id through PreferencesManager on failure, and posts a
 * message to the handler. The handler hands each message to every callback in the
 * RemoteCallbackList.
 */
package com.calnetix.managers;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.melletix.interfaces.IDownloadCallback;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.BaseRequest;
import com.melletix.webservice.requests.LogHuntRequest;
import com.melletix.webservice.servicecalls.LogHuntServiceCall;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LogHuntManager {
	private static final int REPORT_SUCCESS = 0;
	private static final int REPORT_ERROR = 1;
	private static final int REPORT_CANCEL = 2;
	public static final String LOG_HUNT_SUCCEED = "LOG_HUNT_SUCCEED";
	public static final String LOG_HUNT_ERROR = "LOG_HUNT_ERROR";
	public static final String LOG_HUNT_CANCEL = "LOG_HUNT_CANCEL";
	
	
	private LogHuntServiceCall logHuntServiceCall;
	private static LogHuntManager instance = null;
	
	/**
	 * RemoteCallbackList tracks callbacks across processes and drops those whose process has died;
	 * register and unregister are synchronized on this manager.
	 */
	private final RemoteCallbackList<IDownloadCallback> callbacks = new RemoteCallbackList<IDownloadCallback>();
	
	/**
	 * Empty private constructor
	 * 
	 */
	private LogHuntManager() {
	}

	/**
	 * Returns this singleton
	 * 
	 * @return
	 */
	public static LogHuntManager getInstance() {
		if (instance == null) {
			instance = new LogHuntManager();
		}
		return instance;
	}
	
	/**
	 * On destroy
	 * 
	 */
	public void onDestroy() {
		// kill() unregisters every callback, and removing the pending messages stops the handler
		// from broadcasting after teardown.
		callbacks.kill();
		handler.removeMessages(REPORT_SUCCESS);
		handler.removeMessages(REPORT_ERROR);
		handler.removeMessages(REPORT_CANCEL);
	}

	/**
	 * Register callback
	 * 
	 * @param cb
	 */
	public synchronized void registerCallback(IDownloadCallback cb) {
		if (cb != null) {
			callbacks.register(cb);
		}
	}

	/**
	 * Unregister callback
	 * 
	 * @param cb
	 */
	public synchronized void unregisterCallback(IDownloadCallback cb) {
		if (cb != null) {
			callbacks.unregister(cb);
		}
	}

	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that first calls
	 * getInstance, and handleMessage runs on that thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REPORT_SUCCESS:
			case REPORT_ERROR:
			case REPORT_CANCEL:
				// beginBroadcast returns the callback count for this pass, and finishBroadcast
				// must follow before another broadcast can begin. For REPORT_ERROR, arg1 holds the
				// error id, so errorID 404 reaches onError as "404".
				final int N = callbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						switch (msg.what) {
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
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
					}
				}
				callbacks.finishBroadcast();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * This is supposed to be called after successfully complete or failed a hunt. This will write that
	 * hunt ID already on DB.
	 * @param huntId hunt ID that the user just completed or failed.
	 */
	public void logHunt(String huntId){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userid", PreferencesManager.getInstance().getUsername());
			jsonObj.put("huntid", huntId);
			// The same isTargetingProd flag picks both the environment value here and the
			// LogHuntRequest below.
			if (Utils.isTargetingProd()) {
				jsonObj.put("environment", "cs");
			} else {
				jsonObj.put("environment", "dev");
			}
			logHuntServiceCall = new LogHuntServiceCall(MainApplicationClass.getAppContext(), new LogListener(huntId), jsonObj);
			logHuntServiceCall.execute(new BaseRequest[]{new LogHuntRequest(Utils.isTargetingProd())});
		}catch(JSONException e){
			// If the JSON cannot be built, the hunt id is stored through PreferencesManager, as it
			// is when the call itself fails.
			PreferencesManager.getInstance().addStoredHuntLog(huntId);
		}
	}
	
	/**
	 * Log hunt listener.
	 *
	 */
	private class LogListener implements IServiceInvokeListener{	
		String huntId;
		
		public LogListener(String huntId){
			this.huntId = huntId;
		}
		
		@Override
		public void onCallStart() {
		}

		@Override
		public void onCallSuccess(Object value) {
			Log.d("HUNT_DEBUG", "LOG SUCCESSFUL: " + huntId);
			try {
				Intent intent = new Intent(LOG_HUNT_SUCCEED);
				MainApplicationClass.getInstance().sendBroadcast(intent);
				// REPORT_SUCCESS is posted only after the intent is sent; if sendBroadcast throws,
				// the error is logged and the callbacks are not told.
				handler.sendEmptyMessage(REPORT_SUCCESS);
			} catch (Exception ex) {
				Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error "
						+ ex.getMessage(), 10);
			}
		}

		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			Log.d("HUNT_DEBUG", "LOG NOT SUCCESSFUL: " + huntId);
			PreferencesManager.getInstance().addStoredHuntLog(huntId);
			// The long errorID is cast to int for arg1, so values outside the int range wrap.
			handler.obtainMessage(REPORT_ERROR, (int) errorID, 0).sendToTarget();
		}

		@Override
		public void onCallCancel() {
			// A cancelled call only logs: the hunt id is not stored and nothing is posted to the
			// handler.
			Log.d("HUNT_DEBUG", "LOG CANCELLED: " + huntId);
		}
		
	}

}
