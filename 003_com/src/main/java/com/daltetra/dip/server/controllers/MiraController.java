/*
 * Serves the JSON endpoints under /api/mira for DAM infrastructures and the known agents found on
 * them. Infras can be created, saved and deleted; agents can be edited, tagged, given monitoring
 * thresholds and changed in bulk; the endpoints also start infra scans, uptime (canary) runs, log
 * fetches and platform metrics fetches, and read operations, history, uptime metrics and log
 * files. Each handler first calls MiraFeatureFlag.failIfDisabled, then resolves the caller and
 * checks infra or agent permissions through miraPermissionsService inside a short read or write
 * transaction. Slow work (scans, metrics, log streaming, head building) mostly runs after that
 * transaction has closed. Writes commit an RWTransaction with a descriptive message, and some
 * first take the per-infra operation lock from miraExecutionConcurrencyService.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.AzureFoundryExternalAgentConfig;
import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService;
import com.daltetra.dip.mira.CanaryRunService;
import com.daltetra.dip.mira.InfraScanService;
import com.daltetra.dip.mira.KnownAgentHead;
import com.daltetra.dip.mira.KnownAgentHeadService;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.KnownAgentsGlobalConfig;
import com.daltetra.dip.mira.LogFetchDatasetSetupService;
import com.daltetra.dip.mira.LogFetchService;
import com.daltetra.dip.mira.MiraAgentMonitoringStatusSnapshotService;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusService;
import com.daltetra.dip.mira.MiraAgentSummary;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraBusinessMonitoringConfiguration;
import com.daltetra.dip.mira.MiraExecutionConcurrencyService;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraInfraNameGenerator;
import com.daltetra.dip.mira.MiraInfraOverviewService;
import com.daltetra.dip.mira.MiraInfraSummary;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraMonitoringThresholdService;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MiraTagService;
import com.daltetra.dip.mira.MiraTelemetryAndUptimeResetService;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.OperationalMetricsFetchService;
import com.daltetra.dip.mira.UptimeMetricsTimeBucket;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListResponse;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.history.AgentHistoryReadService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.AgentProviderUrlBuilder;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectRef;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraInfraScanner;
import com.daltetra.dip.mira.infras.daltetra.DaltetraScopeOptions;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.infras.vertex.VertexInfraScanner;
import com.daltetra.dip.mira.infras.vertex.VertexMiraInfra;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamInfraScanOperation;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamLatestInfraScanDetails;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationResult;
import com.daltetra.dip.mira.operations.DamOperationStartResponse;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationsListResponse;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.AsyncTasksService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/mira")
public class MiraController extends DIPInternalControllerBase {

    /**
     * Prefixes for the data storage project that createInfra can create next to a new infra; the
     * key prefix is joined to the upper-cased candidate name and the name prefix to the display
     * name.
     */
    private static final String DATA_STORAGE_PROJECT_KEY_PREFIX = "DATA_STORAGE_";
    private static final String DATA_STORAGE_PROJECT_NAME_PREFIX = "Data Storage - ";

    /**
     * Projection of an infra's default project and periodic fetch schedule, returned by
     * getAgentInfraFetchSettings so an agent admin gets these fields without the full infra
     * object.
     */
    public static class MiraAgentInfraFetchSettings {
        public String defaultProjectKey;
        public boolean periodicFetchEnabled;
        public AbstractMiraInfra.PeriodicInfraScheduleMode periodicFetchScheduleMode;
        public Integer periodicFetchFrequencyMinutes;
        public String periodicFetchCronExpression;

        /**
         * Copies the scheduling fields from the infra; frequency and cron come from the OrNull
         * getters, so either field may be null in the response.
         */
        private static MiraAgentInfraFetchSettings fromInfra(AbstractMiraInfra infra) {
            MiraAgentInfraFetchSettings settings = new MiraAgentInfraFetchSettings();
            settings.defaultProjectKey = infra.defaultProjectKey;
            settings.periodicFetchEnabled = infra.periodicFetchEnabled;
            settings.periodicFetchScheduleMode = infra.getPeriodicFetchScheduleMode();
            settings.periodicFetchFrequencyMinutes = infra.getPeriodicFetchFrequencyMinutesOrNull();
            settings.periodicFetchCronExpression = infra.getPeriodicFetchCronExpressionOrNull();
            return settings;
        }
    }

    /**
     * Wraps the URL in an object so getDaltetraInfrastructureUrl returns the same JSON shape
     * whether or not a URL exists; the constructor is private, so only this controller builds it.
     */
    @UIModel
    public static class DaltetraInfrastructureUrlResponse {
        public @Nullable String url;

        private DaltetraInfrastructureUrlResponse(@Nullable String url) {
            this.url = url;
        }
    }

    /**
     * Spring injects every collaborator below; apart from the static logger the controller keeps
     * no fields of its own, so each handler gets all its state from these services and the
     * request.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private InfraScanService infraScanService;
    @Autowired
    private AutomaticAgentMonitoringService automaticAgentMonitoringService;
    @Autowired
    private LogFetchService logFetchService;
    @Autowired
    private LogFetchDatasetSetupService logFetchDatasetSetupService;
    @Autowired
    private CanaryRunService canaryRunService;
    @Autowired
    private OperationalMetricsFetchService operationalMetricsFetchService;
    @Autowired
    private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired
    private MiraExecutionConcurrencyService miraExecutionConcurrencyService;
    @Autowired
    private MiraAgentsService miraAgentsService;
    @Autowired
    private MiraInfrasService miraInfrasService;
    @Autowired
    private MiraSchedulerService miraSchedulerService;
    @Autowired
    private MiraAgentRiskService miraAgentRiskService;
    @Autowired
    private MiraLogsService miraLogsService;
    @Autowired
    private MiraTagService miraTagsService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private FutureHistoryService futureHistoryService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private MiraPermissionsService miraPermissionsService;
    @Autowired
    private KnownAgentHeadService knownAgentHeadService;
    @Autowired
    private MiraAgentRuntimeStatusService miraAgentRuntimeStatusService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private ProjectFoldersService projectFoldersService;
    @Autowired
    private ProjectsJGitService projectsGitService;
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private MiraUptimeService miraUptimeService;
    @Autowired
    private MiraMonitoringThresholdService miraMonitoringThresholdService;
    @Autowired
    private MiraAgentMonitoringStatusSnapshotService miraAgentMonitoringStatusSnapshotService;
    @Autowired
    private AsyncTasksService asyncTasksService;
    @Autowired
    private MiraSettingsService miraSettingsService;
    @Autowired
    private MiraInfraOverviewService miraInfraOverviewService;
    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired
    private AgentHistoryReadService agentHistoryReadService;
    @Autowired
    private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Builds the infra list in two phases. The first read transaction loads every infra, asks
     * miraPermissionsService for the summaries this user may see, and maps those summaries back to
     * their infra objects. The second phase fills each summary's overview from that infra's
     * agents. A failure for one infra is logged and leaves only that summary without overview
     * data, so the list is still returned.
     */
    @AuditedCall({"msgType", "mira-infras-list"})
    @RequestMapping("/infras/list")
    @ResponseBody
    public List<MiraInfraSummary> listInfras(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Holds only infras that have a summary, keyed by name, so the overview phase touches
        // nothing the caller cannot see.
        Map<String, AbstractMiraInfra> visibleInfrasByName = new LinkedHashMap<>();
        DSSAuthCtx authCtx;
        List<MiraInfraSummary> summaries;
        try (Transaction t = transactionService.beginRead()) {
            // The caller is held as a DSSAuthCtx because toInfraSummaries and buildSummaries below
            // take that type.
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            List<AbstractMiraInfra> infras = infrasDAO.listUnsafe();
            summaries = miraPermissionsService.toInfraSummaries(authCtx, infras);
            Map<String, AbstractMiraInfra> infrasByName = new LinkedHashMap<>();
            for (AbstractMiraInfra infra : infras) {
                // Null entries are skipped; if two infras share a name, the later one in the list
                // wins the map slot.
                if (infra != null) {
                    infrasByName.put(infra.name, infra);
                }
            }
            // A summary whose name matches no loaded infra stays in the result but gets no
            // overview.
            for (MiraInfraSummary summary : summaries) {
                AbstractMiraInfra infra = infrasByName.get(summary.name);
                if (infra == null) {
                    continue;
                }
                visibleInfrasByName.put(summary.name, infra);
            }
        }
        for (MiraInfraSummary summary : summaries) {
            AbstractMiraInfra infra = visibleInfrasByName.get(summary.name);
            if (infra == null) {
                continue;
            }
            List<MiraAgentSummary> agents;
            // Each infra gets its own short read transaction; an exception while reading or
            // summarising its agents is caught, logged, and the loop moves on to the next infra.
            try (Transaction t = transactionService.beginRead()) {
                agents = miraAgentsService.buildSummaries(authCtx, infra, agentsDAO.listForInfraUnsafe(summary.name));
            } catch (Exception e) {
                logger.warnV(e, "Could not load agents for DAM infrastructure %s while building its overview", summary.name);
                continue;
            }
            // Populating runs outside any transaction; a failure here is logged and the summary is
            // returned as it stands.
            try {
                miraInfraOverviewService.populate(infra, summary, agents);
            } catch (Exception e) {
                logger.warnV(e, "Could not populate the overview for DAM infrastructure %s", summary.name);
            }
        }
        return summaries;
    }

    /**
     * Needs infra read; the response object is built by toInfraResponse after the transaction
     * closes, with the caller's context, so its shape is chosen there.
     */
    @AuditedCall({"msgType", "mira-infras-get", "infraName", "${infraName}"})
    @RequestMapping("/infras/get")
    @ResponseBody
    public Object getInfra(HttpServletRequest req, @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
        }
        return miraPermissionsService.toInfraResponse(authCtx, infra);
    }

    /**
     * Gives the base URL of the remote node behind a Daltetra infra's connection; the caller only
     * needs read access on the infra.
     */
    @AuditedCall({"msgType", "mira-infras-daltetra-url-get", "infraName", "${infraName}"})
    @RequestMapping(value = "/infras/daltetra/url/get", method = RequestMethod.GET)
    @ResponseBody
    public DaltetraInfrastructureUrlResponse getDaltetraInfrastructureUrl(HttpServletRequest req, @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            // A null url means no URL can be given: the infra is not a Daltetra infra, it has no
            // connection name, or the connection is not a remote DSS node.
            if (!(infra instanceof DaltetraDamInfra daltetraInfra)) {
                return new DaltetraInfrastructureUrlResponse(null);
            }
            // A blank or whitespace-only connection name trims to null and is treated as no
            // connection, giving a null url.
            String connectionName = StringUtils.trimToNull(daltetraInfra.connectionName);
            if (connectionName == null) {
                return new DaltetraInfrastructureUrlResponse(null);
            }
            // The connection is looked up with the internal admin context and unexpanded, so the
            // result does not depend on the caller's own rights on that connection.
            DSSConnection connection = connectionsDAO.getConnectionUnsafeUnexpanded(DSSAuthCtx.internalAdminAuth(), connectionName);
            if (connection instanceof RemoteDSSNodeConnection remoteDSSConnection) {
                return new DaltetraInfrastructureUrlResponse(
                        AgentProviderUrlBuilder.daltetraBaseUrl(remoteDSSConnection.params.url)
                );
            } else {
                return new DaltetraInfrastructureUrlResponse(null);
            }
        }
    }

    /**
     * Checks infra read inside the transaction, then asks the scheduler for the next runs by infra
     * name alone after the transaction has closed.
     */
    @AuditedCall({"msgType", "mira-infra-next-scheduled-runs-get", "infraName", "${infraName}"})
    @RequestMapping("/infras/next-scheduled-runs/get")
    @ResponseBody
    public MiraSchedulerService.NextScheduledRuns getNextScheduledRuns(HttpServletRequest req,
                                                                       @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraRead(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        return miraSchedulerService.getNextScheduledRuns(infraName);
    }

    /**
     * Creates an infra with a generated unique name and, if asked, a new data storage project set
     * as its default project. The body is parsed and checked first, then permissions are checked
     * in a read transaction, then a loop tries candidate names in sequence until one is free and
     * the infra is committed under it. The version tag on the new project and the response-only
     * fields are filled after the commit.
     */
    @AuditedCall({"msgType", "mira-infras-create", "infraDisplayName", "${infraDisplayName}", "createDataStorageProject", "${createDataStorageProject}"})
    @RequestMapping(value = "/infras/create", method = RequestMethod.POST)
    @ResponseBody
    public AbstractMiraInfra createInfra(HttpServletRequest req,
                                         @RequestParam String infraDisplayName,
                                         @RequestParam String infra,
                                         @RequestParam(required = false, defaultValue = "false") boolean createDataStorageProject) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        // Daltetra scope lists are normalized before anything is stored, the same step saveInfra
        // applies.
        normalizeDaltetraScope(parsed);
        // The display name is trimmed; an empty or whitespace-only value becomes null and fails
        // the check on the next line with IllegalArgumentException.
        parsed.displayName = StringUtils.trimToNull(infraDisplayName);
        Preconditions.checkArgument(parsed.displayName != null, "Infra display name is required");
        // Choosing an existing project and asking for a new one are exclusive:
        // createDataStorageProject=true with defaultProjectKey "SALES" is rejected, while true
        // with a blank key passes.
        Preconditions.checkArgument(!createDataStorageProject || StringUtils.isBlank(parsed.defaultProjectKey),
                "A data storage project cannot be selected and created automatically at the same time");

        // The base name is derived once from the display name; buildCandidateName combines it with
        // the sequence number on each attempt.
        String baseName = MiraInfraNameGenerator.buildBaseName(parsed.displayName);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Two separate rights are needed: creating DAM infrastructures always, and creating
            // projects only when a data storage project was requested.
            if (!miraPermissionsService.canCreateInfra(authCtx)) {
                throw new UnauthorizedException("You may not create new DAM infrastructures", "mira-infra-create-denied");
            }
            if (createDataStorageProject && !authCtx.getPermissions().mayCreateProjects()) {
                throw new UnauthorizedException("You may not create projects", "mira-data-storage-project-create-denied");
            }
        }
        // The folder for the new project is resolved once, before the loop, from the default
        // project folder summary for "ROOT"; it stays null when no project is requested.
        String dataStorageProjectFolderId = createDataStorageProject
                ? projectFoldersService.getDefaultProjectFolderSummary_Unsafe_NT(authCtx, "ROOT").id
                : null;
        String createdDataStorageProjectKey = null;
        int sequenceNumber = 1;
        // The loop leaves only through the break after a commit or through an exception; each
        // taken name moves sequenceNumber from 1 to 2, 3 and so on.
        while (true) {
            String candidateName = MiraInfraNameGenerator.buildCandidateName(baseName, sequenceNumber);
            // The lock for this candidate name is held across the existence check and the
            // creation, and try-with-resources releases it when the block exits, including on
            // continue.
            try (AutoCloseableLock ignored = miraExecutionConcurrencyService.acquireInfraOperationLock(candidateName)) {
                String availableDataStorageProjectKey = null;
                if (createDataStorageProject) {
                    // Example: candidate "sales-bot" gives base key "DATA_STORAGE_SALES_BOT";
                    // Locale.ROOT keeps upper-casing independent of the server locale. The
                    // projects service then returns the key actually used.
                    String baseDataStorageProjectKey = DATA_STORAGE_PROJECT_KEY_PREFIX
                            + candidateName.toUpperCase(Locale.ROOT).replace('-', '_');
                    availableDataStorageProjectKey = projectsService.getAvailableProjectKey(baseDataStorageProjectKey);
                }
                // The project key is chosen before the write transaction opens, so the transaction
                // only does the check and the creates.
                try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                    if (infrasDAO.getOrNullUnsafe(candidateName) != null) {
                        // This generated name is already taken: retry with the next sequence number.
                        sequenceNumber++;
                        continue;
                    }
                    parsed.name = candidateName;
                    // A key computed for a name that turned out to be taken is discarded, because
                    // the continue above runs before any project is created.
                    if (availableDataStorageProjectKey != null) {
                        createdDataStorageProjectKey = availableDataStorageProjectKey;
                        // The project is created in the same write transaction as the infra and
                        // before it, so the defaultProjectKey set next names a project created in
                        // this same transaction.
                        projectsService.create(createdDataStorageProjectKey,
                                DATA_STORAGE_PROJECT_NAME_PREFIX + parsed.displayName,
                                dataStorageProjectFolderId);
                        parsed.defaultProjectKey = createdDataStorageProjectKey;
                    }
                    // Creation is delegated with the open transaction; the commit on the next line
                    // records the generated name in its message.
                    miraInfrasService.create(authCtx, parsed, t);
                    t.commit("Create Mira infra " + parsed.name);
                }
                // Reached only after a successful commit, ending the name search.
                break;
            }
        }
        // A failed version tag must not roll back the successfully created infra.
        if (createdDataStorageProjectKey != null) {
            addProjectVersionTagBestEffort(authCtx, createdDataStorageProjectKey, parsed.name);
        }
        // Permissions and canary support are computed after the commit and set on the returned
        // object for the caller.
        parsed.currentUserPermissions = miraPermissionsService.getInfraPermissions(authCtx, parsed);
        parsed.canaryQueriesSupported = parsed.supportsCanaryQueries();
        return parsed;
    }

    /**
     * Tags the newly created project; every exception is caught and logged at error level, so
     * createInfra still returns the committed infra.
     */
    private void addProjectVersionTagBestEffort(AuthCtx authCtx, String projectKey, String infraName) {
        try {
            projectsGitService.addProjectVersionTag_NT(authCtx, projectKey);
        } catch (Exception e) {
            logger.error("Failed to add DSS version tag to data storage project " + projectKey +
                    " created for MIRA infra " + infraName, e);
        }
    }

    /**
     * Upserts an infra by name: creates it if absent (needing the create right) or replaces the
     * stored one (needing infra admin). The body's name is required and must equal infraName; a
     * blank display name falls back to the name, so "prod-infra" with displayName "" is saved as
     * "prod-infra".
     */
    @AuditedCall({"msgType", "mira-infras-save", "infraName", "${infraName}"})
    @RequestMapping(value = "/infras/save", method = RequestMethod.POST)
    @ResponseBody
    public AbstractMiraInfra saveInfra(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String infra) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        normalizeDaltetraScope(parsed);
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.name), "Infra name is required");
        Preconditions.checkArgument(parsed.name.equals(infraName), "Infra name mismatch");
        parsed.displayName = StringUtils.defaultIfBlank(parsed.displayName, parsed.name);
        DSSAuthCtx authCtx;
        // The infra lock is acquired before the write transaction opens and, since
        // try-with-resources closes in reverse order, released only after the transaction has
        // closed.
        try (AutoCloseableLock ignored = miraExecutionConcurrencyService.acquireInfraOperationLock(parsed.name);
             RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            AbstractMiraInfra existing = infrasDAO.getOrNullUnsafe(parsed.name);
            if (existing == null) {
                if (!miraPermissionsService.canCreateInfra(authCtx)) {
                    throw new UnauthorizedException("You may not create new DAM infrastructures", "mira-infra-create-denied");
                }
                miraInfrasService.create(authCtx, parsed, t);
            } else {
                miraPermissionsService.checkInfraAdmin(authCtx, existing);
                miraInfrasService.save(existing, parsed, t);
            }
            t.commit("Save Mira infra " + parsed.name);
        }
        parsed.currentUserPermissions = miraPermissionsService.getInfraPermissions(authCtx, parsed);
        parsed.canaryQueriesSupported = parsed.supportsCanaryQueries();
        return parsed;
    }

    /**
     * Changes only the autoEnableMonitoringForNewAgents flag of the stored infra, under the infra
     * lock and with infra admin rights, instead of replacing the whole infra as saveInfra does.
     */
    @AuditedCall({"msgType", "mira-infras-auto-enable-monitoring-for-new-agents", "infraName", "${infraName}", "enabled", "${enabled}"})
    @RequestMapping(value = "/infras/auto-enable-monitoring-for-new-agents", method = RequestMethod.POST)
    @ResponseBody
    public void setAutoEnableMonitoringForNewAgents(HttpServletRequest req, @RequestParam String infraName,
                                                    @RequestParam boolean enabled) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (AutoCloseableLock ignored = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName);
             RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraAdmin(authCtx, infra);
            infra.autoEnableMonitoringForNewAgents = enabled;
            infrasDAO.save(infra);
            t.commit("Set automatic monitoring for new Mira agents on " + infraName);
        }
    }

    /**
     * Lists the scope choices for a Daltetra infra using the submitted, possibly unsaved,
     * configuration. The caller must be admin on the stored infra of the same name and have access
     * to the submitted connection; the scanner runs after the read transaction closes.
     */
    @AuditedCall({"msgType", "mira-infras-daltetra-scope-options", "infraName", "${infraName}"})
    @RequestMapping(value = "/infras/daltetra/scope-options", method = RequestMethod.POST)
    @ResponseBody
    public DaltetraScopeOptions listDaltetraScopeOptions(HttpServletRequest req,
                                                       @RequestParam String infraName,
                                                       @RequestParam String infra) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        // The type is checked before the name, so a non-Daltetra body fails with the type message
        // even when the names also differ.
        Preconditions.checkArgument(parsed instanceof DaltetraDamInfra, "Infra %s is not a Daltetra infra", infraName);
        Preconditions.checkArgument(infraName.equals(parsed.name), "Infra name mismatch");
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraAdmin(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            // Access is checked for the submitted connection, which may differ from the one saved
            // on the infra.
            connectionsService.checkUserForConnection(authCtx, ((DaltetraDamInfra) parsed).connectionName);
        }
        return new DaltetraInfraScanner(authCtx, (DaltetraDamInfra) parsed).listScopeOptions();
    }

    /**
     * Previews what a Daltetra scope would select. Normalizing first makes the preview use the
     * same trimmed, de-duplicated lists that a save would store. Permission checks match
     * listDaltetraScopeOptions, and the scan runs after the transaction.
     */
    @AuditedCall({"msgType", "mira-infras-daltetra-scope-preview", "infraName", "${infraName}"})
    @RequestMapping(value = "/infras/daltetra/preview-scope", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, String> previewDaltetraScope(HttpServletRequest req,
                                                   @RequestParam String infraName,
                                                   @RequestParam String infra) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        Preconditions.checkArgument(parsed instanceof DaltetraDamInfra, "Infra %s is not a Daltetra infra", infraName);
        normalizeDaltetraScope(parsed);
        Preconditions.checkArgument(infraName.equals(parsed.name), "Infra name mismatch");
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraAdmin(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            // Access is checked for the submitted connection, which may differ from the one saved
            // on the infra.
            connectionsService.checkUserForConnection(authCtx, ((DaltetraDamInfra) parsed).connectionName);
        }
        return new DaltetraInfraScanner(authCtx, (DaltetraDamInfra) parsed).previewScope();
    }

    /**
     * Applies only to Daltetra infras; other types pass through untouched. Afterwards both scope
     * lists are non-null, trimmed, and free of blanks and duplicates, in first-seen order.
     */
    private static void normalizeDaltetraScope(AbstractMiraInfra infra) {
        if (!(infra instanceof DaltetraDamInfra daltetraInfra)) {
            return;
        }
        // Blank tags are checked before normalizing, because normalizing drops blanks without an
        // error: ["prod", " "] is rejected when tag selection is on and becomes ["prod"] when it
        // is off.
        Preconditions.checkArgument(!daltetraInfra.selectProjectTagsToScan
                        || daltetraInfra.projectTagsToScan == null
                        || daltetraInfra.projectTagsToScan.stream().allMatch(StringUtils::isNotBlank),
                "Project tags cannot be blank");
        // Both lists become non-null here, so the project key check below can stream
        // projectKeysToScan without a null check.
        daltetraInfra.projectKeysToScan = normalizeScopeValues(daltetraInfra.projectKeysToScan);
        daltetraInfra.projectTagsToScan = normalizeScopeValues(daltetraInfra.projectTagsToScan);
        // Key validity is judged on the trimmed values and only when project selection is on; "
        // SALES " is checked as "SALES".
        Preconditions.checkArgument(!daltetraInfra.selectProjectsToScan
                        || daltetraInfra.projectKeysToScan.stream().allMatch(ProjectsService::isValidProjectKey),
                "Project keys may only contain letters, digits and underscores");
    }

    /**
     * Null gives an empty unmodifiable list; otherwise entries are trimmed, blanks and nulls
     * dropped and duplicates removed in first-seen order, so [" a", "a", "", "b"] becomes ["a",
     * "b"]. Stream.toList returns an unmodifiable list, so callers must not add to it.
     */
    private static List<String> normalizeScopeValues(List<String> values) {
        return values == null ? List.of() : values.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * Tests a Vertex scan scope on the submitted infra as a background future. The body needs a
     * non-blank name equal to infraName and must be a VertexMiraInfra; the caller must be an
     * instance admin. The endpoint returns whatever futureService.runFuture returns for the
     * thread.
     */
    @AuditedCall({"msgType", "mira-infras-vertex-scope-test", "infraName", "${infraName}"})
    @RequestMapping(value = "/infras/vertex/test-scope", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<VertexInfraScanner.ScopeTestResult> testVertexScope(HttpServletRequest req,
                                                                               @RequestParam String infraName,
                                                                               @RequestParam String infra) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.name), "Infra name is required");
        Preconditions.checkArgument(parsed.name.equals(infraName), "Infra name mismatch");
        Preconditions.checkArgument(parsed instanceof VertexMiraInfra, "Infra %s is not a Vertex infra", infraName);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Restricted to instance admins. The submitted infra is tested as sent and need not
            // exist yet, unlike the Daltetra scope endpoints, which require admin on a stored infra
            // of that name.
            authService.failIfNotAdmin(req);
        }
        return futureService.runFuture(
                new SimpleFutureThread<VertexInfraScanner.ScopeTestResult>(authCtx, "mira-vertex-scope-test") {
                    @Override
                    protected VertexInfraScanner.ScopeTestResult compute() {
                        return new VertexInfraScanner(authCtx, (VertexMiraInfra) parsed).testScope();
                    }

                    @Override
                    public FuturePayload getPayload() {
                        // The payload names the future "mira_vertex_scope_test", labels it with
                        // the infra's display name and carries the infra name as an extra.
                        return FuturePayload.newSimple("mira_vertex_scope_test",
                                "Test Vertex scan scope for " + parsed.getDisplayName())
                                .withExtra("infraName", parsed.name);
                    }
                },
                0L,
                new TypeToken<FutureResponse<VertexInfraScanner.ScopeTestResult>>() {}
        );
    }

    /**
     * Deletes an infra under its lock with infra admin rights. Unless deleteAnywayIfUnsafe is
     * true, it refuses while any agent is DISCOVERED or MANAGED.
     */
    @AuditedCall({"msgType", "mira-infras-delete", "infraName", "${infraName}", "deleteAnywayIfUnsafe", "${deleteAnywayIfUnsafe}"})
    @RequestMapping(value = "/infras/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteInfra(HttpServletRequest req, @RequestParam String infraName,
                            @RequestParam(required = false, defaultValue = "false") boolean deleteAnywayIfUnsafe) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        try (AutoCloseableLock ignored = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName);
             RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraAdmin(authCtx, infra);
            // The agent-state guard runs after the admin check, so a caller without admin rights
            // is refused by the permission check whatever the agent states are.
            if (!deleteAnywayIfUnsafe && hasNonDeletableAgents(infraName)) {
                throw new IllegalArgumentException("Infrastructure cannot be deleted while it has agents in Discovered or Managed state");
            }
            miraInfrasService.delete(authCtx, infra, t);
            t.commit("Delete Mira infra " + infraName);
        }
    }

    /**
     * Agent summaries are built inside the read transaction; global statuses are added to those
     * summaries after the transaction has closed.
     */
    @AuditedCall({"msgType", "mira-agents-list", "infraName", "${infraName}"})
    @RequestMapping("/agents/list")
    @ResponseBody
    public List<MiraAgentSummary> listAgents(HttpServletRequest req, @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AbstractMiraInfra infra;
        List<MiraAgentSummary> summaries;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infraName);
            summaries = miraAgentsService.buildSummaries(authCtx, infra, agents);
        }
        miraAgentsService.enrichGlobalStatuses(infra, summaries);

        return summaries;
    }

    /**
     * Returns uptime metrics aggregated over a set of agents. bucket defaults to HOUR; from, to
     * and timezone pass through as given. The set of agents comes from
     * getReadableUptimeMetricAgentIds.
     */
    @AuditedCall({"msgType", "mira-infra-uptime-metrics-get", "infraName", "${infraName}", "bucket", "${bucket}",
            "agentIds", "${agentIds}", "timezone", "${timezone}"})
    @RequestMapping("/infras/uptime-metrics/get")
    @ResponseBody
    public MiraUptimeService.InfraUptimeMetricsResponse getInfraUptimeMetrics(HttpServletRequest req,
            @RequestParam String infraName, @RequestParam(required = false, defaultValue = "HOUR") UptimeMetricsTimeBucket bucket,
            @RequestParam(required = false) List<String> agentIds,
            @RequestParam(required = false) String from, @RequestParam(required = false) String to,
            @RequestParam(required = false) String timezone) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        List<String> selectedAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            // When explicit ids are supplied, every id must be readable. When omitted, default to readable agents.
            selectedAgentIds = getReadableUptimeMetricAgentIds(authCtx, infra, agentsDAO.listForInfraUnsafe(infra.name), agentIds);
        }
        return miraUptimeService.getAggregatedUptimeMetrics(infraName, selectedAgentIds, bucket, from, to, timezone);
    }

    /**
     * The service computes the latest tests for the whole infra; the per-agent map is then cut
     * down in place to the agents the caller may read before it is returned.
     */
    @AuditedCall({"msgType", "mira-infra-latest-uptime-tests-get", "infraName", "${infraName}"})
    @RequestMapping("/infras/uptime-tests/latest-by-agent/get")
    @ResponseBody
    public MiraUptimeService.LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgent(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Set<String> readableAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            readableAgentIds = miraPermissionsService.getReadableAgentIds(authCtx, infra, agentsDAO.listForInfraUnsafe(infra.name));
        }
        MiraUptimeService.LatestUptimeTestsByAgentResponse response =
                miraUptimeService.getLatestUptimeTestsByAgent(infraName, from, to);
        filterLatestUptimeTestsByAgent(response, readableAgentIds);
        return response;
    }

    /**
     * Chooses which agent ids to aggregate. With readable {a, b}: requested [" a ", "", "a"] gives
     * ["a"] (trimmed, blanks skipped, duplicates merged by the LinkedHashSet); requested ["c"]
     * fails the whole request as unauthorized; a null or empty request gives every readable agent
     * in DAO order, skipping null entries.
     */
    private List<String> getReadableUptimeMetricAgentIds(AuthCtx authCtx, AbstractMiraInfra infra,
                                                         List<KnownAgent> agents, @Nullable List<String> requestedAgentIds) throws UnauthorizedException {
        Set<String> readableAgentIds = miraPermissionsService.getReadableAgentIds(authCtx, infra, agents);
        LinkedHashSet<String> selectedAgentIds = new LinkedHashSet<>();

        if (requestedAgentIds != null && !requestedAgentIds.isEmpty()) {
            for (String agentId : requestedAgentIds) {
                String trimmedAgentId = StringUtils.trimToNull(agentId);
                if (trimmedAgentId == null) {
                    continue;
                }

                if (!readableAgentIds.contains(trimmedAgentId)) {
                    throw new UnauthorizedException("You may not read this agent", "mira-agent-read-denied");
                }

                selectedAgentIds.add(trimmedAgentId);
            }
        } else {
            for (KnownAgent agent : agents) {
                if (agent == null || !readableAgentIds.contains(agent.id)) {
                    continue;
                }
                selectedAgentIds.add(agent.id);
            }
        }

        return new ArrayList<>(selectedAgentIds);
    }

    /**
     * Does nothing when the response or its map is null. removeIf on keySet removes entries from
     * the map itself, so {a, c} with readable {a} becomes {a}; the map must be mutable.
     */
    private void filterLatestUptimeTestsByAgent(MiraUptimeService.LatestUptimeTestsByAgentResponse response,
                                                Set<String> readableAgentIds) {
        if (response == null || response.latestTestsByAgentId == null) {
            return;
        }
        response.latestTestsByAgentId.keySet().removeIf(agentId -> !readableAgentIds.contains(agentId));
    }

    /**
     * Checks read on the one agent, then fetches its metrics outside the transaction with the same
     * bucket, range and timezone handling as the infra-level endpoint.
     */
    @AuditedCall({"msgType", "mira-agent-uptime-metrics-get", "infraName", "${infraName}", "agentId", "${agentId}",
            "bucket", "${bucket}", "timezone", "${timezone}"})
    @RequestMapping("/agents/uptime-metrics/get")
    @ResponseBody
    public MiraUptimeService.UptimeMetricsResponse getAgentUptimeMetrics(HttpServletRequest req,
            @RequestParam String infraName, @RequestParam String agentId,
            @RequestParam(required = false, defaultValue = "HOUR") UptimeMetricsTimeBucket bucket,
            @RequestParam(required = false) String from, @RequestParam(required = false) String to,
            @RequestParam(required = false) String timezone) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        return miraUptimeService.getUptimeMetrics(infraName, agentId, bucket, from, to, timezone);
    }

    @AuditedCall({"msgType", "mira-agents-list-readable"})
    @RequestMapping("/agents/list-readable")
    public void listReadableAgents(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        streamJSONArray(resp, Flux.fromIterable(miraAgentsService.listReadableSummaries(authCtx)));
    }

    /**
     * Uses getMandatory rather than the Unsafe lookups used elsewhere. The permissions object that
     * grants read is also passed to knownAgentHeadService, so the head is built for exactly those
     * permissions.
     */
    @AuditedCall({"msgType", "mira-agent-get", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/agents/get-head")
    @ResponseBody
    public KnownAgentHead getAgentHead(HttpServletRequest req, @RequestParam String infraName,
                                       @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatory(infraName);
            agent = agentsDAO.getMandatory(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.read) {
                throw new UnauthorizedException("You may not read this agent", "mira-agent-read-denied");
            }
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    /**
     * Any signed-in user may read the global known-agent config; there is no infra or agent check.
     */
    @AuditedCall({"msgType", "mira-agents-global-config-get"})
    @RequestMapping("/agents/global-config/get")
    @ResponseBody
    public KnownAgentsGlobalConfig getAgentsGlobalConfig(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        return miraSettingsService.getKnownAgentsGlobalConfig();
    }

    /**
     * Lists one agent's history page for a caller with agent read. The filter is bound from
     * request parameters through the binder set up in initAgentHistoryListFilterBinder; limit,
     * beforeEventId and anchorEntryId pass through unchanged. Permission details in entries are
     * included only for agent admins.
     */
    @AuditedCall({"msgType", "mira-agent-history-list", "infraName", "${infraName}", "agentId", "${agentId}",
            "limit", "${limit}", "beforeEventId", "${beforeEventId}", "anchorEntryId", "${anchorEntryId}",
            "filter", "${filter}"})
    @RequestMapping("/agents/history/list")
    @ResponseBody
    public AgentHistoryListResponse listAgentHistory(HttpServletRequest req, @RequestParam String infraName,
                                                     @RequestParam String agentId,
                                                     @RequestParam(required = false) Integer limit,
                                                     @RequestParam(required = false) String beforeEventId,
                                                     @RequestParam(required = false) String anchorEntryId,
                                                     @ModelAttribute("agentHistoryListFilter")
                                                     AgentHistoryListFilter filter) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            miraPermissionsService.checkAgentRead(permissions);
            boolean canSeePermissionDetails = permissions.admin;
            return agentHistoryReadService.list(infraName, agentId, limit, beforeEventId, anchorEntryId,
                    filter, canSeePermissionDetails);
        }
    }

    /**
     * Lists the logins that updated the agent, read inside the transaction after an agent read
     * check.
     */
    @AuditedCall({"msgType", "mira-agent-history-updater-logins-list", "infraName", "${infraName}",
            "agentId", "${agentId}"})
    @RequestMapping("/agents/history/updater-logins/list")
    @ResponseBody
    public List<String> listAgentHistoryUpdaterLogins(HttpServletRequest req,
                                                      @RequestParam String infraName,
                                                      @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            return agentHistoryReadService.listUpdaterLogins(infraName, agentId);
        }
    }

    /**
     * Applies only to the model attribute named "agentHistoryListFilter"; initDirectFieldAccess
     * makes Spring bind request parameters straight to the filter's fields rather than through
     * setters.
     */
    @InitBinder("agentHistoryListFilter")
    public void initAgentHistoryListFilterBinder(WebDataBinder binder) {
        binder.initDirectFieldAccess();
    }

    /**
     * Creates a saved model of external agent type in a project from a known agent. The caller
     * needs agent admin and WRITE_CONF on the target project. The agent is converted in a read
     * transaction; an Azure Foundry config without a version gets one resolved afterwards, then
     * the saved model and its version are created outside the transaction.
     */
    @AuditedCall({"msgType", "mira-agent-create-external-agent", "infraName", "${infraName}", "agentId", "${agentId}", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/agents/create-external-agent", method = RequestMethod.POST)
    @ResponseBody
    public SavedModel createExternalAgentFromMiraAgent(HttpServletRequest req,
                                                       @RequestParam String infraName,
                                                       @RequestParam String agentId,
                                                       @RequestParam String projectKey,
                                                       @RequestParam String name) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Agent name is required");

        AuthCtx authCtx;
        String externalAgentType;
        AbstractExternalAgentConfig externalAgentConfig;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // An agent kind with no external form throws UnsupportedOperationException; it is
            // rethrown as IllegalArgumentException with the same message.
            try {
                externalAgentType = agent.toExternalAgentType(infra);
                externalAgentConfig = agent.toExternalAgentConfig(infra);
            } catch (UnsupportedOperationException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // A null, empty or whitespace-only agentVersion counts as missing and is filled from the
        // Foundry project before creation.
        if (externalAgentConfig instanceof AzureFoundryExternalAgentConfig azureFoundryConfig
                && StringUtils.isBlank(azureFoundryConfig.agentVersion)) {
            azureFoundryConfig.agentVersion = resolveAzureFoundryAgentVersion(authCtx, azureFoundryConfig);
        }
        return savedModelsAgentsService.createExternalAgentAndVersion(
                authCtx,
                projectKey,
                externalAgentType,
                externalAgentConfig,
                name,
                ""
        );
    }

    /**
     * Loads the Azure AI Foundry DAM connection as the caller, refers to the project by resource
     * and project name only (the first two ref fields are null), and asks the data plane client
     * for the agent's version; try-with-resources closes the client.
     */
    private String resolveAzureFoundryAgentVersion(AuthCtx authCtx, AzureFoundryExternalAgentConfig config) throws Exception {
        AzureAIFoundryDAMConnection connection = connectionsDAO.getMandatoryConnectionAs(authCtx, config.connectionName, AzureAIFoundryDAMConnection.class);
        AzureFoundryProjectRef projectRef = new AzureFoundryProjectRef(null, null, config.foundryResourceName, config.projectName);
        try (AzureFoundryProjectDataPlaneClient client = new AzureFoundryProjectDataPlaneClient(connection, authCtx)) {
            return client.resolveAgentVersion(projectRef, config.agentName);
        }
    }

    /**
     * Needs agent admin; returns the infra-level schedule settings through
     * MiraAgentInfraFetchSettings.fromInfra, not anything stored on the agent.
     */
    @AuditedCall({"msgType", "mira-agent-infra-fetch-settings-get", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/agents/infra-fetch-settings/get")
    @ResponseBody
    public MiraAgentInfraFetchSettings getAgentInfraFetchSettings(HttpServletRequest req,
                                                                  @RequestParam String infraName,
                                                                  @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            return MiraAgentInfraFetchSettings.fromInfra(infra);
        }
    }

    /**
     * Edits one agent's threshold overrides: thresholds is a JSON map of metric id to threshold,
     * resetMetricIds an optional JSON list of ids to drop. Resets are applied before edits, so
     * resetting and editing "latency" together leaves the edited value. Each reset and edit is
     * validated before it is applied; a failing one throws before commit is reached. After commit
     * the status snapshot is refreshed and the head is rebuilt from freshly read data.
     */
    @AuditedCall({"msgType", "mira-agent-monitoring-thresholds-update", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/monitoring-thresholds/update", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead updateMonitoringThresholds(HttpServletRequest req,
                                                     @RequestParam String infraName,
                                                     @RequestParam String agentId,
                                                     @RequestParam String thresholds,
                                                     @RequestParam(required = false) String resetMetricIds) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentWrite(authCtx, infra, agent);
            // The deep copy is taken before any change and serves as the before-state for history
            // and for markManagedAfterMonitoringConfiguration.
            KnownAgent previousAgent = JSON.deepCopy(agent);
            Map<String, KnownAgent.MonitoringMetricThreshold> edits = JSON.parse(
                    thresholds,
                    new TypeToken<Map<String, KnownAgent.MonitoringMetricThreshold>>() {}
            );
            // A missing or blank resetMetricIds means no resets.
            List<String> resets = StringUtils.isBlank(resetMetricIds)
                    ? List.of()
                    : JSON.parse(resetMetricIds, new TypeToken<List<String>>() {});
            MiraSettings settings = miraSettingsService.getSettings();
            // The map is created if absent so the remove and put calls below have a map to work
            // on.
            if (agent.monitoringMetricThresholds == null) {
                agent.monitoringMetricThresholds = new LinkedHashMap<>();
            }
            for (String metricId : resets) {
                miraMonitoringThresholdService.validateAgentThresholdReset(metricId, agent);
                agent.monitoringMetricThresholds.remove(metricId);
            }
            // A null edits map applies no edits; every entry needs a non-blank metric id and a
            // non-null threshold.
            if (edits != null) {
                for (Map.Entry<String, KnownAgent.MonitoringMetricThreshold> edit : edits.entrySet()) {
                    Preconditions.checkArgument(StringUtils.isNotBlank(edit.getKey()) && edit.getValue() != null,
                            "Metric ID and threshold are required");
                    miraMonitoringThresholdService.validateAgentThreshold(edit.getKey(), edit.getValue(), settings, agent);
                    agent.monitoringMetricThresholds.put(edit.getKey(), edit.getValue());
                }
            }
            // Gets the pre-edit copy and the edited agent before the save, so whatever it changes
            // is saved together with the thresholds.
            MiraAgentsService.markManagedAfterMonitoringConfiguration(previousAgent, agent);
            agentsDAO.save(agent);
            // The history entry pairs the pre-edit copy with the edited agent and is registered
            // inside the transaction, before the commit.
            agentHistoryAppendService.appendAfterCommit(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx,
                    previousAgent,
                    agent
            );
            t.commit("Update Agent Management monitoring thresholds " + infraName + "/" + agentId);
        }
        // The stored status snapshot is refreshed since the effective thresholds may have changed.
        miraAgentMonitoringStatusSnapshotService.refreshMonitoringStatus(infraName, agentId);
        // Agent and infra are read again in a new transaction after the snapshot refresh, and
        // permissions are recomputed, so the returned head reflects the stored state.
        AbstractMiraInfra infra;
        KnownAgent agent;
        try (Transaction ignored = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
        }
        KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    /**
     * Describes thresholds at one of three scopes. "global" needs instance admin; "agent" needs
     * infraName, agentId and agent read; "infrastructure" needs infra read; any other value fails
     * after the infra has been loaded. Effective thresholds are resolved for the chosen infra and
     * agent; inherited thresholds show what the level above gives.
     */
    @RequestMapping("/monitoring-thresholds/context")
    @ResponseBody
    public MonitoringThresholdContext getMonitoringThresholdContext(HttpServletRequest req,
                                                                    @RequestParam String scope,
                                                                    @RequestParam(required = false) String infraName,
                                                                    @RequestParam(required = false) String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = null;
            KnownAgent agent = null;
            if ("global".equals(scope)) {
                permissionsService.checkAdmin(authCtx);
            } else {
                Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infrastructure name is required");
                infra = infrasDAO.getMandatoryUnsafe(infraName);
                if ("agent".equals(scope)) {
                    Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent ID is required");
                    agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                    miraPermissionsService.checkAgentRead(authCtx, infra, agent);
                } else {
                    Preconditions.checkArgument("infrastructure".equals(scope), "Unknown threshold scope");
                    miraPermissionsService.checkInfraRead(authCtx, infra);
                }
            }
            MonitoringThresholdContext result = new MonitoringThresholdContext();
            result.metrics = miraMonitoringThresholdService.listMetrics();
            MiraSettings settings = miraSettingsService.getSettings();
            // Metric ids are the catalog ids in listing order, plus "business.<id>" for each of
            // the agent's business KPIs with a non-blank id; KPI "csat" adds "business.csat".
            Set<String> metricIds = new LinkedHashSet<>();
            for (MiraMonitoringThresholdService.Metric metric : result.metrics) {
                metricIds.add(metric.id());
            }
            if (agent != null && agent.businessKPIs != null) {
                for (KnownAgent.AgentBusinessKPI businessKPI : agent.businessKPIs) {
                    if (businessKPI != null && StringUtils.isNotBlank(businessKPI.id)) {
                        metricIds.add("business." + businessKPI.id);
                    }
                }
            }
            // Inherited values use the infra only at agent scope; at infrastructure scope both
            // parents are null, so inherited means the settings-level value.
            AbstractMiraInfra parentInfra = "agent".equals(scope) ? infra : null;
            KnownAgent parentAgent = null;
            if (agent != null) {
                // The deep copy with an empty threshold map stands for the agent without its own
                // overrides; it leaves the loaded agent, used for effective thresholds, untouched.
                parentAgent = JSON.deepCopy(agent);
                parentAgent.monitoringMetricThresholds = new LinkedHashMap<>();
            }
            for (String metricId : metricIds) {
                result.effectiveThresholds.put(metricId,
                        miraMonitoringThresholdService.resolveThreshold(metricId, settings, infra, agent));
                // At global scope there is no level above, so inheritedThresholds stays empty.
                if (!"global".equals(scope)) {
                    result.inheritedThresholds.put(metricId,
                            miraMonitoringThresholdService.resolveThreshold(metricId, settings, parentInfra, parentAgent));
                }
            }
            return result;
        }
    }

    /**
     * Response for getMonitoringThresholdContext; both maps start empty and are LinkedHashMaps, so
     * their keys follow the order of metricIds.
     */
    @UIModel
    public static class MonitoringThresholdContext {
        public List<MiraMonitoringThresholdService.Metric> metrics;
        public Map<String, MiraMonitoringThresholdService.ResolvedThreshold> effectiveThresholds = new LinkedHashMap<>();
        public Map<String, MiraMonitoringThresholdService.ResolvedThreshold> inheritedThresholds = new LinkedHashMap<>();
    }

    /**
     * Saves an edited agent. Admins have the submitted agent replace the stored one; writers only
     * change displayName, description, tags and dynamicFields on the stored agent; others are
     * refused. State and threshold overrides are always taken from the stored agent, and the risk
     * assessment is replaced only when the body changes it and the caller may manage risk. If the
     * save fails, evidence documents new to this save are deleted; documents removed by the save
     * are deleted only after commit.
     */
    @AuditedCall({"msgType", "mira-agent-save"})
    @RequestMapping(value = "/agents/save", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead saveAgent(HttpServletRequest req, @RequestParam String agent) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // The body is parsed twice: the JsonObject tells whether riskAssessment was sent at all,
        // which a null field on KnownAgent cannot tell apart from an explicit null.
        JsonObject parsedJson = JSON.parse(agent, JsonObject.class);
        KnownAgent parsed = JSON.parse(agent, KnownAgent.class);
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.infrastructureName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.id), "Agent id is required");
        MiraAgentRiskService.AgentRiskMutation riskMutation = null;
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent savedAgent;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(parsed.infrastructureName);
            KnownAgent existing = agentsDAO.getMandatoryUnsafe(parsed.infrastructureName, parsed.id);
            // The copy is taken before any change because on the writer path the stored object
            // itself is edited and saved.
            KnownAgent previousAgent = JSON.deepCopy(existing);
            KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, existing);
            KnownAgent.AgentRiskAssessment submittedRiskAssessment = parsed.riskAssessment;
            // A body without riskAssessment means no change; an explicit null against a stored
            // assessment counts as a change.
            boolean riskAssessmentChanged = parsedJson.has("riskAssessment")
                    && !JSON.jsonEquals(existing.riskAssessment, submittedRiskAssessment);

            if (permissions.admin) {
                savedAgent = parsed;
            } else {
                if (!permissions.write) {
                    throw new UnauthorizedException("You may not edit this DAM agent", "mira-agent-write-denied");
                }
                existing.displayName = parsed.displayName;
                existing.description = parsed.description;
                existing.tags = parsed.tags;
                existing.dynamicFields = parsed.dynamicFields;
                savedAgent = existing;
            }

            // The submitted state is discarded in favour of the stored one before the later steps
            // run.
            savedAgent.state = existing.state;
            // Permissions and tags become fresh ArrayLists and dynamicFields a deep copy,
            // replacing nulls with empty values, so the saved agent does not share these lists or
            // the JSON object with the parsed body.
            savedAgent.permissions = savedAgent.permissions == null ? new ArrayList<>() : new ArrayList<>(savedAgent.permissions);
            savedAgent.tags = savedAgent.tags == null ? new ArrayList<>() : new ArrayList<>(savedAgent.tags);
            savedAgent.dynamicFields = savedAgent.dynamicFields == null ? new JsonObject() : JSON.deepCopy(savedAgent.dynamicFields);
            // Overrides come from the stored agent; updateMonitoringThresholds is the endpoint
            // that edits them.
            savedAgent.monitoringMetricThresholds = existing.monitoringMetricThresholds;
            if (savedAgent.monitoringMetricThresholds == null) {
                savedAgent.monitoringMetricThresholds = new LinkedHashMap<>();
            }
            // When business KPIs changed, thresholds for the ids the helper reports as obsolete
            // are removed before inline KPI thresholds are synchronized.
            boolean businessKPIConfigurationChanged = MiraBusinessMonitoringConfiguration.hasAgentBusinessKPIChanges(previousAgent, savedAgent);
            if (businessKPIConfigurationChanged) {
                MiraBusinessMonitoringConfiguration.getObsoleteAgentBusinessKPIThresholdIds(previousAgent, savedAgent)
                        .forEach(savedAgent.monitoringMetricThresholds::remove);
                miraMonitoringThresholdService.synchronizeInlineBusinessKPIThresholds(savedAgent);
            }

            if (riskAssessmentChanged) {
                if (!permissions.manageRisk) {
                    throw new UnauthorizedException("You may not manage this agent's risk assessment", "mira-agent-manage-risk-denied");
                }
                riskMutation = miraAgentRiskService.prepareRiskAssessmentSave(authCtx, infra, savedAgent,
                        existing.riskAssessment, submittedRiskAssessment, Map.of());
                // riskMutation is assigned twice, so the lambda cannot capture it; this
                // effectively final copy is captured instead.
                MiraAgentRiskService.AgentRiskMutation committedRiskMutation = riskMutation;
                // Removed evidence documents are deleted only after commit, so a rolled-back save
                // leaves them in place.
                t.onPostCommit(() -> cleanupRemovedRiskEvidenceDocuments(committedRiskMutation));
            } else {
                // Without an allowed change the stored assessment is restored, which matters on
                // the admin path where savedAgent is the parsed body.
                savedAgent.riskAssessment = existing.riskAssessment;
            }

            MiraAgentsService.markManagedAfterMonitoringConfiguration(previousAgent, savedAgent);
            agentsDAO.save(savedAgent);
            agentHistoryAppendService.appendAfterCommit(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx,
                previousAgent,
                savedAgent
            );
            // Name and id are copied into locals for the lambda; the status refresh is queued as
            // an async task only after the commit.
            if (businessKPIConfigurationChanged) {
                String infrastructureName = savedAgent.infrastructureName;
                String agentId = savedAgent.id;
                t.onPostCommit(() -> asyncTasksService.enqueue("mira-monitoring-status-refresh",
                        "Refresh DAM business monitoring status for " + infrastructureName + "/" + agentId,
                        () -> miraAgentMonitoringStatusSnapshotService.refreshMonitoringStatus(infrastructureName, agentId)));
            }
            t.commit("Save Mira agent " + parsed.infrastructureName + "/" + parsed.id);
        } catch (TransactionGitException e) {
            throw e;
        } catch (Exception e) {
            if (riskMutation != null) {
                miraAgentRiskService.deleteNewRiskEvidenceDocuments(riskMutation);
            }
            throw e;
        }
        // Permissions are recomputed for the saved agent after commit, outside any transaction.
        KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, savedAgent);
        return knownAgentHeadService.get(authCtx, infra, savedAgent, permissions);
    }

    /**
     * Runs after commit; a failure is logged and the committed save stands, with the removed
     * documents left behind.
     */
    private void cleanupRemovedRiskEvidenceDocuments(MiraAgentRiskService.AgentRiskMutation mutation) {
        try {
            miraAgentRiskService.deleteRemovedRiskEvidenceDocuments(mutation);
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete removed MIRA risk evidence documents");
        }
    }

    /**
     * Writes the tag list straight to the response; the tags come only from agents the caller may
     * read.
     */
    @AuditedCall({"msgType", "mira-agent-tags-list-all"})
    @RequestMapping("/agents/tags/list-all")
    public void listAllTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        List<MiraTagService.TagInfo> tags;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            tags = miraTagsService.listTagsForReadableAgents(authCtx);
        }
        writeJSON(resp, tags);
    }

    /**
     * Takes a JSON array of tag names and writes their definitions; any signed-in user may call
     * it.
     */
    @AuditedCall({"msgType", "mira-agent-tags-list-definitions"})
    @RequestMapping(value = "/agents/tags/list-definitions", method = RequestMethod.POST)
    public void listTagDefinitions(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam String tags) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(tags), "Tags are required");
        List<MiraTagService.TagInfo> tagDefinitions;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            tagDefinitions = miraTagsService.listTagDefinitions(JSON.parse(tags, new TypeToken<List<String>>() {}));
        }
        writeJSON(resp, tagDefinitions);
    }

    /**
     * Needs agent write. The head is built from the agent returned by setAgentTags, with the
     * permissions computed before the change.
     */
    @AuditedCall({"msgType", "mira-agent-tags-set", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/tags/set", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead setAgentTags(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String agentId,
                                       @RequestParam String tags) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(tags), "Tags are required");
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.write) {
                throw new UnauthorizedException("You may not edit this DAM agent", "mira-agent-write-denied");
            }
            agent = miraTagsService.setAgentTags(authCtx, infraName, agentId,
                    JSON.parse(tags, new TypeToken<List<String>>() {}));
            t.commit("Set Mira agent tags " + infraName + "/" + agentId);
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    /**
     * Instance admins only; the rename is done by the tag service across agents within one write
     * transaction.
     */
    @AuditedCall({"msgType", "mira-agent-tags-rename"})
    @RequestMapping(value = "/agents/tags/rename", method = RequestMethod.POST)
    @ResponseBody
    public void renameTag(HttpServletRequest req,
                          @RequestParam String oldTag,
                          @RequestParam String newTag) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(oldTag), "Old tag required");
        Preconditions.checkArgument(StringUtils.isNotBlank(newTag), "New tag is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            miraTagsService.renameTag(authCtx, oldTag, newTag);
            t.commit("Rename Mira tag " + oldTag + " to " + newTag);
        }
    }

    /**
     * Instance admins only; the tag service deletes the tag within one write transaction.
     */
    @AuditedCall({"msgType", "mira-agent-tags-delete"})
    @RequestMapping(value = "/agents/tags/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteTag(HttpServletRequest req, @RequestParam String tag) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(tag), "Tag is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            miraTagsService.deleteTag(authCtx, tag);
            t.commit("Delete Mira tag " + tag);
        }
    }

    /**
     * Instance admins only; the color is only checked for being non-blank here before being stored
     * by the tag service.
     */
    @AuditedCall({"msgType", "mira-agent-tags-set-color"})
    @RequestMapping(value = "/agents/tags/set-color", method = RequestMethod.POST)
    @ResponseBody
    public void setTagColor(HttpServletRequest req,
                            @RequestParam String tag,
                            @RequestParam String color) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(tag), "Tag is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(color), "Tag color is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            miraTagsService.setTagColor(tag, color);
            t.commit("Set Mira tag color " + tag);
        }
    }

    /**
     * Deletes one agent under the infra lock with agent admin rights, passing a one-element list
     * and no history batch to the same delete used by bulkDeleteAgents.
     */
    @AuditedCall({"msgType", "mira-agent-delete", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteAgent(HttpServletRequest req, @RequestParam String infraName,
                            @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        try (AutoCloseableLock ignored = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName);
             RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            miraAgentsService.delete(authCtx, infra, List.of(agent), t, null);
            t.commit("Delete Mira agent " + infraName + "/" + agentId);
        }
    }

    /**
     * Sets one lifecycle state on several agents in one write transaction, without the infra lock.
     * Each agent is checked, changed and saved in turn; if a later agent fails its admin check,
     * commit is not reached.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-state", "infraName", "${infraName}", "agentIds", "${agentIds}", "state", "${state}"})
    @RequestMapping(value = "/agents/bulk/state", method = RequestMethod.POST)
    @ResponseBody
    public void bulkUpdateAgentState(HttpServletRequest req,
                                     @RequestParam String infraName,
                                     @RequestParam String agentIds,
                                     @RequestParam KnownAgent.State state) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            AgentHistoryAppendService.Batch historyBatch = agentHistoryAppendService.newBatchAfterCommit(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx
            );
            for (KnownAgent agent : getBulkAgents(infraName, agentIds)) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                KnownAgent previousAgent = JSON.deepCopy(agent);
                // The before and after pair of each agent is added to the history batch created
                // for this transaction.
                MiraAgentsService.transitionLifecycleState(agent, state);
                agentsDAO.save(agent);
                historyBatch.add(previousAgent, agent);
            }
            t.commit("Bulk update Mira agent state on " + infraName);
        }
    }

    /**
     * Deletes several agents under the infra lock; every admin check passes before any deletion
     * starts, and the history batch is passed to the delete.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-delete", "infraName", "${infraName}", "agentIds", "${agentIds}"})
    @RequestMapping(value = "/agents/bulk/delete", method = RequestMethod.POST)
    @ResponseBody
    public void bulkDeleteAgents(HttpServletRequest req,
                                 @RequestParam String infraName,
                                 @RequestParam String agentIds) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (AutoCloseableLock ignored = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName);
             RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents = getBulkAgents(infraName, agentIds);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            }
            AgentHistoryAppendService.Batch historyBatch = agentHistoryAppendService.newBatchAfterCommit(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx
            );
            miraAgentsService.delete(authCtx, infra, agents, t, historyBatch);
            t.commit("Bulk delete Mira agents on " + infraName);
        }
    }

    /**
     * Resolves the caller in a read transaction and hands the reset request, bound from the
     * "request" parameter, to prepare; this method itself checks no infra or agent rights.
     */
    @AuditedCall({"msgType", "mira-agents-telemetry-reset-prepare"})
    @RequestMapping(value = "/agents/telemetry-reset/prepare", method = RequestMethod.POST)
    @ResponseBody
    public MiraTelemetryAndUptimeResetService.Preparation prepareTelemetryAndUptimeReset(
            HttpServletRequest req,
            @RequestParam("request") MiraTelemetryAndUptimeResetService.ResetRequest resetRequest) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return telemetryAndUptimeResetService.prepare(authCtx, resetRequest);
    }

    @AuditInline
    @RequestMapping(value = "/agents/telemetry-reset", method = RequestMethod.POST)
    @ResponseBody
    public void resetTelemetryAndUptime(
            HttpServletRequest req,
            @RequestParam("request") MiraTelemetryAndUptimeResetService.ResetRequest resetRequest) throws Exception {
        try {
            MiraFeatureFlag.failIfDisabled();
            AuthCtx authCtx;
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Targets are recorded before the reset runs, so they appear in the audit trail even
            // when the reset then fails.
            emitTelemetryResetTargets(resetRequest);
            telemetryAndUptimeResetService.reset(authCtx, resetRequest);
            auditTrailService.generic("mira-agents-telemetry-reset")
                    .with("infraName", resetRequest.infraName)
                    .with("result", "success")
                    .emit();
        } catch (Exception e) {
            AuditTrailService.EmittableAuditObj audit = auditTrailService.failure("mira-agents-telemetry-reset", e);
            if (resetRequest != null) {
                audit.with("infraName", resetRequest.infraName);
            }
            audit.emit();
            throw e;
        }
    }

    /**
     * Emits one event per agent id and one per non-null dataset choice, treating null lists as
     * empty; two agents and one dataset give three events. The action is sent as its enum name or
     * null.
     */
    private void emitTelemetryResetTargets(MiraTelemetryAndUptimeResetService.ResetRequest request) {
        for (String agentId : request.agentIds == null ? List.<String>of() : request.agentIds) {
            auditTrailService.generic("mira-agents-telemetry-reset-agent")
                    .with("infraName", request.infraName)
                    .with("agentId", agentId)
                    .emit();
        }
        for (MiraTelemetryAndUptimeResetService.DatasetChoice choice :
                request.datasets == null ? List.<MiraTelemetryAndUptimeResetService.DatasetChoice>of() : request.datasets) {
            if (choice != null) {
                auditTrailService.generic("mira-agents-telemetry-reset-dataset")
                        .with("infraName", request.infraName)
                        .with("datasetId", choice.datasetId)
                        .with("action", choice.action == null ? null : choice.action.name())
                        .emit();
            }
        }
    }

    /**
     * Turns scheduled uptime tests on or off for several agents; each needs agent admin and must
     * support canary queries. Agents are changed and saved one by one inside one write
     * transaction, each with a history entry.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-canary-inclusion", "infraName", "${infraName}", "agentIds", "${agentIds}", "includeInCanaryScan", "${includeInCanaryScan}"})
    @RequestMapping(value = "/agents/bulk/canary-inclusion", method = RequestMethod.POST)
    @ResponseBody
    public void bulkSetCanaryInclusion(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String agentIds,
                                       @RequestParam boolean includeInCanaryScan) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            AgentHistoryAppendService.Batch historyBatch = agentHistoryAppendService.newBatchAfterCommit(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx
            );
            for (KnownAgent agent : getBulkAgents(infraName, agentIds)) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                Preconditions.checkArgument(infra.supportsCanaryQueriesForAgent(agent), "Uptime tests are not supported for agent %s", agent.id);
                KnownAgent previousAgent = JSON.deepCopy(agent);
                agent.includeInCanaryScan = includeInCanaryScan;
                MiraAgentsService.markManagedAfterMonitoringConfiguration(previousAgent, agent);
                agentsDAO.save(agent);
                historyBatch.add(previousAgent, agent);
            }
            t.commit("Update scheduled uptime tests on " + infraName);
        }
    }

    /**
     * Starts an uptime run for chosen agents. Each must be administered by the caller, support
     * canary queries, have includeInCanaryScan exactly TRUE (null counts as excluded) and be in no
     * state, DISCOVERED or MANAGED. The run starts after the read transaction closes and may
     * attach to an operation already running.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-canary-run", "infraName", "${infraName}", "agentIds", "${agentIds}"})
    @RequestMapping(value = "/agents/bulk/canary/run", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<DamCanaryRunResult> bulkRunCanaryTests(HttpServletRequest req,
                                                                            @RequestParam String infraName,
                                                                            @RequestParam String agentIds) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        Set<String> selectedAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents = getBulkAgents(infraName, agentIds);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                Preconditions.checkArgument(infra.supportsCanaryQueriesForAgent(agent), "Uptime tests are not supported for agent %s", agent.id);
                Preconditions.checkArgument(Boolean.TRUE.equals(agent.includeInCanaryScan), "Agent %s is excluded from uptime tests", agent.id);
                Preconditions.checkArgument(agent.state == null || agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED,
                        "Uptime tests are not run for agent %s in %s state", agent.id, agent.state);
            }
            // The LinkedHashSet keeps the ids in request order.
            selectedAgentIds = agents.stream().map(agent -> agent.id).collect(Collectors.toCollection(LinkedHashSet::new));
        }
        CanaryRunService.CanaryRunLaunch launch = canaryRunService.startCanaryRun(authCtx, infraName, selectedAgentIds);
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    /**
     * Checks agent admin on each selected agent, then queues the fetches after the transaction
     * using the agent objects read inside it.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-log-fetch", "infraName", "${infraName}", "agentIds", "${agentIds}"})
    @RequestMapping(value = "/agents/bulk/log-fetch/run", method = RequestMethod.POST)
    @ResponseBody
    public LogFetchService.BulkLogFetchResult bulkRunLogFetch(HttpServletRequest req,
                                                              @RequestParam String infraName,
                                                              @RequestParam String agentIds) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        List<KnownAgent> agents;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            agents = getBulkAgents(infraName, agentIds);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            }
        }
        return logFetchService.queueBulkLogFetches(authCtx, infraName, agents);
    }

    /**
     * All agents are checked for admin rights and metrics support before any fetch is queued, so
     * one unsupported agent stops the whole request; the queue results are not returned.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-operational-metrics-fetch", "infraName", "${infraName}", "agentIds", "${agentIds}"})
    @RequestMapping(value = "/agents/bulk/operational-metrics/fetch", method = RequestMethod.POST)
    @ResponseBody
    public void bulkFetchOperationalMetrics(HttpServletRequest req,
                                            @RequestParam String infraName,
                                            @RequestParam String agentIds) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        List<KnownAgent> agents;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            agents = getBulkAgents(infraName, agentIds);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                Preconditions.checkArgument(infra.canStartOperationalMetricsFetchForAgent(agent),
                        "Platform metrics are not supported for agent %s", agent.id);
            }
        }
        for (KnownAgent agent : agents) {
            operationalMetricsFetchService.queueOperationalMetricsFetch(authCtx, infraName, agent.id);
        }
    }

    /**
     * Sets up monitoring for at most 25 agents, with the caller as the manual trigger; the ids
     * keep request order.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-monitoring-setup", "infraName", "${infraName}", "agentIds", "${agentIds}"})
    @RequestMapping(value = "/agents/bulk/monitoring/setup", method = RequestMethod.POST)
    @ResponseBody
    public AutomaticAgentMonitoringService.MonitoringSetupResult setupMonitoring(HttpServletRequest req,
                                                                                  @RequestParam String infraName,
                                                                                  @RequestParam String agentIds) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        List<String> selectedAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents = getBulkAgents(infraName, agentIds, 25);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            }
            selectedAgentIds = agents.stream().map(agent -> agent.id).toList();
        }
        return automaticAgentMonitoringService.setupDiscoveredAgents(
                authCtx,
                infraName,
                selectedAgentIds,
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                DamOperationTriggerType.MANUAL,
                authCtx.getIdentifier(),
                null
        );
    }

    /**
     * Points several agents' log fetch at one existing dataset. A read transaction checks
     * WRITE_CONF on the dataset's project and loads it; the dataset is validated for the caller
     * outside any transaction. A write transaction then checks every agent's admin right and log
     * fetch availability before changing any agent, and stores datasetId exactly as sent on each.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-log-fetch-dataset", "infraName", "${infraName}", "agentIds", "${agentIds}", "datasetId", "${datasetId}"})
    @RequestMapping(value = "/agents/bulk/log-fetch/dataset", method = RequestMethod.POST)
    @ResponseBody
    public void bulkAssignLogFetchDataset(HttpServletRequest req,
                                          @RequestParam String infraName,
                                          @RequestParam String agentIds,
                                          @RequestParam String datasetId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(datasetId), "Dataset is required");
        AuthCtx validatedAuthCtx;
        Dataset targetDataset;
        try (Transaction t = transactionService.beginRead()) {
            validatedAuthCtx = authService.getMandatoryUser(req);
            // The dataset id is resolved to a full location, whose project key is the one checked
            // for WRITE_CONF.
            DatasetLocUtils.DatasetLoc targetDatasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(datasetId).toDatasetLoc();
            permissionsService.checkProjectPrivileges(validatedAuthCtx, targetDatasetLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            targetDataset = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(targetDatasetLoc));
        }
        BaseLogFetcher.validateTargetDataset(validatedAuthCtx, targetDataset);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The caller is resolved again inside the write transaction instead of reusing the
            // context from the read phase.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents = getBulkAgents(infraName, agentIds);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
                // Java evaluates the message arguments before checkArgument runs, so the null
                // guard is needed even when the check passes.
                Preconditions.checkArgument(disabledReason == null, "Log fetch is not available for agent %s. %s",
                        KnownAgent.describeAgent(agent), disabledReason == null ? "" : disabledReason.message);
            }
            AgentHistoryAppendService.Batch historyBatch = agentHistoryAppendService.newBatchAfterCommit(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx
            );
            for (KnownAgent agent : agents) {
                KnownAgent previousAgent = JSON.deepCopy(agent);
                agent.targetDatasetId = datasetId;
                MiraAgentsService.markManagedAfterMonitoringConfiguration(previousAgent, agent);
                agentsDAO.save(agent);
                historyBatch.add(previousAgent, agent);
            }
            t.commit("Assign combined Mira log fetch dataset on " + infraName);
        }
    }

    /**
     * Creates log fetch datasets for up to 25 agents in one project. In a read transaction the
     * caller needs WRITE_CONF on the project and admin on each agent, and log fetch must be
     * available for each. Dataset names are suggested and the datasets set up after the
     * transaction; the heads are built from the updated agents and the permissions collected in
     * agent order.
     */
    @AuditedCall({"msgType", "mira-agents-bulk-log-fetch-setup", "infraName", "${infraName}", "agentIds", "${agentIds}", "projectKey", "${projectKey}", "connectionName", "${connectionName}", "partitioningTimeDimension", "${partitioningTimeDimension}"})
    @RequestMapping(value = "/agents/bulk/log-fetch/setup", method = RequestMethod.POST)
    @ResponseBody
    public List<KnownAgentHead> bulkSetupLogFetchDatasets(HttpServletRequest req,
                                                          @RequestParam String infraName,
                                                          @RequestParam String agentIds,
                                                          @RequestParam String projectKey,
                                                          @RequestParam String connectionName,
                                                          @RequestParam(required = false, defaultValue = "NONE")
                                                          InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "Connection name is required");
        List<KnownAgentPermissions> permissions = new ArrayList<>();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        List<KnownAgent> agents;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            agents = getBulkAgents(infraName, agentIds, 25);
            for (KnownAgent agent : agents) {
                KnownAgentPermissions agentPermissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
                if (!agentPermissions.admin) {
                    throw new UnauthorizedException("You may not administer this DAM agent", "mira-agent-admin-denied");
                }
                permissions.add(agentPermissions);
                KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
                Preconditions.checkArgument(disabledReason == null, "Log fetch is not available for agent %s. %s",
                        KnownAgent.describeAgent(agent), disabledReason == null ? "" : disabledReason.message);
            }
        }
        List<String> selectedAgentIds = new ArrayList<>();
        for (KnownAgent agent : agents) {
            selectedAgentIds.add(agent.id);
        }
        List<String> datasetNames = logFetchDatasetSetupService.getSuggestedDatasetNames(
                authCtx, infraName, selectedAgentIds, projectKey);
        List<KnownAgent> updatedAgents = logFetchDatasetSetupService.setupDatasets(authCtx, infraName, selectedAgentIds,
                projectKey, datasetNames, connectionName, partitioningTimeDimension);
        return knownAgentHeadService.getAll(authCtx, infra, updatedAgents, permissions);
    }

    /**
     * Same as the three-argument form with no practical limit on the count.
     */
    private List<KnownAgent> getBulkAgents(String infraName, String serializedAgentIds) throws Exception {
        return getBulkAgents(infraName, serializedAgentIds, Integer.MAX_VALUE);
    }

    /**
     * Parses a JSON array of agent ids and loads each agent. The list must be non-empty and within
     * maximumAgentCount (26 ids against a limit of 25 fail), and ids must be unique and non-blank:
     * ["a", "a"] fails because the set has one entry for two ids. Agents are returned in request
     * order.
     */
    private List<KnownAgent> getBulkAgents(
            String infraName,
            String serializedAgentIds,
            int maximumAgentCount
    ) throws Exception {
        List<String> ids = JSON.parse(serializedAgentIds, new TypeToken<List<String>>() {});
        Preconditions.checkArgument(ids != null && !ids.isEmpty(), "At least one agent must be selected");
        Preconditions.checkArgument(ids.size() <= maximumAgentCount,
                "At most %s agents may be selected for this operation", maximumAgentCount);
        Set<String> uniqueIds = new LinkedHashSet<>(ids);
        Preconditions.checkArgument(uniqueIds.size() == ids.size()
                        && !uniqueIds.contains(null) && uniqueIds.stream().allMatch(StringUtils::isNotBlank),
                "Agent IDs must be unique and non-empty");
        List<KnownAgent> agents = new ArrayList<>();
        for (String id : uniqueIds) agents.add(agentsDAO.getMandatoryUnsafe(infraName, id));
        return agents;
    }

    /**
     * Body of declareOpenTelemetryAgent; infrastructureName, id, serviceName and targetDatasetId
     * are required, while displayName and serviceInstanceId may be null and pass through as sent.
     */
    public static class DeclareOpenTelemetryAgentRequest {
        public String infrastructureName;
        public String id;
        public String displayName;
        public String serviceName;
        public String serviceInstanceId;
        public String targetDatasetId;
    }

    /**
     * Declares an agent on an OpenTelemetry receiver infra for an infra admin, creating it inside
     * one write transaction; the created agent itself is returned, not a head.
     */
    @AuditedCall({"msgType", "mira-agent-declare-opentelemetry"})
    @RequestMapping(value = "/agents/declare-opentelemetry", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgent declareOpenTelemetryAgent(HttpServletRequest req, @RequestParam String declaration) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        DeclareOpenTelemetryAgentRequest parsed = JSON.parse(declaration, DeclareOpenTelemetryAgentRequest.class);
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.infrastructureName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.id), "Agent id is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.serviceName), "serviceName is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.targetDatasetId), "targetDatasetId is required");
        OpenTelemetryReceiverKnownAgent agent;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatory(parsed.infrastructureName);
            miraPermissionsService.checkInfraAdmin(authCtx, infra);
            Preconditions.checkArgument(infra instanceof OpenTelemetryReceiverMiraInfra,
                    "Infra %s is not an OpenTelemetryReceiver infra", parsed.infrastructureName);
            agent = miraAgentsService.createOpenTelemetryAgent(authCtx, infra, parsed.id, parsed.displayName, null, null,
                    parsed.serviceName, parsed.serviceInstanceId, parsed.targetDatasetId, null);
            t.commit("Declare Mira OTEL agent " + agent.infrastructureName + "/" + agent.id);
        }
        return agent;
    }

    /**
     * Needs infra write; the scan starts after the read transaction, and the response says whether
     * it attached to an operation already in progress.
     */
    @AuditedCall({"msgType", "mira-infras-scan", "infraName", "${infraName}"})
    @RequestMapping(value = "/infras/scan", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<DamInfraScanResult> scanInfra(HttpServletRequest req,
                                                                   @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        InfraScanService.ScanLaunch launch = infraScanService.startScan(authCtx, infraName);
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    /**
     * Same flow as bulkRunCanaryTests but for the whole infra, with no agent selection or
     * per-agent checks here.
     */
    @AuditedCall({"msgType", "mira-infra-canary-run", "infraName", "${infraName}"})
    @RequestMapping(value = "/infras/canary/run", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<DamCanaryRunResult> runCanaryTests(HttpServletRequest req,
                                                                        @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        CanaryRunService.CanaryRunLaunch launch = canaryRunService.startCanaryRun(authCtx, infraName);
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    /**
     * Operation lists need infra write, not just read; currentOnly defaults to false.
     */
    @AuditedCall({"msgType", "mira-infra-operations-list", "infraName", "${infraName}"})
    @RequestMapping("/infras/operations/list")
    @ResponseBody
    public List<DamOperation> listOperations(HttpServletRequest req,
                                             @RequestParam String infraName,
                                             @RequestParam(required = false, defaultValue = "false") boolean currentOnly) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            return miraOperationsRegistry.listForInfra(infraName, currentOnly);
        }
    }

    /**
     * Pages through one type of operation on the infra; limit and beforeOperationKey pass through
     * to the registry unchanged.
     */
    @AuditedCall({"msgType", "mira-infra-operations-page", "infraName", "${infraName}", "operationType", "${operationType}", "limit", "${limit}", "beforeOperationKey", "${beforeOperationKey}"})
    @RequestMapping("/infras/operations/page")
    @ResponseBody
    public DamOperationsListResponse listOperationsPage(HttpServletRequest req,
                                                        @RequestParam String infraName,
                                                        @RequestParam String operationType,
                                                        @RequestParam(required = false) Integer limit,
                                                        @RequestParam(required = false) String beforeOperationKey) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            return miraOperationsRegistry.listPageForInfra(infraName, operationType, limit, beforeOperationKey);
        }
    }

    /**
     * Flat status row for listCurrentOperationStatuses; agentId, futureHistoryKey and errorMessage
     * are filled only for per-agent operations, and report only for a canary run.
     */
    public static class CurrentOperationStatus {
        public String operationId;
        public String infraName;
        public String type;
        public DamOperationStatus status;
        public String agentId;
        public long queuedTimestamp;
        public long startTimestamp;
        public long endTimestamp;
        public String futureHistoryKey;
        public String errorMessage;
        public DamCanaryRunResult report;
    }

    /**
     * Infra read is enough here, unlike listOperations, because the rows are filtered down to
     * operations on agents the caller may read.
     */
    @AuditedCall({"msgType", "mira-infra-current-operation-statuses-list", "infraName", "${infraName}"})
    @RequestMapping("/infras/operations/current-statuses/list")
    @ResponseBody
    public List<CurrentOperationStatus> listCurrentOperationStatuses(HttpServletRequest req,
                                                                     @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            Set<String> readableAgentIds = miraPermissionsService.getReadableAgentIds(authCtx, infra,
                    agentsDAO.listForInfraUnsafe(infra.name));
            return getReadableCurrentOperationStatuses(infraName, readableAgentIds);
        }
    }

    /**
     * Needs only agent read; the registry lists operations for that one agent.
     */
    @AuditedCall({"msgType", "mira-agent-operations-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/agents/operations/list")
    @ResponseBody
    public List<DamOperation> listOperationsForAgent(HttpServletRequest req,
                                                     @RequestParam String infraName,
                                                     @RequestParam String agentId,
                                                     @RequestParam(required = false, defaultValue = "false") boolean currentOnly) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            return miraOperationsRegistry.listForAgent(infraName, agentId, currentOnly);
        }
    }

    /**
     * Returns an empty details object rather than null when no infra scan has been recorded.
     */
    @AuditedCall({"msgType", "mira-infra-latest-scan-details-get", "infraName", "${infraName}"})
    @RequestMapping("/infras/operations/latest-scan/get")
    @ResponseBody
    public DamLatestInfraScanDetails getLatestInfraScanDetails(HttpServletRequest req,
                                                               @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            DamInfraScanOperation latestInfraScan = miraOperationsRegistry.getLatestInfraScanOperationSnapshot(infraName);
            DamLatestInfraScanDetails details = new DamLatestInfraScanDetails();
            if (latestInfraScan != null) {
                details.operationId = latestInfraScan.operationId;
                details.status = latestInfraScan.status;
                details.triggerType = latestInfraScan.triggerType;
                details.createdBy = latestInfraScan.createdBy;
                details.errorMessage = latestInfraScan.errorMessage;
                details.futureHistoryKey = latestInfraScan.futureHistoryKey;
                details.reportSummary = latestInfraScan.reportSummary;
                details.queuedTimestamp = latestInfraScan.queuedTimestamp;
                details.startTimestamp = latestInfraScan.startTimestamp;
                details.endTimestamp = latestInfraScan.endTimestamp;
            }
            return details;
        }
    }

    /**
     * Reads one operation through the agent's path, so agent read on that agent is enough.
     */
    @AuditedCall({"msgType", "mira-agent-operations-get", "infraName", "${infraName}", "agentId", "${agentId}", "operationId", "${operationId}"})
    @RequestMapping("/agents/operations/get")
    @ResponseBody
    public DamOperation getOperationForAgent(HttpServletRequest req,
                                             @RequestParam String infraName,
                                             @RequestParam String agentId,
                                             @RequestParam String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            return miraOperationsRegistry.getMandatoryForAgent(infraName, agentId, operationId);
        }
    }

    /**
     * Reads one operation of a given type; needs infra write.
     */
    @AuditedCall({"msgType", "mira-infra-operations-get", "infraName", "${infraName}", "operationType", "${operationType}", "operationId", "${operationId}"})
    @RequestMapping("/infras/operations/get")
    @ResponseBody
    public DamOperation getOperation(HttpServletRequest req,
                                     @RequestParam String infraName,
                                     @RequestParam String operationType,
                                     @RequestParam String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            return miraOperationsRegistry.getMandatoryForType(infraName, operationType, operationId);
        }
    }

    /**
     * Returns the report of the operation found by id; needs infra write.
     */
    @AuditedCall({"msgType", "mira-infra-operations-result", "infraName", "${infraName}", "operationId", "${operationId}"})
    @RequestMapping("/infras/operations/result")
    @ResponseBody
    public DamOperationResult getOperationResult(HttpServletRequest req,
                                                 @RequestParam String infraName,
                                                 @RequestParam String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            return extractOperationResult(miraOperationsRegistry.getMandatory(infraName, operationId));
        }
    }

    /**
     * Agent-read variant of getOperationResult; the operation is looked up under that agent.
     */
    @AuditedCall({"msgType", "mira-agent-operations-result", "infraName", "${infraName}", "agentId", "${agentId}", "operationId", "${operationId}"})
    @RequestMapping("/agents/operations/result")
    @ResponseBody
    public DamOperationResult getOperationResultForAgent(HttpServletRequest req,
                                                         @RequestParam String infraName,
                                                         @RequestParam String agentId,
                                                         @RequestParam String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            return extractOperationResult(miraOperationsRegistry.getMandatoryForAgent(infraName, agentId, operationId));
        }
    }

    /**
     * Infra log listing needs infra write; the listing runs after the transaction closes.
     */
    @AuditedCall({"msgType", "mira-infra-logs-list", "infraName", "${infraName}"})
    @RequestMapping("/infras/logs/list")
    @ResponseBody
    public List<LogsService.LogDesc> listInfraLogs(HttpServletRequest req,
                                                   @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        return miraLogsService.listInfraLogs(infraName);
    }

    /**
     * Returns a SmartLogTail of one infra log file, read after the permission check.
     */
    @AuditedCall({"msgType", "mira-infra-logs-get", "infraName", "${infraName}", "logFileName", "${logFileName}"})
    @RequestMapping("/infras/logs/get")
    @ResponseBody
    public SmartLogTail getInfraLog(HttpServletRequest req,
                                    @RequestParam String infraName,
                                    @RequestParam String logFileName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        return miraLogsService.getInfraLog(infraName, logFileName);
    }

    /**
     * Writes the log straight to the response stream; like the other log stream and zip endpoints,
     * it resolves the user with getMandatoryUserNoXSRF.
     */
    @AuditedCall({"msgType", "mira-infra-logs-stream", "infraName", "${infraName}", "logFileName", "${logFileName}"})
    @RequestMapping("/infras/logs/stream")
    public void streamInfraLog(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String infraName,
                               @RequestParam String logFileName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        miraLogsService.streamInfraLog(resp.getOutputStream(), infraName, logFileName);
    }

    @AuditedCall({"msgType", "mira-infra-logs-all-zip", "infraName", "${infraName}"})
    @RequestMapping("/infras/logs/all-zip")
    public void getAllInfraLogsZip(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam String infraName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // The header goes out before the body is written, since headers cannot change once the
        // servlet response is committed; infra "prod" downloads as mira-prod-infra-logs.zip.
        resp.setHeader("Content-Disposition",
                String.format("attachment; filename=\"mira-%s-infra-logs.zip\"", infraName));
        miraLogsService.getAllInfraLogsZip(resp.getOutputStream(), infraName);
    }

    /**
     * Agent log listing needs only agent read, unlike the infra logs.
     */
    @AuditedCall({"msgType", "mira-agent-logs-list", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/agents/logs/list")
    @ResponseBody
    public List<LogsService.LogDesc> listAgentLogs(HttpServletRequest req,
                                                   @RequestParam String infraName,
                                                   @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        return miraLogsService.listAgentLogs(infraName, agentId);
    }

    /**
     * Returns a SmartLogTail of one agent log file after an agent read check.
     */
    @AuditedCall({"msgType", "mira-agent-logs-get", "infraName", "${infraName}", "agentId", "${agentId}", "logFileName", "${logFileName}"})
    @RequestMapping("/agents/logs/get")
    @ResponseBody
    public SmartLogTail getAgentLog(HttpServletRequest req,
                                    @RequestParam String infraName,
                                    @RequestParam String agentId,
                                    @RequestParam String logFileName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        return miraLogsService.getAgentLog(infraName, agentId, logFileName);
    }

    /**
     * Streams one agent log file to the response after an agent read check, with the user resolved
     * by getMandatoryUserNoXSRF.
     */
    @AuditedCall({"msgType", "mira-agent-logs-stream", "infraName", "${infraName}", "agentId", "${agentId}", "logFileName", "${logFileName}"})
    @RequestMapping("/agents/logs/stream")
    public void streamAgentLog(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String infraName,
                               @RequestParam String agentId,
                               @RequestParam String logFileName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        miraLogsService.streamAgentLog(resp.getOutputStream(), infraName, agentId, logFileName);
    }

    @AuditedCall({"msgType", "mira-agent-logs-all-zip", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/agents/logs/all-zip")
    public void getAllAgentLogsZip(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam String infraName,
                                   @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        // Set before the zip is written; infra "prod" and agent "a1" give
        // mira-prod-a1-agent-logs.zip.
        resp.setHeader("Content-Disposition",
                String.format("attachment; filename=\"mira-%s-%s-agent-logs.zip\"", infraName, agentId));
        miraLogsService.getAllAgentLogsZip(resp.getOutputStream(), infraName, agentId);
    }

    /**
     * Needs infra write; the operation is loaded in the read transaction and aborted after it
     * closes.
     */
    @AuditedCall({"msgType", "mira-infra-operations-abort", "infraName", "${infraName}", "operationId", "${operationId}"})
    @RequestMapping(value = "/infras/operations/abort", method = RequestMethod.POST)
    @ResponseBody
    public void abortOperation(HttpServletRequest req, @RequestParam String infraName, @RequestParam String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        DamOperation operation;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            operation = miraOperationsRegistry.getMandatory(infraName, operationId);
        }
        abortOperationInternal(authCtx, operation);
    }

    /**
     * Aborting through the agent path needs agent admin, stricter than the agent read needed to
     * view the operation.
     */
    @AuditedCall({"msgType", "mira-agent-operations-abort", "infraName", "${infraName}", "agentId", "${agentId}", "operationId", "${operationId}"})
    @RequestMapping(value = "/agents/operations/abort", method = RequestMethod.POST)
    @ResponseBody
    public void abortOperationForAgent(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String agentId,
                                       @RequestParam String operationId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        DamOperation operation;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            operation = miraOperationsRegistry.getMandatoryForAgent(infraName, agentId, operationId);
        }
        abortOperationInternal(authCtx, operation);
    }

    private void applyPostCommitInfraSave(AbstractMiraInfra infra) {
        try {
            miraExecutionConcurrencyService.updateInfraConcurrency(infra.name, infra.getMaxParallelOperations());
            miraSchedulerService.refreshInfraSchedule(infra);
        } catch (Exception e) {
            logger.errorV(e, "Failed to refresh MIRA runtime state after saving infra %s", infra.name);
        }
    }

    private void initializeNewInfraPermissions(AbstractMiraInfra infra, DSSAuthCtx authCtx) throws DKUSecurityException {
        if (infra.permissions == null) {
            infra.permissions = new ArrayList<>();
        }
        if (infra.defaultAgentPermissions == null) {
            infra.defaultAgentPermissions = new ArrayList<>();
        }
        String creatorLogin = authCtx.getAssociatedDSSUserMand();
        boolean creatorAlreadyAdmin = false;
        for (BasePermissions.PermissionItem permission : infra.permissions) {
            if (permission == null || !creatorLogin.equals(permission.user)) {
                continue;
            }
            permission.admin = true;
            permission.write = true;
            permission.read = true;
            creatorAlreadyAdmin = true;
        }
        if (!creatorAlreadyAdmin) {
            infra.permissions.add(BasePermissions.PermissionItem.ofUser(creatorLogin, true, true, true));
        }
    }

    private void applyPostCommitInfraDelete(String infraName) {
        try {
            miraSchedulerService.unscheduleInfra(infraName);
        } catch (Exception e) {
            logger.errorV(e, "Failed to unschedule MIRA infra %s", infraName);
        }
        try {
            miraExecutionConcurrencyService.cleanupInfra(infraName);
        } catch (Exception e) {
            logger.errorV(e, "Failed to cleanup MIRA concurrency state for infra %s", infraName);
        }
        try {
            miraOperationsRegistry.cleanupInfra(infraName);
        } catch (Exception e) {
            logger.errorV(e, "Failed to cleanup MIRA operations registry for infra %s", infraName);
        }
        try {
            if (MiraFilesAndDirectories.getInfraDataDirectory(infraName).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getInfraDataDirectory(infraName));
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete MIRA data for infra %s", infraName);
        }
        try {
            if (MiraFilesAndDirectories.getInfraLogsDirectory(infraName).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getInfraLogsDirectory(infraName));
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete MIRA logs for infra %s", infraName);
        }
    }

    private void applyPostCommitAgentDelete(String infraName, String agentId) {
        try {
            miraOperationsRegistry.cleanupAgent(infraName, agentId);
        } catch (Exception e) {
            logger.errorV(e, "Failed to cleanup MIRA operations for agent %s/%s", infraName, agentId);
        }
        try {
            if (MiraFilesAndDirectories.getAgentDataDirectory(infraName, agentId).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getAgentDataDirectory(infraName, agentId));
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete MIRA data for agent %s/%s", infraName, agentId);
        }
        try {
            if (MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId));
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete MIRA logs for agent %s/%s", infraName, agentId);
        }
    }

    /**
     * Builds the current status rows: only log fetch and platform metrics fetch operations whose
     * agent is readable come from the loop, so an infra scan adds no row; the canary run is added
     * separately after filtering. With readable {a}, a log fetch on "a" is kept and one on "b" is
     * dropped.
     */
    private List<CurrentOperationStatus> getReadableCurrentOperationStatuses(String infraName, Set<String> readableAgentIds) {
        List<CurrentOperationStatus> statuses = new ArrayList<>();
        for (DamOperation operation : miraOperationsRegistry.listForInfra(infraName, true)) {
            if (operation instanceof DamLogFetchOperation logFetchOperation && readableAgentIds.contains(logFetchOperation.agentId)) {
                statuses.add(toCurrentOperationStatus(logFetchOperation, logFetchOperation.agentId, null));
            } else if (operation instanceof DamOperationalMetricsFetchOperation operationalMetricsFetchOperation
                    && readableAgentIds.contains(operationalMetricsFetchOperation.agentId)) {
                statuses.add(toCurrentOperationStatus(operationalMetricsFetchOperation,
                        operationalMetricsFetchOperation.agentId, null));
            }
        }
        CurrentOperationStatus currentCanaryRunStatus = getReadableCurrentCanaryRunStatus(infraName, readableAgentIds);
        if (currentCanaryRunStatus != null) {
            statuses.add(currentCanaryRunStatus);
        }
        return statuses;
    }

    /**
     * Returns null when the caller can read no agent, when no canary run with a report is current,
     * or when none of its selected agents is readable, so the caller gets no canary row about
     * agents they cannot see.
     */
    private @Nullable CurrentOperationStatus getReadableCurrentCanaryRunStatus(String infraName, Set<String> readableAgentIds) {
        if (readableAgentIds.isEmpty()) {
            return null;
        }
        DamCanaryRunOperation operation = miraOperationsRegistry.getCurrentCanaryRunOperationSnapshot(infraName, true);
        if (operation == null || operation.report == null) {
            return null;
        }
        DamCanaryRunResult readableReport = filterCanaryRunReport(operation.report, readableAgentIds);
        if (readableReport.selectedAgentIds.isEmpty()) {
            return null;
        }
        return toCurrentOperationStatus(operation, null, readableReport);
    }

    /**
     * Builds a new report that copies the header fields and filters each id list, leaving the
     * registry's report untouched.
     */
    private DamCanaryRunResult filterCanaryRunReport(DamCanaryRunResult report, Set<String> readableAgentIds) {
        DamCanaryRunResult filteredReport = new DamCanaryRunResult();
        filteredReport.operationId = report.operationId;
        filteredReport.infraName = report.infraName;
        filteredReport.operationStatus = report.operationStatus;
        filteredReport.triggerType = report.triggerType;
        filteredReport.queuedTimestamp = report.queuedTimestamp;
        filteredReport.startTimestamp = report.startTimestamp;
        filteredReport.endTimestamp = report.endTimestamp;
        filteredReport.maxParallelQueries = report.maxParallelQueries;
        filteredReport.selectedAgentIds = filterReadableAgentIds(report.selectedAgentIds, readableAgentIds);
        filteredReport.runningAgentIds = filterReadableAgentIds(report.runningAgentIds, readableAgentIds);
        filteredReport.successfulAgentIds = filterReadableAgentIds(report.successfulAgentIds, readableAgentIds);
        filteredReport.failedAgentIds = filterReadableAgentIds(report.failedAgentIds, readableAgentIds);
        return filteredReport;
    }

    /**
     * A null list counts as empty; kept ids stay in their original order.
     */
    private List<String> filterReadableAgentIds(List<String> agentIds, Set<String> readableAgentIds) {
        List<String> filteredAgentIds = new ArrayList<>();
        for (String agentId : agentIds == null ? List.<String>of() : agentIds) {
            if (readableAgentIds.contains(agentId)) {
                filteredAgentIds.add(agentId);
            }
        }
        return filteredAgentIds;
    }

    /**
     * The future history key and error message are copied only when agentId is given, so a canary
     * status row leaves them null.
     */
    private CurrentOperationStatus toCurrentOperationStatus(DamOperation operation, @Nullable String agentId, @Nullable DamCanaryRunResult report) {
        CurrentOperationStatus status = new CurrentOperationStatus();
        status.operationId = operation.operationId;
        status.infraName = operation.infraName;
        status.type = getOperationType(operation);
        status.status = operation.status;
        status.agentId = agentId;
        status.queuedTimestamp = operation.queuedTimestamp;
        status.startTimestamp = operation.startTimestamp;
        status.endTimestamp = operation.endTimestamp;
        if (agentId != null) {
            status.futureHistoryKey = operation.futureHistoryKey;
            status.errorMessage = operation.errorMessage;
        }
        status.report = report;
        return status;
    }

    /**
     * Maps each operation class to its type string; any other class throws
     * IllegalArgumentException.
     */
    private String getOperationType(DamOperation operation) {
        if (operation instanceof DamInfraScanOperation) {
            return "infra-scan";
        }
        if (operation instanceof DamCanaryRunOperation) {
            return "canary-run";
        }
        if (operation instanceof DamLogFetchOperation) {
            return "log-fetch";
        }
        if (operation instanceof DamOperationalMetricsFetchOperation) {
            return "operational-metrics-fetch";
        }
        throw new IllegalArgumentException("Unsupported DAM operation class: " + operation.getClass().getName());
    }

    /**
     * Returns the report of a known operation type, or null for any other class.
     */
    private DamOperationResult extractOperationResult(DamOperation operation) {
        if (operation instanceof DamInfraScanOperation infraScanOperation) {
            return infraScanOperation.report;
        }
        if (operation instanceof DamCanaryRunOperation canaryRunOperation) {
            return canaryRunOperation.report;
        }
        if (operation instanceof DamLogFetchOperation logFetchOperation) {
            return logFetchOperation.report;
        }
        if (operation instanceof DamOperationalMetricsFetchOperation operationalMetricsFetchOperation) {
            return operationalMetricsFetchOperation.report;
        }
        return null;
    }

    /**
     * Null entries are skipped; the first DISCOVERED or MANAGED agent returns true, and an agent
     * with a null state does not count.
     */
    private boolean hasNonDeletableAgents(String infraName) throws Exception {
        List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infraName);
        for (KnownAgent agent : agents) {
            if (agent == null) {
                continue;
            }
            if (agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the operation is QUEUED or RUNNING. When the future history has a job id
     * for it, that job is aborted first; the registry is then asked to abort the operation. Only
     * when the registry reports the abort is the runtime status of a log fetch or metrics fetch
     * set to ABORTED, the log fetch with the current time.
     */
    private void abortOperationInternal(AuthCtx authCtx, DamOperation operation) throws Exception {
        if (operation.status != DamOperationStatus.QUEUED && operation.status != DamOperationStatus.RUNNING) {
            return;
        }
        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        boolean aborted;
        if (item != null && !StringUtils.isBlank(item.jobId)) {
            futureService.abort(item.jobId, authCtx);
            aborted = miraOperationsRegistry.abortCurrentOperation(operation.infraName, operation.operationId, "DAM operation aborted");
        } else {
            aborted = miraOperationsRegistry.abortCurrentOperation(operation.infraName, operation.operationId, "DAM operation aborted");
        }
        if (aborted && operation instanceof DamLogFetchOperation logFetchOperation) {
            miraAgentRuntimeStatusService.updateLogFetchStatus(
                    operation.infraName,
                    logFetchOperation.agentId,
                    DamOperationStatus.ABORTED,
                    System.currentTimeMillis()
            );
        } else if (aborted && operation instanceof DamOperationalMetricsFetchOperation metricsFetchOperation) {
            miraAgentRuntimeStatusService.updateOperationalMetricsFetchStatus(metricsFetchOperation, DamOperationStatus.ABORTED);
        }
    }

    /**
     * Packs the operation, its future response and the attached flag from any of the launch
     * records into one response.
     */
    private <T> DamOperationStartResponse<T> toStartResponse(DamOperation operation,
                                                             FutureResponse<T> futureResponse,
                                                             boolean attachedToExistingOperation) {
        DamOperationStartResponse<T> response = new DamOperationStartResponse<>();
        response.operation = operation;
        response.futureResponse = futureResponse;
        response.attachedToExistingOperation = attachedToExistingOperation;
        return response;
    }

    /**
     * Static logger used by the handlers above; being static, it is set when the class
     * initializes, before any handler runs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.controller");

    /**
     * Needs agent admin; the fetch is queued after the read transaction, and the response says
     * whether it joined an operation already running.
     */
    @AuditedCall({"msgType", "mira-agent-log-fetch", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/log-fetch/run", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<Void> runLogFetch(@NonNull HttpServletRequest req,
                                                       @RequestParam @NonNull String infraName,
                                                       @RequestParam @NonNull String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
        }
        LogFetchService.FetchLaunch launch = logFetchService.queueLogFetch(authCtx, infraName, agentId);
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    /**
     * Same flow as runLogFetch for platform metrics on one agent.
     */
    @AuditedCall({"msgType", "mira-agent-operational-metrics-fetch", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/operational-health/fetch", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<Void> fetchOperationalMetrics(@NonNull HttpServletRequest req,
                                                                    @RequestParam @NonNull String infraName,
                                                                    @RequestParam @NonNull String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
        }
        OperationalMetricsFetchService.FetchLaunch launch = operationalMetricsFetchService
                .queueOperationalMetricsFetch(authCtx, infraName, agentId);
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    /**
     * Needs agent admin; projectKey is optional and passed as null when absent.
     */
    @AuditedCall({"msgType", "mira-agent-log-fetch-setup-info", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/agents/log-fetch/setup-info")
    @ResponseBody
    public LogFetchDatasetSetupService.LogFetchSetupInfo getLogFetchSetupInfo(@NonNull HttpServletRequest req,
                                                                              @RequestParam @NonNull String infraName,
                                                                              @RequestParam @NonNull String agentId,
                                                                              @RequestParam(required = false) @Nullable String projectKey) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
        }
        return logFetchDatasetSetupService.getSetupInfo(authCtx, infraName, agentId, projectKey);
    }

    /**
     * Creates a log fetch dataset for one agent. The permissions that grant admin are reused to
     * build the returned head; setup runs after the read transaction, and partitioning defaults to
     * NONE.
     */
    @AuditedCall({"msgType", "mira-agent-log-fetch-setup", "infraName", "${infraName}", "agentId", "${agentId}", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "connectionName", "${connectionName}", "partitioningTimeDimension", "${partitioningTimeDimension}"})
    @RequestMapping(value = "/agents/log-fetch/setup", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead setupLogFetchDataset(@NonNull HttpServletRequest req,
                                               @RequestParam @NonNull String infraName,
                                               @RequestParam @NonNull String agentId,
                                               @RequestParam @NonNull String projectKey,
                                               @RequestParam @NonNull String datasetName,
                                               @RequestParam @NonNull String connectionName,
                                               @RequestParam(required = false, defaultValue = "NONE")
                                               InteractionLoggingDatasetHelper.@NonNull PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgentPermissions permissions;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.admin) {
                throw new UnauthorizedException("You may not administer this DAM agent", "mira-agent-admin-denied");
            }
        }
        KnownAgent updatedAgent = logFetchDatasetSetupService.setupDataset(authCtx, infraName, agentId, projectKey,
                datasetName, connectionName, partitioningTimeDimension);
        return knownAgentHeadService.get(authCtx, infra, updatedAgent, permissions);
    }
}
