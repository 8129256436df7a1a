/*
 * Checked IOException that carries an integer code and, optionally, a parsed Google Cloud error
 * whose sub-errors can be checked for rate limiting. Constructors that take no code store 0. Only
 * the constructor taking a GoogleCloudError keeps an error; all others leave it null.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.utils.GoogleCloudUtils;

import java.io.IOException;

public class BigQueryException extends IOException {
    private static final long serialVersionUID = 90798094194L;
    private final int code;
    private final GoogleCloudUtils.GoogleCloudError error;

    public BigQueryException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.error = null;
    }

    public BigQueryException(int code, String message, GoogleCloudUtils.GoogleCloudError error) {
        super(message);
        this.code = code;
        this.error = error;
    }

    public BigQueryException(int code, String message) {
        super(message);
        this.code = code;
        this.error = null;
    }

    public BigQueryException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
        this.error = null;
    }

    public BigQueryException(String message) {
        super(message);
        this.code = 0;
        this.error = null;
    }

    public int getCode() {
        return code;
    }

    public GoogleCloudUtils.GoogleCloudError getError() {
        return error;
    }
    
    /**
     * Returns true when any sub-error reason contains "rateLimitExceeded" as a substring; a null
     * error gives false.
     */
    public boolean containsRateLimitError() {
        if (this.getError() != null) {
            for (GoogleCloudUtils.GoogleCloudSubError googleCloudSubError : this.getError().errors) {
                if (googleCloudSubError.reason.contains(RATE_LIMIT_EXCEPTION_MESSAGE))
                    return true;
            }
        }
        return false;
    }
    
    public static final String RATE_LIMIT_EXCEPTION_MESSAGE = "rateLimitExceeded";

    /**
     * Returns instances of this class or its subclasses, such as BigQueryConflictException,
     * unchanged. Any other exception is wrapped with its own message and kept as the cause.
     */
    public static BigQueryException toBigQueryException(final Exception e) {
        if (e instanceof BigQueryException) {
            return (BigQueryException) e;
        }
        return new BigQueryException(e.getMessage(), e);
    }
}
