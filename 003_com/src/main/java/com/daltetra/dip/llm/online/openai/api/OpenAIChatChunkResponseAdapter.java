/*
 * Turns a streamed OpenAI chat chunk into the generic LLMClient chunk, reading only the first
 * choice. adapt maps the text, log probabilities and tool-call fragments. getRefusal and
 * extractFinishReason read other parts of that same choice. When there are no choices, those two
 * return null, while adapt throws.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class OpenAIChatChunkResponseAdapter {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private OpenAIChatChunkResponseAdapter() {
    }

    public static LLMClient.StreamedCompletionResponseChunk adapt(OpenAIChatChunkResponse response) {
        if (response.choices == null || response.choices.isEmpty()) {
            throw new IllegalArgumentException("Empty chat chunk response");
        }
        // Choices after the first are ignored.
        OpenAIChatChunkResponse.Choice choice = response.choices.get(0);

        LLMClient.StreamedCompletionResponseChunk resp = new LLMClient.StreamedCompletionResponseChunk();
        // delta must be non-null. The text itself may be null, and it is copied as is.
        resp.text = choice.delta.content;
        if (choice.logProbs != null && choice.logProbs.content != null) {
            // Each log-prob entry goes through the non-streaming adapter, so both paths produce
            // the same shape.
            resp.logProbs = choice.logProbs.content.stream().map(OpenAIChatResponseAdapter::adapt).collect(Collectors.toList());
        }
        // When there are no tool calls, or the list is empty, toolCalls stays unset rather than
        // empty.
        if (choice.delta.toolCalls != null && !choice.delta.toolCalls.isEmpty()) {
            resp.toolCalls = choice.delta.toolCalls.stream().map(OpenAIChatChunkResponseAdapter::adapt).collect(Collectors.toList());
        }
        return resp;
    }
    
    @Nullable
    public static String getRefusal(OpenAIChatChunkResponse response) {
        if (response.choices == null || response.choices.isEmpty()) {
            return null;
        }
        OpenAIChatChunkResponse.Choice choice = response.choices.get(0);
        return choice.delta.refusal;
    }
    
    /**
     * Copies one fragment field by field into a FunctionToolCall. Fragments are not merged here,
     * so index and id carry through for later joining.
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
    
    @Nullable
    public static LLMClient.FinishReason extractFinishReason(OpenAIChatChunkResponse response) {
        if (response.choices == null || response.choices.isEmpty()) {
            return null;
        }
        OpenAIChatChunkResponse.Choice choice = response.choices.get(0);
        // A null finish reason returns null without reaching FinishReasonResponseAdapter.
        if (choice.finishReason == null) {
            return null;
        }
        return FinishReasonResponseAdapter.adapt(choice.finishReason);
    }
}
