/*
 * Runs uptime tests ("canary" runs) against the agents of a named infra. Each run is a registered
 * operation that runs as a background future job: it sends one question to each selected agent and
 * records whether a streamed response started before the timeout. The public entry points work out
 * the run-as user and which agents to test, then call the private startCanaryRun. Under a
 * per-infra operation lock, that method either attaches the caller to the run already in progress
 * or creates an operation and submits a CanaryRunThread. The thread waits for a per-infra
 * execution slot and queries agents in parallel, publishing deep-copied report snapshots to the
 * operations registry; it then stores uptime tests for agents whose publication token is still
 * valid, writes the report artifact and settles future history in postRunCleanup.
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
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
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
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.concurrent.BasicThreadFactory;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CanaryRunService {
    /**
     * When attachedToExistingOperation is true, response is a copy of the last response registered
     * in future history for the running operation, not a newly submitted job.
     */
    public record CanaryRunLaunch(@NonNull DamCanaryRunOperation operation,
                                  @NonNull FutureResponse<DamCanaryRunResult> response,
                                  boolean attachedToExistingOperation) {}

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
    private MiraAgentMonitoringStatusSnapshotService miraAgentMonitoringStatusSnapshotService;

    /**
     * Tracks the current uptime test operation per infra and its terminal state (finished, failed,
     * aborted), plus the live report shown to callers.
     */
    @Autowired
    private MiraOperationsRegistry miraOperationsRegistry;

    @Autowired
    private MiraOperationArtifactsService miraOperationArtifactsService;

    /**
     * Provides the per-infra operation lock, taken while launching and while writing reports, and
     * the per-infra execution slots that limit how many runs execute at once.
     */
    @Autowired
    private MiraExecutionConcurrencyService miraExecutionConcurrencyService;

    @Autowired
    private MiraLogsService miraLogsService;

    @Autowired
    private MiraScheduledRunAsService scheduledRunAsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private FutureHistoryService futureHistoryService;

    /**
     * Captures a publication token per agent at launch; results are kept only for agents whose
     * token is still valid when they are collected.
     */
    @Autowired
    private MiraAgentPublicationGuard agentPublicationGuard;

    /**
     * The null override makes the run-as login fall back to infra.canaryUserLogin, and the null
     * selection means every agent passing shouldRun is tested.
     */
    public CanaryRunLaunch startCanaryRun(@NonNull AuthCtx owner, @NonNull String infraName) throws Exception {
        return startCanaryRun(owner, infraName, DamOperationTriggerType.MANUAL, null, null);
    }

    public CanaryRunLaunch startCanaryRun(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull Set<String> selectedAgentIds) throws Exception {
        // A non-null selection also makes startCanaryRun refuse to attach to a run already in
        // progress, so the caller gets an error instead of silently not testing the agents it
        // chose.
        Preconditions.checkArgument(!selectedAgentIds.isEmpty(), "At least one agent must be selected");
        // Set.copyOf gives the thread an immutable copy, so later changes to the caller's set
        // cannot alter the selection mid-run; it throws on null elements.
        return startCanaryRun(owner, infraName, DamOperationTriggerType.MANUAL, null, Set.copyOf(selectedAgentIds));
    }

    /**
     * Same as the selected-agents launch, but runs as the infra's periodic run-as user instead of
     * infra.canaryUserLogin, with a trigger type chosen by the caller.
     */
    public CanaryRunLaunch startConfiguredCanaryRun(@NonNull AuthCtx owner,
                                                    @NonNull String infraName,
                                                    @NonNull Set<String> selectedAgentIds,
                                                    @NonNull DamOperationTriggerType triggerType) throws Exception {
        Preconditions.checkArgument(!selectedAgentIds.isEmpty(), "At least one agent must be selected");
        String runAsUserLogin;
        // The read transaction covers only the lookup and is closed before startCanaryRun takes
        // the infra operation lock.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            runAsUserLogin = scheduledRunAsService.getEffectivePeriodicCanaryRunAsUserLogin(infra);
        }
        // Without this check a blank login would reach startCanaryRun as a null override and the
        // run would quietly fall back to infra.canaryUserLogin.
        if (StringUtils.isBlank(runAsUserLogin)) {
            throw new IllegalArgumentException("Missing periodic uptime test execution user");
        }
        return startCanaryRun(owner, infraName, triggerType, runAsUserLogin, Set.copyOf(selectedAgentIds));
    }

    /**
     * Scheduler entry point: every precondition that fails is logged and the method returns rather
     * than throwing, and the launched run is owned by the periodic run-as user itself.
     */
    public void startAutomaticCanaryRun(@NonNull String infraName) throws Exception {
        // Keeps this thread's log lines attached to the infra's logs for the whole method,
        // including the launch.
        try (var ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            AbstractMiraInfra infra;
            String runAsUserLogin;
            DSSAuthCtx runAsUser;

            // All checks read the infra and agents within one read transaction, so they see one
            // consistent state; the launch happens after it closes.
            try (Transaction ignoredRead = transactionService.beginRead()) {
                infra = infrasDAO.getMandatory(infraName);
                if (!infra.canRunScheduledCanaryQueries()) {
                    logger.debugV("Skipping automatic DAM uptime test run for %s because scheduled uptime test queries are disabled or unsupported", infraName);
                    return;
                }

                runAsUserLogin = scheduledRunAsService.getEffectivePeriodicCanaryRunAsUserLogin(infra);
                if (StringUtils.isBlank(runAsUserLogin)) {
                    logger.warnV("Skipping automatic DAM uptime test run for %s: no periodic uptime test queries run-as user or uptime test execution user is configured", infraName);
                    return;
                }

                // This selection only decides whether a question is needed; the run itself passes
                // a null selection and the thread recomputes which agents to test.
                List<KnownAgent> selectedAgents = agentsDAO.listForInfraUnsafe(infraName).stream()
                        .filter(agent -> shouldRun(infra, agent))
                        .toList();

                // A question counts as configured when the infra has one or any eligible agent
                // overrides it with a non-blank one. Example: blank infra question, three eligible
                // agents, one with an override question: the run launches, and the other two fail
                // in resolveQuestion and are recorded as FAILED.
                boolean hasInfraQuestion = StringUtils.isNotBlank(infra.canaryQuestion);
                boolean hasConfiguredQuestion = hasInfraQuestion ||
                        selectedAgents.stream().anyMatch(agent -> agent.overrideCanaryInfraSettings && StringUtils.isNotBlank(agent.canaryQuestionOverride));
                // With no eligible agents the run still launches; the thread then records the "No
                // agent selected" warning in its report.
                if (!selectedAgents.isEmpty() && !hasConfiguredQuestion) {
                    logger.warnV("Skipping automatic DAM uptime test run for %s: uptime test question is not configured", infraName);
                    return;
                }
                // A non-null reason explains why the run-as user cannot be used for periodic
                // queries, and the run is skipped.
                String skipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(infra, runAsUserLogin, "periodic uptime test queries");
                if (skipReason != null) {
                    logger.warnV("Skipping automatic DAM uptime test run for %s: %s", infraName, skipReason);
                    return;
                }

                // Resolved inside the transaction and used as the owner of the launched operation.
                runAsUser = scheduledRunAsService.resolvePeriodicCanaryRunAsUser(infra);
            }

            // A null selection lets this request attach to a run already in progress instead of
            // failing.
            CanaryRunLaunch launch = startCanaryRun(runAsUser, infraName, DamOperationTriggerType.AUTOMATIC, runAsUserLogin, null);
            // Both branches log the same schedule settings; only the wording differs between
            // attaching and launching.
            if (launch.attachedToExistingOperation()) {
                logger.infoV("Automatic DAM uptime test run for %s attached to operation %s with scheduleMode=%s, periodicUptimeTestFrequencyMinutes=%s, periodicUptimeTestCronExpression=%s",
                        infraName,
                        launch.operation().operationId,
                        infra.getPeriodicCanaryQueriesScheduleMode(),
                        infra.getPeriodicCanaryQueriesFrequencyMinutesOrNull(),
                        infra.getPeriodicCanaryQueriesCronExpressionOrNull());
            } else {
                logger.infoV("Launched automatic DAM uptime test run for %s with operation %s and scheduleMode=%s, periodicUptimeTestFrequencyMinutes=%s, periodicUptimeTestCronExpression=%s",
                        infraName,
                        launch.operation().operationId,
                        infra.getPeriodicCanaryQueriesScheduleMode(),
                        infra.getPeriodicCanaryQueriesFrequencyMinutesOrNull(),
                        infra.getPeriodicCanaryQueriesCronExpressionOrNull());
            }
        }
    }

    /**
     * The log context and the per-infra operation lock are held for the whole launch, so two
     * concurrent requests cannot both see no current operation and create two runs. Order: attach
     * check, token capture, validation, operation creation, thread construction (which publishes
     * an initial report), submission.
     */
    private CanaryRunLaunch startCanaryRun(@NonNull AuthCtx owner,
                                           @NonNull String infraName,
                                           @NonNull DamOperationTriggerType triggerType,
                                           @Nullable String runAsUserLoginOverride,
                                           @Nullable Set<String> selectedAgentIds) throws Exception {
        try (var ignored = miraLogsService.appendCurrentThreadLogs(infraName);
             var ignoredLock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName)) {
            logger.infoV("Received %s DAM uptime test run request for %s", triggerType, infraName);

            // A non-null current operation means a run is still in progress for this infra.
            DamCanaryRunOperation currentOperation = miraOperationsRegistry.getCurrentCanaryRunOperation(infraName);
            if (currentOperation != null) {
                // Attaching would ignore the explicit selection, so a selected-agent request is
                // rejected instead.
                if (selectedAgentIds != null) {
                    throw new IllegalStateException("An uptime test run is already in progress; initial tests for the requested agents were not started");
                }
                logger.infoV("Uptime test run request for %s attached to existing operation %s", infraName, currentOperation.operationId);
                return new CanaryRunLaunch(currentOperation, getAttachedResponse(currentOperation), true);
            }

            // Tokens are captured for every agent of the infra at launch, in listing order. The
            // thread runs only agents that have a token, so agents added after launch are never
            // tested in this run.
            Map<String, MiraAgentPublicationGuard.PublicationToken> publicationTokens;
            AbstractMiraInfra infra;
            try (Transaction t = transactionService.beginRead()) {
                infra = infrasDAO.getMandatory(infraName);
                publicationTokens = new LinkedHashMap<>();
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infraName)) {
                    publicationTokens.put(agent.id, agentPublicationGuard.captureForAgent(infraName, agent.id));
                }
            }
            // Checked outside the transaction. validateInfraConfiguration repeats this check with
            // an IllegalArgumentException, but callers of the launch see this
            // IllegalStateException first.
            if (!infra.supportsCanaryQueries()) {
                throw new IllegalStateException("Uptime tests are not supported for " + infraName);
            }
            // Fails before an operation exists, so a missing run-as user leaves no operation
            // behind.
            validateInfraConfiguration(infra, runAsUserLoginOverride);

            // From here on, every failure path must mark this operation as failed, or it would
            // stay as the infra's current running operation.
            DamCanaryRunOperation operation = miraOperationsRegistry.createRunningCanaryRunOperation(owner, infraName, triggerType);
            // Set before the thread is built, so payloads built from the operation show the
            // display name instead of the raw infra name.
            operation.infraDisplayName = infra.getDisplayName();
            logger.infoV("Created DAM uptime test run operation %s for %s", operation.operationId, infraName);
            CanaryRunThread thread = new CanaryRunThread(owner, infraName, operation, infra.getMaxParallelOperations(), runAsUserLoginOverride, selectedAgentIds, publicationTokens);

            FutureResponse<DamCanaryRunResult> response;
            try {
                // A submission error marks the operation failed and is rethrown, so the caller
                // sees the cause and the infra can start a new run.
                response = futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<DamCanaryRunResult>>() {});
            } catch (Exception e) {
                logger.errorV(e, "Failed to start DAM uptime test run operation %s for %s", operation.operationId, infraName);
                miraOperationsRegistry.failOperation(operation, "Uptime test run failed to start: " + e.getMessage());
                throw e;
            }

            // No result and no job id means the job was never scheduled.
            if (!response.hasResult) {
                if (response.jobId == null) {
                    miraOperationsRegistry.failOperation(operation, "Uptime test run failed to start");
                    throw new IllegalStateException("Uptime test run failed to start");
                }
                // Registering under the operation's history key is what lets later requests attach
                // through getAttachedResponse; without it, attaching throws "no registered future
                // history item".
                response = enrichRunningResponse(response, operation);
                futureHistoryService.register(operation.futureHistoryKey, response, true);
                logger.infoV("Submitted DAM uptime test run operation %s as future job %s", operation.operationId, response.jobId);
            } else {
                // The job already finished before runFuture returned, so its response is returned
                // as is and is not registered in history here.
                logger.infoV("DAM uptime test run operation %s completed synchronously", operation.operationId);
            }
            return new CanaryRunLaunch(operation, response, false);
        }
    }

    /**
     * Background job for one run. It is an inner class so it can use the service's beans. Worker
     * threads and pollers share the live result guarded by canaryRunResultLock, and read the
     * latest snapshot through the volatile lastPublishedReport.
     */
    class CanaryRunThread extends SimpleFutureThread<DamCanaryRunResult> {
        private final @NonNull String infraName;
        private final @NonNull DamCanaryRunOperation operation;
        private final int maxParallelOperations;
        private final @Nullable String runAsUserLoginOverride;
        private final @Nullable Set<String> selectedAgentIds;
        /**
         * Its key set also limits which agents may run: agents without a token captured at launch
         * are filtered out in compute.
         */
        private final Map<String, MiraAgentPublicationGuard.PublicationToken> publicationTokens;
        /**
         * Guards every change to the live result's lists and the deep copy in
         * publishCanaryRunReport, so a snapshot is never taken halfway through an update from a
         * worker thread.
         */
        private final Object canaryRunResultLock = new Object();
        /**
         * Written by worker threads and read by getPayload from polling threads, hence volatile.
         */
        private volatile DamCanaryRunResult lastPublishedReport;

        CanaryRunThread(@NonNull AuthCtx owner,
                        @NonNull String infraName,
                        @NonNull DamCanaryRunOperation operation,
                        int maxParallelOperations,
                        @Nullable String runAsUserLoginOverride,
                        @Nullable Set<String> selectedAgentIds,
                        Map<String, MiraAgentPublicationGuard.PublicationToken> publicationTokens) {
            super(owner);
            this.infraName = infraName;
            this.operation = operation;
            this.maxParallelOperations = maxParallelOperations;
            this.runAsUserLoginOverride = runAsUserLoginOverride;
            this.selectedAgentIds = selectedAgentIds;
            this.publicationTokens = publicationTokens;
            // Publishing a report that carries only the ids makes the operation show a report
            // before the job starts; compute later starts over from a fresh result.
            DamCanaryRunResult initialReport = new DamCanaryRunResult();
            initializeCanaryRunResult(initialReport);
            publishCanaryRunReport(initialReport);
        }

        @Override
        public DamCanaryRunResult compute() throws Exception {
            // Runs before any slot is taken, so a blank infra name fails without touching the
            // concurrency service.
            Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");

            try (var ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
                DamCanaryRunResult canaryRunResult = new DamCanaryRunResult();
                initializeCanaryRunResult(canaryRunResult);
                publishCanaryRunReport(canaryRunResult);
                // Lets finally release the execution slot only when this run actually holds one.
                boolean acquiredExecutionSlot = false;
                try {
                    logger.infoV("Waiting for an execution slot for DAM uptime test run operation %s on infra %s", operation.operationId, infraName);
                    // The "Queued" progress state is visible only while the run waits for a slot
                    // and is popped as soon as a slot is acquired.
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Queued")) {
                        // Uses the limit captured at launch, not a re-read value from the infra.
                        miraExecutionConcurrencyService.acquireInfraExecutionSlot(infraName, maxParallelOperations);
                    }
                    acquiredExecutionSlot = true;
                    logger.infoV("Starting DAM uptime test run operation %s on infra %s", operation.operationId, infraName);

                    AbstractMiraInfra infra;
                    List<KnownAgent> allAgents;
                    // Re-read in a fresh transaction because the infra and agents may have changed
                    // between launch and getting a slot.
                    try (Transaction t = transactionService.beginRead()) {
                        infra = infrasDAO.getMandatory(infraName);
                        allAgents = agentsDAO.listForInfraUnsafe(infraName);
                    }
                    // Validation is repeated and the run-as user resolved only now, so a user
                    // removed while the run was queued fails the run.
                    validateInfraConfiguration(infra, runAsUserLoginOverride);
                    DSSAuthCtx runAsUser = resolveRunAsUser(infra, runAsUserLoginOverride);
                    // With no selection, the agents passing shouldRun are tested; otherwise an
                    // agent must be selected and still pass shouldRun. Example: selection {a, b},
                    // b since excluded from the canary scan, c added after launch with no token:
                    // only a runs.
                    List<KnownAgent> selectedAgents = allAgents.stream()
                            .filter(agent -> selectedAgentIds == null ? shouldRun(infra, agent) : selectedAgentIds.contains(agent.id) && shouldRun(infra, agent))
                            .filter(agent -> publicationTokens.containsKey(agent.id))
                            .toList();
                    // This value sizes the worker pool in executeSelectedAgents and is saved in
                    // the report.
                    canaryRunResult.maxParallelQueries = infra.getMaxParallelCanaryQueries();
                    canaryRunResult.selectedAgentIds.addAll(selectedAgents.stream().map(agent -> agent.id).toList());
                    canaryRunResult.selectedAgentNames.addAll(selectedAgents.stream().map(CanaryRunService::getAgentDisplayName).toList());
                    publishCanaryRunReport(canaryRunResult);
                    // An empty selection is not an error: the run finishes normally, with a
                    // warning in the written report.
                    if (selectedAgents.isEmpty()) {
                        canaryRunResult.warnings.add("No agent selected for uptime test run");
                    } else {
                        executeSelectedAgents(runAsUser, infra, selectedAgents, canaryRunResult);
                    }

                    // Abort is checked only after all agents have run, so uptime tests may already
                    // be stored when an aborted run ends.
                    if (isAborted()) {
                        throw new InterruptedException("Uptime test run aborted");
                    }

                    // Set before the write, which receives the operation along with the result.
                    operation.status = DamOperationStatus.FINISHED;
                    String reportPath = writeCanaryRunResultIfInfraExists(canaryRunResult);
                    // A null path means the infra was deleted; throwing InterruptedException sends
                    // the catch down the abort path instead of the failure path.
                    if (reportPath == null) {
                        throw new InterruptedException("Infrastructure was deleted during uptime test run");
                    }
                    miraOperationsRegistry.finishCanaryRunOperation(operation, canaryRunResult, reportPath);
                    logger.infoV("Completed DAM uptime test run operation %s on infra %s", operation.operationId, infraName);
                    return canaryRunResult;
                } catch (Exception e) {
                    // Aborts and interruptions, including infra deletion, end as aborted; any
                    // other exception ends as failed with its message. The exception is always
                    // rethrown so the future records it.
                    if (isAborted() || e instanceof InterruptedException) {
                        logger.warnV("DAM uptime test run operation %s on infra %s was interrupted", operation.operationId, infraName);
                        miraOperationsRegistry.abortOperation(operation, "Uptime test run aborted");
                    } else {
                        logger.errorV(e, "DAM uptime test run operation %s on infra %s failed", operation.operationId, infraName);
                        miraOperationsRegistry.failOperation(operation, "Uptime test run failed: " + e.getMessage());
                    }
                    throw e;
                } finally {
                    // Runs on every path: the last snapshot is published, and if no report path
                    // was attached yet (failure, abort or a failed finishing write) one more write
                    // is tried. Its errors are only logged, so they never replace the original
                    // exception. The slot is released last.
                    publishCanaryRunReport(canaryRunResult);
                    if (StringUtils.isBlank(operation.reportPath)) {
                        try {
                            String reportPath = writeCanaryRunResultIfInfraExists(canaryRunResult);
                            if (reportPath != null) {
                                miraOperationsRegistry.attachCanaryRunReportPath(operation, reportPath);
                            }
                        } catch (Exception writeError) {
                            logger.errorV(writeError, "Failed to persist terminal DAM uptime test run report for %s/%s", infraName, operation.operationId);
                        }
                    }
                    if (acquiredExecutionSlot) {
                        miraExecutionConcurrencyService.releaseInfraExecutionSlot(infraName);
                    }
                }
            }
        }

        /**
         * Takes the same per-infra operation lock as launches, plus a read transaction, so the
         * existence check and the artifact write happen under one lock hold; a deleted infra
         * yields null and nothing is written.
         */
        private @Nullable String writeCanaryRunResultIfInfraExists(DamCanaryRunResult canaryRunResult) throws Exception {
            try (var ignoredLock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName);
                 Transaction ignoredRead = transactionService.beginRead()) {
                if (infrasDAO.getOrNullUnsafe(infraName) == null) {
                    return null;
                }
                return miraOperationArtifactsService.writeCanaryRunResult(operation, canaryRunResult);
            }
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload payload = buildCanaryRunPayload(operation);
            if (lastPublishedReport != null) {
                payload.withExtra("report", lastPublishedReport);
            }
            return payload;
        }

        /**
         * Tests agents on a fixed pool of min(maxParallelQueries, agent count) daemon threads,
         * e.g. 4 and 10 agents gives 4 threads, 4 and 2 gives 2. A size of zero or less makes
         * newFixedThreadPool throw IllegalArgumentException, failing the run.
         */
        private void executeSelectedAgents(@NonNull DSSAuthCtx runAsUser,
                                   @NonNull AbstractMiraInfra infra,
                                   @NonNull List<KnownAgent> selectedAgents,
                                   @NonNull DamCanaryRunResult canaryRunResult) throws Exception {
            // Progress total is the agent count; each collected future advances it by one,
            // including dropped results.
            try (var progress = FutureProgress.pushAutoCloseableState("Running uptime tests for selected agents",
                    selectedAgents.size(),
                    FutureProgressState.StateUnit.NONE)) {
                ExecutorService executor = Executors.newFixedThreadPool(
                        Math.min(canaryRunResult.maxParallelQueries, selectedAgents.size()),
                        new BasicThreadFactory.Builder().namingPattern("mira-canary-%d").daemon(true).build());
                try {
                    List<Future<UptimeTestExecutionResult>> futures = new ArrayList<>();
                    for (KnownAgent agent : selectedAgents) {
                        // Each task marks its agent as running and publishes, then clears the mark
                        // in finally, so the report's running lists empty out even when a query
                        // throws.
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

                    // Futures are collected in submission order: future.get blocks, so a slow
                    // early agent delays the collection of later results but not their execution.
                    Map<String, List<MiraUptimeService.UptimeTestInput>> testsByAgent = new LinkedHashMap<>();
                    // The first ExecutionException is kept and later ones are added as suppressed,
                    // so collection goes on and every finished result is still recorded.
                    // executeSingleAgent turns query errors into FAILED results, so this only
                    // catches errors raised outside that catch.
                    ExecutionException failure = null;
                    for (Future<UptimeTestExecutionResult> future : futures) {
                        try {
                            UptimeTestExecutionResult executionResult = future.get();
                            MiraAgentPublicationGuard.PublicationToken publicationToken = publicationTokens.get(executionResult.agentId());
                            // A missing or invalidated token drops the result completely: it is
                            // not added to the report, counted as a success or failure, or stored.
                            // Progress is advanced here because continue skips the shared
                            // increment below.
                            if (publicationToken == null || !publicationToken.isValid()) {
                                FutureProgress.incrementState(1);
                                publishCanaryRunReport(canaryRunResult);
                                continue;
                            }
                            DamCanaryRunResult.AgentResult agentResult = executionResult.agentResult();
                            synchronized (canaryRunResultLock) {
                                canaryRunResult.agentResults.add(agentResult);
                                // Only the exact status "OK" counts as success; anything else,
                                // including null, is a failure.
                                if ("OK".equals(agentResult.responseStatus)) {
                                    canaryRunResult.successfulAgentIds.add(agentResult.agentId);
                                } else {
                                    canaryRunResult.failedAgentIds.add(agentResult.agentId);
                                }
                            }
                            // The map holds a list per agent to match insertUptimeTests; each
                            // agent adds one test in this run.
                            testsByAgent.computeIfAbsent(executionResult.agentId(), ignored -> new ArrayList<>()).add(executionResult.uptimeTest());
                        } catch (ExecutionException e) {
                            if (failure == null) {
                                failure = e;
                            } else {
                                failure.addSuppressed(e);
                            }
                        }
                        FutureProgress.incrementState(1);
                        publishCanaryRunReport(canaryRunResult);
                    }

                    // Tokens are checked again because one can become invalid between collecting a
                    // result and inserting it.
                    testsByAgent.entrySet().removeIf(entry -> {
                        MiraAgentPublicationGuard.PublicationToken publicationToken = publicationTokens.get(entry.getKey());
                        return publicationToken == null || !publicationToken.isValid();
                    });
                    // All tests are inserted in one call. Monitoring status is refreshed for every
                    // agent in the map only when at least one row was inserted.
                    if (!testsByAgent.isEmpty()) {
                        MiraUptimeService.UptimeTestsMutationResponse response = miraUptimeService.insertUptimeTests(infra.name, testsByAgent);
                        if (response.insertedCount > 0) {
                            for (String agentId : testsByAgent.keySet()) {
                                miraAgentMonitoringStatusSnapshotService.scheduleMonitoringStatusRefresh(infra.name, agentId);
                            }
                        }
                    }
                    // Thrown only after insertion, so the successful results are stored even when
                    // some task failed.
                    if (failure != null) {
                        throw failure;
                    }
                } finally {
                    // Interrupts tasks still running when collection exits early, e.g. on an
                    // InterruptedException from future.get.
                    executor.shutdownNow();
                }
            }
        }

        /**
         * runningAgentIds and runningAgentNames are kept as parallel lists: an id is added only if
         * absent, which avoids duplicates, and removal uses the id's index in both lists. The size
         * check skips the name when the names list is shorter.
         */
        private void markAgentRunning(@NonNull DamCanaryRunResult result, @NonNull KnownAgent agent, boolean running) {
            synchronized (canaryRunResultLock) {
                String agentName = getAgentDisplayName(agent);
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
         * Also applied to each published snapshot, so every report carries the operation id and
         * infra name.
         */
        private void initializeCanaryRunResult(@NonNull DamCanaryRunResult result) {
            result.operationId = operation.operationId;
            result.infraName = infraName;
        }

        /**
         * The deep copy is taken under the lock so the snapshot shares no lists with the live
         * result workers are still changing. Many threads call this, and the last writer sets
         * lastPublishedReport, so snapshots may be published out of order.
         */
        private void publishCanaryRunReport(@NonNull DamCanaryRunResult result) {
            DamCanaryRunResult reportSnapshot;
            synchronized (canaryRunResultLock) {
                reportSnapshot = JSON.deepCopy(result);
            }
            initializeCanaryRunResult(reportSnapshot);
            lastPublishedReport = reportSnapshot;
            miraOperationsRegistry.updateCanaryRunOperationReport(operation, reportSnapshot);
        }

        @Override
        public void postRunCleanup() {
            if (StringUtils.isBlank(operation.futureHistoryKey)) {
                return;
            }

            if (!aborted && storedException != null) {
                futureHistoryService.fail(operation.futureHistoryKey, new SerializedError(storedException, true));
            } else if (!aborted && storedError != null) {
                futureHistoryService.fail(operation.futureHistoryKey, new SerializedError(storedError, true));
            } else {
                futureHistoryService.complete(operation.futureHistoryKey, buildTerminalResponse());
            }

            futureService.evictIfFinished(this.jobId);
        }

        /**
         * Built from the thread's own state because the job is ending. If finishTime is still 0
         * the current time is used, e.g. creationTime 1000 and now 4000 gives a runningTime of
         * 3000 ms.
         */
        private FutureResponse<DamCanaryRunResult> buildTerminalResponse() {
            FutureResponse<DamCanaryRunResult> response = new FutureResponse<>();
            response.hasResult = true;
            response.aborted = aborted;
            response.abortable = abortable();
            response.alive = false;
            response.startTime = creationTime;
            response.runningTime = (finishTime > 0 ? finishTime : System.currentTimeMillis()) - creationTime;
            response.fekPort = getUsedFekPort();
            response.result = getResult();
            response.jobId = jobId;
            response.jobDisplayName = getPayload() != null ? getPayload().displayName : null;
            response.payload = getPayload();
            response.log = getLog();
            response.owner = getOwnerIdentifier();
            return response;
        }
    }

    /**
     * Query failures never propagate from here: they become a FAILED result with the error's
     * detailed message. Duration uses the monotonic nanoTime and is clamped at zero; the stored
     * timestamp is the wall-clock start.
     */
    private UptimeTestExecutionResult executeSingleAgent(DSSAuthCtx runAsUser, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
        Instant startedAt = Instant.now();
        long startedAtNanos = System.nanoTime();
        // Stays FAILED unless runCanaryQuery returns normally.
        String status = "FAILED";
        Throwable error = null;
        long durationMs;
        SerializedError serializedError;

        try {
            try (var ignoredProgress = FutureProgress.pushAutoCloseableState("Testing uptime for " + getAgentDisplayName(agent))) {
                String question = resolveQuestion(infra, agent);
                // The timeout is set per agent by the infra and used both as the stream deadline
                // and as the configs' networkTimeoutSec.
                runCanaryQuery(runAsUser, infra, agent, question, infra.getCanaryQueryTimeoutSecondsForAgent(agent));
                status = "OK";
            }
        } catch (Exception e) {
            error = e;
            logger.warn(String.format("Uptime test failed for infra '%s' and agent '%s'", infra.name, agent.id), e);
        } finally {
            // Computed in finally so both success and failure have a duration and a log line, e.g.
            // 1,500,000,000 ns gives 1500 ms.
            durationMs = Math.max(0L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos));
            serializedError = error == null ? null : new SerializedError(error, false);
            logger.infoV("Completed uptime test query for infra '%s' and agent '%s' with status %s in %d ms",
                    infra.name, agent.id, status, durationMs);
        }

        // The report entry and the stored uptime test share the same status and duration; only the
        // report carries the name and error details.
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

    private record UptimeTestExecutionResult(@NonNull String agentId,
                                    DamCanaryRunResult.@NonNull AgentResult agentResult,
                                    MiraUptimeService.@NonNull UptimeTestInput uptimeTest) {}

    /**
     * Sends the question as a single user message to the agent through an external-agent client.
     * Success only requires that the stream started before the deadline; the response text is
     * never checked.
     */
    private void runCanaryQuery(DSSAuthCtx runAsUser,
                                AbstractMiraInfra infra,
                                KnownAgent agent,
                                String question,
                                int timeoutSeconds) throws Exception {
        SavedModel fakeSavedModel = buildFakeSavedModel(infra, agent, timeoutSeconds);
        // get(0) relies on buildFakeSavedModel adding exactly one inline version.
        SavedModel.SavedModelInlineVersion fakeVersion = fakeSavedModel.inlineVersions.get(0);
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        query.messages.add(new LLMClient.ChatMessage("user", question));

        // The client is closed by try-with-resources after the stream ends or throws.
        try (ExternalAgentLLMClient client = new ExternalAgentLLMClient(runAsUser, fakeSavedModel.projectKey, fakeSavedModel, fakeVersion)) {
            UptimeTestResponseConsumer consumer = new UptimeTestResponseConsumer(timeoutSeconds);
            client.streamComplete(query, buildCanaryCompletionSettings(), consumer);
            // If streamComplete returns without ever starting a stream, the test still fails.
            if (!consumer.streamStarted) {
                throw new IOException("External agent query returned no response");
            }
        }
    }

    /**
     * Turns off trajectory output; all other settings keep their defaults.
     */
    private LLMClient.CompletionSettings buildCanaryCompletionSettings() {
        LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        settings.outputTrajectory = false;
        return settings;
    }

    /**
     * Enforces the deadline only when a callback arrives; it cannot interrupt a wait between
     * callbacks, which is left to the client and its config.
     */
    private static class UptimeTestResponseConsumer implements LLMClient.StreamedCompletionResponseConsumer {
        private final long deadlineNanos;
        private final int timeoutSeconds;
        private boolean streamStarted;

        private UptimeTestResponseConsumer(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            // The deadline is fixed when the consumer is built, just before streamComplete is
            // called.
            this.deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        }

        @Override
        public void onStreamStarted() throws Exception {
            failIfTimedOut();
            streamStarted = true;
        }

        @Override
        public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
            failIfTimedOut();
        }

        @Override
        public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
            failIfTimedOut();
        }

        private void failIfTimedOut() throws IOException {
            // Comparing the difference with zero stays correct even if nanoTime overflows.
            // Example: 30 s timeout sets the deadline to start plus 30e9 ns; any callback at or
            // after 30 s throws.
            if (System.nanoTime() - deadlineNanos >= 0) {
                throw new IOException("Uptime test exceeded timeout of " + timeoutSeconds + " seconds");
            }
        }
    }

    /**
     * Builds an in-memory saved model in project "MIRA" with id infra.agent (e.g. "prod.a1") and
     * one inline version whose external-agent settings come from the matching infra and agent
     * pair. A pair of mismatched types throws IllegalArgumentException, which executeSingleAgent
     * records as FAILED.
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
            // Retries are disabled in this branch so each uptime test makes a single attempt.
            config.maxRetries = 0;
            version.externalAgentSettings.config = config;
        } else if (infra instanceof BedrockMiraInfra bedrockInfra && agent instanceof BedrockKnownAgent bedrockAgent) {
            // An agent type other than these two, including null, throws and the agent is recorded
            // as FAILED.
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
                throw new IllegalArgumentException("Uptime tests are not supported for Bedrock agents without an agent type");
            }
        } else if (infra instanceof AzureFoundryDamInfra azureFoundryInfra && agent instanceof AzureFoundryKnownAgent azureFoundryAgent) {
            version.externalAgentSettings.externalAgentType = "AZURE_FOUNDRY";
            // This branch sets no networkTimeoutSec, so only the consumer's deadline is applied
            // here.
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
            throw new IllegalArgumentException("Uptime tests are not supported on this infra type");
        }

        sm.inlineVersions.add(version);
        return sm;
    }

    /**
     * An agent runs only when it is DISCOVERED or MANAGED, its includeInCanaryScan is TRUE (null
     * counts as false) and the infra supports uptime tests for it.
     */
    private boolean shouldRun(AbstractMiraInfra infra, KnownAgent agent) {
        return (agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED)
                && Boolean.TRUE.equals(agent.includeInCanaryScan)
                && infra.supportsCanaryQueriesForAgent(agent);
    }

    /**
     * The agent's question wins only when its override flag is set and the trimmed question is not
     * blank; otherwise the trimmed infra question is used. Example: override flag set with "  "
     * falls back to the infra question, and a blank infra question then throws.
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
     * Checks the infra type and that an effective run-as login exists; it does not check that the
     * user exists, which resolveRunAsUser does.
     */
    private void validateInfraConfiguration(AbstractMiraInfra infra, @Nullable String runAsUserLoginOverride) {
        if (!infra.supportsCanaryQueries()) {
            throw new IllegalArgumentException("Uptime tests are not supported for this infra type yet");
        }
        if (StringUtils.isBlank(getEffectiveCanaryRunAsUserLogin(infra, runAsUserLoginOverride))) {
            throw new IllegalArgumentException("Missing uptime test execution user");
        }
    }

    /**
     * Falls back to the agent id when the display name is null or blank.
     */
    private static String getAgentDisplayName(@NonNull KnownAgent agent) {
        return StringUtils.defaultIfBlank(agent.displayName, agent.id);
    }

    /**
     * Looks the login up as an internal user in its own read transaction; an unknown login throws,
     * failing the run.
     */
    private DSSAuthCtx resolveRunAsUser(AbstractMiraInfra infra, @Nullable String runAsUserLoginOverride) throws Exception {
        String runAsUserLogin = getEffectiveCanaryRunAsUserLogin(infra, runAsUserLoginOverride);
        if (StringUtils.isBlank(runAsUserLogin)) {
            throw new IllegalArgumentException("Missing uptime test execution user");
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
     * A trimmed, non-blank override wins; otherwise the trimmed infra login is used. Returns null
     * when both are blank.
     */
    private String getEffectiveCanaryRunAsUserLogin(AbstractMiraInfra infra, @Nullable String runAsUserLoginOverride) {
        String override = StringUtils.trimToNull(runAsUserLoginOverride);
        return override == null ? StringUtils.trimToNull(infra.canaryUserLogin) : override;
    }

    /**
     * Builds the attach response from future history: a missing item, a stored error or no last
     * response all throw, so the caller gets an error instead of an empty response.
     */
    private FutureResponse<DamCanaryRunResult> getAttachedResponse(@NonNull DamCanaryRunOperation operation) throws Exception {
        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        if (item == null) {
            throw new IllegalStateException("Running DAM uptime test run has no registered future history item for " + operation.infraName);
        }
        if (item.storedError != null) {
            throw new IllegalStateException("Running DAM uptime test run has a failed future history item for "
                    + operation.infraName + ": " + item.storedError.detailedMessage);
        }
        if (item.lastResponse == null) {
            throw new IllegalStateException("Running DAM uptime test run has no last future response for " + operation.infraName);
        }
        // Deep-copied so enriching the response and adding payload extras never change the stored
        // history item.
        FutureResponse<DamCanaryRunResult> response = (FutureResponse) JSON.deepCopy(item.lastResponse);
        response = enrichRunningResponse(response, operation);
        FuturePayload payload = ensureCanaryRunPayload(response, operation);
        payload.withExtra("attachedToExistingOperation", true);
        return response;
    }

    /**
     * While the job is alive, the history response is replaced by live progress from the future
     * service, if that is still alive too; either way the returned response gets the run's
     * payload.
     */
    private FutureResponse<DamCanaryRunResult> enrichRunningResponse(@NonNull FutureResponse<DamCanaryRunResult> response, @NonNull DamCanaryRunOperation operation) {
        FutureResponse<DamCanaryRunResult> effectiveResponse = response;
        if (!response.hasResult && response.alive && response.jobId != null) {
            FutureResponse<DamCanaryRunResult> progressResponse = futureService.getProgress(response.jobId);
            if (progressResponse != null && progressResponse.alive) {
                effectiveResponse = progressResponse;
            }
        }
        ensureCanaryRunPayload(effectiveResponse, operation);
        return effectiveResponse;
    }

    /**
     * A missing payload is built from the operation; an existing one gets the infra name,
     * operation id and, when present, the operation's current report, replacing any older values.
     */
    private FuturePayload ensureCanaryRunPayload(@NonNull FutureResponse<DamCanaryRunResult> response, @NonNull DamCanaryRunOperation operation) {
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
     * Uses the infra display name in the job title, falling back to the infra name when it is
     * blank.
     */
    private FuturePayload buildCanaryRunPayload(@NonNull DamCanaryRunOperation operation) {
        FuturePayload payload = FuturePayload.newSimple("mira_canary_run", "Run uptime tests for DAM infra " + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName))
                .withExtra("infraName", operation.infraName)
                .withExtra("operationId", operation.operationId);
        if (operation.report != null) {
            payload.withExtra("report", operation.report);
        }
        return payload;
    }

    /**
     * Shared by the service and its inner classes.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.canary");
}
