/*
 * Receives the registration id, empty on failure, and each push payload as JSON.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.gcm;

import org.json.JSONObject;

public interface GcmRegistrationCallback {
    public void onDeviceRegistered(String gcmIdIn);
    public void onPushReceived(JSONObject gcmMessageIn);

}
