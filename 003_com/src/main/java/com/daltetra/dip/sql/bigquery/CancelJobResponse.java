/*
 * Holds the job returned by a cancel call and prints it as Gson JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class CancelJobResponse {
	public JobResource job;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
