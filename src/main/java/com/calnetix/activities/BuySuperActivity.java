/*
 * Lets the user unlock a paid upgrade for the treasure hunt named in the launching intent, either
 * by redeeming a typed voucher code through UseCouponManager or by buying a store product through
 * InAppPurchaseBasic. onCreate reads the hunt id and wires the views. The voucher button sends the
 * trimmed code to the coupon manager, whose replies land in the onUseCoupon callbacks. The store
 * button opens WaitingActivity and starts billing, whose outcome arrives through
 * InAppPurchasedMegaListener. Each successful path ends in processSuccess, which returns RESULT_OK
 * with the purchase_successful flag and finishes.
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
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.melletix.entities.Coupon;
import com.melletix.entities.StoreInfo;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.utility.FontManager;

import org.json.JSONObject;

public class BuySuperActivity extends BaseActivity implements UseCouponManager.IUsedCoupon {

	private static final String TAG = "BuySuperActivity";
	/**
	 * Extra key for the boolean that processSuccess sets to true in the result intent.
	 */
	public final static String PURCHASE_SUCCESSFUL = "purchase_successful";

	/**
	 * Created in onCreate right after setupViews, so it is set before the voucher click handler
	 * can use it.
	 */
	private UseCouponManager useCouponManager = null;

	/**
	 * Read from the BundleParamTreasureHuntIdName extra and left null when the intent has no
	 * extras; buyFromPlayStore then shows an alert instead of starting a purchase.
	 */
	private String huntId = null;

	private ImageButton btBuyVoucher;
	private EditText txtVoucherCode;
	/**
	 * Null until the first store tap; each later tap disposes the previous helper before creating
	 * a new one, so at most one is held.
	 */
	private InAppPurchaseBasic inAppManager;
	/**
	 * Request code checked in onActivityResult: a RESULT_OK with this code passes the returned
	 * data on as this activity's result and finishes it.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 5102;
	/**
	 * Set to the product's store key when a purchase starts, and reused by every listener callback
	 * to stop or cancel that same Mint transaction.
	 */
	private String transactionName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_theme_activity);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			huntId = extras.getString("BundleParamTreasureHuntIdName");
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
    			BuySuperActivity.this.finish();
			}
		});

		ImageButton btHdrClose = (ImageButton)this.findViewById(R.id.btHdrClose);
		btHdrClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with an intent that lacks the PURCHASE_SUCCESSFUL extra, which
				// is how this differs from processSuccess.
				Intent data = new Intent();
				BuySuperActivity.this.setResult(RESULT_OK, data);
				BuySuperActivity.this.finish();
			}
		});

		btBuyVoucher = (ImageButton)this.findViewById(R.id.btBuyVoucher);
		final BuySuperActivity activity = this;
		btBuyVoucher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Trimming makes a code of only spaces count as empty. updateButtons normally
				// keeps the button disabled in that case, so this alert is a fallback.
				String strCouponCode = BuySuperActivity.this.txtVoucherCode.getText().toString().trim();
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
					// The reply comes back through the IUsedCoupon callbacks below, not as a
					// return value.
					useCouponManager.processRequest(new Coupon(strCouponCode, Coupon.CouponType.PayingSupertroovie));
				}
			}
		});

		ImageButton btBuyStore = (ImageButton)this.findViewById(R.id.btBuyStore);
		btBuyStore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BuySuperActivity.this.buyFromPlayStore();
			}
		});

		// Assigned before updateButtons runs at the end of this method, which reads both this
		// field and btBuyVoucher.
		txtVoucherCode = (EditText)this.findViewById(R.id.txtVoucherCode);
		txtVoucherCode.addTextChangedListener(textEditorWatcher);
		txtVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxNormal());

		TextView tvTitle = (TextView)findViewById(R.id.tvMainTitle);
		tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		TextView tvDescription = (TextView)findViewById(R.id.tvMainDescription);
		tvDescription.setTypeface(FontManager.getInstance(this).getLunchboxNormal());

		// Sets the initial enabled state; from here on the text watcher updates it on every edit.
		this.updateButtons();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The billing helper sees every result first. Default handling and the request-code check
		// run only when the helper is absent or returns false.
		if (this.inAppManager != null && this.inAppManager.handleResult(requestCode, resultCode, data)) {
			Log.d("BuySuperActivity", "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode == RESULT_OK)
			{
				if(requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL) {
					this.setResult(RESULT_OK, data);
					this.finish();
				}
			}
		}
	}

	public void onUseCouponCallSuccess(JSONObject response) {

		// Hides the keyboard that was opened for the voucher field before the activity finishes.
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtVoucherCode.getWindowToken(), 0);

		// Records in preferences that the upgrade is available, before the success result is
		// returned.
		PreferencesManager.getInstance().setSTCouponAvailable(true);
		processSuccess();
	}

	/**
	 * Error ids 1 and 3 are replaced by localized title and message strings; any other id shows
	 * the given errorMessage with no title. A blank message shows nothing. For example, errorID 3
	 * shows coupon_code_3_message under coupon_code_error_title, while errorID 7 with message
	 * "Expired" shows just "Expired".
	 */
	public void onUseCouponCallNotSuccess(long errorID, String errorMessage) {
		String strTitle = "";
		String strMessage = errorMessage;
		
		if(errorID == 1)
		{
			strTitle = this.getString(R.string.coupon_code_error_title);
			strMessage = this.getString(R.string.coupon_code_error_message);
		}
		else if(errorID == 3)
		{
			strTitle = this.getString(R.string.coupon_code_error_title);
			strMessage = this.getString(R.string.coupon_code_3_message);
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

	/**
	 * Cancel needs no handling; the screen stays open for another attempt.
	 */
	public void onUseCouponCallCancel() {

	}

	/**
	 * Shared end of coupon success, store purchase success and already-purchased.
	 */
	private void processSuccess()
	{
		Intent data = new Intent();
		data.putExtra(BuySuperActivity.PURCHASE_SUCCESSFUL, true);
		this.setResult(RESULT_OK, data);
		this.finish();
	}

	/**
	 * For example, "  " disables the button and " AB12 " enables it.
	 */
	private void updateButtons()
	{
		String strCouponCode = txtVoucherCode.getText().toString().trim();
		btBuyVoucher.setEnabled(strCouponCode.length() > 0);
	}

	/**
	 * The wait screen opens first, and the listener callbacks later close it by broadcast. Any
	 * earlier billing helper is disposed before the hunt's store key is looked up.
	 */
	private void buyFromPlayStore()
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

		// A null or blank hunt id skips the purchase and shows the missing-parameter alert.
		if(huntId != null && !huntId.trim().equals(""))
		{
			StoreInfo storeInfo = null;
			TreasureHunt currentTreasureHunt = null;

			// Looks the hunt up in the session store. A null hunt leaves storeInfo null and leads
			// to the product-key alert.
			currentTreasureHunt = SessionDataStoreManager.getHuntWithId(huntId);
			// store type 2 is the Play Store entry
			if(currentTreasureHunt != null)
				storeInfo = currentTreasureHunt.getStoreInfoForStoreType(2);

			if(storeInfo != null && !storeInfo.getStoreKey().trim().equals(""))
			{		
				// The Mint transaction starts before the helper is built, so any callback raised
				// during setup can cancel it by this name.
				transactionName = storeInfo.getStoreKey();
				Mint.transactionStart(transactionName);
				// Outcomes reach InAppPurchasedMegaListener; the helper also gets first look at
				// activity results in onActivityResult.
				this.inAppManager = new InAppPurchaseBasic(this, new InAppPurchasedMegaListener(),false, storeInfo.getStoreKey());
			}
			else 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.product_key_not_defined_message)
				.setCancelable(true)
				.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.required_parameter_not_sent_message)
			.setCancelable(true)
			.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} 		
	}

	/**
	 * Maps each billing outcome to a Mint stop or cancel with a reason constant and closes the
	 * wait screen. Failures show a toast and leave this activity open; success and
	 * already-purchased both finish with a success result.
	 */
	private class InAppPurchasedMegaListener implements IPurchaseListener {

		@Override
		public void onQueryFailed(String buyForTestingMsg) {

			Toast.makeText(getApplicationContext(), "onQueryFailed", Toast.LENGTH_LONG).show();
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_QUERY_FAILED);
			closeWaitingActivity();
		}

		@Override
		public void onQuerySuccess() {

			// Only prints; it neither closes the wait screen nor ends the Mint transaction.
			System.out.println("GOT PURCHASED");
		}

		@Override
		public void onSetupFailed(String buyForTestingMsg) {

			Toast.makeText(getApplicationContext(), "onSetupFailed", Toast.LENGTH_LONG).show();
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_SETUP_FAILED);
			closeWaitingActivity();
		}

		@Override
		public void onRefund() {

			Toast.makeText(getApplicationContext(), "onRefund", Toast.LENGTH_LONG).show();
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_REFUND);
			closeWaitingActivity();
		}

		@Override
		public void onPurchaseCancel() {

			Toast.makeText(getApplicationContext(), "onPurchaseCancel", Toast.LENGTH_LONG).show();
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_CANCELLED);
			closeWaitingActivity();
		}

		@Override
		public void onAlreadyPurchased() {

			// An existing purchase is treated as success and the result is returned, even though
			// Mint records it as a cancel with its own reason.
			closeWaitingActivity();		
			Toast.makeText(getApplicationContext(), "Already purchased.", Toast.LENGTH_LONG).show();	
			Mint.transactionCancel(transactionName,CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
			processSuccess();
		}

		@Override
		public void onPurchaseSuccess() {

			closeWaitingActivity();
			Mint.transactionStop(transactionName);
			processSuccess();
		}

	}

	/**
	 * Sends the com.calnetix.close_activity broadcast that pairs with the WaitingActivity started
	 * in buyFromPlayStore.
	 */
	private void closeWaitingActivity() {

		Intent intent = new Intent("com.calnetix.close_activity");			
		sendBroadcast(intent);
	}

	/**
	 * A field initializer, so it exists before onCreate calls setupViews and attaches it.
	 */
	private TextWatcher textEditorWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

			updateButtons();
		}

		public void afterTextChanged(Editable editable) {}
	};
}
