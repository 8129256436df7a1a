/*
 * Converts a complete, non-streamed Anthropic chat response into the client's
 * SimpleCompletionResponse. The public adapt method walks the response's content parts several
 * times, once per kind of part. Text parts become the reply text, thinking parts become a
 * reasoning artifact, and the first signed thinking part becomes a memory fragment. Client
 * tool-use parts become function tool calls, and server-side web_search uses, paired with their
 * result parts by tool-use id, become search sources and LLM-side tool call records. Token usage
 * is copied over at the end, with prompt tokens combining plain, cache-creation and cache-read
 * input counts.
 */
package com.daltetra.dip.llm.online.anthropic.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCallInfo;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse.ServerToolUsePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse.TextPart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse.ThinkingPart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse.ToolUsePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse.WebSearchToolResultPart;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Static-only utility; the private constructor prevents instantiation.
 */
public class AnthropicChatResponseAdapter {

    private AnthropicChatResponseAdapter() {
    }

    /**
     * Throws IllegalArgumentException when content is null or empty, so every later stream over
     * response.content may assume a non-null list. Fields whose source parts are absent are left
     * unset rather than set to empty values.
     */
    public static LLMClient.SimpleCompletionResponse adapt(AnthropicChatResponse response) {
        if (response.content == null || response.content.isEmpty()) {
            throw new IllegalArgumentException("Empty chat response");
        }
        LLMClient.SimpleCompletionResponse resp = new LLMClient.SimpleCompletionResponse();
        resp.finishReason = FinishReasonResponseAdapter.adapt(response.stopReason);

        // Text parts are concatenated with no separator, in content order: parts "Hel" and "lo"
        // give "Hello". If no text part exists, or all are empty, resp.text is not assigned.
        String optionalText = response.content.stream()
                .filter(TextPart.class::isInstance)
                .map(TextPart.class::cast)
                .map(t -> t.text)
                .collect(Collectors.joining(""));
        if (!optionalText.isEmpty()) {
            resp.text = optionalText;
        }

        // Every thinking part contributes a TEXT source item, whether or not it carries a
        // signature.
        List<LLMClient.SourceItem> sourceItems = response.content.stream()
                .filter(ThinkingPart.class::isInstance)
                .map(ThinkingPart.class::cast)
                .map(AnthropicChatResponseAdapter::adapt)
                .toList();

        // Only signed thinking parts qualify for the memory fragment, because the signature is
        // what lets the reasoning be sent back later.
        List<ThinkingPart> thinkingParts = response.content.stream()
                .filter(ThinkingPart.class::isInstance).map(ThinkingPart.class::cast)
                .filter(t -> StringUtils.isNotEmpty(t.signature))
                .toList();
        
        if (thinkingParts.size() > 1) {
            logger.warn("Multiple thought signatures found in response; only using the first one.");
        }
        // The first signed part in content order is serialised whole, signature included, as
        // llmReasoning.
        if (!thinkingParts.isEmpty()) {
            resp.memoryFragment = new LLMClient.MemoryFragment();
            resp.memoryFragment.llmReasoning = JSON.toJsonObject(thinkingParts.get(0));
        }

        // The reasoning artifact, when present, is the only artifact; resp.artifacts is replaced
        // by a one-element list.
        if (!sourceItems.isEmpty()) {
            LLMClient.Artifact reasoningArtifact = new LLMClient.Artifact();
            reasoningArtifact.type = "REASONING";
            reasoningArtifact.parts = new ArrayList<>(sourceItems);
            resp.artifacts = List.of(reasoningArtifact);
        }

        List<LLMClient.AbstractToolCall> toolCalls = response.content.stream()
                .filter(ToolUsePart.class::isInstance)
                .map(ToolUsePart.class::cast)
                .map(AnthropicChatResponseAdapter::adapt)
                .collect(Collectors.toList());
        if (!toolCalls.isEmpty()) {
            resp.toolCalls = toolCalls;
        }

        @javax.annotation.Nullable JsonObject additionalInformation = adaptAdditionalInformation(response);
        if (additionalInformation != null) {
            resp.additionalInformation = additionalInformation;
        }

        // Prompt tokens are the sum of uncached, cache-write and cache-read input: 10 + 200 + 50
        // gives 260, and the total then adds output tokens.
        resp.promptTokens = DKUtils.safeAdd(response.usage.inputTokens, response.usage.cacheCreationInputTokens, response.usage.cacheReadInputTokens);
        resp.cacheWriteInputTokens = response.usage.cacheCreationInputTokens;
        resp.cacheReadInputTokens = response.usage.cacheReadInputTokens;
        resp.completionTokens = response.usage.outputTokens;
        resp.totalTokens = DKUtils.safeAdd(resp.promptTokens, resp.completionTokens);
        resp.llmSideToolUse = AnthropicChatChunkResponseAdapter.adaptLlmSideToolUse(response.usage.serverToolUse);
        resp.llmSideToolCalls = adaptLlmSideToolCalls(response);

        return resp;
    }

    /**
     * Maps a client-side tool use to a function call, re-serialising the input object to a JSON
     * string for the arguments field.
     */
    private static LLMClient.AbstractToolCall adapt(ToolUsePart tu) {
        FunctionToolCallInfo function = new FunctionToolCallInfo();
        function.name = tu.name;
        function.arguments = JSON.json(tu.input);

        FunctionToolCall ftc = new FunctionToolCall();
        ftc.id = tu.id;
        ftc.function = function;
        return ftc;
    }

