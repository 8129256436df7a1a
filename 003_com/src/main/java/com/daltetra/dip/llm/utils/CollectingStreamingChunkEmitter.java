/*
 * Wraps an optional IStreamingChunkEmitter, forwarding every call to it, while recording streamed
 * "event" chunks as OutputEvent entries. Text chunks advance a running character offset, which is
 * stamped on each event, and are also buffered per blockRunId. When an AGENT_BLOCK_DONE event
 * names that block, its buffered text is attached as "outputText" to a copy of the event data.
 * getOutputEvents exposes the recorded events.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectingStreamingChunkEmitter implements IStreamingChunkEmitter {
    /**
     * May be null; forwarding is then skipped and isInterrupted reports false.
     */
    private final IStreamingChunkEmitter delegate;
    private final List<PromptStudio.ConversationMessage.OutputEvent> outputEvents = new ArrayList<>();
    private final Map<String, StringBuilder> outputTextByBlockRunId = new HashMap<>();
    /**
     * Total characters of all non-empty chunk text so far, including text with no blockRunId.
     */
    private int currentTextOffset;

    public CollectingStreamingChunkEmitter() {
        this(null);
    }

    public CollectingStreamingChunkEmitter(IStreamingChunkEmitter delegate) {
        this.delegate = delegate;
    }

    @Override
    public void initSuccess() {
        if (delegate != null) {
            delegate.initSuccess();
        }
    }

    @Override
    public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
        if (delegate != null) {
            // The delegate sees the chunk first, so if it throws, this chunk is not recorded.
            delegate.emitCompletionChunk(chunk);
        }

        if (chunk.text != null && !chunk.text.isEmpty()) {
            // Example: chunks "Hello" and "!" followed by an event give that event offset 6.
            currentTextOffset += chunk.text.length();
            if (chunk.blockRunId != null && !chunk.blockRunId.isEmpty()) {
                outputTextByBlockRunId
                        .computeIfAbsent(chunk.blockRunId, ignored -> new StringBuilder())
                        .append(chunk.text);
            }
        }

        // Text is counted before this check, so an event chunk's own text is included in its
        // offset.
        if ("event".equals(chunk.type)) {
            PromptStudio.ConversationMessage.OutputEvent outputEvent = new PromptStudio.ConversationMessage.OutputEvent();
            outputEvent.offset = currentTextOffset;
            outputEvent.eventKind = chunk.eventKind;
            outputEvent.eventData = withOutputText(chunk);
            outputEvents.add(outputEvent);
        }
    }

    private JsonObject withOutputText(LLMClient.StreamedCompletionResponseChunk chunk) {
        // Only AGENT_BLOCK_DONE events with data are enriched; every other event keeps its
        // original data object.
        if (!"AGENT_BLOCK_DONE".equals(chunk.eventKind) || chunk.eventData == null) {
            return chunk.eventData;
        }

        JsonObject execution = chunk.eventData.getAsJsonObject("execution");
        if (execution == null || !execution.has("blockRunId")) {
            return chunk.eventData;
        }

        // Removing the buffer attaches a block's text at most once, so a later done event for the
        // same id gets no outputText.
        StringBuilder outputText = outputTextByBlockRunId.remove(execution.get("blockRunId").getAsString());
        if (outputText == null || outputText.length() == 0) {
            return chunk.eventData;
        }

        // Works on a copy so the chunk's data, already passed to the delegate, stays unchanged.
        JsonObject eventData = chunk.eventData.deepCopy();
        eventData.addProperty("outputText", outputText.toString());
        return eventData;
    }

    @Override
    public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
        if (delegate != null) {
            delegate.emitCompletionFooter(footer);
        }
    }

    @Override
    public void emitEmulateStreamingInfoChunk(String message) throws Exception {
        if (delegate != null) {
            delegate.emitEmulateStreamingInfoChunk(message);
        }
    }

    @Override
    public void setInterruptCallback(AutoCloseable autoCloseable) {
        if (delegate != null) {
            delegate.setInterruptCallback(autoCloseable);
        }
    }

    @Override
    public boolean isInterrupted() {
        return delegate != null && delegate.isInterrupted();
    }

    public List<PromptStudio.ConversationMessage.OutputEvent> getOutputEvents() {
        // Returns the live internal list, not a copy.
        return outputEvents;
    }
}
