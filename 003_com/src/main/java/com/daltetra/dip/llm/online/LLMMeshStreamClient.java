/*
 * Runs one completion query against an LLM client and delivers the answer to a chunk emitter,
 * using either true streaming or emulated streaming. streamComplete picks the path through
 * useEmulatedStreaming, then adds the response's usage to a running total kept on the instance.
 * The streaming path first runs the query guardrails, which may fail the query, update it, or
 * answer in place of the LLM. It then chains a memory-fragment filter, the guardrail chunk handler
 * and a StreamingConsumer between the LLM client and the emitter. The emulated path runs a
 * NonParallelLLMClient and replays its whole response as one content chunk followed by a footer.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.governance.GuardrailRunner.CompletionQueryGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.GuardrailContext;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.RefusalException;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFilter;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.LLMClient.TotalUsage;
import com.daltetra.dip.llm.trajectory.AgentTrajectoryService;
import com.daltetra.dip.llm.utils.IStreamingChunkEmitter;
import com.daltetra.dip.llm.utils.StreamingConsumer;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsage.LLMUsageType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils.ThrowingConsumer;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Wrapper over LLM queries used by the LLM Mesh.
 * In case streaming is requested and cannot be used (because the model does not support it or because guardrails are enabled), the answer is emulated.
 */
public class LLMMeshStreamClient implements AutoCloseable {

    /**
     * Filled in by the SpringUtils autowire call in the private constructor, because instances are
     * created with new; it is passed to every tracing helper that enriches footers and responses.
     */
    @Autowired
    private AgentTrajectoryService agentTrajectoryService;

    private final AuthCtx authCtx;
    private final String projectKey;
    private final IStreamingChunkEmitter emitter;
    protected final EnrichedLLMStructuredRef enrichedLLMRef;
    private final LLMClient llmClient;
    private final GuardrailsPipelineSettings guardrailsPipelineSettings;
    /**
     * When true, forces the emulated path and selects the "Streaming is disabled" wording of the
     * info chunk.
     */
    private final boolean streamingDisabled;
    /**
     * Mirrors useDevKernel; when true, both paths attach the client's kernel log to the response
     * they return.
     */
    private final boolean includeLogs;

    // function called before emitting the final (footer) chunk
    private final ThrowingConsumer<SimpleCompletionResponseOrError, Exception> beforeCompletionFooter;
    /**
     * Off until enableEmulatedStreamingInfoChunk is called; only the emulated path reads it.
     */
    private boolean emulatedStreamingInfoChunk = false;

    /**
     * Both counters feed getTotalCRU; the streaming path increments the miss counter once per call
     * that reaches the LLM.
     */
    private AtomicInteger cacheMissQueries = new AtomicInteger(0);
    private AtomicInteger cacheHitQueries = new AtomicInteger(0);
    /**
     * Accumulates across every streamComplete call on this instance; getTotalUsage hands out a new
     * TotalUsage built from it.
     */
    private final LLMClient.TotalUsage totalUsage = new LLMClient.TotalUsage();
    /**
     * Set only by the emulated path when the non-parallel client reports usage; once set,
     * getTotalCRU returns it instead of asking the LLM client, and a later emulated call
     * overwrites it.
     */
    private ComputeResourceUsage computeResourceUsage;

    private static com.daltetra.dip.utils.DKULogger logger = DKULogger.getLogger("dku.llm.online.stream");

    // Use emulated streaming if streaming disabled and guardrail require so.
    private LLMMeshStreamClient(LLMClient llmClient,
                                AuthCtx authCtx,
                                String projectKey,
                                GuardrailsPipelineSettings guardrailsPipelineSettings,
                                boolean streamingDisabled,
                                boolean useDevKernel,
                                IStreamingChunkEmitter emitter,
                                ThrowingConsumer<SimpleCompletionResponseOrError, Exception> beforeCompletionFooter) throws Exception {
        // Must run before any completion so agentTrajectoryService is not null when the tracing
        // helpers use it.
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        this.guardrailsPipelineSettings = guardrailsPipelineSettings;
        this.streamingDisabled = streamingDisabled;
        this.llmClient = llmClient;
        // The ref comes from the client, so the id used in logs, traces and memory-fragment stamps
        // matches the model actually called.
        this.enrichedLLMRef = llmClient.getEnrichedRef();
        this.emitter = emitter;
        this.includeLogs = useDevKernel;
        this.beforeCompletionFooter = beforeCompletionFooter;
    }

