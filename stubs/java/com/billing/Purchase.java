// Stand-in for the in-app billing helper (com.billing.Purchase), which no registry serves: an item
// the user owns. Purchase state 0 is purchased (1 cancelled, 2 refunded); the stand-in only ever
// holds purchased items, those a test marked owned.
package com.billing;

public class Purchase {
	private final String sku;
	private final int purchaseState;

	Purchase(String sku, int purchaseState) {
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + sku + ", state: " + purchaseState + ")";
	}
}
