/*
 * Turns the flat Snowflake trace attributes of a tool span into tool invocations and copies them
 * onto an LLM Mesh trace span. fromJson scans every key under the tool prefix and groups the
 * fields by the tool name found between the prefix and the next dot. It uses one mutable builder
 * per name, then freezes the builders into immutable invocations in first-seen order.
 * enrichedLLMMeshTraceSpan applies the common attributes and writes only the first invocation: its
 * timing, ids, chat messages as completion input, query as tool input, and its result and any
 * error as tool output.
 */
package com.daltetra.dip.mira.infras.snowflake.datamodel;

import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeInfraUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Record attributes for tool spans.
 * A single span can carry several tool invocations. We only keep the first invocation, and ignore the subsequent
 * ones.
 * @param toolId Trace attribute snow.ai.observability.agent.tool.id
 */
record ToolRecordAttributes(RecordAttributes.@NonNull CommonRecordAttributes common, @Nullable String toolId,
                            @NonNull List<ToolInvocation> tools) implements RecordAttributes {

    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.snowflake.datamodel.toolrecordattributes");

    /**
     * Tool invocation attributes: duration, status, statusCode, statusDescription, query, result and messages.
     */
    public record ToolInvocation(@NonNull String toolName, @Nullable Long durationMs, @Nullable String status,
                                 @Nullable String statusCode, @Nullable String statusDescription,
                                 @Nullable JsonElement query, @Nullable JsonElement result,
                                 @NonNull List<LLMClient.ChatMessage> messages) {
    }

    /**
     * Mutable accumulator for one tool name while keys are scanned. Its fields stay null until a
     * matching key is seen, and build() copies the messages into an unmodifiable list.
     */
    private static class ToolInvocationBuilder {
        private final String toolName;
        private Long durationMs;
        private String status;
        private String statusCode;
        private String statusDescription;
        private JsonElement query;
        private JsonElement result;
        private final List<LLMClient.ChatMessage> messages = new ArrayList<>();

        private ToolInvocationBuilder(String toolName) {
            this.toolName = toolName;
        }

        private ToolInvocation build() {
            return new ToolInvocation(toolName, durationMs, status, statusCode, statusDescription, query, result, List.copyOf(messages));
        }
    }

    @Override
    public void enrichedLLMMeshTraceSpan(LLMClient.LLMMeshTraceSpan span) {
        common.enrichedLLMMeshTraceSpan(span);
        logger.trace(() -> "Processing tool record attributes: " + JSON.prettyLog(span));
        if (tools.isEmpty()) {
            return;
        }
        final var tool = tools.get(0);
        // Database, schema and object names joined by double underscores, so DB, S and AGENT give
        // DB__S__AGENT. It is only used in the log line below.
        final var agentRef = common.databaseName() + "__" + common.schemaName() + "__" + common.objectName();
        if (tools.size() > 1) {
            logger.debugV("Multiple tool invocations were found in a single Snowflake tool span. Keeping the first invocation and ignoring the remaining ones. ref={infra_type=snowflake, agent_id=%s, agent_ref=%s, tool_id=%s, kept_tool=%s}",
                    new Object[]{agentRef, agentRef, toolId, tool.toolName});
            logger.trace(() -> "What I found/ignored: " + JSON.prettyLog(tools));
        }
        RecordAttributes.updateSpanTiming(span, tool.durationMs);
        JsonUtils.addFieldIfNotNull(span.attributes, "toolId", toolId);
        JsonUtils.addFieldIfNotNull(span.attributes, "toolName", tool.toolName());
        // Messages become the span's completion input through a bare completion query with default
        // settings; an empty list leaves the completion input unset.
        if (!tool.messages().isEmpty()) {
            final var completionQuery = new LLMClient.SingleCompletionQuery();
            completionQuery.messages = tool.messages();
            LLMTracingUtils.setCompletionInput(span, completionQuery, new LLMClient.CompletionSettings());
        }
        if (tool.query() != null) {
            final var toolInput = new AgentToolRunner.AgentToolInput();
            final var toolQueryAsJsonObject = new JsonObject();
            // The raw query value, whether it came from a query key or a sql_query key, is nested
            // under a single query field. For example, the string SELECT 1 becomes {"query":
            // "SELECT 1"}.
            toolQueryAsJsonObject.add("query", tool.query());
            toolInput.input = toolQueryAsJsonObject;
            span.setToolInput(toolInput);
        }
        // A tool output is set on every span that has an invocation, even when there is no result
        // and no error.
        final var toolOutput = new AgentToolRunner.AgentToolOutput();
        if (tool.result() != null) {
            toolOutput.output = tool.result();
        }
        // Any status other than SUCCESS, in any letter case, is reported as an error. This
        // includes a missing status, because equalsIgnoreCase(null) returns false.
        if (!"SUCCESS".equalsIgnoreCase(tool.status())) {
            toolOutput.error = RecordAttributes.buildStatusErrorMessage(tool.status(), tool.statusCode(), tool.statusDescription());
        }
        span.setToolOutput(toolOutput);
    }

    static ToolRecordAttributes fromJson(CommonRecordAttributes common, @NonNull JsonObject obj) {
        final var prefix = "snow.ai.observability.agent.tool.";
        String toolId = null;
        // LinkedHashMap keeps tool names in the order in which their first key appears in the
        // object, and that order decides which invocation enrichedLLMMeshTraceSpan keeps.
        final Map<String, ToolInvocationBuilder> builders = new LinkedHashMap<>();
        // Keys look like <prefix><toolName>.<fieldName>, plus <prefix>id for the tool id
        for (var entry: obj.entrySet()) {
            final var key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            final var suffix = key.substring(prefix.length());
            // Only the exact key <prefix>id is the tool id; a key such as <prefix>id.status names
            // a tool called id.
            if ("id".equals(suffix)) {
                toolId = JsonUtils.getOrNullStr(obj, key);
                continue;
            }
            final int dotPos = suffix.indexOf('.');
            // The split happens at the first dot, so tool names cannot contain dots while field
            // names can: <prefix>search.status.code gives tool search and field status.code. A
            // suffix with no dot, a leading dot or a trailing dot is skipped.
            if (dotPos > 0 && dotPos < suffix.length() - 1) {
                final var toolName = suffix.substring(0, dotPos);
                final var fieldName = suffix.substring(dotPos + 1);
                // The builder is created before the field name is checked, so a tool whose keys
                // all have unknown fields still yields an invocation carrying only its name.
                final var builder = builders.computeIfAbsent(toolName, ToolInvocationBuilder::new);
                switch (fieldName) {
                    case "duration" -> builder.durationMs = JsonUtils.getAsLongOrNull(obj, key);
                    case "status" -> builder.status = JsonUtils.getOrNullStr(obj, key);
                    case "status.code" -> builder.statusCode = JsonUtils.getOrNullStr(obj, key);
                    case "status.description" -> builder.statusDescription = JsonUtils.getOrNullStr(obj, key);
                    // If both query and sql_query appear for one tool, whichever comes later in
                    // the object wins.
                    case "query", "sql_query" -> builder.query = entry.getValue();
                    case "result" -> builder.result = entry.getValue();
                    case "messages" -> builder.messages.addAll(SnowflakeInfraUtils.parseToolMessages(entry.getValue()));
                    default -> {}
                }
            }
        }
        final var tools = new ArrayList<ToolInvocation>();
        builders.values().forEach(b -> tools.add(b.build()));
        return new ToolRecordAttributes(common, toolId, tools);
    }
}
