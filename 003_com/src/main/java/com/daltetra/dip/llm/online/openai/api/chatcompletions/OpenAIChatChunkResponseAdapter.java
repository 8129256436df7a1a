package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers that turn streamed chunks into client objects. Each one reads only the first
 * choice.
 */
@RoutinelyUsedInExtensionCode
public class OpenAIChatChunkResponseAdapter {
    private OpenAIChatChunkResponseAdapter() {

    }

    @RoutinelyUsedInExtensionCode
    public static LLMClient.StreamedCompletionResponseChunk adapt(OpenAIChatChunkResponse response) {
        // The other helpers return null on a chunk without choices, but this one throws. Callers
        // must skip such chunks first.
        if (response.choices == null || response.choices.isEmpty()) {
            throw new IllegalArgumentException("Empty chat chunk response");
        }
        // we only support 1 answer
        OpenAIChatChunkResponse.Choice choice = response.choices.get(0);
        LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
        // delta is dereferenced with no null check, here and in getRefusal, so every choice must
        // carry one.
        resp.text = OpenAIChatContentText.extract(choice.delta.content);
        if (choice.logProbs != null && choice.logProbs.content != null) {
            resp.logProbs = choice.logProbs.content
                    .stream()
                    .map(OpenAIChatResponseAdapter::adapt)
                    .collect(Collectors.toList());
        }
        // An empty tool call list leaves resp.toolCalls unset instead of empty.
        if (choice.delta.toolCalls != null && !choice.delta.toolCalls.isEmpty()) {
            resp.toolCalls = choice.delta.toolCalls.stream().map(OpenAIChatChunkResponseAdapter::adapt).collect(Collectors.toList());
        }
        // Reasoning text becomes a REASONING artifact keyed by the chunk id, holding one TEXT part
        // at index 0. Each chunk that has reasoning yields its own artifact.
        String reasoning = OpenAIChatContentText.extract(choice.delta.reasoning_content);
        if (reasoning != null) {
            if (resp.artifacts == null) {
                resp.artifacts = new ArrayList<>();
            }
            LLMClient.Artifact artifact = new LLMClient.Artifact();
            artifact.id = response.id;
            artifact.type = "REASONING";
            artifact.parts = new ArrayList<>();
            LLMClient.SourceItem reasoningSummary = new LLMClient.SourceItem();
            reasoningSummary.type = "TEXT";
            reasoningSummary.index = 0;
            reasoningSummary.text = reasoning;
            artifact.parts.add(reasoningSummary);
            resp.artifacts.add(artifact);
        }
        return resp;
    }

    @RoutinelyUsedInExtensionCode
    public static @Nullable String getRefusal(OpenAIChatChunkResponse response) {
        if (response.choices == null || response.choices.isEmpty()) {
            return null;
        }
        // we only support 1 answer
        OpenAIChatChunkResponse.Choice choice = response.choices.get(0);
        return choice.delta.refusal;
    }

    /**
     * Copies a tool call fragment field by field. function must be non-null.
     */
    private static LLMClient.AbstractToolCall adapt(OpenAIChatChunkResponse.PartialToolCall tc) {
        LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();
        function.name = tc.function.name;
        function.arguments = tc.function.arguments;
        LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
        ftc.index = tc.index;
        ftc.id = tc.id;
        ftc.function = function;
        return ftc;
    }

    @RoutinelyUsedInExtensionCode
    public static LLMClient.@Nullable FinishReason extractFinishReason(OpenAIChatChunkResponse response) {
        if (response.choices == null || response.choices.isEmpty()) {
            return null;
        }
        // we only support 1 answer
        OpenAIChatChunkResponse.Choice choice = response.choices.get(0);
        // A chunk without a finish reason yields null, which the stream loop treats as no change.
        if (choice.finishReason == null) {
            return null;
        }
        return FinishReasonResponseAdapter.adapt(choice.finishReason);
    }
}