    public LLMMeshStreamClient(LLMClient llmClient,
                               AuthCtx authCtx,
                               String projectKey,
                               GuardrailsPipelineSettings guardrailsPipelineSettings,
                               IStreamingChunkEmitter emitter) throws Exception {
        // Streaming stays enabled, kernel logs are off, and the footer hook does nothing.
        this(llmClient, authCtx, projectKey, guardrailsPipelineSettings, false, false, emitter, (response) -> {});
    }

    public LLMMeshStreamClient(LLMClient llmClient,
                               AuthCtx authCtx,
                               String projectKey,
                               GuardrailsPipelineSettings guardrailsPipelineSettings,
                               IStreamingChunkEmitter emitter,
                               ThrowingConsumer<SimpleCompletionResponseOrError, Exception> beforeCompletionFooter) throws Exception {
        // Same defaults as above, but the caller's hook runs before each footer is emitted.
        this(llmClient, authCtx, projectKey, guardrailsPipelineSettings, false, false, emitter, beforeCompletionFooter);
    }

    // Use emulated streaming if streaming disabled and guardrail require so. Can be used to leverage code env.
    public LLMMeshStreamClient(AuthCtx authCtx,
                               String projectKey,
                               EnrichedLLMStructuredRef enrichedLLMRef,
                               GuardrailsPipelineSettings guardrailsPipelineSettings,
                               boolean streamingDisabled,
                               boolean useDevKernel,
                               IStreamingChunkEmitter emitter) throws Exception {
        // Builds the client through LLMClientFactory with the dev-kernel flag; the same flag also
        // turns on kernel-log capture.
        this(LLMClientFactory.get(authCtx, projectKey, enrichedLLMRef, useDevKernel), authCtx, projectKey, guardrailsPipelineSettings, streamingDisabled, useDevKernel, emitter, (response) -> {});
    }


    /**
     * Calls {@link SingleCompletionQuery} in either streaming or non-streaming mode depending on streaming support from the LLM and streaming settings from the user
     *
     * @param query              The query.
     * @param completionSettings the completion settings
     * @return a {@link SimpleCompletionResponseOrError} with best effort correct data
     */
    public SimpleCompletionResponseOrError streamComplete(SingleCompletionQuery query,
                                                          CompletionSettings completionSettings) {
        // Emulated streaming wins whenever any condition in useEmulatedStreaming holds; otherwise
        // true streaming is attempted.
        SimpleCompletionResponseOrError response = useEmulatedStreaming() ? emulateStreamCompletion(query, completionSettings) : streamCompletion(query, completionSettings);
        // Usage is added for every response, including error responses, so the total spans all
        // queries made through this instance.
        totalUsage.aggregate(response.totalUsage);
        return response;
    }

    /**
     * Checks run in order: user setting, then model support, then guardrail needs. The first one
     * that applies decides the path and is the one logged.
     */
    private boolean useEmulatedStreaming() {
        if (streamingDisabled) {
            logger.info("Streaming disabled");
            return true;
        }
        // If streaming is not supported for this LLM request, we emulate the streaming
        if (!llmClient.supportsStream()) {
            logger.info("Streaming requested but LLM " + enrichedLLMRef.id + " does not support it");
            return true;
        }
        if (GuardrailsPipelineUtils.needsNonStreamedNonParallelProcessing(guardrailsPipelineSettings)) {
            logger.info("Streaming requested but Guardrails don't support it");
            return true;
        }
        return false;
    }

