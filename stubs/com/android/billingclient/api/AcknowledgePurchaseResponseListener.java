// Stand-in for Google Play Billing (com.android.billingclient.api is not served): only what billing.verify calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
