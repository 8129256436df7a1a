/*
 * Bundles a query's job id, its returned rows and whether all rows were fetched, and keeps the
 * client so job details can be refreshed later. getJob caches the job but asks the client again
 * each time the cached one is missing or not yet DONE. getExecutionInfo builds execution
 * statistics from whatever getJob returns.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.connections.bigquery.BigQueryExecutionInfo;
import com.daltetra.dip.connections.bigquery.builtin.BigQueryExecutionInfoProvider;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQuery;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Job;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobStatistics.QueryStatistics;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableResult;
import com.google.common.base.Preconditions;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class QueryResult implements BigQueryExecutionInfoProvider {

	public final JobId jobId;
	public final TableResult tableResult;
	public final boolean allRowsFetched;

	private final BigQuery client;
	/**
	 * Mutable cache that only getJob replaces.
	 */
	private Job job;
	
	QueryResult(
			BigQuery client,
			JobId jobId, 
			TableResult tableResult,
			boolean allRowsFetched) {
		
		// With no job known yet, the first getJob call asks the client.
		this(client, jobId, tableResult, allRowsFetched, null);
	}
	
	QueryResult(
			BigQuery client,
			JobId jobId, 
			TableResult tableResult,
			boolean allRowsFetched, 
			@Nullable final Job job) {
		
		// tableResult and job may be null, but the client and id may not, because getJob relies on
		// both.
		Preconditions.checkNotNull(client);
		Preconditions.checkNotNull(jobId);
		
		this.jobId = jobId;
		this.tableResult = tableResult;
		this.allRowsFetched = allRowsFetched;
		this.job = job;
		this.client = client;
	}
	
	/**
	 * Returns an instance of the {@link Job} used to execute the query.
	 *
	 * If there is no {@link Job} yet or it is not complete (state DONE), a fresh job instance
	 * will be requested.
	 */
	public Job getJob() {
		if (job == null || !com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobStatus.State.DONE.equals(job.getStatus().getState())) {
			job = client.getJob(jobId);
		}
		return job;
	}

	@Override
	public @NonNull BigQueryExecutionInfo getExecutionInfo() {
		
		final Job actualJob = getJob();
		
		// When no job is obtained, null statistics are passed on.
		final QueryStatistics stats = actualJob == null ?
				null :
				actualJob.getStatistics();
				
		return BigQueryExecutionInfo.jobExecution(stats);
	}
}
