/*
 * Checked exception built either from a message alone or from a message plus its underlying cause.
 */
package com.daltetra.dip.exceptions;

public class SourceDatasetNotReadyException extends Exception {
    private static final long serialVersionUID = 1L;
    public SourceDatasetNotReadyException(String message) {
        super(message);
    }

    public SourceDatasetNotReadyException(String msg, Throwable t) {
        super(msg, t);
    }
}
