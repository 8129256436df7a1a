/*
 * Tracks checkouts of internal database connections per thread. It warns when one thread holds
 * more than one at a time, or when a checkout lasts ten seconds or more. register creates a
 * Tracker, adds it to the calling thread's list and logs a nested acquisition only if its short
 * stack is not already in an hour-long cache. Closing the Tracker removes it from that list; if
 * the hold time reached the threshold, close logs a warning and passes a SlowDBCodeContext to the
 * slow-code reporter. Both paths lock the monitor instance.
 */
package com.daltetra.dip.db;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SlowCodeReporter;
import com.daltetra.dip.utils.StackUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class DSSDBConnectionDebugMonitor {

    /**
     * Threshold in milliseconds: a checkout held 10000 ms or more is reported, one held 9999 ms is
     * not.
     */
    private static final long LOG_CONNECTION_TRACKER_DURATION = 10000L;

    /**
     * Keyed by the short stack of a nested acquisition; entries expire one hour after writing, so
     * a repeated call site warns again only after expiry.
     */
    private final Cache<String, String> throttler = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

    /**
     * Each thread keeps its own list of open trackers in registration order, and nesting means the
     * list holds more than one.
     */
    private final ThreadLocal<List<Tracker>> threadLocalConnection = ThreadLocal.withInitial(ArrayList::new);

    private final SlowCodeReporter slowCodeReporter = new SlowCodeReporter();

    public static class SlowDBCodeContext extends SlowCodeReporter.SlowCodeContext {
        private final long durationMs;
        private final List<StackTraceElement> stackTrace;

        public SlowDBCodeContext(long durationMs, List<StackTraceElement> stackTrace) {
            super("slow_code_path_database_init");
            this.durationMs = durationMs;
            this.stackTrace = stackTrace;
        }

        public List<StackTraceElement> getStackTrace() {
            return stackTrace;
        }

        @Override
        public JsonObject serialize() {
            JsonObject json = new JsonObject();
            json.addProperty("durationMs", durationMs);
            // The stack is flattened to a single string so the JSON stays one flat object.
            json.addProperty("stackTrace", StackUtils.getStringStack(stackTrace));
            return json;
        }
    }

    class Tracker implements AutoCloseable {
        final String debugId;
        /**
         * Captures the creating thread's list at construction, so a close from another thread
         * still removes the tracker from the right list.
         */
        final List<Tracker> trackersInCreatorThread = threadLocalConnection.get();
        final long trackerStartTimeMS = System.currentTimeMillis();

        Tracker(String debugId) {
            this.debugId = debugId;
        }

        @Override
        public void close() {
            synchronized (DSSDBConnectionDebugMonitor.this) {
                // Only trackers still registered in their creator thread are timed and reported
                if (trackersInCreatorThread.remove(this)) {
                    long trackerDurationMS = System.currentTimeMillis() - trackerStartTimeMS;
                        if (trackerDurationMS >= LOG_CONNECTION_TRACKER_DURATION) {
                            // This stack is taken in the closing thread at close time, limited to
                            // 25 frames.
                            List<StackTraceElement> shortStack = getShortStack(25);
                            String humanStack = StackUtils.getHumanStack(shortStack);
                            logger.warnV(
                                    "Internal DB connection was checked out from pool for %dms at:\n%s",
                                    trackerDurationMS, humanStack);
                            SlowDBCodeContext context = new SlowDBCodeContext(trackerDurationMS, shortStack);
                            slowCodeReporter.report(context);
                    }
                }
            }
        }

    }

    public synchronized Tracker register(String debugId) {
        List<Tracker> trackersInCurrentThreads = threadLocalConnection.get();
        Tracker newTracker = new Tracker(debugId);
        trackersInCurrentThreads.add(newTracker);

        // For example, registering "a" and then "b" in one thread without closing "a" yields ids
        // "a -> b".
        if (trackersInCurrentThreads.size() > 1) {
            String humanStack = StackUtils.getHumanStack(getShortStack(10));
            String humanIds = trackersInCurrentThreads.stream().map(t -> t.debugId).collect(Collectors.joining(" -> "));

            try {
                // The loader runs only when the key is absent, so the warning is emitted only on a
                // cache miss.
                throttler.get(humanStack, () -> {
                    logger.warn("Nested acquisition to internal DBs (" + humanIds + ") at:\n" + humanStack);
                    return humanStack;
                });
            } catch (ExecutionException e) {
                // The loader throws no checked exception, so this branch is not expected to run.
                logger.error("Impossible error", e);
            }
        }
        return newTracker;
    }

    /**
     * Passes the current thread's frames, the DSSDBConnection class name, "close" and the frame
     * limit to StackUtils.
     */
    private List<StackTraceElement> getShortStack(int limit) {
        return StackUtils.getShortStackForDeduplication(Thread.currentThread().getStackTrace(),
                                                        DSSDBConnection.class.getName(), "close", limit);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.db.internal");

}
