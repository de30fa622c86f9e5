// Stand-in for the verify server (it can't be had here): an HTTP server on 127.0.0.1, started by the
// tests, that serves the five AppConfig URLs. It decrypts the request's "sign" with AesCrypto and
// answers AES-encrypted JSON {code, msg, data} from the Google Play Billing stand-in's record of the
// purchase token: purchased -> 200 with its data, pending -> 100, never sold -> 402 (unpaid).
package standin;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpExchange;

import billing.verify.crypto.AesCrypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VerifyServer extends LoopbackServer {
    public static final String VERIFY = "/verify";
    public static final String VERIFY_SUBS = "/verify/subs";
    public static final String RETRY_VERIFY = "/retry/verify";
    public static final String RETRY_VERIFY_SUBS = "/retry/verify/subs";
    public static final String SUBSCRIPTION = "/subscription";
    public static final int UNPAID = 402;
    private static final long SUBSCRIPTION_PERIOD = TimeUnit.DAYS.toMillis(30);

    /** The paths of the requests answered, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public VerifyServer() throws IOException {
        super(VERIFY, VERIFY_SUBS, RETRY_VERIFY, RETRY_VERIFY_SUBS, SUBSCRIPTION);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(AesCrypto.decrypt(new JSONObject(body).getString("sign")));
            out = AesCrypto.encrypt(answer(request).toString()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            reply(exchange, 400, null);
            return;
        }
        requests.add(path);
        reply(exchange, 200, out);
    }

    private static JSONObject answer(JSONObject request) throws Exception {
        boolean subscription = request.has("subscriptionId");
        String sku = subscription ? request.getString("subscriptionId") : request.optString("productId");
        Purchase purchase = BillingStore.findPurchase(request.optString("purchaseToken"));
        JSONObject answer = new JSONObject();
        if (purchase == null || !purchase.getSkus().contains(sku)) {
            return answer.put("code", UNPAID).put("msg", "purchase token " + request.optString("purchaseToken")
                + " was never paid for " + sku);
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            return answer.put("code", 100).put("msg", "payment pending");
        }
        JSONObject data = new JSONObject();
        data.put("orderId", purchase.getOrderId());
        data.put("purchaseToken", purchase.getPurchaseToken());
        data.put("purchaseState", 0);
        if (subscription) {
            long now = System.currentTimeMillis();
            long expiry = purchase.getPurchaseTime() + SUBSCRIPTION_PERIOD;
            data.put("startTimeMillis", purchase.getPurchaseTime());
            data.put("expiryTimeMillis", expiry);
            data.put("serverTimeMillis", now);
            data.put("autoRenewing", now < expiry);
        } else {
            data.put("consumptionState", BillingStore.isConsumed(purchase.getPurchaseToken()) ? 1 : 0);
        }
        return answer.put("code", 200).put("msg", "ok").put("data", data);
    }
}
