/*
 * Turns path tokens and constant-like names into lowercase, human-readable label words. Numeric
 * tokens are shown as one-based positions, and known abbreviations keep their usual capitals.
 */
package com.daltetra.dip.mira.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

final class AgentHistoryLabelFormatter {
    /**
     * Splits only where a lowercase letter or digit is followed by an uppercase letter, so apiURL
     * becomes "api URL" while runs of capitals stay together.
     */
    private static final Pattern CAMEL_CASE_BOUNDARY = Pattern.compile("(?<=[a-z0-9])(?=[A-Z])");

    private AgentHistoryLabelFormatter() {
    }

    /**
     * For example ["monitoringMetricThresholds", "0"] gives "Monitoring metric thresholds #1";
     * only the first letter of the whole label is capitalized.
     */
    static String fallbackLabel(List<String> pathTokens) {
        List<String> labelParts = new ArrayList<>();
        for (String token : pathTokens) {
            labelParts.add(labelPart(token));
        }
        return StringUtils.capitalize(String.join(" ", labelParts));
    }

    static String oneBasedIndex(String token) {
        try {
            // Index 0 shows as #1, while a token too large for an int, such as 99999999999, is
            // shown unchanged after #.
            return "#" + (Integer.parseInt(token) + 1);
        } catch (NumberFormatException e) {
            return "#" + token;
        }
    }

    static String labelPart(String token) {
        if (StringUtils.isNumeric(token)) {
            return oneBasedIndex(token);
        }

        String normalized = token.replace('_', ' ').replace('-', ' ');
        normalized = CAMEL_CASE_BOUNDARY.matcher(normalized).replaceAll(" ");
        List<String> words = new ArrayList<>();
        // Splitting on whitespace after the replacements drops empty pieces, so maxRetry_count
        // becomes "max retry count".
        for (String word : normalized.split("\\s+")) {
            if (StringUtils.isNotBlank(word)) {
                words.add(formatWord(word));
            }
        }
        return String.join(" ", words);
    }

    /**
     * Known abbreviations keep their capitals, and avg and pct are spelled out; every other word
     * is lowercased.
     */
    private static String formatWord(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "api" -> "API";
            case "avg" -> "average";
            case "id" -> "ID";
            case "ids" -> "IDs";
            case "kpi" -> "KPI";
            case "kpis" -> "KPIs";
            case "p95" -> "P95";
            case "pct" -> "percentage";
            case "dss" -> "DSS";
            case "url" -> "URL";
            case "urls" -> "URLs";
            default -> word.toLowerCase(Locale.ROOT);
        };
    }
}
