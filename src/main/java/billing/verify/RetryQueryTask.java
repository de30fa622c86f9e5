/*
 * Delayed task that repeats a subscription validity check once, with retry turned off, using the
 * SKU, token and listener kept in the given callback.
 */
package billing.verify;

class RetryQueryTask implements Runnable {
        SubscriptionCallback callback;

        RetryQueryTask(SubscriptionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Passing false makes a second server code 100 reach the listener as a failure instead
            // of scheduling another try.
            callback.manager.checkSubscriptionValid(callback.subscriptionId, callback.purchaseToken, callback.listener, false);
            callback.manager.logInfo("[isValidSubscription] 重试订阅查询请求");
        }
    }
