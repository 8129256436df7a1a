/*
 * A log4j appender that copies formatted log events into the current web app run's rotating
 * webapp.log file. Events that arrive before a run exists are dropped.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j Appender that logs everything to the webapp log.
 */
public class PerWebAppLoggingAppender extends AppenderSkeleton {

    /**
     * Looked up on every event, so the appender starts writing as soon as the context holds a run.
     */
    private final WebAppRunContext webAppRunContext;

    public PerWebAppLoggingAppender(WebAppRunContext webAppRunContext) {
        this.webAppRunContext = webAppRunContext;
    }

    @Override
    public void close() {
    }

    /**
     * append() uses the layout without a null check, so a layout has to be configured.
     */
    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        WebAppRun webAppRun = webAppRunContext.getWebAppRun();
        if (webAppRun == null) {
            // The web app hasn't started yet
            return;
        }

        String data = layout.format(event);
        // When the layout leaves exceptions out, each stack trace line is appended here, each
        // followed by the platform line separator.
        if (layout.ignoresThrowable()) {
            String[] s = event.getThrowableStrRep();
            if (s != null) {
                StringBuilder dataBuilder = new StringBuilder(data);
                for (int i = 0; i < s.length; i++) {
                    dataBuilder.append(s[i]);
                    dataBuilder.append(Layout.LINE_SEP);
                }
                data = dataBuilder.toString();
            }
        }

        try {
            DKUtils.RotatingAttachableLoggingSubscription log = webAppRun.getOrCreateRotatingLog("webapp.log");
            // The text already carries its line separators, so it is written without adding a
            // newline.
            log.handleNoNewline(data, true);
        } catch (IOException e) {
            // Write failures go to standard output and standard error instead of back through
            // log4j.
            System.out.println("Failed to log per-webapp run line: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
