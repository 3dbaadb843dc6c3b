/*
 * Holds a waiting screen until a background operation ends, then returns the outcome to the caller
 * through setResult and finish. Completion can arrive from the WaitingActivityManager listener
 * methods, from an IDownloadCallback registered with CreateHuntManager or HuntsDownloadManager
 * according to the "waiting_loaded_for" extra, or from delayed messages on hRefresh. Callback
 * events and timers are posted to hRefresh; manager events go through wrapUpThings, which finishes
 * only once both the two-second minimum has passed and the data is marked processed. onDestroy
 * stops monitoring, clears the manager listener and unregisters whichever callback onCreate
 * registered.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletix.interfaces.IDownloadCallback;
import com.calnetix.R;
import com.calnetix.managers.CreateHuntManager;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.WaitingActivityManager;
import com.calnetix.utility.FontManager;

public class WaitingActivity extends BaseActivity implements WaitingActivityManager.IWaitingActivity {
	
	private static final String TAG = "WaitingActivity";

	public static final String PERCENTAGE_CHANGED = "percentage_changed";
	public static final String PERCENTAGE_VALUE = "percentage_value";
	
	/**
	 * Keys read from the launching intent's extras; IS_POSITIVE_RESULT, HAS_EXPIRED and
	 * "server_result_error" are written into the result intent instead.
	 */
	public static final String CUSTOM_MESSAGE_ID = "custom_message_id";
	
	public static final String IS_PERCENTAGE_VISIBLE = "is_percentage_visible";
	public static final String IS_POSITIVE_RESULT = "is_positive_result";
	public static final String FORCED_EXPIRATION_AFTER_X_SECONDS = "forced_expiration_after_x_seconds";
	public static final String HAS_EXPIRED = "has_expired";
	public static final String RECEIVER_FILTERS = "receiver_filters";
	public static final String CLOSE_ACTIVITY = "com.calnetix.close_activity";
	
	/**
	 * Message codes handled by hRefresh; MINIMUM_SHOW_TIME_ELAPSED is posted 2000 ms after
	 * onCreate and FORCE_EXPIRATION after the requested number of seconds.
	 */
	private static final int REFRESH_PERCENTAGE = 1;
	private static final int MINIMUM_SHOW_TIME_ELAPSED = 0;	
	private static final int HANDLER_NO_NETWORK = 2;
	private static final int HANDLER_ALL_DATA_LOADED = 3;
	private static final int HANDLER_SERVER_PROBLEM = 4;
	private static final int HANDLER_SERVER_TIMEOUT_PROBLEM = 5;
	private static final int FORCE_EXPIRATION = 6;
	
	private TextView tvWaitingPercent;
	private boolean isPercentageVisible = false;
	/**
	 * isMinimumElapsed and isDataProcessed must both be true before wrapUpThings returns a result.
	 */
	private boolean isMinimumElapsed = false;
	private boolean isDataProcessed = false;
	private boolean isPositiveResult = false;
	private int currentPercentage = 0;
	/**
	 * Stays -1 unless onWaitingActivityFinished supplies a code, so a result without a reported
	 * error carries -1.
	 */
	private int errorCode = -1;
	
	/**
	 * Returned by asBinder in both callbacks; LocalBinder adds nothing to Binder.
	 */
	private final Binder binder = new LocalBinder();
	
	public class LocalBinder extends Binder {
	}
	
	private String waitingParam = null;
	
	/**
	 * The code string goes through Integer.parseInt, so a non-numeric code throws
	 * NumberFormatException; any numeric code other than the three listed errors is handled as
	 * HANDLER_ALL_DATA_LOADED, the same as success.
	 */
	private IDownloadCallback callbackRefreshHunts = new IDownloadCallback() {
		
		@Override
		public void onSuccess() throws RemoteException {
			Log.d(TAG, "onSuccess callback for REFRESH HUNTS ");
			// Posting to hRefresh, created on the main thread with the activity, moves the result
			// handling onto that thread.
			hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
		}
		
		@Override
		public void onError(String code) throws RemoteException {
			Log.d(TAG, "onError callback for REFRESH HUNTS  ");			
			if (Integer.parseInt(code) == ErrorManager.NO_NETWORK) {
				hRefresh.sendEmptyMessage(HANDLER_NO_NETWORK);
			}else if(Integer.parseInt(code) == ErrorManager.SERVER_PROBLEM){
				hRefresh.sendEmptyMessage(HANDLER_SERVER_PROBLEM);
			} else if(Integer.parseInt(code) == ErrorManager.SOCKET_TIMEOUT_ERROR) {
				hRefresh.sendEmptyMessage(HANDLER_SERVER_TIMEOUT_PROBLEM);
			}else{
				hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
			}
			
		}
		
		@Override
		public void onCancel() throws RemoteException {
			Log.d(TAG, "onCancel callback for REFRESH HUNTS ");
		}
		
		@Override
		public IBinder asBinder() {
			return binder;
		}
	}; 
	
	
	/**
	 * Same error mapping as the refresh callback, registered only while saving a hunt.
	 */
	private IDownloadCallback callbackCreateHunt = new IDownloadCallback() {
		
		@Override
		public void onSuccess() throws RemoteException {
			Log.d(TAG, "onSuccess callback for Create Hunt ");
			hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
		}
		
		@Override
		public void onError(String code) throws RemoteException {
			Log.d(TAG, "onError callback for Create Hunt ");			
			if (Integer.parseInt(code) == ErrorManager.NO_NETWORK) {
				hRefresh.sendEmptyMessage(HANDLER_NO_NETWORK);
			}else if(Integer.parseInt(code) == ErrorManager.SERVER_PROBLEM){
				hRefresh.sendEmptyMessage(HANDLER_SERVER_PROBLEM);
			} else if(Integer.parseInt(code) == ErrorManager.SOCKET_TIMEOUT_ERROR) {
				hRefresh.sendEmptyMessage(HANDLER_SERVER_TIMEOUT_PROBLEM);
			}else{
				hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
			}
		}
		
		@Override
		public void onCancel() throws RemoteException {
			Log.d(TAG, "onCancel callback for Hunts ");
		}
		
		@Override
		public IBinder asBinder() {
			return binder;
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_screen_activity);						
		
		int customMessageId = -1;
		
		// When the manager has already finished, every flag is set and wrapUpThings finishes at
		// once with a positive result and error code -1; the rest of onCreate still runs.
		if (WaitingActivityManager.getInstance().isFinishedProcessing()){
			
			isDataProcessed = true;
			isMinimumElapsed = true;
			isPositiveResult = true;
			wrapUpThings();
						
		}
		
		WaitingActivityManager.getInstance().setListener(WaitingActivity.this);

		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {		
			
			// determines if percentage is visible or not
			isPercentageVisible = extras.getBoolean(IS_PERCENTAGE_VISIBLE, false);
			
			// override message text
			customMessageId = extras.getInt(CUSTOM_MESSAGE_ID, -1);
			
			// get expiration time if available
			int expirationTime = extras.getInt(FORCED_EXPIRATION_AFTER_X_SECONDS, -1);
			// For example 30 posts FORCE_EXPIRATION after 30000 ms; a missing extra (-1) or 0 sets
			// no expiration.
			if (expirationTime > 0) {
				hRefresh.sendEmptyMessageDelayed(FORCE_EXPIRATION, expirationTime * 1000);
			}
						
			waitingParam = extras.getString("waiting_loaded_for");
			
		}			
		
		// check if broadcast transceivers are valid
		if (!WaitingActivityManager.getInstance().isTransporterValid()) {
			
			// Without valid filters no completion event is expected, so the screen closes as soon
			// as the two-second minimum passes.
			isDataProcessed = true;			
			Log.w(TAG, "WARNING: Filters for listening for data processing completion are not defined");
		}
		
		
		
		TextView tvWaitingText = (TextView) findViewById(R.id.tvWaitingText);  
		FontManager.setFontStyle(tvWaitingText, 0);
		
		tvWaitingPercent = (TextView) findViewById(R.id.tvWaitingPercent);
		FontManager.setFontStyle(tvWaitingPercent, 0);
		
		// start animation
		ImageView img = ((ImageView) findViewById(R.id.loader_img_view));
		AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
		if (img != null) {
			frameAnimation.start();
		}		
			        		
		// Percent mode shows the theme message; otherwise the percent label is hidden and a custom
		// message is used when one was passed.
		if (isPercentageVisible) {
			
			tvWaitingPercent.setVisibility(View.VISIBLE);
			tvWaitingText.setText(R.string.getting_theme_waiting_message);
						
		} else {
			
			tvWaitingPercent.setVisibility(View.GONE);
						
			if (customMessageId != -1) {
				tvWaitingText.setText(customMessageId);
			} else {
				tvWaitingPercent.setVisibility(View.INVISIBLE);
			}
		}
		
		
		// Any other waitingParam value registers no callback, leaving only manager events,
		// expiration or the minimum timer to close the screen.
		if (waitingParam != null && waitingParam.equalsIgnoreCase("waiting_for_saving_hunt")) {			
			CreateHuntManager.getInstance().registerCallback(callbackCreateHunt);
		}
		
		if (waitingParam != null && waitingParam.equalsIgnoreCase("waiting_for_refreshing_hunts")) {
			HuntsDownloadManager.getInstance().registerCallback(callbackRefreshHunts);
		}
					
		// Enforces a two-second minimum display even when the result arrives earlier.
		hRefresh.sendEmptyMessageDelayed(MINIMUM_SHOW_TIME_ELAPSED, 2000);
		
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		WaitingActivityManager.getInstance().stopMonitoring();
		WaitingActivityManager.getInstance().setListener(null);
		
		if (waitingParam != null && waitingParam.equalsIgnoreCase("waiting_for_saving_hunt")) {
			CreateHuntManager.getInstance().unregisterCallback(callbackCreateHunt);			
		}
		
		if (waitingParam != null && waitingParam.equalsIgnoreCase("waiting_for_refreshing_hunts")) {
			HuntsDownloadManager.getInstance().unregisterCallback(callbackRefreshHunts);
		}
	}
	
	private Handler hRefresh = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			// on min elapsed
			case MINIMUM_SHOW_TIME_ELAPSED:				
				isMinimumElapsed = true;				
				wrapUpThings();				
				break;
			
			// refresh percentage
			case REFRESH_PERCENTAGE:
				
				tvWaitingPercent.setText(String.format("%d%%", currentPercentage));							
				break;		
				
			// The three error cases give RESULT_OK with IS_POSITIVE_RESULT false and the matching
			// ErrorManager code, but only for the two hunt modes; in other modes the message does
			// nothing.
			case HANDLER_NO_NETWORK:		
				Log.d(TAG, "NO NETWORK");
				if (waitingParam != null && (waitingParam.equalsIgnoreCase("waiting_for_saving_hunt") || waitingParam.equalsIgnoreCase("waiting_for_refreshing_hunts"))) {
					Intent intent = new Intent();
					intent.putExtra(IS_POSITIVE_RESULT, false);	
					intent.putExtra("server_result_error", ErrorManager.NO_NETWORK);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
				
			case HANDLER_SERVER_PROBLEM:
				Log.d(TAG, "SERVER PROBLEM");
				if (waitingParam != null && (waitingParam.equalsIgnoreCase("waiting_for_saving_hunt") || waitingParam.equalsIgnoreCase("waiting_for_refreshing_hunts"))) {
					Intent intent = new Intent();
					intent.putExtra(IS_POSITIVE_RESULT, false);	
					intent.putExtra("server_result_error", ErrorManager.SERVER_PROBLEM);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
				
			case HANDLER_SERVER_TIMEOUT_PROBLEM:
				Log.d(TAG, "SERVER TIMEOUT PROBLEM");
				if (waitingParam != null && (waitingParam.equalsIgnoreCase("waiting_for_saving_hunt") || waitingParam.equalsIgnoreCase("waiting_for_refreshing_hunts"))) {
					Intent intent = new Intent();
					intent.putExtra(IS_POSITIVE_RESULT, false);	
					intent.putExtra("server_result_error", ErrorManager.SOCKET_TIMEOUT_ERROR);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
			case HANDLER_ALL_DATA_LOADED:		
				Log.d(TAG, "ALL DATA LOADED");
				// Saving a hunt returns a positive result intent; refreshing hunts returns
				// RESULT_OK with no data intent.
				if (waitingParam != null && waitingParam.equalsIgnoreCase("waiting_for_saving_hunt")) {
					
					closeScreen();
					
				}else if (waitingParam != null && waitingParam.equalsIgnoreCase("waiting_for_refreshing_hunts")) {
					setResult(Activity.RESULT_OK);
					finish();
				}
				
				break;
				
			// Force expiration after x seconds was reached
			case FORCE_EXPIRATION:
				
				// Expiration ignores the other flags and always reports a negative, expired
				// result.
				Intent data = new Intent();
				data.putExtra(IS_POSITIVE_RESULT, false);
				data.putExtra(HAS_EXPIRED, true);
				setResult(Activity.RESULT_OK, data);
				finish();								
				break;
			}
		}
	};
	
	/**
	 * For example, data finishing at 0.5 s waits for the 2 s timer to call this again; data
	 * finishing at 5 s finishes here on the manager's call.
	 */
	private void wrapUpThings(){
		
		if (isMinimumElapsed && isDataProcessed) {
			
			Intent data = new Intent();
			data.putExtra(IS_POSITIVE_RESULT, isPositiveResult);
			data.putExtra("server_result_error", errorCode);
			setResult(Activity.RESULT_OK, data);
			finish();			
		}
		
	}
	
	/**
	 * Reports success without a "server_result_error" extra, unlike wrapUpThings.
	 */
	private void closeScreen(){		
		
		Intent data = new Intent();
		data.putExtra(IS_POSITIVE_RESULT, true);			
		setResult(Activity.RESULT_OK, data);
		finish();
		
	}

	@Override
	public void onWaitingActivityFinished(boolean forceExit, boolean positiveResult, int errorCode) {
		
		// forceExit skips the minimum wait, so with it true the screen can close before two
		// seconds; false keeps whatever the timer has already set.
		isMinimumElapsed = isMinimumElapsed || forceExit ;
		isPositiveResult = positiveResult;
		this.errorCode = errorCode;
		isDataProcessed = true;
		wrapUpThings();
		
	}

	@Override
	public void onWaitingActivityUpdatePercent(int percent) {
		
		// The value is stored in a field and the label is updated from hRefresh, so the view is
		// only changed on the handler's thread.
		currentPercentage = percent;
		hRefresh.sendEmptyMessage(REFRESH_PERCENTAGE);
		
	}
	
}
