package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import android.os.UserHandle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.security.KeyPair;
import java.util.List;

/**
 * The device as the MDM server keeps it. Read by Jackson and by Gson, so the field names are the
 * JSON names. The key pair stays on the device: it is never written to a body or a file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
	private static final String TAG = "[" + UserHandle.myUserId() + "]["
			+ UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:Device";
	private String id;
	private DeviceInfo profile;
	private Certificate certificate;
	private List<DeviceLicense> licenses;
	private transient KeyPair keyPair;

	public String getId() {
		return id;
	}

	public DeviceInfo getProfile() {
		return profile;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}

	public List<DeviceLicense> getLicenses() {
		return licenses;
	}

	// On the getter: Jackson drops a transient field before reading its annotations.
	@JsonIgnore
	public KeyPair getKeyPair() {
		return keyPair;
	}

	public void setKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	public void printDevice() {
		Logger.debug(TAG, "device " + this.id + ":" + this.certificate + ":"
				+ this.licenses);
		if (this.profile != null) {
			this.profile.printDeviceInfo();
		}
	}

	/**
	 * The issued certificate (pem) and the request it answers (csr).
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Certificate {
		private String pem;
		private String csr;

		public String getPem() {
			return pem;
		}

		public void setPem(String pem) {
			this.pem = pem;
		}

		public String getCsr() {
			return csr;
		}

		public void setCsr(String csr) {
			this.csr = csr;
		}
	}

	/**
	 * A licence key under its title ("KLM" or "ELM").
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class DeviceLicense {
		private String title;
		private String key;

		public String getTitle() {
			return title;
		}

		public String getKey() {
			return key;
		}
	}
}
