/*
 * Exposes the platform's internal hex-dump conversion of a byte array to a string through one
 * public static method.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.codes;

import com.android.internal.util.HexDump;

public class HexUtils {

	/**
	 * @see com.android.internal.util.HexDump
	 */
	public static String toHexString(byte[] bytes) {
		return HexDump.toHexString(bytes);
	}

}
