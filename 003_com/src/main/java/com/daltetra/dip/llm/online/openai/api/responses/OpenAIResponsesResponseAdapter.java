/*
 * Converts a parsed OpenAI Responses API reply into the generic LLMClient completion form. `adapt`
 * walks the output items in order. Assistant messages become text and log probabilities,
 * `function_call` items become tool calls, and reasoning items become reasoning artifacts and
 * possibly a memory fragment. It then fills the finish reason, token usage, web-search sources and
 * server-side tool calls. Search results and message citations are merged by normalized URL into
 * one insertion-ordered map before being turned into additional information. Every method is
 * static; the only state shared between steps is the response object being filled in.
 */
package com.daltetra.dip.llm.online.openai.api.responses;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class OpenAIResponsesResponseAdapter {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.openai.api");

    /**
     * Returns the text of the first `refusal` content part found across message items, in output
     * order, whatever the message role; null when the reply or its output is null or empty, or no
     * such part exists.
     */
    public static @Nullable String getRefusal(OpenAIResponsesResponse response) {
        if (response == null || response.output == null || response.output.isEmpty()) return null;
        // Find a message content part with type = refusal
        return response.output.stream()
            .filter(item -> item.type.equals("message"))
            .flatMap(message -> message.content.stream())
            .filter(part -> part.type.equals("refusal"))
            .findFirst()
            .map(part -> part.refusal)
            .orElse(null);
    }

    /**
     * Unlike the helpers below, this reads `response.output` and `response.usage` without checking
     * them, so both must be present.
     */
    public static LLMClient.SimpleCompletionResponse adapt(OpenAIResponsesResponse response) {
        LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
        for (OpenAIResponsesResponse.OutputItem outputItem : response.output) {
            if (outputItem.type.equals("message")) {
                // Only assistant messages contribute text or log probabilities; messages with any
                // other role are logged and skipped.
                if (outputItem.role.equals("assistant")) {
                    adaptMessage(outputItem, ret);
                } else {
                    logger.info("Unrecognized message role for output item: " + outputItem.type);
                }
            } else if (outputItem.type.equals("function_call")) {
                // `toolCalls` stays null unless at least one function call appears.
                if (ret.toolCalls == null) ret.toolCalls = new ArrayList<>();
                ret.toolCalls.add(adaptFunctionCall(outputItem));
            } else if (outputItem.type.equals("reasoning")) {
                // Reasoning summary
                LLMClient.Artifact reasoning = new LLMClient.Artifact();
                reasoning.type = "REASONING";
                // Summary parts with empty text are dropped, and the artifact is attached only if
                // at least one part remains.
                for (OpenAIResponsesResponse.MessageContentPart part : outputItem.reasoningSummary) {
                    if (!part.text.isEmpty()) {
                        final LLMClient.SourceItem sourceItem = new LLMClient.SourceItem();
                        sourceItem.type = "TEXT";
                        sourceItem.text = part.text;
                        reasoning.parts.add(sourceItem);
                    }
                }
                if (!reasoning.parts.isEmpty()) {
                    if (ret.artifacts == null) {
                        ret.artifacts = new ArrayList<>();
                    }
                    ret.artifacts.add(reasoning);
                }

                // Reasoning content, if "reasoning state" is in use
                if (StringUtils.isNotEmpty(outputItem.encryptedContent)) {
                    ret.memoryFragment = new LLMClient.MemoryFragment();
                    ret.memoryFragment.llmReasoning = JSON.toJsonObject(outputItem); // keep the complete output item
                }
            } else {
                logger.info("Unrecognized output item type: " + outputItem.type);
            }
        }
        JsonObject additionalInformation = adaptAdditionalInformation(response);
        // A null result leaves any existing `additionalInformation` untouched.
        if (additionalInformation != null) {
            ret.additionalInformation = additionalInformation;
        }
        ret.finishReason = adaptFinishReason(response);
        ret.promptTokens = response.usage.inputTokens;
        ret.cacheReadInputTokens = response.usage.getCachedTokens();
        ret.cacheWriteInputTokens = response.usage.getCacheWriteTokens();
        ret.completionTokens = response.usage.outputTokens;
        ret.reasoningTokens = response.usage.getReasoningTokens();
        ret.totalTokens = response.usage.totalTokens;
        ret.llmSideToolUse = adaptLlmSideToolUse(response);
        ret.llmSideToolCalls = adaptLlmSideToolCalls(response);
        // The message is built inside a lambda, so the concatenation runs only when the logger
        // invokes it.
        logger.trace(() -> "Adapted usage. Raw OpenAI: " + JSON.log(response.usage) + " Adapted: promptTokens=" + ret.promptTokens + " cacheReadInputTokens=" + ret.cacheReadInputTokens + " cacheWriteInputTokens=" + ret.cacheWriteInputTokens +  " completionTokens=" + ret.completionTokens + " reasoningTokens=" + ret.reasoningTokens);
        return ret;
    }

    /**
     * With no event type, a null status can still give `TOOL_CALLS`, but otherwise it falls
     * through to `UNKNOWN`.
     */
    static LLMClient.FinishReason adaptFinishReason(OpenAIResponsesResponse response) {
        return adaptFinishReason(response, null);
    }

    /**
     * Checks run in priority order: length limit, then tool calls, then normal stop. For example,
     * status `incomplete` with reason `max_output_tokens` and a function call gives `LENGTH`.
     * Status `completed` with an assistant message plus a function call gives `TOOL_CALLS`. Status
     * `completed` with only a reasoning item gives `UNKNOWN`.
     */
    static LLMClient.FinishReason adaptFinishReason(OpenAIResponsesResponse response, @Nullable String eventType) {
        String status = response.status;
        // A missing status is inferred from the streaming event type when one is given; other
        // event types leave it null.
        if (status == null) {
            if ("response.completed".equals(eventType)) {
                status = "completed";
            } else if ("response.incomplete".equals(eventType)) {
                status = "incomplete";
            }
        }
        // A null output is treated as empty, so only the status can decide the result.
        List<OpenAIResponsesResponse.OutputItem> output = response.output == null ? List.of() : response.output;
        if ("incomplete".equals(status)
            && response.incompleteDetails != null
            && "max_output_tokens".equals(response.incompleteDetails.reason)) {
            return LLMClient.FinishReason.LENGTH;
        }
        if (output.stream().anyMatch(item -> "function_call".equals(item.type))) {
            return LLMClient.FinishReason.TOOL_CALLS;
        }
        if ("completed".equals(status)
            && output.stream().anyMatch(item -> "message".equals(item.type) && "assistant".equals(item.role))) {
            return LLMClient.FinishReason.STOP;
        }
        return LLMClient.FinishReason.UNKNOWN;
    }

    /**
     * The tool-call id comes from `call_id`, not the item `id`, and the arguments element is read
     * back as a plain string.
     */
    private static LLMClient.@NonNull FunctionToolCall adaptFunctionCall(OpenAIResponsesResponse.OutputItem outputItem) {
        final LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();
        function.name = outputItem.name;
        function.arguments = outputItem.arguments.getAsString();
        final LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
        ftc.id = outputItem.call_id;
        ftc.function = function;
        return ftc;
    }

    /**
     * `output_text` parts are joined with a blank line, and other part types such as refusals are
     * ignored. For example, parts "A" and "B" build "A\n\nB\n\n", which trimming turns into
     * "A\n\nB". Log probabilities from every part are appended in order, skipping null entries.
     */
    private static void adaptMessage(OpenAIResponsesResponse.OutputItem messageItem, LLMClient.SimpleCompletionResponse ret) {
        String text = "";
        for (OpenAIResponsesResponse.MessageContentPart part : messageItem.content) {
            if (part.type.equals("output_text")) {
                text += part.text + "\n\n"; // separate text parts with a blank line
                if (part.logprobs != null && !part.logprobs.isEmpty()) {
                    if (ret.logProbs == null) ret.logProbs = new ArrayList<>();
                    ret.logProbs.addAll(part.logprobs.stream().filter(lp -> lp != null).map(OpenAIResponsesResponseAdapter::adapt).collect(Collectors.toList()));                     
                }
            }
        }
        // Each assistant message overwrites `ret.text`, so when several are present only the last
        // message's text remains, while log probabilities accumulate across all of them.
        ret.text = text.trim();
    }

    /**
     * Runs two passes over the output. Web search sources come first, then message citations. The
     * `LinkedHashMap` keeps first-seen order, so all search sources precede URLs found only in
     * citations. Returns null only when output is null; otherwise it returns whatever the builder
     * makes of the collected items.
     */
    static @Nullable JsonObject adaptAdditionalInformation(OpenAIResponsesResponse response) {
        if (response.output == null) return null;
        final Map<String, LLMClient.SourceItem> sourceItemsByUrl = new LinkedHashMap<>();
        response.output.stream()
            .filter(outputItem -> "web_search_call".equals(outputItem.type))
            .filter(outputItem -> outputItem.action != null && outputItem.action.sources != null)
            .flatMap(outputItem -> {
                // Every source from this call is tagged with the same list of queries that
                // produced it.
                final List<String> queries = getPerformedQueries(outputItem.action);
                return outputItem.action.sources.stream()
                    .filter(source -> source != null && StringUtils.isNotBlank(source.url))
                    .map(source -> adapt(source, queries));
            })
            .forEach(sourceItem -> {
                // The URL is normalized before keying so two spellings of one address collapse. On
                // a duplicate, the first item is kept and the second one's queries are merged into
                // it.
                sourceItem.url = WebSearchToolUtils.normalizeCompletionSourceUrl(sourceItem.url);
                sourceItemsByUrl.merge(sourceItem.url, sourceItem, (existingSourceItem, duplicateSourceItem) -> {
                    WebSearchToolUtils.mergePerformedQueries(existingSourceItem, duplicateSourceItem);
                    return existingSourceItem;
                });
            });
        response.output.stream()
            .filter(outputItem -> "message".equals(outputItem.type))
            .filter(outputItem -> outputItem.content != null)
            .flatMap(outputItem -> outputItem.content.stream())
            .filter(part -> "output_text".equals(part.type))
            .filter(part -> part.annotations != null)
            .flatMap(part -> part.annotations.stream())
            .filter(annotation -> annotation != null && StringUtils.isNotBlank(annotation.url))
            .forEach(annotation -> mergeAnnotation(sourceItemsByUrl, annotation));
        return WebSearchToolUtils.buildAdditionalInformationFromSourceItems(new ArrayList<>(sourceItemsByUrl.values()));
    }

    /**
     * `topLogProbs` is streamed without a null check, so it must be present, even if empty.
     */
    static LLMClient.DetailedLogProb adapt(OpenAIResponsesResponse.LogProbContent lpc) {
        final LLMClient.DetailedLogProb dlp = new LLMClient.DetailedLogProb();
        dlp.token = lpc.token;
        dlp.logProb = lpc.logProb;
        dlp.topLogProbs = lpc.topLogProbs.stream().map(OpenAIResponsesResponseAdapter::adapt).collect(Collectors.toList());
        return dlp;
    }

    private static LLMClient.SimpleLogProb adapt(OpenAIResponsesResponse.TopLogProbContent tlpc) {
        final LLMClient.SimpleLogProb slp = new LLMClient.SimpleLogProb();
        slp.token = tlpc.token;
        slp.logProb = tlpc.logProb;
        return slp;
    }

    /**
     * Prefers the non-blank entries of `queries`, then falls back to the single `query`, and
     * otherwise returns an empty list. For example, queries ["", " "] with query "x" gives ["x"],
     * and both missing gives [].
     */
    private static List<String> getPerformedQueries(OpenAIResponsesResponse.WebSearchAction action) {
        if (action == null) {
            return List.of();
        } else if (action.queries != null) {
            final List<String> queries = action.queries.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
            if (!queries.isEmpty()) {
                return queries;
            }
        }
        return StringUtils.isNotBlank(action.query) ? List.of(action.query) : List.of();
    }

    private static LLMClient.SourceItem adapt(OpenAIResponsesResponse.WebSearchSource source, List<String> queries) {
        return WebSearchToolUtils.buildWebSearchSourceItem(null, source.url, queries);
    }

    /**
     * The citation title fills both the title and the snippet, since the annotation carries no
     * separate excerpt.
     */
    private static LLMClient.SourceItem adapt(OpenAIResponsesResponse.Annotation annotation) {
        final LLMClient.SourceItem sourceItem = new LLMClient.SourceItem();
        sourceItem.type = "SIMPLE_DOCUMENT";
        sourceItem.title = annotation.title;
        sourceItem.textSnippet = annotation.title;
        sourceItem.url = annotation.url;
        addAnnotationData(sourceItem, annotation);
        return sourceItem;
    }

    /**
     * A URL already known from search results gains a title only if it had none. Every citation,
     * new or repeated, has its position data appended.
     */
    private static void mergeAnnotation(Map<String, LLMClient.SourceItem> sourceItemsByUrl, OpenAIResponsesResponse.Annotation annotation) {
        final String normalizedUrl = WebSearchToolUtils.normalizeCompletionSourceUrl(annotation.url);
        LLMClient.SourceItem sourceItem = sourceItemsByUrl.get(normalizedUrl);
        if (sourceItem == null) {
            sourceItem = adapt(annotation);
            sourceItem.url = normalizedUrl;
            sourceItemsByUrl.put(normalizedUrl, sourceItem);
        } else {
            if (StringUtils.isBlank(sourceItem.title) && StringUtils.isNotBlank(annotation.title)) {
                sourceItem.title = annotation.title;
                sourceItem.textSnippet = annotation.title;
            }
            addAnnotationData(sourceItem, annotation);
        }
    }

    /**
     * Records only the non-null type and index fields. An annotation with none of them adds
     * nothing, and `customData` is not even created. Each citation adds one entry to the
     * `openAIAnnotations` array, so a URL cited three times carries three entries.
     */
    private static void addAnnotationData(LLMClient.SourceItem sourceItem, OpenAIResponsesResponse.Annotation annotation) {
        final JsonObject annotationData = new JsonObject();
        if (annotation.type != null) annotationData.addProperty("type", annotation.type);
        if (annotation.startIndex != null) annotationData.addProperty("startIndex", annotation.startIndex);
        if (annotation.endIndex != null) annotationData.addProperty("endIndex", annotation.endIndex);
        if (!annotationData.entrySet().isEmpty()) {
            if (sourceItem.customData == null) {
                sourceItem.customData = new JsonObject();
            }
            final JsonArray annotations = sourceItem.customData.has("openAIAnnotations")
                ? sourceItem.customData.getAsJsonArray("openAIAnnotations")
                : new JsonArray();
            annotations.add(annotationData);
            // Re-adding the array is what attaches it the first time; when it already exists, this
            // stores the same array again.
            sourceItem.customData.add("openAIAnnotations", annotations);
        }
    }

    /**
     * Returns null rather than an empty list when there are no web search calls; otherwise one
     * entry per call, in output order.
     */
    static @Nullable List<LLMClient.LlmSideToolCall> adaptLlmSideToolCalls(OpenAIResponsesResponse response) {
        if (response.output == null) return null;
        final List<OpenAIResponsesResponse.OutputItem> callItems = response.output.stream()
            .filter(outputItem -> "web_search_call".equals(outputItem.type))
            .collect(Collectors.toList());
        if (callItems.isEmpty()) return null;
        return callItems.stream().map(OpenAIResponsesResponseAdapter::adaptWebSearchCall).collect(Collectors.toList());
    }

    /**
     * The tool input receives only the non-blank fields. `output` is set only when the action has
     * a sources list, with blank-URL sources dropped and each remaining source tagged with the
     * call's queries.
     */
    private static LLMClient.LlmSideToolCall adaptWebSearchCall(OpenAIResponsesResponse.OutputItem outputItem) {
        final LLMClient.LlmSideToolCall call = new LLMClient.LlmSideToolCall();
        call.toolName = "web_search";
        call.status = outputItem.status;
        call.providerCallId = outputItem.id;
        if (outputItem.action != null) {
            if (StringUtils.isNotBlank(outputItem.action.type)) {
                call.input.addProperty("action", outputItem.action.type);
            }
            final List<String> queries = getPerformedQueries(outputItem.action);
            if (!queries.isEmpty()) call.input.add("queries", JSON.toJsonElement(queries));
            if (StringUtils.isNotBlank(outputItem.action.url)) call.input.addProperty("url", outputItem.action.url);
            if (StringUtils.isNotBlank(outputItem.action.pattern)) call.input.addProperty("pattern", outputItem.action.pattern);
            if (outputItem.action.sources != null) {
                final List<LLMClient.SourceItem> sourceItems = outputItem.action.sources.stream()
                    .filter(source -> source != null && StringUtils.isNotBlank(source.url))
                    .map(source -> adapt(source, queries))
                    .collect(Collectors.toList());
                call.output = WebSearchToolUtils.buildLlmSideToolCallOutputFromSourceItems(sourceItems);
            }
        }
        return call;
    }

    /**
     * Counts every `web_search_call` item regardless of its status, and returns null instead of a
     * zero count when there are none.
     */
    public static @Nullable Map<String, LLMClient.UsageMetadata.LlmSideToolUsage> adaptLlmSideToolUse(OpenAIResponsesResponse response) {
        if (response.output == null) return null;
        final int webSearchCalls = (int)response.output.stream()
            .filter(outputItem -> "web_search_call".equals(outputItem.type))
            .count();
        if (webSearchCalls == 0) return null;
        final Map<String, LLMClient.UsageMetadata.LlmSideToolUsage> llmSideToolUse = new HashMap<>();
        llmSideToolUse.put("web_search", new LLMClient.UsageMetadata.LlmSideToolUsage(webSearchCalls));
        return llmSideToolUse;
    }

}
