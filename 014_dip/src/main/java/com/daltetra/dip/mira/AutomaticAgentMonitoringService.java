/*
 * Enables monitoring for a batch of agents on one infrastructure, using one write transaction per
 * agent. For each agent it checks eligibility and permissions and turns on the capabilities the
 * infrastructure supports. When the agent has no target dataset yet, it creates a managed
 * monitoring dataset, then marks the agent MANAGED and commits. A failing agent becomes a warning
 * and the batch goes on. Post-commit callbacks gather the agents that committed, and these then
 * get one bulk initial log fetch and one canary run. Dataset creation is driven by a
 * DatasetSetupConfig, whose factory prepares a DatasetConfigurator that sets partitioning and
 * schema before the dataset is saved.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.azure.AzureFoundryKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.metrics.MiraModelPricingService;
import com.daltetra.dip.mira.metrics.MiraPricingProviderCanonicalizer;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomaticAgentMonitoringService {
    /**
     * Used when the caller leaves the partitioning option null, both in setupDataset_T and as the
     * value offered in DatasetSetupInfo.
     */
    public static final PartitioningTimeDimensionOption DEFAULT_PARTITIONING_TIME_DIMENSION =
            PartitioningTimeDimensionOption.DAY;
    /**
     * setupMonitoring rejects any non-null option outside this list. Every DatasetSetupInfo holds
     * this same fixed-size list instance rather than its own copy.
     */
    public static final List<PartitioningTimeDimensionOption> SUPPORTED_PARTITIONING_TIME_DIMENSIONS = Arrays.asList(
            PartitioningTimeDimensionOption.DAY,
            PartitioningTimeDimensionOption.MONTH,
            PartitioningTimeDimensionOption.NONE
    );

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private MiraPermissionsService permissionsService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private MiraAgentStatusDAO agentStatusDAO;

    @Autowired
    private MiraSettingsService miraSettingsService;

    @Autowired
    private IPermissionsService datasetPermissionsService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ManagedDatasetsCreationService managedDatasetsCreationService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private LogFetchService logFetchService;

    @Autowired
    private MiraManagedFlowSetupService miraManagedFlowSetupService;

    @Autowired
    private CanaryRunService canaryRunService;

    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;

    @Autowired
    private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;

    @Autowired
    private MiraModelPricingService modelPricingService;

    /**
     * Setup defaults sent to the UI. connectionName is never null; it is the empty string when
     * neither the infrastructure nor the global settings name a connection.
     */
    @UIModel
    public static class DatasetSetupInfo {
        public @NonNull String connectionName = "";
        public @Nullable String defaultProjectKey;
        public @NonNull PartitioningTimeDimensionOption defaultPartitioningTimeDimension = DEFAULT_PARTITIONING_TIME_DIMENSION;
        public @NonNull List<PartitioningTimeDimensionOption> supportedPartitioningTimeDimensions = SUPPORTED_PARTITIONING_TIME_DIMENSIONS;
    }

    /**
     * The infrastructure's own connection name wins when it is not blank; otherwise the global
     * settings value is used, and the result is trimmed. For example, an infra value of "  " and a
     * settings value of " pg " gives "pg". The project key is copied from the infra without any
     * fallback.
     */
    public @NonNull DatasetSetupInfo getSetupInfo(@NonNull AbstractMiraInfra infra) throws IOException {
        DatasetSetupInfo info = new DatasetSetupInfo();
        info.connectionName = StringUtils.trimToEmpty(StringUtils.defaultIfBlank(
                infra.logFetchManagedDatasetConnectionName,
                miraSettingsService.getSettingsUnsafe_AutoTXN().logFetchManagedDatasetConnectionName
        ));
        info.defaultProjectKey = infra.defaultProjectKey;
        return info;
    }

    /**
     * Holds what differs between kinds of monitoring dataset: a label used only in error messages,
     * a suffix for the dataset name, a fallback connection taken from global settings, a factory
     * for the schema and partitioning configurator, and a setter that records the new dataset's
     * full name on the agent.
     */
    public static class DatasetSetupConfig {
        private final String datasetKind;
        private final String datasetNameSuffix;
        private final Function<MiraSettings, String> connectionNameProvider;
        private final DatasetConfiguratorFactory configuratorFactory;
        private final BiConsumer<KnownAgent, String> agentDatasetSetter;

        public DatasetSetupConfig(@NonNull String datasetKind,
                                  @NonNull String datasetNameSuffix,
                                  @NonNull Function<MiraSettings, String> connectionNameProvider,
                                  @NonNull DatasetConfiguratorFactory configuratorFactory,
                                  @NonNull BiConsumer<KnownAgent, String> agentDatasetSetter) {
            this.datasetKind = datasetKind;
            this.datasetNameSuffix = datasetNameSuffix;
            this.connectionNameProvider = connectionNameProvider;
            this.configuratorFactory = configuratorFactory;
            this.agentDatasetSetter = agentDatasetSetter;
        }
    }

    /**
     * Creates, configures and saves one managed dataset for the agent, and records it on the agent
     * in memory only. The caller must save the agent; setupMonitoring does this after the call. It
     * is run within the caller's write transaction.
     */
    public void setupDataset_T(@NonNull AuthCtx authCtx,
                               @NonNull AbstractMiraInfra infra,
                               @NonNull KnownAgent agent,
                               @NonNull MonitoringSetupParams params,
                               @NonNull DatasetSetupConfig config) throws Exception {
        // The returned transaction is discarded; the call only ties this method to the current
        // write transaction context.
        TransactionContext.retrieveWrite();
        // Connection precedence: the request override, then the infrastructure default, then the
        // config's pick from global settings, with each blank level skipped. For example, params
        // "" with infra "fs_managed" gives "fs_managed". The winner is trimmed.
        String connectionName = StringUtils.trimToEmpty(StringUtils.defaultIfBlank(
                params.connectionName,
                StringUtils.defaultIfBlank(infra.logFetchManagedDatasetConnectionName,
                        config.connectionNameProvider.apply(miraSettingsService.getSettingsUnsafe_AutoTXN()))));
        // The project key comes from the request, falling back to the infrastructure default.
        // Unlike the connection name, it is not trimmed.
        String projectKey = StringUtils.defaultIfBlank(params.projectKey, infra.defaultProjectKey);
        // Both values must be non-blank; the %s in the message is filled with the config's dataset
        // kind label.
        Preconditions.checkArgument(
                StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(connectionName),
                "A project and a %s managed dataset connection are required to create a monitoring dataset. Configure infrastructure defaults or select overrides in Customize.",
                config.datasetKind);

        // A blank display name falls back to the agent id, so the name part is never empty as long
        // as the id is set.
        String agentSuffix = StringUtils.defaultIfBlank(agent.displayName, agent.id);
        // The base name is built from the infra name, the agent part and the config suffix, then
        // passed through transmogrifyName for the target project before the dataset is created
        // under that name.
        String datasetName = datasetSaveService.transmogrifyName(
                projectKey,
                MiraUtils.buildDatasetBaseName(infra.name, agentSuffix, config.datasetNameSuffix));

        PartitioningTimeDimensionOption partitioningTimeDimension = params.partitioningTimeDimension == null
                ? DEFAULT_PARTITIONING_TIME_DIMENSION
                : params.partitioningTimeDimension;

        // WRITE_CONF on the target project is required before any connection lookup or dataset
        // creation happens.
        datasetPermissionsService.checkProjectPrivileges(authCtx, projectKey,
                new Privileges.ProjectLevelPrivilegeType[]{ Privileges.ProjectLevelPrivilegeType.WRITE_CONF });

        // Checks run in a fixed order. The connection must exist and be freely usable by this
        // context. Per-user credentials need an associated DSS user. Only SQL or filesystem-like
        // connections are accepted.
        DSSConnection connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, connectionName);
        if (!connection.isFreelyUsableBy(authCtx)) {
            throw ErrorContext.iaef("Connection '%s' cannot be used by execution user '%s' to create a monitoring dataset.", connectionName, authCtx.getIdentifier());
        }
        if (connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER && authCtx.getAssociatedDSSUser() == null) {
            throw ErrorContext.iaef("Connection '%s' uses per-user credentials; configure a real execution user before creating a monitoring dataset.", connectionName);
        }
        if (!(connection.isProperSQL() || connection.isFSLike())) {
            throw ErrorContext.iaef("Connection '%s' is not supported for Agent Management %s datasets (must be SQL or Filesystem-like).", connectionName, config.datasetKind);
        }

        // Preparing the configurator before the create call means a failure here leaves no dataset
        // behind.
        DatasetConfigurator configurator = config.configuratorFactory.prepare(authCtx, infra, agent);

        // markCreatedAsBuilt is set to true on the creation settings.
        ManagedDatasetsCreationService.ManagedDatasetCreationSettings settings = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
        settings.connectionId = connectionName;
        settings.markCreatedAsBuilt = true;

        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);

        // The creation service returns the serialized form. It is turned into a Dataset so the
        // configurator can set schema and partitioning, then serialized again and saved at the
        // same location.
        SerializedDataset serialized = managedDatasetsCreationService.create(authCtx, projectKey, datasetName, settings);
        Dataset ds = Dataset.fromSerialized(serialized);

        configurator.configure(authCtx, ds, partitioningTimeDimension);

        datasetSaveService.save(loc, ds.serialize(), authCtx);

        // The full project-qualified name is what ends up in the agent field; for both shown
        // configs that field is targetDatasetId.
        config.agentDatasetSetter.accept(agent, loc.getFullName());
    }

    /**
     * processedAgentCount counts every agent the loop reached, including those that failed.
     * configuredAgentIds holds only agents whose transaction committed. warnings collects
     * per-agent failures and post-processing problems.
     */
    @UIModel
    public static class MonitoringSetupResult {
        public int processedAgentCount;
        public List<String> configuredAgentIds = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();
    }

    /**
     * Agents are handled in request order until done or until a stop is requested. Already
     * committed agents stay configured when a later one fails or the loop stops. Interrupts
     * propagate; any other per-agent exception is turned into a warning.
     */
    public @NonNull MonitoringSetupResult setupMonitoring(@NonNull AuthCtx owner,
                                                          @NonNull MonitoringSetupParams params) throws Exception {
        String infraName = params.infraName;
        // Rejects an empty agent list, pricing choices for agents that were not selected, and
        // partitioning options outside the supported list, before any transaction is opened.
        Preconditions.checkArgument(!params.agentIds.isEmpty(), "At least one agent is required");
        Preconditions.checkArgument(params.agentIds.containsAll(params.pricingProviderIdsByAgent.keySet()),
                "Model cost providers can only be configured for selected agents");
        Preconditions.checkArgument(params.partitioningTimeDimension == null
                        || SUPPORTED_PARTITIONING_TIME_DIMENSIONS.contains(params.partitioningTimeDimension),
                "Unsupported monitoring dataset partitioning option");
        // The infrastructure type is read once and decides for every agent whether the
        // OpenTelemetry receiver path or the fetch-based path is used.
        boolean isOpenTelemetryReceiver;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            isOpenTelemetryReceiver = infra instanceof OpenTelemetryReceiverMiraInfra;
        }

        MonitoringSetupResult result = new MonitoringSetupResult();

        // We process agents one-by-one; TXN-per-agent
        List<String> agentsToPostProcess = new ArrayList<>();
        // The linked set keeps request order and keeps a duplicated agent id from being sent twice
        // to the canary run.
        Set<String> canaryAgentsToPostProcess = new LinkedHashSet<>();
        try {
            for (String agentId : params.agentIds) {
                // The stop flag is checked only between agents, so the agent in progress always
                // finishes or fails on its own.
                if (params.control != null && params.control.stopRequested) break;
                FutureProgressState.checkInterrupt();
                // Progress state is labelled with the HTML-escaped infra/agent pair and is closed
                // when the agent's work ends.
                try (FutureProgress.AutocloseableFutureProgressState currentFPS = FutureProgress.pushAutoCloseableState(StringEscapeUtils.escapeHtml(infraName + "/" + agentId))) {
                    // Recipes returned by tool inference sync are gathered during the transaction
                    // and cleaned up only after it closes.
                    List<SerializedRecipe> recipesToCleanup_NT = new ArrayList<>();
                    Dataset prevalidatedTargetDataset = null;
                    String prevalidatedTargetDatasetId;
                    boolean supportsLogFetch;
                    // A short read transaction captures the current target dataset id and
                    // log-fetch support. Validating the dataset assignment then happens outside
                    // any transaction, and the write transaction below rechecks that nothing
                    // changed meanwhile.
                    try (Transaction ignored = transactionService.beginRead()) {
                        KnownAgent agentReadonly = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                        prevalidatedTargetDatasetId = agentReadonly.targetDatasetId;
                        supportsLogFetch = infrasDAO.getMandatoryUnsafe(infraName).supportsLogFetchForAgent(agentReadonly);
                    }
                    // Validation is done only for fetch-based infrastructures, for agents that
                    // support log fetch and already name a target dataset.
                    if (!isOpenTelemetryReceiver && supportsLogFetch && StringUtils.isNotBlank(prevalidatedTargetDatasetId)) {
                        prevalidatedTargetDataset = logFetchService.validateTargetDatasetAssignment(owner, prevalidatedTargetDatasetId, infraName + "/" + agentId);
                    }

                    // The write transaction runs as the logged-in owner; everything up to commit
                    // is undone for this agent if a check below throws.
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
                        KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
                        // If the agent's dataset id differs from the one read earlier, the earlier
                        // validation no longer applies, so setup of this agent stops.
                        Preconditions.checkState(Objects.equals(agent.targetDatasetId, prevalidatedTargetDatasetId),
                                "The monitoring dataset changed during setup for agent %s", agentId);
                        if (prevalidatedTargetDataset != null) {
                            // The dataset is re-read under the write transaction and compared as
                            // JSON with the validated copy. A configuration edit in between aborts
                            // this agent, and write access to the dataset's project is checked
                            // again.
                            SerializedDataset targetDatasetUnderTxn = datasetsDAO.getMandatoryUnsafe(
                                    prevalidatedTargetDataset.getDatasetLoc());
                            Preconditions.checkState(JSON.jsonEquals(prevalidatedTargetDataset.serialize(), targetDatasetUnderTxn),
                                    "The monitoring dataset configuration changed during setup for agent %s", agentId);
                            datasetPermissionsService.checkProjectPrivileges(owner,
                                    prevalidatedTargetDataset.getProjectKey(),
                                    new Privileges.ProjectLevelPrivilegeType[]{ Privileges.ProjectLevelPrivilegeType.WRITE_CONF });
                        }

                        // DISCOVERED agents are always eligible. MANAGED agents are eligible only
                        // on a manual trigger, which re-applies setup. Any other combination, such
                        // as an automatic trigger on a MANAGED agent, throws and ends up as a
                        // warning.
                        if (agent.state != KnownAgent.State.DISCOVERED) {
                            if (!(params.operationTrigger == DamOperationTriggerType.MANUAL
                                    && agent.state == KnownAgent.State.MANAGED)) {
                                throw new IllegalStateException("Agent " + KnownAgent.describeAgent(agent)
                                        + " is no longer eligible for monitoring setup");
                            }
                        }
                        // Agent admin rights are checked only for manual triggers; other triggers
                        // rely on the checks above.
                        if (params.operationTrigger == DamOperationTriggerType.MANUAL) {
                            permissionsService.checkAgentAdmin(owner, infra, agent);
                        }

                        // Read before any field of the agent is changed, this is the prior state
                        // that the history batch pairs with the updated agent.
                        KnownAgent agentForHistory = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                        // An agent with no owner gets the infrastructure's default owner; an
                        // existing owner is kept.
                        if (agent.agentOwner == null) {
                            agent.agentOwner = infra.defaultAgentOwner;
                        }
                        // On the OpenTelemetry path, only the pricing provider is set here; the
                        // scheduled fetch flags and canary flag are left as they are.
                        if (isOpenTelemetryReceiver) {
                            configureOpenTelemetryPricingProvider((OpenTelemetryReceiverMiraInfra) infra,
                                    (OpenTelemetryReceiverKnownAgent) agent, params.pricingProviderIdsByAgent);
                        } else {
                            // Log fetch is turned on from current infra support. If it is on and a
                            // dataset id is already set, that dataset must have been validated
                            // earlier. Otherwise support changed between the two transactions and
                            // the agent is rejected.
                            agent.scheduledLogFetchEnabled = infra.supportsLogFetchForAgent(agent);
                            Preconditions.checkState(!agent.scheduledLogFetchEnabled
                                            || StringUtils.isBlank(agent.targetDatasetId)
                                            || prevalidatedTargetDataset != null,
                                    "Log fetch support changed during monitoring setup for agent %s", agentId);
                            agent.scheduledOperationalMetricsFetchEnabled = infra.supportsOperationalMetricsFetchForAgent(agent);
                            // Canary scanning needs both the request flag and infrastructure
                            // support.
                            agent.includeInCanaryScan = params.includeInCanaryScan && infra.supportsCanaryQueriesForAgent(agent);
                            // At least one capability must be available. Canary support counts
                            // even when the request left canary scanning off, so such an agent can
                            // still become MANAGED with every flag off.
                            if (!(agent.scheduledLogFetchEnabled
                                    || agent.scheduledOperationalMetricsFetchEnabled
                                    || infra.supportsCanaryQueriesForAgent(agent))) {
                                throw new IllegalStateException("No supported monitoring capability is available");
                            }
                        }

                        // A dataset is created only when the agent has none yet. The OpenTelemetry
                        // path always needs one; the fetch path needs one only with log fetch on.
                        // Tool inference sync and conversation datasets follow only in that case.
                        if ((isOpenTelemetryReceiver || agent.scheduledLogFetchEnabled)
                                && StringUtils.isBlank(agent.targetDatasetId)) {
                            setupDataset_T(owner, infra, agent, params,
                                    isOpenTelemetryReceiver
                                            ? OPEN_TELEMETRY_DATASET_SETUP_CONFIG
                                            : LOG_FETCH_DATASET_SETUP_CONFIG
                            );
                            recipesToCleanup_NT.add(miraManagedFlowSetupService.synchronizeToolInference_T(owner, agent));
                            miraManagedFlowSetupService.setupConversationDatasets_T(owner, agent);
                        }

                        // The state change and all flag updates above are persisted in one save
                        // inside this transaction.
                        agent.state = KnownAgent.State.MANAGED;
                        agentsDAO.save(agent);
                        // The Azure log-fetch disabled reason is computed inside the transaction
                        // and captured for the post-commit callback; other agent types get null.
                        KnownAgent.LogFetchDisabledReason azureLogFetchIssue =
                                agent instanceof AzureFoundryKnownAgent ? infra.getLogFetchDisabledReason(agent) : null;
                        AgentHistoryAppendService.Batch historyBatch =
                                new AgentHistoryAppendService.Batch(
                                        params.historyTrigger,
                                        params.historyUpdaterLogin,
                                        params.operationId
                                );
                        historyBatch.add(agentForHistory, agent);
                        // These callbacks run only after a successful commit, so the result lists
                        // and post-processing queues never include an agent whose transaction
                        // failed. For an Azure agent with a disabled reason, a warning replaces
                        // the first fetch; it is never queued for one.
                        t.onPostCommit(() -> {
                            result.configuredAgentIds.add(agentId);
                            if (!isOpenTelemetryReceiver) {
                                // The reason is translated with its enum name under the
                                // MIRA.LOG_FETCH_DISABLED prefix, with the reason's own message as
                                // the fallback text.
                                if (azureLogFetchIssue != null && agent.scheduledLogFetchEnabled) {
                                    result.warnings.add(translationService.translate(
                                            "MIRA.MONITORING_SETUP.LOG_COLLECTION_UNAVAILABLE",
                                            "Log collection is unavailable for monitored agent {{agent}}: {{reason}}",
                                            "agent", agentId,
                                            "reason", translationService.translate(
                                                    "MIRA.LOG_FETCH_DISABLED." + azureLogFetchIssue.name(),
                                                    azureLogFetchIssue.message)
                                    ));
                                } else if (params.runFirstFetch && agent.scheduledLogFetchEnabled) {
                                    agentsToPostProcess.add(agentId);
                                }
                                if (agent.includeInCanaryScan != null && agent.includeInCanaryScan) {
                                    canaryAgentsToPostProcess.add(agentId);
                                }
                            }
                        });
                        // History is appended only after the agent change is committed.
                        t.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));

                        t.commit("Enable monitoring for Mira agent " + infraName + "/" + agentId);
                    }

                    // This is reached only when the transaction block completed; a failure jumps
                    // to the catch and the collected recipes are not cleaned.
                    miraManagedFlowSetupService.cleanupPreviousRecipes_NT(owner, recipesToCleanup_NT);
                } catch (InterruptedException ie) {
                    throw ie;
                } catch (Exception e) {
                    if (Thread.currentThread().isInterrupted()) throw e;
                    String errorMessage = String.format("Monitoring setup failed for agent %s: %s",
                            agentId, ExceptionUtils.getMessageWithCauses(e));
                    result.warnings.add(errorMessage);
                    logger.errorV(e, "%s on infrastructure %s", errorMessage, infraName);
                }
                // The count and the progress step advance for failed agents too, so progress
                // reaches the total even when some agents fail.
                result.processedAgentCount++;
                if (params.control != null) params.control.agentsProgress.increment(1.0);
            }
        } finally {
            // Runs even when the loop throws, so the trace dispatcher reloads its configuration
            // whenever at least one OpenTelemetry agent committed.
            if (isOpenTelemetryReceiver && !result.configuredAgentIds.isEmpty()) {
                openTelemetryTraceDispatcher.reloadConfig();
            }
        }

        // Post-processing is skipped if a stop was requested, even when some agents are queued.
        if (!agentsToPostProcess.isEmpty()
                && (params.control == null || !params.control.stopRequested)) {
            try {
                List<KnownAgent> agentsToFetch = new ArrayList<>();
                // Agents are re-read in a fresh read transaction so the bulk fetch sees the
                // committed state.
                try (Transaction ignored = transactionService.beginRead()) {
                    for (String agentId : agentsToPostProcess) {
                        agentsToFetch.add(agentsDAO.getMandatoryUnsafe(infraName, agentId));
                    }
                }
                LogFetchService.BulkLogFetchResult bulkFetchResult = logFetchService.queueBulkLogFetchesAsSingleBatch(
                        owner, infraName, agentsToFetch, params.operationTrigger, params.control);
                // Only SKIPPED and FAILED_TO_QUEUE entries produce warnings. For example, a
                // skipped agent a1 with a blank message yields "Initial log fetch was skipped for
                // monitored agent a1: No reason was provided".
                for (LogFetchService.BulkLogFetchAgentResult agentResult : bulkFetchResult.agents) {
                    if (agentResult.status != LogFetchService.BulkLogFetchStatus.SKIPPED
                            && agentResult.status != LogFetchService.BulkLogFetchStatus.FAILED_TO_QUEUE) {
                        continue;
                    }
                    String errorMessage = String.format("Initial log fetch %s for monitored agent %s: %s",
                            agentResult.status == LogFetchService.BulkLogFetchStatus.SKIPPED ? "was skipped" : "failed",
                            agentResult.agentId,
                            StringUtils.defaultIfBlank(agentResult.message, "No reason was provided"));
                    result.warnings.add(errorMessage);
                    logger.warnV("%s on infrastructure %s", errorMessage, infraName);
                }
            } catch (Exception e) {
                // The same interrupt rule as the per-agent loop: interrupts propagate, while any
                // other failure of the whole bulk fetch becomes one warning.
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                String errorMessage = String.format(
                        "Initial bulk log fetch failed for monitored agents: %s",
                        ExceptionUtils.getMessageWithCauses(e)
                );
                result.warnings.add(errorMessage);
                logger.errorV(e, "%s on infrastructure %s", errorMessage, infraName);
            }
        }

        // One canary run covers all collected agents, again skipped when a stop was requested.
        if (!canaryAgentsToPostProcess.isEmpty()
                && (params.control == null || !params.control.stopRequested)) {
            try {
                canaryRunService.startConfiguredCanaryRun(
                        owner, infraName, canaryAgentsToPostProcess, params.operationTrigger);
            } catch (Exception e) {
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                String errorMessage = String.format(
                        "Initial uptime tests failed for monitored agents: %s",
                        ExceptionUtils.getMessageWithCauses(e));
                result.warnings.add(errorMessage);
                logger.errorV(e, "%s on infrastructure %s", errorMessage, infraName);
            }
        }

        return result;
    }

    /**
     * A pricing choice submitted for the agent wins, even a blank one, which becomes null. With no
     * submission, an existing provider is kept. If there is neither, a provider is detected from
     * the last observed provider and model ids in the agent status. Detections whose source is
     * CATALOG_MODEL are ignored.
     */
    private void configureOpenTelemetryPricingProvider(
            @NonNull OpenTelemetryReceiverMiraInfra infra,
            @NonNull OpenTelemetryReceiverKnownAgent agent,
            @NonNull Map<String, String> pricingProviderIdsByAgent
    ) throws Exception {
        boolean providerSelectionSubmitted = pricingProviderIdsByAgent.containsKey(agent.id);
        String submittedProviderId = StringUtils.trimToNull(pricingProviderIdsByAgent.get(agent.id));
        String recommendedProviderId = null;
        if (!providerSelectionSubmitted && StringUtils.isBlank(agent.pricingProviderId)) {
            KnownAgentStatus status = agentStatusDAO.getOrNull(infra.name, agent.id);
            // No status record means no detection; null observed lists are passed as empty lists.
            MiraModelPricingService.ProviderDetection detection = status == null ? null : modelPricingService.detectProvider(
                    status.lastObservedProviderIds == null ? List.of() : status.lastObservedProviderIds,
                    status.lastObservedModelIds == null ? List.of() : status.lastObservedModelIds,
                    infra.modelPricingModels
            );
            if (detection != null && detection.source() != MiraModelPricingService.ProviderDetectionSource.CATALOG_MODEL) {
                recommendedProviderId = detection.providerId();
            }
        }
        String rawProviderId = providerSelectionSubmitted ? submittedProviderId : StringUtils.defaultIfBlank(agent.pricingProviderId, recommendedProviderId);
        // The chosen id is canonicalized against the provider ids of the infrastructure's pricing
        // models. A non-null id that does not canonicalize is rejected, which aborts this agent's
        // transaction. A null id skips that check.
        String canonicalProviderId = MiraPricingProviderCanonicalizer.canonicalizeConfiguredProvider(
                rawProviderId,
                infra.modelPricingModels.stream().map(model -> model.providerId).toList()
        );
        if (rawProviderId != null && canonicalProviderId == null) {
            throw new IllegalArgumentException("Unknown model cost provider: " + rawProviderId);
        }
        agent.pricingProviderId = canonicalProviderId;
    }

    /**
     * Used for OpenTelemetry receivers. The handler is created at prepare time, but its schema
     * mode and template are read only when configure runs. The handler is not autowired here.
     */
    static final DatasetSetupConfig OPEN_TELEMETRY_DATASET_SETUP_CONFIG = new DatasetSetupConfig(
            "OTLP traces",
            "otlp_traces",
            settings -> settings.logFetchManagedDatasetConnectionName,
            (authCtx, infra, agent) -> {
                BaseInteractionLogHandler handler = infra.createInteractionLogHandler(authCtx, agent);
                return (configureAuthCtx, dataset, partitioningTimeDimension) ->
                        DamInteractionLoggingDatasetHelper.setPartitioningAndSchema(
                                configureAuthCtx,
                                dataset,
                                partitioningTimeDimension,
                                handler.getSchemaMode(),
                                handler.getSchemaTemplate()
                        );
            },
            (agent, datasetId) -> agent.targetDatasetId = datasetId
    );

    /**
     * Used for fetch-based infrastructures. Unlike the OpenTelemetry config, the handler is
     * autowired, and its schema template and mode are read eagerly at prepare time, before the
     * dataset exists.
     */
    static final DatasetSetupConfig LOG_FETCH_DATASET_SETUP_CONFIG = new DatasetSetupConfig(
            "fetched logs",
            "dam_fetched_logs",
            settings -> settings.logFetchManagedDatasetConnectionName,
            (authCtx, infra, agent) -> {
                BaseInteractionLogHandler handler = infra.createInteractionLogHandler(authCtx, agent);
                SpringUtils.getInstance().autowire(handler);
                Schema handlerSchemaTemplate = handler.getSchemaTemplate();
                AbstractMiraInfra.InteractionLogSchemaMode schemaMode = handler.getSchemaMode();
                return (configureAuthCtx, dataset, partitioningTimeDimension) ->
                        DamInteractionLoggingDatasetHelper.setPartitioningAndSchema(
                                configureAuthCtx,
                                dataset,
                                partitioningTimeDimension,
                                schemaMode,
                                handlerSchemaTemplate
                        );
            },
            (agent, datasetId) -> agent.targetDatasetId = datasetId
    );

    /**
     * The first of two steps. It runs before the dataset is created and may fail without leaving a
     * dataset behind.
     */
    @FunctionalInterface
    public interface DatasetConfiguratorFactory {
        @NonNull DatasetConfigurator prepare(@NonNull AuthCtx authCtx,
                                             @NonNull AbstractMiraInfra infra,
                                             @NonNull KnownAgent agent) throws Exception;
    }

    /**
     * The second step. It runs on the freshly created dataset, with the resolved partitioning
     * option, before the dataset is saved.
     */
    @FunctionalInterface
    public interface DatasetConfigurator {
        void configure(@NonNull AuthCtx authCtx,
                       @NonNull Dataset dataset,
                       @NonNull PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception;
    }
    /**
     * Shared by the per-agent error logging and both post-processing steps.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira");
}
