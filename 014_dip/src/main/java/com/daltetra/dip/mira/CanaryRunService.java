/*
 * Runs uptime tests for the agents of one Agent Management platform by sending each chosen agent a
 * configured question through an external-agent client and timing its streamed reply. The public
 * start methods either attach to the platform's current run or create a queued operation and hand
 * a CanaryRunThread to the future history service. That thread waits for an execution slot, picks
 * eligible agents, queries them on a bounded pool, stores the uptime records and writes a report.
 * Each single query runs on its own daemon thread under a deadline that is checked before, during
 * and after streaming. Progress is shared as deep-copied report snapshots pushed to the operations
 * registry and exposed in the future payload.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.agents.external.BedrockAgentCoreExternalAgentConfig;
import com.daltetra.dip.agents.external.BedrockAgentExternalAgentConfig;
import com.daltetra.dip.agents.external.DatabricksEndpointExternalAgentConfig;
import com.daltetra.dip.agents.external.ExternalAgentSettings;
import com.daltetra.dip.agents.external.RemoteDSSExternalAgentConfig;
import com.daltetra.dip.agents.external.SalesforceAgentforceExternalAgentConfig;
import com.daltetra.dip.agents.external.SnowflakeExternalAgentConfig;
import com.daltetra.dip.agents.external.VertexExternalAgentConfig;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.llm.langchain.ExternalAgentLLMClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryDamInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryKnownAgent;
import com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent;
import com.daltetra.dip.mira.infras.bedrock.BedrockMiraInfra;
import com.daltetra.dip.mira.infras.databricks.DatabricksKnownAgent;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraKnownAgent;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceKnownAgent;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceMiraInfra;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeKnownAgent;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeMiraInfra;
import com.daltetra.dip.mira.infras.vertex.VertexKnownAgent;
import com.daltetra.dip.mira.infras.vertex.VertexMiraInfra;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.concurrent.BasicThreadFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are only injected services and the logger; all mutable state of
 * one run lives in its CanaryRunThread and in the report objects that thread publishes.
 */
@Service
public class CanaryRunService {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private UsersService usersService;
    @Autowired
    private MiraUptimeService miraUptimeService;
    @Autowired
    private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired
    private MiraOperationArtifactsService miraOperationArtifactsService;
    /**
     * Hands out per-platform execution slots, which bound how many operations run on one platform
     * at once; a run holds its slot from the end of queuing until compute finishes.
     */
    @Autowired
    private MiraExecutionConcurrencyService miraExecutionConcurrencyService;
    /**
     * Its doSynchronizedOperation wraps the check for a current run and the creation of a new one,
     * so two concurrent requests cannot both create a run for the same platform.
     */
    @Autowired
    private MiraSchedulerService miraSchedulerService;
    @Autowired
    private MiraLogsService miraLogsService;
    /**
     * Used both to compute why a run-as user is missing (a non-null reason blocks the run) and to
     * resolve that user into an auth context for scheduled runs.
     */
    @Autowired
    private MiraScheduledRunAsService scheduledRunAsService;
    @Autowired
    private FutureHistoryService futureHistoryService;
    @Autowired
    private MiraPermissionsService miraPermissionsService;

