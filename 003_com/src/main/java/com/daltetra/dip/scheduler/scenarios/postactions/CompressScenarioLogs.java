/*
 * Gzips the main scenario log and the step logs of a finished run when each one is larger than its
 * threshold, unless a project property turns this off. The thresholds are read in KB from project
 * properties, 500 for the scenario log and 200 for step logs by default, and a value of zero or
 * less turns off that part. Step logs are found by walking the run folder two levels deep,
 * skipping localconfig folders and keeping only file names that isLogFileToCompress accepts. The
 * handler runs this action before CompressLocalconfig on the same run.
 */
package com.daltetra.dip.scheduler.scenarios.postactions;

import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;

/**
 * Compress the scenario logs (if requested, and if larger than thresholds).
 * By default, the functionality is enabled.
 */
public class CompressScenarioLogs extends PostScenarioAction {

    public CompressScenarioLogs(ScenarioRun scenarioRun) {
        super(scenarioRun);
    }

    @Override
    public void run() throws Exception {
        logger.debug("Executing scenario post-action " + this.getClass().getSimpleName());

        Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);

        if (!p.getBoolParam("dku.scenarios.postActions.compressScenarioLogs.enabled", true)) {
            logger.info("Not compressing scenario logs (requested by project property)");
            return;
        }

        long minSizeForScenarioLogCompressionKB = p.getLongParam("dku.scenarios.postActions.compressScenarioLogs.minSizeForScenarioLogCompressionKB",500);
        long minSizeForStepLogCompressionKB = p.getLongParam("dku.scenarios.postActions.compressScenarioLogs.minSizeForStepLogCompressionKB", 200);

        // compressing scenario logs
        File scenarioLog = ScenarioRunContext.getLog(scenarioRun);
        // The threshold is converted from KB to bytes, and the comparison is strict: 500 gives
        // 512000 bytes, so a 600 KB log (614400 bytes) is compressed and a log of exactly 512000
        // bytes is not. The isFile test skips a log that does not exist.
        if(minSizeForScenarioLogCompressionKB > 0 &&
                scenarioLog.isFile() &&
                (scenarioLog.length() > (minSizeForScenarioLogCompressionKB * 1024))){
            logger.debugV("Compressing too large scenario %s - %d kb (limit %d kb)", scenarioLog.getName(), scenarioLog.length() / 1024, minSizeForScenarioLogCompressionKB);

            DKUFileUtils.gzCompress(scenarioLog);
        }

        // compressing step logs
        if(minSizeForStepLogCompressionKB > 0 ){
            File scenarioRunFolder = ScenarioRunContext.scenarioRunFolder(scenarioRun);

            // An empty option set means symbolic links are not followed. A depth of 2 visits files
            // directly in the run folder and in its immediate subfolders; deeper files are never
            // seen.
            Files.walkFileTree(scenarioRunFolder.toPath(), Collections.emptySet(), 2, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // we skip localconfig folders
                    if(FlowJobUtils.LOCALCONFIG_FOLDER_NAME.equals(dir.toFile().getName())){
                        return FileVisitResult.SKIP_SUBTREE;
                    } else{
                        return FileVisitResult.CONTINUE;
                    }
                }

                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attr) throws IOException {
                    // compress files we know (start with step_ and end with .log) or are named script.log
                    if (attr.isRegularFile() && isLogFileToCompress(path.toFile())) {
                        File logFile = path.toFile();
                        logger.trace( () -> "Compressible file " + logFile.getAbsolutePath() + " of size " + logFile.length());
                        // The comparison is strict, in bytes: the default 200 KB is 204800 bytes.
                        if(logFile.length() > minSizeForStepLogCompressionKB * 1024){
                            logger.debugV("Compressing too large step log file: %s - %d kb (limit %d kb)", logFile,  logFile.length() / 1024, minSizeForStepLogCompressionKB);
                            DKUFileUtils.gzCompress(logFile);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Accepts names such as step_3.log or the exact name script.log; a name such as step_3.log.gz
     * does not match because it must end with .log.
     */
    private boolean isLogFileToCompress(File file){
        String fileName = file.getName();
        return (fileName.startsWith("step_") && fileName.endsWith(".log")) || "script.log".equals(fileName);
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.scenarios.postactions.logs");
}