    private SimpleCompletionResponseOrError streamCompletion(SingleCompletionQuery query,
                                                             CompletionSettings completionSettings) {
        // Filtering happens before guardrails and the LLM see the query, so both work on the same
        // message list.
        query.filterMemoryFragmentsMessagesForLlm(enrichedLLMRef.id);

        // The footer callback enriches each footer with trace data before the consumer emits it;
        // the caller's hook is passed through unchanged.
        StreamingConsumer consumer = new StreamingConsumer(emitter, (footer) ->
            LLMTracingUtils.enrichFooterFromTraceData(agentTrajectoryService, authCtx, projectKey, footer, enrichedLLMRef, completionSettings),
            beforeCompletionFooter);

        // The root span records the query as received, before guardrails may update it; the call
        // span below records it after any update.
        LLMMeshTraceSpan trace = LLMMeshTraceSpan.start("DKU_LLM_MESH_COMPLETION_QUERY_STREAMED");
        LLMTracingUtils.addIdentifiersAndSetCompletionInput(trace, enrichedLLMRef.id, llmClient, query, completionSettings);
        consumer.setTraceSpan(trace);

        // Registers the LLM client with the emitter as its interrupt callback for the duration of
        // this streamed call.
        emitter.setInterruptCallback(llmClient);

        // Stays null unless guardrails answer PASS_WITH_AUDIT; it is attached to both success and
        // error results.
        JsonArray guardrailAuditData = null;

        // The runner is closed on every exit, including the early FAIL and RESPOND returns.
        // Anything thrown outside the inner catch, such as from emitting a RESPOND answer, ends in
        // the outer catch below.
        try (GuardrailsPipelineRunner guardrailsRunner = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsPipelineSettings)) {
            GuardrailContext guardrailContext = new GuardrailContext();

            // Guardrails are applied on the entire query (messages)
            try (LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                CompletionQueryGuardrailResponse guardrailResponse = guardrailsRunner.processCompletionQuery(
                    guardrailContext,
                    query,
                    completionSettings,
                    guardrailSpan,
                    enrichedLLMRef
                );
                switch (guardrailResponse.action) {
                    // Nothing is sent to the emitter here; the caller only receives the error
                    // response with its trace.
                    case FAIL:
                        // Fail will prevent LLM response anyway, no need to stream, and no way to correctly returns the exception as a response anyway
                        SimpleCompletionResponseOrError failResult = SimpleCompletionResponseOrError.fromErrorWithTrace(guardrailResponse.toException(), trace);
                        return LLMTracingUtils.enrichResponseFromTraceData(agentTrajectoryService, authCtx, projectKey, failResult, failResult.trace, enrichedLLMRef, completionSettings);
                    case PASS:
                        GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(query, guardrailResponse);
                        break;
                    case PASS_WITH_AUDIT:
                        // Store audit data
                        guardrailAuditData = guardrailResponse.auditData;
                        GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(query, guardrailResponse);
                        break;
                    // The LLM is never called, so the miss counter is not incremented; the
                    // guardrail's answer is emitted as one chunk plus a footer.
                    case RESPOND:
                        // Simulate the use of LLM, sending pre-emitted event
                        SimpleCompletionResponseOrError guardrailResult = GuardrailsPipelineUtils.getSimpleCompletionResponseOrErrorFromGuardrailResponse(guardrailResponse, trace);
                        logger.info("Returning a response overridden by Guardrail: " + JSON.log(guardrailResult));
                        // Set trace, audit data, etc.
                        guardrailResult = LLMTracingUtils.enrichResponseFromTraceData(agentTrajectoryService, authCtx, projectKey, guardrailResult, guardrailResult.trace, enrichedLLMRef, completionSettings);
                        // Stream the response to the user
                        streamCompletionResponse(guardrailResult);
                        return guardrailResult;
                }
            } // end enforcement span

            try (LLMMeshTraceSpan callSpan = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL_STREAMED")) {
                // The call span must be attached to the consumer before streaming starts so that
                // chunk data lands in it.
                consumer.setCallSpan(callSpan);
                // The filter sets the memory fragment's llm-id to the LLM one before passing chunks to the guardrails handler
                StreamedCompletionResponseConsumer guardrailedConsumer =
                        new StreamedCompletionResponseFilter(
                                guardrailsRunner.newStreamedCompletionResponseHandler(
                                        consumer,
                                        guardrailContext,
                                        query,
                                        trace)) {
                            @Override
                            public void onStreamChunk(StreamedCompletionResponseChunk chunk) throws Exception {

                                // Chunks without a memory fragment pass through unchanged.
                                if (chunk.memoryFragment != null) {
                                    chunk.memoryFragment.llmId = enrichedLLMRef.id;
                                }
                                underlying.onStreamChunk(chunk);
                            }
                        };

                LLMTracingUtils.addIdentifiersAndSetCompletionInput(callSpan, enrichedLLMRef.id, llmClient, query, completionSettings);
                LLMTracingUtils.cleanupLLMCallSpanInputsIfSameAsLLMMeshQuerySpan(callSpan, trace);

                // Counted before the call, so a call that later fails or is interrupted still
                // counts as one query.
                cacheMissQueries.incrementAndGet(); // TODO cache

                SimpleCompletionResponseOrError scre;
                try {
                    // Blocks while chunks are pushed through the chain; the success response is
                    // then built from what the consumer accumulated.
                    llmClient.streamComplete(query, completionSettings, guardrailedConsumer);
                    // todo: guardrails code returns processingTime, do we also track here?
                    scre = consumer.buildSimpleCompletionResponseOrErrorFromSuccess();
                    logger.info("Done streaming answer from LLM: " + scre.getSanitizedForLoggingCopy());
                } catch (Exception e) {
                    logger.error("Failure while streaming answer from LLM", e);
                    // Whether it is an interruption or a real error, try to report costs
                    consumer.tryReportCostsFromError(e);
                    // An interruption yields the partial response gathered so far, while any other
                    // failure yields an error response carrying the root trace.
                    if (emitter.isInterrupted()) {
                        scre = consumer.buildSimpleCompletionResponseOrErrorFromStreamingInterrupted();
                    } else {
                        scre = SimpleCompletionResponseOrError.fromErrorWithTrace(e, trace);
                        if (e instanceof RefusalException) {
                            logger.warn("Got refusal from LLM: " + scre.getSanitizedForLoggingCopy());
                        }
                    }
                    LLMTracingUtils.enrichResponseFromTraceData(agentTrajectoryService, authCtx, projectKey, scre, scre.trace, enrichedLLMRef, null);
                }
                // Audit data and trace are set after the try/catch so they apply to success,
                // interruption and error responses alike.
                scre.guardrailsAuditData = guardrailAuditData;
                if (includeLogs) {
                    scre.log = llmClient.getKernelLog();
                }
                scre.trace = trace;
                return scre;
            } // end call span
        } catch (Exception e) {
            // Responses built here carry no trace and no guardrail audit data.
            return SimpleCompletionResponseOrError.fromError(e);
        }
    }

    /**
     * Wraps the single query in a one-element list for the non-parallel client, which receives the
     * guardrail settings but no emitter.
     */
    private SimpleCompletionResponseOrError emulateStreamCompletion(SingleCompletionQuery query,
                                                                    CompletionSettings completionSettings) {
        logger.info("Streaming is not supported. " + JSON.log(enrichedLLMRef));
        try (NonParallelLLMClient nplc = new NonParallelLLMClient(authCtx, llmClient, guardrailsPipelineSettings, projectKey, null)) {
            List<SingleCompletionQuery> singleCompletionQueries = new ArrayList<>();
            singleCompletionQueries.add(query);

            // Interrupting the emitter now targets the non-parallel client instead of the LLM
            // client.
            emitter.setInterruptCallback(nplc);

            // Sent before the blocking call, so the user sees the notice while waiting for the
            // full answer.
            if (emulatedStreamingInfoChunk) {
                sendEmulatedStreamingInfoChunk();
            }

            List<SimpleCompletionResponseOrError> responses = nplc.completeQueries(singleCompletionQueries, completionSettings);
            // One query in means one response out, at index 0.
            SimpleCompletionResponseOrError resp = responses.get(0);

            if (includeLogs) {
                resp.log = llmClient.getKernelLog();
            }
            // Failed responses are returned without emitting anything to the emitter.
            if (resp.ok) {
                streamCompletionResponse(resp);
            }
            // Aggregate costs of agent on top of costs of core call
            ComputeResourceUsage cru = nplc.getTotalCRU(LLMUsageType.COMPLETION);
            if (cru != null) {
                LLMAllocationTagsUtils.addAllocationTagsToCRU(query, cru);
                computeResourceUsage = cru;
            }
            // An interruption replaces even a successful response with a generic error, although
            // its content may already have been emitted.
            if (emitter.isInterrupted()){
                return SimpleCompletionResponseOrError.fromError(new Exception("Response generation was interrupted."));
            } else {
                return resp;
            }
        } catch (Exception e) {
            if (emitter.isInterrupted()){
                return SimpleCompletionResponseOrError.fromError(new Exception("Response generation was interrupted."));
            } else {
                return SimpleCompletionResponseOrError.fromError(e);
            }
        }
    }

    /**
     * initSuccess runs before any chunk; the whole answer is then sent as a single content chunk
     * followed by a footer.
     */
    private void streamCompletionResponse(SimpleCompletionResponseOrError resp) throws Exception {
        emitter.initSuccess();
        StreamedCompletionResponseChunk completeChunk = new StreamedCompletionResponseChunk();
        completeChunk.type = "content";
        completeChunk.text = resp.text;
        completeChunk.toolCalls = resp.toolCalls;
        completeChunk.logProbs = resp.logProbs;
        completeChunk.artifacts = resp.artifacts;
        completeChunk.memoryFragment = resp.memoryFragment;

        emitter.emitCompletionChunk(completeChunk);

        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        footer.finishReason = resp.finishReason;
        footer.trace = resp.trace;
        footer.additionalInformation = resp.additionalInformation;
        footer.promptTokens = resp.promptTokens;
        footer.completionTokens = resp.completionTokens;
        footer.totalTokens = resp.totalTokens;
        footer.tokenCountsAreEstimated = resp.tokenCountsAreEstimated;
        footer.estimatedCost = resp.estimatedCost;
        footer.contextUpsert = resp.contextUpsert;
        footer.totalUsage = resp.totalUsage;

        // The hook sees the final response before the footer leaves; if it throws, the footer is
        // not emitted and the exception propagates to the caller.
        this.beforeCompletionFooter.accept(resp);

        emitter.emitCompletionFooter(footer);
    }

    /**
     * The second message is used for every other emulation reason, including guardrail-required
     * emulation, not only missing model support.
     */
    private void sendEmulatedStreamingInfoChunk() throws Exception {
        JSONObject noStreamJson = new JSONObject();
        if (streamingDisabled) {
            noStreamJson.put("text", "Streaming is disabled. Response time may be longer.");
        } else {
            noStreamJson.put("text", "Selected model does not support streaming. Response time may be longer.");
        }
        emitter.emitEmulateStreamingInfoChunk(noStreamJson.toString());
    }

    /**
     * The stored emulated-path usage takes precedence; otherwise the client's usage is completed
     * with this instance's counters.
     */
    public ComputeResourceUsage getTotalCRU() {
        if (computeResourceUsage != null) return computeResourceUsage;
        ComputeResourceUsage totalCRU = llmClient.getTotalCRU(LLMUsageType.COMPLETION, enrichedLLMRef);
        if (totalCRU != null) {
            totalCRU.llmUsage.cacheMissQueries = cacheMissQueries.get();
            totalCRU.llmUsage.cacheHitQueries = cacheHitQueries.get();
            // For example, three streamed calls and no hits give cacheMissQueries 3 and
            // totalQueries 3.
            totalCRU.llmUsage.totalQueries = cacheMissQueries.get() + cacheHitQueries.get();
        }
        return totalCRU;
    }

    public TotalUsage getTotalUsage() {
        return new TotalUsage(totalUsage);
    }

    public AbstractLLMConnection getConnection() {
        return llmClient.getConnection();
    }

    /**
     * Affects only later emulated calls; the streaming path never emits the info chunk.
     */
    public void enableEmulatedStreamingInfoChunk() {
        this.emulatedStreamingInfoChunk = true;
    }

    /**
     * Only the LLM client is closed here; each non-parallel client is closed inside
     * emulateStreamCompletion.
     */
    @Override
    public void close() throws Exception {
        llmClient.close();
    }

}
