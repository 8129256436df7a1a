/*
 * Applies extra log4j and java.util.logging configuration for Spark processes from properties
 * files, and stages those files for a run. configure reads them from the application resource
 * locations. copyConfigurationFilesToRunDir copies whichever exist into a run directory under
 * fixed names, and configureFromRunDir reads the copies back by those names relative to the
 * working directory. Both configuring paths go through the two private helpers, which skip absent
 * files, and each log4j or JUL pair is applied resource file first, user resource file second.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.LogManager;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SparkLoggingConfigurator {

    // Ensure standard Spark log4j and JUL configuration is overriden by DKU specific configuration
    public static void configure() {
        // Order matters. log4j files are applied on top of one another, so the user file adds to
        // or overrides the earlier one. For JUL each read replaces the whole configuration, so
        // when the user JUL file exists it alone is in effect. An exception from any step skips
        // the remaining steps and is only logged, never thrown to the caller.
        try {
            File dkuSparkDefaultLog4j = ApplicationConfigurator.getResourceFile("logging", "dku-spark-log4j.properties");
            addLog4jLoggingIfFileExists(dkuSparkDefaultLog4j);

            File dkuSparkLog4j = ApplicationConfigurator.getUserResourceFile("logging", "dku-spark-log4j.properties");
            addLog4jLoggingIfFileExists(dkuSparkLog4j);

            File dkuSparkDefaultJulLog = ApplicationConfigurator.getResourceFile("logging", "dku-spark-log-jul.properties");
            addJulLoggingIfFileExists(dkuSparkDefaultJulLog);

            File dkuSparkJulLog = ApplicationConfigurator.getUserResourceFile("logging", "dku-spark-log-jul.properties");
            addJulLoggingIfFileExists(dkuSparkJulLog);

        } catch (Exception e) {
            logger.warn("Failed to configure DKU-specific Spark logging", e);
        }
    }

    // Copies the DKU Spark logging files that exist into the run directory and returns the copies
    public static List<File> copyConfigurationFilesToRunDir(File runDir) {
        // The list holds only files actually copied. If a copy fails, the remaining sources are
        // skipped and the returned list holds the copies made before the failure; if no source
        // exists, the list is empty.
        List<File> files = Lists.newArrayList();
        try {
            File dkuSparkDefaultLog4j = ApplicationConfigurator.getResourceFile("logging", "dku-spark-log4j.properties");
            logger.info("Copy additional Spark logging from " + dkuSparkDefaultLog4j);
            if (dkuSparkDefaultLog4j.exists() && dkuSparkDefaultLog4j.isFile()) {
                File targetFile = new File(runDir, "dku-spark-log4j.properties");
                FileUtils.copyFile(dkuSparkDefaultLog4j, targetFile);
                files.add(targetFile);
            }

            File dkuSparkLog4j = ApplicationConfigurator.getUserResourceFile("logging", "dku-spark-log4j.properties");
            logger.info("Copy additional Spark logging from " + dkuSparkLog4j);
            if (dkuSparkLog4j.exists() && dkuSparkLog4j.isFile()) {
                // The user files get a .user suffix so they do not overwrite the resource copies
                // in the same directory, and these four target names must match the names
                // configureFromRunDir opens.
                File targetFile = new File(runDir, "dku-spark-log4j.user.properties");
                FileUtils.copyFile(dkuSparkLog4j, targetFile);
                files.add(targetFile);
            }

            File dkuSparkDefaultJulLog = ApplicationConfigurator.getResourceFile("logging", "dku-spark-log-jul.properties");
            logger.info("Copy additional Spark JUL logging from " + dkuSparkDefaultJulLog);
            if (dkuSparkDefaultJulLog.exists() && dkuSparkDefaultJulLog.isFile()) {
                File targetFile = new File(runDir, "dku-spark-log-jul.properties");
                FileUtils.copyFile(dkuSparkDefaultJulLog, targetFile);
                files.add(targetFile);
            }

            File dkuSparkJulLog = ApplicationConfigurator.getUserResourceFile("logging", "dku-spark-log-jul.properties");
            logger.info("Copy additional Spark JUL logging from " + dkuSparkJulLog);
            if (dkuSparkJulLog.exists() && dkuSparkJulLog.isFile()) {
                File targetFile = new File(runDir, "dku-spark-log-jul.user.properties");
                FileUtils.copyFile(dkuSparkJulLog, targetFile);
                files.add(targetFile);
            }

        } catch (Exception e) {
            logger.warn("Failed to configure DKU-specific Spark logging", e);
        }

        return files;
    }

    // Configures logging from the files copied by copyConfigurationFilesToRunDir, found in the current directory
    public static void configureFromRunDir() {
        // Relative paths resolve against the process working directory, so the copies are found
        // only when the process runs from the run directory; missing copies are just logged as
        // absent.
        try {
            File dkuSparkDefaultLog4j = new File("dku-spark-log4j.properties");
            addLog4jLoggingIfFileExists(dkuSparkDefaultLog4j);
            File dkuSparkLog4j = new File("dku-spark-log4j.user.properties");
            addLog4jLoggingIfFileExists(dkuSparkLog4j);

            File dkuSparkDefaultJulLog = new File("dku-spark-log-jul.properties");
            addJulLoggingIfFileExists(dkuSparkDefaultJulLog);
            File dkuSparkJulLog = new File("dku-spark-log-jul.user.properties");
            addJulLoggingIfFileExists(dkuSparkJulLog);

        } catch (Exception e) {
            logger.warn("Failed to configure DKU-specific Spark logging", e);
        }
    }

    /**
     * Checks isFile as well as exists, so a directory with the configuration name is treated as
     * absent rather than handed to log4j.
     */
    private static void addLog4jLoggingIfFileExists(File file) {
        if (file.exists() && file.isFile()) {
            logger.info("Configuring additional Spark logging from " + file);
            PropertyConfigurator.configure(file.getAbsolutePath()); // additive only if no additivity = false in file
        } else {
            logger.info("No " + file + " to configure logging from");
        }
    }

    /**
     * Throws on I/O failure instead of logging it, so the callers' catch blocks stop the remaining
     * configuration steps. The stream is closed by try-with-resources even when reading fails.
     */
    private static void addJulLoggingIfFileExists(File dkuSparkJulLogFile) throws IOException, FileNotFoundException {
        if (dkuSparkJulLogFile.exists() && dkuSparkJulLogFile.isFile()) {
            logger.info("Configuring additional Spark logging from " + dkuSparkJulLogFile);
            try (InputStream is = new FileInputStream(dkuSparkJulLogFile)) {
                LogManager.getLogManager().readConfiguration(is); // actually not additive, DKU JUL logging prevails
            }
        } else {
            logger.info("No " + dkuSparkJulLogFile + " to configure logging from");
        }
    }

    /**
     * Static fields are initialized when the class loads, before any of its static methods can
     * run, so the helpers can log from the first call.
     */
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("dku.logging.spark");

}
