package com.daltetra.dip.transactions.exceptions;

/**
 * The transaction attached to the current thread is not the one the code expects (none, another
 * one, a closed one or a read-only one).
 */
public class TransactionContextError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TransactionContextError(String message) {
        super(message);
    }
}
