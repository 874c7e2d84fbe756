package com.sec.enterprise.knox.cloudmdm.smdms.codes;

import android.os.SystemProperties;

public class SystemPropertyUtil {
	public static String get(String key, String def) {
		return SystemProperties.get(key, def);
	}

	public static String getSalesCode() {
		String salesCode = "";
		// persist.omc.* takes priority and ro.csc.* is only the fallback. An empty string is
		// returned when neither is set. The two methods below use the same order.
		salesCode = SystemProperties.get("persist.omc.sales_code", SystemProperties.get("ro.csc.sales_code", ""));
		return salesCode;
	}

	public static String getCountryCode() {
		String countryCode = "";
		countryCode = SystemProperties.get("persist.omc.country_code", SystemProperties.get("ro.csc.country_code", ""));
		return countryCode;
	}

	public static String getCountryIsoCode() {
		String countryCode = "";
		countryCode = SystemProperties.get("persist.omc.countryiso_code", SystemProperties.get("ro.csc.countryiso_code", ""));
		return countryCode;
	}
}
