/*
 * Validates and normalizes threshold settings for time-bucketed metrics. The compact constructor
 * throws NullPointerException for a missing granularity or direction, requires at least one
 * threshold with every present one finite, turns negative zero into positive zero, and strips the
 * unit, refusing it if blank. The adapter hashes these normalized values into the revision id, so
 * inputs that differ only in zero sign or unit whitespace give the same id.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.TimeBucketGranularity;
import com.google.common.base.Preconditions;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Threshold settings for time-bucketed metrics evaluated in immediate-cross mode.
 */
public record TimeBucketedImmediateCrossThreshold(@NonNull TimeBucketGranularity granularity,
                                                  @NonNull ThresholdBreachDirection breachDirection,
                                                  @Nullable Double warningThreshold,
                                                  @Nullable Double errorThreshold,
                                                  @Nullable String unit) {
    /**
     * Part of the revision hash, so changing it changes every revision id for this mode.
     */
    public static final String MODE_ID = "TIME_BUCKETED_IMMEDIATE_CROSS";

    public TimeBucketedImmediateCrossThreshold {
        Preconditions.checkNotNull(granularity, "Metric threshold granularity is required");
        Preconditions.checkNotNull(breachDirection, "Metric threshold breach direction is required");
        Preconditions.checkArgument(warningThreshold != null || errorThreshold != null,
            "At least one metric threshold is required");
        Preconditions.checkArgument(warningThreshold == null || Double.isFinite(warningThreshold),
            "Metric warning threshold must be finite");
        Preconditions.checkArgument(errorThreshold == null || Double.isFinite(errorThreshold),
            "Metric error threshold must be finite");
        // Double.toHexString writes -0.0 and 0.0 differently, so without this step two equal
        // thresholds could give different revision ids; -0.0 == 0d is true, so it becomes 0.0.
        warningThreshold = normalizeZero(warningThreshold);
        errorThreshold = normalizeZero(errorThreshold);
        if (unit != null) {
            // For example " percent " becomes "percent", while a unit of only spaces strips to
            // empty and is refused.
            unit = unit.strip();
            Preconditions.checkArgument(!unit.isEmpty(),
                "Metric threshold unit must be nonblank when provided");
        }
    }

    private static @Nullable Double normalizeZero(@Nullable Double value) {
        if (value == null) return null;
        return value == 0d ? 0d : value;
    }
}
