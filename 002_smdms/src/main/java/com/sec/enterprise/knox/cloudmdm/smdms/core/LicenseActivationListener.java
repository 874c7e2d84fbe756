package com.sec.enterprise.knox.cloudmdm.smdms.core;

import java.util.ArrayList;

/**
 * Reports a license activation status with its error codes and related objects.
 */
public interface LicenseActivationListener {

	public void onLicenseActivationStatus(int status, int errorContainer, String responseErrorCode, ArrayList<String> responseCommonErrorCode, String obj, Object obj1);
	
}
