/*
 * Screen that sells the mega upgrade: a buy button shows the store price and asks for
 * confirmation, then opens a waiting screen and starts a new in-app purchase for "proversion".
 * Listener callbacks close the waiting screen by broadcast and report the outcome to Mint. On
 * success or an existing purchase they mark mega as bought and open MegaBoughtActivity. Results
 * from the theme screen or the mega-bought screen are passed back to the caller with RESULT_OK
 * before this screen finishes.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.splunk.mint.Mint;
import com.calnetix.R;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;

public class BuyMegaActivity extends BaseActivity
{	
	// Tag for debug
			private static final String TAG = "BuyMegaActivity";
			
			/**
			 * Extra set to true in the returned intent when the mega-bought screen finishes with
			 * RESULT_OK.
			 */
			public static final String GO_TO_NEXT_ACTIVITY = "go_to_next_activity";
			/**
			 * Boolean extra read in onCreate; when it is true, the next button is hidden.
			 */
			public static final String IS_PATH_FROM_HOME_MENU = "is_path_from_home_menu";
			
			// Request codes
			private static final int PREPARE_THIS_ACTIVITY_FOR_KILL	= 3301;
			/**
			 * Request code for MegaBoughtActivity, which setMega starts;
			 * PREPARE_THIS_ACTIVITY_FOR_KILL is used for SelectThemeActivity.
			 */
			private static final int MEGA_BOUGHT = 3302;

			
			// Behavior
			private boolean isPathFromHomeMenu = false;
			
			// Mint transaction name
			private String transactionName;
			
			// MAIN OBJECTS
			/** Manages the in app purchases/subscriptions, if available */
	private InAppPurchaseBasic inAppManager;
			
			@Override
			public void onCreate(Bundle savedInstanceState)
			{
			    super.onCreate(savedInstanceState);
		        setContentView(R.layout.buy_mega_activity);
		                	        
		        // If no extras are given, isPathFromHomeMenu keeps its default of false.
		        Bundle extras = getIntent().getExtras();
		        if (extras != null)
		            isPathFromHomeMenu = extras.getBoolean(IS_PATH_FROM_HOME_MENU, false); 
		        
		        setupViews();
			}
			
			@Override
			public void onConfigurationChanged(Configuration newConfig) 
			{
			   super.onConfigurationChanged(newConfig);
			   
			   setupViews();
			} 
			
			private void setupViews()
			{
				ImageButton btNext = (ImageButton)findViewById(R.id.btnNext);
		        final Context activity = this;
		        btNext.setOnClickListener(new View.OnClickListener() 
		        {
					public void onClick(View v) 
					{
						Intent i = new Intent();
						i.setClass(activity, SelectThemeActivity.class);
						// Started for a result so that a RESULT_OK from the theme screen also
						// closes this screen (see onActivityResult).
						startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);	        																	
					}
				});
		        
		        ImageButton btPrev = (ImageButton)findViewById(R.id.btnPrev);
		        btPrev.setOnClickListener(new View.OnClickListener() 
		        {
					public void onClick(View v) 
					{
						BuyMegaActivity.this.finish();    
					}
				});
		        
		        // Buy button showing the store price
		        Button btBuyMega = (Button)findViewById(R.id.btBuyMega);
		        // The price from PurchasesManager is formatted into the button title each time
		        // setupViews runs.
		        btBuyMega.setText(String.format(getString(R.string.buyMegaButtonTitle), PurchasesManager.getInstance().getStorePriceForMega()));
		        btBuyMega.setOnClickListener(new View.OnClickListener() 
		        {					
					public void onClick(View v)
					{
						final AlertDialog alert;
		                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		                builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"))
		                .setMessage(R.string.buy_mega_confirmation_message)
		                .setCancelable(true)
		                .setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, final int id)
		                    {   
		                    	// Only the positive answer starts a purchase; the negative button
		                    	// just dismisses the dialog.
		                    	buyMegaPlayStore();
		                    }
		                })
		                .setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, final int id)
		                    {   
		                        
		                    }
		                });
		                alert = builder.create();
		                alert.show();
					}
				});
		        FontManager.setFontStyle(btBuyMega, 0);
		        
		        btPrev.setVisibility(View.VISIBLE);
		        // When the screen is opened from the home menu, only the back button is left for
		        // navigation.
		        if (isPathFromHomeMenu)
		        {
		        	btNext.setVisibility(View.GONE);
		        }
		        else
		        {
		        	btNext.setVisibility(View.VISIBLE);
		        }
			}
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{	
				// The billing helper sees each result first. The request-code switch handles only
				// the results it does not claim, or every result when no purchase has been started
				// yet.
				if (inAppManager == null || !inAppManager.handleResult(requestCode, resultCode, data))
				{
					super.onActivityResult(requestCode, resultCode, data);
					
					switch (requestCode)
					{						
						case PREPARE_THIS_ACTIVITY_FOR_KILL:
						if (resultCode == Activity.RESULT_OK)
						{	
							// Forwards the theme screen's data unchanged to this activity's
							// caller, then closes, so both screens leave the stack together.
							setResult(Activity.RESULT_OK, data);
							BuyMegaActivity.this.finish();
						}	
						break;
						
						case MEGA_BOUGHT:
						if (resultCode == Activity.RESULT_OK)
						{			
							// The returned intent is marked so the caller knows mega was bought,
							// then it is forwarded.
							data.putExtra(GO_TO_NEXT_ACTIVITY, true);
							setResult(Activity.RESULT_OK, data);
							BuyMegaActivity.this.finish();
						}
						
						break;
							
					}
				}
				else
				{
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}
			
			private void setMega()
			{
				// Records mega in PurchasesManager before MegaBoughtActivity opens; its result is
				// handled in the MEGA_BOUGHT case.
				PurchasesManager.getInstance().setMega();
				
				Intent i = new Intent();
		        i.setClass(BuyMegaActivity.this, MegaBoughtActivity.class);
		        startActivityForResult(i, MEGA_BOUGHT);
			}
		
		
		// StartActivity to buy mega from PlayStore.	
			private void buyMegaPlayStore(){
				
				Bundle infoBundle = new Bundle();
		        
		        // Passes the please-wait string resource to the waiting screen;
		        // closeWaitingActivity later sends the broadcast that belongs to it.
		        infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
		        Intent i = new Intent();
				i.setClass(this, WaitingActivity.class);
				i.putExtras(infoBundle); 
				startActivity(i);
				
				// A previous billing helper is disposed first, so onActivityResult sends results
				// only to the helper of this purchase.
				if (inAppManager != null){
					inAppManager.disposeHelper();
					inAppManager = null;
				}
				
				// Mint tracking
				transactionName = "proversion";
				// The listener uses this same transactionName to stop or cancel the Mint
				// transaction.
				Mint.transactionStart(transactionName);
				
					// The outcome arrives through InAppPurchasedMegaListener, and activity results
					// reach this helper through onActivityResult.
					inAppManager = new InAppPurchaseBasic(this, new InAppPurchasedMegaListener(), false, "proversion");	
			}
			
			
			/** Closes the waiting activity for purchasing */
			private void closeWaitingActivity()
			{
				// The action name must match the receiver that closes the waiting screen; the
				// broadcast carries no extras.
				Intent intent = new Intent("com.calnetix.close_activity");
				sendBroadcast(intent);
			}
			
			/** Inner class for in app purchase success or failure */
			private class InAppPurchasedMegaListener implements IPurchaseListener
			{
				
				/// @see IPurchaseListener#onPurchaseSuccess()
				@Override
				public void onPurchaseSuccess() 
				{	
					// notify Mint for success
					Mint.transactionStop(transactionName);
					// Close waiting activity
					closeWaitingActivity();
					
					// Set full version
					setMega();
				}
				
				/// @see IPurchaseListener#onSetupFailed(String)
				@Override
				public void onSetupFailed(String message) 
				{
					// notify Mint for setup failure
					Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
					// Close waiting activity
					closeWaitingActivity();		
				}
				
				/// @see IPurchaseListener#onQuerySuccess()
				@Override
				public void onQuerySuccess() 
				{		
					// A successful query only prints to stdout; it neither closes the waiting
					// screen nor ends the Mint transaction.
					System.out.println("GOT PURCHASED");
				}
				
				/// @see IPurchaseListener#onQueryFailed(String)
				@Override
				public void onQueryFailed(String message)
				{		
					// notify Mint for query failure
					Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
					// Close waiting activity
					closeWaitingActivity(); 
				}
				
				/// @see IPurchaseListener#onAlreadyPurchased()
				@Override
				public void onAlreadyPurchased()
				{
					// notify Mint for already purchased
					Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
					// Close waiting activity
					closeWaitingActivity();		
					
					// An existing purchase is handled like a new one: mega is set and
					// MegaBoughtActivity opens, after Mint records a cancel with the
					// already-purchased reason.
					setMega();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(BuyMegaActivity.this);
				       builder.setMessage(R.string.already_purchased_message)
				       .setCancelable(true)
				       .setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener()
				       {					
						   public void onClick(DialogInterface dialog, int id)
						   {												
						   }
					   });
					  
					   final AlertDialog alert = builder.create();
					   // The notice is shown only while the activity is not finishing.
					   if(!isFinishing()){
						   if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed())
						   {
							   alert.show();
						   }
						   else
						   {
							   alert.show();
						   }
					   }
				}
				
				/// @see IPurchaseListener#onPurchaseCancel()
				@Override
				public void onPurchaseCancel() 
				{
					// notify Mint for user cancel
					Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
					// Close waiting activity
					closeWaitingActivity();					
				}
				
				/// @see IPurchaseListener#onRefund()
				@Override
				public void onRefund() 
				{
					// notify Mint for user refund
					Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
					// Close waiting activity
					closeWaitingActivity();					
				}								
			}
}
