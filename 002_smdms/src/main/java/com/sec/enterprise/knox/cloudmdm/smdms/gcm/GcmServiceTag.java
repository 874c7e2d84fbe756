/*
 * Holds the shared GCM log tag, built once at class load from the user id and process suffix.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.gcm;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;

/**
 * This is the GcmService's Logging tag
 */
public class GcmServiceTag {

    public static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:GcmService";
}
