package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.connections.bigquery.BigQueryExecutionInfo;

import org.jspecify.annotations.NonNull;

/**
 * Supplies BigQuery execution info; the result is declared non-null.
 */
public interface BigQueryExecutionInfoProvider {
    @NonNull
    BigQueryExecutionInfo getExecutionInfo();
}
