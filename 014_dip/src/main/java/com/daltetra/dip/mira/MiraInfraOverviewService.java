/*
 * Keeps an in-memory tally for each infra of its agent counts, agent states and log-fetch and
 * uptime health, so summaries can be filled without reading every agent on each request. At
 * startup, and on each refresh-requested event, rebuildInfra reads the infra and its agents in one
 * read transaction and swaps a new InfraAggregate into the concurrent map. refreshAgent and
 * updateRuntimeStatus patch single agents in place. A shared sequence stamps each read, so a
 * rebuild whose read started earlier keeps entries that a later agent refresh wrote. All count
 * changes go through InfraAggregate.replace, and populate and populateInventorySummary then sum
 * the Counts the caller may read.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class MiraInfraOverviewService implements ApplicationListener<DSSStartedEvent> {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infra-overview");

    @Autowired
    private MiraOperationsRegistry operationsRegistry;

    @Autowired
    private MiraSchedulerService schedulerService;

    @Autowired
    private MiraPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraAgentRuntimeStatusDAO runtimeStatusDAO;

    /**
     * Each mutation and read of an aggregate runs inside compute or computeIfPresent, so the map's
     * per-key locking serializes access to the plain HashMaps inside each aggregate.
     */
    private final ConcurrentMap<String, @NonNull InfraAggregate> aggregates = new ConcurrentHashMap<>();

    // Orders rebuilds and agent refreshes by the time their reads started.
    private final AtomicLong refreshSequence = new AtomicLong();

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        // Builds the aggregates of every known infra at startup.
        try {
            List<AbstractMiraInfra> infras;
            try (Transaction ignored = transactionService.beginRead()) {
                infras = infrasDAO.listUnsafe();
            }
            for (AbstractMiraInfra infra : infras) {
                if (infra != null) {
                    rebuildInfra(new MiraInfraOverviewRefreshRequestedEvent(infra.name));
                }
            }
        } catch (Exception e) {
            logger.error("Failed to initialize MIRA infrastructure aggregates after DSS startup", e);
        }
    }

    @EventListener
    public void rebuildInfra(MiraInfraOverviewRefreshRequestedEvent event) {
        // Rebuilds the whole aggregate of an infra from a single read transaction.
        String infraName = event.infraName();
        // The stamp is taken before the read starts, so any refreshAgent that begins later gets a
        // higher number. For example, if a rebuild takes 5 and a refresh takes 6 during it, the
        // refresh's entry survives at the check below.
        long stamp = refreshSequence.incrementAndGet();
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
            // If the infra no longer exists, its aggregate is dropped, so summaries show no counts
            // for it.
            if (infra == null) {
                aggregates.remove(infraName);
                return;
            }
            final Map<String, AgentConfig> configs = new HashMap<>();
            final Map<String, AgentHealth> health = new HashMap<>();
            for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infraName)) {
                if (agent == null) {
                    continue;
                }
                configs.put(agent.id, AgentConfig.from(infra, agent));
                AgentConfig config = configs.get(agent.id);
                // Runtime status is read only when a feature is configured, since FeatureCounts
                // ignores status for unconfigured features anyway.
                if (config.logFetchConfigured || config.uptimeConfigured) {
                    try {
                        MiraAgentRuntimeStatus status = runtimeStatusDAO.getOrNull(infraName, agent.id);
                        if (status != null) {
                            AgentHealth state = AgentHealth.from(status);
                            health.put(agent.id, state);
                        }
                    } catch (Exception e) {
                        logger.warnV(e, "Ignoring unreadable MIRA runtime status for %s/%s", infraName, agent.id);
                    }
                }
            }
            // Swap the complete aggregate only after every fallible DAO read has succeeded.
            // Reconciles runtime status changes made while this older snapshot was being built.
            aggregates.compute(infraName, (name, previous) -> {
                InfraAggregate rebuilt = new InfraAggregate();
                configs.forEach((id, config) -> {
                    // Only agents in this snapshot, or refreshed after it started, survive. Agents
                    // deleted since the last rebuild lose their entries and their counts.
                    AgentEntry old = previous == null ? null : previous.agents.get(id);
                    // A health already held in the previous aggregate wins over the one just read,
                    // because updateRuntimeStatus may have stored a newer status after this read.
                    // The value read here only fills in agents with no known health.
                    AgentHealth state = old != null && old.health != null ? old.health : health.get(id);
                    rebuilt.replace(id, new AgentEntry(config, state));
                });
                if (previous != null) {
                    // Agents refreshed after this snapshot started keep their refreshed entry, or
                    // stay removed.
                    previous.refreshedAt.forEach((id, refreshed) -> {
                        // Stamps are unique, so equality cannot occur. Older refresh stamps are
                        // not copied over, because this snapshot already reflects them.
                        if (refreshed > stamp) {
                            // If the later refresh removed the agent, the entry is null here, so
                            // replace drops the agent from the snapshot too.
                            rebuilt.replace(id, previous.agents.get(id));
                            rebuilt.refreshedAt.put(id, refreshed);
                        }
                    });
                }
                return rebuilt;
            });
        } catch (Exception e) {
            logger.errorV(e, "Failed to rebuild MIRA infrastructure aggregates for %s", infraName);
        }
    }

    /**
     * If the infra or the agent is missing, the config is null and the agent's entry is removed.
     * The stamp is still recorded, so a rebuild that started earlier will not bring the agent
     * back.
     */
    public void refreshAgent(String infraName, String agentId) {
        long stamp = refreshSequence.incrementAndGet();
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
            // The agent is looked up only when the infra exists, because AgentConfig.from needs
            // both.
            KnownAgent agent = infra == null ? null : agentsDAO.getOrNullUnsafe(infraName, agentId);
            AgentConfig config = agent == null ? null : AgentConfig.from(infra, agent);
            aggregates.compute(infraName, (name, aggregate) -> {
                if (aggregate == null) {
                    aggregate = new InfraAggregate();
                }
                // Only the config is refreshed; the known health is kept.
                AgentEntry old = aggregate.agents.get(agentId);
                aggregate.replace(agentId, config == null ? null : (new AgentEntry(config, old == null ? null : old.health)));
                // Merging with max keeps the latest refresh stamp when refreshes overlap.
                aggregate.refreshedAt.merge(agentId, stamp, Math::max);
                return aggregate;
            });
        } catch (Exception e) {
            logger.errorV(e, "Failed to refresh MIRA infrastructure aggregates for %s/%s", infraName, agentId);
        }
    }

    /**
     * Only the health is replaced and the config is kept. For an agent not yet known, the entry
     * has a null config, so it is stored but not counted until a refresh or rebuild supplies a
     * config; rebuildInfra then reuses this health. refreshedAt is left unchanged.
     */
    void updateRuntimeStatus(String infraName, String agentId, MiraAgentRuntimeStatus status) {
        AgentHealth health = AgentHealth.from(status);
        aggregates.compute(infraName, (name, aggregate) -> {
            if (aggregate == null) {
                aggregate = new InfraAggregate();
            }
            AgentEntry old = aggregate.agents.get(agentId);
            aggregate.replace(agentId, new AgentEntry(old == null ? null : old.config, health));
            return aggregate;
        });
    }

    /**
     * healthIssueCount is 1 for a failed last scan plus the failed agents of each feature. For
     * example, a failed scan, 2 log-fetch failures and 0 uptime failures give 3. It is set only
     * when the caller can read at least one agent.
     */
    public void populate(AuthCtx authCtx, AbstractMiraInfra infra, MiraInfraSummary summary) {
        forEachReadableCount(authCtx, infra, (counts) -> {
            counts.addTo(summary);
        });
        populateAgentScan(infra, summary);
        if (summary.agentCount > 0) {
            summary.healthIssueCount = (summary.agentScan.displayStatus == MiraInfraSummary.RunHealthStatus.FAILED ? 1 : 0) + summary.logFetch.failedAgentCount + summary.uptimeTests.failedAgentCount;
        }
    }

    /**
     * The infra's type is counted only when it contributes readable agents. Counts are summed, so
     * one summary can accumulate many infras.
     */
    public void populateInventorySummary(AuthCtx authCtx, AbstractMiraInfra infra, MiraAgentInventorySummary summary) {
        MiraInfraType type = permissionsService.getInfraType(infra);
        forEachReadableCount(authCtx, infra, (counts) -> {
            summary.totalAgents += counts.agentCount;
            counts.stateCounts.forEach((state, count) -> {
                summary.stateCounts.merge(state, count, Integer::sum);
            });
            if (counts.agentCount > 0) {
                summary.infrastructureTypeCounts.merge(type, counts.agentCount, Integer::sum);
            }
        });
    }

    /**
     * Without default read access, every reader bucket that names the user, or any of the user's
     * groups, is passed once. Each agent sits in exactly one bucket, so no agent is counted twice.
     * Nothing is passed when the infra has no aggregate. The aggregate is returned unchanged;
     * computeIfPresent is used only to hold the key's lock while byReaders is iterated.
     */
    private void forEachReadableCount(AuthCtx authCtx, AbstractMiraInfra infra, Consumer<Counts> consumer) {
        // Users who can read every agent get the total counts.
        boolean allAgentsReadable = permissionsService.canReadAgentsByDefault(authCtx, infra);
        String user = authCtx.getAssociatedDSSUser();
        Set<String> groups = authCtx.getGroupsIfRelevant();
        aggregates.computeIfPresent(infra.name, (name, aggregate) -> {
            if (allAgentsReadable) {
                consumer.accept(aggregate.total);
            } else {
                aggregate.byReaders.forEach((readers, counts) -> {
                    if (readers.users.contains(user) || readers.groups.stream().anyMatch(groups::contains)) {
                        consumer.accept(counts);
                    }
                });
            }
            return aggregate;
        });
    }

    // Users and groups that can read an agent.
    private record Readers(Set<String> users, Set<String> groups) {
        static Readers from(KnownAgent agent) {
            Set<String> users = new HashSet<>();
            Set<String> groups = new HashSet<>();
            for (KnownAgentPermissions.KnownAgentPermissionItem item : agent.permissions) {
                // Any of read, write, admin or manageRisk grants reading; null items are skipped.
                if (item == null || !(item.read || item.write || item.admin || item.manageRisk)) {
                    continue;
                }
                if (item.user != null) {
                    users.add(item.user);
                }
                if (item.group != null) {
                    groups.add(item.group);
                }
            }
            if (agent.agentOwner != null) {
                if (agent.agentOwner.user != null) {
                    users.add(agent.agentOwner.user);
                }
                if (agent.agentOwner.group != null) {
                    groups.add(agent.agentOwner.group);
                }
            }
            return new Readers(users, groups);
        }
    }

    /**
     * "Supported" means the infra can run the feature for the agent. "Configured" also requires a
     * DISCOVERED or MANAGED state plus the agent's own setting: scheduled fetch with a non-blank
     * target dataset for log fetch, and includeInCanaryScan exactly TRUE for uptime, so null
     * counts as off. Record equality lets replace skip unchanged entries.
     */
    private record AgentConfig(Readers readers, KnownAgent.State state, boolean logFetchSupported, boolean logFetchConfigured,
            boolean uptimeSupported, boolean uptimeConfigured) {

        static AgentConfig from(AbstractMiraInfra infra, KnownAgent agent) {
            boolean active = (agent.state == KnownAgent.State.DISCOVERED) || (agent.state == KnownAgent.State.MANAGED);
            // Log fetch is supported when the infra reports no reason for disabling it.
            boolean logs = infra.getLogFetchDisabledReason(agent) == null;
            boolean uptime = infra.supportsCanaryQueriesForAgent(agent);
            return new AgentConfig(Readers.from(agent),
                    agent.state,
                    logs,
                    active && logs && agent.scheduledLogFetchEnabled && StringUtils.isNotBlank(agent.targetDatasetId),
                    uptime,
                    active && uptime && Boolean.TRUE.equals(agent.includeInCanaryScan)
            );
        }
    }

    private record AgentHealth(MiraAgentRuntimeStatus.RuntimeStatus logFetch, long logFetchTimestamp,
            MiraAgentRuntimeStatus.RuntimeStatus uptime, long uptimeTimestamp) {

        static AgentHealth from(MiraAgentRuntimeStatus status) {
            return new AgentHealth(status.logFetchStatus, status.logFetchTimestamp,
                    status.uptimeStatus, status.uptimeTimestamp);
        }
    }

    /**
     * Either part may be null: a null config means the entry is counted nowhere, and a null health
     * means no run is known.
     */
    private record AgentEntry(@Nullable AgentConfig config, @Nullable AgentHealth health) {}

    private static class InfraAggregate {
        // Used to reconcile concurrent agent updates without a DB query inside compute().
        final Map<String, AgentEntry> agents = new HashMap<>();
        // Per agent, the sequence at which its last refresh started.
        final Map<String, Long> refreshedAt = new HashMap<>();
        final Map<Readers, Counts> byReaders = new HashMap<>();
        final Counts total = new Counts();

        /**
         * Keeps the invariant that total and byReaders equal the sums over entries that have a
         * config. The old entry is subtracted before the new one is added, and passing null
         * removes the agent.
         */
        void replace(String id, @Nullable AgentEntry entry) {
            AgentEntry previous = agents.get(id);
            if (Objects.equals(previous, entry)) {
                return;
            }
            if (previous != null && previous.config() != null) {
                Counts counts = byReaders.get(previous.config().readers());
                counts.update(previous, -1);
                total.update(previous, -1);
                // Empty buckets are removed, so reader sets that no agent uses any longer do not
                // linger in byReaders.
                if (counts.agentCount == 0) {
                    byReaders.remove(previous.config().readers());
                }
            }
            if (entry == null) {
                agents.remove(id);
            } else {
                agents.put(id, entry);
                if (entry.config() != null) {
                    byReaders.computeIfAbsent(entry.config().readers(), ignored -> new Counts()).update(entry, 1);
                    total.update(entry, 1);
                }
            }
        }
    }

    /**
     * Tallies are reversible: update with delta -1 and the same entry undoes update with +1. This
     * is why replace subtracts the stored entry rather than rebuilding the counts.
     */
    private static class Counts {
        int agentCount;
        int activeAgentCount;
        final Map<KnownAgent.State, Integer> stateCounts = new EnumMap<>(KnownAgent.State.class);
        final FeatureCounts logFetch = new FeatureCounts();
        final FeatureCounts uptime = new FeatureCounts();

        void update(AgentEntry entry, int delta) {
            AgentConfig config = entry.config();
            AgentHealth health = entry.health();
            agentCount += delta;
            // Agents in the DISCOVERED or MANAGED state are counted here, and addTo turns this
            // into hasNonDeletableAgents.
            activeAgentCount += (config.state == KnownAgent.State.DISCOVERED || config.state == KnownAgent.State.MANAGED) ? delta : 0;
            if (config.state != null) {
                stateCounts.merge(config.state, delta, Integer::sum);
            }
            logFetch.update(config.logFetchSupported, config.logFetchConfigured,
                    health == null ? null : health.logFetch(),
                    health == null ? 0L : health.logFetchTimestamp(), delta);
            MiraAgentRuntimeStatus.RuntimeStatus uptimeStatus = health == null ? null : health.uptime();
            // A running uptime test is not counted as a status.
            uptime.update(config.uptimeSupported, config.uptimeConfigured,
                    uptimeStatus == MiraAgentRuntimeStatus.RuntimeStatus.RUNNING ? null : uptimeStatus,
                    health == null ? 0L : health.uptimeTimestamp(), delta);
        }

        void addTo(MiraInfraSummary summary) {
            summary.agentCount += agentCount;
            summary.hasNonDeletableAgents |= activeAgentCount > 0;
            logFetch.addTo(summary.logFetch);
            uptime.addTo(summary.uptimeTests);
        }
    }

    /**
     * Timestamps are kept per status as a multiset, so removing an agent can decrement them and
     * the latest remaining one is read with lastKey. For example, FAILED runs at 100, 100 and 200
     * give {100:2, 200:1}; removing the run at 200 leaves 100 as the latest.
     */
    private static class FeatureCounts {
        int supported;
        int configured;
        int failed;
        // Per status, the number of agents for each run timestamp.
        final Map<MiraAgentRuntimeStatus.RuntimeStatus, TreeMap<Long, Integer>> timestamps = new EnumMap<>(MiraAgentRuntimeStatus.RuntimeStatus.class);

        void update(boolean isSupported, boolean isConfigured, MiraAgentRuntimeStatus.@Nullable RuntimeStatus status,
                long timestamp, int delta) {
            supported += isSupported ? delta : 0;
            configured += isConfigured ? delta : 0;
            // Status is counted only for configured agents that have an actual run; supported and
            // configured counts do not depend on status.
            if (!isConfigured || status == null || status == MiraAgentRuntimeStatus.RuntimeStatus.NOT_RUN) {
                return;
            }
            failed += status == MiraAgentRuntimeStatus.RuntimeStatus.FAILED ? delta : 0;
            TreeMap<Long, Integer> times = timestamps.computeIfAbsent(status, key -> new TreeMap<>());
            int count = times.getOrDefault(timestamp, 0) + delta;
            // A zero count removes its key, so lastKey only reflects timestamps that agents still
            // hold.
            if (count == 0) {
                times.remove(timestamp);
            } else {
                times.put(timestamp, count);
            }
        }

        long latest(MiraAgentRuntimeStatus.RuntimeStatus status) {
            TreeMap<Long, Integer> times = timestamps.get(status);
            // Returns 0 when there are none, and clamps negative timestamps to 0, so the > 0 tests
            // in addTo treat such a status as absent.
            return times == null || times.isEmpty() ? 0 : Math.max(0, times.lastKey());
        }

        void addTo(MiraInfraSummary.AgentFeatureHealth health) {
            health.supportedAgentCount += supported;
            health.configuredAgentCount += configured;
            health.failedAgentCount += failed;
            // FAILED wins whenever any agent failed, whatever its timestamp. Otherwise RUNNING,
            // then SUCCEEDED, is chosen if it has a positive timestamp; if neither does, the
            // display is left as it was.
            if (failed > 0) {
                mergeDisplay(health, MiraInfraSummary.RunHealthStatus.FAILED, latest(MiraAgentRuntimeStatus.RuntimeStatus.FAILED));
            } else if (latest(MiraAgentRuntimeStatus.RuntimeStatus.RUNNING) > 0) {
                mergeDisplay(health, MiraInfraSummary.RunHealthStatus.RUNNING, latest(MiraAgentRuntimeStatus.RuntimeStatus.RUNNING));
            } else if (latest(MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED) > 0) {
                mergeDisplay(health, MiraInfraSummary.RunHealthStatus.SUCCEEDED, latest(MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED));
            }
        }

        /**
         * Ranks statuses as FAILED over RUNNING over SUCCEEDED over NOT_RUN, and keeps the larger
         * timestamp when the status is the same. For example, merging FAILED@10 into SUCCEEDED@50
         * gives FAILED@10.
         */
        private static void mergeDisplay(MiraInfraSummary.AgentFeatureHealth health, MiraInfraSummary.RunHealthStatus status, long timestamp) {
            if (status == health.displayStatus) {
                health.displayTimestamp = Math.max(health.displayTimestamp, timestamp);
            } else if (health.displayStatus == MiraInfraSummary.RunHealthStatus.NOT_RUN
                    || status == MiraInfraSummary.RunHealthStatus.FAILED
                    || (status == MiraInfraSummary.RunHealthStatus.RUNNING && health.displayStatus == MiraInfraSummary.RunHealthStatus.SUCCEEDED)) {
                health.displayStatus = status;
                health.displayTimestamp = timestamp;
            }
        }
    }

    /**
     * Scan health comes from the operations registry, not from the aggregates. An unsupported
     * scan, or no scan yet, leaves the default NOT_RUN display.
     */
    private void populateAgentScan(@NonNull AbstractMiraInfra infra, @NonNull MiraInfraSummary summary) {
        summary.agentScan.supported = infra.canScan();
        if (!summary.agentScan.supported) {
            return;
        }

        summary.agentScan.scheduled = schedulerService.isInfraScanScheduleConfigured(infra);
        DamOperation latestScan = operationsRegistry.getLatestInfraScanOperationSnapshot(infra.name);
        if (latestScan == null) {
            return;
        }

        summary.agentScan.displayStatus = toRunHealthStatus(latestScan.status);
        summary.agentScan.displayTimestamp = getOperationTimestamp(latestScan);
    }

    /**
     * A queued operation shows as running, an aborted one as failed, and a missing status as
     * NOT_RUN.
     */
    private MiraInfraSummary.RunHealthStatus toRunHealthStatus(@Nullable DamOperationStatus status) {
        if (status == null) {
            return MiraInfraSummary.RunHealthStatus.NOT_RUN;
        }
        switch (status) {
            case QUEUED:
            case RUNNING:
                return MiraInfraSummary.RunHealthStatus.RUNNING;
            case FINISHED:
            case FINISHED_WITH_WARNINGS:
                return MiraInfraSummary.RunHealthStatus.SUCCEEDED;
            case FAILED:
            case ABORTED:
                return MiraInfraSummary.RunHealthStatus.FAILED;
        }
        throw new IncompatibleClassChangeError();
    }

    /**
     * Takes the end time, then the start time, then the queued time, treating values of 0 or less
     * as unset. For example, a running operation with start 1000 and end 0 gives 1000.
     */
    private long getOperationTimestamp(@NonNull DamOperation operation) {
        if (operation.endTimestamp > 0) {
            return operation.endTimestamp;
        }
        if (operation.startTimestamp > 0) {
            return operation.startTimestamp;
        }
        return operation.queuedTimestamp;
    }
}
