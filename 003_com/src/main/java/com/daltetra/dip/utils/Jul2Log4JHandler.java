/*
 * Bridges java.util.logging records into a log4j logger. bridge attaches this handler to a JUL
 * logger, cuts it off from its parent handlers and opens it to every level. publish then maps each
 * record's level to a log4j level and drops the record if the target logger is not enabled for
 * that level. Otherwise it fills in the record's parameters and logs the message with its
 * throwable.
 */
package com.daltetra.dip.utils;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A java.util.logging handler that sends the records of a library to a log4j logger.
 */
public class Jul2Log4JHandler extends Handler {
    private final Logger target;

    public Jul2Log4JHandler(Logger target) {
        this.target = target;
    }

    /** Routes the records of the java.util.logging logger (and only them) to this handler */
    public void bridge(java.util.logging.Logger julLogger) {
        // Without this, each record would also go to the handlers of the parent loggers and be
        // logged twice.
        julLogger.setUseParentHandlers(false);
        julLogger.addHandler(this);
        // Every record reaches publish, so filtering is left to the log4j target's level.
        julLogger.setLevel(java.util.logging.Level.ALL);
    }

    /**
     * Each JUL level maps to the highest log4j level whose JUL threshold it reaches. For example,
     * CONFIG (700) is below INFO (800) but at least FINE (500), so it becomes DEBUG.
     */
    private static Level toLog4j(java.util.logging.Level level) {
        int v = level.intValue();
        if (v >= java.util.logging.Level.SEVERE.intValue()) {
            return Level.ERROR;
        } else if (v >= java.util.logging.Level.WARNING.intValue()) {
            return Level.WARN;
        } else if (v >= java.util.logging.Level.INFO.intValue()) {
            return Level.INFO;
        } else if (v >= java.util.logging.Level.FINE.intValue()) {
            return Level.DEBUG;
        }
        return Level.TRACE;
    }

    @Override
    public void publish(LogRecord record) {
        Level level = toLog4j(record.getLevel());
        if (!target.isEnabledFor(level)) {
            return;
        }
        String message = record.getMessage();
        // A message without parameters is passed through as is, so its braces and quotes stay
        // literal.
        if (record.getParameters() != null && record.getParameters().length > 0 && message != null) {
            message = java.text.MessageFormat.format(message, record.getParameters());
        }
        target.log(level, message, record.getThrown());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
