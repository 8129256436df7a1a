/*
 * Builds the startup banner: a separator, the given component name with the product version from
 * DKUApp, the base folder's absolute path, and one line of OS and Java details. The same lines can
 * be logged at INFO on the "dku" logger, or returned as log4j events that are built but not
 * emitted, so a caller can hand them to another destination.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.DKUApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class MainUtils {
    /**
     * Joins system properties into one line shaped as "name version arch - Java: vendor version".
     */
    private static String getOSAndStuff() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                + " - Java: " +
                 System.getProperty("java.vendor") +  " " + System.getProperty("java.version");

    }

    public static List<String> getHelloMessages(String what) {
        List<String> events = new ArrayList<>();
        events.add("----------------------------------------");
        events.add("DSS startup: " + what + " version:" + DKUApp.getDSSVersion().product_version);
        events.add("DSS home: " + DKUApp.getBaseFolderF().getAbsolutePath());
        events.add("OS: " + getOSAndStuff());
        return events;
    }

    public static void printHello(String what) {
        for (String line : getHelloMessages(what)) {
            logger.info(line);
        }
    }

    public static List<LoggingEvent> getHello(String what) {
        List<LoggingEvent> events = new ArrayList<>();
        for (String line : getHelloMessages(what)) {
            // Each event names the "dku" logger at INFO with no throwable; building it logs
            // nothing.
            events.add(new LoggingEvent("dku", logger, Level.INFO, line, null));
        }
        return events;
    }


    public static void printLambdaHello() {
        logger.info("----------------------------------------");
        logger.info("DSS startup: API Node");
        // An unset environment variable is concatenated as the text "null".
        logger.info("API node home: " + System.getenv("DKU_LAMBDA_HOME"));
        logger.info("Base DSS home: " + System.getenv("DIP_HOME"));
        logger.info("OS: " + getOSAndStuff());
    }

    private static Logger logger = Logger.getLogger("dku");
}
