/*
 * Wraps the Play Billing client in a process-wide singleton that loads product details, launches
 * purchases, acknowledges and consumes bought items, and asks a remote server whether a
 * subscription is valid. Callers set SKU lists and listeners through the chained setters and then
 * call init, which builds the client and connects. A successful connection queries both product
 * lists and, three seconds later, re-processes owned in-app purchases. The purchase methods launch
 * a flow only for SKUs whose details have reached skuDetailsMap. Results come back asynchronously
 * through the inner listener classes, which forward them to whatever caller listener is set at
 * that moment and skip a null one. Subscription checks first try a once-per-day encrypted local
 * cache, then post an encrypted request whose reply SubscriptionCallback handles.
 */
package billing.verify;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import billing.verify.crypto.AesCrypto;
import billing.verify.config.AppConfig;
import billing.verify.data.LocalCache;
import billing.verify.net.HttpClient;
import billing.verify.util.BillingLogger;
import billing.verify.util.GaidFetcher;
import billing.verify.util.TaskScheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("all")
public class BillingManager {
    /**
     * Value that the setup callback writes into connectState; no other value is assigned in this
     * class.
     */
    public static final int CONNECT_STATE_NONE = 0;
    /**
     * Serves two roles: it is the SKU list sent when querying in-app details, and getSkuType uses
     * it to decide whether handlePurchase consumes a purchase. Replaced only by setInAppSkus with
     * a non-empty array.
     */
    private List<String> inAppSkus = new ArrayList<>();
    private List<String> subsSkus = new ArrayList<>();
    private BillingClient billingClient;
    /**
     * Package-private and filled only by InventoryResponseListener; the first SkuDetails stored
     * for a SKU is kept, so later queries never refresh it. An empty map makes both purchase paths
     * refuse to launch.
     */
    HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private InventoryListener inventoryListener;
    private PurchaseListener purchaseListener;
    private QueryPurchasesListener queryPurchasesListener;
    private ConsumeListener consumeListener;
    private SetupListener setupListener;
    /**
     * Non-null only while auto-verify is on; PurchaseUpdateListener then passes every purchased or
     * pending purchase to it.
     */
    private PurchaseVerifier autoVerifier;
    /**
     * Application context captured by init; checkSubscriptionValid skips the local cache while it
     * is null, and SubscriptionCallback writes the cache through it.
     */
    Context appContext;
    /**
     * Eager singleton; the private constructor makes getInstance the only way to reach it, and
     * every setter returns it so calls can be chained.
     */
    private static final BillingManager INSTANCE = new BillingManager();
    int connectState;
    /**
     * Day-granularity key for the subscription cache: an entry is reused only when its stored day
     * string equals today's formatted date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Receives product-detail results; onQueryError fires only when the client is not ready, and
     * onQueryFail may receive a null list.
     */
    public interface InventoryListener {
        void onQuerySuccess(String type, List<SkuDetails> skuDetailsList);

        void onQueryFail(int responseCode, String type, List<SkuDetails> skuDetailsList);

        void onQueryError();
    }

    /**
     * Receives purchase-flow outcomes. onPurchaseError covers local precondition failures before
     * any flow starts, while onPurchaseFailed carries a Play Billing response code.
     */
    public interface PurchaseListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(int responseCode);

