/*
 * Adapts streamed LLM completion output to a server-sent-events stream. Each chunk is serialized
 * to JSON and sent as a "completion-chunk" event, the footer as "completion-end", and
 * emulated-streaming notices as "no-streaming" with the raw message. Interruption is shared with
 * the SSE side: isInterrupted reports its state, and a registered AutoCloseable is closed when
 * that side interrupts.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class StreamingChunkEmitter implements IStreamingChunkEmitter {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.utils.StreamingChunkEmitter");

    public final MiniSSEEmitter miniSSEEmitter;

    public StreamingChunkEmitter(MiniSSEEmitter miniSSEEmitter) {
        this.miniSSEEmitter = miniSSEEmitter;
    }

    @Override
    public void initSuccess() {
        this.miniSSEEmitter.initSuccess();
    }

    @Override
    public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
        // Only chunks of type "event" are sent urgently; every other chunk type takes the
        // non-urgent path, like the footer.
        boolean urgent = "event".equals(chunk.type);
        this.miniSSEEmitter.sendEventWithData("completion-chunk", JSON.json(chunk), urgent);
    }

    @Override
    public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
        this.miniSSEEmitter.sendEventWithData("completion-end", JSON.json(footer), false);
    }

    @Override
    public void emitEmulateStreamingInfoChunk(String message) throws Exception {
        this.miniSSEEmitter.sendEventWithData("no-streaming", message, false);
    }

    @Override
    public void setInterruptCallback(AutoCloseable autoCloseable) {
        // close() may throw checked exceptions that the callback cannot declare, so any failure is
        // rethrown unchanged through sneakyThrow. The log line runs first, so it appears even when
        // closing fails.
        this.miniSSEEmitter.setInterruptCallback(() -> {
            try {
                logger.info("streaming interrupted");
                autoCloseable.close();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    public void handleRefusalStreamingMode(String llmId, LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
        // Nothing to do
    }

    @Override
    public boolean isInterrupted() {
        return this.miniSSEEmitter.isInterrupted();
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

}
