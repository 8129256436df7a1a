/*
 * Callback contract for streamed completion output: completion chunks, a footer, informational
 * messages for emulated streaming, a success signal, and an interrupt hook with an
 * interrupted-status query.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;

public interface IStreamingChunkEmitter {

    void initSuccess();
    void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception;
    void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception;
    void emitEmulateStreamingInfoChunk(String message) throws Exception;

    /**
     * Support for interrupting the stream.
     */
    void setInterruptCallback(AutoCloseable autoCloseable);
    boolean isInterrupted();
}
