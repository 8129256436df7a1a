package com.daltetra.dip.transactions.utils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class ReadWriteUpgradableLock {

    /**
     * Total reader permits. A writer takes all of them, so this also caps the number of concurrent
     * readers.
     */
    private final static int maxPermits = Short.MAX_VALUE;

    // This Semaphore is used to acquire a reader's permit. A write lock will acquire all the available permits.
    // Acquisition of a write lock is prioritary to read operations so fair ordering is set in the semaphore to
    // gives upgradable operations an equal chance to complete.
    private final Semaphore readerSemaphore = new Semaphore(maxPermits, true);
    // One upgradable lock at a time. This Semaphore guarantees that a single upgradable lock is running.
    private final Semaphore upgradeMutex = new Semaphore(1, true);


    public class ReadLock implements LockHandle {
        private AtomicInteger acquiredReaders = new AtomicInteger();

        public ReadLock() {
            this(true);
        }

        /**
         * A fair reader queues behind writers already waiting. An unfair one takes a free permit
         * at once, even with writers waiting, and only queues when none is free.
         */
        public ReadLock(boolean fair) {
            if (fair || !readerSemaphore.tryAcquire(1)) {
                readerSemaphore.acquireUninterruptibly(1);
            }
            acquiredReaders.set(1);
        }

        @Override
        public void close() {
            // compareAndSet ensures the permit goes back at most once, even if close is called
            // repeatedly or concurrently.
            if (acquiredReaders.compareAndSet(1, 0))
                readerSemaphore.release(1);
        }
    }



    public class WriteLock implements LockHandle {
        /**
         * A write lock is an upgradable lock that upgrades immediately, so writers also queue on
         * upgradeMutex.
         */
        UpgradableLock upgradableLock = new UpgradableLock();

        public WriteLock() {
            upgradableLock.upgrade();
        }

        @Override
        public void close() {
            upgradableLock.close();
        }
    }


    public class UpgradableLock implements LockHandle {

        private int acquiredReaders;
        private boolean released;

        public UpgradableLock() {
            // Only one upgradable holder at a time. Readers keep going until upgrade is called.
            upgradeMutex.acquireUninterruptibly(1);
        }

        /**
         * Blocks until every reader permit is free. A second call does nothing because
         * acquiredReaders is already non-zero.
         */
        public synchronized void upgrade() {
            if (acquiredReaders == 0) {
                readerSemaphore.acquireUninterruptibly(maxPermits);
                acquiredReaders = maxPermits;
            }
        }

        @Override
        public synchronized void close() {
            if (!released) {
                // Releases zero permits if upgrade never ran. The released flag keeps a double
                // close from over-releasing either semaphore.
                readerSemaphore.release(acquiredReaders);
                upgradeMutex.release(1);
                released = true;
            }
        }
    }


    public ReadLock acquireReadLock() {
        return new ReadLock();
    }

    public ReadLock acquireFairReadLock() {
        return new ReadLock(true);
    }

    public ReadLock acquireUnfairReadLock() {
        return new ReadLock(false);
    }

    public WriteLock acquireWriteLock() {
        return new WriteLock();
    }

    public UpgradableLock acquireUpgradableLock() {
        return new UpgradableLock();
    }

    public interface LockHandle extends AutoCloseable {
        public void close();
    }
}
