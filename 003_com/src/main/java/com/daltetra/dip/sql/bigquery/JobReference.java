/*
 * Identifies a job by project id, job id and location; of sets all three exactly as passed, with
 * no null checks.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class JobReference {
	public String projectId;
	public String jobId;
	public String location;

	public static JobReference of(String projectId, String jobId, String location) {
		JobReference jobReference = new JobReference();
		jobReference.projectId = projectId;
		jobReference.jobId = jobId;
		jobReference.location = location;
		return jobReference;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
