/*
 * Supplies the default-isolation overloads and reuse of an attached read for transaction services,
 * leaving beginRead(IsolationLevel) to subclasses.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.transactions.utils.InterfaceCombiner;

/*
 * An abstract class for a transaction service
 */
public abstract class AbstractTransactionService implements TransactionService {

    @Override
    public Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        // With no transaction attached to the current context, a fresh read is begun. Otherwise
        // the attached read is reused and isolationLevel is not consulted.
        if (!TransactionContext.hasAttachedTransaction()) {
            return beginRead(isolationLevel);
        } else {
            InterfaceCombiner combiner = new InterfaceCombiner();
            // This scope has an empty close and is combined with the attached read into one
            // Transaction object.
            combiner.add(new TransactionScope() {
                @Override public void close() { }
            });
            combiner.add(TransactionContext.retrieveRead());
            return combiner.as(Transaction.class);
        }
    }

    @Override
    public Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.ISOLATED);
    }

    @Override
    public Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED);
    }
}
