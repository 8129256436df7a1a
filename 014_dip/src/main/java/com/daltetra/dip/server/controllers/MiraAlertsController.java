/*
 * Serves the HTTP endpoints under /api/mira/alerts that list, inspect, evaluate, report,
 * acknowledge and close agent-management alerts, plus admin-only views of alerting activity and
 * alerting log files. Most handlers first call failIfNotAgentManagement, then resolve the caller
 * and run permission checks inside a short read transaction, and do the heavier service work after
 * that transaction closes. Reporting moves through readSelectedAlerts, prepareReporterSelection
 * and the reporter matching in reportSelection, in that order. Along that path ids are
 * deduplicated, write permission is checked once per agent, and only open alerts with a resolvable
 * configuration reach the reporter service. Bulk acknowledge and close return the ids that could
 * not be processed instead of failing the whole request.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentReviewService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.alerting.AlertOccurrenceSort;
import com.daltetra.dip.mira.alerting.AlertOccurrenceState;
import com.daltetra.dip.mira.alerting.AlertOccurrenceWithObservationStatus;
import com.daltetra.dip.mira.alerting.AlertType;
import com.daltetra.dip.mira.alerting.MiraAlertOccurrencesService;
import com.daltetra.dip.mira.alerting.MiraAlertReporterService;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.mira.alerting.MiraEstateAlertsService;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.mira.storage.reporting.MiraReportsTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The controller's fields are only injected collaborators and it keeps no request data in them, so
 * each handler carries its caller, alerts and results in local variables.
 */
