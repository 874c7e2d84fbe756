/*
 * Stand-in for the vendor platform's application policy (EnterpriseDeviceManager
 * .getApplicationPolicy(), the container's, and the "application_policy" service behind
 * IApplicationPolicy). The device keeps one policy state, shared by every instance: force-stop,
 * clear-data and notification black lists, packages whose (un)installation is disabled, the
 * notification mode and the forced runtime permission states. Each black list or disabled entry
 * is kept with the uid of the admin whose ContextInfo set it; an admin lifts only its own, and
 * its deactivation (EnterpriseDeviceManager.adminDeactivated) lifts all of them, so a package
 * stays restricted while another admin restricts it. Installs and uninstalls go through the
 * host's package installer (host.PackageHost) and honour that state.
 */
package android.app.enterprise;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import com.sec.enterprise.AppIdentity;
import host.PackageHost;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;

public class ApplicationPolicy {

    private static final String TAG = "ApplicationPolicy";
    /** Runtime permission operations and states: 0 revoke (no forced state), 1 allow, 2 deny. */
    private static final int PERMISSION_REVOKE = 0;
    private static final int PERMISSION_DENY = 2;

    private static final Object lock = new Object();
    /** Each restricted package with the uids of the admins that restrict it. */
    private static final Map<String, Set<Integer>> forceStopBlackList = new HashMap<String, Set<Integer>>();
    private static final Map<String, Set<Integer>> clearDataBlackList = new HashMap<String, Set<Integer>>();
    private static final Map<String, Set<Integer>> notificationBlackList = new HashMap<String, Set<Integer>>();
    private static final Map<String, Set<Integer>> uninstallationDisabled = new HashMap<String, Set<Integer>>();
    private static final Map<String, Set<Integer>> installationDisabled = new HashMap<String, Set<Integer>>();
    private static final List<Map<String, Set<Integer>>> restrictions = Arrays.asList(forceStopBlackList,
            clearDataBlackList, notificationBlackList, uninstallationDisabled, installationDisabled);
    private static final Map<String, Map<String, Integer>> runtimePermissions =
            new HashMap<String, Map<String, Integer>>();
    private static int notificationMode;

    private final Context context;
    private final ContextInfo contextInfo;

