/*
 * Shared helpers for the public DAM API: reading the revision a client expects, and response
 * bodies that describe a conflict.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class PublicMiraRequestUtils {

    private PublicMiraRequestUtils() {}

    /**
     * A non-blank If-Match header wins over the body's revision, which is trimmed, or becomes null
     * when blank. One pair of surrounding double quotes is stripped from the header, so a quoted
     * r7 gives r7. A lone quote character fails the length test and is returned as it is.
     */
    public static String getExpectedRevision(HttpServletRequest request, String requestRevision) {
        String headerRevision = StringUtils.trimToNull(request.getHeader("If-Match"));
        if (headerRevision == null) {
            return StringUtils.trimToNull(requestRevision);
        }
        if (headerRevision.startsWith("\"") && headerRevision.endsWith("\"") && headerRevision.length() >= 2) {
            return headerRevision.substring(1, headerRevision.length() - 1);
        }
        return headerRevision;
    }

    @PartOfPublicAPI
    public static class Conflict<T> {
        public String code;
        public String message;
        public String currentRevision;
        public T details;
    }

    @PartOfPublicAPI
    public static class AgentReferencesConflictDetails {
        public List<String> agents;
    }
}
