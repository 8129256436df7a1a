/*
 * Accumulates a streamed LLM completion chunk by chunk and relays each stream event to an
 * IStreamingChunkEmitter. onStreamStarted initialises the emitter; onStreamChunk appends text, log
 * probs and validation requests, merges tool calls by index and artifacts by id, then forwards the
 * raw chunk. onStreamComplete fills and closes the trace spans, stores the footer, runs both hooks
 * and emits the footer last. Afterwards buildSimpleCompletionResponseOrErrorFromSuccess combines
 * the footer with the accumulated state, while the interrupted variant builds from the accumulated
 * state alone. The span setters must be called before the stream events, or no trace events are
 * recorded.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;

public class StreamingConsumer implements LLMClient.StreamedCompletionResponseConsumer {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.utils.StreamingConsumer");

    /**
     * Concatenation of every non-null chunk text in arrival order; read by both build methods and
     * by the trace output.
     */
    final StringBuilder completeText = new StringBuilder();
    /**
     * Holds the last non-null memory fragment seen; a later chunk replaces an earlier one rather
     * than merging with it.
     */
    LLMClient.MemoryFragment memoryFragment;
    /**
     * Tool calls merged by index; entries are mutated in place as argument fragments arrive, and
     * this same list instance is placed in built responses.
     */
    final List<LLMClient.AbstractToolCall> completeToolCalls = new ArrayList<>();
    final List<LLMClient.ToolValidationRequest> completeToolValidationRequests = new ArrayList<>();
    final List<LLMClient.DetailedLogProb> allLogProbs = new ArrayList<>();
    final List<LLMClient.Artifact> completeArtifacts = new ArrayList<>();
    /**
     * Flipped once, so the first-chunk trace event is recorded at most once per consumer.
     */
    final MutableBoolean firstChunkReceived = new MutableBoolean(false);

    final IStreamingChunkEmitter emitter;
    /**
     * Runs before preResponseEmitHook, and both run before the footer is emitted; an exception
     * from either propagates out of onStreamComplete and the footer is not emitted.
     */
    final ExceptionUtils.ThrowingConsumer<LLMClient.StreamedCompletionResponseFooter, Exception> preEmitHook;
    final ExceptionUtils.ThrowingConsumer<LLMClient.SimpleCompletionResponseOrError, Exception> preResponseEmitHook;
    /**
     * Optional; when null, every span event, usage report and observation in this class is
     * skipped.
     */
    LLMClient.LLMMeshTraceSpan callSpan;
    LLMClient.LLMMeshTraceSpan trace;

    /**
     * Set only in onStreamComplete; while it is null, the success builder throws.
     */
    LLMClient.StreamedCompletionResponseFooter footer; // terminal chunk

    public StreamingConsumer(IStreamingChunkEmitter iStreamingChunkEmitter) {
        // The no-op lambdas keep both hooks non-null, so onStreamComplete can call them
        // unconditionally.
        this(iStreamingChunkEmitter, (footer) -> {}, (reponse) -> {});
    }

    public StreamingConsumer(IStreamingChunkEmitter iStreamingChunkEmitter, ExceptionUtils.ThrowingConsumer<LLMClient.StreamedCompletionResponseFooter, Exception> preEmitHook) {
        this(iStreamingChunkEmitter, preEmitHook, (footer) -> {});
    }

    /**
     * Build a StreamingConsumer from an IStreamingChunkEmitter
     * @param iStreamingChunkEmitter The emitter that will receive the events
     * @param preEmitHook A function that will be called before the final footer is emitted
     * @param preResponseEmitHook A function that will be called before the final response event is emitted
     */
    public StreamingConsumer(IStreamingChunkEmitter iStreamingChunkEmitter, ExceptionUtils.ThrowingConsumer<LLMClient.StreamedCompletionResponseFooter, Exception> preEmitHook, ExceptionUtils.ThrowingConsumer<LLMClient.SimpleCompletionResponseOrError, Exception> preResponseEmitHook) {
        this.preEmitHook = preEmitHook;
        this.preResponseEmitHook = preResponseEmitHook;
        this.emitter = iStreamingChunkEmitter;
    }

    /**
     * Build a SimpleCompletionResponseOrError from the streaming interrupted
     * @return The SimpleCompletionResponseOrError
     */
    public LLMClient.SimpleCompletionResponseOrError buildSimpleCompletionResponseOrErrorFromStreamingInterrupted() {
        // Marks the interruption on the call span, if one was set, before the partial response is
        // assembled.
        if (this.callSpan != null) {
            callSpan.withChildEvent("DKU_LLM_MESH_LLM_CALL_STREAM_INTERRUPTED");
        }
        // The partial response is marked ok but carries no finish reason, token counts or cost,
        // since those only arrive in a footer.
        LLMClient.SimpleCompletionResponseOrError scre = LLMClient.SimpleCompletionResponseOrError.blank();
        scre.ok = true;
        scre.text = this.completeText.toString();
        scre.memoryFragment = this.memoryFragment;
        scre.logProbs = this.allLogProbs;
        scre.toolCalls = this.completeToolCalls;
        scre.toolValidationRequests = this.completeToolValidationRequests;
        scre.artifacts = this.completeArtifacts;
        // The trace span receives the partial output and is closed here, so it records what had
        // streamed so far.
        if (trace != null) {
            LLMTracingUtils.setCompletionOutput(trace, scre);
            trace.close();
        }
        scre.trace = trace;
        return scre;
    }

    /**
     * Try to report costs from the error
     * @param e The error
     */
    public void tryReportCostsFromError(Exception e) {
        // Does nothing without a call span; otherwise usage derived from the error is attached to
        // it.
        if (callSpan != null) {
            LLMTracingUtils.addUsageMetadataFromError(callSpan, e);
        }
    }

    /**
     * Build a SimpleCompletionResponseOrError from the success
     * @return The SimpleCompletionResponseOrError
     */
    public LLMClient.SimpleCompletionResponseOrError buildSimpleCompletionResponseOrErrorFromSuccess() {
        // footer is assigned only in onStreamComplete, so calling this earlier, or after a stream
        // that ended without a footer, raises this exception.
        if (this.footer == null) {
            throw new IllegalStateException("Stream terminated unexpectedly.");
        }
        LLMClient.SimpleCompletionResponseOrError scre = LLMClient.SimpleCompletionResponseOrError.blank();
        scre.ok = true;
        if (footer.finishReason != null) {
            scre.finishReason = footer.finishReason;
        } else {
            // Keep the default finish reason of the blank response
            logger.debug(String.format("The streamed answer does not include a finish reason, defaulting to '%s'", scre.finishReason));
        }
        scre.promptTokens =  footer.promptTokens;
        scre.cacheReadInputTokens = footer.cacheReadInputTokens;
        scre.cacheWriteInputTokens = footer.cacheWriteInputTokens;
        scre.completionTokens = footer.completionTokens;
        scre.reasoningTokens = footer.reasoningTokens;
        scre.totalTokens = footer.totalTokens;
        scre.tokenCountsAreEstimated = footer.tokenCountsAreEstimated;
        scre.estimatedCost = footer.estimatedCost;
        // The tool-use data goes through copyLlmSideToolUse, unlike the other footer fields, which
        // are assigned directly.
        scre.llmSideToolUse = LLMClient.UsageMetadata.copyLlmSideToolUse(footer.llmSideToolUse);
        scre.additionalInformation = footer.additionalInformation;
        scre.llmSideToolCalls = footer.llmSideToolCalls;
        scre.contextUpsert = footer.contextUpsert;
        // The accumulated lists are handed over as the live instances, so changing them in the
        // response changes this consumer's state too.
        scre.artifacts = this.completeArtifacts;
        // onStreamComplete replaced footer.trace with this consumer's trace span, so this is the
        // local span, not the one the provider sent.
        scre.trace = footer.trace;
        scre.text = this.completeText.toString();
        scre.logProbs = this.allLogProbs;
        scre.toolCalls = this.completeToolCalls;
        scre.totalUsage = footer.totalUsage;
        scre.toolValidationRequests = this.completeToolValidationRequests;
        scre.memoryFragment = this.memoryFragment;
        return scre;
    }

    /**
     * Called when the stream has started
     */
    @Override
    public void onStreamStarted() throws Exception {
        logger.debug("Stream started");
        // Signals the emitter that the stream opened successfully, before any chunk is forwarded.
        emitter.initSuccess();
    }

    /**
     * Called when a new chunk is received
     * @param chunk The chunk
     */
    @Override
    public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
        if (!firstChunkReceived.booleanValue()) {
            logger.debug("First chunk received");
            if (this.callSpan != null) {
                callSpan.withChildEvent("DKU_LLM_MESH_LLM_CALL_STREAMED_FIRST_CHUNK");
            }
            firstChunkReceived.setValue(true);
        }
        // Each branch handles only the fields present in this chunk; absent fields leave the
        // accumulated state unchanged.
        if (chunk.toolCalls != null) {
            updateCompleteToolCalls(chunk.toolCalls);
        }
        if (chunk.toolValidationRequests != null) {
            completeToolValidationRequests.addAll(chunk.toolValidationRequests);
        }
        if (chunk.text != null) {
            completeText.append(chunk.text);
        }
        if (chunk.logProbs != null && !chunk.logProbs.isEmpty()) {
            allLogProbs.addAll(chunk.logProbs);
        }
        if (chunk.artifacts != null) {
            updateCompleteArtifacts(chunk.artifacts);
        }
        if (chunk.memoryFragment != null) {
            memoryFragment = chunk.memoryFragment;
        }
        // Forwarded unchanged after accumulation, so the emitter receives each delta rather than
        // the merged state.
        emitter.emitCompletionChunk(chunk);
    }

    /**
     * Called when the stream is complete
     * @param streamedCompletionResponseFooter The terminal chunk
     */
    @Override
    public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter streamedCompletionResponseFooter) throws Exception {
        logger.info("onStreamComplete: " + JSON.log(streamedCompletionResponseFooter));
        if (this.callSpan != null) {
            callSpan.withChildEvent("DKU_LLM_MESH_LLM_CALL_STREAMED_STREAM_COMPLETE");
        }
        // Response built only to fill the trace spans
        LLMClient.SimpleCompletionResponseOrError screForTrace = LLMClient.SimpleCompletionResponseOrError.blank();
        screForTrace.text = this.completeText.toString();
        screForTrace.toolCalls = completeToolCalls;
        screForTrace.toolValidationRequests = this.completeToolValidationRequests;
        screForTrace.additionalInformation = streamedCompletionResponseFooter.additionalInformation;
        screForTrace.llmSideToolCalls = streamedCompletionResponseFooter.llmSideToolCalls;
        screForTrace.llmSideToolUse = LLMClient.UsageMetadata.copyLlmSideToolUse(streamedCompletionResponseFooter.llmSideToolUse);
        // Only artifacts of type REASONING go into the trace output; all other artifacts are left
        // out.
        screForTrace.artifacts = completeArtifacts.stream().filter(x -> "REASONING".equals(x.type)).collect(Collectors.toList());
        screForTrace.ok = true;
        if (this.callSpan != null) {
            LLMTracingUtils.addLlmSideToolTrace(callSpan, screForTrace);
            // Usage is taken from the footer, so the call span's costs reflect the provider's
            // final counts.
            callSpan.usageMetadata = new LLMClient.UsageMetadata(streamedCompletionResponseFooter);
        }
        if (this.trace != null) {
            LLMTracingUtils.setCompletionOutput(this.trace, screForTrace);
        }
        // Spans are closed only after their outputs and usage are set; the call span is closed
        // before the trace span.
        if (callSpan != null) {
            callSpan.close();
        }
        if (this.trace != null) {
            this.trace.close();
        }
        if (callSpan != null && streamedCompletionResponseFooter.trace != null) {
            callSpan.addObservation(streamedCompletionResponseFooter.trace);
        }

        this.footer = streamedCompletionResponseFooter;
        footer.trace = trace;
        preEmitHook.accept(footer);
        preResponseEmitHook.accept(buildSimpleCompletionResponseOrErrorFromSuccess());
        // The footer is emitted last, after both hooks have seen the final state.
        emitter.emitCompletionFooter(footer);
    }

    public void setCallSpan(LLMClient.LLMMeshTraceSpan callSpan) {
        this.callSpan = callSpan;
    }

    public void setTraceSpan(LLMClient.LLMMeshTraceSpan trace) {
        this.trace = trace;
    }

    /**
     * A call with a null index is appended as a separate entry; one whose index matches an
     * existing entry is merged into the first such entry. Example: index 0 with name f and
     * arguments {"a" followed by index 0 with arguments :1} yields one call, f, with arguments
     * {"a":1}.
     */
    private void updateCompleteToolCalls(List<LLMClient.AbstractToolCall> toolCalls) {
        for (LLMClient.AbstractToolCall toolCallChunk : toolCalls) {
            if (toolCallChunk.index == null) {
                this.completeToolCalls.add(toolCallChunk);
                continue;
            }
            Optional<LLMClient.AbstractToolCall> toolCall = this.completeToolCalls.stream().filter(x -> toolCallChunk.index.equals(x.index)).findFirst();
            if (toolCall.isEmpty()) {
                this.completeToolCalls.add(toolCallChunk);
                continue;
            }
            mergeToolCallData(toolCall.get(), toolCallChunk);
        }
    }

    private void mergeToolCallData(LLMClient.AbstractToolCall existingToolCall, LLMClient.AbstractToolCall toolCallChunk) {
        // The first non-null id wins; later ids are ignored.
        if (existingToolCall.id == null && toolCallChunk.id != null) {
            existingToolCall.id = toolCallChunk.id;
        }
        // Name and arguments are merged only when both sides are function calls; for other types
        // only the id is merged.
        if (existingToolCall instanceof LLMClient.FunctionToolCall && toolCallChunk instanceof LLMClient.FunctionToolCall) {
            LLMClient.FunctionToolCall existingFunctionToolCall = (LLMClient.FunctionToolCall) existingToolCall;
            LLMClient.FunctionToolCall functionToolCallChunk = (LLMClient.FunctionToolCall) toolCallChunk;
            if (functionToolCallChunk.function != null) {
                if (existingFunctionToolCall.function == null) {
                    // The chunk's function object is adopted by reference, and later fragments
                    // mutate it.
                    existingFunctionToolCall.function = functionToolCallChunk.function;
                } else {
                    // The first non-empty name is kept; later names do not replace it.
                    if (StringUtils.isEmpty(existingFunctionToolCall.function.name) && !StringUtils.isEmpty(functionToolCallChunk.function.name)) {
                        existingFunctionToolCall.function.name = functionToolCallChunk.function.name;
                    }
                    if (!StringUtils.isEmpty(functionToolCallChunk.function.arguments)) {
                        // A null argument string is treated as empty, so concatenation never
                        // produces the text null.
                        if (existingFunctionToolCall.function.arguments == null) {
                            existingFunctionToolCall.function.arguments = "";
                        }
                        existingFunctionToolCall.function.arguments += functionToolCallChunk.function.arguments;
                    }
                }
            }
        }
    }

    /**
     * Artifacts follow the same pattern as tool calls, keyed by id instead of index.
     */
    private void updateCompleteArtifacts(List<LLMClient.Artifact> artifacts) {
        for (LLMClient.Artifact artifactChunk : artifacts) {
            if (artifactChunk.id == null) {
                this.completeArtifacts.add(artifactChunk);
                continue;
            }
            Optional<LLMClient.Artifact> artifact = this.completeArtifacts.stream().filter(x -> artifactChunk.id.equals(x.id)).findFirst();
            if (artifact.isEmpty()) {
                this.completeArtifacts.add(artifactChunk);
                continue;
            }
            mergeArtifactData(artifact.get(), artifactChunk);
        }
    }

    private void mergeArtifactData(LLMClient.Artifact existingArtifact, LLMClient.Artifact artifactChunk) {
        // Unlike tool-call names, each later non-empty name, description or type overwrites the
        // earlier value.
        if (!StringUtils.isEmpty(artifactChunk.name)) {
            existingArtifact.name = artifactChunk.name;
        }
        if (!StringUtils.isEmpty(artifactChunk.description)) {
            existingArtifact.description = artifactChunk.description;
        }
        if (!StringUtils.isEmpty(artifactChunk.type)) {
            existingArtifact.type = artifactChunk.type;
        }
        // A chunk without parts leaves the existing parts list as it is.
        if (artifactChunk.parts == null) {
            return;
        }
        if (existingArtifact.parts == null) {
            existingArtifact.parts = new ArrayList<>();
        } else {
            // The existing parts are copied into a new list before any change, so the list object
            // first taken from a chunk is never modified itself.
            existingArtifact.parts = new ArrayList<>(existingArtifact.parts);
        }
        for (LLMClient.SourceItem itemChunk : artifactChunk.parts) {
            // Parts are keyed by index; a part without one is always appended.
            if (itemChunk.index == null) {
                existingArtifact.parts.add(itemChunk);
                continue;
            }
            Optional<LLMClient.SourceItem> sourceItem = existingArtifact.parts.stream().filter(ssi -> itemChunk.index.equals(ssi.index)).findFirst();
            if (sourceItem.isEmpty()) {
                existingArtifact.parts.add(itemChunk);
                continue;
            }
            // Aggregatable parts are folded into the matching entry. Otherwise the old entry is
            // removed and the new one appended, which moves it to the end: parts [A at 0, B at 1]
            // plus a non-aggregatable part at 0 become [B at 1, new part at 0].
            if (itemChunk.canBeAggregated()) {
                sourceItem.get().aggregate(itemChunk);
            } else {
                existingArtifact.parts.remove(sourceItem.get());
                existingArtifact.parts.add(itemChunk);
            }
        }
    }
}
