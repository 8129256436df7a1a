/*
 * Applies the same per-name scheme with read-write locks: a static index, guarded by the class
 * monitor, maps names to a NamedRWLock and a counter of outstanding handles. Each acquire method
 * counts first, then takes the read or write side, and returns a handle whose close unlocks only
 * if the lock was actually obtained and then gives back the count. tryAcquireWrite counts even
 * when it fails, so its handle must still be closed for the entry to leave the index.
 */
package com.daltetra.dip.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

/**
 * Like {@link ReentrantReadWriteLock} but with a name.
 */
public class NamedRWLock extends ReentrantReadWriteLock {

    private static final long serialVersionUID = 1L;

    private NamedRWLock() {
        super();
    }

    /**
     * Counts handles not yet closed plus any close in progress; the entry is removed from the
     * index when this drops to zero.
     */
    private int lockCounter = 0;

    // General public
    public static class RWLockInfo {
        public final Thread owner;
        public final int readLockCount;
        public final int queueLength;

        public RWLockInfo(Thread owner, int readLockCount, int queueLength) {
            this.owner = owner;
            this.readLockCount = readLockCount;
            this.queueLength = queueLength;
        }
    }

    // Private
    private RWLockInfo dumpInfo() {
        // Owner is the write-lock holder, or null when only readers hold it; the read count sums
        // holds across all threads, and the queue length is an estimate.
        return new RWLockInfo(getOwner(), getReadLockCount(), getQueueLength());
    }

    private static final Map<String, NamedRWLock> index = new HashMap<>();

    private static synchronized NamedRWLock incrementCounter(String name) {
        NamedRWLock lock = index.computeIfAbsent(name, n -> new NamedRWLock());
        lock.lockCounter++;
        return lock;
    }

    private static synchronized void decrementCounter(String name) {
        NamedRWLock lock = index.get(name);
        if (lock == null) {
            throw new IllegalStateException(String.format("RW lock (%s) is no longer in the index", name));
        } else if (lock.lockCounter <= 0) {
            throw new IllegalStateException(String.format("RW lock (%s) counter is too low: %d", name, lock.lockCounter));
        }
        lock.lockCounter--;
        if (lock.lockCounter == 0) {
            index.remove(name);
        }
    }

    // General public
    /** Dump all currently held locks (note: may return locks not actually held by the current thread) */
    public static synchronized Map<String, RWLockInfo> dumpAcquiredLocksInfo() {
        Map<String, RWLockInfo> infoByName = new HashMap<>();
        index.forEach((name, lock) -> infoByName.put(name, lock.dumpInfo()));
        return infoByName;
    }

    /** Is the current thread holding a lock that matches the given predicate. */
    public static synchronized boolean isHeldByCurrentThread(Predicate<String> matchesName) {
        // Both getReadHoldCount and isWriteLockedByCurrentThread look only at the calling thread,
        // so holds by other threads on matching names give false.
        return index.entrySet().stream().anyMatch(e ->
            (e.getValue().getReadHoldCount() > 0 || e.getValue().isWriteLockedByCurrentThread())
                    && matchesName.test(e.getKey()));
    }

    /* -------------------------------------------------------------------------------- */

    public static AutoCloseableLock acquireRead(String name) {
        NamedRWLock lock = incrementCounter(name);
        lock.readLock().lock();
        return new ReadLockHandle(name, true);
    }

    public static AutoCloseableLock acquireWrite(String name) {
        NamedRWLock lock = incrementCounter(name);
        lock.writeLock().lock();
        return new WriteLockHandle(name, true);
    }

    public static AutoCloseableLock acquireWriteInterruptibly(String name) throws InterruptedException {
        NamedRWLock lock = incrementCounter(name);
        try {
            lock.writeLock().lockInterruptibly();
        } catch (InterruptedException e) {
            // Gives back the count taken above so an interrupted waiter leaves no entry behind.
            decrementCounter(name);
            throw e;
        }
        return new WriteLockHandle(name, true);
    }

    /**
     * A failed tryLock still yields a counted handle with isAcquired false; callers check
     * isAcquired and close the handle either way.
     */
    public static WriteLockHandle tryAcquireWrite(String name) {
        NamedRWLock lock = incrementCounter(name);
        boolean isAcquired = lock.writeLock().tryLock();
        return new WriteLockHandle(name, isAcquired);
    }

    private static abstract class AbstractLockHandle implements AutoCloseableLock {

        private final String name;
        private final boolean isAcquired;

        private AbstractLockHandle(String name, boolean isAcquired) {
            this.name = name;
            this.isAcquired = isAcquired;
        }

        public boolean isAcquired() {
            return isAcquired;
        }

        @Override
        public void close() {
            // Pins the entry under the monitor while unlocking. With one open handle the count
            // goes 1, 2, 1, then 0 in the finally block, removing the name. When isAcquired is
            // false no unlock happens but both decrements still run, undoing the count taken by
            // tryAcquireWrite. If unlock throws, only the finally decrement runs.
            NamedRWLock lock = NamedRWLock.incrementCounter(name);
            try {
                if (isAcquired) {
                    unlock(lock);
                }
                NamedRWLock.decrementCounter(name);
            } finally {
                // Also decrement for the lock acquired in acquire/tryAcquire
                NamedRWLock.decrementCounter(name);
            }
        }

        /**
         * Each subclass releases the side it took, so close stays shared between read and write
         * handles.
         */
        protected abstract void unlock(NamedRWLock lock);
    }

    public static class ReadLockHandle extends AbstractLockHandle {
        private ReadLockHandle(String name, boolean isAcquired) {
            super(name, isAcquired);
        }

        @Override
        protected void unlock(NamedRWLock lock) {
            lock.readLock().unlock();
        }
    }

    public static class WriteLockHandle extends AbstractLockHandle {
        private WriteLockHandle(String name, boolean isAcquired) {
            super(name, isAcquired);
        }

        @Override
        protected void unlock(NamedRWLock lock) {
            lock.writeLock().unlock();
        }
    }

}
