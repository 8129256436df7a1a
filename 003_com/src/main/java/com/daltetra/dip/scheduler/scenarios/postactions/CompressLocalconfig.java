/*
 * Zips the localconfig folder of a finished scenario run, unless a project property turns this
 * off. It reads the project properties with system overrides, finds the folder inside the run
 * folder and returns early if it is not there. When the feature is enabled (the default is true),
 * it hands the folder and a size threshold in KB (default 2000) to ZipUnzipDir, which decides
 * whether the folder is large enough to zip.
 */
package com.daltetra.dip.scheduler.scenarios.postactions;

import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.File;

/**
 * Compress the localconfig folder of the scenario run (if requested, and if larger than threshold).
 * By default, the functionality is enabled.
 */
public class CompressLocalconfig extends PostScenarioAction {

    public CompressLocalconfig(ScenarioRun scenarioRun) {
        super(scenarioRun);
    }

    @Override
    public void run() throws Exception {
        logger.debug("Executing scenario post-action " + this.getClass().getSimpleName());

        Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);
        File scenarioFolder = ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, scenarioRunId);
        File localconfigFolder = new File(scenarioFolder, FlowJobUtils.LOCALCONFIG_FOLDER_NAME);

        // The folder check comes before the property check, so a missing folder is reported even
        // when compression is disabled.
        if (!localconfigFolder.isDirectory()) {
            logger.info("No localconfig folder to compress, skipping");
            return;
        }

        if (p.getBoolParam("dku.scenarios.postActions.compressLocalConfig.enabled", true)) {
            long minSizeForCompressionKB = p.getLongParam("dku.scenarios.postActions.compressLocalConfig.minSizeForCompressionKB", 2000);
            // A zip failure is only logged as a warning, so it does not make run() throw; the
            // property lookup above can still throw.
            try {
                ZipUnzipDir.zipDirectoryIfLargerThanSize(localconfigFolder, minSizeForCompressionKB);
            } catch (Exception e) {
                logger.warn("Failed to zip scenario localconfig folder", e);
            }
        } else {
            logger.info("Not compressing scenario localconfig (requested by project property)");
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.scenarios.postactions.localconfig");
}
