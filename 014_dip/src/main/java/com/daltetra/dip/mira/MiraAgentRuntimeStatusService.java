/*
 * Keeps one runtime status per agent: log fetch, uptime, platform metrics fetch, discovery,
 * platform activation, plus metric-based monitoring statuses. A global status is derived as the
 * worst of five component statuses. Updates come from Spring events and from direct calls by
 * operation code, and each runs under runtimeStatusLock. Most work on a copy of the current
 * status, recompute the global status, then cache it, push it to the overview service and persist
 * it. Full rebuilds, at startup on a daemon thread or on demand with progress, recompute every
 * agent while carrying over the metric-based statuses. Timestamps stop older updates from
 * overwriting newer ones, and most public entry points require that no transaction is attached to
 * the calling thread.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamPlatformActivationOperation;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentRuntimeStatusService implements ApplicationListener<DSSStartedEvent> {
    /**
     * Identifies a status by infrastructure name and agent id; record equality lets it serve as
     * the cache key and lets deleteStatusesForInfra filter on infraName().
     */
    private record AgentKey(String infraName, String agentId) { }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.runtime-status");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraAgentStatusDAO agentStatusDAO;

    @Autowired
    private MiraAgentRuntimeStatusDAO runtimeStatusDAO;

    @Autowired
    private MiraOperationsRegistry operationsRegistry;

    @Autowired
    private MiraUptimeService uptimeService;

    @Autowired
    private MiraInfraOverviewService overviewService;

    /**
     * One daemon thread, so the startup rebuild never blocks JVM exit and never runs twice in
     * parallel from this executor; shutdown() interrupts it.
     */
    private final ExecutorService startupRebuildExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mira-runtime-status-startup-rebuild");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Serializes every read-modify-write of a status together with its DAO write, so two updates
     * to the same agent cannot interleave and lose each other's changes.
     */
    private final Object runtimeStatusLock = new Object();
    /**
     * Set while a full rebuild runs; a second full rebuild is rejected with an exception instead
     * of waiting.
     */
    private final AtomicBoolean fullRebuildRunning = new AtomicBoolean();
    /**
     * A ConcurrentHashMap, so getOrNull can read it without the lock; writers replace whole
     * entries rather than mutating cached instances.
     */
    private final Map<AgentKey, MiraAgentRuntimeStatus> runtimeStatusCache = new ConcurrentHashMap<>();
    /**
     * Random for each instance of this service; it is stamped on statuses while a platform
     * activation change is in flight. A persisted status carrying another id, for example one
     * written before a restart, has its transition cleared on read because no operation in this
     * process will ever finish it.
     */
    private final String platformActivationProcessId = UUID.randomUUID().toString();

    public void startPlatformActivationChange(DamPlatformActivationOperation operation, List<KnownAgent> agents) {
        updatePlatformActivationChange(operation, agents, true);
    }

    public void finishPlatformActivationChange(DamPlatformActivationOperation operation, List<KnownAgent> agents) {
        updatePlatformActivationChange(operation, agents, false);
    }

    /**
     * Both the start and finish paths run here. Each agent is handled on its own, so a failure for
     * one agent is logged and the loop moves on to the next.
     */
    private void updatePlatformActivationChange(DamPlatformActivationOperation operation, List<KnownAgent> agents, boolean starting) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            for (KnownAgent agent : agents) {
                try {
                    MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(operation.infraName, agent.id);
                    MiraAgentGlobalStatus details = status.monitoringStatus.details;
                    // A finish only applies while the agent still records this operation's id. If
                    // operation B started after A, A's late finish is skipped so it cannot clear
                    // B's DISABLING or ENABLING transition.
                    if (!starting && !StringUtils.equals(operation.operationId, details.platformActivationOperationId)) {
                        continue;
                    }

                    details.platformActivationState = agent.platformActivationState;
                    // Starting with target DISABLED gives DISABLING, starting with any other
                    // target gives ENABLING, and finishing gives NONE.
                    details.platformActivationTransition = starting
                        ? operation.targetActivationState == PlatformActivationState.DISABLED
                            ? MiraAgentGlobalStatus.PlatformActivationTransition.DISABLING
                            : MiraAgentGlobalStatus.PlatformActivationTransition.ENABLING
                        : MiraAgentGlobalStatus.PlatformActivationTransition.NONE;
                    details.platformActivationOperationId = starting ? operation.operationId : null;
                    // The operation id and process id are kept only while the change is in
                    // progress, which is what the check above and readPersistedStatusOrNull
                    // compare against.
                    status.platformActivationProcessId = starting ? platformActivationProcessId : null;
                    details.platformActivationStatus = computePlatformActivationStatus(agent);
                    updateGlobalStatus(status.monitoringStatus);
                    cacheAndPersistStatus(new AgentKey(operation.infraName, agent.id), status);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to update platform activation status for %s/%s (operation %s)",
                        operation.infraName, agent.id, operation.operationId);
                }
            }
        }
    }

    /**
     * The overview is refreshed before the full per-agent rebuild, which then pushes its result
     * into the overview through cacheAndPersistStatus.
     */
    @EventListener
    public void onRuntimeStatusRefreshRequested(MiraAgentRuntimeStatusRefreshRequestedEvent event) {
        overviewService.refreshAgent(event.getInfraName(), event.getAgentId());
        refreshStatus(event.getInfraName(), event.getAgentId());
    }

    @EventListener
    public void onUptimeStatusUpdated(MiraAgentUptimeStatusUpdatedEvent event) {
        updateUptimeStatus(event.getInfraName(), event.getAgentId(), event.getStatus(), event.getStatusTimestamp());
    }

    @EventListener
    public void onUptimeStatusRefreshRequested(MiraAgentUptimeStatusRefreshRequestedEvent event) {
        rebuildUptimeStatus(event.getInfraName(), event.getAgentId());
    }

    /**
     * The rebuild is queued so the startup event thread is not held. Refusal to queue, such as
     * after shutdown, is only logged, and failures inside the task, including a rebuild already
     * running, are logged too.
     */
    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        try {
            startupRebuildExecutor.submit(() -> {
                try {
                    rebuildAllStatuses(false);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to rebuild MIRA agent runtime statuses at startup");
                }
            });
        } catch (RejectedExecutionException e) {
            logger.warnV(e, "Could not queue the MIRA agent runtime status rebuild at startup");
        }
    }

    public void updateLogFetchStatus(String infraName, String agentId, DamOperationStatus operationStatus, long timestamp) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                // When the infrastructure or agent is gone, the status is dropped from the cache
                // and the DAO instead of being recreated by this update.
                if (!agentExists(infraName, agentId)) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                // Updates older than the stored one are ignored, while equal timestamps are
                // applied. With a stored 1000, an update at 900 is dropped and one at 1000 is
                // applied.
                if (timestamp < status.logFetchTimestamp) {
                    return;
                }

                status.logFetchStatus = toRuntimeStatus(operationStatus);
                status.logFetchTimestamp = timestamp;
                // The raw log fetch status follows queued and running states, but the monitoring
                // detail changes only on terminal states. A fetch that is running therefore keeps
                // the last HEALTHY or ERROR outcome in the global status.
                if (operationStatus != DamOperationStatus.QUEUED && operationStatus != DamOperationStatus.RUNNING) {
                    status.monitoringStatus.details.logFetchStatus = toMonitoringStatus(operationStatus);
                }
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA log fetch runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    /**
     * Non-terminal states are ignored entirely; only finished, warned, failed or aborted metric
     * fetches change the status.
     */
    public void updateOperationalMetricsFetchStatus(DamOperationalMetricsFetchOperation operation, DamOperationStatus operationStatus) {
        if (operationStatus == DamOperationStatus.QUEUED || operationStatus == DamOperationStatus.RUNNING) {
            return;
        }

        String infraName = operation.infraName;
        String agentId = operation.agentId;
        // Taken from the registry's sort timestamp, the same value computeAgentStatusOrNull stores
        // in platformMetricsFetchTimestamp, so the staleness check below compares like with like.
        long timestamp = operationsRegistry.getOperationSortTimestamp(operation);
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                AbstractMiraInfra infra;
                KnownAgent agent;
                // The read transaction is closed before any lock-held DAO write or delete below.
                try (Transaction ignored = transactionService.beginRead()) {
                    infra = infrasDAO.getOrNullUnsafe(infraName);
                    agent = infra == null ? null : agentsDAO.getOrNullUnsafe(infraName, agentId);
                }
                if (infra == null || agent == null) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                if (timestamp < status.monitoringStatus.platformMetricsFetchTimestamp) {
                    return;
                }

                // An agent for which the infrastructure no longer supports metrics fetch gets
                // NO_STATUS rather than the operation's outcome.
                status.monitoringStatus.details.platformMetricsFetchStatus = infra.supportsOperationalMetricsFetchForAgent(agent)
                    ? toMonitoringStatus(operationStatus)
                    : AgentMonitoringStatus.NO_STATUS;
                status.monitoringStatus.platformMetricsFetchTimestamp = timestamp;
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA operational metrics fetch runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    public void updateDiscoveryStatus(String infraName, String agentId, KnownAgentStatus agentStatus) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                KnownAgent agent;
                try (Transaction ignored = transactionService.beginRead()) {
                    agent = infrasDAO.getOrNullUnsafe(infraName) == null ? null : agentsDAO.getOrNullUnsafe(infraName, agentId);
                }
                if (agent == null) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                // With no cached or persisted status, a full computation builds every component at
                // once. In that branch the passed agentStatus is not used, because the computation
                // reads the discovery status from agentStatusDAO.
                MiraAgentRuntimeStatus cachedStatus = getOrNull(infraName, agentId);
                if (cachedStatus == null) {
                    MiraAgentRuntimeStatus status = computeAgentStatusOrNull(infraName, agentId, null);
                    if (status == null) {
                        runtimeStatusCache.remove(agentKey);
                        runtimeStatusDAO.delete(infraName, agentId);
                        return;
                    }
                    cacheAndPersistStatus(agentKey, status);
                    return;
                }

                AgentMonitoringStatus discoveryStatus = computeDiscoveryStatus(agent, agentStatus);
                AgentMonitoringStatus platformActivationStatus = computePlatformActivationStatus(agent);
                // Nothing is written when discovery, activation status and activation state are
                // all unchanged, which avoids a DAO save and an overview update on every discovery
                // event.
                if (cachedStatus.monitoringStatus.details.discoveryStatus == discoveryStatus &&
                    cachedStatus.monitoringStatus.details.platformActivationStatus == platformActivationStatus &&
                    cachedStatus.monitoringStatus.details.platformActivationState == agent.platformActivationState) {
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                status.monitoringStatus.details.discoveryStatus = discoveryStatus;
                status.monitoringStatus.details.platformActivationStatus = platformActivationStatus;
                status.monitoringStatus.details.platformActivationState = agent.platformActivationState;
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA discovery runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    public void deleteStatusesForInfra(String infraName) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            // Cache entries are removed before the DAO call, so they are gone even when the DAO
            // delete fails and is only logged.
            runtimeStatusCache.keySet().removeIf(key -> key.infraName().equals(infraName));
            try {
                runtimeStatusDAO.deleteForInfra(infraName);
            } catch (Exception e) {
                logger.errorV(e, "Failed to delete MIRA runtime statuses for infrastructure %s", infraName);
            }
        }
    }

    /**
     * The cache is read first without locking. On a miss the lock is taken, the cache is checked
     * again in case another thread loaded it, and only then is the DAO read. The cached instance
     * itself is returned, so updaters go through getStatusForIncrementalUpdate instead of mutating
     * it. The result is null when nothing is persisted or the record cannot be read.
     */
    public @Nullable MiraAgentRuntimeStatus getOrNull(String infraName, String agentId) {
        AgentKey agentKey = new AgentKey(infraName, agentId);
        MiraAgentRuntimeStatus cachedStatus = runtimeStatusCache.get(agentKey);
        if (cachedStatus != null) {
            return cachedStatus;
        }
        // The no-transaction assertion applies only on the miss path, since a cache hit never
        // touches the DAO.
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            cachedStatus = runtimeStatusCache.get(agentKey);
            if (cachedStatus != null) {
                return cachedStatus;
            }
            cachedStatus = readPersistedStatusOrNull(infraName, agentId);
            if (cachedStatus != null) {
                runtimeStatusCache.put(agentKey, cachedStatus);
            }
            return cachedStatus;
        }
    }

    /**
     * Any read failure becomes null with a warning, so an unreadable record is rebuilt or
     * recreated by the caller instead of blocking every update for that agent.
     */
    private @Nullable MiraAgentRuntimeStatus readPersistedStatusOrNull(String infraName, String agentId) {
        try {
            MiraAgentRuntimeStatus status = runtimeStatusDAO.getOrNull(infraName, agentId);
            if (status != null && !StringUtils.equals(platformActivationProcessId, status.platformActivationProcessId)) {
                status.monitoringStatus.details.platformActivationTransition = MiraAgentGlobalStatus.PlatformActivationTransition.NONE;
                status.monitoringStatus.details.platformActivationOperationId = null;
                status.platformActivationProcessId = null;
            }
            return status;
        } catch (Exception e) {
            logger.warnV(e, "Ignoring unreadable MIRA agent runtime status for %s/%s", infraName, agentId);
            return null;
        }
    }

    /**
     * Returns the number of agents rebuilt. It throws IllegalStateException if another full
     * rebuild is running or if any agent failed.
     */
    public int rebuildAllStatusesWithProgress() throws Exception {
        return rebuildAllStatuses(true);
    }

    private void updateUptimeStatus(String infraName, String agentId, MiraAgentRuntimeStatus.RuntimeStatus newStatus, long timestamp) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                if (!agentExists(infraName, agentId)) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                // Same staleness rule as the log fetch: older uptime results are dropped and equal
                // timestamps are applied.
                if (timestamp < status.uptimeTimestamp) {
                    return;
                }

                status.uptimeStatus = newStatus;
                status.uptimeTimestamp = timestamp;
                // NOT_RUN and RUNNING both map to NO_STATUS, SUCCEEDED to HEALTHY and FAILED to
                // ERROR.
                status.monitoringStatus.details.uptimeStatus = toMonitoringStatus(newStatus);
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA uptime runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    /**
     * Returns a fresh status copied from the cached or persisted one, with monitoringStatus
     * deep-copied through JSON. Lock-free readers of the cache never see a half-applied change,
     * and if a later step throws, the cache keeps the previous status. With no prior record the
     * copy is a new default status.
     */
    private MiraAgentRuntimeStatus getStatusForIncrementalUpdate(String infraName, String agentId) throws Exception {
        AgentKey agentKey = new AgentKey(infraName, agentId);
        MiraAgentRuntimeStatus cachedStatus = runtimeStatusCache.get(agentKey);
        if (cachedStatus == null) {
            cachedStatus = readPersistedStatusOrNull(infraName, agentId);
            if (cachedStatus != null) {
                runtimeStatusCache.put(agentKey, cachedStatus);
            }
        }

        MiraAgentRuntimeStatus status = new MiraAgentRuntimeStatus();
        if (cachedStatus != null) {
            status.logFetchStatus = cachedStatus.logFetchStatus;
            status.logFetchTimestamp = cachedStatus.logFetchTimestamp;
            status.uptimeStatus = cachedStatus.uptimeStatus;
            status.uptimeTimestamp = cachedStatus.uptimeTimestamp;
            status.monitoringStatus = JSON.deepCopy(cachedStatus.monitoringStatus);
            status.platformActivationProcessId = cachedStatus.platformActivationProcessId;
        }
        return status;
    }

    /**
     * True only when both the infrastructure and the agent exist in the DAOs.
     */
    private boolean agentExists(String infraName, String agentId) throws Exception {
        try (Transaction transaction = transactionService.beginRead()) {
            return infrasDAO.getOrNullUnsafe(infraName) != null && agentsDAO.getOrNullUnsafe(infraName, agentId) != null;
        }
    }

    /**
     * The flag is claimed atomically and released in finally, so a failed or interrupted rebuild
     * does not block later ones.
     */
    private int rebuildAllStatuses(boolean reportProgress) throws Exception {
        if (!fullRebuildRunning.compareAndSet(false, true)) {
            throw new IllegalStateException("A MIRA runtime status rebuild is already running");
        }
        try {
            // Keys are listed in their own read transaction before the lock is taken in
            // rebuildAgentKeys.
            List<AgentKey> agentKeys = listAllAgentKeys();
            if (!reportProgress) {
                return rebuildAgentKeys(agentKeys, false);
            }

            // The progress state is sized to the number of agents and advanced by one per agent in
            // rebuildAgentKeys.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                    "Rebuilding runtime statuses",
                    agentKeys.size(),
                    FutureProgressState.StateUnit.NONE)) {
                return rebuildAgentKeys(agentKeys, true);
            }
        } finally {
            fullRebuildRunning.set(false);
        }
    }

    /**
     * Keys come out grouped by infrastructure in listing order, which lets rebuildAgentKeys load
     * uptime history once per infrastructure. Null infrastructures and agents are skipped.
     */
    private List<AgentKey> listAllAgentKeys() throws Exception {
        List<AgentKey> agentKeys = new ArrayList<>();
        try (Transaction transaction = transactionService.beginRead()) {
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infra == null) {
                    continue;
                }
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                    if (agent != null) {
                        agentKeys.add(new AgentKey(infra.name, agent.id));
                    }
                }
            }
        }
        return agentKeys;
    }

    private int rebuildAgentKeys(List<AgentKey> agentKeys, boolean reportProgress) throws Exception {
        int rebuiltCount = 0;
        int failureCount = 0;
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            // Cache entries for agents no longer listed are dropped before rebuilding, so the
            // cache holds only current agents.
            runtimeStatusCache.keySet().retainAll(Set.copyOf(agentKeys));
            String currentInfraName = null;
            Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId = null;
            for (AgentKey agentKey : agentKeys) {
                // Interruption is checked before each agent, so shutdownNow on the startup
                // executor stops the rebuild between agents; the exception skips the remaining
                // agents.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("MIRA runtime status rebuild interrupted");
                }

                // The uptime preload is refreshed whenever the infrastructure changes. When it
                // fails, the map is null and updateUptimeStatusFromSources queries each agent
                // separately.
                if (!StringUtils.equals(currentInfraName, agentKey.infraName())) {
                    currentInfraName = agentKey.infraName();
                    try {
                        latestUptimeTestsByAgentId = uptimeService.getLatestUptimeTestsByAgentAcrossHistory(currentInfraName).latestTestsByAgentId;
                    } catch (Exception e) {
                        logger.warnV(e, "Could not preload MIRA uptime statuses for infrastructure %s", currentInfraName);
                        latestUptimeTestsByAgentId = null;
                    }
                }
                // A failing agent is counted and logged while the loop continues. Agents rebuilt
                // before and after it stay saved.
                try {
                    rebuildAgentNow(agentKey.infraName(), agentKey.agentId(), latestUptimeTestsByAgentId);
                    rebuiltCount++;
                } catch (Exception e) {
                    failureCount++;
                    logger.errorV(e, "Failed to rebuild MIRA agent runtime status for %s/%s",
                        agentKey.infraName(), agentKey.agentId());
                }
                if (reportProgress) {
                    FutureProgress.incrementState(1);
                }
            }
        }
        // Reports partial failure after the loop, for example "Failed to rebuild 2 of 10", so the
        // progress caller sees an error even though 8 agents were updated.
        if (failureCount > 0) {
            throw new IllegalStateException(String.format("Failed to rebuild %d of %d MIRA agent runtime statuses", failureCount, agentKeys.size()));
        }
        return rebuiltCount;
    }

    /**
     * Rebuilds one agent without an uptime preload; failures are only logged.
     */
    public void refreshStatus(String infraName, String agentId) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            try {
                rebuildAgentNow(infraName, agentId, null);
            } catch (Exception e) {
                logger.errorV(e, "Failed to rebuild MIRA agent runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    /**
     * The uptime status is reset to NOT_RUN with timestamp 0 before reloading, so an agent with no
     * test ends at NO_STATUS. The zero timestamp also lets the latest test replace a stored result
     * with a newer timestamp.
     */
    private void rebuildUptimeStatus(String infraName, String agentId) {
        TransactionContext.assertNoAttachedTransaction();
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                if (!agentExists(infraName, agentId)) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                status.uptimeStatus = MiraAgentRuntimeStatus.RuntimeStatus.NOT_RUN;
                status.uptimeTimestamp = 0;
                updateUptimeStatusFromSources(status, infraName, agentId, null);
                status.monitoringStatus.details.uptimeStatus = toMonitoringStatus(status.uptimeStatus);
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to rebuild MIRA uptime runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    /**
     * The full recompute cannot derive the metric-based statuses, bucket date or computedAt, so
     * they are carried over from the previous status and the global status is recomputed after the
     * copy.
     */
    private void rebuildAgentNow(String infraName, String agentId, @Nullable Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId) throws Exception {
        AgentKey agentKey = new AgentKey(infraName, agentId);
        MiraAgentRuntimeStatus previousStatus = runtimeStatusCache.get(agentKey);
        if (previousStatus == null) {
            previousStatus = readPersistedStatusOrNull(infraName, agentId);
        }
        // A null result means the infrastructure or agent is gone, so the status is removed from
        // the cache and the DAO.
        MiraAgentRuntimeStatus status = computeAgentStatusOrNull(infraName, agentId, latestUptimeTestsByAgentId);
        if (status == null) {
            runtimeStatusCache.remove(agentKey);
            runtimeStatusDAO.delete(infraName, agentId);
            return;
        }
        if (previousStatus != null) {
            status.monitoringStatus.details.operationalMonitoringStatus = previousStatus.monitoringStatus.details.operationalMonitoringStatus;
            status.monitoringStatus.details.usageMonitoringStatus = previousStatus.monitoringStatus.details.usageMonitoringStatus;
            status.monitoringStatus.details.businessMonitoringStatus = previousStatus.monitoringStatus.details.businessMonitoringStatus;
            status.monitoringStatus.metricBucketDate = previousStatus.monitoringStatus.metricBucketDate;
            status.monitoringStatus.computedAt = previousStatus.monitoringStatus.computedAt;
            updateGlobalStatus(status.monitoringStatus);
        }
        cacheAndPersistStatus(agentKey, status);
    }

    /**
     * Returns null when the infrastructure or agent is missing. Otherwise it starts from a new
     * status and carries over only the activation transition fields. It then fills log fetch and
     * uptime from their sources, discovery and activation from the agent, and outcomes from the
     * latest terminal fetch operations.
     */
    private @Nullable MiraAgentRuntimeStatus computeAgentStatusOrNull(String infraName, String agentId, @Nullable Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId) throws Exception {
        AbstractMiraInfra infra;
        KnownAgent agent;
        try (Transaction transaction = transactionService.beginRead()) {
            infra = infrasDAO.getOrNullUnsafe(infraName);
            agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
        }
        if (infra == null || agent == null) {
            return null;
        }

        MiraAgentRuntimeStatus status = new MiraAgentRuntimeStatus();
        // getOrNull may load the persisted status and cache it; a transition left by another
        // process has already been cleared by then.
        MiraAgentRuntimeStatus previousStatus = getOrNull(infraName, agentId);
        if (previousStatus != null) {
            status.monitoringStatus.details.platformActivationTransition = previousStatus.monitoringStatus.details.platformActivationTransition;
            status.monitoringStatus.details.platformActivationOperationId = previousStatus.monitoringStatus.details.platformActivationOperationId;
            status.platformActivationProcessId = previousStatus.platformActivationProcessId;
        }
        status.monitoringStatus.details.platformActivationState = agent.platformActivationState;
        updateLogFetchStatusFromSources(status, infraName, agentId);
        updateUptimeStatusFromSources(status, infraName, agentId, latestUptimeTestsByAgentId);

        KnownAgentStatus agentStatus = agentStatusDAO.getOrNull(infraName, agentId);
        status.monitoringStatus.details.discoveryStatus = computeDiscoveryStatus(agent, agentStatus);
        status.monitoringStatus.details.platformActivationStatus = computePlatformActivationStatus(agent);
        // The log fetch detail is taken only if the infrastructure can start log fetches for this
        // agent. The metrics detail and its timestamp are taken only if metrics fetch is
        // supported. Later incremental metric updates compare against the stored timestamp.
        for (DamOperation operation : operationsRegistry.listLatestTerminalAgentFetchOperations(infraName, Set.of(agentId))) {
            if (operation instanceof DamLogFetchOperation logFetch && infra.canStartLogFetchForAgent(agent)) {
                status.monitoringStatus.details.logFetchStatus = toMonitoringStatus(logFetch.status);
                continue;
            }
            if (operation instanceof DamOperationalMetricsFetchOperation metricsFetch
                    && infra.supportsOperationalMetricsFetchForAgent(agent)) {
                status.monitoringStatus.details.platformMetricsFetchStatus = toMonitoringStatus(metricsFetch.status);
                status.monitoringStatus.platformMetricsFetchTimestamp = operationsRegistry.getOperationSortTimestamp(metricsFetch);
            }
        }
        // The uptime detail is set only for agents that support canary queries; otherwise it keeps
        // its default from the new status.
        if (infra.supportsCanaryQueriesForAgent(agent)) {
            status.monitoringStatus.details.uptimeStatus = toMonitoringStatus(status.uptimeStatus);
        }
        updateGlobalStatus(status.monitoringStatus);
        return status;
    }

    /**
     * An OpenTelemetry receiver is HEALTHY when managed with a non-blank target dataset and
     * NO_STATUS otherwise. OBSERVED agents give NO_STATUS. A SCANNED agent with a recorded scan is
     * HEALTHY if found in that scan and ERROR if not. Every other case, including a SCANNED agent
     * with lastScanTimestamp 0 or no status record, gives NO_STATUS.
     */
    static AgentMonitoringStatus computeDiscoveryStatus(KnownAgent agent, @Nullable KnownAgentStatus agentStatus) {
        if (agent instanceof OpenTelemetryReceiverKnownAgent) {
            return agent.state == KnownAgent.State.MANAGED && StringUtils.isNotBlank(agent.targetDatasetId)
                ? AgentMonitoringStatus.HEALTHY
                : AgentMonitoringStatus.NO_STATUS;
        }
        if (agent.source == KnownAgent.Source.OBSERVED) {
            return AgentMonitoringStatus.NO_STATUS;
        }
        if (agentStatus == null) {
            return AgentMonitoringStatus.NO_STATUS;
        }
        if (agent.source == KnownAgent.Source.SCANNED && agentStatus.lastScanTimestamp > 0) {
            return agentStatus.foundInLastScan ? AgentMonitoringStatus.HEALTHY : AgentMonitoringStatus.ERROR;
        }
        return AgentMonitoringStatus.NO_STATUS;
    }

    /**
     * Without a log fetch operation, the status keeps its default log fetch fields.
     */
    private void updateLogFetchStatusFromSources(MiraAgentRuntimeStatus status, String infraName, String agentId) {
        DamLogFetchOperation operation = operationsRegistry.getLatestLogFetchOperationSnapshot(infraName, agentId);
        if (operation == null) {
            return;
        }

        status.logFetchStatus = toRuntimeStatus(operation.status);
        // The latest known moment of the operation is used: end, else start, else queued time.
        status.logFetchTimestamp = getOperationTimestamp(operation.queuedTimestamp, operation.startTimestamp, operation.endTimestamp);
    }

    /**
     * With a preloaded map, an agent missing from it counts as having no test; the service is
     * queried per agent only when no map is given.
     */
    private void updateUptimeStatusFromSources(MiraAgentRuntimeStatus status, String infraName, String agentId, @Nullable Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId) throws Exception {
        MiraUptimeService.LatestUptimeTest test = latestUptimeTestsByAgentId == null
            ? uptimeService.getLatestUptimeTest(infraName, agentId)
            : latestUptimeTestsByAgentId.get(agentId);
        if (test == null) {
            return;
        }

        // Only a response of "OK", in any letter case, counts as success; any other value, null
        // included, gives FAILED.
        status.uptimeStatus = StringUtils.equalsIgnoreCase(test.responseStatus, "OK")
            ? MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED
            : MiraAgentRuntimeStatus.RuntimeStatus.FAILED;
        // When the test timestamp cannot be parsed, the status changes while uptimeTimestamp keeps
        // its previous value.
        try {
            status.uptimeTimestamp = Instant.parse(test.timestamp).toEpochMilli();
        } catch (DateTimeParseException e) {
            // The existing timestamp remains valid.
        }
    }

    /**
     * The cache is updated first, then the overview, then the DAO. If the save throws, the cache
     * and overview already hold the new status and the IOException reaches the caller's catch,
     * where it is logged.
     */
    private void cacheAndPersistStatus(AgentKey agentKey, MiraAgentRuntimeStatus status) throws IOException {
        runtimeStatusCache.put(agentKey, status);
        overviewService.updateRuntimeStatus(agentKey.infraName(), agentKey.agentId(), status);
        runtimeStatusDAO.save(agentKey.infraName(), agentKey.agentId(), status);
    }

    /**
     * A null status gives NOT_RUN; queued and running give RUNNING, finished with or without
     * warnings gives SUCCEEDED, and failed or aborted gives FAILED.
     */
    private MiraAgentRuntimeStatus.RuntimeStatus toRuntimeStatus(DamOperationStatus operationStatus) {
        if (operationStatus == null) {
            return MiraAgentRuntimeStatus.RuntimeStatus.NOT_RUN;
        }
        return switch (operationStatus) {
            case QUEUED, RUNNING -> MiraAgentRuntimeStatus.RuntimeStatus.RUNNING;
            case FINISHED, FINISHED_WITH_WARNINGS -> MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED;
            case FAILED, ABORTED -> MiraAgentRuntimeStatus.RuntimeStatus.FAILED;
        };
    }

    /**
     * Unlike toRuntimeStatus, warnings are kept apart here: FINISHED_WITH_WARNINGS gives WARNING,
     * not HEALTHY.
     */
    private AgentMonitoringStatus toMonitoringStatus(DamOperationStatus operationStatus) {
        if (operationStatus == null) {
            return AgentMonitoringStatus.NO_STATUS;
        }
        return switch (operationStatus) {
            case QUEUED, RUNNING -> AgentMonitoringStatus.NO_STATUS;
            case FINISHED -> AgentMonitoringStatus.HEALTHY;
            case FINISHED_WITH_WARNINGS -> AgentMonitoringStatus.WARNING;
            case FAILED, ABORTED -> AgentMonitoringStatus.ERROR;
        };
    }

    private AgentMonitoringStatus toMonitoringStatus(MiraAgentRuntimeStatus.RuntimeStatus status) {
        if (status == null) {
            return AgentMonitoringStatus.NO_STATUS;
        }
        return switch (status) {
            case NOT_RUN, RUNNING -> AgentMonitoringStatus.NO_STATUS;
            case SUCCEEDED -> AgentMonitoringStatus.HEALTHY;
            case FAILED -> AgentMonitoringStatus.ERROR;
        };
    }

    /**
     * ERROR only when the agent is disabled on the platform and is neither IGNORED nor ARCHIVED;
     * every other case gives NO_STATUS.
     */
    private AgentMonitoringStatus computePlatformActivationStatus(KnownAgent agent) {
        return agent.state != KnownAgent.State.IGNORED
            && agent.state != KnownAgent.State.ARCHIVED
            && agent.platformActivationState == PlatformActivationState.DISABLED
            ? AgentMonitoringStatus.ERROR
            : AgentMonitoringStatus.NO_STATUS;
    }

    /**
     * Combines discovery, log fetch, platform metrics fetch, uptime and platform activation; the
     * operational, usage and business monitoring statuses are not part of this combination.
     */
    static void updateGlobalStatus(MiraAgentRuntimeStatus.MonitoringStatus monitoringStatus) {
        MiraAgentGlobalStatus details = monitoringStatus.details;
        details.globalStatus = AgentMonitoringStatus.worstStatus(
            details.discoveryStatus,
            details.logFetchStatus,
            details.platformMetricsFetchStatus,
            details.uptimeStatus,
            details.platformActivationStatus);
    }

    private long getOperationTimestamp(long queuedTimestamp, long startTimestamp, long endTimestamp) {
        // With end 0, start 500 and queued 100, the result is 500; with all three at 0, it is 0.
        return endTimestamp > 0 ? endTimestamp : startTimestamp > 0 ? startTimestamp : queuedTimestamp;
    }

    @PreDestroy
    void shutdown() {
        startupRebuildExecutor.shutdownNow();
    }

    /**
     * Evaluations are ordered by evaluationStartedAt. One that is not newer than the stored
     * computedAt is dropped, so with 2000 stored, another evaluation started at 2000 changes
     * nothing.
     */
    public void updateMonitoringStatus(
            String infraName,
            String agentId,
            MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses,
            Instant evaluationStartedAt
    ) {
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                MiraAgentRuntimeStatus previousStatus = getOrNull(infraName, agentId);
                long previousComputedAt = previousStatus == null ? 0L : previousStatus.monitoringStatus.computedAt;
                long computedAt = evaluationStartedAt.toEpochMilli();
                if (computedAt <= previousComputedAt) {
                    return;
                }

                MiraAgentRuntimeStatus status;
                // A full structural refresh is tried first. If it fails while the agent still
                // exists, a copy of the current status is used so the new metric statuses are
                // still recorded.
                try {
                    status = computeAgentStatusOrNull(infraName, agentId, null);
                } catch (Exception e) {
                    if (!agentExists(infraName, agentId)) {
                        runtimeStatusCache.remove(agentKey);
                        runtimeStatusDAO.delete(infraName, agentId);
                        return;
                    }
                    logger.warnV(
                            e,
                            "Could not refresh structural MIRA runtime status for %s/%s; updating metric statuses without a structural refresh",
                            infraName,
                            agentId
                    );
                    status = getStatusForIncrementalUpdate(infraName, agentId);
                }
                // A null result means the infrastructure or agent disappeared, so the status is
                // deleted instead of saved.
                if (status == null) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }
                status.monitoringStatus.details.operationalMonitoringStatus = monitoringStatuses.operationalStatus;
                status.monitoringStatus.details.usageMonitoringStatus = monitoringStatuses.usageStatus;
                status.monitoringStatus.details.businessMonitoringStatus = monitoringStatuses.businessStatus;
                status.monitoringStatus.metricBucketDate = monitoringStatuses.globalBucketDate;
                status.monitoringStatus.computedAt = computedAt;
                // The global status is recomputed before saving, but it does not include the
                // metric statuses just set.
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA monitoring runtime status for %s/%s", infraName, agentId);
            }
        }
    }
}
