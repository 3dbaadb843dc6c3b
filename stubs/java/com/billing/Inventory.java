// Stand-in for the in-app billing helper (com.billing.Inventory), which no registry serves: what
// an inventory query found, the user's purchases and the store details of items.
package com.billing;

import java.util.HashMap;

public class Inventory {
	private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasDetails(String sku) {
		return skuDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}
}
