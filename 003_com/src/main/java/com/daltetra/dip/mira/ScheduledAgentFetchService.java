/*
 * Runs the scheduled DAM log fetches and operational metrics fetches for one infra.
 * triggerScheduledFetches first builds a plan in a read transaction, which groups the enabled
 * source kinds for each agent. It then checks for and resolves the periodic-fetch run-as user, and
 * warns about sequential log fetches. Next, for each planned agent, it takes the infra operation
 * lock, skips the agent if any of its planned kinds already has a running operation, registers a
 * batch with the post-action service and queues each kind. After the first queueing failure in a
 * batch, the remaining kinds are recorded as not queued instead of being attempted.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationTriggerType;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduledAgentFetchService {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraLogsService miraLogsService;
    @Autowired
    private LogFetchService logFetchService;
    @Autowired
    private OperationalMetricsFetchService operationalMetricsFetchService;
    @Autowired
    private ScheduledFetchPostActionService scheduledFetchPostActionService;
    @Autowired
    private MiraOperationsRegistry miraOperationsRegistry;
    @Autowired
    private MiraExecutionConcurrencyService miraExecutionConcurrencyService;
    @Autowired
    private MiraScheduledRunAsService scheduledRunAsService;

    /**
     * Handles a single infra. It returns without queueing anything when the plan is empty or the
     * run-as user is missing. Exceptions from plan building or run-as resolution propagate to the
     * caller, while exceptions from queueing a single fetch are caught, recorded and logged.
     */
    public void triggerScheduledFetches(@NonNull String infraName) throws Exception {
        // The infra's log capture stays open for the whole method, so every skip and warning below
        // is appended to it.
        try (AutoCloseable ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            ScheduledFetchPlan scheduledFetchPlan = buildFetchPlan(infraName);
            // Agents only enter the plan through add, so an empty plan means no agent had any
            // enabled source kind, including the case where the infra itself is disabled.
            if (scheduledFetchPlan.isEmpty()) {
                logger.debugV("Skipping scheduled DAM fetches for infra %s: no agent fetches are enabled", infraName);
                return;
            }

            // Each count is the number of distinct agents planned for that kind.
            logger.infoV("Triggering scheduled DAM fetches for infra %s: logFetch=%d, operationalMetrics=%d",
                infraName,
                scheduledFetchPlan.count(DamDatasetDownstreamBuildService.SourceDatasetKind.LOG_FETCH),
                scheduledFetchPlan.count(DamDatasetDownstreamBuildService.SourceDatasetKind.OPERATIONAL_METRICS));
            // A non-null reason skips the whole infra before any run-as user is resolved.
            String skipReason = scheduledRunAsService.getMissingRunAsUserSkipReason(
                scheduledFetchPlan.infra,
                scheduledFetchPlan.infra.periodicFetchRunAsUserLogin,
                "periodic fetch");
            if (skipReason != null) {
                logger.warnV("Skipping scheduled DAM fetches for infra %s: %s", infraName, skipReason);
                return;
            }

            DSSAuthCtx owner;
            // This transaction covers only owner resolution and the sequential-fetch warning. It
            // is closed before any lock is taken or any fetch is queued.
            try (Transaction ignoredRead = transactionService.beginRead()) {
                owner = scheduledRunAsService.resolvePeriodicFetchRunAsUser(scheduledFetchPlan.infra);
                // Only agents that have LOG_FETCH in their plan are passed to the warning, so
                // agents planned only for operational metrics are left out.
                List<KnownAgent> logFetchAgents = new ArrayList<>();
                for (AgentFetchPlan agentPlan : scheduledFetchPlan.agentPlans()) {
                    if (agentPlan.sourceDatasetKinds.contains(DamDatasetDownstreamBuildService.SourceDatasetKind.LOG_FETCH)) {
                        logFetchAgents.add(agentPlan.agent);
                    }
                }
                logFetchService.warnAboutSequentialLogFetches(infraName, logFetchAgents);
            }
            // Agents are visited in HashMap value order, not in the order the DAO listed them.
            for (AgentFetchPlan agentPlan : scheduledFetchPlan.agentPlans()) {
                // A fresh id is made for each agent on each run. It is built before the lock so
                // that the skip message can name it.
                String scheduledFetchBatchId = buildScheduledFetchBatchId(infraName, agentPlan.agent.id);
                // The lock is taken and released once per agent. The running-operation check, the
                // batch registration and the queueing of every kind all happen without releasing
                // it.
                try (AutoCloseableLock ignoredLock = miraExecutionConcurrencyService.acquireInfraOperationLock(infraName)) {
                    String blockingFetchDescription = getBlockingFetchDescription(infraName, agentPlan);
                    if (blockingFetchDescription != null) {
                        logger.infoV(
                            "Skipping scheduled DAM fetch batch %s for %s/%s: %s",
                            scheduledFetchBatchId,
                            infraName,
                            agentPlan.agent.id,
                            blockingFetchDescription);
                        // A skipped agent gets no batch registration, so the post-action service
                        // never hears of it.
                        continue;
                    }
                    // The batch is registered with all planned kinds before any of them is queued.
                    // Afterwards, each kind is either queued or reported through
                    // recordFetchNotQueued.
                    scheduledFetchPostActionService.registerScheduledFetchBatch(scheduledFetchBatchId, scheduledFetchPlan.infra, agentPlan.agent, agentPlan.sourceDatasetKinds);
                    boolean batchQueueFailed = false;
                    for (DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind : agentPlan.sourceDatasetKinds) {
                        // Kinds are visited in enum declaration order. If the first kind visited
                        // fails to queue, each later kind is recorded with a synthetic error and
                        // is not attempted.
                        if (batchQueueFailed) {
                            scheduledFetchPostActionService.recordFetchNotQueued(
                                scheduledFetchBatchId,
                                infraName,
                                agentPlan.agent.id,
                                sourceDatasetKind,
                                ErrorContext.isef("Skipped because another source fetch in scheduled batch %s failed to queue", scheduledFetchBatchId));
                            continue;
                        }
                        try {
                            // This also throws when the fetch attached to an already running
                            // operation, so that case counts as a queue failure.
                            queueFetchWithInfraOperationLockHeld(owner, infraName, agentPlan.agent.id, sourceDatasetKind, scheduledFetchBatchId);
                        } catch (Exception e) {
                            scheduledFetchPostActionService.recordFetchNotQueued(
                                scheduledFetchBatchId,
                                infraName,
                                agentPlan.agent.id,
                                sourceDatasetKind,
                                e);
                            logger.warnV(e, "Failed to add scheduled %s fetch for %s/%s to queue", sourceDatasetKind.fetchLogLabel, infraName, agentPlan.agent.id);
                            batchQueueFailed = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the description for the first planned kind that has a current operation, or null
     * when none of them is running.
     */
    private @Nullable String getBlockingFetchDescription(@NonNull String infraName, @NonNull AgentFetchPlan agentPlan) {
        for (DamDatasetDownstreamBuildService.SourceDatasetKind sourceDatasetKind : agentPlan.sourceDatasetKinds) {
            String blockingFetchDescription = getBlockingFetchDescriptionForSource(infraName, agentPlan.agent.id, sourceDatasetKind);
            if (blockingFetchDescription != null) {
                return blockingFetchDescription;
            }
        }
        return null;
    }

    /**
     * Only LOG_FETCH and OPERATIONAL_METRICS are checked against the registry, and any other kind
     * falls through to null.
     */
    private @Nullable String getBlockingFetchDescriptionForSource(@NonNull String infraName, @NonNull String agentId, DamDatasetDownstreamBuildService.@NonNull SourceDatasetKind sourceDatasetKind) {
        switch (sourceDatasetKind) {
            case LOG_FETCH: {
                DamLogFetchOperation operation = miraOperationsRegistry.getCurrentLogFetchOperation(infraName, agentId);
                if (operation != null) {
                    return "Log fetch already running as operation " + operation.operationId;
                }
                break;
            }
            case OPERATIONAL_METRICS: {
                DamOperationalMetricsFetchOperation operation =
                    miraOperationsRegistry.getCurrentOperationalMetricsFetchOperation(infraName, agentId);
                if (operation != null) {
                    return "operational metrics fetch already running as operation " + operation.operationId;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Must be called while the infra operation lock is held, as triggerScheduledFetches does. It
     * turns "attached to an existing operation" into an exception, so the batch never counts a
     * fetch that it did not create itself.
     */
    private void queueFetchWithInfraOperationLockHeld(
        @NonNull DSSAuthCtx owner,
        @NonNull String infraName,
        @NonNull String agentId,
        DamDatasetDownstreamBuildService.@NonNull SourceDatasetKind sourceDatasetKind,
        @NonNull String scheduledFetchBatchId) throws Exception {
        switch (sourceDatasetKind) {
            case LOG_FETCH: {
                LogFetchService.FetchLaunch logFetchLaunch = logFetchService.queueLogFetchWithInfraOperationLockHeld(
                    owner,
                    infraName,
                    agentId,
                    DamOperationTriggerType.AUTOMATIC,
                    scheduledFetchBatchId);
                // Attaching means no new operation was started for this batch id, so reporting
                // success here would be wrong.
                if (logFetchLaunch.attachedToExistingOperation()) {
                    throw ErrorContext.isef("Log fetch already running as operation %s for scheduled fetch batch %s", logFetchLaunch.operation().operationId, scheduledFetchBatchId);
                }
                break;
            }
            case OPERATIONAL_METRICS: {
                OperationalMetricsFetchService.FetchLaunch operationalMetricsLaunch =
                    operationalMetricsFetchService.queueOperationalMetricsFetchWithInfraOperationLockHeld(
                        owner,
                        infraName,
                        agentId,
                        DamOperationTriggerType.AUTOMATIC,
                        scheduledFetchBatchId);
                if (operationalMetricsLaunch.attachedToExistingOperation()) {
                    throw ErrorContext.isef(
                        "operational metrics fetch already running as operation %s for scheduled fetch batch %s",
                        operationalMetricsLaunch.operation().operationId,
                        scheduledFetchBatchId);
                }
                break;
            }
        }
    }

    /**
     * For example, infra "Prod Infra" and agent "A/1" give "scheduled-fetch-prod_infra-a_1-"
     * followed by a random UUID.
     */
    private @NonNull String buildScheduledFetchBatchId(@NonNull String infraName, @NonNull String agentId) {
        return "scheduled-fetch-" + sanitizeIdSegment(infraName) + "-" + sanitizeIdSegment(agentId) + "-" + UUID.randomUUID();
    }

    private @NonNull String sanitizeIdSegment(@NonNull String value) {
        // The "+" collapses each run of disallowed characters into one underscore, and dots,
        // dashes and underscores are kept. Different names can map to the same segment, but the
        // UUID suffix keeps the batch ids distinct.
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
    }

    /**
     * Reads the infra and its agents inside one read transaction. A disabled or unsupported infra
     * gives a plan with no agents rather than an exception.
     */
    private @NonNull ScheduledFetchPlan buildFetchPlan(@NonNull String infraName) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            ScheduledFetchPlan plan = new ScheduledFetchPlan(infra);
            // Fetches are planned only when the infra flag is set and the infra also reports that
            // it can run periodic fetches.
            if (!infra.periodicFetchEnabled || !infra.canRunPeriodicFetches()) {
                logger.debugV("Skipping periodic DAM fetches for infra %s because periodic fetches are disabled or unsupported", infraName);
                return plan;
            }

            List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infraName);
            for (KnownAgent agent : agents) {
                // Null entries in the DAO list are skipped instead of failing the whole plan.
                if (agent == null) {
                    continue;
                }
                // Only DISCOVERED and MANAGED agents count as active, and this applies to both
                // source kinds.
                boolean activeMonitoringState = agent.state == KnownAgent.State.DISCOVERED
                    || agent.state == KnownAgent.State.MANAGED;
                // The log fetch checks run in order: first the infra's disabled reason, then a
                // blank target dataset, then the active state together with the agent flag. Only
                // the first matching reason is logged.
                KnownAgent.LogFetchDisabledReason logFetchDisabledReason = infra.getLogFetchDisabledReason(agent);
                if (logFetchDisabledReason != null) {
                    logger.debugV("Skipping scheduled log fetch for %s on infra %s. reason=%s", KnownAgent.describeAgent(agent), infraName, logFetchDisabledReason);
                } else if (StringUtils.isBlank(agent.targetDatasetId)) {
                    logger.debugV("Skipping scheduled log fetch for %s on infra %s because no target dataset is configured", KnownAgent.describeAgent(agent), infraName);
                } else if (activeMonitoringState && agent.scheduledLogFetchEnabled) {
                    plan.add(agent, DamDatasetDownstreamBuildService.SourceDatasetKind.LOG_FETCH);
                } else {
                    logger.debugV("Skipping scheduled log fetch for %s on infra %s because it is disabled or the agent state is inactive", KnownAgent.describeAgent(agent), infraName);
                }
                // Operational metrics are decided independently of the log fetch result, so an
                // agent can be planned for either kind alone.
                if (activeMonitoringState && agent.scheduledOperationalMetricsFetchEnabled) {
                    if (!infra.canStartOperationalMetricsFetchForAgent(agent)) {
                        KnownAgent.PlatformOperationalMetricsFetchDisabledReason disabledReason =
                            infra.getOperationalMetricsFetchDisabledReason(agent);
                        logger.debugV(
                            "Skipping scheduled operational metrics fetch for %s/%s because direct fetch is not enabled for this agent. reason=%s",
                            infraName,
                            agent.id,
                            disabledReason);
                        // Continue is already the last step of the loop body, so here it only
                        // skips the add for this agent.
                        continue;
                    }
                    plan.add(agent, DamDatasetDownstreamBuildService.SourceDatasetKind.OPERATIONAL_METRICS);
                } else {
                    logger.debugV(
                        "Skipping scheduled operational metrics fetch for %s/%s because it is disabled or the agent state is inactive",
                        infraName, agent.id);
                }
            }
            return plan;
        }
    }

    /**
     * Holds the fetches planned for one infra, keyed by agent, and keeps per-kind counts for the
     * trigger log line.
     */
    private static class ScheduledFetchPlan {
        private final @NonNull AbstractMiraInfra infra;
        /**
         * Keyed by agent id, so a second agent with the same id shares the first agent's entry and
         * its KnownAgent object.
         */
        private final @NonNull Map<String, AgentFetchPlan> agentPlansByAgentId = new HashMap<>();
        private final @NonNull Map<DamDatasetDownstreamBuildService.SourceDatasetKind, Integer> countBySourceDatasetKind = new EnumMap<>(DamDatasetDownstreamBuildService.SourceDatasetKind.class);

        private ScheduledFetchPlan(@NonNull AbstractMiraInfra infra) {
            this.infra = infra;
        }

        private void add(@NonNull KnownAgent agent, DamDatasetDownstreamBuildService.@NonNull SourceDatasetKind sourceDatasetKind) {
            // EnumSet.add returns false for a kind that is already present, so adding the same
            // pair twice does not increase the count.
            boolean added = agentPlansByAgentId
                .computeIfAbsent(agent.id, ignored -> new AgentFetchPlan(agent))
                .sourceDatasetKinds
                .add(sourceDatasetKind);
            if (added) {
                countBySourceDatasetKind.merge(sourceDatasetKind, 1, Integer::sum);
            }
        }

        /**
         * Returns zero for a kind that was never added.
         */
        private int count(DamDatasetDownstreamBuildService.@NonNull SourceDatasetKind sourceDatasetKind) {
            return countBySourceDatasetKind.getOrDefault(sourceDatasetKind, 0);
        }

        private @NonNull Iterable<AgentFetchPlan> agentPlans() {
            return agentPlansByAgentId.values();
        }

        private boolean isEmpty() {
            return agentPlansByAgentId.isEmpty();
        }
    }

    /**
     * The source kinds planned for one agent. The EnumSet keeps them unique and iterates them in
     * enum order.
     */
    private static class AgentFetchPlan {
        private final @NonNull KnownAgent agent;
        private final @NonNull EnumSet<DamDatasetDownstreamBuildService.SourceDatasetKind> sourceDatasetKinds =
            EnumSet.noneOf(DamDatasetDownstreamBuildService.SourceDatasetKind.class);

        private AgentFetchPlan(@NonNull KnownAgent agent) {
            this.agent = agent;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scheduled-fetch");
}