    /**
     * Aborting is a no-op when no history item matches the operation's key or the item has already
     * finished. Permission depends on how the run was started: a run over all eligible agents
     * needs write access on the platform, while a run over selected agents needs admin rights on
     * every selected agent that still exists. The future is aborted first and the registry
     * operation second.
     */
    public void abortRun(AuthCtx authCtx, DamCanaryRunOperation operation) throws Exception {
        // The method opens its own read transactions below, so it must be entered with none
        // attached.
        TransactionContext.assertNoAttachedTransaction();
        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        if (item == null || item.finished()) {
            return;
        }
        FutureHistoryService.HistoryFutureThread<?> worker = item.getLocalThread();
        if (worker == null && item.finished()) {
            return;
        }
        // A null local thread on an unfinished item also fails this instanceof check and raises
        // IllegalArgumentException.
        Preconditions.checkArgument(worker instanceof CanaryRunThread, "Not an uptime test operation");
        CanaryRunThread thread = (CanaryRunThread) worker;
        // Both the platform name and the operation id must match the running thread, so a caller
        // cannot abort a run through an operation object that describes a different run.
        Preconditions.checkArgument(
                operation.infraName.equals(thread.infraName)
                        && operation.operationId.equals(thread.operation.operationId),
                "Uptime test operation mismatch"
        );
        if (thread.selectedAgentIds == null) {
            // A run without an agent selection touches every eligible agent, so the check is made
            // once against the platform as a whole.
            try (Transaction ignored = transactionService.beginRead()) {
                miraPermissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(operation.infraName));
            }
        } else {
            List<String> agentIds = new ArrayList<>(thread.selectedAgentIds);
            // Agents are checked in batches of 25, each batch in its own short read transaction;
            // 60 selected agents give three transactions covering 25, 25 and 10 agents.
            for (int offset = 0; offset < agentIds.size(); offset += 25) {
                try (Transaction ignored = transactionService.beginRead()) {
                    AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(operation.infraName);
                    for (String agentId : agentIds.subList(offset, Math.min(offset + 25, agentIds.size()))) {
                        KnownAgent agent = agentsDAO.getOrNullUnsafe(operation.infraName, agentId);
                        // Agents deleted since the run started are skipped rather than failing the
                        // abort.
                        if (agent != null) {
                            miraPermissionsService.checkAgentAdmin(authCtx, infra, agent);
                        }
                    }
                }
            }
        }
        futureHistoryService.abort(item, authCtx);
        miraOperationsRegistry.abortCurrentOperation(operation.infraName, operation.operationId, "Agent Management operation aborted");
    }

    /**
     * Manual run over every eligible agent; if a run is already in progress, the caller is
     * attached to it instead of starting a second one.
     */
    public CanaryRunLaunch startCanaryRun(@NonNull AuthCtx owner, @NonNull String infraName) throws Exception {
        return startCanaryRun(owner, infraName, DamOperationTriggerType.MANUAL, null, null);
    }

    /**
     * Manual run limited to the given agents. An empty set is rejected, and the set is copied into
     * an immutable one so later changes by the caller cannot reach the running thread. Unlike the
     * unrestricted form, this fails with IllegalStateException when a run is already in progress.
     */
    public CanaryRunLaunch startCanaryRun(@NonNull AuthCtx owner, @NonNull String infraName,
                                          @NonNull Set<String> selectedAgentIds) throws Exception {
        Preconditions.checkArgument(!selectedAgentIds.isEmpty(), "At least one agent must be selected");
        return startCanaryRun(owner, infraName, DamOperationTriggerType.MANUAL, null, Set.copyOf(selectedAgentIds));
    }

    /**
     * Run over the given agents under a caller-chosen trigger type; it requires the platform to
     * have a usable run-as user and turns any skip reason into IllegalArgumentException.
     */
    public CanaryRunLaunch startConfiguredCanaryRun(@NonNull AuthCtx owner, @NonNull String infraName,
                                                    @NonNull Set<String> selectedAgentIds,
                                                    @NonNull DamOperationTriggerType triggerType) throws Exception {
        Preconditions.checkArgument(!selectedAgentIds.isEmpty(), "At least one agent must be selected");
        String runAsUserLogin;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // The trimmed login read here is passed on as the override, so the thread later runs
            // as the user checked at this point.
            runAsUserLogin = StringUtils.trimToNull(infra.runAsUserLogin);
            String skipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(infra, runAsUserLogin, "uptime test");
            if (skipReason != null) {
                throw new IllegalArgumentException(skipReason);
            }
        }
        return startCanaryRun(owner, infraName, triggerType, runAsUserLogin, Set.copyOf(selectedAgentIds));
    }

    /**
     * Scheduler entry point. It logs and returns without launching when scheduled queries are
     * disabled or unsupported, when eligible agents exist but no question is configured, or when
     * the run-as user is missing. Otherwise it launches as the resolved run-as user with no agent
     * selection, so it attaches to an in-progress run instead of failing.
     */
    public void startAutomaticCanaryRun(@NonNull String infraName) throws Exception {
        // Log lines written on this thread are also appended to the platform's own log until the
        // block closes.
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            AbstractMiraInfra infra;
            String runAsUserLogin;
            DSSAuthCtx runAsUser;
            try (Transaction ignoredRead = transactionService.beginRead()) {
                infra = infrasDAO.getMandatoryUnsafe(infraName);
                if (!infra.canRunScheduledCanaryQueries()) {
                    logger.debugV("Skipping automatic Agent Management uptime test run for %s because scheduled uptime test queries are disabled or unsupported", infraName);
                    return;
                }
                runAsUserLogin = StringUtils.trimToNull(infra.runAsUserLogin);
                // The eligible agents are computed here only to decide whether a question is
                // configured; the thread re-selects agents from fresh data when it runs.
                List<KnownAgent> selectedAgents = agentsDAO.listForInfraUnsafe(infraName).stream()
                        .filter(agent -> shouldRun(infra, agent))
                        .toList();
                // A question counts as configured when the platform has one or any eligible agent
                // has an enabled, non-blank override. With a blank platform question and one agent
                // overriding, the run still launches, and agents without an override then fail
                // individually with "Missing uptime test question".
                boolean hasInfraQuestion = StringUtils.isNotBlank(infra.canaryQuestion);
                boolean hasConfiguredQuestion = hasInfraQuestion
                        || selectedAgents.stream().anyMatch(agent -> agent.overrideCanaryInfraSettings && StringUtils.isNotBlank(agent.canaryQuestionOverride));
                // With no eligible agents the run is still launched; the thread then records a "No
                // agent selected" warning and finishes normally.
                if (!selectedAgents.isEmpty() && !hasConfiguredQuestion) {
                    logger.warnV("Skipping automatic Agent Management uptime test run for %s: uptime test question is not configured", infraName);
                    return;
                }
                String skipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(
                        infra,
                        runAsUserLogin,
                        "periodic uptime test queries"
                );
                if (skipReason != null) {
                    logger.warnV("Skipping automatic Agent Management uptime test run for %s: %s", infraName, skipReason);
                    return;
                }
                // Resolution happens inside the same read transaction as the checks above, so both
                // see the same platform record.
                runAsUser = scheduledRunAsService.resolveRunAsUser(infra, runAsUserLogin, "periodic uptime test queries");
            }
            CanaryRunLaunch launch = startCanaryRun(runAsUser, infraName, DamOperationTriggerType.AUTOMATIC,
                    runAsUserLogin, null);
            // The infra object read above feeds the schedule details in both log lines, so the
            // logs show the settings this request saw even when it attached to an older run.
            if (launch.attachedToExistingOperation) {
                logger.infoV("Automatic Agent Management uptime test run for %s attached to operation %s with scheduleMode=%s, periodicUptimeTestFrequencyMinutes=%s, periodicUptimeTestCronExpression=%s",
                        infraName, launch.operation.operationId,
                        infra.getPeriodicCanaryQueriesScheduleMode(),
                        infra.getPeriodicCanaryQueriesFrequencyMinutesOrNull(),
                        infra.getPeriodicCanaryQueriesCronExpressionOrNull());
            } else {
                logger.infoV("Launched automatic Agent Management uptime test run for %s with operation %s and scheduleMode=%s, periodicUptimeTestFrequencyMinutes=%s, periodicUptimeTestCronExpression=%s",
                        infraName, launch.operation.operationId,
                        infra.getPeriodicCanaryQueriesScheduleMode(),
                        infra.getPeriodicCanaryQueriesFrequencyMinutesOrNull(),
                        infra.getPeriodicCanaryQueriesCronExpressionOrNull());
            }
        }
    }

    /**
     * Launch runs in two locked phases. The first attaches to a current run without reading the
     * platform. The platform is then read and validated outside the lock, and the second locked
     * phase repeats the current-run check, because another request may have created a run in
     * between, before creating the operation and its thread.
     */
    private CanaryRunLaunch startCanaryRun(@NonNull AuthCtx owner, @NonNull String infraName,
                                           @NonNull DamOperationTriggerType triggerType,
                                           @Nullable String runAsUserLoginOverride,
                                           @Nullable Set<String> selectedAgentIds) throws Exception {
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            logger.infoV("Received %s Agent Management uptime test run request for %s", triggerType, infraName);
            CanaryRunLaunch existing = miraSchedulerService.doSynchronizedOperation(() -> {
                DamCanaryRunOperation current = miraOperationsRegistry.getCurrentCanaryRunOperation(infraName);
                if (current == null) {
                    return null;
                }
                // Attaching would run a different set of agents than the ones requested, so a
                // selective request fails instead.
                if (selectedAgentIds != null) {
                    throw new IllegalStateException("An uptime test run is already in progress; initial tests for the requested agents were not started");
                }
                logger.infoV("Uptime test run request for %s attached to existing operation %s", infraName, current.operationId);
                return new CanaryRunLaunch(current, getAttachedResponse(current), true);
            });
            if (existing != null) {
                return existing;
            }
            AbstractMiraInfra infra;
            // The transaction is closed right after the read, so the validation and the locked
            // launch below run with no transaction attached.
            try (Transaction t = transactionService.beginRead()) {
                infra = infrasDAO.getMandatoryUnsafe(infraName);
            }
            if (!infra.supportsCanaryQueries()) {
                throw new IllegalStateException("Uptime tests are not supported for " + infraName);
            }
            validateInfraConfiguration(infra, runAsUserLoginOverride);
            // Effectively final copy so the lambda below can capture it.
            AbstractMiraInfra launchInfra = infra;
            return miraSchedulerService.doSynchronizedOperation(() -> {
                DamCanaryRunOperation currentOperation = miraOperationsRegistry.getCurrentCanaryRunOperation(infraName);
                if (currentOperation != null) {
                    if (selectedAgentIds != null) {
                        throw new IllegalStateException("An uptime test run is already in progress; initial tests for the requested agents were not started");
                    }
                    logger.infoV("Uptime test run request for %s attached to existing operation %s", infraName, currentOperation.operationId);
                    return new CanaryRunLaunch(currentOperation, getAttachedResponse(currentOperation), true);
                }
                // The operation starts queued; the thread marks it running only once it holds an
                // execution slot.
                DamCanaryRunOperation operation = miraOperationsRegistry.createQueuedCanaryRunOperation(owner, infraName, triggerType);
                operation.infraDisplayName = launchInfra.getDisplayName();
                logger.infoV("Created Agent Management uptime test run operation %s for %s", operation.operationId, infraName);
                CanaryRunThread thread = new CanaryRunThread(
                        owner,
                        infraName,
                        operation,
                        launchInfra.getMaxParallelOperations(),
                        runAsUserLoginOverride,
                        selectedAgentIds
                );
                FutureResponse<DamCanaryRunResult> response;
                // If the future cannot be started, the operation is failed and then completed
                // before the exception is rethrown, so it reaches a terminal state even though no
                // thread will run it.
                try {
                    response = futureHistoryService.startLocalFuture(operation.futureHistoryKey, thread);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to start Agent Management uptime test run operation %s for %s",
                            operation.operationId, infraName);
                    miraOperationsRegistry.failOperation(
                            operation,
                            "Uptime test run failed to start: " + e.getMessage()
                    );
                    miraOperationsRegistry.completeOperation(operation);
                    throw e;
                }
                // A response with neither a result nor a job id means the future never started,
                // which is handled like a start failure.
                if (!response.hasResult) {
                    if (response.jobId == null) {
                        miraOperationsRegistry.failOperation(operation, "Uptime test run failed to start");
                        miraOperationsRegistry.completeOperation(operation);
                        throw new IllegalStateException("Uptime test run failed to start");
                    }
                    // The running response is swapped for the history's newer copy where one
                    // exists, and the run's payload fields are added.
                    response = enrichRunningResponse(response, operation);
                    logger.infoV(
                            "Submitted Agent Management uptime test run operation %s as future job %s",
                            operation.operationId, response.jobId
                    );
                } else {
                    // A response that already has a result means compute finished within the start
                    // call.
                    logger.infoV("Agent Management uptime test run operation %s completed synchronously", operation.operationId);
                }
                return new CanaryRunLaunch(operation, response, false);
            });
        }
    }

    /**
     * attachedToExistingOperation is true when the request joined a run that was already in
     * progress, in which case response is a copy of that run's last known response.
     */
    public record CanaryRunLaunch(@NonNull DamCanaryRunOperation operation,
                                  @NonNull FutureResponse<DamCanaryRunResult> response,
                                  boolean attachedToExistingOperation) {
    }

    /**
     * One uptime test run executed as a history future; as an inner class it reaches the service's
     * DAOs and registries directly. Its report object is written by the pool threads that query
     * agents and read when snapshots are published, so every such access goes through
     * canaryRunResultLock.
     */
    class CanaryRunThread extends FutureHistoryService.HistoryFutureThread<DamCanaryRunResult> {

        private final @NonNull String infraName;
        private final @NonNull DamCanaryRunOperation operation;
        private final int maxParallelOperations;
        private final @Nullable String runAsUserLoginOverride;
        /**
         * Null means every eligible agent; otherwise the run is limited to these ids, still
         * filtered by eligibility.
         */
        private final @Nullable Set<String> selectedAgentIds;
        /**
         * Guards the live report's lists against concurrent changes from pool threads and against
         * being deep-copied while they change.
         */
        private final Object canaryRunResultLock = new Object();
        /**
         * Volatile because getPayload can be called from other threads than the ones publishing
         * snapshots.
         */
        private volatile DamCanaryRunResult lastPublishedReport;

        CanaryRunThread(@NonNull AuthCtx owner, @NonNull String infraName,
                        @NonNull DamCanaryRunOperation operation, int maxParallelOperations,
                        @Nullable String runAsUserLoginOverride,
                        @Nullable Set<String> selectedAgentIds) {
            super(owner);
            this.infraName = infraName;
            this.operation = operation;
            this.maxParallelOperations = maxParallelOperations;
            this.runAsUserLoginOverride = runAsUserLoginOverride;
            this.selectedAgentIds = selectedAgentIds;
            // An initial snapshot carrying only the operation id and platform name is published at
            // construction, so the operation and payload have a report before compute starts.
            DamCanaryRunResult initialReport = new DamCanaryRunResult();
            initializeCanaryRunResult(initialReport);
            publishCanaryRunReport(initialReport);
        }

        /**
         * The outer finally completes the operation on every path, including a blank platform name
         * that fails the precondition before any slot is taken. Inside, the run waits for a slot,
         * re-reads the platform and its agents, selects and queries agents, then writes the report
         * and finishes the operation. Aborts, and a platform deleted during the run, end as
         * aborted; every other error ends as failed.
         */
        @Override
        public DamCanaryRunResult compute() throws Exception {
            try {
                Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Platform name is required");
                try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
                    // A fresh report object is used here rather than the constructor's one; it is
                    // stamped with the same identity before being published.
                    DamCanaryRunResult canaryRunResult = new DamCanaryRunResult();
                    initializeCanaryRunResult(canaryRunResult);
                    publishCanaryRunReport(canaryRunResult);
                    AutoCloseableLock executionSlot = null;
                    try {
                        logger.infoV(
                                "Waiting for an execution slot for Agent Management uptime test run operation %s on infra %s",
                                operation.operationId,
                                infraName
                        );
                        // The progress shows "Queued" only while blocking on the slot; the state
                        // is popped as soon as the slot is acquired.
                        try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Queued")) {
                            executionSlot = miraExecutionConcurrencyService.acquireInfraExecutionSlot(
                                    infraName,
                                    maxParallelOperations
                            );
                        }
                        miraOperationsRegistry.markOperationRunning(operation);
                        logger.infoV("Starting Agent Management uptime test run operation %s on infra %s", operation.operationId, infraName);
                        AbstractMiraInfra infra;
                        List<KnownAgent> allAgents;
                        // The platform and agents are read again because they may have changed
                        // while the run was queued; validation and run-as resolution are repeated
                        // for the same reason.
                        try (Transaction t = transactionService.beginRead()) {
                            infra = infrasDAO.getMandatoryUnsafe(infraName);
                            allAgents = agentsDAO.listForInfraUnsafe(infraName);
                        }
                        validateInfraConfiguration(infra, runAsUserLoginOverride);
                        DSSAuthCtx runAsUser = resolveRunAsUser(infra, runAsUserLoginOverride);
                        // A selection is intersected with eligibility: with selected ids {a, b}
                        // where b has since been excluded from uptime scans, only a runs and b is
                        // dropped without a warning.
                        List<KnownAgent> selectedAgents = allAgents.stream()
                                .filter(agent -> selectedAgentIds == null
                                ? shouldRun(infra, agent)
                                : selectedAgentIds.contains(agent.id) && shouldRun(infra, agent))
                                .toList();
                        // The parallelism limit is taken from the platform as read at run time,
                        // not at launch.
                        canaryRunResult.maxParallelQueries = infra.getMaxParallelCanaryQueries();
                        canaryRunResult.selectedAgentIds.addAll(selectedAgents.stream()
                                .map(agent -> agent.id).toList());
                        canaryRunResult.selectedAgentNames.addAll(selectedAgents.stream()
                                .map(CanaryRunService::getAgentDisplayName).toList());
                        publishCanaryRunReport(canaryRunResult);
                        // No agent to query is not an error: the warning is recorded in plain and
                        // localized form, and the run still finishes and writes its report.
                        if (selectedAgents.isEmpty()) {
                            String warning = "No agent selected for uptime test run";
                            canaryRunResult.warnings.add(warning);
                            canaryRunResult.registerLocalizedMessage(warning, "MIRA.OPERATION.NO_AGENT_SELECTED", warning, Map.of());
                        } else {
                            executeSelectedAgents(runAsUser, infra, selectedAgents, canaryRunResult);
                        }
                        // An abort requested during execution is turned into an
                        // InterruptedException so the catch below records the run as aborted
                        // rather than finished.
                        if (isAborted()) {
                            throw new InterruptedException("Uptime test run aborted");
                        }
                        // The status is set before the report is written, since the operation
                        // object is handed to the artifact writer.
                        operation.status = DamOperationStatus.FINISHED;
                        String reportPath = writeCanaryRunResultIfInfraExists(canaryRunResult);
                        // A null path means the platform no longer exists, which is treated as an
                        // interruption and so recorded as aborted.
                        if (reportPath == null) {
                            throw new InterruptedException("Platform was deleted during uptime test run");
                        }
                        miraOperationsRegistry.finishCanaryRunOperation(operation, canaryRunResult, reportPath);
                        logger.infoV("Completed Agent Management uptime test run operation %s on infra %s", operation.operationId, infraName);
                        return canaryRunResult;
                    } catch (Exception e) {
                        // Abort and interruption are recorded as aborted, any other exception as
                        // failed with its message; either way the exception is rethrown so the
                        // future ends in error.
                        if (isAborted() || e instanceof InterruptedException) {
                            logger.warnV("Agent Management uptime test run operation %s on infra %s was interrupted", operation.operationId, infraName);
                            miraOperationsRegistry.abortOperation(operation, "Uptime test run aborted");
                        } else {
                            logger.errorV(e, "Agent Management uptime test run operation %s on infra %s failed", operation.operationId, infraName);
                            miraOperationsRegistry.failOperation(operation, "Uptime test run failed: " + e.getMessage());
                        }
                        throw e;
                    } finally {
                        // The final snapshot is published on every path. The blank-path check
                        // means a report is written here only when none is recorded on the
                        // operation yet, such as after a failure; write errors are only logged so
                        // they cannot replace the exception already in flight.
                        try {
                            publishCanaryRunReport(canaryRunResult);
                            if (StringUtils.isBlank(operation.reportPath)) {
                                try {
                                    String reportPath = writeCanaryRunResultIfInfraExists(canaryRunResult);
                                    if (reportPath != null) {
                                        miraOperationsRegistry.attachCanaryRunReportPath(operation, reportPath);
                                    }
                                } catch (Exception writeError) {
                                    logger.errorV(
                                            writeError,
                                            "Failed to persist terminal Agent Management uptime test run report for %s/%s",
                                            infraName,
                                            operation.operationId
                                    );
                                }
                            }
                        } finally {
                            // The slot is released in an inner finally, so it is freed even when
                            // publishing or writing throws; it is null when the wait for a slot
                            // itself failed.
                            if (executionSlot != null) {
                                executionSlot.close();
                            }
                        }
                    }
                }
            } finally {
                miraOperationsRegistry.completeOperation(operation);
            }
        }

        /**
         * Returns null instead of writing when the platform has been deleted. The existence check
         * runs in a short read transaction that is closed before the write, which must happen with
         * no transaction attached.
         */
        private @Nullable String writeCanaryRunResultIfInfraExists(DamCanaryRunResult canaryRunResult)
                throws Exception {
            try (Transaction ignoredRead = transactionService.beginRead()) {
                if (infrasDAO.getOrNullUnsafe(infraName) == null) {
                    return null;
                }
            }
            TransactionContext.assertNoAttachedTransaction();
            return miraOperationArtifactsService.writeCanaryRunResult(operation, canaryRunResult);
        }

        /**
         * Builds the payload from the operation and adds the thread's latest snapshot under
         * "report".
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload payload = buildCanaryRunPayload(operation);
            if (lastPublishedReport != null) {
                payload.withExtra("report", lastPublishedReport);
            }
            return payload;
        }

        /**
         * Queries the agents on a fixed pool of daemon threads whose size is the smaller of the
         * parallelism limit and the agent count: a limit of 4 gives 4 threads for 10 agents and 2
         * threads for 2 agents. A limit of zero or less would make newFixedThreadPool throw
         * IllegalArgumentException. Results are collected in submission order, and uptime records
         * are stored once for all agents that produced one, before any collected failure is
         * rethrown.
         */
        private void executeSelectedAgents(@NonNull DSSAuthCtx runAsUser, @NonNull AbstractMiraInfra infra,
                                           @NonNull List<KnownAgent> selectedAgents,
                                           @NonNull DamCanaryRunResult canaryRunResult) throws Exception {
            try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState(
                    "Running uptime tests for selected agents",
                    selectedAgents.size(),
                    FutureProgressState.StateUnit.NONE
            )) {
                ExecutorService executor = Executors.newFixedThreadPool(
                        Math.min(canaryRunResult.maxParallelQueries, selectedAgents.size()),
                        new BasicThreadFactory.Builder()
                                .namingPattern("mira-canary-%d")
                                .daemon(true)
                                .build()
                );
                try {
                    List<Future<UptimeTestExecutionResult>> futures = new ArrayList<>();
                    for (KnownAgent agent : selectedAgents) {
                        // Each task marks its agent running and publishes, then unmarks and
                        // publishes again in a finally, so the running lists empty out even when
                        // the query throws.
                        futures.add(executor.submit(() -> {
                            markAgentRunning(canaryRunResult, agent, true);
                            publishCanaryRunReport(canaryRunResult);
                            try {
                                return executeSingleAgent(runAsUser, infra, agent);
                            } finally {
                                markAgentRunning(canaryRunResult, agent, false);
                                publishCanaryRunReport(canaryRunResult);
                            }
                        }));
                    }

                    Map<String, List<MiraUptimeService.UptimeTestInput>> testsByAgent = new LinkedHashMap<>();
                    ExecutionException failure = null;
                    // get blocks on each future in turn, so results land in the same order as
                    // selectedAgents, whatever order the queries finish in.
                    for (Future<UptimeTestExecutionResult> future : futures) {
                        try {
                            UptimeTestExecutionResult executionResult = future.get();
                            DamCanaryRunResult.AgentResult agentResult = executionResult.agentResult();
                            // The main thread adds results while pool threads may be changing the
                            // running lists, so the same lock covers both.
                            synchronized (canaryRunResultLock) {
                                canaryRunResult.agentResults.add(agentResult);
                                // Only the exact status "OK" counts as success; anything else puts
                                // the agent among the failures.
                                if ("OK".equals(agentResult.responseStatus)) {
                                    canaryRunResult.successfulAgentIds.add(agentResult.agentId);
                                } else {
                                    canaryRunResult.failedAgentIds.add(agentResult.agentId);
                                }
                            }
                            // LinkedHashMap keeps agents in selection order for the insert.
                            testsByAgent.computeIfAbsent(executionResult.agentId(), ignored -> new ArrayList<>())
                                    .add(executionResult.uptimeTest());
                        } catch (ExecutionException e) {
                            if (failure == null) {
                                failure = e;
                            } else {
                                failure.addSuppressed(e);
                            }
                        }
                        FutureProgress.incrementState(1.0);
                        publishCanaryRunReport(canaryRunResult);
                    }
                    if (!testsByAgent.isEmpty()) {
                        miraUptimeService.insertUptimeTests(infra.name, testsByAgent);
                    }
                    if (failure != null) {
                        throw failure;
                    }
                } finally {
                    // shutdownNow interrupts any tasks still running, for example when an abort
                    // interrupts the wait in get.
                    executor.shutdownNow();
                }
            }
        }

        /**
         * runningAgentIds and runningAgentNames are parallel lists kept index-aligned. Adding an
         * id that is already present does nothing; removal takes the name at the id's index, and
         * only when the names list is long enough to hold that index.
         */
        private void markAgentRunning(@NonNull DamCanaryRunResult result, @NonNull KnownAgent agent, boolean running) {
            synchronized (canaryRunResultLock) {
                String agentName = CanaryRunService.getAgentDisplayName(agent);
                if (running) {
                    if (!result.runningAgentIds.contains(agent.id)) {
                        result.runningAgentIds.add(agent.id);
                        result.runningAgentNames.add(agentName);
                    }
                } else {
                    int agentIndex = result.runningAgentIds.indexOf(agent.id);
                    if (agentIndex >= 0) {
                        result.runningAgentIds.remove(agentIndex);
                        if (agentIndex < result.runningAgentNames.size()) {
                            result.runningAgentNames.remove(agentIndex);
                        }
                    }
                }
            }
        }

        /**
         * Stamps the identity fields each report and published snapshot must carry.
         */
        private void initializeCanaryRunResult(@NonNull DamCanaryRunResult result) {
            result.operationId = operation.operationId;
            result.infraName = infraName;
        }

        /**
         * The deep copy is made under the lock so pool threads cannot change lists mid-copy; the
         * registry and the payload then hold a snapshot that later work on the live report does
         * not alter. The identity fields are stamped again on the copy before it is shared.
         */
        private void publishCanaryRunReport(@NonNull DamCanaryRunResult result) {
            DamCanaryRunResult reportSnapshot;
            synchronized (canaryRunResultLock) {
                reportSnapshot = (DamCanaryRunResult) JSON.deepCopy(result);
            }
            initializeCanaryRunResult(reportSnapshot);
            lastPublishedReport = reportSnapshot;
            miraOperationsRegistry.updateCanaryRunOperationReport(operation, reportSnapshot);
        }
    }

    /**
     * Runs one agent's test and never lets its failure escape: any exception becomes a FAILED
     * result with error details. The wall-clock start goes into the uptime record, while nanoTime
     * drives the duration and deadline. With a 30 second timeout the deadline is 30 s after
     * startedAtNanos, so resolving the question and building the client count against it. A query
     * that fails after 1200 ms yields FAILED, 1200 ms and the error's detailed message.
     */
    private UptimeTestExecutionResult executeSingleAgent(DSSAuthCtx runAsUser, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
        Instant startedAt = Instant.now();
        long startedAtNanos = System.nanoTime();
        // Stays FAILED unless the timed query returns normally.
        String status = "FAILED";
        SerializedError serializedError = null;
        long durationMs;
        try {
            try (FutureProgress.AutocloseableFutureProgressState ignoredProgress = FutureProgress.pushAutoCloseableState("Testing uptime for " + getAgentDisplayName(agent))) {
                // A missing question or an unsupported platform and agent pair throws inside this
                // try, so it is recorded as a FAILED result for that agent rather than failing the
                // run.
                String question = resolveQuestion(infra, agent);
                int timeoutSeconds = infra.getCanaryQueryTimeoutSecondsForAgent(agent);
                long deadlineNanos = startedAtNanos + TimeUnit.SECONDS.toNanos(timeoutSeconds);
                runCanaryQueryWithTimeout(
                        () -> {
                            runCanaryQuery(runAsUser, infra, agent, question, timeoutSeconds, deadlineNanos);
                            return null;
                        },
                        deadlineNanos,
                        timeoutSeconds,
                        "mira-canary-query-" + agent.id
                );
                status = "OK";
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored so the pool thread still sees the abort after the
                // exception is swallowed.
                Thread.currentThread().interrupt();
            }
            serializedError = new SerializedError(e, false);
            logger.warn(String.format("Uptime test failed for infra '%s' and agent '%s'", infra.name, agent.id), e);
        } finally {
            // The duration is clamped at zero and computed in finally, so it is known on both
            // success and failure.
            durationMs = Math.max(0L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos));
            logger.infoV(
                    "Completed uptime test query for infra '%s' and agent '%s' with status %s in %d ms",
                    infra.name, agent.id, status, durationMs
            );
        }
        DamCanaryRunResult.AgentResult result = new DamCanaryRunResult.AgentResult();
        result.agentId = agent.id;
        result.agentName = getAgentDisplayName(agent);
        result.responseStatus = status;
        result.responseTimeMs = durationMs;
        result.errorDetails = serializedError == null ? null : serializedError.detailedMessage;

        MiraUptimeService.UptimeTestInput uptimeTest = new MiraUptimeService.UptimeTestInput();
        uptimeTest.timestamp = miraUptimeService.formatInstant(startedAt);
        uptimeTest.responseStatus = status;
        uptimeTest.responseTimeMs = durationMs;
        return new UptimeTestExecutionResult(agent.id, result, uptimeTest);
    }

    /**
     * Bundles the agent id with its per-run report entry and the uptime record meant for the
     * uptime store.
     */
    private record UptimeTestExecutionResult(@NonNull String agentId,
                                             DamCanaryRunResult.@NonNull AgentResult agentResult,
                                             MiraUptimeService.@NonNull UptimeTestInput uptimeTest) {
    }

    /**
     * Runs one query on its own named daemon thread and waits only until the absolute deadline. A
     * timeout becomes an IOException naming the timeout; a failure inside the query is unwrapped
     * and rethrown as the original Exception or Error. Shutting the executor down in finally
     * interrupts a query that is still running, which its state checks then see.
     */
    static void runCanaryQueryWithTimeout(Callable<Void> query, long deadlineNanos, int timeoutSeconds,
                                          String threadName) throws Exception {
        ExecutorService queryExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
        try {
            Future<Void> result = queryExecutor.submit(query);
            // The wait is bounded by what is left of the deadline set before the question was
            // resolved: with a 30 s timeout and 0.2 s already used, the wait is about 29.8 s.
            long remainingNanos = deadlineNanos - System.nanoTime();
            // When the deadline has already passed, the submitted task is not waited for and is
            // stopped by the shutdown in finally.
            if (remainingNanos <= 0) {
                throw new TimeoutException();
            }
            // Re-check the deadline once the query has returned so an already-expired probe cannot
            // become a spurious success.
            result.get(remainingNanos, TimeUnit.NANOSECONDS);
            // Subtracting before comparing keeps the nanoTime comparison correct even if the
            // counter wraps around; reaching the deadline exactly counts as expired.
            if (System.nanoTime() - deadlineNanos >= 0) {
                throw new TimeoutException();
            }
        } catch (TimeoutException e) {
            throw new IOException("Uptime test exceeded timeout of " + timeoutSeconds + " seconds", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw e;
        } finally {
            queryExecutor.shutdownNow();
        }
    }

    /**
     * Sends the question as a single user message through an external-agent client built from an
     * in-memory saved model. The deadline and interrupt state are checked before building the
     * model, after the connection lookup and in every stream callback. A stream that never starts
     * counts as a failure even when streamComplete returns normally.
     */
    private void runCanaryQuery(DSSAuthCtx runAsUser, AbstractMiraInfra infra, KnownAgent agent, String question,
                                int timeoutSeconds, long deadlineNanos) throws Exception {
        checkCanaryQueryState(timeoutSeconds, deadlineNanos);
        SavedModel fakeSavedModel = buildFakeSavedModel(infra, agent, timeoutSeconds);
        SavedModel.SavedModelInlineVersion fakeVersion = fakeSavedModel.inlineVersions.get(0);
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        query.messages.add(new LLMClient.ChatMessage("user", question));

        AbstractLLMConnection<?, ?, ?> connection = null;
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = null;
        String connectionName = fakeVersion.externalAgentSettings.config.getConnectionName();
        // A connection is looked up, as the run-as user, only when the agent config names one;
        // otherwise the client is built with a null connection and null network settings.
        if (connectionName != null) {
            try (Transaction ignored = transactionService.beginRead()) {
                connection = ConnectionsDAO.get().getMandatoryConnectionAs(runAsUser, connectionName, AbstractLLMConnection.class);
                networkSettings = connection.getResolvedHTTPNetworkSettings(runAsUser);
            }
        }
        checkCanaryQueryState(timeoutSeconds, deadlineNanos);

        try (ExternalAgentLLMClient client = new ExternalAgentLLMClient(
                runAsUser,
                fakeSavedModel.projectKey,
                fakeSavedModel,
                fakeVersion,
                connection,
                networkSettings
        )) {
            UptimeTestResponseConsumer consumer = new UptimeTestResponseConsumer(timeoutSeconds, deadlineNanos);
            client.streamComplete(query, buildCanaryCompletionSettings(), consumer);
            if (!consumer.streamStarted) {
                throw new IOException("External agent query returned no response");
            }
        }
    }

    /**
     * The only setting changed from the defaults is turning off trajectory output.
     */
    private LLMClient.CompletionSettings buildCanaryCompletionSettings() {
        LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        settings.outputTrajectory = false;
        return settings;
    }

    /**
     * Ignores the response content and records only that the stream started; each callback throws
     * IOException once the deadline passes or the thread is interrupted.
     */
    private static class UptimeTestResponseConsumer implements LLMClient.StreamedCompletionResponseConsumer {
        private final long deadlineNanos;
        private final int timeoutSeconds;
        private boolean streamStarted;

        private UptimeTestResponseConsumer(int timeoutSeconds, long deadlineNanos) {
            this.timeoutSeconds = timeoutSeconds;
            this.deadlineNanos = deadlineNanos;
        }

        @Override
        public void onStreamStarted() throws Exception {
            checkCanaryQueryState(timeoutSeconds, deadlineNanos);
            streamStarted = true;
        }

        @Override
        public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
            checkCanaryQueryState(timeoutSeconds, deadlineNanos);
        }

        @Override
        public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
            checkCanaryQueryState(timeoutSeconds, deadlineNanos);
        }
    }

    /**
     * Shared deadline and interrupt check. Interruption is reported as InterruptedIOException, a
     * subclass of IOException, and isInterrupted leaves the flag set for later checks.
     */
    static void checkCanaryQueryState(int timeoutSeconds, long deadlineNanos) throws IOException {
        if (System.nanoTime() - deadlineNanos >= 0) {
            throw new IOException("Uptime test exceeded timeout of " + timeoutSeconds + " seconds");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Uptime test interrupted");
        }
    }

    /**
     * Builds an unsaved model of external-agent type in project "MIRA" with id
     * "<platform>.<agent>" and one inline version, so the regular external-agent client can query
     * the agent. For each supported platform and agent pair it sets the type string, converts the
     * agent config and caps the network timeout at the test timeout. A pair matching no branch
     * throws IllegalArgumentException.
     */
    private SavedModel buildFakeSavedModel(AbstractMiraInfra infra, KnownAgent agent, int timeoutSeconds) {
        SavedModel sm = new SavedModel();
        sm.projectKey = "MIRA";
        sm.id = infra.name + "." + agent.id;
        sm.savedModelType = SavedModel.SavedModelType.EXTERNAL_AGENT;

        SavedModel.SavedModelInlineVersion version = new SavedModel.SavedModelInlineVersion();
        version.versionId = "mira-canary";
        version.externalAgentSettings = new ExternalAgentSettings();

        if (infra instanceof VertexMiraInfra vertexInfra && agent instanceof VertexKnownAgent vertexAgent) {
            version.externalAgentSettings.externalAgentType = "VERTEX_AI";
            VertexExternalAgentConfig config = (VertexExternalAgentConfig) vertexAgent.toExternalAgentConfig(vertexInfra);
            config.networkTimeoutSec = timeoutSeconds;
            version.externalAgentSettings.config = config;
        } else if (infra instanceof DatabricksMiraInfra databricksInfra && agent instanceof DatabricksKnownAgent databricksAgent) {
            version.externalAgentSettings.externalAgentType = "DATABRICKS_ENDPOINT";
            DatabricksEndpointExternalAgentConfig config = (DatabricksEndpointExternalAgentConfig) databricksAgent.toExternalAgentConfig(databricksInfra);
            config.networkTimeoutSec = timeoutSeconds;
            // No retries, so one probe makes one attempt within its timeout.
            config.maxRetries = 0;
            version.externalAgentSettings.config = config;
        } else if (infra instanceof BedrockMiraInfra bedrockInfra && agent instanceof BedrockKnownAgent bedrockAgent) {
            // Bedrock agents need a known integration type to choose between the two config kinds.
            if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE) {
                version.externalAgentSettings.externalAgentType = "BEDROCK_AGENT_CORE";
                BedrockAgentCoreExternalAgentConfig config = (BedrockAgentCoreExternalAgentConfig) bedrockAgent.toExternalAgentConfig(bedrockInfra);
                config.networkTimeoutSec = timeoutSeconds;
                version.externalAgentSettings.config = config;
            } else if (bedrockAgent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
                version.externalAgentSettings.externalAgentType = "BEDROCK_AGENT";
                BedrockAgentExternalAgentConfig config = (BedrockAgentExternalAgentConfig) bedrockAgent.toExternalAgentConfig(bedrockInfra);
                config.networkTimeoutSec = timeoutSeconds;
                version.externalAgentSettings.config = config;
            } else {
                throw new IllegalArgumentException("Uptime tests are not supported for Bedrock resources without an integration type");
            }
        } else if (infra instanceof AzureFoundryDamInfra azureFoundryInfra && agent instanceof AzureFoundryKnownAgent azureFoundryAgent) {
            version.externalAgentSettings.externalAgentType = "AZURE_FOUNDRY";
            // No network timeout is set on this config; the outer deadline still bounds the query.
            version.externalAgentSettings.config = azureFoundryAgent.toExternalAgentConfig(azureFoundryInfra);
        } else if (infra instanceof DaltetraDamInfra daltetraInfra && agent instanceof DaltetraKnownAgent daltetraAgent) {
            version.externalAgentSettings.externalAgentType = "REMOTE_DSS_AGENT";
            RemoteDSSExternalAgentConfig config = (RemoteDSSExternalAgentConfig) daltetraAgent.toExternalAgentConfig(daltetraInfra);
            config.networkTimeoutSec = timeoutSeconds;
            version.externalAgentSettings.config = config;
        } else if (infra instanceof SnowflakeMiraInfra snowflakeInfra && agent instanceof SnowflakeKnownAgent snowflakeAgent) {
            version.externalAgentSettings.externalAgentType = "SNOWFLAKE_AGENT";
            SnowflakeExternalAgentConfig config = (SnowflakeExternalAgentConfig) snowflakeAgent.toExternalAgentConfig(snowflakeInfra);
            config.networkTimeoutSec = timeoutSeconds;
            version.externalAgentSettings.config = config;
        } else if (infra instanceof AgentforceMiraInfra salesforceInfra && agent instanceof AgentforceKnownAgent salesforceAgent) {
            version.externalAgentSettings.externalAgentType = "SALESFORCE_AGENTFORCE";
            SalesforceAgentforceExternalAgentConfig config = (SalesforceAgentforceExternalAgentConfig) salesforceAgent.toExternalAgentConfig(salesforceInfra);
            config.networkTimeoutSec = timeoutSeconds;
            version.externalAgentSettings.config = config;
        } else {
            throw new IllegalArgumentException("Uptime tests are not supported on this platform type");
        }

        sm.inlineVersions.add(version);
        return sm;
    }

    /**
     * An agent is eligible only when it is discovered or managed, explicitly included in uptime
     * scans (a null flag counts as excluded) and supported by its platform.
     */
    private boolean shouldRun(AbstractMiraInfra infra, KnownAgent agent) {
        return (agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED)
                && Boolean.TRUE.equals(agent.includeInCanaryScan)
                && infra.supportsCanaryQueriesForAgent(agent);
    }

    /**
     * The agent's override applies only when its override flag is set and the trimmed text is not
     * blank; a flag set with an override of "   " falls back to the platform's question. A blank
     * platform question then throws.
     */
    private String resolveQuestion(AbstractMiraInfra infra, KnownAgent agent) {
        if (agent.overrideCanaryInfraSettings) {
            String agentQuestion = StringUtils.trimToEmpty(agent.canaryQuestionOverride);
            if (StringUtils.isNotBlank(agentQuestion)) {
                return agentQuestion;
            }
        }
        String infraQuestion = StringUtils.trimToEmpty(infra.canaryQuestion);
        if (StringUtils.isBlank(infraQuestion)) {
            throw new IllegalArgumentException("Missing uptime test question");
        }
        return infraQuestion;
    }

    /**
     * Shared by launch and by the thread at run start, so a platform that changes between the two
     * is checked again.
     */
    private void validateInfraConfiguration(AbstractMiraInfra infra, @Nullable String runAsUserLoginOverride) throws Exception {
        if (!infra.supportsCanaryQueries()) {
            throw new IllegalArgumentException("Uptime tests are not supported for this platform type yet");
        }
        String skipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(infra, getEffectiveCanaryRunAsUserLogin(infra, runAsUserLoginOverride), "uptime test");
        if (skipReason != null) {
            throw new IllegalArgumentException(skipReason);
        }
    }

    /**
     * A blank display name falls back to the agent id.
     */
    private static String getAgentDisplayName(@NonNull KnownAgent agent) {
        return StringUtils.defaultIfBlank(agent.displayName, agent.id);
    }

    /**
     * With no effective login the query runs as the internal admin; a login that names no internal
     * user throws.
     */
    private DSSAuthCtx resolveRunAsUser(AbstractMiraInfra infra, @Nullable String runAsUserLoginOverride) throws Exception {
        String runAsUserLogin = getEffectiveCanaryRunAsUserLogin(infra, runAsUserLoginOverride);
        if (runAsUserLogin == null) {
            return DSSAuthCtx.internalAdminAuth();
        }
        try (Transaction t = transactionService.beginRead()) {
            UsersDAO.User user = usersService.getInternalUserOrNullUnsafe(runAsUserLogin);
            if (user == null) {
                throw new IllegalArgumentException("Unknown uptime test execution user: " + runAsUserLogin);
            }
            return DSSAuthCtx.forUserLogin(user);
        }
    }

    /**
     * A trimmed, non-blank override wins, otherwise the platform's trimmed login; an override of "
     * " with a platform login of "svc" gives "svc", and when both are blank the result is null.
     */
    private String getEffectiveCanaryRunAsUserLogin(AbstractMiraInfra infra, @Nullable String runAsUserLoginOverride) {
        String override = StringUtils.trimToNull(runAsUserLoginOverride);
        return override == null ? StringUtils.trimToNull(infra.runAsUserLogin) : override;
    }

    /**
     * Attaching requires a history item with no stored error and a last response. That response is
     * deep-copied so the added payload fields, including the attachedToExistingOperation flag, do
     * not alter the history's stored copy.
     */
    private FutureResponse<DamCanaryRunResult> getAttachedResponse(@NonNull DamCanaryRunOperation operation) throws Exception {
        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        if (item == null) {
            throw new IllegalStateException("Running Agent Management uptime test run has no registered future history item for " + operation.infraName);
        }
        if (item.storedError != null) {
            throw new IllegalStateException("Running Agent Management uptime test run has a failed future history item for " + operation.infraName + ": " + item.storedError.detailedMessage);
        }
        if (item.lastResponse == null) {
            throw new IllegalStateException("Running Agent Management uptime test run has no last future response for " + operation.infraName);
        }
        FutureResponse<DamCanaryRunResult> response = (FutureResponse<DamCanaryRunResult>) JSON.deepCopy(item.lastResponse);
        response = enrichRunningResponse(response, operation);
        FuturePayload payload = ensureCanaryRunPayload(response, operation);
        payload.withExtra("attachedToExistingOperation", true);
        return response;
    }

    /**
     * A response still running without a result is replaced by a deep copy of the history's last
     * response when one exists without error; that copy can carry newer progress. The run's
     * payload fields are then ensured on whichever response is returned.
     */
    private FutureResponse<DamCanaryRunResult> enrichRunningResponse(
            @NonNull FutureResponse<DamCanaryRunResult> response,
            @NonNull DamCanaryRunOperation operation
    ) {
        FutureResponse<DamCanaryRunResult> effectiveResponse = response;
        if (!response.hasResult && response.alive) {
            FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
            if (item != null && item.storedError == null && item.lastResponse != null) {
                effectiveResponse = (FutureResponse<DamCanaryRunResult>) JSON.deepCopy(item.lastResponse);
            }
        }
        ensureCanaryRunPayload(effectiveResponse, operation);
        return effectiveResponse;
    }

    /**
     * A missing payload is built from the operation and its display name is copied to the job; an
     * existing payload gets the platform name, the operation id and the operation's report, if
     * any, added to it.
     */
    private FuturePayload ensureCanaryRunPayload(@NonNull FutureResponse<DamCanaryRunResult> response,
                                                @NonNull DamCanaryRunOperation operation) {
        if (response.payload == null) {
            response.payload = buildCanaryRunPayload(operation);
            response.jobDisplayName = response.payload.displayName;
        } else {
            response.payload.withExtra("infraName", operation.infraName);
            response.payload.withExtra("operationId", operation.operationId);
            if (operation.report != null) {
                response.payload.withExtra("report", operation.report);
            }
        }
        return response.payload;
    }

    /**
     * The display name falls back to the platform name when no display name was recorded on the
     * operation.
     */
    private FuturePayload buildCanaryRunPayload(@NonNull DamCanaryRunOperation operation) {
        FuturePayload payload = FuturePayload.newSimple(
                "mira_canary_run",
                "Run uptime tests for Agent Management platform " + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName)
        )
                .withExtra("infraName", operation.infraName)
                .withExtra("operationId", operation.operationId);
        if (operation.report != null) {
            payload.withExtra("report", operation.report);
        }
        return payload;
    }

    /**
     * Shared by the service, the run thread and the static helpers.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.canary");

}
