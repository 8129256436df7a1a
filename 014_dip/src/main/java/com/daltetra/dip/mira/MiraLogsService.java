/*
 * Attaches appenders that copy the current thread's logging into infrastructure and agent log
 * files, and serves those log directories for listing, tailing, gzip streaming and zipping. A
 * thread-local set of absolute paths records which files the current thread already feeds, so
 * nested calls skip those files. The returned context must be closed to detach what was attached
 * and release its paths. The read side resolves a directory from an infra name and optional agent
 * id, then shares listLogs, getLogFile and the name filter, so a zip holds the files the listing
 * shows.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraLogsService {
    /**
     * Kept per thread, so a file attached on one thread never stops another thread from attaching
     * it; an empty HashSet is created lazily on the first get.
     */
    private static final ThreadLocal<Set<String>> ATTACHED_LOG_FILES = ThreadLocal.withInitial(HashSet::new);
    /**
     * A name must not start with a dot and must end in ".log", optionally followed by a numeric
     * suffix: "infra.log" and "infra.log.3" match, while ".infra.log" and "infra.log.gz" do not.
     */
    private static final Pattern EXPECTED_LOG_FILE_NAME_PATTERN = Pattern.compile("[^.].*\\.log(?:\\.\\d+)?");
    /**
     * Also requires a regular file, so a directory named "x.log" is left out of listings and zips.
     */
    private static final FilenameFilter LOG_FILE_FILTER = (dir, name) -> EXPECTED_LOG_FILE_NAME_PATTERN.matcher(name).matches() && DKUFileUtils.isFile(new File(dir, name));

    public AttachedLogContext appendCurrentThreadLogs(@NonNull String infraName) {
        return this.appendCurrentThreadLogs(infraName, null);
    }

    public AttachedLogContext appendCurrentThreadLogs(@NonNull String infraName, @Nullable String agentId) {
        // A blank agent id (null, empty or whitespace) attaches only the infra log; otherwise the
        // infra log is attached first, then the agent log.
        return StringUtils.isBlank(agentId)
                ? appendCurrentThreadLogs(MiraFilesAndDirectories.getInfraLogFile(infraName))
                : appendCurrentThreadLogs(MiraFilesAndDirectories.getInfraLogFile(infraName), MiraFilesAndDirectories.getAgentLogFile(infraName, agentId))
                ;
    }

    public static AttachedLogContext appendCurrentThreadLogs(File... logFiles) {
        final List<AutoClosableAppenderWrapper> appenders = new ArrayList<>();
        final List<String> addedPaths = new ArrayList<>();
        final Set<String> attachedLogFiles = ATTACHED_LOG_FILES.get();
        // While the MDC key "__dku_unfiltered" is set on this thread, no file is attached, and the
        // returned context has nothing to detach.
        if (MDC.get("__dku_unfiltered") == null) {
            for (final var logFile : logFiles) {
                appendLogFileIfNeeded(logFile, appenders, addedPaths, attachedLogFiles);
            }
        }

        // Only the paths this call added are released, so when an inner context closes, the files
        // of an outer context stay registered.
        return () -> {
            // Close in reverse order of attachment
            for (int i = appenders.size() - 1; i >= 0; i--) {
                try {
                    appenders.get(i).close();
                } catch (Exception e) {
                    // A failure is logged and the loop goes on, so one bad appender does not leave
                    // the others attached.
                    logger.warnV(e, "Failed to detach MIRA log appender for thread %s", Thread.currentThread().getName());
                }
            }

            for (final var addedPath : addedPaths) {
                attachedLogFiles.remove(addedPath);
            }

            // Clearing the thread-local once no file remains means the next get on this thread
            // starts with a fresh set.
            if (attachedLogFiles.isEmpty()) {
                ATTACHED_LOG_FILES.remove();
            }
        };
    }

    public List<LogsService.LogDesc> listInfraLogs(@NonNull String infraName) throws IOException {
        return listLogs(MiraFilesAndDirectories.getInfraLogsDirectory(infraName));
    }

    public List<LogsService.LogDesc> listAgentLogs(@NonNull String infraName, @NonNull String agentId) throws IOException {
        return listLogs(MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId));
    }

    public SmartLogTail getInfraLog(@NonNull String infraName, @NonNull String logFileName) throws IOException {
        return getLog(MiraFilesAndDirectories.getInfraLogsDirectory(infraName), logFileName);
    }

    public SmartLogTail getAgentLog(@NonNull String infraName, @NonNull String agentId, @NonNull String logFileName) throws IOException {
        return getLog(MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId), logFileName);
    }

    public void streamInfraLog(OutputStream os, @NonNull String infraName, @NonNull String logFileName) throws IOException {
        streamLog(getLogFile(MiraFilesAndDirectories.getInfraLogsDirectory(infraName), logFileName), os);
    }

    public void streamAgentLog(OutputStream os, @NonNull String infraName, @NonNull String agentId, @NonNull String logFileName) throws IOException {
        streamLog(getLogFile(MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId), logFileName), os);
    }

    public void getAllInfraLogsZip(OutputStream os, @NonNull String infraName) throws IOException {
        zipAllLogs(os, MiraFilesAndDirectories.getInfraLogsDirectory(infraName));
    }

    public void getAllAgentLogsZip(OutputStream os, @NonNull String infraName, @NonNull String agentId) throws IOException {
        zipAllLogs(os, MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId));
    }

    public SmartLogTail getLog(@NonNull File logsDir, @NonNull String logFileName) throws IOException {
        // A missing directory or file yields an empty tail instead of an exception.
        if (!logsDir.isDirectory()) {
            return new SmartLogTail();
        }

        final var logFile = getLogFile(logsDir, logFileName);
        if (!logFile.isFile()) {
            return new SmartLogTail();
        }

        return DKUtils.smartTailFile(logFile, 500);
    }

    public List<LogsService.LogDesc> listLogs(@NonNull File logsDir) throws IOException {
        if (!logsDir.isDirectory()) {
            return new ArrayList<>();
        }

        final var logs = new ArrayList<LogsService.LogDesc>();
        // Only entries passing LOG_FILE_FILTER are kept, and each LogDesc is built relative to
        // logsDir.
        for (final var logFile : DKUFileUtils.listFiles(logsDir, LOG_FILE_FILTER)) {
            logs.add(new LogsService.LogDesc(logFile, logsDir));
        }
        return logs;
    }

    private File getLogFile(@NonNull File logsDir, @NonNull String logFileName) {
        // Every name-based lookup goes through here, so listing, tailing, streaming and zipping
        // resolve a name against the directory the same way.
        return DKUFileUtils.getWithin(logsDir, logFileName);
    }

    public void zipAllLogs(OutputStream os, @NonNull File logsDir) throws IOException {
        // The listing is taken before the archive is opened, and each entry is named by its listed
        // name.
        final var logs = listLogs(logsDir);
        try (final var zos = new ZipArchiveOutputStream(os)) {
            for (final var log : logs) {
                final var logFile = getLogFile(logsDir, log.name);
                final var entry = zos.createArchiveEntry(logFile, log.name);

                zos.putArchiveEntry(entry);
                // Each file stream is closed before closeArchiveEntry, so only one log file is
                // open at a time.
                try (final var is = new FileInputStream(logFile)) {
                    IOUtils.copy(is, zos);
                }
                zos.closeArchiveEntry();
            }
        }
    }

    public void streamLog(@NonNull File logFile, @NonNull OutputStream os) throws IOException {
        // Unlike getLog, a missing file here is an error, so the stream methods raise an
        // IOException rather than writing empty output.
        if (!logFile.isFile()) {
            throw new IOException("Log file doesn't exist");
        }

        logger.info("Start compressed stream from " + logFile);
        DKUtils.streamFileAsGzip(logFile, os);
    }

    /**
     * Append logs to a log file for the current thread and registers the logging context to prevent duplicate appends
     *
     * @param logFile log file
     * @param appenders list of appenders to attach to
     * @param addedPaths list of all log file paths added
     * @param attachedLogFiles record of all attached logFiles
     */
    private static void appendLogFileIfNeeded(@NonNull File logFile, @NonNull List<AutoClosableAppenderWrapper> appenders, @NonNull List<String> addedPaths, @NonNull Set<String> attachedLogFiles) {
        final String logFilePath = logFile.getAbsolutePath();
        // A file already attached on this thread is not added again, so this call's context will
        // not detach it.
        if (attachedLogFiles.contains(logFilePath)) {
            return;
        }

        // The path is recorded only after the appender is created. On failure the error is logged
        // and the path stays unregistered, so a later call can retry.
        try {
            DKUFileUtils.mkdirsParent(logFile);
            final var appender = DKUtils.appendThreadLogsToLogFile(logFile, Thread.currentThread().getName());
            appenders.add(appender);
            addedPaths.add(logFilePath);
            attachedLogFiles.add(logFilePath);
        } catch (final Exception e) {
            logger.errorV(e, "Failed to append current thread logs to %s", logFilePath);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.logs");

    /**
     * close is narrowed to throw no checked exception, so try-with-resources on this context needs
     * no catch.
     */
    public interface AttachedLogContext extends AutoCloseable {
        @Override
        void close();
    }
}
