/*
 * Callback that receives a result delivered as a JSON object.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import org.json.JSONObject;

public interface JsonResultCallback {
	
	void onJsonResult(JSONObject object);
}
