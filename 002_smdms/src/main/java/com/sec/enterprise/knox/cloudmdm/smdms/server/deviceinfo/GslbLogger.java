/*
 * Sends messages to the debug log under the fixed tag "GSLB".
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.deviceinfo;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class GslbLogger {
	public static void log(String s) {
		Logger.debug("GSLB", s);
	}
}
