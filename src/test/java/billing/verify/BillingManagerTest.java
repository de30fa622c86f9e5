/*
 * Drives the BillingManager singleton through Recorder against the BillingStore stub. Each test
 * checks the exact order of listener events for setup, product queries, in-app and subscription
 * purchases, restoring owned items and consuming. setUp starts each test from Recorder.freshApp;
 * Recorder.init then connects. A purchase's result comes from BillingStore.setFlowOutcome; after a
 * reset, the flow cancels.
 */
package billing.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * The singleton outlives each test, which is why setUp resets its state through freshApp.
     */
    private final BillingManager billing = BillingManager.getInstance();
    private Recorder app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = Recorder.freshApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Buys coins as PENDING, so BillingManager neither consumes nor completes it. It then marks
     * the purchase paid only in the store, leaving the token owned, paid and unconsumed.
     */
    private Purchase ownedUnconsumedCoins() throws Exception {
        BillingStore.setFlowOutcome(Purchase.PurchaseState.PENDING);
        billing.purchaseInApp(activity, "coins");
        // The last recorded purchase, added by onPurchasePending.
        Purchase pending = app.purchases.get(app.purchases.size() - 1);
        BillingStore.completePending(pending.getPurchaseToken());
        return pending;
    }

    @Test
    public void setupConnectsAndLoadsProducts() {
        Recorder.init();
        // Both product queries are answered before onSetupSuccess, in-app first.
        assertEquals(Arrays.asList("query inapp [coins]", "query subs [vip]", "setup"), app.events);
        assertTrue(billing.isClientReady());
    }

    @Test
    public void setupRestoresOwnedPurchasesThreeSecondsLater() throws Exception {
        Recorder.init();
        Purchase owned = ownedUnconsumedCoins();
        app = Recorder.restartedApp();
        Recorder.init();
        // The restore runs as delayed work on the main looper, so right after init nothing is
        // consumed yet. await advances the looper clock until the consume appears.
        assertFalse(app.events.contains("consumed " + owned.getPurchaseToken()));
        app.await("consumed " + owned.getPurchaseToken());
        // The restored purchase is also acknowledged in the store.
        assertTrue(BillingStore.findPurchase(owned.getPurchaseToken()).isAcknowledged());
    }

    @Test
    public void setupFailsWithoutBillingOrPlayServices() throws Exception {
        BillingStore.setBillingUnavailable(true);
        Recorder.init();
        // 3 is Play Billing's BILLING_UNAVAILABLE code, and no product query follows.
        assertEquals(Arrays.asList("setupFail 3"), app.events);

        app = Recorder.freshApp();
        // Without the com.google.android.gms package, setup reports onSetupError alone and the
        // client stays not ready. restartedApp installs the package again for later tests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        Recorder.init();
        assertEquals(Arrays.asList("setupError"), app.events);
        assertFalse(billing.isClientReady());
    }

    @Test
    public void productDetailsOnDemand() {
        billing.queryInAppInventory();
        // Before init, a product query only reports queryError.
        assertEquals(Arrays.asList("queryError"), app.events);

        Recorder.init();
        // Drops setup's own events so only the queries below are compared.
        app.events.clear();
        billing.querySubsInventory();
        billing.queryInAppInventory();
        // Queries are answered in the order they were made.
        assertEquals(Arrays.asList("query subs [vip]", "query inapp [coins]"), app.events);
        assertEquals("subs", billing.getSkuDetails("vip").getType());
        // 990000 micros is the $0.99 price given to coins in freshApp.
        assertEquals(990000, billing.getSkuDetails("coins").getPriceAmountMicros());
        assertEquals("inapp", billing.getSkuType("coins"));
        assertEquals("subs", billing.getSkuType("vip"));
        // A sku not named at setup has no type, so the result is null.
        assertNull(billing.getSkuType("gold"));
    }

    @Test
    public void inAppPurchaseIsCanceledUnpaidAndConsumedWhenPaid() throws Exception {
        Recorder.init();
        app.events.clear();
        billing.purchaseInApp(activity, "coins");
        // No outcome is set after freshApp's reset, so the flow cancels and no purchase is
        // recorded.
        assertEquals(Arrays.asList("canceled"), app.events);

        BillingStore.setFlowOutcome(Purchase.PurchaseState.PURCHASED);
        billing.purchaseInApp(activity, "coins");
        Purchase paid = app.purchases.get(0);
        // A paid in-app item is consumed before onPurchaseCompleted fires.
        assertEquals(Arrays.asList("canceled", "consumed " + paid.getPurchaseToken(), "completed [coins]"), app.events);
        assertTrue(paid.isAcknowledged());
        assertTrue(BillingStore.isConsumed(paid.getPurchaseToken()));
    }

    @Test
    public void pendingInAppPurchaseIsNeitherConsumedNorCompleted() {
        Recorder.init();
        app.events.clear();
        BillingStore.setFlowOutcome(Purchase.PurchaseState.PENDING);
        // The pending flow gives only the pending event, and the item is left unconsumed.
        billing.purchaseInAppWithIds(activity, "coins", "account-1", "profile-1");
        assertEquals(Arrays.asList("pending [coins]"), app.events);
        assertFalse(BillingStore.isConsumed(app.purchases.get(0).getPurchaseToken()));
    }

    @Test
    public void purchaseErrorsAreReported() {
        // Before init, a purchase reports the init error and then queryError.
        billing.purchaseInApp(activity, "coins");
        Recorder.init();
        BillingStore.setFlowOutcome(Purchase.PurchaseState.PURCHASED);
        // After init, the attempts are checked in this order: an empty sku counts as null, gold
        // was never named at setup, vip is not an in-app item, and coins is not a subscription.
        // None of them reaches the store.
        billing.purchaseInApp(activity, "");
        billing.purchaseInApp(activity, "gold");
        billing.purchaseInApp(activity, "vip");
        billing.purchaseSubs(activity, "coins");
        assertEquals(Arrays.asList("error SDK init fail or SDK is initing!", "queryError",
            "query inapp [coins]", "query subs [vip]", "setup", "error skuid is null!",
            "error This skuid was't seted when sdk init!", "error This skuid's type is not 'inapp'!",
            "error This skuid's type is not 'subs'!"), app.events);
        assertTrue(app.purchases.isEmpty());
    }

    @Test
    public void alreadyOwnedItemIsRestoredAndReportedFailed() throws Exception {
        Recorder.init();
        Purchase owned = ownedUnconsumedCoins();
        app.events.clear();
        billing.purchaseInApp(activity, "coins");
        // Buying an item already owned first consumes the old purchase, then reports 7, Play
        // Billing's ITEM_ALREADY_OWNED.
        assertEquals(Arrays.asList("consumed " + owned.getPurchaseToken(), "failed 7"), app.events);
    }

    @Test
    public void subscriptionIsBoughtNotConsumedAndListedAsOwned() {
        Recorder.init();
        app.events.clear();
        BillingStore.setFlowOutcome(Purchase.PurchaseState.PURCHASED);
        billing.purchaseSubs(activity, "vip");
        Purchase sub = app.purchases.get(0);
        // A subscription is acknowledged and completed but never consumed.
        assertEquals(Arrays.asList("completed [vip]"), app.events);
        assertTrue(sub.isAcknowledged());
        assertFalse(BillingStore.isConsumed(sub.getPurchaseToken()));

        billing.querySubsPurchases();
        // Index 1 because "completed [vip]" is event 0. The owned list repeats the bought token at
        // purchases index 1.
        assertEquals("owned subs 1", app.events.get(1));
        assertEquals(sub.getPurchaseToken(), app.purchases.get(1).getPurchaseToken());
    }

    @Test
    public void consumeSucceedsOnceThenIsUnavailable() throws Exception {
        Recorder.init();
        String token = ownedUnconsumedCoins().getPurchaseToken();
        app.events.clear();
        billing.consume(token);
        billing.consume(token);
        // Once the token is consumed, a second consume finds nothing and reports
        // consumeUnavailable.
        assertEquals(Arrays.asList("consumed " + token, "consumeUnavailable " + token), app.events);
    }

    @Test
    public void consumeErrorIsRetriedOnceThenFails() throws Exception {
        Recorder.init();
        BillingStore.setFlowOutcome(Purchase.PurchaseState.PENDING);
        billing.purchaseInApp(activity, "coins");
        String token = app.purchases.get(0).getPurchaseToken();
        app.events.clear();
        billing.consume(token);
        // The store fails to consume an unpaid pending item. The first failure reports nothing and
        // a retry is scheduled on the main looper, which has not run yet.
        assertTrue(app.events.isEmpty());
        app.await("consumeFail 5 " + token);
        // Only the retry's failure is reported, with code 5, Play Billing's DEVELOPER_ERROR.
        assertEquals(1, app.events.size());
    }
}
