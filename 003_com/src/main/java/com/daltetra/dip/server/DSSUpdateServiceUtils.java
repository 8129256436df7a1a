/*
 * Builds update-service URLs for the plugin, tutorial and business-app lists from the
 * dku.update.url property or its default. Each $DSS_VERSION in the base is replaced with the
 * running product_version, and then the list path is appended.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.ApplicationConfigurator;

public class DSSUpdateServiceUtils {
    public static final String URL_PROPERTY = "dku.update.url";
    public static final String DEFAULT_URL = "https://update.daltetra.com/dss/15";

    public static String getPluginsListURL() {
        return ApplicationConfigurator.getProperty(URL_PROPERTY, DEFAULT_URL)
                .replace("$DSS_VERSION", ApplicationConfigurator.getDSSVersion().product_version)
                + "/plugins/list.json";

    }

    public static String getTutorialsListURL() {
        return ApplicationConfigurator.getProperty(URL_PROPERTY, DEFAULT_URL)
                .replace("$DSS_VERSION", ApplicationConfigurator.getDSSVersion().product_version)
                + "/tutorials/list.json";
    }

    public static String getBusinessApplicationsListURL() {
        return ApplicationConfigurator.getProperty(URL_PROPERTY, DEFAULT_URL)
                .replace("$DSS_VERSION", ApplicationConfigurator.getDSSVersion().product_version)
                + "/business-apps/list.json";
    }
}
