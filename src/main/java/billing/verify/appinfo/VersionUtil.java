/*
 * Returns the installed app's versionName, or an empty string if the lookup throws.
 */
package billing.verify.appinfo;

import android.content.Context;

public class VersionUtil {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
