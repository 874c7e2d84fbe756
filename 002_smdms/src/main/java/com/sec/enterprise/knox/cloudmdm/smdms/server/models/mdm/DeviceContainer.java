package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A list of devices, as the server sends it under "elements".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceContainer {
	private List<Device> elements;

	public List<Device> getElements() {
		return elements;
	}
}
