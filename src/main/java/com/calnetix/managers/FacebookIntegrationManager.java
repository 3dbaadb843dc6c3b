/*
 * Static helpers that link Facebook login and the local credit count to server calls.
 * getFacebookInfo starts a login for the public profile. showLogoutDialog clears the stored
 * Facebook state once the user confirms. sendFacebookInfoToServer posts the login token to the
 * accounts service. pingServerOnStartup and updateCreditsOnServer each post a points transaction,
 * using TransactionType 0 and 1. Only the startup ping acts on a reply: error 3 wipes the local
 * Facebook state and credits, then has the activity show a dialog.
 */
package com.calnetix.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.AccountsRequest;
import com.melletix.webservice.requests.BaseRequest;
import com.melletix.webservice.requests.PointsTransactionsRequest;
import com.melletix.webservice.servicecalls.AccountsServiceCall;
import com.melletix.webservice.servicecalls.PointsTransactionsServiceCall;
import com.calnetix.activities.LoadingResourcesActivity;
import com.calnetix.activities.SettingsActivity;
import com.calnetix.main.MainApplicationClass;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookIntegrationManager {

	public static void getFacebookInfo(Activity activity,CallbackManager callbackManager,FacebookCallback<LoginResult> callback){
		// The callback is registered before login starts, so the login result reaches it through
		// the given CallbackManager.
		LoginManager.getInstance().registerCallback(callbackManager, callback);
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
	}

	public static void showLogoutDialog(final SettingsActivity settingsActivity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(settingsActivity);

		// Setting Dialog Title
		alertDialog.setTitle(TranslationManager.getInstance().getTranslation("FBLogOutConfirmationTitle"));
		// Cancelable, so Back or a touch outside closes the dialog with nothing changed.
		alertDialog.setCancelable(true);

		// Setting Dialog Message
		alertDialog.setMessage(TranslationManager.getInstance().getTranslation("FBLogOutConfirmationText"));

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Clears the logged-in flag and the name, then asks the activity to rebuild its
				// login button from that state.
				PreferencesManager.getInstance().setFacebookLoggedIn(false);
				PreferencesManager.getInstance().setFacebookName(null);

				settingsActivity.setupFacebookLoginButton();

			}
		});
		// Setting Negative "NO" Button
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Showing Alert Message
		alertDialog.show();        
	}	

	public static void sendFacebookInfoToServer(boolean firstCall,String facebookId, String facebookToken,IServiceInvokeListener callback){
		AccountsServiceCall serviceCall;
		JSONObject params = new JSONObject();

		try {
			params.put("Token", facebookToken);
			// When firstCall is true, ExternalId is left out, giving {Token, ExternalType "fb",
			// RowKey username}; when it is false, facebookId is added as well.
			if(firstCall==false) {
				params.put("ExternalId", facebookId);
			}
			params.put("ExternalType", "fb");
			params.put("RowKey",PreferencesManager.getInstance().getUsername());
		} catch (JSONException e) {
			// A JSON failure leaves params only partly filled, and the call is still sent.
			e.printStackTrace();
		}
		serviceCall = new AccountsServiceCall(MainApplicationClass.getAppContext(), callback, params);
		serviceCall.execute(new BaseRequest[]{new AccountsRequest()});

	}

	public static void pingServerOnStartup(final LoadingResourcesActivity activity){
		PointsTransactionsServiceCall serviceCall;

		JSONObject params = new JSONObject();		
		try {
			// Type 0 with zero points spent reports the stored credit count without changing it.
			params.put("TransactionType",0);
			params.put("PointsSpent",0);
			params.put("ClientPointsStatus",PreferencesManager.getInstance().getNumberOfMegaHunts());
			params.put("PartitionKey", PreferencesManager.getInstance().getUsername());

		} catch (JSONException e) {
			e.printStackTrace();
		}		

		serviceCall = new PointsTransactionsServiceCall(MainApplicationClass.getAppContext(), new IServiceInvokeListener(){

			@Override
			public void onCallStart() {
			}

			@Override
			public void onCallSuccess(Object response) {

			}

			@Override
			public void onCallCancel() {
			}

			@Override
			public void onCallNotSuccess(long errorID, String errorMessage) {
				// Error 3 resets logged-in, name and credits (to 0) before the dialog is shown;
				// success, cancel and every other error are ignored.
				if(errorID == 3){
					PreferencesManager.getInstance().setFacebookLoggedIn(false);
					PreferencesManager.getInstance().setFacebookName(null);	
					PreferencesManager.getInstance().setNumberOfMegaHunts(0);
					activity.showCreditWipeDialog();
				}
			}}, params);
		serviceCall.execute(new BaseRequest[]{new PointsTransactionsRequest()});

	}

	public static void updateCreditsOnServer(int change, int newValue){
		PointsTransactionsServiceCall serviceCall;

		JSONObject params = new JSONObject();		
		try {
			// Both values are sent as given: for example change 2 and newValue 5 give PointsSpent
			// 2 and ClientPointsStatus 5.
			params.put("TransactionType",1);
			params.put("PointsSpent",change);
			params.put("ClientPointsStatus",newValue);
			params.put("PartitionKey", PreferencesManager.getInstance().getUsername());

		} catch (JSONException e) {
			e.printStackTrace();
		}		

		serviceCall = new PointsTransactionsServiceCall(MainApplicationClass.getAppContext(), new IServiceInvokeListener(){

			@Override
			public void onCallStart() {				
			}

			@Override
			public void onCallSuccess(Object response) {

			}

			@Override
			public void onCallCancel() {
			}

			// Every outcome is ignored, so the caller gets no result from this call.
			@Override
			public void onCallNotSuccess(long errorID, String errorMessage) {
			}}, params);
		serviceCall.execute(new BaseRequest[]{new PointsTransactionsRequest()});
	}
	
}
