/*
 * Decides which time buckets of one metric alert configuration to evaluate for an agent, loads the
 * monitoring data those buckets need, and turns it into per-bucket alert evaluations with breach
 * streaks and auto-close state. Callers drive it in order: planEvaluation picks the target
 * buckets, oldest first, together with the run of supporting buckets each target needs;
 * loadObservations fetches either stored per-bucket snapshots or per-window source-row results for
 * exactly those buckets; evaluateConfiguration evaluates each target; computeClosureConditions
 * then adds the close flag. Targets of one plan share a single cache of per-bucket input
 * evaluations, so overlapping buckets are evaluated once. Missing or failed data becomes an
 * unknown reason instead of evidence, and that resets breach streaks.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraAgentMonitoringSnapshot;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Calculates time-bucketed alert evaluations using the resolved configuration snapshot.
 */
@Service
public class TimeBucketedMetricAlertEvaluationService {
    /**
     * Reads stored per-bucket monitoring snapshots; only loadObservations uses it, and only for
     * configurations where usesSourceRows is false.
     */
    @Autowired private MiraAgentPerformanceService miraAgentPerformanceService;
    /**
     * Reads observations over arbitrary windows; used by loadObservations when usesSourceRows
     * holds for the configuration.
     */
    @Autowired private TimeWindowMetricObservationService timeWindowMetricObservationService;

    /** Plans bucket targets and inputs using the configuration and runtime settings. */
    EvaluationPlan planEvaluation(
            AgentEvaluationContext agentContext,
            AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration,
            @Nullable LatestAlertEvaluation previousEvaluation,
            Instant evaluationStartedAt,
            MiraSchedulerService.AlertEvaluationMode evaluationMode
    ) {
        // The setting is boxed, so a missing value can be rejected before unboxing; both null and
        // values MiraSettings flags as invalid stop planning with an IllegalArgumentException
        // instead of planning against a bad cut-off.
        Integer minimumBucketAgeForEvaluationMinutes = agentContext.settings().minBucketAgeForEvaluationMinutes;
        if (minimumBucketAgeForEvaluationMinutes == null
                || MiraSettings.isInvalidMinBucketAgeForEvaluationMinutes(minimumBucketAgeForEvaluationMinutes)) {
            throw new IllegalArgumentException(
                    "The Agent Management minimum bucket age for alert evaluation is invalid: "
                            + minimumBucketAgeForEvaluationMinutes
            );
        }

        // The Integer is unboxed and widened to long here, which lets getLatestEligibleBucket
        // subtract the age as minutes from the start instant.
        List<PlannedEvaluation> plannedEvaluations = findPlannedEvaluations(
                agentContext,
                configuration,
                previousEvaluation,
                evaluationStartedAt,
                evaluationMode,
                minimumBucketAgeForEvaluationMinutes
        );
        // Logged even when zero evaluations are selected, which happens when the resume point
        // already covers the latest eligible bucket.
        logger.infoV("Selected %d evaluations for metric alert %s on %s/%s",
                plannedEvaluations.size(),
                configuration.loc(),
                agentContext.infrastructure().name,
                agentContext.agent().id
        );
        // List.copyOf makes the planned list unmodifiable; the start instant travels as
        // evaluatedAt and is later passed to snapshot loading and used as computedAt of aggregated
        // and source-row evidence.
        return new EvaluationPlan(configuration, List.copyOf(plannedEvaluations), evaluationStartedAt);
    }

    /**
     * Plan for one configuration: evaluations are ordered oldest target first, and evaluatedAt
     * carries the run's start instant into the loading and evaluation steps.
     */
    record EvaluationPlan(
            AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration,
            List<PlannedEvaluation> evaluations,
            Instant evaluatedAt
    ) {}

    /** Snapshots are queried from the oldest required input start to the latest target end. */
    record LoadedObservations(
            Map<Instant, MiraAgentMonitoringSnapshot> snapshotsByBucketStart,
            Map<AlertEvaluationEvidence.Window, TimeWindowMetricObservationService.WindowResult> windows
    ) {}

    /**
     * Output of evaluateConfiguration: results follow the plan's target order, and
     * supportingResults maps every input bucket evaluated to its outcome in chronological
     * insertion order, which the sustained close count depends on.
     */
    record EvaluatedConfiguration(
            List<Result> results,
            Map<BucketKey, InputEvaluation> supportingResults
    ) {}

    /**
     * One target's evaluation; latestObservation is true only for the target equal to the latest
     * eligible bucket.
     */
    record Result(
            AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration,
            TimeBucketedAlertEvaluation evaluation,
            boolean latestObservation
    ) {}

    /** Converts one numeric metric observation into evidence evaluated against the detection policy. */
    AlertEvaluationEvidence.TimeBucketedMetricEvidence evaluateTimeBucketedMetric(
            AlertConfigurationResolutionService.@NonNull ResolvedTimeBucketedMetricConfiguration resolvedConfiguration,
            @NonNull MonitoringObservation monitoringObservation
    ) {
        // Both checks keep an observation of another metric or bucket size from being judged
        // against this configuration's thresholds; a mismatch throws IllegalArgumentException
        // naming the expected and actual values.
        Preconditions.checkArgument(resolvedConfiguration.registration().metricId().equals(monitoringObservation.metricId()),
                "Expected metric %s, got: %s",
                resolvedConfiguration.registration().metricId(),
                monitoringObservation.metricId());
        Preconditions.checkArgument(resolvedConfiguration.granularity() == monitoringObservation.granularity(),
                "Expected %s granularity for metric %s, got: %s",
                resolvedConfiguration.granularity(),
                resolvedConfiguration.registration().metricId(),
                monitoringObservation.granularity());

        // The window comes from the observation itself rather than from a planned bucket; on the
        // snapshot path the observation has already passed the mismatch check for its bucket
        // before it gets here.
        AlertEvaluationEvidence.Window window = new AlertEvaluationEvidence.Window(
                monitoringObservation.windowStartInclusive(),
                monitoringObservation.windowEndExclusive(),
                monitoringObservation.monitoringTimezone()
        );
        AlertEvaluationEvidence.Observation observation = new AlertEvaluationEvidence.Observation(
                monitoringObservation.value(),
                monitoringObservation.latestContributingSourceTimestamp(),
                window,
                monitoringObservation.sampleCount()
        );
        // No baseline is passed, so this path only suits policies that judge a single value;
        // computedAt is the observation's own computation time rather than the run start.
        return evaluateObservation(resolvedConfiguration, monitoringObservation.computedAt(), window, observation, null);
    }

