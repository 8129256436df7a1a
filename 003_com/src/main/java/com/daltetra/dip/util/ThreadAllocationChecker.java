package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * <p>Monitors how much memory a thread allocates, in order to abort threads that allocate too much.</p>
 * <p>Instantiate one in your thread with a predefined limit. Each instance has its own markedValue. Call failIfAboveLimit to make sure the thread does not allocate too much.</p>
 * <p>Mostly used for formula evaluation.</p>
 */
public class ThreadAllocationChecker {

    private static final DKULogger logger = DKULogger.getLogger("dku.memory.checker");
    
    private static final long LIMIT_LOG_EVERY_BYTES = 1_000_000L; // Log at most once per 1MB allocated and 1000 calls
    private static final long LIMIT_LOG_EVERY_X_CALLS = 1_000L;
    private static final double LOG_AFTER_MAX_DIFF_RATIO = 0.80; // Log memory when current allocation is > this ratio * maxDiff


    /**
     * Shared by all instances and threads. They only throttle the debug logging, never the limit
     * check.
     */
    private static final LongAdder GLOBAL_BYTE_COUNTER = new LongAdder();
    private static final LongAdder GLOBAL_CALL_COUNTER = new LongAdder();
    private static final Lock LOG_LOCK = new ReentrantLock();
    
    /**
     * Stays null when the JVM lacks the Hotspot bean extension or does not support allocation
     * tracking. In that case every check is a no-op.
     */
    private static @Nullable Supplier<Long> getCurrentThreadAllocatedBytes;
    
    private final double maxDiff;
    private long markedValue = -1;
    private long lastValue = -1;

    public static class BackendMemorySafetyLimitException extends RuntimeException {

        public BackendMemorySafetyLimitException(String message) {
            super(message);
        }
    }

    static {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();

        if (mx != null && Arrays.stream(mx.getClass().getInterfaces()).anyMatch(clazz -> "com.sun.management.ThreadMXBean".equals(clazz.getName()))) {
            // We can use the extended Hotspot ThreadMXBean that contains allocated memory tracking for the getCurrentThreadAllocatedBytes method
            // but use reflection to access the current bean, this allow compilation on other JVMs
            try {
                Class<?> sunBeanClass = Class.forName("com.sun.management.ThreadMXBean");
                Method isThreadAllocatedMemorySupported = sunBeanClass.getDeclaredMethod("isThreadAllocatedMemorySupported");
                if ((Boolean) isThreadAllocatedMemorySupported.invoke(mx)) {
                    Method setThreadAllocatedMemoryEnabled = sunBeanClass.getDeclaredMethod("setThreadAllocatedMemoryEnabled", boolean.class);
                    // Turns on per-thread allocation tracking for the whole JVM.
                    setThreadAllocatedMemoryEnabled.invoke(mx, true);

                    Method _getCurrentThreadAllocatedBytes = sunBeanClass.getDeclaredMethod("getCurrentThreadAllocatedBytes");
                    getCurrentThreadAllocatedBytes = () -> {
                        try {
                            return (Long) _getCurrentThreadAllocatedBytes.invoke(mx);
                        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
                            // -1 means "unknown", and callers then skip the check.
                            return -1L;
                        }
                    };
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassCastException e) {
                logger.error("Unable to build the getCurrentThreadAllocatedBytes method from the current ThreadMXBean", e);
            }
        }


        // Initialize these counter to trigger the first log during the first check
        GLOBAL_BYTE_COUNTER.add(LIMIT_LOG_EVERY_BYTES);
        GLOBAL_CALL_COUNTER.add(LIMIT_LOG_EVERY_X_CALLS);
    }

    /**
     * The allocation counter belongs to the calling thread, so the checker must be built and used
     * on the same thread it watches.
     */
    public ThreadAllocationChecker(long maxDiff) {
        this.maxDiff = maxDiff;
        markedValue = getCurrent();
    }
    
    /**
     * Throw a {@link BackendMemorySafetyLimitException} if the current thread has allocated more than maxDiff bytes
     */
    public void failIfAboveLimit() throws BackendMemorySafetyLimitException {
        if (markedValue == -1) return;  // if memory allocation was unable to be mesured
        long value = getCurrent();
        if (value == -1) return;
        
        // Bytes allocated since construction. With maxDiff = 10 MB, debug logging may start past 8
        // MB, and the call throws past 10 MB.
        long totalAllocatedBytes = value - markedValue;
        // The first call counts everything since construction; later calls add only the delta, so
        // the global byte counter never counts the same bytes twice.
        long totalAllocatedBytesSinceLastCall = lastValue == -1 ? totalAllocatedBytes : value - lastValue;
        GLOBAL_BYTE_COUNTER.add(totalAllocatedBytesSinceLastCall);
        lastValue = value;
        GLOBAL_CALL_COUNTER.increment();

        boolean aboveRatio = totalAllocatedBytes > LOG_AFTER_MAX_DIFF_RATIO * maxDiff;
        // If this thread allocated more than the ratio of the limit, it is time to start logging
        if (aboveRatio) {
            boolean shouldLog = false;
            // tryLock: a thread that does not get the lock skips logging instead of waiting.
            boolean hasLock = LOG_LOCK.tryLock();
            if (hasLock) {
                try {
                    long currentCalls = GLOBAL_CALL_COUNTER.longValue();
                    long currentBytes = GLOBAL_BYTE_COUNTER.longValue();

                    boolean enoughCallsToLog = currentCalls >= LIMIT_LOG_EVERY_X_CALLS;
                    boolean enoughBytesToLog = currentBytes >= LIMIT_LOG_EVERY_BYTES;
                    // Counters are reset by subtracting the snapshot, so increments made by other
                    // threads meanwhile are kept.
                    if (enoughCallsToLog && enoughBytesToLog) {
                        GLOBAL_CALL_COUNTER.add(-currentCalls);
                        GLOBAL_BYTE_COUNTER.add(-currentBytes);
                        shouldLog = true; // log after releasing the lock
                    }
                } finally {
                    LOG_LOCK.unlock();
                }

                if (shouldLog) {
                    logger.debugV(
                        "Thread allocation: %s (%.1fMB)", totalAllocatedBytes, (1.0 * totalAllocatedBytes / (1 << 20))
                    );
                }
            }
        }


        if (totalAllocatedBytes > 0 && (totalAllocatedBytes > maxDiff)) {
            // Limit exceeded, log it even if the periodic log was skipped
            // Why log ? because it allows to understand GC behavior if there is a memory overload
            logger.debugV("Allocation limit %s exceeded", maxDiff);
            throw new BackendMemorySafetyLimitException(
                "While evaluating formula, allocation limit exceeded. Request aborted for safety. If relevant, executing this formula in the context of a recipe may however still succeed."
            );
        }
    }
    
    private long getCurrent() {
        if (getCurrentThreadAllocatedBytes != null) {
            return getCurrentThreadAllocatedBytes.get();
        } else {
            return -1L;
        }
    }

}
