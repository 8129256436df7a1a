/*
 * Serves the server's own log files under DIP_HOME/run for listing, reading and download, and
 * resolves the on-disk paths of per-job, per-activity, backend, YARN and Kubernetes pod logs under
 * the jobs folder. Listing walks the run folder with LogFilesVisitor and turns each hit into a
 * LogDesc whose name is its path relative to the run folder. That same relative name labels the
 * entries of a multi-file zip download. getLogContent reads a single log by tailing it, while
 * streamLogs copies one file raw or gzipped, or zips every listed log when no name is given.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.jobrunner.JobBackendLoggingContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LogsService {
	/**
	 * Read once at class load. If DIP_HOME is unset the parent is null, and java.io.File then
	 * treats this as the relative path run, resolved against the working directory.
	 */
	static File logsFolder = new File(System.getenv("DIP_HOME"), "run");

	private static DKULogger logger = DKULogger.getLogger("dku.logs");

	/**
	 * A blank logName downloads every listed log as one zip archive. Otherwise the named log is
	 * copied byte for byte, or gzipped when zipped is true.
	 */
	public void streamLogs(String logName, boolean zipped, OutputStream out) throws IOException {
		if (StringUtils.isNotBlank(logName)) {
			final File logFile = DKUFileUtils.getWithin(logsFolder, logName);
			if (!zipped) {
				try (FileInputStream in = new FileInputStream(logFile)) {
					IOUtils.copy(in, out);
				}
			} else {
				zip(logFile, out);
			}
		} else {
			zip(listLogFiles(), out);
		}
	}

	@UIModel
	public static class LogDesc {
		public LogDesc(File file) {
			// Relativizing URIs yields the path below logsFolder, e.g. /home/run/backend.log
			// becomes backend.log and /home/run/sub/a.log becomes sub/a.log. A file outside the
			// folder keeps its full path, since URI.relativize returns the given URI unchanged
			// when the base is not a prefix.
			this.name = logsFolder.toURI().relativize(file.toURI()).getPath();
			this.totalSize = file.length();
			this.lastModified = file.lastModified();
		}

		/**
		 * Same as the one-argument form but relative to rootFolder instead of logsFolder.
		 */
		public LogDesc(File file, File rootFolder) {
			this.name = rootFolder.toURI().relativize(file.toURI()).getPath();
			this.totalSize = file.length();
			this.lastModified = file.lastModified();
		}

		protected LogDesc(LogDesc o) {
			this.name = o.name;
			this.totalSize = o.totalSize;
			this.lastModified = o.lastModified;
		}

		public String name;
		long totalSize;
		long lastModified;
		SmartLogTail tail;
		long linesShown;
		long tailSize;
		boolean truncated = true;

		@Override
		public String toString() {
			return name + "(size:" + totalSize + ", lastModified:" + lastModified + ")";
		}
	}

	public static class LogFilesVisitor extends SimpleFileVisitor<Path> {
		List<Path> logFiles;

		public LogFilesVisitor(List<Path> logFiles) {
			this.logFiles = logFiles;
		}

		@Override
		public FileVisitResult visitFile(Path path, BasicFileAttributes attr) {
			String fileName = path.toFile().getName();
			// Matches .log anywhere in the name, so rotated files such as backend.log.1 are kept,
			// while lock files such as backend.log.lck are skipped.
			if (attr.isRegularFile() && fileName.contains(".log") && !fileName.endsWith(".lck")) {
				logFiles.add(path);
			}
			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * Tails the last 1000 lines.
	 */
	public LogDesc getLogContent(String logName) throws IOException {
		int defaultNumberOfLines = 1000;
		return getLogContent(logName, defaultNumberOfLines);
	}

	public LogDesc getLogContent(String logName, int lines) throws IOException {
		File logFile = DKUFileUtils.getWithin(logsFolder, logName);
		// Canonical paths resolve .. segments and symbolic links, so the prefix test below
		// compares where the file really is against the real log folder. A failure raises the
		// unchecked java.lang.SecurityException rather than DKUSecurityException.
		String canonicalFile = logFile.getCanonicalPath();
		String canonicalLogDir = logsFolder.getCanonicalPath();
		if (!canonicalFile.startsWith(canonicalLogDir)) {
			throw new SecurityException("Trying to read outside of logs dir");
		}
		return tail(logFile, lines);
	}

	private List<Path> listLogFiles() {
		List<Path> logFiles = new ArrayList<>();
		try {
			EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
			// Follows symbolic links and descends at most five levels below the run folder. The
			// default visitFileFailed rethrows, so an unreadable entry ends the walk, and after
			// the warning the files found until then are returned.
			Files.walkFileTree(logsFolder.toPath(), opts, 5, new LogFilesVisitor(logFiles));
		} catch (IOException e) {
			logger.warn("Listing log files failed", e);
		}
		return logFiles;
	}

	public List<LogDesc> listLogs() {
		Iterable<Path> logPaths = listLogFiles();
		List<LogDesc> logDescs = Lists.newArrayList();
		for (Path logPath : logPaths) {
			try {
				// A file that cannot be described is logged and skipped, so one bad entry does not
				// empty the listing.
				LogDesc log = new LogDesc(logPath.toFile());
				logDescs.add(log);
			} catch (Exception e) {
				logger.warn("Listing log files failed", e);
			}
		}
		return logDescs;
	}

	/**
	 * Per-job files live under jobs/<projectKey>/<jobId>. For project P and job J this gives
	 * jobs/P/J/log.log here and jobs/P/J/output.log in the method below.
	 */
	public static File getJobDotLogFile(String projectKey, String jobId) throws IOException, DKUSecurityException {
		return DKUApp.getFile("jobs", projectKey, jobId, "log.log");
	}

	public static File getOutputDotLogFile(String projectKey, String jobId) throws IOException, DKUSecurityException {
		return DKUApp.getFile("jobs", projectKey, jobId, "output.log");
	}

	public static File getJobBackendLogFile(String projectKey, String jobId, JobBackendLoggingContext.Topic topic)
			throws IOException, DKUSecurityException {
		// The topic's suffix is inserted before .log, giving log.<suffix>.log.
		return DKUApp.getFile("jobs", projectKey, jobId, "log." + topic.suffix + ".log");
	}

	public static File getJobFolder(String projectKey, String jobId) throws IOException, DKUSecurityException {
		return DKUApp.getFile("jobs", projectKey, jobId);
	}

	public static File getActivityLogFile(String projectKey, String jobId, String activityId) throws IOException, DKUSecurityException {
		// Activity files sit beside the job logs as <activityId>.log, <activityId>.<suffix>.log or
		// <activityId>.<yarnAppId>.log, while additional files live in a folder named after the
		// activity.
		return ApplicationConfigurator.getFile("jobs", projectKey, jobId, activityId +".log");
	}

	public static File getActivityBackendLogFile(String projectKey, String jobId, String activityId, JobBackendLoggingContext.Topic backendTopic) throws IOException, DKUSecurityException{
		return ApplicationConfigurator.getFile("jobs", projectKey, jobId, activityId + "." + backendTopic.suffix + ".log");
	}

	public static File getActivityLogAdditionalFile(String projectKey, String jobId, String activityId, String path)
			throws IOException, DKUSecurityException {
		return ApplicationConfigurator.getFile("jobs", projectKey, jobId, activityId, path);
	}

	public static File getYarnLogFile(String projectKey, String jobId, String activityId, String yarnAppId)
			throws IOException, DKUSecurityException {
		return ApplicationConfigurator.getFile("jobs", projectKey, jobId, activityId+"."+yarnAppId+".log");
	}

	public static File getK8SLogFile(String projectKey, String jobId, String activityId, String podName)
			throws IOException, DKUSecurityException {
				File jobsFolder = ApplicationConfigurator.getFile("jobs");
				File jobFolder = FlowJobUtils.jobFolder(false, projectKey, jobId);

				File log = null;
				// Searches the whole job folder recursively for files ending in .log and keeps the
				// one named <podName>.pod.log. When several sub folders hold that name, the last
				// one listed wins.
				String expectedName = String.format("%s.pod.log", podName);
				for (File f : FileUtils.listFiles(jobFolder, new String[] {"log"}, true)) {
					if (f.getName().equals(expectedName)) {
						log = f;
					}
				}

				if (log == null) {
					throw new IllegalArgumentException("Log file not found");
				}

				// Both the found file and the job folder must lie within the jobs folder,
				// otherwise a DKUSecurityException coded as a path escape is thrown.
				if (!DKUFileUtils.isWithin(jobsFolder, log)) {
					throw new DKUSecurityException("Trying to access a file outside the logs directory").withCode(SecurityCodes.ERR_SECURITY_PATH_ESCAPE);
				}

				if (!DKUFileUtils.isWithin(jobsFolder, jobFolder)) {
					throw new DKUSecurityException("Trying to access a file outside the logs directory").withCode(SecurityCodes.ERR_SECURITY_PATH_ESCAPE);
				}
				return log;
	}

	LogDesc tail(File file, int lines) throws IOException {
		LogDesc log = new LogDesc(file);
		// Records the requested count, not the number of lines the file actually had.
		log.linesShown = lines;
		log.tail = FlowJobUtils.getSmartLogTail(DKUtils.tailFile(file, lines), null);
		return log;
	}
	void zip(Iterable<Path> paths, OutputStream out) throws IOException {
		logger.info("Start compressed stream");
		// Compress the files
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			for (Path path : paths) {
				logger.info("Adding " + path.toString());
				File file = path.toFile();
				LogDesc desc = new LogDesc(file);
				// Each entry is named by its path relative to the run folder, so nested logs keep
				// their sub folders inside the archive. Leaving the try block finishes the
				// archive.
				ZipArchiveEntry ae = zos.createArchiveEntry(file, desc.name);
				zos.putArchiveEntry(ae);
				try (FileInputStream is = new FileInputStream(file)) {
					IOUtils.copy(is, zos);
				}
				zos.closeArchiveEntry();
			}
		}
	}

	/**
	 * Despite the name, this writes a gzip stream of the single file rather than a zip archive.
	 * streamLogs uses it when one named log is requested zipped.
	 */
	void zip(File file, OutputStream out) throws IOException {
		logger.info("Start compressed stream");
		DKUtils.streamFileAsGzip(file, out);
	}
}
