/*
 * At startup, opens a rotating log file in the directory named by DKURUNDIR and subscribes to
 * "log-event" messages, writing each one as a single line to frontend.log. If DKURUNDIR is blank,
 * or the file cannot be opened, an error is logged and no subscription is made, so frontend events
 * are not written.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.frontend.LogEvent;
import com.daltetra.dip.util.DKUNumberUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FrontendLoggingService {

    private static final DKULogger logger = DKULogger.getLogger(FrontendLoggingService.class);

    /**
     * Timestamps are printed as year/month/day-hour:minute:second.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy/MM/dd-HH:mm:ss");

    @Autowired
    PubSubService pubSub;

    @PostConstruct
    public void init() {
        logger.debug("Init frontend logging service");
        try {
            String runDir = System.getenv("DKURUNDIR");
            if (StringUtils.isBlank(runDir)) {
                logger.error("Unable to configure frontend logging because DKURUNDIR is not defined");
                return;
            }

            File runDirFile = new File(runDir);

            if (!runDirFile.isDirectory()) {
                // The mkdirs result is not checked. If the directory is still missing, the
                // FileHandler constructor throws an IOException, which is caught below.
                runDirFile.mkdirs();
            }

            // Each file holds up to this many bytes, 52,428,800 by default. With the default 5
            // files, that is at most 250 MiB. The handler appends to existing files.
            int size = DKUApp.getParams().getIntParam("dip.frontend.log.max-size.bytes", 50 * 1024 * 1024);
            int nbFiles = DKUApp.getParams().getIntParam("dip.frontend.log.nb-files", 5);

            logger.info(String.format("Setting front end log size to %s with a maximum of %d files",
                                      DKUNumberUtils.printSmartBytesSize(size),
                                      nbFiles));

            final FileHandler fileHandler = new FileHandler(runDir + "/frontend.log", size, nbFiles, true);
            // The formatter emits only the message and a newline, because the listener builds the
            // whole line itself.
            fileHandler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord logRecord) {
                    return logRecord.getMessage() + "\n";
                }
            });

            pubSub.subscribe("log-event", new DSSEventListener<LogEvent>() {

                @Override
                public void on(LogEvent evt) {
                    StringBuilder sb = new StringBuilder();
                    String formattedDate = dateFormatter.print(evt.timestamp);
                    // Lines look like "[date] [session-login] [type] [namespace]  - msg1 msg2".
                    // The namespace part is omitted when blank, and a double space comes before
                    // the dash.
                    sb.append("[").append(formattedDate).append("] ").append("[").append(evt.getWebSocketSessionId()).append("-").append(evt.getUserLogin()).append("] ");
                    sb.append("[").append(evt.type).append("] ");
                    if (!StringUtils.isBlank(evt.namespace)) {
                        sb.append("[").append(evt.namespace).append("] ");
                    }
                    sb.append(" -");
                    for (String msg : evt.messages) {
                        sb.append(" ").append(msg);
                    }

                    LogRecord record = new LogRecord(Level.INFO, sb.toString());
                    fileHandler.publish(record);

                }

            });
        } catch (IOException e) {
            logger.error("Unable to init frontend logging", e);
        }
        logger.debug("Done init frontend logging service");

    }

}
