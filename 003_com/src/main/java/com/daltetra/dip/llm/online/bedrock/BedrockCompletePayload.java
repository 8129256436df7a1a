/*
 * Carries one completion request body, either a message list or a single prompt string, plus HTTP
 * headers. Each convenience constructor sets the unused body field to null and, when no headers
 * are given, uses an empty Map.of().
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record BedrockCompletePayload(@Nullable List<LLMClient.ChatMessage> messages, @Nullable String prompt, Map<String, String> customHeaders) {
    public BedrockCompletePayload(List<LLMClient.ChatMessage> messages) {
        this(messages, null, Map.of());
    }
    public BedrockCompletePayload(List<LLMClient.ChatMessage> messages, Map<String, String> customHeaders) {
        this(messages, null, customHeaders);
    }
    public BedrockCompletePayload(String prompt) {
        this(null, prompt, Map.of());
    }
    public BedrockCompletePayload(String prompt, Map<String, String> customHeaders) {
        this(null, prompt, customHeaders);
    }
}
