package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.SpringUtils;

/**
 * User-Agent sent to the Google Cloud APIs: the product, its version and, when known, the
 * license id.
 */
public class GoogleUserAgentBuilder {
    private static final String PRODUCT = "Daltetra";

    private GoogleUserAgentBuilder() {
    }

    public static String build(LicenseStatusService licenseStatusService) {
        String licenseId = licenseStatusService == null ? null : licenseStatusService.getLicenceIdOrNull();
        return PRODUCT + "/" + DKUApp.getDSSVersion().product_version + (licenseId == null ? "" : " (license " + licenseId + ")");
    }

    /** Same as build, with the license status service of the running backend */
    public static String buildWithSpringContext() {
        return build(SpringUtils.getBean(LicenseStatusService.class));
    }

    /** For connection tests: no license id */
    public static String buildForTest() {
        return build(null) + " (test)";
    }
}
