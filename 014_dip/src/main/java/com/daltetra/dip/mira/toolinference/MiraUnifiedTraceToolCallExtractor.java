/*
 * Walks a unified trace JSON tree and collects one observation for each span named TOOL_CALL whose
 * attributes carry a non-blank toolName, counting nameless ones instead. extract(String) parses
 * and delegates to extract(JsonObject), which first checks the version attribute on the root: a
 * missing version is flagged but still processed, while any version other than 1 returns with no
 * tool calls. Traversal is an iterative depth-first preorder on an explicit stack, and each
 * observation records a path such as $.children[0].children[2]. The helpers return null for absent
 * or wrongly typed members, so malformed spans are skipped or counted rather than throwing.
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

public final class MiraUnifiedTraceToolCallExtractor {

    private MiraUnifiedTraceToolCallExtractor() {
    }

    public static class ToolCallObservation {
        /** The MCP tool name for MCP calls that carry one, otherwise the observed tool name. */
        public String toolName;
        public Long lastSeenAt;
        /** Tool name as recorded in the span attributes. */
        public String observedToolName;
        public String toolType;
        public String mcpServerId;
        public String spanPath;
        public JsonObject span;
    }

    /**
     * missingVersion and unsupportedVersion are never both true.
     */
    public static class ExtractionResult {
        public boolean missingVersion;
        public boolean unsupportedVersion;
        /** TOOL_CALL spans whose span-level attributes object lacks toolName. */
        public int toolCallsWithoutName;
        public List<ToolCallObservation> toolCalls = new ArrayList<>();
    }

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
        // For example, version 2 sets unsupportedVersion and returns with toolCalls empty and
        // toolCallsWithoutName at 0.
        if (version != null && version.longValue() != 1L) {
            result.unsupportedVersion = true;
            return result;
        }

        Deque<PendingSpan> pending = new ArrayDeque<>();
        // The root is examined like any other span, so a root named TOOL_CALL yields an
        // observation at path "$".
        pending.push(new PendingSpan(root, "$"));
        while (!pending.isEmpty()) {
            PendingSpan current = pending.pop();
            JsonObject span = current.span();
            if ("TOOL_CALL".equals(readString(span, "name"))) {
                JsonObject attributes = objectMember(span, "attributes");
                // A span without an attributes object reaches readString with null and is counted
                // as nameless.
                String observedToolName = StringUtils.trimToNull(readString(attributes, "toolName"));
                if (observedToolName == null) {
                    result.toolCallsWithoutName++;
                } else {
                    ToolCallObservation observation = new ToolCallObservation();
                    observation.observedToolName = observedToolName;
                    observation.toolType = StringUtils.trimToNull(readString(attributes, "toolType"));
                    observation.mcpServerId = StringUtils.trimToNull(readString(attributes, "mcpServer"));
                    String mcpToolName = StringUtils.trimToNull(readString(attributes, "mcpToolName"));
                    // For example, toolType "mcp" with mcpToolName "search" groups under "search";
                    // MCP without mcpToolName, or any non-MCP type, uses observedToolName.
                    observation.toolName = StringUtils.equalsIgnoreCase(observation.toolType, "MCP")
                            && mcpToolName != null ? mcpToolName : observedToolName;
                    observation.spanPath = current.path();
                    // The copy includes the children subtree, so a nested TOOL_CALL appears both
                    // as its own observation and inside its parent's copied span.
                    observation.span = span.deepCopy();
                    result.toolCalls.add(observation);
                }
            }

            JsonArray children = arrayMember(span, "children");
            // Spans whose children member is absent or not an array are treated as leaves.
            if (children == null) {
                continue;
            }
            // Push children in reverse so they are visited left to right.
            for (int i = children.size() - 1; i >= 0; i--) {
                JsonElement child = children.get(i);
                // Non-object children are skipped, but i still comes from the original array, so
                // paths index the real array positions.
                if (child.isJsonObject()) {
                    pending.push(new PendingSpan(child.getAsJsonObject(), current.path() + ".children[" + i + "]"));
                }
            }
        }
        return result;
    }

    private record PendingSpan(JsonObject span, String path) {
    }

    private static Long readVersion(JsonObject root) {
        JsonObject attributes = objectMember(root, "attributes");
        if (attributes == null) {
            return null;
        }
        JsonElement version = attributes.get("daltetraAgentManagementUnifiedTraceVersion");
        // Only primitives reach getAsLong; the string "1" parses to 1, while a non-numeric string
        // or a boolean throws inside getAsLong and is reported as a missing version.
        if (version == null || version.isJsonNull() || !version.isJsonPrimitive()) {
            return null;
        }
        try {
            return version.getAsLong();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String readString(JsonObject object, String member) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(member);
        // Only JSON strings count, so a numeric toolName reads as null and the span is counted as
        // nameless.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString()
                : null;
    }

    private static JsonObject objectMember(JsonObject object, String member) {
        // Accepting a null object lets calls chain, as in readString(objectMember(span,
        // "attributes"), ...), without separate null checks.
        JsonElement value = object == null ? null : object.get(member);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray arrayMember(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }
}
