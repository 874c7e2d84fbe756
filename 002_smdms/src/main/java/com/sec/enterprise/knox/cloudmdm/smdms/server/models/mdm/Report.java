/*
 * A Jackson model with setters for every field, so a report can be filled before it is written,
 * while unknown keys are ignored when one is read. It holds a name, a description, the reporting
 * device, a type from ServerConstants and a free JSON tree.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;

/**
 * A report posted to the server. content is free JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Report {
	private String name;
	private String description;
	private ReportDevice device;
	private ServerConstants.REPORT_TYPE type;
	/**
	 * A JsonNode tree, which Jackson writes as nested JSON rather than as a quoted string.
	 */
	private JsonNode content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ReportDevice getDevice() {
		return device;
	}

	public void setDevice(ReportDevice device) {
		this.device = device;
	}

	public ServerConstants.REPORT_TYPE getType() {
		return type;
	}

	public void setType(ServerConstants.REPORT_TYPE type) {
		this.type = type;
	}

	public JsonNode getContent() {
		return content;
	}

	public void setContent(JsonNode content) {
		this.content = content;
	}

	/**
	 * The reporting device, by id.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReportDevice {
		/**
		 * Only the id is carried here, unlike the full Device model with its profile, certificate
		 * and licences.
		 */
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
}