@Controller
@RequestMapping("/api/mira/alerts")
public class MiraAlertsController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private MiraAlertsService alertsService;
    @Autowired private MiraAlertReporterService reporterService;
    @Autowired private MiraEstateAlertsService estateAlertsService;
    /**
     * Holds the per-alert read and write permission checks used by most alert endpoints, and also
     * serves the search endpoint.
     */
    @Autowired private MiraAlertsControllerSupport controllerSupport;
    /**
     * beginRead opens a read scope that try-with-resources closes. The authentication lookups and
     * permission checks in this controller run inside such a scope.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MiraAlertOccurrencesService occurrencesService;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    /**
     * Used only by listOccurrences, which checks agent read access directly instead of going
     * through controllerSupport.
     */
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private MiraAgentPerformanceService performanceService;
    @Autowired private MiraSchedulerService schedulerService;
    @Autowired private PublicMiraAgentSearchService agentSearchService;
    @Autowired private MiraAgentReviewService agentReviewService;
    /**
     * Gates the activity and log endpoints through checkAdmin, so those need an administrator
     * rather than per-agent rights.
     */
    @Autowired private IPermissionsService adminPermissionsService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private MiraLogsService logsService;

    /**
     * Returns one page of alert evaluation operations. limit and offset default to 25 and 0 and
     * are passed to the registry unchanged.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerting-activity-list"})
    @GetMapping("/activity")
    @ResponseBody
    public List<DamAlertEvaluationOperation> listAlertingActivity(HttpServletRequest req,
            @RequestParam(defaultValue = "25") int limit, @RequestParam(defaultValue = "0") int offset) throws Exception {
        // Runs before any user lookup, so the request is rejected up front when this guard fails.
        AgentManagementUtils.failIfNotAgentManagement();
        // The transaction covers only the admin check. The listing runs after it has closed.
        try (var ignored = transactionService.beginRead()) {
            adminPermissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        return operationsRegistry.listAlertEvaluationOperations(limit, offset);
    }

    /**
     * Lists the files held in the alerting logs directory, for administrators only.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerting-logs-list"})
    @GetMapping("/logs/list")
    @ResponseBody
    public List<LogsService.LogDesc> listAlertingLogs(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            adminPermissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        return logsService.listLogs(MiraFilesAndDirectories.ALERTING_LOGS_DIRECTORY);
    }

    /**
     * Returns the tail of a single alerting log. logFileName is handed to logsService together
     * with the alerting logs directory.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerting-logs-get", "logFileName", "${logFileName}"})
    @GetMapping("/logs/get")
    @ResponseBody
    public SmartLogTail getAlertingLog(HttpServletRequest req, @RequestParam String logFileName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            adminPermissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        return logsService.getLog(MiraFilesAndDirectories.ALERTING_LOGS_DIRECTORY, logFileName);
    }

    @AuditedCall(value = {"msgType", "agent-management-alerting-logs-stream", "logFileName", "${logFileName}"})
    @GetMapping("/logs/stream")
    public void streamAlertingLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String logFileName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            adminPermissionsService.checkAdmin(authService.getMandatoryUserNoXSRF(req));
        }
        // getWithin resolves the requested name against the alerting logs directory before the
        // file is streamed.
        var logFile = DKUFileUtils.getWithin(MiraFilesAndDirectories.ALERTING_LOGS_DIRECTORY, logFileName);
        logsService.streamLog(logFile, resp.getOutputStream());
    }

    /**
     * Sends every alerting log as one zip attachment written straight to the response.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerting-logs-download"})
    @GetMapping("/logs/all-zip")
    public void downloadAlertingLogs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            adminPermissionsService.checkAdmin(authService.getMandatoryUserNoXSRF(req));
        }
        // The header must be set before the zip is written, because servlet headers can no longer
        // change once the body starts being committed.
        resp.setHeader("Content-Disposition", "attachment; filename=\"mira-alerting-logs.zip\"");
        logsService.zipAllLogs(resp.getOutputStream(), MiraFilesAndDirectories.ALERTING_LOGS_DIRECTORY);
    }

    /**
     * Only the administrator or the user who created the evaluation may read it.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-evaluation-get", "operationId", "${operationId}"})
    @GetMapping("/evaluations/{operationId}")
    @ResponseBody
    public DamAlertEvaluationOperation getAlertEvaluation(HttpServletRequest req, @PathVariable String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The operation is loaded outside the transaction. Only the ownership check below needs
        // the caller.
        var operation = operationsRegistry.getAlertEvaluationOperation(operationId);
        try (var ignored = transactionService.beginRead()) {
            var authCtx = authService.getMandatoryUser(req);
            // For a non-admin caller, createdBy must equal the caller's associated user. Otherwise
            // UnauthorizedException is thrown with its own error code.
            if (!authCtx.isAdmin() && !operation.createdBy.equals(authCtx.getAssociatedDSSUser())) {
                throw new UnauthorizedException("Only the initiator or an administrator can access this alert evaluation", "agent-management-alert-evaluation-access-denied");
            }
        }
        return operation;
    }

    /**
     * The request arrives as a JSON string in a form parameter rather than a request body, and it
     * is parsed into AlertEvaluationRequest.
     */
    @AuditedCall(value = {"msgType", "mira-alerts-evaluate", "request", "${request}"})
    @PostMapping("/evaluate")
    @ResponseBody
    public MiraSchedulerService.AlertEvaluationResponse evaluateAlerts(HttpServletRequest req,
                                                                      @RequestParam String request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var evaluationRequest = JSON.parse(request, MiraSchedulerService.AlertEvaluationRequest.class);
        // A null parse result, a missing mode or a missing agent filter all reject the request
        // before any agent is selected.
        checkArgument(evaluationRequest != null && evaluationRequest.mode != null && evaluationRequest.agentFilter != null,
                "An alert evaluation mode and an agent filter are required");
        // Log output from this thread goes to the alerting log file until the try block ends,
        // including agent selection and enqueueing. The capture stops on return or on exception.
        try (var alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            AuthCtx authCtx;
            try (var ignored = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            var selectedAgents = new ArrayList<AgentRef>();
            // Agents that match the filter but are only readable are dropped without error. If
            // none are writable, an empty list is still enqueued.
            for (var agent : agentSearchService.select(authCtx, evaluationRequest.agentFilter)) {
                if (agent.permissions.write) {
                    selectedAgents.add(new AgentRef(agent.infraId, agent.id));
                }
            }
            return schedulerService.enqueueAlertEvaluation(authCtx, selectedAgents, evaluationRequest);
        }
    }

    /**
     * Counts estate alerts needing attention and is not audited. Any of the three filters may be
     * null and is passed through as is.
     */
    @AuditNotNeeded
    @GetMapping("/estate/needs-attention-count")
    @ResponseBody
    public long countEstateAlertsNeedingAttention(HttpServletRequest req,
                                                  @RequestParam(required = false) String scopeId,
                                                  @RequestParam(required = false) String infraName,
                                                  @RequestParam(required = false) String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return estateAlertsService.countNeedsAttention(authCtx, scopeId, infraName, agentId);
    }

    /**
     * Lists estate occurrences from the JSON request, narrowed by whichever optional infra, agent
     * or scope filters are present.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerts-list"})
    @PostMapping("/estate/occurrences")
    @ResponseBody
    public MiraEstateAlertsService.Response listEstateOccurrences(HttpServletRequest req,
                                                                 @RequestParam String request,
                                                                 @RequestParam(required = false) String infraName,
                                                                 @RequestParam(required = false) String agentId,
                                                                 @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return estateAlertsService.list(authCtx,
                JSON.parse(request, MiraEstateAlertsService.Request.class),
                infraName, agentId, scopeId);
    }

    /**
     * Same request shape as the estate list, but infraName and agentId are required and it goes
     * through listOverview.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerts-list", "agentId", "${agentId}"})
    @PostMapping("/estate/overview-occurrences")
    @ResponseBody
    public MiraEstateAlertsService.Response listOverviewOccurrences(HttpServletRequest req,
                                                                    @RequestParam String request,
                                                                    @RequestParam String infraName,
                                                                    @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return estateAlertsService.listOverview(authCtx,
                JSON.parse(request, MiraEstateAlertsService.Request.class),
                infraName, agentId);
    }

    /**
     * Pages one agent's occurrences in a given state. before, beforeId and beforeSortValue act as
     * a cursor from the previous page, and sorting defaults to OPENED, descending.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerts-list", "agentId", "${agentId}"})
    @GetMapping("/occurrences")
    @ResponseBody
    public MiraAlertOccurrencesService.OccurrencePage listOccurrences(HttpServletRequest req,
                                                                     @RequestParam String infraName,
                                                                     @RequestParam String agentId,
                                                                     @RequestParam AlertOccurrenceState state,
                                                                     @RequestParam(required = false) Long before,
                                                                     @RequestParam(required = false) String beforeId,
                                                                     @RequestParam(defaultValue = "") String query,
                                                                     @RequestParam(defaultValue = "OPENED") AlertOccurrenceSort sortBy,
                                                                     @RequestParam(defaultValue = "false") boolean ascending,
                                                                     @RequestParam(required = false) String beforeSortValue) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Normalises the search so matching is case- and locale-independent: "  CPU Load " becomes
        // "cpu load".
        String search = query.strip().toLowerCase(Locale.ROOT);
        AuthCtx authCtx;
        MiraAlertOccurrencesService.OccurrencePage response;
        try (var ignored = transactionService.beginRead()) {
            // Both lookups are followed by checkAgentRead in the same transaction, so nothing from
            // them is used until agent read access is confirmed.
            var agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            var infra = infrasDAO.getMandatoryUnsafe(infraName);
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            // Metric labels are only loaded for a non-empty search, which avoids reading page
            // settings when the query is blank.
            var metricLabels = new HashMap<String, String>();
            if (!search.isEmpty()) {
                var settings = settingsService.getAgentPageSettings_AutoTXN();
                for (AlertMetricCatalog.MetricMetadata metric : AlertMetricCatalog.listMetricsForScope(settings, infra, agent)) {
                    metricLabels.put(metric.id(), metric.label());
                }
            }
            // Keeps the metric ids whose label contains the search text. For example, "lat"
            // matches a metric labelled "Latency" and yields its id. These ids are passed with the
            // raw text to the list call.
            var matchingMetricIds = search.isEmpty()
                    ? List.<String>of()
                    : metricLabels.entrySet().stream()
                            .filter(metric -> metric.getValue().toLowerCase(Locale.ROOT).contains(search))
                            .map(Map.Entry::getKey)
                            .toList();
            response = occurrencesService.list(new AgentRef(infraName, agentId), state, before, beforeId, search, matchingMetricIds, sortBy, ascending, beforeSortValue);
        }
        // Reporters are attached after the read transaction has closed.
        occurrencesService.attachReporters(response.alerts);
        // Collects a review reference for each occurrence whose opening evidence came from an
        // agent review, so that all names can be fetched in one call.
        var references = new ArrayList<KnownAgent.AgentReviewReference>();
        for (var occurrence : response.alerts) {
            if (occurrence.opening != null && occurrence.opening.evidence instanceof MiraAlertsService.AgentReviewEvidence evidence) {
                var review = evidence.agentReviewResult;
                var reference = new KnownAgent.AgentReviewReference();
                reference.projectKey = review.projectKey;
                reference.agentReviewId = review.agentReviewId;
                references.add(reference);
            }
        }
        // With no review-based occurrences the name lookup is skipped entirely.
        if (references.isEmpty()) {
            return response;
        }
        var names = agentReviewService.getReviewNames_NT(authCtx, references);
        for (var occurrence : response.alerts) {
            if (occurrence.opening != null && occurrence.opening.evidence instanceof MiraAlertsService.AgentReviewEvidence evidence) {
                var review = evidence.agentReviewResult;
                // Falls back to the raw review id when no name came back. For example, a review
                // "r42" missing from the map shows as "r42".
                occurrence.reviewName = names.getOrDefault(new MiraAgentReviewService.ReviewId(review.projectKey, review.agentReviewId), review.agentReviewId);
            }
        }
        return response;
    }

    /**
     * Returns a single occurrence after the read check, with reporters attached and, for review
     * alerts, the review name resolved.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-get", "alertId", "${alertId}"})
    @GetMapping("/{alertId}/occurrence")
    @ResponseBody
    public MiraAlertOccurrencesService.Occurrence getOccurrence(HttpServletRequest req,
                                                               @PathVariable String alertId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        MiraAlertOccurrencesService.Occurrence response;
        try (var ignored = transactionService.beginRead()) {
            var alert = alertsService.getAlertWithObservationStatus(alertId);
            authCtx = authService.getMandatoryUser(req);
            controllerSupport.checkAlertReadPermission(authCtx, alert);
            response = occurrencesService.get(alert);
        }
        // Runs outside the transaction, as in the list endpoint.
        occurrencesService.attachReporters(List.of(response));
        // Single-occurrence form of the review name lookup in listOccurrences, using the same
        // fallback to the review id.
        if (response.opening != null && response.opening.evidence instanceof MiraAlertsService.AgentReviewEvidence evidence) {
            var review = evidence.agentReviewResult;
            var reference = new KnownAgent.AgentReviewReference();
            reference.projectKey = review.projectKey;
            reference.agentReviewId = review.agentReviewId;
            response.reviewName = agentReviewService.getReviewNames_NT(authCtx, List.of(reference))
                    .getOrDefault(new MiraAgentReviewService.ReviewId(review.projectKey, review.agentReviewId), review.agentReviewId);
        }
        return response;
    }

    /**
     * Wraps the one alert id in a JSON array and reuses the bulk reporting path.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-report", "alertId", "${alertId}", "reporterId", "${reporterId}"})
    @PostMapping("/{alertId}/report")
    @ResponseBody
    public void report(HttpServletRequest req,
                       @PathVariable String alertId,
                       @RequestParam String reporterId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        reportSelection(req, JSON.json(List.of(alertId)), reporterId);
    }

    /**
     * Sends the selected open alerts to one reporter. The reporter is either a global reporter
     * with this id or an inline reporter that every selected alert's configuration defines
     * identically.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerts-bulk-report", "alertIds", "${alertIds}", "reporterId", "${reporterId}"})
    @PostMapping("/actions/report")
    @ResponseBody
    public void reportSelection(HttpServletRequest req,
                                @RequestParam String alertIds,
                                @RequestParam String reporterId) throws Exception {
        // Evidence is loaded here because the reports below are built from it.
        var selected = readSelectedAlerts(req, alertIds);
        var selection = prepareReporterSelection(selected, true);
        var reports = new ArrayList<MiraReportsTable.Report>();
        String reporterDefinition = null;
        var definitions = new IdentityHashMap<AlertConfiguration.Reporter, String>();
        var reporters = new HashMap<ResolvedAlertLoc, AlertConfiguration.Reporter>();
        // A global reporter with this id overrides any per-configuration lookup and is used for
        // every occurrence.
        var global = selection.snapshot().globalAlertingSettings().alertReporters.get(reporterId);
        AlertConfiguration.Reporter selectedReporter = global;
        for (var occurrence : selection.occurrences()) {
            var configuration = selection.configurations().get(occurrence.loc);
            // Without a global match, each occurrence's configuration must contain a reporter with
            // this id. One missing configuration rejects the whole selection.
            var reporter = global != null ? global : configuration.reporters.stream()
                    .filter(item -> reporterId.equals(item.id))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("This reporter is no longer available"));
            // The identity map serialises each reporter instance only once, however many
            // occurrences share it.
            var definition = definitions.computeIfAbsent(reporter, JSON::json);
            // Compares reporters by their JSON form. Two agents defining reporter "ops" with
            // different targets produce different strings, and the selection is refused.
            checkArgument(reporterDefinition == null || reporterDefinition.equals(definition), "The selected alerts must use the same reporter definition");
            reporterDefinition = definition;
            // Because every definition is equal, the last matched reporter can stand for all of
            // them in validation and in the grouped flag.
            selectedReporter = reporter;
            reporters.put(occurrence.loc, reporter);
        }
        // Only inline reporters are validated, as a draft configuration that contains just that
        // reporter and is checked against the requesting user.
        if (global == null) {
            var inline = new AlertConfiguration();
            inline.reporters.add(selectedReporter);
            reporterService.validateDraft(selected.actor(), inline);
        }
        for (var occurrence : selection.occurrences()) {
            var configuration = selection.configurations().get(occurrence.loc);
            // Evidence precedence is the latest evidence, then the last evidence event, then the
            // opening evidence.
            var evidence = occurrence.latestEvidence != null ? occurrence.latestEvidence
                    : occurrence.lastEvidenceEvent != null ? occurrence.lastEvidenceEvent.evidence
                    : occurrence.opening.evidence;
            MonitoringObservation observation = null;
            AlertEvaluationEvidence.AgentReviewResult review = null;
            // Metric evidence is rebuilt as an observation. Its window bounds come from epoch
            // milliseconds and its zone from the occurrence timezone, and the current instant is
            // passed in too.
            if (evidence instanceof MiraAlertsService.TimeBucketedMetricEvidence metric) {
                observation = new MonitoringObservation(metric.subjectId, metric.evaluationSettings.granularity, metric.observation.value, Instant.now(), null,
                        Instant.ofEpochMilli(metric.windowStartInclusive), Instant.ofEpochMilli(metric.windowEndExclusive),
                        ZoneId.of(occurrence.timezone), metric.sampleCount);
            } else if (evidence instanceof MiraAlertsService.AgentReviewEvidence reviewEvidence) {
                review = reviewEvidence.agentReviewResult;
            }
            // Builds each occurrence's reports with its single matched reporter, that agent's
            // infra and agent from the snapshot, and the user recorded as the authenticated
            // requester.
            reports.addAll(reporterService.prepareReports(occurrence.id, occurrence.loc, List.of(reporters.get(occurrence.loc)), configuration,
                    selection.snapshot().infrastructures().get(occurrence.loc.infraName),
                    selection.snapshot().agents().get(new AgentRef(occurrence.loc.infraName, occurrence.loc.agentId)),
                    selection.snapshot().settings(), observation, occurrence.severity.name(), review,
                    AlertLifecycleActor.authenticatedRequester(selected.actor())));
        }
        // readSelectedAlerts rejects empty selections, so the loop above ran at least once and
        // selectedReporter is set.
        reporterService.submitSelection(reports, Objects.requireNonNull(selectedReporter).grouped);
    }

    /**
     * Offers the reporters usable for every selected alert: inline reporters present in each
     * distinct configuration, plus all global reporters.
     */
    @PostMapping("/actions/reporters")
    @ResponseBody
    public List<AlertConfiguration.ReporterHead> selectionReporters(HttpServletRequest req,
                                                                    @RequestParam String alertIds) throws Exception {
        var selected = readSelectedAlerts(req, alertIds);
        var selection = prepareReporterSelection(selected, false);
        var common = new HashMap<String, AlertConfiguration.ReporterHead>();
        var global = selection.snapshot().globalAlertingSettings().alertReporters;
        // Identity membership means a configuration instance shared by several occurrences is
        // intersected only once.
        Set<AlertConfiguration> visited = Collections.newSetFromMap(new IdentityHashMap<AlertConfiguration, Boolean>());
        var first = true;
        for (var occurrence : selection.occurrences()) {
            var configuration = selection.configurations().get(occurrence.loc);
            if (!visited.add(configuration)) {
                continue;
            }
            // The first configuration seeds the set with its non-global reporters, and later ones
            // intersect by id. For example, {x,y} then {y,z} leaves {y}.
            if (first) {
                configuration.reporters.stream()
                        .filter(reporter -> !global.containsKey(reporter.id))
                        .forEach(reporter -> common.putIfAbsent(reporter.id, new AlertConfiguration.ReporterHead(reporter)));
            } else {
                common.keySet().retainAll(Set.copyOf(configuration.reporters.stream().map(reporter -> reporter.id).toList()));
            }
            first = false;
        }
        // Global reporters are added after the intersection and replace any inline head with the
        // same id.
        global.values().forEach(reporter -> common.put(reporter.id, new AlertConfiguration.ReporterHead(reporter)));
        // Order follows the HashMap, so clients get no stable ordering.
        return new ArrayList<>(common.values());
    }

    /**
     * The caller resolved once for the request, plus the loaded alerts in request order.
     */
    private record SelectedAlerts(AuthCtx actor, List<AlertOccurrenceWithObservationStatus> alerts) {}

    /**
     * Shared inputs for reporting: one snapshot, the occurrences in request order, and each
     * location's resolved configuration.
     */
    private record ReporterSelection(
            MiraAlertOccurrencesService.ReporterSnapshot snapshot,
            List<MiraAlertOccurrencesService.Occurrence> occurrences,
            Map<ResolvedAlertLoc, AlertConfiguration> configurations
    ) {}

    /**
     * Parses a JSON array of alert ids, checks it, deduplicates it keeping first-seen order, and
     * loads the alerts.
     */
    private SelectedAlerts readSelectedAlerts(HttpServletRequest req, String alertIds) throws Exception {
        var requestedIds = JSON.<List<String>>parse(alertIds, new TypeToken<>() {});
        // The size limit is checked before deduplication, so ["a","a"] counts as two against
        // maxGroupSize.
        checkArgument(requestedIds != null && !requestedIds.isEmpty() && requestedIds.size() <= MiraReportsTable.maxGroupSize(),
                "Invalid report selection size");
        checkArgument(requestedIds.stream().noneMatch(id -> id == null || id.isBlank()), "Invalid alert IDs");
        // Order-preserving deduplication: ["a","b","a"] becomes ["a","b"].
        var ids = new ArrayList<>(new LinkedHashSet<>(requestedIds));
        AuthCtx actor;
        try (var ignored = transactionService.beginRead()) {
            actor = authService.getMandatoryUser(req);
        }
        var byId = new HashMap<String, AlertOccurrenceWithObservationStatus>();
        // Loads all alerts in one call, then indexes them by id so the result can follow request
        // order.
        for (var alert : alertsService.getAlertsWithObservationStatus(ids)) {
            byId.put(alert.occurrence().id(), alert);
        }
        var alerts = new ArrayList<AlertOccurrenceWithObservationStatus>();
        for (var id : ids) {
            var alert = byId.get(id);
            // The first requested id with no matching alert aborts the whole selection.
            if (alert == null) {
                throw new NotFoundException("Unknown Agent Management alert: " + id);
            }
            alerts.add(alert);
        }
        return new SelectedAlerts(actor, alerts);
    }

    /**
     * Reads one reporter snapshot, checks write access once per agent, requires every alert to be
     * open, and resolves reporter configurations against that same snapshot.
     */
    private ReporterSelection prepareReporterSelection(SelectedAlerts selection, boolean includeEvidence) throws Exception {
        MiraAlertOccurrencesService.ReporterSnapshot snapshot;
        try (var ignored = transactionService.beginRead()) {
            snapshot = occurrencesService.readReporterSnapshot();
        }
        // Keeps the first alert seen for each agent, in selection order, as the representative
        // used for the permission check.
        var owners = new LinkedHashMap<AgentRef, AlertOccurrenceWithObservationStatus>();
        for (var alert : selection.alerts()) {
            var loc = alert.occurrence().loc();
            owners.putIfAbsent(new AgentRef(loc.infraName, loc.agentId), alert);
        }
        var representatives = new ArrayList<>(owners.values());
        // One representative alert per agent, checked in read transactions of at most 100 agents.
        for (var offset = 0; offset < representatives.size(); offset += 100) {
            // With 250 agents the batches cover indexes 0–99, 100–199 and 200–249.
            var batch = representatives.subList(offset, Math.min(offset + 100, representatives.size()));
            try (var ignored = transactionService.beginRead()) {
                for (var alert : batch) {
                    controllerSupport.checkAlertWritePermission(selection.actor(), alert);
                }
                // Passes this batch's locations to the service together with the shared snapshot.
                occurrencesService.readReporterOwners(snapshot, batch.stream().map(alert -> alert.occurrence().loc()).toList());
            }
        }
        var occurrences = new ArrayList<MiraAlertOccurrencesService.Occurrence>();
        for (var alert : selection.alerts()) {
            // One non-open alert rejects the whole selection.
            checkArgument(alert.occurrence().state() == AlertOccurrenceState.OPEN, "Only open alerts can be reported");
            MiraAlertOccurrencesService.Occurrence occurrence;
            // Listing reporters needs only the location and state, so the full occurrence with
            // evidence is loaded only for actual reporting.
            if (includeEvidence) {
                occurrence = occurrencesService.get(alert);
            } else {
                occurrence = new MiraAlertOccurrencesService.Occurrence();
                occurrence.loc = alert.occurrence().loc();
                occurrence.state = alert.occurrence().state();
            }
            occurrences.add(occurrence);
        }
        var configurations = occurrencesService.resolveReporterConfigurations(
                occurrences.stream().map(occurrence -> occurrence.loc).toList(), snapshot);
        for (var occurrence : occurrences) {
            // Every location must resolve to a configuration, otherwise the selection is rejected.
            checkArgument(configurations.containsKey(occurrence.loc), "The alert configuration is no longer available");
        }
        return new ReporterSelection(snapshot, occurrences, configurations);
    }

    /**
     * Returns the linked review runs for an alert opened by an agent review, after the read check.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-get", "alertId", "${alertId}"})
    @GetMapping("/{alertId}/occurrence-review-runs")
    @ResponseBody
    public MiraAgentReviewService.LinkedReview getOccurrenceReviewRuns(HttpServletRequest req,
                                                                      @PathVariable String alertId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AlertOccurrenceWithObservationStatus alert;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertReadPermission(authCtx, alert);
        }
        // Loaded after the read transaction has closed.
        var occurrence = occurrencesService.get(alert);
        var openingEvidence = occurrence.opening == null ? null : occurrence.opening.evidence;
        if (openingEvidence instanceof MiraAlertsService.AgentReviewEvidence evidence) {
            var review = evidence.agentReviewResult;
            var reference = new KnownAgent.AgentReviewReference();
            reference.projectKey = review.projectKey;
            reference.agentReviewId = review.agentReviewId;
            return agentReviewService.getAlertReview_NT(authCtx, occurrence.loc.infraName, occurrence.loc.agentId, reference);
        }
        // Alerts without review-based opening evidence, including those with no opening, are
        // rejected.
        throw new IllegalArgumentException("This alert is not for an agent review");
    }

    /**
     * Pages an occurrence's history. before and beforeId are the cursor from the previous page.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-get", "alertId", "${alertId}"})
    @GetMapping("/{alertId}/occurrence-history")
    @ResponseBody
    public MiraAlertsService.AlertHistoryResponse getOccurrenceHistory(HttpServletRequest req,
                                                                      @PathVariable String alertId,
                                                                      @RequestParam(required = false) Long before,
                                                                      @RequestParam(required = false) String beforeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            controllerSupport.checkAlertReadPermission(
                    authService.getMandatoryUser(req), alertsService.getAlertWithObservationStatus(alertId));
        }
        // The history is fetched by alertId after the check's transaction has closed.
        return occurrencesService.history(alertId, before, beforeId);
    }

    /**
     * Returns metric history for the chart of a metric alert, starting at a requested bucket or at
     * the chart start.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-get", "alertId", "${alertId}"})
    @GetMapping("/{alertId}/occurrence-metrics")
    @ResponseBody
    public MiraAlertOccurrencesService.MetricHistory getOccurrenceMetrics(HttpServletRequest req,
                                                                         @PathVariable String alertId,
                                                                         @RequestParam(required = false) Long start) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        MiraAlertOccurrencesService.Occurrence occurrence;
        AbstractMiraInfra infra;
        KnownAgent agent;
        MiraSettings settings;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            var alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertReadPermission(authCtx, alert);
            occurrence = occurrencesService.get(alert);
            infra = infrasDAO.getMandatoryUnsafe(occurrence.loc.infraName);
            agent = agentsDAO.getMandatoryUnsafe(occurrence.loc.infraName, occurrence.loc.agentId);
            settings = settingsService.getAgentPageSettings_AutoTXN();
        }
        // When no start is given, the chart start is used.
        var rangeStart = start == null ? occurrence.chartStart : start;
        // Rejected only after the reads above, because the type comes from the loaded occurrence.
        if (occurrence.loc.type != AlertType.METRIC) {
            throw new IllegalArgumentException("Only metric alerts have metric history");
        }
        var timezone = ZoneId.of(occurrence.timezone);
        var startInstant = Instant.ofEpochMilli(rangeStart);
        // Evaluate the history boundary in the alert's own timezone and week start.
        settings.timezone = occurrence.timezone;
        // Without a week start on the occurrence, the settings' own value is kept.
        if (occurrence.weekStartDay != null) {
            settings.metricsWeekStartDay = occurrence.weekStartDay;
        }
        // A metric alert without a granularity fails with a NullPointerException carrying this
        // message.
        var timeBucket = Objects.requireNonNull(occurrence.granularity, "Metric alert history requires a time bucket");
        // start must lie in [chartStart, chartEnd) and on a bucket boundary. For a daily bucket, a
        // start at 12:00 truncates to 00:00, does not match, and is rejected.
        if (rangeStart < occurrence.chartStart || rangeStart >= occurrence.chartEnd
                || !startInstant.equals(timeBucket.truncateToBucketStart(
                        startInstant, timezone, settings.metricsWeekStartDay))) {
            throw new IllegalArgumentException("Invalid alert chart range");
        }
        // The range always ends at chartEnd. Only the start is chosen by the caller.
        return performanceService.getAlertMetricHistory(authCtx, infra, agent, settings,
                occurrence.loc.subjectId, timeBucket, timezone,
                startInstant,
                Instant.ofEpochMilli(occurrence.chartEnd));
    }

    /**
     * Unlike the other endpoints, the search request is bound from the JSON body.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerts-search"})
    @PostMapping("/search")
    @ResponseBody
    public MiraAlertsService.AlertSearchResponse searchAlerts(HttpServletRequest req,
                                                              @RequestBody MiraAlertsService.AlertSearchRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return controllerSupport.searchAlerts(authCtx, request);
    }

    /**
     * Returns an alert's details after the read check. The details are built outside the
     * transaction.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-get", "alertId", "${alertId}"})
    @GetMapping("/{alertId}")
    @ResponseBody
    public MiraAlertsService.AlertDetails getAlert(HttpServletRequest req, @PathVariable String alertId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AlertOccurrenceWithObservationStatus alert;
        try (var ignored = transactionService.beginRead()) {
            var authCtx = authService.getMandatoryUser(req);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertReadPermission(authCtx, alert);
        }
        return alertsService.getDetails(alert);
    }

    /**
     * limit is optional and passed as null when absent.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-get", "alertId", "${alertId}"})
    @GetMapping("/{alertId}/history")
    @ResponseBody
    public MiraAlertsService.AlertHistoryResponse getAlertHistory(HttpServletRequest req,
                                                                 @PathVariable String alertId,
                                                                 @RequestParam(required = false) Integer limit) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AlertOccurrenceWithObservationStatus alert;
        try (var ignored = transactionService.beginRead()) {
            var authCtx = authService.getMandatoryUser(req);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertReadPermission(authCtx, alert);
        }
        return alertsService.getHistory(alert, limit);
    }

    /**
     * Returns the ids that were not updated: unknown ids, ids the caller cannot write, and any ids
     * the service reports as failed.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerts-bulk-set-acknowledged", "alertIds", "${alertIds}", "acknowledged", "${acknowledged}"})
    @PostMapping("/actions/set-acknowledged")
    @ResponseBody
    public List<String> setAlertsAcknowledged(HttpServletRequest req,
                                             @RequestParam String alertIds,
                                             @RequestParam boolean acknowledged) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var requestedIds = JSON.<List<String>>parse(alertIds, new TypeToken<>() {});
        // Unlike the reporting path, no size limit applies here, and an empty array is accepted.
        if (requestedIds == null || requestedIds.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new IllegalArgumentException("Invalid alert IDs");
        }
        // Deduplicates keeping request order, so each id appears at most once in the result.
        requestedIds = new ArrayList<>(new LinkedHashSet<>(requestedIds));
        // Every id starts as failed and is removed only when its alert is found and writable. For
        // [a,b,c] with c unknown and b not writable, the failed set is {b,c}.
        var failedIds = new LinkedHashSet<>(requestedIds);
        var writableIds = new ArrayList<String>();
        AuthCtx authCtx;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            for (var alert : alertsService.getAlertsWithObservationStatus(requestedIds)) {
                try {
                    controllerSupport.checkAlertWritePermission(authCtx, alert);
                    writableIds.add(alert.occurrence().id());
                    failedIds.remove(alert.occurrence().id());
                } catch (UnauthorizedException ignored2) {
                    // Alerts the caller cannot write stay in the returned failed list.
                }
            }
        }
        // The service's own failures are added to the set, which ignores ids already present.
        failedIds.addAll(alertsService.setAlertsAcknowledged(
                writableIds, acknowledged,
                AlertLifecycleActor.user(authCtx.getAssociatedDSSUserMand())));
        return new ArrayList<>(failedIds);
    }

    /**
     * Closes each writable alert separately. A failure on one alert does not stop the rest, and
     * the ids not closed are returned.
     */
    @AuditedCall(value = {"msgType", "agent-management-alerts-bulk-close", "alertIds", "${alertIds}"})
    @PostMapping("/actions/close")
    @ResponseBody
    public List<String> closeAlerts(HttpServletRequest req,
                                   @RequestParam String alertIds) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var requestedIds = JSON.<List<String>>parse(alertIds, new TypeToken<>() {});
        if (requestedIds == null || requestedIds.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new IllegalArgumentException("Invalid alert IDs");
        }
        requestedIds = new ArrayList<>(new LinkedHashSet<>(requestedIds));
        var failedIds = new LinkedHashSet<>(requestedIds);
        AuthCtx authCtx;
        AlertLifecycleActor actor;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            actor = AlertLifecycleActor.user(authCtx.getAssociatedDSSUserMand());
        }
        // Alerts are loaded outside any transaction. Ids that load nothing stay failed.
        for (var alert : alertsService.getAlertsWithObservationStatus(requestedIds)) {
            try {
                // Each alert's permission is checked in its own read transaction.
                try (var ignored = transactionService.beginRead()) {
                    controllerSupport.checkAlertWritePermission(authCtx, alert);
                }
                alertsService.close(alert, actor);
                failedIds.remove(alert.occurrence().id());
            } catch (UnauthorizedException ignored) {
                // Alerts the caller cannot write stay in the returned failed list.
            } catch (Exception e) {
                // Any other error is logged, the id stays in the failed list, and the loop moves
                // on.
                logger.warn("Could not close Agent Management alert " + alert.occurrence().id(), e);
            }
        }
        return new ArrayList<>(failedIds);
    }

    /**
     * Single-alert close. Permission and service errors reach the caller instead of being
     * collected.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-close", "alertId", "${alertId}"})
    @PostMapping("/{alertId}/actions/close")
    @ResponseBody
    public MiraAlertsService.AlertDetails closeAlert(HttpServletRequest req,
                                                     @PathVariable String alertId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AlertOccurrenceWithObservationStatus alert;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertWritePermission(authCtx, alert);
        }
        return alertsService.close(alert, AlertLifecycleActor.user(authCtx.getAssociatedDSSUserMand()));
    }

    /**
     * Acknowledges one alert as the caller and returns its updated details.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-set-acknowledged", "alertId", "${alertId}"})
    @PostMapping("/{alertId}/actions/acknowledge")
    @ResponseBody
    public MiraAlertsService.AlertDetails acknowledgeAlert(HttpServletRequest req,
                                                           @PathVariable String alertId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AlertOccurrenceWithObservationStatus alert;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertWritePermission(authCtx, alert);
        }
        return alertsService.acknowledge(alert, AlertLifecycleActor.user(authCtx.getAssociatedDSSUserMand()));
    }

    /**
     * Shares its audit message type with acknowledge and reverses it for one alert.
     */
    @AuditedCall(value = {"msgType", "agent-management-alert-set-acknowledged", "alertId", "${alertId}"})
    @PostMapping("/{alertId}/actions/unacknowledge")
    @ResponseBody
    public MiraAlertsService.AlertDetails unacknowledgeAlert(HttpServletRequest req,
                                                             @PathVariable String alertId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AlertOccurrenceWithObservationStatus alert;
        try (var ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            alert = alertsService.getAlertWithObservationStatus(alertId);
            controllerSupport.checkAlertWritePermission(authCtx, alert);
        }
        return alertsService.unacknowledge(alert, AlertLifecycleActor.user(authCtx.getAssociatedDSSUserMand()));
    }
}
