/*
 * Runs one administrative action over many selected agents, grouped by infrastructure, as a
 * background future that a caller can stop. start checks a deep copy of the request and hands it
 * to a MassActionThread, registered with FutureHistoryService under a key built from the job id.
 * abort finds that future by key, checks admin rights on each agent that still exists, then aborts
 * it. The thread checks every agent in read transactions, then applies the action one agent per
 * write transaction, or hands whole groups to the monitoring, log fetch and reset services, which
 * share a Control object with it for stop requests and progress. Most per-agent failures in the
 * apply phase become warnings, and each run ends with an audit event.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentMassActionsService {
    /**
     * Size of the sub-lists that abort and the validation phase check in one read transaction, and
     * that FETCH_LOGS queues in one call. A list of 60 ids is taken as [0,25), [25,50) and
     * [50,60), the last cut short by Math.min.
     */
    public static final int BATCH_SIZE = 25;

    @UIModel
    public enum Action {
        ENABLE_MONITORING, SET_OWNER, SET_STATE, SET_CANARY_INCLUSION, DELETE, ASSIGN_LOG_DATASET, FETCH_LOGS,
        FETCH_METRICS, RESET
    }

    @UIModel
    public static class Request {
        public Action action;
        /**
         * Maps infrastructure name to agent ids, and the insertion order of the LinkedHashMap is
         * the processing order. start requires at least one entry, non-blank keys and non-empty
         * lists of unique, non-blank ids.
         */
        public Map<String, List<String>> targets = new LinkedHashMap<>();
        /**
         * Checked against the infrastructure's default owner in both the validation and apply
         * phases.
         */
        public @Nullable UserOrGroupRef agentOwner;
        public KnownAgent.@Nullable State state;
        /**
         * Resolved as a full dataset id, so it names the project whose WRITE_CONF privilege is
         * checked.
         */
        public @Nullable String datasetId;
        public @Nullable String projectKey;
        public @Nullable String connectionName;
        public InteractionLoggingDatasetHelper.@Nullable PartitioningTimeDimensionOption partitioningTimeDimension;
        public boolean runFirstFetch = true;
        /**
         * Read by two actions: passed to monitoring setup for ENABLE_MONITORING and written to
         * each agent for SET_CANARY_INCLUSION.
         */
        public boolean includeInCanaryScan = true;
        /**
         * Keyed by infrastructure name, then by agent id. start rejects an infrastructure missing
         * from targets or an agent id not in that infrastructure's list, and an infrastructure
         * absent here gets an empty map.
         */
        public Map<String, Map<String, String>> pricingProviderIdsByInfra = new LinkedHashMap<>();
        /**
         * For RESET it must name the only target infrastructure and list exactly its agent ids in
         * the same order.
         */
        public MiraTelemetryAndUptimeResetService.@Nullable ResetRequest reset;
    }

    @UIModel
    public static class Result {
        /**
         * Sum of the target list sizes, computed once at the start of compute.
         */
        public int totalAgentCount;
        /**
         * Counts agents that were attempted, failed ones included. For RESET it is read from the
         * progress counter, and FETCH_LOGS leaves out agents whose status is NOT_STARTED.
         */
        public int processedAgentCount;
        public boolean stopped;
        /**
         * An infrastructure's list is put here before its agents are processed, so a stop or a
         * thrown exception can leave it partly filled.
         */
        public Map<String, List<String>> successfulAgentIds = new LinkedHashMap<>();
        /**
         * Entries are prefixed "infra/agent: ", or "infra: " for monitoring setup warnings.
         */
        public List<String> warnings = new ArrayList<>();
        /**
         * Filled only by FETCH_LOGS, with one entry per agent that reached the log fetch step or
         * failed while being prepared.
         */
        public LogFetchService.BulkLogFetchResult logFetchResult = new LogFetchService.BulkLogFetchResult();
    }

    @UIModel
    public static class StartResponse {
        /**
         * Key abort expects, formed as "mira-agent-mass-action-" plus the thread's job id.
         */
        public String futureHistoryKey;
        public FutureResponse<Result> futureResponse;
    }

    /**
     * Shared between the worker thread and the monitoring, log fetch and reset services it calls.
     */
    public static class Control {
        /**
         * Volatile because abort sets it on the calling thread while the worker reads it. It is
         * polled only between agents or batches, so an agent already in progress finishes.
         */
        public volatile boolean stopRequested;
        /**
         * Set when the apply phase begins; the reset service's progress is read back from it
         * through cur.
         */
        public FutureProgressState agentsProgress;
        /**
         * True only for FETCH_LOGS, set in the thread's constructor.
         */
        public boolean countLogFetchAgents;
    }

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private FutureHistoryService futureHistoryService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService miraPermissionsService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private UsersService usersService;
    @Autowired
    private MiraAgentsService agentsService;
    @Autowired
    private MiraAgentRiskService agentRiskService;
    @Autowired
    private MiraRiskAlertAssociationService riskAlertAssociationService;
    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired
    private AlertConfigurationReconciliationService alertConfigurationReconciliationService;
    @Autowired
    private MiraManagedFlowSetupService managedFlowSetupService;
    @Autowired
    private AutomaticAgentMonitoringService monitoringService;
    @Autowired
    private LogFetchService logFetchService;
    @Autowired
    private OperationalMetricsFetchService operationalMetricsFetchService;
    @Autowired
    private MiraTelemetryAndUptimeResetService resetService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired private TranslationService translationService;

    /**
     * Every check throws IllegalArgumentException through Preconditions, so a bad request starts
     * no future. Apart from the null and action check, all checks run on the copy.
     */
    public StartResponse start(AuthCtx authCtx, Request submitted) {
        TransactionContext.assertNoAttachedTransaction();
        Preconditions.checkArgument(submitted != null && submitted.action != null,
                "An agent action is required");
        // Copy is taken before the remaining checks, so changes the caller later makes to
        // submitted cannot reach the checked request or the running thread.
        Request request = JSON.deepCopy(submitted);
        Preconditions.checkArgument(request.targets != null && !request.targets.isEmpty(),
                "At least one agent must be selected");
        for (Map.Entry<String, List<String>> target : request.targets.entrySet()) {
            List<String> ids = target.getValue();
            Preconditions.checkArgument(StringUtils.isNotBlank(target.getKey()) && ids != null && !ids.isEmpty(),
                    "Each selected infrastructure must have agents");
            // A LinkedHashSet drops duplicates, so ["a","b","a"] gives size 2 against 3 and is
            // rejected.
            Preconditions.checkArgument(new LinkedHashSet<>(ids).size() == ids.size()
                            && ids.stream().allMatch(StringUtils::isNotBlank),
                    "Agent IDs must be unique and non-empty");
        }
        Preconditions.checkArgument(request.action != Action.SET_STATE || request.state != null,
                "An agent state is required");
        Preconditions.checkArgument(request.action != Action.ASSIGN_LOG_DATASET
                        || StringUtils.isNotBlank(request.datasetId),
                "Dataset is required");
        Preconditions.checkArgument(request.partitioningTimeDimension == null
                        || AutomaticAgentMonitoringService.SUPPORTED_PARTITIONING_TIME_DIMENSIONS
                        .contains(request.partitioningTimeDimension),
                "Unsupported monitoring dataset partitioning option");
        Preconditions.checkArgument(request.pricingProviderIdsByInfra != null,
                "Model cost providers are required");
        for (Map.Entry<String, Map<String, String>> providers : request.pricingProviderIdsByInfra.entrySet()) {
            // With targets {infraA: [a1, a2]}, providers {infraA: {a1: ...}} pass, while {infraB:
            // ...} or {infraA: {a3: ...}} fail. The get is non-null because containsKey is checked
            // first.
            Preconditions.checkArgument(request.targets.containsKey(providers.getKey())
                            && providers.getValue() != null
                            && request.targets.get(providers.getKey()).containsAll(providers.getValue().keySet()),
                    "Model cost providers can only be configured for selected agents");
        }
        if (request.action == Action.RESET) {
            // Objects.equals on lists compares element by element, so targets [a1, a2] against
            // reset ids [a2, a1] fail, as does any second target infrastructure.
            Preconditions.checkArgument(request.reset != null && request.targets.size() == 1
                            && Objects.equals(request.targets.get(request.reset.infraName), request.reset.agentIds),
                    "Reset targets must match the selected agents");
            Preconditions.checkArgument(request.reset.datasets != null,
                    "Reset dataset choices are required");
        }
        MassActionThread thread = new MassActionThread(authCtx, request);
        StartResponse response = new StartResponse();
        response.futureHistoryKey = "mira-agent-mass-action-" + thread.jobId;
        // Returns as soon as the thread is started; the caller follows progress and the result
        // through the returned key.
        response.futureResponse = futureHistoryService.startLocalFuture(response.futureHistoryKey, thread);
        return response;
    }

    public void abort(AuthCtx authCtx, String futureHistoryKey) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        FutureHistoryService.FutureHistoryItem item =
                futureHistoryService.getExactMatchOrNull(futureHistoryKey);
        // Payload action must equal the marker that MassActionThread.getPayload sets, which keeps
        // other futures out.
        Preconditions.checkArgument(item != null
                && item.lastResponse != null
                && item.lastResponse.payload != null
                && "mira_agent_mass_action".equals(item.lastResponse.payload.action),
                "Agent mass action not found");
        FutureHistoryService.HistoryFutureThread<?> worker = item.getLocalThread();
        // A finished job with no local thread has nothing to stop, so it returns quietly. An
        // unfinished one without a thread fails the next check.
        if (worker == null && item.finished()) return;
        Preconditions.checkArgument(worker instanceof MassActionThread, "Not an agent mass action");
        MassActionThread thread = (MassActionThread) worker;
        // Caller must be admin on every selected agent that still exists. Agents already gone, for
        // example removed by a running DELETE, are skipped, and one failing check throws and
        // leaves the job running.
        for (Map.Entry<String, List<String>> target : thread.request.targets.entrySet()) {
            List<String> ids = target.getValue();
            for (int offset = 0; offset < ids.size(); offset += BATCH_SIZE) {
                try (Transaction ignored = transactionService.beginRead()) {
                    AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(target.getKey());
                    for (String agentId : ids.subList(offset, Math.min(offset + BATCH_SIZE, ids.size()))) {
                        KnownAgent agent = agentsDAO.getOrNullUnsafe(target.getKey(), agentId);
                        if (agent != null) miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                    }
                }
            }
        }
        futureHistoryService.abort(item, authCtx);
    }

    /**
     * Holds the checked request copy and the Control it shares with the services it calls. compute
     * validates all agents first and changes nothing unless that whole pass succeeds.
     */
    private final class MassActionThread extends FutureHistoryService.HistoryFutureThread<Result> {
        private final AuthCtx authCtx;
        private final Request request;
        private final Control control = new Control();

        private MassActionThread(AuthCtx authCtx, Request request) {
            super(authCtx);
            this.authCtx = authCtx;
            this.request = request;
            control.countLogFetchAgents = request.action == Action.FETCH_LOGS;
        }

        @Override
        public FuturePayload getPayload() {
            // "mira_agent_mass_action" is the marker abort looks for.
            return FuturePayload.newSimple("mira_agent_mass_action", translationService.translate("MIRA.MASS_ACTION.PROCESSING", "Processing selected agents"));
        }

        @Override
        public void abort() {
            // Only raises the flag; compute stops at its next check and reports stopped in the
            // result.
            control.stopRequested = true;
        }

        @Override
        protected Result compute() throws Exception {
            Result result = new Result();
            result.totalAgentCount = request.targets.values().stream().mapToInt(List::size).sum();
            try (FutureProgress.AutocloseableFutureProgressState root =
                         FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.PROCESSING", "Processing selected agents"))) {
                // Check every selected agent before any change is applied
                try (FutureProgress.AutocloseableFutureProgressState validation =
                             FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.VALIDATING", "Checking selected agents"),
                                     result.totalAgentCount, FutureProgressState.StateUnit.RECORDS)) {
                    for (Map.Entry<String, List<String>> target : request.targets.entrySet()) {
                        String infraName = target.getKey();
                        List<String> ids = target.getValue();
                        // Stop is checked only between batches here, and checkInterrupt runs once
                        // per batch.
                        for (int offset = 0; offset < ids.size() && !control.stopRequested; offset += BATCH_SIZE) {
                            FutureProgressState.checkInterrupt();
                            List<String> batch =
                                    ids.subList(offset, Math.min(offset + BATCH_SIZE, ids.size()));
                            try (Transaction ignored = transactionService.beginRead()) {
                                AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
                                // Depends only on the infrastructure's default owner, so it runs
                                // once per batch rather than per agent.
                                if (request.action == Action.SET_OWNER) {
                                    usersService.validateUserOrGroupRef(
                                            authCtx, request.agentOwner, infra.defaultAgentOwner);
                                }
                                for (String agentId : batch) {
                                    // SET_STATE loads the agent with getMandatory and the other
                                    // actions use getMandatoryUnsafe, matching the loaders used
                                    // later in the apply phase.
                                    KnownAgent agent = request.action == Action.SET_STATE
                                            ? agentsDAO.getMandatory(infraName, agentId)
                                            : agentsDAO.getMandatoryUnsafe(infraName, agentId);
                                    miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                                    // SET_OWNER, DELETE, FETCH_LOGS and RESET have no case, so for
                                    // them this pass only runs the admin check.
                                    switch (request.action) {
                                        case ENABLE_MONITORING:
                                            Preconditions.checkArgument(
                                                    agent.state == KnownAgent.State.DISCOVERED
                                                            || agent.state == KnownAgent.State.MANAGED,
                                                    "Agent %s is no longer eligible for monitoring setup",
                                                    KnownAgent.describeAgent(agent));
                                            break;
                                        case SET_STATE:
                                            // Transition is tried on the loaded agent only to see
                                            // that it succeeds, and nothing is saved in this
                                            // phase.
                                            MiraAgentsService.transitionLifecycleState(agent, request.state);
                                            break;
                                        case SET_CANARY_INCLUSION:
                                            Preconditions.checkArgument(
                                                    infra.supportsCanaryQueriesForAgent(agent),
                                                    "Uptime tests are not supported for agent %s",
                                                    KnownAgent.describeAgent(agent));
                                            break;
                                        case FETCH_METRICS:
                                            Preconditions.checkArgument(
                                                    infra.canStartOperationalMetricsFetchForAgent(agent),
                                                    "Platform metrics are not supported for agent %s",
                                                    KnownAgent.describeAgent(agent));
                                            break;
                                        case ASSIGN_LOG_DATASET:
                                            Preconditions.checkArgument(
                                                    infra.getLogFetchDisabledReason(agent) == null,
                                                    "Log fetch is not available for agent %s",
                                                    KnownAgent.describeAgent(agent));
                                            break;
                                    }
                                }
                            }
                            // Advances by the batch size once the whole batch passed, so with 60
                            // agents progress moves to 25, 50, then 60.
                            validation.increment(batch.size());
                        }
                        // Breaks out of the infrastructure loop too, so a stop during validation
                        // skips the dataset lookup and every change.
                        if (control.stopRequested) break;
                    }
                }
                // Non-null only for ASSIGN_LOG_DATASET when not stopped. The apply phase compares
                // it with the stored dataset to detect edits made meanwhile.
                Dataset targetDataset = null;
                if (!control.stopRequested && request.action == Action.ASSIGN_LOG_DATASET) {
                    try (Transaction ignored = transactionService.beginRead()) {
                        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(request.datasetId)
                                .toDatasetLoc();
                        permissionsService.checkProjectPrivileges(authCtx, loc.getProjectKey(),
                                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
                        targetDataset = Dataset.fromSerialized(
                                datasetsDAO.getMandatoryUnsafe(loc));
                    }
                    // Runs after the read transaction has closed, on the dataset object loaded
                    // inside it.
                    BaseInteractionLogHandler.validateTargetDataset(authCtx, targetDataset);
                }
                try (FutureProgress.AutocloseableFutureProgressState agentsProgress =
                             FutureProgress.pushAutoCloseableState(translationService.translate("MIRA.MASS_ACTION.AGENTS", "Agents"),
                                     result.totalAgentCount, FutureProgressState.StateUnit.RECORDS)) {
                    // Published on control so the reset service can advance the same counter
                    // compute later reads.
                    control.agentsProgress = agentsProgress;
                    if (!control.stopRequested && request.action == Action.RESET) {
                        try {
                            // One audit event per agent and per dataset choice is emitted before
                            // the reset runs, so they appear even if the reset fails.
                            for (String agentId : request.reset.agentIds) {
                                auditTrailService.generic("agent-management-agent-telemetry-reset")
                                        .with("infraName", request.reset.infraName)
                                        .with("agentId", agentId)
                                        .emit();
                            }
                            for (MiraTelemetryAndUptimeResetService.DatasetChoice choice : request.reset.datasets) {
                                auditTrailService.generic("agent-management-dataset-telemetry-reset")
                                        .with("infraName", request.reset.infraName)
                                        .with("datasetId", choice.datasetId)
                                        .with("action", choice.action == null ? null : choice.action.name())
                                        .emit();
                            }
                            result.successfulAgentIds.put(request.reset.infraName,
                                    resetService.reset(authCtx, request.reset, control));
                            // The reset service advances the shared progress itself, so its
                            // current count becomes the processed count.
                            result.processedAgentCount = (int) agentsProgress.cur;
                            auditTrailService.generic("agent-management-agents-telemetry-reset")
                                    .with("infraName", request.reset.infraName)
                                    .with("result", control.stopRequested ? "stopped" : "success")
                                    .emit();
                        } catch (Exception e) {
                            // Audited under its own event and rethrown, so the outer catch also
                            // records a bulk-action failure.
                            auditTrailService.failure("agent-management-agents-telemetry-reset", e)
                                    .with("infraName", request.reset.infraName)
                                    .emit();
                            throw e;
                        }
                    } else for (Map.Entry<String, List<String>> target : request.targets.entrySet()) {
                        if (control.stopRequested) break;
                        String infraName = target.getKey();
                        List<String> ids = target.getValue();
                        List<String> successful = new ArrayList<>();
                        // Registered up front so partial successes stay visible in the result if
                        // the loop later stops or throws.
                        result.successfulAgentIds.put(infraName, successful);
                        if (request.action == Action.ENABLE_MONITORING) {
                            // All ids of this infrastructure go to monitoring setup in one call,
                            // not in batches. Exceptions it throws are not caught here and end the
                            // whole job.
                            MonitoringSetupParams params = new MonitoringSetupParams(
                                    infraName,
                                    ids,
                                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                                    DamOperationTriggerType.MANUAL,
                                    authCtx.getIdentifier(),
                                    jobId,
                                    request.pricingProviderIdsByInfra.getOrDefault(infraName, Map.of()));
                            params.projectKey = request.projectKey;
                            params.connectionName = request.connectionName;
                            params.partitioningTimeDimension = request.partitioningTimeDimension;
                            params.runFirstFetch = request.runFirstFetch;
                            params.includeInCanaryScan = request.includeInCanaryScan;
                            params.control = control;
                            AutomaticAgentMonitoringService.MonitoringSetupResult setup =
                                    monitoringService.setupMonitoring(authCtx, params);
                            successful.addAll(setup.configuredAgentIds);
                            result.processedAgentCount += setup.processedAgentCount;
                            result.warnings.addAll(setup.warnings.stream()
                                    .map(warning -> infraName + ": " + warning)
                                    .toList());
                            // Skips the batch loop, which serves the other actions.
                            continue;
                        }
                        for (int offset = 0; offset < ids.size() && !control.stopRequested; offset += BATCH_SIZE) {
                            List<String> batch =
                                    ids.subList(offset, Math.min(offset + BATCH_SIZE, ids.size()));
                            // Collects admin-checked agents for the batch and queues them together
                            // in one call; preparation failures are recorded one agent at a time.
                            if (request.action == Action.FETCH_LOGS) {
                                List<KnownAgent> logAgents = new ArrayList<>();
                                for (String agentId : batch) {
                                    if (control.stopRequested) break;
                                    FutureProgressState.checkInterrupt();
                                    try {
                                        try (Transaction ignored = transactionService.beginRead()) {
                                            AbstractMiraInfra infra =
                                                    infrasDAO.getMandatoryUnsafe(infraName);
                                            KnownAgent agent =
                                                    agentsDAO.getMandatoryUnsafe(infraName, agentId);
                                            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                                            logAgents.add(agent);
                                        }
                                    } catch (Exception e) {
                                        // Interrupts are rethrown so the future stops; any other
                                        // failure becomes a FAILED_TO_QUEUE entry. The display
                                        // name falls back to the id because the agent may never
                                        // have loaded.
                                        if (e instanceof InterruptedException
                                                || Thread.currentThread().isInterrupted()) {
                                            throw e;
                                        }
                                        LogFetchService.BulkLogFetchAgentResult failure =
                                                new LogFetchService.BulkLogFetchAgentResult();
                                        failure.agentId = agentId;
                                        failure.agentDisplayName = agentId;
                                        failure.status = LogFetchService.BulkLogFetchStatus.FAILED_TO_QUEUE;
                                        failure.message = ExceptionUtils.getMessageWithCauses(e);
                                        result.logFetchResult.agents.add(failure);
                                        result.warnings.add(infraName + "/" + agentId + ": "
                                                + failure.message);
                                        // Counted here because this agent never reaches the log
                                        // fetch service, which would otherwise report it.
                                        result.processedAgentCount++;
                                        agentsProgress.increment(1);
                                        logger.warnV(e, "Failed to prepare log fetch for %s/%s",
                                                infraName, agentId);
                                    }
                                }
                                // Empty when every agent in the batch failed or a stop came before
                                // the first agent.
                                if (!logAgents.isEmpty()) {
                                    LogFetchService.BulkLogFetchResult fetch =
                                            logFetchService.queueBulkLogFetchesAsSingleBatch(
                                                    authCtx, infraName, logAgents,
                                                    DamOperationTriggerType.MANUAL, control);
                                    result.logFetchResult.agents.addAll(fetch.agents);
                                    for (LogFetchService.BulkLogFetchAgentResult agent : fetch.agents) {
                                        // NOT_STARTED entries stay in logFetchResult but are
                                        // neither counted nor warned about.
                                        if (agent.status
                                                == LogFetchService.BulkLogFetchStatus.NOT_STARTED) continue;
                                        result.processedAgentCount++;
                                        // Skipped or failed-to-queue agents become warnings, and
                                        // any other status counts as a success.
                                        if (agent.status == LogFetchService.BulkLogFetchStatus.SKIPPED
                                                || agent.status
                                                == LogFetchService.BulkLogFetchStatus.FAILED_TO_QUEUE) {
                                            result.warnings.add(infraName + "/" + agent.agentId
                                                    + ": " + agent.message);
                                        } else successful.add(agent.agentId);
                                    }
                                }
                                continue;
                            }
                            for (String agentId : batch) {
                                if (control.stopRequested) break;
                                FutureProgressState.checkInterrupt();
                                // Filled only by ASSIGN_LOG_DATASET and handed to cleanup after
                                // the write transaction closes.
                                List<SerializedRecipe> recipesToDelete = new ArrayList<>();
                                // Per-agent progress label, built from the ids with HTML escaping
                                // applied.
                                try (FutureProgress.AutocloseableFutureProgressState current =
                                             FutureProgress.pushAutoCloseableState(
                                                     StringEscapeUtils.escapeHtml(infraName + "/" + agentId))) {
                                    try {
                                        // Needs only an admin check in a read transaction. Success
                                        // here means the fetch was queued, not that it finished.
                                        if (request.action == Action.FETCH_METRICS) {
                                            try (Transaction ignored = transactionService.beginRead()) {
                                                miraPermissionsService.checkAgentAdmin(authCtx,
                                                        infrasDAO.getMandatoryUnsafe(infraName),
                                                        agentsDAO.getMandatoryUnsafe(infraName, agentId));
                                            }
                                            operationalMetricsFetchService
                                                    .queueOperationalMetricsFetch(authCtx, infraName,
                                                            agentId);
                                            successful.add(agentId);
                                        } else {
                                            // One write transaction per agent, so a failure rolls
                                            // back only that agent and the others go on.
                                            try (RWTransaction transaction =
                                                         transactionService.beginWriteAsLoggedInUser(authCtx)) {
                                                // SET_STATE and DELETE load the infrastructure with
                                                // getMandatory and the other actions use
                                                // getMandatoryUnsafe.
                                                AbstractMiraInfra infra = request.action == Action.SET_STATE
                                                        || request.action == Action.DELETE
                                                        ? infrasDAO.getMandatory(infraName)
                                                        : infrasDAO.getMandatoryUnsafe(infraName);
                                                KnownAgent agent =
                                                        agentsDAO.getMandatory(infraName, agentId);
                                                miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                                                // Second load of the same agent, used as the before
                                                // state for risk links, managed-state marking and
                                                // history while agent is edited.
                                                KnownAgent previous =
                                                        agentsDAO.getMandatoryUnsafe(infraName, agentId);
                                                AgentHistoryAppendService.Batch history =
                                                        new AgentHistoryAppendService.Batch(
                                                                AgentHistoryTrigger.EXPLICIT_REQUEST,
                                                                authCtx.getIdentifier(), jobId);
                                                // Registered as post-commit callbacks, so the agent
                                                // is reported successful and its history written
                                                // only after a commit.
                                                transaction.onPostCommit(() -> successful.add(agentId));
                                                transaction.onPostCommit(() -> agentHistoryAppendService.append(history));
                                                switch (request.action) {
                                                    case SET_STATE:
                                                        MiraAgentsService.transitionLifecycleState(agent, request.state);
                                                        riskAlertAssociationService.updateLinks(
                                                                agent, infra, previous.riskAssessment,
                                                                agent.riskAssessment);
                                                        // Evidence cleanup uses the new risk assessment and
                                                        // runs only after the commit.
                                                        transaction.onPostCommit(() ->
                                                                agentRiskService.deleteUnreferencedRiskEvidenceDocuments(
                                                                        infraName, agentId, agent.riskAssessment));
                                                        break;
                                                    case SET_CANARY_INCLUSION:
                                                        // Checked again because the agent may have changed
                                                        // since the validation pass, which ran in a separate
                                                        // transaction.
                                                        Preconditions.checkArgument(
                                                                infra.supportsCanaryQueriesForAgent(agent),
                                                                "Uptime tests are not supported for agent %s",
                                                                KnownAgent.describeAgent(agent));
                                                        agent.includeInCanaryScan = request.includeInCanaryScan;
                                                        MiraAgentsService.markManagedAfterMonitoringConfiguration(
                                                                previous, agent, infra);
                                                        break;
                                                    case ASSIGN_LOG_DATASET:
                                                        Preconditions.checkArgument(
                                                                infra.getLogFetchDisabledReason(agent) == null,
                                                                "Log fetch is not available for agent %s",
                                                                KnownAgent.describeAgent(agent));
                                                        // Dataset loaded in the validation phase is compared
                                                        // as JSON with the stored one. Any difference throws
                                                        // IllegalStateException, which becomes a warning for
                                                        // this agent only.
                                                        Preconditions.checkState(JSON.jsonEquals(
                                                                        targetDataset.serialize(),
                                                                        datasetsDAO.getMandatoryUnsafe(
                                                                                targetDataset.getDatasetLoc())),
                                                                "The target dataset changed during assignment");
                                                        permissionsService.checkProjectPrivileges(authCtx,
                                                                targetDataset.getProjectKey(),
                                                                new Privileges.ProjectLevelPrivilegeType[]{
                                                                        Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
                                                        agent.targetDatasetId = request.datasetId;
                                                        // Value returned by the synchronization is kept for
                                                        // cleanup after the transaction closes.
                                                        recipesToDelete.add(
                                                                managedFlowSetupService.synchronizeToolInference_T(
                                                                        authCtx, agent));
                                                        MiraAgentsService.markManagedAfterMonitoringConfiguration(
                                                                previous, agent, infra);
                                                        break;
                                                    case SET_OWNER:
                                                        usersService.validateUserOrGroupRef(authCtx,
                                                                request.agentOwner, infra.defaultAgentOwner);
                                                        // Creates the list when absent, because
                                                        // adjustPermissionsForOwnerTransfer receives it to
                                                        // update in place.
                                                        if (agent.permissions == null) {
                                                            agent.permissions = new ArrayList<>();
                                                        }
                                                        MiraAgentsService.adjustPermissionsForOwnerTransfer(
                                                                agent.agentOwner, request.agentOwner,
                                                                agent.permissions);
                                                        agent.agentOwner = request.agentOwner;
                                                        break;
                                                    case DELETE:
                                                        // Receives the open transaction and the history
                                                        // batch, which is why DELETE skips the save below.
                                                        agentsService.delete(authCtx, infra, List.of(agent),
                                                                transaction, history);
                                                        break;
                                                    // Each other current action has already left this
                                                    // loop: ENABLE_MONITORING and FETCH_LOGS by
                                                    // continue, FETCH_METRICS by its branch and RESET by
                                                    // the if. So this is reached only for a constant
                                                    // with no case, and the exception becomes a
                                                    // per-agent warning.
                                                    default:
                                                        throw new IllegalArgumentException(
                                                                "Unsupported agent action " + request.action);
                                                }
                                                // Saves the edited agent and pairs the before and
                                                // after states in the history batch that the
                                                // post-commit callback appends.
                                                if (request.action != Action.DELETE) {
                                                    agentsDAO.save(agent);
                                                    history.add(previous, agent);
                                                }
                                                // Alert configurations are reconciled after commit
                                                // only for actions that change state, canary
                                                // inclusion or the log dataset.
                                                if (request.action == Action.SET_STATE
                                                        || request.action == Action.SET_CANARY_INCLUSION
                                                        || request.action == Action.ASSIGN_LOG_DATASET) {
                                                    transaction.onPostCommit(() ->
                                                            alertConfigurationReconciliationService
                                                                    .reconcileAgentConfigurations(
                                                                            infraName, List.of(agentId)));
                                                }
                                                transaction.commit("Agent Management " + request.action
                                                        + " for " + infraName + "/" + agentId);
                                            }
                                            // Runs after the write transaction has closed, and
                                            // only when its body finished without throwing.
                                            managedFlowSetupService
                                                    .cleanupPreviousRecipes_NT(authCtx, recipesToDelete);
                                        }
                                    } catch (InterruptedException e) {
                                        throw e;
                                    } catch (Exception e) {
                                        // An interrupted thread rethrows instead of turning the
                                        // interruption into a warning.
                                        if (Thread.currentThread().isInterrupted()) throw e;
                                        String warning = infraName + "/" + agentId + ": "
                                                + ExceptionUtils.getMessageWithCauses(e);
                                        result.warnings.add(warning);
                                        logger.warnV(e, "Agent mass action %s: %s",
                                                request.action, warning);
                                    }
                                }
                                // Counted whether the agent succeeded or produced a warning; only
                                // a stop before the agent skips it.
                                result.processedAgentCount++;
                                agentsProgress.increment(1);
                            }
                        }
                        if (control.stopRequested) break;
                    }
                }
            } catch (Exception e) {
                // Records how many agents were processed before the failure, then rethrows so the
                // future ends with the error.
                auditTrailService.failure("agent-management-agents-bulk-action-result", e)
                        .with("action", request.action.name())
                        .with("processedAgentCount", result.processedAgentCount)
                        .emit();
                throw e;
            }
            result.stopped = control.stopRequested;
            // Sets the inherited aborted flag when a stop was requested, so the future is reported
            // as aborted rather than as a normal finish.
            aborted = result.stopped;
            // Emitted for every run that did not throw, including stopped ones, with the warning
            // count summing per-agent failures.
            auditTrailService.generic("agent-management-agents-bulk-action-result")
                    .with("action", request.action.name())
                    .with("processedAgentCount", result.processedAgentCount)
                    .with("stopped", result.stopped)
                    .with("warningCount", result.warnings.size())
                    .emit();
            return result;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.mass-actions");
}
