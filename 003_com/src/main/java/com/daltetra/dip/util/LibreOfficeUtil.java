/*
 * Finds the LibreOffice soffice executable by asking `which` for its path. It then checks that the
 * path is an absolute, executable regular file, and runs it headless with --version, accepting it
 * only on exit code 0. The path is returned in an Optional, which is empty when any check fails.
 * I/O errors are logged, and an interruption restores the thread's interrupt flag. The private
 * constructor keeps the class from being instantiated.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class LibreOfficeUtil {

    private static final DKULogger logger = DKULogger.getLogger(LibreOfficeUtil.class);

    private LibreOfficeUtil() {
    }

    public static Optional<String> findLibreOfficeBin() {
        logger.info("Checking if LibreOffice bin is available");
        try {
            // Trimming drops the trailing newline from `which`. Empty output becomes a relative
            // empty path, which the absolute-path check then rejects.
            String sofficePath = new String(DKUtils.execAndGetOutput(new ProcessBuilder("which", "soffice")),
                StandardCharsets.UTF_8).trim();
            var sofficeBin = new File(sofficePath);
            if (!sofficeBin.isAbsolute() || !sofficeBin.isFile() || !sofficeBin.canExecute()) {
                logger.info("LibreOffice is not installed, or is not available");
                return Optional.empty();
            }
            logger.info("Found LibreOffice bin at " + sofficePath);
            // Actually running the binary confirms it starts, not just that the file exists.
            int exit_code = DKUtils.execAndLog(new String[] {sofficePath, "--headless", "--version", "--nologo",
                "--nolockcheck"}, null);
            if (exit_code != 0) {
                logger.info("LibreOffice is not installed, or is not available");
                return Optional.empty();
            }
            logger.info("LibreOffice is installed and available");
            return Optional.of(sofficePath);
        } catch (IOException e) {
            logger.error("Failed to check if LibreOffice is installed", e);
            return Optional.empty();
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
