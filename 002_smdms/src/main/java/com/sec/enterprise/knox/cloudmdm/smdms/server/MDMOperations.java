/*
 * Declares the calls made against the MDM server for a device: delete, update, fetch policies and
 * post reports, each taking a Context and a key alias. Property lists four item kinds as a plain
 * enum.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;

public interface MDMOperations {
	void deleteDevice(Context context, String alias, String deviceId);

	void updateDevice(Context context, String alias, Device device);

	void getPolicies(Context context, String alias, String deviceId, String emailId);

	void postPolicyReport(Context context, String alias, String deviceId, String name, String code, String Message);

	/**
	 * type sets which ServerConstants.REPORT_TYPE the report is sent as; postPolicyReport takes
	 * the same fields without it.
	 */
	void postReport(Context context, String alias, String deviceId, ServerConstants.REPORT_TYPE type, String name, String code, String Message);

	public enum Property {
        DEVICE,
        POLICY,
		GET_DEVICE,
        UPDATE_DEVICE
    }
}
