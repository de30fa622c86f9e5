/*
 * Turns a billing-library Purchase into an OrderVerifier request, taking type and price from the
 * product's SkuDetails. The setters configure the shared OrderVerifier and VerifyConfig and return
 * the singleton for chaining. init should run before verifying, because OrderVerifier.init fills
 * the request fields.
 */
package billing.verify;

import android.content.Context;

import billing.verify.util.BillingLogger;
import billing.verify.util.TaskScheduler;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class PurchaseVerifier {

    private static final PurchaseVerifier instance = new PurchaseVerifier();

    private OrderVerifier verifier;
    /**
     * Allows only one pending retry. It stays true while that retry runs, so a second miss with an
     * empty map schedules nothing further.
     */
    boolean retryScheduled = false;

    private PurchaseVerifier() {
        verifier = OrderVerifier.getInstance();
    }

    private void log(String msg) {
        BillingLogger.log("SDK_Kestrel_VerifyPurchase", msg);
    }

    public static PurchaseVerifier getInstance() {
        return instance;
    }

    public PurchaseVerifier init(Context context) {
        verifier.init(context);
        return instance;
    }

    public PurchaseVerifier setEnvironment(int environment) {
        VerifyConfig.setEnvironment(environment);
        return instance;
    }

    public PurchaseVerifier setVerifyListener(VerifyPurchaseListener listener) {
        verifier.setVerifyListener(listener);
        return instance;
    }

    public void verify(int src, Purchase purchase) {
        verifyOrder(src, purchase, null);
    }

    public void verifyOrder(final int purchaseCode, final Purchase purchase, final String expandInfo) {
        SkuDetails sku = null;
        // Takes the first sku of the purchase that has cached details.
        for (String skuItem : purchase.getSkus()) {
            sku = BillingManager.getInstance().getSkuDetails(skuItem);
            if (sku != null) break;
        }

        if (sku == null) {

            // If details are loaded but none match, the order is dropped with a log. If nothing is
            // loaded yet, inventory is queried when connected and one retry is scheduled three
            // seconds later.
            if (BillingManager.getInstance().skuDetailsMap != null
                    && !BillingManager.getInstance().skuDetailsMap.isEmpty()) {
                retryScheduled = false;
                log("[send] can not find the skuDetail of this order[" + purchase.getPurchaseToken() + "] - sku[" + purchase.getSkus().toString() + "]");
            } else {
                if (BillingManager.getInstance().ensureConnected()) {
                    BillingManager.getInstance().queryInAppInventory();
                    BillingManager.getInstance().querySubsInventory();
                }

                log("[send] skuDetail is null, 3 seconds later will try verify of this order[" + purchase.getPurchaseToken() + "] - sku[" + purchase.getSkus().toString() + "] again");

                if (!retryScheduled) {
                    retryScheduled = true;
                    TaskScheduler.getInstance().schedule(new Runnable() {
                        @Override
                        public void run() {
                            verifyOrder(purchaseCode, purchase, expandInfo);
                        }
                    }, 3000);
                }
            }
            return;
        }
        retryScheduled = false;

        String type = sku.getType();
        String productId = sku.getSku();
        String price = sku.getPrice();
        long priceAmountMicros = sku.getPriceAmountMicros();
        String priceCurrencyCode = sku.getPriceCurrencyCode();
        String orderId = purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        long purchaseTime = purchase.getPurchaseTime();
        verifier.verifyPurchase(purchaseCode, type, productId, price,
                priceAmountMicros, priceCurrencyCode, orderId, purchaseToken, purchaseTime, expandInfo);
    }

    /**
     * Adds no methods; it lets callers pass an OrderVerifier listener through this class.
     */
    public interface VerifyPurchaseListener extends OrderVerifier.VerifyListener {
    }
}
