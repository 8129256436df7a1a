/*
 * Evaluates day-granularity alert rules for each agent that can be listed and loaded, one
 * completed day bucket at a time. Agents are gathered across infrastructures, each agent's enabled
 * rules are resolved, and persisted per-stream watermarks decide which completed days are still
 * due. Each due day gets one monitoring snapshot covering every metric due for it, and each
 * successful rule evaluation moves that stream's watermark to the end of the day. State is written
 * only when something changed, and deleted when no rules or watermarks remain. Failures are logged
 * per agent, bucket or rule without stopping other agents, while a thread interrupt stops the
 * whole run.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraAgentMonitoringSnapshot;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.TimeBucketGranularity;
import com.daltetra.dip.mira.TimeBucketedAlertEvaluationStateDAO;
import com.daltetra.dip.mira.TimeBucketedMonitoringObservation;
import com.daltetra.dip.mira.alerting.TimeBucketedAlertEvaluationService.ResolvedRule;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduledTimeBucketedAlertEvaluationRunner {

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
    private TimeBucketedAlertEvaluationService timeBucketedAlertEvaluationService;

    @Autowired
    private TimeBucketedAlertEvaluationStateDAO evaluationStateDAO;

    /**
     * Settings are read once per run. The run is abandoned if they cannot be read, the feature is
     * disabled, or the delay or depth is null or rejected by the MiraSettings validators. Agents
     * are then evaluated one after another under a single internal admin auth context.
     */
    public void evaluateScheduledTimeBucketedAlerts() {
        MiraSettings settings;
        try {
            settings = miraSettingsService.getAgentPageSettings();
        } catch (Exception e) {
            logger.warn("Failed to load DAM settings for scheduled time-bucketed alert evaluation", e);
            return;
        }
        if (!settings.timeBucketedAlertEvaluationEnabled) {
            return;
        }
        Double configuredSafetyDelayMinutes = settings.timeBucketedAlertEvaluationDelayMinutes;
        if (configuredSafetyDelayMinutes == null
                || MiraSettings.isInvalidTimeBucketedAlertEvaluationSafetyDelayMinutes(configuredSafetyDelayMinutes)) {
            logger.warn("Skipping scheduled DAM time-bucketed alert evaluation because the completed-bucket evaluation delay is invalid");
            return;
        }
        Double configuredCatchUpDepth = settings.timeBucketedAlertEvaluationCatchUpDepth;
        if (configuredCatchUpDepth == null
                || MiraSettings.isInvalidTimeBucketedAlertEvaluationCatchUpDepth(configuredCatchUpDepth)) {
            logger.warn("Skipping scheduled DAM time-bucketed alert evaluation because the catch-up depth is invalid");
            return;
        }

        AuthCtx authCtx = DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey();
        for (AgentRef agentRef : findAgentRefs()) {
            // The interrupt check between agents lets a cancelled run stop before starting the
            // next agent, while agents already finished keep their saved state.
            if (Thread.currentThread().isInterrupted()) {
                logger.warn("Scheduled DAM time-bucketed alert evaluation was interrupted");
                return;
            }
            // Delay and depth are truncated from Double, so 90.7 minutes becomes 90 and a depth of
            // 3.9 becomes 3. A null context means the agent vanished or could not be read, and it
            // is skipped.
            EvaluationContext context = loadEvaluationContext(agentRef, settings, configuredSafetyDelayMinutes.longValue(), configuredCatchUpDepth.intValue());
            if (context == null) {
                continue;
            }
            evaluateAgent(authCtx, context);
        }
    }

    /**
     * Lists infrastructures in one read transaction, then each infrastructure's agents in a
     * separate transaction. A failure for one infrastructure's agents only drops that
     * infrastructure, while a failure listing infrastructures yields an empty list and nothing is
     * evaluated. Null agents and agents without an id are skipped.
     */
    private List<AgentRef> findAgentRefs() {
        List<AbstractMiraInfra> infrastructures;
        try (Transaction ignored = transactionService.beginRead()) {
            infrastructures = infrasDAO.listUnsafe().stream()
                .filter(Objects::nonNull)
                .toList();
        } catch (Exception e) {
            logger.warn("Failed to list DAM infrastructures for scheduled time-bucketed alert evaluation", e);
            return List.of();
        }

        List<AgentRef> agentRefs = new ArrayList<>();
        for (AbstractMiraInfra infrastructure : infrastructures) {
            try (Transaction ignored = transactionService.beginRead()) {
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infrastructure.name)) {
                    if (agent == null || agent.id == null) {
                        continue;
                    }
                    agentRefs.add(new AgentRef(infrastructure.name, agent.id));
                }
            } catch (Exception e) {
                logger.warnV(e, "Failed to list DAM agents for scheduled time-bucketed alert evaluation in infrastructure %s", infrastructure.name);
            }
        }
        return agentRefs;
    }

    /**
     * Re-reads the infrastructure and agent by name and id in a fresh read transaction. Returns
     * null when either no longer exists or the read throws. The transaction is closed before
     * evaluation starts.
     */
    private @Nullable EvaluationContext loadEvaluationContext(AgentRef agentRef, MiraSettings settings, long safetyDelayMinutes, int catchUpDepth) {
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infrastructure = infrasDAO.getOrNull(agentRef.infrastructureName());
            KnownAgent agent = agentsDAO.getOrNull(agentRef.infrastructureName(), agentRef.agentId());
            if (infrastructure == null || agent == null) {
                return null;
            }
            return new EvaluationContext(infrastructure, agent, settings, safetyDelayMinutes, catchUpDepth);
        } catch (Exception e) {
            logger.warnV(e, "Failed to load DAM alert evaluation context for %s/%s", agentRef.infrastructureName(), agentRef.agentId());
            return null;
        }
    }

    /**
     * Resolves rules, then loads state and prunes it, finds due buckets, evaluates them oldest
     * first, and saves. Any exception before saveState completes skips the save, so watermarks
     * advanced in memory during this call are not persisted.
     */
    private void evaluateAgent(AuthCtx authCtx, EvaluationContext context) {
        try {
            List<ResolvedRule> rules = timeBucketedAlertEvaluationService.resolveEnabledRules(context.infrastructure(), context.agent(), context.settings());
            // With no enabled rules the stored state is deleted, so a rule enabled later starts
            // from the latest bucket instead of an old watermark.
            if (rules.isEmpty()) {
                deleteState(context);
                return;
            }

            LoadedState state = loadState(context);
            Set<EvaluationStreamKey> activeStreams = activeStreams(rules);
            // Watermarks whose stream has no current rule are dropped, and the state is flagged so
            // saveState persists the removal.
            if (state.watermarks().keySet().removeIf(stream -> !activeStreams.contains(stream))) {
                state.markChanged();
            }

            // The clock is read once here, so every rule of this agent is measured against the
            // same latest eligible bucket.
            Map<BucketKey, List<DueEvaluation>> dueEvaluations = findDueEvaluations(context, rules, state.watermarks(), Instant.now());
            evaluateBuckets(authCtx, context, dueEvaluations, state);
            saveState(context, state);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the agent loop in
            // evaluateScheduledTimeBucketedAlerts see it and stop.
            Thread.currentThread().interrupt();
            logger.warnV(e, "Scheduled DAM time-bucketed alert evaluation for %s/%s was interrupted", context.infrastructure().name, context.agent().id);
        } catch (Exception e) {
            logger.warnV(e, "Failed to evaluate scheduled DAM time-bucketed alerts for %s/%s", context.infrastructure().name, context.agent().id);
        }
    }

    /**
     * Only DAY-granularity rules are scheduled here. Because BucketKey is a record, rules due for
     * the same day land under one key and later share one snapshot.
     */
    private Map<BucketKey, List<DueEvaluation>> findDueEvaluations(
        EvaluationContext context,
        List<ResolvedRule> rules,
        Map<EvaluationStreamKey, StoredWatermark> watermarks,
        Instant now
    ) {
        BucketKey latestBucket = latestEligibleDayBucket(context, now);
        Map<BucketKey, List<DueEvaluation>> evaluationsByBucket = new LinkedHashMap<>();
        for (ResolvedRule rule : rules) {
            if (rule.registration().granularity() != TimeBucketGranularity.DAY) {
                continue;
            }
            EvaluationStreamKey stream = streamKey(rule);
            for (BucketKey bucket : eligibleBuckets(context, latestBucket, rule, watermarks.get(stream))) {
                evaluationsByBucket.computeIfAbsent(bucket, ignored -> new ArrayList<>())
                    .add(new DueEvaluation(stream, rule));
            }
        }
        return evaluationsByBucket;
    }

    /**
     * Without a watermark, or when the rule revision or timezone changed, only the latest bucket
     * is returned and there is no backfill. If the watermark already reaches the latest bucket's
     * end, nothing is due. Otherwise the method walks back at most catchUpDepth days and stops at
     * the first day already covered. Example: latest day D, depth 3, watermark ending at the start
     * of D-1 gives D, then D-1, then stops at D-2, returning [D-1, D]. Gaps longer than the depth
     * leave the older days unevaluated.
     */
    private List<BucketKey> eligibleBuckets(EvaluationContext context, BucketKey latestBucket, ResolvedRule rule, @Nullable StoredWatermark watermark) {
        if (watermark == null || !watermark.matches(rule.ruleSnapshot().ruleRevisionId(), latestBucket.monitoringTimezone())) {
            return List.of(latestBucket);
        }
        if (!latestBucket.windowEndExclusive().isAfter(watermark.windowEndExclusive())) {
            return List.of();
        }

        LocalDate latestDay = latestBucket.windowStartInclusive().atZone(latestBucket.monitoringTimezone()).toLocalDate();
        List<BucketKey> buckets = new ArrayList<>();
        for (int daysAgo = 0; daysAgo < context.catchUpDepth(); daysAgo++) {
            BucketKey bucket = dayBucket(latestDay.minusDays(daysAgo), latestBucket.monitoringTimezone());
            if (!bucket.windowEndExclusive().isAfter(watermark.windowEndExclusive())) {
                break;
            }
            buckets.add(bucket);
        }
        // Reversed so buckets come out oldest first.
        Collections.reverse(buckets);
        return buckets;
    }

    /**
     * Subtracts the safety delay, converts to the monitoring timezone, takes the local date and
     * steps back one day. Example with a 30-minute delay: at 00:20 on day D the shifted time is
     * 23:50 on D-1, so the latest eligible day is D-2. At 00:40 on day D it becomes D-1. ZoneId.of
     * throws on an unknown zone, and evaluateAgent logs that.
     */
    private BucketKey latestEligibleDayBucket(EvaluationContext context, Instant now) {
        ZoneId monitoringTimezone = ZoneId.of(context.settings().metricsComputationTimezone);
        LocalDate latestEligibleDay = now
            .minus(Duration.ofMinutes(context.safetyDelayMinutes()))
            .atZone(monitoringTimezone)
            .toLocalDate()
            .minusDays(1L);
        return dayBucket(latestEligibleDay, monitoringTimezone);
    }

    /**
     * Bounds come from local midnights in the zone, so DST days last 23 or 25 hours, and each end
     * equals the next day's start.
     */
    private BucketKey dayBucket(LocalDate day, ZoneId monitoringTimezone) {
        return new BucketKey(
            TimeBucketGranularity.DAY,
            day.atStartOfDay(monitoringTimezone).toInstant(),
            day.plusDays(1L).atStartOfDay(monitoringTimezone).toInstant(),
            monitoringTimezone
        );
    }

    private void evaluateBuckets(AuthCtx authCtx, EvaluationContext context, Map<BucketKey, List<DueEvaluation>> evaluationsByBucket, LoadedState state) throws InterruptedException {
        List<Map.Entry<BucketKey, List<DueEvaluation>>> buckets = new ArrayList<>(evaluationsByBucket.entrySet());
        // Oldest first matters because each success overwrites the stream's watermark, so the last
        // write is the newest day.
        buckets.sort(Map.Entry.comparingByKey(Comparator.comparing(BucketKey::windowStartInclusive)));
        for (Map.Entry<BucketKey, List<DueEvaluation>> entry : buckets) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            evaluateBucket(authCtx, context, entry.getKey(), entry.getValue(), state);
        }
    }

    /**
     * Requests one snapshot for the day, using the deduplicated metric ids of all due rules. If
     * the snapshot fails with anything other than an interrupt, the method logs and returns
     * without touching watermarks, so the day stays due on the next run.
     */
    private void evaluateBucket(AuthCtx authCtx, EvaluationContext context, BucketKey bucket, List<DueEvaluation> dueEvaluations, LoadedState state) throws InterruptedException {
        LocalDate completedDay = bucket.windowStartInclusive().atZone(bucket.monitoringTimezone()).toLocalDate();
        MiraAgentMonitoringSnapshot snapshot;
        try {
            snapshot = miraAgentPerformanceService.evaluateMonitoringSnapshot(
                authCtx,
                context.infrastructure(),
                context.agent(),
                context.settings(),
                metricIds(dueEvaluations),
                Instant.now(),
                completedDay
            );
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.warnV(e, "Failed to process completed-day alert bucket %s for %s/%s", completedDay, context.infrastructure().name, context.agent().id);
            return;
        }
        // The snapshot call can return normally after an interrupt, so the flag is rechecked
        // before rules are evaluated.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        for (DueEvaluation dueEvaluation : dueEvaluations) {
            // Observations are looked up by metric id, so several rules on the same metric read
            // the same observation.
            TimeBucketedMonitoringObservation observation = snapshot.timeBucketedObservations().get(dueEvaluation.rule().registration().metricId());
            if (observation == null) {
                logger.traceV(
                    "No observation available for DAM alert %s in completed-day bucket %s for %s/%s",
                    dueEvaluation.rule().registration().metricId(),
                    completedDay,
                    context.infrastructure().name,
                    context.agent().id
                );
                continue;
            }
            // An observation for a different window or timezone is skipped, and the stream's
            // watermark does not advance.
            if (!matches(bucket, observation)) {
                logger.traceV(
                    "Ignoring mismatched observation for DAM alert %s in completed-day bucket %s for %s/%s",
                    dueEvaluation.rule().registration().metricId(),
                    completedDay,
                    context.infrastructure().name,
                    context.agent().id
                );
                continue;
            }
            try {
                timeBucketedAlertEvaluationService.evaluate(dueEvaluation.rule(), observation);
                // The watermark moves only after evaluate succeeds. A failed evaluation leaves it
                // in place, although a later day for the same stream in this run can still move it
                // further.
                state.watermarks().put(dueEvaluation.stream(), watermark(dueEvaluation, bucket));
                state.markChanged();
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                logger.errorV(e, "Failed to evaluate DAM alert %s for %s/%s", dueEvaluation.rule().registration().metricId(), context.infrastructure().name, context.agent().id);
            }
        }
    }

    private StoredWatermark watermark(DueEvaluation evaluation, BucketKey bucket) {
        return new StoredWatermark(
            evaluation.stream(),
            evaluation.rule().ruleSnapshot().ruleRevisionId(),
            bucket.monitoringTimezone(),
            bucket.windowEndExclusive()
        );
    }

    /**
     * A LinkedHashSet drops duplicate metric ids while keeping rule order.
     */
    private Set<String> metricIds(List<DueEvaluation> dueEvaluations) {
        Set<String> metricIds = new LinkedHashSet<>();
        for (DueEvaluation dueEvaluation : dueEvaluations) {
            metricIds.add(dueEvaluation.rule().registration().metricId());
        }
        return metricIds;
    }

    /**
     * All four fields must be equal, including the timezone, for the observation to count for this
     * bucket.
     */
    private boolean matches(BucketKey bucket, TimeBucketedMonitoringObservation observation) {
        return bucket.granularity() == observation.granularity()
            && bucket.windowStartInclusive().equals(observation.windowStartInclusive())
            && bucket.windowEndExclusive().equals(observation.windowEndExclusive())
            && bucket.monitoringTimezone().equals(observation.monitoringTimezone());
    }

    /**
     * A read failure gives an empty map flagged as changed, so the save overwrites the unreadable
     * record. No record gives an empty map that is not flagged. A null watermark list, unparsable
     * entries and duplicate streams all set changed so the cleaned list is rewritten, and with a
     * duplicate the later entry wins.
     */
    private LoadedState loadState(EvaluationContext context) {
        TimeBucketedAlertEvaluationState persistedState;
        try {
            persistedState = evaluationStateDAO.getOrNull(context.infrastructure().name, context.agent().id);
        } catch (Exception e) {
            logger.warnV(e, "Failed to read DAM alert evaluation state for %s/%s; restarting from the latest eligible bucket", context.infrastructure().name, context.agent().id);
            return new LoadedState(new LinkedHashMap<>(), true);
        }
        if (persistedState == null) {
            return new LoadedState(new LinkedHashMap<>(), false);
        }

        Map<EvaluationStreamKey, StoredWatermark> watermarks = new LinkedHashMap<>();
        boolean changed = persistedState.watermarks == null;
        if (persistedState.watermarks != null) {
            for (TimeBucketedAlertEvaluationState.@Nullable Watermark persistedWatermark : persistedState.watermarks) {
                StoredWatermark watermark = parseWatermark(persistedWatermark);
                if (watermark == null || watermarks.put(watermark.stream(), watermark) != null) {
                    changed = true;
                }
            }
        }
        return new LoadedState(watermarks, changed);
    }

    /**
     * Returns null for a missing field, an unknown zone id, an unparsable time, or any
     * RuntimeException thrown while building the key, and loadState then drops that entry.
     */
    private @Nullable StoredWatermark parseWatermark(TimeBucketedAlertEvaluationState.@Nullable Watermark watermark) {
        if (watermark == null
            || watermark.ruleId == null
            || watermark.originDimensionKind == null
            || watermark.originDimensionId == null
            || watermark.granularity == null
            || watermark.ruleRevisionId == null
            || watermark.monitoringTimezone == null
            || watermark.lastProcessedBucketEndExclusive == null) {
            return null;
        }
        try {
            AlertOriginDimension originDimension = new AlertOriginDimension(watermark.originDimensionKind, watermark.originDimensionId);
            EvaluationStreamKey stream = new EvaluationStreamKey(watermark.ruleId, originDimension, watermark.granularity);
            ZoneId monitoringTimezone = ZoneId.of(watermark.monitoringTimezone);
            // Parsed with a UTC offset to match the isoFormatUTC output written by toPersisted.
            Instant windowEndExclusive = DKUDateUtils.parseIsoDateTimeToInstantOrNull(watermark.lastProcessedBucketEndExclusive, ZoneOffset.UTC);
            if (windowEndExclusive == null) {
                return null;
            }
            return new StoredWatermark(stream, watermark.ruleRevisionId, monitoringTimezone, windowEndExclusive);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Does nothing unless the state changed, and deletes the record when no watermarks remain.
     * Otherwise it writes watermarks sorted by rule id, origin kind, stable id and granularity.
     * Exceptions propagate to evaluateAgent.
     */
    private void saveState(EvaluationContext context, LoadedState state) throws Exception {
        if (!state.changed()) {
            return;
        }
        if (state.watermarks().isEmpty()) {
            evaluationStateDAO.delete(context.infrastructure().name, context.agent().id);
            return;
        }
        List<StoredWatermark> sortedWatermarks = new ArrayList<>(state.watermarks().values());
        sortedWatermarks.sort(
            Comparator.comparing((StoredWatermark watermark) -> watermark.stream().ruleId())
                .thenComparing(watermark -> watermark.stream().originDimension().kind())
                .thenComparing(watermark -> watermark.stream().originDimension().stableId())
                .thenComparing(watermark -> watermark.stream().granularity())
        );
        TimeBucketedAlertEvaluationState persistedState = new TimeBucketedAlertEvaluationState();
        List<TimeBucketedAlertEvaluationState.Watermark> persistedWatermarks = new ArrayList<>();
        for (StoredWatermark watermark : sortedWatermarks) {
            persistedWatermarks.add(watermark.toPersisted());
        }
        persistedState.watermarks = persistedWatermarks;
        evaluationStateDAO.save(context.infrastructure().name, context.agent().id, persistedState);
    }

    /**
     * Failures are logged and swallowed, so an agent with no rules never fails the run.
     */
    private void deleteState(EvaluationContext context) {
        try {
            evaluationStateDAO.delete(context.infrastructure().name, context.agent().id);
        } catch (Exception e) {
            logger.warnV(e, "Failed to clear DAM alert evaluation state for %s/%s", context.infrastructure().name, context.agent().id);
        }
    }

    private Set<EvaluationStreamKey> activeStreams(List<ResolvedRule> rules) {
        Set<EvaluationStreamKey> streams = new LinkedHashSet<>();
        for (ResolvedRule rule : rules) {
            streams.add(streamKey(rule));
        }
        return streams;
    }

    /**
     * The key leaves out the rule revision. A new revision keeps the same stream but fails
     * StoredWatermark.matches, which restarts it at the latest bucket.
     */
    private EvaluationStreamKey streamKey(ResolvedRule rule) {
        return new EvaluationStreamKey(rule.conditionKey().ruleId(), rule.conditionKey().originDimension(), rule.registration().granularity());
    }

    /**
     * Holds only identifiers, so each agent is re-read just before it is evaluated.
     */
    private record AgentRef(String infrastructureName, String agentId) {
    }

    private record EvaluationContext(
        AbstractMiraInfra infrastructure,
        KnownAgent agent,
        MiraSettings settings,
        long safetyDelayMinutes,
        int catchUpDepth
    ) {
    }

    private record EvaluationStreamKey(String ruleId, AlertOriginDimension originDimension, TimeBucketGranularity granularity) {
    }

    /**
     * Record equality on all four fields lets buckets serve as map keys and be compared with
     * observations.
     */
    private record BucketKey(
        TimeBucketGranularity granularity,
        Instant windowStartInclusive,
        Instant windowEndExclusive,
        ZoneId monitoringTimezone
    ) {
    }

    private record DueEvaluation(EvaluationStreamKey stream, ResolvedRule rule) {
    }

    /**
     * windowEndExclusive is the end of the last day processed for this stream. Revision and
     * timezone are kept so a change to either can be detected.
     */
    private record StoredWatermark(EvaluationStreamKey stream, String ruleRevisionId, ZoneId monitoringTimezone, Instant windowEndExclusive) {
        boolean matches(String currentRuleRevisionId, ZoneId currentMonitoringTimezone) {
            return ruleRevisionId.equals(currentRuleRevisionId) && monitoringTimezone.equals(currentMonitoringTimezone);
        }

        TimeBucketedAlertEvaluationState.Watermark toPersisted() {
            return new TimeBucketedAlertEvaluationState.Watermark(
                stream.ruleId(),
                stream.originDimension(),
                stream.granularity(),
                ruleRevisionId,
                monitoringTimezone.getId(),
                DKUDateUtils.isoFormatUTC(windowEndExclusive.toEpochMilli())
            );
        }
    }

    /**
     * Wraps the watermarks map, which callers mutate in place, with a flag that saveState checks
     * before writing.
     */
    private static final class LoadedState {
        private final Map<EvaluationStreamKey, StoredWatermark> watermarks;
        private boolean changed;

        private LoadedState(Map<EvaluationStreamKey, StoredWatermark> watermarks, boolean changed) {
            this.watermarks = watermarks;
            this.changed = changed;
        }

        private Map<EvaluationStreamKey, StoredWatermark> watermarks() {
            return watermarks;
        }

        private boolean changed() {
            return changed;
        }

        private void markChanged() {
            changed = true;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.scheduler");
}
