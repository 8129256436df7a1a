/*
 * Read-only transaction over the cached read file system. It holds a fair read lock from
 * construction until close. Every proxied access checks that the lock handle is still present.
 * Streams opened through the transaction are tracked so that close can shut them along with the
 * file content factory. The transaction stays in the debug registry from construction until its
 * first close.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

/**
 * A transaction on a cached read fs
 */
public class TransactionImpl extends ProxiedReadOnlyFS implements Transaction {
    private final CachedReadFS cachedReadFS;

    private final FileContentFactory fileContentFactory;

    private ReadWriteUpgradableLock.LockHandle lockHandle;
    private final File root;
    private final StreamTracker streamTracker = new StreamTracker(this);
    /**
     * Public and mutable: state and startedTime are set at construction, and endTime is set on
     * close.
     */
    public TransactionDebugInfo debugInfo = new TransactionDebugInfo();
    private final DebugTransactionRegistry registry;

    public TransactionImpl(File root, DebugTransactionRegistry registry, CachedReadFS cachedReadFS,
            ReadWriteUpgradableLock rwLock, FileContentFactory fileContentFactory) {
        this.root = root;
        this.registry = registry;
        this.registry.registerRead(this);
        this.cachedReadFS = cachedReadFS;
        this.fileContentFactory = fileContentFactory;
        // The read lock is taken in the constructor after registration, so the transaction is
        // alive as soon as it exists.
        lockHandle = rwLock.acquireFairReadLock();
        debugInfo.state = TransactionProvider.TransactionState.RUNNING;
        debugInfo.startedTime = System.currentTimeMillis();
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    @Override
    synchronized protected RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        return streamTracker.track(stream);
    }

    @Override
    synchronized protected <T> T wrapFSAccess(ProxiedReadOnlyFS.WrappedMethodCall<T> r) throws IOException {
        if (!this.isAlive())
            throw new RuntimeException("The transaction has been closed");
        return r.call();
    }

    @Override
    synchronized protected ReadOnlyFS getDelegateFS() {
        return cachedReadFS;
    }

    @Override
    synchronized public boolean isAlive() {
        return lockHandle != null;
    }

    @Override
    synchronized public void close() {
        // Only the first close releases anything; later calls do nothing. Tracked streams are
        // closed before the read lock is released.
        if (this.lockHandle != null) {
            this.streamTracker.close();
            lockHandle.close();
            this.fileContentFactory.close();
            lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();
            registry.unregister(this);
        }
    }

    @Override
    public File resolve(RelFile file) {
        // resolve does not go through wrapFSAccess, so it does not check whether the transaction
        // is alive.
        return file.resolve(root);
    }

    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
