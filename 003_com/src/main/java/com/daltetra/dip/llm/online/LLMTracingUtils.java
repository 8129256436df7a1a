/*
 * Records LLM Mesh call details on trace spans and sums token, cost and cache usage over a
 * finished trace tree. Before a completion, embedding or reranking call, the caller puts
 * identifiers and a log-safe copy of the input on the span; after the call, the caller adds an
 * output summary and usage metadata, and for completions a sub-tree for provider-side tool calls.
 * getTotalUsage then walks the span tree recursively, and the enrich methods copy that total into
 * a response or a streamed footer. The cleanup methods drop child span data that repeats the
 * parent's, and the only shared state is a configuration flag read once.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.trajectory.AgentTrajectoryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class LLMTracingUtils {

    /**
     * The attribute keys must stay in step with the literals written below: setCompletionInput
     * writes "completionQuerySettings" and "completionQueryContext", which is
     * COMPLETION_QUERY_ATTRIBUTE + "Context", and setCompletionOutput writes "completionResponse".
     * The cleanup methods find the attributes only through these constants.
     */
    public static final String COMPLETION_QUERY_ATTRIBUTE = "completionQuery";
    public static final String COMPLETION_QUERY_SETTINGS_ATTRIBUTE = "completionQuerySettings";
    public static final String COMPLETION_RESPONSE_ATTRIBUTE = "completionResponse";
    /**
     * Because the field is static final, the parameter is read once when the class is initialized,
     * so later changes to it are not seen until restart; it defaults to true.
     */
    private static final boolean INCLUDE_CONTEXT_IN_TRACE =
            DKUApp.getParams().getBoolParam("dku.llm.includeContextInTrace", true);

    /**
     * The llmId property is always written, while provider and model are written only when a
     * client is given and its enriched ref has a type. Any exception from resolving the ref is
     * swallowed, so a failing lookup leaves the span with just the llmId instead of failing the
     * traced call.
     */
    public static void addLLMIdentifiers(LLMClient.LLMMeshTraceObservation observation,
                                         String llmId,
                                         LLMClient llmClient) {
        observation.attributes.addProperty("llmId", llmId);
        try {
            if (llmClient != null) {
                EnrichedLLMStructuredRef ref = llmClient.getEnrichedRef();
                if (ref != null && ref.type != null) {
                    observation.attributes.addProperty("llmProvider", ref.type.toString());
                    observation.attributes.addProperty("llmModel", ref.getModelNameForAudit());
                }
            }
        } catch (Exception ignored) {
            // no-op
        }
    }

    /**
     * Builds one JSON object per message in order, always with its role. A text-only message gets
     * a single "text" value, and otherwise non-empty parts are listed one by one. Tool outputs,
     * tool calls, validation requests and responses, and the memory fragment are serialized in
     * full whenever present, whatever the text form.
     */
    private static JsonArray completionQueryMessagesToTraceJsonArray(LLMClient.SingleCompletionQuery query) {
        // Replace inline image content parts with a placeholder to avoid logging possibly big image data
        JsonArray jsonMessages = new JsonArray();

        for (LLMClient.ChatMessage message : query.messages) {
            JsonObject jsonMessage = new JsonObject();
            jsonMessage.addProperty("role", message.role);
            if (message.isTextOnly()) {
                jsonMessage.addProperty("text", message.getText());
            } else if (message.parts != null && !message.parts.isEmpty()) {
                JsonArray jsonParts = new JsonArray();
                jsonMessage.add("parts", jsonParts);
                for (LLMClient.ChatMessagePart part : message.parts) {
                    JsonObject jsonPart = new JsonObject();
                    jsonParts.add(jsonPart);
                    // The part object is added to the array before the switch, so a part type not
                    // handled by these three cases still appears, as an empty object, keeping part
                    // positions aligned with the message.
                    switch (part.type) {
                        case TEXT: {
                            jsonPart.addProperty("text", part.text);
                            break;
                        }
                        case IMAGE_INLINE: {
                            // Only the placeholder and the MIME type are kept, so the trace
                            // records that an image was sent without storing its bytes.
                            jsonPart.addProperty("image", "<inline-image>");
                            jsonPart.addProperty("imageMimeType", part.imageMimeType);
                            break;
                        }
                        case IMAGE_URI: {
                            jsonPart.addProperty("imageUrl", part.imageUrl);
                            break;
                        }
                    }
                }
            }
            if (message.toolOutputs != null && !message.toolOutputs.isEmpty()) {
                // tool results (tool outputs) can be big or contain big data, dump everything for now
                jsonMessage.add("toolOutputs", JSON.toJsonArray(message.toolOutputs));
            }
            if (message.toolCalls != null && !message.toolCalls.isEmpty()) {
                // tool calls (llm requests to launch tools) can be big or contain big data, dump everything for now
                jsonMessage.add("toolCalls", JSON.toJsonArray(message.toolCalls));
            }
            if (message.toolValidationRequests != null && !message.toolValidationRequests.isEmpty()) {
                // human in the loop validation requests can be big or contain big data, dump everything
                jsonMessage.add("toolValidationRequests", JSON.toJsonArray(message.toolValidationRequests));
            }
            if (message.toolValidationResponses != null && !message.toolValidationResponses.isEmpty()) {
                jsonMessage.add("toolValidationResponses", JSON.toJsonArray(message.toolValidationResponses));
            }
            if (message.memoryFragment != null) {
                jsonMessage.add("memoryFragment", JSON.toJsonObject(message.memoryFragment));
            }
            jsonMessages.add(jsonMessage);
        }
        return jsonMessages;
    }

    public static void setCompletionInput(LLMClient.LLMMeshTraceSpan span,
                                          LLMClient.SingleCompletionQuery query,
                                          LLMClient.CompletionSettings settings) {
        // Everything below reads from the log-safe copy returned by getSafeForLoggingCopy, never
        // from the query itself, so the messages and the context both come from that copy.
        final LLMClient.SingleCompletionQuery traceSafeQuery = query.getSafeForLoggingCopy();
        span.setInput("messages", completionQueryMessagesToTraceJsonArray(traceSafeQuery));
        if (traceSafeQuery.context != null && INCLUDE_CONTEXT_IN_TRACE) {
            // keep the context in a separate attribute
            span.attributes.add("completionQueryContext", traceSafeQuery.context);
        }
        final JsonObject completionQuerySettingsJO = JSON.toJsonObject(settings);
        if (completionQuerySettingsJO != null) {
            // avoid the stopSequences attribute if it's not meaningful
            if (settings.stopSequences == null || settings.stopSequences.isEmpty()) {
                completionQuerySettingsJO.remove("stopSequences");
            }
            // outputTrajectory is removed whenever the settings convert to an object, unlike
            // stopSequences, which is removed only when null or empty.
            completionQuerySettingsJO.remove("outputTrajectory");
        }
        // The attribute is added even when the conversion yielded null, so the key is present on
        // every completion span built here.
        span.attributes.add("completionQuerySettings", completionQuerySettingsJO);
    }

    public static void addIdentifiersAndSetCompletionInput(LLMClient.LLMMeshTraceSpan span,
                                                           String llmId,
                                                           LLMClient client,
                                                           LLMClient.SingleCompletionQuery query,
                                                           LLMClient.CompletionSettings settings) {
        // Identifiers are written before the input, so both land on the same span in one call.
        addLLMIdentifiers(span, llmId, client);
        setCompletionInput(span, query, settings);
    }

    public static void setEmbeddingInput(LLMClient.LLMMeshTraceSpan span,
                                          LLMClient.EmbeddingQuery query,
                                          LLMClient.EmbeddingSettings settings){
        // The span gets the query through its own input setter, plus a light JSON summary of the
        // query and the full settings as separate attributes; the reranking method below follows
        // the same pattern.
        span.setEmbeddingLLMInput(query);
        span.attributes.add("embeddingQuery", LLMChatMessageUtils.embeddingQueryToLightJsonObject(query));
        span.attributes.add("embeddingQuerySettings", JSON.toJsonObject(settings));
    }

    public static void setRerankingInput(LLMClient.LLMMeshTraceSpan span,
                                         LLMClient.RerankingQuery query,
                                         LLMClient.RerankingSettings settings){
        span.setRerankingLLMInput(query);
        span.attributes.add("rerankingQuery", LLMChatMessageUtils.rerankingQueryToLightJsonObject(query));
        span.attributes.add("rerankingQuerySettings", JSON.toJsonObject(settings));
    }

    public static void setCompletionOutput(
            LLMClient.@NonNull LLMMeshTraceSpan span,
            LLMClient.@NonNull SimpleCompletionResponseOrError r) {
        // The full response goes to the span's output, while the attribute below is a trimmed
        // summary of it.
        span.setLLMOutput(r);
        // Remove output text and useless default fields from response summary
        final JsonObject completionResponseJO = JSON.toJsonObject(r);
        completionResponseJO.remove("text");
        completionResponseJO.remove("toolCalls");
        completionResponseJO.remove("toolValidationRequests");
        completionResponseJO.remove("memoryFragment");
        // Defaults are pruned so the summary keeps only meaningful fields: for a fresh response
        // with finish reason STOP, no probabilities and no artifacts, only finishReason survives
        // among these four checked fields, because fromCache is false and the other two are empty.
        if (r.finishReason == LLMClient.FinishReason.UNKNOWN) {
            completionResponseJO.remove("finishReason");
        }
        if (r.predictedClassProbas == null || r.predictedClassProbas.isEmpty()) {
            completionResponseJO.remove("predictedClassProbas");
        }
        if (r.artifacts == null || r.artifacts.isEmpty()) {
            completionResponseJO.remove("artifacts");
        }
        if (!r.fromCache) {
            completionResponseJO.remove("fromCache");
        }
        if (completionResponseJO.has("trace")) {
            completionResponseJO.remove("trace");
        }
        completionResponseJO.remove("llmSideToolCalls"); // we use the `DKU_LLM_SIDE_TOOL_CALLS` sub-span instead for this detail
        span.attributes.add("completionResponse", completionResponseJO);
    }

    public static void addUsageMetadataAndSetCompletionOutput(
            LLMClient.@NonNull LLMMeshTraceSpan span,
            LLMClient.@NonNull SimpleCompletionResponseOrError r) {
        // The output summary is written first, then the side-tool sub-spans, and finally usage
        // metadata built from the whole response.
        setCompletionOutput(span, r);

        // Add LLM-side tool-call conditional spans & metadata, if any
        addLlmSideToolTrace(span, r);

        span.usageMetadata = new LLMClient.UsageMetadata(r);
    }

    /**
     * Conditionally adds LLM-side tool call observability spans, if present in given response.
     * Note that calling this method on responses with no LLM-side tool call has no effect.
     * */
    public static void addLlmSideToolTrace(LLMClient.@NonNull LLMMeshTraceSpan span,
                                           LLMClient.@NonNull SimpleCompletionResponseOrError response) {
        final List<LLMClient.LlmSideToolCall> calls = response.llmSideToolCalls;
        if (calls == null || calls.isEmpty()) {
            return;
        }

        // One grouping span holds every call; nbToolCalls counts only non-null entries, matching
        // the loop that skips nulls. For calls [a, null, b], nbToolCalls is 2 and two child spans
        // are created.
        final LLMClient.LLMMeshTraceSpan llmSideToolCallsSpan =
                LLMClient.LLMMeshTraceSpan.start("DKU_LLM_SIDE_TOOL_CALLS");
        llmSideToolCallsSpan.attributes.addProperty("nbToolCalls", calls.stream().filter(Objects::nonNull).count());
        if (response.llmSideToolUse != null && !response.llmSideToolUse.isEmpty()) {
            llmSideToolCallsSpan.attributes.add("llmSideToolUse", JSON.toJsonElement(response.llmSideToolUse));
        }

        for (LLMClient.LlmSideToolCall call : calls) {
            if (call == null) {
                continue;
            }

            final LLMClient.LLMMeshTraceSpan callSpan =
                    LLMClient.LLMMeshTraceSpan.start("DKU_LLM_SIDE_TOOL_CALL");
            if (call.toolName != null) {
                callSpan.attributes.addProperty("toolName", call.toolName);
            }
            if (call.status != null) {
                callSpan.attributes.addProperty("status", call.status);
            }

            // Bridge to shared span APIs
            callSpan.setInput("input", call.input == null ? new JsonObject() : JSON.deepCopy(call.input));
            // A missing input or output becomes an empty object, so every call span carries both;
            // the output must be a JSON object for this cast to succeed.
            callSpan.outputs = call.output == null ? new JsonObject() : (JsonObject) JSON.deepCopy(call.output);

            // Close the call span so that default `end` and `duration` values are computed
            callSpan.close();
            // Now that the default duration is computed, replace `begin`, `end` and `duration` with the actual values
            // for the call, when available
            applyCallTiming(callSpan, call);

            // The child is attached only after close and applyCallTiming, so its timing fields are
            // final when it joins the group.
            llmSideToolCallsSpan.addObservation(callSpan);
        }
        // The grouping span is closed after all its children and only then attached to the
        // caller's span.
        llmSideToolCallsSpan.close();
        span.addObservation(llmSideToolCallsSpan);
    }

    private static void applyCallTiming(LLMClient.@NonNull LLMMeshTraceSpan callSpan,
                                        LLMClient.@NonNull LlmSideToolCall call) {
        // When the call reports no duration, only the estimated duration from close is cleared,
        // leaving begin and end as close set them. Otherwise begin and end are formatted from
        // startedAtMs and endedAtMs in UTC ISO form, and the duration is overwritten.
        final Long duration = call.durationMs();
        if (duration == null) {
            // Timing information is not available from upstream: remove estimate
            callSpan.duration = null;
            return;
        }
        // Timing information is available from upstream: expose
        callSpan.begin = DKUDateUtils.isoFormatUTC(call.startedAtMs);
        callSpan.end = DKUDateUtils.isoFormatUTC(call.endedAtMs);
        callSpan.duration = duration;
    }

    public static void setEmbeddingOutput(LLMClient.LLMMeshTraceSpan span, LLMClient.SimpleEmbeddingResponseOrError result) {
        // Only status, token counts, cost and extra information are recorded, so the trace holds
        // no embedding vectors from the response.
        span.attributes.add("embeddingResponse", JF.obj()
                .with("ok", result.ok)
                .with("promptTokens", result.promptTokens)
                .with("tokenCountsAreEstimated", result.tokenCountsAreEstimated)
                .with("estimatedCost", result.estimatedCost)
                .with("additionalInformation", result.additionalInformation)
                .get());
    }

    public static void setRerankingOutput(LLMClient.LLMMeshTraceSpan span, LLMClient.SingleRerankingResponseOrError result) {
        // The reranking summary keeps only the success flag and estimated cost.
        span.attributes.add("rerankingResponse", JF.obj()
                .with("ok", result.ok)
                .with("estimatedCost", result.estimatedCost)
                .get());
    }

    public static void addUsageMetadataAndSetEmbeddingOutput(
            LLMClient.LLMMeshTraceSpan span,
            LLMClient.SimpleEmbeddingResponseOrError r
    ) {
        // The output summary is written before usage metadata is built from the same response; the
        // reranking variant below uses the same order.
        setEmbeddingOutput(span, r);
        span.usageMetadata = new LLMClient.UsageMetadata(r);
    }

    public static void addUsageMetadataAndSetRerankingOutput(
            LLMClient.LLMMeshTraceSpan span,
            LLMClient.SingleRerankingResponseOrError r
    ) {
        setRerankingOutput(span, r);
        span.usageMetadata = new LLMClient.UsageMetadata(r);
    }

    public static void addUsageMetadataFromError(LLMClient.LLMMeshTraceSpan span, Exception e) {
        // Only LLMException carries usage figures; for any other exception the span's usage
        // metadata is left unchanged.
        if (e instanceof LLMClient.LLMException llmException) {
            span.usageMetadata = new LLMClient.UsageMetadata(llmException);
        }
    }

    /**
     * Gets a {@link LLMClient.TotalUsage} representation of all the usage details available
     * within the given observation and all its children. Returns {@code null} only if the
     * given observation is {@code null}.
     * */
    public static LLMClient.TotalUsage getTotalUsage(LLMClient.LLMMeshTraceObservation observation) {
        return getTotalUsage(observation, null);
    }

    /**
     *  Recursive internal implementation
     * */
    private static LLMClient.TotalUsage getTotalUsage(LLMClient.LLMMeshTraceObservation observation,
                                                      LLMClient.TotalUsageSpanType parentType) {
        if (observation == null) {
            return null;
        }

        final LLMClient.TotalUsageSpanType aggregationType = getAggregationType(observation, parentType);
        final LLMClient.TotalUsage totalUsage = new LLMClient.TotalUsage();
        if (observation instanceof LLMClient.LLMMeshTraceSpan span) {
            boolean updateIsNeeded = false;
            // A span whose name is among the call span names counts as exactly one LLM Mesh call,
            // even without usage metadata.
            if (isLLMMeshCall(span)) {
                totalUsage.llmMeshCalls = 1;
                updateIsNeeded = true;
            }
            if (span.usageMetadata != null) {
                totalUsage.promptTokens = span.usageMetadata.promptTokens;
                totalUsage.cacheReadInputTokens = span.usageMetadata.cacheReadInputTokens;
                totalUsage.cacheWriteInputTokens = span.usageMetadata.cacheWriteInputTokens;
                totalUsage.completionTokens = span.usageMetadata.completionTokens;
                totalUsage.reasoningTokens = span.usageMetadata.reasoningTokens;
                totalUsage.totalTokens = span.usageMetadata.totalTokens;
                totalUsage.estimatedCost = span.usageMetadata.estimatedCost;
                totalUsage.images = span.usageMetadata.images;
                totalUsage.llmSideToolUse = LLMClient.UsageMetadata.copyLlmSideToolUse(span.usageMetadata.llmSideToolUse);
                Object[] variables = {span.usageMetadata.promptTokens,
                        span.usageMetadata.cacheReadInputTokens,
                        span.usageMetadata.cacheWriteInputTokens,
                        span.usageMetadata.completionTokens,
                        span.usageMetadata.reasoningTokens,
                        span.usageMetadata.totalTokens,
                        span.usageMetadata.estimatedCost,
                        span.usageMetadata.images,
                        span.usageMetadata.llmSideToolUse};
                // Details are recorded only if at least one usage field is set, so metadata with
                // every field null on a non-call span adds no details entry.
                if (Arrays.stream(variables).anyMatch(Objects::nonNull)) {
                    updateIsNeeded = true;
                }
            }

            // The details snapshot is taken before children are aggregated, so it holds only this
            // span's own figures.
            updateDetailsIfNeeded(aggregationType, totalUsage, updateIsNeeded);

            // Recursively aggregate the usage of children
            for (LLMClient.LLMMeshTraceObservation child : span.children) {
                totalUsage.aggregate(getTotalUsage(child, aggregationType));
            }
            return totalUsage;
        }

        if (observation instanceof LLMClient.LLMMeshTraceEvent event) {
            // Among events, only cache-hit events count, each adding one cache hit and a details
            // entry; other events return an empty usage.
            if (isCacheHit(event)) {
                totalUsage.llmCacheHits = LLMClient.TotalUsage.safeAdd(totalUsage.llmCacheHits, 1);
                updateDetailsIfNeeded(aggregationType, totalUsage, true);
            }
        }

        // if we reached this point: return the cache hit usage, if any, or an empty usage otherwise
        return totalUsage;
    }

    private static void updateDetailsIfNeeded(LLMClient.TotalUsageSpanType aggregationType,
                                              LLMClient.TotalUsage totalUsage, boolean updateIsNeeded) {
        // With no aggregation type, or nothing to record, details stay as they were. Otherwise
        // details becomes a new map with a single entry mapping the type to a copy of the current
        // totals.
        if (aggregationType != null && updateIsNeeded) {
            // Usage metadata is defined for the current span: update `details`
            totalUsage.details = new HashMap<>();
            totalUsage.details.put(aggregationType, new LLMClient.TotalUsage(totalUsage));
        }
    }

    private static boolean isLLMMeshCall(LLMClient.LLMMeshTraceSpan span) {
        // The check matches span names exactly against the call name set.
        return LLMClient.TotalUsageSpanType.CALL_SPAN_NAMES.contains(span.name);
    }

    private static boolean isCacheHit(LLMClient.LLMMeshTraceObservation observation) {
        // An observation is a cache hit only when its name is exactly this string.
        return "DKU_LLM_MESH_CACHE_HIT".equals(observation.name);
    }

    private static LLMClient.TotalUsageSpanType getAggregationType(LLMClient.LLMMeshTraceObservation observation,
                                                                   LLMClient.TotalUsageSpanType parentType) {
        final LLMClient.TotalUsageSpanType currentType = LLMClient.TotalUsageSpanType.from(observation);
        // The node's own type wins when there is no inherited type or its priority ordinal is at
        // least the parent's. For example, a parent priority at ordinal 2 keeps its type over a
        // child at ordinal 1, while equal ordinals pick the child's type, so ties favour the
        // nearer span.
        if (currentType != null &&
                (parentType == null || parentType.priority.ordinal() <= currentType.priority.ordinal())) {
            return currentType;
        } else {
            return parentType;
        }
    }

    public static LLMClient.SimpleCompletionResponseOrError enrichResponseFromTraceData(
            AgentTrajectoryService agentTrajectoryService, AuthCtx authCtx, String projectKey,
            LLMClient.SimpleCompletionResponseOrError response,
            LLMClient.LLMMeshTraceSpan trace,
            LLMStructuredRef llmRef,
            LLMClient.CompletionSettings completionSettings) {
        // The total usage is always recomputed from the trace, and a null trace gives a null
        // total.
        response.totalUsage = getTotalUsage(trace);
        // A trajectory is added only when outputTrajectory is explicitly true; the service may
        // return a different response object, so callers must use the return value.
        if (completionSettings != null && completionSettings.outputTrajectory != null && completionSettings.outputTrajectory) {
            response = agentTrajectoryService.enrichResponseWithTrajectoryIfNeeded(authCtx, projectKey, response, trace, llmRef);
        }
        return response;
    }

    public static void enrichFooterFromTraceData(
            AgentTrajectoryService agentTrajectoryService, AuthCtx authCtx, String projectKey,
            LLMClient.StreamedCompletionResponseFooter footer, LLMStructuredRef llmRef,
            LLMClient.CompletionSettings completionSettings) {
        // Unlike the response variant, the footer is changed in place, with both usage and
        // trajectory taken from the footer's own trace.
        footer.totalUsage = getTotalUsage(footer.trace);
        if (completionSettings != null && completionSettings.outputTrajectory != null && completionSettings.outputTrajectory) {
            agentTrajectoryService.enrichFooterWithTrajectoryIfNeeded(authCtx, projectKey, footer, footer.trace, llmRef);
        }
    }

    public static void cleanupLLMCallSpanInputsIfSameAsLLMMeshQuerySpan(LLMClient.LLMMeshTraceSpan child, LLMClient.LLMMeshTraceSpan parent) {
        // Inputs are compared by their serialized JSON text; when they match, the child's inputs
        // are dropped so the repeated data is stored only on the parent.
        if (Objects.equals(JSON.json(child.inputs), JSON.json(parent.inputs))) {
            child.inputs = null;
        }
        // Attributes are compared as JSON elements, so when both spans lack the attribute they
        // count as equal and the remove is harmless.
        if (Objects.equals(child.attributes.get(COMPLETION_QUERY_SETTINGS_ATTRIBUTE), parent.attributes.get(COMPLETION_QUERY_SETTINGS_ATTRIBUTE))) {
            child.attributes.remove(COMPLETION_QUERY_SETTINGS_ATTRIBUTE);
        }
        if (Objects.equals(child.attributes.get(COMPLETION_QUERY_ATTRIBUTE + "Context"), parent.attributes.get(COMPLETION_QUERY_ATTRIBUTE + "Context"))) {
            child.attributes.remove(COMPLETION_QUERY_ATTRIBUTE + "Context");
        }
    }

    public static void cleanupLLMCallSpanOutputsIfSameAsLLMMeshQuerySpan(LLMClient.LLMMeshTraceSpan child, LLMClient.LLMMeshTraceSpan parent) {
        // Outputs use the same serialized comparison as inputs, and the response summary attribute
        // is dropped only when it equals the parent's.
        if (Objects.equals(JSON.json(child.outputs), JSON.json(parent.outputs))) {
            child.outputs = null;
        }
        if (Objects.equals(child.attributes.get(COMPLETION_RESPONSE_ATTRIBUTE), parent.attributes.get(COMPLETION_RESPONSE_ATTRIBUTE))) {
            child.attributes.remove(COMPLETION_RESPONSE_ATTRIBUTE);
        }
    }

    public static LLMClient.LLMMeshTraceSpan getOnlyChildWithNameOrNull(LLMClient.LLMMeshTraceSpan span, String name) {
        // The method returns null when the span has no children, when no child span has the name,
        // or as soon as a second match is found. Non-span observations with the same name are
        // ignored, so one matching span plus a matching event still returns that span.
        if (span.children == null || span.children.isEmpty()) {
            return null;
        }
        LLMClient.LLMMeshTraceSpan res = null;
        for (LLMClient.LLMMeshTraceObservation child : span.children) {
            if (name.equals(child.name) && child instanceof LLMClient.LLMMeshTraceSpan) {
                final LLMClient.LLMMeshTraceSpan schild = (LLMClient.LLMMeshTraceSpan) child;
                if (res != null) {
                    return null;
                } else {
                    res = schild;
                }
            }
        }
        return res;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.tracing");
}
