/*
 * Represents one cloud MDM admin and ties its app-side record (MDM URL, UID, component, managed
 * users) to an optional platform proxy device admin. Static factories either register a new proxy
 * admin with the enterprise device manager, activate it and make it non-removable, or reuse an
 * already active local device admin found by package name; most of them return null when that step
 * fails. Instances then serve permission checks, per-user ContextInfo objects, the managed-user
 * list and a handler for policy work, and deleteAdmin reverses the registration. Whether a proxy
 * record exists decides how permissions are checked and whether removal touches the platform.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin;

import android.app.admin.DevicePolicyManager;
import android.app.admin.ProxyDeviceAdminInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.ContextInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.codes.UserHandleUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.util.MultiUserUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.PolicyScriptHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Admin wraps both UMC and Platform Admin. It provide UMC Admin specific
 * details and configuration.
 *
 */

public class Admin {
    /**
     * Built once at class load from the current user ID and process suffix, so log lines from
     * different users or processes can be told apart.
     */
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:Admin";

    /**
     * Owning manager; supplies the shared EnterpriseDeviceManager, the context, the default policy
     * listener, the dummy parent component and the shared handler.
     */
    AdminManager mManager;

    /**
     * Proxy admin record registered with the platform; it stays null for admins built without one,
     * which makes checkPermission ask PackageManager instead and makes removeAdmin do nothing.
     */
    private ProxyDeviceAdminInfo mPlatformAdminInfo;

    /**
     * App-side record; deleteAdmin sets it to null, after which every method that reads it throws
     * NullPointerException.
     */
    private AdminInfo mAppAdminInfo;

    private PolicyScriptHandler mPolicyScriptHandler;

    /**
     * Handler on this admin's own thread, created lazily by getThreadContext and quit by
     * deleteAdmin.
     */
    private Handler mPolicyApplierThreadContext;

    /**
     * Starts false and is not reassigned in this class, so getThreadContext gives each admin its
     * own thread.
     */
    private boolean bShareCommonThreadAllAdmins = false;

    EnterpriseDeviceManager mEDM = null;

    /**
     * Constructor for admins backed by a proxy record; the policy script handler gets a
     * back-reference to this admin and the manager's default listener.
     */
    Admin(AdminManager manager, ProxyDeviceAdminInfo adminInfo, AdminInfo appAdminInfo) {
        mManager = manager;
        mEDM = manager.getEDM();
        mPlatformAdminInfo = adminInfo;
        mAppAdminInfo = appAdminInfo;
        mPolicyScriptHandler = new PolicyScriptHandler(this);
        mPolicyScriptHandler.setPolicyListener(mManager.getDefaultPolicyListener());
    }

    /**
     * Constructor without a proxy record, so mPlatformAdminInfo stays null.
     */
    Admin(AdminManager manager, AdminInfo appAdminInfo) {
        mManager = manager;
        mEDM = manager.getEDM();
        mAppAdminInfo = appAdminInfo;
        mPolicyScriptHandler = new PolicyScriptHandler(this);
        mPolicyScriptHandler.setPolicyListener(mManager.getDefaultPolicyListener());
    }

    /**
     * The MDM URL doubles as the admin's identifier.
     */
    public String id() {
        return mAppAdminInfo.mMDMUrl;
    }

    /**
     * Registers and activates a proxy admin under the caller's UID and component first; an Admin
     * is built only if addAdmin returns a record, otherwise null is returned.
     */
    static Admin createCloudAdminInstance(AdminManager manager, String MDMUrl, String appName,
            byte[] appIcon,
            String appDesc, int appUId, ComponentName componentName, String[] requestedPermission) {
        Admin admin = null;
        ProxyDeviceAdminInfo mPlatformAdminInfo = addAdmin(manager, appUId, componentName,
                appName,
                appIcon,
                appDesc, requestedPermission);
        if (mPlatformAdminInfo != null) {
            AdminInfo appAdminInfo = new AdminInfo(MDMUrl, appUId, componentName, null);
            admin = new Admin(manager, mPlatformAdminInfo, appAdminInfo);
            Logger.debug(TAG, "createCloudAdminInstance - UMC Admin Added for Admin UID = "
                    + appUId);
        }
        return admin;
    }

