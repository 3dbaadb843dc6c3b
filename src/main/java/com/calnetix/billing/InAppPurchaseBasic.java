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
import com.billing.SkuDetails;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PurchasesManager;

import java.util.ArrayList;

/**
 * Wraps one IabHelper per instance; the constructor used picks which single query runs once
 * asynchronous setup succeeds.
 */
public class InAppPurchaseBasic {
	private static final String TAG = "InAppPurchaseBasic";
	// The helper object
	private IabHelper mHelper;
	// Activity required for launching purchase flow
	private Activity activity = null;
	// Context used to create the helper
	private Context context = null;
	
	/**
	 * CheckConsumable and ConsumeConsumable are reachable only through the first constructor; the
	 * others fix their own query type.
	 */
	public enum TypeOfQuery { DoPurchase, QueryPrices, RestorePurchases, CheckConsumable, ConsumeConsumable }
	
	// (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;
	// SKU for our product
	private String productId = null;
	// SKUs for our products
	private ArrayList<String> productIds = null;
    // Whether the purchase of the product is consumed
    private boolean isConsumable = false;
    // Whether we should consume the purchase of the product
    private boolean shouldConsume = false;
    // Our listener
	private IPurchaseListener mListener;
	
	/**
	 * Forces isConsumable to true, so a DoPurchase started here consumes an owned product instead
	 * of reporting it as already purchased.
	 */
	public InAppPurchaseBasic(Activity activity, final IPurchaseListener listener, String productId, TypeOfQuery typeOfQuery) {
		Log.d(TAG, "Constructor: creating IabHelper for purchase");
		// Set required variables
		this.activity = activity;
		this.context = activity;
		this.mListener = listener;
		this.productId = productId;
		// The product is always treated as consumable here
		isConsumable = true;
		defaultConstructor(typeOfQuery);
	}
	
	public InAppPurchaseBasic(Activity activity, final IPurchaseListener listener, boolean isConsumable, String productId) {
		Log.d(TAG, "Constructor: creating IabHelper for purchase");
		// Set required variables
		this.activity = activity;
		this.context = activity;
		this.mListener = listener;
		this.productId = productId;
		// Set if product is consumable
		this.isConsumable = isConsumable;
		defaultConstructor(TypeOfQuery.DoPurchase);
	}
	
	/**
	 * No activity is kept, so the purchase flow must never be reached from this query; productId
	 * stays null for that reason.
	 */
	public InAppPurchaseBasic(Context context, final IPurchaseListener listener, ArrayList<String> productIds) {
		Log.d(TAG, "Constructor: creating IabHelper for price query");
		// Set required variables
		this.context = context;
		this.mListener = listener;
		this.productIds = productIds;
		defaultConstructor(TypeOfQuery.QueryPrices);
	}
	
	/**
	 * The restorePurchases flag is not read; choosing this overload is what selects
	 * RestorePurchases.
	 */
	public InAppPurchaseBasic(Context context, final IPurchaseListener listener, ArrayList<String> productIds,
	                          boolean restorePurchases) {
		Log.d(TAG, "Constructor: creating IabHelper for restoring purchases");
		// Set required variables
        this.context = context;
		this.mListener = listener;
		this.productIds = productIds;
		defaultConstructor(TypeOfQuery.RestorePurchases);
	}
	
