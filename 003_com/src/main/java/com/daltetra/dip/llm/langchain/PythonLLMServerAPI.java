/*
 * Interface for a Python-hosted LLM server. It offers a one-shot completion, a streamed completion
 * fed to a consumer, and the kernel's log tail.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;

/**
 * Because it extends Closeable, the agent clients can release a dev server with closeQuietly.
 */
public interface PythonLLMServerAPI extends Closeable {
    CompletableFuture<LLMClient.SimpleCompletionResponse> processAsync(
            LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings);

    CompletableFuture<Integer> streamProcessAsync(
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer);

    SmartLogTail getKernelLog();
}