    private AlertEvaluationEvidence.TimeBucketedMetricEvidence evaluateObservation(
            AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration resolvedConfiguration,
            Instant computedAt,
            AlertEvaluationEvidence.Window window,
            AlertEvaluationEvidence.Observation observation,
            AlertEvaluationEvidence.@Nullable Observation baseline
    ) {
        // The detection policy receives only the raw values; a missing baseline is passed through
        // as null.
        var settings = resolvedConfiguration.snapshot().evaluationSettings;
        var detectionResult = settings.detectionPolicy.evaluate(
                observation.value,
                baseline == null ? null : baseline.value
        );

        // Evidence keeps the configuration snapshot, source and optional baseline next to the
        // detection result, so diagnostics and closure checks can be derived later without
        // reloading data.
        return new AlertEvaluationEvidence.TimeBucketedMetricEvidence(
                resolvedConfiguration.loc(),
                resolvedConfiguration.snapshot(),
                computedAt,
                observation,
                window,
                resolvedConfiguration.registration().observationSource(),
                detectionResult,
                baseline
        );
    }

    private List<PlannedEvaluation> findPlannedEvaluations(
            AgentEvaluationContext agentContext,
            AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration,
            @Nullable LatestAlertEvaluation previousEvaluation,
            Instant evaluationStartedAt,
            MiraSchedulerService.AlertEvaluationMode evaluationMode,
            long minimumBucketAgeForEvaluationMinutes
    ) {
        // Catch-up depth bounds how many past buckets one run may evaluate; it is validated like
        // the bucket age, before any bucket is computed.
        Integer configuredMaximumCatchUp = agentContext.settings().alertEvaluationCatchUpDepth;
        if (configuredMaximumCatchUp == null
                || MiraSettings.isInvalidAlertEvaluationCatchUpDepth(configuredMaximumCatchUp)) {
            throw new IllegalArgumentException(
                    "The Agent Management alert evaluation catch-up depth is invalid: "
                            + configuredMaximumCatchUp
            );
        }

        List<PlannedEvaluation> plannedEvaluations = new ArrayList<>();
        var settings = configuration.snapshot().evaluationSettings;
        // Latest bucket this run may target; every target and supporting bucket is counted
        // backwards from it.
        BucketKey latestEligibleBucket = getLatestEligibleBucket(
                agentContext,
                configuration.granularity(),
                evaluationStartedAt,
                minimumBucketAgeForEvaluationMinutes,
                settings.includeCurrentBucket
        );
        // A discarded resume point falls back to the no-history behaviour below, so in DUE mode
        // only the latest eligible bucket is evaluated instead of catching up from incomplete or
        // incompatible state.
        if (previousEvaluation != null) {
            // A previous evaluation is only a resume point if it is complete and matches the current parameters and timezone.
            if (previousEvaluation.evaluationStoppedAt() != null
                    || previousEvaluation.evaluationStamp().windowEndExclusive() == null
                    || !configuration.snapshot().hasSameParameters(previousEvaluation.evaluationStamp().configurationSnapshot())
                    || !latestEligibleBucket.monitoringTimezone().equals(
                    previousEvaluation.evaluationStamp().monitoringTimezone())) {
                previousEvaluation = null;
            }
        }
        // One extra slot is reserved for the still-open current bucket when it is included, so a
        // depth of 3 with includeCurrentBucket gives up to 4 targets: the open bucket plus three
        // completed ones.
        int catchUpBucketCount = configuredMaximumCatchUp + (settings.includeCurrentBucket ? 1 : 0);
        // DUE catches up only from a valid resume point, FORCE_LATEST asks for one bucket and
        // FORCE_CATCH_UP for the full depth; in every mode the walk below still stops at a
        // remaining resume point.
        int maximumTargetBuckets = switch (evaluationMode) {
            case DUE -> previousEvaluation == null ? 1 : catchUpBucketCount;
            case FORCE_LATEST -> 1;
            case FORCE_CATCH_UP -> catchUpBucketCount;
        };
        List<BucketKey> targetBuckets = new ArrayList<>();
        BucketKey targetBucket = latestEligibleBucket;
        // Walks backwards from the latest eligible bucket, one bucket per step, until the limit or
        // the resume point is reached.
        while (targetBuckets.size() < maximumTargetBuckets) {
            if (previousEvaluation != null) {
                Instant previousBucketEnd = Objects.requireNonNull(
                        previousEvaluation.evaluationStamp().windowEndExclusive(),
                        "A time-bucketed metric evaluation requires a bucket end"
                );
                int bucketComparison = targetBucket.windowEndExclusive().compareTo(previousBucketEnd);
                // A previous evaluation made at or after its bucket's end saw that bucket
                // complete; one made earlier saw an open current bucket, which must be evaluated
                // again.
                boolean previousBucketHasBeenEvaluated = !previousEvaluation.evaluatedAt().isBefore(previousBucketEnd);
                // Stops at buckets older than the resume point, and at the resume bucket itself
                // only when it was evaluated complete and without an unknown reason. Example,
                // hourly: previous end 10:00 evaluated at 10:05 with no unknown reason and latest
                // eligible bucket 11:00–12:00; the walk adds 11:00–12:00 and 10:00–11:00, then
                // stops at 09:00–10:00, giving two targets.
                if (bucketComparison < 0
                        || (bucketComparison == 0 && previousEvaluation.unknownReason() == null && previousBucketHasBeenEvaluated)) {
                    break;
                }
            }

            targetBuckets.add(targetBucket);
            targetBucket = previousBucket(agentContext, targetBucket);
        }
        // Targets were collected newest first; reversing puts them in chronological order, which
        // the supporting-input slicing and the streak counting both rely on.
        Collections.reverse(targetBuckets);

        // Empty when the resume point already covers the latest eligible bucket; no inputs are
        // resolved then.
        if (targetBuckets.isEmpty()) {
            return List.of();
        }

        // Each target needs this many consecutive buckets ending at itself; for sustained closing
        // the run is widened so the healthy-bucket count can reach the close duration within the
        // evaluated buckets.
        int requiredObservationCount = settings.requiredStreakObservationCount();
        if (settings.autoCloseMode == AlertConfiguration.AutoCloseMode.SUSTAINED_BACK_TO_NORMAL) {
            requiredObservationCount = Math.max(
                    requiredObservationCount,
                    settings.sustainedBackToNormalCloseDurationInBuckets
            );
        }
        // One shared run of supporting buckets serves all targets: the oldest target needs
        // requiredObservationCount buckets and each later target adds one. Example: 3 required and
        // 2 targets give 4 buckets b0..b3, oldest first, ending at the latest eligible bucket.
        List<EvaluationInput> evaluationInputs = supportingBuckets(
                        agentContext,
                        latestEligibleBucket,
                        requiredObservationCount + targetBuckets.size() - 1
                ).stream()
                .map(supportingBucket -> resolveEvaluationInput(
                        agentContext,
                        supportingBucket,
                        settings.detectionPolicy
                ))
                .toList();

        // Target i takes the slice starting at i, so with 3 required and buckets b0..b3, target b2
        // gets b0–b2 and target b3 gets b1–b3; each slice ends at its own target because the
        // targets are the newest buckets of the run.
        for (int index = 0; index < targetBuckets.size(); index++) {
            BucketKey targetBucketValue = targetBuckets.get(index);
            plannedEvaluations.add(new PlannedEvaluation(
                    targetBucketValue,
                    evaluationInputs.subList(
                            index,
                            index + requiredObservationCount
                    ),
                    targetBucketValue.equals(latestEligibleBucket)
            ));
        }

        return plannedEvaluations;
    }

