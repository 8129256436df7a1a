/*
 * Serves the AI code assistant over the ticket-authenticated intercom API, plus a UI-authenticated
 * listing of the LLMs it can use. A chat completion first checks that the assistant is enabled in
 * general settings and picks an LLM id. It then takes the project key from the caller's ticket id
 * and builds a mesh client with merged guardrail settings. It runs one query, then reports compute
 * usage, audit, interaction logs and metrics, and publishes a reflected event before returning the
 * single response.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CodeAssistantIntercomController extends DIPInternalControllerBase {

    @Autowired
    private TicketAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private UIAuthService uiAuthService;
    @Autowired
	private PubSubService pubSubService;
    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    /**
     * JSON body of a chat completion: one query plus the completion settings sent with it to the
     * mesh client.
     */
    public static class CompletionRequest {
        public LLMClient.SingleCompletionQuery query;
        public LLMClient.CompletionSettings settings;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value="/api/tintercom/code-assistant/chat-completion", method= RequestMethod.POST)
    public LLMClient.SimpleCompletionResponseOrError chatCompletion(HttpServletRequest req, HttpServletResponse resp,
                                                                    @RequestBody CompletionRequest completionRequest, @RequestParam(required = false) String userLlmId) throws Exception {
        // Settings are read in a short read transaction that closes before any ticket is used, so
        // a disabled feature is rejected without consuming the caller's ticket.
        GeneralSettingsDAO.GeneralSettings generalSettings;
        try (Transaction ignored = transactionService.beginRead()) {
            generalSettings = generalSettingsService.read();
        }
        if (!generalSettings.codeAssistantSettings.codeAssistantEnabled) {
            throw new UnauthorizedException("AI Code Assistant: Feature is not enabled in your Daltetra instance. Contact your instance administrator.", "denied");
        }
        // A non-empty userLlmId from the request overrides the instance default;
        // StringUtils.isEmpty treats both null and "" as absent, so an empty parameter falls back
        // to the default too.
        String llmId = !StringUtils.isEmpty(userLlmId) ? userLlmId : generalSettings.codeAssistantSettings.codeAssistantDefaultLlmId;
        if (StringUtils.isEmpty(llmId)) {
            throw new IllegalArgumentException("AI Code Assistant: no connection set. Contact your instance administrator.");
        }

        // The ticket usage stays open for the whole call and closes only after the response is
        // built, so the auth context and the ticket payload stay available to the accounting steps
        // below.
        try (APITicketService.TicketUsage authCtxUsage = authService.getAndUseMandTicket(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);

            String ticketId = authCtxUsage.getTicket().id;
            // The project key is the text between the first ':' and the first '.', e.g. "x:Code
            // Studio PRJ.1" gives "Code Studio PRJ". An id lacking either character, or with '.'
            // before ':', makes substring throw StringIndexOutOfBoundsException.
            String projectKey = ticketId.substring(ticketId.indexOf(":")+1, ticketId.indexOf("."));
            // "Code Studio " is 12 characters, so stripping them turns "Code Studio PRJ" into
            // "PRJ".
            if (projectKey.startsWith("Code Studio ")) {
                projectKey = projectKey.substring(12);
            }

            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            // No usage-time guardrail settings are supplied here, so the merge receives only the
            // connection- and LLM-level settings plus null.
            GuardrailsPipelineSettings usageTimeGuardrailsPipelineSettings = null;
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(
                    connectionGuardrailsPipelineSettings,
                    usageTimeGuardrailsPipelineSettings);

            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, 1)) {
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();

                LLMClient.SingleCompletionQuery query = completionRequest.query;
                // Exactly one query is sent as a singleton list, so index 0 is its only response.
                List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(Collections.singletonList(query), completionRequest.settings);
                LLMClient.SimpleCompletionResponseOrError response = responses.get(0);

                if (ticketId.startsWith("Code Studio")) {
                    // The payload supplies the Code Studio id and template id only when it is a
                    // CodeStudioObject; any other payload leaves both as null.
                    CodeStudioObject codeStudioObject = (authCtxUsage.getTicket().payload != null && authCtxUsage.getTicket().payload instanceof CodeStudioObject)
                            ? (CodeStudioObject) authCtxUsage.getTicket().payload : null;
                    // This runs only for ticket ids starting with "Code Studio", after the
                    // completion but before the usage report below, so that report can be
                    // attributed to the Code Studio context.
                    CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forCodeStudio(
                            authCtx,
                            projectKey,
                            codeStudioObject == null ? null : codeStudioObject.id,
                            codeStudioObject == null ? null : codeStudioObject.templateId));
                }

                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
                // Usage is reported only when the mesh client returns a total; a null total skips
                // tagging and reporting but not the audit and logging steps.
                if (cru != null) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(query, cru);
                    cruReportingService.reportComplete(cru);
                }

                // Audit, interaction logging and operational metrics each receive the same query
                // and response; their "IfNeeded" helpers decide on their own whether to emit.
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), query, response);
                LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService,
                        projectKey, enrichedLLMRef, query, response);
                AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedLLMRef, response);

                final IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent(
                    "code_assistant_llm_query",
                    JSON.toJsonObject(ImmutableMap.of(
                            "llmType", enrichedLLMRef.type.toString(),
                            "clientType", ticketId.startsWith("jupyter") ? "Jupyter Notebook" : "Code Studio"
                    )));
                pubSubService.publish(new ReflectedEventEvent(event));

                return response;
            }
        }
    }

    @RequestMapping("/api/code-assistant/list-available-llms")
    @ResponseBody
    public PretrainedModelsService.ModelsList listAvailableLLMs(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Unlike chatCompletion, this endpoint authenticates a UI user from the request
            // instead of an intercom ticket, and does so inside the read transaction.
            AuthCtx authCtx = uiAuthService.getMandatoryUser(req);

            // Enum.valueOf resolves the purpose by name at run time and throws
            // IllegalArgumentException if no constant is named "GENERIC_COMPLETION".
            return pretrainedModelsService.listAvailableLLMs(authCtx, null, AbstractLLMConnection.LLMUsagePurpose.valueOf("GENERIC_COMPLETION"));
        }
    }
}
