/*
 * Holds, in public static fields, the device details and server addresses that the verify code
 * reads. Every field except gaid stays null until something assigns it.
 */
package billing.verify.config;

public class AppConfig {
    // device and app, filled in by PurchaseVerifier.init
    public static String platform;
    public static String language;
    public static String country;
    public static String osVersion;
    public static String model;
    public static String packageName;
    public static String appVersion;
    public static String gaid = "";

    // verify server addresses, assigned by the app
    public static String verifyUrl;
    public static String verifySubsUrl;
    public static String retryVerifyUrl;
    public static String retryVerifySubsUrl;
    public static String subscriptionVerifyUrl;
}
