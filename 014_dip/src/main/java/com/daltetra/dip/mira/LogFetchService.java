/*
 * Queues and runs interaction-log fetch operations for the agents of an infrastructure, either one
 * agent at a time or as one bulk batch. Both paths validate configuration outside the scheduler's
 * critical section. Inside that section they check the operations registry and attach to a running
 * fetch if there is one. Otherwise they register a fetch batch with the post-actions service and
 * submit a queued operation as a local future. That future, LogFetchThread, waits for an execution
 * slot on the infra, validates again and takes a write lock on the target dataset. It then runs
 * the infra's log handler, writes a report and records the batch entry as done or failed. Runtime
 * status is pushed after queueing and on every terminal path, and write statistics turn into
 * localized warnings on the fetch result.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; all shared mutable state lives in the injected registry, scheduler and
 * concurrency services, while this class keeps only the injected references and a static logger.
 */
@Service
public class LogFetchService {
    @Autowired
    private AgentFetchPostActionsService agentFetchPostActionsService;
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
    private MiraSchedulerService miraSchedulerService;
    @Autowired
    private MiraOperationArtifactsService miraOperationArtifactsService;
    @Autowired
    private MiraLogsService miraLogsService;
    @Autowired
    private DatasetAccessCoordinationService datasetAccessCoordinationService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private FutureHistoryService futureHistoryService;
    @Autowired
    private MiraLightLogIndexingService lightLogIndexingService;
    @Autowired
    private MiraAgentRuntimeStatusService runtimeStatusService;

    /**
     * Scale for the top-level progress state in LogFetchThread.compute, which sets 1.0 after the
     * execution slot, 2.0 after preparation, 3.0 after the dataset lock, 4.0 after the write and
     * 5.0 once the report is written.
     */
    private static final int LOG_FETCH_PROGRESS_STEP_COUNT = 5;

    /**
     * Returned by the bulk methods with one entry per input agent, in the same order as the input
     * list, because candidates come from an ordered stream mapping.
     */
    @UIModel
    public static class BulkLogFetchResult {
        public List<BulkLogFetchAgentResult> agents = new ArrayList<>();
    }

    /**
     * Outcome for one agent: operationId is filled only for QUEUED and
     * ATTACHED_TO_EXISTING_OPERATION, while message is filled for SKIPPED, FAILED_TO_QUEUE and
     * NOT_STARTED.
     */
    @UIModel
    public static class BulkLogFetchAgentResult {
        public String agentId;
        public String agentDisplayName;
        public BulkLogFetchStatus status;
        @UINullable
        public @Nullable String operationId;
        @UINullable
        public @Nullable String message;
    }

    /**
     * SKIPPED means log fetch is disabled for the agent or it has no target dataset;
     * FAILED_TO_QUEUE covers validation, preparation or queueing errors; NOT_STARTED is set only
     * when the control reports a stop request.
     */
    public enum BulkLogFetchStatus {
        QUEUED,
        ATTACHED_TO_EXISTING_OPERATION,
        SKIPPED,
        FAILED_TO_QUEUE,
        NOT_STARTED
    }

    /**
     * Pairs an agent with its mutable result; a null status means pending. Each candidate must be
     * completed exactly once: complete throws on a second transition and completedResult throws if
     * none happened, so every branch of the bulk flow has to reach a terminal status.
     */
    private static final class BulkLogFetchCandidate {
        private final KnownAgent agent;
        private final BulkLogFetchAgentResult result = new BulkLogFetchAgentResult();

        private BulkLogFetchCandidate(KnownAgent agent) {
            this.agent = agent;
            this.result.agentId = agent.id;
            // A blank display name falls back to the agent id, so the UI always gets a non-blank
            // label.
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

        /**
         * A launch that attached to an existing operation reports ATTACHED_TO_EXISTING_OPERATION,
         * otherwise QUEUED, and both carry the launched operation's id.
         */
        private void launched(FetchLaunch launch) {
            complete(launch.attachedToExistingOperation()
                    ? BulkLogFetchStatus.ATTACHED_TO_EXISTING_OPERATION
                    : BulkLogFetchStatus.QUEUED, launch.operation().operationId, null);
        }

        private void attached(DamLogFetchOperation operation) {
            complete(BulkLogFetchStatus.ATTACHED_TO_EXISTING_OPERATION, operation.operationId, null);
        }

        /**
         * The only place that sets status, so the pending check here guards every helper above
         * against overwriting an earlier outcome.
         */
        private void complete(BulkLogFetchStatus status, @Nullable String operationId, @Nullable String message) {
            if (!isPending()) {
                throw new IllegalStateException("Bulk log fetch candidate is already complete: " + KnownAgent.describeAgent(agent));
            }
            result.status = status;
            result.operationId = operationId;
            result.message = message;
        }

        private BulkLogFetchAgentResult completedResult() {
            if (isPending()) {
                throw new IllegalStateException("Bulk log fetch candidate did not reach a terminal state: " + KnownAgent.describeAgent(agent));
            }
            return result;
        }
    }

    /**
     * Manual entry point with no control object, so stop requests and agent progress counting
     * never apply.
     */
    public BulkLogFetchResult queueBulkLogFetches(@NonNull AuthCtx owner, @NonNull String infraName,
                                                   @NonNull List<KnownAgent> agents) throws Exception {
        return queueBulkLogFetchesAsSingleBatch(owner, infraName, agents, DamOperationTriggerType.MANUAL, null);
    }

