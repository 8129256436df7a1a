package com.daltetra.dip.logging;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.logging.LogManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;

/**
 * Log4j configurator
 * Uses log4j.properties on the classpath as default, and can load
 * additional settings from a properties file.
 */
public class MainLoggingConfiguratorBase {
    /**
     * Does nothing unless f is a regular file. Errors while loading are printed to stderr and
     * never thrown, so startup continues.
     */
    public static void loadFile(File f) {
        Logger logger = Logger.getLogger("dku.logging");
        if (f.isFile()) {
            logger.info("Configuring additional logging settings from " + f);
            try (FileInputStream is = new FileInputStream(f)) {
                PropertyConfigurator.configure(is);
            } catch (Throwable e) {
                System.err.println("Failed to configure logging from: " + f);
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as loadFile for java.util.logging: the settings of a regular file f are layered over
     * the current ones, and errors are printed to stderr and never thrown.
     */
    public static void loadJULFile(File f) {
        if (f.isFile()) {
            Logger.getLogger("dku.logging").info("Configuring additional JUL logging settings from " + f);
            try (FileInputStream is = new FileInputStream(f)) {
                LogManager.getLogManager().updateConfiguration(is, key -> (oldValue, newValue) -> newValue == null ? oldValue : newValue);
            } catch (Throwable e) {
                System.err.println("Failed to configure JUL logging from: " + f);
                e.printStackTrace();
            }
        }
    }

    /**
     * Without log4j.properties on the classpath, BasicConfigurator installs a console appender on
     * the root logger.
     */
    public static void loadMainLog4JProperties() {
        URL url = Loader.getResource("log4j.properties");
        if (url == null) {
            System.err.println("Logging resource not found ...");
            BasicConfigurator.configure();
        } else {
            PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
        }

    }
}
