/*
 * Serves public-API LLM completions. It authenticates the HTTP caller, checks access to the
 * project and to any saved model the LLM reference points at, and sets the thread's
 * compute-resource-usage context. It then runs the queries either as a batch through the mesh
 * client or as one streamed query. Both paths merge connection/LLM-level guardrail settings with
 * the request's settings, drop them when the request carries a valid bypass token, and enforce
 * input size limits before calling the model. Afterwards they report usage with allocation tags,
 * optionally store input images in an audit managed folder, and emit audit, interaction-log and
 * operational-metrics events for each query and response.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMHTTPRequestUtils;
import com.daltetra.dip.llm.LLMInputQuerySizeLimiter;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.audit.ImageAuditManagedFolderService;
import com.daltetra.dip.llm.governance.GuardrailsBypassTokensService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.utils.IStreamingChunkEmitter;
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
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPILLMController;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublicAPILLMCompletionService {
    private static final DKULogger logger = DKULogger.getLogger("dip.publicapi");
    /**
     * Category under which the public entry points record failures before rethrowing them.
     */
    private static final String LLM_COMPLETION_AUDIT_CATEGORY = "llm-completion-query";

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GuardrailsBypassTokensService bypassTokensService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;

    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    private ImageAuditManagedFolderService imageAuditService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * Wraps the one query in a one-element CompletionsRequest so it goes through the same batch
     * path as multi-query calls. Any exception, including an authentication or access failure, is
     * recorded in the audit trail with the project key and then rethrown unchanged.
     */
    public LLMClient.SimpleCompletionResponseOrError executeSingleCompletion(HttpServletRequest req, String projectKey, String llmId, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, GuardrailsPipelineSettings guardrails) throws Exception {
        PublicAPILLMController.CompletionsRequest completionsRequest = new PublicAPILLMController.CompletionsRequest();
        completionsRequest.llmId = llmId;
        completionsRequest.queries.add(query);
        // A null settings argument becomes default settings, so the batch path always receives a
        // non-null settings object.
        completionsRequest.settings = (settings == null) ? new LLMClient.CompletionSettings() : settings;
        completionsRequest.guardrails = guardrails;

        try {
            final LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
            final AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // Runs only after authentication succeeds, so request headers are attached to the
            // query context only for callers who passed the access checks.
            LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, query.context);
            // The request holds exactly one query, so the first response is the answer to it.
            return getCompletionsResponse(req, projectKey, completionsRequest, authCtx).responses.get(0);
        } catch (Exception e) {
            this.auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Checks that the caller may run a completion on this LLM, without running it
     */
    public void validateSingleCompletionAccess(HttpServletRequest req, String projectKey, String llmId) throws DKUSecurityException, IOException {
        // Runs the same checks as a real completion. Setting the usage context on the current
        // thread is a side effect of this call, even though no model is invoked.
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
        authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);
    }

    /**
     * Streaming counterpart of executeSingleCompletion, with the same authentication and failure
     * auditing. The emitter factory ignores the resolved LLM reference and always returns the
     * caller's emitter.
     */
    public LLMClient.SimpleCompletionResponseOrError streamSingleCompletion(HttpServletRequest req, String projectKey, String llmId, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, GuardrailsPipelineSettings guardrails, IStreamingChunkEmitter emitter) throws Exception {
        try {
            final LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
            final AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, query.context);
            return this.doStreamSingleCompletion(req, projectKey, llmRef, query, settings == null ? new LLMClient.CompletionSettings() : settings, guardrails, authCtx, ignored -> emitter);
        } catch (Exception e) {
            this.auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Performs no authentication or access check and no failure auditing. The caller must pass an
     * AuthCtx it obtained earlier, for example from authAndCheckAccessAndSetCRUContext. The
     * factory lets the caller build an emitter once the enriched LLM reference is known.
     */
    public LLMClient.SimpleCompletionResponseOrError streamSingleCompletion(HttpServletRequest req, String projectKey, LLMStructuredRef llmRef, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, GuardrailsPipelineSettings guardrails, AuthCtx authCtx, Function<EnrichedLLMStructuredRef, IStreamingChunkEmitter> emitterFactory) throws Exception {
        LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, query.context);
        return this.doStreamSingleCompletion(req, projectKey, llmRef, query, settings == null ? new LLMClient.CompletionSettings() : settings, guardrails, authCtx, emitterFactory);
    }

    /**
     * Runs inside a read transaction, which is closed before returning. Project access is always
     * checked. Saved-model access is checked only when the reference names a saved model. Any
     * failed check throws, so a returned AuthCtx means every check passed.
     */
    public AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey, LLMStructuredRef llmRef) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authAndSetCRUContext(req, projectKey);
            if (llmRef.savedModelSmartId != null) {
                checkAccessSavedModel(authCtx, projectKey, llmRef.savedModelSmartId);
            }
            return authCtx;
        }
    }

    public PublicAPILLMController.CompletionsResponse getCompletionsResponse(HttpServletRequest req, String projectKey, PublicAPILLMController.CompletionsRequest completionsRequest, AuthCtx authCtx) throws Exception{
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);
        // Settings defined on the connection and on the LLM are merged with the enforcement
        // settings sent in the request.
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, completionsRequest.guardrails);
        // A request that carries a valid bypass token has its guardrail settings replaced by null
        // before the mesh client is built.
        if (this.bypassTokensService.hasValidBypassToken(req)) {
            logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
            guardrailsPipelineSettings = null;
        }

        // Checks all queries together before any client is created, so an oversized batch fails
        // without contacting the model.
        LLMInputQuerySizeLimiter.failIfTooLarge(completionsRequest.queries);

        // The client is told how many queries to expect and is closed when the block exits,
        // including on exceptions.
        try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, completionsRequest.queries.size())) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
            // Checked before any query runs, so a misconfigured image audit folder fails the whole
            // batch up front.
            llmMeshClient.throwIfBadImageAuditFolder();

            // Audit the tool definitions of each query
            for (LLMClient.SingleCompletionQuery query: completionsRequest.queries) {
                LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), query);
            }

            // The loop below indexes queries and responses with the same index, so this list is
            // treated as being in query order.
            List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(completionsRequest.queries, completionsRequest.settings);
            // When the client reports no usage (null), nothing is reported and allocation tags are
            // not applied.
            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            if (cru != null) {
                // add the allocation tags added by the caller from the API to the cru computation output
                // Since we use an array as an input for completion and we are unsure if the keys are always the same or not.
                // Let's simply check the allocation tags for the first element of the array.
                if (!completionsRequest.queries.isEmpty()){
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(completionsRequest.queries.get(0),cru);
                }
                cruReportingService.reportComplete(cru);
            }

            AbstractLLMConnection<?, ?, ?> llmConnection = llmMeshClient.getConnection();
            ManagedFolder mf = null;
            // The audit folder is resolved only when the connection is set to store images, and it
            // must exist (getMandatory). Otherwise mf stays null, and no images are saved.
            if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                try (Transaction t = transactionService.beginRead()) {
                    mf = (ManagedFolder) managedFolderDAO.getMandatory(
                            AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef)
                    );
                }
            }
            // Loops over the responses. For each query it saves the inline images, emits the
            // completion audit with the saved paths, logs the interaction and emits agent metrics,
            // all against the matching response.
            for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                List<String> savedImagePaths = saveImageInputToManagedFolder(completionsRequest.queries.get(recordIdx), mf);
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), completionsRequest.queries.get(recordIdx), responses.get(recordIdx), savedImagePaths);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, enrichedLLMRef, completionsRequest.queries.get(recordIdx), responses.get(recordIdx));
                AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedLLMRef, responses.get(recordIdx));
            }

            PublicAPILLMController.CompletionsResponse ret = new PublicAPILLMController.CompletionsResponse();
            ret.responses = responses;
            return ret;
        }
    }

    /**
     * Same guardrail merge, bypass handling and post-processing as the batch path. The model is
     * called through a plain LLMClient wrapped in a stream client, which receives the guardrail
     * settings and pushes chunks to the emitter.
     */
    private LLMClient.SimpleCompletionResponseOrError doStreamSingleCompletion(HttpServletRequest req, String projectKey, LLMStructuredRef llmRef, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, GuardrailsPipelineSettings guardrails, AuthCtx authCtx, Function<EnrichedLLMStructuredRef, IStreamingChunkEmitter> emitterFactory) throws Exception {
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, guardrails);
        if (this.bypassTokensService.hasValidBypassToken(req)) {
            logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
            guardrailsPipelineSettings = null;
        }

        // Size check for a single query, done before any client is built.
        LLMInputQuerySizeLimiter.failIfTooLarge(query);

        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

            // The emitter is created only after the enriched reference has been resolved, so the
            // factory can use the concrete LLM it refers to.
            IStreamingChunkEmitter emitter = emitterFactory.apply(enrichedLLMRef);
            llmClient.throwIfBadImageAuditFolder();

            // Audit the tool definitions of the query
            LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), query);

            // Only a copy made safe for logging is written, never the raw query.
            logger.info("Sending single completion query to LLM:  " + JSON.log(query.getSafeForLoggingCopy()));

            // Returning from inside this block closes the stream client after all reporting and
            // auditing are done.
            try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(llmClient, authCtx, projectKey, guardrailsPipelineSettings, emitter)) {
                LLMClient.SimpleCompletionResponseOrError response = streamClient.streamComplete(query, settings);
                // Usage comes from the stream client, and allocation tags are taken from this one
                // query.
                ComputeResourceUsage cru = streamClient.getTotalCRU();
                if (cru != null) {
                    // add the allocation tags added by the caller from the API to the cru computation output
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(query,cru);
                    cruReportingService.reportComplete(cru);
                }

                AbstractLLMConnection<?, ?, ?> llmConnection = llmClient.getConnection();
                ManagedFolder mf = null;
                if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                    logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                    try (Transaction t = transactionService.beginRead()) {
                        mf = (ManagedFolder) managedFolderDAO.getMandatory(
                                AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef)
                        );
                    }
                }

                // Images are saved only after the completion succeeds. When mf is null the list is
                // empty.
                List<String> savedImagePaths = saveImageInputToManagedFolder(query, mf);

                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), query, response, savedImagePaths);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, enrichedLLMRef, query, response);
                AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedLLMRef, response);
                return response;
            }
        }
    }

    /**
     * Resolves the smart id relative to the calling project. If the model lives in the same
     * project, nothing more is checked, because project access was already verified. For example,
     * with projectKey A and a model in project B, any access to B is enough. Without it, the
     * caller needs read/use access to that model as shared into A, otherwise an exception
     * propagates.
     */
    private void checkAccessSavedModel(AuthCtx authCtx, String projectKey, String savedModelSmartId) throws IOException, DKUSecurityException {
        AnyLoc smartId = AnyLoc.resolveSmart(projectKey, savedModelSmartId);
        String sourceProjectKey = smartId.getProjectKey();
        // Objects.equals keeps a null source project key from throwing here, and a null key is
        // treated as a different project.
        if (!Objects.equals(sourceProjectKey, projectKey)) {
            // If no access to project, check "use" access to individual model
            try {
                // A DKUSecurityException thrown here is caught and replaced by the narrower
                // per-model check, not rethrown.
                permissionsService.checkAnyProjectAccess(authCtx, sourceProjectKey);
            } catch (DKUSecurityException e) {
                // There is no access to the project
                projectsService.failIfNoSavedModelReadUseAccess(authCtx, smartId, projectKey);
            }
        }
    }

    /**
     * Resolves the request's ticket or API key into an AuthCtx and requires project access before
     * setting the usage context. A denied caller therefore never gets a usage context set on the
     * thread. The fallback lambda ignores its argument and builds an LLM-API context for this user
     * and project.
     */
    private AuthCtx authAndSetCRUContext(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
        AuthCtx authCtx = authCtxUsage.getAuthCtx();
        permissionsService.checkAnyProjectAccess(authCtx, projectKey);
        ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, authx -> ComputeResourceUsageContext.forLLMAPI(authCtx,projectKey));
        return authCtx;
    }

    /**
     * Returns one entry per image part, in order: the stored path for inline image data, or the
     * original URL when only a URL was sent. For example, one inline image plus one URL gives
     * [storedPath, url]. With no folder the result is empty.
     */
    private List<String> saveImageInputToManagedFolder(LLMClient.SingleCompletionQuery query, ManagedFolder mf) throws Exception {
        List<String> savedImagePaths = new ArrayList<>();
        if (mf != null) {
            // Save data and get saved path. When url path is sent keep it as it.
            for (LLMClient.ChatMessagePart imagePart: query.getImageParts()) {
                if (imagePart.containsImageData()) {
                    // A new handler with an empty auth context is built for each inline image and
                    // closed right after the save.
                    try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                        String savedImagePath = imageAuditService.saveImage(imagePart.getImageData(), ImageAuditManagedFolderService.ImageAuditSource.TEXT_GENERATION_INPUT, handler);
                        savedImagePaths.add(savedImagePath);
                    }
                } else {
                    savedImagePaths.add(imagePart.imageUrl);
                }
            }
        }
        return savedImagePaths;
    }
}
