/*
 * Builds a JSON-mappable snapshot of device properties and derives a device identifier that stays
 * the same across calls. getDefaultDeviceInfo fills every field except pushId, drawing on system
 * properties, the telephony service, the SDK manager, the default locale and the current user id.
 * The identifier comes from getDeviceIdInternal, which returns the value stored in a private file
 * or, when there is none, gets one from getConsistentDeviceId and writes it there.
 * getConsistentDeviceId builds "SEC", a digit chosen by phone type and a short SHA-1 hex of the
 * telephony id, and falls back to a time-stamped value when telephony data is missing.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import android.content.Context;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.SystemPropertyUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.UserHandleUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * DeviceInfo which provides a variety of device information.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {
	/**
	 * System property read for androidOsVersion; UNKNOWN is returned in its place when the
	 * property is not available.
	 */
	private static final String PLATFORM_VER_SYS_PROP_KEY = "ro.build.version.release";
	private static final String UNKNOWN = "unknown";
	/**
	 * The log tag embeds the user id and the process suffix, and is computed once when the class
	 * loads.
	 */
	private static final String TAG = "[" + UserHandle.myUserId() + "]["
			+ UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:DeviceInfo";
	private String deviceUserId;
	private String modelNumber;
	private String phoneNumber;
	private String knoxSdkVersion;
	private String androidOsVersion;
	private String meidNumber;
	private String deviceId;
	private String pushId;
	private String locale;

	public String getDeviceUserId() {
		return deviceUserId;
	}

	public void setDeviceUserId(String deviceUserId) {
		this.deviceUserId = deviceUserId;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getKnoxSdkVersion() {
		return knoxSdkVersion;
	}

	public void setKnoxSdkVersion(String sdkVersion) {
		this.knoxSdkVersion = sdkVersion;
	}

	public String getAndroidOsVersion() {
		return androidOsVersion;
	}

	public void setAndroidOsVersion(String androidOsVersion) {
		this.androidOsVersion = androidOsVersion;
	}

	public String getMeidNumber() {
		return meidNumber;
	}

	public void setMeidNumber(String meidNumber) {
		this.meidNumber = meidNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Collects the default device information. These include:
	 * 
	 * <ul>
	 * <li>Android version</li>
	 * <li>MEID or IMEI (from telephony manager), or the consistent device id
	 * as fallback</li>
	 * <li>Device id (getConsistentDeviceId(), cached in a file)</li>
	 * <li>Phone number (if applicable)</li>
	 * <li>Knox SDK version</li>
	 * <li>Language settings</li>
	 * <li>Model number</li>
	 * <li>Multi user id</li>
	 * </ul>
	 * 
	 * @param context
	 *            context - the current application context
	 * @return the default device information
	 */
	public static DeviceInfo getDefaultDeviceInfo(Context context) {
		DeviceInfo info = new DeviceInfo();
		info.androidOsVersion = SystemPropertyUtil.get(
				PLATFORM_VER_SYS_PROP_KEY, UNKNOWN);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The raw telephony id is stored first and replaced below by deviceId when it is null or
		// empty.
		info.meidNumber = tm.getDeviceId();
		try {
			// Any failure in the file cache, including an IOException or the IllegalStateException
			// for a null context, falls back to "SEC" plus the current milliseconds. That value is
			// not saved, so it changes on every call.
			info.deviceId = getDeviceIdInternal(context);
		} catch (Exception e) {
			Logger.error(TAG,
					"getDefaultDeviceInfo failed: "
							+ Logger.getStackTraceString(e));
			info.deviceId = "SEC" + System.currentTimeMillis();
		}

		if (info.meidNumber == null || info.meidNumber.isEmpty()) {
			info.meidNumber = info.deviceId;
		}

		info.phoneNumber = tm.getLine1Number();
		info.knoxSdkVersion = (EnterpriseKnoxManager.getInstance().getVersion())
				.toString();
		// Joins the language and country codes, for example "en" and "US" give "en_US". An empty
		// country gives "en_".
		info.locale = new StringBuilder()
				.append(Locale.getDefault().getLanguage()).append("_")
				.append(Locale.getDefault().getCountry()).toString();
		// getISO3Country can throw MissingResourceException, so it is caught here and only this
		// debug line is lost.
		try {
			Logger.debug(TAG,
					new StringBuilder()
							.append(Locale.getDefault().getISO3Country())
							.append("==")
							.append(Locale.getDefault().getCountry())
							.append("==").append(tm.getSimCountryIso())
							.toString());
		} catch (MissingResourceException mre) {
			Logger.error(TAG,
					"MissingResourceException : " + mre.getMessage());
		}
		info.modelNumber = SystemPropertyUtil.get("ro.product.model", "N/A");
		// The numeric user id is stored as a decimal string, for example 0 becomes "0".
		info.deviceUserId = new StringBuilder()
				.append(UserHandleUtil.myUserId()).toString();

		return info;
	}

	public void printDeviceInfo() {
		Logger.debug(TAG, "deviceinfo " + this.androidOsVersion + ":"
				+ this.meidNumber + ":" + this.phoneNumber + ":" + this.locale);
	}

	/**
	 * Creates a hash for the string input (IMEI number).
	 * 
	 * @param context
	 *            context - the current application context
	 * @return the Base64 encoded SHA-256 hash of the input, or null on failure
	 */
	public static String getHash(Context context, String input) {
		String hashedString = null;
		try {
			String code = input;

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform default charset. A null input throws
			// NullPointerException, which the generic catch handles, so the method returns null. A
			// 32-byte digest encodes to 44 Base64 characters.
			digest.update(code.getBytes());
			hashedString = Base64.encodeToString(digest.digest(),
					Base64.NO_WRAP);
			Logger.system(TAG, "hashed imei: " + hashedString);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashedString;
	}

	/**
	 * Returns the first line of the "deviceName" file when that line exists. An empty or
	 * unreadable file is deleted if possible and then rewritten with a fresh id. Write errors
	 * propagate to the caller.
	 */
	private static String getDeviceIdInternal(Context context)
			throws IOException {
		// The device id is cached in a private file and only generated once
		if (context == null) {
			throw new IllegalStateException(
					"getDeviceId requires a Context");
		}
		File nameFile = context.getFileStreamPath("deviceName");
		if (nameFile.exists()) {
			if (nameFile.canRead()) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(nameFile),
							128);
					String result = br.readLine();
					if (result != null) {
						return result;
					}
				} finally {
					if (br != null) {
						br.close();
					}
				}
				// Reached only when the file exists but readLine returned null, that is, the file
				// is empty.
				if (!nameFile.delete()) {
					Logger.error(TAG,
							"Can't delete null deviceName file; try overwrite.");
				}
			} else {
				Logger.warn(TAG, nameFile.getAbsolutePath()
						+ ": File exists, but can't read?" + "  Trying to remove.");
				if (!nameFile.delete()) {
					Logger.warn(TAG, "Remove failed. Tring to overwrite.");
				}
			}
		}
		// FileWriter creates or truncates the file, so the old content is replaced even when the
		// delete above failed.
		BufferedWriter writer = new BufferedWriter(
				new FileWriter(nameFile), 128);
		String name = null;
		try {
			name = getConsistentDeviceId(context);
			writer.write(name);
			writer.flush();
		} finally {
			// Closing in finally releases the file even when writing fails; the exception still
			// propagates and no id is returned.
			writer.close();
		}
		return name;
	}

	/**
	 * The digit after "SEC" stays 2 unless a case below changes it. For example, a GSM phone gives
	 * "SEC1" plus 12 uppercase hex digits, 16 characters in all. The early returns give "SEC" plus
	 * milliseconds with no digit, and the caller still caches that value.
	 */
	private static String getConsistentDeviceId(Context context) {

		int deviceIdLength = 2;
		String deviceId = null;
		String tmDeviceId;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				Logger.error(TAG,
						"TelephonyManager is null in getConsistentDeviceId");
				deviceId = "SEC" + System.currentTimeMillis();
				return deviceId;
			}

			tmDeviceId = tm.getDeviceId();
			if (tmDeviceId == null) {
				Logger.error(TAG,
						"tm.getDeviceId() is null in getConsistentDeviceId");
				deviceId = "SEC" + System.currentTimeMillis();
				return deviceId;
			}

			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				deviceIdLength = 1;
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				if (tmDeviceId.length() == 14) {
					deviceIdLength = 3;
				}
			} else {
				if (tmDeviceId.length() == 15) {
					deviceIdLength = 1;
				} else if (tmDeviceId.length() == 14) {
					deviceIdLength = 3;
				}
			}
		} catch (Exception e) {
			Logger.error(TAG,
					"Exception in getConsistentDeviceId" + e.getMessage());
			deviceId = "SEC" + System.currentTimeMillis();
			return deviceId;
		}
		// Hashing runs outside the try, so only telephony lookups fall back to the time-stamped
		// id.
		deviceId = getSmallHashForDeviceId(tmDeviceId);
		Logger.debug(TAG, "return unique deviceID : " + "SEC"
				+ deviceIdLength + deviceId);
		return "SEC" + deviceIdLength + deviceId;
	}

	/**
	 * A nonzero user id is appended before hashing, so each secondary user gets a different id
	 * from the same telephony id. For example, "123" with user 10 hashes "12310", while user 0
	 * hashes "123" unchanged.
	 */
	private static String getSmallHashForDeviceId(String tmDeviceId) {
		int secondaryUID = UserHandleUtil.myUserId();
		Logger.debug(TAG,
				"myUserId : " + secondaryUID);
		if (secondaryUID != 0)
			tmDeviceId = tmDeviceId + secondaryUID;

		MessageDigest sha1 = null;
		byte[] b = null;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		if ((b = toUtf8(tmDeviceId)) != null)
			sha1.update(b);

		return getHexString(sha1.digest());
	}

	/**
	 * Uses only the first 6 bytes, which gives 12 hex digits. The input must hold at least 6
	 * bytes; a SHA-1 digest has 20.
	 */
	private static String getHexString(byte[] theBytes) {
		String hexStr = "";
		for (int i = 0; i < 6; i++)
			hexStr += String.format("%02x", theBytes[i] & 0xff);

		return hexStr.toUpperCase();
	}

	public static final Charset UTF_8 = Charset.forName("UTF-8");
	private static byte[] toUtf8(String s) {
		return encode(UTF_8, s);
	}

	/**
	 * A null string returns null. Only limit() bytes are copied, because the encoder's backing
	 * array can be longer than the encoded data.
	 */
	private static byte[] encode(Charset charset, String s) {
		if (s == null) {
			return null;
		}
		CharBuffer chars = CharBuffer.wrap(s);
		ByteBuffer buffer = charset.encode(chars);
		byte[] bytes = new byte[buffer.limit()];
		buffer.get(bytes);
		return bytes;
	}

}
