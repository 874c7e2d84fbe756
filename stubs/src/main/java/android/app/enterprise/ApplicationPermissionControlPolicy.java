/*
 * Stand-in for the vendor platform's application permission control policy
 * (EnterpriseDeviceManager.getApplicationPermissionControlPolicy()): which permissions a package
 * holds, i.e. those its package record marks granted plus those an admin forced allowed through
 * ApplicationPolicy.applyRuntimePermissions, less those forced denied.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;

public class ApplicationPermissionControlPolicy {

    private final Context context;

    ApplicationPermissionControlPolicy(Context context) {
        this.context = context;
    }

    public List<String> getApplicationGrantedPermissions(String packageName) {
        List<String> granted = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] requested = info.requestedPermissions;
            int[] flags = info.requestedPermissionsFlags;
            for (int i = 0; requested != null && i < requested.length; i++) {
                if (flags != null && i < flags.length
                        && (flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    granted.add(requested[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return granted;
        }
        for (String permission : ApplicationPolicy.permissionsInState(packageName, 1)) {
            if (!granted.contains(permission)) {
                granted.add(permission);
            }
        }
        granted.removeAll(ApplicationPolicy.permissionsInState(packageName, 2));
        return granted;
    }
}
