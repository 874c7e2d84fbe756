/*
 * A Jackson model of the content of an event report. Both levels have setters, so it can be filled
 * and written as well as read, and unknown keys are ignored on reading.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The content of an event report: {"event":{"code","message","timestamp"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventContent {
	private Event event;

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Event {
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