    /**
     * Turns one bucket into the windows its detection policy reads; BaselineDeviation is checked
     * first, ahead of the rolling and single-bucket cases.
     */
    private EvaluationInput resolveEvaluationInput(
            AgentEvaluationContext agentContext,
            BucketKey targetBucket,
            AlertDetectionPolicy detectionPolicy
    ) {
        // Recent covers recentBucketCount buckets ending at this bucket; the baseline covers
        // baselineBucketCount buckets ending where the recent window starts, so the two never
        // overlap. Example, hourly bucket 10:00–11:00 with recent 2 and baseline 3: recent
        // 09:00–11:00, baseline 06:00–09:00.
        if (detectionPolicy instanceof AlertDetectionPolicy.BaselineDeviation baselineDeviation) {
            AlertEvaluationEvidence.Window recent = inputWindow(
                    agentContext,
                    targetBucket,
                    baselineDeviation.recentBucketCount
            );
            BucketKey latestCompletedBaselineBucket = completedBucket(
                    agentContext,
                    targetBucket.granularity(),
                    recent.startInclusive,
                    targetBucket.monitoringTimezone()
            );
            return new EvaluationInput(
                    targetBucket,
                    recent,
                    inputWindow(
                            agentContext,
                            latestCompletedBaselineBucket,
                            baselineDeviation.baselineBucketCount
                    )
            );
        }
        // A rolling threshold reads a window of bucketCount buckets ending at this bucket, with no
        // baseline.
        if (detectionPolicy instanceof AlertDetectionPolicy.RollingThreshold rolling) {
            return new EvaluationInput(
                    targetBucket,
                    inputWindow(agentContext, targetBucket, rolling.bucketCount),
                    null
            );
        }
        // Any other policy looks at this bucket alone.
        return new EvaluationInput(targetBucket, window(targetBucket), null);
    }

    /**
     * Covers bucketCount buckets ending at latestBucket by stepping back bucketCount − 1 times; a
     * count of 1 or less yields latestBucket's own span.
     */
    private AlertEvaluationEvidence.Window inputWindow(
            AgentEvaluationContext agentContext,
            BucketKey latestBucket,
            int bucketCount
    ) {
        BucketKey earliest = latestBucket;
        for (int index = 1; index < bucketCount; index++) {
            earliest = previousBucket(agentContext, earliest);
        }
        return new AlertEvaluationEvidence.Window(
                earliest.windowStartInclusive(),
                latestBucket.windowEndExclusive(),
                latestBucket.monitoringTimezone()
        );
    }

    /** Returns the bucket that ends where the given bucket starts. */
    private BucketKey previousBucket(AgentEvaluationContext agentContext, BucketKey bucket) {
        // Deriving the start from the end through completedBucket makes each step's length follow
        // the calendar boundaries of the granularity rather than a fixed duration.
        return completedBucket(
                agentContext,
                bucket.granularity(),
                bucket.windowStartInclusive(),
                bucket.monitoringTimezone()
        );
    }

    /**
     * Returns requiredCount consecutive buckets ending at targetBucket, oldest first; a count of
     * zero or less yields an empty list.
     */
    private List<BucketKey> supportingBuckets(
            AgentEvaluationContext agentContext,
            BucketKey targetBucket,
            int requiredCount
    ) {
        List<BucketKey> supportingBuckets = new ArrayList<>();
        BucketKey supportingBucket = targetBucket;
        for (int count = 0; count < requiredCount; count++) {
            supportingBuckets.add(supportingBucket);
            supportingBucket = previousBucket(agentContext, supportingBucket);
        }
        Collections.reverse(supportingBuckets);
        return supportingBuckets;
    }

    private BucketKey getLatestEligibleBucket(
            AgentEvaluationContext agentContext,
            @NonNull TimeBucket granularity,
            Instant evaluationStartedAt,
            long minimumBucketAgeForEvaluationMinutes,
            boolean includeCurrentBucket
    ) {
        // Every bucket boundary is computed in the agent's configured timezone; ZoneId.of throws
        // if the setting is not a valid zone id.
        ZoneId monitoringTimezone = ZoneId.of(agentContext.settings().timezone);
        // With the current bucket included, the open bucket containing the start instant is the
        // latest target and the minimum bucket age is not applied.
        if (includeCurrentBucket) {
            Instant currentBucketStart = granularity.truncateToBucketStart(
                    evaluationStartedAt,
                    monitoringTimezone,
                    agentContext.settings().metricsWeekStartDay
            );
            return new BucketKey(
                    granularity,
                    currentBucketStart,
                    granularity.getBucketEndExclusive(currentBucketStart, monitoringTimezone),
                    monitoringTimezone
            );
        }

        // Otherwise a bucket qualifies only if it ended at least the minimum age before the run
        // started. Example, hourly with 10 minutes: a run at 10:07 gives 09:57, truncated to
        // 09:00, so the latest eligible bucket is 08:00–09:00; with 5 minutes it would be
        // 09:00–10:00.
        Instant minimumBucketEndExclusive = evaluationStartedAt
                .minus(Duration.ofMinutes(minimumBucketAgeForEvaluationMinutes));
        // The truncated instant is a bucket boundary and is used as the end of the latest
        // completed bucket, not as a start.
        Instant latestEligibleBucketEndExclusive = granularity.truncateToBucketStart(
                minimumBucketEndExclusive,
                monitoringTimezone,
                agentContext.settings().metricsWeekStartDay
        );
        return completedBucket(
                agentContext,
                granularity,
                latestEligibleBucketEndExclusive,
                monitoringTimezone
        );
    }

    /**
     * Builds the bucket ending at bucketEndExclusive by truncating one millisecond before the end,
     * so the end itself, which is the next bucket's start, is not picked. Example, hourly: end
     * 11:00 gives 10:59:59.999, truncated to 10:00.
     */
    private BucketKey completedBucket(
            AgentEvaluationContext agentContext,
            TimeBucket granularity,
            Instant bucketEndExclusive,
            ZoneId monitoringTimezone
    ) {
        Instant bucketStart = granularity.truncateToBucketStart(
                bucketEndExclusive.minusMillis(1L),
                monitoringTimezone,
                agentContext.settings().metricsWeekStartDay
        );
        return new BucketKey(granularity, bucketStart, bucketEndExclusive, monitoringTimezone);
    }

