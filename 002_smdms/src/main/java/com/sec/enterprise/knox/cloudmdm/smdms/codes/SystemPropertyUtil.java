/*
 * Reads system properties. Each region-code lookup prefers the persist.omc property, falls back to
 * the matching ro.csc property, and returns an empty string when neither is set.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.codes;

import android.os.SystemProperties;

public class SystemPropertyUtil {
	public static String get(String key, String def) {
		return SystemProperties.get(key, def);
	}

	public static String getSalesCode() {
		return SystemProperties.get("persist.omc.sales_code", SystemProperties.get("ro.csc.sales_code", ""));
	}

	public static String getCountryCode() {
		return SystemProperties.get("persist.omc.country_code", SystemProperties.get("ro.csc.country_code", ""));
	}

	public static String getCountryIsoCode() {
		return SystemProperties.get("persist.omc.countryiso_code", SystemProperties.get("ro.csc.countryiso_code", ""));
	}
}
