/*
 * Full job record linking its reference, configuration, status and statistics, plus etag, id and
 * self-link strings.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class JobResource {
	public String etag;
	public String id;
	public String selfLink;
	public JobReference jobReference;
	public JobConfiguration configuration;
	public JobStatus status;
	public JobStatistics statistics;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
