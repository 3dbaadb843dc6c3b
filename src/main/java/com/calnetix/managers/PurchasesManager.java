package com.calnetix.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.melletix.utility.Logger;
import com.calnetix.R;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages all in app-purchases in the app
 * 
 */
public class PurchasesManager {
	
	public static final String SUPER_DEAL_STORE_KEY = "superdeal";
	public static final String MEGA_DEAL_STORE_KEY = "megadeal";
	
	public static final String PIRATE_THEME_KEY = "pirateadventure2014";
	public static final String MEGA_VERSION_STORE_KEY = "proversion";
	/**
	 * Consumable credit product keys as registered at the store.
	 */
	public static final String MEGA_1_CREDIT = "mega_speurtocht_1_credit_ob";
	public static final String MEGA_3_CREDITS	= "mega_speurtocht_3_credits_ob";
	public static final String MEGA_10_CREDITS = "mega_speurtocht_10_credits_ob";
	public static final String MEGA_99_CREDITS = "mega_speurtocht_99_credits_ob";
	
	
	//Key for data persistence
    private static final String PURCHASED_PURCHASES_KEY = "order_of_themes";
	
	private static PurchasesManager instance = null;
	
	private Context context = null;
	private InAppPurchaseBasic inAppmanager = null;
	
	
	/**
	 * Purchase wrapper class
	 */
	private class Purchase  {
		
		private String storeKey = null;
		private String storePrice = null;
		private boolean isPurchased = false;
		private boolean isConsumable = false;
		
		public Purchase(String storeKey, String storePrice)  {
			this.storeKey = storeKey;
			this.storePrice = storePrice;

		}
		
		public Purchase(String storeKey, String storePrice, boolean isConsumable)  {
			this.storeKey = storeKey;
			this.storePrice = storePrice;
			this.isConsumable = isConsumable;
		}
		
		/**
		 * Get the store key for this purchase
		 * 
		 * @return The store key for this purchase
		 */
		public String getStoreKey()  {
			return this.storeKey;
		}
		
		
		/**
		 * Get the display price for the purchase. This method does not query the store
		 * but returns the (cached) store price set prior to this. To make sure that
		 * the prices are up-to-date you can use method updatePricesFromStore()
		 * 
		 * @return The display price
		 */
		public String getStorePrice()  {
			return this.storePrice;
		}
		
		/**
		 * Set the store price for the purchase 
		 */
		public void setStorePrice(String newPrice)  {
			this.storePrice = newPrice;
		}
		
		
		/**
		 * Is this purchase performed and locked?
		 * 
		 * @return TRUE if the purchase is locked
		 */
		public boolean isPurchased()  {
			return this.isPurchased;
		}
		
		
		/**
		 * Set the purchase status to locked or unlocked
		 */
		public void setPurchased(boolean newValue)  {
			this.isPurchased = newValue;
		}
		
		public boolean isConsumable() {
			return this.isConsumable;
		}
	}
	
	
	/**
	 * An internally managed hash-table of purchases and their status.
	 * 
	 * Key = the key that is registered in the store
	 * Value = the in-app purchase with its settings
	 */
	private HashMap<String, Purchase> hmPurchases = new HashMap<String, Purchase>();

	
	private PurchasesManager() {

		// Pre-registers the mega version with a default display price, e.g. 2.69 formats as
		// "€2.69" (separator depends on the default locale) until the store price is set.
		this.hmPurchases.put(MEGA_VERSION_STORE_KEY, new Purchase(MEGA_VERSION_STORE_KEY, String.format("\u20ac%.2f", Double.valueOf(2.69))));
	}
	
	
	public static PurchasesManager getInstance() {
		
		if (instance == null)  {
			
			instance = new PurchasesManager();
		}
		
		return instance;
	}
	
	
	/**
	 * Set the context to this store. In order to use the PurchasesManager the context must be set
	 * 
	 * @param context
	 */
	public void setContext(Context context)  {
		this.context = context;
	}

	
	/**
	 * Is the Mega version of Calnetix purchased?
	 * 
	 * @return TRUE if the mega version is purchased
	 */
	public boolean isMega()  {
		// Either the mega version itself or the mega deal unlocks mega features.
		return isPurchased(MEGA_VERSION_STORE_KEY) || isPurchased(MEGA_DEAL_STORE_KEY);
	}
	
	
	public void setMega() {
		doPurchase(MEGA_VERSION_STORE_KEY);
	}

