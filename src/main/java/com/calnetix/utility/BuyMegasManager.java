/*
 * Sells four consumable credit packs, adding 1, 3, 10 or 99 to the stored count of mega hunts once
 * a purchase succeeds. Each buy method disposes any earlier purchase helper, stores the pack's
 * product id in transactionName, starts a Mint transaction under that name and creates an
 * InAppPurchaseBasic bound to that pack's listener. The four listeners are built once in the
 * constructor and reused, and they differ only in the amount they add. On success a listener stops
 * the transaction, updates PreferencesManager and then calls onBuyMegasSuccess; every other
 * outcome only cancels the transaction with a reason code, so the caller hears nothing about
 * failures.
 */
package com.calnetix.utility;

import android.app.Activity;
import android.util.Log;

import com.splunk.mint.Mint;
import com.calnetix.billing.IPurchaseListener;
import com.calnetix.billing.InAppPurchaseBasic;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.listeners.IBuyMegasListener;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;

public class BuyMegasManager {
    /**
     * At most one helper is referenced at a time; a new buy replaces it, and it is null after a
     * construction failure.
     */
    private InAppPurchaseBasic inAppManager;
    private Activity activity;
    /**
     * One listener per pack, so repeated purchases of the same pack share the same instance.
     */
    private Mega1CreditListener mega1CreditListener;
    private Mega3CreditsListener mega3CreditsListener;
    private Mega10CreditsListener mega10CreditsListener;
    private Mega99CreditsListener mega99CreditsListener;
    /**
     * Notified only after a successful purchase has already been added to the stored count.
     */
    private IBuyMegasListener mainListener;
    /**
     * Shared by all four listeners and read when their callbacks run, so a callback reports under
     * the name set by the most recent buy call, whichever pack that was.
     */
    private String transactionName;

    public BuyMegasManager(Activity activity, IBuyMegasListener mainListener) {
        this.activity = activity;
        this.mainListener = mainListener;
        
        mega1CreditListener = new Mega1CreditListener();
        mega3CreditsListener = new Mega3CreditsListener();
        mega10CreditsListener = new Mega10CreditsListener();
        mega99CreditsListener = new Mega99CreditsListener();
    }
    
    /**
     * Records the upgrade on the PurchasesManager singleton; the pack purchases in this class
     * change only the credit count.
     */
    public void setMega() {
        PurchasesManager.getInstance().setMega();
    }

    public void buyMega1Credit() {
        // Disposing before replacing keeps only the newest purchase's helper referenced; the same
        // steps repeat in each of the four buy methods.
        if (inAppManager != null) {
            inAppManager.disposeHelper();
            inAppManager = null;
        }
        
        try {
            transactionName = "mega_speurtocht_1_credit_ob";
            // The product id doubles as the Mint transaction name and is passed again as the
            // helper's last argument.
            Mint.transactionStart(transactionName);
            // The third argument is true for all four packs, unlike
            // BuyMegaFromHuntCreationManager, which passes false for its single upgrade.
            inAppManager = new InAppPurchaseBasic(activity, mega1CreditListener, true, "mega_speurtocht_1_credit_ob");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("BuyMegaCredits", e.getMessage());
        }
    }

    public void buyMega3Credits() {
        if (inAppManager != null) {
            inAppManager.disposeHelper();
            inAppManager = null;
        }
        
        try {
            transactionName = "mega_speurtocht_3_credits_ob";
            Mint.transactionStart(transactionName);
            inAppManager = new InAppPurchaseBasic(activity, mega3CreditsListener, true,  "mega_speurtocht_3_credits_ob");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("BuyMegaCredits", e.getMessage());
        }
    }

    public void buyMega10Credits() {
        if (inAppManager != null) {
            inAppManager.disposeHelper();
            inAppManager = null;
        }
        
        try {
            transactionName = "mega_speurtocht_10_credits_ob";
            Mint.transactionStart(transactionName);
            inAppManager = new InAppPurchaseBasic(activity, mega10CreditsListener, true, "mega_speurtocht_10_credits_ob");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("BuyMegaCredits", e.getMessage());
        }
    }

    public void buyMega99Credits() {
        if (inAppManager != null) {
            inAppManager.disposeHelper();
            inAppManager = null;
        }
        
        try {
            transactionName = "mega_speurtocht_99_credits_ob";
            Mint.transactionStart(transactionName);
            inAppManager = new InAppPurchaseBasic(activity, mega99CreditsListener, true, "mega_speurtocht_99_credits_ob");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("BuyMegaCredits", e.getMessage());
        }
    }

