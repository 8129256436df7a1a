/*
 * Queues, validates and runs interaction-log fetches for the agents of an infra. Each fetch is
 * tracked as an operation in the operations registry and runs as a background future.
 * queueLogFetch holds the infra operation lock while it either attaches to the agent's current
 * operation or validates the agent, captures a publication token, creates a queued operation and
 * submits a LogFetchThread. That thread waits for an execution slot, revalidates, takes the target
 * dataset write lock, runs the fetcher, then records the outcome, writes a report and releases the
 * slot. queueBulkLogFetches runs the same path over many agents and gives one terminal result per
 * agent; while the publication token is invalid, outcomes are recorded as invalidation aborts.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetWriteCoordinationService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogFetchService {
    @Autowired
    private ScheduledFetchPostActionService scheduledFetchPostActionService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraAgentsService agentsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private MiraOperationsRegistry miraOperationsRegistry;

    @Autowired
    private MiraExecutionConcurrencyService miraExecutionConcurrencyService;

    @Autowired
    private MiraOperationArtifactsService miraOperationArtifactsService;

    @Autowired
    private MiraLogsService miraLogsService;

    @Autowired
    private DatasetWriteCoordinationService datasetWriteCoordinationService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private FutureService futureService;

    @Autowired
    private FutureHistoryService futureHistoryService;

    @Autowired
    private MiraLightLogIndexingService lightLogIndexingService;

    @Autowired
    private MiraAgentMonitoringStatusSnapshotService miraAgentMonitoringStatusSnapshotService;

    @Autowired
    private MiraAgentRuntimeStatusService runtimeStatusService;

    @Autowired
    private MiraAgentPublicationGuard agentPublicationGuard;

    /**
     * Total step count of the outer progress state in LogFetchThread.compute, which sets it to 1
     * after the execution slot, 2 after preparation, 3 after the dataset lock, 4 after writing and
     * 5 while finalizing.
     */
    private static final int LOG_FETCH_PROGRESS_STEP_COUNT = 5;

    /**
     * Returned by queueBulkLogFetches; agents holds one entry per input agent, in the input order.
     */
    @UIModel
    public static class BulkLogFetchResult {
        public List<BulkLogFetchAgentResult> agents = new ArrayList<>();
    }

    @UIModel
    public static class BulkLogFetchAgentResult {
        public String agentId;
        public String agentDisplayName;
        public BulkLogFetchStatus status;
        /**
         * Filled only for QUEUED and ATTACHED_TO_EXISTING_OPERATION results, while message is
         * filled only for SKIPPED and FAILED_TO_QUEUE.
         */
        @UINullable public @Nullable String operationId;
        @UINullable public @Nullable String message;
    }

    /**
     * SKIPPED comes from a disabled reason or a blank target dataset, FAILED_TO_QUEUE from a
     * non-security exception during validation or queueing, and the other two from a FetchLaunch.
     */
    public enum BulkLogFetchStatus {
        QUEUED,
        ATTACHED_TO_EXISTING_OPERATION,
        SKIPPED,
        FAILED_TO_QUEUE
    }

    /**
     * Pairs an agent with its mutable result; a null status means still pending. complete may run
     * only once and completedResult refuses a pending candidate, so every agent ends with exactly
     * one terminal status.
     */
    private static final class BulkLogFetchCandidate {
        private final KnownAgent agent;
        private final BulkLogFetchAgentResult result = new BulkLogFetchAgentResult();

        private BulkLogFetchCandidate(KnownAgent agent) {
            this.agent = agent;
            this.result.agentId = agent.id;
            // A blank display name falls back to the agent id, so the result always names the
            // agent.
            this.result.agentDisplayName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
        }

        private boolean isPending() {
            return result.status == null;
        }

        private void skip(String message) {
            complete(BulkLogFetchStatus.SKIPPED, null, message);
        }

        private void fail(String message) {
            complete(BulkLogFetchStatus.FAILED_TO_QUEUE, null, message);
        }

        private void launched(FetchLaunch launch) {
            complete(
                launch.attachedToExistingOperation() ? BulkLogFetchStatus.ATTACHED_TO_EXISTING_OPERATION : BulkLogFetchStatus.QUEUED,
                launch.operation().operationId,
                null
            );
        }

        /**
         * Throws instead of overwriting, so a candidate cannot be skipped and later also failed or
         * queued.
         */
        private void complete(BulkLogFetchStatus status, @Nullable String operationId, @Nullable String message) {
            if (!isPending()) {
                throw new IllegalStateException("Bulk log fetch candidate is already complete: " + result.agentId);
            }
            result.status = status;
            result.operationId = operationId;
            result.message = message;
        }

        private BulkLogFetchAgentResult completedResult() {
            if (isPending()) {
                throw new IllegalStateException("Bulk log fetch candidate did not reach a terminal state: " + result.agentId);
            }
            return result;
        }
    }

    /**
     * Runs four passes over the same candidates: skip disabled agents or agents with no target,
     * validate those that would need a new operation, warn about shared filesystem targets, then
     * queue. Each pass handles only candidates still pending, so a candidate completed in one pass
     * is ignored by the later ones. A security or authorization exception in any pass aborts the
     * whole call and no result is returned.
     */
    public BulkLogFetchResult queueBulkLogFetches(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull List<KnownAgent> agents) throws Exception {
        List<BulkLogFetchCandidate> candidates = agents.stream()
            .map(BulkLogFetchCandidate::new)
            .toList();

        // The infra is loaded once inside a single read transaction and used to check every
        // candidate's disabled reason.
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            for (BulkLogFetchCandidate candidate : candidates) {
                KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(candidate.agent);
                if (disabledReason != null) {
                    candidate.skip(disabledReason.message);
                } else if (StringUtils.isBlank(candidate.agent.targetDatasetId)) {
                    candidate.skip("No target dataset is configured.");
                }
            }
        }

        for (BulkLogFetchCandidate candidate : candidates) {
            if (!candidate.isPending()) {
                continue;
            }
            try {
                // Agents that already have a current log fetch operation are not validated,
                // because queueLogFetch attaches to that operation without validating. A
                // validation failure marks the candidate FAILED_TO_QUEUE, so the queue pass skips
                // it.
                if (miraOperationsRegistry.getCurrentLogFetchOperation(infraName, candidate.agent.id) == null) {
                    validateConfiguration(owner, infraName, candidate.agent.id, null);
                }
            } catch (Exception e) {
                recordBulkLogFetchFailure(candidate, e);
            }
        }

        try (Transaction t = transactionService.beginRead()) {
            // Only pending agents that would start a new operation are passed, so agents that will
            // attach to a running fetch do not trigger a warning.
            warnAboutSequentialLogFetches(
                infraName,
                candidates.stream()
                    .filter(BulkLogFetchCandidate::isPending)
                    .map(candidate -> candidate.agent)
                    .filter(agent -> miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agent.id) == null)
                    .toList()
            );
        }

        for (BulkLogFetchCandidate candidate : candidates) {
            if (!candidate.isPending()) {
                continue;
            }
            try {
                // queueLogFetch revalidates and may still attach if an operation appeared after
                // the earlier pass; launched turns attachedToExistingOperation into the matching
                // status.
                candidate.launched(queueLogFetch(owner, infraName, candidate.agent.id));
            } catch (Exception e) {
                recordBulkLogFetchFailure(candidate, e);
                // Unlike the validation pass, queueing failures are also logged with their stack
                // trace.
                logger.errorV(e, "Failed to queue bulk log fetch for agent %s on infra %s", KnownAgent.describeAgent(candidate.agent), infraName);
            }
        }

        BulkLogFetchResult bulkResult = new BulkLogFetchResult();
        // completedResult throws if any candidate stayed pending. Every path above either
        // completes the candidate or rethrows, so that would mean a broken invariant.
        candidates.stream()
            .map(BulkLogFetchCandidate::completedResult)
            .forEach(bulkResult.agents::add);
        return bulkResult;
    }

    /**
     * Security and authorization exceptions are rethrown so that a caller without rights gets an
     * error instead of per-agent failures. Other exceptions become FAILED_TO_QUEUE with the
     * exception message, or the exception's simple class name when the message is blank.
     */
    private static void recordBulkLogFetchFailure(BulkLogFetchCandidate candidate, Exception e) throws Exception {
        if (e instanceof DKUSecurityException || e instanceof UnauthorizedException) {
            throw e;
        } else {
            candidate.fail(StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
        }
    }

    /**
     * Groups agent ids by target dataset id and logs a warning for each group of two or more whose
     * dataset exists and is not SQL. For example, agents a and b both targeting the same
     * filesystem dataset give one warning listing [a, b]. It only logs and does not change
     * scheduling. queueBulkLogFetches calls it inside a read transaction for the dataset lookup.
     */
    public void warnAboutSequentialLogFetches(@NonNull String infraName, @NonNull List<KnownAgent> agents) {
        Map<String, List<String>> agentIdsByTargetDataset = new HashMap<>();
        for (KnownAgent agent : agents) {
            // Agents with no target dataset cannot share one and are left out of the grouping.
            if (StringUtils.isBlank(agent.targetDatasetId)) {
                continue;
            }
            agentIdsByTargetDataset.computeIfAbsent(agent.targetDatasetId, targetDatasetId -> new ArrayList<>())
                .add(agent.id);
        }

        for (Map.Entry<String, List<String>> entry : agentIdsByTargetDataset.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            SerializedDataset targetDataset = datasetsDAO.getOrNullUnsafeNoFail(DatasetLocUtils.DatasetLoc.resolveFull(entry.getKey()).toDatasetLoc());
            // A missing dataset is skipped silently, because the NoFail lookup returns null
            // instead of throwing.
            if (targetDataset == null || DatasetInspector.isSQL(targetDataset)) {
                continue;
            }
            logger.warnV(
                "Agents %s in infra %s share filesystem-based log target dataset %s; their log fetches will run sequentially",
                entry.getValue(),
                infraName,
                entry.getKey()
            );
        }
    }

    /**
     * Checks, in this order: the infra's disabled reason, creation of the fetcher, presence of a
     * target dataset id, the fetcher's own validation, WRITE_CONF on the target's project,
     * existence of the target dataset, and suitability of the target dataset. With a non-null
     * configuration, the persisted agent with that configuration applied is checked. Non-security
     * failures are rethrown as ErrorContext.iaef errors that name the agent and infra. Security
     * and authorization exceptions pass through unchanged.
     */
    public void validateConfiguration(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull String agentId,
                                      MiraAgentsService.@Nullable AgentConfiguration configuration) throws Exception {
        AbstractMiraInfra infra;
        KnownAgent agent;
        String agentDescription;
        try (Transaction t = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent persistedAgent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            // The agent description is computed from the configured agent, so error messages
            // reflect the configuration being checked.
            agent = configuration == null ? persistedAgent : agentsService.applyPublicConfiguration(persistedAgent, configuration, true);
            agentDescription = KnownAgent.describeAgent(agent);
            KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
            if (disabledReason != null) {
                throw ErrorContext.iaef("Log fetch is not available for agent %s on infra %s. %s", agentDescription, infraName, disabledReason.message);
            }
        }

        // The fetcher is created after the read transaction closes and is autowired before use so
        // its injected services are available to validateConfiguration.
        BaseLogFetcher fetcher = infra.startLogFetch(authCtx, agent);
        SpringUtils.getInstance().autowire(fetcher);

        // A blank target is reported only after the fetcher is created, so a disabled reason or a
        // fetcher construction error wins over it.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw ErrorContext.iaef("Missing target dataset for agent %s on infra %s", agentDescription, infraName);
        }

        try {
            fetcher.validateConfiguration();
        } catch (Exception e) {
            if (e instanceof DKUSecurityException || e instanceof UnauthorizedException) {
                throw e;
            }
            throw ErrorContext.iaef(
                "Invalid log fetch configuration for agent %s on infra %s: %s",
                agentDescription,
                infraName,
                StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName())
            );
        }

        // The project key used for the privilege check comes from the fully resolved target
        // dataset id.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId).toDatasetLoc();
        Dataset targetDataset;
        try (Transaction t = transactionService.beginRead()) {
            // The privilege check runs before the dataset lookup, so a caller without WRITE_CONF
            // gets the permission error even when the dataset does not exist.
            permissionsService.checkProjectPrivileges(authCtx, datasetLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset serializedDataset = datasetsDAO.getOrNullUnsafe(datasetLoc);
            if (serializedDataset == null) {
                throw ErrorContext.iaef(
                    "Unknown Agent Management log fetch target dataset %s for agent %s",
                    agent.targetDatasetId,
                    agentDescription
                );
            }
            // Converted inside the transaction; validateTargetDataset then runs on this Dataset
            // after the transaction has closed.
            targetDataset = Dataset.fromSerialized(serializedDataset);
        }
        try {
            BaseLogFetcher.validateTargetDataset(authCtx, targetDataset);
        } catch (Exception e) {
            if (e instanceof DKUSecurityException || e instanceof UnauthorizedException) {
                throw e;
            }
            throw ErrorContext.iaef(
                "Invalid Agent Management log fetch target dataset %s for agent %s: %s",
                agent.targetDatasetId,
                agentDescription,
                StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName())
            );
        }
    }

    /**
     * Manual trigger with no scheduled fetch batch.
     */
    public @NonNull FetchLaunch queueLogFetch(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull String agentId) throws Exception {
        return queueLogFetch(owner, infraName, agentId, DamOperationTriggerType.MANUAL, null);
    }

    public @NonNull FetchLaunch queueLogFetch(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull String agentId,
            @NonNull DamOperationTriggerType triggerType, @Nullable String scheduledFetchBatchId) throws Exception {
        // For the whole queueing step, this thread's logs are appended to the agent's logs and the
        // infra operation lock is held. The check for a current operation and the creation of a
        // new one therefore cannot interleave with another holder of that lock on the same infra.
        // Resources close in reverse order, so the lock is released before the log appending
        // stops.
        try (var ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId);
             var ignoredLock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName)) {
            return queueLogFetchWithInfraOperationLockHeld(owner, infraName, agentId, triggerType, scheduledFetchBatchId);
        }
    }

    /**
     * The caller must already hold the infra operation lock for infraName; queueLogFetch takes it
     * before calling this.
     */
    @NonNull FetchLaunch queueLogFetchWithInfraOperationLockHeld(@NonNull AuthCtx owner, @NonNull String infraName,
            @NonNull String agentId, @NonNull DamOperationTriggerType triggerType,
            @Nullable String scheduledFetchBatchId) throws Exception {
        logger.infoV("Received %s DAM log fetch request for %s/%s", triggerType, infraName, agentId);

        DamLogFetchOperation currentOperation = miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agentId);
        if (currentOperation != null) {
            logger.infoV("Log fetch request for %s/%s attached to existing operation %s", infraName, agentId, currentOperation.operationId);
            // The attached launch reuses the response stored in future history for the current
            // operation, and getAttachedResponse throws IllegalStateException when none is stored.
            return new FetchLaunch(currentOperation, getAttachedResponse(currentOperation), true);
        }
        // Full validation runs only when a new operation is needed, and before the state read
        // below.
        validateConfiguration(owner, infraName, agentId, null);

        int maxParallelOperations;
        String infraDisplayName;
        String agentDescription;
        MiraAgentPublicationGuard.PublicationToken publicationToken;
        // The disabled reason is checked again here, in a transaction separate from the one used
        // by validateConfiguration.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
            KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
            if (disabledReason != null) {
                throw ErrorContext.iaef("Log fetch is not available for agent %s on infra %s. %s", KnownAgent.describeAgent(agent), infraName, disabledReason.message);
            }
            maxParallelOperations = infra.getMaxParallelOperations();
            infraDisplayName = infra.getDisplayName();
            agentDescription = KnownAgent.describeAgent(agent);
            // Captured before the operation is queued. The thread checks it before running, after
            // writing and in every error path, so an invalidation after this point turns the run
            // into an invalidation abort.
            publicationToken = agentPublicationGuard.captureForAgent(infraName, agentId);
        }
        // The infra's concurrency setting is refreshed from the value just read before the new
        // operation competes for an execution slot.
        miraExecutionConcurrencyService.updateInfraConcurrency(infraName, maxParallelOperations);

        DamLogFetchOperation operation = miraOperationsRegistry.createQueuedLogFetchOperation(
                owner,
                infraName,
                agentId,
                triggerType,
                scheduledFetchBatchId
        );
        operation.infraDisplayName = infraDisplayName;
        // Runtime status is published as soon as the operation is queued, then again on each later
        // state change.
        updateRuntimeStatus(operation);
        logger.infoV("Queued DAM log fetch operation %s for agent %s on infra %s", operation.operationId, agentDescription, infraName);

        FutureResponse<Void> response;
        try {
            response = futureService.runFuture(
                new LogFetchThread(owner, infraName, agentId, operation, maxParallelOperations, publicationToken),
                0L,
                new TypeToken<FutureResponse<Void>>() {}
            );
        } catch (Exception e) {
            // When submission throws, the operation is failed and its status published before
            // rethrowing, so it does not stay queued in the registry.
            logger.errorV(e, "Failed to start DAM log fetch operation %s for agent %s on infra %s", operation.operationId, agentDescription, infraName);
            miraOperationsRegistry.failOperation(operation, "Log fetch failed to start: " + e.getMessage());
            updateRuntimeStatus(operation);
            throw e;
        }

        // No result means either submission produced no job, which counts as a failure, or a job
        // is running asynchronously. In the second case the enriched response is registered under
        // futureHistoryKey, where getAttachedResponse looks it up for later attach requests.
        if (!response.hasResult) {
            if (response.jobId == null) {
                miraOperationsRegistry.failOperation(operation, "Log fetch failed to start");
                updateRuntimeStatus(operation);
                throw new IllegalStateException("Log fetch failed to start");
            }
            response = enrichResponse(response, operation, false);
            futureHistoryService.register(operation.futureHistoryKey, response, true);
            logger.infoV("Submitted DAM log fetch operation %s as future job %s", operation.operationId, response.jobId);
        } else {
            // A synchronous completion returns the response as is, without enrichment or history
            // registration.
            logger.infoV("DAM log fetch operation %s completed synchronously", operation.operationId);
        }
        return new FetchLaunch(operation, response, false);
    }

    /**
     * attachedToExistingOperation is true only when the request joined an operation that was
     * already current.
     */
    public record FetchLaunch(@NonNull DamLogFetchOperation operation, @NonNull FutureResponse<Void> response, boolean attachedToExistingOperation) {}

    /**
     * Inner class, so compute can use the enclosing service's fields and helpers. Each instance
     * runs one queued operation from execution slot to terminal state.
     */
    class LogFetchThread extends SimpleFutureThread<Void> {

        private final @NonNull String infraName;
        private final @NonNull String agentId;
        private final @NonNull DamLogFetchOperation operation;
        private final int maxParallelOperations;
        private final MiraAgentPublicationGuard.PublicationToken publicationToken;

        public LogFetchThread(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull String agentId, @NonNull DamLogFetchOperation operation,
                              int maxParallelOperations, MiraAgentPublicationGuard.PublicationToken publicationToken) {
            super(owner);
            this.infraName = infraName;
            this.agentId = agentId;
            this.operation = operation;
            this.maxParallelOperations = maxParallelOperations;
            this.publicationToken = publicationToken;
        }

        /**
         * Runs the operation under the agent's log capture and an outer five-step progress state.
         * Each stage runs under its own nested progress label. Every exit path goes through one of
         * the three catches and the finally block. These record the terminal state, write a report
         * when none exists, publish runtime status while the token is valid, and release the
         * execution slot.
         */
        @Override
        public Void compute() throws Exception {
            try (var ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId);
                 var progressState = FutureProgress.pushAutoCloseableState("Fetching interaction logs", LOG_FETCH_PROGRESS_STEP_COUNT, FutureProgressState.StateUnit.NONE)) {
                boolean acquiredExecutionSlot = false;
                KnownAgent agent = null;
                // Starts empty so the finally block can still write a report when the run fails
                // before the fetcher returns anything.
                DamDatasetFetchResult result = new DamDatasetFetchResult();
                try {
                    long executionSlotWaitStartedAtNanos = System.nanoTime();
                    logger.infoV("Waiting for an execution slot for DAM log fetch operation %s on infra %s", operation.operationId, infraName);
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Waiting for execution slot")) {
                        // Blocks until the infra has a free slot. acquiredExecutionSlot is set
                        // only afterwards, so finally never releases a slot this thread does not
                        // hold.
                        miraExecutionConcurrencyService.acquireInfraExecutionSlot(infraName, maxParallelOperations);
                    }
                    acquiredExecutionSlot = true;
                    progressState.set(1);
                    logger.debugV(
                        "Acquired an execution slot for DAM log fetch operation %s on infra %s after %d ms",
                        operation.operationId,
                        infraName,
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - executionSlotWaitStartedAtNanos)
                    );

                    AbstractMiraInfra infra;
                    SerializedDataset serializedTargetDataset;
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Preparing log fetch")) {
                        // Checked after the slot wait because the agent may have been invalidated
                        // while queued. Throwing InterruptedException sends the run to the
                        // interrupt branch, which sees the invalid token and records an
                        // invalidation abort.
                        if (!publicationToken.isValid()) {
                            throw new InterruptedException("Log fetch invalidated before execution");
                        }
                        miraOperationsRegistry.markOperationRunning(operation);
                        updateRuntimeStatus(operation);
                        logger.infoV("Starting DAM log fetch operation %s for %s/%s", operation.operationId, infraName, agentId);
                        // Revalidates with the owner at execution time, because configuration,
                        // permissions or the target dataset may have changed while the operation
                        // was queued.
                        validateConfiguration(getOwner(), infraName, agentId, null);
                        try (Transaction t = transactionService.beginRead()) {
                            infra = infrasDAO.getMandatory(infraName);
                            agent = agentsDAO.getMandatory(infraName, agentId);
                            KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
                            if (disabledReason != null) {
                                throw ErrorContext.iaef("Log fetch is not available for agent %s on infra %s. %s", KnownAgent.describeAgent(agent), infraName, disabledReason.message);
                            }
                            if (StringUtils.isBlank(agent.targetDatasetId)) {
                                throw ErrorContext.iaef("Missing target dataset for agent %s on infra %s", KnownAgent.describeAgent(agent), infraName);
                            }

                            DatasetLocUtils.DatasetLoc targetDatasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId).toDatasetLoc();
                            // The serialized target is read here because the write lock and
                            // recordFetchCompletion both need it.
                            serializedTargetDataset = datasetsDAO.getMandatoryUnsafe(targetDatasetLoc);
                        }
                    }
                    progressState.set(2);
                    DSSAuthCtx owner = getOwner();
                    long datasetLockWaitStartedAtNanos = System.nanoTime();
                    logger.debugV("Waiting for target dataset write lock for DAM log fetch operation %s on dataset %s", operation.operationId, agent.targetDatasetId);
                    AutoCloseableLock datasetWriteLock;
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Waiting for target dataset access")) {
                        // The lock is acquired outside the try-with-resources so the wait shows
                        // under its own progress label. It is then wrapped so it is released right
                        // after the write, before finalizing.
                        datasetWriteLock = datasetWriteCoordinationService.acquireWriteLock(serializedTargetDataset);
                    }
                    try (AutoCloseableLock ignored2 = datasetWriteLock) {
                        logger.debugV(
                            "Acquired target dataset write lock for DAM log fetch operation %s on dataset %s after %d ms",
                            operation.operationId,
                            agent.targetDatasetId,
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - datasetLockWaitStartedAtNanos)
                        );
                        progressState.set(3);
                        try (var telemetryProgress = FutureProgress.pushAutoCloseableState(
                                "Processing interaction logs", -1.0, FutureProgressState.StateUnit.RECORDS)) {
                            // The result is assigned only on success; a failure that had already
                            // written data arrives as a LogFetchException carrying the partial
                            // result.
                            result = runAndWriteLogFetch(owner, infra, agent, publicationToken, telemetryProgress);
                        }
                    }
                    logger.debugV("Released target dataset write lock for DAM log fetch operation %s on dataset %s", operation.operationId, agent.targetDatasetId);
                    // A second token check after the write, so an invalidation during the fetch is
                    // not reported as a completion.
                    if (!publicationToken.isValid()) {
                        throw new InterruptedException("Log fetch invalidated during execution");
                    }

                    progressState.set(4);
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Finalizing log fetch")) {
                        lightLogIndexingService.logIndexingOutcomeAfterInteractionLogsIngestion(infraName, agentId, result);
                        // An abort requested on the future after the write is turned into
                        // InterruptedException and handled as an abort.
                        if (isAborted()) {
                            throw new InterruptedException("Log fetch aborted");
                        }

                        scheduledFetchPostActionService.recordFetchCompletion(
                                infra,
                                agent,
                                DamDatasetDownstreamBuildService.SourceDatasetKind.LOG_FETCH,
                                serializedTargetDataset,
                                result,
                                operation
                        );
                        // Warnings were added by updateLogFetchResult inside runAndWriteLogFetch,
                        // so any write warning yields FINISHED_WITH_WARNINGS.
                        operation.status = result.warnings.isEmpty() ? DamOperationStatus.FINISHED : DamOperationStatus.FINISHED_WITH_WARNINGS;

                        // The report is written before the operation is finished. The finally
                        // block writes a report only while operation.reportPath is still blank.
                        String reportPath = miraOperationArtifactsService.writeLogFetchResult(operation, result);
                        progressState.set(LOG_FETCH_PROGRESS_STEP_COUNT);
                        miraOperationsRegistry.finishLogFetchOperation(operation, reportPath);
                        miraAgentMonitoringStatusSnapshotService.scheduleMonitoringStatusRefresh(infraName, agentId);
                    }
                    logger.infoV("Completed DAM log fetch operation %s for %s/%s", operation.operationId, infraName, agentId);
                    return null;
                } catch (InterruptedException e) {
                    if (publicationToken.isValid()) {
                        abortLogFetchOperation(infraName, agentId, operation, e);
                    } else {
                        abortInvalidatedLogFetchOperation(infraName, agentId, operation);
                    }
                    throw e;
                } catch (LogFetchException e) {
                    result = e.result();
                    if (publicationToken.isValid()) {
                        lightLogIndexingService.logIndexingOutcomeAfterInteractionLogsIngestion(infraName, agentId, result);
                        failLogFetchOperation(infraName, agentId, operation, e);
                    } else {
                        abortInvalidatedLogFetchOperation(infraName, agentId, operation);
                    }
                    throw e;
                } catch (Exception e) {
                    if (publicationToken.isValid()) {
                        failLogFetchOperation(infraName, agentId, operation, e);
                    } else {
                        abortInvalidatedLogFetchOperation(infraName, agentId, operation);
                    }
                    throw e;
                } finally {
                    // When the token is invalid, the agent's existence is checked first and no
                    // report is written for a deleted agent. Report errors are logged and not
                    // thrown so they do not hide the exception already in flight. The agent may
                    // still be null here if the run failed before it was read;
                    // updateLogFetchResult accepts that.
                    boolean agentExists = true;
                    if (!publicationToken.isValid()) {
                        try (Transaction ignoredRead = transactionService.beginRead()) {
                            agentExists = agentsDAO.getOrNullUnsafe(infraName, agentId) != null;
                        }
                    }
                    if (agentExists && StringUtils.isBlank(operation.reportPath)) {
                        try {
                            updateLogFetchResult(agent, result);
                            String reportPath = miraOperationArtifactsService.writeLogFetchResult(operation, result);
                            miraOperationsRegistry.attachLogFetchReportPath(operation, reportPath);
                        } catch (Exception writeError) {
                            logger.errorV(writeError, "Failed to persist terminal DAM log fetch report for %s/%s/%s", infraName, agentId, operation.operationId);
                        }
                    }

                    // Runtime status is not published for an invalidated token.
                    if (publicationToken.isValid()) {
                        updateRuntimeStatus(operation);
                    }
                    if (acquiredExecutionSlot) {
                        miraExecutionConcurrencyService.releaseInfraExecutionSlot(infraName);
                    }
                }
            }
        }

        /**
         * Reports operation.status as it is when the payload is requested, so it changes as the
         * run progresses.
         */
        @Override
        public @NonNull FuturePayload getPayload() {
            return buildFetchPayload(operation).withExtra("operationStatus", operation.status.name());
        }
    }

    /**
     * Falls back to the infra name when the operation has no display name.
     */
    private @NonNull FuturePayload buildFetchPayload(@NonNull DamLogFetchOperation operation) {
        return FuturePayload.newSimple("mira_log_fetch", "Fetch DAM logs for " + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName) + "/" + operation.agentId)
                .withExtra("infraName", operation.infraName)
                .withExtra("agentId", operation.agentId)
                .withExtra("operationId", operation.operationId);
    }

    /**
     * Called both after a fetch and in the terminal report path; addWarningIfAbsent keeps a second
     * call from duplicating warnings. Warnings are added only when the fetcher reported at least
     * one write statistic.
     */
    private void updateLogFetchResult(@Nullable KnownAgent agent, @NonNull DamDatasetFetchResult result) {
        if (agent != null) {
            result.targetDatasetId = agent.targetDatasetId;
        }
        if (hasAnyWriteStat(result)) {
            addFetchResultWarnings(result);
        }
    }

    /**
     * For example, a rejected count of 3 adds "3 dataset rows were rejected by the target dataset
     * writer.". When indexing is explicitly unavailable, the two index warnings are not added,
     * because that message already covers them. A null availability is treated like available.
     */
    private void addFetchResultWarnings(@NonNull DamDatasetFetchResult result) {
        if (longValue(result.datasetRowsRejectedCount) > 0) {
            addWarningIfAbsent(result, result.datasetRowsRejectedCount + " dataset rows were rejected by the target dataset writer.");
        }
        if (Boolean.FALSE.equals(result.lightLogsIndexingAvailable)) {
            addWarningIfAbsent(result, "Light-log indexing was unavailable. No rows were inserted into the index.");
        } else {
            if (longValue(result.lightLogsNotIndexedCount) > 0) {
                addWarningIfAbsent(result, traceCount(result.lightLogsNotIndexedCount) + " could not be indexed in the log database.");
            }
            // The commit flag must be explicitly TRUE; null with index write activity also adds
            // the warning.
            if (hasLightLogIndexWriteActivity(result) && !Boolean.TRUE.equals(result.lightLogsIndexCommitted)) {
                addWarningIfAbsent(result, "The indexed log database could not be updated.");
            }
        }
    }

    /**
     * Duplicates are detected by exact string equality.
     */
    private void addWarningIfAbsent(@NonNull DamDatasetFetchResult result, @NonNull String warning) {
        if (!result.warnings.contains(warning)) {
            result.warnings.add(warning);
        }
    }

    /**
     * True when any statistic is non-null, even when it is zero.
     */
    private boolean hasAnyWriteStat(@NonNull DamDatasetFetchResult result) {
        return result.datasetRowsWrittenCount != null || result.datasetRowsRejectedCount != null
            || result.lightLogsUpsertedCount != null || result.lightLogsNotIndexedCount != null
            || result.lightLogsIndexingAvailable != null || result.lightLogsIndexCommitted != null;
    }

    private boolean hasLightLogIndexWriteActivity(@NonNull DamDatasetFetchResult result) {
        return longValue(result.datasetRowsWrittenCount) > 0
            || longValue(result.lightLogsUpsertedCount) > 0
            || longValue(result.lightLogsNotIndexedCount) > 0;
    }

    /**
     * Adds rejected rows to index activity; runAndWriteLogFetch uses it to decide whether a
     * failure carries a partial result.
     */
    private boolean hasAnyWriteActivity(@NonNull DamDatasetFetchResult result) {
        return hasLightLogIndexWriteActivity(result) || longValue(result.datasetRowsRejectedCount) > 0;
    }

    /**
     * Null counts as 0, so an absent statistic never adds a warning.
     */
    private long longValue(@Nullable Long value) {
        return value == null ? 0 : value;
    }

    /**
     * For example, 1 gives "1 trace", and 0 or null gives "0 traces".
     */
    private String traceCount(@Nullable Long value) {
        long count = longValue(value);
        return count + (count == 1 ? " trace" : " traces");
    }

    /**
     * Used for interruptions while the agent is still valid: logs the interruption, records the
     * abort with the scheduled post action service, then aborts the operation in the registry.
     */
    private void abortLogFetchOperation(@NonNull String infraName, @NonNull String agentId, @NonNull DamLogFetchOperation operation, @NonNull InterruptedException e) {
        logger.warnV(e, "DAM log fetch operation %s for %s/%s was interrupted", operation.operationId, infraName, agentId);
        scheduledFetchPostActionService.recordFetchAborted(
                infraName,
                agentId,
                DamDatasetDownstreamBuildService.SourceDatasetKind.LOG_FETCH,
                operation,
                e
        );
        miraOperationsRegistry.abortOperation(operation, "Log fetch aborted");
    }

    /**
     * Aborts with an invalidation message and does not record the abort with the scheduled post
     * action service.
     */
    private void abortInvalidatedLogFetchOperation(@NonNull String infraName, @NonNull String agentId, @NonNull DamLogFetchOperation operation) {
        logger.warnV("DAM log fetch operation %s for %s/%s was invalidated", operation.operationId, infraName, agentId);
        miraOperationsRegistry.abortOperation(operation, "Log fetch invalidated because its agent was reset or deleted");
    }

    /**
     * A blank exception message falls back to the exception's simple class name, in both the log
     * line and the registry failure message.
     */
    private void failLogFetchOperation(@NonNull String infraName, @NonNull String agentId, @NonNull DamLogFetchOperation operation, @NonNull Exception e) {
        String errorMessage = StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName());
        logger.errorV(e, "DAM log fetch operation %s for %s/%s failed: %s", operation.operationId, infraName, agentId, errorMessage);
        scheduledFetchPostActionService.recordFetchFailed(
                infraName,
                agentId,
                DamDatasetDownstreamBuildService.SourceDatasetKind.LOG_FETCH,
                operation,
                e
        );
        miraOperationsRegistry.failOperation(operation, "Log fetch failed: " + errorMessage);
    }

    /**
     * Picks the timestamp of the latest phase reached: end if positive, else start if positive,
     * else queued. For example, start 1000 with end 0 gives 1000.
     */
    private void updateRuntimeStatus(@NonNull DamLogFetchOperation operation) {
        long timestamp = operation.endTimestamp > 0 ? operation.endTimestamp
                : operation.startTimestamp > 0 ? operation.startTimestamp
                : operation.queuedTimestamp;
        runtimeStatusService.updateLogFetchStatus(operation.infraName, operation.agentId, operation.status, timestamp);
    }

    /**
     * Carries the fetcher's partial result out of runAndWriteLogFetch when a failure happened
     * after data was written. It keeps the cause's message and the cause itself.
     */
    private static final class LogFetchException extends Exception {
        private final DamDatasetFetchResult result;

        private LogFetchException(@NonNull Exception cause, @NonNull DamDatasetFetchResult result) {
            super(cause.getMessage(), cause);
            this.result = result;
        }

        private DamDatasetFetchResult result() {
            return result;
        }
    }

    /**
     * Builds and autowires a new fetcher, separate from the one validateConfiguration used. It
     * then gives the fetcher the publication token and a listener that feeds processed-record
     * counts into the telemetry progress. On success the result is completed by
     * updateLogFetchResult. On failure the fetcher's own partial result is examined to decide how
     * the error is reported.
     */
    private DamDatasetFetchResult runAndWriteLogFetch(@NonNull AuthCtx owner, @NonNull AbstractMiraInfra infra,
                                                      @NonNull KnownAgent agent, MiraAgentPublicationGuard.PublicationToken publicationToken,
                                                      FutureProgress.@NonNull AutocloseableFutureProgressState telemetryProgress) throws Exception {
        BaseLogFetcher fetcher = infra.startLogFetch(owner, agent);
        SpringUtils.getInstance().autowire(fetcher);
        fetcher.setPublicationToken(publicationToken);
        fetcher.setInteractionLogProcessedListener(telemetryProgress::set);
        long fetchStartedAtNanos = System.nanoTime();
        logger.debugV("Invoking DAM log fetcher %s for %s/%s", fetcher.getClass().getSimpleName(), infra.name, agent.id);
        try {
            DamDatasetFetchResult result = fetcher.fetchAndWrite();
            updateLogFetchResult(agent, result);
            logger.debugV(
                "DAM log fetcher %s returned for %s/%s after %d ms",
                fetcher.getClass().getSimpleName(),
                infra.name,
                agent.id,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - fetchStartedAtNanos)
            );
            return result;
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before rethrowing, so code further up still
            // sees the interruption.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            DamDatasetFetchResult result = fetcher.getFetchResult();
            updateLogFetchResult(agent, result);
            // A failure with any write activity is wrapped in a LogFetchException so compute can
            // log indexing and report the partial counts. A failure with none rethrows the
            // original exception.
            if (hasAnyWriteActivity(result)) {
                throw new LogFetchException(e, result);
            }
            throw e;
        }
    }

    /**
     * The stored response is deep-copied so that enriching its payload does not change the item
     * kept in future history.
     */
    private @NonNull FutureResponse<Void> getAttachedResponse(@NonNull DamLogFetchOperation operation) {
        FutureHistoryService.FutureHistoryItem item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        if (item != null && item.lastResponse != null) {
            FutureResponse<Void> response = JSON.deepCopy(item.lastResponse);
            return enrichResponse(response, operation, true);
        }
        throw new IllegalStateException("Missing DAM future history for log fetch operation " + operation.operationId);
    }

    /**
     * Replaces the payload with one that carries operation ids, current status and the attached
     * flag. jobDisplayName is filled from the payload only when blank.
     */
    private @NonNull FutureResponse<Void> enrichResponse(@NonNull FutureResponse<Void> response, @NonNull DamLogFetchOperation operation, boolean attachedToExistingOperation) {
        response.payload = buildFetchPayload(operation)
                .withExtra("attachedToExistingOperation", attachedToExistingOperation)
                .withExtra("operationStatus", operation.status.name());
        if (StringUtils.isBlank(response.jobDisplayName)) {
            response.jobDisplayName = response.payload.displayName;
        }
        return response;
    }

    /**
     * One logger is shared by the service and its threads.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.log-fetch");
}
