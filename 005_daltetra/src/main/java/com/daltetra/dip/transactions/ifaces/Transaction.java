package com.daltetra.dip.transactions.ifaces;

/**
 * A read transaction on a tree of files. It must be closed, typically in a try-with-resources
 * block; closing it releases what it holds and never throws a checked exception.
 */
public interface Transaction extends TransactionRef, MinimalTransaction {
    @Override
    public void close();
}
