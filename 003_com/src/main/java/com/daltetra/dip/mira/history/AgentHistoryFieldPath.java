/*
 * Builds, parses and inspects JSON pointer field paths, using the pointer escapes ~0 for ~ and ~1
 * for /. It answers whether a path falls under a special root or is a single monitoring-metric
 * threshold entry.
 */
package com.daltetra.dip.mira.history;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

final class AgentHistoryFieldPath {
    static final String MONITORING_METRIC_THRESHOLDS_ROOT = "monitoringMetricThresholds";
    static final String RISK_ASSESSMENT_ASSOCIATED_RISKS = "/riskAssessment/associatedRisks";

    private AgentHistoryFieldPath() {
    }

    static String appendJsonPointerToken(String path, String token) {
        return path + "/" + escapeJsonPointerToken(token);
    }

    /**
     * Only a non-blank path starting with / is parsed. The split keeps empty tokens, so "/" gives
     * one empty token and "/a/" gives ["a", ""].
     */
    static List<String> parseJsonPointer(@Nullable String fieldPath) {
        if (StringUtils.isBlank(fieldPath) || !fieldPath.startsWith("/")) {
            return List.of();
        }
        List<String> tokens = new ArrayList<>();
        String[] rawTokens = fieldPath.substring(1).split("/", -1);
        for (String rawToken : rawTokens) {
            tokens.add(unescapeJsonPointerToken(rawToken));
        }
        return tokens;
    }

    static boolean hasRoot(@Nullable String fieldPath, AgentHistorySpecialFieldRoot root) {
        List<String> pathTokens = parseJsonPointer(fieldPath);
        return !pathTokens.isEmpty() && root.matches(pathTokens.get(0));
    }

    static boolean isMonitoringMetricThresholdEntry(@Nullable String fieldPath) {
        List<String> pathTokens = parseJsonPointer(fieldPath);
        // True only for exactly two tokens, such as /monitoringMetricThresholds/x, and false for
        // the root itself or for deeper paths.
        return pathTokens.size() == 2
                && MONITORING_METRIC_THRESHOLDS_ROOT.equals(pathTokens.get(0));
    }

    private static String escapeJsonPointerToken(String token) {
        return token.replace("~", "~0").replace("/", "~1");
    }

    /**
     * Escaping handles ~ first, so the ~1 written for / is not escaped again, and unescaping runs
     * in the reverse order, so the literal token a~1b round-trips through a~01b.
     */
    private static String unescapeJsonPointerToken(String token) {
        return token.replace("~1", "/").replace("~0", "~");
    }
}
