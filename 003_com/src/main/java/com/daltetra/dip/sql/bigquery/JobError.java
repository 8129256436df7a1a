/*
 * Holds one job error's reason, location, debug info and message, printed as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class JobError {
	public String reason;
	public String location;
	public String debugInfo;
	public String message;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
