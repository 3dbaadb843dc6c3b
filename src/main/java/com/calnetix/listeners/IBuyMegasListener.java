package com.calnetix.listeners;

/**
 * Told by BuyMegasManager when a pack of Mega credits has been bought and added.
 */
public interface IBuyMegasListener {
	/**
	 * Called only once the credits are added. There is no failure callback.
	 */
	void onBuyMegasSuccess();
}
