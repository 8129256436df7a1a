/*
 * Rotates the nginx access log as a Quartz job, unless the configuration turns it off. It renames
 * run/nginx/access.log to a name stamped with the local time, then runs bin/dss with "reopenlogs".
 * After that it compresses and trims the older "access-*.log" files in that folder to a size
 * limit. Any failure after the file check is logged and rethrown as a JobExecutionException.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class AccessLogRotation implements Job {

    static DKULogger logger = DKULogger.getLogger("dku.maint.logrotation");

    public void execute(JobExecutionContext jec) throws JobExecutionException {
        logger.info("Rotating nginx access log");
        String iniVal = ApplicationConfigurator.getIniValue("logs", "rotate_accesslog");
        // Only the exact string "false" disables rotation; a missing value, "False" or anything
        // else lets it run.
        if ("false".equals(iniVal)) {
            logger.info("disabled by configuration, aborting");
            return;
        }

        File accessLogFile = ApplicationConfigurator.getFile("run", "nginx", "access.log");
        if (!accessLogFile.exists()) {
            logger.info("Access log file not found, doing nothing (" + accessLogFile + ")");
            return;
        }

        try {
            String suffix = DKUDateUtils.isoFormatFileFriendlyLocalNow();
            File newLogFile = ApplicationConfigurator.getFile("run", "nginx", "access-" + suffix + ".log");
            // A failed rename throws here, so dss is never called and nothing is purged on this
            // run.
            if (!accessLogFile.renameTo(newLogFile)) {
                throw new IOException("failed to move access log to " + newLogFile);
            }
            logger.info("new log file " + newLogFile + " successfully created");

            File dss = ApplicationConfigurator.getFile("bin", "dss");
            // This runs only after the rename has succeeded, and a failure here goes to the catch
            // block below.
            DKUtils.execAndLogThrows(new String[] {dss.getAbsolutePath(), "reopenlogs"}, null, (File)null);

            // The default is 64*1024*1024 = 67108864, which fits in int arithmetic.
            long purgeThreshold = 64 * 1024 * 1024;
            String purgeThresholdStr = ApplicationConfigurator.getIniValue("logs", "accesslog_purge_size");
            if (StringUtils.isNotBlank(purgeThresholdStr)) {
                Long p = DKULongs.tryParse(purgeThresholdStr);
                // A value that does not parse, or is zero or negative (for example "abc" or "0"),
                // keeps the default.
                if (p != null && p > 0) {
                    purgeThreshold = p;
                }
            }
            logger.info("Purging old logs (max size = " + purgeThreshold + ")");
            File nginxDir = ApplicationConfigurator.getFile("run", "nginx");
            DKUFileUtils.compressAndKeepLastFilesUpToSize(nginxDir, "access-", ".log", purgeThreshold, null);
            logger.info("Access log rotation done");
        } catch (Exception e) {
            logger.error("nginx access.log rotation failed", e);
            throw new JobExecutionException(e);
        }
    }

}
