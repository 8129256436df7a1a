package com.daltetra.dip.mira.datamodel;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertDetectionResult;
import com.daltetra.dip.mira.alerting.ThresholdBreachDirection;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Determines how a probe result opens or evolves an alert.
 * <p>The probe remains responsible only for the calculation
 * specified by {@link Aggregation}. This policy then classifies the
 * resulting value as normal, warning, or critical.</p>
 */
@PolyJSON({
    @Mapping(value = AlertDetectionPolicy.FixedThreshold.class, type = AlertDetectionPolicy.FixedThreshold.TYPE),
    @Mapping(value = AlertDetectionPolicy.RollingThreshold.class, type = AlertDetectionPolicy.RollingThreshold.TYPE),
    @Mapping(value = AlertDetectionPolicy.BaselineDeviation.class, type = AlertDetectionPolicy.BaselineDeviation.TYPE),
    @Mapping(value = AlertDetectionPolicy.SustainedThreshold.class, type = AlertDetectionPolicy.SustainedThreshold.TYPE)
})
@UIModel
@PartOfPublicAPI
public abstract class AlertDetectionPolicy {

    /**
     * Rejects invalid criteria before persisting the configuration.
     */
    public abstract void validate();

    /**
     * Validates evaluation limits associated with the configured granularity.
     *
     * @param granularity the evaluation bucket granularity
     */
    public void validateEvaluationLimits(@NonNull TimeBucket granularity) {}

    /**
     * Returns the aggregation that the evaluation pipeline must calculate.
     *
     * @return the aggregation, or {@code null} when the probe value is used directly
     */
    public @Nullable Aggregation aggregation() {
        // Subclasses that aggregate over a period override this. Threshold-only policies keep the
        // probe value as is.
        return null;
    }

    // comparisonValue is only meaningful for policies that compare two periods. Threshold policies
    // ignore it.
    public abstract AlertDetectionResult evaluate(double value, @Nullable Double comparisonValue);

    public abstract boolean isWarningEnabled();

    public abstract boolean isCriticalEnabled();

    /**
     * The property bounding the number of time buckets that one time-period criterion may request
     * for the given granularity.
     */
    private static final String MAX_PERIOD_BUCKETS_DIP_PROPERTY = "dku.mira.alerting.maxPeriodBuckets.%s";

    // The per-granularity defaults used when no property is set or the app is not configured.
    private static final Map<TimeBucket, Integer> DEFAULT_MAX_PERIOD_BUCKETS = Map.of(
            TimeBucket.HOUR, 168,   // 7 days
            TimeBucket.DAY, 90,     // about 3 months
            TimeBucket.WEEK, 26,    // about 6 months
            TimeBucket.MONTH, 12);  // 12 months

    public static int maxPeriodBuckets(@NonNull TimeBucket granularity) {
        // Every granularity passed here needs an entry in the defaults map. A missing entry
        // unboxes null and throws NullPointerException.
        int defaultMaximum = DEFAULT_MAX_PERIOD_BUCKETS.get(granularity);
        if (!DKUApp.isConfigured()) {
            return defaultMaximum;
        }
        var properties = DKUApp.getParams();
        // The property name is built per granularity, e.g. HOUR gives
        // "dku.mira.alerting.maxPeriodBuckets.hour". Locale.ROOT keeps the lowercasing independent
        // of the server locale.
        var extractor = MAX_PERIOD_BUCKETS_DIP_PROPERTY.formatted(granularity.name().toLowerCase(Locale.ROOT));
        // A zero or negative property value is raised to 1, so every period may contain at least
        // one bucket.
        return Math.max(1, properties.getIntParam(extractor, defaultMaximum));
    }

    public static Map<TimeBucket, Integer> maxPeriodBucketsByGranularity() {
        // Resolves the limit for every granularity in TimeBucket.ALL. Each one needs a default
        // entry above.
        var result = new EnumMap<TimeBucket, Integer>(TimeBucket.class);
        for (var granularity : TimeBucket.ALL) {
            result.put(granularity, maxPeriodBuckets(granularity));
        }
        // The returned map is unmodifiable, and its iteration order is unspecified, unlike the
        // EnumMap.
        return Map.copyOf(result);
    }

