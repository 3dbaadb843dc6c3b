// Stand-in for the in-app billing helper (com.billing.SkuDetails), which no registry serves: the
// store's listing of an item, here only its price as a test set it.
package com.billing;

public class SkuDetails {
	private final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	/**
	 * Not public here, unlike the sample helper.
	 */
	String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
