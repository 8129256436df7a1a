/*
 * Trims a value and maps null, empty, whitespace-only or NOT_SET in any case to null; any other
 * value comes back trimmed.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

import org.apache.commons.lang3.StringUtils;

public final class AgentforceTelemetryValueNormalizer {
        public static String normalizeOptionalString(String value) {
                String normalized = StringUtils.trimToNull(value);
                return normalized == null || "NOT_SET".equalsIgnoreCase(normalized) ? null : normalized;
        }
}