    /**
     * Fetches exactly the data the plan's inputs read, from one of two sources; only one map of
     * the result is filled, chosen by the same usesSourceRows test that evaluateInput applies
     * later.
     */
    LoadedObservations loadObservations(
            AgentEvaluationContext agentContext,
            EvaluationPlan plan
    ) throws Exception {
        // An empty plan needs no data, so loading is skipped.
        if (plan.evaluations().isEmpty()) {
            return new LoadedObservations(Map.of(), Map.of());
        }
        AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration = plan.configuration();
        String metricId = configuration.registration().metricId();
        PlannedEvaluation firstPlannedEvaluation = plan.evaluations().get(0);
        PlannedEvaluation lastPlannedEvaluation = plan.evaluations().get(plan.evaluations().size() - 1);
        TimeBucket granularity = configuration.granularity();
        // All planned buckets share one timezone, since each is derived from the latest eligible
        // bucket.
        ZoneId monitoringTimezone = firstPlannedEvaluation.target().monitoringTimezone();

        if (usesSourceRows(configuration)) {
            AlertDetectionPolicy.Aggregation aggregation = configuration.snapshot().periodAggregation;
            // The insertion-ordered set drops windows shared by overlapping inputs, so each
            // distinct window is read once.
            Set<AlertEvaluationEvidence.Window> windows = new LinkedHashSet<>();
            for (PlannedEvaluation plannedEvaluation : plan.evaluations()) {
                for (EvaluationInput input : plannedEvaluation.supportingInputs()) {
                    windows.add(input.recent());
                    if (input.baseline() != null) {
                        windows.add(input.baseline());
                    }
                }
            }
            Map<AlertEvaluationEvidence.Window, TimeWindowMetricObservationService.WindowResult> windowObservations;

            // Business metrics averaged over a window are read with one average query per window;
            // every other source-row case is read through per-bucket intervals.
            if (aggregation == AlertDetectionPolicy.Aggregation.AVG
                    && AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.BUSINESS) {
                windowObservations = new LinkedHashMap<>();
                for (var window : windows) {
                    windowObservations.put(
                            window,
                            timeWindowMetricObservationService.readAverageObservation(
                                    agentContext,
                                    metricId,
                                    window
                            )
                    );
                }
            } else {
                // Each window is split into single-bucket intervals, deduplicated across windows,
                // so every bucket is requested once and all windows can be answered from them.
                // Example: hourly windows 08:00–10:00 and 09:00–11:00 need three intervals.
                Set<Range<Instant>> requiredIntervals = new LinkedHashSet<>();
                for (var window : windows) {
                    for (Instant start = window.startInclusive; start.isBefore(window.endExclusive);
                            start = granularity.getBucketEndExclusive(start, monitoringTimezone)) {
                        requiredIntervals.add(Range.closedOpen(
                                start,
                                granularity.getBucketEndExclusive(start, monitoringTimezone)
                        ));
                    }
                }
                windowObservations = timeWindowMetricObservationService.readObservations(
                        agentContext,
                        metricId,
                        windows,
                        requiredIntervals
                );
            }
            // Snapshots stay empty on this path because evaluateInput reads only the window map
            // for these configurations.
            return new LoadedObservations(Map.of(), windowObservations);
        }

        // The first planned evaluation is the oldest target and its first input the oldest
        // supporting bucket; its baseline, when present, ends where its recent window starts, so
        // this is the earliest instant any input needs.
        EvaluationInput firstInput = firstPlannedEvaluation.supportingInputs().get(0);
        Instant requiredStart = firstInput.baseline() == null
                ? firstInput.recent().startInclusive
                : firstInput.baseline().startInclusive;
        // The newest target ends the range, since every input window ends at or before its own
        // target's end.
        Instant requiredEnd = lastPlannedEvaluation.target().windowEndExclusive();
        logger.infoV("Loading alert metric snapshots for %s/%s configuration=%s metric=%s granularity=%s from=%s to=%s timezone=%s",
                agentContext.infrastructure().name,
                agentContext.agent().id,
                configuration.loc(),
                metricId,
                granularity,
                requiredStart,
                requiredEnd,
                monitoringTimezone
        );
        // The result is keyed by bucket start; evaluateInput treats a missing entry as no data for
        // that bucket.
        Map<Instant, MiraAgentMonitoringSnapshot> snapshotsByBucketStart = miraAgentPerformanceService.loadMonitoringSnapshots(
                agentContext.infrastructure(),
                agentContext.agent(),
                agentContext.settings(),
                Set.of(metricId),
                plan.evaluatedAt(),
                granularity,
                requiredStart,
                requiredEnd,
                configuration.snapshot().evaluationSettings.includeCurrentBucket
        );
        // Any snapshot failure aborts the whole load by rethrowing its first failure instead of
        // evaluating partly loaded data; metrics listed in failedMetricIds are handled later as
        // unknown reasons instead.
        for (MiraAgentMonitoringSnapshot snapshot : snapshotsByBucketStart.values()) {
            if (!snapshot.failures().isEmpty()) {
                throw snapshot.failures().get(0);
            }
        }
        return new LoadedObservations(snapshotsByBucketStart, Map.of());
    }

    /** Reuses input evaluations already calculated for the same bucket. */
    EvaluatedConfiguration evaluateConfiguration(
            AgentEvaluationContext agentContext,
            EvaluationPlan plan,
            LoadedObservations observations
    ) {
        List<Result> results = new ArrayList<>();
        // Shared by all targets of the plan so each supporting bucket is evaluated once; targets
        // run oldest first and each input list is oldest first, so entries are inserted in
        // chronological order.
        Map<BucketKey, InputEvaluation> calculatedBuckets = new LinkedHashMap<>();
        for (PlannedEvaluation plannedEvaluation : plan.evaluations()) {
            TimeBucketedAlertEvaluation evaluation = calculateTimeBucketedEvaluation(
                    agentContext,
                    plan.configuration(),
                    plannedEvaluation,
                    observations.snapshotsByBucketStart(),
                    calculatedBuckets,
                    plan.evaluatedAt(),
                    observations.windows()
            );
            results.add(new Result(
                    plan.configuration(),
                    evaluation,
                    plannedEvaluation.latestObservation()
            ));
        }
        // The cache map itself is handed on as supportingResults, not copied, and
        // computeClosureConditions reads it in insertion order.
        return new EvaluatedConfiguration(List.copyOf(results), calculatedBuckets);
    }

