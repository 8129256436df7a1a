/*
 * One entry of a job listing: id, reference, state, error result, statistics, configuration and
 * status.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class JobSummary {
	public String id;
	public JobReference jobReference;
	public String state;
	public JobError errorResult;
	public JobStatistics statistics;
	public JobConfiguration configuration;
	public JobStatus status;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
