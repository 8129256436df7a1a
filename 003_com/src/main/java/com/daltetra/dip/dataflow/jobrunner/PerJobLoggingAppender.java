/*
 * Log4j appender that copies each event, formatted by the configured layout, into files of the job
 * whose JobContext is current at the time of the call; events with no current context are dropped.
 * When the "dku.jobs.produceJobDotLogFile" parameter is true, the text goes to the job log file,
 * and when the context names an activity it also goes to "<activity>.log" in the job folder. A
 * file that does not exist yet first receives the formatted hello events. Write failures are
 * printed to stdout and never reach the logging caller.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class PerJobLoggingAppender extends AppenderSkeleton {
    /**
     * Passed to FlowJobUtils so that job log file and job folder paths follow the dry-run choice
     * made at construction.
     */
    private boolean dryRun;

    public PerJobLoggingAppender(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void close() {
    }

    public boolean requiresLayout() {
        // The layout field is dereferenced in append, so log4j must supply one.
        return true;
    }

    protected void append(LoggingEvent event) {
        JobContext context = JobContext.getCurrentJobContext();

        if(context == null) {
            return;
        }

        String data = layout.format(event);
        // Stack trace lines are added here only when the layout leaves them out, each followed by
        // the line separator, so traces are not written twice.
        if (layout.ignoresThrowable()) {
            String[] s = event.getThrowableStrRep();
            if (s != null) {
                StringBuilder dataBuilder = new StringBuilder(data);
                for (int i = 0; i < s.length; i++) {
                    dataBuilder.append(s[i]).append(Layout.LINE_SEP);
                }
                data = dataBuilder.toString();
            }
        }

        if(DKUApp.getParams().getBoolParam("dku.jobs.produceJobDotLogFile", false)) {
            try {
                File jobFile = FlowJobUtils.jobLogFile(dryRun, context.projectKey, context.jobId);
                // The existence check runs before each write, so the hello header lands only once
                // per file and later events just append.
                if(!jobFile.exists()) {
                    //When we instantiate a job log file, prepend it with the hello message
                    for(LoggingEvent helloEvent: MainUtils.getHello("jek")) {
                        String helloData = layout.format(helloEvent);
                        FileUtils.writeStringToFile(jobFile, helloData, "utf8",  true);
                    }
                }
                FileUtils.writeStringToFile(jobFile, data, "utf8",  true);
            } catch (IOException e) {
                System.out.println("Failed to log per-job line: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if(context.activity != null) {
            try {
                // The activity name is resolved within the job folder, giving "<activity>.log"
                // next to the job's other files.
                File activityFile = DKUFileUtils.getWithin(FlowJobUtils.jobFolder(dryRun, context.projectKey, context.jobId), context.activity + ".log");
                if(!activityFile.exists()) {
                    //When we instantiate an activity log file, prepend it with the hello message
                    for(LoggingEvent helloEvent: MainUtils.getHello("jek")) {
                        String helloData = layout.format(helloEvent);
                        FileUtils.writeStringToFile(activityFile, helloData, "utf8",  true);
                    }
                }
                FileUtils.writeStringToFile(activityFile, data, "utf8",  true);
            } catch (IOException e) {
                System.out.println("Failed to log per-activity line: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
