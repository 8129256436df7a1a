package com.daltetra.dip.utils;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports slow code paths: each distinct path (by its short stack) is logged once, with its stack;
 * with event logging, each report is also written, as a JSON event, to the "dku.perf.events" log.
 */
public class SlowCodeReporter {
    private static final DKULogger logger = DKULogger.getLogger("dku.perf.slowcode");
    private static final DKULogger eventsLogger = DKULogger.getLogger("dku.perf.events");

    /** What is known of one occurrence of slow code */
    public abstract static class SlowCodeContext {
        private final String type;

        protected SlowCodeContext(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public abstract List<StackTraceElement> getStackTrace();

        /** The stack that identifies the code path, to report each path once */
        public List<StackTraceElement> getSimpleStackTrace() {
            return getStackTrace();
        }

        public abstract JsonObject serialize();
    }

    private final Set<String> reportedPaths = ConcurrentHashMap.newKeySet();
    private boolean eventLogging;

    public SlowCodeReporter withEventLogging() {
        this.eventLogging = true;
        return this;
    }

    public void report(SlowCodeContext context) {
        String path = context.getType() + "\n" + StackUtils.getStringStack(context.getSimpleStackTrace());
        if (reportedPaths.add(path)) {
            logger.warn("Slow code path (" + context.getType() + ") at:\n" + StackUtils.getHumanStack(context.getStackTrace()));
        }
        if (eventLogging) {
            JsonObject event = context.serialize();
            event.addProperty("type", context.getType());
            eventsLogger.info(JSON.json(event));
        }
    }
}
