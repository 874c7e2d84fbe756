/*
 * Stand-in for the express app's manager service (bound at
 * com.sec.enterprise.knox.express.intent.action.MY_KNOX_MANAGER_SERVICE): the binder the host
 * hands to that bind. It installs and uninstalls through the host's (Robolectric's) package
 * manager and answers locations from the location manager's last known fixes.
 */
package com.sec.enterprise.knox.express.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

public class ExpressService extends ExpressServiceStub {

    private final Context context;

    public ExpressService(Context context) {
        this.context = context;
    }

    @Override
    public boolean remoteInstall(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = apkPath == null ? null : pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return false;
        }
        boolean replacing = isInstalled(info.packageName);
        shadowOf(pm).installPackage(info);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null));
        added.putExtra(Intent.EXTRA_REPLACING, replacing);
        context.sendBroadcast(added);
        if (replacing) {
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, added.getData()));
        }
        return true;
    }

    @Override
    public boolean remoteUninstall(String packageName) {
        if (packageName == null || !isInstalled(packageName)) {
            return false;
        }
        final int[] code = {0};
        PackageManager pm = context.getPackageManager();
        pm.deletePackage(packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int returnCode) {
                code[0] = returnCode;
            }
        }, 0);
        // The system finishes the delete at once (the host package manager runs the result).
        shadowOf(pm).doPendingUninstallCallbacks();
        return code[0] == 1;
    }

    @Override
    public Location getLocation(String mode) {
        if (!"GET_LAST".equals(mode) && !"GET_UPDATE".equals(mode)) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
