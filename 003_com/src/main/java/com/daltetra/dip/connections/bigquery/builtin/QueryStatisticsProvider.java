/*
 * Supplies a query job's statistics to whatever needs them.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dss.shadelib.com.google.cloud.bigquery.JobStatistics;

public interface QueryStatisticsProvider {
    JobStatistics.QueryStatistics getQueryStatistics();
}
