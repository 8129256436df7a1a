/*
 * Post-job action that zips a finished job's localconfig folder once it grows past a size
 * threshold. It reads an on/off flag and a KB threshold from the project properties, with system
 * overrides. A missing folder or a failed zip is only logged, and run returns normally.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.File;

/**
 * compresses the job localconfig if larger than a certain size
 */
public class CompressLocalconfig extends PostJobAction {


    public CompressLocalconfig(String projectKey, String jobId) {
        super(projectKey, jobId);
    }

    @Override
    public void run() throws Exception {

        logger.debug("Executing post-action " + getClass().getSimpleName());

        Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);

        File jobFolder = FlowJobUtils.jobFolder(false, projectKey, jobId);
        File localconfigFolder = new File(jobFolder, FlowJobUtils.LOCALCONFIG_FOLDER_NAME);
        // This check comes before the flag is read, so a job with no localconfig folder logs only
        // at trace level, even when compression is disabled.
        if (!localconfigFolder.isDirectory()) {
            logger.trace("No localconfig folder to compress, skipping");
            return;
        }

        if (p.getBoolParam("dku.jobs.postActions.compressLocalConfig.enabled", true)) {
            // The default threshold is 2000 KB. The value is passed to ZipUnzipDir unchanged, so
            // the unit conversion and the size comparison happen there.
            long minSizeForCompressionKB = p.getLongParam("dku.jobs.postActions.compressLocalConfig.minSizeForCompressionKB",  2000);
            // Catching here keeps a zip failure from escaping into the cleanuper, where an
            // exception would skip every later post-action.
            try {
                ZipUnzipDir.zipDirectoryIfLargerThanSize(localconfigFolder, minSizeForCompressionKB);
            } catch (Exception e) {
                logger.warn("Failed to zip localconfig folder", e);
            }

        } else {
            logger.info("Not compressing job localconfig (requested by project property)");
        }
    }


    private final static DKULogger logger = DKULogger.getLogger("dku.jobs.postactions.localconfig");

}