	/**
	 * Runs at the end of every constructor, so all fields the callbacks read must be set before
	 * the call.
	 */
	private void defaultConstructor(final TypeOfQuery typeOfQuery) {
		// The key is the concatenation of four constant parts, in this order.
		String base64EncodedPublicKey = CalnetixConstants.KEY1 + CalnetixConstants.KEY2 + CalnetixConstants.KEY3 +
				                        CalnetixConstants.KEY4;
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(context, base64EncodedPublicKey);
		// Enable debug logging
		mHelper.enableDebugLogging(true);
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// There was a problem during setup
					Log.d(TAG, String.format("Setup NOT successful. Response: %d, message: %s",
                            result.getResponse(),
                            result.getMessage()));
                    if (mListener != null) {
                        mListener.onSetupFailed(result.getMessage());
                    }
				}
				else {
                    // Only the successful path dispatches; on failure no query runs and only
                    // onSetupFailed fires.
                    switch (typeOfQuery) {
                        case DoPurchase:
                            Log.d(TAG, "Setup successful. Querying inventory.");
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                            break;
                        case QueryPrices:
                            Log.d(TAG, "Setup successful. Querying prices.");
                            mHelper.queryInventoryAsync(true, productIds, mGotInventoryWithPricesListener);
                            break;
                        case RestorePurchases:
                            Log.d(TAG, "Setup successful. Restoring purchases.");
                            mHelper.queryInventoryAsync(mGotInventoryWithPurchasesListener);
                            break;
                        case CheckConsumable:
                            Log.d(TAG, "Setup successful. Checking consumable.");
                            mHelper.queryInventoryAsync(mCheckConsumableListener);
                            break;
                        case ConsumeConsumable:
                            Log.d(TAG, "Setup successful. Consuming consumable.");
                            // Set just before the query so mCheckConsumableListener consumes
                            // instead of reporting onAlreadyPurchased.
                            shouldConsume = true;
                            mHelper.queryInventoryAsync(mCheckConsumableListener);
                            break;
                        default:
                            break;
                    }
                }
			}
		});
	}
	
    /**
     * The listener we want to notify when the inventory query finishes or fails
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		    Log.d(TAG, "Query inventory finished.");
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                if (mListener != null) {
                    mListener.onQueryFailed(result.getMessage());
                }
				return;
			}
			
			Log.d(TAG, "Query inventory was successful.");
            // onQuerySuccess fires before the purchase check, so a listener may get it followed by
            // another callback for the same run.
            if (mListener != null) {
                mListener.onQuerySuccess();
            }
			
			if (productId == null) { // There is not product id set.
				return;
			}
            // This only logs; a null inventory still reaches hasPurchase below.
            if (inventory == null) {
                Log.d("BILLING_DEBUG", "Inventory is null.");
            } else {
                Log.d("BILLING_DEBUG", "Inventory is not null.");
                Log.d("BILLING_DEBUG", "Does it contain item " + productId + "? -" + inventory.hasPurchase(productId));
            }
            // Has the product been purchased?
            if (inventory.hasPurchase(productId)) {
				// Check the state of the existing purchase (purchased, cancelled or refunded)
				Purchase premiumPurchase = inventory.getPurchase(productId);
				// State 0 is purchased, 1 cancelled, 2 refunded; any other state falls through
				// with no callback.
				if (premiumPurchase.getPurchaseState() == 0) {
					Log.d(TAG, "User already purchased product:" + productId);
					// Should we consume the purchase?
					if (isConsumable) {
						// Consuming makes the listener hear onPurchaseSuccess or onPurchaseCancel
						// later, from mConsumeFinishedListener.
						mHelper.consumeAsync(premiumPurchase, mConsumeFinishedListener);
					} else {
                        if (mListener != null) {
                            mListener.onAlreadyPurchased();
                        }
                    }
				} else if (premiumPurchase.getPurchaseState() == 2) {
					Log.d(TAG, "User REFUNDED purchased product:" + productId);
					if (mListener != null) {
						mListener.onRefund();
                    }
                } else if (premiumPurchase.getPurchaseState() == 1) {
					Log.d(TAG, "User previously cancelled purchase" + productId);
                    if (mListener != null) {
                        mListener.onPurchaseCancel();
                    }
				}
			} else {
				Log.d(TAG, "User haven't purchased: Launching purchase flow for product:"+productId);
				// Needs activity, which only the Activity constructors set; the result arrives
				// through handleResult.
				mHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, mPurchaseFinishedListener);
			}
        }
    };
	
    /**
     * Callback for when a purchase is finished
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + " response:" + result.getResponse());
		    if (result.isFailure()) {
			    // A response of -1005 is treated as a user cancellation and shows a toast; other
			    // failures skip the toast but still report onPurchaseCancel.
			    if (result.getResponse() == -1005){
				    // User cancelled purchase
				    Toast.makeText(activity, R.string.purchase_cancelled_toast, Toast.LENGTH_SHORT).show();
				    Log.d(TAG, "Purchase cancelled: " + result);
                    if (mListener != null) {
                        mListener.onPurchaseCancel();
                    }
                    return;
                } else {
                    Log.e(TAG, "Error purchasing: " + result);
                    if (mListener != null) {
                        mListener.onPurchaseCancel();
                    }
				    return;
			    }
		    }
		    
		    // A purchase for a different SKU ends without notifying the listener.
		    if (purchase.getSku().equals(productId)) {
                Log.d(TAG, "Purchase successful.");
                if (isConsumable) {
					// Consume the purchase; the listener is notified once consumption finishes
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } else {
                    if (mListener != null) {
                        mListener.onPurchaseSuccess();
                    }
                }
            }
        }
    };
	
    /**
     * Callback for when the price query finishes or fails
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryWithPricesListener = new IabHelper
            .QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		    Log.d(TAG, "Querying prices finished.");
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query prices: " + result);
                if (mListener != null) {
                    mListener.onQueryFailed(result.getMessage());
                }
				return;
			}
			
			Log.d(TAG, "Querying prices was successful.");
            // Store the prices of the products
            if (productIds != null) {
                for (String productId : productIds){
                    Log.v(TAG, String.format("Looking for price for product '%s'", productId));
                    if (inventory.hasDetails(productId)){
                        SkuDetails skuDetails = inventory.getSkuDetails(productId);
						if (skuDetails != null) {
							Log.v(TAG, String.format("Price for product '%s' is '%s'", productId, skuDetails.getPrice()));
							PurchasesManager.getInstance().setStorePrice(productId, skuDetails.getPrice());
                        }
						else {
							Log.v(TAG, String.format("No SKU details for product '%s'", productId));
                        }
                    }
                    else {
                        Log.v(TAG, String.format("There's no product '%s' in the inventory", productId));
                    }
                }
            }
            if (mListener != null) {
                mListener.onQuerySuccess();
            }
        }
    };
	
    /**
     * Callback for when the restore of purchases finishes or fails
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryWithPurchasesListener = new IabHelper
            .QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		    Log.d(TAG, "Querying purchases finished.");
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query purchases: " + result);
                if (mListener != null) {
                    mListener.onQueryFailed(result.getMessage());
                }
				return;
            }
			
			Log.d(TAG, "Querying purchases was successful.");
            // Restore the purchases of the products
            if (productIds != null) {
                for (String productId : productIds) {
                    if (inventory.hasPurchase(productId)) {
                        Purchase purchaseOfProduct = inventory.getPurchase(productId);
                        // Only purchases in state 0 are restored; cancelled or refunded ones are
                        // ignored.
                        if (purchaseOfProduct != null && purchaseOfProduct.getPurchaseState() == 0) {
                            // Should we consume the purchase?
                            if (PurchasesManager.getInstance().isConsumable(productId)) {
                                mHelper.consumeAsync(purchaseOfProduct, mConsumeFinishedForPurchaseListener);
                            }
                            else {
                                PurchasesManager.getInstance().doPurchase(productId);
                            }
                        }
                    }
                }
            }
            // Fires right after consumption starts, not after it finishes.
            if (mListener != null) {
                mListener.onQuerySuccess();
            }
		}
	};
	
	/**
	 * The listener we want to notify when an item finishes or fails to be consumed
	 */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
	
            // If the helper is still alive
	        if (mHelper != null) {
                // Was the consumption successful?
                if (result.isSuccess()) {
                    // If it's the product purchased
                    if (purchase.getSku().equals(productId)) {
                        Log.d(TAG, "Purchase and consumption successful.");
						if (mListener != null) {
							mListener.onPurchaseSuccess();
                        }
                    }
                } else {
                    // If it's the product purchased
                    if (purchase.getSku().equals(productId)) {
                        // Notify the listener something went wrong
                        Log.d(TAG, "Purchase and consumption not successful.");
                        if (mListener != null) {
                            mListener.onPurchaseCancel();
                        }
                    }
                }
            }
        }
    };
	
	/**
	 * The listener we want to notify when a restored item finishes or fails to be consumed
	 */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedForPurchaseListener = new IabHelper
            .OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
		    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
		    
		    // If the helper is still alive
		    if (mHelper != null) {
                // Was the consumption successful?
                if (result.isSuccess()) {
                    Log.d(TAG, "Purchase and consumption successful.");
                    // A failed consumption is not reported; the product is simply not recorded.
                    PurchasesManager.getInstance().doPurchase(purchase.getSku());
                }
			}
		}
	};
	
	/**
	 * The listener we want to notify when check consumable is finished
	 */
    IabHelper.QueryInventoryFinishedListener mCheckConsumableListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Is it a failure?
            if (result.isFailure()) {
		        Log.d(TAG, "Failed to query inventory: " + result);
                if (mListener != null) {
                    mListener.onQueryFailed(result.getMessage());
                }
		        return;
	        }
	
	        Log.d(TAG, "Query inventory was successful.");
	        if (mListener != null) {
		        mListener.onQuerySuccess();
	        }
	
	        if (productId == null) { // There is not product id set.
		        return;
            }
            // Has the product been purchased?
            if (inventory.hasPurchase(productId)) {
                Purchase premiumPurchase = inventory.getPurchase(productId);
                // Owned purchases whose state is not 0 produce no callback here.
                if (premiumPurchase.getPurchaseState() == 0) {
                    Log.d(TAG, "User already purchased product:" + productId);
                    // Should we consume the purchase?
                    if (shouldConsume) {
                        mHelper.consumeAsync(premiumPurchase, mConsumeFinishedListener);
                    } else {
                        if (mListener != null) {
                            mListener.onAlreadyPurchased();
                        }
                    }
                }
            } else {
                if (mListener != null) {
                    mListener.onPurchaseCancel();
                }
            }
        }
    };
	
    /**
     * Handles the purchase result
     *
     * @param requestCode The request code of the intent generating the activity result
     * @param resultCode The result code of the activity result
     * @param data Data returned by the activity result
     *
     * @return Whether the result was handled
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
		// Must be forwarded from the activity's onActivityResult; throws if called after
		// disposeHelper.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	// This disposes the helper (so that it stops reacting to the onResult callback)
	public void disposeHelper() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
        }
		mHelper = null;
	}
}