    /**
     * The aggregation to calculate during extraction.
     */
    @PartOfPublicAPI
    @UIModel
    public enum Aggregation {
        SUM,
        AVG,
        RATIO,
        P95,
        DISTINCT
    }

    /**
     * Classifies the current value against configured thresholds.
     */
    @PartOfPublicAPI
    @UIModel
    public static abstract class ValueThreshold extends AlertDetectionPolicy {
        /**
         * Whether the threshold is reached from below or above.
         */
        public ThresholdBreachDirection breachDirection = ThresholdBreachDirection.AT_OR_ABOVE;

        /**
         * The threshold at which a value becomes a warning.
         */
        public @UINullable @Nullable Double warningThreshold;

        /**
         * The threshold at which a value becomes critical.
         */
        public @UINullable @Nullable Double criticalThreshold;

        @Override
        public void validate() {
            Preconditions.checkArgument(breachDirection != null, "Metric threshold breach direction is required");
            // A policy with neither threshold could never open an alert, so it is rejected.
            Preconditions.checkArgument(isWarningEnabled() || isCriticalEnabled(), "At least one metric threshold is required");
            Preconditions.checkArgument(warningThreshold == null || Double.isFinite(warningThreshold), "Metric warning threshold must be finite");
            Preconditions.checkArgument(criticalThreshold == null || Double.isFinite(criticalThreshold), "Metric critical threshold must be finite");
        }

        @Override
        public AlertDetectionResult evaluate(double value, @Nullable Double comparisonValue) {
            // The comparison value is not used. Only the current value is tested against each
            // threshold.
            return new AlertDetectionResult(
                    breachDirection.isBreached(value, warningThreshold),
                    breachDirection.isBreached(value, criticalThreshold));
        }

        @Override
        public boolean isWarningEnabled() {
            return warningThreshold != null;
        }

        @Override
        public boolean isCriticalEnabled() {
            return criticalThreshold != null;
        }

        @Override
        public boolean equals(Object obj) {
            // The class check keeps, say, a FixedThreshold and a SustainedThreshold with the same
            // thresholds from being equal. Subclasses add their own fields on top.
            return obj instanceof ValueThreshold other && getClass() == other.getClass()
                    && breachDirection == other.breachDirection
                    && Objects.equals(warningThreshold, other.warningThreshold)
                    && Objects.equals(criticalThreshold, other.criticalThreshold);
        }

        @Override
        public int hashCode() {
            return Objects.hash(breachDirection, warningThreshold, criticalThreshold);
        }
    }

    /**
     * Opens an alert whenever the measured value breaches a configured threshold.
     */
    @PartOfPublicAPI
    @UIModel
    public static final class FixedThreshold extends ValueThreshold {
        public static final String TYPE = "FIXED_THRESHOLD";
    }

    /**
     * Aggregates the configured probe value over a configurable period
     * before comparing the result with the thresholds.
     */
    @PartOfPublicAPI
    @UIModel
    public static final class RollingThreshold extends ValueThreshold {
        public static final String TYPE = "ROLLING_THRESHOLD";

        /**
         * The aggregation applied to the probe values within the period.
         */
        public @UINullable @Nullable Aggregation aggregation = Aggregation.AVG;

        /**
         * The most recent number of buckets to aggregate.
         */
        public int bucketCount = 3;

        @Override
        public @NonNull Aggregation aggregation() {
            // A null aggregation is treated as AVG for evaluation.
            return aggregation == null ? Aggregation.AVG : aggregation;
        }

        @Override
        public void validate() {
            super.validate();
            // Only the lower bound is checked here. The upper bound depends on granularity and is
            // checked in validateEvaluationLimits.
            Preconditions.checkArgument(bucketCount >= 1, "The aggregate period must contain at least one bucket");
        }