    ApplicationPolicy(Context context, ContextInfo contextInfo) {
        this.context = context != null ? context : RuntimeEnvironment.getApplication();
        this.contextInfo = contextInfo;
    }

    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = PackageHost.readArchive(pm, apkPath);
        if (archive == null || archive.packageName == null || contains(installationDisabled, archive.packageName)) {
            Log.i(TAG, "install refused for " + contextInfo + ": " + apkPath);
            return false;
        }
        final int[] result = new int[1];
        PackageHost.installPackage(pm, Uri.fromFile(new File(apkPath)), new IPackageInstallObserver.Stub() {
            @Override
            public void packageInstalled(String packageName, int returnCode) {
                result[0] = returnCode;
            }
        }, PackageManager.INSTALL_REPLACE_EXISTING, context.getPackageName());
        return result[0] == 1;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        if (contains(uninstallationDisabled, packageName)) {
            Log.i(TAG, "uninstall refused for " + contextInfo + " (disabled): " + packageName);
            return false;
        }
        final int[] result = new int[1];
        PackageHost.deletePackage(context.getPackageManager(), packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int returnCode) {
                result[0] = returnCode;
            }
        }, keepData ? PackageManager.DELETE_KEEP_DATA : 0);
        return result[0] == 1;
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        change(uninstallationDisabled, Arrays.asList(packageName), true);
        Log.i(TAG, "uninstallation disabled for " + contextInfo + ": " + packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        change(uninstallationDisabled, Arrays.asList(packageName), false);
    }

    public void setApplicationInstallationDisabled(String packageName, boolean disabled) {
        change(installationDisabled, Arrays.asList(packageName), disabled);
    }

    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        return change(forceStopBlackList, packages, true);
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        return change(forceStopBlackList, packages, false);
    }

    public boolean addPackagesToClearDataBlackList(List<String> packages) {
        return change(clearDataBlackList, packages, true);
    }

    public boolean removePackagesFromClearDataBlackList(List<String> packages) {
        return change(clearDataBlackList, packages, false);
    }

    public boolean setApplicationNotificationMode(int mode) {
        synchronized (lock) {
            notificationMode = mode;
        }
        return true;
    }

    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        return change(notificationBlackList, packages, true);
    }

    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        return change(notificationBlackList, packages, false);
    }

    /** An installed package off the force-stop black list is stopped. */
    public boolean stopApp(String packageName) {
        boolean stopped = installed(packageName, 0) != null && !contains(forceStopBlackList, packageName);
        Log.i(TAG, "stopApp " + packageName + " -> " + stopped);
        return stopped;
    }

    /** An installed package off the clear-data black list has its data directory emptied. */
    public boolean wipeApplicationData(String packageName) {
        PackageInfo info = installed(packageName, 0);
        if (info == null || contains(clearDataBlackList, packageName)) {
            Log.i(TAG, "wipeApplicationData refused: " + packageName);
            return false;
        }
        if (info.applicationInfo != null && info.applicationInfo.dataDir != null) {
            File[] files = new File(info.applicationInfo.dataDir).listFiles();
            for (File file : files != null ? files : new File[0]) {
                delete(file);
            }
        }
        return true;
    }

    /** -1 when the package is not installed. */
    public int getApplicationVersionCode(String packageName) {
        PackageInfo info = installed(packageName, 0);
        return info == null ? -1 : info.versionCode;
    }

    public boolean isApplicationInstalled(String packageName) {
        return installed(packageName, 0) != null;
    }

    /** The permissions of the package forced into the given state (1 allowed, 2 denied). */
    public List<String> getRuntimePermissions(String packageName, int state) {
        return permissionsInState(packageName, state);
    }

    /**
     * Operation 0 revokes the forced state, 1 forces allow, 2 forces deny; a null list means every
     * permission the package requests. 0 on success, -1 for a package not installed, -2 for an
     * unknown operation.
     */
    public int applyRuntimePermissions(AppIdentity app, List<String> permissions, int operation) {
        String packageName = app == null ? null : app.getPackageName();
        PackageInfo info = installed(packageName, PackageManager.GET_PERMISSIONS);
        if (info == null) {
            return -1;
        }
        if (operation < PERMISSION_REVOKE || operation > PERMISSION_DENY) {
            return -2;
        }
        if (permissions == null) {
            permissions = info.requestedPermissions == null
                    ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
        }
        synchronized (lock) {
            Map<String, Integer> states = runtimePermissions.get(packageName);
            if (states == null) {
                runtimePermissions.put(packageName, states = new HashMap<String, Integer>());
            }
            for (String permission : permissions) {
                if (operation == PERMISSION_REVOKE) {
                    states.remove(permission);
                } else {
                    states.put(permission, operation);
                }
            }
        }
        Log.i(TAG, "runtime permissions " + packageName + " op " + operation + ": " + permissions);
        return 0;
    }

    static List<String> permissionsInState(String packageName, int state) {
        List<String> result = new ArrayList<String>();
        synchronized (lock) {
            Map<String, Integer> states = runtimePermissions.get(packageName);
            if (states != null) {
                for (Map.Entry<String, Integer> entry : states.entrySet()) {
                    if (entry.getValue() == state) {
                        result.add(entry.getKey());
                    }
                }
            }
        }
        return result;
    }

    private PackageInfo installed(String packageName, int flags) {
        try {
            return packageName == null ? null : context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean contains(Map<String, Set<Integer>> restricted, String packageName) {
        synchronized (lock) {
            return restricted.containsKey(packageName);
        }
    }

    /** Adds or removes every package for this admin's uid; false for no package. */
    private boolean change(Map<String, Set<Integer>> restricted, List<String> packages, boolean add) {
        if (packages == null || packages.isEmpty()) {
            return false;
        }
        synchronized (lock) {
            for (String packageName : packages) {
                Set<Integer> admins = restricted.get(packageName);
                if (add) {
                    if (admins == null) {
                        restricted.put(packageName, admins = new LinkedHashSet<Integer>());
                    }
                    admins.add(contextInfo.mCallerUid);
                } else if (admins != null && admins.remove(contextInfo.mCallerUid) && admins.isEmpty()) {
                    restricted.remove(packageName);
                }
            }
        }
        return true;
    }

    /** Lifts every restriction that the admins of these uids set. */
    static void lift(Set<Integer> uids) {
        synchronized (lock) {
            for (Map<String, Set<Integer>> restricted : restrictions) {
                for (Iterator<Set<Integer>> admins = restricted.values().iterator(); admins.hasNext();) {
                    Set<Integer> uidsOfPackage = admins.next();
                    uidsOfPackage.removeAll(uids);
                    if (uidsOfPackage.isEmpty()) {
                        admins.remove();
                    }
                }
            }
        }
        Log.i(TAG, "restrictions of admin uids " + uids + " lifted");
    }

    /** A new device (the harness's boot): nothing restricted. */
    public static void reset() {
        synchronized (lock) {
            for (Map<String, Set<Integer>> restricted : restrictions) {
                restricted.clear();
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        file.delete();
    }
}
