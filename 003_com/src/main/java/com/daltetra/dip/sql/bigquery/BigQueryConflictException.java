/*
 * Marks conflict failures with their own subtype, keeping BigQueryException's code and message
 * unchanged.
 */
package com.daltetra.dip.sql.bigquery;

public class BigQueryConflictException extends BigQueryException {
    private static final long serialVersionUID = 67792164301L;
    public BigQueryConflictException(int code, String message) {
        super(code, message);
    }
}