    /**
     * Makes no platform calls and builds an Admin without a proxy record, so it always returns an
     * instance whose permission checks go to PackageManager.
     */
    static Admin createCloudAdminInstance(AdminManager manager, String MDMUrl, int appUId,
            ComponentName componentName) {

        Admin admin = null;

        Logger.debug(TAG, "createCloudAdminInstance with PDAI");

        AdminInfo appAdminInfo = new AdminInfo(MDMUrl, appUId, componentName, null);
        admin = new Admin(manager, appAdminInfo);

        Logger.debug(TAG, "createCloudAdminInstance - UMC Admin Added for Admin UID = "
                + appUId);

        return admin;
    }

    /**
     * Reuses the UID of an already active device admin of localAdminPackageName but registers the
     * proxy under a component moved to localAdminComponentPackageName; returns null when no such
     * active admin exists or addAdmin fails.
     */
    static Admin createCloudAdminInstanceSharingOwnershipWithLocalAdmin(AdminManager manager,
            String MDMUrl,
            String appName,
            byte[] appIcon, String appDesc, String localAdminPackageName,
            String[] requestedPermissions, String localAdminComponentPackageName) {

        Admin admin = null;
        PackageAdminInfo packageAdminInfo = getPackageAdminInfo(manager, localAdminPackageName);
        if (packageAdminInfo != null) {

            // to get the component for Dummy Admin
            packageAdminInfo.adminCN = new ComponentName(localAdminComponentPackageName,
                    packageAdminInfo.adminCN.getClassName());

            // The component keeps its class name but takes the new package, so pkgA/pkgA.Receiver
            // becomes pkgB/pkgA.Receiver, while the UID passed on is still the local admin's.
            ProxyDeviceAdminInfo mPlatformAdminInfo = addAdmin(manager, packageAdminInfo.adminUId,
                    packageAdminInfo.adminCN, appName, appIcon, appDesc, requestedPermissions);

            if (mPlatformAdminInfo != null) {
                AdminInfo appAdminInfo = new AdminInfo(MDMUrl, packageAdminInfo.adminUId,
                        packageAdminInfo.adminCN, null);
                admin = new Admin(manager, mPlatformAdminInfo, appAdminInfo);

                Logger.debug(
                        TAG,
                        "createCloudAdminInstanceSharingOwnershipWithLocalAdmin - UMC Admin Added for Admin UID = "
                                + packageAdminInfo.adminUId);

            }
        }

        return admin;
    }

    /**
     * Wraps an active local device admin without registering any proxy record, so deleteAdmin will
     * not touch the platform for it; returns null when no active admin of that package is found.
     */
    static Admin createCloudAdminInstanceSharingOwnershipWithLocalAdminWithoutProxyAdmin(
            AdminManager manager,
            String MDMUrl, String localAdminPackageName) {

        Admin admin = null;
        PackageAdminInfo packageAdminInfo = getPackageAdminInfo(manager, localAdminPackageName);
        if (packageAdminInfo != null) {

            AdminInfo appAdminInfo = new AdminInfo(MDMUrl, packageAdminInfo.adminUId,
                    packageAdminInfo.adminCN, null);
            // The null proxy record selects the PackageManager path in checkPermission and the
            // no-op path in removeAdmin.
            admin = new Admin(manager, null, appAdminInfo);
            Logger.debug(
                    TAG,
                    "createCloudAdminInstanceSharingOwnershipWithLocalAdminWithoutProxyAdmin - UMC Admin Added for Admin UID = "
                            + packageAdminInfo.adminUId);
        }
        return admin;
    }

    /**
     * Clears managed users, removes the platform registration for the calling user, stops this
     * admin's own thread and drops both records; the object must not be used afterwards.
     */
    public void deleteAdmin() {
        Logger.debug(TAG, "Admin " + id() + " Delete - Start");
        // Users are cleared first, while mAppAdminInfo is still set; it becomes null a few steps
        // later.
        removeAllUsers();

        removeAdmin(mAppAdminInfo.mAdminUId, mAppAdminInfo.mCN, UserHandleUtil.myUserId());
        // The admin's own handler thread, if it has one, ends once its queued work is done.
        if (mPolicyApplierThreadContext != null) {
            mPolicyApplierThreadContext.getLooper().quitSafely();
        }
        mAppAdminInfo = null;
        mPlatformAdminInfo = null;

        Logger.debug(TAG, "Admin " + " Delete - Complete");
    }

