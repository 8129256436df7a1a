/*
 * Serves project-scoped LLM HTTP endpoints: batch completions, one completion streamed as
 * server-sent events, embeddings, image generation, listings of LLMs and knowledge banks, and an
 * OpenAI-compatible models and chat-completions pair. The POST handlers first authenticate, check
 * project access and put the compute-resource-usage (CRU) context on the thread. They then resolve
 * an LLM client from the llmId, run the call under a usage enforcer, report CRU and emit audit
 * records. The OpenAI chat handler converts its request into the internal batch or streamable
 * request types, reuses getCompletionsResponse or the private streamCompletion, and converts
 * results and errors back to OpenAI-shaped JSON. Failures are recorded in the audit trail before
 * being rethrown or written as error payloads.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.governance.LLMUsageControlService;
import com.daltetra.dip.llm.governance.LLMUsageEnforcer;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.DetailedLogProb;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationImage;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.NonParallelLLMClient;
import com.daltetra.dip.llm.online.ParallelLLMClient;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller whose handlers all map under /publicapi/projects/{projectKey}. The unqualified
 * helpers getRequestBodyAs and writeJSON, and the logger, come from the base class hierarchy.
 */
@Controller
public class PublicAPILLMController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ComputeResourceUsageReportingService cruReportingService;

    @Autowired private LLMUsageControlService llmUsageControlService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private PretrainedModelsService pretrainedModelsService;

    @Autowired private ManagedFolderDAO managedFolderDAO;

    /**
     * Shared by the batch, native streamed and OpenAI chat failure paths, so all completion
     * failures land in one audit category.
     */
    private static final String LLM_COMPLETION_AUDIT_CATEGORY = "llm-completion-query";

    /**
     * Body of the batch completion call: one llmId applies to every query. queries and settings
     * start as an empty list and default settings, so they stay non-null when the body omits them.
     */
    public static class CompletionsRequest {
        public String llmId;
        public List<SingleCompletionQuery> queries = new ArrayList<>();
        public CompletionSettings settings = new CompletionSettings();
    }

    /**
     * The audit loop in getCompletionsResponse pairs response i with query i, so this list is read
     * in query order.
     */
    public static class CompletionsResponse {
        public List<SimpleCompletionResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Authenticates the request by ticket or key, checks project access and stores the CRU context
     * on the current thread, all inside a read transaction that closes before returning. The
     * context set on the thread outlives the transaction and is what later getTotalCRU and
     * reportComplete calls run under.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // Runs before the CRU context is set, so a caller refused here leaves no context on
            // the thread, because the exception skips the next step.
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            // Set the CRU context from the auth ctx
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
            return authCtx;
        }
    }

    /**
     * The body is parsed before the try, so a malformed body fails without the failure audit
     * below. Anything after parsing, including the access check, is audited under the completion
     * category.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/completions", method = RequestMethod.POST)
    public CompletionsResponse runCompletions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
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
     * Resolves the LLM, runs the queries under the enforcer and reports CRU, then audits each
     * response and wraps the list. A single query goes to NonParallelLLMClient; any other count
     * goes to ParallelLLMClient built with that count, so an empty query list takes the parallel
     * branch with a size of 0.
     */
    private CompletionsResponse getCompletionsResponse(String projectKey, CompletionsRequest completionsRequest, AuthCtx authCtx) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);
        // The client stays open through the audit loop below, because that loop still reads
        // llmClient.getConnection().
        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
            // Will have the resolved connection, model, etc.
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

            List<SimpleCompletionResponseOrError> responses = null;
            // The enforcer may be null, as streamCompletion checks, and is handed to either client
            // as it is. It closes before the audit loop runs.
            try (LLMUsageEnforcer enforcer = llmUsageControlService.getEnforcer(authCtx, enrichedLLMRef, projectKey, null)) {
                if (completionsRequest.queries.size() == 1) {
                    try (NonParallelLLMClient nplc = new NonParallelLLMClient(authCtx, completionsRequest.llmId, projectKey, llmClient, enforcer)) {
                        responses = nplc.completeQueries(completionsRequest.queries, completionsRequest.settings);
                        // Read after the queries ran, so it carries what the client accumulated
                        // during them. A null result means nothing is reported.
                        ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedLLMRef);
                        if (cru != null) {
                            // The non-parallel client exposes plain int counters. For example, 0
                            // hits and 1 miss give totalQueries 1.
                            cru.llmUsage.totalQueries = nplc.cacheHitQueries + nplc.cacheMissQueries;
                            cru.llmUsage.cacheHitQueries = nplc.cacheHitQueries;
                            cru.llmUsage.cacheMissQueries = nplc.cacheMissQueries;
                            cruReportingService.reportComplete(cru);
                        }
                    }
                } else {
                    // The query count is passed as the last constructor argument; for example, 5
                    // queries build a ParallelLLMClient with 5.
                    try (ParallelLLMClient plc = new ParallelLLMClient(authCtx, completionsRequest.llmId, projectKey, llmClient, enforcer, completionsRequest.queries.size())) {
                        responses = plc.completeQueries(completionsRequest.queries, completionsRequest.settings);
                        ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedLLMRef);
                        if (cru != null) {
                            // The parallel client's counters are read through get(), and the total
                            // is derived after both reads; for example, 3 hits and 2 misses give
                            // totalQueries 5.
                            cru.llmUsage.cacheHitQueries = plc.cacheHitQueries.get();
                            cru.llmUsage.cacheMissQueries = plc.cacheMissQueries.get();
                            cru.llmUsage.totalQueries = cru.llmUsage.cacheHitQueries + cru.llmUsage.cacheMissQueries;
                            cruReportingService.reportComplete(cru);
                        }
                    }
                }
            }

            // We have the audit out of the enforcement block
            for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                // The audited prompt is each message's text, from getTextEvenIfNotTextOnly, joined
                // with newlines. For example, messages "Hi" and "Sum it" become "Hi\nSum it".
                String recordPromptStr = completionsRequest.queries.get(recordIdx).messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));

                // Only support text out
                LLMAuditHelper.emitLLMCompletionAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), recordPromptStr, responses.get(recordIdx));
            }

            CompletionsResponse ret = new CompletionsResponse();
            // The list produced by the client is returned as is, replacing the empty default.
            ret.responses = responses;
            return ret;
        }
    }

    /**
     * Writes server-sent events straight to the servlet response. Each event is an optional
     * "event:" line, then a "data:" line and a blank line, in UTF-8.
     */
    private static class MiniSSEEmitter {
        private final HttpServletResponse resp;

        MiniSSEEmitter(HttpServletResponse resp) {
            this.resp = resp;
        }

        /**
         * Called from the stream consumer's onStreamStarted, so the event-stream content type is
         * set once the model stream begins.
         */
        public void initSuccess() {
            resp.setContentType("text/event-stream");
        }

        /**
         * For example, ("completion-chunk", "{...}") writes "event: completion-chunk\ndata:
         * {...}\n\n". A null event type writes only the data line, which the OpenAI-style stream
         * uses.
         */
        public void sendEventWithData(String eventType, String eventData) throws IOException {
            if (eventType != null) {
                resp.getOutputStream().write(("event: "+ eventType + "\n").getBytes(StandardCharsets.UTF_8));
            }
            resp.getOutputStream().write(("data: " + eventData + "\n\n").getBytes(StandardCharsets.UTF_8));
            // Flushing after each event sends it to the client at once instead of waiting for the
            // buffer to fill.
            resp.getOutputStream().flush();
        }

    }

    /**
     * Body of the native streamed call: a single query instead of a list. query has no default, so
     * it is null when the body omits it.
     */
    public static class StreamableCompletionRequest {
        public String llmId;
        public SingleCompletionQuery query;
        public CompletionSettings settings = new CompletionSettings();
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/streamed-completion", method = RequestMethod.POST)
    public void streamCompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        StreamableCompletionRequest request = getRequestBodyAs(req, StreamableCompletionRequest.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            // isOpenAI and includeUsage are both false, so events use the native
            // "completion-chunk" and "completion-end" names.
            streamCompletion(resp, projectKey, request, authCtx, new MiniSSEEmitter( resp ), false, false);
        } catch (Exception e) {
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();
            // After auditing, the failure is logged and rethrown wrapped in an IOException that
            // keeps the original as its cause.
            logger.warn("Got error from LLM", e);
            throw new IOException("Failed to stream LLM completion", e);
        }
    }

    /**
     * Shared by the native and OpenAI streaming paths. The consumer passes each callback to the
     * enforcement consumer, collects text, log probs and finish reason, and emits events in the
     * chosen format. After streamComplete returns, it rebuilds a full response from those pieces
     * for the log, the CRU report and the audit.
     */
    private void streamCompletion(HttpServletResponse resp, String projectKey, StreamableCompletionRequest request, AuthCtx authCtx, MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);

        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
            // Checked before any enforcer is created or event written. In the OpenAI path this
            // IllegalArgumentException becomes a 400 error event.
            if (!llmClient.supportsStream()) {
                throw new IllegalArgumentException("This LLM does not support response streaming");
            }

            // One id, "chatcmpl-" plus a small generated key, is created per call, so every chunk
            // of this response carries the same id. Native mode needs none.
            String openAIResponseId = isOpenAI ? "chatcmpl-" + SecretKeyGenerator.generateSmall() : null;

            // Will have the resolved connection, model, etc.
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

            logger.info("Sending single completion query to LLM:  " + JSON.json(request.query));

            try (LLMUsageEnforcer enforcer = llmUsageControlService.getEnforcer(authCtx, enrichedLLMRef, projectKey, null)) {
                StreamedCompletionResponseConsumer enforcementConsumer = null;
                // When getEnforcer returns null, the stream runs with no enforcement hooks and
                // enforcementConsumer stays null.
                if (enforcer != null) {
                    // Rejects the request before the query is sent when this enforcer cannot check
                    // a streamed response.
                    if (!enforcer.canPerformEnforcementOfStreamedResponse()) {
                        throw new IllegalArgumentException("This LLM connection requires response enforcement that is incompatible with streaming");
                    }
                    // Runs before streamComplete, so anything it raises stops the request before
                    // any event is written.
                    enforcer.onAboutToSendLLMQuery(request.query, request.settings);
                    enforcementConsumer = enforcer.newStreamedResponseHandler();
                }
                // The anonymous consumer can only capture effectively final locals, and
                // enforcementConsumer is assigned inside the if, so a final copy is taken.
                final StreamedCompletionResponseConsumer fEnforcementConsumer = enforcementConsumer;

                // These accumulators are filled by the consumer callbacks. finishReason is an
                // AtomicReference because a captured local cannot be reassigned from inside the
                // anonymous class.
                StringBuilder completeText = new StringBuilder();
                AtomicReference<FinishReason> finishReason = new AtomicReference<>();
                List<DetailedLogProb> allLogProbs = new ArrayList<>();
                StreamedCompletionResponseConsumer consumer = new StreamedCompletionResponseConsumer() {

                    @Override
                    public void onStreamStarted() throws Exception {
                        // Each callback runs the enforcement consumer first, so an exception it
                        // raises stops that step before anything is written for it.
                        if (fEnforcementConsumer != null) {
                            fEnforcementConsumer.onStreamStarted();
                        }

                        emitter.initSuccess();
                    }

                    @Override
                    public void onStreamChunk(StreamedCompletionResponseChunk chunk) throws Exception {
                        if (fEnforcementConsumer != null) {
                            fEnforcementConsumer.onStreamChunk(chunk);
                        }

                        // Chunks with null text add nothing to the collected text but are still
                        // forwarded to the client below.
                        if (chunk.text != null) {
                            completeText.append(chunk.text);
                        }

                        if (chunk.logProbs != null && !chunk.logProbs.isEmpty()) {
                            allLogProbs.addAll(chunk.logProbs);
                        }

                        // OpenAI mode converts each chunk using the request's llmId and the shared
                        // response id and sends it without an event name. Native mode sends the
                        // chunk JSON under "completion-chunk".
                        if (isOpenAI) {
                            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, chunk)));
                        } else {
                            emitter.sendEventWithData("completion-chunk", JSON.json(chunk));
                        }
                    }

                    @Override
                    public void onStreamComplete(StreamedCompletionResponseFooter fooster) throws Exception {
                        if (fEnforcementConsumer != null) {
                            fEnforcementConsumer.onStreamComplete(fooster);
                        }

                        // Kept only when the footer has one; otherwise the blank response's
                        // default is used later.
                        if (fooster.finishReason != null) {
                            finishReason.set(fooster.finishReason);
                        }

                        if (isOpenAI) {
                            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(request.llmId, openAIResponseId, fooster)));
                            // The usage chunk is a separate data event after the final chunk, sent
                            // only when the client asked for it through stream_options.
                            if (includeUsage) {
                                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkUsageResponse(request.llmId, openAIResponseId, fooster)));
                            }
                        } else {
                            // The native stream ends with a "completion-end" event that carries
                            // the footer as JSON.
                            emitter.sendEventWithData("completion-end", JSON.json(fooster));
                        }
                    }
                };

                // The code after this call reads the accumulators, so it relies on every callback
                // having run by the time streamComplete returns.
                llmClient.streamComplete(request.query, request.settings, consumer);

                // This rebuilt response is not sent to the client. It only feeds the info log and
                // the completion audit.
                SimpleCompletionResponseOrError scre = SimpleCompletionResponseOrError.blank();
                scre.text = completeText.toString();
                scre.logProbs = allLogProbs;
                FinishReason reason = finishReason.get();
                if (reason != null) {
                    scre.finishReason = reason;
                } else {
                    // The debug message shows whatever finish reason blank() left in place.
                    logger.debug(String.format("The streamed answer does not include a finish reason, defaulting to '%s'", scre.finishReason));
                }

                logger.info("Done streaming answer from LLM: " + JSON.json(scre));

                // A streamed call is reported as one uncached query: total 1, hits 0, misses 1.
                ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedLLMRef);
                if (cru != null) {
                    cru.llmUsage.totalQueries = 1;
                    cru.llmUsage.cacheHitQueries = 0;
                    cru.llmUsage.cacheMissQueries = 1;
                    cruReportingService.reportComplete(cru);
                }

                // The prompt is built the same way as in the batch path, and the audit runs after
                // streaming, so it records the full collected text.
                String recordPromptStr = request.query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));
                LLMAuditHelper.emitLLMCompletionAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), recordPromptStr, scre);
            }
        }
    }


    /**
     * Body of the embeddings call; every query uses the one llmId and shares one settings object.
     */
    static class EmbeddingsRequest {
        public String llmId;
        public List<EmbeddingQuery> queries = new ArrayList<>();
        public EmbeddingSettings settings = new EmbeddingSettings();
    }

    static class EmbeddingsResponse {
        public List<SimpleEmbeddingResponseOrError> responses = new ArrayList<>();
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/embeddings", method = RequestMethod.POST)
    public EmbeddingsResponse runEmbeddings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Parsed before the try, as in the completion handlers, so a malformed body is not audited
        // under "llm-embeddings".
        EmbeddingsRequest request = getRequestBodyAs(req, EmbeddingsRequest.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
                // Will have the resolved connection, model, etc.
                EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

                List<SimpleEmbeddingResponseOrError> responses = null;
                // Declared outside the enforcer block so the counts survive after the clients and
                // enforcer close.
                int cacheHitQueries = 0;
                int cacheMissQueries = 0;
                try (LLMUsageEnforcer enforcer = llmUsageControlService.getEnforcer(authCtx, enrichedLLMRef, projectKey, null)) {
                    // Same split as completions: exactly one query runs without the parallel
                    // client, and any other count, including zero, goes to ParallelLLMClient.
                    if (request.queries.size() == 1) {
                        try (NonParallelLLMClient plc = new NonParallelLLMClient(authCtx, request.llmId, projectKey, llmClient, enforcer)) {
                            responses = plc.embedQueries(request.queries, request.settings);
                            cacheHitQueries = plc.cacheHitQueries;
                            cacheMissQueries = plc.cacheMissQueries;
                        }
                    } else {
                        try (ParallelLLMClient plc = new ParallelLLMClient(authCtx, request.llmId, projectKey, llmClient, enforcer, request.queries.size())) {
                            responses = plc.embedQueries(request.queries, request.settings);
                            cacheHitQueries = plc.cacheHitQueries.get();
                            cacheMissQueries = plc.cacheMissQueries.get();
                        }
                    }
                }

                // Collects the distinct usage types across all queries to choose one type for the
                // CRU report.
                Set<LLMUsageType> requestUsagesTypes = new HashSet<>();
                for (EmbeddingQuery query: request.queries) {
                    // Look at what is requested to record specific usage types.
                    LLMUsageType queryUsageType = getEmbeddingLLMUsageType(query);
                    // The set holds each type once; for example, three text-only queries add
                    // TEXT_EMBEDDING_EXTRACTION once.
                    requestUsagesTypes.add(queryUsageType);
                    // Get audits per entry
                    LLMAuditHelper.emitLLMEmbeddingAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), queryUsageType, query.text); // record the actual LLM input even if multimodal
                }

                // One distinct type is used as is; anything else becomes multimodal. For example,
                // text and image-only queries give MULTIMODAL_EMBEDDING_EXTRACTION, and an empty
                // query list gives an empty set, so also multimodal.
                LLMUsageType requestAggUsageType = requestUsagesTypes.size() == 1 ?
                        requestUsagesTypes.iterator().next() :
                        // agregated usage type for the whole top-level request
                        LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
                // The whole request is reported as one CRU under the aggregated type, with the hit
                // and miss counts captured from the client.
                ComputeResourceUsage cru = llmClient.getTotalCRU(requestAggUsageType, enrichedLLMRef);
                if (cru != null) {
                    cru.llmUsage.totalQueries = cacheHitQueries + cacheMissQueries;
                    cru.llmUsage.cacheHitQueries = cacheHitQueries;
                    cru.llmUsage.cacheMissQueries = cacheMissQueries;
                    cruReportingService.reportComplete(cru);
                }

                EmbeddingsResponse ret = new EmbeddingsResponse();
                ret.responses = responses;
                return ret;
            }
        } catch (Exception e) {
            // Embedding failures use their own audit category, separate from completions.
            auditTrailService.failure("llm-embeddings", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }


    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/images", method = RequestMethod.POST)
    public ImageGenerationResponseOrError generateImage(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The generation query itself is the request body, and its own llmId field selects the
        // model.
        ImageGenerationQuery generationQuery = getRequestBodyAs(req, ImageGenerationQuery.class);
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(generationQuery.llmId);
            try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
                // Will have the resolved connection, model, etc.
                EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

                // The pre-send hook runs only when an enforcer exists, before any generation call.
                try (LLMUsageEnforcer enforcer = llmUsageControlService.getEnforcer(authCtx, enrichedLLMRef, projectKey, null)) {
                    if (enforcer != null) {
                        enforcer.onAboutToSendLLMQuery(generationQuery);
                    }

                    ImageGenerationResponseOrError imgResp;
                    // Generation failures are turned into an error response instead of thrown. The
                    // response hook, CRU report, optional storage and audit still run, and the
                    // caller gets the error in the payload.
                    try {
                        ImageGenerationResponse baseResp = llmClient.generateImages(generationQuery);
                        imgResp = ImageGenerationResponseOrError.fromSuccess(baseResp);
                    } catch (Exception e) {
                        logger.warn("Image generation failed", e);
                        imgResp = ImageGenerationResponseOrError.fromError(e);
                    }

                    // call with success or failure
                    if (enforcer != null) {
                        // Receives the wrapped success or error, so enforcement sees failed
                        // generations too.
                        enforcer.onLLMResponseReceived(imgResp);
                    }

                    // count as a miss unless proven otherwise
                    ComputeResourceUsage cru = llmClient.getTotalCRU(LLMUsageType.IMAGE_GENERATION, enrichedLLMRef);
                    if (cru != null) {
                        // Increments instead of assigning, so any counts already in the returned
                        // CRU grow by one; for example, 0 becomes 1 query and 1 miss.
                        cru.llmUsage.totalQueries += 1;
                        cru.llmUsage.cacheMissQueries += 1;
                        cruReportingService.reportComplete(cru);
                    }

                    // Storage needs a connection, the connection's storeImageGenerationResults
                    // flag and at least one returned image. It runs before the audit and the
                    // return, so the ids assigned below appear in both.
                    if (llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams().storeImageGenerationResults && imgResp.images.size() > 0) {
                        logger.info("Storing generated images ...");

                        final ManagedFolder mf;
                        // The read transaction covers only the folder lookup and closes before any
                        // file is written.
                        try (Transaction t = transactionService.beginRead()) {
                            mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmClient.getConnection().getLLMConnectionParams().imageGenerationResultsManagedFolderRef));
                        }
                        // One handler serves all writes for this response and closes after the
                        // input image, if any, is stored.
                        try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
                            for (ImageGenerationImage img: imgResp.images) {
                                // Each image gets a random UUID, and its first two characters form
                                // a subfolder; for example, an id starting "3f2a" is written to
                                // outputs/3f/<id>.png.
                                String imgId = UUID.randomUUID().toString();
                                // The id is set on the image object inside imgResp, so the
                                // returned response and the audit both carry it.
                                img.imageId = imgId;
                                String prefix = imgId.substring(0, 2);
                                // The base64 payload is decoded in memory and copied byte for byte
                                // into a file named with a .png extension.
                                byte[] imgData = Base64.decode(img.data);
                                try (InputStream in = new ByteArrayInputStream(imgData);
                                    OutputStream out = handler.getOutputStream(PathUtils.concatLNT("outputs", prefix, imgId + ".png"))) {
                                        logger.info("Writing " + PathUtils.concatLNT("outputs", prefix, imgId + ".png"));
                                        ByteStreams.copy(in, out);
                                    }
                            }

                            // An original input image, when the query has one, is stored under
                            // "inputs" with the same prefix scheme, and its id is written back
                            // onto the query so the audit records it.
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

                    // Audit irrespective of success, which is in the response payload
                    LLMAuditHelper.emitLLMImageGenerationAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), generationQuery, imgResp);

                    // Returned even when it holds an error; this method does not change the HTTP
                    // status for that case.
                    return imgResp;
                }
            }
        } catch (Exception e) {
            // Image failures outside the inner generation try, such as auth, enforcement or
            // storage errors, are audited as "llm-images" and rethrown.
            auditTrailService.failure("llm-images", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Image and text give multimodal, image alone gives image, and every other case, including
     * text only or neither, gives text.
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
     * purpose must name an LLMUsagePurpose constant; valueOf throws IllegalArgumentException
     * otherwise, and it defaults to GENERIC_COMPLETION. Unlike the POST handlers, this checks
     * READ_CONF on the project and sets no CRU context.
     */
    @AuditedCall( { "msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms", method = RequestMethod.GET)
    public List<EnrichedLLMStructuredRef> listLLMs(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @RequestParam(defaultValue = "GENERIC_COMPLETION") String purpose) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });

            // Only the identifiers of the listing are returned.
            return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, LLMUsagePurpose.valueOf(purpose)).identifiers;
        }
    }

    /**
     * Uses the same READ_CONF check inside one read transaction and returns the project's
     * retrievable knowledge list from the DAO.
     */
    @AuditedCall( { "msgType", "llm-mesh-knowledge-banks-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks", method = RequestMethod.GET)
    public List<RetrievableKnowledge> listKnowledgeBanks(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });

            return retrievableKnowledgeDAO.listUnsafe(projectKey);
        }
    }

    /**
     * Lists GENERIC_COMPLETION models in OpenAI shape; each model carries only the LLM's id. It is
     * audited under the same message type as listLLMs.
     */
    @AuditedCall( { "msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/models", method = RequestMethod.GET)
    public OpenAIModels listOpenAIModels(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            this.permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });

            List<OpenAIModels.OpenAIModel> openAIModelList = pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, LLMUsagePurpose.GENERIC_COMPLETION).identifiers.stream()
                    .map(enrichedLLMStructuredRef -> {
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
     * Authentication runs before body parsing here, so a malformed body reaches the catch blocks.
     * Security errors map to 403; malformed-request, illegal-argument and unsupported-operation
     * errors map to 400; anything else maps to 500, each written as an OpenAI error body.
     * Streaming requests handle their own errors inside openaiStreamCompletion.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/chat/completions", method = RequestMethod.POST)
    public void runOpenAICompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try {
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey);
            OpenAIChatCompletionRequest openAIChatCompletionRequest = getRequestBodyAs(req, OpenAIChatCompletionRequest.class);
            // Boolean.TRUE.equals treats a missing or false stream flag as a non-streaming
            // request.
            if (Boolean.TRUE.equals(openAIChatCompletionRequest.stream)) {
                openaiStreamCompletion(resp, projectKey, openAIChatCompletionRequest, authCtx);
            } else {
                CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIChatCompletionRequest);
                // The internal batch result is converted back using the original request.
                OpenAIChatCompletionResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIChatCompletionRequest, getCompletionsResponse(projectKey, completionsRequest, authCtx));
                // A non-empty error message in the converted response sets status 400, but the
                // JSON body is still written.
                if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                    resp.setStatus(400);
                }
                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, 403);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, 400);
        } catch (Exception e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, 500);
        }
    }

    /**
     * Converts the request, streams it in OpenAI format and ends with a "[DONE]" data event.
     * Errors are written as error events and status codes through emitter, not thrown.
     */
    private void openaiStreamCompletion(HttpServletResponse resp, String projectKey,
                                        OpenAIChatCompletionRequest openAIChatCompletionRequest, AuthCtx authCtx) throws IOException {
        MiniSSEEmitter emitter = new MiniSSEEmitter(resp);
        try {
            StreamableCompletionRequest request = OpenAIAPIConverter.convertToStreamableCompletionRequest(openAIChatCompletionRequest);
            // True only when stream_options is present and include_usage is TRUE; for example, a
            // missing stream_options gives false.
            boolean includeUsage = Boolean.TRUE.equals(openAIChatCompletionRequest.stream) && openAIChatCompletionRequest.stream_options != null && Boolean.TRUE.equals(openAIChatCompletionRequest.stream_options.include_usage);
            streamCompletion(resp, projectKey, request, authCtx, new MiniSSEEmitter(resp), true, includeUsage);
        } catch (DKUSecurityException e) {
            writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 403, emitter);
            return;
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 400, emitter);
            return;
        } catch (Exception e) {
            writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, 500, emitter);
            return;
        } finally {
            // The finally runs after the returns in the catch blocks too, so an error event is
            // also followed by "[DONE]".
            emitter.sendEventWithData(null, "[DONE]");
        }
    }

    /**
     * Audits the failure, builds an OpenAI error whose message includes the exception causes, sets
     * the status and sends the error as a data-only event.
     */
    private void writeOpenAIChatStreamCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter) throws IOException {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        resp.setStatus(errorCode);
        emitter.sendEventWithData(null, JSON.json(errorResponse));
    }

    /**
     * Same as the streamed variant, but writes the error as a plain JSON body through writeJSON.
     */
    private void writeOpenAIChatCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode) throws IOException {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        resp.setStatus(errorCode);
        writeJSON(resp, errorResponse);
    }
}
