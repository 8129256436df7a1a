/*
 * Read-only transaction over a root directory. The constructor registers it with a debug registry.
 * markStart attaches the held lock handle and stamps the start time. close releases that handle
 * once, stamps the end time and unregisters. Relative files are resolved against the root.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalTransaction;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;

import java.io.File;

public class MinimalTransactionImpl implements MinimalTransaction {

    private File root;

    private DebugTransactionRegistry registry;

    public MinimalTransactionImpl(File root, DebugTransactionRegistry registry) {
        this.root = root;
        this.registry = registry;
        // Registration happens before markStart attaches a lock, so the transaction is registered
        // while isAlive is still false.
        this.registry.registerRead(this);
    }

    private ReadWriteUpgradableLock.LockHandle lockHandle;


    public TransactionDebugInfo debugInfo = new TransactionDebugInfo();

    public void markStart(ReadWriteUpgradableLock.LockHandle lh) {
        lockHandle = lh;
        debugInfo.state = TransactionProvider.TransactionState.RUNNING;
        debugInfo.startedTime = System.currentTimeMillis();
    }

    @Override
    public synchronized boolean isAlive() {
        // A transaction is alive only between markStart and the first close.
        return lockHandle != null;
    }

    @Override
    public synchronized void close() {
        // Clearing the handle makes close idempotent: a second call skips the release, the end
        // time and the unregister.
        if (lockHandle != null) {
            lockHandle.close();
            lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();
            registry.unregister(MinimalTransactionImpl.this);
        }
    }

    @Override
    public File resolve(RelFile file) {
        return file.resolve(root);
    }

    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
