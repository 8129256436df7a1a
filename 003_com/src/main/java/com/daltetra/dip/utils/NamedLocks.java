package com.daltetra.dip.utils;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Locks shared by name: all who ask for the same name get the same lock while it is in use. A lock
 * that nobody references any more is forgotten.
 */
public class NamedLocks {
    private static final ConcurrentMap<String, MonitorableReentrantLock> locks = new MapMaker().weakValues().makeMap();
    private static final ConcurrentMap<String, MonitorableReentrantRWLock> rwLocks = new MapMaker().weakValues().makeMap();

    /** A lock whose owner can be seen, for debugging */
    public static class MonitorableReentrantLock extends ReentrantLock {
        private static final long serialVersionUID = 1L;

        @Override
        public Thread getOwner() {
            return super.getOwner();
        }
    }

    /** A read-write lock whose writer can be seen, for debugging */
    public static class MonitorableReentrantRWLock extends ReentrantReadWriteLock {
        private static final long serialVersionUID = 1L;

        @Override
        public Thread getOwner() {
            return super.getOwner();
        }
    }

    public static MonitorableReentrantLock getLock(String name) {
        return locks.computeIfAbsent(name, n -> new MonitorableReentrantLock());
    }

    public static Map<String, MonitorableReentrantLock> getActiveLocks() {
        return new HashMap<>(locks);
    }

    public static Map<String, MonitorableReentrantRWLock> getActiveRWLocks() {
        return new HashMap<>(rwLocks);
    }
}
