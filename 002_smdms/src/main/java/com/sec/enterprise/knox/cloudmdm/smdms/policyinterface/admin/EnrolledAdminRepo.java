/*
 * Holds the in-memory map from MDM URL to Admin and persists it as JSON in the app's files
 * directory. Every add or remove rewrites the whole file from each admin's AdminInfo.
 * loadAdminConfig only parses the file; AdminManager builds the Admin objects and puts them into
 * the map returned by getAdminMap.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin;

import android.content.Context;
import android.os.UserHandle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EnrolledAdminRepo {
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:EnrolledAdminRepo";

    private static String ENROLLEDADMIN_CONFIGFILENAME = "EnrolledAdminRepo.config";
    private Context mContext;
    private AdminManager mMgr;
    private Map<String, Admin> adminMap = new HashMap<>();
    private String mAdminConfig;
    /**
     * With String keys, complex map key serialization still writes a plain JSON object. HTML
     * escaping is turned off so URLs are stored exactly as written.
     */
    private final Gson gGson = new GsonBuilder().enableComplexMapKeySerialization().disableHtmlEscaping().create();

    EnrolledAdminRepo(AdminManager mgr) {
        mMgr = mgr;
        // The manager's context must already be set, since it is captured here only once.
        mContext = mgr.getContext();
    }

    public synchronized void saveAdminConfig() {
        // The path is the files directory plus the fixed file name; getAdminsFolder creates the
        // directory if it is absent.
        mAdminConfig = getAdminsFolder() + ENROLLEDADMIN_CONFIGFILENAME;
        Map<String, AdminInfo> adminInfoMap = new HashMap<>();
        for (Map.Entry<String, Admin> entry : adminMap.entrySet()) {
            adminInfoMap.put(entry.getKey(), entry.getValue().getAppAdminInfo());
        }
        String out = gGson.toJson(adminInfoMap);
        Utils.writeFile(mAdminConfig, out);
    }

    Map<String, AdminInfo> loadAdminConfig() {
        mAdminConfig = getAdminsFolder() + ENROLLEDADMIN_CONFIGFILENAME;
        String in = Utils.readFile(mAdminConfig);
        Type type = new TypeToken<Map<String, AdminInfo>>() {
        }.getType();
        return gGson.fromJson(in, type);
    }

    /**
     * Returns the live map, not a copy, so AdminManager's puts during loading change the repo
     * directly.
     */
    synchronized Map<String, Admin> getAdminMap() {
        return adminMap;
    }

    synchronized void addAdmin(String mdmUrl, Admin admin) {
        adminMap.put(mdmUrl, admin);
        saveAdminConfig();
    }

    synchronized void removeAdmin(String mdmUrl) {
        adminMap.remove(mdmUrl);
        saveAdminConfig();
    }

    synchronized Admin getAdmin(String mdmUrl) {
        return adminMap.get(mdmUrl);
    }

    synchronized int adminCount() {
        return adminMap.size();
    }

    String getAdminsFolder() {
        String path = mContext.getFilesDir().getAbsolutePath() + "/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    public synchronized String[] getAllAdminIds() {
        if (adminMap.isEmpty())
            return null;
        return adminMap.keySet().toArray(new String[adminMap.size()]);
    }
}