    /** Adds the auto-close state to each evaluated result. */
    EvaluatedConfiguration computeClosureConditions(EvaluatedConfiguration evaluatedConfiguration) {
        // With no results there is nothing to update and no settings to read.
        if (evaluatedConfiguration.results().isEmpty()) {
            return evaluatedConfiguration;
        }
        // All results come from one plan and share one configuration, so the first result's
        // settings apply to every result.
        var settings = evaluatedConfiguration.results().get(0).configuration().snapshot().evaluationSettings;
        List<Result> updatedResults = new ArrayList<>();

        switch (settings.autoCloseMode) {
            // Without auto-close, healthy counts are cleared and the condition is never met.
            case NONE -> {
                for (Result result : evaluatedConfiguration.results()) {
                    updatedResults.add(withClosureCondition(result, null, null, false));
                }
            }
            // Closes on the first healthy bucket that has evidence; a bucket with an unknown
            // reason never satisfies it.
            case IMMEDIATE_UPON_BACK_TO_NORMAL -> {
                for (Result result : evaluatedConfiguration.results()) {
                    boolean conditionMet = result.evaluation().evaluation().observedStatus() == LatestAlertEvaluation.ObservationStatus.HEALTHY
                            && result.evaluation().evidence() != null;
                    updatedResults.add(withClosureCondition(result, null, null, conditionMet));
                }
            }
            case SUSTAINED_BACK_TO_NORMAL -> {
                // Counts consecutive non-breached buckets with evidence through the chronological
                // supporting results, resetting on a breach or missing evidence and capping at the
                // required duration. Example, required 3: healthy, breached, healthy, healthy,
                // healthy give 1, 0, 1, 2, 3, so only the last bucket can meet the condition.
                int requiredHealthyBucketCount = settings.sustainedBackToNormalCloseDurationInBuckets;
                Map<Instant, Integer> healthyCountsByWindowStart = new LinkedHashMap<>();
                int healthyBucketCount = 0;
                for (var entry : evaluatedConfiguration.supportingResults().entrySet()) {
                    AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence = entry.getValue().evidence();
                    healthyBucketCount = evidence == null || evidence.detectionResult.observedStatus().isBreached()
                            ? 0
                            : Math.min(healthyBucketCount + 1, requiredHealthyBucketCount);
                    // Keyed by bucket start so each target can look up the streak ending at its
                    // own bucket; the cap keeps the reported count within the threshold.
                    healthyCountsByWindowStart.put(entry.getKey().windowStartInclusive(), healthyBucketCount);
                }
                for (Result result : evaluatedConfiguration.results()) {
                    LatestAlertEvaluation evaluation = result.evaluation().evaluation();
                    // Each target is the last of its own supporting inputs, so its start is
                    // normally present here; 0 is the fallback.
                    int targetHealthyBucketCount = healthyCountsByWindowStart.getOrDefault(
                            evaluation.windowStartInclusive(),
                            0
                    );
                    boolean conditionMet = evaluation.observedStatus() == LatestAlertEvaluation.ObservationStatus.HEALTHY
                            && result.evaluation().evidence() != null
                            && targetHealthyBucketCount >= requiredHealthyBucketCount;
                    updatedResults.add(withClosureCondition(
                            result,
                            targetHealthyBucketCount,
                            requiredHealthyBucketCount,
                            conditionMet
                    ));
                }
            }
            // Hysteresis expects the settings' policy to be a ValueThreshold; the cast throws
            // ClassCastException for any other policy.
            case BACK_TO_NORMAL_WITH_HYSTERESIS -> {
                AlertDetectionPolicy.ValueThreshold policy = (AlertDetectionPolicy.ValueThreshold) settings.detectionPolicy;
                for (Result result : evaluatedConfiguration.results()) {
                    AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence = result.evaluation().evidence();
                    // Being healthy is not enough: the value must also be strictly past the close
                    // threshold on the healthy side. Example with AT_OR_ABOVE and close threshold
                    // 70: a healthy 75 stays open, 65 closes; in the other direction the value
                    // must be above the threshold.
                    boolean conditionMet = result.evaluation().evaluation().observedStatus() == LatestAlertEvaluation.ObservationStatus.HEALTHY
                            && evidence != null
                            && (policy.breachDirection == ThresholdBreachDirection.AT_OR_ABOVE
                            ? evidence.observation.value < settings.hysteresisCloseThreshold
                            : evidence.observation.value > settings.hysteresisCloseThreshold);
                    updatedResults.add(withClosureCondition(result, null, null, conditionMet));
                }
            }
        }

        return new EvaluatedConfiguration(
                List.copyOf(updatedResults),
                evaluatedConfiguration.supportingResults()
        );
    }

    /**
     * Rebuilds the evaluation through its builder and the evidence, when present, with the same
     * closure fields, so both agree; null counts mean the mode tracks no healthy buckets.
     */
    private Result withClosureCondition(
            Result result,
            @Nullable Integer healthyBucketCount,
            @Nullable Integer requiredHealthyBucketCount,
            boolean conditionMet
    ) {
        LatestAlertEvaluation evaluation = result.evaluation().evaluation().toBuilder()
                .healthyBucketCount(healthyBucketCount)
                .healthyBucketCountThreshold(requiredHealthyBucketCount)
                .autoCloseConditionMet(conditionMet)
                .build();
        AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence = result.evaluation().evidence();
        AlertEvaluationEvidence.TimeBucketedMetricEvidence closureEvidence = evidence == null
                ? null
                : evidence.withClosureCondition(
                        healthyBucketCount,
                        requiredHealthyBucketCount,
                        conditionMet
                );
        return new Result(
                result.configuration(),
                new TimeBucketedAlertEvaluation(evaluation, closureEvidence),
                result.latestObservation()
        );
    }

    /**
     * Chooses window queries over source rows instead of stored per-bucket snapshots: without a
     * period aggregation snapshots are used; BUSINESS, USAGE and DERIVED metrics use source rows;
     * any other metric does so only for P95 when its metadata supports multi-bucket periods, since
     * stored percentiles cannot be combined across buckets.
     */
    private static boolean usesSourceRows(AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration) {
        AlertDetectionPolicy.Aggregation aggregation = configuration.snapshot().periodAggregation;
        if (aggregation == null) {
            return false;
        }
        String metricId = configuration.registration().metricId();
        AlertMetricCatalog.Source source = AlertMetricCatalog.metricSource(metricId);
        return source == AlertMetricCatalog.Source.BUSINESS
                || source == AlertMetricCatalog.Source.USAGE
                || source == AlertMetricCatalog.Source.DERIVED
                || (aggregation == AlertDetectionPolicy.Aggregation.P95
                && AlertMetricCatalog.builtInMetricMetadata(metricId).supportsMultiBucketPeriods());
    }

