/*
 * Maintains one runtime status record per MIRA agent, keyed by infrastructure name and agent id,
 * in a concurrent in-memory map that is written through to runtimeStatusDAO. Spring events and
 * direct calls feed partial updates for log fetch, operational metrics fetch, uptime, discovery
 * and metric monitoring; each update copies the current record, changes its own part, recomputes
 * the combined statuses and then caches and saves the result. Full rebuilds read infrastructures,
 * agents, fetch operations and uptime tests again, keeping only the metric monitoring fields from
 * the previous record. Every writer holds runtimeStatusLock, so partial updates, per-agent
 * refreshes and full rebuilds never interleave, while getOrNull can read the map without the lock.
 * When an infrastructure or agent no longer exists, its cached and stored status is dropped.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.server.services.TransactionService;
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
     * Every failure in this service is logged through this logger rather than rethrown. The
     * exceptions are the full rebuild paths, which report failures to their caller.
     */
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

    /**
     * Runs the startup rebuild off the event thread. The thread is a daemon so that a long rebuild
     * does not keep the JVM alive, and shutdown() interrupts it through shutdownNow.
     */
    private final ExecutorService startupRebuildExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mira-runtime-status-startup-rebuild");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards every write to runtimeStatusCache and runtimeStatusDAO, and the slow path of
     * getOrNull. Without it, a full rebuild clearing the map could race with incremental updates.
     * Two updates could also each copy the same old record, and the later save would lose the
     * earlier change.
     */
    private final Object runtimeStatusLock = new Object();
    /**
     * Set by compareAndSet when a full rebuild starts and reset in a finally block. A second
     * rebuild requested while one runs fails at once instead of queueing behind the lock.
     */
    private final AtomicBoolean fullRebuildRunning = new AtomicBoolean();
    /**
     * Read without the lock on the fast path of getOrNull. Values are replaced with new objects
     * rather than edited in place by the update methods here. Missing agents are never stored as
     * null entries.
     */
    private final Map<AgentKey, MiraAgentRuntimeStatus> runtimeStatusCache = new ConcurrentHashMap<>();

    @EventListener
    public void onRuntimeStatusRefreshRequested(MiraAgentRuntimeStatusRefreshRequestedEvent event) {
        // A refresh request recomputes the agent's whole status from sources, keeping only the
        // metric monitoring fields from the previous record.
        refreshStatus(event.getInfraName(), event.getAgentId());
    }

    @EventListener
    public void onUptimeStatusUpdated(MiraAgentUptimeStatusUpdatedEvent event) {
        // Pushes one uptime result. Results older than the stored uptime timestamp are ignored.
        updateUptimeStatus(event.getInfraName(), event.getAgentId(), event.getStatus(), event.getStatusTimestamp());
    }

    @EventListener
    public void onUptimeStatusRefreshRequested(MiraAgentUptimeStatusRefreshRequestedEvent event) {
        // Unlike onUptimeStatusUpdated, this rereads the latest uptime test instead of trusting a
        // pushed value.
        rebuildUptimeStatus(event.getInfraName(), event.getAgentId());
    }

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        // The rebuild is queued rather than run inline so the started event is not blocked. A
        // RejectedExecutionException means the executor was already shut down.
        try {
            startupRebuildExecutor.submit(() -> {
                try {
                    // Passing false skips progress reporting. If a rebuild started through
                    // rebuildAllStatusesWithProgress is already running, this throws
                    // IllegalStateException, which is logged here.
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
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                // Events can arrive after the infrastructure or agent was deleted. Such a status
                // is removed from both the map and the store rather than recreated.
                if (!agentExists(infraName, agentId)) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                // Stale events are dropped, but an equal timestamp is applied. For example, with a
                // stored value of 2000, an event at 1999 is ignored and one at 2000 overwrites.
                if (timestamp < status.logFetchTimestamp) {
                    return;
                }

                // The runtime field always follows the latest event, including QUEUED and RUNNING,
                // which both become RUNNING.
                status.logFetchStatus = toRuntimeStatus(operationStatus);
                status.logFetchTimestamp = timestamp;
                // A queued or running fetch would map to NO_STATUS. Skipping it keeps the last
                // terminal result in the monitoring details while a new fetch is in flight. For
                // example, a HEALTHY result stays HEALTHY while the next fetch runs.
                if (operationStatus != DamOperationStatus.QUEUED && operationStatus != DamOperationStatus.RUNNING) {
                    status.monitoringStatus.details.logFetchStatus = toMonitoringStatus(operationStatus);
                }
                // Must run after any detail change so that metricMonitoringStatus and globalStatus
                // reflect the new value before it is cached and saved.
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA log fetch runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    public void updateOperationalMetricsFetchStatus(DamOperationalMetricsFetchOperation operation, DamOperationStatus operationStatus) {
        // Only terminal outcomes matter for the metrics fetch status. This check returns before
        // taking the lock or touching any DAO.
        if (operationStatus == DamOperationStatus.QUEUED || operationStatus == DamOperationStatus.RUNNING) {
            return;
        }

        String infraName = operation.infraName;
        String agentId = operation.agentId;
        // Staleness is judged by the registry's sort timestamp for the operation. The same value
        // is stored, so later events compare against it.
        long timestamp = operationsRegistry.getOperationSortTimestamp(operation);

        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                AbstractMiraInfra infra;
                KnownAgent agent;
                try (Transaction ignored = transactionService.beginRead()) {
                    infra = infrasDAO.getOrNullUnsafe(infraName);
                    // The agent is only looked up when its infrastructure exists. The
                    // infrastructure object is also needed below to decide whether metrics fetch
                    // applies to this agent.
                    agent = infra == null ? null : agentsDAO.getOrNullUnsafe(infraName, agentId);
                }
                if (infra == null || agent == null) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                // As with log fetch, an equal timestamp is applied and only strictly older
                // operations are ignored.
                if (timestamp < status.monitoringStatus.platformMetricsFetchTimestamp) {
                    return;
                }

                // Infrastructures that do not support operational metrics fetch for this agent
                // report NO_STATUS, so the result does not affect the global status.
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

    public void updateMonitoringStatus(
            String infraName,
            String agentId,
            MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses,
            Instant evaluationStartedAt
    ) {
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                // Reading through getOrNull may load the persisted record into the map. This lets
                // the staleness check work right after a restart or a full rebuild that cleared
                // the map.
                MiraAgentRuntimeStatus previousStatus = getOrNull(infraName, agentId);
                long previousComputedAt = previousStatus == null ? 0L : previousStatus.monitoringStatus.computedAt;
                long computedAt = evaluationStartedAt.toEpochMilli();
                // Unlike the fetch updates, an equal start time is rejected. For example, with a
                // previous computedAt of 5000, an evaluation started at 5000 is skipped and one at
                // 5001 is applied. A missing previous record counts as 0, so any positive start
                // time is accepted.
                if (computedAt <= previousComputedAt) {
                    return;
                }

                MiraAgentRuntimeStatus status;
                try {
                    // Each monitoring evaluation also recomputes log fetch, uptime, discovery and
                    // metrics fetch from their sources. The null map makes uptime load per agent
                    // through uptimeService.
                    status = computeAgentStatusOrNull(infraName, agentId, null);
                } catch (Exception e) {
                    // A failure here may simply mean the agent was deleted mid-call, so existence
                    // is checked before falling back.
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
                    // The fallback keeps the previous structural fields and applies only the new
                    // metric statuses below.
                    status = getStatusForIncrementalUpdate(infraName, agentId);
                }
                // A null result from computeAgentStatusOrNull means the infrastructure or agent is
                // gone.
                if (status == null) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }
                // These three statuses and the bucket date come only from this method. Rebuilds
                // copy them forward rather than computing them.
                status.monitoringStatus.details.operationalMonitoringStatus = monitoringStatuses.operationalStatus;
                status.monitoringStatus.details.usageMonitoringStatus = monitoringStatuses.usageStatus;
                status.monitoringStatus.details.businessMonitoringStatus = monitoringStatuses.businessStatus;
                status.monitoringStatus.metricBucketDate = monitoringStatuses.globalBucketDate;
                status.monitoringStatus.computedAt = computedAt;
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA monitoring runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    public void updateDiscoveryStatus(String infraName, String agentId, KnownAgentStatus agentStatus) {
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                KnownAgent agent;
                try (Transaction ignored = transactionService.beginRead()) {
                    // The agent is looked up only when its infrastructure still exists, so an
                    // agent under a deleted infrastructure counts as missing.
                    agent = infrasDAO.getOrNullUnsafe(infraName) == null
                        ? null
                        : agentsDAO.getOrNullUnsafe(infraName, agentId);
                }
                if (agent == null) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus cachedStatus = getOrNull(infraName, agentId);
                if (cachedStatus == null) {
                    // With nothing cached or stored, a full compute is done instead of a partial
                    // update. That compute reads discovery from agentStatusDAO rather than using
                    // the agentStatus argument.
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
                // An unchanged discovery status is not rewritten, which avoids a save on every
                // scan that changes nothing.
                if (cachedStatus.monitoringStatus.details.discoveryStatus == discoveryStatus) {
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                status.monitoringStatus.details.discoveryStatus = discoveryStatus;
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA discovery runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    public void deleteStatusesForInfra(String infraName) {
        synchronized (runtimeStatusLock) {
            // The map entries are removed before the DAO call, so they are gone even when the
            // stored deletion fails and is only logged.
            runtimeStatusCache.keySet().removeIf(key -> key.infraName().equals(infraName));
            try {
                runtimeStatusDAO.deleteForInfra(infraName);
            } catch (Exception e) {
                logger.errorV(e, "Failed to delete MIRA runtime statuses for infrastructure %s", infraName);
            }
        }
    }

    public @Nullable MiraAgentRuntimeStatus getOrNull(String infraName, String agentId) {
        AgentKey agentKey = new AgentKey(infraName, agentId);
        // This fast path takes no lock because the map is concurrent. Most reads of an already
        // cached agent finish here.
        MiraAgentRuntimeStatus cachedStatus = runtimeStatusCache.get(agentKey);
        if (cachedStatus != null) {
            return cachedStatus;
        }
        synchronized (runtimeStatusLock) {
            // Checked again under the lock because a writer may have filled or replaced the entry
            // between the first read and acquiring the lock.
            cachedStatus = runtimeStatusCache.get(agentKey);
            if (cachedStatus != null) {
                return cachedStatus;
            }

            cachedStatus = readPersistedStatusOrNull(infraName, agentId);
            // Only found records are cached. An agent without a stored status goes to the DAO on
            // every call until a writer creates one.
            if (cachedStatus != null) {
                runtimeStatusCache.put(agentKey, cachedStatus);
            }
            return cachedStatus;
        }
    }

    // An unreadable persisted status is logged and treated as absent instead of failing the read.
    private @Nullable MiraAgentRuntimeStatus readPersistedStatusOrNull(String infraName, String agentId) {
        try {
            return runtimeStatusDAO.getOrNull(infraName, agentId);
        } catch (Exception e) {
            logger.warnV(e, "Ignoring unreadable MIRA agent runtime status for %s/%s", infraName, agentId);
            return null;
        }
    }

    public int rebuildAllStatusesWithProgress() throws Exception {
        // Same rebuild as at startup, but it pushes a progress state sized by the agent count and
        // throws when any agent fails.
        return rebuildAllStatuses(true);
    }

    private void updateUptimeStatus(
            String infraName,
            String agentId,
            MiraAgentRuntimeStatus.RuntimeStatus newStatus,
            long timestamp
    ) {
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                // The existence check runs before copying, so a deleted agent's record is removed
                // rather than updated.
                if (!agentExists(infraName, agentId)) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                // Only strictly older results are dropped. A result carrying the stored timestamp
                // replaces the stored one.
                if (timestamp < status.uptimeTimestamp) {
                    return;
                }

                status.uptimeStatus = newStatus;
                status.uptimeTimestamp = timestamp;
                // This sets the uptime monitoring detail from the new runtime value. SUCCEEDED
                // gives HEALTHY, FAILED gives ERROR, and NOT_RUN or RUNNING gives NO_STATUS.
                status.monitoringStatus.details.uptimeStatus = toMonitoringStatus(newStatus);
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to update MIRA uptime runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    /**
     * Returns a new object seeded from the cached record, or from the stored one, which is then
     * cached. Callers change this object and swap it in with cacheAndPersistStatus, so the
     * instance handed out by getOrNull is not edited field by field. With no record at all,
     * callers start from a new MiraAgentRuntimeStatus.
     */
    private MiraAgentRuntimeStatus getStatusForIncrementalUpdate(String infraName, String agentId) throws Exception {
        AgentKey agentKey = new AgentKey(infraName, agentId);
        MiraAgentRuntimeStatus cachedStatus = runtimeStatusCache.get(agentKey);
        if (cachedStatus == null) {
            // Unlike getOrNull, a stored record that cannot be read throws here, and the caller's
            // catch logs it.
            cachedStatus = runtimeStatusDAO.getOrNull(infraName, agentId);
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
            // The monitoring part goes through JSON.deepCopy, while the top-level status and
            // timestamp fields are assigned one by one.
            status.monitoringStatus = (MiraAgentRuntimeStatus.MonitoringStatus) JSON.deepCopy(cachedStatus.monitoringStatus);
        }
        return status;
    }

    private boolean agentExists(String infraName, String agentId) throws Exception {
        // Both lookups share one read transaction. An agent counts only when its infrastructure is
        // also present.
        try (Transaction transaction = transactionService.beginRead()) {
            return infrasDAO.getOrNullUnsafe(infraName) != null
                && agentsDAO.getOrNullUnsafe(infraName, agentId) != null;
        }
    }

    private int rebuildAllStatuses(boolean reportProgress) throws Exception {
        // Fails fast rather than blocking when another full rebuild holds the flag. The finally
        // block below releases it even when the rebuild throws.
        if (!fullRebuildRunning.compareAndSet(false, true)) {
            throw new IllegalStateException("A MIRA runtime status rebuild is already running");
        }
        try {
            // The key list is taken before the lock is held. Agents added afterwards are not part
            // of this rebuild, and deleted ones are removed when their compute returns null.
            List<AgentKey> agentKeys = listAllAgentKeys();
            if (!reportProgress) {
                return rebuildAgentKeys(agentKeys, false);
            }

            // The progress state is closed by try-with-resources even when a rebuild failure
            // throws out of rebuildAgentKeys.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                "Rebuilding MIRA runtime statuses",
                agentKeys.size(),
                FutureProgressState.StateUnit.NONE
            )) {
                return rebuildAgentKeys(agentKeys, true);
            }
        } finally {
            fullRebuildRunning.set(false);
        }
    }

    private List<AgentKey> listAllAgentKeys() throws Exception {
        List<AgentKey> agentKeys = new ArrayList<>();
        try (Transaction transaction = transactionService.beginRead()) {
            // Keys are added infrastructure by infrastructure, so all agents of one infrastructure
            // are adjacent. rebuildAgentKeys relies on that to load uptime tests once per
            // infrastructure.
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infra == null) {
                    continue;
                }
                // Null entries returned by either listing are skipped rather than failing the
                // whole rebuild.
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

        synchronized (runtimeStatusLock) {
            // Clearing first means no old entry survives for an agent that no longer exists. The
            // whole loop holds the lock, so readers fall through to the store and writers wait
            // until the rebuild finishes.
            runtimeStatusCache.clear();
            String currentInfraName = null;
            Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId = null;
            for (AgentKey agentKey : agentKeys) {
                // shutdown() interrupts the startup thread through shutdownNow. Throwing here ends
                // the rebuild between agents instead of finishing the whole list.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("MIRA runtime status rebuild interrupted");
                }

                // Load the latest uptime tests once per infrastructure rather than once per agent.
                if (!StringUtils.equals(currentInfraName, agentKey.infraName())) {
                    // For example, the keys a/1, a/2 and b/1 trigger two loads, one for a and one
                    // for b.
                    currentInfraName = agentKey.infraName();
                    try {
                        latestUptimeTestsByAgentId = uptimeService.getLatestUptimeTestsByAgentAcrossHistory(currentInfraName).latestTestsByAgentId;
                    } catch (Exception e) {
                        logger.warnV(e, "Could not preload MIRA uptime statuses for infrastructure %s", currentInfraName);
                        // A null map makes each agent of this infrastructure load its own latest
                        // uptime test, so a failed preload costs speed but does not skip agents.
                        latestUptimeTestsByAgentId = null;
                    }
                }

                try {
                    // The map was just cleared, so rebuildAgentNow finds the previous metric
                    // statuses in the store rather than in the map.
                    rebuildAgentNow(agentKey.infraName(), agentKey.agentId(), latestUptimeTestsByAgentId);
                    rebuiltCount++;
                } catch (Exception e) {
                    // A failing agent is counted and the loop goes on, so one bad agent does not
                    // block the rest.
                    failureCount++;
                    logger.errorV(e, "Failed to rebuild MIRA agent runtime status for %s/%s", agentKey.infraName(), agentKey.agentId());
                }
                if (reportProgress) {
                    // Progress advances once per key, failed or not, matching the total pushed in
                    // rebuildAllStatuses.
                    FutureProgress.incrementState(1.0);
                }
            }
        }
        if (failureCount > 0) {
            // Reported after the lock is released and after all agents were tried. For example,
            // with 10 keys and 2 failures, the message reads "Failed to rebuild 2 of 10". Agents
            // that failed keep their stored record but have no map entry.
            throw new IllegalStateException(String.format("Failed to rebuild %d of %d MIRA agent runtime statuses", failureCount, agentKeys.size()));
        }
        return rebuiltCount;
    }

    public void refreshStatus(String infraName, String agentId) {
        synchronized (runtimeStatusLock) {
            try {
                // A null map makes the uptime status load for this one agent only.
                rebuildAgentNow(infraName, agentId, null);
            } catch (Exception e) {
                logger.errorV(e, "Failed to rebuild MIRA agent runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    private void rebuildUptimeStatus(String infraName, String agentId) {
        synchronized (runtimeStatusLock) {
            try {
                AgentKey agentKey = new AgentKey(infraName, agentId);
                if (!agentExists(infraName, agentId)) {
                    runtimeStatusCache.remove(agentKey);
                    runtimeStatusDAO.delete(infraName, agentId);
                    return;
                }

                MiraAgentRuntimeStatus status = getStatusForIncrementalUpdate(infraName, agentId);
                // The uptime fields are reset before reloading, so an agent without any uptime
                // test ends as NOT_RUN at timestamp 0 rather than keeping an old result. This also
                // removes the stored timestamp that updateUptimeStatus would compare against.
                status.uptimeStatus = MiraAgentRuntimeStatus.RuntimeStatus.NOT_RUN;
                status.uptimeTimestamp = 0L;
                updateUptimeStatusFromSources(status, infraName, agentId, null);
                // The monitoring detail is derived from whatever runtime value the reload left.
                // This is NO_STATUS when no test was found.
                status.monitoringStatus.details.uptimeStatus = toMonitoringStatus(status.uptimeStatus);
                updateGlobalStatus(status.monitoringStatus);
                cacheAndPersistStatus(agentKey, status);
            } catch (Exception e) {
                logger.errorV(e, "Failed to rebuild MIRA uptime runtime status for %s/%s", infraName, agentId);
            }
        }
    }

    private void rebuildAgentNow(
            String infraName,
            String agentId,
            @Nullable Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId
    ) throws Exception {
        AgentKey agentKey = new AgentKey(infraName, agentId);
        // The previous record is only a source for metric monitoring fields. All other fields are
        // recomputed below.
        MiraAgentRuntimeStatus previousStatus = runtimeStatusCache.get(agentKey);
        if (previousStatus == null) {
            previousStatus = readPersistedStatusOrNull(infraName, agentId);
        }

        MiraAgentRuntimeStatus status = computeAgentStatusOrNull(infraName, agentId, latestUptimeTestsByAgentId);
        if (status == null) {
            runtimeStatusCache.remove(agentKey);
            runtimeStatusDAO.delete(infraName, agentId);
            return;
        }

        // Metric monitoring results come only from updateMonitoringStatus, so they are carried
        // forward here. Keeping computedAt also keeps that method's staleness check in effect;
        // without it, the next evaluation would be compared against 0.
        if (previousStatus != null) {
            status.monitoringStatus.details.operationalMonitoringStatus = previousStatus.monitoringStatus.details.operationalMonitoringStatus;
            status.monitoringStatus.details.usageMonitoringStatus = previousStatus.monitoringStatus.details.usageMonitoringStatus;
            status.monitoringStatus.details.businessMonitoringStatus = previousStatus.monitoringStatus.details.businessMonitoringStatus;
            status.monitoringStatus.metricBucketDate = previousStatus.monitoringStatus.metricBucketDate;
            status.monitoringStatus.computedAt = previousStatus.monitoringStatus.computedAt;
            // The global status must be recomputed because computeAgentStatusOrNull combined it
            // before the metric statuses were copied in.
            updateGlobalStatus(status.monitoringStatus);
        }
        cacheAndPersistStatus(agentKey, status);
    }

    private @Nullable MiraAgentRuntimeStatus computeAgentStatusOrNull(
            String infraName,
            String agentId,
            @Nullable Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId
    ) throws Exception {
        AbstractMiraInfra infra;
        KnownAgent agent;
        try (Transaction transaction = transactionService.beginRead()) {
            infra = infrasDAO.getOrNullUnsafe(infraName);
            agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
        }
        // A null return tells callers to drop the agent's cached and stored status.
        if (infra == null || agent == null) {
            return null;
        }

        MiraAgentRuntimeStatus status = new MiraAgentRuntimeStatus();
        // The log fetch runtime fields use the latest log fetch snapshot, which may still be
        // queued or running. The monitoring detail below uses terminal operations only.
        updateLogFetchStatusFromSources(status, infraName, agentId);
        updateUptimeStatusFromSources(status, infraName, agentId, latestUptimeTestsByAgentId);

        KnownAgentStatus agentStatus = agentStatusDAO.getOrNull(infraName, agentId);
        // Discovery is read from agentStatusDAO here, independent of any status passed to
        // updateDiscoveryStatus.
        status.monitoringStatus.details.discoveryStatus = computeDiscoveryStatus(agent, agentStatus);

        // Only the latest terminal fetch operations are used, so a fetch in progress does not
        // clear the last finished result. An operation type the infrastructure does not support
        // for this agent leaves its detail untouched.
        for (DamOperation operation : operationsRegistry.listLatestTerminalAgentFetchOperations(infraName, Set.of(agentId))) {
            if (operation instanceof DamLogFetchOperation logFetch && infra.canStartLogFetchForAgent(agent)) {
                status.monitoringStatus.details.logFetchStatus = toMonitoringStatus(logFetch.status);
            } else if (operation instanceof DamOperationalMetricsFetchOperation metricsFetch
                    && infra.supportsOperationalMetricsFetchForAgent(agent)) {
                status.monitoringStatus.details.platformMetricsFetchStatus = toMonitoringStatus(metricsFetch.status);
                // The stored timestamp becomes the baseline that
                // updateOperationalMetricsFetchStatus uses to reject older operations.
                status.monitoringStatus.platformMetricsFetchTimestamp = operationsRegistry.getOperationSortTimestamp(metricsFetch);
            }
        }

        // The uptime runtime fields are filled either way. Only agents with canary query support
        // feed uptime into the monitoring details and so into the global status.
        if (infra.supportsCanaryQueriesForAgent(agent)) {
            status.monitoringStatus.details.uptimeStatus = toMonitoringStatus(status.uptimeStatus);
        }
        // Called once after all details are set, so the global status covers discovery, fetches
        // and uptime. The metric statuses are still at their starting values here.
        updateGlobalStatus(status.monitoringStatus);
        return status;
    }

    // Only scanned agents with a recorded scan get a discovery status; one missing from the
    // last scan is reported as an error.
    private AgentMonitoringStatus computeDiscoveryStatus(KnownAgent agent, @Nullable KnownAgentStatus agentStatus) {
        if (agent.source != KnownAgent.Source.SCANNED || agentStatus == null || agentStatus.lastScanTimestamp <= 0) {
            return AgentMonitoringStatus.NO_STATUS;
        }
        return agentStatus.foundInLastScan ? AgentMonitoringStatus.HEALTHY : AgentMonitoringStatus.ERROR;
    }

    private void updateLogFetchStatusFromSources(MiraAgentRuntimeStatus status, String infraName, String agentId) {
        DamLogFetchOperation operation = operationsRegistry.getLatestLogFetchOperationSnapshot(infraName, agentId);
        if (operation == null) {
            return;
        }
        status.logFetchStatus = toRuntimeStatus(operation.status);
        status.logFetchTimestamp = getOperationTimestamp(operation.queuedTimestamp, operation.startTimestamp, operation.endTimestamp);
    }

    private void updateUptimeStatusFromSources(
            MiraAgentRuntimeStatus status,
            String infraName,
            String agentId,
            @Nullable Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeTestsByAgentId
    ) throws Exception {
        // Uses the preloaded per-infrastructure map when one is given. A key missing from that map
        // counts as no test rather than causing a per-agent lookup.
        MiraUptimeService.LatestUptimeTest test = latestUptimeTestsByAgentId == null
            ? uptimeService.getLatestUptimeTest(infraName, agentId)
            : latestUptimeTestsByAgentId.get(agentId);
        if (test == null) {
            return;
        }

        // Only a response status equal to OK, in any case, counts as success. Anything else,
        // including null, which commons-lang StringUtils compares without throwing, becomes
        // FAILED.
        status.uptimeStatus = StringUtils.equalsIgnoreCase(test.responseStatus, "OK")
            ? MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED
            : MiraAgentRuntimeStatus.RuntimeStatus.FAILED;
        try {
            // The stored timestamp is parsed as an ISO-8601 instant. For example,
            // "1970-01-01T00:00:01Z" becomes 1000.
            status.uptimeTimestamp = Instant.parse(test.timestamp).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            // Keep a valid status if the stored timestamp is malformed.
        }
    }

    private void cacheAndPersistStatus(AgentKey agentKey, MiraAgentRuntimeStatus status) throws IOException {
        // The map is updated before the save. If the save throws, the map holds the new value
        // while the store keeps the old one until a later write, and the caller's catch logs the
        // error.
        runtimeStatusCache.put(agentKey, status);
        runtimeStatusDAO.save(agentKey.infraName(), agentKey.agentId(), status);
    }

    private MiraAgentRuntimeStatus.RuntimeStatus toRuntimeStatus(DamOperationStatus operationStatus) {
        // A null operation status means no recorded run and maps to NOT_RUN. The switch covers
        // every constant, so no default is needed.
        if (operationStatus == null) {
            return MiraAgentRuntimeStatus.RuntimeStatus.NOT_RUN;
        }
        return switch (operationStatus) {
            case QUEUED, RUNNING -> MiraAgentRuntimeStatus.RuntimeStatus.RUNNING;
            case FINISHED, FINISHED_WITH_WARNINGS -> MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED;
            case FAILED, ABORTED -> MiraAgentRuntimeStatus.RuntimeStatus.FAILED;
        };
    }

    private AgentMonitoringStatus toMonitoringStatus(DamOperationStatus operationStatus) {
        if (operationStatus == null) {
            return AgentMonitoringStatus.NO_STATUS;
        }
        return switch (operationStatus) {
            // In-progress states carry no health signal and map to NO_STATUS. Finished with
            // warnings is the only case that maps to WARNING.
            case QUEUED, RUNNING -> AgentMonitoringStatus.NO_STATUS;
            case FINISHED -> AgentMonitoringStatus.HEALTHY;
            case FINISHED_WITH_WARNINGS -> AgentMonitoringStatus.WARNING;
            case FAILED, ABORTED -> AgentMonitoringStatus.ERROR;
        };
    }

    private AgentMonitoringStatus toMonitoringStatus(MiraAgentRuntimeStatus.RuntimeStatus status) {
        // Used for uptime, where NOT_RUN and RUNNING both mean there is no result to judge.
        if (status == null) {
            return AgentMonitoringStatus.NO_STATUS;
        }
        return switch (status) {
            case SUCCEEDED -> AgentMonitoringStatus.HEALTHY;
            case FAILED -> AgentMonitoringStatus.ERROR;
            case NOT_RUN, RUNNING -> AgentMonitoringStatus.NO_STATUS;
        };
    }

    private void updateGlobalStatus(MiraAgentRuntimeStatus.MonitoringStatus monitoringStatus) {
        MiraAgentGlobalStatus details = monitoringStatus.details;
        // The three metric statuses are combined first, and that result is one input to the global
        // status. Changing this order would feed a stale metricMonitoringStatus into globalStatus.
        details.metricMonitoringStatus = AgentMonitoringStatus.worstStatus(
            details.operationalMonitoringStatus,
            details.usageMonitoringStatus,
            details.businessMonitoringStatus
        );
        // The global status combines every detail through worstStatus, so any single input can
        // drive it. Inputs reported as NO_STATUS include metrics fetch when unsupported and uptime
        // without canary support.
        details.globalStatus = AgentMonitoringStatus.worstStatus(
            details.metricMonitoringStatus,
            details.discoveryStatus,
            details.logFetchStatus,
            details.platformMetricsFetchStatus,
            details.uptimeStatus
        );
    }

    private long getOperationTimestamp(long queuedTimestamp, long startTimestamp, long endTimestamp) {
        // Prefers the most advanced phase that has a positive timestamp. For example, with end 0,
        // start 500 and queued 100, the result is 500; when all three are 0, the result is 0.
        return endTimestamp > 0 ? endTimestamp : startTimestamp > 0 ? startTimestamp : queuedTimestamp;
    }

    /**
     * Record equality and hashing use both components, so agents with the same id under different
     * infrastructures get separate entries.
     */
    private record AgentKey(String infraName, String agentId) {}

    @PreDestroy
    void shutdown() {
        // Interrupts a rebuild in progress, which rebuildAgentKeys notices between agents, and
        // discards a rebuild still waiting in the queue.
        startupRebuildExecutor.shutdownNow();
    }

}
