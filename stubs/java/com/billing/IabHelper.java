// Stand-in for the in-app billing helper (com.billing.IabHelper), which no registry serves. There
// is no store: the stand-in answers UNPAID. Setup succeeds; an inventory query finds nothing owned
// and no prices; a purchase flow ends unpaid (the listener hears response -1005, user cancelled,
// with a null Purchase); consuming works only on an owned item (and makes it no longer owned).
// The key passed in is not checked. Every callback comes on the main looper, and none comes
// after dispose().
//
// Test hooks (only a test's own call changes what is owned or priced; the state is static and
// shared by all helpers):
//   IabHelper.markOwned(sku)        - the item counts as bought (purchase state 0);
//   IabHelper.setPrice(sku, price)  - a query that asks for details reports this price;
//   IabHelper.reset()               - nothing owned, no prices.
package com.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final String TAG = "IabHelper";

	private static final LinkedHashSet<String> owned = new LinkedHashSet<String>();
	private static final HashMap<String, String> prices = new HashMap<String, String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean disposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * Test hook: the item counts as bought until it is consumed or reset() is called.
	 */
	public static void markOwned(String sku) {
		owned.add(sku);
	}

	/**
	 * Test hook: the store price of the item, as the store would format it (e.g. "$0.99").
	 */
	public static void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	/**
	 * Test hook: nothing owned, no prices.
	 */
	public static void reset() {
		owned.clear();
		prices.clear();
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Unlike the sample helper, this one lets setup run twice and never checks that setup
	 * finished; the sample throws IllegalStateException in both cases.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * The inventory holds the owned items and, when details are asked for, the details of the owned
	 * items and of moreSkus that have a price.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		logDebug("Querying inventory.");
		post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				LinkedHashSet<String> detailSkus = new LinkedHashSet<String>(owned);
				for (String sku : owned) {
					inventory.addPurchase(new Purchase(sku, 0));
				}
				if (querySkuDetails) {
					if (moreSkus != null) {
						detailSkus.addAll(moreSkus);
					}
					for (String sku : detailSkus) {
						if (prices.containsKey(sku)) {
							inventory.addSkuDetails(new SkuDetails(sku, prices.get(sku)));
						}
					}
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
						inventory);
			}
		});
	}

	/**
	 * No store screen opens and nothing is paid: the listener hears the user cancelled.
	 */
	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		logDebug("Purchase flow for " + sku + ": no store, ends unpaid.");
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
			}
		});
	}

	/**
	 * Nothing waits for an activity result, since no store screen was opened.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		logDebug("Consuming " + purchase.getSku() + ".");
		post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				if (owned.remove(purchase.getSku())) {
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} else {
					result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		// Calls after this still post, and the posted work is then dropped; the sample helper
		// throws IllegalStateException instead.
		disposed = true;
	}

	private void post(final Runnable callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					callback.run();
				}
			}
		});
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
