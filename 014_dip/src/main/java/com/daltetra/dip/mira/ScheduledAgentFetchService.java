/*
 * Runs one scheduled telemetry round for an infra, in three stages. First it reads the infra and
 * its agents in a read transaction to decide which agents get a log fetch, an operational metrics
 * fetch or both. Next it prepares each fetch's configuration outside the scheduler lock. Finally,
 * inside miraSchedulerService.doSynchronizedOperation, it drops agents that already have a planned
 * kind running, registers the rest as one batch with agentFetchPostActionsService and queues each
 * fetch under that batch id. Every preparation or queue failure is recorded as a failed fetch of
 * that batch, and runtime statuses are updated only after the synchronized block returns.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.AgentFetchPostActionsService.FetchActionKind;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduledAgentFetchService {

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraLogsService miraLogsService;
    @Autowired private LogFetchService logFetchService;
    @Autowired private OperationalMetricsFetchService operationalMetricsFetchService;
    @Autowired private AgentFetchPostActionsService agentFetchPostActionsService;
    @Autowired private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired private MiraSchedulerService miraSchedulerService;
    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private MiraScheduledRunAsService scheduledRunAsService;

    public void triggerScheduledFetches(@NonNull String infraName) throws Exception {
        // Logs written by this thread during the run are also appended to the infra's logs, and
        // the scope closes on every return path, including the early skips.
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            ScheduledFetchPlan scheduledFetchPlan = buildFetchPlan(infraName);
            // Empty means no agent got any fetch kind. This includes infras with periodic fetch
            // disabled or unsupported, because buildFetchPlan then returns a plan with no agents.
            if (scheduledFetchPlan.isEmpty()) {
                logger.debugV(
                    "Skipping scheduled Agent Management telemetry for infra %s: no agent telemetry sources are enabled",
                    infraName
                );
                return;
            }

            // Counts are per kind, so an agent planned for both kinds adds one to each count.
            logger.infoV(
                "Triggering scheduled Agent Management telemetry for infra %s: logFetch=%d, operationalMetrics=%d",
                infraName,
                scheduledFetchPlan.count(FetchActionKind.LOG_FETCH),
                scheduledFetchPlan.count(FetchActionKind.OPERATIONAL_METRICS)
            );

            // A non-null reason skips the whole round before any transaction is opened, so nothing
            // is registered, prepared or queued.
            String missingRunAsUserSkipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(
                scheduledFetchPlan.infra,
                scheduledFetchPlan.infra.runAsUserLogin,
                "scheduled agent telemetry"
            );
            if (missingRunAsUserSkipReason != null) {
                logger.warnV(
                    "Skipping scheduled Agent Management telemetry for infra %s: %s",
                    infraName,
                    missingRunAsUserSkipReason
                );
                return;
            }

            // The owner is resolved inside this read transaction and then reused after it closes,
            // for preparing and queueing every fetch of the round.
            DSSAuthCtx owner;
            try (Transaction readTx = transactionService.beginRead()) {
                owner = scheduledRunAsService.resolveRunAsUser(
                    scheduledFetchPlan.infra,
                    scheduledFetchPlan.infra.runAsUserLogin,
                    "periodic fetch"
                );

                // Only agents planned for a log fetch are collected, so the sequential-fetch
                // warning covers just those.
                List<KnownAgent> logFetchAgents = new ArrayList<>();
                for (AgentFetchPlan agentPlan : scheduledFetchPlan.agentPlans()) {
                    if (agentPlan.fetchActionKinds.contains(FetchActionKind.LOG_FETCH)) {
                        logFetchAgents.add(agentPlan.agent);
                    }
                }
                logFetchService.warnAboutSequentialLogFetches(infraName, logFetchAgents);
            }

            // One id per round, shared by batch registration, every queue call and every failure
            // record so they all refer to the same batch.
            String scheduledFetchBatchId = buildScheduledFetchBatchId(infraName);
            
            // Prepare the fetch configurations before entering the synchronized operation
            Map<String, Map<FetchActionKind, Object>> configurations = new LinkedHashMap<>();
            // Preparation errors are kept rather than thrown, so one failing agent does not stop
            // the others. Every planned agent gets an entry in both maps, even when it is empty,
            // and the synchronized block relies on that when it calls get on them without a null
            // check.
            Map<String, Map<FetchActionKind, Exception>> preparationErrors = new LinkedHashMap<>();
            for (AgentFetchPlan plan : scheduledFetchPlan.agentPlans()) {
                Map<FetchActionKind, Object> agentConfigurations = new EnumMap<>(FetchActionKind.class);
                Map<FetchActionKind, Exception> agentErrors = new EnumMap<>(FetchActionKind.class);
                configurations.put(plan.agent.id, agentConfigurations);
                preparationErrors.put(plan.agent.id, agentErrors);

                for (FetchActionKind fetchActionKind : plan.fetchActionKinds) {
                    try {
                        // The configuration's type depends on the kind and is cast back to the
                        // matching QueueConfiguration in queueFetchUnderAdmission; only the log
                        // fetch preparation takes the owner.
                        Object configuration =
                            switch (fetchActionKind) {
                                case LOG_FETCH ->
                                    logFetchService.prepareQueueLogFetch(
                                        owner,
                                        infraName,
                                        plan.agent.id
                                    );
                                case OPERATIONAL_METRICS ->
                                    operationalMetricsFetchService.prepareQueueOperationalMetricsFetch(
                                        infraName,
                                        plan.agent.id
                                    );
                            }
                        ;
                        agentConfigurations.put(fetchActionKind, configuration);
                    } catch (Exception ex) {
                        // A failed kind gets no configuration entry; its error is rethrown later
                        // under the lock so it is recorded against the registered batch.
                        agentErrors.put(fetchActionKind, ex);
                    }
                }
            }

            // Synchronizing everything
            final List<DamLogFetchOperation> queuedLogOperations = new ArrayList<>();
            // Both collections are filled inside the lambda and read after it returns.
            // failedAgentIds is a set, so an agent with several failures is refreshed once.
            final Set<String> failedAgentIds = new LinkedHashSet<>();
            // The running-fetch check, the batch registration and the queue calls all happen
            // inside this one synchronized operation.
            miraSchedulerService.doSynchronizedOperation(() -> {
                List<AgentFetchPlan> fetchableAgentPlans = new ArrayList<>();
                for (AgentFetchPlan agentPlan : scheduledFetchPlan.agentPlans()) {
                    // An agent is excluded as a whole when any of its planned kinds is already
                    // running, even if its other kind is idle. Excluded agents are neither
                    // registered in the batch nor refreshed afterwards.
                    String blockingFetchDescription = getBlockingFetchDescription(infraName, agentPlan);
                    if (blockingFetchDescription != null) {
                        logger.infoV(
                            "Excluding %s/%s from scheduled telemetry batch %s: %s",
                            infraName,
                            agentPlan.agent.id,
                            scheduledFetchBatchId,
                            blockingFetchDescription
                        );
                        continue;
                    }
                    fetchableAgentPlans.add(agentPlan);
                }

                // If every agent was excluded, no batch is registered and nothing is queued.
                if (fetchableAgentPlans.isEmpty()) {
                    return null;
                }

                Map<KnownAgent, Set<FetchActionKind>> expectedFetchesByAgent = new LinkedHashMap<>();
                fetchableAgentPlans.forEach(agentPlan ->
                    expectedFetchesByAgent.put(agentPlan.agent, agentPlan.fetchActionKinds)
                );
                // Registration lists all expected fetches before any is queued, so each later
                // success or failure can be matched to this batch.
                agentFetchPostActionsService.registerFetchBatch(scheduledFetchBatchId, scheduledFetchPlan.infra, expectedFetchesByAgent);

                for (AgentFetchPlan agentPlan : fetchableAgentPlans) {
                    // Reset for each agent. Once one kind fails, the agent's remaining kinds are
                    // recorded as failed without being tried. For example, if the first kind in
                    // ordinal order fails, the second is recorded as skipped.
                    boolean batchQueueFailed = false;
                    for (FetchActionKind fetchActionKind : agentPlan.fetchActionKinds) {
                        if (batchQueueFailed) {
                            agentFetchPostActionsService.recordFetchFailed(
                                scheduledFetchBatchId,
                                agentPlan.agent.id,
                                fetchActionKind,
                                "Skipped because another source fetch in scheduled batch " + scheduledFetchBatchId + " failed to queue"
                            );
                            continue;
                        }

                        try {
                            // Rethrowing the stored preparation error sends it through the same
                            // catch as a queue failure, so it is recorded in the batch and marks
                            // the agent failed.
                            Exception preparationError = preparationErrors.get(agentPlan.agent.id).get(fetchActionKind);
                            if (preparationError != null) {
                                throw preparationError;
                            }

                            // Only log fetches return an operation; operational metrics return
                            // null, so only log operations get a runtime status update later.
                            DamLogFetchOperation queuedLog =
                                queueFetchUnderAdmission(
                                    owner,
                                    infraName,
                                    agentPlan.agent.id,
                                    fetchActionKind,
                                    scheduledFetchBatchId,
                                    configurations.get(agentPlan.agent.id).get(fetchActionKind)
                                );
                            if (queuedLog != null) {
                                queuedLogOperations.add(queuedLog);
                            }
                        } catch (Exception ex) {
                            // The failure message recorded in the batch includes the exception's
                            // causes; the warning log keeps the full exception.
                            failedAgentIds.add(agentPlan.agent.id);
                            agentFetchPostActionsService.recordFetchFailed(
                                scheduledFetchBatchId,
                                agentPlan.agent.id,
                                fetchActionKind,
                                ExceptionUtils.getMessageWithCauses(ex)
                            );
                            logger.warnV(
                                ex,
                                "Failed to add scheduled %s fetch for %s/%s to queue",
                                fetchActionKind,
                                infraName,
                                agentPlan.agent.id
                            );
                            batchQueueFailed = true;
                        }
                    }
                }
                return null;
            });

            // These run after the synchronized block, outside the scheduler's synchronization.
            // Queued log operations update their status from the operation, while agents with any
            // failure get a full status refresh.
            queuedLogOperations.forEach(logFetchService::updateRuntimeStatus);
            failedAgentIds.forEach(agentId -> runtimeStatusService.refreshStatus(infraName, agentId));
        }
    }

    /**
     * Checks the planned kinds in EnumSet (ordinal) order and returns the description for the
     * first kind that already has a current operation, or null when none is running.
     */
    private @Nullable String getBlockingFetchDescription(
        @NonNull String infraName,
        @NonNull AgentFetchPlan agentPlan
    ) {
        for (FetchActionKind fetchActionKind : agentPlan.fetchActionKinds) {
            String blockingFetchDescription = getBlockingFetchDescriptionForFetchAction(infraName, agentPlan.agent.id, fetchActionKind);
            if (blockingFetchDescription != null) {
                return blockingFetchDescription;
            }
        }
        return null;
    }

    /**
     * Asks the registry for the agent's current operation of the matching kind; a null operation
     * means nothing of that kind is running.
     */
    private @Nullable String getBlockingFetchDescriptionForFetchAction(
        @NonNull String infraName,
        @NonNull String agentId,
        FetchActionKind fetchActionKind
    ) {
        return switch (fetchActionKind) {
            case LOG_FETCH -> {
                DamLogFetchOperation operation = miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agentId);
                yield operation == null
                    ? null
                    : "Log fetch already running as operation " + operation.operationId;
            }
            case OPERATIONAL_METRICS -> {
                DamOperationalMetricsFetchOperation operation =
                    miraOperationsRegistry.getCurrentOperationalMetricsFetchOperation(infraName, agentId);
                yield operation == null
                    ? null
                    : "operational metrics fetch already running as operation " + operation.operationId;
            }
        };
    }

    /**
     * Queues one fetch with trigger type AUTOMATIC under the batch id, using the configuration
     * prepared for the same kind. If the service attaches to an existing operation instead of
     * starting one, this throws, so the caller records that fetch as failed in the batch. It
     * returns the new log operation for log fetches and null for operational metrics.
     */
    private @Nullable DamLogFetchOperation queueFetchUnderAdmission(
        @NonNull DSSAuthCtx owner,
        @NonNull String infraName,
        @NonNull String agentId,
        @NonNull FetchActionKind fetchActionKind,
        @NonNull String scheduledFetchBatchId,
        Object configuration
    ) throws Exception {
        return switch (fetchActionKind) {
            case LOG_FETCH -> {
                LogFetchService.FetchLaunch logFetchLaunch = logFetchService.queueLogFetchUnderAdmission(
                    owner,
                    infraName,
                    agentId,
                    DamOperationTriggerType.AUTOMATIC,
                    scheduledFetchBatchId,
                    (LogFetchService.QueueConfiguration) configuration
                );
                if (logFetchLaunch.attachedToExistingOperation()) {
                    throw ErrorContext.isef(
                        "Log fetch already running as operation %s for scheduled telemetry batch %s",
                        logFetchLaunch.operation().operationId,
                        scheduledFetchBatchId
                    );
                }
                yield logFetchLaunch.operation();
            }
            case OPERATIONAL_METRICS -> {
                OperationalMetricsFetchService.FetchLaunch operationalMetricsLaunch =
                    operationalMetricsFetchService.queueOperationalMetricsFetchUnderAdmission(
                        owner,
                        infraName,
                        agentId,
                        DamOperationTriggerType.AUTOMATIC,
                        scheduledFetchBatchId,
                        (OperationalMetricsFetchService.QueueConfiguration) configuration
                    );
                if (operationalMetricsLaunch.attachedToExistingOperation()) {
                    throw ErrorContext.isef(
                        "operational metrics fetch already running as operation %s for scheduled telemetry batch %s",
                        operationalMetricsLaunch.operation().operationId,
                        scheduledFetchBatchId
                    );
                }
                yield null;
            }
            // Any other kind is rejected with IllegalStateException.
            default -> throw new IllegalStateException("Unsupported telemetry fetch action " + fetchActionKind);
        };
    }

    /**
     * For example, infra "Prod EU/1" gives "scheduled-fetch-prod_eu_1-" followed by a random UUID,
     * so two rounds for the same infra never share an id.
     */
    private @NonNull String buildScheduledFetchBatchId(@NonNull String infraName) {
        return "scheduled-fetch-" + sanitizeIdSegment(infraName) + "-" + UUID.randomUUID();
    }

    private @NonNull String sanitizeIdSegment(@NonNull String value) {
        // Lowercases first, then replaces each run of characters outside a-z, 0-9, dot, underscore
        // and hyphen with a single underscore. For example, "A  b/c" becomes "a_b_c".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
    }

    /**
     * Built in one read transaction, and the infra must exist. The log fetch and operational
     * metrics decisions are made independently for each agent, so an agent may be planned for one
     * kind, both or neither. Agents with neither kind never enter the plan.
     */
    private @NonNull ScheduledFetchPlan buildFetchPlan(@NonNull String infraName) throws Exception {
        ScheduledFetchPlan plan;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            plan = new ScheduledFetchPlan(infra);
            // Returns a plan that holds the infra but no agents, which the caller treats as empty.
            if (!infra.periodicFetchEnabled || !infra.canRunPeriodicFetches()) {
                logger.debugV(
                    "Skipping scheduled Agent Management telemetry for infra %s because telemetry is disabled or unsupported",
                    infraName
                );
                return plan;
            }

            List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infraName);
            for (KnownAgent agent : agents) {
                // Null entries in the DAO list are skipped.
                if (agent == null) continue;

                // Only DISCOVERED and MANAGED count as active, and this gates both fetch kinds.
                boolean activeMonitoringState =
                    agent.state == KnownAgent.State.DISCOVERED || agent.state == KnownAgent.State.MANAGED;

                // The log-fetch checks run in order and only the first one that fails is logged:
                // the infra's disabled reason, then a blank target dataset, then an inactive state
                // or the per-agent flag being off.
                KnownAgent.LogFetchDisabledReason logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
                if (logFetchDisabledReason != null) {
                    logger.debugV(
                        "Skipping scheduled log fetch for %s on infra %s. reason=%s",
                        KnownAgent.describeAgent(agent),
                        infraName,
                        logFetchDisabledReason
                    );
                } else if (StringUtils.isBlank(agent.targetDatasetId)) {
                    logger.debugV(
                        "Skipping scheduled log fetch for %s on infra %s because no target dataset is configured",
                        KnownAgent.describeAgent(agent),
                        infraName
                    );
                } else if (!activeMonitoringState || !agent.scheduledLogFetchEnabled) {
                    logger.debugV(
                        "Skipping scheduled log fetch for %s on infra %s because it is disabled or the agent state is inactive",
                        KnownAgent.describeAgent(agent),
                        infraName
                    );
                } else {
                    plan.add(agent, FetchActionKind.LOG_FETCH);
                }

                // The continue statements here skip only the metrics checks, since the log-fetch
                // decision for this agent has already been made.
                if (!activeMonitoringState || !agent.scheduledOperationalMetricsFetchEnabled) {
                    logger.debugV(
                        "Skipping scheduled operational metrics fetch for %s/%s because it is disabled or the agent state is inactive",
                        infraName,
                        agent.id
                    );
                    continue;
                }
                // Even an active agent with the flag on is skipped when the infra cannot start a
                // direct operational metrics fetch for it.
                if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
                    KnownAgent.PlatformOperationalMetricsFetchDisabledReason disabledReason =
                        infra.getOperationalMetricsFetchDisabledReason(agent);
                    logger.debugV(
                        "Skipping scheduled operational metrics fetch for %s/%s because direct fetch is not enabled for this agent. reason=%s",
                        infraName,
                        agent.id,
                        disabledReason
                    );
                    continue;
                }
                plan.add(agent, FetchActionKind.OPERATIONAL_METRICS);
            }
        }
        return plan;
    }

    /**
     * Holds the infra and the per-agent plans keyed by agent id in the DAO's listing order, plus
     * per-kind counts that add keeps in step.
     */
    private static class ScheduledFetchPlan {
        private final @NonNull AbstractMiraInfra infra;
        private final @NonNull Map<String, AgentFetchPlan> agentPlansByAgentId = new LinkedHashMap<>();
        private final @NonNull Map<FetchActionKind, Integer> countByFetchActionKind = new EnumMap<>(FetchActionKind.class);

        private ScheduledFetchPlan(@NonNull AbstractMiraInfra infra) {
            this.infra = infra;
        }

        /**
         * Creates the agent's plan on first use. The count grows only when the kind is new for
         * that agent id, so adding the same pair twice counts once. A later KnownAgent with an id
         * already present reuses the first agent's plan.
         */
        private void add(@NonNull KnownAgent agent, FetchActionKind fetchActionKind) {
            boolean added = agentPlansByAgentId
                .computeIfAbsent(agent.id, ignored -> new AgentFetchPlan(agent))
                .fetchActionKinds
                .add(fetchActionKind)
            ;
            if (added) {
                countByFetchActionKind.merge(fetchActionKind, 1, Integer::sum);
            }
        }

        private int count(FetchActionKind fetchActionKind) {
            return countByFetchActionKind.getOrDefault(fetchActionKind, 0);
        }

        /**
         * Returns a live view of the map values in insertion order, and every caller iterates it
         * in that order.
         */
        private @NonNull Iterable<AgentFetchPlan> agentPlans() {
            return agentPlansByAgentId.values();
        }

        private boolean isEmpty() {
            return agentPlansByAgentId.isEmpty();
        }
    }

    /**
     * The EnumSet iterates in ordinal order, which sets the order in which an agent's kinds are
     * prepared, checked and queued.
     */
    private static class AgentFetchPlan {
        private final @NonNull KnownAgent agent;
        private final @NonNull EnumSet<FetchActionKind> fetchActionKinds = EnumSet.noneOf(FetchActionKind.class);

        private AgentFetchPlan(@NonNull KnownAgent agent) {
            this.agent = agent;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scheduled-fetch");
}
