/*
 * Screen that unlocks a partner theme for a hunt in one of two ways: by redeeming a voucher code
 * through UseCouponManager, or by buying the hunt's Play Store product through InAppPurchaseBasic.
 * The theme and hunt id arrive as intent extras. Views are styled from the theme and wired only
 * when the theme is present. A purchase is tracked as a Mint transaction named after the product
 * key; it is started before the billing helper is created and then stopped or cancelled by the
 * purchase listener. Voucher success, purchase success and an already-owned product all end in
 * processSuccess, which hands the same extras to the player chooser and closes this screen.
 */
package com.calnetix.activities.partnerthemes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.melletix.entities.Coupon;
import com.melletix.entities.StoreInfo;
import com.melletix.entities.TextStyle;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

import org.json.JSONObject;

public class PartnerBuyActivity extends Activity implements UseCouponManager.IUsedCoupon {
	
	public static final String PURCHASE_SUCCESSFUL = "purchase_successful";
	
	/**
	 * Stays null when the extra is missing, in which case setupViews is skipped and no button gets
	 * a listener.
	 */
	private Theme partnerTheme = null;
	private TextView partnerTitleTxtView;
	private TextView partnerMainDescTxtView;
	private TextView partnerDescTxtView;
	private ImageButton closeBtn;
	private Button backBtn;
	private EditText voucherEditText;
	private ImageButton voucherBuyBtn;
	private ImageButton storeBuyBtn;
	/**
	 * Reports coupon outcomes through the IUsedCoupon callbacks at the end of the class.
	 */
	private UseCouponManager useCouponManager = null;
	/**
	 * At most one billing helper is held at a time; buyFromPlayStore disposes the previous one
	 * before making another, and onActivityResult forwards results to it.
	 */
	private InAppPurchaseBasic inAppManager;
	private Context context;
	private String huntId = null;
	/**
	 * Store entry of the product being bought, read by the purchase listener to record ownership.
	 */
	private StoreInfo cpStoreInfo = null;
	/**
	 * Product key used to start the Mint transaction; the listener callbacks end the transaction
	 * under this same name.
	 */
	private String transactionName;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Used by the voucher click listener to build its dialog from inside an anonymous class.
		context = this;
		
