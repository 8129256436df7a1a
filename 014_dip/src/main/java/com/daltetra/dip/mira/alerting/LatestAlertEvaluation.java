/*
 * Holds the latest evaluation outcome for an alert condition or agent review: its location, when
 * it ran, the evaluated window, whether a result was computed, the observed severity, breach and
 * healthy-streak progress, diagnostics and auto-close bookkeeping. The compact constructor checks
 * that these fields agree with each other and truncates its own instants to milliseconds. The
 * with* methods copy through toBuilder and build, so every derived copy passes the same checks and
 * truncation. The stop helpers clear progress fields that no longer hold once evaluation stops.
 * rejectsEvaluation compares an incoming run's start with the stored stop and manual-closure
 * times.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.JsonAdapter;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The latest evaluation result for a condition or agent review.
 *
 * This is immutable; changed copies are made through the builder.
 */
public record LatestAlertEvaluation(
    @NonNull ResolvedAlertLoc loc,

    /**
     * Time of this evaluation.
     */
    @NonNull Instant evaluatedAt,

    /**
     * Inclusive start of the time window used for computing the observation used to produce this evaluation.
     * It is present exactly when {@link AlertEvaluationStamp#windowEndExclusive()} is, and together they form
     * the right-open time window {@code [windowStartInclusive, windowEndExclusive[}.
     */
    @Nullable Instant windowStartInclusive,

    /**
     * Why the evaluation could not be computed.
     * `null` means the evaluation was computed.
     */
    @Nullable UnknownReason unknownReason,

    @Nullable AlertSeverity observedSeverity,

    /**
     * State that was used to compute this evaluation, including the end of the evaluated window.
     */
    @NonNull AlertEvaluationStamp evaluationStamp,

    /**
     * Time at which evaluation stopped, if it did stop.
     */
    @Nullable Instant evaluationStoppedAt,

    /** Time at which this state was last changed. */
    @NonNull Instant updatedAt,

    @Nullable BreachProgress breachProgress,

    @Nullable EvaluationDiagnostics diagnostics,

    /**
     * Number of contiguous healthy observations currently available.
     * {@code null} means it could not be measured, for example after evaluation was stopped.
     */
    @Nullable Integer healthyBucketCount,

    /**
     * Number of contiguous healthy observations required to close automatically, or `null` when auto-close is unavailable.
     */
    @Nullable Integer healthyBucketCountThreshold,

    /**
     * Whether the auto-close condition was met by this evaluation. Always false when the evaluation is unknown.
     */
    boolean autoCloseConditionMet,

    /** Last manual closure of the alert, null if there was none. */
    @Nullable Instant lastManualClosureAt,

    boolean awaitingHealthyObservation
) {
    /** Breach counts and their thresholds. Thresholds are populated only for enabled detection policies. */
    public record BreachProgress(
        @Nullable Integer warningBreachCount,
        @Nullable Integer criticalBreachCount,
        @Nullable Integer warningBreachCountThreshold,
        @Nullable Integer criticalBreachCountThreshold,
        @Nullable UnknownReason lastBreachInterruptionUnavailableReason,
        @Nullable Instant lastBreachInterruptionStartInclusive,
        @Nullable Instant lastBreachInterruptionEndExclusive
    ) {
        /**
         * Truncates both interruption bounds to milliseconds, so 10:00:00.123456789 is stored as
         * 10:00:00.123, and two progress values whose bounds differ only below a millisecond are
         * equal.
         */
        public BreachProgress {
            lastBreachInterruptionStartInclusive = lastBreachInterruptionStartInclusive == null
                ? null : lastBreachInterruptionStartInclusive.truncatedTo(ChronoUnit.MILLIS);
            lastBreachInterruptionEndExclusive = lastBreachInterruptionEndExclusive == null
                ? null : lastBreachInterruptionEndExclusive.truncatedTo(ChronoUnit.MILLIS);
        }

        /**
         * Agent reviews reuse the critical slots: failedRunCount becomes criticalBreachCount and
         * consecutiveFailedRuns becomes criticalBreachCountThreshold. Every warning and
         * interruption field is null, so (2, 3) reads as critical progress 2 of 3.
         */
        public static BreachProgress forAgentReview(int failedRunCount, int consecutiveFailedRuns) {
            return new BreachProgress(null, failedRunCount, null, consecutiveFailedRuns, null, null, null);
        }

        /**
         * Unpacks the optional interruption window into its two bounds; a null window gives null
         * for both. The reason is passed through separately, so it can be set while the bounds are
         * null.
         */
        public static BreachProgress forTimeBucketedMetric(
            AlertConfiguration.TimeBucketedMetricEvaluationSettings settings,
            int warningCount,
            int criticalCount,
            @Nullable UnknownReason interruptionReason,
            AlertEvaluationEvidence.@Nullable Window interruption
        ) {
            return metricProgress(
                settings,
                warningCount,
                criticalCount,
                interruptionReason,
                interruption == null ? null : interruption.startInclusive,
                interruption == null ? null : interruption.endExclusive
            );
        }

        /**
         * Counts are always stored, but each threshold is set only when the policy enables that
         * level. For example, with warning disabled and critical needing 3 consecutive breaches,
         * counts (1, 2) give warning 1 with no threshold and critical 2 of 3.
         */
        private static BreachProgress metricProgress(
            AlertConfiguration.TimeBucketedMetricEvaluationSettings settings,
            int warningCount,
            int criticalCount,
            @Nullable UnknownReason interruptionReason,
            @Nullable Instant interruptionStartInclusive,
            @Nullable Instant interruptionEndExclusive
        ) {
            return new BreachProgress(
                warningCount,
                criticalCount,
                settings.detectionPolicy.isWarningEnabled() ? settings.warningConsecutiveBreaches() : null,
                settings.detectionPolicy.isCriticalEnabled() ? settings.criticalConsecutiveBreaches() : null,
                interruptionReason,
                interruptionStartInclusive,
                interruptionEndExclusive
            );
        }

        /**
         * Reports zero warning and critical breaches with EVALUATION_ERROR as the interruption
         * reason and the given bounds as the interrupted span. Thresholds still follow the enabled
         * levels of the policy.
         */
        public static BreachProgress forEvaluationError(
            AlertConfiguration.TimeBucketedMetricEvaluationSettings settings,
            @Nullable Instant startInclusive,
            @Nullable Instant endExclusive
        ) {
            return metricProgress(settings, 0, 0, UnknownReason.EVALUATION_ERROR, startInclusive, endExclusive);
        }
    }

    /** Derived diagnostics for the observation that produced this evaluation. */
    @PolyJSON({
        // The serialized type tag picks the subclass: BASELINE_DEVIATION maps to
        // HistoricalComparison and THRESHOLD maps to ThresholdEvaluation. Adding a diagnostics
        // kind needs a new mapping here.
        @Mapping(type = "BASELINE_DEVIATION", value = HistoricalComparison.class),
        @Mapping(type = "THRESHOLD", value = ThresholdEvaluation.class)
    })
    public static abstract class EvaluationDiagnostics {}

    /**
     * Diagnostics for a comparison of a recent aggregated value against a baseline value. Each
     * side has its own start, bucket count and optional sample count. It also records the
     * aggregation, the change direction and the optional warning and critical percent-change
     * thresholds.
     */
    public static final class HistoricalComparison extends EvaluationDiagnostics {
        public final double recentValue;
        public final double baselineValue;
        public final @Nullable Long recentSampleCount;
        public final @Nullable Long baselineSampleCount;
        /**
         * Both start instants are serialized through the observation timestamp adapter, so
         * diagnostics timestamps share that format.
         */
        public final @NonNull @JsonAdapter(AlertEvaluationEvidence.Observation.TimestampAdapter.class) Instant recentStartInclusive;
        public final @NonNull @JsonAdapter(AlertEvaluationEvidence.Observation.TimestampAdapter.class) Instant baselineStartInclusive;
        public final int recentBucketCount;
        public final int baselineBucketCount;
        public final AlertDetectionPolicy.@NonNull Aggregation aggregation;
        public final AlertDetectionPolicy.BaselineDeviation.@NonNull ChangeDirection changeDirection;
        public final @Nullable Double warningChangePercentThreshold;
        public final @Nullable Double criticalChangePercentThreshold;
        public final @Nullable String unit;

        // No-arg constructor for deserialization.
        private HistoricalComparison() {
            // Gives every field a zero or null default, including the fields marked non-null; the
            // deserializer then fills the fields from the JSON.
            this(0, 0, null, null, null, null, 0, 0, null, null, null, null, null);
        }
        public HistoricalComparison(
            double recentValue,
            double baselineValue,
            @Nullable Long recentSampleCount,
            @Nullable Long baselineSampleCount,
            @NonNull Instant recentStartInclusive,
            @NonNull Instant baselineStartInclusive,
            int recentBucketCount,
            int baselineBucketCount,
            AlertDetectionPolicy.@NonNull Aggregation aggregation,
            AlertDetectionPolicy.BaselineDeviation.@NonNull ChangeDirection changeDirection,
            @Nullable Double warningChangePercentThreshold,
            @Nullable Double criticalChangePercentThreshold,
            @Nullable String unit
        ) {
            super();
            this.recentValue = recentValue;
            this.baselineValue = baselineValue;
            this.recentSampleCount = recentSampleCount;
            this.baselineSampleCount = baselineSampleCount;
            this.recentStartInclusive = recentStartInclusive;
            this.baselineStartInclusive = baselineStartInclusive;
            this.recentBucketCount = recentBucketCount;
            this.baselineBucketCount = baselineBucketCount;
            this.aggregation = aggregation;
            this.changeDirection = changeDirection;
            this.warningChangePercentThreshold = warningChangePercentThreshold;
            this.criticalChangePercentThreshold = criticalChangePercentThreshold;
            this.unit = unit;
        }
        /**
         * Doubles are compared with Double.compare, so NaN equals NaN while 0.0 and -0.0 are
         * unequal. The boxed Double hashing in hashCode follows the same rule, which keeps equals
         * and hashCode consistent.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof HistoricalComparison other
                && Double.compare(recentValue, other.recentValue) == 0
                && Double.compare(baselineValue, other.baselineValue) == 0
                && Objects.equals(recentSampleCount, other.recentSampleCount)
                && Objects.equals(baselineSampleCount, other.baselineSampleCount)
                && Objects.equals(recentStartInclusive, other.recentStartInclusive)
                && Objects.equals(baselineStartInclusive, other.baselineStartInclusive)
                && recentBucketCount == other.recentBucketCount
                && baselineBucketCount == other.baselineBucketCount
                && aggregation == other.aggregation
                && changeDirection == other.changeDirection
                && Objects.equals(warningChangePercentThreshold, other.warningChangePercentThreshold)
                && Objects.equals(criticalChangePercentThreshold, other.criticalChangePercentThreshold)
                && Objects.equals(unit, other.unit);
        }
        /**
         * Hashes exactly the fields that equals compares, so equal instances always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(
                recentValue,
                baselineValue,
                recentSampleCount,
                baselineSampleCount,
                recentStartInclusive,
                baselineStartInclusive,
                recentBucketCount,
                baselineBucketCount,
                aggregation,
                changeDirection,
                warningChangePercentThreshold,
                criticalChangePercentThreshold,
                unit
            );
        }
    }

    /**
     * Diagnostics for one aggregated value checked against fixed warning and critical thresholds
     * in the given breach direction. Unlike the baseline variant, the aggregation here may be
     * null.
     */
    public static final class ThresholdEvaluation extends EvaluationDiagnostics {
        public final double value;
        /**
         * Serialized through the same timestamp adapter as the baseline diagnostics.
         */
        public final @NonNull @JsonAdapter(AlertEvaluationEvidence.Observation.TimestampAdapter.class) Instant startInclusive;
        public final @NonNull ThresholdBreachDirection breachDirection;
        public final @Nullable Double warningThreshold;
        public final @Nullable Double criticalThreshold;
        public final @Nullable String unit;
        public final AlertDetectionPolicy.@Nullable Aggregation aggregation;
        public final int bucketCount;

        // No-arg constructor for deserialization.
        private ThresholdEvaluation() {
            // Zero and null defaults that the deserializer overwrites, as in the baseline variant.
            this(0, null, null, null, null, null, null, 0);
        }
        public ThresholdEvaluation(
            double value,
            @NonNull Instant startInclusive,
            @NonNull ThresholdBreachDirection breachDirection,
            @Nullable Double warningThreshold,
            @Nullable Double criticalThreshold,
            @Nullable String unit,
            AlertDetectionPolicy.@Nullable Aggregation aggregation,
            int bucketCount
        ) {
            super();
            this.value = value;
            this.startInclusive = startInclusive;
            this.breachDirection = breachDirection;
            this.warningThreshold = warningThreshold;
            this.criticalThreshold = criticalThreshold;
            this.unit = unit;
            this.aggregation = aggregation;
            this.bucketCount = bucketCount;
        }
        /**
         * Uses the same Double.compare semantics for value as the baseline variant; hashCode
         * hashes the same eight fields.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof ThresholdEvaluation other
                && Double.compare(value, other.value) == 0
                && Objects.equals(startInclusive, other.startInclusive)
                && breachDirection == other.breachDirection
                && Objects.equals(warningThreshold, other.warningThreshold)
                && Objects.equals(criticalThreshold, other.criticalThreshold)
                && Objects.equals(unit, other.unit)
                && aggregation == other.aggregation
                && bucketCount == other.bucketCount;
        }
        @Override
        public int hashCode() {
            return Objects.hash(
                value,
                startInclusive,
                breachDirection,
                warningThreshold,
                criticalThreshold,
                unit,
                aggregation,
                bucketCount
            );
        }
    }

    /**
     * Per-evaluation status derived by observedStatus: UNKNOWN when no result was computed,
     * otherwise HEALTHY or the breached severity.
     */
    @UIModel
    @PartOfPublicAPI
    public enum ObservationStatus {
        HEALTHY,
        WARNING,
        CRITICAL,
        UNKNOWN;

        /**
         * Only WARNING and CRITICAL count as breached; UNKNOWN is not treated as a breach.
         */
        public boolean isBreached() {
            return this == WARNING || this == CRITICAL;
        }

        /**
         * The switch expression has no default, so it must cover every AlertSeverity constant and
         * stops compiling if a severity is added. WARNING and CRITICAL map to their namesakes.
         */
        public static ObservationStatus forSeverity(@NonNull AlertSeverity severity) {
            return switch (severity) {
                case WARNING -> WARNING;
                case CRITICAL -> CRITICAL;
            };
        }

        /**
         * Inverse of forSeverity for breached statuses only. HEALTHY and UNKNOWN throw
         * IllegalStateException, so callers should check isBreached first.
         */
        public AlertSeverity severity() {
            return switch (this) {
                case WARNING -> AlertSeverity.WARNING;
                case CRITICAL -> AlertSeverity.CRITICAL;
                case HEALTHY, UNKNOWN -> throw new IllegalStateException("Alert condition is not breached");
            };
        }
    }

    /**
     * Reasons an evaluation has no result; any non-null value makes observedStatus return UNKNOWN.
     */
    @UIModel
    @PartOfPublicAPI
    public enum UnknownReason {
        /** The source returned no measurable observation. */
        NO_DATA,

        /** An unexpected technical failure occurred while computing the observation. */
        EVALUATION_ERROR,

        /** Alert conditions could not be evaluated because of an invalid alert configuration. */
        CONFIGURATION_ERROR,

        /** The source data was reset. */
        SOURCE_DATA_RESET
    }

    /**
     * Coarser view of unknownReason produced by computationStatus.
     */
    @UIModel
    @PartOfPublicAPI
    public enum ComputationStatus {
        OK,
        ERROR,
        NO_DATA
    }

    /**
     * Runs for every instance, including each one the builder produces. All checks run before
     * truncation. Truncation only moves windowStartInclusive earlier, so a start that passed the
     * positive-duration check stays before the end.
     */
    public LatestAlertEvaluation {
        // For example, unknownReason NO_DATA together with severity WARNING throws
        // IllegalArgumentException here.
        Preconditions.checkArgument(
            unknownReason == null || observedSeverity == null,
            "An unavailable evaluation cannot report a severity"
        );
        // The window end comes from the stamp, not from this record, so start and stamp must agree
        // on presence.
        Preconditions.checkArgument(
            (windowStartInclusive == null) == (evaluationStamp.windowEndExclusive() == null),
            "Evaluation window boundaries must both be present or absent"
        );
        if (windowStartInclusive != null) {
            var windowEndExclusive = evaluationStamp.windowEndExclusive();
            // Equal start and end means an empty window and is rejected, as is a start after the
            // end.
            Preconditions.checkArgument(
                windowStartInclusive.isBefore(windowEndExclusive),
                "The evaluated window must have a positive duration"
            );
        }
        if (unknownReason != null) {
            // Enforces the documented rule that an unknown evaluation never meets the auto-close
            // condition, whatever the caller passed in.
            autoCloseConditionMet = false;
        }
        // Every instant held directly by this record is truncated to milliseconds. The stamp's own
        // instants are left as given.
        lastManualClosureAt = lastManualClosureAt == null ? null : lastManualClosureAt.truncatedTo(ChronoUnit.MILLIS);
        evaluatedAt = evaluatedAt.truncatedTo(ChronoUnit.MILLIS);
        windowStartInclusive = windowStartInclusive == null ? null : windowStartInclusive.truncatedTo(ChronoUnit.MILLIS);
        updatedAt = updatedAt.truncatedTo(ChronoUnit.MILLIS);
        evaluationStoppedAt = evaluationStoppedAt == null ? null : evaluationStoppedAt.truncatedTo(ChronoUnit.MILLIS);
    }

    /**
     * The unknown check comes first. The constructor already forbids a severity alongside a
     * reason, so a null severity then means HEALTHY.
     */
    public ObservationStatus observedStatus() {
        if (unknownReason != null) {
            return ObservationStatus.UNKNOWN;
        }
        return observedSeverity == null ? ObservationStatus.HEALTHY : ObservationStatus.forSeverity(observedSeverity);
    }

    /**
     * Copies through the builder, so the new updatedAt is truncated and all constructor checks run
     * again.
     */
    public LatestAlertEvaluation withUpdatedAt(Instant changedAt) {
        return toBuilder().updatedAt(changedAt).build();
    }

    /**
     * Records the stop but keeps the reason, severity and diagnostics of this evaluation.
     */
    public LatestAlertEvaluation withEvaluationStoppedAt(Instant stoppedAt) {
        return stoppedEvaluationBuilder(stoppedAt).build();
    }

    /**
     * Marks the stopped evaluation as unknown. The severity must be cleared, or the constructor
     * would reject a reason combined with a severity. Diagnostics are cleared as well.
     */
    public LatestAlertEvaluation withEvaluationStoppedAsUnknown(UnknownReason reason, Instant stoppedAt) {
        return stoppedEvaluationBuilder(stoppedAt)
            .unknownReason(reason)
            .observedSeverity(null)
            .diagnostics(null)
            .build();
    }

    /**
     * Shared by both stop helpers: updatedAt becomes the stop time, and breach progress, healthy
     * counts and auto-close are reset, because none of them can be measured after a stop.
     */
    private Builder stoppedEvaluationBuilder(Instant stoppedAt) {
        return toBuilder()
            .evaluationStoppedAt(stoppedAt)
            .updatedAt(stoppedAt)
            .breachProgress(null)
            .autoCloseConditionMet(false)
            .healthyBucketCount(null)
            .healthyBucketCountThreshold(null);
    }

    /**
     * The builder starts with updatedAt equal to evaluatedAt; every other optional field starts
     * null or false.
     */
    public static Builder builder(
        @NonNull ResolvedAlertLoc loc,
        @NonNull Instant evaluatedAt,
        @NonNull AlertEvaluationStamp evaluationStamp
    ) {
        return new Builder(loc, evaluatedAt, evaluationStamp);
    }

    /**
     * Copies every component, so a change made through the returned builder alters only the fields
     * it sets.
     */
    public Builder toBuilder() {
        return builder(loc, evaluatedAt, evaluationStamp)
            .windowStartInclusive(windowStartInclusive)
            .unknownReason(unknownReason)
            .observedSeverity(observedSeverity)
            .evaluationStoppedAt(evaluationStoppedAt)
            .updatedAt(updatedAt)
            .breachProgress(breachProgress)
            .diagnostics(diagnostics)
            .healthyBucketCount(healthyBucketCount)
            .healthyBucketCountThreshold(healthyBucketCountThreshold)
            .autoCloseConditionMet(autoCloseConditionMet)
            .lastManualClosureAt(lastManualClosureAt)
            .awaitingHealthyObservation(awaitingHealthyObservation);
    }

    /**
     * Mutable and without synchronization. Setters store values as given, and all checking and
     * truncation happen in the record constructor when build is called.
     */
    public static final class Builder {
        private final @NonNull ResolvedAlertLoc loc;
        private final @NonNull Instant evaluatedAt;
        private final @NonNull AlertEvaluationStamp evaluationStamp;
        private @NonNull Instant updatedAt;
        private @Nullable Instant windowStartInclusive;
        private @Nullable UnknownReason unknownReason;
        private @Nullable AlertSeverity observedSeverity;
        private @Nullable Instant evaluationStoppedAt;
        private @Nullable BreachProgress breachProgress;
        private @Nullable EvaluationDiagnostics diagnostics;
        private @Nullable Integer healthyBucketCount;
        private @Nullable Integer healthyBucketCountThreshold;
        private boolean autoCloseConditionMet;
        private @Nullable Instant lastManualClosureAt;
        private boolean awaitingHealthyObservation;

        private Builder(
            @NonNull ResolvedAlertLoc loc,
            @NonNull Instant evaluatedAt,
            @NonNull AlertEvaluationStamp evaluationStamp
        ) {
            this.loc = loc;
            this.evaluatedAt = evaluatedAt;
            this.evaluationStamp = evaluationStamp;
            // Defaults the last-change time to the evaluation time for a new evaluation; toBuilder
            // overwrites it with the stored value.
            this.updatedAt = evaluatedAt;
        }

        public Builder windowStartInclusive(@Nullable Instant value) {
            windowStartInclusive = value;
            return this;
        }

        public Builder unknownReason(@Nullable UnknownReason value) {
            unknownReason = value;
            return this;
        }

        public Builder observedSeverity(@Nullable AlertSeverity value) {
            observedSeverity = value;
            return this;
        }

        public Builder evaluationStoppedAt(@Nullable Instant value) {
            evaluationStoppedAt = value;
            return this;
        }

        public Builder updatedAt(@NonNull Instant value) {
            updatedAt = value;
            return this;
        }

        public Builder breachProgress(@Nullable BreachProgress value) {
            breachProgress = value;
            return this;
        }

        public Builder diagnostics(@Nullable EvaluationDiagnostics value) {
            diagnostics = value;
            return this;
        }

        public Builder healthyBucketCount(@Nullable Integer value) {
            healthyBucketCount = value;
            return this;
        }

        public Builder healthyBucketCountThreshold(@Nullable Integer value) {
            healthyBucketCountThreshold = value;
            return this;
        }

        public Builder autoCloseConditionMet(boolean value) {
            autoCloseConditionMet = value;
            return this;
        }

        public Builder lastManualClosureAt(@Nullable Instant value) {
            lastManualClosureAt = value;
            return this;
        }

        public Builder awaitingHealthyObservation(boolean value) {
            awaitingHealthyObservation = value;
            return this;
        }

        /**
         * Throws IllegalArgumentException from the record constructor when the collected fields
         * are inconsistent, for example a window start without a stamp window end.
         */
        public LatestAlertEvaluation build() {
            return new LatestAlertEvaluation(
                loc,
                evaluatedAt,
                windowStartInclusive,
                unknownReason,
                observedSeverity,
                evaluationStamp,
                evaluationStoppedAt,
                updatedAt,
                breachProgress,
                diagnostics,
                healthyBucketCount,
                healthyBucketCountThreshold,
                autoCloseConditionMet,
                lastManualClosureAt,
                awaitingHealthyObservation
            );
        }
    }

    /**
     * Returns whether an evaluation run described by {@code stamp} must be rejected, because it started
     * no later than the evaluation stop or the last manual closure.
     */
    public boolean rejectsEvaluation(AlertEvaluationStamp stamp) {
        // Uses !isAfter, so a run that starts exactly at the stop or closure time is rejected.
        // With a stop at 12:00:00.000, a run started at 12:00:00.000 is rejected and one started
        // at 12:00:00.001 is accepted. Either condition alone is enough to reject.
        return (evaluationStoppedAt != null && !stamp.evaluationRunStartedAt().isAfter(evaluationStoppedAt))
            || (lastManualClosureAt != null && !stamp.evaluationRunStartedAt().isAfter(lastManualClosureAt));
    }

    /**
     * Null reason maps to OK. NO_DATA and SOURCE_DATA_RESET map to NO_DATA. EVALUATION_ERROR and
     * CONFIGURATION_ERROR map to ERROR. The switch has no default, so a new UnknownReason must be
     * mapped here for the code to compile.
     */
    public ComputationStatus computationStatus() {
        if (unknownReason == null) {
            return ComputationStatus.OK;
        }
        return switch (unknownReason) {
            case NO_DATA, SOURCE_DATA_RESET -> ComputationStatus.NO_DATA;
            case EVALUATION_ERROR, CONFIGURATION_ERROR -> ComputationStatus.ERROR;
        };
    }
}
