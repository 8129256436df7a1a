/*
 * Attaches the current thread's log output to a per-infra file and, when an agent is given, a
 * per-agent file. It also lists, tails, gzip-streams and zips the files in those log directories.
 * A thread-local set of absolute paths records which files this thread already feeds, so nested
 * attach calls add no second appender for the same file. The returned context closes only the
 * appenders its own call added and removes only its own paths. Readers resolve file names with
 * DKUFileUtils.getWithin against the log directory.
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

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraLogsService {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.logs");
    /**
     * The context lambda captures this set instance, while ATTACHED_LOG_FILES.remove() acts on
     * whichever thread calls close, so close is meant to run on the attaching thread.
     */
    private static final ThreadLocal<Set<String>> ATTACHED_LOG_FILES = ThreadLocal.withInitial(HashSet::new);

    public AttachedLogContext appendCurrentThreadLogs(@NonNull String infraName) {
        return appendCurrentThreadLogs(infraName, null);
    }

    /**
     * Attaches the infra file first, then the agent file when agentId is not blank. A file that
     * fails to attach is logged and left out, so the context may cover fewer files than asked.
     */
    public AttachedLogContext appendCurrentThreadLogs(
            @NonNull String infraName,
            @Nullable String agentId
    ) {
        List<AutoClosableAppenderWrapper> appenders = new ArrayList<>();
        List<String> addedPaths = new ArrayList<>();
        Set<String> attachedLogFiles = ATTACHED_LOG_FILES.get();
        appendLogFileIfNeeded(MiraFilesAndDirectories.getInfraLogFile(infraName), appenders, addedPaths, attachedLogFiles);
        if (StringUtils.isNotBlank(agentId)) {
            appendLogFileIfNeeded(MiraFilesAndDirectories.getAgentLogFile(infraName, agentId), appenders, addedPaths, attachedLogFiles);
        }
        return () -> {
            // Closes appenders in reverse attach order. A failing close is logged and the others
            // still close.
            for (int i = appenders.size() - 1; i >= 0; i--) {
                try {
                    appenders.get(i).close();
                } catch (Exception e) {
                    logger.warnV(e, "Failed to detach MIRA log appender for thread %s", Thread.currentThread().getName());
                }
            }
            for (String addedPath : addedPaths) {
                attachedLogFiles.remove(addedPath);
            }
            // Removes the thread-local entry once no paths remain, so an idle thread holds no
            // empty set.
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

    public SmartLogTail getAgentLog(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String logFileName
    ) throws IOException {
        return getLog(MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId), logFileName);
    }

    public void streamInfraLog(OutputStream os, @NonNull String infraName, @NonNull String logFileName) throws IOException {
        streamLog(getLogFile(MiraFilesAndDirectories.getInfraLogsDirectory(infraName), logFileName), os);
    }

    public void streamAgentLog(
            OutputStream os,
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String logFileName
    ) throws IOException {
        streamLog(getLogFile(MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId), logFileName), os);
    }

    public void getAllInfraLogsZip(OutputStream os, @NonNull String infraName) throws IOException {
        zipAllLogs(os, MiraFilesAndDirectories.getInfraLogsDirectory(infraName));
    }

    public void getAllAgentLogsZip(
            OutputStream os,
            @NonNull String infraName,
            @NonNull String agentId
    ) throws IOException {
        zipAllLogs(os, MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId));
    }

    /**
     * A missing directory or file gives an empty tail instead of an error. Otherwise 500 is passed
     * as the tail size.
     */
    private SmartLogTail getLog(@NonNull File logsDir, @NonNull String logFileName) throws IOException {
        if (!logsDir.isDirectory()) {
            return new SmartLogTail();
        }
        File logFile = getLogFile(logsDir, logFileName);
        if (!logFile.isFile()) {
            return new SmartLogTail();
        }
        return DKUtils.smartTailFile(logFile, 500);
    }

    /**
     * A missing directory gives an empty list. Entries come from LOG_FILE_FILTER, so dot-files,
     * directories and non-matching names are left out.
     */
    private List<LogsService.LogDesc> listLogs(@NonNull File logsDir) throws IOException {
        if (!logsDir.isDirectory()) {
            return new ArrayList<>();
        }
        List<LogsService.LogDesc> logs = new ArrayList<>();
        for (File logFile : DKUFileUtils.listFiles(logsDir, LOG_FILE_FILTER)) {
            logs.add(new LogsService.LogDesc(logFile, logsDir));
        }
        return logs;
    }

    private File getLogFile(@NonNull File logsDir, @NonNull String logFileName) {
        return DKUFileUtils.getWithin(logsDir, logFileName);
    }

    /**
     * Each listed file is added under its own name. A file deleted between listing and opening
     * makes FileInputStream throw and aborts the zip. Closing the zip stream also closes os.
     */
    private void zipAllLogs(OutputStream os, @NonNull File logsDir) throws IOException {
        List<LogsService.LogDesc> logs = listLogs(logsDir);
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(os)) {
            for (LogsService.LogDesc log : logs) {
                File logFile = getLogFile(logsDir, log.name);
                ZipArchiveEntry entry = zos.createArchiveEntry(logFile, log.name);
                zos.putArchiveEntry(entry);
                try (FileInputStream is = new FileInputStream(logFile)) {
                    IOUtils.copy(is, zos);
                }
                zos.closeArchiveEntry();
            }
        }
    }

    /**
     * Unlike getLog, a missing file is an error here and nothing is written to os.
     */
    private void streamLog(@NonNull File logFile, @NonNull OutputStream os) throws IOException {
        if (!logFile.isFile()) {
            throw new IOException("Log file doesn't exist");
        }
        logger.info("Start compressed stream from " + logFile);
        DKUtils.streamFileAsGzip(logFile, os);
    }

    /**
     * Skips a file this thread already feeds. The path is recorded only after the appender is
     * created, so a failed attach leaves nothing for close to undo.
     */
    private void appendLogFileIfNeeded(
            @NonNull File logFile,
            @NonNull List<AutoClosableAppenderWrapper> appenders,
            @NonNull List<String> addedPaths,
            @NonNull Set<String> attachedLogFiles
    ) {
        String logFilePath = logFile.getAbsolutePath();
        if (attachedLogFiles.contains(logFilePath)) {
            return;
        }
        try {
            DKUFileUtils.mkdirsParent(logFile);
            AutoClosableAppenderWrapper appender = DKUtils.appendCurrentThreadLogsToLogFile(logFile);
            appenders.add(appender);
            addedPaths.add(logFilePath);
            attachedLogFiles.add(logFilePath);
        } catch (Exception e) {
            logger.errorV(e, "Failed to append current thread logs to %s", logFilePath);
        }
    }

    /**
     * Matches names that do not start with a dot and end in .log with an optional numeric suffix:
     * mira.log and mira.log.3 match, while .mira.log and mira.log.gz do not.
     */
    private final static Pattern EXPECTED_LOG_FILE_NAME_PATTERN = Pattern.compile("[^.].*\\.log(?:\\.\\d+)?");
    private static final FilenameFilter LOG_FILE_FILTER = (dir, name) ->
            EXPECTED_LOG_FILE_NAME_PATTERN.matcher(name).matches()
            && DKUFileUtils.isFile(new File(dir, name));

    /**
     * Narrows close() to throw no checked exception, so callers can use try-with-resources without
     * a catch block.
     */
    public interface AttachedLogContext extends AutoCloseable {
        @Override
        void close();
    }
}