	    super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.partner_theme_buy_activity);
	    
	    Bundle extras = getIntent().getExtras();
	    
	    if (extras != null) 
		{
	    	partnerTheme = (Theme) extras.getSerializable("partner_theme");
	    	huntId = extras.getString("hunt_id");
	    }
	    
	    if(partnerTheme != null)
	    {
	    	setupViews();
	    }
	    
	    // The voucher button only uses this manager after setupViews has wired the button.
	    useCouponManager = new UseCouponManager(this);    
	}
	
	private void setupViews()
	{
		/////////////////////////////
		// Title Text View
		/////////////////////////////
		partnerTitleTxtView = (TextView) this.findViewById(R.id.titleTextView);		 
		
		// Each of the three text views follows the same pattern: look up a theme item under
		// "PaymentOption", apply only the font, size and color that its style defines, then set
		// the localized text. When the item is missing, the view keeps its layout text and style.
		ThemeItem titleItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "PaymentOption", "Title");
		 
		if(titleItem != null)
		{
			TextStyle ts = titleItem.getTextStyle();
			 
			if(ts.getFont() != null)
			{
				FontManager.setFontStyle(partnerTitleTxtView, ts.getFont());
			}
			 
			if(ts.getSize() != null)
			{
				// The size is a numeric string read as scaled pixels, e.g. "18" gives 18sp; a
				// non-numeric value throws NumberFormatException.
				partnerTitleTxtView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			 
			if(ts.getColor() != null)
			{
				// The stored color passes through Utils.getHexColorFromString before
				// Color.parseColor, which throws IllegalArgumentException on a string it cannot
				// parse.
				partnerTitleTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
			
			partnerTitleTxtView.setText(getResources().getString(R.string.Theme2PaymentOptionTitle));
		}
		
		/////////////////////////////
		// Description Text View (Main)
		/////////////////////////////
		partnerMainDescTxtView = (TextView) this.findViewById(R.id.mainDescTextView);		 
		
		ThemeItem secondDescItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "PaymentOption", "CouponDescription");
		 
		if(secondDescItem != null)
		{
			TextStyle ts = secondDescItem.getTextStyle();
			 
			if(ts.getFont() != null)
			{
				FontManager.setFontStyle(partnerMainDescTxtView, ts.getFont());
			}
			 
			if(ts.getSize() != null)
			{
				partnerMainDescTxtView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			 
			if(ts.getColor() != null)
			{
				partnerMainDescTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
			
			partnerMainDescTxtView.setText(getResources().getString(R.string.Theme2PaymentOptionCouponDescription));
		}
		
		/////////////////////////////
		// Description Text View (Second)
		/////////////////////////////
		partnerDescTxtView = (TextView) this.findViewById(R.id.descTextView);		 
		
		ThemeItem descItem = PartnerThemeManager.getInstance().getThemeItem(partnerTheme, "PaymentOption", "iTunesDescription");
		 
		if(descItem != null)
		{
			TextStyle ts = descItem.getTextStyle();
			 
			if(ts.getFont() != null)
			{
				FontManager.setFontStyle(partnerDescTxtView, ts.getFont());
			}
			 
			if(ts.getSize() != null)
			{
				partnerDescTxtView.setTextSize(Float.parseFloat(ts.getSize()));
			}
			 
			if(ts.getColor() != null)
			{
				partnerDescTxtView.setTextColor(Color.parseColor(Utils.getHexColorFromString(ts.getColor())));
			}
			
			partnerDescTxtView.setText(getResources().getString(R.string.Theme2PaymentOptioniTunesDescription));
		}
		
		// Close
				closeBtn = (ImageButton)findViewById(R.id.closeBtn);
				closeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				// Back
				backBtn = (Button)findViewById(R.id.backButton);
				backBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						System.out.println("BACK CLICKED!!");
						finish();
					}
				});
				
				// Voucher Edit Text
				voucherEditText = (EditText)findViewById(R.id.voucherCodeEditText);
				
				// The watcher toggles the voucher button as the text changes; before the first
				// edit, the button keeps the enabled state set in the layout.
				voucherEditText.addTextChangedListener(textEditorWatcher);
				
				voucherBuyBtn = (ImageButton)findViewById(R.id.voucherBuyBtn);
				voucherBuyBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						System.out.println("VOUCHER CLICKED!!");
						// The code is trimmed, so a code of only spaces counts as empty and gets
						// the empty-code dialog instead of a request. Otherwise the code is sent
						// as a PayingPartnerCalnetix coupon, and the outcome arrives in the
						// onUseCouponCall callbacks.
						String enteredCode = voucherEditText.getText().toString().trim();
						
						// Check if empty
	    				if(enteredCode.equals(""))
	    				{
	    					// Show message
	    					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    					
							builder.setMessage(R.string.coupon_code_empty_message)
								.setCancelable(true)
								.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int id) {}
								});

							AlertDialog alert = builder.create();
							alert.show();
	    				}
	    				else
	    				{
	    					// Perform coupon
	    					useCouponManager.processRequest(new Coupon(enteredCode, Coupon.CouponType.PayingPartnerCalnetix));
	    				}
					}
				});
				
				// Store Buy
				storeBuyBtn = (ImageButton)findViewById(R.id.storeBuyBtn);
				storeBuyBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						buyFromPlayStore();
					}
				});	
	}
	
	private void buyFromPlayStore()
	{
		// Disposing the earlier helper first keeps repeated taps from leaving several billing
		// helpers alive.
		if(inAppManager != null)
		{
			inAppManager.disposeHelper();
			
			inAppManager = null;
		}
		
		// Check if hunt in session and has prod key
		if(huntId == null || huntId.trim().equals(""))
		{
			// Show message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(R.string.required_parameter_not_sent_message)
				.setCancelable(true)
				.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {}
				});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// The purchase needs a hunt in session data whose first store entry has a non-blank
			// key; otherwise one of the two dialogs explains what is missing.
			TreasureHunt hunt = SessionDataStoreManager.getHuntWithId(huntId);
			
			// Check for hunt
			if(hunt == null || hunt.getStoreInformation() == null || hunt.getStoreInformation().size() <= 0 || hunt.getStoreInformation().get(0) == null || hunt.getStoreInformation().get(0).getStoreKey().trim().equals(""))
			{
				// Show message
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(R.string.product_key_not_defined_message)
					.setCancelable(true)
					.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {}
					});

				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				String playStoreId = "";
				
				// Validation looked at the first entry, but the product bought is the first entry
				// with store type 2. With entries keyed "a" (type 1) and "b" (type 2), "b" is
				// bought. If no entry has type 2, playStoreId stays empty.
				for(StoreInfo storeInfo : hunt.getStoreInformation())
				{
					if(storeInfo.getStoreType() == 2)
					{
						cpStoreInfo = storeInfo;
						
						playStoreId = storeInfo.getStoreKey();
						
						break;
					}
				}
				
				transactionName = playStoreId;
				
				// The transaction starts before the helper exists, so setup and query failures
				// reported by the listener can cancel it.
				Mint.transactionStart(transactionName);
				
				// Results of the billing flow reach this screen through onActivityResult and the
				// InAppPurchasedListener passed here.
				inAppManager = new InAppPurchaseBasic(PartnerBuyActivity.this, new InAppPurchasedListener(), true, playStoreId);	
			}
		}
	}	
	
	// ===============================================================================================================
    // Private classes
    // ===============================================================================================================
	
	private TextWatcher textEditorWatcher = new TextWatcher() {
	    
		public void afterTextChanged(Editable s) {  	
	    }
		
		public void beforeTextChanged(CharSequence s, int start, 
	      int count, int after) {
	    }
	   
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String enteredCode = voucherEditText.getText().toString().trim();
			
			// Example: "  " trims to empty and disables the button, while " AB1 " enables it.
			voucherBuyBtn.setEnabled(enteredCode.length() > 0);
		}
	};
	
	/**
	 * Maps each billing outcome to the Mint transaction. Success stops it. Query failure, setup
	 * failure, cancel, refund and already-purchased each cancel it with a reason constant. A
	 * successful query leaves it running. Only success and already-purchased go on to
	 * processSuccess.
	 */
	private class InAppPurchasedListener implements IPurchaseListener
    {
		public void onQuerySuccess() {}

		public void onQueryFailed(String error) 
		{
			Toast.makeText(getApplicationContext(), "Google Play query failed.", Toast.LENGTH_LONG).show();
			
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
		}
		
		/**
		 * A setup failure only ends the transaction; no message is shown.
		 */
		public void onSetupFailed(String error) 
		{
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
		}
		
		public void onAlreadyPurchased() 
		{
			Toast.makeText(getApplicationContext(), "Already purchased.", Toast.LENGTH_LONG).show();
			
			// The product is recorded as owned, and the setCPBought flag is set, only when a store
			// entry was selected.
			if(cpStoreInfo != null)
			{
				PurchasesManager.getInstance().doPurchase(cpStoreInfo.getStoreKey());
				
				// Save flag in preferences
				PreferencesManager.getInstance().setCPBought(true);
			}
			
			// The transaction is recorded as cancelled with the already-purchased reason, yet the
			// user still proceeds as after a purchase.
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
			
			processSuccess();
		}
		
		public void onPurchaseCancel() 
		{
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
		}
		
		public void onPurchaseSuccess() 
		{
			if(cpStoreInfo != null)
			{
				PurchasesManager.getInstance().doPurchase(cpStoreInfo.getStoreKey());
				
				// Save flag in preferences
				PreferencesManager.getInstance().setCPBought(true);
			}
			
			// Stopping, rather than cancelling, marks the transaction as completed.
			Mint.transactionStop(transactionName);
			
			processSuccess();
		}

		/**
		 * A refund only cancels the transaction; the stored purchase and the preference flag are
		 * left as they were.
		 */
		public void onRefund() 
		{
			Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
		}
		
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		// The helper returns false for request codes it does not own, and those go to super. With
		// no helper present, the else branch runs and only logs.
		Log.d("PHOTOS", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

	    
	    // Pass on the activity result to the helper for handling
	    if (inAppManager != null && !inAppManager.handleResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d("PHOTOS", "onActivityResult handled by IABUtil.");
	    }
	}
	
	// ===============================================================================================================
	// Private Methods
	// ===============================================================================================================
	private void processSuccess()
	{
		// The chooser receives the same theme and hunt id that this screen was started with.
		Intent i = new Intent();
		i.putExtra("partner_theme", partnerTheme);
		i.putExtra("hunt_id", huntId);
		i.setClass(PartnerBuyActivity.this, PartnerThemePlayerChooserActivity.class);

		startActivity(i);
		
		// Finishing removes this screen from the back stack, so Back from the chooser does not
		// return to payment.
		finish();
	}
	
	// ===============================================================================================================
    // Public Interface
    // ===============================================================================================================
	
	@Override
	public void onUseCouponCallSuccess(JSONObject result)
	{   
		// Close keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard opened for the voucher field, marks a coupon as available in
		// preferences, then continues as after a purchase.
		imm.hideSoftInputFromWindow(voucherEditText.getWindowToken(), 0);
		
		// Save flag in preferences
		PreferencesManager.getInstance().setCPCouponAvailable(true);
		
		processSuccess();
	}
	
	@Override
    public void onUseCouponCallNotSuccess(long errorID, String errorMessage)
	{
		// Set message
    	String dialogTitle = "";
    	// Errors 1 and 3 get a localized title and message. Any other id shows the server's
    	// message with no title, e.g. id 2 with "Expired" shows an untitled "Expired" dialog.
    	String dialogMessage = "";
    	
    	if(errorID == 1)
    	{
    		dialogTitle = getString(R.string.coupon_code_error_title);
    		dialogMessage = getString(R.string.coupon_code_error_message);
    	}
    	else if(errorID == 3)
    	{
    		dialogTitle = getString(R.string.coupon_code_error_title);
    		dialogMessage = getString(R.string.coupon_code_3_message);
    	}
    	else
    		dialogMessage = errorMessage;
    	
    	//////////////////////////////////
    	// Error message
    	//////////////////////////////////
    	if(!dialogMessage.trim().equals(""))
    	{
    		// No dialog appears when the message is blank, and a blank title leaves the dialog
    		// untitled.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
    		builder.setMessage(dialogMessage)
    			.setCancelable(true)
    			.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
				
    				@Override
    				public void onClick(DialogInterface dialog, int id) {}
    			});
    	
    		if(!dialogTitle.trim().equals(""))
    			builder.setTitle(dialogTitle);
    	
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }
	
	/**
	 * A cancelled coupon call leaves the screen unchanged, so the code can be edited and sent
	 * again.
	 */
	@Override
    public void onUseCouponCallCancel() {}

}
