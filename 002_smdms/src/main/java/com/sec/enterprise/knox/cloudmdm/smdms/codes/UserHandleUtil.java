/*
 * Passes user-ID and app-ID queries straight to UserHandle, splitting a uid into its parts, and
 * returns -1 from getInvalidUserId.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.codes;

import android.os.UserHandle;

/**
 * Utilities related to {@link UserHandle}
 *
 *
 */
public class UserHandleUtil {
	public static int myUserId() {
		return UserHandle.myUserId();
	}

	public static int getUserId(int uid) {
		return UserHandle.getUserId(uid);
	}

	public static int getAppId(int uid) {
		return UserHandle.getAppId(uid);
	}

	public static int getInvalidUserId() {
		return -1;
	}
}
