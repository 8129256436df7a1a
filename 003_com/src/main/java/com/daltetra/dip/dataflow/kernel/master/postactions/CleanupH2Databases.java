/*
 * Deletes leftover H2 files from one job activity's log folder. The folder under the job folder is
 * walked recursively. Any regular file ending in ".mv.db" is removed wherever it sits, while
 * ".csv" and ".temp.db" files are removed only when their path contains "dataset-to-h2". An
 * activity with no folder is skipped.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class CleanupH2Databases extends PerActivityPostJobAction {

	public CleanupH2Databases(String projectKey, String jobId) {
		super(projectKey, jobId);
	}

	@Override
	public void runForActivity(String activityId, SerializedJobActivityStatus status) throws Exception {
		File activityFolder = DKUFileUtils.getWithin(LogsService.getJobFolder(projectKey, jobId), activityId);
		if (!activityFolder.isDirectory()) {
			return;		// no folder for this activity, nothing to clean up
		}
		// visitFile always returns CONTINUE, so the walk reaches every file in the tree.
		Files.walkFileTree(activityFolder.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attr) throws IOException {
				if (attr.isRegularFile() && path.toFile().getName().endsWith(".mv.db")) {
					logger.info("Removing stray H2 database in activity: " + path);
					DKUFileUtils.delete(path.toFile());
				} 
				// The match runs on the full path string, so "dataset-to-h2" in any parent
				// directory name is enough for a CSV file to be deleted.
				if (attr.isRegularFile() && path.toString().contains("dataset-to-h2") && path.toFile().getName().endsWith(".csv")) {
					logger.info("Removing stray CSV copy in activity: " + path);
					DKUFileUtils.delete(path.toFile());
				} 
				if (attr.isRegularFile() && path.toString().contains("dataset-to-h2") && path.toFile().getName().endsWith(".temp.db")) {
					logger.info("Removing stray H2 temp file in activity: " + path);
					DKUFileUtils.delete(path.toFile());
				}
				
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.jobs.postactions.h2");
}
