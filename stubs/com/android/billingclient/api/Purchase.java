// Stand-in for Google Play Billing (com.android.billingclient.api is not served): only what billing.verify calls.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final ArrayList<String> skus = new ArrayList<>();
    /**
     * These two change in place when BillingStore completes or acknowledges the purchase, unlike
     * Google Play Billing, whose Purchase is fixed by its JSON until queried again.
     */
    int purchaseState;
    boolean acknowledged;

    /**
     * @param json orderId, purchaseToken, purchaseTime, purchaseState (a PurchaseState) and productIds
     */
    public Purchase(String json, String signature) throws JSONException {
        JSONObject obj = new JSONObject(json);
        orderId = obj.optString("orderId");
        purchaseToken = obj.getString("purchaseToken");
        purchaseTime = obj.optLong("purchaseTime");
        purchaseState = obj.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
        JSONArray ids = obj.getJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) {
            skus.add(ids.getString(i));
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{" + orderId + ", " + skus + ", state=" + purchaseState + ", acknowledged=" + acknowledged + "}";
    }
}
