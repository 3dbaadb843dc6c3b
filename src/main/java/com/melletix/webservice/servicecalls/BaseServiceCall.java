/*
 * Runs one web request on an AsyncTask background thread and reports the outcome to an
 * IServiceInvokeListener on the main thread. Subclasses set appContext, invokeListener, the
 * request flags and a body field in their constructors, and the task is then started with execute
 * and a BaseRequest that supplies the URL and hash params. doInBackground sends the request,
 * records the outcome in statusMessage, and hands parsed JSON to the successHandler overload a
 * subclass overrides. onPostExecute then reads statusMessage to pick the listener callback, so a
 * handler that replaces statusMessage turns a received response into a failure.
 */
package com.melletix.webservice.servicecalls;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.melletix.utility.Logger;
import com.melletix.webservice.BaseResponse;
import com.melletix.webservice.StatusMessage;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.base.RemoteProcedureCall;
import com.melletix.webservice.requests.BaseRequest;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseServiceCall extends AsyncTask<BaseRequest, Void, Object> {
	
	private static String TAG = "BaseServiceCall";
	
	protected Context appContext;
	protected StatusMessage statusMessage;
	protected JSONObject jsonParam;
	protected Hashtable<String, String> params;
	protected String stringParam;
	
	/**
	 * May stay null; every callback below is guarded.
	 */
	protected IServiceInvokeListener invokeListener = null;

	/**
	 * When true the body is read through BaseResponse and its status. When false the raw body must
	 * itself be a JSON object or array.
	 */
	protected boolean isStatusExpectable = true;
	/**
	 * Only one kind of body is sent. isDelete is checked first, then isPost with jsonParam, then
	 * isPostString with stringParam; with all false the request's hash params go to
	 * invokeRemoteProcedure.
	 */
	protected boolean isPost = false;
	protected boolean isPostString = false;
	protected boolean isDelete = false;

	@Override
	protected Object doInBackground(BaseRequest... arg0) {
		Object resultingObject = null;
		if(isNetworkAvailable()){
			RemoteProcedureCall rpc = new RemoteProcedureCall();
			try {
				// This runs for every request type, so getHashParams must not return null. A
				// NullPointerException here lands in the catch below as -99999.
				Logger.log(arg0[0].getHashParams().toString(),0);
				String responseStr;
				if (isDelete){
					responseStr = rpc.invokeDelete(arg0[0].getUrl());
				}else{
				if(isPost){
					responseStr = rpc.invokeRemoteProcedureWithJSON(arg0[0].getUrl(), jsonParam);
				}else if(isPostString){
					responseStr = rpc.invokeRemoteProcedureWithStringAsJSON(arg0[0].getUrl(), stringParam);
				}else{
					responseStr = rpc.invokeRemoteProcedure(arg0[0].getUrl(),	arg0[0].getHashParams());
				}
				}
				// A response equal to this text, in any letter case, maps to -99997 without
				// parsing.
				if(responseStr.equalsIgnoreCase("Socket timeout error")){
					statusMessage = new StatusMessage();
					statusMessage.setErrorCode(-99997L);
					statusMessage.setDescription("Socket timeout error");
				}else{
					BaseResponse response;
					if(isStatusExpectable){
						response = new BaseResponse(responseStr);
						statusMessage = response.getStatus();
						// successHandler is skipped when the task was cancelled or the status does
						// not succeed, leaving the result null.
						if(!isCancelled() && this.statusMessage.isSuccess()){
							resultingObject = successHandler(response.getResponseObject());
						}
					}else{
						// The object test comes first, so {} goes to the JSONObject overload and
						// [1,2] to the JSONArray one. Plain text matches neither and gets -99999.
						// The body is parsed twice: once to test it and once to hand on.
						if(isJSONObjectValid(responseStr)){
							statusMessage = new StatusMessage();
							statusMessage.setErrorCode(0);
							statusMessage.setDescription("Response ok");
						    resultingObject = successHandler(new JSONObject(responseStr));
						}else if(isJSONArrayValid(responseStr)){
							statusMessage = new StatusMessage();
							statusMessage.setErrorCode(0);
							statusMessage.setDescription("Response ok");
						    resultingObject = successHandler(new JSONArray(responseStr));
						}else{
							statusMessage = new StatusMessage();
							statusMessage.setErrorCode(-99999L);
							statusMessage.setDescription("Response error");
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including a missing BaseRequest argument, replaces statusMessage
				// and leaves the result null.
				statusMessage = new StatusMessage();
				statusMessage.setErrorCode(-99999L);
				statusMessage.setDescription("Response error");
			}
		}else{
			Log.d(TAG, "ERROR - NO NETWORK!");
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99998L);
			statusMessage.setDescription("No network error");
		}
		return resultingObject;
	}
	
	/**
	 * The defaults return null. A subclass overrides the overload that matches the body shape it
	 * expects, and may set statusMessage to report a failure.
	 */
	protected Object successHandler(JSONObject parserValue) {
		return null;
	}
	
	protected Object successHandler(JSONArray parserValue) {
		return null;
	}
	
	/**
	 * Returns true only if the whole string parses as a JSONObject; a JSONException just yields
	 * false.
	 */
	public boolean isJSONObjectValid(String jsonInString) {
	    boolean returnValue = false;
	    try {
	        new JSONObject(jsonInString);
	        returnValue = true;
	    } catch (JSONException ex) {
	    }
	    return returnValue;
	}
	
	public boolean isJSONArrayValid(String jsonInString) {
	    boolean returnValue = false;
	    try {
	        new JSONArray(jsonInString);
	        returnValue = true;
	    } catch (JSONException ex) {
	    }
	    return returnValue;
	}
	

	@Override
	protected void onPostExecute(Object result) {

		try {
			if (isCancelled()) {
				if (invokeListener != null) {invokeListener.onCallCancel();}

			} else {
				if (isStatusExpectable) {

					// Each status mode picks onCallSuccess with the result or onCallNotSuccess
					// with the code and description through statusMessage.isSuccess().
					if (statusMessage.isSuccess()) {
						if (invokeListener != null) {invokeListener.onCallSuccess(result);}
					} else {
						if (invokeListener != null) {invokeListener.onCallNotSuccess(statusMessage.getErrorCode(), statusMessage.getDescription());}
					}
				}else{ 
					if (statusMessage.isSuccess()) {
						if (invokeListener != null) {invokeListener.onCallSuccess(result);}
					}else{
						if (invokeListener != null) {invokeListener.onCallNotSuccess(statusMessage.getErrorCode(), statusMessage.getDescription());}
					}
			}
	}
		} catch (Exception e) {
			// An exception here, for example one thrown by a listener callback, is reported as
			// -99999 through onCallNotSuccess. A listener whose onCallSuccess throws therefore
			// also receives onCallNotSuccess.
			statusMessage = new StatusMessage();
			statusMessage.setErrorCode(-99999L);
			statusMessage.setDescription("Response error");
			if (invokeListener != null) {
				invokeListener.onCallNotSuccess(statusMessage.getErrorCode(),statusMessage.getDescription());
			}
		}
	}
	/**
	 * Check if there is a possibility of getting connected to the 
	 * Internet. Not suppose as a guarantee that a valid Internet 
	 * connection exits.  
	 */
	public boolean isNetworkAvailable() {
	    // appContext must be set before execute. This runs outside the try in doInBackground, so a
	    // null context throws instead of becoming an error status.
	    ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // without an active, connected network there is no point to check further
	    return networkInfo != null && networkInfo.isConnected();
	}
}
