package com.daltetra.dip.transactions.ifaces;

/**
 * A read-write transaction: reads see its own uncommitted changes, and nothing is written until
 * commit. Closing it without commit rolls it back.
 */
public interface RWTransaction extends Transaction, RWTransactionRef, MinimalRWTransaction {
    @Override
    public void close();
}
