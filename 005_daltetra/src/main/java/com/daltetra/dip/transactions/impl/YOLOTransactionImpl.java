/*
 * Provides a read-only transaction that holds no lock for its lifetime: each proxied filesystem
 * call takes an unfair read lock only for that call, and each opened input stream holds its own
 * read lock until the stream is closed. It mounts the cached filesystem at the root and native
 * folders through mountRead, and tracks liveness with a flag rather than a lock handle. Because
 * the lock is released between calls, a commit that upgrades the shared lock can run between two
 * reads of the same transaction.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.MountedReadWriteFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;

import java.io.File;
import java.io.IOException;

public class YOLOTransactionImpl extends ProxiedReadOnlyFS
    implements Transaction {

    // === IMPL ======================================================================================

    private final File root;
    /**
     * The shared lock itself, not a handle; handles are taken per call and per stream.
     */
    private final ReadWriteUpgradableLock lock;
    private final StreamTracker streamTracker = new StreamTracker(this);
    private final MountedReadWriteFS mountedFS;

    /**
     * The mounted filesystem. It is layered with a cached decorator on the physical fs
     * for optimization reasons (to cache access to files on disk)
     */
    private final CachedReadFS cachedReadFS;
    /**
     * Starts true; close sets it false once and nothing sets it back.
     */
    private boolean alive = true;

    public final TransactionDebugInfo debugInfo;

    private final DebugTransactionRegistry registry;

    public YOLOTransactionImpl(File root, DebugTransactionRegistry registry, CachedReadFS cachedReadFS, ReadWriteUpgradableLock rwLock, TransactionDebugInfo debugInfo) {
        this.root = root;
        this.lock = rwLock;
        this.registry = registry;
        this.cachedReadFS = cachedReadFS;
        this.debugInfo = debugInfo;
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
        this.debugInfo.startedTime = System.currentTimeMillis();
        this.registry.registerRead(this);

        mountedFS = new MountedReadWriteFS();
        mountedFS.mount(RelFile.root(), cachedReadFS, file -> file.resolve(root), false);
    }

    // === MOUNT ======================================================================================================

    @Override
    public synchronized void mountRead(RelFile logicalPath, File physicalPath) throws IOException {
        checkAliveness();

        mountedFS.mount(logicalPath, NativeFS.from(physicalPath).build(), file -> file.resolve(physicalPath), false);
    }

    // === WRAPPING ===================================================================================================

    private synchronized void checkAliveness() {
        if (! isAlive())
            throw new RuntimeException("The transaction has been closed");
    }

    @Override
    protected synchronized ReadOnlyFS getDelegateFS() {
        return mountedFS;
    }

    // === TRANSACTION =================================================================================================

    @Override
    public synchronized boolean isAlive() {
        return alive;
    }

    @Override
    protected synchronized RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        // The stream outlives this call, so it takes its own read lock, held until the caller
        // closes the stream.
        ReadWriteUpgradableLock.LockHandle lockHandle = this.lock.acquireUnfairReadLock();
        RelFileInputStream lockedStream = new RelFileInputStream(stream) {
            @Override
            public void close() throws IOException {
                // The lock is released in finally, so it is freed even if closing the underlying
                // stream throws.
                try {
                    super.close();
                } finally {
                    lockHandle.close();
                }
            }
        };
        return streamTracker.track(lockedStream);
    }

    @Override
    protected synchronized <T> T wrapFSAccess(WrappedMethodCall<T> r) throws IOException {
        checkAliveness();
        // Held only for the call and released by try-with-resources whether the call returns or
        // throws; the aliveness check above runs before the lock is taken.
        try (ReadWriteUpgradableLock.LockHandle lockHandle = this.lock.acquireUnfairReadLock()) {
            return super.wrapFSAccess(r);
        }
    }

    // === TRANSACTION =================================================================================================

    @Override
    public File resolve(RelFile file) {
        // Not synchronized and not guarded by aliveness, so resolution still works after close.
        return mountedFS.resolve(file);
    }

    @Override
    public synchronized void close() {
        // A second close returns at once; unlike TransactionImpl there is no lock handle to
        // release, only the tracker and the registry entry.
        if (! alive) return;

        alive = false;
        streamTracker.close();
        this.debugInfo.endTime = System.currentTimeMillis();
        registry.unregister(this);
    }

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