        @Override
        public void validateEvaluationLimits(@NonNull TimeBucket granularity) {
            var maximum = AlertDetectionPolicy.maxPeriodBuckets(granularity);
            // With default limits, a HOUR period may hold up to 168 buckets, so a bucketCount of
            // 200 is rejected.
            Preconditions.checkArgument(bucketCount <= maximum,
                    "The aggregate period must contain at most %s %s buckets", maximum, granularity);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof RollingThreshold other && super.equals(other)
                    && aggregation == other.aggregation
                    && bucketCount == other.bucketCount;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), aggregation, bucketCount);
        }
    }

    /**
     * Compares a recent period with an immediately preceding baseline period.
     */
    @PartOfPublicAPI
    @UIModel
    public static final class BaselineDeviation extends AlertDetectionPolicy {
        public static final String TYPE = "BASELINE_DEVIATION";

        /**
         * The direction of a comparison breach.
         */
        @UIModel
        @PartOfPublicAPI
        public enum ChangeDirection {
            INCREASE,
            DECREASE,
            EITHER
        }

        /**
         * The aggregation applied to the configured probe in the baseline and the recent period.
         */
        public @UINullable @Nullable Aggregation aggregation = Aggregation.AVG;

        /** Whether an increase, a decrease, or either direction breaches the thresholds. */
        public ChangeDirection changeDirection = ChangeDirection.EITHER;

        /** The number of buckets in the interval used as the historical reference value. */
        public int baselineBucketCount = 7;

        /** The number of latest buckets compared with that reference value. */
        public int recentBucketCount = 3;

        /** The relative change that opens a warning. */
        public @UINullable @Nullable Double warningChangePercentThreshold;

        /** The relative change that opens a critical alert. */
        public @UINullable @Nullable Double criticalChangePercentThreshold;

        @Override
        public @NonNull Aggregation aggregation() {
            return aggregation == null ? Aggregation.AVG : aggregation;
        }

        @Override
        public void validate() {
            Preconditions.checkArgument(changeDirection != null, "Baseline-deviation direction is required");
            Preconditions.checkArgument(baselineBucketCount >= 1, "The baseline period must contain at least one bucket");
            Preconditions.checkArgument(recentBucketCount >= 1, "The recent period must contain at least one bucket");
            Preconditions.checkArgument(isWarningEnabled() || isCriticalEnabled(), "At least one baseline-deviation threshold is required");
            // Thresholds are magnitudes. The sign of the change is governed by changeDirection, so
            // zero and negative values are rejected.
            Preconditions.checkArgument(warningChangePercentThreshold == null
                            || Double.isFinite(warningChangePercentThreshold) && warningChangePercentThreshold > 0,
                    "The warning percentage change must be positive and finite");
            Preconditions.checkArgument(criticalChangePercentThreshold == null
                            || Double.isFinite(criticalChangePercentThreshold) && criticalChangePercentThreshold > 0,
                    "The critical percentage change must be positive and finite");
        }

        @Override
        public void validateEvaluationLimits(@NonNull TimeBucket granularity) {
            var maximum = AlertDetectionPolicy.maxPeriodBuckets(granularity);
            Preconditions.checkArgument(baselineBucketCount <= maximum,
                    "The baseline period must contain at most %s %s buckets", maximum, granularity);
            Preconditions.checkArgument(recentBucketCount <= maximum,
                    "The recent period must contain at most %s %s buckets", maximum, granularity);
        }

        @Override
        public AlertDetectionResult evaluate(double recentValue, @Nullable Double baselineValue) {
            // This policy cannot run without a baseline value, unlike the threshold policies.
            Preconditions.checkArgument(baselineValue != null,
                    "Baseline-deviation detection requires a baseline period value");
            Preconditions.checkArgument(Double.isFinite(baselineValue) && Double.isFinite(recentValue),
                    "Historical comparison values must be finite");
            // -0.0 also takes this branch, since it compares equal to 0.
            if (baselineValue == 0) {
                // A zero baseline has no finite percentage change, so any change in the
                // configured direction counts as a deviation.
                boolean changed = switch (changeDirection) {
                    case INCREASE -> recentValue > 0;
                    case DECREASE -> recentValue < 0;
                    case EITHER -> recentValue != 0;
                };
                // A detected change opens every enabled severity. For example, baseline 0 and
                // recent 5 with INCREASE gives warning and critical if both are set.
                return new AlertDetectionResult(changed && isWarningEnabled(), changed && isCriticalEnabled());
            }
            var change = recentValue - baselineValue;
            // Dividing by the absolute baseline keeps the sign of the ratio matching the direction
            // of change. Baseline -10 and recent -5 give a change of 5 and a ratio of 0.5, an
            // increase.
            var ratio = change / Math.abs(baselineValue);
            // (r - b) / |b| equals r / |b| - signum(b). Recent 1.5e308 and baseline -1.5e308
            // overflow the difference, while the rewritten form gives 1 + 1 = 2, or 200%.
            if (Double.isInfinite(change)) {
                // The difference of two large opposite-signed finite values can overflow.
                ratio = recentValue / Math.abs(baselineValue) - Math.signum(baselineValue);
            }
            // The ratio is expressed as a percentage, e.g. 0.25 becomes 25.
            var percentChange = ratio * 100;
            return new AlertDetectionResult(
                    isBreached(percentChange, warningChangePercentThreshold),
                    isBreached(percentChange, criticalChangePercentThreshold));
        }

        /**
         * A null threshold means that severity is disabled and never breaches.
         */
        private boolean isBreached(double percentChange, @Nullable Double threshold) {
            if (threshold == null) {
                return false;
            }
            return switch (changeDirection) {
                case INCREASE -> percentChange >= threshold;
                // With a threshold of 20, a change of -25% breaches and -15% does not.
                case DECREASE -> percentChange <= -threshold;
                // EITHER breaches on a large enough change in either direction, e.g. +30% or -30%
                // against a threshold of 25.
                case EITHER -> Math.abs(percentChange) >= threshold;
            };
        }

        @Override
        public boolean isWarningEnabled() {
            return warningChangePercentThreshold != null;
        }

        @Override
        public boolean isCriticalEnabled() {
            return criticalChangePercentThreshold != null;
        }

        @Override
        public boolean equals(Object obj) {
            // No class check is needed here, since this class is final.
            return obj instanceof BaselineDeviation other
                    && aggregation == other.aggregation
                    && changeDirection == other.changeDirection
                    && baselineBucketCount == other.baselineBucketCount
                    && recentBucketCount == other.recentBucketCount
                    && Objects.equals(warningChangePercentThreshold, other.warningChangePercentThreshold)
                    && Objects.equals(criticalChangePercentThreshold, other.criticalChangePercentThreshold);
        }

        @Override
        public int hashCode() {
            return Objects.hash(aggregation, changeDirection, baselineBucketCount,
                    recentBucketCount, warningChangePercentThreshold, criticalChangePercentThreshold);
        }
    }

    /**
     * Opens a warning or critical alert only after a configured number
     * of consecutive bucket results breach the corresponding threshold.
     */
    @PartOfPublicAPI
    @UIModel
    public static final class SustainedThreshold extends ValueThreshold {
        public static final String TYPE = "SUSTAINED_THRESHOLD";

        /**
         * The number of consecutive warning breaches required to open a warning.
         */
        public int warningConsecutiveBreaches = 3;

        /**
         * The number of consecutive critical breaches required to open a critical alert.
         */
        public int criticalConsecutiveBreaches = 3;

        @Override
        public void validate() {
            super.validate();
            // Each count must be at least one, so a breach streak is never empty.
            Preconditions.checkArgument(warningConsecutiveBreaches >= 1,
                    "Required warning breach count must be at least 1");
            Preconditions.checkArgument(criticalConsecutiveBreaches >= 1,
                    "Required critical breach count must be at least 1");
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SustainedThreshold other && super.equals(other)
                    && warningConsecutiveBreaches == other.warningConsecutiveBreaches
                    && criticalConsecutiveBreaches == other.criticalConsecutiveBreaches;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), warningConsecutiveBreaches, criticalConsecutiveBreaches);
        }
    }
}