    /**
     * Runs three phases. First, prepareBulkLogFetchCandidates skips, fails or validates each
     * agent. Second, queue configurations are built outside the scheduler's critical section.
     * Third, inside that section the registry is checked again, the batch is registered for
     * exactly the agents about to be queued, and each one is queued. Runtime status updates and
     * the final progress accounting happen after the section is left.
     */
    public BulkLogFetchResult queueBulkLogFetchesAsSingleBatch(@NonNull AuthCtx owner, @NonNull String infraName,
                                                               @NonNull List<KnownAgent> agents,
                                                               @NonNull DamOperationTriggerType triggerType,
                                                               MiraAgentMassActionsService.@Nullable Control control)
            throws Exception {
        List<BulkLogFetchCandidate> candidates =
                prepareBulkLogFetchCandidates(owner, infraName, agents, control);
        // One id is shared by the whole batch; for example MANUAL on infra "Prod Infra" gives
        // "manual-bulk-log-fetch-prod_infra-" followed by a random UUID.
        var fetchBatchId = buildBulkFetchBatchId(triggerType, infraName);
        AbstractMiraInfra infra;
        try (var ignored = transactionService.beginRead()) {
            // The infra is read once for batch registration, and its read transaction is closed
            // before the scheduler section is entered.
            infra = infrasDAO.getMandatoryUnsafe(infraName);
        }

        // Prepare the queue configurations before entering the scheduler's critical section.
        var configurations = new HashMap<String, QueueConfiguration>();
        for (var candidate : candidates) {
            if (!candidate.isPending()) {
                continue;
            }
            if (control != null && control.stopRequested) {
                candidate.complete(BulkLogFetchStatus.NOT_STARTED, null, "Log fetch launch stopped");
                continue;
            }
            // An agent that got a running fetch since preparation attaches to it, so no
            // configuration is built for it.
            DamLogFetchOperation existing = miraSchedulerService.doSynchronizedOperation(
                    () -> miraOperationsRegistry.getCurrentLogFetchOperation(infraName, candidate.agent.id));
            if (existing != null) {
                candidate.attached(existing);
                continue;
            }
            try {
                // prepareQueueLogFetch runs validateConfiguration again, so each remaining agent
                // is validated a second time here. Failures in this loop happen before the batch
                // is registered, so nothing needs recording in the batch.
                configurations.put(candidate.agent.id, prepareQueueLogFetch(owner, infraName, candidate.agent.id));
            } catch (Exception e) {
                // Interruption escapes the whole bulk call instead of being recorded as one
                // agent's failure.
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                candidate.fail(ExceptionUtils.getMessageWithCauses(e));
                logger.warnV(e, "Failed to prepare log fetch for %s/%s", infraName, candidate.agent.id);
            }
        }

        List<DamLogFetchOperation> queuedOperations = new ArrayList<>();
        var progressedAgentIds = new HashSet<String>();
        // Everything from here to the return runs inside the scheduler's critical section, so the
        // registry checks, batch registration and operation creation for the batch are not
        // interleaved with other synchronized scheduler operations.
        miraSchedulerService.doSynchronizedOperation(() -> {
            var expectedFetchesByAgent =
                    new HashMap<KnownAgent, EnumSet<AgentFetchPostActionsService.FetchActionKind>>();
            for (var candidate : candidates) {
                if (!candidate.isPending()) {
                    continue;
                }
                if (control != null && control.stopRequested) {
                    candidate.complete(BulkLogFetchStatus.NOT_STARTED, null, "Log fetch launch stopped");
                    continue;
                }
                // Checked again because another caller may have queued a fetch for this agent
                // between the preparation loop and entering this section.
                DamLogFetchOperation currentOperation =
                        miraOperationsRegistry.getCurrentLogFetchOperation(infraName, candidate.agent.id);
                if (currentOperation != null) {
                    candidate.attached(currentOperation);
                    continue;
                }
                // Only agents that will actually try to queue are put in the batch, so the
                // registered batch expects exactly one LOG_FETCH per such agent.
                expectedFetchesByAgent.put(candidate.agent,
                        EnumSet.of(AgentFetchPostActionsService.FetchActionKind.LOG_FETCH));
            }
            // Register the whole batch before any operation is submitted.
            agentFetchPostActionsService.registerFetchBatch(fetchBatchId, infra, expectedFetchesByAgent);

            for (var candidate : candidates) {
                if (!candidate.isPending()) {
                    continue;
                }
                // A stop arriving after registration must close this agent's entry in the batch,
                // since it was registered as expected.
                if (control != null && control.stopRequested) {
                    agentFetchPostActionsService.recordFetchFailed(fetchBatchId, candidate.agent.id,
                            AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                            "Log fetch launch stopped");
                    candidate.complete(BulkLogFetchStatus.NOT_STARTED, null, "Log fetch launch stopped");
                    continue;
                }
                try {
                    // Every candidate still pending here got a configuration in the preparation
                    // loop, because the ones that failed or attached there were already completed.
                    var launch = queueLogFetchUnderAdmission(owner, infraName, candidate.agent.id, triggerType,
                            fetchBatchId, configurations.get(candidate.agent.id));
                    if (launch.attachedToExistingOperation()) {
                        // The existing operation does not belong to this batch, so close this agent's entry in it.
                        agentFetchPostActionsService.recordFetchFailed(fetchBatchId, candidate.agent.id,
                                AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                                "Fetch attached to existing operation " + launch.operation().operationId);
                    }
                    candidate.launched(launch);
                    if (!launch.attachedToExistingOperation()) {
                        // Only newly created operations are collected for the runtime status
                        // update made after the critical section.
                        queuedOperations.add(launch.operation());
                    }
                } catch (Exception e) {
                    agentFetchPostActionsService.recordFetchFailed(fetchBatchId, candidate.agent.id,
                            AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                            ExceptionUtils.getMessageWithCauses(e));
                    candidate.fail(ExceptionUtils.getMessageWithCauses(e));
                    logger.errorV(e, "Failed to queue shared-batch log fetch for agent %s on infra %s",
                            KnownAgent.describeAgent(candidate.agent), infraName);
                }
                // Agents counted here are remembered so the loop after the critical section does
                // not count them again.
                if (control != null && control.countLogFetchAgents) {
                    control.agentsProgress.increment(1.0);
                    progressedAgentIds.add(candidate.agent.id);
                }
            }
            return null;
        });

        // Runtime status is pushed only once the scheduler section has been left.
        queuedOperations.forEach(this::updateRuntimeStatus);
        FutureProgressState.checkInterrupt();
        // Settles the remaining bookkeeping: agents that failed to queue get a status refresh, and
        // agents completed earlier as skipped, attached or failed are counted in progress now. For
        // example, with one agent skipped, one queued in the section and one stopped, the first is
        // counted here, the second was already counted and the third is never counted, giving two
        // increments.
        for (var candidate : candidates) {
            if (candidate.result.status == BulkLogFetchStatus.FAILED_TO_QUEUE) {
                runtimeStatusService.refreshStatus(infraName, candidate.agent.id);
            }
            if (control != null && control.countLogFetchAgents
                    && candidate.result.status != BulkLogFetchStatus.NOT_STARTED
                    && !progressedAgentIds.contains(candidate.agent.id)) {
                control.agentsProgress.increment(1.0);
            }
        }
        BulkLogFetchResult bulkResult = new BulkLogFetchResult();
        // completedResult throws for any candidate still pending, so a branch that forgets to
        // complete a candidate fails loudly instead of returning a partial list.
        candidates.stream().map(BulkLogFetchCandidate::completedResult).forEach(bulkResult.agents::add);
        return bulkResult;
    }