    /**
     * Null before the first buy and after a failed construction; otherwise the helper of the most
     * recent buy.
     */
    public InAppPurchaseBasic getInAppManager() {
        return inAppManager;
    }

    /**
     * Listener for the 1-credit pack; the other three listeners repeat its structure with a
     * different increment.
     */
    private class Mega1CreditListener implements IPurchaseListener {

        @Override
        public void onPurchaseSuccess() {
            Mint.transactionStop(transactionName);
            // Read-modify-write on the stored count: with 4 stored, a successful purchase stores
            // 5. The count is written before onBuyMegasSuccess runs, so the caller can already
            // read the new value.
            PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + 1);
            mainListener.onBuyMegasSuccess();
        }

        @Override
        public void onPurchaseCancel() {
            System.out.println("onPurchaseCancel");
            // Cancellation reasons are constants from CalnetixConstants; the main listener is not
            // told.
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
        }

        @Override
        public void onQueryFailed(String message) {
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
        }

        @Override
        public void onQuerySuccess() {
            // A query success only logs; credits are added in onPurchaseSuccess.
            System.out.println("GOT PURCHASED");
        }

        @Override
        public void onSetupFailed(String message) {
            System.out.println("onSetupFailed");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
        }

        @Override
        public void onAlreadyPurchased() {
            System.out.println("onAlreadyPurchased");
            // Unlike the hunt-creation flow, an already-purchased result adds no credits here.
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
        }

        @Override
        public void onRefund() {
            System.out.println("onRefund");
            // A refund only cancels the transaction; credits added earlier stay in the stored
            // count.
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
        }
    }

    /**
     * Listener for the 3-credit pack.
     */
    private class Mega3CreditsListener implements IPurchaseListener {

        @Override
        public void onPurchaseSuccess() {
            Mint.transactionStop(transactionName);
            // With 2 stored, a 3-credit purchase leaves 5.
            PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + 3);
            mainListener.onBuyMegasSuccess();
        }

        @Override
        public void onPurchaseCancel() {
            System.out.println("onPurchaseCancel");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
        }

        @Override
        public void onQueryFailed(String message) {
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
        }

        @Override
        public void onQuerySuccess() {
            System.out.println("GOT PURCHASED");

        }

        @Override
        public void onSetupFailed(String message) {
            System.out.println("onSetupFailed");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
        }

        @Override
        public void onAlreadyPurchased() {
            System.out.println("onAlreadyPurchased");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
        }

        @Override
        public void onRefund() {
            System.out.println("onRefund");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
        }
    }

    /**
     * Listener for the 10-credit pack.
     */
    private class Mega10CreditsListener implements IPurchaseListener {

        @Override
        public void onPurchaseSuccess() {
            Mint.transactionStop(transactionName);
            // With 0 stored, a 10-credit purchase leaves 10.
            PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + 10);
            mainListener.onBuyMegasSuccess();
        }

        @Override
        public void onPurchaseCancel() {
            System.out.println("onPurchaseCancel");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
        }

        @Override
        public void onQueryFailed(String message) {
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
        }

        @Override
        public void onQuerySuccess() {
            System.out.println("GOT PURCHASED");

        }

        @Override
        public void onSetupFailed(String message) {
            System.out.println("onSetupFailed");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
        }

        @Override
        public void onAlreadyPurchased() {
            System.out.println("onAlreadyPurchased");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
        }

        @Override
        public void onRefund() {
            System.out.println("onRefund");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
        }
    }

    /**
     * Listener for the 99-credit pack.
     */
    private class Mega99CreditsListener implements IPurchaseListener {

        @Override
        public void onPurchaseSuccess() {
            Mint.transactionStop(transactionName);
            // With 1 stored, this pack leaves 100.
            PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + 99);
            mainListener.onBuyMegasSuccess();
        }

        @Override
        public void onPurchaseCancel() {
            System.out.println("onPurchaseCancel");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_CANCELLED);
        }

        @Override
        public void onQueryFailed(String message) {
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_QUERY_FAILED);
        }

        @Override
        public void onQuerySuccess() {
            System.out.println("GOT PURCHASED");
        }

        @Override
        public void onSetupFailed(String message) {
            System.out.println("onSetupFailed");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_SETUP_FAILED);
        }

        @Override
        public void onAlreadyPurchased() {
            System.out.println("onAlreadyPurchased");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_ALREADY_PURCHASED);
        }

        @Override
        public void onRefund() {
            System.out.println("onRefund");
            Mint.transactionCancel(transactionName, CalnetixConstants.TRANSACTION_REFUND);
        }
    }
}
