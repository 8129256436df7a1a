/*
 * Builds root URLs for the studio from general settings, falling back from the configured internal
 * URL to a localhost URL built from the server's ini port and ssl entries.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.MockableSystem;
import com.daltetra.dip.dao.GeneralSettingsDAO;

import org.apache.commons.lang.StringUtils;

public class UrlUtil {

    /**
     * Private, so this holder of static helpers cannot be instantiated.
     */
    private UrlUtil() {
    }

    public static String getDSSInternalRootUrl(final GeneralSettingsDAO.GeneralSettings generalSettings) {
        final String internalUrl = generalSettings.studioInternalUrl;
        if (StringUtils.isNotBlank(internalUrl)) {
            return internalUrl;
        }
        // if studioInternalUrl is blank, fall back on the default localhost url
        return getDSSLocalhostRootUrl();
    }

    /**
     * Returns null rather than a blank string when the external URL is null, empty or
     * whitespace-only.
     */
    public static String getDSSExternalRootUrl(final GeneralSettingsDAO.GeneralSettings generalSettings) {
        final String externalUrl = generalSettings.studioExternalUrl;
        if (StringUtils.isNotBlank(externalUrl)) {
            return externalUrl;
        }
        return null;
    }

    public static String getDSSLocalhostRootUrl() {
        String basePort = DKUApp.getIniValue("server", "port");
        if (basePort == null) {
            basePort = MockableSystem.getenv("DKU_BASE_PORT");
            if (basePort == null) {
                throw new IllegalStateException("DKU_BASE_PORT environment variable is not set");
            }
        }
        final boolean ssl = Boolean.parseBoolean(DKUApp.getIniValue("server", "ssl"));
        return (ssl ? "https" : "http") + "://localhost:" + Integer.parseInt(basePort);
    }
}
