/*
 * Serves the agent management REST endpoints under /publicapi/agent-management: agent search,
 * metric reads, reading, creating, updating and deleting agents, and queued actions such as alert
 * evaluation, log fetch, operational metrics fetch and enable/disable. Handlers begin with
 * AgentManagementUtils.failIfNotAgentManagement and resolve the caller through getTicketOrKey_NT.
 * Most per-agent handlers then load the platform and agent and check permissions in a short read
 * transaction. Mutating handlers repeat the lookup and checks in a write transaction, take the
 * caller from that transaction, commit, and only then run follow-up work such as recipe cleanup,
 * monitoring setup, alert reconciliation and reloading the OpenTelemetry trace dispatcher. Queued
 * actions answer 202 with an operation reference, and version or existence conflicts answer 409
 * with a Conflict body.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.AzureFoundryExternalAgentConfig;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService;
import com.daltetra.dip.mira.ConversationKPIHistoryService;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.LogFetchService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraManagedFlowSetupService;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MiraTopicModelingService;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.MonitoringSetupParams;
import com.daltetra.dip.mira.OperationalMetricsFetchService;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectRef;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.mira.operations.DamOperationStartResponse;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Agent Management APIs over Mira platform, infra, and agent resources.
 */
@Controller
public class PublicAPIMiraAgentsController extends PublicAPIControllerBase {
    /**
     * Accepted agent IDs are 1 to 256 characters: a leading letter or digit, then up to 255
     * letters, digits, dots, underscores or hyphens. Used with matches(), so the whole ID must
     * fit; "agent-1.v2" passes, while ".agent" and "a/b" are rejected.
     */
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,255}");

    @Autowired private TransactionService transactionService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private TranslationService translations;
    @Autowired private MetaAuthService authService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraAgentsService miraAgentsService;
    @Autowired private MiraManagedFlowSetupService miraManagedFlowSetupService;
    @Autowired private LogFetchService logFetchService;
    @Autowired private AutomaticAgentMonitoringService automaticAgentMonitoringService;
    @Autowired private MiraAgentPerformanceService performanceService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private MiraUptimeService uptimeService;
    @Autowired private MiraTopicModelingService topicModelingService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private PublicMiraAgentSearchService agentSearchService;
    @Autowired private PublicMiraMetricsService metricsService;
    @Autowired private MiraSchedulerService schedulerService;
    @Autowired private AlertConfigurationReconciliationService alertConfigurationReconciliationService;
    @Autowired private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;
    @Autowired private ConversationKPIHistoryService conversationKPIHistoryService;
    @Autowired private MiraAgentsService agentsService;
    @Autowired private OperationalMetricsFetchService operationalMetricsFetchService;

    /**
     * Looks up a localized message under "MIRA.AGENT." plus the key, in the caller's configured
     * language, falling back to the given English text; "ALREADY_EXISTS" becomes
     * "MIRA.AGENT.ALREADY_EXISTS".
     */
    private String message(AuthCtx authCtx, String key, String englishTranslation) {
        return translations.translateNoContext(userSettingsService.getLangForUser(authCtx.getIdentifier()), "MIRA.AGENT." + key, englishTranslation);
    }

    /**
     * Returns the matching agents as computed by the search service, which receives the caller's
     * auth context so it can apply that caller's visibility.
     */
    @AuditedCall({"msgType", "agent-management-agents-list"})
    @RequestMapping(value = {"/publicapi/agent-management/agents/search"}, method = RequestMethod.POST)
    public @ResponseBody PublicMiraAgentSearchService.SearchResult searchAgents(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody PublicMiraAgentSearchService.AgentFilter agentFilter) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return agentSearchService.search(authCtx, agentFilter);
    }

    /**
     * Queues alert evaluation for every agent matching the filter that the caller may write; mode
     * defaults to DUE when the query parameter is absent.
     */
    @AuditedCall({"msgType", "agent-management-agents-alerts-evaluate", "mode", "${mode}"})
    @RequestMapping(value = {"/publicapi/agent-management/agents/actions/evaluate-alerts"}, method = RequestMethod.POST)
    public @ResponseBody MiraSchedulerService.AlertEvaluationResponse evaluateAlerts(HttpServletRequest req,
            @RequestBody PublicMiraAgentSearchService.AgentFilter agentFilter,
            @RequestParam(defaultValue = "DUE") MiraSchedulerService.AlertEvaluationMode mode) throws Exception {
        // The log context is opened before anything else and closed by try-with-resources, so
        // thread logs from this call, including validation failures, are appended to the alerting
        // log file.
        try (MiraLogsService.AttachedLogContext alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            AgentManagementUtils.failIfNotAgentManagement();
            if (agentFilter == null) {
                throw new IllegalArgumentException("An Agent Management agent filter is required");
            }
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // select returns AgentStatus entries with their permissions already computed, so no
            // per-agent permission lookup is needed here.
            List<MiraAgentsService.AgentStatus> agents = agentSearchService.select(authCtx, agentFilter);
            List<AgentRef> selectedAgents = new ArrayList<>();
            for (MiraAgentsService.AgentStatus agent : agents) {
                // Only agents the caller can write are evaluated.
                if (agent.permissions.write) {
                    selectedAgents.add(new AgentRef(agent.infraId, agent.id));
                }
            }
            // Agents without write access are dropped silently, so the queued list can be empty
            // even when the filter matched agents; the original filter is kept in the request
            // alongside the mode.
            return schedulerService.enqueueAlertEvaluation(authCtx, selectedAgents,
                    new MiraSchedulerService.AlertEvaluationRequest(mode, agentFilter));
        }
    }

    /**
     * Lists the metric IDs available for the agents matched by the filter; the caller is resolved
     * inline and handed to the metrics service.
     */
    @AuditedCall({"msgType", "agent-management-metrics-list"})
    @RequestMapping(value = {"/publicapi/agent-management/agents/metrics/available"}, method = RequestMethod.POST)
    public @ResponseBody List<PublicMiraMetricsService.AvailableMetricId> getAvailableMetricIds(HttpServletRequest req,
            @RequestBody PublicMiraAgentSearchService.AgentFilter agentFilter) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        return metricsService.getAvailableMetricIds(authService.getTicketOrKey_NT(req), agentFilter);
    }

    /**
     * Writes the time series into the response through streamJSONArray instead of returning a
     * body, so results go out as the service's Flux emits them.
     */
    @AuditedCall({"msgType", "agent-management-metrics-read"})
    @RequestMapping(value = {"/publicapi/agent-management/agents/metrics/time-series"}, method = RequestMethod.POST)
    public void getMetricTimeSeries(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody PublicMiraMetricsService.MetricTimeSeriesRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        streamJSONArray(resp, metricsService.streamTimeSeries(authService.getTicketOrKey_NT(req), request));
    }

    /**
     * Same streaming path as the time-series endpoint, but over bucketed metric values.
     */
    @AuditedCall({"msgType", "agent-management-metrics-read"})
    @RequestMapping(value = {"/publicapi/agent-management/agents/metrics/buckets"}, method = RequestMethod.POST)
    public void getMetricBuckets(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody PublicMiraMetricsService.MetricBucketsRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        streamJSONArray(resp, metricsService.streamBuckets(authService.getTicketOrKey_NT(req), request));
    }

    /**
     * Returns one agent's public status. The infra is loaded first, then the agent keyed by both
     * platform and agent ID.
     */
    @AuditedCall({"msgType", "agent-management-agent-get", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}"}, method = RequestMethod.GET)
    public @ResponseBody MiraAgentsService.AgentStatus getAgent(HttpServletRequest req, @PathVariable String platformId, @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            // Permissions are computed once and used both for the read check and for shaping the
            // returned status.
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            permissionsService.checkAgentRead(permissions);
            return miraAgentsService.toPublicStatus(infra, agent, permissions);
        }
    }

    /**
     * Same lookup and read check as getAgent, but returns the detailed status view.
     */
    @AuditedCall({"msgType", "agent-management-agent-status-get", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/status"}, method = RequestMethod.GET)
    public @ResponseBody MiraAgentsService.AgentDetailedStatus getAgentStatus(HttpServletRequest req, @PathVariable String platformId, @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            permissionsService.checkAgentRead(permissions);
            return miraAgentsService.toPublicDetailedStatus(infra, agent, permissions);
        }
    }

    /**
     * Queues alert evaluation for a single agent. Write access is checked in a read transaction
     * that is closed before the job is queued.
     */
    @AuditedCall({"msgType", "agent-management-agent-alerts-evaluate", "platformId", "${platformId}", "agentId", "${agentId}", "mode", "${mode}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/actions/evaluate-alerts"}, method = RequestMethod.POST)
    public @ResponseBody MiraSchedulerService.AlertEvaluationResponse evaluateAgentAlerts(HttpServletRequest req, @PathVariable String platformId, @PathVariable String agentId,
            @RequestParam(defaultValue = "DUE") MiraSchedulerService.AlertEvaluationMode mode) throws Exception {
        try (MiraLogsService.AttachedLogContext alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            AgentManagementUtils.failIfNotAgentManagement();
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            try (Transaction t = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
                KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
                permissionsService.checkAgentWrite(authCtx, infra, agent);
            }
            // A filter naming just this platform and agent is built so the queued request carries
            // the same shape as one from the bulk evaluate-alerts endpoint.
            PublicMiraAgentSearchService.AgentFilter filter = new PublicMiraAgentSearchService.AgentFilter();
            filter.platformName = List.of(platformId);
            filter.agentId = List.of(agentId);
            return schedulerService.enqueueAlertEvaluation(authCtx, List.of(new AgentRef(platformId, agentId)),
                    new MiraSchedulerService.AlertEvaluationRequest(mode, filter));
        }
    }

    /**
     * Returns editable settings to callers with write or admin permission; the admin flag is
     * forwarded, so the returned view depends on it.
     */
    @AuditedCall({"msgType", "agent-management-agent-get", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/settings"}, method = RequestMethod.GET)
    public @ResponseBody MiraAgentsService.AgentSettings getAgentSettings(HttpServletRequest req, @PathVariable String platformId, @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            if (permissions.write || permissions.admin) {
                return miraAgentsService.toPublicSettings(agent, permissions.admin);
            }
            // Reached only when neither write nor admin is set; checkAgentWrite is consulted here
            // before the settings are returned.
            permissionsService.checkAgentWrite(authCtx, infra, agent);
            return miraAgentsService.toPublicSettings(agent, permissions.admin);
        }
    }

    /**
     * Creates an OpenTelemetry agent, sets up its monitoring and answers 201 with the agent status
     * plus a monitoringSetup field. The body is taken as raw JSON so the handler can tell an
     * absent agentOwner from one explicitly sent.
     */
    @AuditedCall({"msgType", "agent-management-agent-create", "platformId", "${platformId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents"}, method = RequestMethod.POST)
    public @ResponseBody Object createAgent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String platformId,
            @RequestBody JsonObject body) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        MiraAgentsService.AgentCreationRequest request = JSON.parse(body, MiraAgentsService.AgentCreationRequest.class);
        // Rejects a missing body or an ID that fails AGENT_ID_PATTERN before any auth or storage
        // work; a missing ID is replaced by an empty string and so fails the pattern.
        if (request == null || !AGENT_ID_PATTERN.matcher(StringUtils.defaultString(request.id)).matches()) {
            throw new IllegalArgumentException("Agent ID contains unsupported characters");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        String targetDatasetId = request.configuration == null ? null : request.configuration.targetDatasetId;
        try (Transaction t = transactionService.beginRead()) {
            // Fast-fail path. A concurrent equivalent request can still race after the read, so the write
            // transaction below repeats this check before creating the agent.
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            // Creating requires admin on the platform. When the ID is taken, agent admin on the
            // existing agent is also required before the 409 reveals its current revision.
            permissionsService.checkInfraAdmin(authCtx, infra);
            KnownAgent existing = agentsDAO.getOrNullUnsafe(platformId, request.id);
            if (existing != null) {
                permissionsService.checkAgentAdmin(authCtx, infra, existing);
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "AGENT_ALREADY_EXISTS";
                conflict.message = message(authCtx, "ALREADY_EXISTS", "An agent with this ID already exists");
                conflict.currentRevision = miraAgentsService.toPublicSettings(existing, true).fetchedRevision;
                return conflict;
            }
        }
        // The target dataset is validated outside any transaction, between the read-phase check
        // and the write phase.
        logFetchService.validateTargetDatasetAssignment(authCtx, targetDatasetId, request.id);
        List<SerializedRecipe> recipesToDelete = new ArrayList<>();
        KnownAgent created;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // From here on the caller is the write transaction's user, and later calls, including
            // post-commit work, use that context.
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            permissionsService.checkInfraAdmin(authCtx, infra);
            // Repeat of the read-phase existence check, now inside the write transaction, so a
            // concurrent create of the same ID still ends in a 409.
            KnownAgent concurrentlyCreated = agentsDAO.getOrNullUnsafe(platformId, request.id);
            if (concurrentlyCreated != null) {
                permissionsService.checkAgentAdmin(authCtx, infra, concurrentlyCreated);
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "AGENT_ALREADY_EXISTS";
                conflict.message = message(authCtx, "ALREADY_EXISTS", "An agent with this ID already exists");
                conflict.currentRevision = miraAgentsService.toPublicSettings(concurrentlyCreated, true).fetchedRevision;
                return conflict;
            }
            // Requested permission entries are converted and validated against the caller before
            // being stored with the new agent.
            List<KnownAgentPermissions.KnownAgentPermissionItem> permissionItems = permissionsService.toAgentPermissionItems(request.permissions);
            permissionsService.validatePermissionItems(authCtx, permissionItems);
            String serviceName = request.configuration == null ? null : request.configuration.serviceName;
            String serviceInstanceId = request.configuration == null ? null : request.configuration.serviceInstanceId;
            String pricingProviderId = request.configuration == null ? null : request.configuration.pricingProviderId;
            // Tags are copied into a new list, and a null list becomes empty. agentOwner from the
            // body is used whenever the key is present, even if its value is null; otherwise the
            // platform's default owner applies. recipesToDelete is filled during creation.
            created = miraAgentsService.createOpenTelemetryAgent(authCtx, infra, request.id,
                    request.displayName, request.description, request.tags == null ? new ArrayList<>() : new ArrayList<>(request.tags),
                    serviceName, serviceInstanceId, pricingProviderId, targetDatasetId, permissionItems,
                    body.has("agentOwner") ? request.agentOwner : infra.defaultAgentOwner, recipesToDelete);
            t.commit("Create Agent Management agent " + platformId + "/" + request.id);
        }
        // Cleanup of recipes collected during creation runs after commit, so it happens only once
        // the new agent is stored.
        miraManagedFlowSetupService.cleanupPreviousRecipes_NT(authCtx, recipesToDelete);
        // Monitoring is set up for just the created agent as an explicit, manual request
        // attributed to the caller.
        MonitoringSetupParams params = new MonitoringSetupParams(platformId, List.of(created.id),
                AgentHistoryTrigger.EXPLICIT_REQUEST, DamOperationTriggerType.MANUAL, authCtx.getIdentifier(), null, Map.of());
        // projectKey and connectionName are trimmed and blanks become null; without a
        // configuration block these params stay as the constructor set them.
        if (request.configuration != null) {
            params.projectKey = StringUtils.trimToNull(request.configuration.projectKey);
            params.connectionName = StringUtils.trimToNull(request.configuration.connectionName);
            params.partitioningTimeDimension = request.configuration.partitioningTimeDimension;
        }
        AutomaticAgentMonitoringService.MonitoringSetupResult monitoringSetup = automaticAgentMonitoringService.setupMonitoring(authCtx, params);
        // The trace dispatcher is reloaded so its routing includes the new agent.
        openTelemetryTraceDispatcher.reloadConfig();
        resp.setStatus(201);
        // The agent is read again after monitoring setup, so the response reflects any changes
        // that setup made.
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent monitored = agentsDAO.getMandatoryUnsafe(platformId, created.id);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, monitored);
            // The status is serialized and parsed back into a JsonObject so the monitoringSetup
            // result can be added as an extra field.
            JsonObject response = JSON.parse(JSON.json(miraAgentsService.toPublicStatus(infra, monitored, permissions)), JsonObject.class);
            response.add("monitoringSetup", JSON.parse(JSON.json(monitoringSetup), JsonObject.class));
            return response;
        }
    }

    /**
     * Updates agent settings with optimistic concurrency: a fetchedRevision that no longer matches
     * returns 409 STALE_REVISION. It runs a read phase for checks and validation, then a write
     * phase that repeats the checks before saving.
     */
    @AuditedCall({"msgType", "agent-management-agent-save", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/settings"}, method = RequestMethod.PUT)
    public @ResponseBody Object saveAgentSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String platformId, @PathVariable String agentId,
            @RequestBody MiraAgentsService.AgentSettingsUpdate update) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        if (update == null) {
            throw new IllegalArgumentException("Agent Management agent settings are required");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        String targetDatasetIdToValidate = null;
        String targetDatasetAgentDescription = null;
        // Only explicit changes of the target dataset are validated, before opening the write transaction.
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!(permissions.write || permissions.admin)) {
                permissionsService.checkAgentWrite(authCtx, infra, agent);
            }
            MiraAgentsService.AgentSettings current = miraAgentsService.toPublicSettings(agent, permissions.admin);
            // A blank or missing fetchedRevision skips the revision check. A client that read "r1"
            // while the stored revision is now "r2" gets 409 with currentRevision "r2".
            String fetchedRevision = StringUtils.trimToNull(update.fetchedRevision);
            if (fetchedRevision != null && !StringUtils.equals(fetchedRevision, current.fetchedRevision)) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = message(authCtx, "SETTINGS_CHANGED", "Agent settings changed since they were read");
                conflict.currentRevision = current.fetchedRevision;
                return conflict;
            }
            // Dataset validation is only needed when an admin changes targetDatasetId on an
            // OpenTelemetry receiver agent. Objects.equals treats a null-to-null update as no
            // change, but a null-to-value update as a change.
            if (permissions.admin && agent instanceof OpenTelemetryReceiverKnownAgent
                    && update.configuration != null
                    && !Objects.equals(agent.targetDatasetId, update.configuration.targetDatasetId)) {
                targetDatasetIdToValidate = update.configuration.targetDatasetId;
                targetDatasetAgentDescription = KnownAgent.describeAgent(agent);
            }
        }
        // The description doubles as the flag: it is set only in the branch that also sets the
        // dataset to validate, and that dataset may itself be null.
        if (targetDatasetAgentDescription != null) {
            logFetchService.validateTargetDatasetAssignment(authCtx, targetDatasetIdToValidate, targetDatasetAgentDescription);
        }
        List<SerializedRecipe> recipesToDelete = new ArrayList<>();
        KnownAgent saved;
        boolean openTelemetryRoutingChanged;
        // The write phase repeats the permission and revision checks because the agent can change
        // between the two transactions.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent existing = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, existing);
            if (!(permissions.write || permissions.admin)) {
                permissionsService.checkAgentWrite(authCtx, infra, existing);
            }
            boolean admin = permissions.admin;
            MiraAgentsService.AgentSettings current = miraAgentsService.toPublicSettings(existing, admin);
            String fetchedRevision = StringUtils.trimToNull(update.fetchedRevision);
            if (fetchedRevision != null && !StringUtils.equals(fetchedRevision, current.fetchedRevision)) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = message(authCtx, "SETTINGS_CHANGED", "Agent settings changed since they were read");
                conflict.currentRevision = current.fetchedRevision;
                return conflict;
            }
            // The submitted agent is built from a second lookup through getMandatory, while
            // existing is kept as the pre-save state for the routing comparison.
            KnownAgent submitted = miraAgentsService.applyPublicConfiguration(agentsDAO.getMandatory(platformId, agentId), update.configuration, admin);
            // Only admins replace the permission list and trigger tool inference synchronization;
            // the recipe that synchronization returns is queued for cleanup after commit.
            if (admin) {
                List<KnownAgentPermissions.KnownAgentPermissionItem> permissionItems = permissionsService.toAgentPermissionItems(update.permissions);
                submitted.permissions = permissionItems;
                permissionsService.validatePermissionItems(authCtx, permissionItems);
                recipesToDelete.add(miraManagedFlowSetupService.synchronizeToolInference_T(authCtx, submitted));
            }
            // The routing comparison uses the state before and after the save and decides whether
            // the trace dispatcher must be reloaded after commit.
            saved = miraAgentsService.save(authCtx, existing, submitted, admin);
            openTelemetryRoutingChanged = MiraAgentsService.hasOpenTelemetryRoutingChanged(existing, saved);
            // Alert configuration reconciliation is registered to run only after a successful
            // commit.
            t.onPostCommit(() -> alertConfigurationReconciliationService.reconcileAgentConfigurations(platformId, agentId));
            t.commit("Save Agent Management agent " + platformId + "/" + agentId);
        }
        miraManagedFlowSetupService.cleanupPreviousRecipes_NT(authCtx, recipesToDelete);
        if (openTelemetryRoutingChanged) {
            openTelemetryTraceDispatcher.reloadConfig();
        }
        // The returned settings use permissions recomputed for the saved agent, so the admin view
        // matches the stored permission list.
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, saved);
            return miraAgentsService.toPublicSettings(saved, permissions.admin);
        }
    }

    /**
     * Deletes an agent. Agent admin is required and checked twice: once in a read transaction and
     * again inside the write transaction, on entities loaded through getMandatory.
     */
    @AuditedCall({"msgType", "agent-management-agent-delete", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}"}, method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage deleteAgent(HttpServletRequest req, @PathVariable String platformId, @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            permissionsService.checkAgentAdmin(authCtx, infra, agentsDAO.getMandatoryUnsafe(platformId, agentId));
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatory(platformId);
            KnownAgent agent = agentsDAO.getMandatory(platformId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            miraAgentsService.delete(authCtx, infra, List.of(agent), t, null);
            t.commit("Delete Agent Management agent " + platformId + "/" + agentId);
        }
        // The trace dispatcher is reloaded after commit so routing no longer includes the deleted
        // agent.
        openTelemetryTraceDispatcher.reloadConfig();
        return new ResponseMessage("Deleted Agent Management agent " + platformId + "/" + agentId);
    }

    /**
     * Streams uptime test results for an agent. Read access is checked in a read transaction, and
     * the tests are fetched after it closes.
     */
    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/uptime-results"}, method = RequestMethod.GET)
    public void getAgentUptimeResults(HttpServletRequest req, HttpServletResponse resp, @PathVariable String platformId, @PathVariable String agentId,
            @RequestParam(required = false) String from, @RequestParam(required = false) String to) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
        }
        List<MiraAgentsService.UptimeResult> results = new ArrayList<>();
        // from and to are optional strings passed through unchanged. Each test keeps only its
        // timestamp, response status and response time, and no tests yields an empty Flux.
        for (MiraUptimeService.UptimeTest test : uptimeService.getUptimeTests(platformId, agentId, from, to).tests) {
            MiraAgentsService.UptimeResult result = new MiraAgentsService.UptimeResult();
            result.timestamp = test.timestamp;
            result.status = test.responseStatus;
            result.responseTimeMs = test.responseTimeMs;
            results.add(result);
        }
        streamJSONArray(resp, Flux.fromIterable(results));
    }

    /**
     * Creates an external agent saved model in the given project from a monitored agent and
     * returns a SAVED_MODEL reference. It requires a non-blank projectKey and name, agent admin,
     * and WRITE_CONF on the target project.
     */
    @AuditedCall({"msgType", "agent-management-external-agent-create", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/actions/create-external-agent"}, method = RequestMethod.POST)
    public @ResponseBody MiraAgentsService.ResourceReference createExternalAgent(HttpServletRequest req, @PathVariable String platformId, @PathVariable String agentId,
            @RequestBody MiraAgentsService.ExternalAgentCreationRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        if (request == null || StringUtils.isBlank(request.projectKey) || StringUtils.isBlank(request.name)) {
            throw new IllegalArgumentException("projectKey and name are required");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        final String externalAgentType;
        final AbstractExternalAgentConfig externalAgentConfig;
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            projectsService.checkPerm(authCtx, request.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Agents whose type has no external form raise UnsupportedOperationException; it is
            // rethrown as IllegalArgumentException with the same message so the caller sees a
            // request error.
            try {
                externalAgentType = agent.toExternalAgentType(infra);
                externalAgentConfig = agent.toExternalAgentConfig(infra);
            } catch (UnsupportedOperationException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // For Azure Foundry configs without an agent version, the version is resolved from the
        // Foundry project through the named connection as the caller, and written into the config
        // before the saved model is created. The client is closed by try-with-resources.
        if (externalAgentConfig instanceof AzureFoundryExternalAgentConfig azureConfig
                && StringUtils.isBlank(azureConfig.agentVersion)) {
            MicrosoftFoundryAgentsConnection connection = connectionsDAO.getMandatoryConnectionAs(authCtx, azureConfig.connectionName, MicrosoftFoundryAgentsConnection.class);
            AzureFoundryProjectRef projectRef = new AzureFoundryProjectRef(null, null, azureConfig.foundryResourceName, azureConfig.projectName);
            try (AzureFoundryProjectDataPlaneClient client = new AzureFoundryProjectDataPlaneClient(connection, authCtx)) {
                azureConfig.agentVersion = client.resolveAgentVersion(projectRef, azureConfig.agentName);
            }
        }
        SavedModel savedModel = savedModelsAgentsService.createExternalAgentAndVersion(authCtx, request.projectKey, externalAgentType, externalAgentConfig, request.name, "");
        MiraAgentsService.ResourceReference reference = new MiraAgentsService.ResourceReference();
        reference.projectKey = request.projectKey;
        reference.id = savedModel.id;
        reference.type = "SAVED_MODEL";
        return reference;
    }

    /**
     * Queues a log fetch for an agent and answers 202. Agent admin is required, and agents the
     * platform reports as not fetchable are rejected with the platform's reason appended to the
     * message.
     */
    @AuditedCall({"msgType", "agent-management-agent-log-fetch", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/actions/fetch-logs"}, method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse fetchLogs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String platformId,
            @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
            if (disabledReason != null) {
                throw new IllegalArgumentException("Log fetch is not available for Agent Management agent " + KnownAgent.describeAgent(agent) + ". " + disabledReason.message);
            }
        }
        // The queue call runs after the read transaction is closed. The launch's operation and
        // attachedToExistingOperation flag are passed through to the response.
        LogFetchService.FetchLaunch launch = logFetchService.queueLogFetch(authCtx, platformId, agentId);
        resp.setStatus(202);
        return PublicAPIMiraOperationsController.toOperationLaunchResponse(launch.operation(), launch.attachedToExistingOperation());
    }

    /**
     * Rebuilds the conversation KPI history for an agent. Write or admin permission is checked
     * here; the audit entry records only the agent ID.
     */
    @AuditedCall({"msgType", "agent-management-conversation-kpi-history-rebuild", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/actions/rebuild-conversation-kpis-history"}, method = RequestMethod.POST)
    public @ResponseBody ConversationKPIHistoryService.RebuildResult rebuildConversationKPIHistory(HttpServletRequest req,
            @PathVariable String platformId, @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!(permissions.write || permissions.admin)) {
                permissionsService.checkAgentWrite(authCtx, infra, agent);
            }
        }
        // The rebuild call runs after the read transaction is closed and receives only the caller,
        // platform and agent IDs.
        return conversationKPIHistoryService.rebuild_PermissionsUnchecked(authCtx, platformId, agentId);
    }

    /**
     * Queues a platform operational metrics fetch and answers 202. Agent admin is required, and
     * platforms that cannot start this fetch for the agent are rejected before queueing.
     */
    @AuditedCall({"msgType", "agent-management-agent-platform-operational-metrics-fetch", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/actions/fetch-platform-operational-metrics"}, method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse fetchPlatformOperationalMetrics(HttpServletRequest req, HttpServletResponse resp, @PathVariable String platformId,
            @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
                throw new IllegalArgumentException("Platform operational metrics fetch is not supported for Agent Management agent " + KnownAgent.describeAgent(agent));
            }
        }
        OperationalMetricsFetchService.FetchLaunch launch = operationalMetricsFetchService.queueOperationalMetricsFetch(authCtx, platformId, agentId);
        resp.setStatus(202);
        return PublicAPIMiraOperationsController.toOperationLaunchResponse(launch.operation(), launch.attachedToExistingOperation());
    }

    /**
     * Starts disabling one agent on its platform and answers 202. No transaction or permission
     * lookup happens in this handler; the IDs go straight to startPlatformActivationChange, and
     * allowDestructive defaults to false.
     */
    @AuditedCall({"msgType", "agent-management-agent-disable", "platformId", "${platformId}", "agentId", "${agentId}", "allowDestructive", "${allowDestructive}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/actions/disable"}, method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse disableAgent(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String platformId, @PathVariable String agentId,
            @RequestParam(defaultValue = "false") boolean allowDestructive) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        DamOperationStartResponse<Void> launch = agentsService.startPlatformActivationChange(authCtx, platformId,
                List.of(agentId), PlatformActivationState.DISABLED, null, false, allowDestructive, null);
        resp.setStatus(202);
        return PublicAPIMiraOperationsController.toOperationLaunchResponse(launch.operation, launch.attachedToExistingOperation);
    }

    /**
     * Starts enabling one agent and answers 202. It follows the same path as disable, with ENABLED
     * as the target state and allowDestructive always false.
     */
    @AuditedCall({"msgType", "agent-management-agent-enable", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = {"/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/actions/enable"}, method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse enableAgent(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String platformId, @PathVariable String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        DamOperationStartResponse<Void> launch = agentsService.startPlatformActivationChange(authCtx, platformId,
                List.of(agentId), PlatformActivationState.ENABLED, null, false, false, null);
        resp.setStatus(202);
        return PublicAPIMiraOperationsController.toOperationLaunchResponse(launch.operation, launch.attachedToExistingOperation);
    }

    /**
     * Wrapper exposed as part of the public API, holding a single topic modeling response in its
     * result field.
     */
    @PartOfPublicAPI
    public static class TopicModelingResultResponse {
        public MiraTopicModelingService.TopicModelingResponse result;
    }

}
