/*
 * Four text fields describing one error: reason, location, debug info and message.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class InsertAllReponseInnerError {
	public String reason;
	public String location;
	public String debugInfo;
	public String message;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
