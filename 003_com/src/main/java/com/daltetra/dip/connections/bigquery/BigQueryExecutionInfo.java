/*
 * Records whether a BigQuery query ran as a job or through the REST path, and keeps job statistics
 * only for the job case.
 */
package com.daltetra.dip.connections.bigquery;

import com.daltetra.dip.connections.bigquery.builtin.BigQueryExecutionInfoProvider;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobStatistics;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BigQueryExecutionInfo implements BigQueryExecutionInfoProvider {

    public enum Engine {
        JOB,
        REST
    }
    public Engine queryExecutionEngine;
    public JobStatistics.@Nullable QueryStatistics queryStatistics; // always null when queryExecutionEngine == REST

    public static BigQueryExecutionInfo restExecution() {
        return new BigQueryExecutionInfo(Engine.REST, null);
    }

    public static BigQueryExecutionInfo jobExecution(JobStatistics.@Nullable QueryStatistics queryStatistics) {
        return new BigQueryExecutionInfo(Engine.JOB, queryStatistics);
    }

    /**
     * Private so instances come only from the two factories, which is what keeps statistics null
     * for REST.
     */
    private BigQueryExecutionInfo(Engine queryExecutionEngine, JobStatistics.@Nullable QueryStatistics queryStatistics) {
        this.queryExecutionEngine = queryExecutionEngine;
        this.queryStatistics = queryStatistics;
    }

    @Override
    public @NonNull BigQueryExecutionInfo getExecutionInfo() {
        // Returning itself lets an info object serve wherever a provider is expected.
        return this;
    }
}
