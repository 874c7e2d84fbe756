/*
 * Produces a signature string for a JSON payload sent to the ELM, GSLB, KNOX or SEGD-API service.
 * getSignatureData picks a data-format id from the service name and whether an IMEI hash exists.
 * It then gets a device id, either from the device for ELM or from the payload's deviceid field,
 * and hashes format id, device id, service, optional user and nonce into the F2 value. A cipher
 * suite chosen from hash codes encrypts the payload's SHA-256 digest with a key and IV cut from
 * F2. formatSignature then splices the format id and an encoded nonce into the Base64 ciphertext,
 * and any failed step makes the whole result null.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.deviceinfo;

import android.util.Base64;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SecureDataGenerator {
	private static String NAME_TAG = SecureDataGenerator.class.getSimpleName();
	/**
	 * Maps cipher-suite indexes 0 to 3 to JCE transformations and cannot be changed after static
	 * init; encryptEnc1Data accepts only transformations listed here.
	 */
	private static final Map<Byte, String> cipherSuites;
	static {
		Map<Byte, String> cipherSuitesTemp = new HashMap<Byte, String>();
		cipherSuitesTemp.put((byte) 0, "AES/CBC/PKCS5Padding");
		cipherSuitesTemp.put((byte) 1, "AES/ECB/PKCS5Padding");
		cipherSuitesTemp.put((byte) 2, "DESede/CBC/PKCS5Padding");
		cipherSuitesTemp.put((byte) 3, "DESede/ECB/PKCS5Padding");
		cipherSuites = Collections.unmodifiableMap(cipherSuitesTemp);
	}

	public String getSignatureData(String baseData, String serviceName,
			String user, long nonce) {
		String data = null;
		if (baseData == null || serviceName == null)
			return null;
		// Get Data format id(byte)
		byte dataFormatID = getDataFormatId(serviceName);
		Logger.debug("SecureDataGenerator", "dataformatid: " + dataFormatID);

		// -1 means the service name is not ELM, KNOX, GSLB or SEGD-API in exact case.
		if (dataFormatID == -1) {
			GslbLogger.log("getSignatureData : dataFormatId is null");
			return null;
		}
		// Get Device ID
		String deviceID = null;
		if (serviceName.equalsIgnoreCase("ELM"))
			deviceID = getDeviceIdByFormat(dataFormatID);
		else if (serviceName.equalsIgnoreCase("GSLB")
				|| serviceName.equalsIgnoreCase("KNOX")
				|| serviceName.equalsIgnoreCase("SEGD-API"))
			deviceID = getDeviceIdFromJson(serviceName, baseData);

		Logger.debug("SecureDataGenerator", "deviceId:" + deviceID);
		if (deviceID == null) {
			GslbLogger.log("getSignatureData : deviceId is null");
			return null;
		}
		// Get Nonce time
		if (nonce == 0)
			nonce = System.currentTimeMillis();

		// Get F2 value
		byte[] f2value = null;
		if (user != null)
			f2value = buildF2Value(dataFormatID, deviceID, serviceName, user,
					nonce);
		else
			f2value = buildF2ValueDefault(dataFormatID, deviceID, serviceName,
					nonce);
		if (f2value == null) {
			GslbLogger.log("getSignatureData : F2Value is null");
			return null;
		}

		// Compute Ciphersuite
		byte ciphersuite = getCiphersuite(serviceName, deviceID);
		if (ciphersuite < 0 || ciphersuite >= 4) {
			GslbLogger.log("getSignatureData : ciphersuite(" + ciphersuite
					+ ") is invalid.");
			return null;
		}
		String transformation = cipherSuites.get(ciphersuite);

		// Generate SHA-256 digest of JSON
		byte[] msgDigest;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(baseData.getBytes());
			msgDigest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			Logger.error(NAME_TAG, "getSignatureData exception: "
					+ Logger.getStackTraceString(e));
			return null;
		}

		// Get Enc1(Base64Encoded)
		String enc1Data = encryptEnc1Data(msgDigest, transformation, f2value);
		if (enc1Data == null) {
			GslbLogger.log("getSignatureData : enc1Data is null");
			return null;
		}
		data = formatSignature(enc1Data, dataFormatID, nonce);
		return data;
	}

	/**
	 * Format ids 0 and 2 use the IMEI hash, while 1 and 3 use the serial- or MAC-based identifier;
	 * only the ELM path calls this, so it sees 0 or 1.
	 */
	private String getDeviceIdByFormat(byte dataFormatID) {
		DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(
				UMCJSAgentApp.getInstance());
		String deviceID = null;
		switch (dataFormatID) {
		case 0:
		case 2:
			deviceID = deviceInfoCollector.getImeiHash();
			break;
		case 1:
		case 3:
			deviceID = deviceInfoCollector.getDeviceIdentifier();
			break;
		default:
			break;
		}

		return deviceID;
	}

	private String getDeviceIdFromJson(String serviceName, String baseData) {
		String deviceID = null;
		if (serviceName == null || baseData == null) {
			GslbLogger.log("getDeviceID : serviceName or baseData is null");
			return null;
		}

		try {
			if (serviceName.equalsIgnoreCase("GSLB")) {
				JSONObject gslbJson = new JSONObject(baseData);
				deviceID = gslbJson.getString("deviceid");
			} else if (serviceName.equalsIgnoreCase("KNOX")) {
				JSONObject knoxJson = new JSONObject(baseData);
				deviceID = knoxJson.getString("deviceid");
			} else if (serviceName.equalsIgnoreCase("SEGD-API")) {
				JSONObject segdJson = new JSONObject(baseData);
				deviceID = segdJson.getString("deviceid");
			}
		} catch (Exception e) {
			Logger.error(NAME_TAG,
					"getDeviceID exception: " + Logger.getStackTraceString(e));
			return null;
		}

		return deviceID;
	}

	/**
	 * ELM gets 0 with an IMEI hash and 1 without; KNOX, GSLB and SEGD-API get 2 or 3 the same way.
	 * Names are matched case-sensitively, and any other name, or null, gives -1. Each call builds
	 * a fresh DeviceInfoCollector and re-reads the IMEI.
	 */
	private byte getDataFormatId(String serviceName) {
		DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(
				UMCJSAgentApp.getInstance());
		byte dataFormatID = -1;
		if (serviceName == null) {
			GslbLogger.log("getDataFormatID : serviceName is null");
			return dataFormatID;
		}

		String IMEI = deviceInfoCollector.getImeiHash();
		if (serviceName.equals("ELM")) {
			dataFormatID = (byte) ((IMEI != null) ? 0 : 1);
		} else if (serviceName.equals("KNOX") || serviceName.equals("GSLB")
				|| serviceName.equals("SEGD-API")) {
			dataFormatID = (byte) ((IMEI != null) ? 2 : 3);
		}

		return dataFormatID;
	}

	private byte[] buildF2Value(byte dataFormatID, String deviceID,
			String serviceName, String user, long nonce) {
		if (serviceName == null || dataFormatID > 3 || deviceID == null
				|| user == null || nonce < 0) {
			return null;
		}

		return hashF2Data(dataFormatID, deviceID.getBytes(),
				serviceName.getBytes(), user.getBytes(), nonce);
	}

	private byte[] buildF2ValueDefault(byte dataFormatID, String deviceID,
			String serviceName, long nonce) {
		if (serviceName == null || dataFormatID > 3 || deviceID == null
				|| nonce < 0) {
			return null;
		}

		return hashF2Data(dataFormatID, deviceID.getBytes(),
				serviceName.getBytes(), null, nonce);
	}

	/**
	 * Concatenates the format id (1 byte), device id, service name, optional user name and the
	 * nonce as 8 big-endian bytes, then hashes them with SHA-256 into 32 bytes. For example, a
	 * 44-byte device id with "GSLB" and no user gives 1 + 44 + 4 + 8 = 57 bytes to hash.
	 */
	private byte[] hashF2Data(byte dataFormatID, byte[] deviceID,
			byte[] serviceName, byte[] userName, long nonce) {
		byte[] mdbytes = null;
		if (deviceID == null || serviceName == null)
			return null;

		int len = 1 + deviceID.length + serviceName.length + 8;
		if (userName != null) {
			len += userName.length;
		}
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.put(dataFormatID);
		bb.put(deviceID);
		bb.put(serviceName);
		if (userName != null) {
			bb.put(userName);
		}
		bb.putLong(nonce);

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(bb.array());
			mdbytes = md.digest();
		} catch (NoSuchAlgorithmException e) {
			Logger.error(NAME_TAG,
					"md5bytes exception: " + Logger.getStackTraceString(e));
			return null;
		}

		return mdbytes;
	}

	/**
	 * Takes the sum of the two hash codes modulo 4. Java's remainder keeps the sign, so a sum of
	 * -7 gives -3, which is then negated to 3, keeping the result in 0 to 3.
	 */
	private byte getCiphersuite(String serviceName, String deviceID) {
		byte ciphersuite = -1;
		if (serviceName == null) {
			GslbLogger.log("getCiphersuite : serviceName is null");
			return ciphersuite;
		}

		byte dataFormatID = getDataFormatId(serviceName);
		if (dataFormatID == -1) {
			GslbLogger.log("getCiphersuite : dataFormatId is null");
			return ciphersuite;
		}

		if (deviceID == null) {
			GslbLogger.log("getCiphersuite : deviceId is null");
			return ciphersuite;
		}

		ciphersuite = (byte) ((deviceID.hashCode() + serviceName.hashCode()) % 4);
		if (ciphersuite < 0)
			ciphersuite *= -1;
		return ciphersuite;
	}

	/**
	 * For AES, the key is F2 bytes 5 to 20 and the IV is bytes 0 to 15; for DESede, the key is
	 * bytes 0 to 23 and the IV is bytes 0 to 7, all within the 32-byte F2. ECB modes are
	 * initialised without the IV. With PKCS5 padding the 32-byte digest encrypts to 48 bytes for
	 * AES and 40 for DESede, and any exception gives null.
	 */
	private String encryptEnc1Data(byte[] data, String transformation,
			byte[] f2value) {
		String encryptedStr = null;
		if (!cipherSuites.containsValue(transformation))
			return null;
		if (data == null || f2value == null) {
			GslbLogger.log("getEnc1Data : data or F2Value is null");
			return null;
		}

		SecretKeySpec skeySpec = null;
		IvParameterSpec iv = null;
		if (transformation.startsWith("AES")) {
			skeySpec = new SecretKeySpec(ByteBuffer.allocate(16)
					.put(f2value, 5, 16).array(), "AES");
			iv = new IvParameterSpec(ByteBuffer.allocate(16).put(f2value, 0, 16)
					.array());
		} else {
			skeySpec = new SecretKeySpec(ByteBuffer.allocate(24)
					.put(f2value, 0, 24).array(), "DESede");
			iv = new IvParameterSpec(ByteBuffer.allocate(8).put(f2value, 0, 8)
					.array());
		}
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			if (transformation.contains("CBC"))
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			else
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			encryptedStr = new String(Base64.encode(cipher.doFinal(data),
					Base64.NO_WRAP));
		} catch (Exception e) {
			Logger.error(NAME_TAG,
					"getEnc1Data exception: " + Logger.getStackTraceString(e));
		}

		return encryptedStr;
	}

	/**
	 * Inserts the two-digit format id and the hex timestamp after the first five Base64
	 * characters, so "ABCDExyz..." with id 2 becomes "ABCDE02" + timestamp + "xyz...". Inputs
	 * shorter than 24 characters give null.
	 */
	private String formatSignature(String enc1Data, byte dataFormatID,
			long nonce) {
		String signature = null;
		String date = null;

		if (enc1Data == null || enc1Data.length() < 24)
			return null;

		date = encodeTimestamp(Long.valueOf(nonce));

		signature = String.format(Locale.US, "%s%02d%s%s", enc1Data.substring(
				0, 5), dataFormatID, date, enc1Data.substring(5));
		return signature;
	}

	/**
	 * XORs the nonce with a fixed 64-bit constant and writes the result as unpadded lowercase hex,
	 * so its length varies up to 16 digits.
	 */
	private String encodeTimestamp(Long nonce) {
		long EncodedValue = 0xfbef10298f2d223aL;
		return Long.toHexString((nonce) ^ EncodedValue);
	}

}
