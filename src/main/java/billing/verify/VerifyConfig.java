/*
 * Keeps the library's settings in static fields. The setters change them, and other classes such
 * as BillingLogger read them on each call, so a change takes effect from the next read.
 */
package billing.verify;

public class VerifyConfig {
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";
    // setEnvironment value for the debug environment: no subscription cache
    public static final int ENVIRONMENT_DEBUG = 1;

    private static final String SDK_VERSION = "1.0.0";
    // how long a pending order is polled before its verification is finished
    private static final long MAX_VERIFY_TIME = 60 * 1000;

    private static boolean logEnabled = false;
    private static boolean autoVerify = false;
    /**
     * The default 0 is not ENVIRONMENT_DEBUG, so BillingLogger.isDebug stays false until
     * setEnvironment(1) is called.
     */
    private static int environment = 0;

    public static void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static void setAutoVerify(boolean enable) {
        autoVerify = enable;
    }

    /**
     * Always returns true; no field or setter in this class affects it.
     */
    public static boolean isAutoConsume() {
        return true;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static void setEnvironment(int env) {
        environment = env;
    }

    public static int getEnvironment() {
        return environment;
    }

    public static long getMaxVerifyTime() {
        return MAX_VERIFY_TIME;
    }
}
