/*
 * Holds package install and delete result and flag codes as mutable static ints. It also builds a
 * PackageManagerWrapper around the package manager binder obtained from ActivityThread.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.codes;

import android.app.ActivityThread;

/**
 * For {@link android.app.ApplicationPackageManager} related
 *
 *
 */
public class PackageFlags {
	public static int INSTALL_SUCCEEDED = 1;
	public static int INSTALL_REPLACE_EXISTING = 2;
	public static int INSTALL_FAILED_INVALID_URI = -3;
	public static int INSTALL_INTERNAL = 16;

	public static int DELETE_SUCCEEDED = 1;

	/**
	 * @see android.app.ActivityThread
	 */
	public static PackageManagerWrapper getPackageManagerWrapper() {
		// A new wrapper is created on each call.
		return new PackageManagerWrapper(ActivityThread.getPackageManager());
	}
}
