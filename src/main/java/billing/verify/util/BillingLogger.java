/*
 * Writes to Android's Log at info, debug or error level only while VerifyConfig.isLogEnabled is
 * true. Logging is therefore off unless the app turns it on.
 */
package billing.verify.util;

import android.util.Log;

import billing.verify.VerifyConfig;

public class BillingLogger {

    public static void info(String tag, String msg) {
        if (VerifyConfig.isLogEnabled()) {
            Log.i(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        if (VerifyConfig.isLogEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (VerifyConfig.isLogEnabled()) {
            Log.e(tag, msg);
        }
    }

    /**
     * True only after VerifyConfig.setEnvironment(ENVIRONMENT_DEBUG); the default environment 0
     * gives false.
     */
    public static boolean isDebug() {
        return VerifyConfig.getEnvironment() == VerifyConfig.ENVIRONMENT_DEBUG;
    }
}
