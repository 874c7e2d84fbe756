/*
 * Stand-in for the vendor platform's enterprise licence manager and the licence server behind
 * it. The server refuses every key, so activateLicense always answers with the status broadcast
 * edm.intent.action.license.status to the calling app: status "fail", a non-zero error code
 * (ERROR_INVALID_KEY for a missing key, ERROR_REFUSED for any other) and no licence permissions.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
    public static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
    public static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.license.errorcode";
    public static final int ERROR_INVALID_KEY = 201;
    public static final int ERROR_REFUSED = 301;

    private static EnterpriseLicenseManager instance;
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseLicenseManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new EnterpriseLicenseManager(app != null ? app : context);
        }
        return instance;
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent(ACTION_LICENSE_STATUS);
        status.setPackage(context.getPackageName());
        status.putExtra(EXTRA_LICENSE_STATUS, "fail");
        status.putExtra(EXTRA_LICENSE_ERROR_CODE,
                licenseKey == null || licenseKey.isEmpty() ? ERROR_INVALID_KEY : ERROR_REFUSED);
        context.sendBroadcast(status);
    }
}
