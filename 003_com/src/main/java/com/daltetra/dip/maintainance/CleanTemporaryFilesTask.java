/*
 * Quartz job that deletes entries older than MAX_AGE from five temporary application folders. The
 * upload box and project-import folders lose only old subdirectories. The project-export,
 * project-duplicate and poi-files folders lose any old entry, file or directory. Age is judged by
 * each top-level entry's own last-modified time.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Periodically deletes old temporary files and directories
 *
 */
@DisallowConcurrentExecution
public class CleanTemporaryFilesTask implements Job {
    /**
     * 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days; the product is computed in int and fits
     * below Integer.MAX_VALUE.
     */
    public static final long MAX_AGE = 2 * 24 * 60 * 60 * 1000; // in ms

    public CleanTemporaryFilesTask() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        // The folders are cleaned in this order. An exception from one stops the rest for that run
        // and is then wrapped for Quartz.
        try {
            // Temporary upload box
            cleanOldDirectories(ApplicationConfigurator.getFile("uploads", "tmp_upload_box"), "temporary upload box");
            cleanOldDirectories(ApplicationConfigurator.getFile("tmp", "project-import"), "project-imports");
            cleanOldFiles(ApplicationConfigurator.getFile("tmp", "project-export"), "project-exports");
            cleanOldFiles(ApplicationConfigurator.getFile("tmp", "project-duplicate"), "project-duplicate");
            cleanOldFiles(ApplicationConfigurator.getFile("tmp", "poi-files"), "poi-files");
        } catch (Exception e) {
            throw new JobExecutionException("Clearing temporary files failed", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }

    private void cleanOldFiles(File temporaryDirectory, String directoryContext) throws IOException {
        logger.info("Clearing " + directoryContext);
        if (temporaryDirectory.isDirectory()) {
            // listFiles returns null when the folder cannot be listed. requireNonNull turns that
            // into a NullPointerException, which execute wraps like any other failure.
            for (File file : Objects.requireNonNull(temporaryDirectory.listFiles())) {
                if (System.currentTimeMillis() - file.lastModified() > MAX_AGE) {
                    logger.info("Removing " + file);
                    DKUFileUtils.forceDelete(file);
                }
            }
        }
        logger.info("Done clearing " + directoryContext);
    }

    private void cleanOldDirectories(File temporaryDirectory, String fileContext) throws IOException {
        logger.info("Clearing " + fileContext);

        if (temporaryDirectory.isDirectory()) {
            for (File file : Objects.requireNonNull(temporaryDirectory.listFiles())) {
                // Plain files at the top of these folders are never removed; only directories
                // qualify.
                if (file.isDirectory() && System.currentTimeMillis() - file.lastModified() > MAX_AGE) {
                    logger.info("Removing " + file);
                    DKUFileUtils.forceDelete(file);
                }
            }
        }
        logger.info("Done clearing " + fileContext);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.maint.tmp");
}
