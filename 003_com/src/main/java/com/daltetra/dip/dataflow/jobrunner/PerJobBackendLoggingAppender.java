/*
 * Captures the current job backend logging context for each log event and writes the formatted
 * line, through log4j's async dispatch, to a per-activity or per-job log file. The outer append
 * reads the context on the logging thread and stores it on the event as a JSON property. The inner
 * synchronous appender parses it back to choose the file. Buffer size, blocking mode and disabled
 * topics come from application params at construction.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An appender that adds job info on each logged line, to
 * be able to differentiate activities.
 */
public class PerJobBackendLoggingAppender extends AsyncAppender {

    private static final String CONTEXT_PROPERTY = "jobBackendContext";
    private final SyncPerJobBackendLoggingAppender appender = new SyncPerJobBackendLoggingAppender();
    private final Set<JobBackendLoggingContext.Topic> disabledTopics;

    public PerJobBackendLoggingAppender() {
        addAppender(appender);
        Params params = DKUApp.getParams();
        // Defaults to a 128-event buffer with blocking enabled.
        setBufferSize(params.getIntParam("dku.jobs.backendLogAppender.bufferSize", 128));
        setBlocking(params.getBoolParam("dku.jobs.backendLogAppender.blocking", true));
        
        disabledTopics = new HashSet<>();
        // Each topic is enabled unless its param is set to false.
        for (JobBackendLoggingContext.Topic topic : JobBackendLoggingContext.Topic.values()){
            boolean topicEnabled = params.getBoolParam("dku.jobs.backendLogAppender.topic." + topic.name() + ".enabled", true);
            if (!topicEnabled){
                disabledTopics.add(topic);
            }
        }
    }

    @Override
    public void append(LoggingEvent event) {
        JobBackendLoggingContext context = JobBackendLoggingContext.getCurrentJobContext();
        // Events logged outside a job context, or under a disabled topic, are dropped before being
        // queued.
        if (context == null || disabledTopics.contains(context.topic)) {
            return;
        }
        event.setProperty(CONTEXT_PROPERTY, JSON.json(context));
        super.append(event);
    }

    @Override
    public void setLayout(Layout layout) {
        // The layout must also reach the inner appender, because that is where lines are
        // formatted.
        super.setLayout(layout);
        appender.setLayout(layout);
    }

    private static class SyncPerJobBackendLoggingAppender extends AppenderSkeleton {
        @Override
        public boolean requiresLayout() {
            return true;
        }

        @Override
        public void close() {

        }

        @Override
        protected void append(LoggingEvent event) {
            String contextStr = event.getProperty(CONTEXT_PROPERTY);
            // Events without the context property are ignored, since the target file cannot be
            // derived.
            if (Strings.isNullOrEmpty(contextStr)) {
                return;
            }
            JobBackendLoggingContext context = JSON.parse(contextStr, JobBackendLoggingContext.class);
            StringBuilder data = new StringBuilder(layout.format(event));
            // When the layout does not render throwables, each stack trace line is appended with a
            // line separator.
            if (layout.ignoresThrowable()) {
                String[] s = event.getThrowableStrRep();
                if (s != null) {
                    for (int i = 0; i < s.length; i++) {
                        data.append(s[i]);
                        data.append(Layout.LINE_SEP);
                    }
                }
            }
            writeToLogFile(context, data.toString());
        }
    }

    /**
     * Appends in UTF-8 to "<activity>.<topic suffix>.log" inside the job folder when an activity
     * is set, or to "log.<topic suffix>.log" otherwise. Each call opens the file anew, and I/O
     * errors go to standard output instead of back through log4j.
     */
    public static void writeToLogFile(JobBackendLoggingContext context, String data) {

        if (context.activity != null) {
            try {
                File activityFile = DKUFileUtils.getWithin(FlowJobUtils.jobFolder(false, context.projectKey, context.jobId), context.activity + "." + context.topic.suffix + ".log");
                FileUtils.writeStringToFile(activityFile, data, "utf8", true);
            } catch (IOException e) {
                System.out.println("Failed to log per-activity line: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            try {
                File jobFile = new File(FlowJobUtils.jobFolder(false, context.projectKey, context.jobId),
                        "log." + context.topic.suffix + ".log");
                FileUtils.writeStringToFile(jobFile, data, "utf8", true);
            } catch (IOException e) {
                System.out.println("Failed to log per-job line: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
