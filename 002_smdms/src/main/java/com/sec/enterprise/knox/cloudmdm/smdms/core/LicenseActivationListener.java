/*
 * Listener told the outcome of a license activation, with error codes, status, permissions,
 * package and caller cookie.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import java.util.ArrayList;

public interface LicenseActivationListener {

	public void onLicenseActivationStatus(int knoxErrorCode, int enterpriseErrorCode, String status, ArrayList<String> permissions, String packageName, Object cookie);
	
}