    private static LLMClient.SourceItem adapt(ThinkingPart thinkingPart) {
        LLMClient.SourceItem sourceItem = new LLMClient.SourceItem();
        sourceItem.text = thinkingPart.thinking;
        sourceItem.type = "TEXT";
        return sourceItem;
    }

    /**
     * Collects web search sources for additionalInformation, attaching to each one the query of
     * the server tool use that produced it.
     */
    private static @javax.annotation.Nullable JsonObject adaptAdditionalInformation(AnthropicChatResponse response) {
        // Only web_search uses whose input has a primitive "query" are mapped; if two parts share
        // an id, the first query is kept.
        Map<String, String> queriesByToolUseId = response.content.stream()
                .filter(ServerToolUsePart.class::isInstance)
                .map(ServerToolUsePart.class::cast)
                .filter(part -> "web_search".equals(part.name))
                .filter(part -> part.input != null && part.input.has("query") && part.input.get("query").isJsonPrimitive())
                .collect(Collectors.toMap(part -> part.id,
                        part -> part.input.get("query").getAsString(),
                        (left, right) -> left));

        // Error results are skipped. A result whose toolUseIid has no matching query yields
        // sources with no query list, and sources lacking a non-blank url are dropped.
        List<LLMClient.SourceItem> sourceItems = response.content.stream()
                .filter(WebSearchToolResultPart.class::isInstance)
                .map(WebSearchToolResultPart.class::cast)
                .filter(part -> !part.isError())
                .flatMap(part -> part.contentAsWebSearchToolResultItems().stream()
                        .map(item -> adapt(item, queriesByToolUseId.get(part.toolUseIid))))
                .filter(sourceItem -> StringUtils.isNotBlank(sourceItem.url))
                .collect(Collectors.toList());

        return WebSearchToolUtils.buildAdditionalInformationFromSourceItems(sourceItems);
    }

    /**
     * A null query becomes a null query list rather than a list holding null.
     */
    private static LLMClient.SourceItem adapt(AnthropicChatResponse.WebSearchToolResultItem item, @javax.annotation.Nullable String query) {
        return WebSearchToolUtils.buildWebSearchSourceItem(item.title, item.url, query == null ? null : List.of(query));
    }

    /**
     * Builds one LLM-side call record per web_search server tool use, in content order, and
     * returns null instead of an empty list when there are none.
     */
    private static List<LLMClient.LlmSideToolCall> adaptLlmSideToolCalls(AnthropicChatResponse response) {
        // Results without a tool-use id are left out because no call could match them. With
        // duplicate ids the first result wins.
        Map<String, WebSearchToolResultPart> resultsByToolUseId = response.content.stream()
                .filter(WebSearchToolResultPart.class::isInstance)
                .map(WebSearchToolResultPart.class::cast)
                .filter(part -> part.toolUseIid != null)
                .collect(Collectors.toMap(part -> part.toolUseIid, part -> part, (left, right) -> left));

        List<LLMClient.LlmSideToolCall> calls = response.content.stream()
                .filter(ServerToolUsePart.class::isInstance)
                        .map(ServerToolUsePart.class::cast)
                        .filter(part -> "web_search".equals(part.name))
                .map(part -> adaptWebSearchCall(part, resultsByToolUseId.get(part.id)))
                .collect(Collectors.toList());

        return calls.isEmpty() ? null : calls;
    }

    /**
     * When no result matched, the call keeps its default status and output and records only the
     * tool name and query.
     */
    private static LLMClient.LlmSideToolCall adaptWebSearchCall(ServerToolUsePart toolUse, @javax.annotation.Nullable WebSearchToolResultPart result) {
        LLMClient.LlmSideToolCall call = new LLMClient.LlmSideToolCall();
        call.toolName = "web_search";

        // The query is recorded only when it is a non-blank primitive, stored as a one-element
        // "queries" array.
        if (toolUse.input != null && toolUse.input.has("query") && toolUse.input.get("query").isJsonPrimitive() && StringUtils.isNotBlank(toolUse.input.get("query").getAsString())) {
            call.input.add("queries", JSON.toJsonElement(List.of(toolUse.input.get("query").getAsString())));
        }
        if (result != null) {
            call.status = result.isError() ? "failed" : "completed";
            if (result.isError()) {
                if (result.content != null) {
                    // deepCopy keeps the call's output from sharing the JSON tree held by the
                    // response object.
                    call.output.add("error", result.content.deepCopy());
                }
            } else {
                List<LLMClient.SourceItem> sourceItems = result.contentAsWebSearchToolResultItems().stream()
                        .filter(item -> StringUtils.isNotBlank(item.url))
                        .map(item -> adapt(item, call.input.has("queries")
                                ? call.input.getAsJsonArray("queries").get(0).getAsString()
                                : null))
                        .collect(Collectors.toList());
                // The output object is replaced outright by the one built from the filtered
                // sources.
                call.output = WebSearchToolUtils.buildLlmSideToolCallOutputFromSourceItems(sourceItems);
            }
        }
        return call;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.anthropic.api");
}
