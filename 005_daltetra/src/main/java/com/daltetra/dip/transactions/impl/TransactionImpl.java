/*
 * Provides a read-only transaction over a project directory that holds a fair shared read lock
 * from construction until close. Reads go through a mount table whose root is the cached
 * filesystem and to which mountRead adds native folders; every proxied call first checks that the
 * lock is still held and runs under this object's monitor. Close releases the lock once and
 * unregisters the transaction from the debug registry, after which proxied calls throw.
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
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

public class TransactionImpl extends ProxiedReadOnlyFS implements Transaction {

    private final MountedReadWriteFS mountedFS;

    /**
     * The mounted filesystem. It is layered with a cached decorator on the physical fs
     * for optimization reasons (to cache access to files on disk)
     */
    private final CachedReadFS cachedReadFS;
    /**
     * Non-null only while the transaction is alive; close sets it to null.
     */
    private ReadWriteUpgradableLock.LockHandle lockHandle;
    private final File root;
    private final StreamTracker streamTracker = new StreamTracker(this);

    public final TransactionDebugInfo debugInfo;

    private final DebugTransactionRegistry registry;

    public TransactionImpl(File root, DebugTransactionRegistry registry, CachedReadFS cachedReadFS, ReadWriteUpgradableLock rwLock, TransactionDebugInfo debugInfo) {
        this.debugInfo = debugInfo;
        this.root = root;
        this.registry = registry;
        this.registry.registerRead(this);
        this.cachedReadFS = cachedReadFS;
        // Taken in the constructor, so the transaction is alive as soon as it is built and no
        // separate start step is needed.
        lockHandle = rwLock.acquireFairReadLock();
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
        this.debugInfo.startedTime = System.currentTimeMillis();

        mountedFS = new MountedReadWriteFS();
        // The root mount is read-only and backed by the shared cache, unlike mountRead folders,
        // which read the native disk directly.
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
    protected synchronized RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        return streamTracker.track(stream);
    }

    @Override
    protected synchronized <T> T wrapFSAccess(WrappedMethodCall<T> r) throws IOException {
        // Checked on every proxied call, so any use after close throws instead of reading without
        // the lock.
        checkAliveness();
        return r.call();
    }

    @Override
    protected synchronized ReadOnlyFS getDelegateFS() {
        return mountedFS;
    }

    // === TRANSACTION =================================================================================================

    @Override
    public synchronized boolean isAlive() {
        return lockHandle != null;
    }

    @Override
    public synchronized void close() {
        // A second close finds the handle null and does nothing.
        if (lockHandle != null) {
            // The stream tracker is closed while the read lock is still held, before the handle is
            // released.
            streamTracker.close();
            lockHandle.close();
            lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();
            registry.unregister(this);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

    @Override
    public File resolve(RelFile file) {
        // Not synchronized and not guarded by aliveness, so resolution still works after close.
        return mountedFS.resolve(file);
    }

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
