/*
 * Reads prompt, completion and total token counts from one log row's JSON, choosing the column and
 * JSON shape by agent type. extractForAgentType sends listed agent types either to a "totalUsage"
 * object in the raw LLM output column or to a "usageMetadata" search through a trace tree. Both
 * paths share parseJsonObjectColumn. A missing column, blank value or unparsable JSON gives
 * MiraTokenUsage.empty() rather than an exception.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

final class MiraTokenUsageExtractor {
    private static final String TOTAL_USAGE_FIELD = "totalUsage";
    private static final String USAGE_METADATA_FIELD = "usageMetadata";
    private static final String CHILDREN_FIELD = "children";

    static MiraTokenUsage extractForAgentType(@Nullable String agentType, Row row, Schema inputSchema, StreamColumnFactory columnFactory) {
        // A null agent type becomes "" because a switch on a null String throws; "" and any
        // unlisted name reach the default and yield an empty usage.
        switch (agentType == null ? "" : agentType) {
            case "DALTETRA_CODE_AGENT":
            case "DALTETRA_CUSTOM_AGENT":
            case "DALTETRA_VISUAL_AGENT":
            case "DALTETRA_STRUCTURED_AGENT":
            case "EXTERNAL_AGENT":
                return extractTotalUsageFromRawOutputColumn(LLMInteractionLogColumn.LLM_RAW_OUTPUT.key, row, inputSchema, columnFactory);
            case "AZURE_FOUNDRY_HOSTED_AGENT":
            case "AZURE_FOUNDRY_PROMPT_AGENT":
            case "AZURE_FOUNDRY_WORKFLOW_AGENT":
            case "VERTEX_REASONING_ENGINE":
            case "ADK":
            case "LANGCHAIN":
            case "BEDROCK":
            case "EXT_AGENT":
                return extractUsageMetadataFromTraceColumn(BaseLogFetcher.DamCommonColumn.TRACE.key, row, inputSchema, columnFactory);
            default:
                return MiraTokenUsage.empty();
        }
    }

    private static MiraTokenUsage extractUsageMetadataFromTraceColumn(
            String traceColumnName,
            Row row,
            Schema inputSchema,
            StreamColumnFactory columnFactory
    ) {
        final JsonObject trace = parseJsonObjectColumn(traceColumnName, row, inputSchema, columnFactory);
        return trace == null ? MiraTokenUsage.empty() : extractFromTraceNode(trace);
    }

    private static MiraTokenUsage extractTotalUsageFromRawOutputColumn(
            String rawOutputColumnName,
            Row row,
            Schema inputSchema,
            StreamColumnFactory columnFactory
    ) {
        final JsonObject rawOutput = parseJsonObjectColumn(rawOutputColumnName, row, inputSchema, columnFactory);
        // Gson's get returns null when "totalUsage" is absent, and extractFromUsageObject turns
        // that null into an empty usage.
        return rawOutput == null ? MiraTokenUsage.empty() : extractFromUsageObject(rawOutput.get(TOTAL_USAGE_FIELD));
    }

    private static @Nullable JsonObject parseJsonObjectColumn(
            String columnName,
            Row row,
            Schema inputSchema,
            StreamColumnFactory columnFactory
    ) {
        // A null schema or a schema without this column returns null before the column is built or
        // the row is read.
        if (inputSchema == null || !inputSchema.hasColumn(columnName)) {
            return null;
        }
        final Column column = columnFactory.column(columnName);
        final String rawValue = row.get(column);
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        // A parse failure thrown as JsonParseException is treated the same as a blank value.
        try {
            return JSON.parseSilent(rawValue, JsonObject.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Searches depth-first, and a node whose own usageMetadata is not empty is returned without
     * visiting its children. For example, a root with no usage, child A with usage, and child B
     * with no usage but a grandchild C with usage gives empty.add(A).add(C).
     */
    private static MiraTokenUsage extractFromTraceNode(JsonObject node) {
        final MiraTokenUsage rootUsage = extractFromUsageObject(node.get(USAGE_METADATA_FIELD));
        if (!rootUsage.isEmpty()) {
            return rootUsage;
        }

        MiraTokenUsage aggregatedUsage = MiraTokenUsage.empty();
        final JsonElement children = node.get(CHILDREN_FIELD);
        if (children != null && children.isJsonArray()) {
            JsonArray childrenArray = children.getAsJsonArray();
            for (JsonElement child : childrenArray) {
                // Null or non-object entries in "children", such as strings or numbers, are
                // skipped.
                if (child != null && child.isJsonObject()) {
                    aggregatedUsage = aggregatedUsage.add(extractFromTraceNode(child.getAsJsonObject()));
                }
            }
        }
        return aggregatedUsage;
    }

    /**
     * A missing or non-object usage value, including JSON null, gives an empty usage. Otherwise
     * the three counts are read independently by key through JsonUtils.getAsLongOrNull.
     */
    private static MiraTokenUsage extractFromUsageObject(JsonElement rawUsage) {
        if (rawUsage == null || !rawUsage.isJsonObject()) {
            return MiraTokenUsage.empty();
        }
        final JsonObject usage = rawUsage.getAsJsonObject();
        return new MiraTokenUsage(
                JsonUtils.getAsLongOrNull(usage, "promptTokens"),
                JsonUtils.getAsLongOrNull(usage, "completionTokens"),
                JsonUtils.getAsLongOrNull(usage, "totalTokens")
        );
    }
}
