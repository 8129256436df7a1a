/*
 * Serves the /api/mira endpoints for Agent Management: platforms (infras), their agents, tags,
 * favorites, uptime metrics, logs and background operations. Most handlers first call
 * AgentManagementUtils.failIfNotAgentManagement, then authenticate and check platform or agent
 * permissions inside a short read or write transaction, and often run the slower service work only
 * after that transaction has closed. Writes go through an RWTransaction whose onPostCommit
 * callbacks append agent history, refresh schedules or remove files only once the commit has
 * succeeded. Long-running work such as scans, uptime tests, log fetches and reviews is started
 * through services that return a DamOperationStartResponse, and the operation endpoints read,
 * localize, filter and abort those operations through MiraOperationsRegistry. Read responses are
 * trimmed to what the caller may see, mostly by matching agent ids against the set of agents
 * readable by that caller.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.i18n.UserLocaleAware;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.AgentFetchPostActionsService;
import com.daltetra.dip.mira.AutomaticAgentMonitoringService;
import com.daltetra.dip.mira.CanaryRunService;
import com.daltetra.dip.mira.ConversationKPIHistoryService;
import com.daltetra.dip.mira.InfraScanService;
import com.daltetra.dip.mira.KnownAgentHead;
import com.daltetra.dip.mira.KnownAgentHeadService;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.KnownAgentsGlobalConfig;
import com.daltetra.dip.mira.LogFetchService;
import com.daltetra.dip.mira.MiraAgentInventoryService;
import com.daltetra.dip.mira.MiraAgentMassActionsService;
import com.daltetra.dip.mira.MiraAgentReviewService;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusService;
import com.daltetra.dip.mira.MiraAgentSummary;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraCreditsManagementService;
import com.daltetra.dip.mira.MiraExecutionConcurrencyService;
import com.daltetra.dip.mira.MiraExternalAgentService;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraInfraNameGenerator;
import com.daltetra.dip.mira.MiraInfraOverviewService;
import com.daltetra.dip.mira.MiraInfraPermissions;
import com.daltetra.dip.mira.MiraInfraSummary;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraManagedFlowSetupService;
import com.daltetra.dip.mira.MiraOperationMessageService;
import com.daltetra.dip.mira.MiraOperationsRegistry;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraRiskAlertAssociationService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MiraScopedAgentResolver;
import com.daltetra.dip.mira.MiraTagService;
import com.daltetra.dip.mira.MiraTelemetryAndUptimeResetService;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.MonitoringSetupParams;
import com.daltetra.dip.mira.OperationalMetricsFetchService;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryContext;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListResponse;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.history.AgentHistoryReadService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.AgentProviderUrlBuilder;
import com.daltetra.dip.mira.infras.DiscoveryScopePreview;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraInfraScanner;
import com.daltetra.dip.mira.infras.daltetra.DaltetraScopeOptions;
import com.daltetra.dip.mira.infras.n8n.N8NMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.mira.operations.DamAgentReviewsOperation;
import com.daltetra.dip.mira.operations.DamAgentReviewsResult;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamDatasetBuildOperation;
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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;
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
     * Key prefix for the data storage project that createInfra can create. The candidate platform
     * name is upper-cased with hyphens turned into underscores and appended to it, so candidate
     * "sales-bot" gives the base key "DATA_STORAGE_SALES_BOT", which is then handed to
     * projectsService.getAvailableProjectKey.
     */
    private static final String DATA_STORAGE_PROJECT_KEY_PREFIX = "DATA_STORAGE_";
    /**
     * Display name prefix for that project, followed by the platform display name; a platform
     * shown as "Sales" gets a project named "Data Storage - Sales".
     */
    private static final String DATA_STORAGE_PROJECT_NAME_PREFIX = "Data Storage - ";

    /**
     * Per-user interest store used for starred agents: starAgent writes entries of the MIRA_AGENT
     * non-taggable type and listAgentFavorites reads them back.
     */
    @Autowired
    private InterestsInternalDB interestsInternalDB;

    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private MiraInfrasDAO infrasDAO;

    /**
     * Agent store keyed by platform name and agent id. Two write handlers, saveAgent and
     * saveAgentReviewConfiguration, load the same agent twice: once with getMandatory as the
     * object to change and save, and once with getMandatoryUnsafe as the before-state for
     * validation and history.
     */
    @Autowired
    private MiraAgentsDAO agentsDAO;
    
    @Autowired
    private MiraAgentReviewService miraAgentReviewService;

    @Autowired
    private MiraExternalAgentService miraExternalAgentService;

    @Autowired
    private DatasetsDAO datasetsDAO;
    
    @Autowired
    private InfraScanService infraScanService;
    
    @Autowired
    private AutomaticAgentMonitoringService automaticAgentMonitoringService;
    
    @Autowired
    private MiraAgentMassActionsService massActionsService;

    @Autowired
    private ConversationKPIHistoryService conversationKPIHistoryService;

    @Autowired
    private LogFetchService logFetchService;

    @Autowired
    private MiraManagedFlowSetupService miraManagedFlowSetupService;

    @Autowired
    private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;

    @Autowired
    private CanaryRunService canaryRunService;

    @Autowired
    private OperationalMetricsFetchService operationalMetricsFetchService;

    /**
     * Registry of operations per platform. The operation listing, page, lookup and abort handlers
     * below all read through it, and abortOperationInternal asks it to mark an operation as
     * aborted.
     */
    @Autowired
    private MiraOperationsRegistry miraOperationsRegistry;

    @Autowired
    private AgentFetchPostActionsService agentFetchPostActionsService;

    @Autowired
    private MiraExecutionConcurrencyService miraExecutionConcurrencyService;

    @Autowired
    private MiraAgentsService miraAgentsService;

    @Autowired
    private MiraInfrasService miraInfrasService;

    @Autowired
    private MiraSchedulerService miraSchedulerService;

    @Autowired
    private MiraScopedAgentResolver scopedAgentResolver;

    @Autowired
    private MiraAgentInventoryService inventoryService;

    @Autowired
    private MiraAgentRiskService miraAgentRiskService;

    @Autowired
    private MiraRiskAlertAssociationService riskAlertAssociationService;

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
    private UsersService usersService;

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
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private MiraUptimeService miraUptimeService;

    @Autowired
    private MiraCreditsManagementService miraCreditsManagementService;

    @Autowired
    private AlertConfigurationReconciliationService alertConfigurationReconciliationService;

    @Autowired
    private MiraSettingsService miraSettingsService;

    @Autowired
    private MiraInfraOverviewService miraInfraOverviewService;

    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;

    @Autowired
    private AgentHistoryReadService agentHistoryReadService;

    @Autowired
    private MiraOperationMessageService miraOperationMessageService;

    @Autowired
    private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Platform-level telemetry fetch settings, returned from an agent-scoped endpoint. Every value
     * is copied from the platform by fromInfra, so two agents of the same platform get identical
     * settings.
     */
    public static class MiraAgentInfraFetchSettings {
        public String defaultProjectKey;
        public boolean periodicFetchEnabled;
        public AbstractMiraInfra.PeriodicInfraScheduleMode periodicFetchScheduleMode;
        public Integer periodicFetchFrequencyMinutes;
        public String periodicFetchCronExpression;

        /**
         * The frequency and cron fields come from the OrNull getters and so may be null, for
         * example when the schedule mode in use does not rely on that field.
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
     * Wrapper that lets the URL endpoint return a JSON object even when no URL applies; url is
     * null in each of the fallback cases of getDaltetraInfrastructureUrl.
     */
    @UIModel
    public static class DaltetraInfrastructureUrlResponse {
        public @Nullable String url;

        private DaltetraInfrastructureUrlResponse(@Nullable String url) {
            this.url = url;
        }
    }

    @AuditedCall({
        "msgType",
        "agent-management-conversation-kpi-history-rebuild",
        "agentId",
        "${agentId}"
    })
    @RequestMapping(value = "/agents/business-kpis/rebuild-history", method = RequestMethod.POST)
    @ResponseBody
    public ConversationKPIHistoryService.RebuildResult rebuildConversationKPIHistory(HttpServletRequest req,
                                                                                      @RequestParam String infraName,
                                                                                      @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        // Authentication and the admin check run inside a short read transaction that is closed
        // before the rebuild starts, so the rebuild does not hold it.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
        }
        // Reached only after checkAgentAdmin has passed for this platform and agent; this service
        // call is given no permission check of its own here, so the check above must stay in front
        // of it.
        return conversationKPIHistoryService.rebuild_PermissionsUnchecked(authCtx, infraName, agentId);
    }

    @AuditedCall({
        "msgType", "agent-management-infras-list"
    })
    @RequestMapping("/infras/list")
    @ResponseBody
    public List<MiraInfraSummary> listInfras(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Keeps platforms by name, in listing order, so that each summary can be paired back with
        // its platform after the read transaction has closed.
        Map<String, AbstractMiraInfra> infrasByName = new LinkedHashMap<>();
        DSSAuthCtx authCtx;
        List<MiraInfraSummary> summaries;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            List<AbstractMiraInfra> infras = infrasDAO.listUnsafe();
            // The summary list is whatever the permission service builds for this caller from all
            // stored platforms; the loop below fills the name map from the full list, skipping
            // null entries.
            summaries = miraPermissionsService.toInfraSummaries(authCtx, infras);
            for (AbstractMiraInfra infra : infras) {
                if (infra != null) {
                    infrasByName.put(infra.name, infra);
                }
            }
        }

        // Overviews are populated one platform at a time and outside the read transaction.
        for (MiraInfraSummary summary : summaries) {
            AbstractMiraInfra infra = infrasByName.get(summary.name);
            // A summary whose name matches no loaded platform is returned unchanged, without an
            // overview.
            if (infra == null) {
                continue;
            }
            // A failing overview is logged as a warning and skipped, so one platform that cannot
            // be described does not fail the whole listing; that summary is returned without its
            // overview.
            try {
                miraInfraOverviewService.populate(authCtx, infra, summary);
            } catch (Exception e) {
                logger.warnV(e, "Could not populate the overview for Agent Management infrastructure %s", summary.name);
            }
        }
        return summaries;
    }

    @AuditedCall({
        "msgType", "agent-management-infra-get",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/get")
    @ResponseBody
    public Object getInfra(HttpServletRequest req, @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            // Any platform reader passes this check. Only callers with admin rights on the
            // platform are then reloaded through getMandatory; other readers receive the object
            // loaded by getMandatoryUnsafe.
            miraPermissionsService.checkInfraRead(authCtx, infra);
            if (miraPermissionsService.getInfraPermissions(authCtx, infra).admin) {
                infra = infrasDAO.getMandatory(infraName);
            }
        }
        // toInfraResponse shapes the returned object for this caller, and runs after the read
        // transaction has closed.
        return miraPermissionsService.toInfraResponse(authCtx, infra);
    }

    /**
     * Resolves the infrastructure-level UI URL available to any MIRA platform reader.
     * <p>
     * Daltetra infrastructures expose the Daltetra URL configured on their referenced connection. The URL is
     * returned even when the connection is not readable by the current user; only its configured
     * URL is exposed, never the connection id or metadata.
     */
    @AuditedCall({
        "msgType", "agent-management-infra-daltetra-url-get",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/infras/daltetra/url/get", method = RequestMethod.GET)
    @ResponseBody
    public DaltetraInfrastructureUrlResponse getDaltetraInfrastructureUrl(HttpServletRequest req,
                                                                        @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            // Non-Daltetra platforms, a blank connection name and any connection that is not a
            // remote DSS node all give a null URL instead of an error.
            if (!(infra instanceof DaltetraDamInfra daltetraInfra)) {
                return new DaltetraInfrastructureUrlResponse(null);
            }
            // trimToNull turns null, empty and whitespace-only names into null, so "  " gives null
            // and " conn1 " gives "conn1".
            String connectionName = StringUtils.trimToNull(daltetraInfra.connectionName);
            if (connectionName == null) {
                return new DaltetraInfrastructureUrlResponse(null);
            }
            // The connection is loaded with the internal admin context rather than the caller's,
            // so whether a URL comes back does not depend on the caller's own rights on that
            // connection.
            DSSConnection connection = connectionsDAO.getConnectionUnsafeUnexpanded(DSSAuthCtx.internalAdminAuth(), connectionName);
            if (connection instanceof RemoteDSSNodeConnection remoteDSSConnection) {
                // Only the url parameter of a RemoteDSSNodeConnection is read;
                // AgentProviderUrlBuilder.daltetraBaseUrl derives the returned value from it, and
                // any other connection class falls through to a null URL below.
                return new DaltetraInfrastructureUrlResponse(AgentProviderUrlBuilder.daltetraBaseUrl(remoteDSSConnection.params.url));
            }
            return new DaltetraInfrastructureUrlResponse(null);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-infra-next-scheduled-runs-get",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/next-scheduled-runs/get")
    @ResponseBody
    public MiraSchedulerService.NextScheduledRuns getNextScheduledRuns(
            HttpServletRequest req,
            @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraRead(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // The scheduler is queried after the read transaction closes and receives only the
        // platform name, not the loaded platform.
        return miraSchedulerService.getNextScheduledRuns(infraName);
    }

    @RequestMapping(value = "/infras/dataset-connection/check", method = RequestMethod.GET)
    @ResponseBody
    public MiraInfrasService.DatasetConnectionCheck checkInfraDatasetConnection(HttpServletRequest req,
                                                                                @RequestParam(required = false) String infraName,
                                                                                @RequestParam(required = false) String connectionName,
                                                                                @RequestParam(required = false) String runAsUserLogin) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // A blank infraName means the check is made for a platform that does not exist yet, so
            // the caller needs the create permission; for a named platform the caller must be its
            // admin.
            if (StringUtils.isBlank(infraName)) {
                if (!miraPermissionsService.canCreateInfra(authCtx)) {
                    throw new UnauthorizedException(
                            "You may not create Agent Management platforms",
                            "agent-management-platform-create-denied");
                }
            } else {
                miraPermissionsService.checkInfraAdmin(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            }
            // The check runs inside the read transaction, and the platform name, connection name
            // and run-as login are passed on as received, nulls included.
            return miraInfrasService.checkDatasetConnection(authCtx,
                                                            infraName,
                                                            connectionName,
                                                            runAsUserLogin);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-infra-create",
        "infraDisplayName", "${infraDisplayName}",
        "createDataStorageProject", "${createDataStorageProject}"
    })
    @RequestMapping(value = "/infras/create", method = RequestMethod.POST)
    @ResponseBody
    public AbstractMiraInfra createInfra(HttpServletRequest req,
                                         @RequestParam String infraDisplayName,
                                         @RequestParam String infra,
                                         @RequestParam(required = false, defaultValue = "false") boolean createDataStorageProject) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The JSON body is parsed into its concrete AbstractMiraInfra subtype before anything
        // else, and n8n platforms are refused right away, before any scope normalisation or
        // permission check.
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        Preconditions.checkArgument(!(parsed instanceof N8NMiraInfra),
                "Creating n8n platforms is not supported");
        // Daltetra scope lists are validated and normalised before anything is persisted.
        normalizeDaltetraScope(parsed);
        // The display name comes from its own request parameter, not from the JSON, and is
        // trimmed; blank input becomes null and fails the check on the next line.
        parsed.displayName = StringUtils.trimToNull(infraDisplayName);
        Preconditions.checkArgument(parsed.displayName != null, "Platform display name is required");
        // Picking an existing project and asking for a new one are exclusive: with
        // createDataStorageProject true, the submitted defaultProjectKey must be blank.
        Preconditions.checkArgument(!createDataStorageProject || StringUtils.isBlank(parsed.defaultProjectKey),
                                    "A data storage project cannot be selected and created automatically at the same time");
        // The base name is derived once from the display name; the loop below only varies the
        // sequence number appended to it.
        String baseName = MiraInfraNameGenerator.buildBaseName(parsed.displayName);
        DSSAuthCtx authCtx;
        // Both permission checks run in a read transaction before any write; creating the storage
        // project also needs the caller's right to create projects.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!miraPermissionsService.canCreateInfra(authCtx)) {
                throw new UnauthorizedException(
                        "You may not create new Agent Management platforms",
                        "agent-management-platform-create-denied");
            }
            if (createDataStorageProject && !authCtx.getPermissions().mayCreateProjects()) {
                throw new UnauthorizedException(
                        "You may not create projects",
                        "agent-management-data-storage-project-create-denied");
            }
        }

        // The target folder for the new project is looked up only when a project will be created,
        // and outside any transaction.
        String dataStorageProjectFolderId = createDataStorageProject
                ? projectFoldersService.getDefaultProjectFolderSummary_Unsafe_NT(authCtx, "ROOT").id
                : null;

        String createdDataStorageProjectKey = null;
        // Candidate names are tried with sequence numbers 1, 2, 3 and so on until one is free; if
        // the candidates built for 1 and 2 already exist, the third pass uses 3.
        int sequenceNumber = 1;
        while (true) {
            String candidateName = MiraInfraNameGenerator.buildCandidateName(baseName, sequenceNumber);
            String availableDataStorageProjectKey = null;
            if (createDataStorageProject) {
                // For candidate "sales-bot-2" the base key is "DATA_STORAGE_SALES_BOT_2"; the key
                // actually used is whatever getAvailableProjectKey returns for it, and it is
                // computed before the write transaction opens.
                String baseDataStorageProjectKey = DATA_STORAGE_PROJECT_KEY_PREFIX
                        + candidateName.toUpperCase(Locale.ROOT).replace('-', '_');
                availableDataStorageProjectKey = projectsService.getAvailableProjectKey(baseDataStorageProjectKey);
            }
            // Each attempt opens its own write transaction. The continue leaves the try block,
            // which closes that transaction without a commit before the next candidate is tried.
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                if (infrasDAO.getOrNullUnsafe(candidateName) != null) {
                    sequenceNumber++;
                    continue;
                }
                // The platform name is assigned only once the candidate is known to be free inside
                // this transaction.
                parsed.name = candidateName;

                // The project is created in the same write transaction as the platform and becomes
                // its defaultProjectKey, so both are committed by the same commit call.
                if (availableDataStorageProjectKey != null) {
                    createdDataStorageProjectKey = availableDataStorageProjectKey;
                    projectsService.create(createdDataStorageProjectKey,
                                           DATA_STORAGE_PROJECT_NAME_PREFIX + parsed.displayName,
                                           dataStorageProjectFolderId);
                    parsed.defaultProjectKey = createdDataStorageProjectKey;
                }

                miraInfrasService.create(authCtx, parsed, t);
                t.commit("Create Mira infra " + parsed.name);
            }
            // Reached only after a successful commit; an exception in the block propagates out of
            // the loop instead, and nothing from that attempt is committed.
            break;
        }
        // Version tagging of the new project runs after the commit, and exceptions from it are
        // caught by addProjectVersionTagBestEffort instead of failing the request.
        if (createdDataStorageProjectKey != null) {
            addProjectVersionTagBestEffort(authCtx, createdDataStorageProjectKey, parsed.name);
        }
        // Per-caller permissions and the two capability flags are set on the returned object after
        // the commit, so the UI can show them without another call.
        parsed.currentUserPermissions = miraPermissionsService.getInfraPermissions(authCtx, parsed);
        parsed.canaryQueriesSupported = parsed.supportsCanaryQueries();
        parsed.agentReviewsSupported = parsed.supportsAgentReviews();
        return parsed;
    }

    private void addProjectVersionTagBestEffort(AuthCtx authCtx, String projectKey, String infraName) {
        // Any exception from tagging is logged with the project key and platform name and then
        // swallowed, so the platform and project committed by createInfra stay in place.
        try {
            projectsGitService.addProjectVersionTag_NT(authCtx, projectKey);
        } catch (Exception e) {
            logger.error("Failed to add DSS version tag to data storage project " + projectKey + " created for MIRA infra " + infraName, e);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-infra-settings-save",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/infras/save", method = RequestMethod.POST)
    @ResponseBody
    public AbstractMiraInfra saveInfra(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String infra) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Unlike createInfra, the platform name here comes from the JSON and must equal the
        // infraName parameter exactly.
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        normalizeDaltetraScope(parsed);
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.name), "Platform name is required");
        Preconditions.checkArgument(parsed.name.equals(infraName), "Platform name mismatch");
        // A blank display name falls back to the platform name, so name "prod-1" with no display
        // name is saved with display name "prod-1".
        parsed.displayName = StringUtils.defaultIfBlank(parsed.displayName, parsed.name);
        DSSAuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // The save works as an upsert: a missing platform is created, which needs the create
            // permission, and an existing one is saved over after an admin check on the stored
            // version.
            AbstractMiraInfra existing = infrasDAO.getOrNullUnsafe(parsed.name);
            if (existing == null) {
                if (!miraPermissionsService.canCreateInfra(authCtx)) {
                    throw new UnauthorizedException(
                            "You may not create new Agent Management platforms",
                            "agent-management-platform-create-denied");
                }
                miraInfrasService.create(authCtx, parsed, t);
            } else {
                miraPermissionsService.checkInfraAdmin(authCtx, existing);
                // save receives both the stored and the submitted platform within the same write
                // transaction.
                miraInfrasService.save(authCtx, existing, parsed, t);
            }
            t.commit("Save Mira infra " + parsed.name);
        }
        // When the saved platform is an OpenTelemetry receiver, the trace dispatcher reloads its
        // configuration, after the commit and outside the transaction.
        if (parsed instanceof OpenTelemetryReceiverMiraInfra) {
            openTelemetryTraceDispatcher.reloadConfig();
        }
        parsed.currentUserPermissions = miraPermissionsService.getInfraPermissions(authCtx, parsed);
        parsed.canaryQueriesSupported = parsed.supportsCanaryQueries();
        parsed.agentReviewsSupported = parsed.supportsAgentReviews();

        return parsed;
    }

    @AuditedCall({
        "msgType", "agent-management-infra-periodic-operations-update",
        "infraName", "${infraName}",
        "scan", "${scan}",
        "telemetry", "${telemetry}",
        "uptimeTests", "${uptimeTests}",
        "autoMonitorNewAgents", "${autoMonitorNewAgents}"
    })
    @RequestMapping(value = "/infras/periodic-operations/update", method = RequestMethod.POST)
    @ResponseBody
    public AbstractMiraInfra updatePeriodicOperations(HttpServletRequest req,
                                                      @RequestParam String infraName,
                                                      @RequestParam boolean scan,
                                                      @RequestParam boolean telemetry,
                                                      @RequestParam boolean uptimeTests,
                                                      @RequestParam boolean autoMonitorNewAgents) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatory(infraName);
            miraPermissionsService.checkInfraAdmin(authCtx, infra);
            // Each of these checks only blocks enabling: a false flag passes on any platform type,
            // so an operation can always be switched off, while scan=true on a platform whose
            // canScan() is false is rejected.
            Preconditions.checkArgument(!scan || infra.canScan(), "Periodic scans are not available for this platform type");
            Preconditions.checkArgument(!telemetry || infra.canRunPeriodicFetches(), "Agent telemetry is not available for this platform type");
            Preconditions.checkArgument(!uptimeTests || infra.supportsCanaryQueries(), "Uptime tests are not available for this platform type");
            // Computed before the flags are overwritten, so it is true only when auto-monitoring
            // goes from false to true in this call.
            boolean newlyEnabledAutomaticMonitoring = autoMonitorNewAgents && !infra.autoEnableMonitoringForNewAgents;
            infra.periodicInfraScanEnabled = scan;
            infra.periodicFetchEnabled = telemetry;
            infra.scheduledCanaryQueriesEnabled = uptimeTests;
            infra.autoEnableMonitoringForNewAgents = autoMonitorNewAgents;
            // The dataset connection is validated only on that transition; if the validation
            // throws, the changed flags are neither saved nor committed.
            if (newlyEnabledAutomaticMonitoring) {
                miraInfrasService.validateAutomaticMonitoringDatasetConnection(authCtx, infra);
            }
            infrasDAO.save(infra);
            // The schedule is refreshed only after a successful commit; an exception there is
            // logged and does not undo the saved flags or fail the request.
            t.onPostCommit(() -> {
                try {
                    miraSchedulerService.refreshInfraSchedule(infraName);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to refresh MIRA schedule after updating periodic operations on %s", infraName);
                }
            });
            t.commit("Update periodic Mira operations on " + infraName);
        }
        // Permissions and capability flags are set after the transaction closes, on the same
        // object that was saved.
        infra.currentUserPermissions = miraPermissionsService.getInfraPermissions(authCtx, infra);
        infra.canaryQueriesSupported = infra.supportsCanaryQueries();
        infra.agentReviewsSupported = infra.supportsAgentReviews();
        return infra;
    }

    @AuditedCall({
        "msgType", "agent-management-infra-set-auto-enable-monitoring-for-new-agents",
        "infraName", "${infraName}",
        "enabled", "${enabled}"
    })
    @RequestMapping(value = "/infras/auto-enable-monitoring-for-new-agents", method = RequestMethod.POST)
    @ResponseBody
    public void setAutoEnableMonitoringForNewAgents(HttpServletRequest req,
                                                    @RequestParam String infraName,
                                                    @RequestParam boolean enabled) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            miraPermissionsService.checkInfraAdmin(authCtx, infra);
            // Same transition rule as in updatePeriodicOperations: only a change from false to
            // true triggers the dataset connection check, and unlike that handler no schedule
            // refresh follows the commit.
            boolean newlyEnabledAutomaticMonitoring = enabled && !infra.autoEnableMonitoringForNewAgents;
            infra.autoEnableMonitoringForNewAgents = enabled;
            if (newlyEnabledAutomaticMonitoring) {
                miraInfrasService.validateAutomaticMonitoringDatasetConnection(authCtx, infra);
            }
            infrasDAO.save(infra);
            t.commit("Set automatic monitoring for new Mira agents on " + infraName);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-infra-daltetra-scope-options-list",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/infras/daltetra/scope-options", method = RequestMethod.POST)
    @ResponseBody
    public DaltetraScopeOptions listDaltetraScopeOptions(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String infra) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Works on the submitted platform JSON, which may not be saved yet, so scope options can
        // be listed for settings still being edited.
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        Preconditions.checkArgument(parsed instanceof DaltetraDamInfra,
                "Platform %s is not a Daltetra platform", infraName);
        Preconditions.checkArgument(infraName.equals(parsed.name),
                "Platform name mismatch");
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The admin check uses the stored platform, while the connection check uses the
            // connection name from the submitted JSON, so the caller must be allowed to use the
            // connection about to be configured.
            miraPermissionsService.checkInfraAdmin(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            connectionsService.checkUserForConnection(authCtx,
                    ((DaltetraDamInfra) parsed).connectionName);
        }
        // The scanner is built from the submitted settings and queried after the read transaction
        // has closed.
        return new DaltetraInfraScanner(authCtx, (DaltetraDamInfra) parsed).listScopeOptions();
    }

    /**
     * Only Daltetra platforms are normalised. For other types the call does nothing.
     */
    private static void normalizeDaltetraScope(AbstractMiraInfra infra) {
        if (!(infra instanceof DaltetraDamInfra daltetraInfra)) {
            return;
        }
        // Blank tags are rejected before normalisation, which would otherwise drop them silently;
        // the check is skipped when tag selection is off or the tag list is null.
        Preconditions.checkArgument(!daltetraInfra.selectProjectTagsToScan
                        || daltetraInfra.projectTagsToScan == null
                        || daltetraInfra.projectTagsToScan.stream().allMatch(StringUtils::isNotBlank),
                "Project tags cannot be blank");
        // After these two assignments both lists are non-null, trimmed, and free of blanks and
        // duplicates, so the key check below can stream projectKeysToScan directly.
        daltetraInfra.projectKeysToScan = normalizeScopeValues(daltetraInfra.projectKeysToScan);
        daltetraInfra.projectTagsToScan = normalizeScopeValues(daltetraInfra.projectTagsToScan);
        // Key validity is checked on the trimmed values and only when project selection is on;
        // with selection off, keys that isValidProjectKey would refuse are kept as normalised.
        Preconditions.checkArgument(!daltetraInfra.selectProjectsToScan
                        || daltetraInfra.projectKeysToScan.stream().allMatch(ProjectsService::isValidProjectKey),
                "Project keys may only contain letters, digits and underscores");
    }

    private static List<String> normalizeScopeValues(List<String> values) {
        // Null becomes an empty list; otherwise each value is trimmed, nulls and blanks are
        // dropped and duplicates removed keeping first occurrence, so [" A ", "", "A", null, "B"]
        // gives ["A", "B"]. Both results are unmodifiable lists.
        return values == null ? List.of() : values.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    @AuditedCall({
        "msgType", "agent-management-infra-discovery-scope-preview",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/infras/preview-scope", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<DiscoveryScopePreview> previewScope(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String infra,
            @RequestParam(defaultValue = "false") boolean browseAll,
            @RequestParam(defaultValue = "") String resourceId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AbstractMiraInfra parsed = JSON.parse(infra, AbstractMiraInfra.class);
        // The parse result and the name are checked together, so a null parse, a blank infraName
        // and a name mismatch all give the same error.
        Preconditions.checkArgument(parsed != null
                && StringUtils.isNotBlank(infraName)
                && infraName.equals(parsed.name), "Platform name mismatch");
        Preconditions.checkArgument(parsed instanceof MiraInfraWithConnection,
                "Scope preview requires a connection");
        // Generic discovery scopes are normalised first, then the Daltetra-specific project lists
        // when the submitted platform is of that type.
        MiraInfrasService.normalizeDiscoveryScopes(parsed);
        normalizeDaltetraScope(parsed);
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra persisted = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraAdmin(authCtx, persisted);
            // The submitted JSON must be of the same concrete class as the stored platform, so a
            // preview cannot switch the platform type under an admin check made on another type.
            Preconditions.checkArgument(persisted.getClass().equals(parsed.getClass()),
                    "Platform type mismatch");
            connectionsService.checkUserForConnection(authCtx,
                    ((MiraInfraWithConnection) parsed).connectionName);
        }
        // The preview runs as a background future under the caller's auth context, and the
        // returned FutureResponse lets the UI follow its progress and fetch the result.
        return futureService.runFuture(new SimpleFutureThread<DiscoveryScopePreview>(
                authCtx, "mira-discovery-scope-preview") {
            @Override
            protected DiscoveryScopePreview compute() throws Exception {
                // The scan is started from the submitted, possibly unsaved settings, not from the
                // stored platform.
                InfraScanner scanner = parsed.startScan(authCtx);
                // An empty resourceId previews the top level and honours browseAll; any other
                // value lists the children of that resource, and browseAll is then not used.
                return StringUtils.isEmpty(resourceId)
                        ? scanner.previewScope(browseAll)
                        : scanner.previewScopeChildren(resourceId);
            }

            @Override
            public FuturePayload getPayload() {
                // The payload gives the future its type name and a readable label, and carries the
                // platform name as an extra.
                return FuturePayload
                        .newSimple("mira_discovery_scope_preview",
                                "Preview discovery scope for " + parsed.getDisplayName())
                        .withExtra("infraName", parsed.name);
            }
        }, 0L, new TypeToken<FutureResponse<DiscoveryScopePreview>>() {});
    }

    @AuditedCall({
        "msgType", "agent-management-infra-delete",
        "infraName", "${infraName}",
        "deleteAnywayIfUnsafe", "${deleteAnywayIfUnsafe}"
    })
    @RequestMapping(value = "/infras/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteInfra(HttpServletRequest req,
                            @RequestParam String infraName,
                            @RequestParam(required = false, defaultValue = "false") boolean deleteAnywayIfUnsafe) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Platform name is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            miraPermissionsService.checkInfraAdmin(authCtx, infra);
            // Deletion is refused while any agent is DISCOVERED or MANAGED unless
            // deleteAnywayIfUnsafe is set; agents in other states, or with a null state, do not
            // block it.
            if (!deleteAnywayIfUnsafe && hasNonDeletableAgents(infraName)) {
                throw new IllegalArgumentException("Platform cannot be deleted while it has agents in Discovered or Managed state");
            }
            miraInfrasService.delete(authCtx, infra, t);
            t.commit("Delete Mira infra " + infraName);
        }
    }

    @AuditedCall({"msgType", "agent-management-agents-favorites-list"})
    @RequestMapping(value = "/agents/favorites/list", method = RequestMethod.GET)
    @ResponseBody
    public List<String[]> listAgentFavorites(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Each interest objectId is the JSON array written by starAgent, so it parses back into a
        // two-element [infraName, agentId] array; the read runs after the transaction that served
        // only for authentication.
        return interestsInternalDB.getUserInterestsForNonTaggableType(authCtx.getIdentifier(), InterestsInternalDB.NonTaggableType.MIRA_AGENT).stream()
                .map(interest -> JSON.parse(interest.objectId, String[].class))
                .toList();
    }

    @AuditedCall({
        "msgType", "agent-management-agent-set-starred",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "starred", "${starred}"
    })
    @RequestMapping(value = "/agents/star", method = RequestMethod.POST)
    @ResponseBody
    public void starAgent(HttpServletRequest req,
                          @RequestParam String infraName,
                          @RequestParam String agentId,
                          @RequestParam boolean starred) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Platform name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent ID is required");
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            // Starring needs only read access to the agent, checked inside the read transaction
            // before anything is written.
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        // The object id is the JSON of [infraName, agentId], the shape listAgentFavorites parses
        // back; the starred flag is passed through unchanged, outside any transaction.
        interestsInternalDB.setNonTaggableTypeStar(authCtx.getIdentifier(),
                                                   InterestsInternalDB.NonTaggableType.MIRA_AGENT,
                                                   JSON.json(List.of(infraName, agentId)),
                                                   starred);
    }

    @AuditedCall({
        "msgType", "agent-management-agents-list",
        "infraName", "${infraName}"
    })
    @RequestMapping("/agents/list")
    @ResponseBody
    public List<MiraAgentSummary> listAgents(HttpServletRequest req,
                                             @RequestParam String infraName,
                                             @RequestParam(required = false) String agentIds) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AbstractMiraInfra infra;
        List<MiraAgentSummary> summaries;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents;
            // Without agentIds every agent of the platform is listed. With it, ids come from a
            // JSON list in first-seen order with duplicates dropped, and ids with no stored agent
            // are skipped instead of failing.
            if (agentIds == null) {
                agents = agentsDAO.listForInfraUnsafe(infraName);
            } else {
                agents = new ArrayList<>();
                List<String> requestedAgentIds = JSON.parse(agentIds, new TypeToken<List<String>>() {});
                for (String agentId : new LinkedHashSet<>(requestedAgentIds)) {
                    KnownAgent agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
                    if (agent != null) {
                        agents.add(agent);
                    }
                }
            }
            // Summaries are built inside the read transaction; global statuses are added
            // afterwards, once it has closed.
            summaries = miraAgentsService.buildSummaries(authCtx, infra, agents);
        }
        miraAgentsService.enrichGlobalStatuses(infra, summaries);
        return summaries;
    }

    @AuditedCall({
        "msgType", "agent-management-infra-uptime-metrics-get",
        "infraName", "${infraName}",
        "bucket", "${bucket}",
        "agentIds", "${agentIds}",
        "timezone", "${timezone}"
    })
    @RequestMapping("/infras/uptime-metrics/get")
    @ResponseBody
    public MiraUptimeService.InfraUptimeMetricsResponse getInfraUptimeMetrics(HttpServletRequest req,
                                                                             @RequestParam String infraName,
                                                                             @RequestParam(required = false, defaultValue = "HOUR") TimeBucket bucket,
                                                                             @RequestParam(required = false) List<String> agentIds,
                                                                             @RequestParam(required = false) String from,
                                                                             @RequestParam(required = false) String to,
                                                                             @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        List<String> selectedAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            // The agent selection is resolved inside the transaction against the caller's readable
            // agents; see getReadableUptimeMetricAgentIds for how requested ids are handled.
            selectedAgentIds = getReadableUptimeMetricAgentIds(authCtx,
                                                              infra,
                                                              agentsDAO.listForInfraUnsafe(infra.name),
                                                              agentIds);
        }
        // Aggregation runs outside the transaction with the resolved ids; bucket defaults to HOUR,
        // and from, to and timezone are passed as received.
        return miraUptimeService.getAggregatedUptimeMetrics(infraName, selectedAgentIds, bucket, from, to, timezone);
    }

    @AuditedCall({
        "msgType", "agent-management-infra-latest-uptime-tests-get",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/uptime-tests/latest-by-agent/get")
    @ResponseBody
    public MiraUptimeService.LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgent(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Set<String> readableAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            // The readable set is computed inside the transaction, then the service result,
            // fetched without any auth context, is filtered in place against it.
            readableAgentIds = miraPermissionsService.getReadableAgentIds(authCtx,
                                                                         infra,
                                                                         agentsDAO.listForInfraUnsafe(infra.name));
        }
        MiraUptimeService.LatestUptimeTestsByAgentResponse response =
                miraUptimeService.getLatestUptimeTestsByAgent(infraName, from, to);
        filterLatestUptimeTestsByAgent(response, readableAgentIds);
        return response;
    }

    private List<String> getReadableUptimeMetricAgentIds(AuthCtx authCtx,
                                                        AbstractMiraInfra infra,
                                                        List<KnownAgent> agents,
                                                        @Nullable List<String> requestedAgentIds) throws UnauthorizedException {
        Set<String> readableAgentIds = miraPermissionsService.getReadableAgentIds(authCtx, infra, agents);
        LinkedHashSet<String> selectedAgentIds = new LinkedHashSet<>();
        // Explicit ids are trimmed, blank ones skipped and duplicates dropped. A single unreadable
        // id fails the whole request rather than being filtered out; with a1 readable, ["a1", " a1
        // ", ""] gives ["a1"].
        if (requestedAgentIds != null && !requestedAgentIds.isEmpty()) {
            for (String agentId : requestedAgentIds) {
                String trimmedAgentId = StringUtils.trimToNull(agentId);
                if (trimmedAgentId == null) {
                    continue;
                }
                if (!readableAgentIds.contains(trimmedAgentId)) {
                    throw new UnauthorizedException("You may not read this agent",
                                                    "agent-management-agent-read-denied");
                }
                selectedAgentIds.add(trimmedAgentId);
            }
        } else {
            // A null or empty request selects every readable agent, in listing order, skipping
            // null entries; the result is empty when the caller can read none of them.
            for (KnownAgent agent : agents) {
                if (agent != null && readableAgentIds.contains(agent.id)) {
                    selectedAgentIds.add(agent.id);
                }
            }
        }
        // Copied into a list that keeps the insertion order of the LinkedHashSet.
        return new ArrayList<>(selectedAgentIds);
    }

    private void filterLatestUptimeTestsByAgent(MiraUptimeService.LatestUptimeTestsByAgentResponse response,
                                               Set<String> readableAgentIds) {
        // A null response or a null map is returned as is, with nothing removed.
        if (response == null || response.latestTestsByAgentId == null) {
            return;
        }
        // Removing from the key-set view removes the entries from the map itself, so the response
        // object is edited in place rather than copied.
        response.latestTestsByAgentId.keySet().removeIf(agentId -> !readableAgentIds.contains(agentId));
    }

    @AuditedCall({
        "msgType", "agent-management-agent-uptime-metrics-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "bucket", "${bucket}",
        "timezone", "${timezone}"
    })
    @RequestMapping("/agents/uptime-metrics/get")
    @ResponseBody
    public MiraUptimeService.UptimeMetricsResponse getAgentUptimeMetrics(HttpServletRequest req,
                                                                        @RequestParam String infraName,
                                                                        @RequestParam String agentId,
                                                                        @RequestParam(required = false, defaultValue = "HOUR") TimeBucket bucket,
                                                                        @RequestParam(required = false) String from,
                                                                        @RequestParam(required = false) String to,
                                                                        @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            // Read access to the single agent is enough; the metrics call runs after the
            // transaction has closed.
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        return miraUptimeService.getUptimeMetrics(infraName, agentId, bucket, from, to, timezone);
    }

    @AuditedCall({"msgType", "agent-management-agents-inventory-summary-get"})
    @RequestMapping("/agents/inventory/summary")
    public void getInventorySummary(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // The inventory, search and readable-list endpoints only authenticate here; the
            // services receive the auth context together with the optional scopeId.
            authCtx = authService.getMandatoryUser(req);
        }
        // The summary is written with writeJSON on the raw response instead of through
        // @ResponseBody.
        writeJSON(resp, inventoryService.getSummary(authCtx, scopeId));
    }

    @AuditedCall({"msgType", "agent-management-agents-inventory-list"})
    @RequestMapping("/agents/inventory/list")
    public void listInventory(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The items are computed first and then streamed as a JSON array from a Flux over that
        // list.
        streamJSONArray(resp, Flux.fromIterable(inventoryService.listItems(authCtx, scopeId)));
    }

    @AuditedCall({"msgType", "agent-management-agents-inventory-details-get"})
    @RequestMapping(value = "/agents/inventory/batch-get", method = RequestMethod.POST)
    public void getInventoryDetails(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam String agentRefs,
                                    @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // agentRefs is a JSON list of AgentRefRequest, parsed after the transaction that served
        // for authentication.
        writeJSON(resp, inventoryService.getDetails(authCtx, scopeId, JSON.parse(agentRefs, new TypeToken<List<MiraAgentInventoryService.AgentRefRequest>>() {})));
    }

    @AuditedCall({"msgType", "agent-management-agents-list"})
    @RequestMapping(value = "/agents/search", method = RequestMethod.GET)
    @ResponseBody
    public List<MiraAgentInventoryService.AgentOption> searchAgents(HttpServletRequest req,
                                                                    @RequestParam(required = false) String scopeId,
                                                                    @RequestParam(required = false) String infraName,
                                                                    @RequestParam(defaultValue = "") String query,
                                                                    @RequestParam(defaultValue = "false") boolean writable) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // query defaults to an empty string and writable to false; both are handed to the search
        // unchanged, along with the optional scope and platform.
        return inventoryService.search(authCtx, scopeId, infraName, query, writable);
    }

    @AuditedCall({"msgType", "agent-management-agents-list"})
    @RequestMapping("/agents/list-readable")
    public void listReadableAgents(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Without a scope, every readable summary from the agents service is streamed directly and
        // the method returns.
        if (StringUtils.isBlank(scopeId)) {
            streamJSONArray(resp, Flux.fromIterable(miraAgentsService.listReadableSummaries(authCtx)));
            return;
        }
        // With a scope, agents are resolved first, summaries are built per platform inside a read
        // transaction, and global statuses are added per batch after it closes, since each batch
        // carries its own platform.
        List<MiraScopedAgentResolver.ResolvedAgent> resolvedAgents = scopedAgentResolver.resolveReadable(authCtx, scopeId);
        List<MiraAgentsService.ResolvedAgentSummaryBatch> batches;
        try (Transaction ignored = transactionService.beginRead()) {
            batches = miraAgentsService.buildResolvedSummaryBatches(authCtx, resolvedAgents);
        }
        List<MiraAgentSummary> summaries = new ArrayList<>();
        for (MiraAgentsService.ResolvedAgentSummaryBatch batch : batches) {
            miraAgentsService.enrichGlobalStatuses(batch.infrastructure(), batch.summaries());
            summaries.addAll(batch.summaries());
        }
        streamJSONArray(resp, Flux.fromIterable(summaries));
    }

    @AuditedCall({
        "msgType", "agent-management-agent-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/get-head")
    @ResponseBody
    public KnownAgentHead getAgentHead(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            // The agent is loaded with getMandatory, and the permissions computed once here are
            // handed to the head service instead of being computed again.
            agent = agentsDAO.getMandatory(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.read) {
                throw new UnauthorizedException("You may not read this agent",
                                                "agent-management-agent-read-denied");
            }
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "agent-management-agents-global-config-get"})
    @RequestMapping("/agents/global-config/get")
    @ResponseBody
    public KnownAgentsGlobalConfig getAgentsGlobalConfig(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            // The read transaction serves only authentication; the config is read after it closes,
            // and no platform permission is checked.
            authService.getMandatoryUser(req);
        }
        return miraSettingsService.getKnownAgentsGlobalConfig_AutoTXN();
    }

    @AuditedCall({"msgType", "agent-management-credits-status-get"})
    @RequestMapping("/credits/status")
    @ResponseBody
    public MiraCreditsManagementService.MiraCreditsStatus getMiraCreditsStatus(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            // Any authenticated user may read the credit status; no platform or agent permission
            // is involved.
            authService.getMandatoryUser(req);
        }
        return miraCreditsManagementService.getMiraCreditsStatus();
    }

    @AuditedCall({
        "msgType", "agent-management-agent-history-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/history/list")
    @UserLocaleAware
    @ResponseBody
    public AgentHistoryListResponse listAgentHistory(HttpServletRequest req,
                                                     @RequestParam String infraName,
                                                     @RequestParam String agentId,
                                                     @RequestParam(required = false) Integer limit,
                                                     @RequestParam(required = false) String beforeEventId,
                                                     @RequestParam(required = false) String anchorEntryId,
                                                     @ModelAttribute("agentHistoryListFilter") AgentHistoryListFilter filter) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            miraPermissionsService.checkAgentRead(permissions);
            // Only agent admins get permission details in history entries; other readers receive
            // the same list without them.
            boolean canSeePermissionDetails = permissions.admin;
            // The history is read inside the read transaction; limit, beforeEventId and
            // anchorEntryId may each be null.
            return agentHistoryReadService.list(infraName, agentId, limit, beforeEventId, anchorEntryId, filter, canSeePermissionDetails);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-agent-history-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/history/updater-logins/list")
    @ResponseBody
    public List<String> listAgentHistoryUpdaterLogins(HttpServletRequest req,
                                                      @RequestParam String infraName,
                                                      @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            // Same read check as the history list; the logins are read inside the same
            // transaction.
            return agentHistoryReadService.listUpdaterLogins(infraName, agentId);
        }
    }

    @InitBinder("agentHistoryListFilter")
    public void initAgentHistoryListFilterBinder(WebDataBinder binder) {
        // Spring binds request parameters directly onto the fields of the agentHistoryListFilter
        // model attribute rather than through bean setters.
        binder.initDirectFieldAccess();
    }

    @AuditedCall({
        "msgType", "agent-management-external-agent-create",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "projectKey", "${projectKey}"
    })
    @RequestMapping(value = "/agents/create-external-agent", method = RequestMethod.POST)
    @ResponseBody
    public SavedModel createExternalAgentFromMiraAgent(HttpServletRequest req,
                                                       @RequestParam String infraName,
                                                       @RequestParam String agentId,
                                                       @RequestParam String projectKey,
                                                       @RequestParam String name) throws Exception {
        // Arguments are checked before authentication; the service then receives the auth context
        // and runs outside any transaction.
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Platform name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Agent name is required");

        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return miraExternalAgentService.createExternalAgent_NT(authCtx, infraName, agentId, projectKey, name);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-review-create",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "projectKey", "${projectKey}"
    })
    @RequestMapping(value = "/agents/reviews/create-and-link", method = RequestMethod.POST)
    @ResponseBody
    public AgentReview createAndLinkAgentReview(HttpServletRequest req,
                                                     @RequestParam String infraName,
                                                     @RequestParam String agentId,
                                                     @RequestParam String projectKey,
                                                     @RequestParam String name,
                                                     @RequestParam(required = false) String agentSmartId,
                                                     @RequestParam(required = false) String agentVersion) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // agentSmartId and agentVersion are optional and passed through as null when absent; the
        // controller itself checks no permission before this call.
        return miraAgentReviewService.createAndLink_NT(authCtx, infraName, agentId, projectKey,
                                                name,
                                                agentSmartId,
                                                agentVersion);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-reviews-run",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/agents/reviews/run", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<DamAgentReviewsResult> runAgentReviews(HttpServletRequest req,
                                                                           @RequestParam String infraName,
                                                                           @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The controller only authenticates; the manual review run is started by the service with
        // the caller's auth context.
        return miraAgentReviewService.runManual_NT(authCtx, infraName, agentId);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-reviews-list",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/agents/reviews/list", method = RequestMethod.GET)
    @ResponseBody
    public List<MiraAgentReviewService.LinkedReview> listLinkedAgentReviews(HttpServletRequest req,
                                                                            @RequestParam String infraName,
                                                                            @RequestParam String agentId,
                                                                            @RequestParam boolean includeRuns) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // includeRuns is a required parameter and is passed through unchanged.
        return miraAgentReviewService.listLinkedReviews_NT(authCtx, infraName, agentId, includeRuns);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-review-configuration-save",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/agents/reviews/configuration/save", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead saveAgentReviewConfiguration(HttpServletRequest req,
                                                      @RequestParam String infraName,
                                                      @RequestParam String agentId,
                                                      @RequestParam String agentReviews,
                                                      @RequestParam boolean scheduledAgentReviewsEnabled,
                                                      @RequestParam(required = false) String agentReviewRunAsUserLogin) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The reference list is parsed before any transaction opens, so malformed JSON fails
        // without starting a write.
        List<KnownAgent.AgentReviewReference> references =
                JSON.parse(agentReviews, new TypeToken<List<KnownAgent.AgentReviewReference>>() {});
        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // agent is the object changed and saved; previous is a second load that this method
            // never changes, used as the before-state for review validation, managed-state
            // promotion and history.
            KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
            miraPermissionsService.checkAgentWrite(authCtx, infra, agent);
            KnownAgent previous = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            agent.agentReviews = references;
            agent.scheduledAgentReviewsEnabled = scheduledAgentReviewsEnabled;
            // A missing run-as login keeps the stored value; any value sent, even an empty string,
            // replaces it.
            if (agentReviewRunAsUserLogin != null) {
                agent.agentReviewRunAsUserLogin = agentReviewRunAsUserLogin;
            }
            miraAgentReviewService.validateConfiguration_T(authCtx, previous, agent);
            // Promotion to managed compares previous with the edited agent, so it has to run after
            // the review fields above are set and validated.
            MiraAgentsService.markManagedAfterMonitoringConfiguration(previous, agent, infra);
            agentsDAO.save(agent);
            AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx.getIdentifier(),
                    null);
            historyBatch.add(previous, agent);
            // History for this change is appended only after the commit succeeds.
            t.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
            t.commit("Save Mira agent reviews " + infraName + "/" + agentId);
        }
        // The head is rebuilt in a fresh read transaction so it reflects the committed agent, and
        // read access is checked again before it is returned.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            return knownAgentHeadService.get(authCtx, infra, agent,
                                             miraPermissionsService.getAgentPermissions(authCtx, infra, agent));
        }
    }

    @AuditedCall({
        "msgType", "agent-management-agent-infra-fetch-settings-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/infra-fetch-settings/get")
    @ResponseBody
    public MiraAgentInfraFetchSettings getAgentInfraFetchSettings(HttpServletRequest req,
                                                                  @RequestParam String infraName,
                                                                  @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            // Agent admin rights are required, yet the settings returned belong to the whole
            // platform rather than to this agent.
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            return MiraAgentInfraFetchSettings.fromInfra(infra);
        }
    }

    /**
     * Body of the tool save call; originalId, parentToolId, tool and subtool may be null and are
     * passed unchanged to MiraAgentsService.saveTool.
     */
    @UIModel
    public static class SaveToolRequest {
        public String infraName;
        public String agentId;
        @UINullable public String originalId;
        @UINullable public String parentToolId;
        @UINullable public KnownAgent.ToolCatalogTool tool;
        @UINullable public KnownAgent.ToolCatalogSubtool subtool;
    }

    /**
     * Body of the tool delete call; entries is initialised to an empty list.
     */
    @UIModel
    public static class DeleteToolsRequest {
        public String infraName;
        public String agentId;
        public List<KnownAgent.ToolCatalogEntryRef> entries = new ArrayList<>();
    }

    @AuditedCall({"msgType", "agent-management-agent-tool-save"})
    @RequestMapping(value = "/agents/tools/save", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead saveTool(HttpServletRequest req,
                                   @RequestParam("request") SaveToolRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (RWTransaction transaction = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infraName);
            KnownAgent agent = agentsDAO.getMandatory(request.infraName, request.agentId);
            miraPermissionsService.checkAgentWrite(authCtx, infra, agent);
            // The tool list is captured as JSON before the change, so the history entry can record
            // both the before and after values of /tools.
            JsonElement previous = JSON.toJsonElement(agent.tools);
            miraAgentsService.saveTool(agent, request.originalId, request.parentToolId, request.tool, request.subtool);
            agentsDAO.save(agent);
            // prepareFieldChange builds the history callback now, with both values captured, and
            // the transaction runs it only after the commit.
            transaction.onPostCommit(agentHistoryAppendService.prepareFieldChange(
                    new AgentHistoryContext(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx.getIdentifier(), null),
                    agent,
                    "/tools",
                    previous,
                    agent.tools));
            transaction.commit("Save Mira catalog entry on " + request.infraName + "/" + request.agentId);
        }
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        // The head is rebuilt from a fresh read, with read access and permissions evaluated again
        // after the write.
        try (Transaction ignored = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(request.infraName);
            agent = agentsDAO.getMandatory(request.infraName, request.agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "agent-management-agent-tools-delete"})
    @RequestMapping(value = "/agents/tools/delete", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead deleteTools(HttpServletRequest req,
                                      @RequestParam("request") DeleteToolsRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (RWTransaction transaction = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infraName);
            KnownAgent agent = agentsDAO.getMandatory(request.infraName, request.agentId);
            miraPermissionsService.checkAgentWrite(authCtx, infra, agent);
            // Same capture, save and post-commit history pattern as saveTool, with
            // MiraAgentsService.deleteTools removing the listed entries.
            JsonElement previous = JSON.toJsonElement(agent.tools);
            miraAgentsService.deleteTools(agent, request.entries);
            agentsDAO.save(agent);
            transaction.onPostCommit(agentHistoryAppendService.prepareFieldChange(
                    new AgentHistoryContext(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx.getIdentifier(), null),
                    agent,
                    "/tools",
                    previous,
                    agent.tools));
            transaction.commit("Delete Mira catalog entries on " + request.infraName + "/" + request.agentId);
        }
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (Transaction ignored = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(request.infraName);
            agent = agentsDAO.getMandatory(request.infraName, request.agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "agent-management-agent-settings-save"})
    @RequestMapping(value = "/agents/save", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead saveAgent(HttpServletRequest req,
                                        @RequestParam String agent) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The body is parsed twice: the JsonObject tells whether riskAssessment was sent at all,
        // which the typed object cannot, since an absent field and a null field both end up null
        // there.
        JsonObject parsedJson = JSON.parse(agent, JsonObject.class);
        KnownAgent parsed = JSON.parse(agent, KnownAgent.class);
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.infrastructureName), "Platform name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.id), "Agent id is required");
        // This check opens its own read transaction and completes before the write transaction
        // below is started.
        validateOpenTelemetryTargetDatasetChange(req, parsed);
        KnownAgent savedAgent;
        AbstractMiraInfra infra;
        AuthCtx authCtx;
        // These locals outlive the write transaction so that the catch block and the work after
        // the commit can use them.
        boolean openTelemetryRoutingChanged = false;
        MiraAgentRiskService.AgentRiskMutation riskMutation = null;
        List<SerializedRecipe> recipesToDelete = new ArrayList<>();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatory(parsed.infrastructureName);
            // existing is the object writers edit; previousAgent is a second load that this method
            // never changes, serving as the before-state for risk links, KPI edits, review
            // validation, managed promotion and history.
            KnownAgent existing = agentsDAO.getMandatory(parsed.infrastructureName, parsed.id);
            KnownAgent previousAgent = agentsDAO.getMandatoryUnsafe(parsed.infrastructureName, parsed.id);
            KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, existing);
            // The owner change is checked against the submitted agent before deciding how much of
            // the submission is kept.
            miraPermissionsService.checkAgentOwnerChange(authCtx, infra, existing, parsed);
            KnownAgent.AgentRiskAssessment submittedRiskAssessment = parsed.riskAssessment;
            // The assessment counts as changed only when the field is present and differs from the
            // stored value; leaving it out keeps the stored assessment.
            boolean riskAssessmentChanged = parsedJson.has("riskAssessment")
                    && !JSON.jsonEquals(existing.riskAssessment, submittedRiskAssessment);
            // Admins save the submitted agent as a whole; writers only copy display name, owner,
            // description, tags and dynamic fields onto the stored agent; anyone else is refused
            // here.
            if (permissions.admin) {
                savedAgent = parsed;
            } else if (permissions.write) {
                existing.displayName = parsed.displayName;
                existing.agentOwner = parsed.agentOwner;
                existing.description = parsed.description;
                existing.tags = parsed.tags;
                existing.dynamicFields = parsed.dynamicFields;
                savedAgent = existing;
            } else {
                throw new UnauthorizedException("You may not edit this Agent Management agent",
                                                "agent-management-agent-write-denied");
            }
            // From here on, state, alert configurations, review settings, tools, tool catalog
            // fields and dataset ids are taken from the stored agent whatever was submitted, so
            // even an admin cannot change them through this call.
            savedAgent.state = existing.state;
            // Permissions, tags and dynamic fields are replaced by new containers, null becoming
            // empty and dynamic fields deep-copied, so later changes on these lists do not touch
            // the parsed or stored objects.
            savedAgent.permissions = savedAgent.permissions == null ? new ArrayList<>() : new ArrayList<>(savedAgent.permissions);
            // For admins only, permission entries are adjusted for the move from the stored owner
            // to the submitted owner; a writer's owner edit gets no such adjustment.
            if (permissions.admin) {
                MiraAgentsService.adjustPermissionsForOwnerTransfer(
                        existing.agentOwner, savedAgent.agentOwner, savedAgent.permissions);
            }
            savedAgent.tags = savedAgent.tags == null ? new ArrayList<>() : new ArrayList<>(savedAgent.tags);
            savedAgent.dynamicFields = savedAgent.dynamicFields == null ? new JsonObject() : JSON.deepCopy(savedAgent.dynamicFields);
            savedAgent.alertConfigurations = existing.alertConfigurations;
            savedAgent.agentReviews = existing.agentReviews;
            savedAgent.scheduledAgentReviewsEnabled = existing.scheduledAgentReviewsEnabled;

            // Changing the risk assessment needs the manageRisk permission in addition to write or
            // admin rights.
            if (riskAssessmentChanged) {
                if (!permissions.manageRisk) {
                    throw new UnauthorizedException("You may not manage this agent's risk assessment",
                                                    "agent-management-agent-manage-risk-denied");
                }
                // The prepared mutation is kept in riskMutation so that the catch block below can
                // remove newly stored evidence documents if the save then fails.
                riskMutation = miraAgentRiskService.prepareRiskAssessmentSave(
                        authCtx, infra, savedAgent, existing.riskAssessment, submittedRiskAssessment, Map.of());
                // A separate local is needed for the lambda because riskMutation is assigned more
                // than once and so is not effectively final.
                MiraAgentRiskService.AgentRiskMutation committedRiskMutation = riskMutation;
                // Removed evidence documents are deleted only after the commit, and failures in
                // that step are logged by cleanupRemovedRiskEvidenceDocuments.
                t.onPostCommit(() -> cleanupRemovedRiskEvidenceDocuments(committedRiskMutation));
            } else {
                // Without a change the stored assessment is kept, alert links are updated from the
                // before-state to the saved assessment, and unreferenced evidence documents are
                // deleted after the commit.
                savedAgent.riskAssessment = existing.riskAssessment;
                riskAlertAssociationService.updateLinks(
                        savedAgent, infra, previousAgent.riskAssessment, savedAgent.riskAssessment);
                t.onPostCommit(() -> miraAgentRiskService.deleteUnreferencedRiskEvidenceDocuments(
                        savedAgent.infrastructureName, savedAgent.id, savedAgent.riskAssessment));
            }
            savedAgent.tools = existing.tools;
            savedAgent.toolCatalogRevision = existing.toolCatalogRevision;
            savedAgent.toolInferenceRecipeId = existing.toolInferenceRecipeId;
            savedAgent.conversationsDatasetId = existing.conversationsDatasetId;
            savedAgent.conversationTraitsDatasetId = existing.conversationTraitsDatasetId;
            // KPI edits are validated against the before-state, then every CONVERSATION KPI is
            // pointed at the agent's conversation traits dataset, overriding any datasetId that
            // was submitted.
            BusinessKPI.validateEdit(previousAgent.businessKPIs, savedAgent.businessKPIs);
            for (BusinessKPI kpi : savedAgent.businessKPIs) {
                if (kpi.type == BusinessKPI.Type.CONVERSATION) {
                    kpi.datasetId = savedAgent.conversationTraitsDatasetId;
                }
            }
            // Only admin saves resynchronise tool inference; the recipe returned is collected here
            // and handed to cleanupPreviousRecipes_NT after the commit.
            if (permissions.admin) {
                recipesToDelete.add(miraManagedFlowSetupService.synchronizeToolInference_T(authCtx, savedAgent));
            }
            miraAgentReviewService.validateConfiguration_T(authCtx, previousAgent, savedAgent);
            if (savedAgent instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
                miraAgentsService.validateOpenTelemetryRouting(openTelemetryAgent);
            }
            // After the routing validation, so promotion compares normalized values
            MiraAgentsService.markManagedAfterMonitoringConfiguration(previousAgent, savedAgent, infra);
            // Compared against the stored agent before saving; when true, the trace dispatcher is
            // reloaded once the commit is done.
            openTelemetryRoutingChanged = MiraAgentsService.hasOpenTelemetryRoutingChanged(existing, savedAgent);
            agentsDAO.save(savedAgent);
            AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx == null ? null : authCtx.getIdentifier(),
                    null);
            // One history batch records the before-state and the saved agent, and is appended only
            // after the commit.
            historyBatch.add(previousAgent, savedAgent);
            t.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
            String savedInfrastructureName = savedAgent.infrastructureName;
            String savedAgentId = savedAgent.id;
            // Alert configurations for the saved agent are reconciled after the commit, using its
            // platform name and id.
            t.onPostCommit(() -> alertConfigurationReconciliationService.reconcileAgentConfigurations(
                    savedInfrastructureName, savedAgentId));
            t.commit("Save Mira agent " + parsed.infrastructureName + "/" + parsed.id);
        } catch (TransactionGitException e) {
            // A TransactionGitException is rethrown as it is, without removing the new risk
            // evidence documents.
            throw e;
        } catch (Exception e) {
            // Any other failure first deletes the evidence documents the prepared risk mutation
            // had added, when there was one, then rethrows.
            if (riskMutation != null) {
                miraAgentRiskService.deleteNewRiskEvidenceDocuments(riskMutation);
            }
            throw e;
        }
        // Recipe cleanup and the dispatcher reload run only after a successful commit, outside any
        // transaction.
        miraManagedFlowSetupService.cleanupPreviousRecipes_NT(authCtx, recipesToDelete);
        if (openTelemetryRoutingChanged) {
            openTelemetryTraceDispatcher.reloadConfig();
        }
        // Permissions are evaluated again because this save may have changed the owner or the
        // permission entries.
        KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, savedAgent);
        return knownAgentHeadService.get(authCtx, infra, savedAgent, permissions);
    }

    private void validateOpenTelemetryTargetDatasetChange(HttpServletRequest req, KnownAgent submitted)
            throws Exception {
        // Only OpenTelemetry receiver agents go through this target dataset check; any other agent
        // returns at once.
        if (!(submitted instanceof OpenTelemetryReceiverKnownAgent)) {
            return;
        }
        AuthCtx authCtx;
        boolean targetDatasetChanged;
        String agentDescription;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(submitted.infrastructureName);
            KnownAgent existing = agentsDAO.getMandatoryUnsafe(
                    submitted.infrastructureName, submitted.id);
            // Only an admin's change counts, since writer saves keep the stored agent and cannot
            // change targetDatasetId; an admin submitting dataset B over stored dataset A triggers
            // validation of B.
            targetDatasetChanged = miraPermissionsService.getAgentPermissions(authCtx, infra, existing).admin
                    && !Objects.equals(existing.targetDatasetId, submitted.targetDatasetId);
            agentDescription = KnownAgent.describeAgent(existing);
        }
        // The validation runs after the read transaction closes, with the stored agent's
        // description for its messages.
        if (targetDatasetChanged) {
            logFetchService.validateTargetDatasetAssignment(authCtx, submitted.targetDatasetId,
                    agentDescription);
        }
    }

    private void cleanupRemovedRiskEvidenceDocuments(MiraAgentRiskService.AgentRiskMutation mutation) {
        // Used as a post-commit callback; exceptions are logged and swallowed so they do not
        // surface once the agent has been committed.
        try {
            miraAgentRiskService.deleteRemovedRiskEvidenceDocuments(mutation);
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete removed MIRA risk evidence documents");
        }
    }

    @AuditedCall({"msgType", "agent-management-tags-list"})
    @RequestMapping("/agents/tags/list-all")
    public void listAllTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        List<MiraTagService.TagInfo> tags;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The tags are those listed for the agents this caller can read, gathered inside the
            // read transaction.
            tags = miraTagsService.listTagsForReadableAgents(authCtx);
        }
        writeJSON(resp, tags);
    }

    @AuditedCall({"msgType", "agent-management-tag-definitions-list"})
    @RequestMapping(value = "/agents/tags/list-definitions", method = RequestMethod.POST)
    public void listTagDefinitions(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam String tags) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // tags is a non-blank JSON list of tag names; any authenticated user may read their
        // definitions.
        Preconditions.checkArgument(StringUtils.isNotBlank(tags), "Tags are required");
        List<MiraTagService.TagInfo> tagDefinitions;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            tagDefinitions = miraTagsService.listTagDefinitions(
                    JSON.parse(tags, new TypeToken<List<String>>() {}));
        }
        writeJSON(resp, tagDefinitions);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-tags-set",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/agents/tags/set", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead setAgentTags(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String agentId,
                                       @RequestParam String tags) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Platform name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        // The check is made on the raw string, so "[]" passes and sets an empty tag list.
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
            // Write access is enough; no admin or risk permission is involved in changing tags.
            if (!permissions.write) {
                throw new UnauthorizedException("You may not edit this Agent Management agent",
                                                "agent-management-agent-write-denied");
            }
            // The service returns the updated agent, which replaces the one loaded above for the
            // response.
            agent = miraTagsService.setAgentTags(authCtx, infraName, agentId,
                                                 JSON.parse(tags, new TypeToken<List<String>>() {}));
            t.commit("Set Mira agent tags " + infraName + "/" + agentId);
        }
        // The permissions in the response are those computed before the tag change.
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "agent-management-tag-rename"})
    @RequestMapping(value = "/agents/tags/rename", method = RequestMethod.POST)
    @ResponseBody
    public void renameTag(HttpServletRequest req,
                          @RequestParam String oldTag,
                          @RequestParam String newTag) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Preconditions.checkArgument(StringUtils.isNotBlank(oldTag), "Old tag required");
        Preconditions.checkArgument(StringUtils.isNotBlank(newTag), "New tag is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Rename, delete and colour changes of tags all require instance admin through
            // failIfNotAdmin, checked after authentication inside the write transaction.
            authService.failIfNotAdmin(req);
            miraTagsService.renameTag(authCtx, oldTag, newTag);
            t.commit("Rename Mira tag " + oldTag + " to " + newTag);
        }
    }

    @AuditedCall({"msgType", "agent-management-tag-delete"})
    @RequestMapping(value = "/agents/tags/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteTag(HttpServletRequest req,
                          @RequestParam String tag) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Preconditions.checkArgument(StringUtils.isNotBlank(tag), "Tag is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            // A blank tag is refused before the transaction opens; the deletion is committed as
            // one change.
            miraTagsService.deleteTag(authCtx, tag);
            t.commit("Delete Mira tag " + tag);
        }
    }

    @AuditedCall({"msgType", "agent-management-tag-set-color"})
    @RequestMapping(value = "/agents/tags/set-color", method = RequestMethod.POST)
    @ResponseBody
    public void setTagColor(HttpServletRequest req,
                            @RequestParam String tag,
                            @RequestParam String color) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Preconditions.checkArgument(StringUtils.isNotBlank(tag), "Tag is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(color), "Tag color is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
            // Colour changes take only the tag and colour strings; no auth context is passed to
            // the service.
            miraTagsService.setTagColor(tag, color);
            t.commit("Set Mira tag color " + tag);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-agent-delete",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/agents/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteAgent(HttpServletRequest req,
                            @RequestParam String infraName,
                            @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Platform name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            // The agent is deleted through the agents service as a one-element list inside this
            // write transaction; the last argument is null.
            miraAgentsService.delete(authCtx, infra, List.of(agent), t, null);
            t.commit("Delete Mira agent " + infraName + "/" + agentId);
        }
    }

    @UserLocaleAware
    @AuditedCall({
        "msgType", "agent-management-agents-bulk-action",
        "request", "${request}"
    })
    @RequestMapping(value = "/agents/bulk/run", method = RequestMethod.POST)
    @ResponseBody
    public MiraAgentMassActionsService.StartResponse runAgentMassAction(
            HttpServletRequest req,
            @RequestParam("request") MiraAgentMassActionsService.Request request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The controller only authenticates; the request and auth context go to the mass action
        // service, which returns the start response.
        return massActionsService.start(authCtx, request);
    }

    @AuditedCall({
        "msgType", "agent-management-agents-bulk-abort",
        "futureHistoryKey", "${futureHistoryKey}"
    })
    @RequestMapping(value = "/agents/bulk/abort", method = RequestMethod.POST)
    @ResponseBody
    public void abortAgentMassAction(HttpServletRequest req,
                                     @RequestParam String futureHistoryKey) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // futureHistoryKey selects the mass action to abort, and the service receives it with the
        // caller's auth context.
        massActionsService.abort(authCtx, futureHistoryKey);
    }

    @AuditedCall({"msgType", "agent-management-agents-telemetry-reset-prepare"})
    @RequestMapping(value = "/agents/telemetry-reset/prepare", method = RequestMethod.POST)
    @ResponseBody
    public MiraTelemetryAndUptimeResetService.Preparation prepareTelemetryAndUptimeReset(
            HttpServletRequest req,
            @RequestParam("request") MiraTelemetryAndUptimeResetService.ResetRequest resetRequest) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Only authentication happens here; the reset request is prepared by the service with the
        // caller's auth context.
        return telemetryAndUptimeResetService.prepare(authCtx, resetRequest);
    }

    @AuditedCall({
        "msgType", "agent-management-agents-bulk-prepare-platform-activation",
        "infraName", "${infraName}",
        "agentIds", "${agentIds}",
        "targetActivationState", "${targetActivationState}"
    })
    @RequestMapping(value = "/agents/platform-activation/prepare", method = RequestMethod.POST)
    @ResponseBody
    public MiraAgentsService.PlatformActivationPreparation preparePlatformActivation(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentIds,
            @RequestParam PlatformActivationState targetActivationState) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        List<String> selectedAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // Every selected agent must pass the admin check, so one agent without admin rights
            // rejects the whole request.
            List<KnownAgent> agents = getBulkAgents(infraName, agentIds);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            }
            // Ids are passed on in request order, duplicates having been refused by getBulkAgents.
            selectedAgentIds = agents.stream().map(agent -> agent.id).toList();
        }
        return miraAgentsService.preparePlatformActivation(authCtx, infraName,
                selectedAgentIds, targetActivationState);
    }

    @AuditedCall({
        "msgType", "agent-management-agents-bulk-set-platform-activation-state",
        "infraName", "${infraName}",
        "agentIds", "${agentIds}",
        "targetActivationState", "${targetActivationState}",
        "allowDestructive", "${allowDestructive}",
        "activationVersionId", "${activationVersionId}"
    })
    @RequestMapping(value = "/agents/platform-activation/set", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<Void> setPlatformActivationState(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentIds,
            @RequestParam PlatformActivationState targetActivationState,
            @RequestParam(required = false) String confirmation,
            @RequestParam(defaultValue = "false") boolean allowDestructive,
            @RequestParam(required = false) String activationVersionId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        List<String> selectedAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents = getBulkAgents(infraName, agentIds);
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            }
            selectedAgentIds = agents.stream().map(agent -> agent.id).toList();
        }
        // confirmation, allowDestructive and activationVersionId are passed through as received,
        // after the same per-agent admin checks as in the prepare step.
        return miraAgentsService.startPlatformActivationChange(authCtx, infraName, selectedAgentIds,
                targetActivationState, confirmation, true, allowDestructive, activationVersionId);
    }

    @AuditedCall({
        "msgType", "agent-management-agents-bulk-canary-run",
        "infraName", "${infraName}",
        "agentIds", "${agentIds}"
    })
    @RequestMapping(value = "/agents/bulk/canary/run", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<DamCanaryRunResult> bulkRunCanaryTests(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentIds) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        Set<String> selectedAgentIds;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            List<KnownAgent> agents = getBulkAgents(infraName, agentIds);
            // For each agent four checks must all pass or the whole batch is rejected: admin
            // access, uptime test support, includeInCanaryScan exactly TRUE with null counting as
            // excluded, and a null, DISCOVERED or MANAGED state.
            for (KnownAgent agent : agents) {
                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                Preconditions.checkArgument(infra.supportsCanaryQueriesForAgent(agent),
                                            "Uptime tests are not supported for agent %s", KnownAgent.describeAgent(agent));
                Preconditions.checkArgument(Boolean.TRUE.equals(agent.includeInCanaryScan),
                                            "Agent %s is excluded from uptime tests", KnownAgent.describeAgent(agent));
                Preconditions.checkArgument(agent.state == null
                                                || agent.state == KnownAgent.State.DISCOVERED
                                                || agent.state == KnownAgent.State.MANAGED,
                                            "Uptime tests are not run for agent %s in %s state",
                                            KnownAgent.describeAgent(agent), agent.state);
            }
            // A LinkedHashSet keeps the request order of the ids handed to the canary service.
            selectedAgentIds = agents.stream().map(agent -> agent.id)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        CanaryRunService.CanaryRunLaunch launch = canaryRunService.startCanaryRun(authCtx, infraName, selectedAgentIds);
        // The operation, future response and attached flag of the launch are copied unchanged into
        // the start response.
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    @RequestMapping("/agents/monitoring/setup-info")
    @ResponseBody
    public AutomaticAgentMonitoringService.DatasetSetupInfo getMonitoringSetupInfo(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam(required = false) String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // A blank agentId needs platform admin rights; otherwise admin rights on that agent
            // are enough, and the setup info is read for the platform in both cases.
            if (StringUtils.isBlank(agentId)) {
                miraPermissionsService.checkInfraAdmin(authCtx, infra);
            } else {
                miraPermissionsService.checkAgentAdmin(authCtx, infra,
                                                       agentsDAO.getMandatoryUnsafe(infraName, agentId));
            }
            return automaticAgentMonitoringService.getSetupInfo(infra);
        }
    }

    private List<KnownAgent> getBulkAgents(String infraName, String serializedAgentIds) throws Exception {
        // The ids come from a JSON list; a null or empty list fails first.
        List<String> ids = JSON.parse(serializedAgentIds, new TypeToken<List<String>>() {});
        Preconditions.checkArgument(ids != null && !ids.isEmpty(),
                                    "At least one agent must be selected");
        Set<String> uniqueIds = new LinkedHashSet<>(ids);
        // A smaller set than list means duplicates, so ["a", "a"] gives 1 unique id against 2 and
        // fails; null and blank ids fail the same check.
        Preconditions.checkArgument(uniqueIds.size() == ids.size()
                                        && !uniqueIds.contains(null)
                                        && uniqueIds.stream().allMatch(StringUtils::isNotBlank),
                                    "Agent IDs must be unique and non-empty");
        List<KnownAgent> agents = new ArrayList<>();
        // Agents are loaded in the request order, inside the caller's transaction.
        for (String id : uniqueIds) {
            agents.add(agentsDAO.getMandatoryUnsafe(infraName, id));
        }
        return agents;
    }

    /**
     * Declaration body for declareOpenTelemetryAgent; projectKey, connectionName and
     * partitioningTimeDimension feed the monitoring setup after creation, the other fields the
     * agent itself.
     */
    public static class DeclareOpenTelemetryAgentRequest {
        public String projectKey;
        public String connectionName;
        public InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioningTimeDimension;
        public String pricingProviderId;
        public UserOrGroupRef agentOwner;
        public String infrastructureName;
        public String id;
        public String displayName;
        public String serviceName;
        public String serviceInstanceId;
        public String targetDatasetId;
    }

    /**
     * Response pairing the agent as stored after monitoring setup with the result of that setup.
     */
    public record DeclareOpenTelemetryAgentResponse(
            KnownAgent agent,
            AutomaticAgentMonitoringService.MonitoringSetupResult monitoringSetup
    ) {}

    @AuditedCall({
        "msgType", "agent-management-opentelemetry-agent-declare"
    })
    @RequestMapping(value = "/agents/declare-opentelemetry", method = RequestMethod.POST)
    @ResponseBody
    public DeclareOpenTelemetryAgentResponse declareOpenTelemetryAgent(HttpServletRequest req,
                                                                      @RequestParam String declaration) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        DeclareOpenTelemetryAgentRequest parsed = JSON.parse(declaration, DeclareOpenTelemetryAgentRequest.class);
        // Key presence is tested on the raw JSON, so an owner sent as null stays null instead of
        // falling back to the platform's default owner.
        boolean hasAgentOwner = JSON.parse(declaration, JsonObject.class).has("agentOwner");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.infrastructureName), "Platform name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.id), "Agent id is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(parsed.serviceName), "serviceName is required");
        // Validate the target dataset before creating the agent.
        if (StringUtils.isNotBlank(parsed.targetDatasetId)) {
            // This early check needs platform admin rights in its own read transaction, and the
            // dataset is then validated outside it, so a bad dataset fails before anything is
            // written.
            AuthCtx validationAuthCtx;
            try (Transaction t = transactionService.beginRead()) {
                validationAuthCtx = authService.getMandatoryUser(req);
                AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(parsed.infrastructureName);
                miraPermissionsService.checkInfraAdmin(validationAuthCtx, infra);
            }
            logFetchService.validateTargetDatasetAssignment(validationAuthCtx, parsed.targetDatasetId,
                    parsed.id);
        }
        AuthCtx authCtx;
        OpenTelemetryReceiverKnownAgent agent;
        List<SerializedRecipe> recipesToDelete = new ArrayList<>();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(parsed.infrastructureName);
            // Permission and platform type are checked again inside the write transaction that
            // creates the agent.
            miraPermissionsService.checkInfraAdmin(authCtx, infra);
            Preconditions.checkArgument(infra instanceof OpenTelemetryReceiverMiraInfra,
                                        "Infra %s is not an OpenTelemetryReceiver infra", parsed.infrastructureName);
            // The id must be free on this platform; an existing agent with that id makes the
            // declaration fail.
            Preconditions.checkArgument(agentsDAO.getOrNullUnsafe(parsed.infrastructureName, parsed.id) == null,
                                        "An agent with this ID already exists");
            // Several arguments are passed as null because this request does not set them; recipes
            // to be removed are collected into recipesToDelete.
            agent = miraAgentsService.createOpenTelemetryAgent(authCtx,
                                                               infra,
                                                               parsed.id,
                                                               parsed.displayName,
                                                               null,
                                                               null,
                                                               parsed.serviceName,
                                                               parsed.serviceInstanceId,
                                                               parsed.pricingProviderId,
                                                               parsed.targetDatasetId,
                                                               null,
                                                               hasAgentOwner ? parsed.agentOwner
                                                                       : infra.defaultAgentOwner,
                                                               recipesToDelete);
            t.commit("Declare Mira OTEL agent " + agent.infrastructureName + "/" + agent.id);
        }
        // Recipe cleanup runs only after the agent has been committed.
        miraManagedFlowSetupService.cleanupPreviousRecipes_NT(authCtx, recipesToDelete);
        // Monitoring is set up as a separate step after the commit, for this one agent only; blank
        // project keys and connection names become null.
        MonitoringSetupParams params = new MonitoringSetupParams(
                agent.infrastructureName,
                List.of(agent.id),
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                DamOperationTriggerType.MANUAL,
                authCtx.getIdentifier(),
                null,
                Map.of());
        params.projectKey = StringUtils.trimToNull(parsed.projectKey);
        params.connectionName = StringUtils.trimToNull(parsed.connectionName);
        params.partitioningTimeDimension = parsed.partitioningTimeDimension;
        AutomaticAgentMonitoringService.MonitoringSetupResult monitoringSetup =
                automaticAgentMonitoringService.setupMonitoring(authCtx, params);
        // The dispatcher reloads its configuration after both the commit and the monitoring setup.
        openTelemetryTraceDispatcher.reloadConfig();
        // The agent is read again so the response shows its stored form after monitoring setup has
        // run.
        try (Transaction ignored = transactionService.beginRead()) {
            return new DeclareOpenTelemetryAgentResponse(
                    agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id),
                    monitoringSetup);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-infra-scan",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/infras/scan", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<DamInfraScanResult> scanInfra(HttpServletRequest req, @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Starting a scan needs write access to the platform, not admin rights.
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        InfraScanService.ScanLaunch launch = infraScanService.startScan(authCtx, infraName);
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    @AuditedCall({
        "msgType", "agent-management-infra-dataset-build",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/infras/dataset-build/run", method = RequestMethod.POST)
    @ResponseBody
    public DamDatasetBuildOperation runInfraDatasetBuild(HttpServletRequest req,
                                                         @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // This returns the dataset build operation itself rather than a start response, with a
        // MANUAL trigger.
        return agentFetchPostActionsService.startOpenTelemetryDatasetBuild(
                authCtx, infraName, DamOperationTriggerType.MANUAL);
    }

    @AuditedCall({
        "msgType", "agent-management-infra-canary-run",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/infras/canary/run", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<DamCanaryRunResult> runCanaryTests(HttpServletRequest req, @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // This startCanaryRun call is given no agent ids, unlike the bulk variant.
        CanaryRunService.CanaryRunLaunch launch = canaryRunService.startCanaryRun(authCtx, infraName);
        return toStartResponse(launch.operation(), launch.response(), launch.attachedToExistingOperation());
    }

    @AuditedCall({
        "msgType", "agent-management-operations-list",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/operations/list")
    @UserLocaleAware
    @ResponseBody
    public List<DamOperation> listOperations(HttpServletRequest req,
                                             @RequestParam String infraName,
                                             @RequestParam(required = false, defaultValue = "false") boolean currentOnly) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // currentOnly=true uses listForInfra(infraName, true), otherwise listLatestForInfra; each
        // operation is localized with a null second argument before being returned.
        List<DamOperation> operations = currentOnly
                ? miraOperationsRegistry.listForInfra(infraName, true)
                : miraOperationsRegistry.listLatestForInfra(infraName);
        operations.forEach(operation -> miraOperationMessageService.localize(operation, null));
        return operations;
    }

    @AuditedCall({
        "msgType", "agent-management-operations-list",
        "infraName", "${infraName}"
    })
    @RequestMapping(value = "/agents/operations/latest-fetches", method = RequestMethod.GET)
    @UserLocaleAware
    @ResponseBody
    public List<DamOperation> listLatestAgentFetchOperations(HttpServletRequest req,
                                                             @RequestParam String infraName,
                                                             @RequestParam String agentIds) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        List<String> requestedIds = JSON.parse(agentIds, new TypeToken<List<String>>() {});
        // At most 100 ids, checked before blank ids, so 101 valid ids still fail; a null list
        // fails the same check.
        Preconditions.checkArgument(requestedIds != null && requestedIds.size() <= 100,
                                    "At most 100 agents can be requested");
        Preconditions.checkArgument(requestedIds.stream().allMatch(StringUtils::isNotBlank),
                                    "Agent IDs must not be blank");
        Set<String> readableIds = new LinkedHashSet<>();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // Unknown ids and ids the caller cannot read are dropped without error, so the result
            // only covers readable agents.
            for (String id : requestedIds) {
                KnownAgent agent = agentsDAO.getOrNullUnsafe(infraName, id);
                if (agent != null
                        && miraPermissionsService.getAgentPermissions(authCtx, infra, agent).read) {
                    readableIds.add(id);
                }
            }
        }
        List<DamOperation> operations = miraOperationsRegistry.listLatestTerminalAgentFetchOperations(
                infraName, readableIds);
        operations.forEach(operation -> miraOperationMessageService.localize(operation, null));
        return operations;
    }

    @AuditedCall({
        "msgType", "agent-management-operation-get",
        "infraName", "${infraName}",
        "operationType", "${operationType}",
        "limit", "${limit}",
        "beforeOperationKey", "${beforeOperationKey}"
    })
    @RequestMapping("/infras/operations/page")
    @UserLocaleAware
    @ResponseBody
    public DamOperationsListResponse listOperationsPage(HttpServletRequest req,
                                                        @RequestParam String infraName,
                                                        @RequestParam String operationType,
                                                        @RequestParam(required = false) Integer limit,
                                                        @RequestParam(required = false) String beforeOperationKey) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // Only the "infra-scan" and "canary-run" types are accepted, the same strings
        // getOperationType gives for scans and canary runs; this check runs after the permission
        // check.
        Preconditions.checkArgument("infra-scan".equals(operationType) || "canary-run".equals(operationType),
                                    "Infrastructure operation history supports scans and uptime tests");
        DamOperationsListResponse page = miraOperationsRegistry.listPageForInfra(
                infraName, operationType, limit, beforeOperationKey);
        page.operations.forEach(operation -> miraOperationMessageService.localize(operation, null));
        return page;
    }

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

    @AuditedCall({
        "msgType", "agent-management-operations-list",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/operations/current-statuses/list")
    @ResponseBody
    public List<CurrentOperationStatus> listCurrentOperationStatuses(HttpServletRequest req,
                                                                     @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            miraPermissionsService.checkInfraRead(authCtx, infra);
            // Statuses are built in the same read transaction, from the set of agents this caller
            // can read.
            Set<String> readableAgentIds = miraPermissionsService.getReadableAgentIds(
                    authCtx, infra, agentsDAO.listForInfraUnsafe(infra.name));
            return getReadableCurrentOperationStatuses(infraName, readableAgentIds);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-operation-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/operations/page")
    @UserLocaleAware
    @ResponseBody
    public DamOperationsListResponse listOperationsPageForAgent(HttpServletRequest req,
                                                                @RequestParam String infraName,
                                                                @RequestParam String agentId,
                                                                @RequestParam(required = false) Integer limit,
                                                                @RequestParam(required = false) String beforeOperationKey) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        // The page is limited to this agent, with null passed as the operation type.
        DamOperationsListResponse page = miraOperationsRegistry.listPage(
                infraName, agentId, null, limit, beforeOperationKey);
        page.operations.forEach(operation -> miraOperationMessageService.localize(operation, null));
        return page;
    }

    @AuditedCall({
        "msgType", "agent-management-operations-list",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/operations/list")
    @UserLocaleAware
    @ResponseBody
    public List<DamOperation> listOperationsForAgent(HttpServletRequest req,
                                                     @RequestParam String infraName,
                                                     @RequestParam String agentId,
                                                     @RequestParam(required = false, defaultValue = "false") boolean currentOnly) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        List<DamOperation> operations = miraOperationsRegistry.listForAgent(infraName, agentId, currentOnly);
        operations.forEach(operation -> miraOperationMessageService.localize(operation, null));
        return operations;
    }

    @AuditedCall({
        "msgType", "agent-management-infra-latest-scan-details-get",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/operations/latest-scan/get")
    @UserLocaleAware
    @ResponseBody
    public DamLatestInfraScanDetails getLatestInfraScanDetails(HttpServletRequest req,
                                                               @RequestParam String infraName,
                                                               @RequestParam(required = false) String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        boolean canReadInfra;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // Platform readers pass at once; others need read access to the given agent, or fail
            // the platform check when no agent is given.
            canReadInfra = miraPermissionsService.getInfraPermissions(authCtx, infra).read;
            if (!canReadInfra) {
                if (StringUtils.isBlank(agentId)) {
                    miraPermissionsService.checkInfraRead(authCtx, infra);
                } else {
                    KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                    miraPermissionsService.checkAgentRead(authCtx, infra, agent);
                }
            }
        }
        DamInfraScanOperation latestInfraScan = miraOperationsRegistry.getLatestInfraScanOperationSnapshot(infraName);
        // With no scan yet, an empty details object is returned.
        DamLatestInfraScanDetails details = new DamLatestInfraScanDetails();
        // When a scan exists, status and queue time are filled in for every caller that passed;
        // ids, trigger, author, error, future key, summary and timing only for platform readers.
        if (latestInfraScan != null) {
            miraOperationMessageService.localize(latestInfraScan, null);
            details.status = latestInfraScan.status;
            details.queuedTimestamp = latestInfraScan.queuedTimestamp;
            if (canReadInfra) {
                details.operationId = latestInfraScan.operationId;
                details.triggerType = latestInfraScan.triggerType;
                details.createdBy = latestInfraScan.createdBy;
                details.errorMessage = latestInfraScan.errorMessage;
                details.futureHistoryKey = latestInfraScan.futureHistoryKey;
                details.reportSummary = latestInfraScan.reportSummary;
                details.startTimestamp = latestInfraScan.startTimestamp;
                details.endTimestamp = latestInfraScan.endTimestamp;
            }
        }
        return details;
    }

    @AuditedCall({
        "msgType", "agent-management-operation-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "operationId", "${operationId}"
    })
    @RequestMapping("/agents/operations/get")
    @UserLocaleAware
    @ResponseBody
    public DamOperation getOperationForAgent(HttpServletRequest req,
                                             @RequestParam String infraName,
                                             @RequestParam String agentId,
                                             @RequestParam String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        KnownAgent agent;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        // The operation is fetched outside any transaction, then review names are resolved in a
        // second read transaction before localization.
        DamOperation operation = miraOperationsRegistry.getMandatoryForAgent(infraName, agent, operationId);
        try (Transaction ignored = transactionService.beginRead()) {
            miraAgentReviewService.resolveReviewNames_T(authCtx, operation);
        }
        miraOperationMessageService.localize(operation, null);
        return operation;
    }

    @AuditedCall({
        "msgType", "agent-management-operation-get",
        "infraName", "${infraName}",
        "operationType", "${operationType}",
        "operationId", "${operationId}"
    })
    @RequestMapping("/infras/operations/get")
    @UserLocaleAware
    @ResponseBody
    public DamOperation getOperation(HttpServletRequest req,
                                     @RequestParam String infraName,
                                     @RequestParam String operationType,
                                     @RequestParam String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Platform write access is required; the operation is then looked up by type and id
            // outside the transaction.
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        DamOperation operation = miraOperationsRegistry.getMandatoryForType(
                infraName, operationType, operationId);
        try (Transaction ignored = transactionService.beginRead()) {
            miraAgentReviewService.resolveReviewNames_T(authCtx, operation);
        }
        miraOperationMessageService.localize(operation, null);
        return operation;
    }

    @AuditedCall({
        "msgType", "agent-management-operation-get",
        "infraName", "${infraName}",
        "operationId", "${operationId}"
    })
    @RequestMapping("/infras/operations/result")
    @UserLocaleAware
    @ResponseBody
    public DamOperationResult getOperationResult(HttpServletRequest req,
                                                 @RequestParam String infraName,
                                                 @RequestParam String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            DamOperation operation = miraOperationsRegistry.getMandatory(infraName, operationId);
            miraAgentReviewService.resolveReviewNames_T(authCtx, operation);
            // The result is the report field of the operation for the five known classes; any
            // other class yields null.
            DamOperationResult result = extractOperationResult(operation);
            miraOperationMessageService.localize(result);
            return result;
        }
    }

    @AuditedCall({
        "msgType", "agent-management-operation-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "operationId", "${operationId}"
    })
    @RequestMapping("/agents/operations/result")
    @UserLocaleAware
    @ResponseBody
    public DamOperationResult getOperationResultForAgent(HttpServletRequest req,
                                                         @RequestParam String infraName,
                                                         @RequestParam String agentId,
                                                         @RequestParam String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
            // Same as getOperationResult, but checked with agent read access and looked up for
            // that agent.
            DamOperation operation = miraOperationsRegistry.getMandatoryForAgent(infraName, agent, operationId);
            miraAgentReviewService.resolveReviewNames_T(authCtx, operation);
            DamOperationResult result = extractOperationResult(operation);
            miraOperationMessageService.localize(result);
            return result;
        }
    }

    @AuditedCall({
        "msgType", "agent-management-infra-logs-list",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/logs/list")
    @ResponseBody
    public List<LogsService.LogDesc> listInfraLogs(HttpServletRequest req, @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Platform logs need write access to the platform, while agent logs below need only
            // read access to the agent.
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        return miraLogsService.listInfraLogs(infraName);
    }

    @AuditedCall({
        "msgType", "agent-management-infra-logs-get",
        "infraName", "${infraName}",
        "logFileName", "${logFileName}"
    })
    @RequestMapping("/infras/logs/get")
    @ResponseBody
    public SmartLogTail getInfraLog(HttpServletRequest req,
                                    @RequestParam String infraName,
                                    @RequestParam String logFileName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // logFileName is passed to the logs service as received.
        return miraLogsService.getInfraLog(infraName, logFileName);
    }

    @AuditedCall({
        "msgType", "agent-management-infra-logs-stream",
        "infraName", "${infraName}",
        "logFileName", "${logFileName}"
    })
    @RequestMapping("/infras/logs/stream")
    public void streamInfraLog(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String infraName,
                               @RequestParam String logFileName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            // The stream and zip endpoints authenticate with getMandatoryUserNoXSRF instead of
            // getMandatoryUser.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // The log is written straight to the servlet output stream after the transaction has
        // closed.
        miraLogsService.streamInfraLog(resp.getOutputStream(), infraName, logFileName);
    }

    @AuditedCall({
        "msgType", "agent-management-infra-logs-download",
        "infraName", "${infraName}"
    })
    @RequestMapping("/infras/logs/all-zip")
    public void getAllInfraLogsZip(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
        }
        // The zip name includes the platform name, so "sales" gives "mira-sales-infra-logs.zip";
        // the header is set before any body is written.
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"mira-%s-infra-logs.zip\"", infraName));
        miraLogsService.getAllInfraLogsZip(resp.getOutputStream(), infraName);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-logs-list",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/logs/list")
    @ResponseBody
    public List<LogsService.LogDesc> listAgentLogs(HttpServletRequest req,
                                                   @RequestParam String infraName,
                                                   @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        // Listing an agent's logs needs only read access to that agent.
        return miraLogsService.listAgentLogs(infraName, agentId);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-logs-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "logFileName", "${logFileName}"
    })
    @RequestMapping("/agents/logs/get")
    @ResponseBody
    public SmartLogTail getAgentLog(HttpServletRequest req,
                                    @RequestParam String infraName,
                                    @RequestParam String agentId,
                                    @RequestParam String logFileName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        return miraLogsService.getAgentLog(infraName, agentId, logFileName);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-logs-stream",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "logFileName", "${logFileName}"
    })
    @RequestMapping("/agents/logs/stream")
    public void streamAgentLog(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String infraName,
                               @RequestParam String agentId,
                               @RequestParam String logFileName) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            // Same no-XSRF authentication as the platform log stream, with an agent read check.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        miraLogsService.streamAgentLog(resp.getOutputStream(), infraName, agentId, logFileName);
    }

    @AuditedCall({
        "msgType", "agent-management-agent-logs-download",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/agents/logs/all-zip")
    public void getAllAgentLogsZip(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam String infraName,
                                   @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(authCtx, infra, agent);
        }
        // Platform "sales" and agent "bot1" give "mira-sales-bot1-agent-logs.zip"; the header is
        // set before the zip body is written.
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"mira-%s-%s-agent-logs.zip\"", infraName, agentId));
        miraLogsService.getAllAgentLogsZip(resp.getOutputStream(), infraName, agentId);
    }

    @AuditedCall({
        "msgType", "agent-management-operation-abort",
        "infraName", "${infraName}",
        "operationId", "${operationId}"
    })
    @RequestMapping(value = "/infras/operations/abort", method = RequestMethod.POST)
    @ResponseBody
    public void abortOperation(HttpServletRequest req,
                               @RequestParam String infraName,
                               @RequestParam String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        DamOperation operation;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The operation is looked up by platform and id first, so its class decides which
            // check and which abort path apply.
            operation = miraOperationsRegistry.getMandatory(infraName, operationId);
            // Permissions for canary runs are left to the canary run service.
            if (!(operation instanceof DamCanaryRunOperation)) {
                miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
            }
        }
        // Canary runs are aborted by the canary service; any other class goes through
        // abortOperationInternal.
        if (operation instanceof DamCanaryRunOperation canaryRun) {
            canaryRunService.abortRun(authCtx, canaryRun);
        } else {
            abortOperationInternal(authCtx, operation);
        }
    }

    @AuditedCall({
        "msgType", "agent-management-operation-abort",
        "infraName", "${infraName}",
        "agentId", "${agentId}",
        "operationId", "${operationId}"
    })
    @RequestMapping(value = "/agents/operations/abort", method = RequestMethod.POST)
    @ResponseBody
    public void abortOperationForAgent(HttpServletRequest req,
                                       @RequestParam String infraName,
                                       @RequestParam String agentId,
                                       @RequestParam String operationId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        DamOperation operation;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
            // The operation must belong to this agent, and the caller also needs admin rights on
            // every agent it indexes, so an operation spanning several agents cannot be aborted
            // with rights on one of them only.
            operation = miraOperationsRegistry.getMandatoryForAgent(infraName, agent, operationId);
            for (String targetAgentId : operation.indexedAgentIds()) {
                miraPermissionsService.checkAgentAdmin(
                        authCtx, infra, agentsDAO.getMandatoryUnsafe(infraName, targetAgentId));
            }
        }
        abortOperationInternal(authCtx, operation);
    }

    private void applyPostCommitInfraSave(AbstractMiraInfra infra) {
        // Updates the concurrency limit from getMaxParallelOperations, then refreshes the
        // schedule; an exception is logged, and one in the first step skips the second.
        try {
            miraExecutionConcurrencyService.updateInfraConcurrency(
                    infra.name,
                    infra.getMaxParallelOperations());
            miraSchedulerService.refreshInfraSchedule(infra.name);
        } catch (Exception e) {
            logger.errorV(e, "Failed to refresh MIRA runtime state after saving infra %s", infra.name);
        }
    }

    private void initializeNewInfraPermissions(AbstractMiraInfra infra, DSSAuthCtx authCtx) throws DKUSecurityException {
        // Null permission lists become empty lists first, so the loop and the add below never meet
        // null.
        if (infra.permissions == null) {
            infra.permissions = new ArrayList<>();
        }
        if (infra.defaultAgentPermissions == null) {
            infra.defaultAgentPermissions = new ArrayList<>();
        }

        // The creator's login is what each permission entry's user is compared against.
        String creatorLogin = authCtx.getAssociatedDSSUserMand();
        boolean creatorAlreadyAdmin = false;
        // Every existing entry for the creator's login is raised to admin, write, read and
        // sendOtlpTraces; null entries are skipped.
        for (MiraInfraPermissions.MiraInfraPermissionItem permission : infra.permissions) {
            if (permission != null && creatorLogin.equals(permission.user)) {
                permission.admin = true;
                permission.write = true;
                permission.read = true;
                permission.sendOtlpTraces = true;
                creatorAlreadyAdmin = true;
            }
        }
        // If no entry matched, one user entry with all four flags true is added, so the creator
        // ends up with full rights either way.
        if (!creatorAlreadyAdmin) {
            infra.permissions.add(MiraInfraPermissions.MiraInfraPermissionItem.ofUser(
                    creatorLogin,
                    true,
                    true,
                    true,
                    true));
        }
    }

    private void applyPostCommitInfraDelete(String infraName) {
        // Each cleanup step has its own try, so a failure in one is logged and the following steps
        // still run; directories are deleted only if they exist.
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
        // Same step-by-step pattern for one agent: operations, then data directory, then logs
        // directory, each failure logged on its own.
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

    private List<CurrentOperationStatus> getReadableCurrentOperationStatuses(String infraName,
                                                                             Set<String> readableAgentIds) {
        List<CurrentOperationStatus> statuses = new ArrayList<>();
        // Only log fetch, operational metrics fetch and agent review operations on a readable
        // agent are reported; other classes in the current list, such as scans, are skipped.
        for (DamOperation operation : miraOperationsRegistry.listForInfra(infraName, true)) {
            if (operation instanceof DamLogFetchOperation logFetchOperation
                    && readableAgentIds.contains(logFetchOperation.agentId)) {
                statuses.add(toCurrentOperationStatus(logFetchOperation, logFetchOperation.agentId, null));
                continue;
            }
            if (operation instanceof DamOperationalMetricsFetchOperation operationalMetricsFetchOperation
                    && readableAgentIds.contains(operationalMetricsFetchOperation.agentId)) {
                statuses.add(toCurrentOperationStatus(operationalMetricsFetchOperation,
                                                      operationalMetricsFetchOperation.agentId,
                                                      null));
                continue;
            }
            if (operation instanceof DamAgentReviewsOperation reviewsOperation
                    && readableAgentIds.contains(reviewsOperation.agentId)) {
                statuses.add(toCurrentOperationStatus(reviewsOperation, reviewsOperation.agentId, null));
            }
        }

        // The current canary run, filtered down to readable agents, is added last, when there is
        // one.
        CurrentOperationStatus currentCanaryRunStatus =
                getReadableCurrentCanaryRunStatus(infraName, readableAgentIds);
        if (currentCanaryRunStatus != null) {
            statuses.add(currentCanaryRunStatus);
        }
        return statuses;
    }

    private @Nullable CurrentOperationStatus getReadableCurrentCanaryRunStatus(String infraName,
                                                                               Set<String> readableAgentIds) {
        // A caller who can read no agent gets no canary status at all.
        if (readableAgentIds.isEmpty()) {
            return null;
        }

        DamCanaryRunOperation operation = miraOperationsRegistry.getCurrentCanaryRunOperationSnapshot(infraName, true);
        // No current run, or a run without a report yet, gives null.
        if (operation == null || operation.report == null) {
            return null;
        }

        DamCanaryRunResult readableReport = filterCanaryRunReport(operation.report, readableAgentIds);
        // The run is hidden if none of its selected agents is readable; selected [a, b] with only
        // c readable gives null.
        if (readableReport.selectedAgentIds.isEmpty()) {
            return null;
        }
        return toCurrentOperationStatus(operation, null, readableReport);
    }

    private DamCanaryRunResult filterCanaryRunReport(DamCanaryRunResult report, Set<String> readableAgentIds) {
        // Builds a new report rather than editing the one passed in; scalar fields are copied and
        // each agent id list is reduced to readable ids, so failed [a, b] with readable {b} gives
        // [b].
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

    private List<String> filterReadableAgentIds(List<String> agentIds, Set<String> readableAgentIds) {
        List<String> filteredAgentIds = new ArrayList<>();
        // A null list is treated as empty, and the input order is kept.
        for (String agentId : agentIds == null ? List.<String>of() : agentIds) {
            if (readableAgentIds.contains(agentId)) {
                filteredAgentIds.add(agentId);
            }
        }
        return filteredAgentIds;
    }

    private CurrentOperationStatus toCurrentOperationStatus(DamOperation operation,
                                                            @Nullable String agentId,
                                                            @Nullable DamCanaryRunResult report) {
        CurrentOperationStatus status = new CurrentOperationStatus();
        status.operationId = operation.operationId;
        status.infraName = operation.infraName;
        status.type = getOperationType(operation);
        status.status = operation.status;
        status.agentId = agentId;
        status.queuedTimestamp = operation.queuedTimestamp;
        status.startTimestamp = operation.startTimestamp;
        status.endTimestamp = operation.endTimestamp;
        // Future key and error message are set only for agent-level statuses; the canary status,
        // built with a null agentId, leaves them null and carries its filtered report instead.
        if (agentId != null) {
            status.futureHistoryKey = operation.futureHistoryKey;
            status.errorMessage = operation.errorMessage;
        }
        status.report = report;
        return status;
    }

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
        if (operation instanceof DamAgentReviewsOperation) {
            return "agent-reviews";
        }
        // Any other operation class throws here; the strings for scans and canary runs match those
        // accepted by listOperationsPage.
        throw new IllegalArgumentException("Unsupported Agent Management operation class: " + operation.getClass().getName());
    }

    private DamOperationResult extractOperationResult(DamOperation operation) {
        if (operation instanceof DamInfraScanOperation) {
            return ((DamInfraScanOperation) operation).report;
        }
        if (operation instanceof DamCanaryRunOperation) {
            return ((DamCanaryRunOperation) operation).report;
        }
        if (operation instanceof DamLogFetchOperation) {
            return ((DamLogFetchOperation) operation).report;
        }
        if (operation instanceof DamOperationalMetricsFetchOperation) {
            return ((DamOperationalMetricsFetchOperation) operation).report;
        }
        if (operation instanceof DamAgentReviewsOperation) {
            return ((DamAgentReviewsOperation) operation).report;
        }
        // Unlike getOperationType, an unrecognised class yields null instead of throwing.
        return null;
    }

    private boolean hasNonDeletableAgents(String infraName) throws Exception {
        List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infraName);
        for (KnownAgent agent : agents) {
            // Returns true at the first DISCOVERED or MANAGED agent; null entries and other states
            // are ignored, and a platform without agents gives false.
            if (agent != null && (agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED)) {
                return true;
            }
        }
        return false;
    }

    private void abortOperationInternal(AuthCtx authCtx, DamOperation operation) throws Exception {
        // Only QUEUED or RUNNING operations are aborted; any other status returns without doing
        // anything.
        if (operation.status != DamOperationStatus.QUEUED && operation.status != DamOperationStatus.RUNNING) {
            return;
        }
        // Dataset build jobs are aborted before the operation itself is marked.
        if (operation instanceof DamDatasetBuildOperation datasetBuild) {
            agentFetchPostActionsService.abortDatasetBuildJobs(datasetBuild);
        }

        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);

        boolean aborted;
        // When the future history entry exists and has a job id, that job is aborted first; in
        // both branches the registry is then asked to abort the operation with the same message.
        if (item != null && !StringUtils.isBlank(item.jobId)) {
            futureHistoryService.abort(item, authCtx);
            aborted = miraOperationsRegistry.abortCurrentOperation(
                    operation.infraName,
                    operation.operationId,
                    "Agent Management operation aborted");
        } else {
            aborted = miraOperationsRegistry.abortCurrentOperation(
                    operation.infraName,
                    operation.operationId,
                    "Agent Management operation aborted");
        }
        // Runtime status is set to ABORTED only when the registry reports the abort took effect,
        // and only for log fetches and operational metrics fetches.
        if (aborted && operation instanceof DamLogFetchOperation logFetchOperation) {
            miraAgentRuntimeStatusService.updateLogFetchStatus(
                    operation.infraName,
                    logFetchOperation.agentId,
                    DamOperationStatus.ABORTED,
                    System.currentTimeMillis());
        } else if (aborted && operation instanceof DamOperationalMetricsFetchOperation metricsFetchOperation) {
            miraAgentRuntimeStatusService.updateOperationalMetricsFetchStatus(
                    metricsFetchOperation,
                    DamOperationStatus.ABORTED);
        }
    }

    private <T> DamOperationStartResponse<T> toStartResponse(DamOperation operation,
                                                             FutureResponse<T> futureResponse,
                                                             boolean attachedToExistingOperation) {
        // Copies the three launch parts into the shared start response type used by the scan,
        // canary, fetch and review endpoints.
        DamOperationStartResponse<T> response = new DamOperationStartResponse<>();
        response.operation = operation;
        response.futureResponse = futureResponse;
        response.attachedToExistingOperation = attachedToExistingOperation;
        return response;
    }

    @AuditedCall({
        "msgType", "agent-management-agent-log-fetch",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/agents/log-fetch/run", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<Void> runLogFetch(
            @NonNull HttpServletRequest req,
            @RequestParam @NonNull String infraName,
            @RequestParam @NonNull String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            // Queuing a log fetch needs admin rights on the agent; the queue call runs after the
            // transaction has closed.
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
        }
        LogFetchService.FetchLaunch launch = logFetchService.queueLogFetch(authCtx, infraName, agentId);
        return toStartResponse(launch.operation(), launch.response(),
                               launch.attachedToExistingOperation());
    }

    @AuditedCall({
        "msgType", "agent-management-agent-platform-operational-metrics-fetch",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/agents/operational-health/fetch", method = RequestMethod.POST)
    @ResponseBody
    public DamOperationStartResponse<Void> fetchOperationalMetrics(
            @NonNull HttpServletRequest req,
            @RequestParam @NonNull String infraName,
            @RequestParam @NonNull String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            // Same admin check as runLogFetch, then the metrics fetch is queued outside the
            // transaction.
            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
        }
        OperationalMetricsFetchService.FetchLaunch launch = operationalMetricsFetchService
                .queueOperationalMetricsFetch(authCtx, infraName, agentId);
        return toStartResponse(launch.operation(), launch.response(),
                               launch.attachedToExistingOperation());
    }

    /**
     * Static, so the handlers above can use it even though it is declared last; warnV and errorV
     * take the exception first and a format string after.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.controller");
}
