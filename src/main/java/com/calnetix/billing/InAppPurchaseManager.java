/*
 * Runs one in-app billing session for an Activity: it sets up the billing helper, queries what the
 * user owns, reports owned themes, and can buy one product. The constructor starts setup, which
 * runs asynchronously. The setup callback queries inventory. The inventory callback fills
 * purchasedThemes, then reports the state of an existing purchase of productId or launches the
 * purchase flow. The purchase result comes back through the Activity's result, which must be
 * passed to handleResult so the purchase-finished listener runs. Every outcome goes to the
 * optional InAppPurchaseListener, and disposeHelper ends the session.
 */
package com.calnetix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.billing.IabHelper;
import com.billing.IabResult;
import com.billing.Inventory;
import com.billing.Purchase;
import com.melletix.entities.Theme;
import com.calnetix.activities.WaitingActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.entities.UserTheme;
import com.calnetix.managers.ThemesManager;

import java.util.ArrayList;

public class InAppPurchaseManager {
    private static final String TAG = "InAppBillingManager";

    // The helper object
    private IabHelper mHelper;
    private Activity activity;
    private InAppPurchaseListener mListener;
    /**
     * Product to check or buy after the inventory query; null means query only, with no purchase
     * step.
     */
    private String productId = null;

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;
    
    /**
     * Filled only by the inventory callback with themes whose first product ID is owned; it stays
     * null when none are owned or no themes are loaded, and onQuerySuccess then receives that
     * null.
     */
    public ArrayList<UserTheme> purchasedThemes = null;

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                if (mListener != null)
                    mListener.onQueryFailed(result.getMessage());
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            ArrayList<Theme> themes = ThemesManager.getInstance().getThemes();
            if (themes != null){
	            Log.d(TAG, "Themes not null, checking purchased themes");
	            for (Theme theme : themes) {
	            	// Only the first product ID of each theme is checked, so every theme is
	            	// expected to have at least one product ID.
	            	if (inventory.hasPurchase(theme.getProductIds().get(0))) {
	            		if (purchasedThemes == null) {
	            			purchasedThemes = new ArrayList<UserTheme>();
	            		}
	            		UserTheme ut = new UserTheme();
	            		ut.setProductId(theme.getProductIds().get(0));
	            		ut.setThemeId(theme.getId());
	            		// Each entry holds a reference to the whole inventory, not just its own
	            		// purchase.
	            		ut.setInventory(inventory);
	            		purchasedThemes.add(ut);
	            	}
				}
            }

            if (mListener != null) {
                // Reported before the purchase step, so the listener sees owned themes even when a
                // purchase flow follows.
                mListener.onQuerySuccess(purchasedThemes);
			}

            if (productId == null)
                return;

            if (inventory.hasPurchase(productId)) {
                Purchase purchase = inventory.getPurchase(productId);
                int purchaseState = purchase.getPurchaseState();
                // Purchase states other than 0, 1 and 2 fall through with no callback.
                if (purchaseState == 0) {
                    // Do we already have this item?
                    Log.d(TAG, "User already purchased product:" + productId);
                    if (mListener != null)
                        mListener.onAlreadyPurchased();
                } else if (purchaseState == 2) {
                    // refunded
                    Log.d(TAG, "User REFUNDED purchased product:" + productId);
                    if (mListener != null)
                        mListener.onRefund();
                } else if (purchaseState == 1) {
                    // previously cancelled
                    Log.d(TAG,
                            "User previously cancelled purchase" + productId);
                    if (mListener != null)
                        mListener.onPurchaseCancel();
                }

            } else {
                Log.d(TAG,
                        "User haven't purchased: Launching purchase flow for product:"
                                + productId);
                // RC_REQUEST tags the flow so the helper recognises its result when handleResult
                // passes it on.
                mHelper.launchPurchaseFlow(activity, productId, RC_REQUEST,
                        mPurchaseFinishedListener);
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase + " response:" + result.getResponse());

            if (result.isFailure()) {
            	// Response -1005 gets the cancellation toast and every other failure gets the
            	// error toast; neither case notifies the listener.
            	if (result.getResponse() != -1005) {
            		Toast.makeText(activity, "Error purchasing:" + result,
                            Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Error purchasing: " + result);
				}
            	else {
            		Toast.makeText(activity, "Purchase cancelled!",
                            Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Purchase cancelled: " + result);
				}
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // A successful purchase of a different SKU is ignored: no navigation and no callback.
            if (purchase.getSku().equals(productId)) {
                Toast.makeText(activity, "Start downloading the theme",
                        Toast.LENGTH_SHORT).show();
                Intent i = new Intent();
                i.setClass(activity, WaitingActivity.class);
                // WaitingActivity is started before the listener hears of the success.
                activity.startActivity(i);
                if (mListener != null)
                    mListener.onPurchaseSuccess();
            }
        }
    };

    public InAppPurchaseManager(Context context, InAppPurchaseListener listener, String productId) {
        // Create the helper, passing it our context and the public key to
        // verify signatures with
        Log.d(TAG, "Constructor: creating IabHelper");
        // The context must be an Activity, because the purchase flow and the toasts use it; any
        // other Context fails here with ClassCastException.
        activity = (Activity) context;
        mListener = listener;
        this.productId = productId;

        // The verification key is built by joining four constant parts in this order.
        String base64EncodedPublicKey = CalnetixConstants.KEY1
                + CalnetixConstants.KEY2 + CalnetixConstants.KEY3 + CalnetixConstants.KEY4;
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, String.format(
                            "Setup NOT successful. Response: %d, message: %s",
                            result.getResponse(), result.getMessage()));
                    if (mListener != null)
                        mListener.onSetupFailed(result.getMessage());
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Inventory is queried only after setup succeeds, and that query starts the rest
                // of the flow.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

	public boolean handleResult(int requestCode, int resultCode, Intent data){
		// Returns whether the helper consumed this result, so the Activity calls this from its
		// result callback. It dereferences mHelper, so it must not run after disposeHelper.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void disposeHelper() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Setting the field to null makes a repeated call harmless, because the null check then
		// skips dispose.
		mHelper = null;
	}
}
