/*
 * Carries a job's state and its errors; the state is compared as a plain string against the three
 * constants, and toString renders all fields as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class JobStatus {
	public String state;
	public JobError errorResult;
	public List<JobError> errors;
	
	public static final String PENDING = "PENDING";
	public static final String RUNNING = "RUNNING";
	public static final String DONE = "DONE";
	
	public static JobStatus of(String state) {
		JobStatus r = new JobStatus();
		r.state = state;
		return r;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
	
	/**
	 * A null or unrecognised state yields false.
	 */
	public boolean isPendingOrRunning() {
		return PENDING.equals(this.state) || RUNNING.equals(this.state);
	}

}