    /**
     * Replays a target's supporting inputs oldest first to rebuild its breach streaks; the target
     * is the last input, so the counters at the end describe the streak ending at the target.
     */
    private TimeBucketedAlertEvaluation calculateTimeBucketedEvaluation(
            AgentEvaluationContext agentContext,
            AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration resolvedConfiguration,
            PlannedEvaluation plannedEvaluation,
            Map<Instant, MiraAgentMonitoringSnapshot> snapshotsByBucketStart,
            Map<BucketKey, InputEvaluation> calculatedBuckets,
            Instant evaluationStartedAt,
            Map<AlertEvaluationEvidence.Window, TimeWindowMetricObservationService.WindowResult> windowObservations
    ) {
        BucketKey targetBucket = plannedEvaluation.target();
        // Streak counters and the most recent gap before or at the target, fed into the breach
        // progress.
        int consecutiveWarningBreachCount = 0;
        int consecutiveCriticalBreachCount = 0;
        AlertEvaluationEvidence.Window lastInterruption = null;
        LatestAlertEvaluation.UnknownReason lastInterruptionReason = null;
        var settings = resolvedConfiguration.snapshot().evaluationSettings;

        // The stamp records the target's end and timezone, the same fields findPlannedEvaluations
        // reads from a previous evaluation's stamp when choosing where to resume.
        AlertEvaluationStamp evaluationStamp = new AlertEvaluationStamp(
                resolvedConfiguration.snapshot(),
                targetBucket.windowEndExclusive(),
                targetBucket.monitoringTimezone(),
                agentContext.evaluationRunStartedAt()
        );
        AlertEvaluationEvidence.TimeBucketedMetricEvidence targetEvidence = null;
        // Default used if the target bucket yields no evidence and no reason is recorded for it.
        LatestAlertEvaluation.UnknownReason targetUnknownReason =
                LatestAlertEvaluation.UnknownReason.NO_DATA;

        for (EvaluationInput input : plannedEvaluation.supportingInputs()) {
            BucketKey bucket = input.bucket();
            // Overlapping targets share buckets, so an input already evaluated for an earlier
            // target is reused from the shared map.
            InputEvaluation inputEvaluation = calculatedBuckets.get(bucket);
            if (inputEvaluation == null) {
                inputEvaluation = evaluateInput(
                        input,
                        resolvedConfiguration,
                        snapshotsByBucketStart,
                        evaluationStartedAt,
                        windowObservations
                );
                calculatedBuckets.put(bucket, inputEvaluation);
            }
            AlertEvaluationEvidence.TimeBucketedMetricEvidence caughtUpEvidence = inputEvaluation.evidence();
            // A bucket without evidence breaks both streaks and becomes the latest interruption;
            // when it is the target, its reason becomes the evaluation's unknown reason.
            if (caughtUpEvidence == null) {
                LatestAlertEvaluation.UnknownReason reason = inputEvaluation.unavailableReason();
                consecutiveWarningBreachCount = 0;
                consecutiveCriticalBreachCount = 0;
                lastInterruption = window(bucket);
                lastInterruptionReason = reason;
                if (bucket.equals(targetBucket)) {
                    targetUnknownReason = reason;
                }
                continue;
            }

            // Streaks grow by one per breached bucket and are capped at the configured consecutive
            // breach count. Example with a cap of 2: breached, breached, breached give 1, 2, 2;
            // any non-breached bucket resets the count to 0.
            consecutiveWarningBreachCount = caughtUpEvidence.detectionResult.warningBreached
                    ? Math.min(consecutiveWarningBreachCount + 1, settings.warningConsecutiveBreaches())
                    : 0;
            consecutiveCriticalBreachCount = caughtUpEvidence.detectionResult.criticalBreached
                    ? Math.min(consecutiveCriticalBreachCount + 1, settings.criticalConsecutiveBreaches())
                    : 0;
            if (bucket.equals(targetBucket)) {
                targetEvidence = caughtUpEvidence;
            }
        }

        // An unknown reason is set only when the target has no evidence, and a severity only when
        // the target is breached.
        LatestAlertEvaluation evaluation = LatestAlertEvaluation.builder(
                        resolvedConfiguration.loc(),
                        evaluationStartedAt,
                        evaluationStamp
                )
                .windowStartInclusive(targetBucket.windowStartInclusive())
                .unknownReason(targetEvidence == null ? targetUnknownReason : null)
                .observedSeverity(
                        targetEvidence == null || !targetEvidence.detectionResult.observedStatus().isBreached()
                                ? null
                                : targetEvidence.detectionResult.observedStatus().severity()
                )
                .breachProgress(LatestAlertEvaluation.BreachProgress.forTimeBucketedMetric(
                        settings,
                        consecutiveWarningBreachCount,
                        consecutiveCriticalBreachCount,
                        lastInterruptionReason,
                        lastInterruption
                ))
                .diagnostics(getDiagnostics(targetEvidence))
                .build();

        return new TimeBucketedAlertEvaluation(evaluation, targetEvidence);
    }

    /**
     * Threshold details for value-threshold policies, a historical comparison for baseline
     * deviation with a baseline, and null otherwise or when there is no evidence.
     */
    private static LatestAlertEvaluation.@Nullable EvaluationDiagnostics getDiagnostics(
            AlertEvaluationEvidence.@Nullable TimeBucketedMetricEvidence targetEvidence
    ) {
        if (targetEvidence == null) {
            return null;
        }
        AlertDetectionPolicy detectionPolicy = targetEvidence.configurationSnapshot.evaluationSettings.detectionPolicy;
        AlertEvaluationEvidence.Observation observation = targetEvidence.observation;

        if (detectionPolicy instanceof AlertDetectionPolicy.ValueThreshold threshold) {
            // A plain value threshold covers one bucket; a rolling threshold reports its window
            // length.
            int bucketCount = threshold instanceof AlertDetectionPolicy.RollingThreshold rolling
                    ? rolling.bucketCount
                    : 1;
            return new LatestAlertEvaluation.ThresholdEvaluation(
                    observation.value,
                    observation.window.startInclusive,
                    threshold.breachDirection,
                    threshold.warningThreshold,
                    threshold.criticalThreshold,
                    targetEvidence.configurationSnapshot.unit,
                    targetEvidence.configurationSnapshot.periodAggregation,
                    bucketCount
            );
        }

        // Baseline deviation diagnostics need both the baseline observation and the policy's
        // counts; without a baseline nothing is reported.
        if (targetEvidence.baseline == null
                || !(detectionPolicy instanceof AlertDetectionPolicy.BaselineDeviation baselineDeviation)) {
            return null;
        }
        AlertEvaluationEvidence.Observation baselineObservation = targetEvidence.baseline;
        return new LatestAlertEvaluation.HistoricalComparison(
                observation.value,
                baselineObservation.value,
                observation.sampleCount,
                baselineObservation.sampleCount,
                observation.window.startInclusive,
                baselineObservation.window.startInclusive,
                baselineDeviation.recentBucketCount,
                baselineDeviation.baselineBucketCount,
                Objects.requireNonNull(targetEvidence.configurationSnapshot.periodAggregation),
                baselineDeviation.changeDirection,
                baselineDeviation.warningChangePercentThreshold,
                baselineDeviation.criticalChangePercentThreshold,
                targetEvidence.configurationSnapshot.unit
        );
    }

