/*
 * Stand-in for the vendor platform's Knox licence manager and the licence server behind it. The
 * server refuses every key, so activateLicense always answers with the status broadcast
 * edm.intent.action.knox_license.status to the calling app: status "fail" and a non-zero error
 * code (ERROR_INVALID_KEY for a missing key, ERROR_REFUSED for any other).
 */
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "edm.intent.action.knox_license.status";
    public static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.knox_license.status";
    public static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.knox_license.errorcode";
    public static final int ERROR_INVALID_KEY = 201;
    public static final int ERROR_REFUSED = 301;

    private static KnoxEnterpriseLicenseManager instance;
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized KnoxEnterpriseLicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new KnoxEnterpriseLicenseManager(context.getApplicationContext());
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
