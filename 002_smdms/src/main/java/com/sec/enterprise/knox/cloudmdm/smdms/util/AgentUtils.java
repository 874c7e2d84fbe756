/*
 * Builds the agent's identifying user-agent string from package, device and SDK details, and adds
 * small helpers: dotted version comparison, chunked and thread logging, a toast, Knox admin
 * activation and a package-flavor check. Package, SDK and admin lookup failures are caught, logged
 * through Logger and turned into a fallback value or an omitted segment, while the version
 * comparisons let number-parsing errors propagate.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.util;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.widget.Toast;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.SystemPropertyUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceInfo;

public final class AgentUtils {
    public static String appSecretExtra = "com.sec.enterprise.knox.intent.extra.APP_SECRET";
    private static final String TAG = ("[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:Utils");

    /**
     * Returns the installed versionName of packageName, or an empty string when the package is not
     * found.
     */
    public static String getVersionName(Context context, String packageName) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Exception = " + e);
        }
        return versionName;
    }

    /**
     * Yields "UMCJSAgent/<version> (<model>) SAFE-<x.y> KNOX-<a.b> <locale>"; a failed version
     * lookup leaves nothing after the slash, an unset model property gives "NA", and a failed SDK
     * lookup drops that whole segment.
     */
    public static final String getUserAgent(Context context) {
        StringBuilder sb = new StringBuilder("UMCJSAgent/");
        try {
            sb.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Exception = " + e);
        }
        sb.append(" (");
        sb.append(SystemPropertyUtil.get("ro.product.model", "NA"));
        sb.append(")");
        appendEnterpriseSdkVersion(context, sb);
        appendKnoxSdkVersion(context, sb);
        String device_locale = DeviceInfo.getDefaultDeviceInfo(context).getLocale();
        sb.append(' ');
        sb.append(device_locale);
        return sb.toString();
    }

    private static void appendEnterpriseSdkVersion(Context context, StringBuilder sb) {
        try {
            // Strips the enum prefix and turns underscores into dots, so a name such as
            // ENTERPRISE_SDK_VERSION_5_6 becomes "5.6".
            String version = new EnterpriseDeviceManager(context).getEnterpriseSdkVer().toString().replace("ENTERPRISE_SDK_VERSION_", "").replaceAll("_", ".");
            sb.append(" SAFE-").append(version);
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }
    }

    private static void appendKnoxSdkVersion(Context context, StringBuilder sb) {
        try {
            // Same conversion with the Knox prefix; any exception, including a null version, skips
            // the KNOX segment.
            String version = EnterpriseKnoxManager.getInstance().getVersion().toString().replace("KNOX_ENTERPRISE_SDK_VERSION_", "").replaceAll("_", ".");
            sb.append(" KNOX-").append(version);
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }
    }

    /**
     * Compares numeric segments left to right and is true only when target is strictly higher; on
     * an equal shared prefix the longer string wins, so "1.2.3" vs "1.2" is true, "1.2" vs "1.2"
     * is false and "1.2.0" vs "1.2" is true. A non-numeric segment throws NumberFormatException.
     */
    public static boolean isNewerThan(String target, String compare) {
        String[] tar = target.trim().split("\\.");
        String[] comp = compare.trim().split("\\.");
        int loopNum = tar.length < comp.length ? tar.length : comp.length;
        for (int i = 0; i < loopNum; i++) {
            if (Integer.parseInt(tar[i]) > Integer.parseInt(comp[i])) {
                return true;
            }
            if (Integer.parseInt(tar[i]) < Integer.parseInt(comp[i])) {
                return false;
            }
        }
        if (tar.length > comp.length) {
            return true;
        }
        return false;
    }

    /**
     * True when target is lower than or equal to compare, the exact negation of isNewerThan for
     * the same inputs: "1.2" vs "1.2.0" is true, "1.2.0" vs "1.2" is false.
     */
    public static boolean isNotNewerThan(String target, String compare) {
        String[] tar = target.trim().split("\\.");
        String[] comp = compare.trim().split("\\.");
        int loopNum = tar.length < comp.length ? tar.length : comp.length;
        for (int i = 0; i < loopNum; i++) {
            if (Integer.parseInt(comp[i]) > Integer.parseInt(tar[i])) {
                return true;
            }
            if (Integer.parseInt(comp[i]) < Integer.parseInt(tar[i])) {
                return false;
            }
        }
        if (comp.length >= tar.length) {
            return true;
        }
        return false;
    }

    public static final void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void logThreadInfo(String tag) {
        Logger.debug(tag, "============================ Printing the current thread info ============================");
        Logger.debug(tag, "Below log is running in the thread id : " + Thread.currentThread().getId());
        Logger.debug(tag, "Below log is running in the thread name : " + Thread.currentThread().getName());
        Logger.debug(tag, "Priority : " + Thread.currentThread().getPriority());
        Logger.debug(tag, "============================ ================================ ============================");
    }

    public static void logLongMessage(String tag, String msg) {
        Logger.system(tag, "@superLog ###################################################################");
        // Runs length/1000 + 1 passes at system priority: 2500 characters log 0–1000, 1000–2000
        // and 2000–2500, while an exact multiple such as 2000 ends with an empty chunk.
        for (int j = 0; j <= msg.length() / 1000; j++) {
            int k = (j + 1) * 1000;
            if (k > msg.length()) {
                k = msg.length();
            }
            Logger.system(tag, msg.substring(j * 1000, k));
        }
        Logger.system(tag, "@superLog END ###################################################################");
    }

    public static void activateKnoxAdmin(Context appContext, String packageName) {
        boolean result = false;
        Logger.debug(TAG, "@setMyKnoxAdmin");
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) appContext.getSystemService("enterprise_policy");
        try {
            result = edm.setMyKnoxAdmin(packageName);
        } catch (Error e) {
            Logger.debug(TAG, "setMyKnoxAdmin Error : " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e2) {
            Logger.debug(TAG, "setMyKnoxAdmin Exception : " + e2.getMessage());
            e2.printStackTrace();
        }
        Logger.debug(TAG, "@setMyKnoxAdmin , result = " + result);
    }

    /**
     * True only when UMCJSAgentApp.isMyKnox is set and the application's package name does not
     * contain "global".
     */
    public static boolean isNonGlobalPackage(Context context) {
        if (!UMCJSAgentApp.isMyKnox || UMCJSAgentApp.getInstance().getApplicationContext().getPackageName().contains("global")) {
            return false;
        }
        return true;
    }
}