    /**
     * Evaluates one supporting bucket into either evidence or an unknown reason; each return below
     * fills exactly one of the two.
     */
    private InputEvaluation evaluateInput(
            EvaluationInput input,
            AlertConfigurationResolutionService.ResolvedTimeBucketedMetricConfiguration configuration,
            Map<Instant, MiraAgentMonitoringSnapshot> snapshotsByBucketStart,
            Instant evaluationStartedAt,
            Map<AlertEvaluationEvidence.Window, TimeWindowMetricObservationService.WindowResult> windowObservations
    ) {
        BucketKey targetBucket = input.bucket();
        String metricId = configuration.registration().metricId();
        // Source-row inputs read their windows from the map that loadObservations built for the
        // same plan; the evidence window is the bucket itself, while the observation keeps the
        // aggregated window.
        if (usesSourceRows(configuration)) {
            TimeWindowMetricObservationService.WindowResult recentResult = windowObservations.get(input.recent());
            TimeWindowMetricObservationService.WindowResult baselineResult = input.baseline() == null
                    ? null
                    : windowObservations.get(input.baseline());
            if (recentResult.observation() == null
                    || (baselineResult != null && baselineResult.observation() == null)) {
                // When both windows lack data the recent window's reason wins; a result without a
                // reason is reported as NO_DATA.
                LatestAlertEvaluation.UnknownReason reason = recentResult.observation() == null
                        ? recentResult.unavailableReason()
                        : baselineResult.unavailableReason();
                return new InputEvaluation(
                        null,
                        reason == null ? LatestAlertEvaluation.UnknownReason.NO_DATA : reason
                );
            }
            return new InputEvaluation(
                    evaluateObservation(
                            configuration,
                            evaluationStartedAt,
                            window(targetBucket),
                            recentResult.observation(),
                            baselineResult == null ? null : baselineResult.observation()
                    ),
                    null
            );
        }
        AlertDetectionPolicy.Aggregation aggregation = configuration.snapshot().periodAggregation;
        // Snapshot path: every bucket from the earliest input start through the recent window's
        // end is checked before any value is used.
        Instant bucketStart = input.baseline() == null
                ? input.recent().startInclusive
                : input.baseline().startInclusive;
        LatestAlertEvaluation.UnknownReason unavailableReason = null;
        for (Instant start = bucketStart; start.isBefore(input.recent().endExclusive);
                start = targetBucket.granularity().getBucketEndExclusive(
                        start,
                        targetBucket.monitoringTimezone()
                )
        ) {
            BucketKey bucket = new BucketKey(
                    targetBucket.granularity(),
                    start,
                    targetBucket.granularity().getBucketEndExclusive(
                            start,
                            targetBucket.monitoringTimezone()
                    ),
                    targetBucket.monitoringTimezone()
            );
            LatestAlertEvaluation.UnknownReason bucketUnavailableReason =
                    unavailableObservationReason(bucket, snapshotsByBucketStart.get(start), metricId);
            // With an aggregation, a bucket whose snapshot exists but has no value for the metric
            // is tolerated because aggregation skips it; a missing snapshot, an error, or any gap
            // without aggregation makes the input unavailable. Example: AVG over three hourly
            // buckets with the middle value absent still aggregates the other two.
            if (aggregation == null
                    || bucketUnavailableReason != LatestAlertEvaluation.UnknownReason.NO_DATA
                    || !snapshotsByBucketStart.containsKey(start)) {
                // EVALUATION_ERROR is sticky: once seen, a later NO_DATA does not replace it;
                // otherwise the last reason found wins.
                if (bucketUnavailableReason != null
                        && unavailableReason != LatestAlertEvaluation.UnknownReason.EVALUATION_ERROR) {
                    unavailableReason = bucketUnavailableReason;
                }
            }
        }
        if (unavailableReason != null) {
            return new InputEvaluation(null, unavailableReason);
        }
        // Without aggregation the scan showed the target bucket has a matching observation, so it
        // is evaluated on its own, rechecking metric and granularity.
        if (aggregation == null) {
            MonitoringObservation observation = Objects.requireNonNull(
                    snapshotsByBucketStart.get(targetBucket.windowStartInclusive()).observations().get(metricId)
            );
            return new InputEvaluation(
                    evaluateTimeBucketedMetric(configuration, observation),
                    null
            );
        }
        // Recent and baseline are aggregated separately; either coming back null turns the input
        // into NO_DATA.
        AlertEvaluationEvidence.Observation recentObservation = aggregateBucketValues(
                metricId,
                aggregation,
                targetBucket,
                input.recent(),
                snapshotsByBucketStart
        );
        AlertEvaluationEvidence.Observation baselineObservation = input.baseline() == null
                ? null
                : aggregateBucketValues(metricId, aggregation, targetBucket, input.baseline(), snapshotsByBucketStart);
        if (recentObservation == null
                || (input.baseline() != null && baselineObservation == null)) {
            return new InputEvaluation(null, LatestAlertEvaluation.UnknownReason.NO_DATA);
        }
        return new InputEvaluation(
                evaluateObservation(
                        configuration,
                        evaluationStartedAt,
                        window(targetBucket),
                        recentObservation,
                        baselineObservation
                ),
                null
        );
    }

