package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin;

import android.content.ComponentName;

/**
 * Plain data structure to hold Package Admin Info
 * 
 */
class PackageAdminInfo {
    ComponentName adminCN;

    /**
     * UID of the matched package; adminCN's package may later be replaced.
     */
    int adminUId;
}
