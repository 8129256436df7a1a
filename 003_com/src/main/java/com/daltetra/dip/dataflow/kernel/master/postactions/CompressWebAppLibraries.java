/*
 * Post-run action that zips a webapp run's Python and R library folders together once they exceed
 * a configurable size. It resolves the run folder and keeps only those of the two named subfolders
 * that exist, are directories and are readable. If the project flag allows, it passes that list
 * and a KB threshold to ZipUnzipDir. Zip errors are logged as warnings and swallowed.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.webapps.backend.WebAppRunContext;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * compresses the web app run libraries if they are larger than a certain size
 */
public class CompressWebAppLibraries extends PostWebAppRunAction {


    public CompressWebAppLibraries(String projectKey, String webAppId, String runId) {
        super(projectKey, webAppId, runId);
    }

    @Override
    public void run() throws Exception {

        logger.debug("Executing post-action " + getClass().getSimpleName());

        Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);

        File workingDir = WebAppRunContext.webAppRunFolder(projectKey, webAppId, runId);
        // Only these two subfolder names are considered; nothing else in the run folder is
        // touched.
        String[] libFolderNames = {"project-python-libs", "project-r-src"};
        List<File> libFolders = Arrays.asList(libFolderNames).stream()
                                    .map(n -> new File(workingDir, n))
                                    .filter(f -> f.exists() && f.isDirectory() && f.canRead())
                                    .toList();
        // With neither folder usable, the method returns at trace level before the enabled flag is
        // checked.
        if (libFolders.isEmpty()) {
            logger.trace("No library folder to compress, skipping");
            return;
        }

        if (p.getBoolParam("dku.webapps.postActions.compressLibraries.enabled", true)) {
            // The default threshold is 2000 KB. The "libraries" label is passed with the folders
            // to the zipping helper.
            long minSizeForCompressionKB = p.getLongParam("dku.webapps.postActions.compressLibraries.minSizeForCompressionKB",  2000);
            try {
                ZipUnzipDir.zipDirectoriesIfLargerThanSize(libFolders, minSizeForCompressionKB, "libraries");
            } catch (Exception e) {
                logger.warn("Failed to zip libraries folder", e);
            }

        } else {
            logger.info("Not compressing webapp run libraries (requested by project property)");
        }
    }


    private final static DKULogger logger = DKULogger.getLogger("dku.webapps.postactions.libraries");

}
