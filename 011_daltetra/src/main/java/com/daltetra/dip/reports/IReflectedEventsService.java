/*
 * Declares one publish operation and the event it carries. The event has a message, a
 * file-friendly local timestamp set at creation, an optional APIError, and a JSON payload that is
 * empty unless a constructor supplies one.
 */
package com.daltetra.dip.reports;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.gson.JsonObject;

import java.io.IOException;

public interface IReflectedEventsService {
	void publish(ReflectedEvent event) throws IOException;
	
	class ReflectedEvent {
		public ReflectedEvent() {
		}
		
		public ReflectedEvent(String message) {
			this.message = message;
		}
		
		/**
		 * The error text is prefixed with the message, giving "message: error text".
		 */
		public ReflectedEvent(String message, Throwable e) {
			this.message = message;
			exception = new APIError(e, true);
			exception.message = message + ": " + exception.message;
		}
		
		public ReflectedEvent(String message, JsonObject payload) {
			this.message = message;
			this.payload = payload;
		}
		
		public String time = DKUDateUtils.isoFormatFileFriendlyLocalNow();
		
		public APIError exception;
		
		public JsonObject payload = new JsonObject();
		public String message;
	}
}
