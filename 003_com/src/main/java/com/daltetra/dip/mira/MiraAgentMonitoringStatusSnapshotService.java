/*
 * Recomputes each agent's monitoring status snapshot and stores it through the runtime status
 * service. Dataset-change events from pub/sub are gathered into a concurrent pending set, and an
 * atomic flag keeps at most one queued drain task at a time; that task finds the agents whose
 * business KPIs point at a changed dataset and refreshes them in turn. Changes to global KPI ids
 * and refreshes for a whole infrastructure use the same per-agent path on the caller's thread,
 * while the schedule methods enqueue a refresh for one agent. Each refresh records a start
 * instant, loads the infrastructure, agent and settings in a read transaction, evaluates a
 * snapshot and saves its statuses stamped with that instant. Most failures are logged and
 * swallowed rather than passed to callers.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.MiraAgentMonitoringStatusService.MonitoringStatuses;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.services.AsyncTasksService;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentMonitoringStatusSnapshotService implements DSSEventListener<DatasetChangedEvent> {

    /**
     * Agents to refresh are gathered as plain name pairs, so the read transactions in
     * findAffectedAgents are closed before any refresh starts.
     */
    private record AgentRef(String infraName, String agentId) {}

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.monitoring-status");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraSettingsService miraSettingsService;

    @Autowired
    private MiraAgentPerformanceService miraAgentPerformanceService;

    @Autowired
    private MiraAgentRuntimeStatusService miraAgentRuntimeStatusService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private AsyncTasksService asyncTasksService;

    /**
     * Datasets changed since the last drain. It is a concurrent set so that listener threads can
     * add to it while a drain task removes entries.
     */
    private final Set<AnyLoc> pendingBusinessKPIDatasets = ConcurrentHashMap.newKeySet();
    /**
     * True from the moment a drain task is enqueued until that task finishes, so a burst of
     * dataset events leads to one drain, not one task per event.
     */
    private final AtomicBoolean businessKPIRefreshScheduled = new AtomicBoolean();

    @SuppressWarnings("unchecked")
    @PostConstruct
    public void installDatasetChangeListener() {
        pubSubService.subscribe("dataset-change", this);
    }

    @Override
    public void on(DatasetChangedEvent event) {
        // The dataset is recorded before scheduling, so a call that loses the race in
        // scheduleBusinessKPIRefresh can rely on the drain that is already queued or running to
        // pick it up.
        pendingBusinessKPIDatasets.add(event.fullDatasetName);
        scheduleBusinessKPIRefresh();
    }

    private void scheduleBusinessKPIRefresh() {
        // Only the caller that flips the flag from false to true enqueues a task. Every other
        // caller returns at once.
        if (!businessKPIRefreshScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            asyncTasksService.enqueue("mira-monitoring-status-refresh",
                    "Refresh DAM business monitoring statuses after dataset changes",
                    this::drainPendingBusinessKPIRefreshes);
        } catch (RuntimeException e) {
            // The flag is cleared so that a later event can try again. The datasets already
            // recorded stay pending until that later event arrives.
            businessKPIRefreshScheduled.set(false);
            logger.warn("Unable to schedule DAM business monitoring status refresh after dataset changes", e);
        }
    }

    private void drainPendingBusinessKPIRefreshes() {
        try {
            final Set<AnyLoc> changedDatasets = new HashSet<>();
            // Moves the pending entries into a local set. add returns true for each new element,
            // so removeIf deletes exactly what was copied. A dataset added after iteration has
            // passed it stays pending for the next round.
            pendingBusinessKPIDatasets.removeIf(changedDatasets::add);
            refreshBusinessMonitoringStatusesForDatasets(changedDatasets);
        } finally {
            // The flag is cleared in finally so that a failed refresh cannot block future drains.
            // The pending set is then checked again for datasets whose own schedule call returned
            // early because the flag was still set. Example: dataset B changes while A is being
            // refreshed, B's compareAndSet fails, and this check queues a new drain for B.
            businessKPIRefreshScheduled.set(false);
            if (!pendingBusinessKPIDatasets.isEmpty()) {
                scheduleBusinessKPIRefresh();
            }
        }
    }

    private void refreshBusinessMonitoringStatusesForDatasets(Set<AnyLoc> changedDatasets) {
        // Changed locations are resolved so they compare in the same form as the agent references
        // produced by AnyLoc.resolveSmart in usesAnyBusinessKPIDataset. The unresolved set is used
        // only in the log text.
        final Set<AnyLoc> resolvedChangedDatasets = new HashSet<>();
        for (AnyLoc changedDataset : changedDatasets) {
            resolvedChangedDatasets.add(changedDataset.resolved());
        }
        final String refreshCause = "Business KPI dataset changes " + changedDatasets;

        final List<AgentRef> affectedAgents =
                findAffectedAgents(agent -> usesAnyBusinessKPIDataset(agent, resolvedChangedDatasets), refreshCause);

        refreshMonitoringStatuses(affectedAgents);
    }

    public void refreshMonitoringStatus(String infraName, String agentId) {
        // Public entry point. It always evaluates with the internal admin auth context and does no
        // staleness check.
        refreshMonitoringStatus(DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey(), infraName, agentId);
    }

    private void refreshMonitoringStatus(AuthCtx authCtx, String infraName, String agentId) {
        refreshMonitoringStatus(authCtx, infraName, agentId, null);
    }

    private void refreshMonitoringStatuses(List<AgentRef> agentRefs) {
        // One auth context is shared by the whole batch, and agents are refreshed one after
        // another on the current thread.
        final AuthCtx authCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        for (AgentRef agentRef : agentRefs) {
            refreshMonitoringStatus(authCtx, agentRef.infraName, agentRef.agentId);
        }
    }

    public void scheduleMonitoringStatusRefresh(String infraName, String agentId) {
        enqueueMonitoringRefresh(infraName, agentId,
                "Refresh DAM monitoring status for " + infraName + "/" + agentId,
                () -> refreshMonitoringStatus(infraName, agentId));
    }

    /**
     * Nothing is enqueued when the stored snapshot already matches the statuses the caller just
     * evaluated. The statuses are also passed to the task, which checks again when it runs,
     * because another refresh may have stored matching values in the meantime.
     */
    public void scheduleMonitoringStatusRefreshIfStale(String infraName, String agentId,
            @NonNull MonitoringStatuses evaluatedStatuses) {
        final MiraAgentRuntimeStatus runtimeStatus = miraAgentRuntimeStatusService.getOrNull(infraName, agentId);
        if (matchesMonitoringStatusSnapshot(runtimeStatus, evaluatedStatuses)) {
            return;
        }

        enqueueMonitoringRefresh(infraName, agentId,
                "Refresh stale DAM monitoring status for " + infraName + "/" + agentId,
                () -> refreshMonitoringStatus(DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey(), infraName, agentId, evaluatedStatuses));
    }

    /**
     * A failure to enqueue is only logged. The refresh is not retried.
     */
    private void enqueueMonitoringRefresh(String infraName, String agentId, String label, Runnable refresh) {
        try {
            asyncTasksService.enqueue("mira-monitoring-status-refresh", label, refresh);
        } catch (RuntimeException e) {
            logger.warnV(e, "Unable to schedule DAM monitoring refresh for %s/%s", infraName, agentId);
        }
    }

    private void refreshMonitoringStatus(
            AuthCtx authCtx,
            String infraName,
            String agentId,
            @Nullable MonitoringStatuses skipIfRuntimeStatusesMatch) {
        // This check applies only to refreshes scheduled by
        // scheduleMonitoringStatusRefreshIfStale. A null argument always goes on to evaluate.
        if (skipIfRuntimeStatusesMatch != null
                && matchesMonitoringStatusSnapshot(
                miraAgentRuntimeStatusService.getOrNull(infraName, agentId),
                skipIfRuntimeStatusesMatch)) {
            return;
        }

        // The instant is taken before the context is loaded, so the stored timestamp marks when
        // evaluation began, not when it ended.
        final Instant evaluationStartedAt = Instant.now();
        final MiraAgentMonitoringEvaluationContext context = loadMonitoringEvaluationContext(infraName, agentId);
        // The context is null when the infrastructure or agent is gone or could not be loaded. The
        // stored status is then left as it was.
        if (context == null) {
            return;
        }

        try {
            MiraAgentMonitoringSnapshot snapshot =
                    miraAgentPerformanceService.evaluateMonitoringSnapshot(
                            authCtx,
                            context,
                            evaluationStartedAt
                    );
            miraAgentRuntimeStatusService.updateMonitoringStatus(infraName, agentId, snapshot.statuses(), evaluationStartedAt);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that the code running this task can still see the
            // interruption.
            Thread.currentThread().interrupt();
            logger.warnV(e, "DAM monitoring refresh for %s/%s was interrupted", infraName, agentId);
        } catch (Exception e) {
            // On any other failure the previously stored status stays unchanged.
            logger.warnV(e, "Failed to compute DAM monitoring status for %s/%s", infraName, agentId);
        }
    }

    /**
     * Does nothing for a null or empty set. Otherwise it scans and refreshes the agents on the
     * caller's thread.
     */
    public void refreshBusinessMonitoringStatusesForGlobalKPIIds(@Nullable Set<String> changedKPIIds) {
        if (changedKPIIds == null || changedKPIIds.isEmpty()) {
            return;
        }

        final String refreshCause = "global Business KPI changes " + changedKPIIds;
        final List<AgentRef> affectedAgents = findAffectedAgents(
                agent -> usesAnyReferencedGlobalBusinessKPI(agent, changedKPIIds),
                refreshCause
        );

        refreshMonitoringStatuses(affectedAgents);
    }

    private List<AgentRef> findAffectedAgents(
            @NonNull Predicate<KnownAgent> isAffected,
            @NonNull String refreshCause) {
        final List<String> infrastructureNames;
        // The first transaction only collects infrastructure names. Each infrastructure's agents
        // are then read in their own transaction, so a failure in one infrastructure is logged and
        // the loop moves on to the next.
        try (var ignored = transactionService.beginRead()) {
            infrastructureNames = infrasDAO.listUnsafe().stream()
                    .filter(Objects::nonNull)
                    .map(infra -> infra.name)
                    .toList();
        } catch (Exception e) {
            logger.warnV(e, "Failed to list DAM infrastructures affected by %s", refreshCause);
            // If the infrastructures cannot be listed, no agent is refreshed.
            return List.of();
        }

        final List<AgentRef> affectedAgents = new ArrayList<>();
        for (String infrastructureName : infrastructureNames) {
            try (var ignored = transactionService.beginRead()) {
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infrastructureName)) {
                    // Agents that are null or have no id are skipped before the predicate is
                    // tested.
                    if (agent != null && agent.id != null && isAffected.test(agent)) {
                        affectedAgents.add(new AgentRef(infrastructureName, agent.id));
                    }
                }
            } catch (Exception e) {
                logger.warnV(e,
                        "Failed to identify DAM agents in infrastructure %s affected by %s",
                        infrastructureName,
                        refreshCause);
            }
        }
        return affectedAgents;
    }

    /**
     * Returns quietly when the infrastructure no longer exists. The agent list is read inside the
     * transaction, and the refreshes run after it closes.
     */
    public void refreshMonitoringStatusesForInfra(String infraName) {
        final List<KnownAgent> agents;
        try (var ignored = transactionService.beginRead()) {
            if (infrasDAO.getOrNullUnsafe(infraName) == null) {
                logger.debugV("Skipping DAM monitoring status refresh for infrastructure %s because it no longer exists", infraName);
                return;
            }
            agents = agentsDAO.listForInfraUnsafe(infraName);
        } catch (Exception e) {
            logger.warnV(e, "Failed to refresh DAM monitoring statuses for infrastructure %s", infraName);
            return;
        }

        final AuthCtx authCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        for (KnownAgent agent : agents) {
            refreshMonitoringStatus(authCtx, infraName, agent.id);
        }
    }

    /**
     * Reads the infrastructure, agent and page settings inside one read transaction. Returns null
     * when either of the first two is missing or when any read throws.
     */
    private @Nullable MiraAgentMonitoringEvaluationContext loadMonitoringEvaluationContext(String infraName, String agentId) {
        final AbstractMiraInfra infra;
        final KnownAgent agent;
        final MiraSettings settings;

        try (var ignored = transactionService.beginRead()) {
            infra = infrasDAO.getOrNull(infraName);
            agent = agentsDAO.getOrNull(infraName, agentId);
            if (infra == null || agent == null) {
                logger.debugV("Skipping DAM monitoring status refresh for %s/%s because the infrastructure or agent no longer exists", infraName, agentId);
                return null;
            }

            settings = miraSettingsService.getAgentPageSettings();
        } catch (Exception e) {
            logger.warnV(e, "Failed to load DAM monitoring configuration for %s/%s", infraName, agentId);
            return null;
        }

        return new MiraAgentMonitoringEvaluationContext(
                infra,
                agent,
                settings
        );
    }

    /**
     * Each KPI dataset reference is resolved without a context project before the lookup. A
     * malformed reference throws IllegalArgumentException and is skipped, so one bad KPI does not
     * hide the others. Example: for KPIs [null, malformed, matching] the result is true.
     */
    private static boolean usesAnyBusinessKPIDataset(
            @NonNull KnownAgent agent, @NonNull Set<AnyLoc> changedDatasets) {
        if (agent.businessKPIs == null) {
            return false;
        }
        for (KnownAgent.AgentBusinessKPI businessKPI : agent.businessKPIs) {
            if (businessKPI == null || businessKPI.datasetId == null) {
                continue;
            }
            try {
                if (changedDatasets.contains(AnyLoc.resolveSmart(null, businessKPI.datasetId))) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // Ignore a malformed Business KPI dataset reference.
            }
        }
        return false;
    }

    /**
     * KPIs in INLINE mode are excluded. Any other mode, including null, matches when the KPI id is
     * in the changed set.
     */
    private static boolean usesAnyReferencedGlobalBusinessKPI(
            @NonNull KnownAgent agent, @NonNull Set<String> globalKPIIds) {
        if (agent.businessKPIs == null) {
            return false;
        }
        return agent.businessKPIs.stream()
                .anyMatch(businessKPI -> businessKPI != null
                        && businessKPI.mode != KnownAgent.AgentBusinessKPI.Mode.INLINE
                        && globalKPIIds.contains(businessKPI.id));
    }

    /**
     * Returns false whenever the runtime status, its monitoring status or its details are null, so
     * missing stored data always counts as stale. Otherwise the four statuses are compared with ==
     * and the bucket date with equals. Note that metricMonitoringStatus is compared with
     * globalStatus.
     */
    private static boolean matchesMonitoringStatusSnapshot(
            @Nullable MiraAgentRuntimeStatus runtimeStatus,
            @NonNull MonitoringStatuses statuses) {
        final var snapshot = runtimeStatus == null ? null : runtimeStatus.monitoringStatus;
        final var details = snapshot == null ? null : snapshot.details;
        return details != null
                && details.operationalMonitoringStatus == statuses.operationalStatus
                && details.usageMonitoringStatus == statuses.usageStatus
                && details.businessMonitoringStatus == statuses.businessStatus
                && details.metricMonitoringStatus == statuses.globalStatus
                && Objects.equals(snapshot.metricBucketDate, statuses.globalBucketDate);
    }
}
