/*
 * Holds only query statistics for a job, printed as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class JobStatistics {
	public QueryStatistics query;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
