/*
 * Serves the public REST endpoints for a project's LLMs: batch completions, single streamed
 * completions over server-sent events, embeddings, image generation, LLM and knowledge-bank
 * listings, and an OpenAI-compatible models and chat-completions surface. Each LLM call first
 * authenticates the caller, checks project access and sets the compute-usage context on the
 * thread. It then opens a mesh client or a single LLM client for the decoded LLM id, runs the
 * queries, reports compute usage and emits an audit record for each query. The OpenAI routes
 * convert requests and responses with OpenAIAPIConverter and reuse the native completion and
 * streaming paths. On failure they write an OpenAI-style error body instead of throwing.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.governance.LLMUsageControlService;
import com.daltetra.dip.llm.governance.LLMUsageEnforcer;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.DetailedLogProb;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationImage;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.RefusalException;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.LLMClient.UsageMetadata;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsage.LLMUsageType;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.openai.OpenAIAPIConverter;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionRequest;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionError;
import com.daltetra.dip.server.api.openai.OpenAIModels;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.com.amazonaws.util.Base64;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller for the public LLM API. Every POST route reads its JSON body with
 * getRequestBodyAs. Every route opens a read transaction before it resolves the caller through
 * MetaAuthService.
 */
@Controller
public class PublicAPILLMController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Receives the compute resource usage of each completed call. A usage record is passed on only
     * when the client returns a non-null one.
     */
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;
    /**
     * Provides the per-call usage enforcer for the streamed completion and image routes. It may
     * return null, in which case no enforcement runs.
     */
    @Autowired
    private LLMUsageControlService llmUsageControlService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private PretrainedModelsService pretrainedModelsService;
    /**
     * Used only by image generation, to resolve the managed folder that stores generated and
     * original images when the connection asks for it.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * JSON body of the batch completion route. The number of queries is passed to the mesh client
     * factory, and the responses come back in query order.
     */
    public static class CompletionsRequest {
        public String llmId;
        /**
         * Starts as an empty list, so a body without queries yields an empty response list rather
         * than a null dereference.
         */
        public List<SingleCompletionQuery> queries = new ArrayList<>();
        public CompletionSettings settings = new CompletionSettings();
    }

    /**
     * Response wrapper whose list matches the request's queries one to one.
     */
    public static class CompletionsResponse {
        public List<SimpleCompletionResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Shared audit category for failures of the native completion, streamed completion and both
     * OpenAI chat routes, so all completion failures can be filtered together.
     */
    private static final String LLM_COMPLETION_AUDIT_CATEGORY = "llm-completion-query";

    /**
     * Resolves the caller from the request's ticket or key inside a read transaction, and rejects
     * the call when the caller has no access at all to the project. It then records the usage
     * context on the current thread so later CRU reports are attributed to this caller. Returns
     * the auth context used for the LLM call.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            // Runs only after the access check passes, so a rejected caller never has a usage
            // context set on the thread.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
            return authCtx;
        }
    }

    /**
     * Batch completion endpoint. Any failure after the body is parsed is audited under the
     * completion category with the project key and then rethrown unchanged to the framework.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/completions", method = RequestMethod.POST)
    public CompletionsResponse runCompletions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Parsed outside the try block, so a malformed body fails without a failure audit record.
        CompletionsRequest completionsRequest = getRequestBodyAs(req, CompletionsRequest.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            return getCompletionsResponse(projectKey, completionsRequest, authCtx);
        } catch (Exception e) {
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();
            throw e;
        }
    }

    /**
     * Runs every query through one mesh client and reports the batch's completion CRU once. It
     * then emits one audit record per response, pairing response i with query i. Also used by the
     * non-streamed OpenAI route, which converts its request into this shape first.
     */
    private CompletionsResponse getCompletionsResponse(String projectKey, CompletionsRequest completionsRequest, AuthCtx authCtx) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);
        // The query count lets the factory size the client for the batch. The client is closed
        // when the block exits, including on exceptions.
        try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, null, completionsRequest.queries.size())) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
            List<SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(completionsRequest.queries, completionsRequest.settings);
            // Total usage for the whole batch is reported as one record, not one per query.
            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            if (cru != null) cruReportingService.reportComplete(cru);
            for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                // The audit prompt is every message's text joined by newlines. For example,
                // messages "Hi" and "Summarise" give "Hi\nSummarise".
                String recordPromptStr = completionsRequest.queries.get(recordIdx).messages.stream().map(m->m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
                LLMAuditHelper.emitLLMCompletionAudit(this.auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), recordPromptStr, responses.get(recordIdx));
            }
            CompletionsResponse ret = new CompletionsResponse();
            ret.responses = responses;
            return ret;
        }
    }

    /**
     * Minimal server-sent-events writer over the servlet response. Each event is written and
     * flushed at once, so the client receives chunks as they are produced.
     */
    private static class MiniSSEEmitter {
        private final HttpServletResponse resp;

        MiniSSEEmitter(HttpServletResponse resp) {
            this.resp = resp;
        }

        public void initSuccess() {
            // Called from onStreamStarted, so the event-stream content type is set only once the
            // LLM has started answering.
            resp.setContentType("text/event-stream");
        }
        /**
         * Writes one SSE event. For type "completion-chunk" and data "{...}" the bytes are "event:
         * completion-chunk\ndata: {...}\n\n". A null type writes only the data line, the form the
         * OpenAI streaming format uses.
         */
        public void sendEventWithData(final String eventType, final String eventData) throws IOException {
            if (eventType != null) {
                resp.getOutputStream().write(("event: " + eventType + "\n").getBytes(StandardCharsets.UTF_8));
            }
            resp.getOutputStream().write(("data: " + eventData +  "\n" +
                    "\n").getBytes(StandardCharsets.UTF_8));
            // Flushing after every event pushes it through servlet buffering instead of holding it
            // until the response ends.
            resp.getOutputStream().flush();
        }
    }

    /**
     * JSON body of the native streamed completion route. It carries a single query, since a stream
     * can carry only one answer.
     */
    public static class StreamableCompletionRequest {
        public String llmId;
        public SingleCompletionQuery query;
        public CompletionSettings settings = new CompletionSettings();
    }

    /**
     * Native streamed completion endpoint. Chunks go out as "completion-chunk" events and the
     * footer as a "completion-end" event. Any failure is audited, logged and rethrown wrapped in
     * an IOException.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/streamed-completion", method = RequestMethod.POST)
    public void streamCompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        StreamableCompletionRequest request = getRequestBodyAs(req, StreamableCompletionRequest.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            // The two false flags select the native event format without an OpenAI usage chunk.
            streamCompletion(resp, projectKey, request, authCtx, new MiniSSEEmitter(resp), false, false);
        } catch (Exception e) {
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();
            logger.warn("Got error from LLM", e);
            throw new IOException("Failed to stream LLM completion", e);
        }
    }

    /**
     * Streams one completion from a single LLM client to the emitter in either the native or the
     * OpenAI chunk format. Along the way it accumulates text, tool calls, log-probs and the finish
     * reason for tracing, auditing and CRU reporting. A refusal is caught so usage and audit still
     * happen. It is then rethrown on the native path, or sent as refusal chunks on the OpenAI
     * path.
     */
    private void streamCompletion(HttpServletResponse resp, String projectKey, StreamableCompletionRequest request, AuthCtx authCtx, MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage)
            throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {

            // Root span for the whole streamed query. The enforcement span and the LLM call span
            // are opened as its children.
            final LLMMeshTraceSpan trace = LLMMeshTraceSpan.start("DKU_LLM_MESH_COMPLETION_QUERY_STREAMED");
            LLMTracingUtils.addIdentifiersAndSetCompletionInput(trace, request.llmId, llmClient, request.query, request.settings);

            // Checked before enforcement and before any byte is written, so an unsupported model
            // fails with a 400-mapped exception on the OpenAI path.
            if (!llmClient.supportsStream()) {
                throw new IllegalArgumentException("This LLM does not support response streaming");
            }

            // Generated once per stream so every OpenAI chunk of this answer carries the same
            // "chatcmpl-" id.
            final String openAIResponseId = isOpenAI ? "chatcmpl-" + SecretKeyGenerator.generateSmall() : null;

            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

            logger.info("Sending single completion query to LLM:  " + JSON.json(request.query));
            // The enforcer may be null. Java's try-with-resources skips close for a null resource,
            // so no null check is needed for closing.
            try (LLMUsageEnforcer enforcer = llmUsageControlService.getEnforcer(authCtx, enrichedLLMRef, projectKey, null)) {
                StreamedCompletionResponseConsumer enforcementConsumer = null;
                if (enforcer != null) {
                    // Streaming is rejected when the enforcer cannot check responses chunk by
                    // chunk.
                    if (!enforcer.canPerformEnforcementOfStreamedResponse()) {
                        throw new IllegalArgumentException("This LLM connection requires response enforcement that is incompatible with streaming");
                    }
                    // Query-side enforcement runs and completes before the LLM is called. An
                    // exception here aborts the stream before any output.
                    try (LLMMeshTraceSpan enforcerSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                        enforcer.onAboutToSendLLMQuery(request.query, request.settings, enforcerSpan);
                    }
                    // Per-stream handler that receives every stream event ahead of the client
                    // emitter.
                    enforcementConsumer = enforcer.newStreamedResponseHandler();
                }
                try (LLMMeshTraceSpan callSpan = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL_STREAMED")) {

                    // Effectively-final copy so the anonymous consumer below can capture it.
                    final StreamedCompletionResponseConsumer fEnforcementConsumer = enforcementConsumer;

                    // Accumulators filled by the consumer callbacks and read after streamComplete
                    // returns. They assume the callbacks run before the call returns.
                    final StringBuilder completeText = new StringBuilder();
                    final AtomicReference<FinishReason> finishReason = new AtomicReference<>();
                    final List<DetailedLogProb> allLogProbs = new ArrayList<>();
                    final List<AbstractToolCall> completeToolCalls = new ArrayList<>();

                    // A mutable holder because the anonymous class cannot reassign a captured
                    // local. It keeps the first-chunk trace event from being recorded twice.
                    final MutableBoolean firstChunkReceived = new MutableBoolean(false);
                    LLMTracingUtils.addIdentifiersAndSetCompletionInput(callSpan, request.llmId, llmClient, request.query, request.settings);

                    final StreamedCompletionResponseConsumer consumer = new StreamedCompletionResponseConsumer() {
                        @Override
                        public void onStreamStarted() throws Exception {
                            // Only the first onStreamStarted call records the first-chunk event on
                            // the call span.
                            if (!firstChunkReceived.booleanValue()) {
                                callSpan.withChildEvent("DKU_LLM_MESH_LLM_CALL_STREAMED_FIRST_CHUNK");
                                firstChunkReceived.setValue(true);
                            }
                            // Enforcement sees the start before the client does. An exception from
                            // it stops the stream before the content type is set.
                            if (fEnforcementConsumer != null) {
                                fEnforcementConsumer.onStreamStarted();
                            }
                            emitter.initSuccess();
                        }

                        @Override
                        public void onStreamChunk(StreamedCompletionResponseChunk chunk) throws Exception {
                            // Enforcement sees each chunk first. If it throws, this chunk is never
                            // sent to the client.
                            if (fEnforcementConsumer != null) {
                                fEnforcementConsumer.onStreamChunk(chunk);
                            }
                            // Chunks without text, such as tool-call-only chunks, leave the
                            // accumulated text unchanged.
                            if (chunk.text != null) {
                                completeText.append(chunk.text);
                            }
                            if (chunk.toolCalls != null) {
                                completeToolCalls.addAll(chunk.toolCalls);
                            }
                            // Empty log-prob lists are skipped, so allLogProbs holds only real
                            // entries in stream order.
                            if (chunk.logProbs!=null && !chunk.logProbs.isEmpty()) {
                                allLogProbs.addAll(chunk.logProbs);
                            }
                            // The OpenAI format sends each chunk as an untyped data event under
                            // the shared response id. The native format uses the
                            // "completion-chunk" event type.
                            if (isOpenAI) {
                                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, chunk)));
                            } else {
                                emitter.sendEventWithData("completion-chunk", JSON.json(chunk));
                            }
                        }

                        @Override
                        public void onStreamComplete(StreamedCompletionResponseFooter footer) throws Exception {
                            logger.info("onStreamComplete: " + JSON.json(footer));
                            callSpan.withChildEvent("DKU_LLM_MESH_LLM_CALL_STREAMED_STREAM_COMPLETE");
                            if (fEnforcementConsumer != null) {
                                fEnforcementConsumer.onStreamComplete(footer);
                            }
                            // A footer without a finish reason leaves the reference empty, and the
                            // final response then keeps its blank default.
                            if (footer.finishReason!=null) {
                                finishReason.set(footer.finishReason);
                            }
                            // Trace output is built from the accumulated text and tool calls,
                            // since the footer alone carries neither.
                            SimpleCompletionResponseOrError screForTrace = SimpleCompletionResponseOrError.blank();
                            screForTrace.text = completeText.toString();
                            screForTrace.toolCalls = completeToolCalls;
                            LLMTracingUtils.setCompletionOutput(callSpan, screForTrace);
                            LLMTracingUtils.setCompletionOutput(trace, screForTrace);
                            // Usage is set before the spans are closed so the closed call span
                            // includes it.
                            callSpan.usageMetadata = new UsageMetadata(footer);
                            callSpan.close();
                            trace.close();
                            // Any trace returned by the provider is attached to the call span as
                            // an observation.
                            if (footer.trace!=null) {
                                callSpan.addObservation(footer.trace);
                            }
                            // The footer sent to the client carries the root trace in place of the
                            // provider's own trace.
                            footer.trace = trace;
                            if (isOpenAI) {
                                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, footer)));
                                // The usage chunk is sent only when the OpenAI caller asked for it
                                // through stream_options.
                                if (includeUsage) {
                                    emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkUsageResponse(request.llmId, openAIResponseId, footer)));
                                }
                            } else {
                                emitter.sendEventWithData("completion-end", JSON.json(footer));
                            }
                        }
                    };
                    // A refusal is held instead of propagating so that CRU reporting and the audit
                    // record below still happen for a refused query.
                    RefusalException refusalException = null;
                    try {
                        llmClient.streamComplete(request.query, request.settings, consumer);
                    } catch (RefusalException e) {
                        refusalException = e;
                    }

                    // The final response for audit: accumulated text, log-probs and finish reason
                    // on success, or the refusal as an error.
                    SimpleCompletionResponseOrError scre;
                    if (refusalException == null) {
                        scre = SimpleCompletionResponseOrError.blank();
                        scre.text = completeText.toString();
                        scre.logProbs = allLogProbs;

                        FinishReason reason = finishReason.get();
                        if (reason != null) {
                            scre.finishReason = reason;
                        } else {
                            // With no finish reason streamed, the response keeps the default from
                            // SimpleCompletionResponseOrError.blank(), which this message logs.
                            logger.debug(String.format("The streamed answer does not include a finish reason, defaulting to '%s'", scre.finishReason));
                        }
                        logger.info("Done streaming answer from LLM: " + JSON.json(scre));
                    } else {
                        scre = SimpleCompletionResponseOrError.fromError(refusalException);
                        logger.warn("Got refusal from LLM: " + JSON.json(scre));
                    }



                    // A streamed call is always one uncached query, so the counters are
                    // overwritten to 1 total, 0 hits and 1 miss before reporting.
                    ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedLLMRef);
                    if (cru != null) {
                        cru.llmUsage.totalQueries = 1;
                        cru.llmUsage.cacheHitQueries = 0;
                        cru.llmUsage.cacheMissQueries = 1;
                        cruReportingService.reportComplete(cru);
                    }
                    // Same newline-joined prompt form as the batch path, so audit records look
                    // alike for streamed and non-streamed calls.
                    String recordPromptStr = request.query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
                    LLMAuditHelper.emitLLMCompletionAudit(this.auditTrailService, enrichedLLMRef, llmClient.getConnection(), recordPromptStr, scre);

                    // After usage and audit: the native path rethrows the refusal to the endpoint,
                    // which audits a failure. The OpenAI path instead sends a refusal chunk, a
                    // last chunk and, if requested, a usage chunk as normal stream data.
                    if (refusalException != null) {
                        if (!isOpenAI) {
                            throw refusalException;
                        } else {
                            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalChunk(request.llmId, openAIResponseId, refusalException)));
                            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalLastChunk(request.llmId, openAIResponseId)));
                            if (includeUsage) {
                                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalUsage(request.llmId, openAIResponseId, refusalException)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * JSON body of the embeddings route. Each query may carry text, an image or both.
     */
    static class EmbeddingsRequest {
        public String llmId;
        public List<EmbeddingQuery> queries = new ArrayList<>();
        public EmbeddingSettings settings = new EmbeddingSettings();
    }

    /**
     * Response wrapper whose list follows the order of the request's queries.
     */
    static class EmbeddingsResponse {
        public List<SimpleEmbeddingResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Embeds all queries through one mesh client and emits an embedding audit per query with its
     * usage type. It reports one CRU record whose type reflects the mix of query kinds. Failures
     * after parsing are audited under "llm-embeddings" and rethrown.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/embeddings", method = RequestMethod.POST)
    public EmbeddingsResponse runEmbeddings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        EmbeddingsRequest request = getRequestBodyAs(req, EmbeddingsRequest.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, null, request.queries.size())) {
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
                List<SimpleEmbeddingResponseOrError> responses = llmMeshClient.embedQueries(request.queries, request.settings);
                // Collects the distinct usage types across queries to choose one type for the
                // combined CRU report.
                Set<ComputeResourceUsage.LLMUsageType> requestUsagesTypes = new HashSet<>();
                for (EmbeddingQuery query : request.queries) {
                    ComputeResourceUsage.LLMUsageType queryUsageType = getEmbeddingLLMUsageType(query);
                    requestUsagesTypes.add(queryUsageType);
                    LLMAuditHelper.emitLLMEmbeddingAudit(this.auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), queryUsageType, query.text);
                }
                // One distinct type is used as is. For example, three text-only queries report
                // TEXT_EMBEDDING_EXTRACTION, while one text-only and one image-only query give two
                // types and report MULTIMODAL_EMBEDDING_EXTRACTION. An empty query list gives zero
                // types and also takes the multimodal branch.
                ComputeResourceUsage.LLMUsageType requestAggUsageType = requestUsagesTypes.size() == 1 ? requestUsagesTypes.iterator().next() : ComputeResourceUsage.LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(requestAggUsageType);
                if (cru != null) cruReportingService.reportComplete(cru);
                EmbeddingsResponse ret = new EmbeddingsResponse();
                ret.responses = responses;
                return ret;
            }
        } catch (Exception e) {
            auditTrailService.failure("llm-embeddings", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Generates images for one query and returns the result or an error object. It optionally
     * stores generated and original images in a managed folder, then audits and attaches the
     * trace. Enforcement and generation errors are returned as error responses; other failures,
     * such as access or storage errors, are audited under "llm-images" and rethrown.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/images", method = RequestMethod.POST)
    public ImageGenerationResponseOrError generateImage(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ImageGenerationQuery generationQuery = getRequestBodyAs(req, ImageGenerationQuery.class);
        try {
            // The trace span is opened before authentication, so the span also covers access-check
            // failures.
            try (LLMMeshTraceSpan trace = LLMMeshTraceSpan.start("DKU_LLM_MESH_IMAGE_GENERATION_QUERY")) {
                AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
                LLMStructuredRef llmRef = LLMStructuredRef.decodeId(generationQuery.llmId);
                try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
                    EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
                    try (LLMUsageEnforcer enforcer = llmUsageControlService.getEnforcer(authCtx, enrichedLLMRef, projectKey, null)) {
                        try (LLMMeshTraceSpan enforcerSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                            // A query rejected by enforcement returns an error response directly.
                            // That path skips CRU reporting, storage and the audit record, and is
                            // not audited as a failure.
                            if (enforcer != null) enforcer.onAboutToSendLLMQuery(generationQuery, enforcerSpan);
                        } catch (Exception e) {
                            return ImageGenerationResponseOrError.fromError(e);
                        }
                        ImageGenerationResponseOrError imgResp;
                        // A generation exception becomes an error response, so usage reporting and
                        // auditing still run for failed generations.
                        try {
                            ImageGenerationResponse baseResp = llmClient.generateImages(generationQuery);
                            imgResp = ImageGenerationResponseOrError.fromSuccess(baseResp);
                        } catch (Exception e) {
                            logger.warn("Image generation failed", e);
                            imgResp = ImageGenerationResponseOrError.fromError(e);
                        }
                        // Enforcement also sees the response, including error responses.
                        if (enforcer != null) enforcer.onLLMResponseReceived(imgResp);
                        // The counters are incremented here rather than overwritten as in
                        // streaming. The image call counts as one more uncached query on top of
                        // what the client reported.
                        ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.IMAGE_GENERATION, enrichedLLMRef);
                        if (cru != null) {
                            cru.llmUsage.totalQueries += 1L;
                            cru.llmUsage.cacheMissQueries += 1L;
                            cruReportingService.reportComplete(cru);
                        }

                        // Storage runs only when the client has a connection, the connection
                        // enables result storage and at least one image came back.
                        if (llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams().storeImageGenerationResults && !imgResp.images.isEmpty()) {
                            logger.info("Storing generated images ...");
                            ManagedFolder mf = null;
                            // The read transaction covers only the folder lookup. Writing the
                            // files happens outside it through the folder handler.
                            try (Transaction t = transactionService.beginRead()) {
                                mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmClient.getConnection().getLLMConnectionParams().imageGenerationResultsManagedFolderRef));
                            }
                            try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
                                for (ImageGenerationImage img : imgResp.images) {
                                    // Each image gets a random UUID as its file name, with its
                                    // first two characters as a subfolder. For example, an id
                                    // starting "3f" is written to outputs/3f/<id>.png.
                                    String imgId = UUID.randomUUID().toString();
                                    // Setting the id on the response image lets the caller and the
                                    // audit record locate the stored file.
                                    img.imageId = imgId;
                                    String prefix = imgId.substring(0, 2);
                                    // The image data arrives base64-encoded and is decoded to raw
                                    // bytes before being copied into the folder.
                                    byte[] imgData = Base64.decode(img.data);
                                    try (InputStream in = new ByteArrayInputStream(imgData);
                                         OutputStream out = handler.getOutputStream(PathUtils.concatLNT("outputs", prefix, imgId + ".png"))) {
                                        logger.info("Writing " + PathUtils.concatLNT("outputs", prefix, imgId + ".png"));
                                        ByteStreams.copy(in, out);
                                    }
                                }
                                // A source image from an edit-style query is stored under "inputs"
                                // with its own UUID, and that id is written back onto the query
                                // for the audit.
                                if (generationQuery.originalImage != null) {
                                    String imgId = UUID.randomUUID().toString();
                                    generationQuery.originalImageId = imgId;
                                    String prefix = imgId.substring(0, 2);
                                    byte[] imgData = Base64.decode(generationQuery.originalImage);
                                    try (InputStream in = new ByteArrayInputStream(imgData);
                                         OutputStream out = handler.getOutputStream(PathUtils.concatLNT("inputs", prefix, imgId + ".png"))) {
                                        logger.info("Writing " + PathUtils.concatLNT("inputs", prefix, imgId + ".png"));
                                        ByteStreams.copy(in, out);
                                    }
                                }
                            }
                        }

                        // Audited after storage so the record can include the image ids assigned
                        // above.
                        LLMAuditHelper.emitLLMImageGenerationAudit(this.auditTrailService, enrichedLLMRef, llmClient.getConnection(), generationQuery, imgResp);
                        imgResp.trace = trace;
                        return imgResp;
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the enforcement and generation catches are audited under the image
            // category and rethrown.
            auditTrailService.failure("llm-images", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Classifies one embedding query: image and text together are multimodal, image alone is image
     * extraction, and anything else, including a query with neither, counts as text extraction.
     */
    private static LLMUsageType getEmbeddingLLMUsageType(EmbeddingQuery query) {
        if (query.hasImage() && query.hasText()) {
            return LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
        } else if (query.hasImage()) {
            return LLMUsageType.IMAGE_EMBEDDING_EXTRACTION;
        } else {
            return LLMUsageType.TEXT_EMBEDDING_EXTRACTION;
        }
    }

    /**
     * Lists the LLMs available in the project for a usage purpose, defaulting to generic
     * completion. Unlike the call routes, it requires the READ_CONF project privilege. The purpose
     * string must match an enum constant name exactly, since Enum.valueOf throws
     * IllegalArgumentException for any other value.
     */
    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms", method = RequestMethod.GET)
    public List<EnrichedLLMStructuredRef> listLLMs(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(defaultValue = "GENERIC_COMPLETION") String purpose
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.valueOf(purpose)).identifiers;
        }
    }

    /**
     * Lists the project's knowledge banks for callers holding the READ_CONF project privilege. The
     * DAO call runs inside the read transaction.
     */
    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks", method = RequestMethod.GET)
    public List<RetrievableKnowledge> listKnowledgeBanks(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return retrievableKnowledgeDAO.listUnsafe(projectKey);
        }
    }

    /**
     * OpenAI-style model listing: each generic-completion LLM becomes a model entry holding only
     * its id. That id is the value a caller passes back as the model of a chat completion.
     */
    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/models", method = RequestMethod.GET)
    public OpenAIModels listOpenAIModels(
            HttpServletRequest req,
            @PathVariable String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<OpenAIModels.OpenAIModel> openAIModelList = pretrainedModelsService
                    .listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION)
                    .identifiers
                    .stream()
                    .map(enrichedLLMStructuredRef -> {
                        OpenAIModels.OpenAIModel openAIModel = new OpenAIModels.OpenAIModel();
                        openAIModel.id = enrichedLLMStructuredRef.id;
                        return openAIModel;
                    })
                    .collect(Collectors.toList());

            OpenAIModels openAIModels = new OpenAIModels();
            openAIModels.data = openAIModelList;

            return openAIModels;
        }
    }

    /**
     * OpenAI-compatible chat completion endpoint. It streams only when the request's stream flag
     * is true, and otherwise runs the batch path and converts the result. Exceptions never escape:
     * security errors give 403, malformed or invalid requests give 400, anything else gives 500,
     * each with an OpenAI error body and a failure audit.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/openai/v1/chat/completions", method = RequestMethod.POST)
    public void runOpenAICompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Captured up front so error logging can name the route even when handling fails early.
        final String requestURI = req.getRequestURI();
        try {
            // Authentication runs before the body is parsed, so an unauthorised caller gets 403
            // whatever the body contains.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            OpenAIChatCompletionRequest openAIChatCompletionRequest = getRequestBodyAs(req, OpenAIChatCompletionRequest.class);
            // A null or false stream flag selects the non-streamed path.
            if (Boolean.TRUE.equals(openAIChatCompletionRequest.stream)) {
                openaiStreamCompletion(resp, projectKey, openAIChatCompletionRequest, authCtx, req);
            } else {
                CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIChatCompletionRequest);
                OpenAIChatCompletionResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIChatCompletionRequest, getCompletionsResponse(projectKey, completionsRequest, authCtx));
                // A converted response carrying an error message is still written in full, but
                // with status 400.
                if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                    resp.setStatus(400);
                }
                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, 403, requestURI);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, 400, requestURI);
        } catch (Exception e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, 500, requestURI);
        }
    }

    /**
     * Streaming branch of the OpenAI route. It converts the request, works out whether a usage
     * chunk was requested and delegates to the shared streaming method in OpenAI format. Errors
     * are sent as an event in the stream with the mapped status.
     */
    private void openaiStreamCompletion(HttpServletResponse resp, String projectKey, OpenAIChatCompletionRequest openAIChatCompletionRequest, AuthCtx authCtx, HttpServletRequest req) throws IOException {
        final MiniSSEEmitter emitter = new MiniSSEEmitter(resp);
        final String requestURI = req.getRequestURI();
        // Whatever happens in this block, the finally clause ends the stream with the "[DONE]"
        // data event, including after an error event.
        try {
            StreamableCompletionRequest request = OpenAIAPIConverter.convertToStreamableCompletionRequest(openAIChatCompletionRequest);

            // The usage chunk is requested only when stream is true, stream_options is present and
            // include_usage is true. A missing stream_options leaves it off.
            boolean includeUsage = Boolean.TRUE.equals(openAIChatCompletionRequest.stream) && openAIChatCompletionRequest.stream_options != null && Boolean.TRUE.equals(openAIChatCompletionRequest.stream_options.include_usage);

            streamCompletion(resp, projectKey, request, authCtx, new MiniSSEEmitter(resp), true, includeUsage);
        } catch (DKUSecurityException e) {
            writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 403, emitter, requestURI);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 400, emitter, requestURI);
        } catch (Exception e) {
            writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 500, emitter, requestURI);
        } finally {
            // "[DONE]" marks the end of the OpenAI event stream
            emitter.sendEventWithData(null, "[DONE]");
        }
    }

    /**
     * Audits and logs the failure, then writes an OpenAI error object with the full cause chain as
     * an untyped data event in the stream. The caller then appends "[DONE]".
     */
    private void writeOpenAIChatStreamCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws IOException {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();
        logOpenAIAPIException(requestURI, e);
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        // The status is set before the error event is written.
        resp.setStatus(errorCode);
        // display it in the event stream
        emitter.sendEventWithData(null, JSON.json(errorResponse));
    }

    /**
     * Non-streamed counterpart: audits, logs, sets the status and writes the OpenAI error object
     * as the JSON response body.
     */
    private void writeOpenAIChatCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws IOException {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();
        logOpenAIAPIException(requestURI, e);
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        resp.setStatus(errorCode);
        writeJSON(resp, errorResponse);
    }

    /**
     * Logs the failed route once at error level. It includes the stack trace only when the base
     * class judges the exception worth it, and otherwise logs just the message with its causes.
     */
    private void logOpenAIAPIException(String requestURI, Exception e) {
        if (exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + requestURI + "' failed", e);
        } else {
            logger.error("API call '" + requestURI + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }
}
