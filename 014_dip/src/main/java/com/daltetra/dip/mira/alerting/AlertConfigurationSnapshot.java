/*
 * Holds immutable copies of an alert configuration's rule parameters, in two polymorphic kinds:
 * time-bucketed metric and agent review. Each public constructor deep-copies the evaluation
 * settings, derives any extra values and calls `validate`, so a built snapshot already meets its
 * kind's rules. `equals` compares every stored field. `hasSameParameters` is looser: it hashes a
 * normalized fingerprint that leaves out the configuration name and settings that have no effect.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.time.DayOfWeek;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Snapshot of an alert configuration's rule parameters.
 */
@UIModel
@PolyJSON({
    // The type names written here tag the JSON form, so renaming them breaks reading snapshots
    // that were already serialized.
    @Mapping(type = "TIME_BUCKETED_METRIC", value = AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot.class),
    @Mapping(type = "AGENT_REVIEW", value = AlertConfigurationSnapshot.AgentReviewAlertConfigurationSnapshot.class),
})
@PartOfPublicAPI
public abstract class AlertConfigurationSnapshot {
    // Set to null only by the private no-arg constructor. The public constructors pass the subject
    // through, and `validate` rejects null.
    public final @NonNull String subjectId;

    // Human label from the configuration.
    public final @Nullable String configurationName;
    public final boolean requireAcknowledgement;

    // Leaves every field at null or false and does not call `validate`.
    private AlertConfigurationSnapshot() {
        subjectId = null;
        configurationName = null;
        requireAcknowledgement = false;
    }

    private AlertConfigurationSnapshot(
        @NonNull String evaluationSubjectId,
        @Nullable String configurationName,
        boolean requireAcknowledgement) {
        subjectId = evaluationSubjectId;
        this.configurationName = configurationName;
        this.requireAcknowledgement = requireAcknowledgement;
    }

    // Subclasses call this first and then add checks for their own kind.
    void validate() {
        Objects.requireNonNull(subjectId, "Alert evaluation subject ID is required");
    }

