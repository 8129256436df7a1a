/*
 * Serves the admin endpoints for Mira settings: reading settings and the model cost catalog,
 * listing topic modeling families, saving settings, rebuilding the tag index and runtime statuses,
 * and checking dynamic fields and their choices. Every endpoint first calls
 * MiraFeatureFlag.failIfDisabled, then resolves the user inside a transaction before doing any
 * work. Saving compares the stored settings with the normalized new ones inside a write
 * transaction and commits. After the transaction closes, it runs its side effects in order: cache
 * invalidation, alert schedule refresh, deletion of platform metrics in the SQLite store, and
 * asynchronous monitoring refreshes.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.mira.MiraAgentMonitoringStatusSnapshotService;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraBusinessMonitoringConfiguration;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MiraTagService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraModelPricingCatalog;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.metrics.MiraModelPricingService;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsTable;
import com.daltetra.dip.mira.storage.MiraSQLiteStore;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.AsyncTasksService;
import com.daltetra.dip.server.services.MiraDynamicFieldsService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MiraSettingsController extends DIPInternalControllerBase {
    /**
     * Exact phrases the admin must send as metricSettingsChangeConfirmation; they are compared
     * ignoring case and surrounding whitespace.
     */
    private static final String DELETE_PLATFORM_METRICS_CONFIRMATION = "Delete platform metrics";
    private static final String DELETE_WEEKLY_PLATFORM_METRICS_CONFIRMATION = "Delete weekly platform metrics";

    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private MiraDynamicFieldsService miraDynamicFieldsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private MiraSettingsService miraSettingsService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraSchedulerService miraSchedulerService;
    @Autowired private MiraTagService miraTagService;
    @Autowired private MiraModelPricingService miraModelPricingService;
    @Autowired private MiraAgentMonitoringStatusSnapshotService miraAgentMonitoringStatusSnapshotService;
    @Autowired private AsyncTasksService asyncTasksService;
    @Autowired private MiraSQLiteStore miraSQLiteStore;
    @Autowired private MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;
    @Autowired private MiraAgentRuntimeStatusService miraAgentRuntimeStatusService;
    @Autowired private FutureService futureService;

    /**
     * Requires an admin user; settings are read through the dynamic fields service inside a read
     * transaction.
     */
    @AuditedCall({"msgType", "mira-settings-get"})
    @RequestMapping("/api/mira/settings/get")
    @ResponseBody
    public MiraSettings getSettings(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            return miraDynamicFieldsService.getSettings();
        }
    }

    @AuditedCall({"msgType", "mira-settings-model-cost-catalog-get"})
    @RequestMapping("/api/mira/settings/cost/catalog")
    @ResponseBody
    public MiraModelPricingCatalog getModelCostCatalog(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            return miraModelPricingService.getCatalog();
        }
    }

    /**
     * Needs any logged-in user but, unlike the other settings endpoints, performs no admin check.
     */
    @AuditedCall({"msgType", "mira-topic-modeling-families-list"})
    @RequestMapping("/topic-modeling-families")
    @ResponseBody
    public List<TopicModelingFamily> listTopicModelingFamilies(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            return miraSettingsService.listTopicModelingFamilies();
        }
    }

    /**
     * Parses the JSON before opening the write transaction, so malformed or null input fails
     * without starting one. The flags declared below are computed from the previous and saved
     * settings inside the transaction and used only after it closes.
     */
    @AuditedCall({"msgType", "mira-settings-save"})
    @RequestMapping(value = "/api/mira/settings/save", method = RequestMethod.POST)
    @ResponseBody
    public MiraSettings saveSettings(HttpServletRequest req, @RequestParam String settings,
                                     @RequestParam(required = false) String metricSettingsChangeConfirmation) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        MiraSettings parsed = JSON.parse(settings, MiraSettings.class);
        if (parsed == null) {
            throw new IllegalArgumentException("Settings are required");
        }
        boolean deletePlatformMetricsForTimezoneChange;
        boolean deleteWeeklyPlatformMetricsForWeekStartDayChange;
        MiraSettings saved;
        Set<String> changedBusinessKPIIds;
        boolean monitoringThresholdsChanged;
        boolean automaticAlertsSchedulingChanged;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            // The stored settings are read before saving so every change flag below compares
            // against what was persisted, not against the raw request.
            MiraSettings previous = miraSettingsService.getSettings();
            MiraSettings normalized = miraDynamicFieldsService.normalizeSettingsForSave(parsed);
            // Null-safe comparison: two null timezones count as unchanged, while null versus a
            // value counts as a change and triggers metric deletion.
            deletePlatformMetricsForTimezoneChange = !StringUtils.equals(previous.metricsComputationTimezone, normalized.metricsComputationTimezone);
            deleteWeeklyPlatformMetricsForWeekStartDayChange = previous.metricsWeekStartDay != normalized.metricsWeekStartDay;
            // Runs before saveSettings and before commit, so a missing or wrong confirmation
            // phrase throws IllegalArgumentException and the new settings are never committed.
            validateMetricSettingsChangeConfirmation(metricSettingsChangeConfirmation, deletePlatformMetricsForTimezoneChange, deleteWeeklyPlatformMetricsForWeekStartDayChange);
            saved = miraDynamicFieldsService.saveSettings(authCtx, normalized);
            // Compared against the saved settings rather than the normalized input, so changes
            // made by saveSettings itself are included.
            changedBusinessKPIIds = MiraBusinessMonitoringConfiguration.getChangedGlobalKPIIds(previous.businessKPIs, saved.businessKPIs);
            monitoringThresholdsChanged = !Objects.equals(previous.monitoringMetricThresholds, saved.monitoringMetricThresholds);
            // A timezone change only shifts cron-based evaluation times. For example, with
            // evaluation enabled, mode CRON and the timezone moving from UTC to another zone, this
            // is true and the schedule is refreshed even though the cron expression is unchanged.
            // In frequency mode it stays false.
            boolean automaticAlertsCronTimezoneChanged = deletePlatformMetricsForTimezoneChange
                && saved.timeBucketedAlertEvaluationEnabled
                && saved.timeBucketedAlertEvaluationScheduleMode == MiraSettings.TimeBucketedAlertEvaluationScheduleMode.CRON;
            // Any difference in enablement, mode, frequency, cron expression, delay, catch-up
            // depth, or a cron-relevant timezone change marks the schedule for refresh.
            // Objects.equals keeps null-to-null comparisons unchanged.
            automaticAlertsSchedulingChanged = previous.timeBucketedAlertEvaluationEnabled != saved.timeBucketedAlertEvaluationEnabled
                || previous.timeBucketedAlertEvaluationScheduleMode != saved.timeBucketedAlertEvaluationScheduleMode
                || !Objects.equals(previous.timeBucketedAlertEvaluationFrequencyMinutes, saved.timeBucketedAlertEvaluationFrequencyMinutes)
                || !Objects.equals(previous.timeBucketedAlertEvaluationCronExpression, saved.timeBucketedAlertEvaluationCronExpression)
                || !Objects.equals(previous.timeBucketedAlertEvaluationDelayMinutes, saved.timeBucketedAlertEvaluationDelayMinutes)
                || !Objects.equals(previous.timeBucketedAlertEvaluationCatchUpDepth, saved.timeBucketedAlertEvaluationCatchUpDepth)
                || automaticAlertsCronTimezoneChanged;
            t.commit("Save Mira settings");
        }
        // These steps run only after a successful commit. If the metric deletion throws, the
        // exception reaches the caller even though the settings are already saved, and the
        // monitoring refreshes are not enqueued.
        miraSettingsService.invalidateCache();
        refreshAutomaticAlertsScheduleIfChanged(automaticAlertsSchedulingChanged);
        deleteIncompatiblePlatformMetrics(saved, deletePlatformMetricsForTimezoneChange, deleteWeeklyPlatformMetricsForWeekStartDayChange);
        enqueueMonitoringRefreshes(monitoringThresholdsChanged, changedBusinessKPIIds);
        return saved;
    }

    /**
     * A scheduler failure is logged and swallowed so the save request still returns the saved
     * settings.
     */
    private void refreshAutomaticAlertsScheduleIfChanged(boolean automaticAlertsSchedulingChanged) {
        if (!automaticAlertsSchedulingChanged) {
            return;
        }
        try {
            miraSchedulerService.refreshAutomaticAlertsSchedule();
        } catch (Exception e) {
            logger.error("Failed to refresh automatic MIRA alert evaluation schedule", e);
        }
    }

    /**
     * A threshold change refreshes every infrastructure, which is why the KPI-only refresh is
     * skipped in that case. Both branches enqueue under the same task name. With no change at all,
     * nothing is enqueued.
     */
    private void enqueueMonitoringRefreshes(boolean monitoringThresholdsChanged, Set<String> changedBusinessKPIIds) {
        if (monitoringThresholdsChanged) {
            asyncTasksService.enqueue("mira-monitoring-status-refresh",
                    "Refresh DAM monitoring statuses after global threshold update",
                    this::refreshAllMonitoringStatuses);
        } else if (!changedBusinessKPIIds.isEmpty()) {
            asyncTasksService.enqueue("mira-monitoring-status-refresh",
                    "Refresh DAM business monitoring statuses after global KPI update",
                    () -> miraAgentMonitoringStatusSnapshotService.refreshBusinessMonitoringStatusesForGlobalKPIIds(changedBusinessKPIIds));
        }
    }

    /**
     * The timezone check takes precedence and returns early. If both the timezone and week start
     * day changed, only the timezone phrase is accepted. For example, sending "Delete weekly
     * platform metrics" in that case fails. A null confirmation trims to null, never matches, and
     * throws with the formatted message.
     */
    private void validateMetricSettingsChangeConfirmation(String confirmation,
                                                          boolean deletePlatformMetricsForTimezoneChange,
                                                          boolean deleteWeeklyPlatformMetricsForWeekStartDayChange) {
        if (deletePlatformMetricsForTimezoneChange) {
            Preconditions.checkArgument(StringUtils.equalsIgnoreCase(StringUtils.trim(confirmation), DELETE_PLATFORM_METRICS_CONFIRMATION),
                    "Type '%s' to confirm this metric timezone change.", DELETE_PLATFORM_METRICS_CONFIRMATION);
            return;
        }
        if (deleteWeeklyPlatformMetricsForWeekStartDayChange) {
            Preconditions.checkArgument(StringUtils.equalsIgnoreCase(StringUtils.trim(confirmation), DELETE_WEEKLY_PLATFORM_METRICS_CONFIRMATION),
                    "Type '%s' to confirm this metric week start change.", DELETE_WEEKLY_PLATFORM_METRICS_CONFIRMATION);
        }
    }

    /**
     * Both deletions share one connection opened under the store's write lock and are committed
     * together. Nothing is touched when neither flag is set.
     */
    private void deleteIncompatiblePlatformMetrics(MiraSettings saved,
                                                   boolean deletePlatformMetricsForTimezoneChange,
                                                   boolean deleteWeeklyPlatformMetricsForWeekStartDayChange) throws Exception {
        if (!deletePlatformMetricsForTimezoneChange && !deleteWeeklyPlatformMetricsForWeekStartDayChange) {
            return;
        }
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try (AutoCloseable ignored = miraSQLiteStore.lockWrites()) {
            connection = miraSQLiteStore.openConnection();
            if (deletePlatformMetricsForTimezoneChange) {
                // Keeps only rows computed with the newly saved timezone.
                platformOperationalMetricsTable.deleteMetricsWithDifferentTimezone(connection, saved.metricsComputationTimezone);
            }
            if (deleteWeeklyPlatformMetricsForWeekStartDayChange) {
                // The week start day is passed as its enum constant name.
                platformOperationalMetricsTable.deleteWeeklyMetricsWithDifferentWeekStartDay(connection, saved.metricsWeekStartDay.name());
            }
            connection.commit();
        } catch (Exception e) {
            // On failure the connection is rolled back and closed here and then nulled, so the
            // finally block does not close it a second time. The original exception is rethrown.
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Runs as an async task. Infrastructure names are collected inside a short read transaction
     * and each is refreshed after it closes. The first exception stops the loop, so the remaining
     * infrastructures are skipped, and it is logged as a warning rather than propagated.
     */
    private void refreshAllMonitoringStatuses() {
        try {
            java.util.List<String> infrastructureNames;
            try (Transaction ignored = transactionService.beginRead()) {
                infrastructureNames = infrasDAO.listUnsafe().stream()
                    .map(infra -> infra.name)
                    .toList();
            }
            for (String infrastructureName : infrastructureNames) {
                miraAgentMonitoringStatusSnapshotService.refreshMonitoringStatusesForInfra(infrastructureName);
            }
        } catch (Exception e) {
            logger.warn("Unable to refresh DAM monitoring statuses after a global threshold update", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.settings");

    /**
     * Requires an admin user; the rebuilt index is committed in the same write transaction before
     * the tag list is returned.
     */
    @AuditedCall({"msgType", "mira-settings-tags-rebuild-index"})
    @RequestMapping(value = "/api/mira/settings/tags/rebuild-index", method = RequestMethod.POST)
    @ResponseBody
    public java.util.List<MiraTagService.TagInfo> rebuildTagIndex(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            java.util.List<MiraTagService.TagInfo> rebuilt = miraTagService.rebuildTagIndex();
            t.commit("Rebuild Mira tag index");
            return rebuilt;
        }
    }

    /**
     * The admin check happens in a short read transaction. The rebuild then runs as a future owned
     * by that user, and the client receives a FutureResponse to track the Integer result.
     */
    @AuditedCall({"msgType", "mira-settings-runtime-statuses-rebuild"})
    @RequestMapping(value = "/api/mira/settings/runtime-statuses/rebuild", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Integer> rebuildRuntimeStatuses(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }
        return futureService.runFuture(new SimpleFutureThread<Integer>(authCtx, "mira-runtime-statuses-rebuild") {
            @Override
            protected Integer compute() throws Exception {
                return miraAgentRuntimeStatusService.rebuildAllStatusesWithProgress();
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("mira_runtime_statuses_rebuild", "Rebuild MIRA runtime statuses");
            }
        }, 0L, new TypeToken<FutureResponse<Integer>>() {});
    }

    /**
     * Requires an admin user. It returns the configuration warning and the code environment
     * warning for the submitted settings without saving anything.
     */
    @AuditedCall({"msgType", "mira-settings-validate-dynamic-fields"})
    @RequestMapping(value = "/api/mira/settings/dynamic-fields/validate", method = RequestMethod.POST)
    @ResponseBody
    public DynamicFieldsValidationResponse validateDynamicFields(HttpServletRequest req,
                                                                 @RequestParam String settings) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        MiraSettings parsed = JSON.parse(settings, MiraSettings.class);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            return new DynamicFieldsValidationResponse(
                miraDynamicFieldsService.getDynamicFieldsConfigValidationWarning(parsed),
                miraDynamicFieldsService.getDynamicFieldsCodeEnvValidationWarning(authCtx, parsed)
            );
        }
    }

    /**
     * Audited by hand rather than through AuditedCall: a success event or a failure event is
     * emitted with the parameter, infrastructure and agent identifiers. These are extracted before
     * the try block so the failure event can carry them even when some are null.
     */
    @AuditInline
    @RequestMapping(value = "/api/mira/settings/dynamic-field-choices/get", method = RequestMethod.POST)
    @ResponseBody
    public MiraDynamicFieldsService.DynamicChoicesResponse getDynamicFieldChoices(HttpServletRequest req,
                                                                                   @RequestParam(required = false) String request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        DynamicFieldChoicesRequest dynamicChoicesRequest = parseDynamicFieldChoicesRequest(req, request);
        String parameterName = dynamicChoicesRequest == null ? null : dynamicChoicesRequest.parameterName;
        KnownAgent agent = dynamicChoicesRequest == null ? null : dynamicChoicesRequest.rootModel;
        String infrastructureName = agent == null ? null : agent.infrastructureName;
        String agentId = agent == null ? null : agent.id;
        try {
            // The checks are inside the try so that invalid requests also produce a failure audit
            // event. A blank body parsed to null fails the first check.
            Preconditions.checkArgument(dynamicChoicesRequest != null, "Dynamic field choices request is required");
            Preconditions.checkArgument(agent != null, "Agent payload is required");
            Preconditions.checkArgument(StringUtils.isNotBlank(parameterName), "Parameter name is required");
            Preconditions.checkArgument(StringUtils.isNotBlank(infrastructureName), "Agent infrastructure name is required");
            Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");

            AuthCtx authCtx;
            MiraDynamicFieldsService.PreparedDynamicChoices prepared;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                // The check requires write permission on the target agent rather than admin
                // rights, and both lookups fail if the infrastructure or agent does not exist.
                miraPermissionsService.checkAgentWrite(
                    authCtx,
                    infrasDAO.getMandatoryUnsafe(infrastructureName),
                    agentsDAO.getMandatoryUnsafe(infrastructureName, agentId)
                );
                prepared = miraDynamicFieldsService.prepareDynamicChoices(authCtx, parameterName);
            }
            // The choices are prepared inside the read transaction but executed after it closes,
            // using the agent object from the request payload rather than the one loaded for the
            // permission check.
            MiraDynamicFieldsService.DynamicChoicesResponse response =
                miraDynamicFieldsService.executeDynamicChoices(authCtx, agent, prepared);
            auditTrailService.generic("mira-settings-dynamic-field-choices")
                .with("parameterName", parameterName)
                .with("infrastructureName", infrastructureName)
                .with("agentId", agentId)
                .emit();
            return response;
        } catch (Exception e) {
            auditTrailService.failure("mira-settings-dynamic-field-choices", e)
                .with("parameterName", parameterName)
                .with("infrastructureName", infrastructureName)
                .with("agentId", agentId)
                .emit();
            throw e;
        }
    }

    /**
     * The request parameter wins when it is not blank. Otherwise the whole request body is read as
     * JSON, and a blank body yields null.
     */
    private DynamicFieldChoicesRequest parseDynamicFieldChoicesRequest(HttpServletRequest req,
                                                                        String request) throws Exception {
        if (StringUtils.isNotBlank(request)) {
            return JSON.parse(request, DynamicFieldChoicesRequest.class);
        }
        String requestBody = req.getReader().lines().collect(Collectors.joining("\n"));
        if (StringUtils.isBlank(requestBody)) {
            return null;
        }
        return JSON.parse(requestBody, DynamicFieldChoicesRequest.class);
    }

    /**
     * Only parameterName and rootModel, which supplies infrastructureName and id, are read by this
     * controller.
     */
    public static class DynamicFieldChoicesRequest {
        public String parameterName;
        public String parameterType;
        public Boolean customChoices;
        public KnownAgent rootModel;
        public Object context;
    }

    /**
     * Either warning can be null when the corresponding check has nothing to report; both are
     * returned together in one response.
     */
    public static class DynamicFieldsValidationResponse {
        public String dynamicFieldsWarning;
        public String codeEnvWarning;

        public DynamicFieldsValidationResponse(String dynamicFieldsWarning, String codeEnvWarning) {
            this.dynamicFieldsWarning = dynamicFieldsWarning;
            this.codeEnvWarning = codeEnvWarning;
        }
    }
}