    /**
     * Re-registers the proxy with the same label, icon and description but a new permission list,
     * and pushes those values to child proxy admins too. Needs a proxy record: with
     * mPlatformAdminInfo null the label lookup throws NullPointerException. Returns true whenever
     * it does not throw.
     */
    public boolean updateAdminPermission(String[] requestedPermission) {
        PackageManager pm = mManager.getContext().getPackageManager();
        mPlatformAdminInfo = updateAdmin(mManager, mAppAdminInfo.mAdminUId, mAppAdminInfo.mCN,
                mAppAdminInfo.mMDMUrl, mPlatformAdminInfo.getLabel(pm),
                mPlatformAdminInfo.getIcon(),
                mPlatformAdminInfo.getDescription(pm), requestedPermission);
        Logger.debug(TAG, "updateAdminPermission for UID = " + mAppAdminInfo.mAdminUId +
                " Permissions = " + Arrays.toString(requestedPermission));
        return true;
    }

    /**
     * Adding the same user twice stores it twice; each removeUser call drops only the first
     * matching entry.
     */
    public void addUser(String user) {
        if (mAppAdminInfo.mManagedUsers != null) {
            mAppAdminInfo.mManagedUsers.add(user);

            Logger.debug(TAG, "User Added for Admin UID = " + mAppAdminInfo.mAdminUId
                    + " user = " + user);
        }
    }

    public void removeUser(String user) {
        if (mAppAdminInfo.mManagedUsers != null) {
            mAppAdminInfo.mManagedUsers.remove(user);

            Logger.debug(TAG, "User Removed for Admin UID = " + mAppAdminInfo.mAdminUId
                    + " user = " + user);
        }
    }

    public boolean isUserExist(String enterprise, String user) {
        return mAppAdminInfo.mManagedUsers != null
                && mAppAdminInfo.mManagedUsers.contains(user);
    }

    public boolean hasManagedUsers() {
        return mAppAdminInfo.mManagedUsers != null
                && mAppAdminInfo.mManagedUsers.size() > 0;
    }

    public void removeAllUsers() {
        if (mAppAdminInfo.mManagedUsers != null) {
            // iterate backwards since removeUser shrinks the list
            for (int i = mAppAdminInfo.mManagedUsers.size() - 1; i >= 0; i--) {
                // Each pass removes one entry, so at index i the list holds exactly i + 1 items
                // and get(i) stays in range; after size passes the list is empty even with
                // duplicate names.
                removeUser(mAppAdminInfo.mManagedUsers.get(i));
            }
        }
    }

    /**
     * Returns the admin's own list, not a copy, so callers that modify it change the admin's
     * users.
     */
    public List<String> getAllManagedUsers() {
        return mAppAdminInfo.mManagedUsers != null ? mAppAdminInfo.mManagedUsers : null;
    }

    public AdminManager getManager() {
        return mManager;
    }

    public PolicyScriptHandler getPolicyScriptHandler() {
        return mPolicyScriptHandler;
    }

    public AdminInfo getAppAdminInfo() {
        return mAppAdminInfo;
    }

    public ProxyDeviceAdminInfo getPlatformAdminInfo() {
        return mPlatformAdminInfo;
    }

    public ComponentName getComponentName() {
        return mAppAdminInfo.mCN;
    }

    public int getAdminUid() {
        return mAppAdminInfo.mAdminUId;
    }

    /**
     * Without a user ID the context targets the calling process's user; the admin UID is used
     * either way.
     */
    public ContextInfo getContextInfo(Integer userId) {
        return (userId != null) ? new ContextInfo(mAppAdminInfo.mAdminUId, userId) : new ContextInfo(mAppAdminInfo.mAdminUId, UserHandleUtil.myUserId());
    }

