/*
 * Holds fixed BigQuery endpoint strings and builds the REST base URL and the storage endpoint from
 * an optional PSC endpoint id and an optional universe domain. A non-blank endpoint id takes
 * priority over everything else, and a blank universe domain falls back to the default one.
 */
package com.daltetra.dip.sql.bigquery;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class BigQueryConstants {

    public final static String STORAGE_SCOPE = "https://www.googleapis.com/auth/bigquery";
    public final static String DEFAULT_JSON_API = "https://www.googleapis.com/bigquery/v2/";
    public final static String DEFAULT_UNIVERSE_DOMAIN = "googleapis.com";
    public final static String DEFAULT_BASE_URL = "https://www.googleapis.com/";
    private static final String DEFAULT_UNIVERSE_URL_PATTERN = "https://bigquery.%s/";
    private static final String PSC_ENDPOINT_URL_PATTERN = "https://bigquery-%s.p.%s"; // https://bigquery-myendpoint.p.googleapis.com
    private static final String STORAGE_PSC_ENDPOINT_PATTERN = "bigquerystorage-%s.p.%s:443"; // bigquerystorage-myendpoint.p.googleapis.com:443
    private static final String STORAGE_ENDPOINT_PATTERN = "bigquerystorage.%s:443"; // bigquerystorage.googleapis.com:443

    /**
     * Private constructor, since only static members are used.
     */
    private BigQueryConstants() {

    }

    /**
     * Blank means null, empty or whitespace, as StringUtils.isNotBlank tests it. Both arguments
     * are trimmed before formatting. With neither argument set, the default base URL is returned.
     * Note that the PSC form has no trailing slash, while the other two forms end with one.
     */
    public static String getBaseEndPoint(String pscEndpointId, String universeDomain) {
        if (StringUtils.isNotBlank(pscEndpointId)) {
            universeDomain = StringUtils.isNotBlank(universeDomain) ? universeDomain : DEFAULT_UNIVERSE_DOMAIN;
            return String.format(PSC_ENDPOINT_URL_PATTERN, pscEndpointId.trim(), universeDomain.trim());
        } else {
            if (StringUtils.isNotBlank(universeDomain)) {
                return String.format(DEFAULT_UNIVERSE_URL_PATTERN, universeDomain.trim());
            }
            return DEFAULT_BASE_URL;
        }
    }

    /**
     * Follows the same precedence as getBaseEndPoint, but yields a host with port 443 and no
     * scheme. When both arguments are blank it returns null, which leaves the choice of endpoint
     * to the caller.
     */
    public static @Nullable String getStorageEndpoint(String pscEndpointId, String universeDomain) {
        if (StringUtils.isNotBlank(pscEndpointId)) {
            universeDomain = StringUtils.isNotBlank(universeDomain) ? universeDomain : DEFAULT_UNIVERSE_DOMAIN;
            return String.format(STORAGE_PSC_ENDPOINT_PATTERN, pscEndpointId.trim(), universeDomain.trim());
        } else {
            if (StringUtils.isNotBlank(universeDomain)) {
                return String.format(STORAGE_ENDPOINT_PATTERN, universeDomain.trim());
            }
            return null;
        }
    }

}
