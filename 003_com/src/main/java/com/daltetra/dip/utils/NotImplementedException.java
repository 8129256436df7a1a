package com.daltetra.dip.utils;

/**
 * Thrown by code paths that are not (or not yet) implemented for a given case.
 */
public class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException() {
        super("Not implemented");
    }

    public NotImplementedException(String message) {
        super(message);
    }
}
