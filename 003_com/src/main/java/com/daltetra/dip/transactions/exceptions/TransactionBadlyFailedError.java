package com.daltetra.dip.transactions.exceptions;

/**
 * A commit failed halfway and the files could not be brought back to a known state.
 */
public class TransactionBadlyFailedError extends Error {
    private static final long serialVersionUID = 1L;

    public TransactionBadlyFailedError(String message, Throwable cause) {
        super(message, cause);
    }
}
