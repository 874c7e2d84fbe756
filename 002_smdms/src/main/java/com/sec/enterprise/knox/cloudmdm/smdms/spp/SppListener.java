/*
 * Callback contract through which push messages and registration ids reach the caller.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.spp;

import org.json.JSONObject;

public interface SppListener {

	public void onPushMessage(JSONObject object);
	public void onRegistrationResult(String regId);
}
