/*
 * Manages a folder of Python log files that may sit next to lock files, and treats a log as busy
 * while it is locked. Listing, tailing, deleting, clearing and gzip streaming all check first that
 * the file or folder exists, and throw IOException if not. Deleting refuses lock files and locked
 * logs. Clearing deletes every unlocked log it can, and only then reports the ones it skipped.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class LockablePythonLogsService {

    private final static DKULogger logger = DKULogger.getLogger("dku.python.logs.service");


    /**
     * List log files in the given folder.
     * @param logsDir must be a directory not a file
     * */
    public List<LogsService.LogDesc> listLogs(File logsDir) throws IOException {
        // A missing folder, or a path that is a file, gives an empty list rather than an error.
        if (!logsDir.isDirectory()) {
            logger.info("logs dir does not exist");
            return new ArrayList<>();
        }

        // walk up to 3 levels deep, keeping only log files (not lock files)
        try (Stream<Path> pathStream = Files.find(logsDir.toPath(), 3,
                (filePath, fileAttr) ->
                        fileAttr.isRegularFile() && !filePath.toString().endsWith(".lock"))) {
            // Each LogDesc is given logsDir as well as the file, so it knows the root it sits
            // under.
            return pathStream.map(path -> new LogsService.LogDesc(path.toFile(), logsDir)).collect(Collectors.toList());
        }
    }

    /***
     * Get the actual log content for the given log file
     */
    public SmartLogTail getLog(File logFile) throws IOException {
        if (logFile.isFile()) {
            // Returns only the tail of the file, sized by the value 500 passed to smartTailFile,
            // not the whole file.
            return DKUtils.smartTailFile(logFile, 500);
        }
        throw new IOException("Log file doesn't exist");
    }

    /**
     * Delete a single log file
     */
    public void deleteLog(File logFile) throws IOException {
        if (logFile.isFile()) {
            // Lock files are refused before the lock check. Because of this, a lock file is never
            // deleted, even when it is not locked.
            if (DKUFileUtils.isLockFile(logFile)) {
                throw new IllegalArgumentException("Lock files can't be deleted");
            }
            // A log that is still in use gives IllegalArgumentException, not IOException. This
            // separates busy files from missing ones.
            if (!DKUFileUtils.isFileLocked(logFile)) {
                DKUFileUtils.delete(logFile);
            } else {
                throw new IllegalArgumentException("This log file can't be deleted while in use");
            }
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    /**
     * Delete all log files in the "logs" directory
     */
    public void clearLogs(File logDir) throws IOException {
        if (logDir.isDirectory()) {
            List<String> lockedFiles = new ArrayList<>();
            // All subfolders are walked. Lock files are skipped silently and are never reported as
            // locked.
            for (File file : DKUFileUtils.recursiveListFiles(logDir)) {
                if (DKUFileUtils.isLockFile(file)) {
                    continue;
                }
                if (!DKUFileUtils.isFileLocked(file)) {
                    DKUFileUtils.delete(file);
                } else {
                    // Paths are made relative to logDir for the message. For example,
                    // logDir/run1/x.log is reported as run1/x.log.
                    String relativeFilePath = Paths.get(logDir.toURI()).relativize(Paths.get(file.toURI())).toString();
                    lockedFiles.add(relativeFilePath);
                }
            }
            // The exception comes after the loop, so unlocked files have already been deleted when
            // it is thrown.
            if (!lockedFiles.isEmpty()) {
                throw new IllegalArgumentException("Some log files are being used and were not deleted: " + lockedFiles);
            }
        } else {
            throw new IOException("Log directory doesn't exist");
        }
    }

    public void streamLog(File logFile, OutputStream os) throws IOException {
        if (logFile.isFile()) {
            logger.info("Start compressed stream from " + logFile);
            // The file is written to the stream gzip-compressed, so the caller receives compressed
            // bytes.
            DKUtils.streamFileAsGzip(logFile, os);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }
}
