/*
 * Holds a list of watermarks, each recording, for one rule, origin dimension, granularity, rule
 * revision and timezone, the exclusive end of the last processed bucket. Fields are public,
 * mutable and nullable, and the no-argument constructor leaves them all null so instances can be
 * filled field by field, while the full constructor expects every value.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.TimeBucketGranularity;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class TimeBucketedAlertEvaluationState {
    /**
     * Starts as an empty list but is declared nullable, so readers must handle both null and
     * empty.
     */
    public @Nullable List<Watermark> watermarks = new ArrayList<>();

    public static class Watermark {
        public @Nullable String ruleId;
        public AlertOriginDimension.@Nullable Kind originDimensionKind;
        public @Nullable String originDimensionId;
        public @Nullable TimeBucketGranularity granularity;
        public @Nullable String ruleRevisionId;
        public @Nullable String monitoringTimezone;
        public @Nullable String lastProcessedBucketEndExclusive;

        public Watermark() {}

        /**
         * The origin dimension is flattened into its kind and stable id, and the bucket end is
         * kept as text rather than a time type.
         */
        public Watermark(@NonNull String ruleId,
                         @NonNull AlertOriginDimension originDimension,
                         @NonNull TimeBucketGranularity granularity,
                         @NonNull String ruleRevisionId,
                         @NonNull String monitoringTimezone,
                         @NonNull String lastProcessedBucketEndExclusive) {
            this.ruleId = ruleId;
            this.originDimensionKind = originDimension.kind();
            this.originDimensionId = originDimension.stableId();
            this.granularity = granularity;
            this.ruleRevisionId = ruleRevisionId;
            this.monitoringTimezone = monitoringTimezone;
            this.lastProcessedBucketEndExclusive = lastProcessedBucketEndExclusive;
        }
    }
}
