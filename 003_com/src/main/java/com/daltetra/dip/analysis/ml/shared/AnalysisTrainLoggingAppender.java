/*
 * Log4j appender that copies each formatted event into all session log files of the ML task
 * running on the current thread. It finds them through a thread-local task context and drops
 * events logged on threads without one. A layout is required, and throwable text is added when the
 * layout does not render it.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class AnalysisTrainLoggingAppender extends AppenderSkeleton {
    public void close() {
    }

    /**
     * Returning true tells log4j to supply a layout, which append dereferences.
     */
    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(LoggingEvent loggingEvent) {
        MLBaseService.MLTaskWorkThread.MLTaskContext mlTaskContext = MLBaseService.MLTaskWorkThread.mlTaskContext.get();
        if (mlTaskContext == null) {
            // Log is not associated with a ML Task context
            return;
        }
        StringBuilder data = new StringBuilder();
        data.append(this.layout.format(loggingEvent));
        // When the layout skips the stack trace, each trace line is appended here so it is not
        // lost.
        if (this.layout.ignoresThrowable()) {
            String[] throwableLines = loggingEvent.getThrowableStrRep();
            if (throwableLines != null) {
                for (int i = 0; i < throwableLines.length; ++i) {
                    data.append(throwableLines[i]);
                    data.append(Layout.LINE_SEP);
                }
            }
        }
        try {
            for (File logFile : mlTaskContext.getSessionLogFiles()) {
                // Appends UTF-8 text to each file, so all of the task's session logs receive the
                // same text.
                FileUtils.writeStringToFile(logFile, data.toString(), "utf8", true);
            }
        } catch (IOException e) {
            // The failure is not rethrown, and printing to stdout rather than logging keeps it
            // from coming back into this appender.
            System.out.println("Failed to log per-scenario run line: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
