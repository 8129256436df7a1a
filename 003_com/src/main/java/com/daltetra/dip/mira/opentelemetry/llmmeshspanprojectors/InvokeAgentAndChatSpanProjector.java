/*
 * Builds an LLM Mesh trace span from an OpenTelemetry-style attribute map for agent invocations
 * and chat calls. Identifiers such as conversation, agent, model and provider are written into
 * span.attributes. Request settings and the response outcome are derived from gen_ai, http and
 * error attributes, then passed to LLMTracingUtils to record the completion input and output.
 * convertWithExternalIO runs the steps in a fixed order, and span.attributes is the shared target,
 * where fallback steps only fill llmId and agentId when they are still absent.
 */
package com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds only static helpers and a logger, with convertWithExternalIO as the single public entry
 * point.
 */
public class InvokeAgentAndChatSpanProjector {

    /**
     * The order is needed: gen_ai model and agent ids are written before fillSpecificBedrockArg so
     * they win over the AWS fallbacks, and tools are added to completionSettings before
     * setCompletionInput reads it. A null input gives a query with no messages, and a null output
     * leaves the response text and tool calls unset.
     */
    public static void convertWithExternalIO(LLMClient.@NonNull LLMMeshTraceSpan span, @NonNull JsonObject attributes,
                                             SpanProjectors.@Nullable ExternalInput input, SpanProjectors.@Nullable ExternalOutput output) {
        normalizeInvokeAgentMetadata(span, attributes);
        //Set the model ID and the model provider in the span
        setCompletionModel(span, attributes);
        LLMClient.SingleCompletionQuery completionQuery = getSingleCompletionQuery(input);
        LLMClient.CompletionSettings completionSettings = getCompletionSettings(attributes);

        // The span id is read from the target span's attributes, not the source map, and is used
        // only to label the multi-finish-reason warning.
        LLMClient.SimpleCompletionResponseOrError response = getSimpleCompletionResponseOrError(JsonUtils.getOrNullStr(span.attributes, "spanId"), attributes, output);

        //Fill some specific fields by provider
        fillSpecificBedrockArg(span, attributes, completionSettings);

        LLMTracingUtils.setCompletionInput(span, completionQuery, completionSettings);
        LLMTracingUtils.addUsageMetadataAndSetCompletionOutput(span, response);
    }

    private static LLMClient.@NotNull SingleCompletionQuery getSingleCompletionQuery(SpanProjectors.@Nullable ExternalInput input) {
        LLMClient.SingleCompletionQuery completionQuery = new LLMClient.SingleCompletionQuery();
        //Get the messages (typically the prompt) from the request, if there are any.
        // The contents of the messages are not checked.
        if (input != null && input.messages() != null && !input.messages().isEmpty()) {
            // An empty list is treated like a missing one, so the query keeps the default messages
            // of a new SingleCompletionQuery.
            completionQuery.messages = input.messages();
        }
        return completionQuery;
    }

    private static void normalizeInvokeAgentMetadata(LLMClient.@NonNull LLMMeshTraceSpan span, @NonNull JsonObject attributes) {
        // conversationId
        String conversationId = JsonUtils.getOrNullStr(attributes, "session.id");
        // session.id takes precedence over gen_ai.conversation.id; when both are absent, no
        // conversationId is added.
        if (conversationId == null) {
            conversationId = JsonUtils.getOrNullStr(attributes, "gen_ai.conversation.id");
        }
        JsonUtils.addFieldIfNotNull(span.attributes, "conversationId", conversationId);

        // agent id and version
        if (span.attributes.get("agentId") == null) {
            // An agentId already on the span is kept, whereas agentVersion below is added without
            // that check.
            JsonUtils.addFieldIfNotNull(span.attributes, "agentId", JsonUtils.getOrNullStr(attributes, "gen_ai.agent.id"));
        }
        JsonUtils.addFieldIfNotNull(span.attributes, "agentVersion", JsonUtils.getOrNullStr(attributes, "gen_ai.agent.version"));
    }

