package com.daltetra.dip.sql.bigquery;

/**
 * Thrown when a BigQuery operation is aborted.
 */
public class BigQueryAbortedOperationException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers without being declared.
     */
    public BigQueryAbortedOperationException(String message) {
        super(message);
    }
}