    // Decides whether two snapshots of the same concrete class would evaluate alike. It builds a
    // SHA-256 fingerprint for each and compares them, ignoring the configuration name. For
    // example, two snapshots that differ only in name give true here but false from `equals`.
    public boolean hasSameParameters(@Nullable AlertConfigurationSnapshot other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        // Index 0 holds this snapshot's hash and index 1 holds the other's. Both go through the
        // same normalization.
        var fields = new String[2];
        var snapshots = new AlertConfigurationSnapshot[] { this, other };
        for (var index = 0; index < snapshots.length; index++) {
            var snapshot = snapshots[index];
            // Agent review snapshots keep this subject and acknowledgement pair and add their
            // settings in the else branch.
            var fingerprintFields = new Object[] { snapshot.subjectId, snapshot.requireAcknowledgement };
            if (snapshot instanceof TimeBucketedMetricAlertConfigurationSnapshot metricSnapshot) {
                // Normalization edits a deep copy, so the snapshot's own settings are never
                // changed.
                var evaluationSettings = (AlertConfiguration.TimeBucketedMetricEvaluationSettings) JSON.deepCopy(metricSnapshot.evaluationSettings);
                // Zeroes the sustained close duration unless that auto-close mode is active, so
                // leftover values from another mode don't change the hash.
                if (evaluationSettings.autoCloseMode != AlertConfiguration.AutoCloseMode.SUSTAINED_BACK_TO_NORMAL) {
                    evaluationSettings.sustainedBackToNormalCloseDurationInBuckets = 0;
                }
                // Clears the hysteresis threshold in the same way when hysteresis closing is not
                // the selected mode.
                if (evaluationSettings.autoCloseMode != AlertConfiguration.AutoCloseMode.BACK_TO_NORMAL_WITH_HYSTERESIS) {
                    evaluationSettings.hysteresisCloseThreshold = null;
                }
                // The detection aggregation only counts for business KPI
                // rules. Ignore a persisted value on other metric kinds and
                // hide the inactive side of a one-sided SustainedThreshold.
                var detectionAggregation = metricSnapshot.subjectId.startsWith("business.")
                    ? evaluationSettings.detectionPolicy.aggregation()
                    : null;
                if (evaluationSettings.detectionPolicy instanceof AlertDetectionPolicy.BaselineDeviation baseline) {
                    baseline.aggregation = detectionAggregation;
                }
                if (evaluationSettings.detectionPolicy instanceof AlertDetectionPolicy.RollingThreshold rolling) {
                    rolling.aggregation = detectionAggregation;
                }
                if (evaluationSettings.detectionPolicy instanceof AlertDetectionPolicy.SustainedThreshold sustained) {
                    // A disabled side is set to a fixed count of 1, so different stored counts on
                    // that side hash the same.
                    if (!sustained.isWarningEnabled()) {
                        sustained.warningConsecutiveBreaches = 1;
                    }
                    if (!sustained.isCriticalEnabled()) {
                        sustained.criticalConsecutiveBreaches = 1;
                    }
                }
                // The unit is compared after the constructor has stripped it. The pricing
                // fingerprint is compared as given.
                fingerprintFields = new Object[] {
                    snapshot.subjectId,
                    snapshot.requireAcknowledgement,
                    evaluationSettings,
                    metricSnapshot.periodAggregation,
                    // Display label of the measurement.
                    metricSnapshot.unit,
                    metricSnapshot.sourceDatasetId,
                    // The week anchor only matters for weekly buckets.
                    (evaluationSettings.granularity == TimeBucket.WEEK
                        ? metricSnapshot.weekStartDay : null),
                    metricSnapshot.pricingFingerprint,
                };
            } else {
                // The class check at the top guarantees both snapshots share a class, and any
                // snapshot that is not a metric one is treated as agent review.
                var reviewSnapshot = (AgentReviewAlertConfigurationSnapshot) snapshot;
                fingerprintFields = new Object[] {
                    fingerprintFields[0],
                    fingerprintFields[1],
                    reviewSnapshot.evaluationSettings };
            }
            // Hashes a stable JSON form of the fields, so matching content gives matching hashes.
            fields[index] = DigestUtils.sha256Hex(JSON.stableJsonForHash(fingerprintFields));
        }
        return fields[0].equals(fields[1]);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the name as well, unlike `hasSameParameters`. Subclasses add their own fields
        // on top of these.
        return obj instanceof AlertConfigurationSnapshot other
                && (Objects.equals(subjectId, other.subjectId) &&
                        Objects.equals(configurationName, other.configurationName) &&
                        requireAcknowledgement == other.requireAcknowledgement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subjectId, configurationName, requireAcknowledgement);
    }

    @UIModel
    @PartOfPublicAPI
    public static final class TimeBucketedMetricAlertConfigurationSnapshot extends AlertConfigurationSnapshot {
        /**
         * Holds a deep copy of the settings passed in, so later changes to the caller's object
         * don't reach the snapshot.
         */
        public final AlertConfiguration.@NonNull TimeBucketedMetricEvaluationSettings evaluationSettings;
        /**
         * Non-null only for baseline-deviation and rolling-threshold policies.
         */
        public final AlertDetectionPolicy.@Nullable Aggregation periodAggregation;
        public final @Nullable String unit;
        public final @Nullable String sourceDatasetId;
        public final @Nullable DayOfWeek weekStartDay;
        public final @Nullable String pricingFingerprint;

        /**
         * Leaves every field null, and `validate` is not called.
         */
        private TimeBucketedMetricAlertConfigurationSnapshot() {
            evaluationSettings = null;
            periodAggregation = null;
            unit = null;
            sourceDatasetId = null;
            weekStartDay = null;
            pricingFingerprint = null;
        }