    /**
     * With a proxy record, only permissions listed when the proxy was last added or updated count;
     * without one, the local admin package's actual grant from PackageManager decides. A failed
     * check is logged, not thrown.
     */
    public boolean checkPermission(String permission) {
        boolean rts = false;
        if (mPlatformAdminInfo != null) {
            List<String> permissions = mPlatformAdminInfo.getRequestedPermissions();
            rts = permissions != null && permissions.contains(permission);
        } else {
            PackageManager pm = mManager.getContext().getPackageManager();
            rts = pm.checkPermission(permission, mAppAdminInfo.mCN.getPackageName())== PackageManager.PERMISSION_GRANTED;
        }

        if (!rts) {
            Logger.debug(TAG, "checkPermission in UMC failed " +
                    mAppAdminInfo.mAdminUId + "and package name = " + mAppAdminInfo.mCN.getPackageName());
        }
        return rts;
    }

    /**
     * Removes the proxy administrator from the device.
     *
     * @param adminUId UID of the admin to remove.
     * @param componentName Name of the component to remove.
     * @param userId The user whose admin should be removed.
     */
    private void removeAdmin(int adminUId, ComponentName componentName, int userId) {
        // Only proxy-backed admins are touched on the platform; admins without a record are left
        // registered as they are.
        if (mPlatformAdminInfo != null) {
            ContextInfo ctxInfo = new ContextInfo(adminUId);
            EnterpriseDeviceManager edm = new EnterpriseDeviceManager(mManager.getContext(),
                    ctxInfo, null);
            // An EnterpriseDeviceManager bound to the admin's own UID clears the non-removable
            // flag that addAdmin set, before the manager's instance deactivates the component for
            // the given user and drops the proxy registration.
            edm.setAdminRemovable(true);
            mEDM.deactivateAdminForUser(componentName, userId);
            mEDM.removeProxyAdmin(adminUId);

            Logger.debug(TAG, "EDM Proxy Admin Removed UID = " + adminUId + "and package name = " + componentName.getPackageName());
        }
    }

    private static PackageAdminInfo attachToPlatformAdmin(AdminManager manager,
            String localAdminPackageName) {
        PackageAdminInfo rts = null;
        EnterpriseDeviceManager mEDM = manager.getEDM();

        PackageAdminInfo packageAdminInfo = getPackageAdminInfo(manager, localAdminPackageName);
        if (packageAdminInfo != null) {
            ContextInfo ctxInfo = new ContextInfo(packageAdminInfo.adminUId);
            if (!mEDM.isAdminActive(packageAdminInfo.adminCN)) { // if admin is
                                                                 // not active
                                                                 // then activate
                                                                 // it
                try {

                    mEDM.activateAdminForUser(packageAdminInfo.adminCN, false,
                            UserHandleUtil.getUserId(packageAdminInfo.adminUId));

                } catch (Exception e) {

                    Logger.debug(TAG, "activateAdmin Exception = " + e);

                    // deactivate admin upon failure
                    mEDM.deactivateAdminForUser(packageAdminInfo.adminCN, UserHandleUtil.getUserId(packageAdminInfo.adminUId));
                }
            }

            EnterpriseDeviceManager edm = new EnterpriseDeviceManager(manager.getContext(),
                    ctxInfo, null);

            edm.setAdminRemovable(false);

            Logger.debug(TAG, "Attached to EDM Proxy Admin UID = " + packageAdminInfo.adminUId + "and package name = " + packageAdminInfo.adminCN);

            rts = packageAdminInfo;
        }
        return rts;
    }

