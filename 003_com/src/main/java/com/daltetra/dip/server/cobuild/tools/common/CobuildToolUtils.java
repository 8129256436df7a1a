/*
 * Static helpers shared by cobuild tools: resolving a flow zone id within a project, formatting a
 * zone label as "name (id)", and a 31-based string hash.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;

import org.apache.commons.lang.StringUtils;

public class CobuildToolUtils {

    public static Zone resolveZoneByIdUnsafe(String projectKey, String zoneId,
                                             TaggableObjectsReadService taggableObjectsReadService) throws Exception {
        // Surrounding spaces are trimmed before lookup, and null or blank ids become null and are
        // rejected.
        String normalizedZoneId = StringUtils.trimToNull(zoneId);
        if (normalizedZoneId == null) {
            throw new CobuildToolValidationException("Missing flow zone.");
        }

        Zone zone = taggableObjectsReadService.getOrNullUnsafe(
                projectKey,
                ITaggingService.TaggableType.FLOW_ZONE,
                normalizedZoneId) instanceof Zone z ? z : null;
        if (zone == null) {
            // A lookup miss for the id "default" yields a new default zone object for the project
            // instead of an error; any other miss throws.
            if ("default".equals(normalizedZoneId)) {
                return Zone.newDefaultZone(projectKey);
            }
            throw new CobuildToolValidationException(
                    "Zone id '%s' not found in project %s.".formatted(normalizedZoneId, projectKey));
        }

        return zone;
    }

    public static String formatZoneLabel(Zone zone) {
        return "%s (%s)".formatted(zone.getName(), zone.getId());
    }

    /**
     * Computes 31 * hash + c for each char, because (hash << 5) - hash equals 31 * hash, and wraps
     * on int overflow. For example "ab" gives 97, then 97 * 31 + 98 = 3105; an empty string gives
     * 0.
     */
    public static int dkuHashCode(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            hash = (hash << 5) - hash + c;
        }
        return hash;
    }
}
