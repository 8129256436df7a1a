package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.git.TransactionGitException;

/**
 * The commit side of a write transaction: its changes are written by commit, dropped by rollback
 * or by close without commit.
 */
public interface MinimalRWTransaction extends MinimalTransaction, Hookable {

    /**
     * Which of the Git commits matching the changes are made.
     */
    public enum TransactionGitCommitPolicy {
        /** None */
        NO,
        /** Project commits only for projects in automatic commit mode */
        IF_AUTO,
        /** Project commits for every project that is not in all-explicit commit mode */
        IF_NOT_ALL_EXPLICIT,
        /** All of them, whatever the commit modes */
        YES
    }

    /**
     * @param message Commit message
     * @param gitCommitDelayMs how long the Git commit may wait in its queue to be merged with
     *        later ones
     */
    public void commit(String message, long gitCommitDelayMs, TransactionGitCommitPolicy gitCommitPolicy)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

    public void commit(String message)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

    /**
     * Same as commit, with a String.format message.
     */
    public void commitV(String message, Object... args)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

    public void rollback();
}
