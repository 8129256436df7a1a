/*
 * Supplies retrieveOrBeginRead for TransactionService implementations by checking the thread's
 * TransactionContext before opening anything new, leaving all other methods abstract.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.transactions.utils.InterfaceCombiner;

public abstract class TransactionServiceWithContext implements TransactionService {
    @Override
    public Transaction retrieveOrBeginRead() {
        // With nothing attached, the result is a fresh read from the subclass's beginRead.
        if (!TransactionContext.hasAttachedTransaction()) {
            return beginRead();
        } else {
            InterfaceCombiner combiner = new InterfaceCombiner();
            // An empty close() is combined with the attached read so the result can be returned as
            // a Transaction without its own closing step.
            combiner.add(new TransactionScope() {
                @Override
                public void close() {
                }
            });
            combiner.add(TransactionContext.retrieveRead());
            return combiner.as(Transaction.class);
        }
    }
}
