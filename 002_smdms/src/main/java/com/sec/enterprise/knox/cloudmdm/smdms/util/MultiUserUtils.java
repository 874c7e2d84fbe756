/*
 * Looks up a package's ApplicationInfo as installed for a specific user id through the
 * PackageFlags package-manager wrapper.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.util;

import android.content.pm.ApplicationInfo;
import android.os.RemoteException;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.PackageFlags;

public class MultiUserUtils {
    private static final String TAG = ("[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:" + MultiUserUtils.class.getSimpleName());

    /**
     * Returns null when packageName is null or the wrapper call throws RemoteException, which is
     * printed to standard error rather than sent through Logger.
     */
    public static ApplicationInfo getAppInfoForUser(String packageName, int userId) {
        ApplicationInfo applicationInfo = null;
        if (packageName != null) {
            try {
                applicationInfo = PackageFlags.getPackageManagerWrapper().getApplicationInfo(packageName, 0, userId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return applicationInfo;
            }
        }
        return applicationInfo;
    }
}