        public TimeBucketedMetricAlertConfigurationSnapshot(
            @NonNull String evaluationSubjectId,
            @Nullable String configurationName,
            AlertConfiguration.@NonNull TimeBucketedMetricEvaluationSettings evaluationSettings,
            @Nullable String unit,
            @Nullable String sourceDatasetId,
            boolean requireAcknowledgement,
            @Nullable DayOfWeek weekStartDay,
            @Nullable String pricingFingerprint) {
            super(evaluationSubjectId, configurationName, requireAcknowledgement);
            this.evaluationSettings = (AlertConfiguration.TimeBucketedMetricEvaluationSettings) JSON.deepCopy(evaluationSettings);
            // The aggregation is read from the argument rather than from the copy. The two hold
            // the same values right after copying.
            var detectionPolicy = evaluationSettings.detectionPolicy;
            // Only baseline and rolling policies have a period aggregation.
            periodAggregation = detectionPolicy instanceof AlertDetectionPolicy.BaselineDeviation
                    || detectionPolicy instanceof AlertDetectionPolicy.RollingThreshold
                    ? evaluationSubjectId.startsWith("business.")
                        ? Objects.requireNonNull(
                            detectionPolicy.aggregation(),
                            "Business KPI aggregation is required")
                        : AlertMetricCatalog.builtInMetricMetadata(evaluationSubjectId)
                            .periodAggregation()
                    : null;
            // Trims surrounding whitespace, so " ms " is stored as "ms" and matches "ms" in
            // `equals` and in the fingerprint.
            this.unit = unit == null ? null : unit.strip();
            this.sourceDatasetId = sourceDatasetId;
            this.weekStartDay = weekStartDay;
            this.pricingFingerprint = pricingFingerprint;
            // Runs last, once every field is assigned. A subject that resolves to an agent review
            // reference fails here.
            validate();
        }

        @Override
        void validate() {
            super.validate();
            Preconditions.checkArgument(
                AlertConfiguration.agentReviewReference(subjectId) == null,
                "Metric snapshots require a metric evaluation subject");
            // Throws if the settings are null, and otherwise runs the settings' own validation.
            Objects.requireNonNull(evaluationSettings, "Alert evaluation settings are required").validate();
            // Repeats the constructor's rule that these two policies must have a period
            // aggregation.
            if (evaluationSettings.detectionPolicy instanceof AlertDetectionPolicy.BaselineDeviation
                    || evaluationSettings.detectionPolicy instanceof AlertDetectionPolicy.RollingThreshold) {
                Objects.requireNonNull(periodAggregation, "The period calculation is required");
            }
        }

        @Override
        public boolean equals(Object obj) {
            // `periodAggregation` and `weekStartDay` are enums, so identity comparison is enough.
            return obj instanceof TimeBucketedMetricAlertConfigurationSnapshot other
                    && (super.equals(other) && Objects.equals(evaluationSettings, other.evaluationSettings)
                            && periodAggregation == other.periodAggregation
                            && Objects.equals(unit, other.unit)
                            && Objects.equals(sourceDatasetId, other.sourceDatasetId)
                            && weekStartDay == other.weekStartDay
                            && Objects.equals(pricingFingerprint, other.pricingFingerprint));
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), evaluationSettings, periodAggregation, unit,
                    sourceDatasetId, weekStartDay, pricingFingerprint);
        }
    }

    @UIModel
    @PartOfPublicAPI
    public static final class AgentReviewAlertConfigurationSnapshot extends AlertConfigurationSnapshot {
        public final AlertConfiguration.@NonNull AgentReviewEvaluationSettings evaluationSettings;

        /**
         * Leaves the settings null, and `validate` is not called.
         */
        private AgentReviewAlertConfigurationSnapshot() {
            evaluationSettings = null;
        }

        public AgentReviewAlertConfigurationSnapshot(
            @NonNull String evaluationSubjectId,
            @Nullable String configurationName,
            AlertConfiguration.@NonNull AgentReviewEvaluationSettings evaluationSettings,
            boolean requireAcknowledgement) {
            super(evaluationSubjectId, configurationName, requireAcknowledgement);
            // Deep-copies the settings and validates, as the metric snapshot does, but derives no
            // extra fields.
            this.evaluationSettings = (AlertConfiguration.AgentReviewEvaluationSettings) JSON.deepCopy(evaluationSettings);
            validate();
        }

        @Override
        void validate() {
            super.validate();
            // The mirror of the metric snapshot's check: here the subject must resolve to an agent
            // review reference.
            Preconditions.checkArgument(
                AlertConfiguration.agentReviewReference(subjectId) != null,
                "Agent review snapshots require an agent review evaluation subject");
            Objects.requireNonNull(evaluationSettings, "Alert evaluation settings are required").validate();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof AgentReviewAlertConfigurationSnapshot other
                    && (super.equals(other)
                            && Objects.equals(evaluationSettings, other.evaluationSettings));
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), evaluationSettings);
        }
    }
}
