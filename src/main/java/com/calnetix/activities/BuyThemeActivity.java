/*
 * Lets the user get the theme named by the theme_id extra, either by redeeming a voucher through
 * UseCouponManager or by buying its store product through InAppPurchaseBasic. onCreate resolves
 * the theme from ThemesDownloadManager and wires the views. The voucher button sends the trimmed
 * code as a theme coupon. The store button opens WaitingActivity and starts billing, whose
 * outcomes arrive through InAppPurchasedThemeListener. Both routes end in processSuccess, which
 * returns RESULT_OK with the purchase_successful flag and finishes.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.splunk.mint.Mint;
import com.melletix.entities.Coupon;
import com.melletix.entities.StoreInfo;
import com.melletix.entities.Theme;
import com.calnetix.R;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.UseCouponManager;

import org.json.JSONObject;

public class BuyThemeActivity extends BaseActivity implements UseCouponManager.IUsedCoupon {

	private static final String TAG = "BuyThemeActivity";
	/**
	 * Intent extra holding the int id of the theme. A missing key yields -1, which is looked up
	 * like any other id.
	 */
	public static final String THEME_ID = "theme_id";
	public final static String PURCHASE_SUCCESSFUL = "purchase_successful";
	
	private UseCouponManager useCouponManager = null;
	
	/**
	 * Resolved once in onCreate and read by buyTheme for its store info.
	 */
	private Theme currentTheme = null;
	private ImageButton btBuyVoucher;
	private EditText txtVoucherCode;
	private InAppPurchaseBasic inAppManager;
    /**
     * Request code checked in onActivityResult: a RESULT_OK with it passes the returned data on as
     * this activity's result and finishes.
     */
    private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 4202;
	/**
	 * Set to the product id when a purchase starts, so every listener callback stops or cancels
	 * the same Mint transaction.
	 */
	private String transactionName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_theme_activity);
		
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        // If the theme is not found, finish() is called. finish only marks the activity to
	        // close, so setupViews and the coupon manager setup below still run.
	        int themeId = extras.getInt(THEME_ID, -1);
	        currentTheme = ThemesDownloadManager.getInstance().getThemeWithId(themeId);
	        if(currentTheme == null)
	        	this.finish();
	    }
	    
	    setupViews();
	    
	    useCouponManager = new UseCouponManager(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Looks the views up again, rewires their listeners and reapplies the voucher button's
		// enabled state.
		setupViews();
	}
	
	private void setupViews()
	{
		ImageButton btBack = (ImageButton)this.findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets the default RESULT_CANCELED.
				BuyThemeActivity.this.finish();	
			}
		});
		
		ImageButton btHdrClose = (ImageButton)this.findViewById(R.id.btHdrClose);
		btHdrClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK without the PURCHASE_SUCCESSFUL extra, unlike processSuccess.
				Intent data = new Intent();
				BuyThemeActivity.this.setResult(RESULT_OK, data);
				BuyThemeActivity.this.finish();
			}
		});
		
		btBuyVoucher = (ImageButton)this.findViewById(R.id.btBuyVoucher);
		final BuyThemeActivity activity = this;
		btBuyVoucher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String strCouponCode = BuyThemeActivity.this.txtVoucherCode.getText().toString().trim();
				if(strCouponCode.equals(""))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.coupon_code_empty_message)
					.setCancelable(true)
					.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					// The reply comes back through the IUsedCoupon callbacks below.
					useCouponManager.processRequest(new Coupon(strCouponCode, Coupon.CouponType.BuyingTheme));
				}
			}
		});

		ImageButton btBuyStore = (ImageButton)this.findViewById(R.id.btBuyStore);
		btBuyStore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BuyThemeActivity.this.buyTheme();
			}
		});
		
		txtVoucherCode = (EditText)this.findViewById(R.id.txtVoucherCode);
		txtVoucherCode.addTextChangedListener(textEditorWatcher);
		
		// Sets the initial enabled state; afterwards the text watcher keeps it current.
		this.updateButtons();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		// The billing helper sees every result first. Default handling and the request-code check
		// run only when it is absent or returns false.
		if (this.inAppManager != null && this.inAppManager.handleResult(requestCode, resultCode, data)) {
			Log.d("BuyThemeActivity", "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode == RESULT_OK)
			{
				if(requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL)
				{
					this.setResult(RESULT_OK, data);
					this.finish();
				}
			}
		}
	}

	public void onUseCouponCallSuccess(JSONObject response) {

		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened for the voucher field before finishing.
        imm.hideSoftInputFromWindow(txtVoucherCode.getWindowToken(), 0);
		
		processSuccess();
	}

	/**
	 * Only errorID 1 is replaced by localized strings. Any other id shows errorMessage untitled,
	 * and a blank message shows nothing; for example, errorID 2 with "Used" shows just "Used".
	 */
	public void onUseCouponCallNotSuccess(long errorID, String errorMessage) {
		String strTitle = "";
		String strMessage = errorMessage;
		
		if(errorID == 1)
		{
			strTitle = this.getString(R.string.coupon_code_error_title);
			strMessage = this.getString(R.string.coupon_code_error_message);
		}
		

		if(!strMessage.trim().equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(strMessage)
			.setCancelable(true)
			.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			
			if(!strTitle.trim().equals(""))
				builder.setTitle(strTitle);
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void onUseCouponCallCancel() {

	}
	
	/**
	 * Shared end of coupon success, store purchase success and already-purchased.
	 */
	private void processSuccess()
	{
		Intent data = new Intent();
		data.putExtra(BuyThemeActivity.PURCHASE_SUCCESSFUL, true);
		this.setResult(RESULT_OK, data);
		this.finish();
	}
	
	private void updateButtons()
	{
		String strCouponCode = txtVoucherCode.getText().toString().trim();
		// Enabled only when the trimmed text is non-empty; " X1 " enables it and "   " disables
		// it.
		btBuyVoucher.setEnabled(strCouponCode.length() > 0);
	}
	
	/**
	 * Opens the wait screen and disposes any earlier helper so at most one is held, then starts a
	 * purchase for the theme's store key. With no store info, or a null or blank key, nothing
	 * further happens here.
	 */
	private void buyTheme()
	{
		Bundle infoBundle = new Bundle();
		infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
		Intent i = new Intent();
		i.setClass(this, WaitingActivity.class);
		i.putExtras(infoBundle);
		startActivity(i);
		
		if(this.inAppManager != null)
		{
			this.inAppManager.disposeHelper();
			this.inAppManager = null;
		}
		
		// store type 2 is the Play Store entry
		StoreInfo storeInfo = this.currentTheme.getStoreInfoForStoreType(2);
		if(storeInfo != null)
		{
			String productId = storeInfo.getStoreKey();
			
			if(productId != null && productId.trim().length() != 0)
			{
				// The transaction starts before the helper is built, so setup callbacks can cancel
				// it by this name.
				transactionName = productId;
				Mint.transactionStart(transactionName);
				this.inAppManager = new InAppPurchaseBasic(this, new InAppPurchasedThemeListener(),false, productId);
			}
		}
		
	}
	
	/**
	 * Sends the com.calnetix.close_activity broadcast that pairs with the WaitingActivity opened
	 * in buyTheme.
	 */
	private void closeWaitingActivity() {

		Intent intent = new Intent("com.calnetix.close_activity");			
		sendBroadcast(intent);
	}
	
	/**
	 * Maps each billing outcome to a Mint stop or cancel with a reason constant and closes the
	 * wait screen. Failures leave this activity open; success and already-purchased return a
	 * success result.
	 */
	private class InAppPurchasedThemeListener implements IPurchaseListener {
		
		@Override
		public void onQueryFailed(String buyForTestingMsg) {
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_QUERY_FAILED);
			closeWaitingActivity();
		}

		@Override
		public void onQuerySuccess() {
			// Only prints; it neither closes the wait screen nor ends the transaction.
			System.out.println("GOT PURCHASED");
		}

		@Override
		public void onSetupFailed(String buyForTestingMsg) {
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_SETUP_FAILED);
			closeWaitingActivity();
		}

		@Override
		public void onRefund() {
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_REFUND);
			closeWaitingActivity();
		}

		@Override
		public void onPurchaseCancel() {
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_CANCELLED);
			closeWaitingActivity();
		}

		@Override
		public void onAlreadyPurchased() {
			
			// An existing purchase is recorded as a Mint cancel but returned to the caller as
			// success; the already_purchased_message dialog is built afterwards.
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
			closeWaitingActivity();
			processSuccess();
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(BuyThemeActivity.this);
			builder.setMessage(R.string.already_purchased_message)
			.setCancelable(true)
			.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}

				
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void onPurchaseSuccess() {	
			
			// Stops the transaction before closing the wait screen and returning the success
			// result.
			Mint.transactionStop(transactionName);
			closeWaitingActivity();
			
			processSuccess();
		}
	}
	
	/**
	 * A field initializer, so it exists when setupViews attaches it.
	 */
	private TextWatcher textEditorWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	
        	BuyThemeActivity.this.updateButtons();
        }

        public void afterTextChanged(Editable s) {
        }
    };
}
