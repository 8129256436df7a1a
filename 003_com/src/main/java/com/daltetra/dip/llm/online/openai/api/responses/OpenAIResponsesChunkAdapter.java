/*
 * Converts parsed stream event objects into the client-neutral StreamedCompletionResponseChunk and
 * StreamedCompletionResponseFooter. Each static method handles one event kind, and processStream
 * chooses the method by event type. Text, reasoning-summary and argument deltas become incremental
 * chunks. The final response event yields an encrypted-reasoning chunk and a footer that carries
 * the finish reason, LLM-side tool data and token usage. Tool-call chunks carry the output index,
 * and argument deltas carry nothing else that identifies their call.
 */
package com.daltetra.dip.llm.online.openai.api.responses;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class OpenAIResponsesChunkAdapter {
    /**
     * A null delta throws, but an empty string passes through. logProbs is set only when the chunk
     * has at least one entry; otherwise it keeps the chunk's default.
     */
    public static LLMClient.StreamedCompletionResponseChunk adaptOutputTextDelta(OpenAIResponsesChunk.OutputTextDeltaChunk chunk) {
        if (chunk.delta == null) {
            throw new IllegalArgumentException("Empty chat chunk response");
        }
        LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
        resp.text = chunk.delta;
        if (chunk.logprobs != null && !chunk.logprobs.isEmpty()) {
            resp.logProbs = chunk.logprobs.stream().map(OpenAIResponsesResponseAdapter::adapt).collect(Collectors.toList());
        }
        return resp;
    }

    /**
     * Wraps one summary fragment as a REASONING artifact with a single TEXT part. The part index
     * comes from summaryIndex, so fragments of different summaries in the same item stay distinct.
     * The artifact id is the item id, which may be null.
     */
    public static LLMClient.StreamedCompletionResponseChunk adaptReasoningSummaryDelta(OpenAIResponsesChunk.ReasoningSummaryDeltaChunk chunk) {
        if (chunk.delta == null) {
            throw new IllegalArgumentException("Empty reasoning summary chunk");
        }
        LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
        resp.artifacts = new ArrayList<>();
    
        LLMClient.Artifact artifact = new LLMClient.Artifact();
        artifact.id = chunk.id;
        artifact.type = "REASONING";
        artifact.parts = new ArrayList<>();
        LLMClient.SourceItem reasoningSummary = new LLMClient.SourceItem();
        reasoningSummary.type = "TEXT";
        reasoningSummary.text = chunk.delta;
        reasoningSummary.index = chunk.summaryIndex;
        artifact.parts.add(reasoningSummary);
        resp.artifacts.add(artifact);
        return resp;
    }

    /**
     * Only the first output item of type "reasoning" is examined. When it has non-empty
     * encryptedContent, the whole item is serialised to JSON into memoryFragment.llmReasoning. A
     * null output list gives the empty chunk. A missing reasoning item or empty content gives a
     * fresh chunk with nothing set.
     */
    public static LLMClient.StreamedCompletionResponseChunk adaptEncryptedReasoning(OpenAIResponsesChunk.FinalResponse chunk) {
        if (chunk.response == null) {
            throw new IllegalArgumentException("Empty final chunk");
        }
        if (chunk.response.output == null) {
            return LLMClient.StreamedCompletionResponseChunk.empty();
        }
        LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
        OpenAIResponsesResponse.OutputItem outputItem = chunk.response.output.stream().filter(o -> o.type.equals("reasoning")).findFirst().orElse(null);
        if (outputItem != null && StringUtils.isNotEmpty(outputItem.encryptedContent)) {
            resp.memoryFragment = new LLMClient.MemoryFragment();
            resp.memoryFragment.llmReasoning = JSON.toJsonObject(outputItem);
        }
        return resp;
    }

    /**
     * Opens a tool call with its name, initial arguments and call_id. ftc.index is the output
     * index, which is the only value a later argument delta shares with this chunk.
     */
    public static LLMClient.StreamedCompletionResponseChunk adaptFunctionCall(OpenAIResponsesChunk.OutputItemAdded item) {
        LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
        LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();

        function.name = item.item.name;
        function.arguments = item.item.arguments;

        LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
        ftc.index = item.outputIndex;
        ftc.id = item.item.call_id;
        ftc.function = function;

        resp.toolCalls = List.of(ftc);
        return resp;
    }

    /**
     * Carries just an arguments fragment and the output index. There is no id or name, so the
     * fragment can only be joined to its call through the index set by adaptFunctionCall.
     */
    public static LLMClient.StreamedCompletionResponseChunk adaptFunctionCallDelta(OpenAIResponsesChunk.FunctionCallArgumentsDelta chunk) {
        LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
        LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();
        function.arguments = chunk.delta;

        LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
        ftc.index = chunk.outputIndex;
        ftc.function = function;

        resp.toolCalls = List.of(ftc);
        return resp;
    }

    /**
     * Uses the final event's own type field as the event type for the finish reason.
     */
    public static LLMClient.StreamedCompletionResponseFooter adaptFooter(OpenAIResponsesChunk.FinalResponse responseChunk) {
        return adaptFooter(responseChunk, responseChunk.type);
    }

    /**
     * eventType may be null and is passed on unchanged to adaptFinishReason. Token counts are
     * copied only when usage is present; otherwise every count keeps the footer's default.
     */
    public static LLMClient.StreamedCompletionResponseFooter adaptFooter(OpenAIResponsesChunk.FinalResponse responseChunk, @Nullable String eventType) {
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();

        footer.finishReason = OpenAIResponsesResponseAdapter.adaptFinishReason(responseChunk.response, eventType);
        footer.additionalInformation = OpenAIResponsesResponseAdapter.adaptAdditionalInformation(responseChunk.response);
        footer.llmSideToolCalls = OpenAIResponsesResponseAdapter.adaptLlmSideToolCalls(responseChunk.response);
        if (responseChunk.response.usage != null) {
            OpenAIResponsesResponse.Usage usage = responseChunk.response.usage;
            footer.promptTokens = usage.inputTokens;
            footer.cacheReadInputTokens = usage.getCachedTokens();
            footer.cacheWriteInputTokens = usage.getCacheWriteTokens();
            footer.completionTokens = usage.outputTokens;
            footer.reasoningTokens = usage.getReasoningTokens();
            footer.totalTokens = usage.totalTokens;
        }

        footer.llmSideToolUse = OpenAIResponsesResponseAdapter.adaptLlmSideToolUse(responseChunk.response);

        return footer;
    }
}