	/**
	 * Get the store price for the mega version. If the store's price is not set yet,
	 * a default price will be returned.
	 * 
	 * @return The price for the mega version in display format (e.g. $1,99)
	 */
	public String getStorePriceForMega()  {
		return getStorePrice(MEGA_VERSION_STORE_KEY);
	}
	
	
	/**
	 * Add a new purchase to the internal list (default consumable = FALSE)
	 * 
	 * @param storeKey		The in-app ID as registered at the store
	 * @param storePrice	The store price in display format (e.g. $1,99)
	 */
	public void addPurchase(String storeKey, String storePrice)  {
		addPurchase(storeKey, storePrice, false);
	}
	
	
	/**
	 * Add a new purchase to the internal list
	 * 
	 * @param storeKey		The in-app ID as registered at the store
	 * @param storePrice	The store price in display format (e.g. $1,99)
	 */
	public void addPurchase(String storeKey, String storePrice, boolean isConsumable)  {
		// Re-adding an existing key only updates its price; the consumable flag and purchase state
		// stay as first set.
		if (!this.hmPurchases.containsKey(storeKey))  {
			this.hmPurchases.put(storeKey, new Purchase(storeKey, storePrice, isConsumable));
		}
		else {
			this.hmPurchases.get(storeKey).setStorePrice(storePrice);
		}
	}
	
	
	/**
	 * Checks to see if the corresponding in-app purchase with the storeKey was already made
	 * 
	 * @param storeKey		The in-app ID as registered at the store
	 */
	public boolean isPurchased(String storeKey)  {
		
		boolean result = false;
		
		if (this.hmPurchases.containsKey(storeKey))  {
			result = this.hmPurchases.get(storeKey).isPurchased();
		}
		
		return result;
	}
	
	
	/**
	 * Perform the acquisition of the in-app product so that it can be locked for use now and in the future
	 * 
	 * @param storeKey		The in-app ID as registered at the store
	 */
	public void doPurchase(String storeKey)  {
		doPurchase(storeKey, true);
	}
	
	/**
	 * Consume the in-app product
	 */
	public void doConsume(String storeKey) {
		doPurchase(storeKey, false);
	}
	
	/**
	 * Unknown keys are registered with price "0.00" and not consumable, so loading saved purchases
	 * restores keys not pre-registered.
	 */
	private void doPurchase(String storeKey, boolean isPurchased)  {
		if (!this.hmPurchases.containsKey(storeKey))  {
			this.hmPurchases.put(storeKey, new Purchase(storeKey, "0.00"));
		}
		
		this.hmPurchases.get(storeKey).setPurchased(isPurchased);
		
		// The in-memory state is changed even if saving fails, e.g. when no context is set; the
		// error is only logged.
		try {

			savePurchases();
		}
		catch(Exception ex)  {
			
			Logger.log("PurchasesManager.doPurchase()" + ex.getMessage(), 10);
		}
	}
	
	
	/**
	 * Get the price for the in-app product
	 * 
	 * @param storeKey		The in-app ID as registered at the store
	 * @return The store price in display format (e.g. $1,99)
	 */
	public String getStorePrice(String storeKey)  {
		
		// Unknown keys report "0.00" rather than null.
		String result = "0.00";
		
		if (this.hmPurchases.containsKey(storeKey))  {
			result = this.hmPurchases.get(storeKey).getStorePrice();
		}
		
		return result;
	}
	
	/**
	 * Explicitly set the price of a product from the store
	 * 
	 * @param storeKey		Key of product (registered at store)
	 * @param storePrice	The price of the product
	 */
	public void setStorePrice(String storeKey, String storePrice)  {
		
		addPurchase(storeKey, storePrice);
	}
	
