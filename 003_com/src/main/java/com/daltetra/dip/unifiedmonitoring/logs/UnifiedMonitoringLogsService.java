/*
 * Sends log events to a dedicated rolling file, but only from threads that have switched a
 * thread-local flag on. It also lets admins list, tail and download as zips the files under
 * DIP_HOME/run/unified-monitoring. startLogging installs the appender once and then sets the flag
 * for the calling thread, and stopLogging clears it again. AutoClosableLogToUnifiedMonitoring
 * pairs the two calls for try-with-resources. Each public *_Check method calls
 * checkLogsPermissions before it touches any file.
 */
package com.daltetra.dip.unifiedmonitoring.logs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringLogsService {

    public static final String UNIFIED_MONITORING_LOG_FILE = "unified-monitoring.log";

    /**
     * The appender filter reads this per-thread switch; it starts FALSE, so threads that never
     * call startLogging are denied. Threads started inside a logging block keep their own FALSE
     * value until they set it themselves.
     */
    private final ThreadLocal<Boolean> logToUnifiedMonitoringFile = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Read and written only inside the synchronized startLogAppender. It becomes true only after
     * the appender has started, so a failed start is retried on the next call.
     */
    private boolean logAppenderStarted = false;

    /**
     * Synchronized so that two threads making the first call at the same moment cannot install two
     * appenders on the same file.
     */
    private synchronized void startLogAppender() {
        if (logAppenderStarted) return;
        try {
            File logDir = getLogsDir();
            DKUFileUtils.mkdirs(logDir);
            File log = new File(logDir, UNIFIED_MONITORING_LOG_FILE);
            RollingFileAppender logFileAppender = new RollingFileAppender();
            // Rolls over at 10 * 1024 * 1024 = 10,485,760 bytes and keeps 4 backups, so the
            // current file plus four backups hold roughly 50 MiB at most.
            logFileAppender.setMaximumFileSize(10 * 1024 * 1024);
            logFileAppender.setMaxBackupIndex(4);
            logFileAppender.setThreshold(Level.DEBUG);
            // In log4j's setFile(name, append, bufferedIO, bufferSize), append=true keeps earlier
            // content and bufferedIO=false writes each event straight to disk.
            logFileAppender.setFile(log.getAbsolutePath(), true, false, 0);
            // The filter runs on the thread that logs the event, so ACCEPT or DENY follows that
            // thread's own flag.
            logFileAppender.addFilter(new Filter() {
                @Override
                public int decide(LoggingEvent loggingEvent) {
                    if (Boolean.TRUE.equals(logToUnifiedMonitoringFile.get())) {
                        return ACCEPT;
                    } else {
                        return DENY;
                    }
                }
            });
            DKUtils.startLogAppender(logFileAppender);
            logAppenderStarted = true;
        } catch (IOException e) {
            // After a failure logAppenderStarted stays false; startLogging still sets the flag,
            // but the events have no appender to go to.
            logger.error("Error while starting log appender for unified monitoring", e);
        }
    }

    /**
     * Makes sure the appender exists before turning on capture for this thread.
     */
    public void startLogging() {
        startLogAppender();
        logToUnifiedMonitoringFile.set(Boolean.TRUE);
    }

    /**
     * Leaves the appender installed; only the calling thread stops being captured.
     */
    public void stopLogging() {
        logToUnifiedMonitoringFile.set(Boolean.FALSE);
    }

    /**
     * Because the flag is thread-local, close must run on the same thread as the constructor.
     * Otherwise the opening thread stays flagged and keeps writing to the file.
     */
    public static class AutoClosableLogToUnifiedMonitoring implements AutoCloseable {

        public AutoClosableLogToUnifiedMonitoring() {
            SpringUtils.<UnifiedMonitoringLogsService>getBean(UnifiedMonitoringLogsService.class)
                    .startLogging();
        }

        @Override
        public void close() throws Exception {
            SpringUtils.<UnifiedMonitoringLogsService>getBean(UnifiedMonitoringLogsService.class)
                    .stopLogging();
        }
    }

    /**
     * Wraps each file found by getAllLogFiles in a LogDesc built against the logs directory; if
     * the directory walk fails, the list is partial or empty.
     */
    @NonNull
    public List<LogsService.LogDesc> listLogFiles_Check(
            AuthCtx authCtx
    ) throws UnauthorizedException {
        checkLogsPermissions(authCtx);
        File logsDir = getLogsDir();
        List<LogsService.LogDesc> logs = new ArrayList<>();
        for(Path path : getAllLogFiles()) {
            logs.add(new LogsService.LogDesc(path.toFile(), logsDir));
        }
        return logs;
    }

    @NonNull
    public SmartLogTail getLogs_Check(
            AuthCtx authCtx,
            String fileName
    ) throws UnauthorizedException, IOException {
        checkLogsPermissions(authCtx);

        // Throws IOException when the name does not resolve to an existing regular file.
        File logFile = getLogFile(fileName);

        SmartLogTail slt;
        // The parameter defaults to false; when it is true, the tail also gets SmartLogTail's
        // log4j status computer.
        if (DKUApp.getParams().getBoolParam("dku.unifiedMonitoring.log4jStatus.enabled", false)) {
            slt = DKUtils.smartTailFile(logFile, 500, SmartLogTail.log4jStatusComputer());
        } else {
            slt = DKUtils.smartTailFile(logFile, 500);
        }

        return slt;
    }

    public void downloadAllLogs_Check(
            AuthCtx authCtx,
            OutputStream outputStream
    ) throws UnauthorizedException, IOException {
        checkLogsPermissions(authCtx);
        zip(getAllLogFiles(), outputStream);
    }

    public void downloadLogs_Check(
            AuthCtx authCtx,
            String logFileName,
            OutputStream outputStream
    ) throws UnauthorizedException, IOException {
        checkLogsPermissions(authCtx);
        zip(Collections.singletonList(getLogFile(logFileName).toPath()), outputStream);
    }

    @NonNull
    public File getLogsDir() {
        return DKUFileUtils.getWithin(new File(System.getenv("DIP_HOME"), "run"), "unified-monitoring");
    }

    @NonNull
    public File getLogFile(String fileName) throws IOException {
        File logsDir = getLogsDir();
        File logFile = DKUApp.getFile(logsDir, fileName);
        // Rejects directories as well as missing paths.
        if (!logFile.exists() || !logFile.isFile()) {
            throw new IOException("Log file " + fileName + " doesn't exist");
        }
        return logFile;
    }

    @NonNull
    public List<Path> getAllLogFiles() {
        File logsDir = getLogsDir();
        List<Path> logFiles = new ArrayList<>();
        try {
            // Follows symbolic links and descends at most 5 levels. If the walk throws, the files
            // collected so far are still returned after the warning.
            EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
            Files.walkFileTree(logsDir.toPath(), opts, 5, new LogsService.LogFilesVisitor(logFiles));
        } catch (IOException e) {
            logger.warn("Listing log files failed", e);
        }
        return logFiles;
    }

    private void zip(Iterable<Path> paths, OutputStream outputStream) throws IOException {
        // Closing the zip stream also closes the caller's outputStream, so the caller cannot write
        // to it afterwards.
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(outputStream)) {
            for (Path path : paths) {
                logger.info("Adding " + path.toString());
                File file = path.toFile();
                LogsService.LogDesc desc = new LogsService.LogDesc(file, getLogsDir());
                // Names the entry with the LogDesc name computed against the logs directory.
                ZipArchiveEntry ae = zos.createArchiveEntry(file, desc.name);
                zos.putArchiveEntry(ae);
                // Closes the input file before closing the entry, so each file handle is released
                // before the next path is processed.
                try (FileInputStream is = new FileInputStream(file)) {
                    IOUtils.copy(is, zos);
                }
                zos.closeArchiveEntry();
            }
        }
    }

    /**
     * Only admins pass; everyone else gets an UnauthorizedException with the code "not-admin".
     */
    private void checkLogsPermissions(AuthCtx authCtx) throws UnauthorizedException {
        if (!authCtx.isAdmin()) {
            throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.logs");
}
