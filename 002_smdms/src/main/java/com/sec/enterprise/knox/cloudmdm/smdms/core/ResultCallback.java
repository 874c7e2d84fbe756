/*
 * Callback reporting an integer result with an id, message and object.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

public interface ResultCallback {
	
	void onResult(int result, String id, String message, Object object);
}
