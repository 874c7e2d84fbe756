/*
 * Reads device identity values from system properties, SystemPropertyUtil, and the telephony and
 * Wi-Fi services, and returns null for missing or placeholder values. Hashed identifiers go
 * through ServerUtils.sha256Base64, so callers get 44-character Base64 strings rather than raw
 * IDs. getDeviceIdentifier prefers the serial-number hash and falls back to a hash of the Wi-Fi
 * MAC address.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.deviceinfo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sec.enterprise.knox.cloudmdm.smdms.codes.SystemPropertyUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class DeviceInfoCollector {

	private Context mContext = null;
	private TelephonyManager telephonyManager = null;
	private WifiManager wifiManager = null;

	public DeviceInfoCollector(Context context) {
		this.mContext = context;
	}

	/**
	 * Service managers are fetched on first use and cached for the life of this object.
	 */
	private TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	private WifiManager getWifiManager() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
		}
		return wifiManager;
	}

	/**
	 * Returns only the first three characters of the operator code, so "45005" gives "450".
	 * Returns null if the property is missing or shorter than three characters.
	 */
	public String getSimOperator() {
		String mccMnc = SystemPropertyReader.getSystemProperty(mContext,
				"gsm.sim.operator.numeric");
		if (mccMnc == null || mccMnc.length() < 3)
			return null;

		return mccMnc.substring(0, 3);
	}

	/**
	 * Returns a new random hex string on each call; the ro.serial property is read only if
	 * generateRandomHex returns null.
	 */
	public String getSerialNumber() {
		String serialNumberHash = ServerUtils.generateRandomHex();
		if (serialNumberHash == null) {
			serialNumberHash = System.getProperty("ro.serial");
		}
		return serialNumberHash;
	}

	public String getSalesCode() {
		String salescode = SystemPropertyUtil.getSalesCode();
		if (salescode == null || salescode.length() == 0) {
			salescode = null;
			Logger.error("DeviceInfoCollector", "Failed to get the SC");
		}
		return salescode;
	}

	public String getCisoCode() {
		String ciso = SystemPropertyUtil.getCountryIsoCode();
		if (ciso == null || ciso.length() == 0) {
			ciso = null;
			Logger.error("DeviceInfoCollector", "Failed to get the CISO");
		}
		return ciso;
	}

	/**
	 * Null, empty or "0" device IDs map to null, so they are never hashed.
	 */
	public String getImeiHash() {
		String deviceID = getTelephonyManager().getDeviceId();
		if (deviceID == null || deviceID.equalsIgnoreCase("0")
				|| deviceID.length() == 0) {
			deviceID = null;
		} else {
			deviceID = ServerUtils.sha256Base64(deviceID);
		}
		return deviceID;
	}

	public String getSerialNumberHash() {
		String serialNumber = SystemPropertyReader.getSystemProperty(mContext,
				"ril.serialnumber");
		// Rejects empty values and all-zero values of one, ten or eleven digits.
		if (serialNumber == null || serialNumber.length() <= 0 || serialNumber.equalsIgnoreCase("0")
				|| serialNumber.equalsIgnoreCase("0000000000")
				|| serialNumber.equalsIgnoreCase("00000000000")) {
			serialNumber = null;
		} else {
			serialNumber = ServerUtils.sha256Base64(serialNumber);
		}
		return serialNumber;
	}

	/**
	 * The MAC address is read before the serial check, so the Wi-Fi service is queried even when
	 * the serial hash is used; colons are stripped before hashing.
	 */
	public String getDeviceIdentifier() {
		String macAddress = getWifiManager().getConnectionInfo()
				.getMacAddress();

		String deviceIdentifier = getSerialNumberHash(); // device identifier
															// with serial
															// number

		if (deviceIdentifier == null && macAddress != null) { // device
																// identifier
																// with serial
																// number
																// failed
			deviceIdentifier = ServerUtils
					.sha256Base64(macAddress.replaceAll(":", ""));
		}

		return deviceIdentifier;
	}
}
