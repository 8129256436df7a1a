/*
 * Builds, for one user, LLM reference, project and optional dataset, the guard detectors enabled
 * on the LLM's final connection, and runs them around each LLM call. Callers invoke
 * onAboutToSendLLMQuery before sending a completion, embedding or image query, and
 * onLLMResponseReceived after a completion response arrives. The completion and embedding paths
 * call the custom policy hooks first and then the detectors in a fixed order, so a detector that
 * throws stops the checks after it and the call it guards. PII clients rewrite the query in place,
 * so any detector after them sees redacted text. close releases the toxicity and prompt injection
 * detectors once the enforcer is no longer needed.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.pii.PIIClient;
import com.daltetra.dip.llm.pii.PIIKernelPool;
import com.daltetra.dip.llm.pii.PresidioBasedPIIHandlingServer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;

public class LLMUsageEnforcer implements AutoCloseable {

    /**
     * Injected by the explicit autowire call in the constructor, so these are null until that call
     * runs.
     */
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private TransactionService transactionService;
    @Autowired private PIIKernelPool piiKernelPool;

    private final AuthCtx user;
    private final EnrichedLLMStructuredRef llm;
    private final String contextProjectKey;
    private final AnyLoc usedDataset;

    /**
     * Read from the "dku.llm.enforcer.parallelism" parameter, defaulting to 5, and exposed to
     * callers as a public final value.
     */
    public final int parallelism;

    /**
     * Carries an error source alongside the message code, so a caller can tell which side of the
     * exchange raised the rejection.
     */
    public static class LLMUsageEnforcerException extends CodedException {
        /**
         * Public and mutable, set only by the constructor here.
         */
        public LLMClient.LLMResponseErrorSource errorSource;

        public LLMUsageEnforcerException(LLMClient.LLMResponseErrorSource errorSource, InfoMessage.MessageCode code, String message) {
            super(code, message);
            this.errorSource = errorSource;
        }
    }

    /**
     * Detector lists are filled once by the constructor, in configuration order and only from
     * enabled settings, then reused for every call this enforcer guards.
     */
    public List<PIIClient> queryPIIDetectors = new ArrayList<>();
    public List<IDetectionPipelineElement> queryToxicityDetectors = new ArrayList<>();
    public List<IDetectionPipelineElement> queryPromptInjectionDetectors = new ArrayList<>();
    public List<ForbiddenTermsPipelineElt> queryForbiddenTermsDetectors = new ArrayList<>();

    public List<IDetectionPipelineElement> responseToxicityDetectors = new ArrayList<>();
    public List<ForbiddenTermsPipelineElt> responseForbiddenTermsDetectors = new ArrayList<>();

    /**
     * Throws if the connection settings are invalid, if a detector cannot be built, or if a prompt
     * injection detector is enabled without the licence addon.
     */
    LLMUsageEnforcer(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, 
                     AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeaturesStatus) throws Exception {
        this.user = user;
        this.llm = llm;
        this.contextProjectKey = contextProjectKey;
        this.usedDataset = usedDataset;
        this.parallelism = ApplicationConfigurator.getParams().getIntParam("dku.llm.enforcer.parallelism", 5);

        // Must run before the transaction service is used below and before the PII pool is asked
        // for clients, since both are injected fields.
        SpringUtils.getInstance().autowire(this);

        AbstractLLMConnection.AbstractLLMConnectionParams params = null;
        // The read transaction only covers resolving the connection. Detectors are built after it
        // closes.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {

            AbstractLLMConnection conn = LLMClientFactory.getFinalConnectionForGovernance(user, contextProjectKey, llm);
            // When no connection resolves, params stays null and no detectors are built, so only
            // the custom policy hooks apply.
            if (conn != null && conn instanceof AbstractLLMConnection) {
                params = ((AbstractLLMConnection) conn).getLLMConnectionParams();
            }
        }

        if (params != null) {
            for (AbstractLLMConnection.ForbiddenTermDetectionSettings s : params.queryForbiddenTermsDetectors) {
                if (s.enabled) {
                    queryForbiddenTermsDetectors.add(new ForbiddenTermsPipelineElt(user, s));
                }
            }
            // PII clients are taken from the shared kernel pool rather than constructed here.
            for (PresidioBasedPIIHandlingServer.PresidioBasedPIIHandlingSettings s : params.queryPIIDetectors) {
                if (s.enabled) {
                    queryPIIDetectors.add(piiKernelPool.getClient(user, contextProjectKey, s));
                }
            }
            for (AbstractLLMConnection.ToxicityDetectionSettings s : params.queryToxicityDetectors) {
                if (s.enabled) {
                    // The toxicity factory receives the licence flag and decides what it allows.
                    // Prompt injection instead fails outright below.
                    queryToxicityDetectors.add(ToxicityDetectionPipelineElementFactory.forEngine(user, contextProjectKey, s, licenseFeaturesStatus.advancedLLMMeshAllowed));
                }
            }
            for (AbstractLLMConnection.PromptInjectionDetectionSettings s : params.queryPromptInjectionDetectors) {
                if (s.enabled) {
                    // The licence is checked only for enabled settings, so a disabled prompt
                    // injection detector needs no addon.
                    if (!licenseFeaturesStatus.advancedLLMMeshAllowed) {
                        throw new LicenseRestrictionException("Prompt injection detection requires the \"Advanced LLM Mesh\" addon");
                    }
                    queryPromptInjectionDetectors.add(PromptInjectionDetectionPipelineElementFactory.forEngine(user, contextProjectKey, s));
                }
            }
            for (AbstractLLMConnection.ForbiddenTermDetectionSettings s : params.responseForbiddenTermsDetectors) {
                if (s.enabled) {
                    responseForbiddenTermsDetectors.add(new ForbiddenTermsPipelineElt(user, s));
                }
            }
            for (AbstractLLMConnection.ToxicityDetectionSettings s : params.responseToxicityDetectors) {
                if (s.enabled) {
                    responseToxicityDetectors.add(ToxicityDetectionPipelineElementFactory.forEngine(user, contextProjectKey, s, licenseFeaturesStatus.advancedLLMMeshAllowed));
                }
            }
        }
    }

    /**
     * Only toxicity and prompt injection detectors are closed here. PII clients and
     * forbidden-terms elements are not touched.
     */
    @Override
    public void close()  throws IOException  {
        for (IDetectionPipelineElement d : queryToxicityDetectors) {
            d.close();
        }
        for (IDetectionPipelineElement d : responseToxicityDetectors) {
            d.close();
        }
        for (IDetectionPipelineElement d : queryPromptInjectionDetectors) {
            d.close();
        }
    }

    /**
     * Order is hooks, forbidden terms, PII, toxicity, then prompt injection. Because PII runs
     * before toxicity and prompt injection, those later detectors check the redacted messages.
     */
    public void onAboutToSendLLMQuery(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, LLMClient.LLMMeshTraceSpan rootSpan) throws Exception {
        TransactionContext.warnAttachedTransaction();

        customPolicyHooksRegistry.onAboutToSendLLMQuery(user, llm, contextProjectKey, usedDataset, query, settings);

        for (ForbiddenTermsPipelineElt d : queryForbiddenTermsDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("QUERY_FORBIDDEN_TERMS_DETECTION")) {
                d.processCompletionQuery(query);
            }
        }
        for (PIIClient d : queryPIIDetectors) {
            try (LLMClient.LLMMeshTraceSpan detectionSpan = rootSpan.withChildSpan("QUERY_PII_DETECTION")) {
                // Records the text as it stands before this PII client runs, so the span input
                // holds the pre-redaction text for that client.
                detectionSpan.setInput("checkedText", LLMChatMessageUtils.completionQueryToStringsOfTexts(query));
                CompletableFuture<PIIClient.PIIDetectionCompletionResponse> future = d.processAsync(query);
                // Blocks until the asynchronous PII detection finishes. A failed future surfaces
                // here as an exception.
                PIIClient.PIIDetectionCompletionResponse pdcr = DKUCompletableFuture.collectResponse(future);

                // A null redacted query leaves the messages untouched. Otherwise only the messages
                // list is replaced, not other query fields.
                if (pdcr.redactedQuery != null) {
                    // Update the query object to contain the anonymized version
                    query.messages = pdcr.redactedQuery.messages;
                }
                // Span outputs are set only when at least one entity was recognised. An empty or
                // null list leaves the outputs as they were.
                if (pdcr.recognizedEntities != null && pdcr.recognizedEntities.size() > 0) {
                    detectionSpan.outputs = new JsonObject();
                    detectionSpan.outputs.add("detectedEntities", JSON.toJsonArray(pdcr.recognizedEntities));
                }
            }
        }
        for (IDetectionPipelineElement d : queryToxicityDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("QUERY_TOXICITY_DETECTION")) {
                d.processCompletionQuery(query);
            }
        }
        for (IDetectionPipelineElement d : queryPromptInjectionDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("QUERY_PROMPT_INJECTION_DETECTION")) {
                d.processCompletionQuery(query);
            }
        }
    }

    /**
     * The response side runs the hooks, then forbidden terms, then toxicity. No PII or prompt
     * injection checks apply to responses.
     */
    public void  onLLMResponseReceived(LLMClient.SingleCompletionQuery query, 
                                       LLMClient.CompletionSettings settings, 
                                       LLMClient.SimpleCompletionResponseOrError response, 
                                       LLMClient.LLMMeshTraceSpan rootSpan)
            throws CodedException, DKUSecurityException, IOException, SQLException {
        TransactionContext.warnAttachedTransaction();

        customPolicyHooksRegistry.onLLMResponseReceived(user, llm, contextProjectKey, usedDataset, query, settings, response);

        // Moderate response
        for (ForbiddenTermsPipelineElt d : responseForbiddenTermsDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("RESPONSE_FORBIDDEN_TERMS_DETECTION")) {
                d.processCompletionResponse(query, response);
            }
        }
        for (IDetectionPipelineElement d : responseToxicityDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("RESPONSE_TOXICITY_DETECTION")) {
                d.processCompletionResponse(query, response);
            }
        }
    }

    /**
     * Any response detector needs the whole response, so their presence rules out streaming
     * enforcement. Otherwise the answer comes from the custom policy hooks.
     */
    public boolean canPerformEnforcementOfStreamedResponse() {
        if (responseForbiddenTermsDetectors.size() > 0 || responseToxicityDetectors.size() > 0) {
            logger.debug("Cannot perform enforcement of streamed response because there are forbidden terms or response toxicity detection");
            return false;
        }
        return customPolicyHooksRegistry.supportsHandlingLLMStreamedCompletionResponses();
    }

    public LLMClient.StreamedCompletionResponseConsumer newStreamedResponseHandler() {
        // The assert is evaluated only when JVM assertions are enabled. Callers should check
        // canPerformEnforcementOfStreamedResponse themselves first.
        assert (canPerformEnforcementOfStreamedResponse());
        return customPolicyHooksRegistry.getHandlerForLLMStreamedCompletionResponse();
    }

    /**
     * Embedding queries get hooks, forbidden terms, PII and toxicity checks, but no prompt
     * injection check.
     */
    public void onAboutToSendLLMQuery(LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan rootSpan) throws Exception {
        TransactionContext.warnAttachedTransaction();

        customPolicyHooksRegistry.onAboutToSendLLMQuery(user, llm, contextProjectKey, usedDataset, query);

        for (ForbiddenTermsPipelineElt d : queryForbiddenTermsDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("QUERY_FORBIDDEN_TERMS_DETECTION")) {
                d.processEmbeddingQuery(query);
            }
        }
        for (PIIClient d : queryPIIDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("QUERY_PII_DETECTION")) {
                CompletableFuture<LLMClient.EmbeddingQuery> future = d.processAsync(query);
                LLMClient.EmbeddingQuery processedQuery = DKUCompletableFuture.collectResponse(future);
                // Only the text is copied back from the processed query, so PII redaction replaces
                // the text to embed.
                query.text = processedQuery.text;
            }
        }
        for (IDetectionPipelineElement d : queryToxicityDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("QUERY_TOXICITY_DETECTION")) {
                d.processEmbeddingQuery(query);
            }
        }
    }

    /**
     * Image queries skip the custom policy hooks. Of the detectors, only toxicity runs inside a
     * child trace span.
     */
    public void onAboutToSendLLMQuery(LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan rootSpan) throws Exception {
        TransactionContext.warnAttachedTransaction();

        for (ForbiddenTermsPipelineElt d : queryForbiddenTermsDetectors) {
            d.processImageGenerationQuery(query);
        }
        for (PIIClient d : queryPIIDetectors) {
            CompletableFuture<LLMClient.ImageGenerationQuery> future = d.processAsync(query);
            LLMClient.ImageGenerationQuery processedQuery = DKUCompletableFuture.collectResponse(future);
            // Both the prompts and the negative prompts are overwritten with the PII-processed
            // versions.
            query.prompts = processedQuery.prompts;  // query text
            query.negativePrompts = processedQuery.negativePrompts;  // negative prompt
        }
        for (IDetectionPipelineElement d : queryToxicityDetectors) {
            try (LLMClient.LLMMeshTraceSpan ignored = rootSpan.withChildSpan("QUERY_TOXICITY_DETECTION")) {
                d.processImageGenerationQuery(query);
            }
        }
        for (IDetectionPipelineElement d : queryPromptInjectionDetectors) {
            d.processImageGenerationQuery(query);
        }
    }

    /**
     * No hooks or detectors run on image generation responses.
     */
    public void  onLLMResponseReceived(LLMClient.ImageGenerationResponse response)
            throws CodedException, DKUSecurityException, IOException {
        TransactionContext.warnAttachedTransaction();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.governance.enforcer");

}
