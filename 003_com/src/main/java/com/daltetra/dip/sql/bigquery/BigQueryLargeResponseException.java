package com.daltetra.dip.sql.bigquery;

import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryException;

/**
 * Thrown when a query gives too many results.
 */
public class BigQueryLargeResponseException extends RuntimeException {

    /**
     * Keeps the BigQuery error as the cause so its details stay reachable.
     */
    public BigQueryLargeResponseException(BigQueryException cause) {
        super(cause);
    }

}
