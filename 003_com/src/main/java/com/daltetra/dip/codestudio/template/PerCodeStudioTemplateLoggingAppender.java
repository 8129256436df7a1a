/*
 * Log4j appender that appends each formatted event to a per-thread file chosen by setLogFile,
 * adding stack trace lines when the layout leaves them out; events on threads without a file are
 * dropped.
 */
package com.daltetra.dip.codestudio.template;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appends log lines to the log file set by #setLogFile
 */
public class PerCodeStudioTemplateLoggingAppender extends AppenderSkeleton {
    /**
     * Child threads started after setLogFile inherit the parent's file at creation time.
     */
    private final InheritableThreadLocal<File> logFile = new InheritableThreadLocal<>();

    public void setLogFile(File f) {
        logFile.set(f);
    }

    @Override
    public void close() {}

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        StringBuilder data = new StringBuilder(layout.format(event));

        // The layout leaves throwables to the appender, so each stack trace line is added here
        // with a line separator.
        if (layout.ignoresThrowable()) {
            String[] strings = event.getThrowableStrRep();
            if (strings != null) {
                for (String s : strings) {
                    data.append(s);
                    data.append(Layout.LINE_SEP);
                }
            }
        }

        try {
            File f = logFile.get();
            // Opens the file for every event in append mode.
            if (f != null) FileUtils.writeStringToFile(f, data.toString(), "utf8", true);
        } catch (IOException e) {
            // Write failures are printed rather than thrown.
            System.out.println("Failed to log per-code-studio run line: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
