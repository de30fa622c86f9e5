/*
 * Calls Adjust.getAdid by reflection. A missing class, any thrown error, or a null id all give an
 * empty string.
 */
package billing.verify.appinfo;

public class AdjustTracker {
    // the Adjust SDK, present only when the app carries it
    private static final String ADJUST = "com.adjust.sdk.Adjust";

    public static String getAdjustId() {
        try {
            Object adid = Class.forName(ADJUST).getMethod("getAdid").invoke(null);
            return adid == null ? "" : (String) adid;
        } catch (Throwable e) {
            return "";
        }
    }
}
