package com.calnetix.entities;

import com.billing.Inventory;

/**
 * A theme the user owns in the store, with the inventory it was found in.
 */
public class UserTheme {

	private String productId;
	private int themeId;
	/**
	 * Stored only. This class has no getters.
	 */
	private Inventory inventory;

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setThemeId(int themeId) {
		this.themeId = themeId;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}
}
