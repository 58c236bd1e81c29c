// Stand-in for Google Play Billing and its Play Store service. The real library works only through
// the Play Store app, which this host lacks. This one connects and answers unpaid: no product, and
// no purchase unless a test's own call adds one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each call here answers at once on the caller's thread, so every listener runs before the method
 * that takes it returns; the Play Billing library instead answers later, through its Play Store
 * service.
 */
public final class BillingClient {
    /** The Play account's purchases: none, unless a test adds one. */
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener state) {
        ready = true;
        state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() { ready = false; }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> held = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) held.addAll(purchases);
        answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener answer) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        answer.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener answer) {
        answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
            new QueryProductDetailsResult(Collections.emptyList()));
    }

    /** Checkout opens, and nobody pays on this stand-in. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The library reports the buyer's choice to this listener only after the checkout screen
        // closes, but here USER_CANCELED reaches it before OK is returned.
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }
}
