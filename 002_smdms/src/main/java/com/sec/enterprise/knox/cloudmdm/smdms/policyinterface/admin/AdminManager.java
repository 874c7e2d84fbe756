/*
 * Keeps the agent's registry of cloud MDM admins, keyed by MDM URL, and links it to the platform's
 * enterprise device manager. init must run first: it stores the context, builds the
 * EnrolledAdminRepo (which reads that context), restores the saved admins and resumes each admin's
 * pending policy scripts. The add methods create an Admin only when none exists for the URL and
 * store it through the repo, which persists the config. The UMC admin is activated when the first
 * admin is enrolled, and removeAdmin deactivates it when the last one goes. Other lookups pass
 * through to the Admin found by URL, returning false or null when there is none.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin;

import android.app.admin.DevicePolicyManager;
import android.app.admin.ProxyDeviceAdminInfo;
import android.app.enterprise.ContextInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.codes.UserHandleUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.util.MultiUserUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.PolicyListener;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.PolicyScriptHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdminManager {
    /**
     * Prefixes every log line with the user id and the process suffix.
     */
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:AdminManager";
    public static final String CLOUD_ADMIN_CLASSNAME = "Admin";
    final int MAX_NUM_PROXY_ADMINS = 1000;

    private EnrolledAdminRepo mEnrolledAdmins;
    private Context mContext;
    private EnterpriseDeviceManager mEDM;
    private PolicyListener mDefaultListener;
    private Handler mThreadContext = null;

    private String DEFAULT_DOCUMENTID = "66666666-5555-4444-3333-2222222222";

    public static AdminManager gAdminManager = null;

    private AdminManager() {
    }

    /**
     * Creates the single instance on first call. The private constructor sets nothing, so init
     * must run before any method that uses the context, the EDM or the repo.
     */
    public static AdminManager getInstance() {
        if (gAdminManager == null)
            gAdminManager = new AdminManager();
        return gAdminManager;
    }

    /**
     * @return : -1 when no proxy uid is available, or valid uid is returned
     * to be used for Proxy Admin Creation
     */
    public int getNextProxyUID() {

        // The proxy admin list is fetched once and then rescanned for each candidate uid, so the
        // cost grows with candidates times admins.
        List<ProxyDeviceAdminInfo> listAdmins = mEDM.getProxyAdmins(UserHandleUtil.getInvalidUserId());
        int appId = 0;
        boolean uidTaken = false;

        // Proxy UIDs start from 20000, check up to 1000 uids (below 21000)
        for (int uid = 20000; uid < 21000; uid++) {
            Iterator<ProxyDeviceAdminInfo> iter = listAdmins.iterator();
            while (iter.hasNext()) {
                ProxyDeviceAdminInfo temp = iter.next();
            // Matching on the app id rather than the full uid means a proxy admin in any user
            // takes the same slot. For example, if a receiver's app id is 20000, candidate 20000
            // is taken and 20001 is returned when it is free.
            appId = UserHandleUtil.getAppId(temp.getReceiver().activityInfo.applicationInfo.uid);
                if (appId == uid) {
                    uidTaken = true;
                    break;
                }
            }
            if (!uidTaken) {
                return uid;
            }
            // Reset before the next candidate; otherwise one taken uid would mark every later
            // candidate taken.
            uidTaken = false;
        }
        // if no free uid is available return -1
        return -1;
    }

    /**
     * Derives the proxy package from the MDM URL through Utils and pairs it with the fixed class
     * name, so the same URL always gives the same component.
     */
    public ComponentName formProxyComponentName(String mdmUrl) {
        String pkgName = Utils.formPackageNameFromUrl(mdmUrl);
        return new ComponentName(pkgName, CLOUD_ADMIN_CLASSNAME);
    }

    /**
     * Uses this app's own package with the same fixed class name as the proxy components.
     */
    public ComponentName getDummyParentComponentName() {
        return new ComponentName(mContext.getPackageName(), CLOUD_ADMIN_CLASSNAME);
    }

    public void init(Context context, PolicyListener defaultListener) {
        Logger.debug(TAG, "init - start");

        // The context must be set before the repo is built, because the EnrolledAdminRepo
        // constructor reads it through getContext.
        mContext = context;
        mEDM = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");

        mEnrolledAdmins = new EnrolledAdminRepo(this);
        mDefaultListener = defaultListener;
        // Saved admins are restored before scripts restart, since startScriptHandlers walks the
        // repo's map.
        if (!loadAdmins()) {
        Logger.debug(TAG, "loadAdmins failed");
        }
        startScriptHandlers();

        Logger.debug(TAG, "init - end");
    }

    private void startScriptHandlers() {
        Logger.debug(TAG, "startScriptHandlers");
        // Iterates the repo's live map, so each restored admin resumes any script left unremoved.
        for (Map.Entry<String, Admin> entry : mEnrolledAdmins.getAdminMap().entrySet()) {
            entry.getValue().getPolicyScriptHandler().runUnremovedScript();
        }
    }

    public boolean addCloudMDMAdmin(String mdmUrl, String label, byte[] icon, String description, int adminUid,
            ComponentName localAdminCn, String[] permissions) {
        boolean result = false;
        Admin admin = null;

        Logger.debug(TAG, "=======addCloudMDMAdmin=======");
        Logger.debug(TAG, "mdmUrl : " + mdmUrl);
        Logger.debug(TAG, "label : " + label);
        Logger.debug(TAG, "icon[] : " + "not showing");
        Logger.debug(TAG, "description : " + description);
        Logger.debug(TAG, "admin ID : " + adminUid);
        Logger.debug(TAG, "ComponentName : " + localAdminCn);

        for (int index = 0; permissions != null && index < permissions.length; index++) {
            Logger.debug(TAG, "Permission [" + index + "] : " + permissions[index]);
        }
        Logger.debug(TAG, "================================");

        // Missing permissions only produce a warning; creation still goes ahead.
        if (permissions == null || permissions.length == 0) {
            Logger.warn(TAG, "Warning: Admin Add Request received with out permissions");
        }
        try {
            // Enrollment is idempotent per URL. An existing admin returns true and keeps its
            // current label, permissions and uid.
            admin = getAdmin(mdmUrl);
            if (admin != null) {
                Logger.debug(TAG, "Admin Already Exists");
                return true;
            }

            admin = Admin.createCloudAdminInstance(this, mdmUrl, label, icon, description, adminUid, localAdminCn,
                    permissions);
            if (admin != null) {
                // addAdmin also rewrites the config file, so the new admin survives a restart.
                mEnrolledAdmins.addAdmin(mdmUrl, admin);
                Logger.debug(TAG, "Enrolled Admin Count : " + mEnrolledAdmins.adminCount());
                // Only the change from zero to one enrolled admin activates the UMC admin, here
                // with the uid passed in. Later enrollments leave it as it is.
                if (mEnrolledAdmins.adminCount() == 1) {
                    UMCAdmin.activateUMCAdmin(mContext, adminUid);
                }
                result = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
            e.printStackTrace();
        }
        return result;
    }

    public boolean addCloudMDMAdminWithPDAI(String mdmUrl, int adminUid, ComponentName localAdminCn) {
        boolean result = false;
        Admin admin = null;

        Logger.debug(TAG, "@addCloudMDMAdminWithPDAI");

        try {
            admin = getAdmin(mdmUrl);

            if (admin != null) {
                Logger.debug(TAG, "Admin Already Exists");
                return true;
            }

            // Same flow as addCloudMDMAdmin, but only the URL, uid and local component are given.
            admin = Admin.createCloudAdminInstance(this, mdmUrl, adminUid, localAdminCn);
            if (admin != null) {
                mEnrolledAdmins.addAdmin(mdmUrl, admin);
                Logger.debug(TAG, "Enrolled Admin Count : " + mEnrolledAdmins.adminCount());
                if (mEnrolledAdmins.adminCount() == 1) {
                    UMCAdmin.activateUMCAdmin(mContext, adminUid);
                }
                result = true;
            }
            return result;
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
            e.printStackTrace();
        }
        return result;
    }

    public boolean addCloudMDMAdminShareOwnershipWithLocalAdmin(String mdmUrl, String label, byte[] icon,
            String description, String pdaiPackageName, String[] permissions, String localAdminClass) {
        boolean result = false;
        Admin admin = null;

        Logger.debug(TAG, "addCloudMDMAdminShareOwnershipWithLocalAdmin");

        try {
            admin = getAdmin(mdmUrl);
            if (admin != null) {
                Logger.debug(TAG, "Admin Already Exists");
                result = true;
                return result;
            }

            admin = Admin.createCloudAdminInstanceSharingOwnershipWithLocalAdmin(this, mdmUrl, label, icon,
                    description, pdaiPackageName, permissions, localAdminClass);
            if (admin != null) {
                mEnrolledAdmins.addAdmin(mdmUrl, admin);
                Logger.debug(TAG, "Enrolled Admin Count : " + mEnrolledAdmins.adminCount());
                if (mEnrolledAdmins.adminCount() == 1) {
                    // Here the activation uid comes from the created admin's AdminInfo rather than
                    // from a parameter.
                    UMCAdmin.activateUMCAdmin(mContext, admin.getAppAdminInfo().mAdminUId);
                }
                result = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
            e.printStackTrace();
        }
        return result;
    }

    public boolean addCloudMDMAdminShareOwnershipWithLocalAdminWithOutProxyAdmin(String mdmUrl, String pdaiPackageName) {
        boolean result = false;
        Admin admin = null;
        Logger.debug(TAG, "addCloudMDMAdminShareOwnershipWithLocalAdminWithOutProxyAdmin");
        Logger.debug(TAG, "addCloudMDMAdminShareOwnershipWithLocalAdminWithOutProxyAdmin - mdmurl : " + mdmUrl);
        Logger.debug(TAG, "addCloudMDMAdminShareOwnershipWithLocalAdminWithOutProxyAdmin - adminpackagename : " + pdaiPackageName);

        try {

            admin = getAdmin(mdmUrl);
            if (admin != null) {
                Logger.debug(TAG, "Admin Already Exists");
                return true;
            }

            admin = Admin.createCloudAdminInstanceSharingOwnershipWithLocalAdminWithoutProxyAdmin(this, mdmUrl,
                    pdaiPackageName);
            if (admin != null) {
                mEnrolledAdmins.addAdmin(mdmUrl, admin);
                if (mEnrolledAdmins.adminCount() == 1) {
                    // Without a proxy admin, the UMC admin is activated with the uid of the named
                    // package as installed for the current user.
                    ApplicationInfo info = MultiUserUtils.getAppInfoForUser(pdaiPackageName, UserHandleUtil.myUserId());
                    Logger.debug(TAG, "Activating UMC admin with uid : " + info.uid);
                    UMCAdmin.activateUMCAdmin(mContext, info.uid);
                }
                result = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
            e.printStackTrace();
        }
        return result;
    }

    public boolean removeAdmin(String mdmUrl) {
        Logger.debug(TAG, "removeAdmin");

        try {
            Admin admin = getAdmin(mdmUrl);

            if (admin != null) {
                // The uid is read before deleteAdmin and the map removal, because it is still
                // needed for deactivation afterward.
                int uid = admin.getAppAdminInfo().mAdminUId;
                admin.deleteAdmin();
                mEnrolledAdmins.removeAdmin(mdmUrl);
                // When the last admin leaves, the UMC admin is deactivated with the removed
                // admin's uid, mirroring the activation on the first add.
                if (mEnrolledAdmins.adminCount() == 0) {
                    UMCAdmin.deactivateUMCAdmin(mContext, uid);
                }
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
            e.printStackTrace();
        }
        // False covers both an unknown URL and a failure during removal.
        return false;
    }

    public boolean updateAdminPermission(String mdmUrl, String[] permissions) {
        Admin admin = getAdmin(mdmUrl);

        if (admin == null)
            return false;
        return admin.updateAdminPermission(permissions);

    }

    public String[] getAllAdminIds() {
        return mEnrolledAdmins.getAllAdminIds();
    }

    /**
     * getAllAdminIds returns null for an empty map, and this check turns that null into 0.
     */
    public int getAdminCount() {
        return (mEnrolledAdmins.getAllAdminIds() != null) ? mEnrolledAdmins.getAllAdminIds().length : 0;
    }

    public boolean isAdminExist(String mdmUrl) {
        return (getAdmin(mdmUrl) != null);
    }

    public boolean addUser(String mdmUrl, String userId) {
        boolean result = false;

        Logger.debug(TAG, "=========addUser=========");

        try {
            Admin admin = getAdmin(mdmUrl);

            if (admin != null) {
                admin.addUser(userId);
                // User changes are held in the Admin's AdminInfo, so the whole config is rewritten
                // to keep them.
                mEnrolledAdmins.saveAdminConfig();
                result = true;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Exception caught in addUser");
            e.printStackTrace();
        }
        return result;
    }

    public boolean removeUser(String mdmUrl, String userId) {
        boolean result = false;

        Logger.debug(TAG, "removeUser");

        try {
            Admin admin = getAdmin(mdmUrl);

            if (admin != null) {
                admin.removeUser(userId);
                mEnrolledAdmins.saveAdminConfig();
                result = true;
            }
        } catch (Exception e) {
            // Failures here are printed to standard output instead of the logger, and the method
            // returns false.
            System.out.println(e);
        }
        return result;
    }

    public boolean isUserExist(String mdmUrl, String userId) {
        Admin admin = getAdmin(mdmUrl);

        if (admin == null)
            return false;
        // Passes the URL to the Admin along with the user id.
        return admin.isUserExist(mdmUrl, userId);
    }

    public boolean hasEnrolledUsers(String mdmUrl) {
        Admin admin = getAdmin(mdmUrl);

        if (admin == null)
            return false;
        return admin.hasManagedUsers();
    }

    public PolicyScriptHandler getPolicyScriptHandler(String mdmUrl) {
        Admin admin = getAdmin(mdmUrl);

        if (admin == null)
            return null;
        return admin.getPolicyScriptHandler();
    }

    public ComponentName getComponentName(String mdmUrl) {
        Admin admin = getAdmin(mdmUrl);

        if (admin == null)
            return null;
        return admin.getComponentName();
    }

    public void setDefaultPolicyListener(PolicyListener listener) {
        mDefaultListener = listener;
    }

    public PolicyListener getDefaultPolicyListener() {
        return mDefaultListener;
    }

    public EnterpriseDeviceManager getEDM() {
        return mEDM;
    }

    public Context getContext() {
        return mContext;
    }

    public Admin getAdmin(String mdmUrl) {

        return mEnrolledAdmins.getAdmin(mdmUrl);
    }

    /**
     * Synchronized on the manager. Fills the repo's map in place from the saved AdminInfo entries,
     * under the same URL keys they were saved with.
     */
    synchronized boolean loadAdmins() {

        Logger.debug(TAG, "loadAdmins");
        try {

            mContext.getPackageManager();
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ArrayList<ComponentName> activeAdmins = (ArrayList<ComponentName>) dpm.getActiveAdmins();

            Map<String, Admin> map = mEnrolledAdmins.getAdminMap();

            // Load admins stored in files
            Map<String, AdminInfo> adminsInfo = mEnrolledAdmins.loadAdminConfig();
            // A missing or empty config makes Gson return null, which leaves the map empty.
            if (adminsInfo != null) {
                for (Map.Entry<String, AdminInfo> entry : adminsInfo.entrySet()) {
                    Logger.debug(TAG, "Loading Admin - UID = " + entry.getValue().mAdminUId);
                    // Restored admins are built from the saved AdminInfo, with null as the second
                    // argument.
                    Admin admin = new Admin(this, null, entry.getValue());
                    map.put(entry.getKey(), admin);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }
        // Errors are only logged; the method reports true in every case.
        return true;
    }

    /**
     * Removes EDM proxy admins of type 2 that belong to the current user but whose uid matches no
     * enrolled admin's mAdminUId. This brings the platform's proxy list back in line with the
     * repo.
     */
    void removeOutOfSyncProxyAdmins() {
        Map<String, Admin> adminMap = mEnrolledAdmins.getAdminMap();

        List<ProxyDeviceAdminInfo> proxyAdmins = mEDM.getProxyAdmins(-1);

        for (ProxyDeviceAdminInfo proxyDeviceAdminInfo : proxyAdmins) {
            if (proxyDeviceAdminInfo.getType() == 2) {
                int proxyUid = proxyDeviceAdminInfo.getReceiver().activityInfo.applicationInfo.uid;
                // If the uid does not belong to current user, continue
                if (UserHandleUtil.myUserId() != UserHandleUtil.getUserId(proxyUid)) {
                    Logger.debug(TAG, "UMC in user " + UserHandleUtil.getUserId(proxyUid) + " ignoring uid " + proxyUid);
                    continue;
                }

                boolean isProxyUidExistInRepo = false;
                for (Map.Entry<String, Admin> entry : adminMap.entrySet()) {
                    // The loop keeps scanning after a match; the flag only records that some
                    // enrolled admin holds this uid.
                    if (proxyUid == entry.getValue().getAppAdminInfo().mAdminUId) {
                        isProxyUidExistInRepo = true;
                    }

                }
                if(!isProxyUidExistInRepo){
                    // An EDM bound to the proxy's own uid is used to mark that admin removable.
                    // This happens first, so the deactivation and removal that follow through the
                    // agent's EDM act on a removable admin.
                    ContextInfo mContextInfo = new ContextInfo(proxyUid);
                    EnterpriseDeviceManager edm = new EnterpriseDeviceManager(mContext, mContextInfo, null);
                    // Make sure the admin can be removed
                    edm.setAdminRemovable(true);
                    // Out of sync admin is removed
                    mEDM.deactivateAdminForUser(proxyDeviceAdminInfo.getComponent(),UserHandleUtil.getUserId(proxyUid));

                    mEDM.removeProxyAdmin(proxyUid);
                    Logger.debug(TAG, "EDM Proxy Admin Removed UID = " + proxyUid + "and package name = " + proxyDeviceAdminInfo.getComponent().getPackageName());
                }
            }
        }
    }

    /**
     * @return the threadContext
     */
    public Handler getThreadContext() {
        // Starts one background HandlerThread lazily on the first call and reuses its Handler
        // afterward, so all callers post work to the same queue and thread.
        if(mThreadContext == null) {
            Logger.debug(TAG, "new theread is created");
            HandlerThread thread = new HandlerThread("PolicyApplierCommonThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mThreadContext = new Handler(thread.getLooper());
        }
        return mThreadContext;
    }
}
