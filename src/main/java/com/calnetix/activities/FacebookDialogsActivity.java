/*
 * Walks through linking a Facebook account by switching the visibility of panels in one layout: a
 * login prompt, success, failure, a transfer-credits question and a loading overlay. The connect
 * button runs loginFacebook, whose callback keeps the token and user id in fields, fetches the
 * first and last name by Graph request, saves them in PreferencesManager and calls
 * firstCallToServer. That call finishes the screen, shows the failure panel, or on error code 300
 * shows the transfer question, whose Yes button resends the same id and token with the flag false.
 * onActivityResult must forward to the CallbackManager for the login callback to run.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.calnetix.R;
import com.calnetix.managers.FacebookIntegrationManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDialogsActivity extends BaseActivity {

	/**
	 * Created in onCreate; the same instance goes to FacebookIntegrationManager.getFacebookInfo
	 * and receives every onActivityResult, which is how the Facebook SDK delivers the login
	 * outcome to the FacebookCallback.
	 */
	private CallbackManager fbCallbackManager;
	/**
	 * These two fields are filled only in the login onSuccess callback and read by both server
	 * calls; the transfer panel that sends them again opens only after firstCallToServer, so by
	 * then they are set.
	 */
	private String facebookToken;
	private String facebookId;
	/**
	 * Read from the "pointsSpent" extra that launchActivity puts; a missing extra gives 0, which
	 * shows no toast.
	 */
	private int pointsSpent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_dialogs_activity);
		
		pointsSpent = getIntent().getIntExtra("pointsSpent",0); 
		
		if (pointsSpent != 0) {
			Toast.makeText(this, "Points spent: " + pointsSpent, Toast.LENGTH_SHORT).show();
		}
		
		fbCallbackManager =	CallbackManager.Factory.create();
		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} 

	
	/**
	 * Sets fonts, translated texts and listeners for every panel but sets no panel visibility
	 * itself; the click listeners and server or login callbacks below do all the switching between
	 * panels.
	 */
	private void setupViews() {
		// FB Login
		TextView tvFbLoginTitle = (TextView) findViewById(R.id.tvFbLoginTitle);
		TextView tvFbLoginDescription = (TextView) findViewById(R.id.tvFbLoginDescription);
		tvFbLoginTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvFbLoginDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvFbLoginTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginStartTitle"));
		tvFbLoginDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginStartText"));
				
		final ResponsiveButton btnFbConnect = (ResponsiveButton) findViewById(R.id.btnFbConnect);
		btnFbConnect.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnFbConnect.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) {
				// Disabled before starting so repeated taps cannot start a second login flow;
				// every failure path hides rlFbLogin rather than re-enabling this button.
				btnFbConnect.setEnabled(false);
				loginFacebook();
			}
		});
		
		// ThumbsUp
		final TextView tvThumbsUpTitle = (TextView) findViewById(R.id.tvThumbsUpTitle);
		final TextView tvThumbsUpDescription = (TextView) findViewById(R.id.tvThumbsUpDescription);
		tvThumbsUpTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvThumbsUpDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		// Default success texts; the transfer callback overwrites them with the transfer-success
		// strings before showing this panel.
		tvThumbsUpTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginsuccessTitle"));
		tvThumbsUpDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginsuccessText"));
		
		ResponsiveButton btnThumbsUp = (ResponsiveButton) findViewById(R.id.btnThumbsUp);
		btnThumbsUp.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnThumbsUp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Closes without calling setResult, unlike the close icon, the No button and the
				// back key.
				finish();
			}
		});

		// ThumbsDown
		final TextView tvThumbsDownTitle = (TextView) findViewById(R.id.tvThumbsDownTitle);
		final TextView tvThumbsDownDescription = (TextView) findViewById(R.id.tvThumbsDownDescription);
		tvThumbsDownTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvThumbsDownDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvThumbsDownTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginFailureTitle"));
		tvThumbsDownDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginFailureText"));
				
		ResponsiveButton btnThumbsDown = (ResponsiveButton) findViewById(R.id.btnThumbsDown);
		btnThumbsDown.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnThumbsDown.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				logoutAndFinish();
			}
		});
		
		// Transfer credits
		final TextView tvTransferCreditsTitle = (TextView) findViewById(R.id.tvTransferCreditsTitle);
		final TextView tvTransferCreditsDescription = (TextView) findViewById(R.id.tvTransferCreditsDescription);
		tvTransferCreditsTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvTransferCreditsDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvTransferCreditsTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataTitle"));
		tvTransferCreditsDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataText"));
				
		final ResponsiveButton btnTransferCreditsYes = (ResponsiveButton) findViewById(R.id.btnTransferCreditsYes);
		final ResponsiveButton btnTransferCreditsNo = (ResponsiveButton) findViewById(R.id.btnTransferCreditsNo);
		btnTransferCreditsYes.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnTransferCreditsNo.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnTransferCreditsYes.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Listener for the second server call; every outcome hides rlLoading, and cancel
				// or a not-success result move from the transfer panel to the failure panel.
				IServiceInvokeListener onLoginCallListener = new IServiceInvokeListener() {
					
					@Override
					public void onCallStart() {
						findViewById(R.id.rlLoading).setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onCallSuccess(Object data) {
						findViewById(R.id.rlLoading).setVisibility(View.GONE);
						
						JSONObject response = (JSONObject) data;
						
						// A null response, or one without STANDARDRESPONSE, only hides the loader
						// and leaves the transfer panel showing.
						if (response != null) {
							try {
								
								if (response.has("STANDARDRESPONSE")) {
									// Example: {"STANDARDRESPONSE":{"Message":"5"}} stores 5 as
									// the MegaHunts count; a non-numeric Message throws
									// NumberFormatException, which the catch below turns into the
									// failure panel just like a JSON error.
									int newState = Integer.parseInt(response.getJSONObject("STANDARDRESPONSE").getString("Message"));
									PreferencesManager.getInstance().setNumberOfMegaHunts(newState);
									
									tvThumbsUpTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDatasuccessTitle"));
									tvThumbsUpDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDatasuccessText"));
									findViewById(R.id.rlTransferCredits).setVisibility(View.GONE);
									findViewById(R.id.rlThumbsUp).setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								e.printStackTrace();
								tvThumbsDownTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataFailureTitle"));
								tvThumbsDownDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataFailureText"));
								
								findViewById(R.id.rlTransferCredits).setVisibility(View.GONE);
								findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
							}
						}
					}
					
					@Override
					public void onCallCancel() {
						tvThumbsDownTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataFailureTitle"));
						tvThumbsDownDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataFailureText"));
						
						findViewById(R.id.rlTransferCredits).setVisibility(View.GONE);
						findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
						findViewById(R.id.rlLoading).setVisibility(View.GONE);
					}
					
					@Override
					public void onCallNotSuccess(long err, String message) {
						tvThumbsDownTitle.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataFailureTitle"));
						tvThumbsDownDescription.setText(TranslationManager.getInstance().getTranslation("FBLoginTransferDataFailureText"));
						
						findViewById(R.id.rlTransferCredits).setVisibility(View.GONE);
						findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
						findViewById(R.id.rlLoading).setVisibility(View.GONE);
					}
				};
				
				// Same call as firstCallToServer with the same id and token, but with the flag
				// false and this listener.
				FacebookIntegrationManager.sendFacebookInfoToServer(false, facebookId, facebookToken, onLoginCallListener);
			}
		});
		
		btnTransferCreditsNo.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// No and the close icon return RESULT_CANCELED without touching stored login
				// state, so the name saved after the Graph request stays stored.
				FacebookDialogsActivity.this.setResult(RESULT_CANCELED);
				FacebookDialogsActivity.this.finish();	
			}
		});
		
		ImageView ivExit = (ImageView) findViewById(R.id.ivClose);
		ivExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FacebookDialogsActivity.this.setResult(RESULT_CANCELED);
				FacebookDialogsActivity.this.finish();	
			}
		});
		
		// The loader frames are started once here; the callbacks below only toggle rlLoading's
		// visibility.
		ImageView ivLoader = (ImageView)findViewById(R.id.loader_img_view);
		AnimationDrawable loaderAnimation = (AnimationDrawable) ivLoader.getDrawable();
		if(ivLoader != null)
			loaderAnimation.start();
		
	}
	
	/**
	 * Shows the loader, logs out of any earlier session, then hands the callback to
	 * FacebookIntegrationManager.getFacebookInfo, which leads to one of the three callbacks below.
	 */
	private void loginFacebook() {
		findViewById(R.id.rlLoading).setVisibility(View.VISIBLE);
		
		// Make sure we are logged out of FB
		LoginManager.getInstance().logOut();
		
		FacebookCallback<LoginResult> onFacebookLoginListener = new FacebookCallback<LoginResult>() {
			
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Saved here before the Graph request because firstCallToServer, run from its
				// completion, reads these fields rather than taking parameters.
				facebookToken = loginResult.getAccessToken().getToken();
				facebookId = loginResult.getAccessToken().getUserId();
				
				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() 
						{
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								try {
									// Missing names throw JSONException and land on the failure
									// panel. An error response with no JSON body gives a null
									// object, which lands on the failure panel as well.
									if (response.getJSONObject() == null)
										throw new JSONException("no profile in the response");
									String firstName = response.getJSONObject().getString("first_name");
									String lastName = response.getJSONObject().getString("last_name");

									// Stored before the server call, so they stay set even if that
									// call fails; in this class only logoutAndFinish clears them.
									PreferencesManager.getInstance().setFacebookLoggedIn(true);
									PreferencesManager.getInstance().setFacebookName(firstName + " " + lastName);
									
									firstCallToServer();	
								} catch (JSONException e) {
									findViewById(R.id.rlLoading).setVisibility(View.GONE);
									findViewById(R.id.rlFbLogin).setVisibility(View.GONE);
									findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
									
									e.printStackTrace();
								}
							}
						});
					Bundle parameters = new Bundle();
					// Limits the Graph "me" response to the two fields read in onCompleted.
					parameters.putString("fields", "first_name,last_name");
					request.setParameters(parameters);
					// Runs asynchronously, so the loader stays visible until onCompleted either
					// calls firstCallToServer or shows the failure panel.
					request.executeAsync();
			}
			
			@Override
			public void onCancel() {
				// Cancel and error both land on the failure panel, whose button then clears stored
				// login state through logoutAndFinish.
				findViewById(R.id.rlLoading).setVisibility(View.GONE);
				findViewById(R.id.rlFbLogin).setVisibility(View.GONE);
				findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
				
				Log.v("FacebookLogin", "cancel");
			}
			
			@Override
			public void onError(FacebookException exception) {
				findViewById(R.id.rlLoading).setVisibility(View.GONE);
				findViewById(R.id.rlFbLogin).setVisibility(View.GONE);
				findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
				
				Log.v("FacebookLogin", "exception:" + exception.getCause());
			}
			
		};
		
		FacebookIntegrationManager.getFacebookInfo(this, fbCallbackManager, onFacebookLoginListener);
	}
	
	private void firstCallToServer() {
		IServiceInvokeListener OnLoginPointTransferCheckListener = new IServiceInvokeListener() {
			
			@Override
			public void onCallSuccess(Object data) {
				// Success finishes at once without showing the thumbs-up panel.
				Toast.makeText(FacebookDialogsActivity.this, "Success", Toast.LENGTH_SHORT).show();
				FacebookDialogsActivity.this.finish();	
			}
			
			@Override
			public void onCallStart() {
				// Show spinner
				findViewById(R.id.rlLoading).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onCallNotSuccess(long err, String message) {
				findViewById(R.id.rlLoading).setVisibility(View.GONE);
				
				// Only error code 300 opens the transfer question; any other code, like a cancel,
				// shows the failure panel.
				if (err == 300L) {
					findViewById(R.id.rlFbLogin).setVisibility(View.GONE);
					findViewById(R.id.rlThumbsDown).setVisibility(View.GONE);
					findViewById(R.id.rlTransferCredits).setVisibility(View.VISIBLE);
					
				} else {
					findViewById(R.id.rlFbLogin).setVisibility(View.GONE);
					findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onCallCancel() {
				findViewById(R.id.rlFbLogin).setVisibility(View.GONE);
				findViewById(R.id.rlThumbsDown).setVisibility(View.VISIBLE);
				findViewById(R.id.rlLoading).setVisibility(View.GONE);
			}
		};
		
		FacebookIntegrationManager.sendFacebookInfoToServer(true, facebookId, facebookToken, OnLoginPointTransferCheckListener);
	}
	
	/**
	 * Undoes the logged-in flag and name that the Graph callback stored, then closes.
	 */
	private void logoutAndFinish() {
		PreferencesManager.getInstance().setFacebookLoggedIn(false);
		PreferencesManager.getInstance().setFacebookName(null);
		finish();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true consumes the back press so default handling does not also run; the result
		// is RESULT_CANCELED, as with the close icon.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FacebookDialogsActivity.this.setResult(RESULT_CANCELED);
			FacebookDialogsActivity.this.finish();	
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the FacebookCallback built in loginFacebook would never be
        // called.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
	
	
	/**
	 * Static entry point; pointsSpent goes into the extra read in onCreate, where a nonzero value
	 * shows a toast.
	 */
	public static void launchActivity(Activity previousActivity, int pointsSpent) {
		Intent intent = new Intent(previousActivity, FacebookDialogsActivity.class);
		intent.putExtra("pointsSpent", pointsSpent);
		previousActivity.startActivity(intent);
	}
}
