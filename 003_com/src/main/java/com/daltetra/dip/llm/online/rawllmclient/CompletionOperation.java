/*
 * Declares the completion step that a raw client runs over a transport, in blocking and streaming
 * forms, with an optional hook for recording web-search timings.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface CompletionOperation {

    /**
     * Takes both the model handle and a separate model id, and returns the whole response at once;
     * the headers passed in are already resolved by the caller.
     */
    LLMClient.SimpleCompletionResponse complete(RawLLMTransport transport,
                                                LLMModelHandle.Model model,
                                                String modelId,
                                                List<LLMClient.ChatMessage> messages,
                                                Map<String, String> additionalHeaders,
                                                CoreCompletionSettings coreConfig) throws IOException;

    /**
     * Unlike complete, takes no model id and gives results through the consumer instead of a
     * return value.
     */
    void stream(LLMClient.StreamedCompletionResponseConsumer responseConsumer,
                RawLLMTransport transport,
                LLMModelHandle.Model model,
                List<LLMClient.ChatMessage> messages,
                Map<String, String> additionalHeaders,
                CoreCompletionSettings coreConfig) throws Exception;

    /**
     * The default does nothing, so an implementation that never runs web searches can leave the
     * footer as it is.
     */
    default void applyWebSearchTimings(LLMClient.StreamedCompletionResponseFooter footer, Map<String, Long> searchStartedAtMs, Map<String, Long> searchEndedAtMs) {}
}
