/*
 * One page of project summaries with etag, next-page token and a total count, which defaults to 0.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class ListProjectsResult {
	public String etag;
	public String nextPageToken;
	public List<ProjectSummary> projects;
	public long totalItems;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
