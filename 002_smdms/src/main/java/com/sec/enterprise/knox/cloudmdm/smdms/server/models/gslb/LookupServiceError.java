/*
 * A Jackson model of a GSLB lookup error reply. Both levels ignore unknown keys, and the
 * snake_case getters give the JSON key names.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A GSLB lookup error reply: {"error":{"error_code","error_description"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LookupServiceError {
	private Error error;

	public Error getError() {
		return error;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Error {
		/**
		 * Stays 0, the int default, when the reply has no code.
		 */
		private int error_code;
		private String error_description;

		public int getError_code() {
			return error_code;
		}

		public String getError_description() {
			return error_description;
		}
	}
}
