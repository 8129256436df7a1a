package com.daltetra.dip.utils;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs a given message (identified by its format) at most once per period, so that a failure that
 * repeats on every call does not flood the log. The number of skipped occurrences is reported with
 * the next one logged.
 */
public class ThrottledLogger {
    private final DKULogger logger;
    private final long periodMs;
    private final Map<String, long[]> lastLogged = new ConcurrentHashMap<>();

    private ThrottledLogger(DKULogger logger, Duration period) {
        this.logger = logger;
        this.periodMs = period.toMillis();
    }

    public static ThrottledLogger getLogger(DKULogger logger, Duration period) {
        return new ThrottledLogger(logger, period);
    }

    /** The number of occurrences skipped since the last one logged, or -1 if this one is skipped */
    private long acquire(String format) {
        long now = System.currentTimeMillis();
        long[] state = lastLogged.computeIfAbsent(format, f -> new long[]{Long.MIN_VALUE, 0});
        synchronized (state) {
            if (state[0] != Long.MIN_VALUE && now - state[0] < periodMs) {
                state[1]++;
                return -1;
            }
            long skipped = state[1];
            state[0] = now;
            state[1] = 0;
            return skipped;
        }
    }

    private static String withSkipped(String format, long skipped) {
        return skipped > 0 ? format + " (" + skipped + " similar messages skipped)" : format;
    }

    public void warnV(String format, Object... args) {
        long skipped = acquire(format);
        if (skipped >= 0) {
            logger.warnV(withSkipped(format, skipped), args);
        }
    }

    public void warnV(Throwable t, String format, Object... args) {
        long skipped = acquire(format);
        if (skipped >= 0) {
            logger.warnV(t, withSkipped(format, skipped), args);
        }
    }

    public void errorV(Throwable t, String format, Object... args) {
        long skipped = acquire(format);
        if (skipped >= 0) {
            logger.errorV(t, withSkipped(format, skipped), args);
        }
    }
}
