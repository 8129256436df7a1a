/*
 * Serves project-scoped HTTP endpoints for LLM work: batched and streamed completions, embeddings,
 * image generation, reranking and model listing, plus OpenAI-compatible chat and responses routes
 * and Anthropic-compatible messages routes. Each inference endpoint first authenticates, checks
 * project or saved-model access inside a short read transaction and stores a
 * compute-resource-usage context on the thread. It then resolves guardrail settings, which a valid
 * bypass token clears, and hands the queries to a mesh client or a single-model client. After the
 * call it reports usage, optionally stores images in the connection's audit folder, and emits
 * audit and interaction-log records. The compatible routes convert their payloads into the
 * internal request shapes, reuse getCompletionsResponse or the private streamCompletion, and turn
 * exceptions into 403, 400 or 500 error bodies or SSE events; StreamingChunkEmitter subclasses
 * reformat streamed chunks, footers and refusals for each wire format.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMHTTPRequestUtils;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.audit.ImageAuditManagedFolderService;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsBypassTokensService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.llm.utils.StreamingChunkEmitter;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.anthropic.AnthropicAPIConverter;
import com.daltetra.dip.server.api.anthropic.AnthropicMessagesRequest;
import com.daltetra.dip.server.api.anthropic.AnthropicMessagesResponse;
import com.daltetra.dip.server.api.anthropic.AnthropicStreamingManager;
import com.daltetra.dip.server.api.openai.OpenAIAPIConverter;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionRequest;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse;
import com.daltetra.dip.server.api.openai.OpenAIModels;
import com.daltetra.dip.server.api.openai.OpenAIResponseRequest;
import com.daltetra.dip.server.api.openai.OpenAIResponseResponse;
import com.daltetra.dip.server.api.openai.OpenAIResponsesStreamingManager;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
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
import com.google.gson.JsonArray;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;

/**
 * Spring controller whose request parsing, JSON writing, logger and stack-printing decision come
 * from the base class, since this class uses them without defining them.
 */
