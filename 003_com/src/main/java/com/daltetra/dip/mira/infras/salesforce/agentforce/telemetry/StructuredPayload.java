/*
 * Wraps a text column as its normalized raw string plus, when that text is a JSON object, a parsed
 * JsonObject. Text that is blank or NOT_SET yields no payload at all. Optionally, string fields
 * under chosen keys whose text is a JSON object or array are replaced by their parsed form at any
 * depth.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class StructuredPayload {

        /**
         * Non-null in every created payload; parsed is null when raw is not a JSON object.
         */
        public final String raw;
        public final JsonObject parsed;

        private StructuredPayload(String raw, JsonObject parsed) {
                this.raw = raw;
                this.parsed = parsed;
        }

        public static StructuredPayload fromRaw(String rawValue) {
                return fromRaw(rawValue, Set.of());
        }

        /**
         * Returns null rather than an empty payload when the value normalizes to null; nested keys
         * are applied only when the top level parsed as an object.
         */
        public static StructuredPayload fromRaw(String rawValue, Set<String> nestedJsonKeys) {
                String normalized = AgentforceTelemetryValueNormalizer.normalizeOptionalString(rawValue);
        if (normalized == null) {
            return null;
        }

        JsonObject parsed = parseJsonObject(normalized);
        if (parsed != null && !nestedJsonKeys.isEmpty()) {
            normalizeNestedJsonStringFields(parsed, nestedJsonKeys);
        }

        return new StructuredPayload(normalized, parsed);
    }

    /**
     * The bracket pre-check skips parsing for plain text, and a syntax error gives null instead of
     * failing the row.
     */
    private static JsonObject parseJsonObject(String normalized) {
        if (isNotJsonContainer(normalized)) {
            return null;
        }
        try {
            return JSON.parseSilent(normalized, JsonObject.class);
        } catch (JsonSyntaxException ignored) {
            return null;
        }
    }

    /**
     * Children are handled before their own key is checked, and a newly parsed value is walked
     * again, so {"input":"{\"input\":\"[1]\"}"} with key input becomes {"input":{"input":[1]}}.
     */
    private static void normalizeNestedJsonStringFields(JsonElement element, Set<String> nestedJsonKeys) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                normalizeNestedJsonStringFields(child, nestedJsonKeys);
            }
            return;
        }

        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        object.entrySet().forEach(entry -> {
            JsonElement value = entry.getValue();
            normalizeNestedJsonStringFields(value, nestedJsonKeys);
            if (!nestedJsonKeys.contains(entry.getKey())
                    || !value.isJsonPrimitive()
                    || !value.getAsJsonPrimitive().isString()) {
                return;
            }

            JsonElement parsed = parseStructuredJson(value.getAsString());
            if (parsed == null) {
                return;
            }

            normalizeNestedJsonStringFields(parsed, nestedJsonKeys);
            entry.setValue(parsed);
        });
    }

    /**
     * Accepts only a string wrapped in matching brackets that parses to an object or array;
     * anything else returns null and leaves the field as a string.
     */
    private static JsonElement parseStructuredJson(String value) {
        String normalized = StringUtils.trimToNull(value);
        if (normalized == null || isNotJsonContainer(normalized)) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(normalized);
            if (parsed.isJsonObject() || parsed.isJsonArray()) {
                return parsed;
            }
        } catch (JsonSyntaxException ignored) {
            return null;
        }
        return null;
    }

    /**
     * True unless the text starts with { and ends with }, or starts with [ and ends with ]; so
     * "{x]" counts as not a container.
     */
    private static boolean isNotJsonContainer(String value) {
        return (!value.startsWith("{") || !value.endsWith("}"))
            && (!value.startsWith("[") || !value.endsWith("]"));
    }
}
