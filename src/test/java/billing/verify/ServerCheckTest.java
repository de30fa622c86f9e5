/*
 * Runs the verify flow end to end against a local VerifyServer. setUp points every AppConfig URL
 * at it, builds a fresh app, registers Recorder with PurchaseVerifier and connects billing. The
 * tests cover automatic verification of paid and pending purchases, an unpaid token, fallback to
 * the retry URL, and a subscription check later answered from cache. server.requests lists the
 * paths asked, in order.
 */
package billing.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import billing.verify.config.AppConfig;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCheckTest {
    private final BillingManager billing = BillingManager.getInstance();
    private VerifyServer server;
    private Recorder app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new VerifyServer();
        // The AppConfig fields are static. Reassigning all of them for each test undoes any test
        // that pointed one at a closed port.
        AppConfig.verifyUrl = server.url(VerifyServer.VERIFY);
        AppConfig.verifySubsUrl = server.url(VerifyServer.VERIFY_SUBS);
        AppConfig.retryVerifyUrl = server.url(VerifyServer.RETRY_VERIFY);
        AppConfig.retryVerifySubsUrl = server.url(VerifyServer.RETRY_VERIFY_SUBS);
        AppConfig.subscriptionVerifyUrl = server.url(VerifyServer.SUBSCRIPTION);
        app = Recorder.freshApp();
        PurchaseVerifier.getInstance().init(RuntimeEnvironment.getApplication()).setVerifyListener(app);
        Recorder.init();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * vip is the subscription product, so it goes through purchaseSubs. The result is the latest
     * purchase recorded, whether completed or pending.
     */
    private Purchase buy(String sku, int state) {
        BillingStore.setFlowOutcome(state);
        if ("vip".equals(sku)) {
            billing.purchaseSubs(activity, sku);
        } else {
            billing.purchaseInApp(activity, sku);
        }
        return app.purchases.get(app.purchases.size() - 1);
    }

    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/verify";
        }
    }

    /**
     * Polls every 20 ms for up to 10 s and returns quietly on timeout, leaving the following
     * assertion to catch it.
     */
    private void awaitFirstAnswer() throws InterruptedException {
        for (int i = 0; i < 500 && server.requests.isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
    }

    @Test
    public void paidPurchaseIsVerifiedAutomatically() throws Exception {
        billing.setAutoVerify(true);
        Purchase paid = buy("coins", Purchase.PurchaseState.PURCHASED);
        app.await("verified " + paid.getOrderId() + " 0");
        PurchaseOrder order = app.orders.get(0);
        assertEquals("coins", order.getProductId());
        assertEquals(paid.getPurchaseToken(), order.purchaseToken);
        // The order's consumptionState is 1, taken from the server's answer after BillingManager
        // consumed the item.
        assertEquals(1, order.consumptionState);
        assertEquals(Arrays.asList(VerifyServer.VERIFY), server.requests);
    }

    @Test
    public void unpaidTokenFailsVerification() throws Exception {
        // A Purchase built only from JSON, with a token the store never sold and an empty
        // signature. It is passed to verify directly, with no billing flow.
        Purchase neverSold = new Purchase("{\"orderId\":\"GPA.x\",\"purchaseToken\":\"never-sold\","
            + "\"productIds\":[\"coins\"]}", "");
        PurchaseVerifier.getInstance().verify(0, neverSold);
        // The server's UNPAID code arrives as errCode.
        app.await("verifyError " + VerifyServer.UNPAID + " never-sold");
    }

    @Test
    public void pendingPurchaseIsPolledUntilPaid() throws Exception {
        billing.setAutoVerify(true);
        Purchase pending = buy("coins", Purchase.PurchaseState.PENDING);
        awaitFirstAnswer();
        // The repeat check is delayed work on the main looper, which runs only when the test
        // advances it. So exactly one request is made until await.
        assertEquals(1, server.requests.size());
        BillingStore.completePending(pending.getPurchaseToken());
        app.await("verified " + pending.getOrderId() + " 0");
        // The second poll finds the purchase paid and verifies it, so exactly two requests are
        // made.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void unreachableServerFallsBackToRetryUrlThenFails() throws Exception {
        AppConfig.verifySubsUrl = closedPortUrl();
        Purchase sub = buy("vip", Purchase.PurchaseState.PURCHASED);
        // With the subs URL on a closed port, the verifier falls back to the retry URL, which is
        // the only path the server sees.
        PurchaseVerifier.getInstance().verifyOrder(0, sub, "campaign");
        app.await("verified " + sub.getOrderId());
        assertEquals(Arrays.asList(VerifyServer.RETRY_VERIFY_SUBS), server.requests);
        assertTrue(app.orders.get(0).getExpiryTimeMillis() > sub.getPurchaseTime());

        AppConfig.retryVerifySubsUrl = closedPortUrl();
        PurchaseVerifier.getInstance().verify(0, sub);
        // With both URLs closed, verification reports error 204 for the token.
        app.await("verifyError 204 " + sub.getPurchaseToken());
    }

    @Test
    public void subscriptionIsCheckedThenCachedForTheDay() throws Exception {
        Purchase sub = buy("vip", Purchase.PurchaseState.PURCHASED);
        billing.checkSubscription("vip", "unknown-token", app);
        // An unknown token fails with the server's UNPAID code and its message.
        app.await("subFail vip " + VerifyServer.UNPAID + " purchase token unknown-token was never paid");

        billing.checkSubscription("vip", sub.getPurchaseToken(), app);
        app.await("subValid " + sub.getOrderId());
        PurchaseOrder order = app.orders.get(0);
        // The expiry is 30 days after purchase, and isExpired is still true, so subValid is
        // reported for an expired subscription too.
        assertEquals(sub.getPurchaseTime() + TimeUnit.DAYS.toMillis(30), order.getExpiryTimeMillis());
        assertTrue(order.isExpired());

        // With the server stopped, the repeat check can only come from the cache, which is on
        // because the environment is not debug. It answers at once with one event.
        server.stop();
        app.events.clear();
        billing.checkSubscription("vip", sub.getPurchaseToken(), app);
        assertEquals(Arrays.asList("subValid " + sub.getOrderId()), app.events);

        billing.checkSubscription("vip", "", app);
        // An empty token fails at once with 304 and no request; it is at index 1, after the cached
        // subValid.
        assertEquals("subFail vip 304 subSKU or purchaseToken is null", app.events.get(1));
    }

    @Test
    public void pendingSubscriptionIsAskedAgainAfterFourSeconds() throws Exception {
        Purchase pending = buy("vip", Purchase.PurchaseState.PENDING);
        billing.checkSubscription("vip", pending.getPurchaseToken(), app);
        awaitFirstAnswer();
        BillingStore.completePending(pending.getPurchaseToken());
        // The first answer finds the purchase pending. The delayed repeat, run by await's looper
        // advance, finds it paid, making two requests.
        app.await("subValid " + pending.getOrderId());
        assertEquals(2, server.requests.size());
    }
}
