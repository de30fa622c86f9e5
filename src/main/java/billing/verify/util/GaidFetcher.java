/*
 * Gets the Google advertising id for the app. isGooglePlayServicesAvailable checks that the Play
 * services package is installed. fetch calls AdvertisingIdClient by reflection on a new thread and
 * passes the id to the callback on that same thread.
 */
package billing.verify.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GaidFetcher {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    // Play services' advertising id client, present only when the app carries it
    private static final String ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Called on the worker thread that fetch starts, not on the main thread.
     */
    public interface GaidCallback {
        void onGaid(String gaid);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Flags 0 ask for no extra package data. An absent package throws
            // NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // the id is read off the main thread, as Play services requires
    public static void fetch(final Context context, final GaidCallback callback) {
        // Each call starts its own thread, so two calls fetch twice in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> client = Class.forName(ID_CLIENT);
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    callback.onGaid((String) info.getClass().getMethod("getId").invoke(info));
                } catch (Throwable e) {
                    BillingLogger.error("SDK_GaidFetcher", "gaid unavailable: " + e);
                }
            }
        }).start();
    }
}
