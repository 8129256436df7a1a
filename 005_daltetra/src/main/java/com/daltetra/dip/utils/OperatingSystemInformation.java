/*
 * Reports host facts for a Spring component: CPU load, processor count and total memory through
 * the com.sun OperatingSystemMXBean, available memory parsed from /proc/meminfo, and the glibc
 * version from the first line of "ldd --version". The glibc lookup runs the external command at
 * most once per instance under the instance monitor and caches the answer, and
 * isGlibcVersionAtLeast builds on it by comparing major and minor numbers. The Linux-only lookups
 * return null on other systems.
 */
package com.daltetra.dip.utils;

import com.google.common.annotations.VisibleForTesting;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SystemUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class OperatingSystemInformation {

    private final OperatingSystemMXBean operatingSystemMXBean;
    /**
     * Set before the lookup runs, so a timeout, a failed command or a non-Linux host caches null
     * for the life of the instance; only an interruption clears it so a later call retries.
     */
    private boolean glibcVersionChecked = false;
    private String cachedGlibcVersion = null;

    OperatingSystemInformation() {
        try {
            // The cast needs a JVM whose platform bean implements the com.sun extension; any
            // failure is rethrown as a RuntimeException without the original cause.
            operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get OperatingSystemMXBean, you might be running an unsupported JVM");
        }
    }

    /** Returns whether the operating system is GNU/Linux */
    public boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    /** Returns the system CPU load between 0 and 1, or a negative value if not available or indeterminable */
    public double getSystemCpuLoad() {
        return operatingSystemMXBean.getCpuLoad();
    }

    /** Returns the number of available processors */
    public int getAvailableProcessors() {
        return operatingSystemMXBean.getAvailableProcessors();
    }

    public long getTotalMemoryInBytes() {
        return operatingSystemMXBean.getTotalMemorySize();
    }

    /**
     * Returns null off Linux, when the file cannot be read, or when no MemAvailable line is found.
     */
    public @Nullable Long getAvailableMemoryInKilobytes() {
        if (!isLinux()) {
            logger.trace("Can only compute available memory on Linux");
            return null;
        }
        List<String> memInfoLines;
        try {
            memInfoLines =  Files.readAllLines(Path.of("/proc/meminfo"));
        } catch (IOException e) {
            return null;
        }
        return parseMemAvailable(memInfoLines);
    }

    @VisibleForTesting
    static Long parseMemAvailable(List<String> meminfoLines) {
        // The whole line must match, so "MemAvailable:    8123456 kB" gives 8123456, and the first
        // matching line wins. A digit run too long for a long makes valueOf throw, which yields
        // null.
        Pattern pattern = Pattern.compile("^MemAvailable:\\s+(\\d+)\\s+kB$");
        for (String line : meminfoLines) {
            Matcher matcher = pattern.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            try {
                return Long.valueOf(matcher.group(1));
            } catch (Exception e) {
                logger.traceV(e, "Failed to parse MemAvailable from /proc/meminfo: %s", line);
                return null;
            }
        }

        logger.trace("Didn't find MemAvailable in /proc/meminfo");
        return null;
    }

    /**
     * Gets the glibc version.
     *
     * @return The glibc version as a string, e.g. "2.17", or null if not found or not on Linux
     */
    public synchronized @Nullable String getGlibcVersion() {
        if (glibcVersionChecked) {
            return cachedGlibcVersion;
        }
        glibcVersionChecked = true;

        if (!isLinux()) {
            logger.trace("Not on Linux, skipping glibc version check");
            return null;
        }

        try {
            ProcessBuilder pb = new ProcessBuilder("ldd", "--version");
            Process process = pb.start();

            // Read the first line of output
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Reading blocks until the first line arrives or the stream ends; only that line
                // is kept, and a null line is later parsed to null.
                String firstLine = reader.readLine();

                // Wait for process to finish with timeout
                boolean finished = process.waitFor(5, TimeUnit.SECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    logger.trace("ldd --version timed out");
                    return null;
                }

                if (process.exitValue() != 0) {
                    logger.trace("ldd --version exited with non-zero status");
                    return null;
                }

                // A null from the parser is cached too, so an unrecognised output is not retried.
                cachedGlibcVersion = parseGlibcVersion(firstLine);
                return cachedGlibcVersion;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            glibcVersionChecked = false;
            logger.traceV(e, "Interrupted while waiting for ldd --version");
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the glibc version from the output of `ldd --version`.
     */
    @VisibleForTesting
    static String parseGlibcVersion(String lddOutput) {
        if (lddOutput == null) {
            return null;
        }
        // Example output: ldd (Ubuntu GLIBC 2.35-0ubuntu3.8) 2.35
        Pattern pattern = Pattern.compile(".*\\s+(\\d+\\.\\d+)(?:\\.\\d+)?");
        Matcher matcher = pattern.matcher(lddOutput);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Checks if the glibc version is at least the specified version.
     *
     * @param requiredVersion The minimum required version (e.g., "2.28")
     * @return true if glibc version >= requiredVersion, false if less or if version can't be determined
     */
    public boolean isGlibcVersionAtLeast(String requiredVersion) {
        String actualVersion = getGlibcVersion();
        if (actualVersion == null) {
            return false;
        }
        try {
            return compareGlibcVersions(actualVersion, requiredVersion) >= 0;
        } catch (Exception e) {
            logger.traceV(e, "Failed to compare glibc versions");
            return false;
        }
    }

    @VisibleForTesting
    static int compareGlibcVersions(String version1, String version2) {
        // Only major and minor count, a missing minor is 0, and further parts are ignored: "2.35"
        // against "2.28" gives a positive result, "2.28.1" against "2.28" gives 0, and "3" against
        // "2.99" is decided by majors 3 and 2. A non-numeric part throws NumberFormatException,
        // which isGlibcVersionAtLeast turns into false.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        int major1 = Integer.parseInt(parts1[0]);
        int minor1 = parts1.length > 1 ? Integer.parseInt(parts1[1]) : 0;

        int major2 = Integer.parseInt(parts2[0]);
        int minor2 = parts2.length > 1 ? Integer.parseInt(parts2[1]) : 0;

        if (major1 != major2) {
            return Integer.compare(major1, major2);
        }
        return Integer.compare(minor1, minor2);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.operatingSystemInformation");
}
