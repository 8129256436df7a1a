package com.daltetra.dip.sql.bigquery;

/**
 * A separate subtype, so callers can catch "not found" (HTTP 404) apart from other BigQuery failures. It
 * carries whatever code the caller passes.
 */
public class BigQueryNotFoundException extends BigQueryException {
    private static final long serialVersionUID = 1L;
    public BigQueryNotFoundException(int code, String message) {
        super(code, message);
    }
}
