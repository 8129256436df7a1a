/*
 * Serves a project's public language-model endpoints: batch completions, one streamed completion,
 * embeddings, image generation, model listing, and an OpenAI-compatible chat route with its model
 * list. Each POST handler authenticates, checks project access and sets the compute-usage context
 * in a read transaction. It then merges connection-level and request guardrail settings, dropping
 * them all when the caller holds a valid bypass token. Next it calls the model, reports compute
 * usage, can store images in an audit managed folder, and emits an audit event. Native routes
 * audit failures and rethrow them, while OpenAI routes write an OpenAI-style error body with a
 * 403, 400 or 500 status.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.audit.ImageAuditManagedFolderService;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsBypassTokensService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.llm.online.NonParallelLLMClient;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.openai.OpenAIAPIConverter;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionRequest;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse;
import com.daltetra.dip.server.api.openai.OpenAIModels;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPILLMController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Tells whether an incoming request carries a valid guardrail bypass token; when it does,
     * every handler here runs with null guardrail settings.
     */
    @Autowired
    private GuardrailsBypassTokensService bypassTokensService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Receives the final compute-resource-usage record of each model call, once per request.
     */
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    /**
     * Writes image bytes into the audit managed folder and returns the stored path, which goes
     * into the audit event.
     */
    @Autowired
    private ImageAuditManagedFolderService imageAuditService;

    /**
     * Resolves the connection's image-audit folder reference; lookups go through getMandatory
     * inside a read transaction.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * Body of the batch completion endpoint; the non-streamed OpenAI route also builds one via
     * OpenAIAPIConverter. The llmId is decoded by LLMStructuredRef.decodeId before anything else
     * uses it.
     */
    public static class CompletionsRequest {
        public String llmId;
        /**
         * All queries go to one mesh client, whose expected query count is this list's size;
         * responses are later paired with queries by index.
         */
        public List<LLMClient.SingleCompletionQuery> queries = new ArrayList<>();
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        /**
         * Request-level guardrail settings, merged over the connection and model-level settings
         * rather than replacing them.
         */
        public GuardrailsPipelineSettings guardrails;
    }

    /**
     * Responses are read by index alongside the request's queries when auditing, so position i
     * answers query i.
     */
    public static class CompletionsResponse {
        public List<LLMClient.SimpleCompletionResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Audit category shared by the batch, streamed and OpenAI completion failure paths; embeddings
     * and images use their own categories.
     */
    private static final String LLM_COMPLETION_AUDIT_CATEGORY = "llm-completion-query";

    /**
     * Must run before a model client is built: it resolves the ticket or API key and its usage
     * record, checks access, and stores the compute-usage context on the current thread, all
     * within one read transaction that ends before the model call.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey)
            throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // Any project access passes here, while the listing endpoints check the READ_CONF
            // privilege instead.
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
            return authCtx;
        }
    }

    /**
     * The body is parsed before the try, so a body that cannot be parsed raises without a failure
     * audit event; only authentication and completion errors are audited.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/completions", method = RequestMethod.POST)
    public CompletionsResponse runCompletions(HttpServletRequest req, HttpServletResponse resp,
                                              @PathVariable String projectKey) throws Exception {
        CompletionsRequest completionsRequest = getRequestBodyAs(req, CompletionsRequest.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            return getCompletionsResponse(req, projectKey, completionsRequest, authCtx);
        } catch (Exception e) {
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Shared by runCompletions and the non-streamed OpenAI route; the caller must already have
     * authenticated and set the CRU context. Guardrails, when present, run inside the mesh client
     * rather than here.
     */
    private CompletionsResponse getCompletionsResponse(HttpServletRequest req, String projectKey, CompletionsRequest completionsRequest, AuthCtx authCtx) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);

        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        // The merged settings are what the mesh client enforces; a request cannot remove settings
        // set at connection or model level except through the bypass token below.
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, completionsRequest.guardrails);
        // Bypass guardrails if the request is from a guardrail
        if (bypassTokensService.hasValidBypassToken(req)) {
            logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
            // Null settings build the mesh client with no guardrail pipeline for this request.
            guardrailsPipelineSettings = null;
        }
        // The mesh client is closed by try-with-resources when the method returns or throws, after
        // the audit loop has finished.
        try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, completionsRequest.queries.size())) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
            // Fails before any query is sent when the image audit folder configuration is
            // unusable.
            llmMeshClient.throwIfBadImageAuditFolder();
            List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(completionsRequest.queries, completionsRequest.settings);
            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            // A null usage record means nothing is reported for this call.
            if (cru != null) {
                cruReportingService.reportComplete(cru);
            }

            AbstractLLMConnection llmConnection = llmMeshClient.getConnection();
            ManagedFolder mf = null;
            // The folder is resolved once per request and reused for every query; it stays null
            // when the connection is absent or does not store images, which leaves every saved
            // path list empty.
            if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                try (Transaction t = transactionService.beginRead()) {
                    mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                }
            }

            // Walks responses by index and reads queries.get(recordIdx), relying on the response
            // list matching the query list in length and order.
            for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                List<String> savedImagePaths = new ArrayList<>();
                if (mf != null) {
                    // Inline image data is written to the folder and its stored path recorded; an
                    // image given only by URL is recorded by that URL without being fetched. A
                    // query with one inline image then one URL image yields [storedPath, url].
                    for (LLMClient.ChatMessagePart imagePart : completionsRequest.queries.get(recordIdx).getImageParts()) {
                        if (imagePart.containsImageData()) {
                            // A new handler with an empty auth context is built for each saved
                            // image and closed right after the write.
                            try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                                String savedImagePath = imageAuditService.saveImage(imagePart.getImageData(), ImageAuditManagedFolderService.ImageAuditSource.TEXT_GENERATION_INPUT, handler);
                                savedImagePaths.add(savedImagePath);
                            }
                        } else {
                            savedImagePaths.add(imagePart.imageUrl);
                        }
                    }
                }
                // One audit call per query and response pair, carrying that query's image paths.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), completionsRequest.queries.get(recordIdx), responses.get(recordIdx), savedImagePaths);
            }

            CompletionsResponse ret = new CompletionsResponse();
            ret.responses = responses;
            return ret;
        }
    }

    /**
     * Body of the streamed endpoint: a single query instead of a list. The OpenAI streaming route
     * builds one through OpenAIAPIConverter.
     */
    public static class FullCompletionRequest {
        public String llmId;
        public LLMClient.SingleCompletionQuery query;
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public GuardrailsPipelineSettings guardrails;
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/streamed-completion", method = RequestMethod.POST)
    public void streamCompletion(HttpServletRequest req, HttpServletResponse resp,
                                              @PathVariable String projectKey) throws Exception {
        FullCompletionRequest request = getRequestBodyAs(req, FullCompletionRequest.class);

        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            streamCompletion(req, resp, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), false, false);
        } catch (Exception e) {
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();
            logger.warn("Got error from LLM", e);
            // Every failure, refusals included, is audited, logged and wrapped in an IOException
            // that keeps the original as its cause.
            throw new IOException("Failed to stream LLM completion", e);
        }
    }

    /**
     * Core streaming flow used by the native and OpenAI routes: isOpenAI selects OpenAI chunk
     * objects over named native events, and includeUsage adds a usage chunk after the footer.
     * Steps run in order: client, trace, guardrail settings, fallback checks, input guardrails,
     * streamed call, usage, images, audit, refusal output.
     */
    private void streamCompletion(HttpServletRequest httpReq, HttpServletResponse resp, String projectKey, FullCompletionRequest request, AuthCtx authCtx, MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
            llmClient.throwIfBadImageAuditFolder();
            // The top-level trace span is not in a try-with-resources; it is closed in
            // onStreamComplete, or handed to the fallback path.
            LLMClient.LLMMeshTraceSpan trace = LLMClient.LLMMeshTraceSpan.start("DKU_LLM_MESH_COMPLETION_QUERY_STREAMED");
            LLMTracingUtils.addIdentifiersAndSetCompletionInput(trace, request.llmId, llmClient, request.query, request.settings);

            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);
            // Bypass guardrails if the request is from a guardrail
            if (bypassTokensService.hasValidBypassToken(httpReq)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }

            // A model without streaming support is answered by one blocking call replayed as a
            // stream, and this method returns at once.
            if (!llmClient.supportsStream()) {
                logger.info("Streaming requested but LLM " + llmRef.id + " does not support it");
                fallbackUnfulfillableStreamingRequestToEmulatedStreaming(resp, projectKey, request, authCtx, emitter, isOpenAI, includeUsage, llmClient, trace, guardrailsPipelineSettings);
                return;
            }

            // Some guardrail settings need the whole response before they can act, so the request
            // takes the same emulated path; this check uses the settings left after any bypass.
            if (GuardrailsPipelineUtils.needsNonStreamedNonParallelProcessing(guardrailsPipelineSettings)) {
                logger.info("Streaming requested but Guardrails don't support it");
                fallbackUnfulfillableStreamingRequestToEmulatedStreaming(resp, projectKey, request, authCtx, emitter, isOpenAI, includeUsage, llmClient, trace, guardrailsPipelineSettings);
                return;
            }

            // One id with the "chatcmpl-" prefix is shared by every OpenAI chunk of this response;
            // the native format uses none.
            String openAIResponseId = isOpenAI ? "chatcmpl-" + SecretKeyGenerator.generateSmall() : null;
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
            logger.info("Sending single completion query to LLM:  " + JSON.json(request.query));

            // Stays null unless the input guardrails pass with audit; response-side guardrail
            // audit is not collected here.
            JsonArray guardrailAuditData = null;
            // Note that in streaming mode the guardrailAuditData is the audit of the input part only
            try (GuardrailsPipelineRunner guardrailsRunner = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsPipelineSettings)) {
                GuardrailRunner.GuardrailContext guardrailContext = new GuardrailRunner.GuardrailContext();

                try (LLMClient.LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                    GuardrailRunner.CompletionQueryGuardrailResponse guardrailResponse = guardrailsRunner.processCompletionQuery(guardrailContext, request.query, request.settings, guardrailSpan, enrichedLLMRef);

                    // FAIL throws before the model is called, so nothing is streamed; PASS and
                    // PASS_WITH_AUDIT both write the guardrail's changes back into the query.
                    switch (guardrailResponse.action) {
                        case FAIL:
                            throw guardrailResponse.toException();
                        case PASS:
                            // The query is changed in place, so the streamed call, the tracing and
                            // the later audit all see the version the guardrails produced.
                            GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(request.query, guardrailResponse);
                            break;
                        case PASS_WITH_AUDIT:
                            GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(request.query, guardrailResponse);
                            guardrailAuditData = guardrailResponse.auditData;
                            break;
                    }
                }

                try (LLMClient.LLMMeshTraceSpan callSpan = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL_STREAMED")) {
                    // The anonymous consumer can only capture effectively final locals, so mutable
                    // holders (StringBuilder, lists, AtomicReference, MutableBoolean) carry state
                    // from the callbacks back to this method.
                    StringBuilder completeText = new StringBuilder();
                    AtomicReference<LLMClient.FinishReason> finishReason = new AtomicReference<>();
                    List<LLMClient.DetailedLogProb> allLogProbs = new ArrayList<>();
                    List<LLMClient.AbstractToolCall> completeToolCalls = new ArrayList<>();
                    MutableBoolean firstChunkReceived = new MutableBoolean(false);

                    LLMTracingUtils.addIdentifiersAndSetCompletionInput(callSpan, request.llmId, llmClient, request.query, request.settings);
                    LLMClient.StreamedCompletionResponseConsumer consumer = new LLMClient.StreamedCompletionResponseConsumer() {
                        public void onStreamStarted() throws Exception {
                            logger.debug("Stream started");
                            // The emitter is initialised on stream start, before any chunk is
                            // sent.
                            emitter.initSuccess();
                        }

                        public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
                            // The first chunk adds one event to the call span and sets the flag,
                            // so later chunks skip this block.
                            if (!firstChunkReceived.booleanValue()) {
                                logger.debug("First chunk received");
                                callSpan.withChildEvent("DKU_LLM_MESH_LLM_CALL_STREAMED_FIRST_CHUNK");
                                firstChunkReceived.setValue(true);
                            }
                            // Text, tool calls and log probabilities are gathered across chunks to
                            // build the final response for tracing, audit and the returned footer.
                            if (chunk.text != null) {
                                completeText.append(chunk.text);
                            }
                            if (chunk.toolCalls != null) {
                                completeToolCalls.addAll(chunk.toolCalls);
                            }
                            if (chunk.logProbs != null && !chunk.logProbs.isEmpty()) {
                                allLogProbs.addAll(chunk.logProbs);
                            }
                            if (isOpenAI) {
                                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, chunk)), false);
                            } else {
                                // Native chunks of type "event" are sent as urgent; content chunks
                                // are not.
                                boolean urgent = "event".equals(chunk.type);
                                emitter.sendEventWithData("completion-chunk", JSON.json(chunk), urgent);
                            }
                        }

                        // Runs once at the end of the stream: it records the finish reason, writes
                        // the gathered text and tool calls on both spans, closes them, and sends
                        // the footer with the full trace.
                        public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
                            logger.info("onStreamComplete: " + JSON.json(footer));
                            callSpan.withChildEvent("DKU_LLM_MESH_LLM_CALL_STREAMED_STREAM_COMPLETE");

                            // A null finish reason in the footer leaves the holder empty, and the
                            // blank default is used later.
                            if (footer.finishReason != null) {
                                finishReason.set(footer.finishReason);
                            }

                            // Annotate the traces with the accumulated response
                            LLMClient.SimpleCompletionResponseOrError screForTrace = LLMClient.SimpleCompletionResponseOrError.blank();
                            screForTrace.text = completeText.toString();
                            screForTrace.toolCalls = completeToolCalls;
                            LLMTracingUtils.setCompletionOutput(callSpan, screForTrace);
                            LLMTracingUtils.setCompletionOutput(trace, screForTrace);
                            callSpan.usageMetadata = new LLMClient.UsageMetadata(footer);

                            // Both spans are closed before the trace is attached to the footer and
                            // serialized.
                            callSpan.close();
                            trace.close();

                            // Merge leaf observations
                            if (footer.trace != null) {
                                // Observations the model returned in its own footer trace are
                                // merged into the call span, then the footer's trace is replaced
                                // by the request's whole trace.
                                callSpan.addObservation(footer.trace);
                            }
                            footer.trace = trace;
                            if (isOpenAI) {
                                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, footer)), false);
                                // The usage chunk is sent only when the OpenAI caller asked for it
                                // with stream_options.include_usage.
                                if (includeUsage) {
                                    emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkUsageResponse(request.llmId, openAIResponseId, footer)), false);
                                }
                            } else {
                                emitter.sendEventWithData("completion-end", JSON.json(footer), false);
                            }
                        }
                    };

                    // The guardrails runner wraps the consumer so response-side guardrails see the
                    // chunks before the callbacks above run.
                    LLMClient.StreamedCompletionResponseConsumer guardrailedConsumer = guardrailsRunner.newStreamedCompletionResponseHandler(consumer, guardrailContext, request.query, trace);
                    LLMClient.RefusalException refusalException = null;
                    // Only a refusal is caught, so usage, image storage and audit still run for
                    // it; any other error ends the method at once.
                    try {
                        llmClient.streamComplete(request.query, request.settings, guardrailedConsumer);
                    } catch (LLMClient.RefusalException e) {
                        refusalException = e;
                    }

                    // On success the response is rebuilt from what the callbacks gathered; on
                    // refusal it becomes an error response built from the refusal.
                    LLMClient.SimpleCompletionResponseOrError scre;
                    if (refusalException == null) {
                        scre = LLMClient.SimpleCompletionResponseOrError.blank();
                        scre.text = completeText.toString();
                        scre.logProbs = allLogProbs;
                        LLMClient.FinishReason reason = finishReason.get();
                        if (reason != null) {
                            scre.finishReason = reason;
                        } else {
                            // The blank response's own default finish reason is kept when the
                            // stream sent none.
                            logger.debug(String.format("The streamed answer does not include a finish reason, defaulting to '%s'", scre.finishReason));
                        }

                        logger.info("Done streaming answer from LLM: " + JSON.json(scre));
                    } else {
                        scre = LLMClient.SimpleCompletionResponseOrError.fromError(refusalException);
                        logger.warn("Got refusal from LLM: " + JSON.json(scre));
                    }
                    scre.trace = trace;
                    // The whole trace and the input-side guardrail audit go on the response used
                    // for the audit event.
                    scre.guardrailsAuditData = guardrailAuditData;

                    // CRU
                    ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedLLMRef);
                    // The usage record is set to exactly one query, one miss and no hits,
                    // replacing whatever counts the client reported.
                    if (cru != null) {
                        // tally the single streamed query, never served from cache
                        cru.llmUsage.totalQueries = 1L;
                        cru.llmUsage.cacheHitQueries = 0L;
                        cru.llmUsage.cacheMissQueries = 1L;
                        cruReportingService.reportComplete(cru);
                    }

                    AbstractLLMConnection llmConnection = llmClient.getConnection();
                    ManagedFolder mf = null;
                    // Same folder lookup as the batch path, done after streaming ends, for the
                    // single query.
                    if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                        logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                        try (Transaction t = transactionService.beginRead()) {
                            mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                        }
                    }

                    List<String> savedImagePaths = new ArrayList<>();
                    if (mf != null) {
                        // Inline images are saved and URL images recorded by URL, as in the batch
                        // path.
                        for (LLMClient.ChatMessagePart imagePart : request.query.getImageParts()) {
                            if (imagePart.containsImageData()) {
                                try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                                    String savedImagePath = imageAuditService.saveImage(imagePart.getImageData(), ImageAuditManagedFolderService.ImageAuditSource.TEXT_GENERATION_INPUT, handler);
                                    savedImagePaths.add(savedImagePath);
                                }
                            } else {
                                savedImagePaths.add(imagePart.imageUrl);
                            }
                        }
                    }
                    // Audited for both success and refusal, since scre holds either result.
                    LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), request.query, scre, savedImagePaths);

                    // An OpenAI caller gets the refusal as a refusal chunk, a last chunk and
                    // optionally usage, and the method returns normally. A native caller gets the
                    // refusal rethrown, which the public handler audits and wraps.
                    if (refusalException != null) {
                        if (isOpenAI) {
                            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalChunk(request.llmId, openAIResponseId, refusalException)), false);
                            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalLastChunk(request.llmId, openAIResponseId)), false);
                            if (includeUsage) {
                                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalUsage(request.llmId, openAIResponseId, refusalException)), false);
                            }
                        } else {
                            throw refusalException;
                        }
                    }
                }
            }
        }
    }

    /**
     * Emulates a stream for a model or guardrail set that cannot stream: one blocking call, then
     * one content chunk and one footer in the same event format as a real stream. The emitter is
     * initialised only on success; a failed call throws an IOException carrying the error message
     * and sends no events.
     */
    private void fallbackUnfulfillableStreamingRequestToEmulatedStreaming(HttpServletResponse httpResp, String projectKey, FullCompletionRequest request, AuthCtx authCtx, MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage, LLMClient llmClient, LLMClient.LLMMeshTraceSpan trace, GuardrailsPipelineSettings guardrailsPipelineSettings) throws Exception {
        // The guardrail settings go to the non-parallel client, so guardrails are applied inside
        // that call.
        NonParallelLLMClient np = new NonParallelLLMClient(authCtx, llmClient, guardrailsPipelineSettings, projectKey, null);

        String openAIResponseId = isOpenAI ? "chatcmpl-" + SecretKeyGenerator.generateSmall() : null;
        EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

        // The single query is wrapped in a one-element list and the single response read back with
        // get(0).
        List<LLMClient.SimpleCompletionResponseOrError> resps = np.completeQueries(Lists.newArrayList(request.query), request.settings);
        LLMClient.SimpleCompletionResponseOrError resp = resps.get(0);
        if (resp.ok) {
            emitter.initSuccess();

            // The whole answer goes into one chunk of type "content", carrying text, tool calls
            // and log probabilities at once.
            LLMClient.StreamedCompletionResponseChunk completeChunk = new LLMClient.StreamedCompletionResponseChunk();
            completeChunk.type = "content";
            completeChunk.text = resp.text;
            completeChunk.toolCalls = resp.toolCalls;
            completeChunk.logProbs = resp.logProbs;

            if (isOpenAI) {
                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, completeChunk)), false);
            } else {
                emitter.sendEventWithData("completion-chunk", JSON.json(completeChunk), false);
            }

            // The footer carries the finish reason, trace, token counts, estimate flag and cost
            // from the blocking response, so clients read the same end event as from a real
            // stream.
            LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
            footer.finishReason = resp.finishReason;
            footer.trace = resp.trace;
            footer.additionalInformation = resp.additionalInformation;
            footer.promptTokens = resp.promptTokens;
            footer.completionTokens = resp.completionTokens;
            footer.totalTokens = resp.totalTokens;
            footer.tokenCountsAreEstimated = resp.tokenCountsAreEstimated;
            footer.estimatedCost = resp.estimatedCost;

            if (isOpenAI) {
                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, footer)), false);
                if (includeUsage) {
                    emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkUsageResponse(request.llmId, openAIResponseId, footer)), false);
                }
            } else {
                emitter.sendEventWithData("completion-end", JSON.json(footer), false);
            }
            // Unlike the true streaming path, a cached answer counts as a hit: fromCache true
            // gives hits 1 and misses 0, false gives hits 0 and misses 1.
            ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedLLMRef);
            if (cru != null) {
                cru.llmUsage.totalQueries = 1L;
                cru.llmUsage.cacheHitQueries = resp.fromCache ? 1L : 0L;
                cru.llmUsage.cacheMissQueries = resp.fromCache ? 0L : 1L;
                cruReportingService.reportComplete(cru);
            }
            // This audit overload takes no image paths, and this path stores no images.
            LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), request.query, resp);
        } else {
            throw new IOException("Request failed: " + resp.errorMessage);
        }
    }

    /**
     * Body of the embeddings endpoint; each query may hold text, an image, or both.
     */
    static class EmbeddingsRequest {
        public String llmId;
        public List<LLMClient.EmbeddingQuery> queries = new ArrayList<>();
        public LLMClient.EmbeddingSettings settings = new LLMClient.EmbeddingSettings();
        public GuardrailsPipelineSettings guardrails;
    }

    static class EmbeddingsResponse {
        public List<LLMClient.SimpleEmbeddingResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Embeds every query through one mesh client sized by the query count, audits each query, then
     * reports one usage record for the whole request. Failures are audited under "llm-embeddings"
     * and rethrown.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/embeddings", method = RequestMethod.POST)
    public EmbeddingsResponse runEmbeddings(HttpServletRequest req, HttpServletResponse resp,
                                              @PathVariable String projectKey) throws Exception {
        EmbeddingsRequest request = getRequestBodyAs(req, EmbeddingsRequest.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);

            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);
            // Bypass guardrails if the request is from a guardrail
            if (bypassTokensService.hasValidBypassToken(req)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }
            // As with completions, guardrails are applied inside the mesh client, using the merged
            // or bypassed settings.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, request.queries.size())) {
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();

                List<LLMClient.SimpleEmbeddingResponseOrError> responses = llmMeshClient.embedQueries(request.queries, request.settings);
                // The request's usage type is the single type shared by all queries, or multimodal
                // otherwise. Example: a text-only query and an image-only query give {TEXT,
                // IMAGE}, size 2, hence multimodal. An empty query list gives size 0 and also
                // multimodal.
                Set<ComputeResourceUsage.LLMUsageType> requestUsagesTypes = new HashSet<>();
                // i moves in step with the query loop so each audit event receives the response at
                // the same position.
                int i = 0;
                for (LLMClient.EmbeddingQuery query : request.queries) {
                    ComputeResourceUsage.LLMUsageType queryUsageType = getEmbeddingLLMUsageType(query);
                    requestUsagesTypes.add(queryUsageType);
                    // Audit events
                    LLMAuditHelper.emitLLMEmbeddingAudit(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), queryUsageType, query.text, responses.get(i), request.settings.context);
                    i++;
                }
                ComputeResourceUsage.LLMUsageType requestAggUsageType = requestUsagesTypes.size() == 1 ? requestUsagesTypes.iterator().next() : ComputeResourceUsage.LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
                // Compute usage
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(requestAggUsageType);
                if (cru != null) {
                    cruReportingService.reportComplete(cru);
                }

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
     * The top trace span opens before authentication, so it is inside the outer try whose catch
     * audits under "llm-images" and rethrows. Input guardrails, generation, output guardrails,
     * usage, image storage and audit run in that order.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/images", method = RequestMethod.POST)
    public LLMClient.ImageGenerationResponseOrError generateImage(HttpServletRequest req, HttpServletResponse resp,
                                            @PathVariable String projectKey) throws Exception {
        LLMClient.ImageGenerationQuery generationQuery = getRequestBodyAs(req, LLMClient.ImageGenerationQuery.class);
        try (LLMClient.LLMMeshTraceSpan trace = LLMClient.LLMMeshTraceSpan.start("DKU_LLM_MESH_IMAGE_GENERATION_QUERY")) {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(generationQuery.llmId);

            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, generationQuery.guardrails);
            // Bypass guardrails if the request is from a guardrail
            if (bypassTokensService.hasValidBypassToken(req)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }

            JsonArray guardrailAuditData = null;

            // The client and the guardrails runner share one try-with-resources and are closed in
            // reverse order when the method ends.
            try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef);
                 GuardrailsPipelineRunner guardrailsRunner = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsPipelineSettings)) {
                llmClient.throwIfBadImageAuditFolder();

                GuardrailRunner.GuardrailContext guardrailContext = new GuardrailRunner.GuardrailContext();
                EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

                // Any exception in this block, including the one thrown on FAIL, is caught below
                // and returned as an error response, so it is not rethrown or audited as a
                // failure.
                try (LLMClient.LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                    GuardrailRunner.ImageGenerationQueryGuardrailResponse guardrailResponse = guardrailsRunner.processImageGenerationQuery(guardrailContext, generationQuery, guardrailSpan, enrichedLLMRef);

                    switch (guardrailResponse.action) {
                        case FAIL:
                            throw guardrailResponse.toException();
                        case PASS:
                            // The guardrails can replace the query object, and the later steps use
                            // the replacement.
                            generationQuery = guardrailResponse.imageGenerationQuery;
                            break;
                        case PASS_WITH_AUDIT:
                            generationQuery = guardrailResponse.imageGenerationQuery;
                            guardrailAuditData = guardrailResponse.auditData;
                            break;
                    }
                } catch (Exception e) {
                    logger.warn("Image query guardrail processing failed", e);
                    return LLMClient.ImageGenerationResponseOrError.fromError(e);
                }

                LLMClient.ImageGenerationResponseOrError imgResp;

                // Generation errors become an error response rather than an exception, so usage
                // and audit still run for a failed generation.
                try {
                    LLMClient.ImageGenerationResponse baseResp = llmClient.generateImages(generationQuery);
                    imgResp = LLMClient.ImageGenerationResponseOrError.fromSuccess(baseResp);
                } catch (Exception e) {
                    logger.warn("Image generation failed", e);
                    imgResp = LLMClient.ImageGenerationResponseOrError.fromError(e);
                }

                // Response-side guardrails run only on a successful generation; their FAIL and the
                // RETRY exception escape to the outer catch.
                if (imgResp.ok) {
                    try (LLMClient.LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_RESPONSE_ENFORCEMENT")) {
                        GuardrailRunner.ImageGenerationResponseGuardrailResponse guardrailResp = guardrailsRunner.processImageGenerationResponse(guardrailContext, generationQuery, imgResp, guardrailSpan);

                        switch (guardrailResp.action) {
                            case FAIL:
                                throw guardrailResp.toException();
                            case PASS:
                                imgResp = guardrailResp.imageGenerationResponse;
                                break;
                            case PASS_WITH_AUDIT:
                                imgResp = guardrailResp.imageGenerationResponse;
                                // The response-side audit is appended to any input-side audit
                                // data, so both stages end up in one array.
                                guardrailAuditData = JsonUtils.appendIntoJsonArray(guardrailAuditData, guardrailResp.auditData);
                                break;
                            case RETRY:
                                throw new NotImplementedException("Retry on image-generation guardrails");
                        }
                    }
                }

                // CRU
                ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.IMAGE_GENERATION, enrichedLLMRef);
                if (cru != null) {
                    // add one uncached query to the tally
                    cru.llmUsage.totalQueries += 1L;
                    cru.llmUsage.cacheMissQueries += 1L;
                    cruReportingService.reportComplete(cru);
                }

                String originalImagePath = null;
                List<String> outputImagePaths = new ArrayList<>();

                // Images are stored only when the connection asks for it and the response holds at
                // least one image.
                if (llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams().storeImages && !imgResp.images.isEmpty()) {
                    logger.info(String.format("Storing images in '%s'", llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                    ManagedFolder mf;
                    try (Transaction t = transactionService.beginRead()) {
                        mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                    }

                    // One handler is used for all output images and the optional input image, and
                    // it is closed after the last write.
                    try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                        for (LLMClient.ImageGenerationImage img : imgResp.images) {
                            outputImagePaths.add(imageAuditService.saveImage(img.data, ImageAuditManagedFolderService.ImageAuditSource.IMAGE_GENERATION_OUTPUT, handler));
                        }

                        if (generationQuery.originalImage != null) {
                            // The input image, when the query has one, is saved under the
                            // generation-input source.
                            originalImagePath = imageAuditService.saveImage(generationQuery.originalImage, ImageAuditManagedFolderService.ImageAuditSource.IMAGE_GENERATION_INPUT, handler);
                        }
                    }
                }

                // Audit data and trace are set before the audit call, so the audit event and the
                // returned body both carry them.
                imgResp.guardrailsAuditData = guardrailAuditData;
                imgResp.trace = trace;
                LLMAuditHelper.emitLLMImageGenerationAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), generationQuery, imgResp, originalImagePath, outputImagePaths);
                return imgResp;
            }
        } catch (Exception e) {
            auditTrailService.failure("llm-images", e)
                    .with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Classifies one embedding query: image and text give multimodal, image alone gives image, and
     * anything else, including a query with neither, gives text.
     */
    private static ComputeResourceUsage.LLMUsageType getEmbeddingLLMUsageType(LLMClient.EmbeddingQuery query) {
        if (query.hasImage() && query.hasText()) {
            return ComputeResourceUsage.LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
        } else if (query.hasImage()) {
            return ComputeResourceUsage.LLMUsageType.IMAGE_EMBEDDING_EXTRACTION;
        } else {
            return ComputeResourceUsage.LLMUsageType.TEXT_EMBEDDING_EXTRACTION;
        }
    }

    /**
     * Lists the models available to the project for a purpose, defaulting to GENERIC_COMPLETION.
     * valueOf throws IllegalArgumentException for a name outside the enum. It requires READ_CONF
     * and sets no compute-usage context.
     */
    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms", method = RequestMethod.GET)
    public List<EnrichedLLMStructuredRef> listLLMs(HttpServletRequest req, HttpServletResponse resp,
                                                     @PathVariable String projectKey, @RequestParam(defaultValue = "GENERIC_COMPLETION") String purpose) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.valueOf(purpose)).identifiers;
        }
    }

    /**
     * Same listing in OpenAI's shape, always for generic completion, keeping only each model's id.
     */
    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/models", method = RequestMethod.GET)
    public OpenAIModels listOpenAIModels(HttpServletRequest req,
                                                @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<OpenAIModels.OpenAIModel> openAIModelList = pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION).identifiers.stream().map(enrichedLLMStructuredRef -> {
                OpenAIModels.OpenAIModel openAIModel = new OpenAIModels.OpenAIModel();
                openAIModel.id = enrichedLLMStructuredRef.id;
                return openAIModel;
            }).collect(Collectors.toList());
            OpenAIModels openAIModels = new OpenAIModels();
            openAIModels.data = openAIModelList;
            return openAIModels;
        }
    }

    /**
     * OpenAI-compatible chat endpoint. Unlike the native routes, it authenticates before parsing
     * the body, so parse errors go through the same status mapping. Every exception is written as
     * an OpenAI error body rather than rethrown: security errors give 403, malformed or
     * unsupported input 400, others 500.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/chat/completions", method = RequestMethod.POST)
    public void runOpenAICompletion(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String projectKey) throws Exception {
        OpenAIChatCompletionRequest openAIChatCompletionRequest;
        String requestURI = req.getRequestURI();
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            // We parse the incoming request to an OpenAI request object
            openAIChatCompletionRequest = getRequestBodyAs(req, OpenAIChatCompletionRequest.class);
            // A null stream flag counts as false and takes the non-streamed path.
            if (Boolean.TRUE.equals(openAIChatCompletionRequest.stream)) {
                openaiStreamCompletion(resp, projectKey, openAIChatCompletionRequest, authCtx, req);
            } else {
                // We extract the important attributes to create a DSS API CompletionRequest
                CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIChatCompletionRequest);
                // We convert the returned DSS call result CompletionsResponse object to an OpenAIChatCompletionResponse object that the user can understand
                OpenAIChatCompletionResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIChatCompletionRequest, getCompletionsResponse(req, projectKey, completionsRequest, authCtx));
                // An error inside the converted response still gets its body written, but with
                // status 400.
                if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                    // The response carries an error: report it with a client error status
                    resp.setStatus(400);
                }
                // We add the computed response in the output JSON stream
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
     * Streamed OpenAI chat: the emitter is closed by try-with-resources, errors become an error
     * event with a mapped status, and the finally block sends the "[DONE]" sentinel after success
     * or error alike.
     */
    private void openaiStreamCompletion(HttpServletResponse resp, String projectKey, OpenAIChatCompletionRequest openAIChatCompletionRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        String requestURI = req.getRequestURI();
        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            // We convert the OpenAI request to a DSS full completion request
          try {
              FullCompletionRequest request = OpenAIAPIConverter.convertToFullCompletionRequest(openAIChatCompletionRequest);
              // Usage is included only when streaming is on and stream_options exists with
              // include_usage true; missing options give false.
              boolean includeUsage = Boolean.TRUE.equals(openAIChatCompletionRequest.stream) &&
                  openAIChatCompletionRequest.stream_options != null && Boolean.TRUE.equals(openAIChatCompletionRequest.stream_options.include_usage);
              streamCompletion(req, resp, projectKey, request, authCtx, emitter, true, includeUsage);
          } catch (DKUSecurityException e) {
              writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 403, emitter, requestURI);
          } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
              writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 400, emitter, requestURI);
          } catch (Exception e) {
              writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 500, emitter, requestURI);
          } finally {
              emitter.sendEventWithData(null, "[DONE]", false);
          }
        }
    }

    /**
     * Audits the failure, logs it, then sends the error body as one unnamed SSE event after
     * setting the status code.
     */
    private void writeOpenAIChatStreamCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws Exception {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
            .with("projectKey", projectKey)
            .emit();
        logOpenAIAPIException(requestURI, e);
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        resp.setStatus(errorCode);
        emitter.sendEventWithData(null, JSON.json(errorResponse), false);
    }

    /**
     * Non-streamed form of the error writer above: same audit, log and message, with the body
     * written as JSON.
     */
    private void writeOpenAIChatCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws IOException {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();
        logOpenAIAPIException(requestURI, e);
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        resp.setStatus(errorCode);
        writeJSON(resp, errorResponse);
    }

    /**
     * Always logs at error level, with the full stack only when
     * exceptionStackIsWorthPrintingInLogs allows it and otherwise with the message and its causes.
     */
    private void logOpenAIAPIException(String requestURI, Exception e) {
        if (exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + requestURI + "' failed", e);
        } else {
            logger.error("API call '" + requestURI + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }
}
