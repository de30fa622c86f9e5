/*
 * Handles the HTTP reply to a subscription validity request made by
 * BillingManager.checkSubscriptionValid. It decrypts and parses the body, then turns a code 200
 * into a PurchaseOrder for the listener and may store the encrypted body in the daily cache. A
 * code 100 on the first attempt schedules a single retry through RetryQueryTask four seconds
 * later. Every other outcome reaches the listener as a failure with a code.
 */
package billing.verify;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import billing.verify.crypto.AesCrypto;
import billing.verify.net.HttpCallback;
import billing.verify.net.HttpError;
import app.report.http.HttpResponse;
import billing.verify.util.BillingLogger;
import billing.verify.util.TaskScheduler;
import billing.verify.data.LocalCache;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Holds every argument of the original check, so RetryQueryTask can rebuild the same request and a
 * success can be cached under the same key and day.
 */
class SubscriptionCallback implements HttpCallback {
        final BillingManager manager;
        final String subscriptionId;
        final String purchaseToken;
        final BillingManager.SubValidListener listener;
        final String cacheKey;
        final String dateString;
        final boolean retryOnFail;

        SubscriptionCallback(BillingManager manager, String subscriptionId, String purchaseToken,
            BillingManager.SubValidListener listener, String cacheKey, String dateString, boolean retryOnFail) {
            this.manager = manager;
            this.subscriptionId = subscriptionId;
            this.purchaseToken = purchaseToken;
            this.listener = listener;
            this.cacheKey = cacheKey;
            this.dateString = dateString;
            this.retryOnFail = retryOnFail;
        }

        @Override
        public void onResponse(HttpResponse response) {
            try {
                // The body is read as UTF-8 text that is itself the encrypted payload; this same
                // encrypted text is what gets cached, and the cache path decrypts it again.
                String respContent = new String(response.body, "utf-8");
                String aesDecrypt = AesCrypto.decrypt(respContent);
                manager.logInfo("[isValidSubscription] respContent aesDecrypt==>" + aesDecrypt);
                JSONObject respObj = new JSONObject(aesDecrypt);
                int code = respObj.optInt("code");
                // Fields missing from data keep the PurchaseOrder defaults, except verifyState,
                // which falls back to the unspecified purchase state.
                if (code == 200) {
                    PurchaseOrder subscription = new PurchaseOrder();
                    subscription.productType = "subs";
                    subscription.productId = subscriptionId;
                    subscription.purchaseToken = purchaseToken;

                    JSONObject dataObj = respObj.optJSONObject("data");
                    if (dataObj != null) {
                        subscription.orderId = dataObj.optString("orderId");
                        dataObj.optLong("startTimeMillis");
                        subscription.expiryTimeMillis2 = dataObj.optLong("expiryTimeMillis");
                        subscription.serverTimeMillis = dataObj.optLong("serverTimeMillis");
                        dataObj.optInt("paymentState");
                        subscription.verifyState =
                            dataObj.optInt("purchaseState", Purchase.PurchaseState.UNSPECIFIED_STATE);
                        dataObj.optBoolean("autoRenewing");
                    }
                    if (listener != null) {
                        manager.logInfo("[isValidSubscription] 订阅查询 Finish");
                        listener.onQuerySubValidFinish(subscription);
                    }
                    // The reply is cached only outside debug mode, only when isExpired() returns
                    // true and only when an orderId came back; otherwise every check the same day
                    // goes back to the server.
                    if (!BillingLogger.isDebug() && subscription.isExpired()
                        && !TextUtils.isEmpty(subscription.orderId)) {
                        LocalCache.getInstance(manager.appContext).putString(cacheKey, dateString + "00_oo" + respContent);
                    }
                } else if (code == 100 && retryOnFail) {
                    //极端情况,支付完调用购买完成接口没响应,再退出,再进入就过期了
                    TaskScheduler.getInstance().postDelayed(new RetryQueryTask(this), 4000);
                } else {
                    // Code 100 on the retried attempt, or any other non-200 code, is passed
                    // through with the server's msg.
                    if (listener != null) {
                        manager.logInfo("[isValidSubscription] 订阅查询失败");
                        listener.onQuerySubValidFail(subscriptionId, code, respObj.optString("msg"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Decoding, decryption or JSON errors are reported as code 203.
                if (listener != null) {
                    manager.logInfo("[isValidSubscription] 订阅查询异常");
                    listener.onQuerySubValidFail(subscriptionId, 203,
                        "response data error");
                }
            }
        }

        @Override
        public void onFailure(HttpError httpError, IOException e) {
            manager.logInfo("[onFailure]: " + e.getMessage());
            if (listener != null) {
                listener.onQuerySubValidFail(subscriptionId, 204,
                    e.getMessage());
            }
        }
    }
