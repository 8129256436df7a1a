package com.daltetra.dip.transactions.ifaces;

/**
 * Closing a scope ends what it stands for (typically, the attachment of a transaction to the
 * current thread) and throws no checked exception.
 */
public interface TransactionScope extends AutoCloseable {
    @Override
    public void close();
}
