/*
 * Spring controller for the admin endpoints of Agent Management settings: reading and saving
 * settings, model pricing catalogs, topic modeling families, tag index and runtime status
 * rebuilds, storage usage, and dynamic field validation and choices. Each endpoint first calls
 * failIfNotAgentManagement, then resolves the user and checks permissions inside a read or write
 * transaction before doing or handing off the work. Saving settings compares the stored settings
 * with the submitted ones and, after commit, refreshes schedules, deletes platform metrics that no
 * longer fit the new timezone or week start, and triggers alert reconciliation. Storage usage and
 * runtime status rebuilds run as background futures, and a shared AtomicBoolean allows only one
 * storage calculation at a time.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.mira.FilesBasedMiraOperationalMetricsFetchStateDAO;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraBusinessMonitoringConfiguration;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraOperationArtifactsService;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MiraTagService;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraModelPricingCatalog;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraModelPricingService;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsTable;
import com.daltetra.dip.mira.storage.MiraSQLiteStore;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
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
import java.util.concurrent.atomic.AtomicBoolean;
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
	 * Phrases the operator must type to allow metric deletion, compared ignoring case and
	 * surrounding whitespace, so " delete PLATFORM metrics " is accepted.
	 */
	private static final String DELETE_PLATFORM_METRICS_CONFIRMATION = "Delete platform metrics";
	private static final String DELETE_WEEKLY_PLATFORM_METRICS_CONFIRMATION = "Delete weekly platform metrics";

	@Autowired
	private TransactionService transactionService;
	@Autowired
	private UIAuthService authService;
	@Autowired
	private IPermissionsService permissionsService;
	@Autowired
	private MiraDynamicFieldsService miraDynamicFieldsService;
	@Autowired
	private AuditTrailService auditTrailService;
	@Autowired
	private MiraSettingsService miraSettingsService;
	@Autowired
	private MiraInfrasDAO infrasDAO;
	@Autowired
	private MiraAgentsDAO agentsDAO;
	@Autowired
	private MiraPermissionsService miraPermissionsService;
	@Autowired
	private MiraSchedulerService miraSchedulerService;
	@Autowired
	private MiraTagService miraTagService;
	@Autowired
	private MiraModelPricingService miraModelPricingService;
	@Autowired
	private MiraSQLiteStore miraSQLiteStore;
	@Autowired
	private MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;
	@Autowired
	private FilesBasedMiraOperationalMetricsFetchStateDAO operationalMetricsFetchStateDAO;
	@Autowired
	private MiraAgentRuntimeStatusService miraAgentRuntimeStatusService;
	@Autowired
	private AlertConfigurationReconciliationService alertConfigurationReconciliationService;
	@Autowired
	private FutureService futureService;
	@Autowired
	private MiraOperationArtifactsService operationArtifactsService;

	/**
	 * True while a storage usage calculation is queued or running; shared by every request this
	 * controller instance serves, and cleared either when compute finishes or when submitting the
	 * future fails.
	 */
	private final AtomicBoolean calculatingStorageUsage = new AtomicBoolean();

	/**
	 * Start a background calculation of the Agent Management operational storage usage.
	 *
	 * POST /api/mira/settings/storage/usage
	 *
	 * Permission: global admin.
	 */
	@AuditedCall({"msgType", "agent-management-settings-storage-usage-get"})
	@RequestMapping(value = "/api/mira/settings/storage/usage", method = RequestMethod.POST)
	@ResponseBody
	public FutureResponse<MiraOperationArtifactsService.StorageUsage> calculateStorageUsage(HttpServletRequest req) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		// The user is resolved and checked inside a short read transaction that closes before the
		// future starts, so the background work runs with the captured authCtx rather than inside
		// this transaction.
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			permissionsService.checkAdmin(authCtx);
		}
		// compareAndSet moves the flag from false to true atomically; if a calculation already
		// holds it, checkState throws IllegalStateException and leaves the flag set for the
		// running job to clear.
		Preconditions.checkState(calculatingStorageUsage.compareAndSet(false, true), "A storage calculation is already running");
		try {
			return futureService.runFuture(new SimpleFutureThread<MiraOperationArtifactsService.StorageUsage>(authCtx, "Calculate Agent Management storage usage") {
				@Override
				protected MiraOperationArtifactsService.StorageUsage compute() throws Exception {
					// Clearing the flag in finally means a calculation that throws still lets the
					// next request start a new one.
					try {
						return operationArtifactsService.calculateStorageUsage();
					} finally {
						calculatingStorageUsage.set(false);
					}
				}
				@Override
				public FuturePayload getPayload() {
					return FuturePayload.newSimple("mira_storage_usage", "Calculate Agent Management storage usage");
				}
			}, 0L, new TypeToken<FutureResponse<MiraOperationArtifactsService.StorageUsage>>(){});
		} catch (Exception | Error e) {
			calculatingStorageUsage.set(false);
			throw e;
		}
	}

	@AuditedCall({"msgType", "agent-management-ai-alerts-run"})
	@RequestMapping(value = "/api/mira/settings/ai-alerts/run", method = RequestMethod.POST)
	@ResponseBody
	public void runAIAlerts(HttpServletRequest req) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		try (Transaction t = transactionService.beginRead()) {
			permissionsService.checkAdmin(authService.getMandatoryUser(req));
		}
		// The trigger runs after the read transaction has closed, so only the admin check happens
		// inside it.
		miraSchedulerService.triggerAIAlerts();
	}

	@AuditedCall({"msgType", "agent-management-settings-get"})
	@RequestMapping("/api/mira/settings/get")
	@ResponseBody
	public MiraSettings getSettings(HttpServletRequest req) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkAdmin(authCtx);
			return miraDynamicFieldsService.getSettings();
		}
	}

	@AuditedCall({"msgType", "agent-management-settings-model-cost-catalog-get"})
	@RequestMapping("/api/mira/settings/cost/catalog")
	@ResponseBody
	public MiraModelPricingCatalog getModelCostCatalog(HttpServletRequest req) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkAdmin(authCtx);
			return miraModelPricingService.getCatalog();
		}
	}

	@AuditedCall({"msgType", "agent-management-settings-model-cost-providers-get"})
	@RequestMapping("/api/mira/settings/cost/providers")
	@ResponseBody
	public MiraModelPricingCatalog getModelCostProviders(HttpServletRequest req, @RequestParam(required = false) String infraName, @RequestParam(required = false) String agentId) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			// With no infraName, any logged-in user gets the general provider catalog with no
			// further permission check.
			if (StringUtils.isBlank(infraName)) {
				return miraModelPricingService.getProviderCatalog();
			}
			// For a named infra, a user with infra read permission passes straight through;
			// otherwise, with no agentId checkInfraRead is called, and with an agentId the user
			// must instead pass checkAgentAdmin on that agent, so an agent admin without infra
			// read can still see pricing for that infra.
			AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
			if (!miraPermissionsService.getInfraPermissions(authCtx, infra).read) {
				if (StringUtils.isBlank(agentId)) {
					miraPermissionsService.checkInfraRead(authCtx, infra);
				} else {
					KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
					miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
				}
			}
			// The returned catalog is built from the infra's own pricing models rather than the
			// general provider list.
			return miraModelPricingService.getProviderCatalog(infra.getModelPricingModels());
		}
	}

	@AuditedCall({"msgType", "agent-management-topic-families-list"})
	@RequestMapping("/topic-modeling-families")
	@ResponseBody
	public List<TopicModelingFamily> listTopicModelingFamilies(HttpServletRequest req) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		try (Transaction t = transactionService.beginRead()) {
			// Only a logged-in user is required here; unlike the other settings endpoints there is
			// no admin check.
			authService.getMandatoryUser(req);
			return miraSettingsService.listTopicModelingFamilies();
		}
	}

	@AuditedCall({"msgType", "agent-management-settings-save"})
	@RequestMapping(value = "/api/mira/settings/save", method = RequestMethod.POST)
	@ResponseBody
	public MiraSettings saveSettings(HttpServletRequest req, @RequestParam String settings, @RequestParam(required = false) String metricSettingsChangeConfirmation) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		// Parsing happens before any transaction is opened; a null result is turned into an
		// IllegalArgumentException.
		MiraSettings parsed = JSON.parse(settings, MiraSettings.class);
		if (parsed == null) {
			throw new IllegalArgumentException("Settings are required");
		}
		MiraSettings saved;
		// These flags are set inside the write transaction and read after it closes, which is why
		// they are declared outside the try block.
		final boolean deletePlatformMetricsForTimezoneChange;
		final boolean deleteWeeklyPlatformMetricsForWeekStartDayChange;
		final boolean automaticAlertsSchedulingChanged;
		try (RWTransaction t = transactionService.beginWriteForUI(req)) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkAdmin(authCtx);
			// The stored settings are read before normalizing so every change flag below compares
			// stored values against what is about to be saved.
			MiraSettings previous = miraSettingsService.getSettingsUnsafe_AutoTXN();
			MiraSettings normalized = miraDynamicFieldsService.normalizeSettingsForSave(parsed);
			// StringUtils.equals treats two nulls as equal, so a change from "UTC" to
			// "Europe/Paris" gives true, while null to null gives false.
			deletePlatformMetricsForTimezoneChange = !StringUtils.equals(previous.timezone, normalized.timezone);
			// metricsWeekStartDay is an enum (its name() is used later), so != compares the
			// constants directly.
			deleteWeeklyPlatformMetricsForWeekStartDayChange = previous.metricsWeekStartDay != normalized.metricsWeekStartDay;
			// Validation runs before saveSettings and before commit, so a missing or wrong
			// confirmation throws and nothing is saved.
			validateMetricSettingsChangeConfirmation(metricSettingsChangeConfirmation, deletePlatformMetricsForTimezoneChange,
					deleteWeeklyPlatformMetricsForWeekStartDayChange);
			saved = miraDynamicFieldsService.saveSettings(authCtx, normalized);
			// Business KPI changes are computed from the stored and saved values, and together
			// with model pricing decide whether alert configuration needs reconciling.
			Set<String> changedBusinessKPIIds = MiraBusinessMonitoringConfiguration.getChangedGlobalKPIIds(previous.businessKPIs, saved.businessKPIs);
			// Both pricing lists are converted to JSON trees so the comparison is structural and
			// does not depend on the list elements implementing equals.
			boolean modelPricingChanged = !JSON.toJsonElement(previous.modelPricingModels).equals(JSON.toJsonElement(saved.modelPricingModels));
			// Only changes to the alert evaluation scheduling fields require the automatic alerts schedule to be refreshed
			automaticAlertsSchedulingChanged = previous.alertEvaluationEnabled != saved.alertEvaluationEnabled
					|| previous.alertEvaluationScheduleMode != saved.alertEvaluationScheduleMode
					|| !Objects.equals(previous.alertEvaluationFrequencyMinutes, saved.alertEvaluationFrequencyMinutes)
					|| !Objects.equals(previous.alertEvaluationCronExpression, saved.alertEvaluationCronExpression)
					|| !Objects.equals(previous.minBucketAgeForEvaluationMinutes, saved.minBucketAgeForEvaluationMinutes)
					|| !Objects.equals(previous.alertEvaluationCatchUpDepth, saved.alertEvaluationCatchUpDepth);
			// Reconciliation is registered with onPostCommit instead of being called inline, so it
			// is attached to this transaction rather than run before the commit below.
			if (modelPricingChanged || !changedBusinessKPIIds.isEmpty()) {
				t.onPostCommit(alertConfigurationReconciliationService::reconcileCurrentConfiguration);
			}
			t.commit("Save Mira settings");
		}
		// When the timezone changed, the automatic alerts refresh is skipped here and
		// reconcileMonitoringTimezoneChange runs in the finally block below instead.
		if (!deletePlatformMetricsForTimezoneChange) {
			refreshAutomaticAlertsScheduleIfChanged(automaticAlertsSchedulingChanged);
		}
		// The finally block makes the timezone reconciliation run even if the metric deletion
		// throws; the exception still propagates afterwards and the schedule refreshes below are
		// then skipped.
		try {
			deleteIncompatiblePlatformMetrics(saved, deletePlatformMetricsForTimezoneChange, deleteWeeklyPlatformMetricsForWeekStartDayChange);
		} finally {
			if (deletePlatformMetricsForTimezoneChange) {
				alertConfigurationReconciliationService.reconcileMonitoringTimezoneChange();
			}
		}
		// The AI alerts and AI facts schedules are refreshed on every successful save, whether or
		// not their settings changed.
		miraSchedulerService.refreshAIAlertsSchedule();
		miraSchedulerService.refreshAIFactsSchedule();
		return saved;
	}

	// The transaction has already committed the new scheduling settings, so a failure here is only
	// logged and does not fail the whole save.
	private void refreshAutomaticAlertsScheduleIfChanged(boolean automaticAlertsSchedulingChanged) {
		// Nothing is refreshed when none of the alert evaluation scheduling fields changed.
		if (!automaticAlertsSchedulingChanged) {
			return;
		}
		try {
			miraSchedulerService.refreshAutomaticAlertsSchedule();
		} catch (Exception e) {
			logger.error("Failed to refresh automatic MIRA alert evaluation schedule", e);
		}
	}

	// Changing the timezone or the weekly metrics week-start day invalidates the already computed
	// aggregates. The operator must explicitly acknowledge the deletion of those aggregates by typing
	// the confirmation phrase (case-insensitive, surrounding whitespace ignored).
	private void validateMetricSettingsChangeConfirmation(String confirmation, boolean deletePlatformMetricsForTimezoneChange,
			boolean deleteWeeklyPlatformMetricsForWeekStartDayChange) {
		// The timezone phrase takes precedence: returning early means that when both timezone and
		// week start changed only "Delete platform metrics" is required. A failed check throws
		// IllegalArgumentException with the formatted message.
		if (deletePlatformMetricsForTimezoneChange) {
			Preconditions.checkArgument(StringUtils.equalsIgnoreCase(StringUtils.trim(confirmation), DELETE_PLATFORM_METRICS_CONFIRMATION),
					"Type '%s' to confirm this metric timezone change.", DELETE_PLATFORM_METRICS_CONFIRMATION);
			return;
		}
		// Reached only when the timezone is unchanged, so the weekly phrase is required just for a
		// week start change.
		if (deleteWeeklyPlatformMetricsForWeekStartDayChange) {
			Preconditions.checkArgument(StringUtils.equalsIgnoreCase(StringUtils.trim(confirmation), DELETE_WEEKLY_PLATFORM_METRICS_CONFIRMATION),
					"Type '%s' to confirm this metric week start change.", DELETE_WEEKLY_PLATFORM_METRICS_CONFIRMATION);
		}
	}

	// Rows written under another timezone, and weekly metrics written under another week start, are
	// deleted and the fetch watermarks reset so that they are recomputed with the new settings. Writes
	// to the store are locked while the deletion runs.
	private void deleteIncompatiblePlatformMetrics(MiraSettings saved, boolean deletePlatformMetricsForTimezoneChange,
			boolean deleteWeeklyPlatformMetricsForWeekStartDayChange) throws Exception {
		// With neither change flagged, no watermarks are reset and no connection is opened.
		if (!deletePlatformMetricsForTimezoneChange && !deleteWeeklyPlatformMetricsForWeekStartDayChange) {
			return;
		}
		// Watermarks are reset before any rows are deleted, and the timezone flag is passed to
		// resetWatermarks.
		operationalMetricsFetchStateDAO.resetWatermarks(deletePlatformMetricsForTimezoneChange);
		// Declared outside the try so both the catch and the finally block can reach the
		// connection.
		SQLConnectionProvider.SQLConnectionWrapper connection = null;
		// The write lock is a try resource, so Java releases it when the try block exits, before
		// the catch and finally blocks run.
		try (AutoCloseable ignored = miraSQLiteStore.lockWrites()) {
			connection = miraSQLiteStore.openConnection();
			if (deletePlatformMetricsForTimezoneChange) {
				// Rows whose timezone differs from the newly saved timezone are removed.
				platformOperationalMetricsTable.deleteMetricsWithDifferentTimezone(connection, saved.timezone);
			}
			if (deleteWeeklyPlatformMetricsForWeekStartDayChange) {
				// The week start is passed as the enum constant's name, so the weekly rows are
				// matched against that string.
				platformOperationalMetricsTable.deleteWeeklyMetricsWithDifferentWeekStartDay(connection, saved.metricsWeekStartDay.name());
			}
			// One commit covers both deletions, so a failure in the weekly deletion also rolls
			// back the timezone deletion.
			connection.commit();
		} catch (Exception e) {
			// On failure the connection is rolled back and closed here, then set to null so the
			// finally block does not close it a second time.
			SQLUtils.unsafeRollbackAndClose(connection);
			connection = null;
			throw e;
		} finally {
			// Closes the connection on the success path; it is null when openConnection failed or
			// the catch block already closed it.
			if (connection != null) {
				connection.close();
			}
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.settings");

	@AuditedCall({"msgType", "agent-management-tags-index-rebuild"})
	@RequestMapping(value = "/api/mira/settings/tags/rebuild-index", method = RequestMethod.POST)
	@ResponseBody
	public List<MiraTagService.TagInfo> rebuildTagIndex(HttpServletRequest req) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkAdmin(authCtx);
			// Admin only; the rebuild runs inside the read transaction and returns the rebuilt tag
			// list directly rather than as a future.
			return miraTagService.rebuildTagIndex();
		}
	}

	@AuditedCall({"msgType", "agent-management-runtime-statuses-rebuild"})
	@RequestMapping(value = "/api/mira/settings/runtime-statuses/rebuild", method = RequestMethod.POST)
	@ResponseBody
	public FutureResponse<Integer> rebuildRuntimeStatuses(HttpServletRequest req) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			permissionsService.checkAdmin(authCtx);
		}
		// Runs the rebuild as a background future with the captured authCtx and returns the
		// Integer result of rebuildAllStatusesWithProgress; this endpoint has no single-run flag
		// like the storage calculation.
		return futureService.runFuture(new SimpleFutureThread<Integer>(authCtx, "mira-runtime-statuses-rebuild") {
			@Override
			protected Integer compute() throws Exception {
				return miraAgentRuntimeStatusService.rebuildAllStatusesWithProgress();
			}

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("mira_runtime_statuses_rebuild", "Rebuilding Agent Management runtime statuses");
			}
		}, 0L, new TypeToken<FutureResponse<Integer>>(){});
	}

	@AuditedCall({"msgType", "agent-management-settings-dynamic-fields-validate"})
	@RequestMapping(value="/api/mira/settings/dynamic-fields/validate", method=RequestMethod.POST)
	@ResponseBody
	public DynamicFieldsValidationResponse validateDynamicFields(HttpServletRequest req, @RequestParam String settings) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		// Parsed outside the transaction and, unlike saveSettings, not checked for null before it
		// is passed to both warning methods.
		MiraSettings parsed = JSON.parse(settings, MiraSettings.class);
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			permissionsService.checkAdmin(authCtx);
			// The config warning and the code env warning are computed separately, and the code
			// env check also receives the caller's authCtx.
			return new DynamicFieldsValidationResponse(
				miraDynamicFieldsService.getDynamicFieldsConfigValidationWarning(parsed),
				miraDynamicFieldsService.getDynamicFieldsCodeEnvValidationWarning(authCtx, parsed));
		}
	}

	/**
	 * Audit events are emitted by this method itself, with one success or failure event each
	 * carrying the parameter, infrastructure and agent.
	 */
	@AuditInline
	@RequestMapping(value="/api/mira/settings/dynamic-field-choices/get", method=RequestMethod.POST)
	@ResponseBody
	public MiraDynamicFieldsService.DynamicChoicesResponse getDynamicFieldChoices(HttpServletRequest req, @RequestParam(required = false) String request) throws Exception {
		AgentManagementUtils.failIfNotAgentManagement();
		// Values are extracted null-safely before validation so the failure audit below can still
		// record whatever was supplied, even when the request is missing.
		DynamicFieldChoicesRequest dynamicChoicesRequest = parseDynamicFieldChoicesRequest(req, request);
		String parameterName = dynamicChoicesRequest == null ? null : dynamicChoicesRequest.parameterName;
		KnownAgent agent = dynamicChoicesRequest == null ? null : dynamicChoicesRequest.rootModel;
		String infrastructureName = agent == null ? null : agent.infrastructureName;
		String agentId = agent == null ? null : agent.id;
		try {
			// The checks run in this order and the first failure throws IllegalArgumentException,
			// which the catch below audits as a failure before rethrowing.
			Preconditions.checkArgument(dynamicChoicesRequest != null, "Dynamic field choices request is required");
			Preconditions.checkArgument(agent != null, "Agent payload is required");
			Preconditions.checkArgument(StringUtils.isNotBlank(parameterName), "Parameter name is required");
			Preconditions.checkArgument(StringUtils.isNotBlank(infrastructureName), "Agent infrastructure name is required");
			Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
			AuthCtx authCtx;
			MiraDynamicFieldsService.PreparedDynamicChoices prepared;
			// The caller needs write permission on the stored agent; choices are prepared inside
			// the read transaction and then executed after it has closed.
			try (Transaction t = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
				miraPermissionsService.checkAgentWrite(authCtx, infrasDAO.getMandatoryUnsafe(infrastructureName), agentsDAO.getMandatoryUnsafe(infrastructureName, agentId));
				prepared = miraDynamicFieldsService.prepareDynamicChoices(authCtx, parameterName);
			}
			MiraDynamicFieldsService.DynamicChoicesResponse response = miraDynamicFieldsService.executeDynamicChoices(authCtx, agent, prepared);
			// The success event is emitted only after executeDynamicChoices has returned a
			// response.
			auditTrailService.generic("agent-management-settings-dynamic-field-choices-get")
				.with("parameterName", parameterName)
				.with("infrastructureName", infrastructureName)
				.with("agentId", agentId)
				.emit();
			return response;
		} catch (Exception e) {
			auditTrailService.failure("agent-management-settings-dynamic-field-choices-get", e)
				.with("parameterName", parameterName)
				.with("infrastructureName", infrastructureName)
				.with("agentId", agentId)
				.emit();
			throw e;
		}
	}

	/**
	 * The request parameter takes priority; without it the whole body is read and joined with
	 * newlines, and a blank body gives null, which the caller rejects as a missing request.
	 */
	private DynamicFieldChoicesRequest parseDynamicFieldChoicesRequest(HttpServletRequest req, String request) throws Exception {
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
	 * JSON shape of a dynamic choices request; this controller reads only parameterName and
	 * rootModel, whose infrastructureName and id identify the agent to check.
	 */
	public static class DynamicFieldChoicesRequest {
		public String parameterName;
		public String parameterType;
		public Boolean customChoices;
		public KnownAgent rootModel;
		public Object context;
	}

	/**
	 * Carries the two warnings computed by validateDynamicFields back to the client.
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
