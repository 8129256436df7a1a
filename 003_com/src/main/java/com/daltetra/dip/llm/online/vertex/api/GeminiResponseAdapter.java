/*
 * Converts a list of Gemini chat responses into one SimpleCompletionResponse. adapt keeps only the
 * first candidate of each response and derives from their parts the answer text, function tool
 * calls, a memory fragment from the first thought signature, and a REASONING artifact built from
 * thought text. adaptGrounding and adaptGroundingSources then turn grounding metadata into
 * web-search sources, one web_search side tool call and its usage count. Last come the finish
 * reason and the token counts summed over all responses.
 */
package com.daltetra.dip.llm.online.vertex.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.MessagePart;
import com.daltetra.dip.llm.online.vertex.api.GeminiResponse.ChatCandidate;
import com.daltetra.dip.llm.online.vertex.api.GeminiResponse.ChatResponses;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class GeminiResponseAdapter {

    public static LLMClient.SimpleCompletionResponse adapt(ChatResponses rcrs) {

        LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
        if (rcrs.stream().anyMatch(r -> r.candidates.size() > 1)) {
            logger.warn("Received a response containing multiple candidates. Ignoring all but the first candidate.");
        }
        // Responses with no candidates are dropped here, but they still count toward the token
        // sums at the end.
        final List<ChatCandidate> validCandidates =
            rcrs.stream()
                .filter(r -> !r.candidates.isEmpty())
                .map(r -> r.candidates.get(0))
                .toList();
        // A part counts as answer text when thought is null or false. Parts are joined with a
        // blank line inside a candidate, and candidates are concatenated with no separator: parts
        // "Hi","there" then "!" give "Hi\n\nthere!".
        ret.text = validCandidates.stream()
            .map(c -> c.content.parts
                .stream()
                .filter(p -> p.thought == null || !p.thought)
                .map(p -> p.text)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("\n\n")))
            .collect(Collectors.joining());

        // Each functionCall part becomes a tool call, kept in candidate order and then part order.
        ret.toolCalls = validCandidates.stream()
                .map(c -> c.content.parts.stream()
                .filter(p -> p.functionCall != null)
                .map(GeminiResponseAdapter::adapt)
                .collect(Collectors.toList()))
                .toList()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Any part with a non-empty signature is collected, thought or not; the whole first part
        // is serialized as JSON into the memory fragment.
        List<MessagePart> thoughtSignatureMessageParts = validCandidates.stream()
            .flatMap(c -> c.content.parts.stream())
            .filter(p -> StringUtils.isNotEmpty(p.thoughtSignature))
            .toList();
        if (thoughtSignatureMessageParts.size() > 1) {
            logger.warn("Multiple thought signatures found in candidates; only using the first one.");
        }
        if (! thoughtSignatureMessageParts.isEmpty()) {
            ret.memoryFragment = new LLMClient.MemoryFragment();
            ret.memoryFragment.llmReasoning = JSON.toJsonObject(thoughtSignatureMessageParts.get(0));
        }

        // Only parts whose thought is true are used, and parts that are exactly "\n\n" are
        // skipped. Candidates whose thought text is empty are removed.
        List<String> reasoningSummary = validCandidates.stream()
            .map(c -> c.content.parts.stream()
                .filter(p -> p.thought != null && p.thought)
                .map(p -> p.text)
                .filter(Objects::nonNull)
                .filter(text -> ! text.equals("\n\n")) // Skip separator-only parts.
                .collect(Collectors.joining("\n\n")))
            .filter(p -> ! p.isEmpty())
            .toList();
        if (! reasoningSummary.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Summaries from different candidates are appended with no separator between them.
            for (String reasoning : reasoningSummary) {
                if (! reasoning.isEmpty()) {
                    sb.append(reasoning);
                }
            }
            if (! sb.isEmpty()) {
                LLMClient.SourceItem sourceItem = new LLMClient.SourceItem();
                sourceItem.type = "TEXT";
                sourceItem.text = sb.toString();
                LLMClient.Artifact reasoningArtifact = new LLMClient.Artifact();
                // The list is not empty at this point, because reasoning text came from at least
                // one of its candidates.
                reasoningArtifact.id = rcrs.responseId();
                reasoningArtifact.type = "REASONING";
                reasoningArtifact.parts.add(sourceItem);
                if (ret.artifacts == null) {
                    ret.artifacts = new ArrayList<>();
                }
                ret.artifacts.add(reasoningArtifact);
            }
        }

        adaptGrounding(ret, validCandidates);

        // The last candidate with a non-null finishReason decides the result.
        for (var c : validCandidates) {
            var reason = c.finishReason;
            if (reason != null) {
                ret.finishReason = FinishReasonResponseAdapter.adapt(reason);
            }
        }

        // completionTokens adds thought tokens to candidate tokens, so 10 candidate and 5 thought
        // tokens give 15. totalTokens is the reported sum, not recomputed.
        ret.promptTokens = rcrs.stream().mapToInt(r -> r.usageMetadata.promptTokenCount).sum();
        ret.completionTokens = rcrs.stream().mapToInt(r -> r.usageMetadata.candidatesTokenCount).sum();
        ret.completionTokens += rcrs.stream().mapToInt(r -> r.usageMetadata.thoughtsTokenCount).sum();
        ret.totalTokens = rcrs.stream().mapToInt(r -> r.usageMetadata.totalTokenCount).sum();

        return ret;

    }

    /**
     * Queries are deduplicated in first-seen order.
     */
    private static void adaptGrounding(LLMClient.SimpleCompletionResponse ret, List<ChatCandidate> candidates) {
        List<String> queries = candidates.stream()
            .filter(candidate -> candidate.groundingMetadata != null)
            .flatMap(candidate -> candidate.groundingMetadata.webSearchQueries.stream())
            .distinct()
            .toList();
        List<LLMClient.SourceItem> sources = adaptGroundingSources(candidates, queries);

        // additionalInformation is set even when no sources are found, because this runs before
        // the early return.
        ret.additionalInformation = WebSearchToolUtils.buildAdditionalInformationFromSourceItems(sources);
        if (queries.isEmpty() && sources.isEmpty()) {
            return;
        }

        // A single side tool call stands for all queries. Its usage count is the number of
        // distinct queries.
        LLMClient.LlmSideToolCall call = new LLMClient.LlmSideToolCall();
        call.toolName = "web_search";
        call.status = "completed";
        call.input.add("queries", JSON.toJsonElement(queries));
        call.output = WebSearchToolUtils.buildLlmSideToolCallOutputFromSourceItems(sources);
        ret.llmSideToolCalls = List.of(call);

        ret.llmSideToolUse = new HashMap<>();
        ret.llmSideToolUse.put("web_search", new LLMClient.UsageMetadata.LlmSideToolUsage(queries.size()));
    }

    /**
     * Each grounding chunk with a non-blank web uri gives one source. Every source receives the
     * same full query list, whichever query produced it.
     */
    private static List<LLMClient.SourceItem> adaptGroundingSources(List<ChatCandidate> candidates, List<String> queries) {
        List<LLMClient.SourceItem> sources = new ArrayList<>();
        for (var candidate : candidates) {
            if (candidate.groundingMetadata == null) {
                continue;
            }
            for (int index = 0; index < candidate.groundingMetadata.groundingChunks.size(); index++) {
                var chunk = candidate.groundingMetadata.groundingChunks.get(index);
                if (chunk.web == null || StringUtils.isBlank(chunk.web.uri)) {
                    continue;
                }
                sources.add(WebSearchToolUtils.buildWebSearchSourceItem(
                    null,
                    chunk.web.uri,
                    queries
                ));
            }
        }
        return sources;
    }

    /**
     * arguments is left unset when args is null; otherwise args are serialized to a JSON string.
     */
    private static LLMClient.AbstractToolCall adapt(GeminiQuery.MessagePart toolCallPart) {
        LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();
        function.name = toolCallPart.functionCall.name;

        if (toolCallPart.functionCall.args != null) {
            function.arguments = JSON.json(toolCallPart.functionCall.args);
        }

        LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
        // Fall back to the function name when no id is returned for the tool call
        ftc.id = StringUtils.defaultIfEmpty(toolCallPart.functionCall.id, toolCallPart.functionCall.name);
        ftc.function = function;
        // A per-call signature is stored under "thoughtSignature", separate from the memory
        // fragment built in adapt.
        if (StringUtils.isNotEmpty(toolCallPart.thoughtSignature)) {
            ftc.llmReasoning = new JsonObject();
            ftc.llmReasoning.addProperty("thoughtSignature", toolCallPart.thoughtSignature);
        }
        return ftc;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.vertex.gemini");
}
