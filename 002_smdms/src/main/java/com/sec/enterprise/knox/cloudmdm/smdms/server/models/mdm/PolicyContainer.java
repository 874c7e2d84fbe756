package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The policies for a device, as the server sends them under "elements".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyContainer {
	private List<PolicyInfo> elements;

	public List<PolicyInfo> getElements() {
		return elements;
	}
}
