/*
 * Removes stale entries from four temporary folders as a Quartz job, with one run at a time. It
 * checks the upload box, project-import, project-export and project-duplicate in that order. An
 * entry is removed when its own last-modified time is more than MAX_AGE before the current time.
 * Any exception skips the remaining folders and is rethrown as a JobExecutionException.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class ClearUploadBoxTask implements Job {

    private static DKULogger logger = DKULogger.getLogger("dku.maint.tmp");

    /**
     * 2 * 24 * 3600 * 1000 = 172,800,000 ms, which is two days. The L suffix makes the result a
     * long.
     */
    public static final long MAX_AGE = 2 * 24 * 3600 * 1000L;

    public ClearUploadBoxTask() {
        SpringUtils.getInstance().autowire(this);
    }

    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            logger.info("Clearing temporary upload box");
            File uploadBox = ApplicationConfigurator.getFile("uploads", "tmp_upload_box");
            // A missing folder, or one that is a plain file, is skipped without error.
            if (uploadBox.isDirectory()) {
                for (File box : uploadBox.listFiles()) {
                    // Only subdirectories are removed here. Plain files in the upload box are kept
                    // at any age.
                    if (box.isDirectory() && System.currentTimeMillis() - box.lastModified() > MAX_AGE) {
                        logger.info("Removing " + box);
                        DKUFileUtils.forceDelete(box);
                    }
                }
            }
            logger.info("Done clearing temporary upload box");

            logger.info("Clearing project-imports");
            File projectImports = ApplicationConfigurator.getFile("tmp", "project-import");
            if(projectImports.isDirectory()) {
                for (File prim : projectImports.listFiles()) {
                    if (prim.isDirectory() && System.currentTimeMillis() - prim.lastModified() > MAX_AGE) {
                        logger.info("Removing " + prim);
                        DKUFileUtils.forceDelete(prim);
                    }
                }
            }
            logger.info("Done clearing project-imports");

            logger.info("Clearing project-exports");
            File projectExports = ApplicationConfigurator.getFile("tmp", "project-export");
            if(projectExports.isDirectory()) {
                for (File prim : projectExports.listFiles()) {
                    // Unlike the first two folders, this one has no isDirectory test, so plain
                    // files older than MAX_AGE are removed too.
                    if (System.currentTimeMillis() - prim.lastModified() > MAX_AGE) {
                        logger.info("Removing " + prim);
                        DKUFileUtils.forceDelete(prim);
                    }
                }
            }
            logger.info("Done clearing project-exports");

            logger.info("Clearing project-duplicate");
            File projectDuplicate = ApplicationConfigurator.getFile("tmp", "project-duplicate");
            if(projectDuplicate.isDirectory()) {
                for (File prim : projectDuplicate.listFiles()) {
                    // Like project-export, this removes old files as well as old directories.
                    if (System.currentTimeMillis() - prim.lastModified() > MAX_AGE) {
                        logger.info("Removing " + prim);
                        DKUFileUtils.forceDelete(prim);
                    }
                }
            }
            logger.info("Done clearing project-duplicate");
        } catch (Exception e) {
            throw new JobExecutionException("Clear upload box failed", e);
        } finally {
            // This runs even after a failure, so each startCurrentCall is matched.
            DKULogger.endCurrentCall();
        }
    }

}
