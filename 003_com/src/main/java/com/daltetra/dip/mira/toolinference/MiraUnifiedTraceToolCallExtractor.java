/*
 * Finds every span named TOOL_CALL in a unified trace tree and turns each into an observation
 * holding a grouping tool name, its attributes, its JSON path and a copy of the span. extract
 * first checks the root's version attribute. A missing version is flagged but the trace is still
 * scanned, while any value other than 1 returns an empty result marked unsupported. The walk uses
 * an explicit stack instead of recursion and visits spans depth-first in document order, root
 * included, and TOOL_CALL spans without a toolName are only counted.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** Extracts TOOL_CALL samples from a unified trace JSON object. */
public final class MiraUnifiedTraceToolCallExtractor {
    private MiraUnifiedTraceToolCallExtractor() {
    }

    /**
     * A span waiting to be visited, plus its JSON path from the root, such as
     * $.children[0].children[2].
     */
    private record PendingSpan(JsonObject span, String path) {
    }

    public static class ToolCallObservation {
        public String toolName;
        public String observedToolName;
        public String toolType;
        public String mcpServerId;
        public String spanPath;
        public JsonObject span;
    }

    /**
     * missingVersion and unsupportedVersion are never both true; toolCallsWithoutName counts
     * TOOL_CALL spans skipped for a blank or missing toolName.
     */
    public static class ExtractionResult {
        public boolean missingVersion;
        public boolean unsupportedVersion;
        public int toolCallsWithoutName;
        public List<ToolCallObservation> toolCalls = new ArrayList<>();
    }

    /**
     * Throws IllegalArgumentException when the parsed text is not a JSON object.
     */
    public static ExtractionResult extract(String traceJson) {
        JsonObject root = MiraUnifiedTraceUtils.parseRootObject(traceJson);
        if (root == null) {
            throw new IllegalArgumentException("Unified trace is not a JSON object");
        }

        return extract(root);
    }

    public static ExtractionResult extract(JsonObject root) {
        ExtractionResult result = new ExtractionResult();
        Long version = readVersion(root);
        result.missingVersion = version == null;
        // A missing version is treated like version 1 and scanned.
        if (version != null && version != 1) {
            result.unsupportedVersion = true;
            return result;
        }

        Deque<PendingSpan> pending = new ArrayDeque<>();
        pending.push(new PendingSpan(root, "$"));

        while (!pending.isEmpty()) {
            PendingSpan current = pending.pop();
            JsonObject span = current.span();

            // Matching is exact and case-sensitive, and a TOOL_CALL span's children are still
            // scanned below.
            if ("TOOL_CALL".equals(readString(span, "name"))) {
                JsonObject attributes = objectMember(span, "attributes");
                String observedToolName = StringUtils.trimToNull(readString(attributes, "toolName"));
                if (observedToolName == null) {
                    result.toolCallsWithoutName++;
                } else {
                    ToolCallObservation observation = new ToolCallObservation();
                    observation.observedToolName = observedToolName;
                    observation.toolType = StringUtils.trimToNull(readString(attributes, "toolType"));
                    observation.mcpServerId = StringUtils.trimToNull(readString(attributes, "mcpServer"));

                    String mcpToolName = StringUtils.trimToNull(readString(attributes, "mcpToolName"));
                    // MCP calls group under mcpToolName when it is given, matching toolType
                    // case-insensitively. Example: toolType mcp, toolName srv_search and
                    // mcpToolName search give toolName search. Any other call, or an MCP call
                    // without mcpToolName, uses the observed name.
                    observation.toolName = StringUtils.equalsIgnoreCase(observation.toolType, "MCP") && mcpToolName != null
                            ? mcpToolName
                            : observedToolName;
                    observation.spanPath = current.path();
                    observation.span = span.deepCopy();
                    result.toolCalls.add(observation);
                }
            }

            JsonArray children = arrayMember(span, "children");
            if (children == null) {
                continue;
            }

            // Pushing children last-to-first makes the stack pop them first-to-last, so
            // observations come out in document order; non-object children are skipped but keep
            // their index in the path.
            for (int i = children.size() - 1; i >= 0; i--) {
                JsonElement child = children.get(i);
                if (child.isJsonObject()) {
                    pending.push(new PendingSpan(child.getAsJsonObject(), current.path() + ".children[" + i + "]"));
                }
            }
        }

        return result;
    }

    private static Long readVersion(JsonObject root) {
        JsonObject attributes = objectMember(root, "attributes");
        if (attributes == null) {
            return null;
        }

        JsonElement version = attributes.get("daltetraAgentManagementUnifiedTraceVersion");
        // A missing, null, object or array value reads as no version; a primitive that getAsLong
        // cannot convert also gives null through the catch.
        if (version == null || version.isJsonNull() || !version.isJsonPrimitive()) {
            return null;
        }

        try {
            return version.getAsLong();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns null for a null object, a missing member or a value that isn't a JSON string, so
     * numbers and booleans are not converted.
     */
    private static String readString(JsonObject object, String member) {
        if (object == null) {
            return null;
        }

        JsonElement value = object.get(member);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString()
                : null;
    }

    /**
     * Both helpers accept a null object and return null for a missing member or a value of the
     * wrong JSON kind, which lets the lookups above chain without checks.
     */
    private static JsonObject objectMember(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray arrayMember(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }
}
