/*
 * Reads a system property by loading android.os.SystemProperties through the context's class
 * loader and invoking its static get(String) by reflection.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.deviceinfo;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyReader {
	public static String getSystemProperty(Context context, String propName) {
		String result = null;
		try {
			String className = "android.os.SystemProperties";
			Class<?> c = context.getClassLoader()
					.loadClass(className);
			Method method = c.getMethod("get",
					new Class[] { String.class });
			result = (String) method
					.invoke(c, new Object[] { new String(
							propName) });
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception ignored) {
		}
		return result;

	}
}