    /**
     * Builds one candidate per agent and makes three passes. The first, inside a read transaction,
     * skips agents whose infra disables log fetch or that have no target dataset. The second runs
     * full validation for agents with no running fetch. The third logs a warning for agents that
     * will share a target dataset.
     */
    private List<BulkLogFetchCandidate> prepareBulkLogFetchCandidates(@NonNull AuthCtx owner,
                                                                      @NonNull String infraName,
                                                                      @NonNull List<KnownAgent> agents,
                                                                      MiraAgentMassActionsService.@Nullable Control control)
            throws Exception {
        List<BulkLogFetchCandidate> candidates = agents.stream()
                .map(BulkLogFetchCandidate::new)
                .toList();
        try (var ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            for (var candidate : candidates) {
                if (control != null && control.stopRequested) {
                    candidate.complete(BulkLogFetchStatus.NOT_STARTED, null, "Log fetch launch stopped");
                    continue;
                }
                try {
                    // A disabled reason takes precedence over a missing target dataset, so the
                    // skip message shows the infra's reason first.
                    KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(candidate.agent);
                    if (disabledReason != null) {
                        candidate.skip(disabledReason.message);
                        continue;
                    }
                    // No continue is needed after this skip because it is the last step for the
                    // candidate.
                    if (StringUtils.isBlank(candidate.agent.targetDatasetId)) {
                        candidate.skip("No target dataset is configured.");
                    }
                } catch (Exception e) {
                    // A read error marks only this candidate as failed unless the thread was
                    // interrupted, in which case the whole call stops.
                    if (Thread.currentThread().isInterrupted()) {
                        throw e;
                    }
                    candidate.fail(ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }
        // Validate the configuration of agents that have no running log fetch.
        for (var candidate : candidates) {
            if (!candidate.isPending()) {
                continue;
            }
            if (control != null && control.stopRequested) {
                candidate.complete(BulkLogFetchStatus.NOT_STARTED, null, "Log fetch launch stopped");
                continue;
            }
            try {
                // Agents that already have a running fetch skip validation, so an invalid
                // configuration does not stop them from attaching to that fetch later.
                if (miraOperationsRegistry.getCurrentLogFetchOperation(infraName, candidate.agent.id) == null) {
                    validateConfiguration(owner, infraName, candidate.agent.id, null);
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                candidate.fail(ExceptionUtils.getMessageWithCauses(e));
                logger.warnV(e, "Failed to validate log fetch for %s/%s", infraName, candidate.agent.id);
            }
        }
        try (var ignored = transactionService.beginRead()) {
            // The warning considers only agents that will actually start a new fetch, meaning
            // those still pending with no current operation.
            warnAboutSequentialLogFetches(infraName, candidates.stream()
                    .filter(BulkLogFetchCandidate::isPending)
                    .map(candidate -> candidate.agent)
                    .filter(agent -> miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agent.id) == null)
                    .toList());
        }
        return candidates;
    }

    /**
     * Groups agents by non-blank target dataset id and warns only for groups of two or more whose
     * dataset exists and is not SQL. For example, agents a and b both targeting a filesystem
     * dataset produce one warning listing [a, b], while a lone agent c or a missing dataset
     * produces none.
     */
    public void warnAboutSequentialLogFetches(@NonNull String infraName, @NonNull List<KnownAgent> agents) {
        Map<String, List<String>> agentIdsByTargetDataset = new HashMap<>();
        for (KnownAgent agent : agents) {
            if (StringUtils.isBlank(agent.targetDatasetId)) {
                continue;
            }
            agentIdsByTargetDataset.computeIfAbsent(agent.targetDatasetId, targetDatasetId -> new ArrayList<>()).add(agent.id);
        }
        for (var entry : agentIdsByTargetDataset.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            SerializedDataset targetDataset = datasetsDAO.getOrNullUnsafeNoFail(
                    DatasetLocUtils.DatasetLoc.resolveFull(entry.getKey()).toDatasetLoc());
            if (targetDataset == null || DatasetInspector.isSQL(targetDataset)) {
                continue;
            }
            logger.warnV("Agents %s in infra %s share filesystem-based log target dataset %s; their log fetches will run sequentially",
                    entry.getValue(), infraName, entry.getKey());
        }
    }

    /**
     * With a null configuration it validates the stored agent; otherwise it validates the agent as
     * it would be with the given public configuration applied. The disabled-reason check happens
     * inside the read transaction. The handler check and the target dataset check run after the
     * transaction closes, in this order: target dataset present, handler configuration, then
     * target dataset permissions and contents.
     */
    public void validateConfiguration(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull String agentId,
                                       MiraAgentsService.@Nullable AgentConfiguration configuration)
            throws Exception {
        AbstractMiraInfra infra;
        KnownAgent agent;
        String agentDescription;
        try (var ignored = transactionService.beginRead()) {
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent persistedAgent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            // When a configuration is given it is applied to a separately loaded agent, and that
            // result, not the stored one, is what gets validated and described.
            agent = configuration == null ? persistedAgent : agentsService.applyPublicConfiguration(
                    agentsDAO.getMandatory(infraName, agentId), configuration, true);
            agentDescription = KnownAgent.describeAgent(agent);
            KnownAgent.LogFetchDisabledReason disabledReason = infra.getLogFetchDisabledReason(agent);
            if (disabledReason != null) {
                throw ErrorContext.iaef("Log fetch is not available for agent %s on platform %s. %s",
                        agentDescription, infraName, disabledReason.message);
            }
        }
        BaseInteractionLogHandler handler = infra.createInteractionLogHandler(authCtx, agent);
        // Autowiring injects the handler's Spring dependencies before its validateConfiguration is
        // called.
        SpringUtils.getInstance().autowire(handler);
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw ErrorContext.iaef("Missing target dataset for agent %s on platform %s", agentDescription, infraName);
        }
        try {
            handler.validateConfiguration();
        } catch (Exception e) {
            // Security, authorization and interruption errors pass through unchanged so callers
            // can tell them apart; any other handler error is rewrapped with the agent and
            // platform named in the message.
            if (e instanceof DKUSecurityException || e instanceof UnauthorizedException
                    || e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                throw e;
            }
            throw ErrorContext.iaef("Invalid log fetch configuration for agent %s on platform %s: %s",
                    agentDescription, infraName, ExceptionUtils.getMessageWithCauses(e));
        }
        validateTargetDatasetAssignment(authCtx, agent.targetDatasetId, agentDescription);
    }

    /**
     * Returns null for a blank id, meaning there is nothing to check. Otherwise it requires
     * WRITE_CONF on the dataset's project before loading the dataset, fails if the dataset is
     * unknown, and finally runs the handler's static target-dataset validation, rewrapping errors
     * the same way validateConfiguration does.
     */
    public @Nullable Dataset validateTargetDatasetAssignment(@NonNull AuthCtx authCtx,
                                                             @Nullable String targetDatasetId,
                                                             @NonNull String agentDescription)
            throws Exception {
        if (StringUtils.isBlank(targetDatasetId)) {
            return null;
        }
        DatasetLocUtils.DatasetLoc datasetLoc =
                DatasetLocUtils.DatasetLoc.resolveFull(targetDatasetId).toDatasetLoc();
        Dataset targetDataset;
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            permissionsService.checkProjectPrivileges(
                    authCtx, datasetLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset serializedDataset = datasetsDAO.getOrNullUnsafe(datasetLoc);
            if (serializedDataset == null) {
                throw ErrorContext.iaef("Unknown Agent Management target dataset %s for agent %s",
                        targetDatasetId, agentDescription);
            }
            targetDataset = Dataset.fromSerialized(serializedDataset);
        }
        try {
            BaseInteractionLogHandler.validateTargetDataset(authCtx, targetDataset);
        } catch (Exception e) {
            if (e instanceof DKUSecurityException || e instanceof UnauthorizedException
                    || e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                throw e;
            }
            throw ErrorContext.iaef("Invalid Agent Management target dataset %s for agent %s: %s",
                    targetDatasetId, agentDescription, ExceptionUtils.getMessageWithCauses(e));
        }
        return targetDataset;
    }

    /**
     * Manual single-agent fetch with no scheduled batch, so a standalone batch is registered for
     * it.
     */
    public @NonNull FetchLaunch queueLogFetch(@NonNull AuthCtx owner, @NonNull String infraName,
                                              @NonNull String agentId) throws Exception {
        return queueLogFetch(owner, infraName, agentId, DamOperationTriggerType.MANUAL, null);
    }

    /**
     * Example: MANUAL, infra "prod", agent "Agent#1" gives "manual-log-fetch-prod-agent_1-"
     * followed by a random UUID, so each standalone fetch gets a unique batch.
     */
    private String buildStandaloneFetchBatchId(@NonNull DamOperationTriggerType triggerType,
                                               @NonNull String infraName, @NonNull String agentId) {
        return triggerType.name().toLowerCase(Locale.ROOT)
                + "-log-fetch-" + sanitizeFetchBatchIdSegment(infraName) + "-" + sanitizeFetchBatchIdSegment(agentId)
                + "-" + UUID.randomUUID();
    }

    private String buildBulkFetchBatchId(@NonNull DamOperationTriggerType triggerType,
                                         @NonNull String infraName) {
        return triggerType.name().toLowerCase(Locale.ROOT)
                + "-bulk-log-fetch-" + sanitizeFetchBatchIdSegment(infraName) + "-" + UUID.randomUUID();
    }

    private String sanitizeFetchBatchIdSegment(@NonNull String value) {
        // Lowercases with Locale.ROOT so the result does not depend on the default locale, then
        // collapses each run of other characters into one underscore; "My Infra/01" becomes
        // "my_infra_01".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
    }

    /**
     * First checks for a running fetch and attaches without validating. Otherwise it prepares the
     * configuration, reads infra and agent, and then inside the scheduler section checks again. It
     * registers a standalone batch when no batch id was given and queues the operation. A queueing
     * failure is recorded in the batch, and any failure of the section refreshes runtime status
     * before being rethrown.
     */
    public @NonNull FetchLaunch queueLogFetch(@NonNull AuthCtx owner, @NonNull String infraName,
                                              @NonNull String agentId,
                                              @NonNull DamOperationTriggerType triggerType,
                                              @Nullable String scheduledFetchBatchId) throws Exception {
        // Logs emitted by this thread while queueing are attached to the agent.
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId)) {
            FetchLaunch existing = miraSchedulerService.doSynchronizedOperation(() -> {
                DamLogFetchOperation current = miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agentId);
                // Attaching requires the operation's future history entry; getAttachedResponse
                // throws if it is missing.
                return current == null ? null : new FetchLaunch(current, getAttachedResponse(current), true);
            });
            if (existing != null) {
                return existing;
            }
            // Prepare the configuration before entering the scheduler's critical section.
            QueueConfiguration configuration = prepareQueueLogFetch(owner, infraName, agentId);
            AbstractMiraInfra infra;
            KnownAgent agent;
            try (var ignoredRead = transactionService.beginRead()) {
                infra = infrasDAO.getMandatoryUnsafe(infraName);
                agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            }
            FetchLaunch launch;
            try {
                launch = miraSchedulerService.doSynchronizedOperation(() -> {
                    DamLogFetchOperation current = miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agentId);
                    if (current != null) {
                        return new FetchLaunch(current, getAttachedResponse(current), true);
                    }
                    // A non-blank batch id from the caller is used as is and is not registered
                    // here; only standalone batches are registered by this method.
                    String fetchBatchId = scheduledFetchBatchId;
                    if (StringUtils.isBlank(fetchBatchId)) {
                        fetchBatchId = buildStandaloneFetchBatchId(triggerType, infraName, agentId);
                        agentFetchPostActionsService.registerFetchBatch(
                                fetchBatchId,
                                infra,
                                Map.of(agent, EnumSet.of(AgentFetchPostActionsService.FetchActionKind.LOG_FETCH)));
                    }
                    try {
                        return queueLogFetchUnderAdmission(owner, infraName, agentId, triggerType, fetchBatchId, configuration);
                    } catch (Exception e) {
                        // Closes this agent's entry in whichever batch was used, standalone or
                        // caller-supplied, before the error propagates.
                        agentFetchPostActionsService.recordFetchFailed(
                                fetchBatchId,
                                agentId,
                                AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                                ExceptionUtils.getMessageWithCauses(e));
                        throw e;
                    }
                });
            } catch (Exception e) {
                // Covers failures both from inside the section and from the section itself, so the
                // runtime status never stays stale after a failed queue attempt.
                runtimeStatusService.refreshStatus(infraName, agentId);
                throw e;
            }
            // Attached launches leave runtime status to the operation that already owns it.
            if (!launch.attachedToExistingOperation()) {
                updateRuntimeStatus(launch.operation());
            }
            return launch;
        }
    }

    /**
     * Values read during preparation so that queueLogFetchUnderAdmission, which runs inside the
     * scheduler section, needs no database transaction.
     */
    record QueueConfiguration(int maxParallelOperations, String infraDisplayName, String agentDescription) {
    }

    /**
     * Runs the full validateConfiguration, then rereads infra and agent in a fresh read
     * transaction and checks the disabled reason again before capturing the parallelism limit and
     * display strings. Any validation error propagates to the caller.
     */
    QueueConfiguration prepareQueueLogFetch(@NonNull AuthCtx owner, @NonNull String infraName,
                                            @NonNull String agentId)
            throws Exception {
        validateConfiguration(owner, infraName, agentId, null);
        try (var t = transactionService.beginRead()) {
            var infra = infrasDAO.getMandatoryUnsafe(infraName);
            var agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            var disabledReason = infra.getLogFetchDisabledReason(agent);
            if (disabledReason != null) {
                throw ErrorContext.iaef("Log fetch is not available for agent %s on platform %s. %s",
                        KnownAgent.describeAgent(agent), infraName, disabledReason.message);
            }
            return new QueueConfiguration(
                    infra.getMaxParallelOperations(), infra.getDisplayName(), KnownAgent.describeAgent(agent));
        }
    }

    /**
     * Both callers in this class invoke it inside the scheduler's critical section. It checks the
     * registry once more, applies the infra's concurrency limit, creates the queued operation and
     * starts its future. If the future cannot start, the operation is failed and completed before
     * the error is rethrown.
     */
    @NonNull FetchLaunch queueLogFetchUnderAdmission(@NonNull AuthCtx owner, @NonNull String infraName,
                                                     @NonNull String agentId,
                                                     @NonNull DamOperationTriggerType triggerType,
                                                     @Nullable String scheduledFetchBatchId,
                                                     QueueConfiguration configuration) throws Exception {
        logger.infoV("Received %s Agent Management log fetch request for %s/%s", triggerType, infraName, agentId);
        DamLogFetchOperation currentOperation = miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agentId);
        if (currentOperation != null) {
            logger.infoV("Log fetch request for %s/%s attached to existing operation %s",
                    infraName, agentId, currentOperation.operationId);
            return new FetchLaunch(currentOperation, getAttachedResponse(currentOperation), true);
        }
        int maxParallelOperations = configuration.maxParallelOperations();
        String infraDisplayName = configuration.infraDisplayName();
        String agentDescription = configuration.agentDescription();
        // The infra limit is updated before the operation exists, so the slot that LogFetchThread
        // later acquires uses the current parallelism setting.
        miraExecutionConcurrencyService.updateInfraConcurrency(infraName, maxParallelOperations);
        DamLogFetchOperation operation = miraOperationsRegistry.createQueuedLogFetchOperation(
                owner, infraName, agentId, triggerType, scheduledFetchBatchId);
        operation.infraDisplayName = infraDisplayName;
        logger.infoV("Queued Agent Management log fetch operation %s for agent %s on infra %s",
                operation.operationId, agentDescription, infraName);
        FutureResponse<Void> response;
        try {
            response = futureHistoryService.startLocalFuture(operation.futureHistoryKey,
                    new LogFetchThread(owner, infraName, agentId, operation, maxParallelOperations));
        } catch (Exception e) {
            logger.errorV(e, "Failed to start Agent Management log fetch operation %s for agent %s on infra %s",
                    operation.operationId, agentDescription, infraName);
            // Failing and then completing the operation is the same pair used below when no job id
            // comes back, so a start failure never leaves a queued operation behind.
            miraOperationsRegistry.failOperation(operation, "Log fetch failed to start: "
                    + ExceptionUtils.getMessageWithCauses(e));
            miraOperationsRegistry.completeOperation(operation);
            throw e;
        }
        if (!response.hasResult) {
            // A response with neither a result nor a job id is treated as a failure to start.
            if (response.jobId == null) {
                miraOperationsRegistry.failOperation(operation, "Log fetch failed to start");
                miraOperationsRegistry.completeOperation(operation);
                throw new IllegalStateException("Log fetch failed to start");
            }
            // Only an asynchronous submission is enriched here, marked as not attached; a
            // synchronously completed response is returned as produced.
            response = enrichResponse(response, operation, false);
            logger.infoV("Submitted Agent Management log fetch operation %s as future job %s",
                    operation.operationId, response.jobId);
        } else {
            logger.infoV("Agent Management log fetch operation %s completed synchronously", operation.operationId);
        }
        return new FetchLaunch(operation, response, false);
    }

    /**
     * Result of a queue attempt: the operation that now owns the agent's fetch, the future
     * response to show, and whether it was an existing operation instead of a new one.
     */
    public record FetchLaunch(@NonNull DamLogFetchOperation operation,
                              @NonNull FutureResponse<Void> response,
                              boolean attachedToExistingOperation) {
    }

    /**
     * Future body run once per queued operation; it keeps the infra parallelism limit read at
     * queue time so the slot acquisition uses the same value.
     */
    class LogFetchThread extends FutureHistoryService.HistoryFutureThread<Void> {
        private final @NonNull String infraName;
        private final @NonNull String agentId;
        private final @NonNull DamLogFetchOperation operation;
        private final int maxParallelOperations;

        public LogFetchThread(@NonNull AuthCtx owner, @NonNull String infraName, @NonNull String agentId,
                              @NonNull DamLogFetchOperation operation, int maxParallelOperations) {
            super(owner);
            this.infraName = infraName;
            this.agentId = agentId;
            this.operation = operation;
            this.maxParallelOperations = maxParallelOperations;
        }

        /**
         * Steps in order: acquire an infra execution slot, mark the operation running and validate
         * again, take the target dataset write lock, fetch and write, then finalize and write the
         * report. The slot is released in the inner finally, the lock by its try-with-resources,
         * and completeOperation runs in the outer finally on every path.
         */
        @Override
        public Void compute() throws Exception {
            // Logs emitted while the fetch executes are attached to the agent.
            try (var ignored = miraLogsService.appendCurrentThreadLogs(infraName, agentId);
                 var progressState = FutureProgress.pushAutoCloseableState(
                         "Fetching interaction logs", LOG_FETCH_PROGRESS_STEP_COUNT, FutureProgressState.StateUnit.NONE)) {
                AutoCloseableLock executionSlot = null;
                KnownAgent agent = null;
                // Starts as an empty result so the finally block can still write a terminal report
                // when the failure happens before any fetching.
                DamDatasetFetchResult result = new DamDatasetFetchResult();
                try {
                    long executionSlotWaitStartedAtNanos = System.nanoTime();
                    logger.infoV("Waiting for an execution slot for Agent Management log fetch operation %s on infra %s",
                            operation.operationId, infraName);
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Waiting for execution slot")) {
                        // Blocks until the infra allows another operation; the slot is held for
                        // the whole fetch and closed in the finally block.
                        executionSlot = miraExecutionConcurrencyService.acquireInfraExecutionSlot(
                                infraName, maxParallelOperations
                        );
                    }
                    progressState.set(1.0);
                    logger.debugV("Acquired an execution slot for Agent Management log fetch operation %s on infra %s after %d ms",
                            operation.operationId, infraName,
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - executionSlotWaitStartedAtNanos)
                    );

                    AbstractMiraInfra infra;
                    SerializedDataset serializedTargetDataset;
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Preparing log fetch")) {
                        miraOperationsRegistry.markOperationRunning(operation);
                        updateRuntimeStatus(operation);
                        logger.infoV("Starting Agent Management log fetch operation %s for %s/%s",
                                operation.operationId, infraName, agentId);
                        // Validated again at run time because the agent, infra or target dataset
                        // may have changed while the operation was queued.
                        validateConfiguration(getOwner(), infraName, agentId, null);
                        try (var t = transactionService.beginRead()) {
                            infra = infrasDAO.getMandatoryUnsafe(infraName);
                            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                            KnownAgent.LogFetchDisabledReason disabledReason =
                                    infra.getLogFetchDisabledReason(agent);
                            if (disabledReason != null) {
                                throw ErrorContext.iaef(
                                        "Log fetch is not available for agent %s on platform %s. %s",
                                        KnownAgent.describeAgent(agent), infraName, disabledReason.message);
                            }
                            if (StringUtils.isBlank(agent.targetDatasetId)) {
                                throw ErrorContext.iaef("Missing target dataset for agent %s on platform %s",
                                        KnownAgent.describeAgent(agent), infraName);
                            }
                            DatasetLocUtils.DatasetLoc datasetLoc =
                                    DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId).toDatasetLoc();
                            serializedTargetDataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);
                        }
                    }
                    progressState.set(2.0);

                    DSSAuthCtx owner = getOwner();
                    long datasetLockWaitStartedAtNanos = System.nanoTime();
                    logger.debugV("Waiting for target dataset write lock for Agent Management log fetch operation %s on dataset %s",
                            operation.operationId, agent.targetDatasetId);

                    AutoCloseableLock datasetWriteLock;
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Waiting for target dataset access")) {
                        // Acquired outside the try so that waiting for the lock is not covered by
                        // the lock's close. Fetches for agents sharing a target dataset wait on
                        // each other here, which is the case warnAboutSequentialLogFetches
                        // reports.
                        datasetWriteLock = datasetAccessCoordinationService.acquireWriteLockInterruptibly(serializedTargetDataset);
                    }
                    try (datasetWriteLock) {
                        logger.debugV("Acquired target dataset write lock for Agent Management log fetch operation %s on dataset %s after %d ms",
                                operation.operationId, agent.targetDatasetId,
                                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - datasetLockWaitStartedAtNanos)
                        );
                        progressState.set(3.0);
                        try (var telemetryProgress = FutureProgress.pushAutoCloseableState(
                                "Processing interaction logs",
                                -1.0,
                                FutureProgressState.StateUnit.RECORDS
                        )) {
                            // The handler reports record progress through the listener that
                            // runAndWriteLogFetch wires to this progress state.
                            result = runAndWriteLogFetch(owner, infra, agent, telemetryProgress);
                        }
                    }
                    logger.debugV("Released target dataset write lock for Agent Management log fetch operation %s on dataset %s",
                            operation.operationId, agent.targetDatasetId);

                    progressState.set(4.0);
                    try (var ignoredState = FutureProgress.pushAutoCloseableState("Finalizing log fetch")) {
                        // The indexing outcome is logged before the abort check, so it appears
                        // even for an aborted run.
                        lightLogIndexingService.logIndexingOutcomeAfterInteractionLogsIngestion(infraName, agentId, result);
                        // An abort after the write goes down the InterruptedException path, so the
                        // batch records a failure and recordFetchDone is never reached.
                        if (isAborted()) {
                            throw new InterruptedException("Log fetch aborted");
                        }
                        agentFetchPostActionsService.recordFetchDone(
                                infra,
                                agent,
                                AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                                serializedTargetDataset,
                                result,
                                operation);
                        // Warnings may have been added by updateLogFetchResult inside
                        // runAndWriteLogFetch, and any warning downgrades the status to
                        // FINISHED_WITH_WARNINGS.
                        operation.status = result.warnings.isEmpty()
                                ? DamOperationStatus.FINISHED
                                : DamOperationStatus.FINISHED_WITH_WARNINGS;
                        // The finally block writes another report only while operation.reportPath
                        // is still blank.
                        String reportPath = miraOperationArtifactsService.writeLogFetchResult(operation, result);
                        progressState.set(5.0);
                        miraOperationsRegistry.finishLogFetchOperation(operation, reportPath);
                    }
                    logger.infoV("Completed Agent Management log fetch operation %s for %s/%s",
                            operation.operationId, infraName, agentId);
                    return null;
                } catch (InterruptedException e) {
                    abortLogFetchOperation(infraName, agentId, operation, e);
                    throw e;
                } catch (LogFetchException e) {
                    // Uses the partial result carried by the exception so the indexing log and the
                    // terminal report show rows written before the failure.
                    result = e.result();
                    lightLogIndexingService.logIndexingOutcomeAfterInteractionLogsIngestion(infraName, agentId, result);
                    failLogFetchOperation(infraName, agentId, operation, e);
                    throw e;
                } catch (Exception e) {
                    failLogFetchOperation(infraName, agentId, operation, e);
                    throw e;
                } finally {
                    // A failed run may reach this point with agent still null, which
                    // updateLogFetchResult accepts. Report write errors are only logged so that
                    // the original exception, if any, is the one that propagates.
                    if (StringUtils.isBlank(operation.reportPath)) {
                        // No report was written yet: persist one for the terminal state.
                        try {
                            updateLogFetchResult(agent, result);
                            String reportPath = miraOperationArtifactsService.writeLogFetchResult(operation, result);
                            miraOperationsRegistry.attachLogFetchReportPath(operation, reportPath);
                        } catch (Exception writeError) {
                            logger.errorV(writeError, "Failed to persist terminal Agent Management log fetch report for %s/%s/%s",
                                    infraName, agentId, operation.operationId);
                        }
                    }
                    // The slot is null when acquiring it failed or was interrupted, and then there
                    // is nothing to release.
                    if (executionSlot != null) {
                        executionSlot.close();
                    }
                    // Runs on success and failure alike, after the status has reached its terminal
                    // value.
                    updateRuntimeStatus(operation);
                }
            } finally {
                // Outermost finally, so the registry is told the operation is complete even if
                // pushing or closing a progress state fails.
                miraOperationsRegistry.completeOperation(operation);
            }
        }

        /**
         * Recomputed on each call, so the payload always shows the operation's current status.
         */
        @Override
        public @NonNull FuturePayload getPayload() {
            return buildFetchPayload(operation)
                    .withExtra("operationStatus", operation.status.name());
        }
    }

    /**
     * Display name prefers the infra display name and falls back to the infra name when it is
     * blank, for example "Fetch Agent Management logs for prod/agent1".
     */
    private @NonNull FuturePayload buildFetchPayload(@NonNull DamLogFetchOperation operation) {
        return FuturePayload.newSimple(
                        "mira_log_fetch",
                        "Fetch Agent Management logs for " + StringUtils.defaultIfBlank(operation.infraDisplayName, operation.infraName) + "/" + operation.agentId
                )
                .withExtra("infraName", operation.infraName)
                .withExtra("agentId", operation.agentId)
                .withExtra("operationId", operation.operationId);
    }

    /**
     * Stamps the target dataset id when the agent is known. Warnings are added only if at least
     * one write statistic is non-null, so a run that failed before writing gets none.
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
     * Adds one warning each for rejected rows, unavailable indexing, traces that were not indexed,
     * and an index that was not committed after write activity. Unavailable indexing returns early
     * and hides the last two. Example: rejected 1, written 10, not indexed 2, available null,
     * committed false gives "1 dataset row was rejected…", "2 traces could not be indexed…" and
     * "The indexed log database could not be updated.".
     */
    private void addFetchResultWarnings(@NonNull DamDatasetFetchResult result) {
        if (longValue(result.datasetRowsRejectedCount) > 0L) {
            boolean oneRowRejected = longValue(result.datasetRowsRejectedCount) == 1L;
            addLocalizedWarningIfAbsent(result,
                    result.datasetRowsRejectedCount + (oneRowRejected
                            ? " dataset row was" : " dataset rows were")
                            + " rejected by the target dataset writer.",
                    "MIRA.OPERATION.DATASET_ROWS_REJECTED",
                    "{{count}} dataset {{count == '1' ? 'row was' : 'rows were'}} rejected by the target dataset writer.",
                    Map.of("count", String.valueOf(result.datasetRowsRejectedCount)));
        }
        // Only an explicit false counts; a null availability falls through to the later checks.
        if (Boolean.FALSE.equals(result.lightLogsIndexingAvailable)) {
            String warning = "Light-log indexing was unavailable. No rows were inserted into the index.";
            addLocalizedWarningIfAbsent(result, warning, "MIRA.OPERATION.LIGHT_LOG_INDEX_UNAVAILABLE", warning, Map.of());
            return;
        }
        if (longValue(result.lightLogsNotIndexedCount) > 0L) {
            addLocalizedWarningIfAbsent(result, traceCount(result.lightLogsNotIndexedCount)
                            + " could not be indexed in the log database.",
                    "MIRA.OPERATION.LOG_ROWS_NOT_INDEXED",
                    "{{count}} {{count == '1' ? 'trace' : 'traces'}} could not be indexed in the log database.",
                    Map.of("count", String.valueOf(result.lightLogsNotIndexedCount)));
        }
        // A null commit flag counts as not committed, so any write activity without an explicit
        // true produces the warning.
        if (hasLightLogIndexWriteActivity(result) && !Boolean.TRUE.equals(result.lightLogsIndexCommitted)) {
            String warning = "The indexed log database could not be updated.";
            addLocalizedWarningIfAbsent(result, warning, "MIRA.OPERATION.LOG_INDEX_UPDATE_FAILED", warning, Map.of());
        }
    }

    /**
     * Matches exact text, which keeps repeated updateLogFetchResult calls on the same result, for
     * example in runAndWriteLogFetch and then in the finally block, from adding duplicates.
     */
    private void addWarningIfAbsent(@NonNull DamDatasetFetchResult result, @NonNull String warning) {
        if (!result.warnings.contains(warning)) {
            result.warnings.add(warning);
        }
    }

    private void addLocalizedWarningIfAbsent(@NonNull DamDatasetFetchResult result,
                                             @NonNull String warning,
                                             @NonNull String key,
                                             @NonNull String englishDefault,
                                             @NonNull Map<String, String> arguments) {
        addWarningIfAbsent(result, warning);
        // Stores the message key, English template and arguments next to the plain warning text.
        result.registerLocalizedMessage(warning, key, englishDefault, arguments);
    }

    /**
     * True as soon as any statistic was reported, even a zero count or a false flag.
     */
    private boolean hasAnyWriteStat(@NonNull DamDatasetFetchResult result) {
        return result.datasetRowsWrittenCount != null
                || result.datasetRowsRejectedCount != null
                || result.lightLogsUpsertedCount != null
                || result.lightLogsNotIndexedCount != null
                || result.lightLogsIndexingAvailable != null
                || result.lightLogsIndexCommitted != null;
    }

    /**
     * Positive rows written, upserted or not indexed count as activity that should have reached
     * the index.
     */
    private boolean hasLightLogIndexWriteActivity(@NonNull DamDatasetFetchResult result) {
        return longValue(result.datasetRowsWrittenCount) > 0L
                || longValue(result.lightLogsUpsertedCount) > 0L
                || longValue(result.lightLogsNotIndexedCount) > 0L;
    }

    /**
     * Also counts rejected rows; runAndWriteLogFetch uses it to decide whether a failed fetch
     * keeps its partial result.
     */
    private boolean hasAnyWriteActivity(@NonNull DamDatasetFetchResult result) {
        return hasLightLogIndexWriteActivity(result)
                || longValue(result.datasetRowsRejectedCount) > 0L;
    }

    /**
     * Treats a missing count as zero so the comparisons above need no null checks.
     */
    private long longValue(@Nullable Long value) {
        return value == null ? 0L : value.longValue();
    }

    /**
     * Example: 1 gives "1 trace", while null or 0 gives "0 traces".
     */
    private String traceCount(@Nullable Long value) {
        long count = longValue(value);
        return count + (count == 1L ? " trace" : " traces");
    }

    /**
     * Closes the agent's entry in the operation's batch before marking the operation aborted.
     */
    private void abortLogFetchOperation(@NonNull String infraName, @NonNull String agentId,
                                        @NonNull DamLogFetchOperation operation,
                                        @NonNull InterruptedException e) {
        logger.warnV(e, "Agent Management log fetch operation %s for %s/%s was interrupted",
                operation.operationId, infraName, agentId);
        agentFetchPostActionsService.recordFetchFailed(
                operation.scheduledFetchBatchId,
                agentId,
                AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                ExceptionUtils.getMessageWithCauses(e));
        miraOperationsRegistry.abortOperation(operation, "Log fetch aborted");
    }

    private void abortInvalidatedLogFetchOperation(@NonNull String infraName, @NonNull String agentId,
                                                   @NonNull DamLogFetchOperation operation) {
        logger.warnV("Agent Management log fetch operation %s for %s/%s was invalidated",
                operation.operationId, infraName, agentId);
        agentFetchPostActionsService.recordFetchFailed(
                operation.scheduledFetchBatchId,
                agentId,
                AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                "Log fetch was invalidated because its agent was reset or deleted");
        miraOperationsRegistry.abortOperation(operation,
                "Log fetch invalidated because its agent was reset or deleted");
    }

    /**
     * The full message with causes is used both in the batch failure record and in the operation's
     * failure text.
     */
    private void failLogFetchOperation(@NonNull String infraName, @NonNull String agentId,
                                       @NonNull DamLogFetchOperation operation,
                                       @NonNull Exception e) {
        String errorMessage = ExceptionUtils.getMessageWithCauses(e);
        logger.errorV(e, "Agent Management log fetch operation %s for %s/%s failed: %s",
                operation.operationId, infraName, agentId, errorMessage);
        agentFetchPostActionsService.recordFetchFailed(
                operation.scheduledFetchBatchId,
                agentId,
                AgentFetchPostActionsService.FetchActionKind.LOG_FETCH,
                ExceptionUtils.getMessageWithCauses(e));
        miraOperationsRegistry.failOperation(operation, "Log fetch failed: " + errorMessage);
    }

    /**
     * Uses the most advanced timestamp that is set: for queued 100, start 150 and end 0, it sends
     * 150.
     */
    void updateRuntimeStatus(@NonNull DamLogFetchOperation operation) {
        long timestamp = operation.endTimestamp > 0L
                ? operation.endTimestamp
                : (operation.startTimestamp > 0L ? operation.startTimestamp : operation.queuedTimestamp);
        runtimeStatusService.updateLogFetchStatus(operation.infraName, operation.agentId, operation.status, timestamp);
    }

    /**
     * Carries the partial fetch result of a fetch that failed after writing data, with the cause's
     * full message as its own message.
     */
    private static final class LogFetchException extends Exception {
        private final DamDatasetFetchResult result;

        private LogFetchException(@NonNull Exception cause, @NonNull DamDatasetFetchResult result) {
            super(ExceptionUtils.getMessageWithCauses(cause), cause);
            this.result = result;
        }

        private DamDatasetFetchResult result() {
            return result;
        }
    }

    /**
     * A new handler is created and autowired for each run, and its processed-log listener drives
     * the records progress state. On success the result gets its dataset id and warnings. On
     * failure the handler's partial result is wrapped in a LogFetchException only if rows were
     * written, rejected or indexed; otherwise the original error propagates.
     */
    private DamDatasetFetchResult runAndWriteLogFetch(@NonNull AuthCtx owner, @NonNull AbstractMiraInfra infra,
                                                      @NonNull KnownAgent agent,
                                                      FutureProgress.@NonNull AutocloseableFutureProgressState telemetryProgress)
            throws Exception {
        BaseInteractionLogHandler fetcher = infra.createInteractionLogHandler(owner, agent);
        SpringUtils.getInstance().autowire(fetcher);
        fetcher.setInteractionLogProcessedListener(telemetryProgress::set);
        long fetchStartedAtNanos = System.nanoTime();
        logger.debugV("Invoking Agent Management log fetcher %s for %s/%s",
                fetcher.getClass().getSimpleName(), infra.name, agent.id);
        try {
            DamDatasetFetchResult result = fetcher.fetchAndWrite();
            updateLogFetchResult(agent, result);
            logger.debugV("Agent Management log fetcher %s returned for %s/%s after %d ms",
                    fetcher.getClass().getSimpleName(), infra.name, agent.id,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - fetchStartedAtNanos)
            );
            return result;
        } catch (InterruptedException e) {
            // Restore the interrupt flag before rethrowing.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            // The handler's partial result gets the same dataset id and warning treatment as a
            // successful one before the write-activity check.
            DamDatasetFetchResult result = fetcher.getFetchResult();
            updateLogFetchResult(agent, result);
            if (hasAnyWriteActivity(result)) {
                throw new LogFetchException(e, result);
            }
            throw e;
        }
    }

    /**
     * Builds the response for an attach from the operation's last future history response and
     * throws if no history entry or response exists.
     */
    private @NonNull FutureResponse<Void> getAttachedResponse(@NonNull DamLogFetchOperation operation) {
        var item = futureHistoryService.getExactMatchOrNull(operation.futureHistoryKey);
        if (item == null || item.lastResponse == null) {
            throw new IllegalStateException("Missing Agent Management future history for log fetch operation " + operation.operationId);
        }
        // Deep-copied so that the enrichment below does not change the response stored in history.
        FutureResponse<Void> response = (FutureResponse) JSON.deepCopy(item.lastResponse);
        return enrichResponse(response, operation, true);
    }

    /**
     * Overwrites the payload with the fetch payload plus the attach flag and current status, and
     * fills jobDisplayName from the payload only when it is blank.
     */
    private @NonNull FutureResponse<Void> enrichResponse(@NonNull FutureResponse<Void> response,
                                                         @NonNull DamLogFetchOperation operation,
                                                         boolean attachedToExistingOperation) {
        response.payload = buildFetchPayload(operation)
                .withExtra("attachedToExistingOperation", attachedToExistingOperation)
                .withExtra("operationStatus", operation.status.name());
        if (StringUtils.isBlank(response.jobDisplayName)) {
            response.jobDisplayName = response.payload.displayName;
        }
        return response;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.log-fetch");
}
