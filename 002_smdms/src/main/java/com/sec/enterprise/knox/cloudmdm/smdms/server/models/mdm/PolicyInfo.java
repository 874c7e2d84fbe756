package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One policy: its script content and the server's signature over it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyInfo {
	private String name;
	private String description;
	private String content;
	private String signature;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public String getSignature() {
		return signature;
	}
}
