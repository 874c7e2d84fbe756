/*
 * Forwards per-user application-info lookups to an IPackageManager binder, so callers can query a
 * package for a given user ID; instances come from PackageFlags.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.codes;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.os.RemoteException;

/**
 * Wrapper for {@link IPackageManager#getApplicationInfo()}
 *
 *
 */
public class PackageManagerWrapper {
	IPackageManager packageManager;

	PackageManagerWrapper(IPackageManager packageManager) {
		this.packageManager = packageManager;
	}

	public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) throws RemoteException {
		// A RemoteException from the binder call propagates to the caller.
		return packageManager.getApplicationInfo(packageName, flags, userId);
	}
}
