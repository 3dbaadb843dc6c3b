/*
 * Lazily created singleton that fetches version information from a web service and caches the last
 * result. getVersion cancels any pending call and starts a GetVersionServiceCall wired to
 * saveListener. On success the result is stored in versionInfo and handed to the registered
 * GetVersionListener, and on failure the listener gets an error callback. getVersionInfo returns
 * the cached value, which is null until a fetch succeeds or setVersionInfo is called.
 */
package com.calnetix.managers;

import android.util.Log;

import com.melletix.entities.VersionInfo;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetVersionRequest;
import com.melletix.webservice.servicecalls.GetVersionServiceCall;
import com.calnetix.listeners.GetVersionListener;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.Utils;

public class VersionManager {

	 public static String TAG = "VersionManager";
	 private static VersionManager instance = null;
	 private GetVersionServiceCall serviceCall = null;
	 private VersionInfo versionInfo = null;

	 
	 private GetVersionListener listener = null;
	 
	 private VersionManager() {
		  super();
	 }

	 private IServiceInvokeListener saveListener = new IServiceInvokeListener() {

		  @Override
		  public void onCallSuccess(Object value) {
			  
			  // The value is cached before the listener runs, so getVersionInfo already returns it
			  // inside onGetVersionSuccess.
			  versionInfo  = (VersionInfo)value;
			  cancelServiceCall();
			  
			  if (listener != null)
			   listener.onGetVersionSuccess(versionInfo);

		  }

		  @Override
		  public void onCallNotSuccess(long errorID, String errorMessage) {
			   
			  
			  if (listener != null)
				   listener.onGetVersionError();

		  }

		  @Override
		  public void onCallCancel() {
			   System.out.println("On call cancel");

		  }

		  @Override
		  public void onCallStart() {
			   System.out.println("On call cancel");

		  }
	 };

	 public static VersionManager getInstance() {

		  Utils.checkIfSingletonsAlive();
		  if (instance == null)
			   instance = new VersionManager();
		  return instance;
	 }

	 public void setListener(GetVersionListener listener) {
		  this.listener = listener;
	 }
	 public VersionInfo getVersionInfo()
	 {
		  return versionInfo;
	 }

	 public void setVersionInfo(VersionInfo versionInfo) {
		 this.versionInfo = versionInfo;
	 }

	 public void getVersion() {
		  // Cancelling first keeps a single version call in flight.
		  cancelServiceCall();
		  
		  try {
			   serviceCall = new GetVersionServiceCall(MainApplicationClass.getAppContext(), saveListener);
			   serviceCall.execute(new GetVersionRequest());
		  } catch (Exception ex) {
			   Log.d(TAG, "Exception: " + ex.getMessage());
		  }
	 }

	 private void cancelServiceCall() {

		  if (serviceCall != null) {
			   serviceCall.cancel(true);
			   serviceCall = null;
		  }
	 }
	 public void removeListener(){
		 
		 // Clearing the listener does not stop a running call, and a later success is still cached
		 // in versionInfo.
		 listener = null;
		  
	 }

}
