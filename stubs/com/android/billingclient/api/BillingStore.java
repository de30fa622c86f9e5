// Stand-in for Google Play's store behind Google Play Billing (not served): an in-memory record of
// the products a test registers and of the purchases made through BillingClient. It answers unpaid:
// a purchase flow ends USER_CANCELED, until a test's own call to setFlowOutcome makes the next flows
// paid or pending, or completePending completes a pending purchase.
package com.android.billingclient.api;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase.PurchaseState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingStore {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static final Set<String> consumed = new HashSet<>();
    private static int flowOutcome = PurchaseState.UNSPECIFIED_STATE;
    private static boolean billingUnavailable;
    private static int orderCount;

    private BillingStore() {
    }

    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        consumed.clear();
        flowOutcome = PurchaseState.UNSPECIFIED_STATE;
        billingUnavailable = false;
    }

    public static synchronized void addProduct(String sku, String type, String price, long priceAmountMicros,
        String priceCurrencyCode) {
        products.put(sku, new SkuDetails(sku, type, price, priceAmountMicros, priceCurrencyCode));
    }

    /** The state of the purchases that the next flows make: PURCHASED, PENDING, or UNSPECIFIED_STATE (unpaid). */
    public static synchronized void setFlowOutcome(int purchaseState) {
        flowOutcome = purchaseState;
    }

    public static synchronized void setBillingUnavailable(boolean unavailable) {
        billingUnavailable = unavailable;
    }

    public static synchronized void completePending(String purchaseToken) {
        Purchase purchase = purchases.get(purchaseToken);
        if (purchase != null && purchase.purchaseState == PurchaseState.PENDING) {
            purchase.purchaseState = PurchaseState.PURCHASED;
        }
    }

    /** The purchase sold under this token, or null when the store never sold it. */
    public static synchronized Purchase findPurchase(String purchaseToken) {
        return purchases.get(purchaseToken);
    }

    public static synchronized boolean isConsumed(String purchaseToken) {
        return consumed.contains(purchaseToken);
    }

    static synchronized int connect() {
        return billingUnavailable ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK;
    }

    static synchronized List<SkuDetails> details(String type, List<String> skus) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(type)) {
                list.add(details);
            }
        }
        return list;
    }

    static synchronized int buy(SkuDetails skuDetails, List<Purchase> out) {
        if (skuDetails == null || !products.containsKey(skuDetails.getSku())) {
            return BillingResponseCode.ITEM_UNAVAILABLE;
        }
        for (Purchase owned : owned(skuDetails.getType())) {
            if (owned.getSkus().contains(skuDetails.getSku())) {
                return BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        if (flowOutcome != PurchaseState.PURCHASED && flowOutcome != PurchaseState.PENDING) {
            return BillingResponseCode.USER_CANCELED;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.0000-" + (++orderCount));
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", flowOutcome);
            json.put("productIds", new JSONArray().put(skuDetails.getSku()));
            Purchase purchase = new Purchase(json.toString(), "");
            purchases.put(purchase.getPurchaseToken(), purchase);
            out.add(purchase);
            return BillingResponseCode.OK;
        } catch (Exception e) {
            return BillingResponseCode.DEVELOPER_ERROR;
        }
    }

    /** Purchased or pending, and not consumed. */
    static synchronized List<Purchase> owned(String type) {
        List<Purchase> list = new ArrayList<>();
        // A subscription stays owned here however old it is, unlike Google Play, where an expired
        // subscription drops out of the owned purchases.
        for (Purchase purchase : purchases.values()) {
            SkuDetails details = products.get(purchase.getSkus().get(0));
            if (!consumed.contains(purchase.getPurchaseToken()) && details != null && details.getType().equals(type)) {
                list.add(purchase);
            }
        }
        return list;
    }

    static synchronized int acknowledge(String purchaseToken) {
        Purchase purchase = purchases.get(purchaseToken);
        if (purchase == null) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
        if (purchase.purchaseState != PurchaseState.PURCHASED) {
            return BillingResponseCode.DEVELOPER_ERROR;
        }
        purchase.acknowledged = true;
        return BillingResponseCode.OK;
    }

    static synchronized int consume(String purchaseToken) {
        Purchase purchase = purchases.get(purchaseToken);
        if (purchase == null || consumed.contains(purchaseToken)) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
        if (purchase.purchaseState != PurchaseState.PURCHASED) {
            return BillingResponseCode.DEVELOPER_ERROR;
        }
        consumed.add(purchaseToken);
        return BillingResponseCode.OK;
    }
}
