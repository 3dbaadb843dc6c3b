/*
 * Callbacks InAppPurchaseBasic fires as billing setup, inventory queries, purchases and
 * consumption succeed or fail, or a refund is found.
 */
package com.calnetix.billing;

public interface IPurchaseListener {
    public void onAlreadyPurchased();
    public void onSetupFailed(String message);
    public void onQueryFailed(String message);
    public void onQuerySuccess();
    public void onPurchaseSuccess();
    public void onPurchaseCancel();
    public void onRefund();
}
