/*
 * Singleton that listens for app broadcasts described by a FilterTransporter and turns them into
 * progress and completion callbacks on one IWaitingActivity listener. startMonitoring stores the
 * transporter, resets the finished flag and registers an UpdateReceiver with the transporter's
 * IntentFilter under the app broadcast permission. stopMonitoring unregisters it. The receiver
 * reports "percentage_changed" actions as progress and treats any other action as the end of
 * processing, setting the finished flag and taking the result from the transporter.
 */
package com.calnetix.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calnetix.common.CalnetixConstants;
import com.calnetix.entities.FilterTransporter;
import com.calnetix.main.MainApplicationClass;

public class WaitingActivityManager 
{
	private static WaitingActivityManager instance = null;
	
	private FilterTransporter transporter 				= null;
	private UpdateReceiver updateReceiver 				= null;
	private IWaitingActivity listener 					= null;	
	private boolean isFinishedProcessing					= false;
	
	private WaitingActivityManager() {}
	public static WaitingActivityManager getInstance() 
	{
		if (instance == null)
			instance = new WaitingActivityManager();
		
		return instance;
	}
	
	public void startMonitoring(FilterTransporter transporter)
	{
		this.transporter = transporter;
		// The flag is reset so that isFinishedProcessing reflects only broadcasts that arrive
		// after this call.
		isFinishedProcessing = false;
		
		// With a null transporter no receiver is registered, and isTransporterValid returns false.
		if (transporter!=null)
		{
			IntentFilter filter = transporter.getIntentFilter();
			registerReceiver(filter);
		}
	}
	public void stopMonitoring()
	{
		if (updateReceiver!=null)
		{
			MainApplicationClass.getAppContext().unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}
	public boolean isTransporterValid()
	{
		return (transporter!=null);
	}
	public boolean isFinishedProcessing()
	{
		return isFinishedProcessing;
	}
	public void setListener(IWaitingActivity listener)
	{
		this.listener = listener;
	}
	
	//register receiver
	private void registerReceiver(IntentFilter filter)
	{
		// If a receiver is still held, the same instance is reused for the new filter.
		if (updateReceiver==null)
			updateReceiver = new UpdateReceiver();
		
		MainApplicationClass.getAppContext().registerReceiver(updateReceiver, filter, CalnetixConstants.APP_BROADCAST_PERMISSION, null);
	}
	
	public static interface IWaitingActivity
	{
		public void onWaitingActivityFinished(boolean isForcedClose, boolean isPositiveResult, int errorCode);
		public void onWaitingActivityUpdatePercent(int percent);
	}
	
	private class UpdateReceiver extends BroadcastReceiver
	{
		  @Override
		  public void onReceive(Context context, Intent intent) 
		  {
			  String filter 	= intent.getAction();
			  Bundle extras 	= intent.getExtras();
			  
			  if (filter.equals("percentage_changed"))
			  {
				  // A progress update without extras or without a listener is dropped.
				  if (extras!=null&&listener!=null)
				  {
					  int currentPercentage = extras.getInt("percentage_value");
					  listener.onWaitingActivityUpdatePercent(currentPercentage);
				  }
			  }
			  else
			  {
				  // This is set even when no listener is registered, so callers can poll
				  // isFinishedProcessing instead.
				  isFinishedProcessing = true;
				  if (listener!=null)
				  {
					  boolean isForcedClose = false;
					  if (filter.equals("com.calnetix.close_activity"))
						  isForcedClose = true;
					  
					  //read custom response code
					  int errorCode = -1;
					  if (extras!=null)
						  errorCode = (int)extras.getLong("ErrorID", -1);
					  
					  boolean isPositiveResult = false;
					  boolean isNegativeResult = false;
					  if (transporter!=null)
					  {
						  isPositiveResult = transporter.isPositiveFilter(filter);
						  isNegativeResult = transporter.isNegativeFilter(filter);
					  }
					  // The result is positive only when the transporter calls the action positive
					  // and not also negative. An action in both lists gives false, and with no
					  // transporter both flags stay false.
					  listener.onWaitingActivityFinished(isForcedClose, (isPositiveResult&&!isNegativeResult)?true:false, errorCode);
				  }
			  }
		  }
	}

}
