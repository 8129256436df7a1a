package com.daltetra.gh.core.services.utils;

/**
 * Opens database transactions by hand, for code that cannot use the transaction annotations.
 */
public interface ITransactionHandler {

    /**
     * A new read-write transaction, suspending any outer one.
     */
    ITransactionScope openNewWriteTransaction();

    /**
     * A new read-only transaction, suspending any outer one.
     */
    ITransactionScope openNewReadTransaction();
}