        void onPurchaseError(String err);
    }

    /**
     * Receives subscription validity results. Failure codes from this code are 304 (empty SKU or
     * token), 205 (request could not be built or sent), 203 (unreadable response) and 204
     * (transport failure); any other code is the server's own.
     */
    public interface SubValidListener {
        void onQuerySubValidFinish(PurchaseOrder subscription);

        void onQuerySubValidFail(String skuid, int code, String msg);
    }

    public interface QueryPurchasesListener {
        void onQueryPurchasesAsyncCallback(String type, List<Purchase> purchaseList);
    }

    public interface ConsumeListener {
        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int responseCode, String purchaseToken);

        void onConsumeUnavailable(String purchaseToken);
    }

    /**
     * Receives the outcome of each connection attempt started by ensureConnected, or onSetupError
     * from init when Play services are unavailable; it must be set before init to see the first
     * attempt.
     */
    public interface SetupListener {

        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    /**
     * Bound to the listener that was set when the query started, so a listener set later does not
     * see results of earlier queries.
     */
    private class InventoryResponseListener implements SkuDetailsResponseListener {
        private InventoryListener listener;
        private String queryType;

        public InventoryResponseListener(InventoryListener listener, String type) {
            this.listener = listener;
            this.queryType = type;
        }

        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
            int errCode = billingResult.getResponseCode();
            try {
                // Details are cached even when the response code is not OK or no listener is set,
                // as long as a list arrived.
                if (skuDetailsMap == null) {
                    skuDetailsMap = new HashMap<>();
                }
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // First write wins: a SKU already present keeps its old details, so a
                        // later query with a duplicate SKU changes nothing.
                        if (!skuDetailsMap.containsKey(skuDetails.getSku())) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener == null) {
                logError("警告:接收到查询商品回调，但查询商品接口为Null，请设置购买接口。eg:setOnQueryFinishedListener()");
                return;
            }
            // An OK code with a null list still counts as a failure and goes to onQueryFail.
            if (errCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                listener.onQuerySuccess(queryType, skuDetailsList);
            } else {
                logInfo("[onQueryFail] responseCode: " + errCode + "\n" + billingResult.getDebugMessage());
                listener.onQueryFail(errCode, queryType, skuDetailsList);
            }
        }

    }

    /**
     * Installed on the client by init; Play Billing calls it for every purchase update, including
     * ones not started by this class.
     */
    private class PurchaseUpdateListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (purchaseListener == null) {
                logError("警告:接收到购买回调，但购买商品接口为Null，请设置购买接口。eg:setOnPurchaseFinishedListener()");
            }
            int errCode = billingResult.getResponseCode();
            // Only PURCHASED items are acknowledged and possibly consumed here; PENDING items are
            // only reported and verified, and other states are ignored.
            if (errCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    switch (purchase.getPurchaseState()) {
                        case Purchase.PurchaseState.PURCHASED:
                            // Acknowledge or consume requests start before the caller listener
                            // hears of the purchase, but they finish asynchronously, so the
                            // listener may run before they complete.
                            handlePurchase(purchase);
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseCompleted(errCode, purchase);
                            }
                            if (autoVerifier != null) {
                                logInfo("onPurchaseCompleted -> AutoVerifyPurchase");
                                autoVerifier.verify(errCode, purchase);
                            }
                            break;
                        case Purchase.PurchaseState.PENDING:
                            logInfo("[onPurchasePending] responseCode: " + errCode);
                            if (purchaseListener != null) {
                                purchaseListener.onPurchasePending(errCode, purchase);
                            }
                            if (autoVerifier != null) {
                                logInfo("onPurchasePending -> AutoVerifyPurchase");
                                autoVerifier.verify(errCode, purchase);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (errCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseCanceled();
                }
            } else {
                logError("[onPurchaseFailed] responseCode: " + errCode);
                // With auto-consume on, an already-owned error triggers a silent re-query of
                // in-app purchases, which runs handlePurchase on each owned item and so consumes
                // items that were left unconsumed.
                if (errCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    if (VerifyConfig.isAutoConsume()) {
                        queryPurchases(BillingClient.SkuType.INAPP, false);
                    }
                }
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFailed(errCode);
                }
            }
        }

    }

    private BillingManager() {
    }

    /**
     * Shared end step of both purchase paths, which have already checked the SKU type and that its
     * details are cached.
     */
    private void launchPurchaseFlow(@NonNull Activity activity, @NonNull SkuDetails skuDetails,
        String obfuscatedAccountId, String obfuscatedProfileId) {
        // When the client is not ready this starts a reconnect and reports an error at once; the
        // purchase is not queued, so the caller must try again after setup succeeds.
        if (!isClientReady()) {
            logError("[purchase] error: BillingClient is null or is not ready, try connect again!");
            ensureConnected();
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("SDK unavailable, BillingClient is null or disconnected google play services!");
            }
            return;
        }
        logInfo("start [purchase] type: " + skuDetails.getType() + "  sku: " + skuDetails.getSku());
        BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
        billingFlowParams.setSkuDetails(skuDetails);
        logInfo("start [purchase] obfuscatedAccountid: " + obfuscatedAccountId);
        if (!TextUtils.isEmpty(obfuscatedAccountId) && obfuscatedAccountId.length() <= 64) {
            billingFlowParams.setObfuscatedAccountId(obfuscatedAccountId);
        }
        logInfo("start [purchase] obfuscatedProfileId: " + obfuscatedProfileId);
        if (!TextUtils.isEmpty(obfuscatedProfileId) && obfuscatedProfileId.length() <= 64) {
            billingFlowParams.setObfuscatedProfileId(obfuscatedProfileId);
        }
        BillingFlowParams params = billingFlowParams.build();
        // The result of launchBillingFlow is ignored here; the outcome arrives later through
        // PurchaseUpdateListener.
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * Acknowledges an unacknowledged purchase, then, when auto-consume is on and any of its SKUs
     * is in the in-app list, consumes it. Both calls are asynchronous and issued one after the
     * other without waiting.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase == null) {
            logInfo("purchase is null");
            return;
        }
        logInfo(purchase.toString());
        // Purchases already acknowledged skip this step but still reach the consume check below.
        if (!purchase.isAcknowledged()) {
            //2.购买聚合回调后的确認
            AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder();
            acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgeParams = acknowledgePurchaseParams.build();
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                    logInfo(purchase.getSkus().toString() + "_[acknowledgePurchase]: " + result.getResponseCode());
                }
            };
            billingClient.acknowledgePurchase(acknowledgeParams, acknowledgePurchaseResponseListener);
        } else {
            logInfo("purchase is Acknowledged ");
        }
        // getSkuType returns null for SKUs in neither list, so such purchases are never consumed.
        // The break ensures one consume call per purchase even when it holds several in-app SKUs.
        for (String sku : purchase.getSkus()) {
            if (BillingClient.SkuType.INAPP.equals(getSkuType(sku)) && VerifyConfig.isAutoConsume()) {
                consume(purchase.getPurchaseToken());
                break;
            }
        }
    }

    /**
     * Consumes the purchase again after 3 seconds, without further retries.
     */
    private void retryConsume(String purchaseToken) {
        logInfo("[consumeRetry] 3 seconds later try consume purchase again!");
        // The delayed call passes autoRetry false, so a retried consume that fails again is
        // reported to onConsumeFail rather than scheduled once more.
        TaskScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                consumeAsync(purchaseToken, false);
            }
        }, 3000);
    }

    /**
     * Package-private entry used by checkSubscription with haveRetry true and by RetryQueryTask
     * with false; haveRetry only decides whether a server code 100 schedules one more attempt.
     */
    final void checkSubscriptionValid(String subSKU, final String purchaseToken,
        final SubValidListener listener, final boolean haveRetry) {
        // Empty input is rejected with code 304 before any cache or network access.
        if (TextUtils.isEmpty(subSKU) || TextUtils.isEmpty(purchaseToken)) {
            if (listener != null) {
                listener.onQuerySubValidFail(subSKU, 304,
                    "subSKU or purchaseToken is null");
            }
            return;
        }
        try {
            // One cache slot per subscription SKU; the purchase token is not part of the key, so a
            // cached entry is reused for any token of that SKU on the same day.
            final String cacheKey = "isValidSubscription_" + subSKU;
            final String dateStr = dateFormat.format(new Date());
            boolean hasCache = false;
            // The cache is read only outside debug mode, so in debug mode every check goes to the
            // server.
            if (!BillingLogger.isDebug() && appContext != null) {
                try {
                    // cache entry format: <date>00_oo<encrypted response body>
                    String cache = LocalCache.getInstance(appContext).getString(cacheKey);
                    if (!TextUtils.isEmpty(cache)) {
                        // A valid entry splits into exactly two parts, day and cipher text; an
                        // entry that yields any other count is ignored and the server is asked.
                        String[] cacheArr = cache.split("00_oo");
                        if (cacheArr != null && cacheArr.length == 2) {
                            String cacheDateStr = cacheArr[0];
                            if (dateStr.equals(cacheDateStr)) {
                                logInfo("[isValidSubscription] use today local cache --------------");
                                String cacheResult = AesCrypto.decrypt(cacheArr[1]);
                                logInfo("[isValidSubscription] local cache responseJson==>" + cacheResult);
                                JSONObject cacheObj = new JSONObject(cacheResult);
                                int code = cacheObj.optInt("code");
                                // Only a cached code 200 is served from cache; any other cached
                                // code falls through to a network request.
                                if (code == 200) {
                                    PurchaseOrder subscription = new PurchaseOrder();
                                    subscription.productType = "subs";
                                    subscription.productId = subSKU;
                                    subscription.purchaseToken = purchaseToken;
                                    JSONObject dataObj = cacheObj.optJSONObject("data");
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
                                        listener.onQuerySubValidFinish(subscription);
                                    }
                                    // The listener has already been called at this point;
                                    // returning below stops a second, network-based answer.
                                    hasCache = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (hasCache) {
                return;
            }
            JSONObject reqObj = new JSONObject();
            reqObj.put("subscriptionId", subSKU);
            reqObj.put("purchaseToken", purchaseToken);
            reqObj.put("packageName", AppConfig.packageName);
            reqObj.put("appVersion", AppConfig.appVersion);
            reqObj.put("sdkVersion", VerifyConfig.getSdkVersion());
            // The plain request JSON is encrypted as a whole and sent as the single field sign of
            // the outer body.
            final String request = reqObj.toString();
            logInfo("[isValidSubscription] request: " + request);
            String requestStr = AesCrypto.encrypt(request);
            //构造请求json
            JSONObject requestObject = new JSONObject();
            requestObject.put("sign", requestStr);
            // The callback carries the cache key and today's day string so a successful reply can
            // be stored under the same day checked above.
            HttpClient.post(AppConfig.subscriptionVerifyUrl, requestObject.toString(),
                new SubscriptionCallback(this, subSKU, purchaseToken, listener, cacheKey, dateStr, haveRetry));
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when building, encrypting or posting the request throws; the caller gets
            // code 205.
            if (listener != null) {
                listener.onQuerySubValidFail(subSKU, 205,
                    "request failed");
            }
        }
    }

    /**
     * autoRetry is true only for the first consume attempt, so each token gets at most one delayed
     * retry.
     */
    private class ConsumeListenerImpl implements ConsumeResponseListener {
        boolean autoRetry;

        public ConsumeListenerImpl(boolean autoRetry) {
            this.autoRetry = autoRetry;
        }

        @Override
        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
            if (consumeListener == null) {
                logError("警告:接收到消耗商品回调，但消耗商品接口为Null，请设置消耗商品回调接口。eg:setOnConsumeFinishedListener()");
            }
            int errCode = billingResult.getResponseCode();
            logInfo("[onConsumeResponse] responseCode: " + errCode);
            if (errCode == BillingClient.BillingResponseCode.OK) {
                if (consumeListener != null) {
                    consumeListener.onConsumeSuccess(purchaseToken);
                }
            } else {
                // Handle any other error codes.
                if (!isClientReady()) {
                    //尝试自动重连一次
                    ensureConnected();
                }
                // ITEM_NOT_OWNED goes to onConsumeUnavailable and is never retried; other failures
                // retry once when allowed and otherwise reach onConsumeFail.
                if (errCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    if (consumeListener != null) {
                        consumeListener.onConsumeUnavailable(purchaseToken);
                    }
                } else {
                    if (errCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED && autoRetry) {
                        retryConsume(purchaseToken);
                    } else {
                        if (consumeListener != null) {
                            consumeListener.onConsumeFail(errCode, purchaseToken);
                        }
                    }
                }
            }
        }
    }

    /**
     * Issues one consume request for a token; with autoRetry true, a not-ready client or a failed
     * consume schedules one more try three seconds later.
     */
    private void consumeAsync(final String purchaseToken, boolean autoRetry) {
        if (!isClientReady()) {
            logError("[consumeAsync] error: BillingClient is null or is not ready, try connect again!");
            //尝试自动重连一次
            ensureConnected();
            // With autoRetry true the caller hears nothing yet; the delayed attempt runs with
            // autoRetry false and reports its own failure.
            if (autoRetry) {
                logError(
                    "[consumeAsync] error: BillingClient is null or is not ready, 3 seconds later will consume again!");
                retryConsume(purchaseToken);
            } else {
                if (consumeListener != null) {
                    // Code 204 means the client was not ready on the last allowed attempt.
                    consumeListener.onConsumeFail(204,
                        purchaseToken);
                }
            }
            return;
        }
        logInfo("[consumeAsync] purchaseToken: " + purchaseToken);
        // Generating Consume Response listener
        ConsumeResponseListener onConsumeListener = new ConsumeListenerImpl(autoRetry);
        // Creating a consume params.
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
        consumeParams.setPurchaseToken(purchaseToken);
        ConsumeParams consumePar = consumeParams.build();
        // Calling consumeAsync with using Consume Params and listener
        billingClient.consumeAsync(consumePar, onConsumeListener);
    }

    /**
     * Requests details for the SKU list of the given type and routes the result through
     * InventoryResponseListener. Unlike the other request paths, a not-ready client does not start
     * a reconnect here.
     */
    private void queryInventory(final String type) {
        try {
            if (!isClientReady()) {
                logError(type + " [queryInventory] error: BillingClient is null or is not ready, try connect again!");
                if (inventoryListener != null) {
                    inventoryListener.onQueryError();
                }
                return;
            }
            SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
            // Callers pass only INAPP or SUBS; any other type would build params with no SKU list
            // set.
            if (type.equals(BillingClient.SkuType.INAPP)) {
                skuParams.setSkusList(inAppSkus);
                skuParams.setType(BillingClient.SkuType.INAPP);
            } else if (type.equals(BillingClient.SkuType.SUBS)) {
                skuParams.setSkusList(subsSkus);
                skuParams.setType(BillingClient.SkuType.SUBS);
            }
            InventoryResponseListener skuDetailsResponseListener =
                new InventoryResponseListener(inventoryListener, type);
            billingClient.querySkuDetailsAsync(skuParams.build(), skuDetailsResponseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isCallBack false marks the internal calls from setup and the already-owned error path; they
     * process purchases but do not notify queryPurchasesListener.
     */
    private void queryPurchases(String type, boolean isCallBack) {
        logInfo("[queryPurchases] " + type);
        if (!isClientReady()) {
            logError("[queryPurchases] error: BillingClient is null or is not ready, try connect again!");
            ensureConnected();
            if (queryPurchasesListener != null && isCallBack) {
                // A not-ready client gives the listener a null list rather than an empty one.
                queryPurchasesListener.onQueryPurchasesAsyncCallback(type, null);
            }
            return;
        }
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                // Purchases are acknowledged and consumed only on an OK result, but the caller
                // listener below is notified whatever the code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null) {
                        logInfo("[queryPurchases] size= " + purchases.size());
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    } else {
                        logInfo("[queryPurchases] size is " + (purchases != null ? purchases.size() : null));
                    }
                }
                if (queryPurchasesListener != null && isCallBack) {
                    queryPurchasesListener.onQueryPurchasesAsyncCallback(type, purchases);
                }
            }
        };
        billingClient.queryPurchasesAsync(type, purchasesResponseListener);
    }

    final void logInfo(String msg) {
        BillingLogger.info("SDK_Acme_Billing", msg);
    }

    private void logError(String err) {
        BillingLogger.error("SDK_Acme_Billing", err);
    }

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    /**
     * A SKU listed in both lists is reported as in-app, because that list is checked first;
     * unknown SKUs give null.
     */
    public String getSkuType(String sku) {
        if (inAppSkus != null && inAppSkus.contains(sku)) {
            return BillingClient.SkuType.INAPP;
        } else if (subsSkus != null && subsSkus.contains(sku)) {
            return BillingClient.SkuType.SUBS;
        } else {
            return null;
        }
    }

    public boolean isClientReady() {
        return billingClient != null && billingClient.isReady();
    }

    public void checkSubscription(String skuId, String purchaseToken, SubValidListener listener) {
        checkSubscriptionValid(skuId, purchaseToken, listener, true);
    }

    public void purchaseInApp(Activity activity, String skuId) {
        purchaseInAppWithIds(activity, skuId, null, null);
    }

    public void purchaseInAppWithIds(Activity activity, String skuId, String obfuscatedAccountId,
        String obfuscatedProfileId) {
        if (TextUtils.isEmpty(skuId)) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("skuid is null!");
            }
            return;
        }
        // An empty details map means no inventory result has arrived yet; the in-app path starts a
        // fresh in-app query before returning, the subscription path below does not.
        if (skuDetailsMap == null || skuDetailsMap.isEmpty()) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("SDK init fail or SDK is initing!");
            }
            queryInAppInventory();
            return;
        }
        SkuDetails skuDetails = skuDetailsMap.get(skuId);
        if (skuDetails == null) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid was't seted when sdk init!");
            }
            return;
        }
        // The type is taken from the cached details, not from which SKU list holds the id.
        if (!BillingClient.SkuType.INAPP.equals(skuDetails.getType())) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid's type is not 'inapp'!");
            }
            return;
        }
        launchPurchaseFlow(activity, skuDetails, obfuscatedAccountId, obfuscatedProfileId);
    }

    public void purchaseSubs(Activity activity, String skuId) {
        purchaseSubsWithIds(activity, skuId, null, null);
    }

    public void purchaseSubsWithIds(Activity activity, String skuId, String obfuscatedAccountId,
        String obfuscatedProfileId) {
        if (TextUtils.isEmpty(skuId)) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("skuid is null!");
            }
            return;
        }
        // Returns without re-querying; details arrive only from the setup callback or an explicit
        // querySubsInventory call.
        if (skuDetailsMap == null || skuDetailsMap.isEmpty()) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("SDK init fail or SDK is initing!");
            }
            return;
        }
        SkuDetails skuDetails = skuDetailsMap.get(skuId);
        if (skuDetails == null) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid was not seted when sdk init!");
            }
            return;
        }
        if (!BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("This skuid's type is not 'subs'!");
            }
            return;
        }
        launchPurchaseFlow(activity, skuDetails, obfuscatedAccountId, obfuscatedProfileId);
    }

    public void queryInAppInventory() {
        // An empty list is logged and no query is sent, so inventoryListener is never called in
        // that case.
        if (inAppSkus != null && inAppSkus.size() > 0) {
            queryInventory(BillingClient.SkuType.INAPP);
        } else {
            logError("Please set inAppSKUS config first!");
        }
    }

    public void querySubsInventory() {
        if (subsSkus != null && subsSkus.size() > 0) {
            queryInventory(BillingClient.SkuType.SUBS);
        } else {
            logError("Please set subsSKUS config first!");
        }
    }

    public void querySubsPurchases() {
        queryPurchases(BillingClient.SkuType.SUBS, true);
    }

    public BillingManager setLogEnabled(boolean enable) {
        VerifyConfig.setLogEnabled(enable);
        return INSTANCE;
    }

    /**
     * Turning this on makes PurchaseUpdateListener hand purchased and pending items to the
     * PurchaseVerifier singleton; off clears the reference.
     */
    public BillingManager setAutoVerify(boolean enable) {
        VerifyConfig.setAutoVerify(enable);
        autoVerifier = enable ? PurchaseVerifier.getInstance() : null;
        return INSTANCE;
    }

    public BillingManager setInAppSkus(String[] inAppSkus) {
        if (inAppSkus != null && inAppSkus.length > 0) {
            // Arrays.asList gives a fixed-size view of the caller's array, so later writes to that
            // array show through. A null or empty array keeps the previous list.
            this.inAppSkus = Arrays.asList(inAppSkus);
        }
        return INSTANCE;
    }

    public BillingManager setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        return INSTANCE;
    }

    public BillingManager setInventoryListener(InventoryListener inventoryListener) {
        this.inventoryListener = inventoryListener;
        return INSTANCE;
    }

    public BillingManager setQueryPurchasesListener(QueryPurchasesListener queryPurchasesListener) {
        this.queryPurchasesListener = queryPurchasesListener;
        return INSTANCE;
    }

    public BillingManager setConsumeListener(ConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
        return INSTANCE;
    }

    public BillingManager setSetupListener(SetupListener listener) {
        this.setupListener = listener;
        return INSTANCE;
    }

    public BillingManager setSubsSkus(String[] subSkus) {
        if (subSkus != null && subSkus.length > 0) {
            this.subsSkus = Arrays.asList(subSkus);
        }
        return INSTANCE;
    }

    /**
     * Returns true only when the client already exists and is ready; otherwise it returns false at
     * once and, if a client exists, starts a connection whose result arrives in the callback.
     */
    public boolean ensureConnected() {
        if (billingClient == null) {
            logError("初始化失败:" + "mBillingClient==null");
            return false;
        }
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // Every connection attempt resets connectState, whether it succeeds or not.
                    connectState = CONNECT_STATE_NONE;
                    int code = billingResult.getResponseCode();
                    if (code == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        queryInAppInventory();
                        querySubsInventory();
                        // The three-second delay separates the owned-purchase pass from the
                        // inventory queries issued just above; it runs handlePurchase on each
                        // owned in-app item without calling queryPurchasesListener.
                        TaskScheduler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryPurchases(BillingClient.SkuType.INAPP, false);
                            }
                        }, 3000);
                        if (setupListener != null) {
                            setupListener.onSetupSuccess();
                        }
                    } else {
                        logError("初始化失败:" + "onError:code=" + code);
                        if (setupListener != null) {
                            setupListener.onSetupFail(code);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    //连不上
                    logError("初始化失败:" + "onBillingServiceDisconnected");
                    if (setupListener != null) {
                        setupListener.onSetupError();
                    }
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Builds the client only on the first call; later calls, even with another context, only log
     * the version. SKU lists and listeners should be set first, because the connection callback
     * uses them at once.
     */
    public BillingManager init(@NonNull Context context) {
        logInfo("Acme Google Purchase SDK Version: " + VerifyConfig.getSdkVersion());
        if (billingClient == null) {
            appContext = context.getApplicationContext();
            // Without Play services billingClient stays null, so every later request reports a
            // not-ready client and ensureConnected cannot reconnect.
            if (GaidFetcher.isGooglePlayServicesAvailable(appContext)) {
                BillingClient.Builder builder = BillingClient.newBuilder(appContext);
                // setPurchaseUpdateListener  PurchasesUpdatedListener
                builder.setListener(new PurchaseUpdateListener());
                // Pending purchases must be enabled for PENDING purchases to reach
                // PurchaseUpdateListener.
                builder.enablePendingPurchases();
                billingClient = builder.build();
                ensureConnected();
            } else {
                logError("警告:GooglePlay服务处于不可用状态，请检查");
                if (setupListener != null) {
                    setupListener.onSetupError();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Public consume entry; allows one automatic retry three seconds later.
     */
    public void consume(String purchaseToken) {
        consumeAsync(purchaseToken, true);
    }

    /**
     * Returns null for SKUs whose details have not arrived or were not in either configured list.
     */
    public SkuDetails getSkuDetails(String skuId) {
        if (skuDetailsMap == null) {
            return null;
        }
        try {
            return skuDetailsMap.get(skuId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
