/*
 * Log4j appender that feeds a SmartLogTail line by line: each event is formatted by the layout, or
 * taken as its rendered message when no layout is set, then split at line breaks.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.SmartLogTail;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Copies the log events, formatted by its layout, into a log tail, one line at a time.
 */
public class SmartLogTailAppender extends AppenderSkeleton {
    private final SmartLogTail tail;

    public SmartLogTailAppender(SmartLogTail tail) {
        this.tail = tail;
    }

    @Override
    protected void append(LoggingEvent event) {
        appendLines(layout != null ? layout.format(event) : event.getRenderedMessage());
        // Stack trace lines are added only when the layout leaves the throwable out, so a layout
        // that prints it does not make it appear twice.
        if (layout == null || layout.ignoresThrowable()) {
            String[] throwableLines = event.getThrowableStrRep();
            if (throwableLines != null) {
                for (String line : throwableLines) {
                    appendLines(line);
                }
            }
        }
    }

    private void appendLines(String text) {
        if (text == null) {
            return;
        }
        for (String line : text.split("\r?\n")) {
            tail.appendLine(line);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
