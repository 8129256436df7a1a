package com.daltetra.lambda.endpoints;

/**
 * The endpoint cannot take the query now (no pipeline free in time, or too many queries waiting).
 * The API answers it with HTTP 503.
 */
public class EndpointUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public EndpointUnavailableException(String message) {
        super(message);
    }
}
