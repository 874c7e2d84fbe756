package com.sec.enterprise.knox.cloudmdm.smdms.server.deviceinfo;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyReader {
	public static String getSystemProperty(Context context, String propName) {
		String result = null;
		try {
			String packageName = "android.os.SystemProperties";
			Class<?> c = context.getClassLoader()
					.loadClass(packageName);
			Method method = c.getMethod("get",
					new Class[] { String.class });
			Object o = (Object) method
					.invoke(c, new Object[] { new String(
							propName) });
			result = (String) o;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception ignored) {
		}
		return result;

	}
}
