/*
 * Serves the public REST endpoints under /publicapi/agent-management/platforms that list, read,
 * create, update and delete Agent Management platforms, and that start scans, uptime tests,
 * monitoring setup and bulk enable or disable of agents. Each handler first calls
 * AgentManagementUtils.failIfNotAgentManagement, resolves the caller from the request and checks
 * permissions inside a read transaction. Changes then run in a write transaction that repeats the
 * checks with the transaction's user, and long-running actions are handed to a service after the
 * read transaction closes. Conflicts come back as a PublicMiraRequestUtils.Conflict body with
 * status 409, and launched operations answer 202.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService;
import com.daltetra.dip.mira.CanaryRunService;
import com.daltetra.dip.mira.InfraScanService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfraSummary;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MonitoringSetupParams;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

@Controller
public class PublicAPIMiraPlatformsController extends PublicAPIControllerBase {

    /**
     * Accepts 1 to 120 characters: a first character that is a lowercase letter or digit, then
     * lowercase letters, digits, underscores or hyphens. matches() tests the whole string, so
     * "prod-eu_1" passes while "Prod", "-prod" and "" fail.
     */
    private static final Pattern PLATFORM_ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,119}");

    /**
     * Collaborators injected by Spring; the DAO lookups in this class are all made while a
     * transaction from transactionService is open.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private MiraSchedulerService schedulerService;
    @Autowired
    private MiraInfrasService miraInfrasService;
    @Autowired
    private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;
    @Autowired
    private AutomaticAgentMonitoringService automaticAgentMonitoringService;
    @Autowired
    private InfraScanService infraScanService;
    @Autowired
    private CanaryRunService canaryRunService;
    @Autowired
    private PublicMiraAgentSearchService agentSearchService;
    @Autowired
    private MiraAgentsService agentsService;

    /**
     * Body of the setup-monitoring call. The two flags start as true, so a body that leaves them
     * out gets the first fetch and uptime tests. partitioning must be null, "NONE" or "DAY", and
     * blank projectKey or connectionName values are turned into null.
     */
    @PartOfPublicAPI
    public static class MonitoringSetupRequest {
        public List<String> agentIds;
        public boolean runFirstFetch = true;
        public boolean includeInUptimeTests = true;
        public String projectKey;
        public String connectionName;
        public String partitioning;
    }

    @AuditedCall({ "msgType", "agent-management-agents-setup-monitoring",
        "platformId", "${platformId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/actions/setup-monitoring", method = RequestMethod.POST)
    public @ResponseBody AutomaticAgentMonitoringService.MonitoringSetupResult setupMonitoring(HttpServletRequest req,
            @PathVariable String platformId, @RequestBody MonitoringSetupRequest request) throws Exception {
        // The gate runs before any validation, so this check fails first even when the body is
        // also invalid.
        AgentManagementUtils.failIfNotAgentManagement();
        // A missing body, a missing list and an empty list all give the same error.
        if (request == null || request.agentIds == null || request.agentIds.isEmpty()) {
            throw new IllegalArgumentException("At least one agent must be selected");
        }
        // Duplicates are found by comparing the list size with the size of a HashSet built from
        // it: ["a", "a"] gives a set of size 1 against a list of 2 and is rejected.
        if (request.agentIds.stream().anyMatch(StringUtils::isBlank)
                || new HashSet<>(request.agentIds).size() != request.agentIds.size()) {
            throw new IllegalArgumentException("Agent IDs must be unique and non-empty");
        }
        // The comparison is exact and case-sensitive, so "day" is rejected here, and the valueOf
        // call further down only ever gets one of these two names.
        if (request.partitioning != null
                && !List.of("NONE", "DAY").contains(request.partitioning)) {
            throw new IllegalArgumentException("Monitoring dataset partitioning must be NONE or DAY");
        }
        // The same auth context is used for the permission checks and is passed on to the
        // monitoring service.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        List<String> agentIds;
        // Every agent must pass checkAgentAdmin within one read transaction. The request stops at
        // the first failing check, before any monitoring is set up.
        try (var t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            for (var agentId : request.agentIds) {
                permissionsService.checkAgentAdmin(authCtx, infra, agentsDAO.getMandatoryUnsafe(platformId, agentId));
            }
            // An unmodifiable copy of the checked list, so later changes to the request list
            // cannot change which agents are set up.
            agentIds = List.copyOf(request.agentIds);
        }
        // Records the setup as an explicit, manual request made by the caller's identifier.
        var params = new MonitoringSetupParams(platformId, agentIds, AgentHistoryTrigger.EXPLICIT_REQUEST, DamOperationTriggerType.MANUAL,
            authCtx.getIdentifier(), null, Map.of());
        // Trimmed values, with blank strings turned into null.
        params.projectKey = StringUtils.trimToNull(request.projectKey);
        params.connectionName = StringUtils.trimToNull(request.connectionName);
        params.partitioningTimeDimension = request.partitioning == null ? null
            : InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption.valueOf(request.partitioning);
        params.runFirstFetch = request.runFirstFetch;
        // The request's includeInUptimeTests flag is stored as includeInCanaryScan in the
        // parameters.
        params.includeInCanaryScan = request.includeInUptimeTests;
        // Called after the read transaction has closed.
        return automaticAgentMonitoringService.setupMonitoring(authCtx, params);
    }

    @AuditedCall({ "msgType", "agent-management-platforms-list" })
    @RequestMapping(value = "/publicapi/agent-management/platforms", method = RequestMethod.GET)
    public @ResponseBody List<MiraInfrasService.InfraStatus> listPlatforms(HttpServletRequest req) throws Exception {
        // Lists only the platforms that toInfraSummaries returns for this caller, one status per
        // summary, in the order of those summaries.
        AgentManagementUtils.failIfNotAgentManagement();
        var authCtx = authService.getTicketOrKey_NT(req);
        var statuses = new ArrayList<MiraInfrasService.InfraStatus>();
        var inputs = new ArrayList<PlatformStatusInput>();
        try (var t = transactionService.beginRead()) {
            // Each summary's full platform is loaded by its name and paired with a metrics flag.
            // The flag is true when at least one agent of the platform passes
            // canStartOperationalMetricsFetchForAgent, so a platform with no agents gets false.
            for (var summary : permissionsService.toInfraSummaries(authCtx, infrasDAO.listUnsafe())) {
                AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(summary.name);
                inputs.add(new PlatformStatusInput(summary, infra,
                        agentsDAO.listForInfraUnsafe(summary.name).stream().anyMatch(infra::canStartOperationalMetricsFetchForAgent)));
            }
        }
        // Next scheduled runs are looked up outside the read transaction
        for (var input : inputs) {
            // Each status combines the values gathered inside the transaction with the next
            // scheduled runs found by platform name.
            statuses.add(miraInfrasService.toPublicStatus(input.summary(), input.infra(),
                    schedulerService.getNextScheduledRuns(input.summary().name), input.canFetchMetrics()));
        }
        return statuses;
    }

    @AuditedCall({ "msgType", "agent-management-platform-get",
        "platformId", "${platformId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}", method = RequestMethod.GET)
    public @ResponseBody MiraInfrasService.InfraStatus getPlatform(HttpServletRequest req, @PathVariable String platformId) throws Exception {
        // Needs only read permission on the platform, unlike the settings endpoint, which requires
        // admin.
        AgentManagementUtils.failIfNotAgentManagement();
        var authCtx = authService.getTicketOrKey_NT(req);
        AbstractMiraInfra infra;
        MiraInfraSummary summary;
        boolean canFetchMetrics;
        try (var t = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(platformId);
            permissionsService.checkInfraRead(authCtx, infra);
            // toInfraSummaries is given a one-element list, and its first entry is taken as the
            // summary of this platform.
            summary = permissionsService.toInfraSummaries(authCtx, List.of(infra)).get(0);
            // Same metrics flag as in listPlatforms: true only if some agent of the platform can
            // start an operational metrics fetch.
            canFetchMetrics = agentsDAO.listForInfraUnsafe(platformId).stream().anyMatch(infra::canStartOperationalMetricsFetchForAgent);
        }
        // The scheduler is queried after the read transaction has closed, as in listPlatforms.
        return miraInfrasService.toPublicStatus(summary, infra, schedulerService.getNextScheduledRuns(platformId), canFetchMetrics);
    }

    @AuditedCall({ "msgType", "agent-management-platform-get",
        "platformId", "${platformId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/settings", method = RequestMethod.GET)
    public @ResponseBody AbstractMiraInfra getPlatformSettings(HttpServletRequest req, @PathVariable String platformId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var authCtx = authService.getTicketOrKey_NT(req);
        try (var t = transactionService.beginRead()) {
            // Returns the full platform object as the settings body, so admin permission is
            // required here rather than read permission.
            var infra = infrasDAO.getMandatory(platformId);
            permissionsService.checkInfraAdmin(authCtx, infra);
            // The revision is stored on the returned object so the client can send it back in
            // fetchedRevision when saving; savePlatformSettings compares it against the current
            // revision.
            infra.fetchedRevision = miraInfrasService.getInfraRevision(infra);
            // Returning inside the try block closes the read transaction as the method returns.
            return infra;
        }
    }

    @AuditedCall({ "msgType", "agent-management-platform-create" })
    @RequestMapping(value = "/publicapi/agent-management/platforms", method = RequestMethod.POST)
    public @ResponseBody Object createPlatform(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody MiraInfrasService.InfraCreationRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // defaultString turns a null id into "", which the pattern rejects because it needs at
        // least one character, so a missing ID gets the same message as a malformed one.
        if (request == null || !PLATFORM_ID_PATTERN.matcher(StringUtils.defaultString(request.id)).matches()) {
            throw new IllegalArgumentException("Platform ID must contain only lowercase letters, digits, underscores and hyphens");
        }
        if (StringUtils.isBlank(request.displayName)) {
            throw new IllegalArgumentException("Platform display name is required");
        }
        // The cast requires the resolved context to be a DSSAuthCtx; any other type fails with
        // ClassCastException.
        var authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (var t = transactionService.beginRead()) {
            // A first pass of the checks under a read transaction, before the write transaction is
            // opened.
            if (!permissionsService.canCreateInfra(authCtx)) {
                throw new UnauthorizedException("You may not create new Agent Management platforms", "agent-management-platform-create-denied");
            }
            // The 409 body, which carries the existing platform's revision, is built only after
            // checkInfraAdmin has returned for that platform.
            AbstractMiraInfra existing = infrasDAO.getOrNullUnsafe(request.id);
            if (existing != null) {
                permissionsService.checkInfraAdmin(authCtx, existing);
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                var conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "INFRA_ALREADY_EXISTS";
                conflict.message = "An Agent Management platform with this ID already exists";
                conflict.currentRevision = miraInfrasService.getInfraRevision(existing);
                return conflict;
            }
        }
        AbstractMiraInfra created;
        // Writes happen in a separate write transaction, opened after the read one has closed.
        try (var t = transactionService.beginWriteForAPI(req)) {
            // Checks are repeated under the write transaction in case the platform was created meanwhile
            authCtx = (DSSAuthCtx) t.getUser();
            if (!permissionsService.canCreateInfra(authCtx)) {
                throw new UnauthorizedException("You may not create new Agent Management platforms", "agent-management-platform-create-denied");
            }
            AbstractMiraInfra concurrentlyCreated = infrasDAO.getOrNullUnsafe(request.id);
            if (concurrentlyCreated != null) {
                permissionsService.checkInfraAdmin(authCtx, concurrentlyCreated);
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                var conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "INFRA_ALREADY_EXISTS";
                conflict.message = "An Agent Management platform with this ID already exists";
                conflict.currentRevision = miraInfrasService.getInfraRevision(concurrentlyCreated);
                return conflict;
            }
            // Both permission lists are normalized before they are validated, and the platform is
            // created only after all four calls succeed.
            var infra = miraInfrasService.newInfra(request);
            permissionsService.normalizePermissionItems(infra.permissions);
            permissionsService.normalizePermissionItems(infra.defaultAgentPermissions);
            permissionsService.validatePermissionItems(authCtx, infra.permissions);
            permissionsService.validatePermissionItems(authCtx, infra.defaultAgentPermissions);
            created = miraInfrasService.create(authCtx, infra, t);
            // Nothing is stored unless this commit runs; any earlier exception or conflict return
            // leaves the transaction uncommitted.
            t.commit("Create Agent Management platform " + request.id);
        }
        // 201 is set only after the commit succeeded.
        resp.setStatus(HttpServletResponse.SC_CREATED);
        MiraInfraSummary summary;
        // A new read transaction is opened to build the caller's summary of the committed
        // platform.
        try (var t = transactionService.beginRead()) {
            summary = permissionsService.toInfraSummaries(authCtx, List.of(created)).get(0);
        }
        // The metrics flag is passed as false instead of being computed from the platform's
        // agents.
        return miraInfrasService.toPublicStatus(summary, created, schedulerService.getNextScheduledRuns(created.name), false);
    }

    @AuditedCall({ "msgType", "agent-management-platform-save",
        "platformId", "${platformId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/settings", method = RequestMethod.PUT)
    public @ResponseBody Object savePlatformSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String platformId, @RequestBody AbstractMiraInfra update) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The body is the full platform object, in the same shape that getPlatformSettings
        // returns.
        if (update == null) {
            throw new IllegalArgumentException("Agent Management platform settings are required");
        }
        // The body's name must equal the path segment: a PUT to /platforms/prod with name "prod-2"
        // is rejected.
        if (!platformId.equals(update.name)) {
            throw new IllegalArgumentException("Platform name must match the platform ID in the URL");
        }
        // A missing or blank revision is turned into null, which skips the stale-revision check
        // below.
        String fetchedRevision = StringUtils.trimToNull(update.fetchedRevision);
        AbstractMiraInfra saved;
        // Every check runs under the write transaction, so the stored platform cannot change
        // between the checks and the save.
        try (var t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            var existing = infrasDAO.getMandatoryUnsafe(platformId);
            permissionsService.checkInfraAdmin(authCtx, existing);
            String currentRevision = miraInfrasService.getInfraRevision(existing);
            // Example: the client read revision "r1" but the store now has "r2", so the call
            // answers 409 STALE_REVISION with "r2" and nothing is saved.
            if (fetchedRevision != null && !StringUtils.equals(fetchedRevision, currentRevision)) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                var conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = "Agent Management platform settings changed since they were read";
                conflict.currentRevision = currentRevision;
                return conflict;
            }
            // An exact class comparison, so even a subclass of the stored platform's type counts
            // as a change of type.
            if (!existing.getClass().equals(update.getClass())) {
                throw new IllegalArgumentException("Platform type cannot be changed");
            }
            // For Daltetra platforms the stored remoteDSSVersion is copied onto the update, so any
            // value the client sends for it is dropped.
            if (existing instanceof DaltetraDamInfra existingDaltetra && update instanceof DaltetraDamInfra updatedDaltetra) {
                updatedDaltetra.remoteDSSVersion = existingDaltetra.remoteDSSVersion;
            }
            // A blank or missing display name falls back to the platform ID.
            update.displayName = StringUtils.defaultIfBlank(update.displayName, platformId);
            normalizeDaltetraScope(update);
            // Missing permission lists become empty lists, so the normalize and validate calls and
            // the administrator check always get a list.
            if (update.permissions == null) {
                update.permissions = new ArrayList<>();
            }
            if (update.defaultAgentPermissions == null) {
                update.defaultAgentPermissions = new ArrayList<>();
            }
            permissionsService.normalizePermissionItems(update.permissions);
            permissionsService.normalizePermissionItems(update.defaultAgentPermissions);
            permissionsService.validatePermissionItems(authCtx, update.permissions);
            permissionsService.validatePermissionItems(authCtx, update.defaultAgentPermissions);
            // An empty permission list, or one with no admin entry, is rejected.
            if (update.permissions.stream().noneMatch(permission -> permission.admin)) {
                throw new IllegalArgumentException("An Agent Management platform must have at least one administrator");
            }
            // save receives both the stored platform and the update.
            saved = miraInfrasService.save(authCtx, existing, update, t);
            t.commit("Save Agent Management platform " + platformId);
        }
        // Runs after the commit, and only when the saved platform is an OpenTelemetry receiver
        // platform.
        if (saved instanceof OpenTelemetryReceiverMiraInfra) {
            openTelemetryTraceDispatcher.reloadConfig();
        }
        // The revision is recomputed from the saved object, so the response can be used as the
        // base for the next save.
        saved.fetchedRevision = miraInfrasService.getInfraRevision(saved);
        return saved;
    }

    @AuditedCall({ "msgType", "agent-management-platform-delete",
        "platformId", "${platformId}",
        "allowDeletionIfPlatformContainsAgents", "${allowDeletionIfPlatformContainsAgents}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}", method = RequestMethod.DELETE)
    public @ResponseBody Object deletePlatform(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String platformId,
            @RequestParam(value = "force", required = false, defaultValue = "false") boolean allowDeletionIfPlatformContainsAgents)
            throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var authCtx = authService.getTicketOrKey_NT(req);
        // A first admin check under a read transaction; it is repeated under the write transaction
        // with that transaction's user.
        try (var t = transactionService.beginRead()) {
            permissionsService.checkInfraAdmin(authCtx, infrasDAO.getMandatoryUnsafe(platformId));
        }
        try (var t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            var infra = infrasDAO.getMandatory(platformId);
            permissionsService.checkInfraAdmin(authCtx, infra);
            // Only agents in state DISCOVERED or MANAGED block deletion; agents in other states
            // and null entries do not.
            List<String> blockingAgents = agentsDAO.listForInfraUnsafe(platformId).stream()
                    .filter(agent -> agent != null && (agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED))
                    .map(agent -> agent.id)
                    .toList();
            // With force=true the blocking agents are ignored and the platform is deleted anyway;
            // otherwise the 409 body lists the IDs of the blocking agents.
            if (!allowDeletionIfPlatformContainsAgents && !blockingAgents.isEmpty()) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                var conflict = new PublicMiraRequestUtils.Conflict<PublicMiraRequestUtils.AgentReferencesConflictDetails>();
                conflict.code = "INFRA_HAS_MANAGED_AGENTS";
                conflict.message = "The Agent Management platform still has discovered or managed agents";
                conflict.details = new PublicMiraRequestUtils.AgentReferencesConflictDetails();
                conflict.details.agents = blockingAgents;
                return conflict;
            }
            miraInfrasService.delete(authCtx, infra, t);
            t.commit("Delete Agent Management platform " + platformId);
        }
        // Reached only after the commit.
        return new ResponseMessage("Deleted Agent Management platform " + platformId);
    }

    /**
     * Does nothing for platforms that are not Daltetra platforms. Null key and tag lists become
     * empty immutable lists.
     */
    private static void normalizeDaltetraScope(AbstractMiraInfra infra) {
        if (!(infra instanceof DaltetraDamInfra daltetraInfra)) {
            return;
        }
        // Blank tags are checked before trimming and only when tag selection is on; the trimming
        // below would drop such entries without an error.
        if (daltetraInfra.selectProjectTagsToScan && daltetraInfra.projectTagsToScan != null
                && daltetraInfra.projectTagsToScan.stream().anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException("Project tags cannot be blank");
        }
        // Entries are trimmed, blank ones are dropped and duplicates removed, keeping the first
        // occurrence: [" A ", "A", "", "B"] becomes ["A", "B"].
        daltetraInfra.projectKeysToScan = daltetraInfra.projectKeysToScan == null ? List.of()
            : daltetraInfra.projectKeysToScan.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // Tags get the same trimming, blank removal and de-duplication as project keys.
        daltetraInfra.projectTagsToScan = daltetraInfra.projectTagsToScan == null ? List.of()
            : daltetraInfra.projectTagsToScan.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // Key validation runs only when project selection is on, and on the trimmed values, so "
        // MY_KEY " is checked as "MY_KEY".
        if (daltetraInfra.selectProjectsToScan
                && daltetraInfra.projectKeysToScan.stream().anyMatch(key -> !ProjectsService.isValidProjectKey(key))) {
            throw new IllegalArgumentException("Project keys may only contain letters, digits and underscores");
        }
    }

    @AuditedCall({ "msgType", "agent-management-platform-scan",
        "platformId", "${platformId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/actions/scan", method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse scanPlatform(HttpServletRequest req,
            HttpServletResponse resp, @PathVariable String platformId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var authCtx = authService.getTicketOrKey_NT(req);
        try (var t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            // Starting a scan needs write permission on the platform, and the platform's canScan
            // must return true.
            permissionsService.checkInfraWrite(authCtx, infra);
            if (!infra.canScan()) {
                throw new IllegalArgumentException("Scan is not supported for Agent Management platform " + platformId);
            }
        }
        // The scan is started after the read transaction has closed.
        var launch = infraScanService.startScan(authCtx, platformId);
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        // attachedToExistingOperation is passed through, so the client can tell a new operation
        // from one it was attached to.
        return PublicAPIMiraOperationsController.toOperationLaunchResponse(launch.operation(), launch.attachedToExistingOperation());
    }

    @AuditedCall({ "msgType", "agent-management-platform-uptime-tests-run",
        "platformId", "${platformId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/actions/run-uptime-tests", method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse runUptimeTests(HttpServletRequest req,
            HttpServletResponse resp, @PathVariable String platformId,
            @RequestBody(required = false) PublicAPIMiraOperationsController.AgentIdsRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        var authCtx = authService.getTicketOrKey_NT(req);
        // A missing body or a missing list gives an empty selection, which later means all agents
        // of the platform.
        var selectedAgentIds = request == null || request.agentIds == null ? List.<String>of() : request.agentIds;
        try (var t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            permissionsService.checkInfraWrite(authCtx, infra);
            // Platform-level support is checked first, then each selected agent needs read
            // permission and per-agent support. Duplicate IDs are checked once per occurrence and
            // collapse into one when passed to Set.copyOf.
            if (!infra.supportsCanaryQueries()) {
                throw new IllegalArgumentException("Uptime tests are not supported for Agent Management platform " + platformId);
            }
            for (String agentId : selectedAgentIds) {
                var agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
                permissionsService.checkAgentRead(authCtx, infra, agent);
                if (!infra.supportsCanaryQueriesForAgent(agent)) {
                    throw new IllegalArgumentException("Uptime tests are not supported for Agent Management agent " + KnownAgent.describeAgent(agent));
                }
            }
        }
        // No explicit selection means all agents of the platform
        var launch = selectedAgentIds.isEmpty()
                ? canaryRunService.startCanaryRun(authCtx, platformId)
                : canaryRunService.startCanaryRun(authCtx, platformId, Set.copyOf(selectedAgentIds));
        // 202 is set after the canary run has been started.
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        return PublicAPIMiraOperationsController.toOperationLaunchResponse(launch.operation(), launch.attachedToExistingOperation());
    }

    @AuditedCall({ "msgType", "agent-management-agents-bulk-disable",
        "platformId", "${platformId}",
        "allowDestructive", "${allowDestructive}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/actions/disable", method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse disableAgents(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String platformId,
            @RequestBody PublicMiraAgentSearchService.AgentFilter filter,
            @RequestParam(defaultValue = "false") boolean allowDestructive) throws Exception {
        // allowDestructive comes from the query parameter and is passed through only for
        // disabling.
        return setAgentsPlatformActivationState(req, resp, platformId, filter, PlatformActivationState.DISABLED, allowDestructive);
    }

    @AuditedCall({ "msgType", "agent-management-agents-bulk-enable",
        "platformId", "${platformId}" })
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/actions/enable", method = RequestMethod.POST)
    public @ResponseBody PublicAPIMiraOperationsController.OperationLaunchResponse enableAgents(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String platformId,
            @RequestBody PublicMiraAgentSearchService.AgentFilter filter) throws Exception {
        // Enabling always passes false for allowDestructive.
        return setAgentsPlatformActivationState(req, resp, platformId, filter, PlatformActivationState.ENABLED, false);
    }

    /**
     * Shared by the bulk enable and disable endpoints: it checks write permission on the platform,
     * selects the agents through the search service, and starts one activation change for all of
     * them.
     */
    private PublicAPIMiraOperationsController.OperationLaunchResponse setAgentsPlatformActivationState(HttpServletRequest req,
            HttpServletResponse resp,
            String platformId,
            PublicMiraAgentSearchService.AgentFilter filter,
            PlatformActivationState targetActivationState,
            boolean allowDestructive) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        if (filter == null) {
            throw new IllegalArgumentException("Agent filter is required");
        }
        var authCtx = authService.getTicketOrKey_NT(req);
        try (var t = transactionService.beginRead()) {
            // Only the platform-level write permission is checked here; which agents are chosen is
            // left to the search service, which gets the caller's auth context.
            permissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(platformId));
        }
        // Restrict the search to the platform from the URL
        filter.platformName = List.of(platformId);
        // Any platformName the client put in the filter has already been replaced by the URL's
        // platform, so the search cannot reach agents of another platform.
        List<MiraAgentsService.AgentStatus> selectedAgents = agentSearchService.select(authCtx, filter);
        // No operation is started when the filter matches no agent.
        if (selectedAgents.isEmpty()) {
            throw new IllegalArgumentException("No Agent Management agent matches the filter");
        }
        var launch = agentsService.startPlatformActivationChange(authCtx, platformId,
                selectedAgents.stream().map(agent -> agent.id).toList(),
                targetActivationState, null, false, allowDestructive, null);
        // 202 is set after the activation change has been started.
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        var response = PublicAPIMiraOperationsController.toOperationLaunchResponse(launch.operation, launch.attachedToExistingOperation);
        // The response's agentId holds the first selected agent's ID, even when the operation
        // covers several agents.
        response.operation.agentId = selectedAgents.get(0).id;
        return response;
    }

    /**
     * Carries the values gathered inside listPlatforms' read transaction, so the scheduler lookups
     * can run after the transaction has closed.
     */
    private record PlatformStatusInput(MiraInfraSummary summary, AbstractMiraInfra infra, boolean canFetchMetrics) {
    }
}
