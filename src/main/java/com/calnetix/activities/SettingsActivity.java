/*
 * Builds the settings screen: Yes/No radio pairs that write boolean preferences, a
 * restore-purchases button, a voucher-code field, a Facebook login/logout button, and two overlay
 * panels. setupViews wires every view and runs again on each configuration change, so listeners
 * and labels are re-bound to the current views each time. Voucher codes starting with "cb-" are
 * checked by an HTTP GET in CbCodeAsyncTask, and all other codes go through UseCouponManager. Both
 * paths disable the GO button until a reply arrives, then add mega hunts in PreferencesManager and
 * show the bought overlay on success. USED_CODES is static and shared by every instance of this
 * activity.
 */
package com.calnetix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.entities.Coupon;
import com.calnetix.R;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.ui.EditTextFixedKeyboard;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {
	
	/**
	 * Passed to startActivityForResult when opening FacebookDialogsActivity; onActivityResult
	 * compares against it before refreshing the Facebook button.
	 */
	private static final int FB_CONNECT_REQUEST_CODE = 1;
	
	/**
	 * Kept as a field rather than a local so hideKeyboard can read its window token outside
	 * setupViews.
	 */
	private EditTextFixedKeyboard etVoucherCode;
	/**
	 * Assigned in setupViews after the GO listener is created, but the listener reads it only on a
	 * click, by which time setupViews has already set it.
	 */
	private View rlBoughtOverlay;
	
	/**
	 * Static, so it lasts for the whole process across all SettingsActivity instances; only the
	 * "cb-" path reads it or adds to it, and a code is added only after a VALID reply has granted
	 * a hunt.
	 */
	public static HashSet<String> USED_CODES = new HashSet<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.settings_activity);				
		setupViews();
	}
	
	/**
	 * Runs setupViews again without reinflating the layout, so the existing views get fresh
	 * listeners, labels and checked states.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {             
	    super.onConfigurationChanged(newConfig);	         
	    setupViews();   	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each setting has a Yes and a No button whose listeners write the same preference, with No
	 * storing the inverse of its checked state; if selecting one unchecks the other, both
	 * callbacks store the same value.
	 */
	private void setupViews() {
		RadioButton rbBackgroundMusicNo = (RadioButton)findViewById(R.id.rbBackgroundMusicNo);
		rbBackgroundMusicNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsBackgroundMusic(!isChecked);				
			}
		});
		RadioButton rbBackgroundMusicYes = (RadioButton)findViewById(R.id.rbBackgroundMusicYes);
		rbBackgroundMusicYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsBackgroundMusic(isChecked);				
			}
		});
		// Only the Yes button is set from the stored value; setChecked fires the Yes listener only
		// when the state actually changes, and that write stores the value just read.
		rbBackgroundMusicYes.setChecked(PreferencesManager.getInstance().getSettingsBackgroundMusic());
		RadioButton rbInformedTrooviesNo = (RadioButton)findViewById(R.id.rbInformedTrooviesNo);
		rbInformedTrooviesNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsInformedTroovies(!isChecked);				
			}
		});
		RadioButton rbInformedTrooviesYes = (RadioButton)findViewById(R.id.rbInformedTrooviesYes);
		rbInformedTrooviesYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsInformedTroovies(isChecked);				
			}
		});
		rbInformedTrooviesYes.setChecked(PreferencesManager.getInstance().getSettingsInformedTroovies());
		RadioButton rbInformedAdventuresNo = (RadioButton)findViewById(R.id.rbInformedAdventuresNo);
		rbInformedAdventuresNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsInformedAdventures(!isChecked);				
			}
		});
		RadioButton rbInformedAdventuresYes = (RadioButton)findViewById(R.id.rbInformedAdventuresYes);
		rbInformedAdventuresYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsInformedAdventures(isChecked);				
			}
		});
		rbInformedAdventuresYes.setChecked(PreferencesManager.getInstance().getSettingsInformedAdventures());
		RadioButton rbTipsAndTricksNo = (RadioButton)findViewById(R.id.rbTipsAndTricksNo);
		rbTipsAndTricksNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsTipsAndTricks(!isChecked);				
			}
		});
		RadioButton rbTipsAndTricksYes = (RadioButton)findViewById(R.id.rbTipsAndTricksYes);
		rbTipsAndTricksYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesManager.getInstance().setSettingsTipsAndTricks(isChecked);				
			}
		});
		rbTipsAndTricksYes.setChecked(PreferencesManager.getInstance().getSettingsTipsAndTricks());
		
		// Restoring is left entirely to PurchasesManager; this screen does not show the outcome.
		ImageButton btRestorePurchases = (ImageButton)findViewById(R.id.btRestorePurchases);
		btRestorePurchases.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				PurchasesManager.getInstance().restorePurchasesFromStore();				
			}
		});
		
		// Declared final so the anonymous coupon callbacks can use it and the click handler can
		// pass it to CbCodeAsyncTask.
		final TextView tvVoucherCodeStatus = (TextView)findViewById(R.id.tvVoucherCodeStatus);
		tvVoucherCodeStatus.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeEnterMessage"));
		
		
		final ImageView ivVoucherCodeBckg = (ImageView)findViewById(R.id.ivVoucherCode);
		
		etVoucherCode = (EditTextFixedKeyboard)findViewById(R.id.etVoucherCode);
		etVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		// Only the no-suggestions flag is set, so the keyboard offers no word suggestions while
		// the code is typed.
		etVoucherCode.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		final Button btnVoucherCode = (Button)findViewById(R.id.btnVoucherCode);
		btnVoucherCode.setText(TranslationManager.getInstance().getTranslation("GOTitle"));
		btnVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnVoucherCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so repeated taps cannot start overlapping requests; each outcome path
				// (success, not-success, cancel, and onPostExecute) enables it again.
				btnVoucherCode.setEnabled(false);
				
				// The prefix test runs on the raw text while the task receives the trimmed text,
				// so " cb-x" with a leading space goes to UseCouponManager instead.
				if (etVoucherCode.getText().toString().startsWith("cb-")) {
					CbCodeAsyncTask task=new CbCodeAsyncTask(SettingsActivity.this, etVoucherCode.getText().toString().trim(), btnVoucherCode, tvVoucherCodeStatus, etVoucherCode, ivVoucherCodeBckg, rlBoughtOverlay);
					task.execute();
				} else {
					UseCouponManager codeManager=new UseCouponManager(new UseCouponManager.IUsedCoupon(){
						@Override
						public void onUseCouponCallSuccess(JSONObject responseString) {
							btnVoucherCode.setEnabled(true);
							
							// On a null response the button is re-enabled but the status line and
							// field keep their current state.
							if (responseString!=null){
								try{
									// Credits are read from STANDARDRESPONSE.MegaCredits and added
									// to the stored count (3 stored plus 2 granted gives 5); a
									// missing key throws before the count is written, so nothing
									// changes and the error message is shown.
									int noOfMegaCredits = 
										responseString.getJSONObject("STANDARDRESPONSE").getInt("MegaCredits");
									PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts()+noOfMegaCredits);
								
									// Puts the status line, field colour, text and background back
									// into their neutral entry state before the overlay appears.
									tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeEnterMessage"));
									tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.newBlueColor));
									etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
									
									etVoucherCode.setText("");
									ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
									
									hideKeyboard();
									
									showBoughtOverlay();
								} catch (JSONException ex) {
									ex.printStackTrace();
									tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
									tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
								}								
							}
						}
						@Override
						public void onUseCouponCallNotSuccess(long statusCode, String statusMessage) {
							btnVoucherCode.setEnabled(true);
							
							// Status 1 means an incorrect code and 3 means already used, and both
							// mark the field red; any other status shows the generic error and
							// leaves the field grey and blue.
							if (statusCode == 1) {
								tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeIncorrectMessage"));
								ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
								etVoucherCode.setTextColor(getResources().getColor(R.color.red));
							} else 
							
							if (statusCode == 3) {
								tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeAlreadyUsedMessage"));
								ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
								etVoucherCode.setTextColor(getResources().getColor(R.color.red));
							} else {
								tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
								ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
								etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
							}
							
							// Runs after every branch above, so the status text ends up red in all
							// three cases.
							tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
						}
						@Override
						public void onUseCouponCallCancel() {
							btnVoucherCode.setEnabled(true);
							
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
							tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
							etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
						}
					});
					// The code is sent untrimmed as a PayingMegaHunts coupon, and the reply
					// arrives through the callbacks above.
					codeManager.processRequest(new Coupon(etVoucherCode.getText().toString(), Coupon.CouponType.PayingMegaHunts));
				}
			}
		});
		
		// The purchase-confirmation overlay is set up here; it is shown by showBoughtOverlay or by
		// the task, and hidden by its OK button.
		rlBoughtOverlay = (RelativeLayout)findViewById(R.id.rlBoughtOverlay);
		TextView tvBoughtPackTitle = (TextView)findViewById(R.id.tvBoughtPackTitle);
		TextView tvBoughtPackDescription = (TextView)findViewById(R.id.tvBoughtPackDescription);
		ResponsiveButton btnBoughtOK = (ResponsiveButton)findViewById(R.id.btnBoughtOK);
		tvBoughtPackTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvBoughtPackDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBoughtOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBoughtOK.setText(TranslationManager.getInstance().getTranslation("DoneButtonTitle"));
		btnBoughtOK.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				rlBoughtOverlay.setVisibility(View.GONE);				
			}
		});
		
		// Hidden on every setupViews run, so a configuration change also closes an overlay that
		// was open.
		rlBoughtOverlay.setVisibility(View.GONE);
		tvBoughtPackTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle").toUpperCase());
		tvBoughtPackDescription.setText(TranslationManager.getInstance().getTranslation("MegaBoughtDescription"));
		
		ResponsiveButton btnChooseLanguage = (ResponsiveButton)findViewById(R.id.btnChooseLanguage);
		btnChooseLanguage.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnChooseLanguage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(SettingsActivity.this, ChooseLanguageActivity.class));
			}
		});
		
		ResponsiveButton btnFbConnect = (ResponsiveButton)findViewById(R.id.btnFbConnect);
		btnFbConnect.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		// When logged in, the button shows the stored Facebook name, or "Logout" if none is
		// stored, and a tap opens the rlLogout confirmation panel instead of logging out at once.
		if(PreferencesManager.getInstance().isFacebookLoggedIn()) {
			if(PreferencesManager.getInstance().getFacebookName() != null){
				btnFbConnect.setText(PreferencesManager.getInstance().getFacebookName());
			} else {
				btnFbConnect.setText("Logout");
			}
	        btnFbConnect.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					findViewById(R.id.rlLogout).setVisibility(View.VISIBLE);
				}
			});
		} else {
			// When not logged in, the button label and handler are switched to the login flow.
			setupFacebookLoginButton();
		}
		
		TextView tvLogoutTitle = (TextView)findViewById(R.id.tvLogoutTitle);
		tvLogoutTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
		tvLogoutTitle.setText(TranslationManager.getInstance().getTranslation("FBLogOutConfirmationTitle"));
        TextView tvLogoutDescription = (TextView)findViewById(R.id.tvLogoutDescription);
        tvLogoutDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
        tvLogoutDescription.setText(TranslationManager.getInstance().getTranslation("FBLogOutConfirmationText"));
      
        ResponsiveButton btnLogoutYes = (ResponsiveButton)findViewById(R.id.btnLogoutYes);	
        btnLogoutYes.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
        ResponsiveButton btnLogoutNo = (ResponsiveButton)findViewById(R.id.btnLogoutNo);	
        btnLogoutNo.setTypeface(FontManager.getInstance(this).getLunchboxBold());		
        
        // Confirming clears both the logged-in flag and the stored name, then switches the button
        // back to the login handler before hiding the panel.
        btnLogoutYes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				PreferencesManager.getInstance().setFacebookLoggedIn(false);
				PreferencesManager.getInstance().setFacebookName(null);
				setupFacebookLoginButton();
				findViewById(R.id.rlLogout).setVisibility(View.GONE);
			}
		});
        // Declining only hides the panel, so the stored login state is left as it was.
        btnLogoutNo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlLogout).setVisibility(View.GONE);
			}
		});	
		
		// Runs last, after every interactive view is wired, to set the fonts and text of the
		// static labels.
		setStyle();
	}
	
	/**
	 * Sets the font and translated text of the title and of the five section headings; no
	 * listeners are attached here.
	 */
	private void setStyle() {
		TextView tvMainTitle = (TextView)findViewById(R.id.tvMainTitle);
		tvMainTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMainTitle.setText(TranslationManager.getInstance().getTranslation("SettingsTitle"));
		
		TextView tvRadioGroup1Title = (TextView)findViewById(R.id.tvRadioGroup1Title);
		tvRadioGroup1Title.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvRadioGroup1Title.setText(TranslationManager.getInstance().getTranslation("SettingsBackgroundMusic"));
		TextView tvRadioGroup2Title = (TextView)findViewById(R.id.tvRadioGroup2Title);
		tvRadioGroup2Title.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvRadioGroup2Title.setText(TranslationManager.getInstance().getTranslation("SettingsPushNewHunts"));
		TextView tvRadioGroup3Title = (TextView)findViewById(R.id.tvRadioGroup3Title);
		tvRadioGroup3Title.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvRadioGroup3Title.setText(TranslationManager.getInstance().getTranslation("SettingsPushNewThemes"));
		TextView tvRadioGroup4Title = (TextView)findViewById(R.id.tvRadioGroup4Title);
		tvRadioGroup4Title.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvRadioGroup4Title.setText(TranslationManager.getInstance().getTranslation("SettingsPushTipsAndTricks"));		
		TextView tvRestorePurchasesTitle = (TextView)findViewById(R.id.tvRestorePurchasesTitle);
		tvRestorePurchasesTitle.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvRestorePurchasesTitle.setText(TranslationManager.getInstance().getTranslation("SettingsRestorePurchases"));
	}
	
	/**
	 * Called from setupViews and after logout; the login result comes back through
	 * onActivityResult under FB_CONNECT_REQUEST_CODE.
	 */
	public void setupFacebookLoginButton() {
		ResponsiveButton btnFbConnect = (ResponsiveButton)findViewById(R.id.btnFbConnect);		
		btnFbConnect.setText("Login Facebook");
		btnFbConnect.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SettingsActivity.this, FacebookDialogsActivity.class), FB_CONNECT_REQUEST_CODE);
			}
		});
	}
	
	/**
	 * Public so code outside setupViews can show the overlay; it assumes setupViews has already
	 * assigned rlBoughtOverlay.
	 */
	public void showBoughtOverlay() {
		rlBoughtOverlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The null check covers calls made before setupViews has assigned the field.
	 */
	private void hideKeyboard() {
		if (etVoucherCode!=null) {
		    InputMethodManager imm = (InputMethodManager)
		    				getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(etVoucherCode.getWindowToken(),0);
		}
	}
	
	/**
	 * resultCode is ignored, and the logged-in flag in PreferencesManager decides the outcome; if
	 * it is still false, the button keeps its login label and handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if(requestCode == FB_CONNECT_REQUEST_CODE && 
	    	PreferencesManager.getInstance().isFacebookLoggedIn()) {
	    	 ResponsiveButton btnFbConnect = (ResponsiveButton)findViewById(R.id.btnFbConnect);
	    	 
	    	 // Same labelling and logout-panel handler as in setupViews, applied here because
	    	 // setupViews does not run again after the login screen returns.
	    	 if(PreferencesManager.getInstance().getFacebookName() != null){
					btnFbConnect.setText(PreferencesManager.getInstance().getFacebookName());
				} else {
					btnFbConnect.setText("Logout");
				}
	    	 
	    	 btnFbConnect.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						findViewById(R.id.rlLogout).setVisibility(View.VISIBLE);
					}
				});
	       }	    
	}
	
	/**
	 * Static nested class, so it holds no implicit reference to the activity; it receives the
	 * context and every view it updates through its constructor. doInBackground performs the GET
	 * off the main thread and onPostExecute updates the views on it.
	 */
	private static class CbCodeAsyncTask extends AsyncTask<Void, Void, String> {
		private Context context;
		private String code;
		private Button btnVoucherCode;
		private TextView tvVoucherCodeStatus;
		private EditText etVoucherCode;
		private ImageView ivVoucherCodeBckg;
		private View rlBoughtOverlay;
		
		public CbCodeAsyncTask(Context context, 
				String code,
				Button btnVoucherCode,
				TextView tvVoucherCodeStatus,
				EditText etVoucherCode,
				ImageView ivVoucherCodeBckg,
				View rlBoughtOverlay
				) {
			this.context = context;
			this.code = code;		
			this.btnVoucherCode = btnVoucherCode;
			this.tvVoucherCodeStatus = tvVoucherCodeStatus;
			this.etVoucherCode = etVoucherCode;
			this.ivVoucherCodeBckg = ivVoucherCodeBckg;
			this.rlBoughtOverlay = rlBoughtOverlay;
		}

		/**
		 * No setup is needed here because the click handler already disabled the button before
		 * execute.
		 */
		@Override
		protected void onPreExecute() {			
		}

		@Override
		protected String doInBackground(Void... arg0) {
			HttpResponse response = null;

	        try {
	            // A new client is created on each run; nothing is shared between tasks.
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpGet request = new HttpGet();
	            request.setURI(new URI(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("ActiveVoucherServiceUrl", "https://voucher-validation.example/") +code));
	            response = httpClient.execute(request);
	        } catch (URISyntaxException e) {
	            e.printStackTrace();
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        // convert response to string
	        String result = null;
	        try {
	            // The whole response body becomes the result, so the server is expected to answer
	            // with a bare status word.
	            result = EntityUtils.toString(response.getEntity());
	        } catch (Exception e) {
	            e.printStackTrace();
	            result="Error handling server response.";
	        }

	        return result;
	    }

		@Override
		protected void onPostExecute(String result) {
			// The body is compared as a whole to "VALID", "INVALID" and "NO_KEY_GIVEN"; any other
			// text, including the fixed error string from doInBackground, falls to the generic
			// error branch.
			if ("VALID".equals(result)) {
				
				// Codes are also checked against USED_CODES, so a code already redeemed in this
				// process gets the already-used message even after a VALID reply; each new valid
				// code adds exactly one hunt, for example 4 becomes 5.
				if (!USED_CODES.contains(code)) {
					PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts()+1);
					
					tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeEnterMessage"));
					tvVoucherCodeStatus.setTextColor(context.getResources().getColor(R.color.newBlueColor));
					etVoucherCode.setTextColor(context.getResources().getColor(R.color.newBlueColor));
					
					etVoucherCode.setText("");
					ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
					
					// The keyboard is hidden inline because this static class cannot call the
					// activity's private hideKeyboard.
					if (etVoucherCode!=null) {
					    InputMethodManager imm = (InputMethodManager)
					    				context.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(etVoucherCode.getWindowToken(),0);
					}
					
					rlBoughtOverlay.setVisibility(View.VISIBLE);
					// The code is recorded only after the hunt is granted and the overlay is
					// shown, so a code that failed earlier can still be redeemed later.
					USED_CODES.add(code);
				} else {
					tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeAlreadyUsedMessage"));
					tvVoucherCodeStatus.setTextColor(context.getResources().getColor(R.color.red));
				}
				
			} else
				
			if ("INVALID".equals(result) || "NO_KEY_GIVEN".equals(result)) {
				// Both INVALID and NO_KEY_GIVEN show the incorrect-code message, but unlike the
				// coupon path the field colour and background are left unchanged.
				tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeIncorrectMessage"));
				tvVoucherCodeStatus.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
				tvVoucherCodeStatus.setTextColor(context.getResources().getColor(R.color.red));
			}
			
			// Runs after every branch, so the GO button is always enabled again once the reply has
			// been handled.
			btnVoucherCode.setEnabled(true);
		}
	}
}
