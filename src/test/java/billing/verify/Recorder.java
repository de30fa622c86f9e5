/*
 * Each listener callback appends one line of text to events. Callbacks that carry a Purchase or
 * PurchaseOrder also keep that object, so a test can compare exact event lists and then inspect
 * the objects. freshApp resets the store and adds coins and vip. restartedApp clears the
 * singleton's client and product map and wires every listener to a new Recorder. init connects,
 * and await polls for an event while it advances the main looper.
 */
package billing.verify;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app in the tests: hears every listener as one line of text an event, and gets a fresh
 * BillingManager set up as an app sets it up (the singleton outlives a test under Robolectric).
 */
class Recorder implements BillingManager.InventoryListener, BillingManager.PurchaseListener,
    BillingManager.ConsumeListener, BillingManager.SetupListener, BillingManager.QueryPurchasesListener,
    BillingManager.SubValidListener, PurchaseVerifier.VerifyPurchaseListener {

    /**
     * Network threads add events while the test thread iterates them in await. Copy-on-write lists
     * let that iteration read a snapshot without throwing.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    final List<PurchaseOrder> orders = new CopyOnWriteArrayList<>();

    static Recorder freshApp() throws Exception {
        BillingStore.reset();
        // Prices are in micros: 990000 is 0.99 and 4990000 is 4.99.
        BillingStore.addProduct("coins", "inapp", "$0.99", 990000, "USD");
        BillingStore.addProduct("vip", "subs", "$4.99", 4990000, "USD");
        return restartedApp();
    }

    /** The app started again: a new BillingManager state over the same store. */
    static Recorder restartedApp() throws Exception {
        // billingClient is private, so it is cleared by reflection. skuDetailsMap is reachable
        // from this package and is cleared directly.
        Field client = BillingManager.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(BillingManager.getInstance(), null);
        BillingManager.getInstance().skuDetailsMap.clear();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing com.google.android.gms makes GaidFetcher.isGooglePlayServicesAvailable true,
        // which undoes a test that deleted the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        Recorder app = new Recorder();
        // Auto verify starts off here, and ServerCheckTest turns it on per test. The verify and
        // subscription listeners are wired elsewhere: through PurchaseVerifier, or passed to
        // checkSubscription.
        BillingManager.getInstance().setInAppSkus(new String[] {"coins"}).setSubsSkus(new String[] {"vip"})
            .setAutoVerify(false).setSetupListener(app).setInventoryListener(app).setPurchaseListener(app)
            .setConsumeListener(app).setQueryPurchasesListener(app);
        return app;
    }

    static void init() {
        BillingManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Waits for an event that starts with the prefix, running the main looper's delayed work meanwhile. */
    String await(String prefix) throws InterruptedException {
        // 400 rounds, each advancing 500 ms of main-looper time and sleeping 25 ms. That allows
        // 200 s of looper time and about 10 s of real time before failing.
        for (int i = 0; i < 400; i++) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            // idleFor runs delayed main-thread tasks that fall due within the span, while the
            // sleep lets network threads deliver their callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(25);
        }
        fail("no event " + prefix + " in " + events);
        // fail throws, so this return only satisfies the compiler.
        return null;
    }

    private static List<String> skus(List<SkuDetails> list) {
        List<String> skus = new ArrayList<>();
        for (SkuDetails details : list) {
            skus.add(details.getSku());
        }
        return skus;
    }

    @Override
    public void onQuerySuccess(String type, List<SkuDetails> skuDetailsList) {
        // For example "query inapp [coins]", using the list's toString.
        events.add("query " + type + " " + skus(skuDetailsList));
    }

    @Override
    public void onQueryFail(int responseCode, String type, List<SkuDetails> skuDetailsList) {
        events.add("queryFail " + responseCode);
    }

    @Override
    public void onQueryError() {
        events.add("queryError");
    }

    @Override
    public void onPurchaseCompleted(int responseCode, Purchase purchase) {
        purchases.add(purchase);
        events.add("completed " + purchase.getSkus());
    }

    @Override
    public void onPurchasePending(int responseCode, Purchase purchase) {
        purchases.add(purchase);
        events.add("pending " + purchase.getSkus());
    }

    @Override
    public void onPurchaseCanceled() {
        events.add("canceled");
    }

    @Override
    public void onPurchaseFailed(int responseCode) {
        events.add("failed " + responseCode);
    }

    @Override
    public void onPurchaseError(String err) {
        events.add("error " + err);
    }

    @Override
    public void onConsumeSuccess(String purchaseToken) {
        events.add("consumed " + purchaseToken);
    }

    @Override
    public void onConsumeFail(int responseCode, String purchaseToken) {
        events.add("consumeFail " + responseCode + " " + purchaseToken);
    }

    @Override
    public void onConsumeUnavailable(String purchaseToken) {
        events.add("consumeUnavailable " + purchaseToken);
    }

    @Override
    public void onSetupSuccess() {
        events.add("setup");
    }

    @Override
    public void onSetupFail(int responseCode) {
        events.add("setupFail " + responseCode);
    }

    @Override
    public void onSetupError() {
        events.add("setupError");
    }

    @Override
    public void onQueryPurchasesAsyncCallback(String type, List<Purchase> purchaseList) {
        // For example "owned subs 1", counting the owned purchases of that type.
        events.add("owned " + type + " " + purchaseList.size());
        purchases.addAll(purchaseList);
    }

    @Override
    public void onQuerySubValidFinish(PurchaseOrder subscription) {
        orders.add(subscription);
        events.add("subValid " + subscription.orderId);
    }

    @Override
    public void onQuerySubValidFail(String skuid, int code, String msg) {
        events.add("subFail " + skuid + " " + code + " " + msg);
    }

    @Override
    public void onVerifyFinish(PurchaseOrder order) {
        orders.add(order);
        // Tests wait for a verifyState such as 0 after the order id.
        events.add("verified " + order.orderId + " " + order.verifyState);
    }

    @Override
    public void onVerifyError(int errCode, PurchaseOrder order) {
        // Keyed by token, since an order that fails verification may lack an order id.
        events.add("verifyError " + errCode + " " + order.purchaseToken);
    }
}