    /**
     * Scans the active device admins for the first whose package equals pkgName and pairs that
     * component with the package's UID; returns null when PackageManager is missing, no admins are
     * active or none match.
     */
    private static PackageAdminInfo getPackageAdminInfo(AdminManager manager, String pkgName) {
        PackageAdminInfo rts = null;
        Context context = manager.getContext();
        PackageManager mPm = context.getPackageManager();
        if (mPm == null) {
            return rts;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> curAdms = dpm.getActiveAdmins();

        if (curAdms == null) {
            return rts;
        }

        for (ComponentName adm : curAdms) {
            String ownerPkgName = adm.getPackageName();

            Logger.debug(TAG, "Current admin loop :" + ownerPkgName);

            if (ownerPkgName != null && ownerPkgName.equals(pkgName)) {
                try {
                    // If this lookup throws, the catch block retries through MultiUserUtils; a
                    // match from either path ends the loop.
                    ApplicationInfo ai = mPm.getApplicationInfo(ownerPkgName, 0);
                    if (ai != null) {
                        rts = new PackageAdminInfo();
                        rts.adminCN = adm;
                        rts.adminUId = ai.uid;
                        break;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Exception = " + e);

                    ApplicationInfo ai = MultiUserUtils.getAppInfoForUser(ownerPkgName, 0);
                    if (ai != null) {
                        rts = new PackageAdminInfo();
                        rts.adminCN = adm;
                        rts.adminUId = ai.uid;
                        Logger.debug(TAG, "admin UID : " + ai.uid);
                        break;
                    }
                }
            }
        }

        return rts;
    }

    /**
     * Update the Proxy Device Admin in UMC and its child admins
     */
    private static ProxyDeviceAdminInfo updateAdmin(AdminManager manager,
            int adminUId, ComponentName componentName, String adminPackageName,
            String mAppName, byte[] mAppIcon, String mAppDesc,
            String[] mRequestedPermission) {

        // Builds the same ResolveInfo shape as addAdmin from the component and UID, then replaces
        // the existing proxy registration instead of adding a new one.
        ProxyDeviceAdminInfo rts = null;
        EnterpriseDeviceManager edm = manager.getEDM();
        ResolveInfo ri = new ResolveInfo();
        ActivityInfo activityInfo = new ActivityInfo();
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.className = componentName.getClassName();
        appInfo.packageName = componentName.getPackageName();
        appInfo.uid = adminUId;
        activityInfo.applicationInfo = appInfo;
        activityInfo.packageName = componentName.getPackageName();
        activityInfo.name = componentName.getClassName();
        ri.activityInfo = activityInfo;
        List<String> requestedPermission = new ArrayList<String>();

        // A null permission array gives an empty, mutable list, so the proxy record never receives
        // null.
        if (mRequestedPermission != null) {
            requestedPermission = new ArrayList<String>(
                    Arrays.asList(mRequestedPermission));
        }

        rts = new ProxyDeviceAdminInfo(ri, mAppName, mAppDesc, mAppIcon,
                requestedPermission);

        // Registered under the manager's dummy parent component, the same parent addAdmin uses.
        edm.updateProxyAdmin(rts, adminUId, manager.getDummyParentComponentName(),
                0);

        Logger.debug(TAG, "EDM Proxy Admin Updated UID = " + adminUId
                + "and package name = " + componentName.getPackageName());

        // Update child admin
        updateChildAdmin(manager,
                adminUId, componentName, adminPackageName, mAppName, mAppIcon,
                mAppDesc,
                requestedPermission);

        // updateAdminPermission stores this new record as the admin's mPlatformAdminInfo.
        return rts;
    }

    /**
     * Walks every proxy admin the platform reports and, for those with type code 2 in the parent's
     * package and a different UID, re-registers them with the new label, icon, description and
     * permissions under the proxy component the manager forms from adminPackageName.
     */
    private static void updateChildAdmin(AdminManager manager, int adminUId, ComponentName componentName,
            String adminPackageName, String mAppName, byte[] mAppIcon, String mAppDesc,
            List<String> mRequestedPermission) {
        EnterpriseDeviceManager edm = manager.getEDM();
        for (ProxyDeviceAdminInfo proxyAdmin : edm.getProxyAdmins(-1)) {
            if (proxyAdmin.getType() == 2) {
                if (componentName.getPackageName().equals(
                        proxyAdmin.getComponent().getPackageName())) {
                    // skip the admin whose UID is the parent's own UID
                    ApplicationInfo ai = proxyAdmin.getReceiver().activityInfo.applicationInfo;
                    if (ai.uid != adminUId) {
                        edm.updateProxyAdmin(new ProxyDeviceAdminInfo(
                                proxyAdmin.getReceiver(), mAppName, mAppDesc, mAppIcon,
                                mRequestedPermission), ai.uid, manager
                                .formProxyComponentName(adminPackageName), 0);

                        Logger.debug(TAG, "EDM Proxy Admin Updated UID = " + ai.uid
                                + "and package name = "
                                + manager.formProxyComponentName(adminPackageName).getPackageName());
                    }
                }
            }
        }
    }

    /**
     * Add Device Admin to UMC
     */
    private static ProxyDeviceAdminInfo addAdmin(AdminManager manager,
            int adminUId, ComponentName componentName, String appName,
            byte[] mIcon, String appDesc, String[] requestedPermissions) {

        // The ResolveInfo carries the component's package and class plus adminUId, so the proxy
        // record names both the receiver and its owning UID.
        ProxyDeviceAdminInfo rts = null;
        EnterpriseDeviceManager edm = manager.getEDM();
        ResolveInfo ri = new ResolveInfo();
        ActivityInfo activityInfo = new ActivityInfo();
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.className = componentName.getClassName();
        appInfo.packageName = componentName.getPackageName();
        appInfo.uid = adminUId;
        activityInfo.applicationInfo = appInfo;
        activityInfo.packageName = componentName.getPackageName();
        activityInfo.name = componentName.getClassName();
        ri.activityInfo = activityInfo;
        List<String> requestedPermission = new ArrayList<String>();

        if (requestedPermissions != null) {
            requestedPermission = new ArrayList<String>(
                    Arrays.asList(requestedPermissions));
        }

        rts = new ProxyDeviceAdminInfo(ri, appName, appDesc, mIcon,
                requestedPermission);

        // Registration happens before activation; both failure paths below remove the proxy again
        // and return null.
        edm.addProxyAdmin(rts, adminUId, manager.getDummyParentComponentName(), 0);

        Logger.debug(TAG, "EDM Proxy Admin Added UID = " + adminUId + "and package name = " + componentName.getPackageName());

        // When the component is already active, activation, the install unblock and the removable
        // flag are all skipped and the new record is returned as is.
        if (!edm.isAdminActive(componentName)) {
            try {

                edm.activateAdminForUser(componentName, false, UserHandleUtil.getUserId(adminUId));

                // Installation blocking for the admin's package is lifted right after activation.
                clearProxyAdminInstallBlock(manager.getContext(), adminUId, activityInfo.packageName);

                ContextInfo ctxInfo = new ContextInfo(adminUId);
                EnterpriseDeviceManager mycontextEDM = new EnterpriseDeviceManager(manager.getContext(), ctxInfo, null);
                // The admin is made non-removable under its own UID context; if the platform
                // refuses, the active admin and the proxy are both removed and null is returned.
                if (!mycontextEDM.setAdminRemovable(false)) {
                    // setAdminRemovable failed, then we need to remove the admin again.
                    Logger.debug(TAG, "setAdminRemovable failed - Removing the Admin");
                    mycontextEDM.removeActiveAdmin(componentName);
                    mycontextEDM.removeProxyAdmin(adminUId);
                    Logger.debug(TAG, "EDM Proxy Admin Removed UID = " + adminUId + "and package name = " + componentName.getPackageName());
                    rts = null;
                }
            } catch (Exception e) {
                // Any exception from activation or the steps after it removes the proxy
                // registration and makes the result null.
                Logger.debug(TAG, "activateAdmin Exception = " + e);
                edm.removeProxyAdmin(adminUId);
                rts = null;
            }
        }

        return rts;
    }

    /**
     * Returns the manager's shared handler when sharing is on; otherwise one HandlerThread per
     * admin, named after its UID, run at foreground priority and reused on later calls.
     */
    public Handler getThreadContext() {
        if (bShareCommonThreadAllAdmins) {
            return mManager.getThreadContext();
        } else {
            // lazily create a dedicated handler thread for this admin
            if (this.mPolicyApplierThreadContext == null) {
                HandlerThread thread = new HandlerThread("AdminThread - "
                        + mAppAdminInfo.mAdminUId, Process.THREAD_PRIORITY_FOREGROUND);
                // The thread must be started before getLooper, which returns null for a thread
                // that is not alive.
                thread.start();
                this.mPolicyApplierThreadContext = new Handler(thread.getLooper());
            }

            return this.mPolicyApplierThreadContext;
        }
    }

    /**
     *
     * To reverse the block application installation for ProxyAdmin
     *
     * @param context
     * @param adminUid
     * @param packageName
     */
    public static void clearProxyAdminInstallBlock(Context context, int adminUid, String packageName) {
        // Binds to adminUid so the call is made as that admin, then re-enables installation of
        // packageName.
        EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context, new ContextInfo(adminUid), null);
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        appPolicy.setApplicationInstallationDisabled(packageName, false);
    }
}
