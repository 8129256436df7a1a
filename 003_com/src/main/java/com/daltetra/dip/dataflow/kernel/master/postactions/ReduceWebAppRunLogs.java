/*
 * Post-run action that gzips large log files in a webapp run folder. It acts only when the project
 * flag is on and the run folder exists, is a directory and is readable. For each of four log name
 * prefixes, it lists the folder's direct entries starting with that prefix and compresses each one
 * larger than the KB threshold.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.webapps.backend.WebAppRunContext;

import java.io.File;
import java.io.IOException;

/**
 * This worker fixes too large webapp logs
 */
public class ReduceWebAppRunLogs extends PostWebAppRunAction {

    public ReduceWebAppRunLogs(String projectKey, String webAppId, String runId) {
        super(projectKey, webAppId, runId);
    }

    @Override
    public void run() throws Exception {

        logger.debug("Executing post-action " + getClass().getSimpleName());

        Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);

        if (!p.getBoolParam("dku.webapps.postActions.reduceWebAppRunLogs.enabled", true)) {
            logger.info("Not reducing webapps logs (requested by project property)");
            return;
        }
        // threshold can be overridden by project properties
        final long minSizeForLogCompressionKB = p.getLongParam("dku.webapps.postActions.reduceWebAppRunLogs.minSizeForLogCompressionKB", 500);

        File workingDir = WebAppRunContext.webAppRunFolder(projectKey, webAppId, runId);
        if (workingDir.exists() && workingDir.isDirectory() && workingDir.canRead()) {
            for (String logPrefix : new String[]{"webapp.log",
                                                 "backend.log",
                                                 "setup.log",
                                                 "exposition.log"}) {
                // Matching uses startsWith, so any file name that begins with the prefix is picked
                // up, not just the exact name. The listing is not recursive.
                File[] logs = workingDir.listFiles(f -> f.getName().startsWith(logPrefix));
                // listFiles returns null on an I/O error, and that case is treated as no files.
                if (logs != null) {
                    for (File log: logs) {
                        compressFileIfNeeded(log, minSizeForLogCompressionKB, logPrefix);
                    }
                }
            }
        }
    }


    /**
     * Same rule as in job log reduction: the threshold must be positive, the file must be regular,
     * and its length must exceed threshold times 1024 bytes. An IOException from compression stops
     * the remaining files and propagates out of run.
     */
    private static void compressFileIfNeeded(File logFile, long thresholdInKB, String logFileDescription) throws IOException {
        if (thresholdInKB > 0 && logFile.isFile()) {
            if (logFile.length() > thresholdInKB * 1024) {
                logger.debug("Compressing too large " + logFileDescription + " log file:" + logFile);
                DKUFileUtils.gzCompress(logFile);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.postactions.logs");

}
