// Stand-in for Google Play Billing (com.android.billingclient.api is not served): only what billing.verify calls.
// Answers come at once, on the caller's thread, from the in-memory BillingStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build checks nothing: it accepts a missing listener and a builder on which
         * enablePendingPurchases was never called, unlike Google Play Billing, whose build throws
         * IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        int code = BillingStore.connect();
        ready = code == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(new BillingResult(code, ready ? "" : "billing unavailable"));
    }

    /**
     * No call in this stub checks isReady, unlike Google Play Billing, which answers
     * SERVICE_DISCONNECTED when the client is not connected.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = new ArrayList<>();
        int code = BillingStore.buy(params.skuDetails, purchases);
        BillingResult result = new BillingResult(code, "");
        listener.onPurchasesUpdated(result, code == BillingResponseCode.OK ? purchases : null);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingStore.acknowledge(params.purchaseToken), ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(new BillingResult(BillingStore.consume(params.purchaseToken), ""),
            params.purchaseToken);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
            BillingStore.details(params.type, params.skus));
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
            BillingStore.owned(type));
    }
}
