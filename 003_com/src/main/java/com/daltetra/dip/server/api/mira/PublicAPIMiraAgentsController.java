/*
 * Exposes the public REST endpoints under /publicapi/dam for DAM agents: searching them, reading
 * their status, settings, history, metrics, uptime results and topic models, creating, updating
 * and deleting them, and turning one into an external-agent saved model in a project. Every
 * handler first calls MiraFeatureFlag.failIfDisabled and then resolves the caller from the
 * request's ticket or key. Read paths open a short read transaction that loads the infra, then the
 * agent, then computes and checks permissions before building a response. Write paths repeat their
 * checks inside a write transaction opened for the API call and commit with a message naming the
 * infra and agent. List-shaped results are written as JSON arrays through streamJSONArray.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.AzureFoundryExternalAgentConfig;
import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraExecutionConcurrencyService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraTopicModelingService;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectRef;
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
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.gson.stream.JsonWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * Stateless Spring controller; besides the ID pattern it holds only injected services, so all
 * per-request state lives in locals and in the transactions each handler opens and closes.
 */
@Controller
@RequestMapping("/publicapi")
public class PublicAPIMiraAgentsController extends PublicAPIControllerBase {

    /**
     * Accepted IDs for new agents are 1 to 256 characters: the first must be an ASCII letter or
     * digit, and up to 255 more may be letters, digits, dot, underscore or hyphen. Used with
     * matches(), so the whole ID must fit; for example "crm-bot.v2" passes, while ".crm", "crm
     * bot" or an empty string are rejected.
     */
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,255}");

    /**
     * Injected collaborators; the DAOs are read inside transactions opened through this service,
     * and every handler picks the subset it needs.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraAgentsService miraAgentsService;
    @Autowired private MiraExecutionConcurrencyService concurrencyService;
    @Autowired private MiraAgentPerformanceService performanceService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private MiraUptimeService uptimeService;
    @Autowired private MiraTopicModelingService topicModelingService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private PublicMiraAgentSearchService agentSearchService;
    @Autowired private PublicMiraMetricsService metricsService;

    /**
     * Searches agents across infras and streams an object with an "agents" array followed by a
     * "facets" map; filtering and permission handling happen in the search service, which receives
     * the caller's AuthCtx.
     */
    @AuditedCall({"msgType", "publicapi-dam-agents-search"})
    @RequestMapping(value = "/dam/agents/search", method = RequestMethod.POST)
    public void searchAgents(HttpServletRequest req, HttpServletResponse resp, @RequestBody PublicMiraAgentSearchService.AgentFilter agentFilter) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        PublicMiraAgentSearchService.SearchResult result = agentSearchService.search(authCtx, agentFilter);
        // The content type must be set before the writer is obtained from the response so the
        // UTF-8 charset applies to the writer.
        resp.setContentType("application/json; charset=UTF-8");
        SafeGsonWrapper gson = JSON.gson();
        // The JsonWriter wraps the servlet writer and is closed by try-with-resources, which also
        // closes the response writer once the object is complete.
        try (JsonWriter writer = gson.newJsonWriter(resp.getWriter())) {
            writer.beginObject();
            writer.name("agents");
            writer.beginArray();
            int written = 0;
            // Each AgentStatus is serialized directly into the open array instead of building one
            // large string, keeping memory bounded by the writer's buffer.
            for (MiraAgentsService.AgentStatus agent : result.agents()) {
                gson.toJson(agent, MiraAgentsService.AgentStatus.class, writer);
                written++;
                // Flushes every 100 agents so the client receives output progressively; with 250
                // agents, flushes happen after the 100th and 200th, and the final flush after
                // endObject sends the remaining 50 plus the facets.
                if (written % 100 == 0) {
                    writer.flush();
                }
            }
            writer.endArray();
            writer.name("facets");
            // Facets are written after the array, so a client reading the stream sees all agents
            // before the facet counts.
            gson.toJson(result.facets(), Map.class, writer);
            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Time-series metrics across agents; the metrics service gets the caller's AuthCtx and returns
     * a stream that streamJSONArray writes as a JSON array.
     */
    @AuditedCall({"msgType", "publicapi-dam-metrics-time-series"})
    @RequestMapping(value = "/dam/agents/metrics/time-series", method = RequestMethod.POST)
    public void getMetricTimeSeries(HttpServletRequest req, HttpServletResponse resp, @RequestBody PublicMiraMetricsService.MetricTimeSeriesRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        streamJSONArray(resp, metricsService.streamTimeSeries(authService.getTicketOrKey_NT(req), request));
    }

    /**
     * Same flow as the time-series endpoint but for bucketed metrics.
     */
    @AuditedCall({"msgType", "publicapi-dam-metrics-buckets"})
    @RequestMapping(value = "/dam/agents/metrics/buckets", method = RequestMethod.POST)
    public void getMetricBuckets(HttpServletRequest req, HttpServletResponse resp, @RequestBody PublicMiraMetricsService.MetricBucketsRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        streamJSONArray(resp, metricsService.streamBuckets(authService.getTicketOrKey_NT(req), request));
    }

    /**
     * Returns the public status of one agent. The infra is loaded before the agent so both exist
     * before permissions are computed, and the computed permissions are reused for the read check
     * and for shaping the returned status.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-get", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentsService.AgentStatus getAgent(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            permissionsService.checkAgentRead(permissions);
            return miraAgentsService.toPublicStatus(infra, agent, permissions);
        }
    }

    /**
     * Identical checks to getAgent; only the returned view differs, being the detailed status
     * built from the same infra, agent and permissions.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-status-get", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/status", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentsService.AgentDetailedStatus getAgentStatus(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            permissionsService.checkAgentRead(permissions);
            return miraAgentsService.toPublicDetailedStatus(infra, agent, permissions);
        }
    }

    /**
     * Settings are visible to callers holding write or admin on the agent; anyone else goes
     * through checkAgentWrite for the decision. The admin flag is passed on so the settings view
     * can differ for admins.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-settings-get", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/settings", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentsService.AgentSettings getAgentSettings(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.write && !permissions.admin) {
                permissionsService.checkAgentWrite(authCtx, infra, agent);
            }
            return miraAgentsService.toPublicSettings(agent, permissions.admin);
        }
    }

    /**
     * Creates an OpenTelemetry-backed agent in two phases: a read-transaction precheck that can
     * answer 409 without opening a write transaction, then the authoritative check and creation
     * inside the write transaction. On success it returns 201 with the new agent's public status.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-create", "infraId", "${infraId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents", method = RequestMethod.POST)
    @ResponseBody
    public Object createAgent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId, @RequestBody MiraAgentsService.AgentCreationRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Validation runs before authentication or any transaction; a null body or a null ID
        // (turned into an empty string by defaultString) fails the pattern the same way as bad
        // characters.
        if (request == null || !AGENT_ID_PATTERN.matcher(StringUtils.defaultString(request.id)).matches()) {
            throw new IllegalArgumentException("Agent ID contains unsupported characters");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            // Creating requires admin on the infra; when the ID is taken, the caller must also be
            // admin on the existing agent before the conflict, including its revision, is
            // disclosed.
            permissionsService.checkInfraAdmin(authCtx, infra);
            KnownAgent existing = agentsDAO.getOrNullUnsafe(infraId, request.id);
            if (existing != null) {
                permissionsService.checkAgentAdmin(authCtx, infra, existing);
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "AGENT_ALREADY_EXISTS";
                conflict.message = "A DAM agent with this ID already exists";
                // The conflict carries the existing agent's current settings revision, computed
                // with the admin view since the caller has just passed the agent admin check.
                conflict.currentRevision = miraAgentsService.toPublicSettings(existing, true).revision;
                return conflict;
            }
        }
        KnownAgent created;
        // The existence check is repeated here because another request may have created the same
        // ID between the read transaction closing and this write transaction opening.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // From here on the identity tied to the write transaction is used, both for the checks
            // in this block and for computing permissions on the response after commit.
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkInfraAdmin(authCtx, infra);
            KnownAgent concurrentlyCreated = agentsDAO.getOrNullUnsafe(infraId, request.id);
            if (concurrentlyCreated != null) {
                permissionsService.checkAgentAdmin(authCtx, infra, concurrentlyCreated);
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "AGENT_ALREADY_EXISTS";
                conflict.message = "A DAM agent with this ID already exists";
                conflict.currentRevision = miraAgentsService.toPublicSettings(concurrentlyCreated, true).revision;
                return conflict;
            }
            // Requested permission items are converted and validated against the caller before
            // anything is created, so an invalid permission list aborts the transaction without
            // writing.
            List<KnownAgentPermissions.KnownAgentPermissionItem> permissionItems = permissionsService.toAgentPermissionItems(request.permissions);
            permissionsService.validatePermissionItems(authCtx, permissionItems);
            // A missing configuration block is allowed and turns into null service name, service
            // instance and target dataset.
            String serviceName = request.configuration == null ? null : request.configuration.serviceName;
            String serviceInstanceId = request.configuration == null ? null : request.configuration.serviceInstanceId;
            String targetDatasetId = request.configuration == null ? null : request.configuration.targetDatasetId;
            // Tags are copied into a fresh ArrayList, so the service never receives the request's
            // own list, and a missing tag list becomes an empty one.
            created = miraAgentsService.createOpenTelemetryAgent(authCtx, infra, request.id, request.displayName,
                    request.description, request.tags == null ? new ArrayList<>() : new ArrayList<>(request.tags),
                    serviceName, serviceInstanceId, targetDatasetId, permissionItems);
            t.commit("Create DAM agent " + infraId + "/" + request.id);
        }
        // The status is set after commit, so a failure during creation never reports 201; the
        // response body is built in a new read transaction to see the committed state.
        resp.setStatus(201);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, created);
            return miraAgentsService.toPublicStatus(infra, created, permissions);
        }
    }

    /**
     * Updates agent settings with optimistic concurrency: the caller's expected revision must
     * equal the current one, otherwise a 409 STALE_REVISION conflict carrying the current revision
     * is returned so the client can re-read and retry.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-settings-save", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/settings", method = RequestMethod.PUT)
    @ResponseBody
    public Object saveAgentSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId, @PathVariable String agentId, @RequestBody MiraAgentsService.AgentSettingsUpdate update) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // The body is required because its expectedRevision and configuration are dereferenced
        // below.
        if (update == null) {
            throw new IllegalArgumentException("DAM agent settings are required");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.write && !permissions.admin) {
                permissionsService.checkAgentWrite(authCtx, infra, agent);
            }
            MiraAgentsService.AgentSettings current = miraAgentsService.toPublicSettings(agent, permissions.admin);
            // The expected revision is derived from both the request and the body's
            // expectedRevision. StringUtils.equals is null-safe, so a null expected revision only
            // matches a null current revision.
            String expectedRevision = PublicMiraRequestUtils.getExpectedRevision(req, update.expectedRevision);
            if (!StringUtils.equals(expectedRevision, current.revision)) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = "DAM agent settings changed since they were read";
                conflict.currentRevision = current.revision;
                return conflict;
            }
        }
        boolean admin;
        KnownAgent saved;
        // The permission and revision checks are repeated inside the write transaction because the
        // agent may have been changed by another request after the read transaction closed.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent existing = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, existing);
            if (!permissions.write && !permissions.admin) {
                permissionsService.checkAgentWrite(authCtx, infra, existing);
            }
            // The admin flag decides three things: which settings view is compared and returned,
            // whether permissions in the update are applied, and how the service saves.
            admin = permissions.admin;
            MiraAgentsService.AgentSettings current = miraAgentsService.toPublicSettings(existing, admin);
            String expectedRevision = PublicMiraRequestUtils.getExpectedRevision(req, update.expectedRevision);
            if (!StringUtils.equals(expectedRevision, current.revision)) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = "DAM agent settings changed since they were read";
                conflict.currentRevision = current.revision;
                return conflict;
            }
            // The public configuration is applied to produce the submitted agent; existing is
            // still passed to save alongside it.
            KnownAgent submitted = miraAgentsService.applyPublicConfiguration(existing, update.configuration, admin);
            // Only admins may change permissions; for other callers any permissions in the update
            // are ignored rather than rejected. Admin-supplied items are validated before saving
            // so an invalid list aborts the write.
            if (admin) {
                submitted.permissions = permissionsService.toAgentPermissionItems(update.permissions);
                permissionsService.validatePermissionItems(authCtx, submitted.permissions);
            }
            saved = miraAgentsService.save(authCtx, existing, submitted, admin);
            t.commit("Save DAM agent " + infraId + "/" + agentId);
        }
        // The returned settings are built from the saved agent after commit, giving the client the
        // new revision to use as expectedRevision in its next update.
        return miraAgentsService.toPublicSettings(saved, admin);
    }

    /**
     * Deletes one agent after checking agent admin twice: first in a read transaction so
     * unauthorized callers fail without taking the infra lock, then again under the lock with the
     * write transaction's identity.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-delete", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage deleteAgent(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkAgentAdmin(authCtx, infra, agentsDAO.getMandatoryUnsafe(infraId, agentId));
        }

        // Resources close in reverse order, so the write transaction ends before the infra
        // operation lock is released, keeping other operations on this infra from overlapping the
        // delete.
        try (AutoCloseableLock ignored = concurrencyService.acquireInfraOperationLock(infraId);
             RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            // The service receives the open transaction so its changes belong to this commit; the
            // agent is wrapped in a single-element list.
            miraAgentsService.delete(authCtx, infra, List.of(agent), t, null);
            t.commit("Delete DAM agent " + infraId + "/" + agentId);
        }
        return new ResponseMessage("Deleted DAM agent " + infraId + "/" + agentId);
    }

    /**
     * Streams the agent's history as a JSON array. The read check runs inside the transaction,
     * while the stream is produced after it closes, with permission details visible only to agent
     * admins.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-history-search", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/history/search", method = RequestMethod.POST)
    public void searchAgentHistory(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId, @PathVariable String agentId, @RequestBody MiraAgentsService.AgentHistorySearchRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        boolean canSeePermissionDetails;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
            permissionsService.checkAgentRead(permissions);
            canSeePermissionDetails = permissions.admin;
        }
        streamJSONArray(resp, miraAgentsService.streamPublicHistory(infraId, agentId, request, canSeePermissionDetails));
    }

    /**
     * Returns one metric family for an agent, wrapped with the family name. The family must be
     * exactly "performance" (the default), "operational", "usage" or "business-kpi"; matching is
     * case-sensitive.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-metrics-get", "infraId", "${infraId}", "agentId", "${agentId}", "family", "${family}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/metrics", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentsService.MetricsResponse getAgentMetrics(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId, @RequestParam(defaultValue = "performance") String family, @RequestParam(required = false) String timezone) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        Object data;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            // Agent page settings supply the fallback timezone and are passed to every metric
            // computation.
            MiraSettings settings = settingsService.getAgentPageSettings();
            ZoneId viewTimezone;
            try {
                // A null or blank timezone falls back to the configured computation timezone, and
                // the value is trimmed, so " UTC " resolves to UTC. ZoneId.of throws
                // DateTimeException for unknown zones, which is rethrown as
                // IllegalArgumentException with the caller's raw value in the message.
                viewTimezone = ZoneId.of(StringUtils.defaultIfBlank(timezone, settings.metricsComputationTimezone).trim());
            } catch (DateTimeException e) {
                throw new IllegalArgumentException("Invalid DAM metric view timezone: " + timezone, e);
            }
            // Each family calls a different performance-service method with different inputs; only
            // performance and business-kpi receive the caller's AuthCtx.
            data = switch (family) {
                case "performance" -> performanceService.getPerformance(authCtx, infra, agent, settings, viewTimezone);
                case "operational" -> performanceService.loadOperationalMetrics(agent, settings, viewTimezone);
                case "usage" -> performanceService.getUsageStats(infra, agent, settings, viewTimezone);
                case "business-kpi" -> performanceService.loadBusinessKPIs(authCtx, agent, settings, viewTimezone);
                default -> throw new IllegalArgumentException("Unknown DAM metric family: " + family);
            };
        }
        MiraAgentsService.MetricsResponse response = new MiraAgentsService.MetricsResponse();
        response.family = family;
        response.data = data;
        return response;
    }

    /**
     * Streams the agent's uptime test results between optional from and to bounds, passed through
     * as raw strings.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-uptime-results-get", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/uptime-results", method = RequestMethod.GET)
    public void getAgentUptimeResults(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId, @PathVariable String agentId, @RequestParam(required = false) String from, @RequestParam(required = false) String to) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
        }
        // Fetching runs after the read transaction closes; each test is mapped to a public result
        // keeping only timestamp, response status as status, and response time, and the full list
        // is built before streaming.
        List<MiraAgentsService.UptimeResult> results = new ArrayList<>();
        for (MiraUptimeService.UptimeTest test : uptimeService.getUptimeTests(infraId, agentId, from, to).tests) {
            MiraAgentsService.UptimeResult result = new MiraAgentsService.UptimeResult();
            result.timestamp = test.timestamp;
            result.status = test.responseStatus;
            result.responseTimeMs = test.responseTimeMs;
            results.add(result);
        }
        streamJSONArray(resp, Flux.fromIterable(results));
    }

    /**
     * Loads topic modeling results for an agent at a periodicity, QUARTER by default.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-topic-modeling-get", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/topic-modeling", method = RequestMethod.GET)
    @ResponseBody
    public TopicModelingResultResponse getAgentTopicModeling(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId, @RequestParam(required = false, defaultValue = "QUARTER") String periodicity) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        KnownAgent agent;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
        }
        TopicModelingResultResponse response = new TopicModelingResultResponse();
        // The periodicity is upper-cased with Locale.ROOT so "quarter" works regardless of server
        // locale; a value naming no TopicPeriodicity constant makes Enum.valueOf throw
        // IllegalArgumentException.
        response.result = topicModelingService.load(authCtx, agent, MiraTopicModelingService.TopicPeriodicity.valueOf(periodicity.toUpperCase(Locale.ROOT)));
        return response;
    }

    /**
     * Creates a saved model of external-agent type in a project from this agent's configuration
     * and returns a reference to it. The caller needs admin on the agent and WRITE_CONF on the
     * target project.
     */
    @AuditedCall({"msgType", "publicapi-dam-agent-create-external-agent", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/agents/{agentId}/actions/create-external-agent", method = RequestMethod.POST)
    @ResponseBody
    public MiraAgentsService.ResourceReference createExternalAgent(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId, @RequestBody MiraAgentsService.ExternalAgentCreationRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // projectKey and name are checked up front since the project permission check and the
        // saved model creation depend on them.
        if (request == null || StringUtils.isBlank(request.projectKey) || StringUtils.isBlank(request.name)) {
            throw new IllegalArgumentException("projectKey and name are required");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        String externalAgentType;
        AbstractExternalAgentConfig externalAgentConfig;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentAdmin(authCtx, infra, agent);
            projectsService.checkPerm(authCtx, request.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Agents whose infra cannot produce an external agent throw
            // UnsupportedOperationException; it is rethrown as IllegalArgumentException keeping
            // the message and cause.
            try {
                externalAgentType = agent.toExternalAgentType(infra);
                externalAgentConfig = agent.toExternalAgentConfig(infra);
            } catch (UnsupportedOperationException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // For Azure AI Foundry configs without an agent version, the version is resolved from the
        // Foundry project data plane using the named connection, and written into the config
        // object passed to saved model creation.
        if (externalAgentConfig instanceof AzureFoundryExternalAgentConfig azureConfig
                && StringUtils.isBlank(azureConfig.agentVersion)) {
            // The connection is fetched with the caller's AuthCtx and must be an
            // AzureAIFoundryDAMConnection.
            AzureAIFoundryDAMConnection connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx, azureConfig.connectionName, AzureAIFoundryDAMConnection.class);
            AzureFoundryProjectRef projectRef = new AzureFoundryProjectRef(null, null,
                    azureConfig.foundryResourceName, azureConfig.projectName);
            // The data-plane client is closed by try-with-resources once the version has been
            // resolved.
            try (AzureFoundryProjectDataPlaneClient client = new AzureFoundryProjectDataPlaneClient(connection, authCtx)) {
                azureConfig.agentVersion = client.resolveAgentVersion(projectRef, azureConfig.agentName);
            }
        }
        // Runs outside any transaction opened here, after the read transaction has closed.
        SavedModel savedModel = savedModelsAgentsService.createExternalAgentAndVersion(
                authCtx, request.projectKey, externalAgentType, externalAgentConfig, request.name, "");
        MiraAgentsService.ResourceReference reference = new MiraAgentsService.ResourceReference();
        reference.projectKey = request.projectKey;
        reference.id = savedModel.id;
        reference.type = "SAVED_MODEL";
        return reference;
    }

    /**
     * Public wrapper so topic modeling results are returned under a "result" field instead of as
     * the bare service response.
     */
    @PartOfPublicAPI
    public static class TopicModelingResultResponse {
        public MiraTopicModelingService.TopicModelingResponse result;
    }
}
