/*
 * One page of job summaries with its etag and next-page token.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class ListJobsResult {
	public String etag;
	public String nextPageToken;
	public List<JobSummary> jobs;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
