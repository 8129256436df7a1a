/*
 * Sets up process logging in layers: main log4j properties first, then shared and per-process-type
 * log4j files from the install and user "logging" resources, then java.util.logging from a
 * classpath default followed by the same four-file pattern. configureLimits is a separate step
 * that reads config/dip.properties and passes it to LimitedLogFactory for log clipping. Failures
 * in JUL setup or limit loading are logged as warnings and not rethrown.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.log4j.Logger;

public class MainLoggingConfigurator extends MainLoggingConfiguratorBase {
    /**
     * The lowercased constant name picks the per-process files, e.g. EVENTSERVER gives
     * dku-eventserver-log4j.properties and dku-eventserver-log-jul.properties.
     */
    public static enum ProcessType {
        BACKEND,
        JEK,
        FEK,
        CAK,
        DKU,
        EVENTSERVER,
        APIMAIN,
        FM,
        GOVERN,
        UNKNOWN;
    }

    public static void configure(ProcessType p) {
        loadMainLog4JProperties();

        Logger logger = Logger.getLogger("dku.logging") ;
        logger.info("Loading logging settings");

        // Loads run from general to process-specific, and install resource before user resource
        // within each pair.
        loadFile(DKUApp.getResourceFile("logging", "dku-log4j.properties"));
        loadFile(DKUApp.getUserResourceFile("logging", "dku-log4j.properties"));
        loadFile(DKUApp.getResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log4j.properties"));
        loadFile(DKUApp.getUserResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log4j.properties"));

        try {
            // readConfiguration resets the global JUL configuration, so the classpath default is
            // applied before the layered dku files; a missing default is skipped.
            final InputStream julConfig = MainLoggingConfigurator.class.getClassLoader().getResourceAsStream("log-jul.properties");
            if (julConfig != null) {
                try {
                    LogManager.getLogManager().readConfiguration(julConfig);
                } finally {
                    julConfig.close();
                }
            }
            loadJULFile(DKUApp.getResourceFile("logging", "dku-log-jul.properties"));
            loadJULFile(DKUApp.getUserResourceFile("logging", "dku-log-jul.properties"));
            loadJULFile(DKUApp.getResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log-jul.properties"));
            loadJULFile(DKUApp.getUserResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log-jul.properties"));
        } catch (Exception e) {
            logger.warn("failed to configure JUL logging", e);
        }
    }

    public static void configureLimits() {
        try {
            File f = DKUApp.getFile("config/dip.properties");
            // A missing file becomes an exception so the single catch below logs it; any Throwable
            // in loading or configuring is logged and swallowed.
            if (!f.exists()) {
                throw new FileNotFoundException("config/dip.properties not found");
            }
            Properties config = new Properties();
            FileInputStream fis = new FileInputStream(f);
            try {
                config.load(fis);
            } finally {
                fis.close();
            }

            LimitedLogFactory.configure(config);
        } catch (Throwable e) {
            Logger.getLogger("dku.logging").warn("Cannot load dip.properties for log clipping", e);
        }
    }
}
