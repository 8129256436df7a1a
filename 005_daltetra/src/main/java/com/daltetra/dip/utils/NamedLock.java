/*
 * Hands out one ReentrantLock per name from a static index guarded by the class monitor, with a
 * per-name counter of callers that have asked for the lock and not yet released it. Every acquire
 * method counts first, then blocks, and returns a closeable whose close unlocks and gives the
 * count back. A name leaves the index when its count reaches zero, so names nobody is using hold
 * no entry. The dump and holder queries read the same index under the same monitor.
 */
package com.daltetra.dip.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Like {@link ReentrantLock} but with a name.
 */
public class NamedLock extends ReentrantLock {

    private static final long serialVersionUID = 1L;

    private NamedLock() {
        super();
    }

    /**
     * Number of pending or holding acquirers plus any release in progress; guarded by the class
     * monitor, not by this lock itself.
     */
    private int lockCounter = 0;

    // General public
    public static class LockInfo {
        public final Thread owner;
        public final boolean isLocked;
        public LockInfo(Thread owner, boolean isLocked) {
            this.owner = owner;
            this.isLocked = isLocked;
        }
    }

    private LockInfo dumpInfo() {
        return new LockInfo(getOwner(), isLocked());
    }

    private static final Map<String, NamedLock> index = new HashMap<>();

    private static synchronized NamedLock incrementCounter(String name) {
        // Counting before blocking means a thread still waiting keeps the entry alive, so a later
        // caller for the same name gets this same instance rather than a new one that nobody else
        // shares.
        NamedLock lock = index.computeIfAbsent(name, n -> new NamedLock());
        lock.lockCounter++;
        return lock;
    }

    private static synchronized void decrementCounter(String name) {
        NamedLock lock = index.get(name);
        if (lock == null) {
            throw new IllegalStateException(String.format("Lock (%s) is no longer in the index", name));
        } else if (lock.lockCounter <= 0) {
            throw new IllegalStateException(String.format("Lock (%s) counter is too low: %d", name, lock.lockCounter));
        }
        lock.lockCounter--;
        if (lock.lockCounter == 0) {
            index.remove(name);
        }
    }

    public static synchronized Map<String, LockInfo> dumpAcquiredLocksInfo() {
        Map<String, LockInfo> infoByName = new HashMap<>();
        index.forEach((name, lock) -> infoByName.put(name, lock.dumpInfo()));
        return infoByName;
    }

    public static synchronized boolean isHeldByCurrentThread(String name) {
        return index.containsKey(name) && index.get(name).isHeldByCurrentThread();
    }
    /* -------------------------------------------------------------------------------- */

    public static AutoCloseableLock acquire(String name) {
        // Creates a new named lock in the index if not already present
        NamedLock lock = incrementCounter(name);
        lock.lock();
        return () -> release(name);
    }

    public static AutoCloseableLock acquireInterruptibly(String name) throws InterruptedException {
        NamedLock lock = incrementCounter(name);
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            // On interruption the count taken above is given back, so no entry is left behind for
            // a lock that was never held.
            decrementCounter(name);
            throw e;
        }
        return () -> release(name);
    }

    public static AutoCloseableLock acquireInterruptiblyWithWarningIfSlow(String name, long warnDelayMS) throws InterruptedException {
        NamedLock lock = incrementCounter(name);
        long before = System.currentTimeMillis();
        try {
            lock.lockInterruptibly();
            long after = System.currentTimeMillis();
            // Wall-clock wait: with warnDelayMS 1000, a 1500 ms wait logs a warning carrying the
            // current stack.
            if (after - before > warnDelayMS) {
                logger.warnV(new Exception("stack"), "Acquiring lock '%s' took %d ms", name, after - before);
            }
        } catch (InterruptedException e) {
            decrementCounter(name);
            throw e;
        }
        return () -> release(name);
    }

    private static void release(String name) {
        // Incrementing here fetches the shared instance under the monitor and keeps its entry from
        // being removed while unlocking. Trace with count 1: increment to 2, unlock, decrement to
        // 1, then the finally block decrements to 0 and the name is removed. If unlock throws,
        // only the finally decrement runs, leaving the count where it started.
        NamedLock lock = incrementCounter(name);
        try {
            lock.unlock();
            decrementCounter(name);
        } finally {
            decrementCounter(name); // also decrement for the lock acquired just above
        }
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.namedlocks");

}
