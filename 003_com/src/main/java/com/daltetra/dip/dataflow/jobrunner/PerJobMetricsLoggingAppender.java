/*
 * Log4j appender that routes each event to the metrics log files of the job whose
 * JobMetricsContext is current; with no context the event is dropped. The formatted text, plus the
 * stack trace when the layout ignores throwables, is handed to writeToLogFiles, which is also
 * public and static so text can be written for a given context directly. No hello header is
 * written, and the job folder is always resolved with dryRun false.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class PerJobMetricsLoggingAppender extends AppenderSkeleton {

    public void close() {
    }

    public boolean requiresLayout() {
        return true;
    }

    protected void append(LoggingEvent event) {
        JobMetricsContext context = JobMetricsContext.getCurrentJobContext();

        if(context == null) {
            return;
        }

        StringBuilder data = new StringBuilder(layout.format(event));
        if (layout.ignoresThrowable()) {
            String[] s = event.getThrowableStrRep();
            if (s != null) {
                for (int i = 0; i < s.length; i++) {
                    data.append(s[i]).append(Layout.LINE_SEP);
                }
            }
        }
        writeToLogFiles(context, data.toString());
    }

    /**
     * The job-level "log.metrics.log" and the activity file are written in separate try blocks, so
     * a failed job write still lets the activity write run.
     */
    public static void writeToLogFiles(JobMetricsContext context, String data) {
        try {
            File jobFile = new File(FlowJobUtils.jobFolder(false, context.projectKey, context.jobId), "log.metrics.log");
            FileUtils.writeStringToFile(jobFile, data, "utf8",  true);
        } catch (IOException e) {
            System.out.println("Failed to log per-job line: " + e.getMessage());
            e.printStackTrace();
        }

        // A null activity means the text lands only in the job-level metrics file.
        if(context.activity != null) {
            try {
                File activityFile = DKUFileUtils.getWithin(FlowJobUtils.jobFolder(false, context.projectKey, context.jobId), context.activity + ".metrics.log");
                FileUtils.writeStringToFile(activityFile, data, "utf8",  true);
            } catch (IOException e) {
                System.out.println("Failed to log per-activity line: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
