/*
 * Wraps a transaction reference so it can be handed out as a Transaction whose close never closes
 * the wrapped one. Reads, read mounts, liveness, path resolution and debug info all delegate to
 * the wrapped reference, so the caller keeps the full read view but not its lifetime.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.File;
import java.io.IOException;

public class CloseShieldTransaction extends ProxiedReadOnlyFS implements Transaction {

    private final TransactionRef t;
    /**
     * When true, close detaches this wrapper from TransactionContext; when false, close does
     * nothing at all.
     */
    private final boolean detachOnClose;

    public CloseShieldTransaction(TransactionRef t, boolean detachOnClose) {
        this.t = t;
        this.detachOnClose = detachOnClose;
    }

    @Override
    public void close() {
        // Either way the wrapped transaction stays open. The asserts require a transaction to be
        // attached before detaching and none to remain attached afterwards.
        if (detachOnClose) {
            TransactionContext.assertAttachedTransaction();
            TransactionContext.detach(this);
            TransactionContext.assertNoAttachedTransaction();
        }
    }

    @Override
    public void mountRead(RelFile logicalPath, File physicalPath) throws IOException {
        t.mountRead(logicalPath, physicalPath);
    }

    @Override
    public boolean isAlive() {
        return t.isAlive();
    }

    @Override
    protected ReadOnlyFS getDelegateFS() {
        return t;
    }

    @Override
    public File resolve(RelFile file) {
        return t.resolve(file);
    }

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return t.getDebugInfo();
    }
}
