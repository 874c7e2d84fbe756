/*
 * A Jackson model of the content of an error report. Both levels have setters, so it can be filled
 * and written as well as read, and unknown keys are ignored on reading.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The content of an error report: {"error":{"code","message","timestamp"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorContent {
	private Error error;

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Error {
		/**
		 * Held as a string, so a numeric code in the JSON is not kept as a number here.
		 */
		private String code;
		private String message;
		/**
		 * Kept as a plain string, and no date parsing happens in this model.
		 */
		private String timestamp;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}
	}
}
