/*
 * Runs a batch of LLM completions for a job activity and returns one result per query. The
 * caller's ticket gives the auth context, and project access is checked in a short read
 * transaction. Job logging and compute resource usage contexts are then set on the request thread.
 * The call resolves the dataset and the LLM reference, merges guardrail settings, opens a mesh
 * client and completes the queries. Each query/response pair then produces an audit event, an
 * interaction log and metrics. A finally block clears both contexts whether the work succeeds or
 * throws.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.dataflow.jobrunner.JobBackendLoggingContext;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LLMIntercomController extends DIPInternalControllerBase {
    @Autowired
    private TicketAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;

    private static class CompletionsResponse {
        final List<LLMClient.SimpleCompletionResponseOrError> responses;

        public CompletionsResponse(List<LLMClient.SimpleCompletionResponseOrError> responses) {
            this.responses = responses;
        }
    }

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/tintercom/llms/completions")
    public CompletionsResponse runCompletions(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String projectKey,
                                              @RequestParam String jobId,
                                              @RequestParam String activity,
                                              @RequestParam String activityType,
                                              @RequestParam String recipeType,
                                              @RequestParam String recipeName,
                                              @RequestParam String llmId,
                                              @RequestParam String usedDatasetSmartName,
                                              @RequestParam List<LLMClient.SingleCompletionQuery> queries,
                                              @RequestParam LLMClient.CompletionSettings settings,
                                              @RequestParam(required = false) GuardrailsPipelineSettings usageTimeGuardrails) throws Exception {

        // The ticket usage stays open for the whole request, including the LLM calls, because the
        // compute resource usage setup below receives it; it closes only after the finally block
        // has cleared the thread contexts.
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            // Declared outside the transaction block and assigned exactly once, so it is
            // effectively final and can be captured by the lambda passed to the compute resource
            // usage setup.
            AuthCtx authCtx;
            // The read transaction covers only reading the auth context and the access check; it
            // is closed before any LLM call, so no transaction is open while completions run.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = tu.getAuthCtx();
                permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            }

            JobBackendLoggingContext.setJobContext(JobBackendLoggingContext.Topic.LLM, jobId, projectKey, activity);
            // The lambda builds a job-activity context from the request parameters through
            // buildJobActivityCRUContext; its own argument is not used.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, tu, u ->
                    buildJobActivityCRUContext(authCtx, projectKey, jobId, activity, activityType, recipeType, recipeName));

            // The try starts right after both contexts are set, so the finally clears them when
            // dataset resolution, guardrail lookup or any completion throws.
            try {
                AnyLoc usedDataset = AnyLoc.resolveSmart(projectKey, usedDatasetSmartName);
                LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
                GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(
                        authCtx, projectKey, llmRef);
                // Connection and LLM level guardrails are merged with the per-request ones;
                // usageTimeGuardrails is optional, so it is null when the request omits it.
                GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(
                        connectionGuardrailsPipelineSettings, usageTimeGuardrails);
                // The client is sized with queries.size() and is closed by try-with-resources only
                // after the loop, because the loop still reads getEnrichedRef and getConnection
                // from it.
                try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(
                        authCtx, projectKey, llmRef, guardrailsPipelineSettings, usedDataset, queries.size())) {
                    List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(queries, settings);

                    // Emit audit, interaction log and metrics for each query/response pair
                    for (int i = 0; i < responses.size(); i++) {
                        // Query i is paired with response i, which relies on completeQueries
                        // returning results in query order; the loop runs over responses, so every
                        // returned response gets its audit, log and metrics.
                        LLMClient.SingleCompletionQuery query = queries.get(i);
                        LLMClient.SimpleCompletionResponseOrError responseOrError = responses.get(i);
                        LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(
                                auditTrailService, llmMeshClient.getEnrichedRef(),
                                llmMeshClient.getConnection(), query, responseOrError);
                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(
                                authCtx, llmInteractionLoggingService, projectKey, llmMeshClient.getEnrichedRef(), query, responseOrError);
                        AgentOperationalMetricsHelper.emitFromBackendIfNeeded(
                                projectKey, llmMeshClient.getEnrichedRef(), responseOrError);
                    }

                    // Returning here closes the mesh client first, then runs the finally, before
                    // Spring serializes the response.
                    return new CompletionsResponse(responses);
                }
            } finally {
                // Both contexts are cleared on every exit path so that job and usage data set for
                // this request do not remain on the thread afterwards.
                CurrentComputeResourceUsageContext.clear();
                JobBackendLoggingContext.resetJobContext();
            }
        }
    }

    /**
     * Starts from the job-activity context built for the project, job and activity, then fills the
     * three descriptive fields that forJobActivity does not take as arguments.
     */
    private ComputeResourceUsageContext buildJobActivityCRUContext(AuthCtx authCtx,
                                                                   String projectKey,
                                                                   String jobId,
                                                                   String activityId,
                                                                   String activityType,
                                                                   String recipeType,
                                                                   String recipeName) {
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forJobActivity(authCtx, projectKey, jobId, activityId);

        cruContext.activityType = activityType;
        cruContext.recipeType = recipeType;
        cruContext.recipeName = recipeName;

        return cruContext;
    }
}
