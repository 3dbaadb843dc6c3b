/*
 * Offers a single upgrade from the hunt-creation screen. showMegaDialog asks the user to confirm,
 * then buyMegaPlayStore shows a waiting screen and starts a purchase through InAppPurchaseBasic
 * with product id "proversion". The inner listener ends the flow: every callback except
 * onQuerySuccess closes the waiting screen by broadcast and ends the Mint transaction opened when
 * buying began. A success and an already-owned result both record the upgrade through
 * PurchasesManager. The transaction name and the purchase helper are fields shared between the buy
 * call and the listener, so callbacks report against the most recent buy.
 */
package com.calnetix.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.calnetix.R;
import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.activities.WaitingActivity;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.TranslationManager;

public class BuyMegaFromHuntCreationManager {
    /**
     * Holds at most one purchase helper; each buy disposes the previous one before creating a new
     * one, and it stays null if construction throws.
     */
    private InAppPurchaseBasic inAppManager;
    private CreateHuntActivity activity;
    /**
     * Read by the listener when a callback arrives, so it names the transaction started by the
     * latest buyMegaPlayStore call.
     */
    private String transactionName;
    
    public BuyMegaFromHuntCreationManager(CreateHuntActivity activity) {
        this.activity = activity;
    }
    
    public void setMega() {
        PurchasesManager.getInstance().setMega();
    }
    
    public void showMegaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
        // The title and message come from TranslationManager keys, while the button labels come
        // from string resources.
        builder.setMessage(TranslationManager.getInstance().getTranslation("FreemiumAssignmentsExtend_tmp")).setCancelable(true)
                .setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        buyMegaPlayStore();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void buyMegaPlayStore() {
        // The waiting screen is started before the purchase helper exists, so only the listener's
        // callbacks close it again; the bundle tells WaitingActivity which message resource to
        // show.
        Bundle infoBundle = new Bundle();
        infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
        Intent i = new Intent();
        i.setClass(activity, WaitingActivity.class);
        i.putExtras(infoBundle);
        activity.startActivity(i);
        
        // The previous helper is disposed and dropped before a new one is made, so repeated taps
        // leave only the newest helper referenced here.
        if (inAppManager != null) {
            inAppManager.disposeHelper();
            inAppManager = null;
        }
        
        try {
            transactionName = "proversion";
            Mint.transactionStart(transactionName);
            // Passes false as the third argument, where BuyMegasManager passes true for its credit
            // packs; the last argument is the product id, the same string as the transaction name.
            inAppManager = new InAppPurchaseBasic(activity, new InAppPurchasedMegaListener(), false, "proversion");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("BuyMegaFromHuntCreationManager", e.getMessage());
            Toast.makeText(activity, "Problem with connecting to store, please try again.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Sends an app-wide broadcast instead of finishing WaitingActivity directly, since this class
     * holds no reference to that screen.
     */
    private void closeWaitingActivity() {
        Intent intent = new Intent("com.calnetix.close_activity");
        activity.sendBroadcast(intent);
    }
    
    /**
     * Returns null until a buy has created a helper, and also after a failed construction.
     */
    public InAppPurchaseBasic getInAppManager() {
        return inAppManager;
    }
    
    private class InAppPurchasedMegaListener implements IPurchaseListener {

        @Override
        public void onPurchaseSuccess() {
            Mint.transactionStop(transactionName);
            closeWaitingActivity();
            setMega();
        }

        @Override
        public void onPurchaseCancel() {
            System.out.println("onPurchaseCancel");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
            closeWaitingActivity();
        }

        @Override
        public void onQueryFailed(String message) {
            Toast.makeText(activity, "onQueryFailed", Toast.LENGTH_LONG).show();
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
            closeWaitingActivity();
        }

        @Override
        public void onQuerySuccess() {
            System.out.println("GOT PURCHASED");
        }

        @Override
        public void onSetupFailed(String message) {
            System.out.println("onSetupFailed");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
            closeWaitingActivity();
        }

        @Override
        public void onAlreadyPurchased() {
            System.out.println("onAlreadyPurchased");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
            closeWaitingActivity();
            // Ownership is recorded even though the Mint transaction is cancelled, so a user who
            // already owns the upgrade gets it applied here as well.
            setMega();
	            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			   builder.setMessage(R.string.already_purchased_message).setCancelable(
					            true).setPositiveButton(R.string.btnOkText,
					            new DialogInterface.OnClickListener() {
					              // The empty handler is enough because an AlertDialog button
					              // dismisses the dialog by itself.
					              public void onClick(DialogInterface dialog, int id) {
					              }
					            });
			   
			            AlertDialog alert = builder.create();
			            // The notice is shown only while the activity is alive; isDestroyed exists
			            // from API 17 (JELLY_BEAN_MR1) on, so older devices check only
			            // isFinishing.
			            if (activity != null && !activity.isFinishing()) {
			            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				            	if (!activity.isDestroyed()) {
				            		alert.show();
				            	}
			            	} else {
			            		alert.show();
			            	}
			            }
			}
        
        @Override
        public void onRefund() {
            System.out.println("onRefund");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
            closeWaitingActivity();
        }
    }
}
