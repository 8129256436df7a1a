/*
 * Runs a single, unsaved test completion against an LLM and bundles the result with its
 * diagnostics. llmQuickTestCompletion parses the JSON query and resolves the guardrails settings.
 * It then sends agents through a streaming mesh client and every other LLM type through a
 * non-parallel client. Both paths fill the same LLMQuickTestResponse and hand off to
 * reportCompletion for resource-usage reporting, audit, interaction logging and agent metrics.
 * Failures are turned into a serialized error on the response instead of being thrown, and
 * streamed output events are attached whether or not the test succeeded.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.online.NonParallelLLMClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.utils.CollectingStreamingChunkEmitter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMQuickTestService {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;

    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    private LLMRefEnricherService llmRefEnricherService;

    /**
     * Extends a single completion query with its own completion settings. These are passed next to
     * the query to both client paths.
     */
    public static class LLMQuickTestCompletionQuery extends LLMClient.SingleCompletionQuery {
        /**
         * Custom completion settings
         */
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
    }

    /**
     * Either error or response is filled, depending on whether the test threw. log and the two
     * traces are moved out of response into these top-level fields.
     */
    public static class LLMQuickTestResponse {
        public SerializedError error;
        public LLMClient.SimpleCompletionResponseOrError response;
        public LLMClient.LLMMeshTraceSpan fullTrace;
        public LLMClient.LLMMeshTraceSpan traceOfPython;
        public SmartLogTail log;
        public List<PromptStudio.ConversationMessage.OutputEvent> outputEvents;
    }

    /**
     * Quick test a completion query without saving it
     */
    public @NonNull LLMQuickTestResponse llmQuickTestCompletion(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef, String query) throws IOException, DKUSecurityException {
        // Parse failures become IllegalArgumentException. They are thrown to the caller, unlike
        // the errors raised later, which are returned inside the response.
        LLMQuickTestCompletionQuery singleCompletionQuery;
        try {
            singleCompletionQuery = JSON.parse(query, LLMQuickTestCompletionQuery.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to parse test query", e);
        }

        // JSON.parse can yield null without throwing, for example when the query text is a JSON
        // null.
        if (singleCompletionQuery == null) {
            throw new IllegalArgumentException("failed to parse test query: expected a JSON object");
        }

        final GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        // No usage-time settings exist for a quick test, so null is passed as the second argument
        // of the merge.
        final GuardrailsPipelineSettings usageTimeGuardrailsPipelineSettings = null;
        final GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, usageTimeGuardrailsPipelineSettings);

        LLMQuickTestResponse ret = new LLMQuickTestResponse();
        // Created before the try so the finally block can read its collected output events on both
        // outcomes. Only the agent path writes to it.
        final CollectingStreamingChunkEmitter streamingChunkEmitter = new CollectingStreamingChunkEmitter();
        try {
            if (llmRef.type == LLMStructuredRef.LLMType.SAVED_MODEL_AGENT) {
                completeAgentQuickTest(authCtx, projectKey, llmRef, singleCompletionQuery, guardrailsPipelineSettings, streamingChunkEmitter, ret);
            } else {
                completeNonAgentQuickTest(authCtx, projectKey, llmRef, singleCompletionQuery, guardrailsPipelineSettings, ret);
            }
            // Runs only after a completion succeeded and ret.response was set. It reads
            // ret.response directly.
            populateResponseMetadata(ret);
        } catch (Exception e) {
            logger.error("Test failed", e);
            // Any exception from either path or from the metadata step is turned into a serialized
            // error here.
            ret.error = new SerializedError(e, true);
            if (e instanceof ExceptionWithLogTail) {
                ret.error.logTail = ((ExceptionWithLogTail) e).getLogTail();
            }

            // The finally block runs before this return, so outputEvents is filled on the error
            // path too.
            return ret;
        } finally {
            ret.outputEvents = streamingChunkEmitter.getOutputEvents();
        }
        return ret;
    }

    private void completeAgentQuickTest(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef, LLMQuickTestCompletionQuery query, GuardrailsPipelineSettings guardrailsPipelineSettings, CollectingStreamingChunkEmitter streamingChunkEmitter, LLMQuickTestResponse ret) throws Exception {
        // The agent path enriches the reference itself. The non-agent path gets the enriched
        // reference from the client the factory built.
        final EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(llmRef.id, authCtx, projectKey);
        logger.info("Sending test completion query to LLM " + enrichedLLMRef.id + ": " + JSON.log(query.getSafeForLoggingCopy()));

        final boolean streamingDisabled = false;
        final boolean useDevKernel = true;
        // try-with-resources closes the stream client after reporting, including when streaming
        // throws.
        try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(authCtx, projectKey, enrichedLLMRef, guardrailsPipelineSettings, streamingDisabled, useDevKernel, streamingChunkEmitter)) {
            LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, enrichedLLMRef, streamClient.getConnection(), query);
            ret.response = streamClient.streamComplete(query, query.settings);
            // The log is moved from the response to the top-level field and cleared on the
            // response, so it is returned only once.
            ret.log = ret.response.log;
            ret.response.log = null;
            // CRU totals come from the stream client as-is. The non-agent path instead adds query
            // counts to them first.
            reportCompletion(authCtx, projectKey, query, enrichedLLMRef, streamClient.getConnection(), streamClient.getTotalCRU(), ret.response);
        }
    }

    private void completeNonAgentQuickTest(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef, LLMQuickTestCompletionQuery query, GuardrailsPipelineSettings guardrailsPipelineSettings, LLMQuickTestResponse ret) throws Exception {
        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef, true)) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
            logger.info("Sending test completion query to LLM " + enrichedLLMRef.id + ": " + JSON.log(query.getSafeForLoggingCopy()));
            LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), query);
            // A batch of exactly one query is sent, so get(0) is that query's result.
            try (NonParallelLLMClient nplc = new NonParallelLLMClient(authCtx, llmClient, guardrailsPipelineSettings, projectKey, null)) {
                ret.response = nplc.completeQueries(Lists.newArrayList(query), query.settings).get(0);
                final ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedLLMRef);
                if (cru != null) {
                    // This path sends one query. For example, a cache hit gives totalQueries 1,
                    // cacheHitQueries 1 and cacheMissQueries 0.
                    cru.llmUsage.totalQueries = nplc.cacheHitQueries + nplc.cacheMissQueries;
                    cru.llmUsage.cacheHitQueries = nplc.cacheHitQueries;
                    cru.llmUsage.cacheMissQueries = nplc.cacheMissQueries;
                }
                reportCompletion(authCtx, projectKey, query, enrichedLLMRef, llmClient.getConnection(), cru, ret.response);
            }
            // This runs after the non-parallel client has closed but while llmClient is still
            // open, so the kernel log is read before that client is released.
            ret.log = llmClient.getKernelLog();
        }
    }

    private void reportCompletion(AuthCtx authCtx, String projectKey, LLMQuickTestCompletionQuery query, EnrichedLLMStructuredRef enrichedLLMRef, AbstractLLMConnection<?,?,?> connection, ComputeResourceUsage cru, LLMClient.SimpleCompletionResponseOrError response) {
        // With no usage record, resource reporting is skipped, but the audit, interaction log and
        // metrics calls below still run.
        if (cru != null) {
            LLMAllocationTagsUtils.addAllocationTagsToCRU(query, cru);
            cruReportingService.reportComplete(cru);
        }

        LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, connection, query, response);
        LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, enrichedLLMRef, query, response);
        AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedLLMRef, response);
    }

    /**
     * Moves the trace out of the completion response into fullTrace. It also picks a nested span
     * as traceOfPython.
     */
    private static void populateResponseMetadata(LLMQuickTestResponse ret) {
        ret.fullTrace = ret.response.trace;
        // The LLM call span is expected at children index 1, so at least two children are needed.
        // For example, in children [X, DKU_LLM_MESH_LLM_CALL{...}], the second entry is inspected
        // and X is ignored.
        if (ret.fullTrace != null && ret.fullTrace.children.size() > 1
                && ("DKU_LLM_MESH_LLM_CALL".equals(ret.fullTrace.children.get(1).name) || "DKU_LLM_MESH_LLM_CALL_STREAMED".equals(ret.fullTrace.children.get(1).name))
                && !ret.fullTrace.children.get(1).children.isEmpty()) {
            // Keep the first trace span nested under the LLM call span as the Python-side trace
            for (int i = 0; i < ret.fullTrace.children.get(1).children.size(); i++) {
                // Children of the call span are not all LLMMeshTraceSpan instances. The first one
                // that is becomes traceOfPython, and later ones are ignored.
                if (ret.fullTrace.children.get(1).children.get(i) instanceof LLMClient.LLMMeshTraceSpan span) {
                    ret.traceOfPython = span;
                    break;
                }
            }
        }
        // Cleared so the trace is sent only through fullTrace.
        ret.response.trace = null;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.quicktest.service");
}
