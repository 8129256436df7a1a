/*
 * Quartz job that deletes entries under the tmp/docextraction application folder whose
 * last-modified time is older than a configurable age. The cutoff is computed once per run and
 * each entry listed by DKUFileUtils.recursiveListFiles is compared against it. A failure to delete
 * one entry is logged without stopping the others, while any other failure ends the run and is
 * rethrown to Quartz.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class CleanDocExtractionTmpDir implements Job {

    public CleanDocExtractionTmpDir() {
        SpringUtils.getInstance().autowire(this);
    }

    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();

        long purgeArge = DKUApp.getParams().getLongParam("dku.maintenance.cleanDocextractionTmpFiles.purgeAgeS", PURGE_AGE_SECONDS);
        // With the default of 86400 seconds the cutoff is 86,400,000 ms before now. An entry
        // modified exactly at the cutoff is kept, since isBefore is strict.
        long fromTime = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(purgeArge);

        File baseFolder = DKUApp.getFile("tmp", "docextraction");
        try {
            dkuLogger.info("Begin cleaning doc extraction temporary files - outdated since: " +
                    DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(fromTime)));
            if (baseFolder.isDirectory()) {
                for (File tmpFile : DKUFileUtils.recursiveListFiles(baseFolder)) {
                    if (Instant.ofEpochMilli(tmpFile.lastModified()).isBefore(Instant.ofEpochMilli(fromTime))) {
                        try {
                            DKUFileUtils.delete(tmpFile);
                        } catch (Exception e) {
                            dkuLogger.error("Error while deleting old doc extraction tmp file: " + tmpFile.getName() + " with error: " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }
                }
            }
        } catch (Exception e) {
            dkuLogger.error("Cleanup failed", e);
            throw new JobExecutionException("Cleanup failed", e);
        } finally {
            dkuLogger.info("Finished cleaning old doc extraction tmp files");
            DKULogger.endCurrentCall();
        }
    }

    private static DKULogger dkuLogger = DKULogger.getLogger(CleanDocExtractionTmpDir.class);

    /**
     * Default purge age in seconds, passed as the fallback value of the purge-age parameter.
     */
    public static final long PURGE_AGE_SECONDS = 86400;

}