    /** Combines the per-bucket observations of a window into one observation, or null if none is usable. */
    private AlertEvaluationEvidence.@Nullable Observation aggregateBucketValues(
            String metricId,
            AlertDetectionPolicy.Aggregation aggregation,
            BucketKey targetBucket,
            AlertEvaluationEvidence.Window window,
            Map<Instant, MiraAgentMonitoringSnapshot> snapshotsByBucketStart
    ) {
        // Stored percentiles are per bucket, so P95 accepts only a window of exactly one bucket
        // and throws IllegalArgumentException otherwise.
        if (aggregation == AlertDetectionPolicy.Aggregation.P95) {
            Preconditions.checkArgument(
                    window.endExclusive.equals(targetBucket.granularity().getBucketEndExclusive(
                            window.startInclusive,
                            targetBucket.monitoringTimezone()
                    )),
                    "Stored platform percentiles cannot be combined across buckets"
            );
            // The caller's scan found a snapshot for every bucket in the window, so this lookup
            // and the one in the loop below find an entry.
            MonitoringObservation observation = snapshotsByBucketStart.get(window.startInclusive)
                    .observations().get(metricId);
            return observation == null
                    ? null
                    : new AlertEvaluationEvidence.Observation(
                            observation.value(),
                            observation.latestContributingSourceTimestamp(),
                            window,
                            observation.sampleCount()
                    );
        }

        // SUM adds values; any other aggregation reaching here is combined as a
        // sample-count-weighted mean.
        boolean sum = aggregation == AlertDetectionPolicy.Aggregation.SUM;
        List<MonitoringObservation> observations = new ArrayList<>();
        long totalSampleCount = 0L;
        boolean allObservationsHaveSampleCounts = true;
        Instant latestContributingSourceTimestamp = null;
        for (Instant start = window.startInclusive; start.isBefore(window.endExclusive);
                start = targetBucket.granularity().getBucketEndExclusive(
                        start,
                        targetBucket.monitoringTimezone()
                )) {
            MonitoringObservation observation = snapshotsByBucketStart.get(start)
                    .observations().get(metricId);
            if (observation != null) {
                Long sampleCount = observation.sampleCount();
                // A mean cannot be weighted without counts, so one observation lacking a sample
                // count makes the whole window unusable; sums accept such observations but then
                // report no total count.
                if (!sum && sampleCount == null) {
                    return null;
                }
                if (sampleCount != null) {
                    Preconditions.checkArgument(sampleCount >= 0L, "Sample count must not be negative");
                    // Buckets with zero samples carry no weight in a mean and are skipped; sums
                    // still include them.
                    if (!sum && sampleCount == 0L) {
                        continue;
                    }
                    // Math.addExact throws ArithmeticException instead of wrapping if the total
                    // overflows a long.
                    totalSampleCount = Math.addExact(totalSampleCount, sampleCount);
                } else {
                    allObservationsHaveSampleCounts = false;
                }
                observations.add(observation);
                // Keeps the newest source timestamp across contributing buckets, ignoring nulls.
                Instant sourceTimestamp = observation.latestContributingSourceTimestamp();
                if (sourceTimestamp != null
                        && (latestContributingSourceTimestamp == null
                        || sourceTimestamp.isAfter(latestContributingSourceTimestamp))) {
                    latestContributingSourceTimestamp = sourceTimestamp;
                }
            }
        }
        // No contributing bucket, or a mean with no samples, leaves nothing to report.
        if (observations.isEmpty() || (!sum && totalSampleCount == 0L)) {
            return null;
        }
        // Example mean: values 10 with 2 samples and 40 with 6 give (20 + 240) / 8 = 32.5; a sum
        // of 10 and 40 gives 50.
        double aggregateValue = 0.0;
        for (MonitoringObservation observation : observations) {
            aggregateValue += sum
                    ? observation.value()
                    : observation.value() * observation.sampleCount();
        }
        if (!sum) {
            aggregateValue /= totalSampleCount;
            // If the sum of value times count is not finite, for instance after exceeding the
            // double range, the mean is recomputed with weights count / total, so no term exceeds
            // the magnitude of its own value.
            if (!Double.isFinite(aggregateValue)) {
                aggregateValue = 0.0;
                for (MonitoringObservation observation : observations) {
                    aggregateValue += observation.value() * ((double) observation.sampleCount() / totalSampleCount);
                }
            }
        }
        // The total sample count is kept only when every contributing observation had one, which
        // on the mean path is always the case.
        return new AlertEvaluationEvidence.Observation(
                aggregateValue,
                latestContributingSourceTimestamp,
                window,
                allObservationsHaveSampleCounts ? totalSampleCount : null
        );
    }

    /**
     * A missing snapshot or absent metric gives NO_DATA, an observation for a different bucket or
     * a metric listed as failed gives EVALUATION_ERROR, and a matching observation gives null.
     */
    private LatestAlertEvaluation.@Nullable UnknownReason unavailableObservationReason(
            BucketKey bucket,
            @Nullable MiraAgentMonitoringSnapshot bucketResult,
            String metricId
    ) {
        if (bucketResult == null) {
            return LatestAlertEvaluation.UnknownReason.NO_DATA;
        }
        MonitoringObservation observation = bucketResult.observations().get(metricId);
        if (observation != null) {
            // Mismatched observations are logged and counted as errors so values from another
            // bucket or timezone never feed the evaluation.
            if (isMismatchedObservation(bucket, observation)) {
                logger.warnV("Ignoring mismatched observation for Agent Management alert %s in %s",
                        metricId,
                        bucket
                );
                return LatestAlertEvaluation.UnknownReason.EVALUATION_ERROR;
            }
            return null;
        }
        if (bucketResult.failedMetricIds().contains(metricId)) {
            return LatestAlertEvaluation.UnknownReason.EVALUATION_ERROR;
        }
        return LatestAlertEvaluation.UnknownReason.NO_DATA;
    }

    /**
     * Outcome of one supporting bucket; every construction in this class sets exactly one of the
     * two fields.
     */
    private record InputEvaluation(
            AlertEvaluationEvidence.@Nullable TimeBucketedMetricEvidence evidence,
            LatestAlertEvaluation.@Nullable UnknownReason unavailableReason
    ) {}

    /**
     * Target bucket with its supporting inputs, oldest first and ending with the target itself.
     */
    private record PlannedEvaluation(
            BucketKey target,
            List<EvaluationInput> supportingInputs,
            boolean latestObservation
    ) {}

    /**
     * Windows one bucket's policy reads: recent ends at the bucket's end, and baseline, when
     * present, ends where recent starts.
     */
    private record EvaluationInput(
            BucketKey bucket,
            AlertEvaluationEvidence.Window recent,
            AlertEvaluationEvidence.@Nullable Window baseline
    ) {}

    /**
     * Single-bucket window, used as the evidence window and for interruptions.
     */
    private AlertEvaluationEvidence.Window window(BucketKey bucket) {
        return new AlertEvaluationEvidence.Window(
                bucket.windowStartInclusive(),
                bucket.windowEndExclusive(),
                bucket.monitoringTimezone()
        );
    }

    /**
     * True if granularity, start, end or timezone differs between the bucket and the observation.
     */
    private boolean isMismatchedObservation(BucketKey bucket, MonitoringObservation observation) {
        return bucket.granularity() != observation.granularity()
                || !bucket.windowStartInclusive().equals(observation.windowStartInclusive())
                || !bucket.windowEndExclusive().equals(observation.windowEndExclusive())
                || !bucket.monitoringTimezone().equals(observation.monitoringTimezone());
    }

    /**
     * A bucket is identified by granularity, start, end and timezone together; record equality
     * over all four makes it the key of the shared input cache.
     */
    private record BucketKey(
            TimeBucket granularity,
            Instant windowStartInclusive,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone
    ) {
        @Override
        public @NonNull String toString() {
            // Shows both instants as offset date-times in the bucket's timezone for log messages.
            return "%s bucket from %s to %s (end exclusive, timezone: %s)".formatted(
                    granularity,
                    windowStartInclusive.atZone(monitoringTimezone).toOffsetDateTime(),
                    windowEndExclusive.atZone(monitoringTimezone).toOffsetDateTime(),
                    monitoringTimezone
            );
        }
    }

    /**
     * Shared logger for plan sizes, snapshot loading and ignored mismatched observations.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.evaluation");
}
