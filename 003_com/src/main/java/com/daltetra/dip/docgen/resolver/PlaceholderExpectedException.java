package com.daltetra.dip.docgen.resolver;

/**
 * A placeholder that can't be resolved for a reason the user can act on (missing data, wrong
 * object kind): the resolver reports it as a warning and removes the placeholder.
 */
public class PlaceholderExpectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public PlaceholderExpectedException(String message) {
        super(message);
    }

    public PlaceholderExpectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
