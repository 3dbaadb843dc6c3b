/*
 * Declares callbacks for billing setup, query, purchase, cancellation and refund outcomes.
 */
package com.calnetix.billing;

import com.calnetix.entities.UserTheme;

import java.util.ArrayList;

public interface InAppPurchaseListener {
    public void onAlreadyPurchased();
    public void onSetupFailed(String message);
    public void onQueryFailed(String message);
    /**
     * Differs from IPurchaseListener only here: query success carries a list of UserTheme.
     */
    public void onQuerySuccess(ArrayList<UserTheme> oldThemes);
    public void onPurchaseSuccess();
    public void onPurchaseCancel();
    public void onRefund();
}