    private static void setCompletionModel(LLMClient.@NotNull LLMMeshTraceSpan span, @NotNull JsonObject attributes) {
        // Fall back to the requested model when the "gen_ai.response.model" attribute is missing
        String model = JsonUtils.getOrNullStr(attributes, "gen_ai.response.model");
        if (model == null) {
            model = JsonUtils.getOrNullStr(attributes, "gen_ai.request.model");

        }
        // When neither model attribute exists, llmId stays unset here and fillSpecificBedrockArg
        // may fill it from the AWS resource identifier.
        JsonUtils.addFieldIfNotNull(span.attributes, "llmId", model);
        // llmProvider consumes "gen_ai.provider.name"
        JsonUtils.addFieldIfNotNull(span.attributes, "llmProvider", JsonUtils.getOrNullStr(attributes, "gen_ai.provider.name"));
    }

    private static LLMClient.@NonNull CompletionSettings getCompletionSettings(@NonNull JsonObject attributes) {
        LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        // Each setting stays null when its attribute is missing, so an absent value is kept apart
        // from an explicit zero.
        settings.temperature = JsonUtils.getAsDoubleOrNull(attributes, "gen_ai.request.temperature");
        settings.topP = JsonUtils.getAsDoubleOrNull(attributes, "gen_ai.request.top_p");
        settings.maxOutputTokens = JsonUtils.getAsIntOrNull(attributes, "gen_ai.request.max_tokens");
        settings.frequencyPenalty = JsonUtils.getAsDoubleOrNull(attributes, "gen_ai.request.frequency_penalty");
        settings.presencePenalty = JsonUtils.getAsDoubleOrNull(attributes, "gen_ai.request.presence_penalty");
        JsonArray stopSequences = JsonUtils.getAsJsonArrayOrNull(attributes, "gen_ai.request.stop_sequences");
        if (stopSequences != null) {
            // A missing array leaves stopSequences at its default; null entries in a present array
            // are dropped.
            settings.stopSequences = toStringList(stopSequences);
        }

        //Tools are not read here; they are added from the "gen_ai.agent.tools" attribute in fillSpecificBedrockArg

        return settings;
    }

    private static LLMClient.SimpleCompletionResponseOrError getSimpleCompletionResponseOrError(@Nullable String spanId, @NonNull JsonObject attributes, SpanProjectors.@Nullable ExternalOutput output) {
        Integer statusCode = JsonUtils.getAsIntOrNull(attributes, "http.response.status_code");
        if (statusCode == null) {
            //Fallback attribute name
            statusCode = JsonUtils.getAsIntOrNull(attributes, "http.status_code");
        }
        String errorType = JsonUtils.getOrNullStr(attributes, "error.type");
        String errorMessage = JsonUtils.getOrNullStr(attributes, "error.message");
        if (errorMessage == null) {
            errorMessage = JsonUtils.getOrNullStr(attributes, "error.description");
        }

        LLMClient.SimpleCompletionResponseOrError response = LLMClient.SimpleCompletionResponseOrError.blank();
        // Any status of 400 or above, or any error attribute, marks a failure. Example: status 404
        // alone gives ok false, errorCode "404", errorMessage null; status 200 with error.type
        // "timeout" gives ok false, errorCode "200", errorMessage "timeout"; status 399 with no
        // error attributes gives ok true.
        boolean hasHttpError = statusCode != null && statusCode >= 400;
        boolean hasProviderError = errorType != null || errorMessage != null;
        response.ok = !hasHttpError && !hasProviderError;
        if (!response.ok && statusCode != null) {
            response.errorCode = statusCode.toString();
        }
        if (!response.ok) {
            // The error message, or description, is preferred over the error type when both are
            // present.
            response.errorMessage = errorMessage == null ? errorType : errorMessage;
        }

        JsonArray finishReasonsJson = JsonUtils.getAsJsonArrayOrNull(attributes, "gen_ai.response.finish_reasons");
        List<String> finishReason = finishReasonsJson == null ? null : toStringList(finishReasonsJson);
        // A missing finish-reasons attribute maps to UNKNOWN.
        response.finishReason = mapFinishReason(spanId, finishReason);

        //The token usage is read from the span attributes "gen_ai.usage.input_tokens" and "gen_ai.usage.output_tokens".
        Integer inputTokens = JsonUtils.getAsIntOrNull(attributes, "gen_ai.usage.input_tokens");
        Integer outputTokens = JsonUtils.getAsIntOrNull(attributes, "gen_ai.usage.output_tokens");
        // Usage is filled only when at least one count is present, and it is then always flagged
        // as estimated. Example: 120 input tokens and no output count give promptTokens 120,
        // completionTokens null, totalTokens 120.
        if (inputTokens != null || outputTokens != null) {
            response.promptTokens = inputTokens;
            response.completionTokens = outputTokens;
            response.totalTokens = sumTokens(inputTokens, outputTokens);
            response.tokenCountsAreEstimated = true;
        }

        //We also forward the output if any
        if (output != null) {
            // Both output fields are copied as returned, even when null.
            response.text = output.text();
            response.toolCalls = output.toolCalls();
        }
        return response;
    }

