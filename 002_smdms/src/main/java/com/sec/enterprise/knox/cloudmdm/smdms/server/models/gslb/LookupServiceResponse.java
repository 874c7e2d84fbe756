/*
 * A Jackson model of a GSLB lookup reply. Both levels ignore unknown keys, and each field is read
 * through its getter's name.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A GSLB lookup reply: the service name and its endpoints.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LookupServiceResponse {
	private String service;
	/**
	 * Null when the reply has no endpoint key, so callers must check before iterating.
	 */
	private List<EndPoint> endpoint;

	public String getService() {
		return service;
	}

	public List<EndPoint> getEndpoint() {
		return endpoint;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class EndPoint {
		private String protocol;
		private String url;
		/**
		 * Stays 0 when an endpoint gives no port.
		 */
		private int port;

		public String getProtocol() {
			return protocol;
		}

		public String getUrl() {
			return url;
		}

		public int getPort() {
			return port;
		}
	}
}
