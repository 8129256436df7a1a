/*
 * Provides the shared read-transaction entry points for transaction services and leaves beginRead
 * and the write methods to subclasses. retrieveOrBeginRead reuses the thread's attached
 * transaction when there is one, so nested callers can close what they receive without ending the
 * outer transaction.
 */
package com.daltetra.fm.server.services;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.transactions.utils.InterfaceCombiner;

public abstract class AbstractTransactionService implements TransactionService {

    @Override
    public Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        if (!TransactionContext.hasAttachedTransaction()) {
            return beginRead(isolationLevel);
        } else {
            // Return a fake transaction scope with no effect
            InterfaceCombiner combiner = new InterfaceCombiner();
            combiner.add(new TransactionScope() {

                public void close() {
                    // No effect, the read was not actually begun
                }
            });
            combiner.add(TransactionContext.retrieveRead());
            return combiner.as(Transaction.class);
        }
    }

    /**
     * Both no-argument forms default to IsolationLevel.ISOLATED.
     */
    public Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.ISOLATED);
    }

    public Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED);
    }

}