@Controller
public class PublicAPILLMController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * When a request carries a valid bypass token, every guardrail-aware path here replaces its
     * effective guardrail settings with null, so calls made by a guardrail are not checked again
     * by guardrails.
     */
    @Autowired
    private GuardrailsBypassTokensService bypassTokensService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;

    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    /**
     * Writes audited image bytes through a managed folder handler and returns the stored path,
     * which is then passed to the completion or image-generation audit.
     */
    @Autowired
    private ImageAuditManagedFolderService imageAuditService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Resolves the connection's configured image-audit folder; every lookup in this class happens
     * inside its own short read transaction.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * Failure-audit category shared by the native completion endpoints and, through
     * handleOpenAIError, by every OpenAI and Anthropic compatible error path; embeddings, images
     * and rerankings use their own categories.
     */
    private static final String LLM_COMPLETION_AUDIT_CATEGORY = "llm-completion-query";

    /**
     * Adds a check only when the saved model resolves into a project other than the request's
     * project; a same-project model relies on the project access check already made in
     * authAndSetCRUContext. For a cross-project model, project-wide access to the source project
     * is tried first, and only if that raises a security exception does the narrower read/use
     * check on the model run, whose own failure propagates to the caller.
     */
    private void checkAccessSavedModel(AuthCtx authCtx, String projectKey, String savedModelSmartId) throws IOException, DKUSecurityException {
        // The smart id is resolved relative to projectKey, and the project key of the result
        // decides whether the cross-project branch below runs.
        AnyLoc smartId = AnyLoc.resolveSmart(projectKey, savedModelSmartId);
        String sourceProjectKey = smartId.getProjectKey();
        if (!Objects.equals(sourceProjectKey, projectKey)) {
            // check access to the whole source project
            try {
                permissionsService.checkAnyProjectAccess(authCtx, sourceProjectKey);
            } catch (DKUSecurityException e) {
                // check access to just the model
                projectsService.failIfNoSavedModelReadUseAccess(authCtx, smartId, projectKey);
            }
        }
    }

    /**
     * Authenticates the request from a ticket or key, requires some access to projectKey, and then
     * stores a compute-resource-usage context on the current thread so usage reported later in the
     * request is attributed. The lambda ignores its argument and builds an LLM-API context from
     * the outer authCtx and projectKey, which is what the helper falls back to.
     */
    private AuthCtx authAndSetCRUContext(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
        AuthCtx authCtx = authCtxUsage.getAuthCtx();
        // The project check runs before the usage context is set, so a denied caller fails with a
        // security exception and no context is stored for it.
        permissionsService.checkAnyProjectAccess(authCtx, projectKey);

        ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, authx -> ComputeResourceUsageContext.forLLMAPI(authCtx, projectKey));

        return authCtx;
    }

    /**
     * Authentication and all access checks share one read transaction that closes on return,
     * before any model is called, so a slow LLM call never runs inside it. A connection-based ref
     * gets only the project check; a ref with a saved-model id also goes through
     * checkAccessSavedModel.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey, LLMStructuredRef llmRef) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authAndSetCRUContext(req, projectKey);
            if (llmRef.savedModelSmartId != null) {
                checkAccessSavedModel(authCtx, projectKey, llmRef.savedModelSmartId);
            }
            return authCtx;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/completions", method=RequestMethod.POST)
    public CompletionsResponse runCompletions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is parsed before the try, so a malformed body propagates without producing the
        // failure audit below.
        CompletionsRequest completionsRequest = getRequestBodyAs(req, CompletionsRequest.class);
        try {
            // If the LLM is a saved model, check access to it
            // If the LLM is a connection, check access to the project
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // Consolidate the headers added to the request into a dedicated context key
            completionsRequest.queries.forEach(scq -> LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, scq.context));

            // getCompletionsResponse reads no HTTP headers itself; copying them into the query
            // contexts is done by its callers, as above.
            return getCompletionsResponse(req, projectKey, completionsRequest, authCtx);
        }
        catch (Exception e) {
            // Any failure, including an access denial and errors thrown by the mesh client, is
            // audited with the project key and then rethrown unchanged, so the caller sees the
            // original exception type.
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Shared by native completions and by the non-streaming OpenAI and Anthropic routes. It
     * resolves guardrails, opens a mesh client sized to the batch, checks the image audit folder,
     * emits tool-validation audits, runs every query, reports total usage, stores input images and
     * emits one audit and one interaction log per query, and returns the responses in query order.
     * The mesh client is closed when the method returns or throws.
     */
    private CompletionsResponse getCompletionsResponse(HttpServletRequest req, String projectKey, CompletionsRequest completionsRequest, AuthCtx authCtx) throws Exception {
        // The id is decoded again from the request rather than passed in; every caller has already
        // decoded the same id for its access checks.
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        // Connection- and LLM-level settings are combined with the request's own guardrails field,
        // which stays null when the client sends none.
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, completionsRequest.guardrails);
        // A valid bypass token overrides everything configured above: null settings are what reach
        // the mesh client.
        if (bypassTokensService.hasValidBypassToken(req)) {
            logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
            guardrailsPipelineSettings = null;
        }

        // The client is built with the effective guardrail settings and the number of queries, and
        // stays open until the audits and logs below have been emitted.
        try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, completionsRequest.queries.size())) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();

            // Checked before any query is sent, so a misconfigured image audit folder fails the
            // whole batch up front.
            llmMeshClient.throwIfBadImageAuditFolder();

            // Produce audits for tool call validation, if needed
            for (LLMClient.SingleCompletionQuery query : completionsRequest.queries) {
                // Tool-validation audits are emitted for every query before completion, so they
                // exist even when the completion call later fails.
                LLMAuditHelper.emitToolValidationAuditsIfNeeded(
                    auditTrailService,
                    enrichedLLMRef,
                    llmMeshClient.getConnection(),
                    query
                );
            }

            // The loops below pair responses.get(i) with queries.get(i), so this list must hold
            // exactly one entry per query, in request order.
            List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(completionsRequest.queries, completionsRequest.settings);

            // Usage is totalled across the whole batch; a null total means there is nothing to
            // report.
            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            if (cru != null) {
                // Allocation tags are read from the first query only and applied to the batch
                // total; an empty batch skips tagging but still reports any usage.
                if (!completionsRequest.queries.isEmpty()) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(completionsRequest.queries.get(0), cru);
                }
                cruReportingService.reportComplete(cru);
            }

            AbstractLLMConnection llmConnection = llmMeshClient.getConnection();
            ManagedFolder mf = null;
            // The folder is resolved once per batch and only when the connection enables image
            // storage; otherwise mf stays null and saveImageInputToManageFolder returns an empty
            // list for every query.
            if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                // The read transaction covers only the folder lookup and is closed before any
                // image is written.
                try (Transaction t = transactionService.beginRead()) {
                    mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                }
            }

            // The loop bound is responses.size() while queries are fetched by the same index. Each
            // query's images are saved before its audit so the audit can reference the stored
            // paths.
            for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                List<String> savedImagePaths = saveImageInputToManageFolder(completionsRequest.queries.get(recordIdx), mf);
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                        auditTrailService,
                        enrichedLLMRef,
                        llmMeshClient.getConnection(),
                        completionsRequest.queries.get(recordIdx),
                        responses.get(recordIdx),
                        savedImagePaths);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey,
                        enrichedLLMRef,
                        completionsRequest.queries.get(recordIdx),
                        responses.get(recordIdx));
            }

            // The response only wraps the list, keeping the positional match with the request's
            // queries.
            CompletionsResponse ret = new CompletionsResponse();
            ret.responses = responses;
            return ret;
        }
    }

    /**
     * Native SSE streaming endpoint for a single query. It streams in the native chunk format,
     * with no OpenAI conversion, no usage chunk and no Responses format, and lets the client
     * choose through emitErrorChunk whether an LLM error becomes an error-chunk event or an
     * exception.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/streamed-completion", method=RequestMethod.POST)
    public void streamCompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Parsed before the try, as in runCompletions, so a parse failure is neither audited nor
        // wrapped.
        FullCompletionRequest request = getRequestBodyAs(req, FullCompletionRequest.class);

        try { // audit outer try/catch
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // Flags passed in order: isOpenAI false, includeUsage false, emitErrorChunk from the
            // request, isResponsesAPI false; the emitter writes directly to resp.
            streamCompletion(req, resp, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), false, false, request.emitErrorChunk, false);

            return;
        }
        catch (Exception e) {
            // The failure is audited and logged, then wrapped in an IOException with the original
            // as its cause, so unlike the JSON endpoints the thrown type changes here.
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();

            logger.warn("Got error from LLM", e);
            throw new IOException("Failed to stream LLM completion", e);
        }
    }


    /**
     * Core streaming path shared by the native stream and the OpenAI streaming routes. A single
     * query runs through LLMMeshStreamClient, which pushes output to the chosen
     * StreamingChunkEmitter; afterwards usage is reported, input images stored, and audit and
     * interaction log emitted. Only after all of that is an unsuccessful result handled, in a way
     * chosen by isOpenAI and emitErrorChunk, while isOpenAI, includeUsage and isResponsesAPI also
     * choose the output format.
     */
    private void streamCompletion(HttpServletRequest httpReq, HttpServletResponse resp, String projectKey, FullCompletionRequest request, AuthCtx authCtx, MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage, boolean emitErrorChunk, boolean isResponsesAPI) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
        // Consolidate the headers added to the request into a dedicated context key
        LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(httpReq, request.query.context);
        // A single-model client is used here instead of the mesh client; the stream client built
        // below wraps it, and both close at the end of this block.
        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
            llmClient.throwIfBadImageAuditFolder();

            // Produce audits for tool call validation
            LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, llmRef, llmClient.getConnection(), request.query);

            // Guardrails are resolved after the client exists and after tool audits, and are
            // handed to the stream client, not to the client factory as in getCompletionsResponse.
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);
            if (bypassTokensService.hasValidBypassToken(httpReq)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
            // Logs the safe-for-logging copy of the query, never the raw query.
            logger.info("Sending single completion query to LLM:  " + JSON.log(request.query.getSafeForLoggingCopy()));
            StreamingChunkEmitter streamingChunkEmitter;
            // The Responses flag selects the Responses-style emitter; otherwise the
            // chat-completions emitter is used, which also falls back to native output when
            // isOpenAI is false.
            if (!isResponsesAPI) {
                streamingChunkEmitter = new OpenAICompatibleStreamingChunkEmitter(emitter, isOpenAI, includeUsage, enrichedLLMRef);
            } else {
                streamingChunkEmitter = new OpenAICompatibleResponseStreamingChunkEmitter(emitter, isOpenAI, enrichedLLMRef);
            }
            // The result returned by streamComplete summarises the whole stream and drives the
            // usage report, audits and error handling that follow.
            try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(llmClient, authCtx, projectKey, guardrailsPipelineSettings, streamingChunkEmitter)) {
                LLMClient.SimpleCompletionResponseOrError scre = streamClient.streamComplete(request.query, request.settings);
                ComputeResourceUsage cru = streamClient.getTotalCRU();
                // As for batches, allocation tags come from the query and are applied to the
                // stream's total usage before it is reported.
                if (cru != null) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(request.query, cru);
                    cruReportingService.reportComplete(cru);
                }

                AbstractLLMConnection llmConnection = llmClient.getConnection();
                ManagedFolder mf = null;
                if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                    logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                    try (Transaction t = transactionService.beginRead()) {
                        mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                    }
                }

                // Images are stored and the audit and log emitted before error handling, so
                // refused or failed completions are still recorded.
                List<String> savedImagePaths = saveImageInputToManageFolder(request.query, mf);
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                        auditTrailService,
                        enrichedLLMRef,
                        llmClient.getConnection(),
                        request.query,
                        scre,
                        savedImagePaths);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey,
                        enrichedLLMRef,
                        request.query,
                        scre);

                if (!scre.ok) {
                    // OpenAI-style streams report a refusal in-band: the emitter writes the
                    // refusal chunks and the method returns normally, so callers still append
                    // their end marker.
                    if (isOpenAI && scre.errorType == LLMClient.LLMErrorType.REFUSAL) {
                        streamingChunkEmitter.handleRefusalStreamingMode(request.llmId, scre);
                    } else if (!emitErrorChunk) {
                        if (scre.errorType == LLMClient.LLMErrorType.REFUSAL) {
                            throw new LLMClient.RefusalException(scre.errorMessage);
                        } else {
                            throw new Exception(scre.errorMessage);
                        }
                    } else {
                        // Reached only by the native stream with emitErrorChunk true, for a
                        // refusal or any other error: the error fields are copied into an
                        // error-chunk SSE event and the method returns normally instead of
                        // throwing.
                        LLMClient.StreamedCompletionResponseError errorChunk = new LLMClient.StreamedCompletionResponseError();
                        errorChunk.errorCode = scre.errorCode;
                        errorChunk.errorMessage = scre.errorMessage;
                        errorChunk.errorType = scre.errorType;
                        errorChunk.errorSource = scre.errorSource;
                        emitter.sendEventWithData("error-chunk", JSON.json(errorChunk), true);
                    }
                }
            }
        }
    }

    /**
     * Returns the paths recorded in audits, one entry per image part in getImageParts order:
     * inline image data is saved into mf and replaced by the stored path, while URL-only parts are
     * recorded by their URL. Example: parts [inline, url] give [storedPath, url]. With mf null the
     * list is always empty, even if the query carries images.
     */
    private List<String> saveImageInputToManageFolder(LLMClient.SingleCompletionQuery query, ManagedFolder mf) throws Exception {
        List<String> savedImagePaths = new ArrayList<>();
        if (mf != null) {
            for (LLMClient.ChatMessagePart imagePart : query.getImageParts()) {
                if (imagePart.containsImageData()) {
                    // A handler is opened per inline image with a none auth context rather than
                    // the caller's authCtx, and closed right after its single save.
                    try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                        String savedImagePath = imageAuditService.saveImage(imagePart.getImageData(), ImageAuditManagedFolderService.ImageAuditSource.TEXT_GENERATION_INPUT, handler);
                        savedImagePaths.add(savedImagePath);
                    }
                } else {
                    // URL images are recorded as given; nothing is fetched or stored for them.
                    savedImagePaths.add(imagePart.imageUrl);
                }
            }
        }
        return savedImagePaths;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/embeddings", method=RequestMethod.POST)
    public EmbeddingsResponse runEmbeddings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Parsed before the try, so a malformed body is not audited under the embeddings category.
        EmbeddingsRequest request = getRequestBodyAs(req, EmbeddingsRequest.class);

        try {
            // If the LLM is a saved model, check access to it
            // If the LLM is a connection, check access to the project
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // Consolidate the headers added to the request into a dedicated context key
            LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, request.settings.context);
            // For embeddings the headers go into the settings context shared by all queries rather
            // than into each query; guardrails are then resolved as for completions, with the
            // bypass token clearing them.
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);
            if (bypassTokensService.hasValidBypassToken(req)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }
            // The mesh client is sized to the number of queries and closed after the usage report.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, request.queries.size())) {
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
                // The model handle is fetched only to check capabilities before any embedding call
                // is made.
                AbstractLLMConnection.ConnectionModelHandle modelHandle = llmMeshClient.getConnection().getLLMModel(authCtx, llmRef);
                // A batch is rejected as a whole: if any query has text and the model cannot do
                // text embeddings, or any has an image and the model cannot do image embeddings,
                // IllegalArgumentException is thrown before embedQueries and is audited below.
                // Example: a mixed batch on a text-only model passes the first check and fails the
                // image check.
                if (request.queries.stream().anyMatch(LLMClient.EmbeddingQuery::hasText) && !modelHandle.getModel().canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
                    throw new IllegalArgumentException("Text not supported");
                }
                if (request.queries.stream().anyMatch(LLMClient.EmbeddingQuery::hasImage) && !modelHandle.getModel().canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                    throw new IllegalArgumentException("Image not supported");
                }

                // One response per query in request order; the loop below reads them by position.
                List<LLMClient.SimpleEmbeddingResponseOrError> responses = llmMeshClient.embedQueries(request.queries, request.settings);

                // Each query's usage type feeds its own audit and the batch-level type used for
                // the usage report; i tracks the query position so the matching response is
                // audited.
                Set<ComputeResourceUsage.LLMUsageType> requestUsagesTypes = new HashSet<>();
                int i = 0;
                for (LLMClient.EmbeddingQuery query : request.queries) {
                    ComputeResourceUsage.LLMUsageType queryUsageType = getEmbeddingLLMUsageType(query);
                    requestUsagesTypes.add(queryUsageType);
                    LLMAuditHelper.emitLLMEmbeddingAudit(
                            auditTrailService, enrichedLLMRef,
                            llmMeshClient.getConnection(),
                            queryUsageType,
                            query.text,
                            responses.get(i));
                    i++;
                }
                // Example: [text, text] gives {TEXT}, size 1, so TEXT is reported; [text, image]
                // gives {TEXT, IMAGE}, size 2, so MULTIMODAL is reported. An empty batch gives an
                // empty set and also falls through to MULTIMODAL.
                ComputeResourceUsage.LLMUsageType requestAggUsageType = requestUsagesTypes.size() == 1 ? requestUsagesTypes.iterator().next() : ComputeResourceUsage.LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(requestAggUsageType);
                if (cru != null) {
                    cruReportingService.reportComplete(cru);
                }
                EmbeddingsResponse ret = new EmbeddingsResponse();
                ret.responses = responses;
                return ret;
            }
        }
        catch(Exception e) {
            // Failures here are audited under their own embeddings category and rethrown
            // unchanged.
            auditTrailService.failure("llm-embeddings", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/images", method=RequestMethod.POST)
    public LLMClient.ImageGenerationResponseOrError generateImage(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Parsed before the outer try, so a malformed body is not audited under the images
        // category.
        LLMClient.ImageGenerationQuery generationQuery = getRequestBodyAs(req, LLMClient.ImageGenerationQuery.class);
        try {
            // The root trace span covers the whole request; child spans are opened for query
            // guardrails, the model call and response guardrails, and the trace is attached to the
            // returned response.
            try (LLMClient.LLMMeshTraceSpan trace = LLMClient.LLMMeshTraceSpan.start("DKU_LLM_MESH_IMAGE_GENERATION_QUERY")) {
                LLMStructuredRef llmRef = LLMStructuredRef.decodeId(generationQuery.llmId);
                // If the LLM is a saved model, check access to it
                // If the LLM is a connection, check access to the project
                AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

                LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, generationQuery.context);

                // Guardrails
                GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
                GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, generationQuery.guardrails);
                if (bypassTokensService.hasValidBypassToken(req)) {
                    logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                    guardrailsPipelineSettings = null;
                }

                JsonArray guardrailAuditData = null;
                // The client and the guardrail runner are closed together at the end of this
                // block; the runner is built with null settings when a bypass token was presented.
                try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef); GuardrailsPipelineRunner guardrailsRunner = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsPipelineSettings)) {
                    llmClient.throwIfBadImageAuditFolder();
                    // The same guardrail context object is passed to both the query and the
                    // response guardrail steps.
                    GuardrailRunner.GuardrailContext guardrailContext = new GuardrailRunner.GuardrailContext();
                    EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

                    // Call to guardrails
                    try (LLMClient.LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                        GuardrailRunner.ImageGenerationQueryGuardrailResponse guardrailResponse;
                        // Query guardrails may return a rewritten query; PASS and PASS_WITH_AUDIT
                        // replace generationQuery, so the model call, response guardrails, stored
                        // input image and audit all use the rewritten query.
                        guardrailResponse = guardrailsRunner.processImageGenerationQuery(guardrailContext, generationQuery, guardrailSpan, enrichedLLMRef);
                        switch (guardrailResponse.action) {
                            case FAIL:
                                // The FAIL exception is thrown inside this try and caught
                                // immediately by the catch below.
                                throw guardrailResponse.toException();
                            case PASS:
                                generationQuery = guardrailResponse.imageGenerationQuery;
                                break;
                            case PASS_WITH_AUDIT:
                                generationQuery = guardrailResponse.imageGenerationQuery;
                                guardrailAuditData = guardrailResponse.auditData;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Any failure in the query guardrail step, including a FAIL verdict, is
                        // returned as an error response body rather than thrown, so no failure
                        // audit, usage report or image-generation audit is emitted for it.
                        logger.warn("Image query guardrail processing failed", e);
                        return LLMClient.ImageGenerationResponseOrError.fromError(e);
                    }

                    LLMClient.ImageGenerationResponseOrError imgResp;
                    // Image generation call
                    try (LLMClient.LLMMeshTraceSpan imageGenSpan = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL")) {
                        try {
                            // A model failure is also converted into an error response instead of
                            // being thrown; execution continues so usage is still reported and the
                            // audit still emitted.
                            LLMClient.ImageGenerationResponse baseResp = llmClient.generateImages(generationQuery);
                            imgResp = LLMClient.ImageGenerationResponseOrError.fromSuccess(baseResp);
                            // Usage metadata from a successful response is put on this span, which
                            // later feeds the total usage computed from the trace.
                            imageGenSpan.usageMetadata = new LLMClient.UsageMetadata(imgResp);
                        } catch (Exception e) {
                            logger.warn("Image generation failed", e);
                            imgResp = LLMClient.ImageGenerationResponseOrError.fromError(e);
                        }
                    }

                    // Response guardrails
                    if (imgResp.ok) {
                        // Response guardrails run only for successful responses. FAIL and RETRY
                        // throw out of the handler with no local catch, so they reach the outer
                        // failure audit; RETRY is not supported for image generation.
                        // PASS_WITH_AUDIT appends its data to any query-level audit data, so both
                        // sets are kept.
                        try (LLMClient.LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_RESPONSE_ENFORCEMENT")) {
                            GuardrailRunner.ImageGenerationResponseGuardrailResponse guardrailResp = guardrailsRunner.processImageGenerationResponse(guardrailContext, generationQuery, imgResp, guardrailSpan);
                            switch (guardrailResp.action) {
                                case FAIL:
                                    throw guardrailResp.toException();
                                case RETRY:
                                    throw new NotImplementedException("Retry on image-generation guardrails");
                                case PASS:
                                    imgResp = guardrailResp.imageGenerationResponse;
                                    break;
                                case PASS_WITH_AUDIT:
                                    imgResp = guardrailResp.imageGenerationResponse;
                                    guardrailAuditData = JsonUtils.appendIntoJsonArray(guardrailAuditData, guardrailResp.auditData);
                            }
                        }
                    }

                    // CRU
                    ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.IMAGE_GENERATION, enrichedLLMRef);
                    // The request counts as one query and one cache miss, added to whatever totals
                    // getTotalCRU returned.
                    if (cru != null) {
                        cru.llmUsage.totalQueries += 1;
                        cru.llmUsage.cacheMissQueries += 1;
                        cruReportingService.reportComplete(cru);
                    }

                    // Paths are filled only when storage is enabled and the response carries
                    // images; otherwise the audit receives a null input path and an empty output
                    // list.
                    String originalImagePath = null;
                    List<String> outputImagePaths = new ArrayList<>();
                    // Storing original and generated images (if necessary)
                    if (llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams().storeImages && !imgResp.images.isEmpty()) {
                        logger.info(String.format("Storing images in '%s'", llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                        ManagedFolder mf;
                        try (Transaction t = transactionService.beginRead()) {
                            mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                        }
                        // One handler, under a none auth context, writes all output images and
                        // then the original input image.
                        try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                            for (LLMClient.ImageGenerationImage img : imgResp.images) {
                                outputImagePaths.add(imageAuditService.saveImage(img.data, ImageAuditManagedFolderService.ImageAuditSource.IMAGE_GENERATION_OUTPUT, handler));
                            }
                            // An input image is stored only when the query supplies one.
                            if (generationQuery.originalImage != null) {
                                originalImagePath = imageAuditService.saveImage(generationQuery.originalImage, ImageAuditManagedFolderService.ImageAuditSource.IMAGE_GENERATION_INPUT, handler);
                            }
                        }
                    }

                    // Guardrail audit data from both passes, the full trace and the usage summed
                    // from it are attached to the response returned to the client.
                    imgResp.guardrailsAuditData = guardrailAuditData;
                    imgResp.trace = trace;
                    imgResp.totalUsage = LLMTracingUtils.getTotalUsage(trace);

                    // Emitting audit
                    LLMAuditHelper.emitLLMImageGenerationAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), generationQuery, imgResp, originalImagePath, outputImagePaths);

                    return imgResp;
                }
            }
        }
        catch(Exception e) {
            // Failures that escape, such as response-guardrail FAIL or RETRY, access denials and
            // storage errors, are audited under the images category and rethrown.
            auditTrailService.failure("llm-images", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/rerankings", method = RequestMethod.POST)
    public RerankingsResponse runRerankings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Parsed before the try, so parse failures skip the reranking failure audit.
        LLMClient.RerankingsRequest request = getRequestBodyAs(req, LLMClient.RerankingsRequest.class);
        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, request.settings.context);
            // Reranking always passes null guardrail settings, the same value the bypass path
            // produces elsewhere, and never consults the bypass token.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, null, null, request.queries.size())) {
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();

                List<LLMClient.SingleRerankingResponseOrError> responses = llmMeshClient.rerankQueries(request.queries, request.settings);

                // Usage is totalled for the batch under the reranking type and reported when
                // present.
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.RERANKING);
                if (cru != null) {
                    cruReportingService.reportComplete(cru);
                }
                // One audit per query, paired by response index; the responses themselves are not
                // passed to the audit.
                for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                    LLMAuditHelper.emitLLMRerankingAuditFromBackendIfNeeded(
                            auditTrailService,
                            enrichedLLMRef,
                            llmMeshClient.getConnection(),
                            request.queries.get(recordIdx));
                }

                RerankingsResponse ret = new RerankingsResponse();
                ret.responses = responses;
                return ret;
            }
        }
        catch(Exception e) {
            // Failures are audited under their own reranking category and rethrown unchanged.
            auditTrailService.failure("llm-reranking", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Example classification: image and text give multimodal, image alone gives image, and
     * anything else, including a query with neither, gives text.
     */
    private static ComputeResourceUsage.LLMUsageType getEmbeddingLLMUsageType(LLMClient.EmbeddingQuery query) {
        if (query.hasImage() && query.hasText()) {
            return ComputeResourceUsage.LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
        } else if (query.hasImage()) {
            return ComputeResourceUsage.LLMUsageType.IMAGE_EMBEDDING_EXTRACTION;
        } else{
            return ComputeResourceUsage.LLMUsageType.TEXT_EMBEDDING_EXTRACTION;
        }
    }

    /**
     * Requires the READ_CONF project privilege rather than the any-access check, and sets no usage
     * context because no model is called. The purpose string goes through Enum.valueOf, so an
     * unknown name throws IllegalArgumentException; it defaults to generic completion.
     */
    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms", method=RequestMethod.GET)
    public List<EnrichedLLMStructuredRef> listLLMs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(defaultValue = "GENERIC_COMPLETION") String purpose) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Only the identifiers list of the availability result is returned.
            return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.valueOf(purpose)).identifiers;
        }
    }

    /**
     * Model listing in the OpenAI shape: always for generic completion, with each available ref
     * mapped to an entry carrying only its id.
     */
    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value="/publicapi/projects/{projectKey}/llms/openai/v1/models", method=RequestMethod.GET)
    public OpenAIModels listOpenAIModels(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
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
     * Every exception is caught and written as an OpenAI-shaped error body, with the failure audit
     * emitted by the error writer: security exceptions give 403, malformed requests, illegal
     * arguments and unsupported operations give 400, and anything else gives 500. Narrower catches
     * come first, as Java requires.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/chat/completions", method = RequestMethod.POST)
    public void runOpenAICompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The URI is captured before the try so every error log can name the failing call.
        String requestURI = req.getRequestURI();
        try {

            // Unlike the native endpoints, parsing happens inside the try, so a malformed body
            // becomes a 400 JSON error instead of an exception.
            OpenAIChatCompletionRequest openAIChatCompletionRequest = getRequestBodyAs(req, OpenAIChatCompletionRequest.class);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(openAIChatCompletionRequest.model);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // A null or false stream field selects the non-streaming path.
            if (Boolean.TRUE.equals(openAIChatCompletionRequest.stream)) {
                openaiStreamCompletion(resp, projectKey, openAIChatCompletionRequest, authCtx, req);
            } else {
                // Headers are copied into the first converted query's context only, so this path
                // relies on the converter producing at least one query.
                CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIChatCompletionRequest);

                LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, completionsRequest.queries.get(0).context);
                OpenAIChatCompletionResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIChatCompletionRequest, getCompletionsResponse(req, projectKey, completionsRequest, authCtx));

                // An error carried inside the converted response rather than thrown still writes
                // the body, but with status 400.
                if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }

                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }
    }

    /**
     * Same flow and status mapping as the chat route, with Responses-shaped bodies and the
     * Responses streaming path.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/responses", method = RequestMethod.POST)
    public void runOpenAIResponse(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String requestURI = req.getRequestURI();
        try {

            OpenAIResponseRequest openAIResponseRequest = getRequestBodyAs(req, OpenAIResponseRequest.class);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(openAIResponseRequest.model);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            if (Boolean.TRUE.equals(openAIResponseRequest.stream)) {
                openAIStreamResponse(resp, projectKey, openAIResponseRequest, authCtx, req);
            } else {
                // Converted request; as in the chat route, headers go into the first query's
                // context and an error carried in the response turns the status into 400.
                CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIResponseRequest);
                LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, completionsRequest.queries.get(0).context);
                OpenAIResponseResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIResponseRequest, getCompletionsResponse(req, projectKey, completionsRequest, authCtx));

                if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }
    }

    /**
     * Same status mapping as the OpenAI routes, but the error body is built for the Anthropic
     * shape from the exception and the chosen status.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/anthropic/v1/messages", method = RequestMethod.POST)
    public void runAnthropicMessages(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String requestURI = req.getRequestURI();
        try {

            AnthropicMessagesRequest anthropicMessagesRequest = getRequestBodyAs(req, AnthropicMessagesRequest.class);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(anthropicMessagesRequest.model);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            if (Boolean.TRUE.equals(anthropicMessagesRequest.stream)) {
                anthropicStreamCompletion(resp, projectKey, anthropicMessagesRequest, authCtx, req);
            } else {
                // Unlike the OpenAI routes, the content of the converted response never changes
                // the status; it is written as is.
                CompletionsRequest completionsRequest = AnthropicAPIConverter.convertToCompletionRequest(anthropicMessagesRequest);
                AnthropicMessagesResponse response = AnthropicAPIConverter.convertToAnthropicResponse(anthropicMessagesRequest, getCompletionsResponse(req, projectKey, completionsRequest, authCtx));
                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeAnthropicErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeAnthropicErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            writeAnthropicErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }
    }

    /**
     * Streams a Responses-format completion as SSE with isOpenAI and includeUsage true and
     * emitErrorChunk false, so refusals are written in-band and other errors are thrown into the
     * catches below. Errors become an unnamed SSE data event carrying the error body, after the
     * status is set.
     */
    private void openAIStreamResponse(HttpServletResponse resp, String projectKey, OpenAIResponseRequest openAIResponseRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        String requestURI = req.getRequestURI();
        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            try {
                FullCompletionRequest request = OpenAIAPIConverter.convertToFullCompletionRequest(openAIResponseRequest);
                LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, request.query.context);
                streamCompletion(req, resp, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), true, true, false, true);
            } catch (DKUSecurityException e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, emitter, requestURI);
            } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, emitter, requestURI);
            } catch (Exception e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, emitter, requestURI);
            } finally {
                // The end marker is sent in every case, after a successful stream, a refusal or an
                // error event, and before the emitter closes.
                emitter.sendEventWithData(null, "[DONE]", false);
            }
        }
    }

    /**
     * Streams a chat-completions response as SSE; refusals are written in-band by the emitter,
     * other errors become an unnamed error data event, and the end marker always follows.
     */
    private void openaiStreamCompletion(HttpServletResponse resp, String projectKey, OpenAIChatCompletionRequest openAIChatCompletionRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        String requestURI = req.getRequestURI();
        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            try {
                FullCompletionRequest request = OpenAIAPIConverter.convertToFullCompletionRequest(openAIChatCompletionRequest);
                LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, request.query.context);
                // Example: stream true with stream_options.include_usage true gives true; missing
                // stream_options, or include_usage null or false, gives false and no usage chunk
                // is sent. stream is always true here given the caller's check.
                boolean includeUsage = Boolean.TRUE.equals(openAIChatCompletionRequest.stream) &&
                        openAIChatCompletionRequest.stream_options != null &&
                        Boolean.TRUE.equals(openAIChatCompletionRequest.stream_options.include_usage);
                // The same emitter carries the streamed chunks, any error event and the end
                // marker.
                streamCompletion(req, resp, projectKey, request, authCtx, emitter, true, includeUsage, false, false);
            } catch (DKUSecurityException e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, emitter, requestURI);
            } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, emitter, requestURI);
            } catch (Exception e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, emitter, requestURI);
            } finally {
                emitter.sendEventWithData(null, "[DONE]", false);
            }
        }
    }

    /**
     * Anthropic streaming builds its own request and stream loop instead of calling the private
     * streamCompletion, so all output goes through AnthropicStreamingManager; errors are delivered
     * by the manager's sendError and no end marker is sent.
     */
    private void anthropicStreamCompletion(HttpServletResponse resp, String projectKey, AnthropicMessagesRequest anthropicMessagesRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        String requestURI = req.getRequestURI();
        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            AnthropicStreamingManager manager = new AnthropicStreamingManager(emitter, anthropicMessagesRequest.model);
            try {
                // Only the first converted query is streamed; the guardrails field is never set,
                // so the merge below receives no request-level guardrails.
                FullCompletionRequest request = new FullCompletionRequest();
                CompletionsRequest completionsRequest = AnthropicAPIConverter.convertToCompletionRequest(anthropicMessagesRequest);
                request.llmId = completionsRequest.llmId;
                request.query = completionsRequest.queries.get(0);
                logger.info("Converted completion request query: " + JSON.log(request.query.getSafeForLoggingCopy()));
                request.settings = completionsRequest.settings;
                LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
                try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
                    llmClient.throwIfBadImageAuditFolder();
                    LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, llmRef, llmClient.getConnection(), request.query);

                    GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
                    GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);
                    if (bypassTokensService.hasValidBypassToken(req)) {
                        logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                        guardrailsPipelineSettings = null;
                    }
                    EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
                    // The anonymous emitter is built on the manager's emitter and forwards chunks,
                    // the footer and refusals to the manager, which produces the Anthropic event
                    // sequence.
                    StreamingChunkEmitter streamingChunkEmitter = new StreamingChunkEmitter(manager.getEmitter()) {
                        @Override
                        public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
                            manager.processChunk(chunk);
                        }

                        @Override
                        public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
                            manager.processFooter(footer);
                        }

                        @Override
                        public void handleRefusalStreamingMode(String llmId, LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
                            manager.handleRefusal(scre);
                        }
                    };
                    // Same order as the private streamCompletion: stream, report usage with
                    // allocation tags, store input images, audit, log, then handle errors.
                    try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(llmClient, authCtx, projectKey, guardrailsPipelineSettings, streamingChunkEmitter)) {
                        LLMClient.SimpleCompletionResponseOrError scre = streamClient.streamComplete(request.query, request.settings);
                        ComputeResourceUsage cru = streamClient.getTotalCRU();
                        if (cru != null) {
                            LLMAllocationTagsUtils.addAllocationTagsToCRU(request.query, cru);
                            cruReportingService.reportComplete(cru);
                        }

                        AbstractLLMConnection llmConnection = llmClient.getConnection();
                        ManagedFolder mf = null;
                        if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                            logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                            try (Transaction t = transactionService.beginRead()) {
                                mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                            }
                        }

                        List<String> savedImagePaths = saveImageInputToManageFolder(request.query, mf);
                        LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                                auditTrailService,
                                enrichedLLMRef,
                                llmClient.getConnection(),
                                request.query,
                                scre,
                                savedImagePaths);
                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey,
                                enrichedLLMRef,
                                request.query,
                                scre);

                        // A refusal is always reported in-band through the manager; any other
                        // error is thrown as a plain Exception, lands in the generic catch below
                        // and is sent by the manager with status 500.
                        if (!scre.ok) {
                            if (scre.errorType == LLMClient.LLMErrorType.REFUSAL) {
                                streamingChunkEmitter.handleRefusalStreamingMode(request.llmId, scre);
                            } else {
                                throw new Exception(scre.errorMessage);
                            }
                        }
                    }
                }
            } catch (DKUSecurityException e) {
                handleAnthropicStreamError(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, manager, requestURI);
            } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                handleAnthropicStreamError(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, manager, requestURI);
            } catch (Exception e) {
                handleAnthropicStreamError(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, manager, requestURI);
            }
        }
    }

    /**
     * Common error sink for all compatible routes, Anthropic included: it audits under the
     * completion category, logs, sets the status and then delivers the prepared body through the
     * caller's function. The status is set before delivery so JSON bodies carry it; once a
     * streamed response has been committed, the servlet container ignores a later status change.
     */
    private <T> void handleOpenAIError(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI, T errorResponse, ExceptionUtils.ThrowingConsumer<T, Exception> deliveryMechanism) throws Exception {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();
        logOpenAIAPIException(requestURI, e);
        resp.setStatus(errorCode);
        deliveryMechanism.accept(errorResponse);
    }

    /**
     * The chat error body sets only error.message, built from the exception and its chain of
     * causes, and is written as the JSON response.
     */
    private void writeOpenAIChatCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> writeJSON(resp, errorBody));
    }

    /**
     * The same chat error body, sent as an unnamed SSE data event on the open stream instead of a
     * JSON response.
     */
    private void writeOpenAIChatStreamCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws Exception {
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> emitter.sendEventWithData(null, JSON.json(errorBody), false));
    }

    /**
     * Responses-shaped equivalent of the chat error body, written as the JSON response.
     */
    private void writeOpenAIResponseErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        OpenAIResponseResponse errorResponse = new OpenAIResponseResponse();
        errorResponse.error = new OpenAIResponseResponse.OpenAIResponseError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> writeJSON(resp, errorBody));
    }

    /**
     * Responses-shaped error body sent as an unnamed SSE data event on the open stream.
     */
    private void writeOpenAIStreamResponseErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws Exception {
        OpenAIResponseResponse errorResponse = new OpenAIResponseResponse();
        errorResponse.error = new OpenAIResponseResponse.OpenAIResponseError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> emitter.sendEventWithData(null, JSON.json(errorBody), false));
    }

    /**
     * The converter chooses the Anthropic error body from the exception and the status, which is
     * also the status set on the response.
     */
    private void writeAnthropicErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        AnthropicMessagesResponse.ErrorResponse errorResponse = AnthropicAPIConverter.toErrorResponse(e, errorCode);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> writeJSON(resp, errorBody));
    }

    /**
     * The manager itself is passed as the payload so delivery is its sendError; the audit, log and
     * status handling are the same as for the OpenAI paths.
     */
    private void handleAnthropicStreamError(Exception e, String projectKey, HttpServletResponse resp, int errorCode, AnthropicStreamingManager manager, String requestURI) throws Exception {
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, manager, streamManager -> streamManager.sendError(e, errorCode));
    }

    /**
     * Whether to print the full stack trace is decided by the inherited check; otherwise only the
     * message with its causes is logged, both at error level.
     */
    private void logOpenAIAPIException(String requestURI, Exception e) {
        if (exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + requestURI + "' failed", e);
        } else {
            logger.error("API call '" + requestURI + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Body of native completions and output of the compatible converters. queries and settings
     * default to an empty list and default settings, so a body that omits queries yields an empty
     * batch and an empty response list; guardrails stays null unless sent.
     */
    public static class CompletionsRequest {
        public String llmId;
        public List<LLMClient.SingleCompletionQuery> queries = new ArrayList<>();
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public GuardrailsPipelineSettings guardrails;
    }

    /**
     * Responses are in the same order as the request's queries.
     */
    public static class CompletionsResponse {
        public List<LLMClient.SimpleCompletionResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Single-query streaming request; emitErrorChunk defaults to false, so LLM errors are thrown
     * unless the client opts in to error-chunk events.
     */
    public static class FullCompletionRequest {
        public String llmId;
        public LLMClient.SingleCompletionQuery query;
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public GuardrailsPipelineSettings guardrails;
        public boolean emitErrorChunk;
    }

    /**
     * Emitter for the Responses format: in OpenAI mode it delegates chunks and the footer to an
     * OpenAIResponsesStreamingManager built with a generated response id and the enriched model
     * id, and otherwise falls back to the base behaviour.
     */
    public static class OpenAICompatibleResponseStreamingChunkEmitter extends StreamingChunkEmitter {

        public final String openAIResponseId;
        private final boolean isOpenAI;
        private final OpenAIResponsesStreamingManager manager;

        public OpenAICompatibleResponseStreamingChunkEmitter(MiniSSEEmitter emitter, boolean isOpenAI, EnrichedLLMStructuredRef enrichedLLMRef) {
            super(emitter);
            this.isOpenAI = isOpenAI;
            // The id exists only in OpenAI mode; otherwise it is null, though the manager is still
            // constructed with it.
            this.openAIResponseId = isOpenAI ? "resp_" + SecretKeyGenerator.generateSmall() : null;
            this.manager = new OpenAIResponsesStreamingManager(miniSSEEmitter, openAIResponseId, enrichedLLMRef.id);
        }

        @Override
        public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception { //NOSONAR this exception could be thrown
            if (isOpenAI) {
                manager.processChunk(chunk);
            } else {
                super.emitCompletionChunk(chunk);
            }
        }

        @Override
        public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception { //NOSONAR this exception could be thrown
            if (isOpenAI) {
                manager.processFooter(footer);
            } else {
                super.emitCompletionFooter(footer);
            }
        }

        /**
         * Refusals always go to the manager regardless of isOpenAI; the private streamCompletion
         * calls this only when isOpenAI is true.
         */
        @Override
        public void handleRefusalStreamingMode(String llmId, LLMClient.SimpleCompletionResponseOrError scre) throws Exception { //NOSONAR this exception could be thrown
            manager.handleRefusal(scre);
        }
    }

    /**
     * Chat-completions emitter: in OpenAI mode each visible chunk is converted to an OpenAI chunk
     * carrying a generated completion id and the enriched model id, and the footer is shaped by
     * whether tool calls were streamed; otherwise the base behaviour is used.
     */
    public class OpenAICompatibleStreamingChunkEmitter extends StreamingChunkEmitter {

        public final String openAIResponseId;
        private final boolean isOpenAI;
        private final boolean includeUsage;
        private final EnrichedLLMStructuredRef enrichedLLMRef;
        /**
         * Set once and never reset, and passed to the footer conversion so the final chunk
         * reflects whether any tool call was streamed.
         */
        private boolean hasStreamedToolCalls = false;

        public OpenAICompatibleStreamingChunkEmitter(MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage, EnrichedLLMStructuredRef enrichedLLMRef) {
            super(emitter);
            this.isOpenAI = isOpenAI;
            this.openAIResponseId = isOpenAI ? "chatcmpl-" + SecretKeyGenerator.generateSmall() : null;
            this.includeUsage = includeUsage;
            this.enrichedLLMRef = enrichedLLMRef;
        }

        @Override
        public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
            if (isOpenAI) {
                // The scan is skipped once the flag is set, and only a tool call with a non-null
                // id sets it. Example: a chunk whose only call has no id leaves it false; a later
                // chunk with a call carrying an id sets it true.
                if (chunk.toolCalls != null && !hasStreamedToolCalls) {
                    for (LLMClient.AbstractToolCall toolCall : chunk.toolCalls) {
                        if (toolCall.id != null) {
                            hasStreamedToolCalls = true;
                            break;
                        }
                    }
                }
                // Tool-call detection runs before this filter, so it also covers chunks that this
                // filter would drop.
                if (isVisibleOpenAIChatCompletionChunk(chunk)) {
                    miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(enrichedLLMRef.id, openAIResponseId, chunk)), false);
                }
            } else {
                super.emitCompletionChunk(chunk);
            }

        }

        private boolean isVisibleOpenAIChatCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) {
            // Only chunks carrying text, tool calls or log probs are sent
            return !Strings.isNullOrEmpty(chunk.text) ||
                    ((chunk.toolCalls != null && !chunk.toolCalls.isEmpty()) ||
                            (chunk.logProbs != null && !chunk.logProbs.isEmpty()));
        }

        @Override
        public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
            if (isOpenAI) {
                // The footer chunk goes first; the usage chunk follows only when the client asked
                // for usage.
                miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(enrichedLLMRef.id, openAIResponseId, footer, hasStreamedToolCalls)), false);
                if (includeUsage) {
                    miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkUsageResponse(enrichedLLMRef.id, openAIResponseId, footer)), false);
                }
            } else {
                super.emitCompletionFooter(footer);
            }
        }

        @Override
        public void handleRefusalStreamingMode(String llmId, LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
            // A refusal is sent as a content chunk and then a final chunk, plus a usage chunk when
            // requested; these use the llmId argument rather than the enriched model id.
            miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalChunk(llmId, openAIResponseId, scre)), false);
            miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalLastChunk(llmId, openAIResponseId)), false);
            if (includeUsage) {
                miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalUsage(llmId, openAIResponseId, scre)), false);
            }
        }

    }

    /**
     * Body of the embeddings endpoint; the single settings object, including its header context,
     * applies to every query.
     */
    public static class EmbeddingsRequest {
        public String llmId;
        public List<LLMClient.EmbeddingQuery> queries = new ArrayList<>();
        public LLMClient.EmbeddingSettings settings = new LLMClient.EmbeddingSettings();
        public GuardrailsPipelineSettings guardrails;
    }

    /**
     * Embedding results in the same order as the request's queries.
     */
    static class EmbeddingsResponse {
        public List<LLMClient.SimpleEmbeddingResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Reranking results in the same order as the request's queries.
     */
    static class RerankingsResponse {
        public List<LLMClient.SingleRerankingResponseOrError> responses = new ArrayList<>();
    }

    /**
     * A single query with its settings; unlike FullCompletionRequest it carries no guardrails and
     * no error-chunk flag.
     */
    public static class StreamableCompletionRequest {
        public String llmId;
        public SingleCompletionQuery query;
        public CompletionSettings settings = new CompletionSettings();
    }
}