    private static void fillSpecificBedrockArg(LLMClient.@NonNull LLMMeshTraceSpan span, @NonNull JsonObject attributes, LLMClient.CompletionSettings settings) {
        //for Bedrock Agents, the model ID is encoded in "aws.remote.resource.identifier" attribute
        if (span.attributes.get("llmId") == null) {
            // This runs after setCompletionModel, so only spans with neither gen_ai model
            // attribute get this value.
            JsonUtils.addFieldIfNotNull(span.attributes, "llmId", JsonUtils.getOrNullStr(attributes, "aws.remote.resource.identifier"));
        }

        //for Bedrock Agents, the agent ID is encoded in "aws.local.service" attribute
        if (span.attributes.get("agentId") == null) {
            JsonUtils.addFieldIfNotNull(span.attributes, "agentId", JsonUtils.getOrNullStr(attributes, "aws.local.service"));
        }

        //see the consumed "gen_ai.agent.tools" span attribute
        JsonArray toolNamesArray = JsonUtils.getAsJsonArrayOrNull(attributes, "gen_ai.agent.tools");
        // Each name becomes a function tool with only its name set, and duplicate names produce
        // duplicate tools. The list is created lazily, so a span without tool names leaves
        // settings.tools untouched.
        List<String> toolNames = new ArrayList<>();
        if (toolNamesArray != null) {
            toolNames = toStringList(toolNamesArray);
        }
        for (String toolName : toolNames) {
            LLMClient.FunctionTool tool = new LLMClient.FunctionTool();
            tool.function = new LLMClient.FunctionToolDesc();
            tool.function.name = toolName;
            if (settings.tools == null) {
                settings.tools = new ArrayList<>();
            }
            settings.tools.add(tool);
        }
    }

    /**
     * Maps provider finish reasons to the generic FinishReason enum.
     */
    private static LLMClient.FinishReason mapFinishReason(@Nullable String spanId, @Nullable List<String> candidates) {
        // Both a missing list and an empty one yield UNKNOWN.
        if (candidates == null) {
            return LLMClient.FinishReason.UNKNOWN;
        }

        if (candidates.isEmpty()) {
            return LLMClient.FinishReason.UNKNOWN;
        }

        if (candidates.size() > 1) {
            logger.warnV("More than 1 finish reason were found for span %s, only the first one will be retained in %s.", spanId, candidates);
        }

        // Only the first reason is used. Example: ["length", "stop"] logs the warning and returns
        // LENGTH.
        String candidate = candidates.get(0);

        // Matching is exact and case-sensitive, so "STOP" or "max_tokens" falls through to
        // UNKNOWN.
        return switch (candidate) {
            case "stop", "end_turn" -> LLMClient.FinishReason.STOP;
            case "length" -> LLMClient.FinishReason.LENGTH;
            case "tool_calls", "tool_use", "function_call" -> LLMClient.FinishReason.TOOL_CALLS;
            case "content_filter" -> LLMClient.FinishReason.CONTENT_FILTER;
            default -> LLMClient.FinishReason.UNKNOWN;
        };
    }

    /**
     * Returns null only when both counts are null, a case the caller excludes before calling.
     */
    private static Integer sumTokens(Integer inputTokens, Integer outputTokens) {
        if (inputTokens == null) {
            return outputTokens;
        } else if (outputTokens == null) {
            return inputTokens;
        } else {
            return inputTokens + outputTokens;
        }
    }

    private static @NonNull List<String> toStringList(@NonNull JsonArray values) {
        List<String> strings = new ArrayList<>();
        for (JsonElement value : values) {
            // Java nulls and JSON nulls are skipped, so the result can be shorter than the array;
            // numeric elements come back in their string form.
            if (value != null && !value.isJsonNull()) {
                strings.add(value.getAsString());
            }
        }
        return strings;
    }

    /**
     * Used only for the warning about multiple finish reasons.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.opentelemetryspan.invokeagent");
}
