/*
 * Helpers for the guardrails pipeline around LLM calls. Some read the flags of enabled guardrails
 * to decide whether a call can run in parallel or be streamed. Others build the effective pipeline
 * settings by putting connection-level settings before those stored in a saved model version.
 * Others copy guardrail-modified queries and responses back into the originals, or build a
 * response when a guardrail answers a query itself. LLMClientAuditReporter is bound to one
 * LLMClient: each emit call counts one query and sends audit, interaction-log and
 * operational-metrics records, and close then reports total compute usage before closing its
 * privileged clients.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.AgentOperationalMetricsPrivilegedClient;
import com.daltetra.dip.server.services.AuditPrivilegedClient;
import com.daltetra.dip.server.services.LLMInteractionLoggingPrivilegedClient;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public class GuardrailsPipelineUtils {


    /**
     * Returns true as soon as one enabled element inspects responses and may ask for a retry, or
     * inspects queries and may answer them itself. Null settings, or no enabled elements, give
     * false. Disabled elements are skipped before their metadata is looked up, so an unregistered
     * type only throws when that element is enabled. Example: a single enabled element flagged
     * OPERATES_ON_QUERIES and MAY_RESPOND_DIRECTLY_TO_QUERIES gives true.
     */
    public static boolean needsNonParallelProcessing(@Nullable GuardrailsPipelineSettings settings) {
        if (settings == null) {
            return false;
        }
        for (GuardrailsPipelineSettings.GuardrailsPipelineElement elt : settings.guardrails) {
            if (!elt.enabled) {
                continue;
            }
            GuardrailMeta meta = GuardrailsRegistry.getMeta(elt.type);
            EnumSet<GuardrailMeta.GuardrailFlag> flags = meta.getFlags(elt);
            if (flags.contains(GuardrailMeta.GuardrailFlag.OPERATES_ON_RESPONSES) && flags.contains(GuardrailMeta.GuardrailFlag.MAY_REQUEST_RETRY_ON_RESPONSES)) {
                return true;
            }
            if (flags.contains(GuardrailMeta.GuardrailFlag.OPERATES_ON_QUERIES) && flags.contains(GuardrailMeta.GuardrailFlag.MAY_RESPOND_DIRECTLY_TO_QUERIES)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only elements that operate on responses can make this true. Such an element triggers it if
     * it cannot stream responses, may request a retry, or may respond directly. Example: a
     * response-only element with CAN_STREAM_RESPONSES and no retry or direct-response flag leaves
     * the result false, but dropping CAN_STREAM_RESPONSES makes it true.
     */
    public static boolean needsNonStreamedNonParallelProcessing(@Nullable GuardrailsPipelineSettings settings) {
        if (settings == null) {
            return false;
        }
        for (GuardrailsPipelineSettings.GuardrailsPipelineElement elt : settings.guardrails) {
            if (!elt.enabled) {
                continue;
            }
            GuardrailMeta meta = GuardrailsRegistry.getMeta(elt.type);
            EnumSet<GuardrailMeta.GuardrailFlag> flags = meta.getFlags(elt);
            if (flags.contains(GuardrailMeta.GuardrailFlag.OPERATES_ON_RESPONSES)
                    && (!flags.contains(GuardrailMeta.GuardrailFlag.CAN_STREAM_RESPONSES) ||
                    flags.contains(GuardrailMeta.GuardrailFlag.MAY_REQUEST_RETRY_ON_RESPONSES) ||
                    flags.contains(GuardrailMeta.GuardrailFlag.MAY_RESPOND_DIRECTLY_TO_QUERIES))
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the final connection inside a read transaction and takes its pipeline settings. The
     * connection's settings are placed first, followed by the LLM-level ones; when there is no
     * connection, only the LLM-level settings are returned, which may be null.
     */
    public static GuardrailsPipelineSettings getConnectionAndLLMLevelSettings(AuthCtx authCtx, String contextProjectKey, LLMStructuredRef ref) throws IOException, DKUSecurityException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        AbstractLLMConnection.AbstractLLMConnectionParams params = null;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            AbstractLLMConnection conn = LLMClientFactory.getFinalConnectionForGovernance(authCtx, contextProjectKey, ref);
            if (conn != null && conn instanceof AbstractLLMConnection) {
                params = ((AbstractLLMConnection) conn).getLLMConnectionParams();
            }
        }
        if (params != null) {
            return mergeEnforcementSettings(
                params.guardrailsPipelineSettings,
                getLLMLevelSettings(authCtx, contextProjectKey, ref)
            );
        } else {
            return getLLMLevelSettings(authCtx, contextProjectKey, ref);
        }
    }

    /**
     * Only retrieval-augmented and saved-model-agent references carry LLM-level settings; any
     * other reference type yields null. The saved model must exist, and the chosen version must
     * exist and be an inline version: otherwise getMandatory, orElseThrow or the cast throws. The
     * two cases differ only in where the settings sit: inside the RAG LLM settings, or directly on
     * the version.
     */
    public static GuardrailsPipelineSettings getLLMLevelSettings(AuthCtx authCtx, String contextProjectKey, LLMStructuredRef ref) throws IOException {
        switch (ref.type) {
            case RETRIEVAL_AUGMENTED: {
                TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                try (Transaction t = transactionService.retrieveOrBeginRead()) {
                    SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(AnyLoc.resolveSmart(contextProjectKey, ref.savedModelSmartId));
                    // A version id given in the reference wins; without one the saved model's
                    // active version is used.
                    String smVersion = ref.savedModelVersionId != null ? ref.savedModelVersionId : sm.activeVersion;
                    SavedModel.SavedModelInlineVersion smiv = (SavedModel.SavedModelInlineVersion) sm.getVersion(smVersion).orElseThrow();
                    return smiv.ragllmSettings.guardrailsPipelineSettings;
                }
            }
            case SAVED_MODEL_AGENT: {
                TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                try (Transaction t = transactionService.retrieveOrBeginRead()) {
                    SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(AnyLoc.resolveSmart(contextProjectKey, ref.savedModelSmartId));
                    String smVersion = ref.savedModelVersionId != null ? ref.savedModelVersionId : sm.activeVersion;
                    SavedModel.SavedModelInlineVersion smiv = (SavedModel.SavedModelInlineVersion) sm.getVersion(smVersion).orElseThrow();
                    return smiv.guardrailsPipelineSettings;
                }
            }
            default: {
                return null;
            }
        }
    }

    /**
     * If either side is null the other is returned as the same object, so two nulls give null.
     * Otherwise a new settings object is built whose guardrails are the first level's followed by
     * the second level's, in order, with duplicates kept. Example: [A, B] merged with [C] gives
     * [A, B, C]. Fields other than guardrails are left as a fresh GuardrailsPipelineSettings has
     * them.
     */
    public static GuardrailsPipelineSettings mergeEnforcementSettings(@Nullable GuardrailsPipelineSettings firstLevel, @Nullable GuardrailsPipelineSettings secondLevel) {
        if (firstLevel == null) {
            return secondLevel;
        }
        if (secondLevel == null) {
            return firstLevel;
        }
        GuardrailsPipelineSettings result = new GuardrailsPipelineSettings();
        result.guardrails = Stream.concat(firstLevel.guardrails.stream(), secondLevel.guardrails.stream()).collect(Collectors.toList());
        return result;
    }


    /**
     * Updates the query in place, replacing only its messages and context; every other field of
     * the query is left untouched.
     */
    public static void updateCompletionQueryFromGuardrailsResponse(LLMClient.SingleCompletionQuery query, GuardrailRunner.CompletionQueryGuardrailResponse guardrailResp) {
        query.messages = guardrailResp.completionQuery.messages;
        query.context = guardrailResp.completionQuery.context;
    }

    /**
     * Only the response text is replaced; the other fields of the response are kept.
     */
    public static void updateCompletionResponseFromGuardrailsResponse(LLMClient.SimpleCompletionResponseOrError resp, GuardrailRunner.CompletionResponseGuardrailResponse guardrailResp) {
        resp.text = guardrailResp.completionResponse.text;
    }

    public static void updateEmbeddingQueryFromGuardrailsResponse(LLMClient.EmbeddingQuery query, GuardrailRunner.EmbeddingQueryGuardrailResponse guardrailResp) {
        query.text = guardrailResp.embeddingQuery.text;
    }

    /**
     * Builds a successful response carrying the guardrail's override text and audit data, for a
     * guardrail that answered the query itself. The text is set before setCompletionOutput so the
     * span records the overriding text. The span is then attached as the response trace.
     */
    public static LLMClient.SimpleCompletionResponseOrError getSimpleCompletionResponseOrErrorFromGuardrailResponse(GuardrailRunner.CompletionQueryGuardrailResponse guardrailResponse, LLMClient.LLMMeshTraceSpan globalSpan) {
        LLMClient.SimpleCompletionResponseOrError guardrailResult = LLMClient.SimpleCompletionResponseOrError.blank();
        guardrailResult.ok = true;
        guardrailResult.guardrailsAuditData = guardrailResponse.auditData;
        guardrailResult.text = guardrailResponse.overriddenResponseText;
        globalSpan.attributes.addProperty("responseFromGuardrail", "true");
        LLMTracingUtils.setCompletionOutput(globalSpan, guardrailResult);
        guardrailResult.trace = globalSpan;
        return guardrailResult;
    }


    /**
     * Reads the current licensing status and derives the feature status from it on each call.
     */
    public static AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getLicensing() {
        LicenseStatusService licenseStatusService = SpringUtils.getBean(LicenseStatusService.class);
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        return LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
    }

    /**
     * Meant to be closed after the completions it reports on, so that usage is sent once with the
     * final query count.
     */
    public static class LLMClientAuditReporter implements AutoCloseable {
        private final AuthCtx authCtx;
        private final String projectKey;
        private final EnrichedLLMStructuredRef llmRef;
        private final LLMClient llmClient;
        /**
         * Incremented once per emit call and read only at close. An AtomicLong keeps concurrent
         * emit calls from losing increments.
         */
        private final AtomicLong queriesCount = new AtomicLong(0);
        private final @Nullable AuditPrivilegedClient auditPrivilegedClient;
        private final @Nullable LLMInteractionLoggingPrivilegedClient llmInteractionLoggingPrivilegedClient;
        private final @Nullable AgentOperationalMetricsPrivilegedClient agentOperationalMetricsPrivilegedClient;

        public LLMClientAuditReporter(AuthCtx authCtx, String projectKey, LLMClient llmClient) throws Exception {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.llmRef = llmClient.getEnrichedRef();
            this.llmClient = llmClient;

            // Outside the backend process the records go through privileged clients; inside it all
            // three stay null and the backend services are called directly. All three are set
            // together, so the null checks in the emit method agree.
            if (ClusterSelector.getContext() != MainLoggingConfigurator.ProcessType.BACKEND) {
                this.auditPrivilegedClient = new AuditPrivilegedClient();
                this.llmInteractionLoggingPrivilegedClient = new LLMInteractionLoggingPrivilegedClient();
                this.agentOperationalMetricsPrivilegedClient = new AgentOperationalMetricsPrivilegedClient();
            } else {
                this.auditPrivilegedClient = null;
                this.llmInteractionLoggingPrivilegedClient = null;
                this.agentOperationalMetricsPrivilegedClient = null;
            }
        }

        /**
         * The query is counted before any record is sent, so a failure while emitting still counts
         * it. Each of the three channels uses the job-side variant when its privileged client
         * exists, and the backend variant otherwise.
         */
        public void emitLLMCompletionAuditIfNeeded(LLMClient.SingleCompletionQuery singleCompletionQuery, LLMClient.SimpleCompletionResponseOrError responseOrError) {
            queriesCount.incrementAndGet();
            if (auditPrivilegedClient != null) {
                LLMAuditHelper.emitLLMCompletionAuditFromJobIfNeeded(authCtx, auditPrivilegedClient, llmRef, llmClient.getConnection(), singleCompletionQuery, responseOrError);
            } else {
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                        SpringUtils.getBean(AuditTrailService.class),
                        llmRef, llmClient.getConnection(), singleCompletionQuery, responseOrError);
            }
            if (llmInteractionLoggingPrivilegedClient != null) {
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromJobIfNeeded(
                        authCtx, llmInteractionLoggingPrivilegedClient,
                        projectKey, llmRef,
                        singleCompletionQuery, responseOrError);
            } else {
                LLMInteractionLoggingService llmInteractionLoggingService = SpringUtils.getBean(LLMInteractionLoggingService.class);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(
                        authCtx, llmInteractionLoggingService, projectKey, llmRef, singleCompletionQuery, responseOrError);
            }
            if (agentOperationalMetricsPrivilegedClient != null) {
                AgentOperationalMetricsHelper.emitFromJobIfNeeded(
                        agentOperationalMetricsPrivilegedClient, projectKey,
                        llmRef,
                        responseOrError);
            } else {
                AgentOperationalMetricsHelper.emitFromBackendIfNeeded(
                        projectKey,
                        llmRef,
                        responseOrError);
            }
        }

        /**
         * Nothing is reported when the client returns no usage. Otherwise every counted query is
         * reported as a cache miss: after 5 emit calls, totalQueries is 5, cacheMissQueries is 5
         * and cacheHitQueries is 0.
         */
        private void reportCru() {
            ComputeResourceUsage totalCRU = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, llmRef);
            if (totalCRU != null) {
                totalCRU.llmUsage.totalQueries = queriesCount.get();
                totalCRU.llmUsage.cacheHitQueries = 0L;
                totalCRU.llmUsage.cacheMissQueries = queriesCount.get();
                ComputeResourceUsageReportingService cruService = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
                cruService.reportComplete(totalCRU);
            }
        }

        @Override
        public void close() throws Exception {
            // The finally block closes the privileged clients even when reporting usage throws.
            try {
                reportCru();
            } finally {
                if (auditPrivilegedClient != null) {
                    auditPrivilegedClient.close();
                }
                if (llmInteractionLoggingPrivilegedClient != null) {
                    llmInteractionLoggingPrivilegedClient.close();
                }
                if (agentOperationalMetricsPrivilegedClient != null) {
                    agentOperationalMetricsPrivilegedClient.close();
                }
            }
        }
    }
}