	/**
	 * Check if in-app product is consumable
	 * 
	 * @param storeKey		The in-app product key
	 * @return TRUE if in-app product is consumable
	 */
	public boolean isConsumable(String storeKey) {
		
		boolean result = false;
		
		if (this.hmPurchases.containsKey(storeKey))  {
			result = this.hmPurchases.get(storeKey).isConsumable();
		}
		
		return result;
	}
	
	
	/**
	 * Get a list of all store keys that are currently registered in this purchases manager
	 * 
	 * @return All purchase keys that are registered in this purchases manager
	 */
	public ArrayList<String> getAllStoreKeys()  {
		
		ArrayList<String> result = new ArrayList<String>();
		
		for(Map.Entry<String, Purchase> entry : this.hmPurchases.entrySet()) {
			
			String currentStoreKey = entry.getKey();
			
			// Blank keys are skipped so they are never sent to the store query.
			if (currentStoreKey != null && currentStoreKey.trim().length() > 0)  {
				
				result.add(currentStoreKey);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Query the store to update the prices for the in-app purchases. 
	 */
	public void updatePricesFromStore()  {
		
		if (this.context != null)  {
			
			// Only one store helper is kept; the previous one is disposed before a new query
			// starts.
			if (this.inAppmanager != null)  {
				this.inAppmanager.disposeHelper();
				this.inAppmanager = null;
			}
			
				ArrayList<String> productIds = getAllStoreKeys();
				this.inAppmanager = new InAppPurchaseBasic(this.context, new InAppQueryPricesListener(), productIds);
		}
	}
	
	
	/**
	 * Query the store to restore purchases that have been made before and updates the app accordingly
	 */
	public void restorePurchasesFromStore()  {
		
		if (this.context != null)  {
			
			if (this.inAppmanager != null)  {
				this.inAppmanager.disposeHelper();
				this.inAppmanager = null;
			}

			ArrayList<String> productIds = getAllStoreKeys();
			this.inAppmanager = new InAppPurchaseBasic(this.context, new InAppRestorePurchasesListener(), productIds, true);
		}

	}
	
	/**
	 * Load the in-app purchases from phone/device storage
	 */
	public void loadPurchases() throws Exception {
		
		
		if (this.context == null)  {
			throw new Exception("Context must be set prior to calling this method");
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("DATA_STORE_USER", Context.MODE_PRIVATE);
		
		try {
			
	        String allPurchasedPurchases = sharedPreferences.getString(PURCHASED_PURCHASES_KEY, "");
	        
	        // Saved format is "key1;key2;"; a single key without ';' is also accepted, and empty
	        // parts are skipped.
	        if (allPurchasedPurchases.contains(";"))  {
	        	
	        	String[] parts = allPurchasedPurchases.split(";");
	        	
	        	for(int i = 0; i < parts.length; i++)  {
	        		
	        		if (parts[i].trim().length() > 0)  {
	        			
	        			// Each doPurchase here saves again, rewriting the same list per key while
	        			// loading.
	        			doPurchase(parts[i]);
	        		}
	        	}
	        }
	        else if (allPurchasedPurchases.trim().length() > 0) {
	        	
	        	doPurchase(allPurchasedPurchases);
	        }
		}
        catch(Exception ex)  {
			
			Logger.log("PurchasesManager.loadPurchases()" + ex.getMessage(), 10);
		}
	}
	
	
	/**
	 * Save the in-app purchases to phone/device storage
	 */
	private void savePurchases() throws Exception {
		
        if (this.context == null)  {
			throw new Exception("Context must be set prior to calling this method");
		}

        StringBuilder allPurchasedPurchases = new StringBuilder();
        
        for(Map.Entry<String, Purchase> entry : this.hmPurchases.entrySet()) {
            
        	// Only purchased entries are saved, so consumed products drop out of storage.
        	if (entry.getValue().isPurchased())  {
        		  		
        		allPurchasedPurchases.append(entry.getKey());
        		allPurchasedPurchases.append(";");
        	}
        }
    
        String stringToSave = allPurchasedPurchases.toString();
        
        SharedPreferences settings = 
	        		this.context.getSharedPreferences("DATA_STORE_USER", 
	        				Context.MODE_PRIVATE);
	    	
	    	final SharedPreferences.Editor editor = settings.edit();
	    	
	    	editor.putString(PURCHASED_PURCHASES_KEY, stringToSave);
	    	// commit() writes synchronously, so this blocks the calling thread until the write
	    	// finishes.
	    	editor.commit();
	}
	
	
	private class InAppRestorePurchasesListener implements IPurchaseListener {

		@Override
		public void onRefund() {
			
		}

		@Override
		public void onPurchaseSuccess() {
			
		}

		@Override
		public void onPurchaseCancel() {
			
			
		}

		@Override
		public void onAlreadyPurchased() {
			
			
		}

		@Override
		public void onQueryFailed(String errorMessage) {
			
			
		}

		@Override
		public void onQuerySuccess() {
			
			// The toast uses the context set via setContext when the query completes.
			Toast.makeText(context, R.string.restoring_purchases_successful, Toast.LENGTH_LONG).show();			
		}


		@Override
		public void onSetupFailed(String errorMessage) {
	
		}
	}
	
	
	private class InAppQueryPricesListener implements IPurchaseListener {

		@Override
		public void onRefund() {
			
		}

		@Override
		public void onPurchaseSuccess() {
			
		}

		@Override
		public void onPurchaseCancel() {
			
			
		}

		@Override
		public void onAlreadyPurchased() {
			
			
		}

		@Override
		public void onQueryFailed(String errorMessage) {
			
			
		}

		@Override
		public void onQuerySuccess() {
					
		}


		@Override
		public void onSetupFailed(String errorMessage) {
	
		}
	}
	
	public ArrayList<String> getAssignmentPacks() {
		ArrayList<String> result = new ArrayList<String>();

		// Either deal unlocks the pirate assignment pack.
		if (isPurchased(MEGA_DEAL_STORE_KEY)||
				isPurchased(SUPER_DEAL_STORE_KEY))  {
			
			result.add("PiratePack1");
			
		}
		
		return result;
	}
	
}
