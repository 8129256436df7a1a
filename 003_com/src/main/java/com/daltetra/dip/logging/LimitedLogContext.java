/*
 * Counts messages at one fixed level and passes only the first limit of them to the logger. Later
 * messages are counted but dropped. close reports the total when clipping happened and detaches
 * the logger, after which every call does nothing.
 */
package com.daltetra.dip.logging;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A logger instance that limits the number of messages logged.
 */
public class LimitedLogContext implements AutoCloseable {

    private volatile Logger logger;
    public final Level level;
    /**
     * The count only grows while the level is enabled, so disabled messages do not use up the
     * limit.
     */
    protected final AtomicLong count = new AtomicLong();
    public final long limit;

    LimitedLogContext(Logger logger, long limit) {
        this(logger, limit, Level.DEBUG);
    }

    LimitedLogContext(Logger logger, long limit, Level level) {
        this.logger = logger;
        this.limit = limit;
        this.level = level;
    }

    public boolean isEnabled() {
        return logger != null && logger.isEnabledFor(level);
    }

    public void log(String message) {
        // The local copy keeps a concurrent close from nulling the logger between the check and
        // the log call.
        Logger logger = this.logger;
        if (logger == null || !logger.isEnabledFor(level)) return;
        // With a limit of 100, the 101st call raises the count to 101 and is dropped.
        if (count.incrementAndGet() <= limit) {
            logger.log(level, message);
        }
    }

    public void log(String message, Throwable t) {
        Logger logger = this.logger;
        if (logger == null || !logger.isEnabledFor(level)) return;
        if (count.incrementAndGet() <= limit) {
            logger.log(level, message, t);
        }
    }

    public void logV(String message, Object... o) {
        this.log(String.format(message, o));
    }

    public long getCount() {
        return count.get();
    }

    /**
     * Prints the message count and clipping information if messages were clipped,
     * then disables this context.
     */
    @Override
    public synchronized void close() {
        if (logger != null) {
            if (getCount() > limit) {
                logger.log(level, getCount() + " log messages, clipped after " + limit);
            }
            logger = null;
        }
    }
}
