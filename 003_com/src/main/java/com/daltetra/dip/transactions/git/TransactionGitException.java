package com.daltetra.dip.transactions.git;

import java.io.IOException;

/**
 * The files of a transaction were committed, but the matching Git commit failed.
 */
public class TransactionGitException extends IOException {
    private static final long serialVersionUID = 1L;

    public TransactionGitException(String message, Throwable cause) {
        super(message, cause);
    }
}
