/*
 * Serves public API reads of operational metrics and diagnostics for GenAI saved models in a
 * project. The agent and retrieval-augmented LLM series routes forward their id as the saved model
 * id to the generic series handler, so all three share one check path. The series and single-model
 * diagnostics routes resolve the caller, then inside a read transaction require READ_CONF on the
 * project and a model type compatible with interaction logging and metrics. The transaction closes
 * before the service is called. The project-wide list route runs no checks of its own and hands
 * the auth context to the service.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsService;
import com.daltetra.dip.llm.operationalmetrics.GenAISavedModelDiagnosticsAndActivity;
import com.daltetra.dip.llm.operationalmetrics.GenAISavedModelDiagnosticsAndActivityList;
import com.daltetra.dip.llm.operationalmetrics.GenAISavedModelDiagnosticsAndActivityService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.DayOfWeek;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPILLMOperationalMetricsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private AgentOperationalMetricsService agentOperationalMetricsService;

    @Autowired
    private GenAISavedModelDiagnosticsAndActivityService genAISavedModelDiagnosticsAndActivityService;

    /**
     * Agent ids are treated as saved model ids: the path variable goes straight into the generic
     * series handler, which applies the same permission check, type check and defaults.
     */
    @AuditedCall({
            "msgType", "agent-operational-metrics-series",
            "projectKey", "${projectKey}",
            "agentId", "${agentId}"
    })
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/operational-metrics/series", method = RequestMethod.GET)
    public void getAgentSeries(final HttpServletRequest req,
                             HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String agentId,
                             @RequestParam(required = false, value = "fromTimestampMs") Long fromTimestampMs,
                             @RequestParam(required = false, value = "toTimestampMs") Long toTimestampMs,
                             @RequestParam(required = false, value = "aggregation", defaultValue = "MINUTE") AgentOperationalMetricsAggregation aggregation,
                             @RequestParam(required = false, value = "timezone", defaultValue = "UTC") String timezone,
                             @RequestParam(required = false, value = "weekStartDay", defaultValue = "MONDAY") DayOfWeek weekStartDay) throws Exception {
        // Every argument is forwarded unchanged, including null for missing timestamps, so this
        // route streams the same series as the genai-saved-models series route for the same id.
        getGenAISavedModelSeries(req, resp, projectKey, agentId, fromTimestampMs, toTimestampMs, aggregation, timezone, weekStartDay);
    }

    /**
     * Same forwarding as the agent route, for retrieval-augmented LLM ids.
     */
    @AuditedCall({
            "msgType", "retrieval-augmented-llm-operational-metrics-series",
            "projectKey", "${projectKey}",
            "retrievalAugmentedLlmId", "${retrievalAugmentedLlmId}"
    })
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLlmId}/operational-metrics/series", method = RequestMethod.GET)
    public void getRetrievalAugmentedLlmSeries(final HttpServletRequest req,
                             HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String retrievalAugmentedLlmId,
                             @RequestParam(required = false, value = "fromTimestampMs") Long fromTimestampMs,
                             @RequestParam(required = false, value = "toTimestampMs") Long toTimestampMs,
                             @RequestParam(required = false, value = "aggregation", defaultValue = "MINUTE") AgentOperationalMetricsAggregation aggregation,
                             @RequestParam(required = false, value = "timezone", defaultValue = "UTC") String timezone,
                             @RequestParam(required = false, value = "weekStartDay", defaultValue = "MONDAY") DayOfWeek weekStartDay) throws Exception {
        getGenAISavedModelSeries(req, resp, projectKey, retrievalAugmentedLlmId, fromTimestampMs, toTimestampMs, aggregation, timezone, weekStartDay);
    }

    /**
     * Query defaults are aggregation MINUTE, timezone UTC and week start MONDAY. The from and to
     * timestamps are optional and reach the service as null when absent. The timezone string is
     * passed through as given, with no check here.
     */
    @AuditedCall({
            "msgType", "genai-saved-model-operational-metrics-series",
            "projectKey", "${projectKey}",
            "savedModelId", "${savedModelId}"
    })
    @RequestMapping(value = "/publicapi/projects/{projectKey}/genai-saved-models/{savedModelId}/operational-metrics/series", method = RequestMethod.GET)
    public void getGenAISavedModelSeries(final HttpServletRequest req,
                               HttpServletResponse resp,
                               @PathVariable String projectKey,
                               @PathVariable String savedModelId,
                               @RequestParam(required = false, value = "fromTimestampMs") Long fromTimestampMs,
                               @RequestParam(required = false, value = "toTimestampMs") Long toTimestampMs,
                               @RequestParam(required = false, value = "aggregation", defaultValue = "MINUTE") AgentOperationalMetricsAggregation aggregation,
                               @RequestParam(required = false, value = "timezone", defaultValue = "UTC") String timezone,
                               @RequestParam(required = false, value = "weekStartDay", defaultValue = "MONDAY") DayOfWeek weekStartDay) throws Exception {

        // Check READ_CONF permission and saved model type before streaming
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The checks run in a read transaction that closes at the end of this try block, so the
        // series is fetched and streamed as a JSON array only after it. Anything thrown during the
        // checks ends the request before any of the response body is written.
        try (Transaction ignored = transactionService.beginRead()) {
            // checkPerm returns nothing used here, so only an exception from it stops the request.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The lookup uses the project key from the path together with the saved model id,
            // after the permission check on that same project.
            SavedModel savedModel = savedModelsDAO.getMandatoryUnsafe(projectKey, savedModelId);
            // Only model types that report compatibility with interaction logging and metrics are
            // served; others fail with IllegalArgumentException, whose message names agent metrics
            // on every route.
            if (!savedModel.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()) {
                throw new IllegalArgumentException("Saved model type is not compatible with agent operational metrics");
            }
        }

        // Stream the series returned by the service
        streamJSONArray(resp, agentOperationalMetricsService.getSeries(projectKey, savedModelId, fromTimestampMs, toTimestampMs, aggregation, timezone, weekStartDay));
    }

    /**
     * Returns one diagnostics-and-activity object as the response body, for an optional range
     * given by fromTimestampMs and toTimestampMs.
     */
    @AuditedCall({
            "msgType", "genai-saved-model-diagnostics-and-activity",
            "projectKey", "${projectKey}",
            "savedModelId", "${savedModelId}"
    })
    @RequestMapping(value = "/publicapi/projects/{projectKey}/genai-saved-models/{savedModelId}/diagnostics-and-activity", method = RequestMethod.GET)
    public @ResponseBody GenAISavedModelDiagnosticsAndActivity getGenAISavedModelDiagnosticsAndActivity(HttpServletRequest req,
                                               @PathVariable String projectKey,
                                               @PathVariable String savedModelId,
                                               @RequestParam(required = false, value = "fromTimestampMs") Long fromTimestampMs,
                                               @RequestParam(required = false, value = "toTimestampMs") Long toTimestampMs) throws Exception {

        // Check READ_CONF permission and saved model type
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Applies the same READ_CONF and model-type checks as the series handler. The transaction
        // closes before the service call, which receives the auth context with the project key,
        // model id and range.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            SavedModel savedModel = savedModelsDAO.getMandatoryUnsafe(projectKey, savedModelId);
            if (!savedModel.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()) {
                throw new IllegalArgumentException("Saved model type is not compatible with agent operational metrics");
            }
        }

        // Delegate to service
        return genAISavedModelDiagnosticsAndActivityService.getDiagnosticsAndActivity_NT(authCtx, projectKey, savedModelId, fromTimestampMs, toTimestampMs);
    }

    /**
     * Covers all GenAI saved models of a project. Unlike the single-model routes, the controller
     * opens no transaction and checks no permission or model type; it passes only the auth
     * context, project key and range to the service.
     */
    @AuditedCall({
            "msgType", "genai-saved-models-diagnostics-and-activity",
            "projectKey", "${projectKey}"
    })
    @RequestMapping(value = "/publicapi/projects/{projectKey}/genai-saved-models/diagnostics-and-activity", method = RequestMethod.GET)
    public @ResponseBody GenAISavedModelDiagnosticsAndActivityList listGenAISavedModelsDiagnosticsAndActivity(HttpServletRequest req,
                                               @PathVariable String projectKey,
                                               @RequestParam(required = false, value = "fromTimestampMs") Long fromTimestampMs,
                                               @RequestParam(required = false, value = "toTimestampMs") Long toTimestampMs) throws Exception {

        // Check auth before delegating to service
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Delegate to service
        return genAISavedModelDiagnosticsAndActivityService.listDiagnosticsAndActivities_Check_NT(authCtx, projectKey, fromTimestampMs, toTimestampMs);
    }
}
