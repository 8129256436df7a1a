/*
 * Configures process logging in two stacks. Log4j comes first, through the inherited main
 * properties loader and then the shared, user and per-process log4j files. Next, java.util.logging
 * is set up from a classpath file and then from the matching JUL files. A separate call reads
 * config/dip.properties and passes it to LimitedLogFactory for log clipping. Failures in the JUL
 * step or the limits step only log a warning.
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
     * The lowercased value picks the per-process files. For example, APIMAIN selects
     * "dku-apimain-log4j.properties" and "dku-apimain-log-jul.properties".
     */
    public enum ProcessType{
        BACKEND,
        JEK,
        FEK,
        CAK,
        DKU,
        EVENTSERVER,
        APIMAIN,
        FM,
        GOVERN,
        CDE,
        UNKNOWN
    }
 
    public static void configure(ProcessType p) {
        loadMainLog4JProperties();
        Logger logger = Logger.getLogger("dku.logging");
        logger.info("Loading logging settings");
        
        // Files are loaded in a fixed order: the shared resource file, the user resource file,
        // then the process-specific pair from the same two locations.
        loadFile(DKUApp.getResourceFile("logging", "dku-log4j.properties"));
        loadFile(DKUApp.getUserResourceFile("logging", "dku-log4j.properties"));
        loadFile(DKUApp.getResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log4j.properties"));
        loadFile(DKUApp.getUserResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log4j.properties"));
        
        try {
            InputStream julConfig = MainLoggingConfigurator.class.getClassLoader().getResourceAsStream("log-jul.properties");
            if (julConfig != null) {
                try {
                    // readConfiguration reinitializes JUL from this stream, so the JUL files below
                    // are applied on top of this classpath baseline.
                    LogManager.getLogManager().readConfiguration(julConfig);
                } finally {
                    julConfig.close();
                }
            }
            loadJULFile(DKUApp.getResourceFile("logging", "dku-log-jul.properties"));
            loadJULFile(DKUApp.getUserResourceFile("logging", "dku-log-jul.properties")); 
            loadJULFile(DKUApp.getResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log-jul.properties"));
            loadJULFile(DKUApp.getUserResourceFile("logging", "dku-" + p.toString().toLowerCase() + "-log-jul.properties"));
            
       } catch(Exception e) {
           logger.warn("failed to configure JUL logging", e);
       }
        
    }

    /**
     * Catches Throwable, so a missing or unreadable file leaves log clipping unconfigured and logs
     * a warning instead of propagating.
     */
    public static void configureLimits() {
        try {
            File f = DKUApp.getFile("config/dip.properties");
            // Thrown on purpose so that a missing file goes through the same warning path with a
            // clear message.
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
