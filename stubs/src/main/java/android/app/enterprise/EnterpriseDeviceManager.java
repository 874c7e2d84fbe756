/*
 * Stand-in for the vendor platform's enterprise device manager, getSystemService
 * ("enterprise_policy"). Device admins are the host's: activation goes to the app's
 * DevicePolicyManager (Robolectric's), so isAdminActive and DevicePolicyManager.getActiveAdmins
 * read the same list, and the admin receiver gets DEVICE_ADMIN_ENABLED / DISABLED. Proxy admins,
 * admin removability and the MyKnox admin are kept here for the whole device. Deactivating an
 * admin lifts the application policies it set (adminDeactivated).
 */
package android.app.enterprise;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.ProxyDeviceAdminInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Shadows;

public class EnterpriseDeviceManager {

    public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

    /** The enterprise SDK level of this platform. */
    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_5_6
    }

    private static final String TAG = "EnterpriseDeviceManager";
    private static final Map<Integer, ProxyDeviceAdminInfo> proxyAdmins = new LinkedHashMap<Integer, ProxyDeviceAdminInfo>();
    private static final Map<Integer, Boolean> adminRemovable = new HashMap<Integer, Boolean>();
    private static String myKnoxAdmin;

    private final Context context;
    private final ContextInfo contextInfo;

    public EnterpriseDeviceManager(Context context) {
        this(context, null, null);
    }

    public EnterpriseDeviceManager(Context context, ContextInfo contextInfo, Handler handler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.contextInfo = contextInfo != null ? contextInfo : new ContextInfo(Process.myUid());
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(context, contextInfo);
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy(contextInfo);
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return new BasePasswordPolicy(contextInfo);
    }

    public ApplicationPermissionControlPolicy getApplicationPermissionControlPolicy() {
        return new ApplicationPermissionControlPolicy(context);
    }

    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_6;
    }

    public boolean isAdminActive(ComponentName admin) {
        return dpm().isAdminActive(admin);
    }

    public void setActiveAdmin(ComponentName admin, boolean refreshing) {
        activate(admin);
    }

    public void activateAdminForUser(ComponentName admin, boolean force, int userId) {
        Log.i(TAG, "activate " + admin + " for user " + userId);
        activate(admin);
    }

    public void removeActiveAdmin(ComponentName admin) {
        deactivate(admin);
    }

    public void deactivateAdminForUser(ComponentName admin, int userId) {
        Log.i(TAG, "deactivate " + admin + " for user " + userId);
        deactivate(admin);
    }

    /** Marks the admin this manager acts for (its ContextInfo uid) removable or not. */
    public boolean setAdminRemovable(boolean removable) {
        synchronized (adminRemovable) {
            adminRemovable.put(contextInfo.mCallerUid, removable);
        }
        Log.i(TAG, "admin uid " + contextInfo.mCallerUid + " removable " + removable);
        return true;
    }

    /** Registers a proxy admin under uid; false when uid already has one. */
    public boolean addProxyAdmin(ProxyDeviceAdminInfo info, int uid, ComponentName parent, int userId) {
        synchronized (proxyAdmins) {
            if (info == null || proxyAdmins.containsKey(uid)) {
                return false;
            }
            proxyAdmins.put(uid, info);
        }
        Log.i(TAG, "proxy admin added uid " + uid + " " + info.getComponent() + " parent " + parent);
        return true;
    }

    /** Replaces the proxy admin of uid; false when uid has none. */
    public boolean updateProxyAdmin(ProxyDeviceAdminInfo info, int uid, ComponentName parent, int userId) {
        synchronized (proxyAdmins) {
            if (info == null || !proxyAdmins.containsKey(uid)) {
                return false;
            }
            proxyAdmins.put(uid, info);
        }
        Log.i(TAG, "proxy admin updated uid " + uid + " " + info.getComponent());
        return true;
    }

    public boolean removeProxyAdmin(int uid) {
        synchronized (proxyAdmins) {
            return proxyAdmins.remove(uid) != null;
        }
    }

    /** The proxy admins whose uid is in userId; all of them for a negative userId. */
    public List<ProxyDeviceAdminInfo> getProxyAdmins(int userId) {
        List<ProxyDeviceAdminInfo> result = new ArrayList<ProxyDeviceAdminInfo>();
        synchronized (proxyAdmins) {
            for (Map.Entry<Integer, ProxyDeviceAdminInfo> entry : proxyAdmins.entrySet()) {
                if (userId < 0 || UserHandle.getUserId(entry.getKey()) == userId) {
                    result.add(entry.getValue());
                }
            }
        }
        return result;
    }

    /** Makes the named installed package the MyKnox admin; false for a package not installed. */
    public boolean setMyKnoxAdmin(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
        synchronized (adminRemovable) {
            myKnoxAdmin = packageName;
        }
        Log.i(TAG, "MyKnox admin " + packageName);
        return true;
    }

    /** Lifts the application policies set by the admin's package uid or by its proxy admin uids. */
    public static void adminDeactivated(Context context, ComponentName admin) {
        Set<Integer> uids = new HashSet<Integer>();
        try {
            uids.add(context.getPackageManager().getApplicationInfo(admin.getPackageName(), 0).uid);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "admin package not installed: " + admin);
        }
        synchronized (proxyAdmins) {
            for (Map.Entry<Integer, ProxyDeviceAdminInfo> entry : proxyAdmins.entrySet()) {
                if (admin.equals(entry.getValue().getComponent())) {
                    uids.add(entry.getKey());
                }
            }
        }
        ApplicationPolicy.lift(uids);
    }

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void activate(ComponentName admin) {
        if (!dpm().isAdminActive(admin)) {
            Shadows.shadowOf(dpm()).setActiveAdmin(admin);
            context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        }
    }

    private void deactivate(ComponentName admin) {
        if (dpm().isAdminActive(admin)) {
            dpm().removeActiveAdmin(admin);
            adminDeactivated(context, admin);
            context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        }
    }
}
