/*
 * Walks a unified trace tree depth-first and turns each node named TOOL_CALL into a
 * MiraToolCallRow, collecting rows in pre-order into one list. buildToolCallRows reads the
 * conversation id, user id and begin time once from the root and passes them down the recursion,
 * so every row carries interaction-level values next to the tool node's own begin time, duration,
 * status and id.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.storage.MiraToolCallRow;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class FetcherToolUtils {
    public static List<MiraToolCallRow> buildToolCallRows(JsonObject unifiedTrace,
                                                          String infraId,
                                                          String agentId,
                                                          String interactionId) {
        // A null trace gives an empty immutable list instead of a walk.
        if (unifiedTrace == null) {
            return List.of();
        }
        List<MiraToolCallRow> rows = new ArrayList<>();
        // Conversation and user ids come only from the root's attributes, never from the tool
        // nodes themselves.
        JsonObject rootAttributes = getObject(unifiedTrace, "attributes");
        collectToolCallRows(
                unifiedTrace,
                infraId,
                agentId,
                interactionId,
                MiraJSONUtils.getString(rootAttributes, "conversationId"),
                MiraJSONUtils.getString(rootAttributes, "userId"),
                MiraJSONUtils.getString(unifiedTrace, "begin"),
                rows);
        return rows;
    }

    private static void collectToolCallRows(JsonObject node,
                                            String infraId,
                                            String agentId,
                                            String interactionId,
                                            @Nullable String conversationId,
                                            @Nullable String userId,
                                            @Nullable String interactionBeginTime,
                                            List<MiraToolCallRow> rows) {
        // A node's own row is added before its children are visited. Nodes with other names still
        // have their subtree searched.
        if ("TOOL_CALL".equals(MiraJSONUtils.getString(node, "name"))) {
            String beginTime = MiraJSONUtils.getString(node, "begin");
            // a tool call row needs both the interaction and the tool call begin times
            if (interactionBeginTime != null && beginTime != null) {
                JsonObject attributes = getObject(node, "attributes");
                // The tool reference carries only the tool name from the node's attributes.
                JsonObject toolRef = new JsonObject();
                toolRef.addProperty("toolName", MiraJSONUtils.getString(attributes, "toolName"));
                // Status is FAILED only when outputs holds a non-null error. The tool call id
                // prefers attributes.toolCallId and falls back to the node id. Duration is null
                // when absent or not a number.
                rows.add(new MiraToolCallRow(
                        infraId,
                        agentId,
                        interactionId,
                        conversationId,
                        userId,
                        interactionBeginTime,
                        /* beginTime */ beginTime,
                        /* duration */ getLong(node, "duration"),
                        /* status */ toolCallFailed(node) ? "FAILED" : "SUCCESS",
                        /* originalTraceStatus */ null,
                        /* toolCallId */ MiraUnifiedTraceUtils.firstNonBlank(
                                MiraJSONUtils.getString(attributes, "toolCallId"),
                                MiraJSONUtils.getString(node, "id")),
                        toolRef));
            }
        }

        // A missing or non-array children field makes the node a leaf. Non-object elements inside
        // the array are skipped.
        JsonArray children = node.has("children") && node.get("children").isJsonArray()
                ? node.getAsJsonArray("children")
                : null;

        if (children != null) {
            for (JsonElement child : children) {
                if (child.isJsonObject()) {
                    collectToolCallRows(child.getAsJsonObject(), infraId, agentId, interactionId, conversationId, userId, interactionBeginTime, rows);
                }
            }
        }
    }

    private static boolean toolCallFailed(JsonObject node) {
        JsonObject outputs = getObject(node, "outputs");
        // Examples: outputs {"error": "timeout"} gives true; {"error": null} or no outputs object
        // gives false.
        return outputs != null
                && outputs.has("error")
                && !outputs.get("error").isJsonNull();
    }

    /**
     * Tolerates a null node; a missing or non-object field also gives null.
     */
    private static @Nullable JsonObject getObject(@Nullable JsonObject node, String fieldName) {
        JsonElement element = node == null ? null : node.get(fieldName);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static @Nullable Long getLong(JsonObject node, String fieldName) {
        JsonElement element = node.get(fieldName);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsLong()
                : null;
    }
}
