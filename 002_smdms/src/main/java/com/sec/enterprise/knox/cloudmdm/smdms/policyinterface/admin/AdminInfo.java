/*
 * Mutable app-side record of a cloud admin, holding its MDM URL, UID, component and managed user
 * names, read and changed directly by Admin.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;

public class AdminInfo {

    public String mMDMUrl;

    public int mAdminUId;

    public ComponentName mCN;

    public List<String> mManagedUsers = new ArrayList<String>();

    /**
     * A null managedUsers keeps the empty ArrayList, so mManagedUsers is never null after
     * construction.
     */
    AdminInfo(String MDMUrl, int appUId, ComponentName cn, List<String> managedUsers) {
        mAdminUId = appUId;
        mMDMUrl = MDMUrl;
        mCN = cn;
        if (managedUsers != null) {
            mManagedUsers = managedUsers;
        }
    }
}
