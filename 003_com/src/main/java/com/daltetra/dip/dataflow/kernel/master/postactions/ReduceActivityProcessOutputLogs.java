/*
 * Per-activity post-job action that gzips process output logs above a size threshold. For each
 * activity it finds the activity's folder under the job log folder and walks it recursively. Each
 * regular file whose name is in a fixed set has its length compared with the KB threshold from
 * project properties. It shares the reduceJobLogs enabled flag with ReduceJobLogs, so one property
 * turns both off.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

/**
 * This worker gzips too large activity process output logs (i.e. stdout received from Python / R / etc)
 */
public class ReduceActivityProcessOutputLogs extends PerActivityPostJobAction {

    public ReduceActivityProcessOutputLogs(String projectKey, String jobId) {
        super(projectKey, jobId);
    }

    @Override
    public void runForActivity(String activityId, SerializedJobActivityStatus status) throws Exception {

        File activityFolder = DKUFileUtils.getWithin(LogsService.getJobFolder(projectKey, jobId), activityId);
        // Activities without a log folder are skipped quietly, before the properties are loaded.
        if (!activityFolder.isDirectory()) {
            return;
        }

        // Properties are reloaded on every call, because the base class calls this method once per
        // activity.
        Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);

        if (p.getBoolParam("dku.jobs.postActions.reduceJobLogs.enabled", true)) {
            // The default is 200 KB. Zero or a negative value turns compression off, since the
            // size check below requires a positive threshold.
            final long minSizeForProcessLogCompressionKB = p.getLongParam("dku.jobs.postActions.reduceJobLogs.minSizeForProcessLogCompressionKB", 200);
            // Files match on their exact name, at any depth inside the activity folder.
            final Set<String> compressible = Sets.newHashSet("process-out.log", "python-output.log", "R-output.log", "executors-logs.log", "pods-describe.log", "spark-submit-out.log");
            Files.walkFileTree(activityFolder.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attr) throws IOException {
                    if (attr.isRegularFile() && compressible.contains(path.toFile().getName())) {
                        File logFile = path.toFile();
                        logger.trace(() -> "compressible file " + logFile.getAbsolutePath() + " of size " + logFile.length());
                        // The threshold is in KB and the length in bytes. With the default of 200,
                        // a 204800-byte file is kept and a 204801-byte file is compressed.
                        if (minSizeForProcessLogCompressionKB > 0 && logFile.length() > minSizeForProcessLogCompressionKB * 1024) {
                            logger.debug("Compressing too large process output log file:" + logFile);
                            DKUFileUtils.gzCompress(logFile);
                        }
                    }
                    // Returning CONTINUE for every file lets the walk cover the whole tree. An
                    // IOException from compression still ends the walk and propagates.
                    return FileVisitResult.CONTINUE;
                }
            });

        } else {
            logger.info("Not reducing job logs (requested by project property)");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobs.postactions.processLogs");
}
