/*
 * Models the stored evidence behind one alert evaluation as a polymorphic JSON type with two
 * variants: a time-bucketed metric evaluation and an agent review. The abstract base holds the
 * shared location, observation source and detection result. Each subclass supplies its own typed
 * configuration snapshot through configurationSnapshot(), which the base uses in validate(),
 * equals() and hashCode(). Nested Observation and Window value types describe measured values and
 * half-open time ranges, and their adapters write instants as UTC text and timezones by ID.
 * Objects made through the private no-arg constructors start with null fields, so validate() must
 * run after reading them to enforce presence, the schema version and millisecond precision.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Evidence recorded for an evaluation of an alert configuration.
 */
@PolyJSON({
    // Each mapping ties a type tag in the JSON to the concrete subclass to build, so a new
    // evidence variant needs its own entry here as well as a nested subclass.
    @Mapping(type="TIME_BUCKETED_METRIC", value = AlertEvaluationEvidence.TimeBucketedMetricEvidence.class),
    @Mapping(type="AGENT_REVIEW", value = AlertEvaluationEvidence.AgentReviewEvidence.class),
})
public abstract class AlertEvaluationEvidence {

    // The public constructors stamp this value, and validate() rejects any other. A JSON object
    // with no schemaVersion keeps the 0 set by the no-arg constructor and fails with "version 0,
    // expected 1".
    private static final int SCHEMA_VERSION = 1;

    public final int schemaVersion;
    public final @NonNull ResolvedAlertLoc loc;

    /** Reviewed observation source, such as a metric ID or {@code agent-review}. */
    public final @NonNull String observationSource;

    public final @NonNull AlertDetectionResult detectionResult;

    // The subclasses' no-arg constructors call this implicitly. It leaves every field null or
    // zero, so validate() fails unless each field is filled in afterwards.
    private AlertEvaluationEvidence() {
        schemaVersion = 0;
        loc = null;
        observationSource = null;
        detectionResult = null;
    }

    // Because this is private, only the nested subclasses can extend the base. It always records
    // the current SCHEMA_VERSION.
    private AlertEvaluationEvidence(
            @NonNull ResolvedAlertLoc loc,
            @NonNull String observationSource,
            @NonNull AlertDetectionResult detectionResult) {
        schemaVersion = SCHEMA_VERSION;
        this.loc = loc;
        this.observationSource = observationSource;
        this.detectionResult = detectionResult;
    }

    // Each subclass returns its own typed snapshot field. Because the base reaches the snapshot
    // only through this call, base equality and hashing compare snapshots without any subclass
    // code repeating them.
    public abstract @NonNull AlertConfigurationSnapshot configurationSnapshot();

    // Checks invariants that deserialization does not enforce.
    public void validate() {
        // The version is checked first, so an unsupported schema fails before any field is
        // examined. It throws JsonParseException, the same type as the timestamp and timezone read
        // errors below.
        if (schemaVersion != SCHEMA_VERSION) {
            throw new JsonParseException(
                    "Unsupported alert evaluation evidence schema version %s, expected %s"
                            .formatted(schemaVersion, SCHEMA_VERSION));
        }
        // Each missing field fails with its own message. loc and the snapshot are also validated
        // in depth. Subclass overrides call this first and may then assume the snapshot is
        // non-null.
        Objects.requireNonNull(loc, "Resolved alert location is required").validate();
        Objects.requireNonNull(configurationSnapshot(), "Alert configuration snapshot is required").validate();
        Objects.requireNonNull(observationSource, "Alert observation source is required");
        Objects.requireNonNull(detectionResult, "Alert detection result is required");
    }

    // Evidence from evaluating a metric over a window, optionally against a historical baseline.
    // It also carries three auto-close tracking values that only withClosureCondition() sets to
    // anything other than unset.
    public static final class TimeBucketedMetricEvidence extends AlertEvaluationEvidence {
        public final AlertConfigurationSnapshot.@NonNull TimeBucketedMetricAlertConfigurationSnapshot
                configurationSnapshot;
        /**
         * Not final so that validate() can truncate a deserialized value in place. It is read and
         * written by the same timestamp adapter as the window bounds.
         */
        @JsonAdapter(Observation.TimestampAdapter.class) public @NonNull Instant computedAt;
        public final AlertEvaluationEvidence.@NonNull Observation observation;
        public final AlertEvaluationEvidence.@NonNull Window window;
        public final AlertEvaluationEvidence.@Nullable Observation baseline;
        /**
         * This field, healthyBucketCountThreshold and autoCloseConditionMet start as null, null
         * and false from the public constructor. They take part in equals() and hashCode().
         */
        public final @Nullable Integer healthyBucketCount;
        public final @Nullable Integer healthyBucketCountThreshold;
        public final boolean autoCloseConditionMet;

        private TimeBucketedMetricEvidence() {
            configurationSnapshot = null;
            computedAt = null;
            observation = null;
            window = null;
            baseline = null;
            healthyBucketCount = null;
            healthyBucketCountThreshold = null;
            autoCloseConditionMet = false;
        }

        /**
         * Builds evidence for a fresh evaluation, with no closure data yet. Closure values are
         * attached later by copying through withClosureCondition().
         */
        public TimeBucketedMetricEvidence(
                @NonNull ResolvedAlertLoc loc,
                AlertConfigurationSnapshot.@NonNull TimeBucketedMetricAlertConfigurationSnapshot
                        configurationSnapshot,
                @NonNull Instant computedAt,
                AlertEvaluationEvidence.@NonNull Observation observation,
                AlertEvaluationEvidence.@NonNull Window window,
                @NonNull String observationSource,
                @NonNull AlertDetectionResult detectionResult,
                AlertEvaluationEvidence.@Nullable Observation baseline) {
            this(loc, configurationSnapshot, computedAt, observation, window, observationSource,
                    detectionResult, baseline, null, null, false);
        }

        private TimeBucketedMetricEvidence(
                ResolvedAlertLoc loc,
                AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot configurationSnapshot,
                Instant computedAt,
                AlertEvaluationEvidence.Observation observation,
                AlertEvaluationEvidence.Window window,
                String observationSource,
                AlertDetectionResult detectionResult,
                AlertEvaluationEvidence.@Nullable Observation baseline,
                @Nullable Integer healthyBucketCount,
                @Nullable Integer healthyBucketCountThreshold,
                boolean autoCloseConditionMet) {
            super(loc, observationSource, detectionResult);
            this.configurationSnapshot = configurationSnapshot;
            // toEpochMilli in the adapter drops sub-millisecond digits, and the same truncation is
            // applied here. For example, 12:00:00.123456789Z becomes 12:00:00.123Z, so equality
            // never depends on digits that serialization loses.
            this.computedAt = computedAt.truncatedTo(ChronoUnit.MILLIS);
            this.observation = observation;
            this.window = window;
            this.baseline = baseline;
            this.healthyBucketCount = healthyBucketCount;
            this.healthyBucketCountThreshold = healthyBucketCountThreshold;
            this.autoCloseConditionMet = autoCloseConditionMet;
        }

        /**
         * Returns a new instance that keeps every other field and replaces the three closure
         * values; this one is left unchanged. For example, withClosureCondition(2, 3, false)
         * records 2 healthy buckets against 3 required, with the condition not yet met.
         */
        public TimeBucketedMetricEvidence withClosureCondition(@Nullable Integer healthyCount,
                @Nullable Integer requiredCount, boolean conditionMet) {
            return new TimeBucketedMetricEvidence(loc, configurationSnapshot, computedAt, observation, window,
                    observationSource, detectionResult, baseline, healthyCount, requiredCount, conditionMet);
        }

        @Override
        public AlertConfigurationSnapshot.@NonNull TimeBucketedMetricAlertConfigurationSnapshot configurationSnapshot() {
            return configurationSnapshot;
        }

        @Override
        public void validate() {
            super.validate();
            // Reassigns rather than only checking, so a deserialized timestamp with
            // sub-millisecond digits is truncated just as the constructor would truncate it.
            computedAt = Objects.requireNonNull(computedAt, "Alert computation timestamp is required")
                    .truncatedTo(ChronoUnit.MILLIS);
            Objects.requireNonNull(observation, "Alert observation is required").validate();
            Objects.requireNonNull(window, "Alert evaluation window is required").validate();
            // The snapshot can be dereferenced here because super.validate() has already required
            // and validated it. A baseline is required only under a BaselineDeviation policy.
            // Under other policies a null baseline passes, and a present one is not validated.
            if (configurationSnapshot.evaluationSettings.detectionPolicy instanceof AlertDetectionPolicy.BaselineDeviation) {
                final var baselineObservation =
                        Objects.requireNonNull(baseline, "Historical baseline is required");
                baselineObservation.validate();
            }
        }

        @Override
        public boolean equals(Object object) {
            // Requires this exact subclass; super.equals() then compares loc, snapshot, source and
            // detection result. The snapshot is not compared again here, and schemaVersion takes
            // no part in equality.
            if (!(object instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence other)) {
                return false;
            }
            return super.equals(other)
                    && Objects.equals(observation, other.observation)
                    && Objects.equals(window, other.window)
                    && Objects.equals(baseline, other.baseline)
                    && Objects.equals(computedAt, other.computedAt)
                    && Objects.equals(healthyBucketCount, other.healthyBucketCount)
                    && Objects.equals(healthyBucketCountThreshold, other.healthyBucketCountThreshold)
                    && autoCloseConditionMet == other.autoCloseConditionMet;
        }

        @Override
        public int hashCode() {
            // Folds in the base hash, which already covers the snapshot, so equal objects hash
            // alike.
            return Objects.hash(super.hashCode(), computedAt, observation, window, baseline,
                    healthyBucketCount, healthyBucketCountThreshold, autoCloseConditionMet);
        }
    }

    // Evidence from an agent review rather than a metric. The public constructor fixes the
    // observation source to the string agent-review and derives the detection result from the
    // review's reason.
    public static final class AgentReviewEvidence extends AlertEvaluationEvidence {
        public final AlertConfigurationSnapshot.@NonNull AgentReviewAlertConfigurationSnapshot
                configurationSnapshot;
        public final AlertEvaluationEvidence.@NonNull AgentReviewResult agentReviewResult;

        private AgentReviewEvidence() {
            configurationSnapshot = null;
            agentReviewResult = null;
        }

        public AgentReviewEvidence(
                @NonNull ResolvedAlertLoc loc,
                AlertConfigurationSnapshot.@NonNull AgentReviewAlertConfigurationSnapshot snapshot,
                AlertEvaluationEvidence.@NonNull AgentReviewResult agentReviewResult) {
            // The detection result's second flag is true for every reason except NONE. For
            // example, TEST_FAILURE gives (false, true). A null agentReviewResult throws
            // NullPointerException here, before validate() can run.
            super(loc, "agent-review",
                    new AlertDetectionResult(false, agentReviewResult.reason != AgentReviewResult.Reason.NONE));
            this.configurationSnapshot = snapshot;
            this.agentReviewResult = agentReviewResult;
            // Validating as the last step means any instance from this constructor already has a
            // snapshot, a review project, a review ID and a reason.
            validate();
        }

        @Override
        public AlertConfigurationSnapshot.@NonNull AgentReviewAlertConfigurationSnapshot configurationSnapshot() {
            return configurationSnapshot;
        }

        @Override
        public void validate() {
            super.validate();
            // The review's runId and runStartTimestamp may stay null; only the project, review ID
            // and reason are required.
            Objects.requireNonNull(agentReviewResult, "Agent review evidence is required");
            Objects.requireNonNull(agentReviewResult.projectKey, "Agent review project is required");
            Objects.requireNonNull(agentReviewResult.agentReviewId, "Agent review ID is required");
            Objects.requireNonNull(agentReviewResult.reason, "Agent review result is required");
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof AlertEvaluationEvidence.AgentReviewEvidence other)) {
                return false;
            }
            // Base fields are compared through super.equals(), then the whole review result
            // through AgentReviewResult.equals().
            return super.equals(other) && Objects.equals(agentReviewResult, other.agentReviewResult);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), agentReviewResult);
        }
    }

    /** Findings of an agent review. */
    @UIModel
    public static final class AgentReviewResult {
        public final String projectKey;
        public final String agentReviewId;
        @UINullable public final @Nullable String runId;
        @UINullable public final @Nullable Long runStartTimestamp;
        public final Reason reason;
        public final List<CompletedRun> supportingRuns;

        /**
         * Compared with == in equals(). The evidence's detection flag treats every value other
         * than NONE the same way.
         */
        public enum Reason { NONE, REVIEW_MISSING, NOT_LINKED, RUN_ERROR, TEST_FAILURE, READ_ERROR }

        public AgentReviewResult(
                String projectKey,
                String agentReviewId,
                @Nullable String runId,
                @Nullable Long runStartTimestamp,
                Reason reason,
                List<CompletedRun> supportingRuns) {
            this.projectKey = projectKey;
            this.agentReviewId = agentReviewId;
            this.runId = runId;
            this.runStartTimestamp = runStartTimestamp;
            this.reason = reason;
            // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not
            // show through. It throws NullPointerException for a null list or a null element.
            this.supportingRuns = List.copyOf(supportingRuns);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof AlertEvaluationEvidence.AgentReviewResult other)) {
                return false;
            }
            // Nullable fields go through Objects.equals. supportingRuns is compared directly,
            // relying on the constructor's copy never being null.
            return Objects.equals(projectKey, other.projectKey)
                    && Objects.equals(agentReviewId, other.agentReviewId)
                    && Objects.equals(runId, other.runId)
                    && Objects.equals(runStartTimestamp, other.runStartTimestamp)
                    && reason == other.reason
                    && supportingRuns.equals(other.supportingRuns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, agentReviewId, runId, runStartTimestamp, reason, supportingRuns);
        }

        /** Supporting run that contributed to the evaluation reason. */
        @UIModel
        public static final class CompletedRun {
            public final String runId;
            public final long startTimestamp;
            public final Reason reason;

            public CompletedRun(String runId, long startTimestamp, Reason reason) {
                this.runId = runId;
                this.startTimestamp = startTimestamp;
                this.reason = reason;
            }

            @Override
            public boolean equals(Object object) {
                if (!(object instanceof AlertEvaluationEvidence.AgentReviewResult.CompletedRun other)) {
                    return false;
                }
                // runId.equals needs a non-null runId on this side. Run order inside
                // supportingRuns matters, because list equality is positional.
                return runId.equals(other.runId)
                        && startTimestamp == other.startTimestamp
                        && reason == other.reason;
            }

            @Override
            public int hashCode() {
                return Objects.hash(runId, startTimestamp, reason);
            }
        }
    }

    /**
     * Metric measurement over a window.
     */
    public static final class Observation {
        /**
         * Boxed so that a deserialized object can hold null, which validate() then rejects. The
         * constructor takes a primitive double, so a constructed value is never null.
         */
        public final Double value;
        /** Newest source timestamp among rows that contributed to this value. */
        @JsonAdapter(TimestampAdapter.class) public @Nullable Instant latestContributingSourceTimestamp;
        public final @NonNull Window window;
        public final @Nullable Long sampleCount;

        /**
         * Validates at once, so a constructed Observation has a valid window and a finite value.
         * For example, Double.NaN or an infinity throws IllegalArgumentException.
         */
        public Observation(double value,
                @Nullable Instant latestContributingSourceTimestamp,
                @NonNull Window window,
                @Nullable Long sampleCount) {
            this.value = value;
            this.latestContributingSourceTimestamp = latestContributingSourceTimestamp;
            this.window = window;
            this.sampleCount = sampleCount;
            validate();
        }

        /**
         * Private, but TimeBucketedMetricEvidence.validate() can reach it because nested classes
         * share private access. The window is checked before the value. A present source timestamp
         * is truncated in place, which is why that field is not final.
         */
        private void validate() {
            Objects.requireNonNull(window, "Observation period is required").validate();
            Objects.requireNonNull(value, "Alert observed value is required");
            Preconditions.checkArgument(Double.isFinite(value), "Alert observed value must be finite");
            if (latestContributingSourceTimestamp != null) {
                latestContributingSourceTimestamp =
                        latestContributingSourceTimestamp.truncatedTo(ChronoUnit.MILLIS);
            }
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof AlertEvaluationEvidence.Observation other)) {
                return false;
            }
            return Objects.equals(value, other.value)
                    && Objects.equals(latestContributingSourceTimestamp, other.latestContributingSourceTimestamp)
                    && Objects.equals(window, other.window)
                    && Objects.equals(sampleCount, other.sampleCount);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, latestContributingSourceTimestamp, window, sampleCount);
        }

        // Serializes instants as ISO-8601 UTC strings.
        static class TimestampAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {

            @Override
            public JsonElement serialize(Instant timestamp, Type type, JsonSerializationContext context) {
                // toEpochMilli drops sub-millisecond digits before formatting, matching the
                // truncation applied to every timestamp field in this file.
                return new JsonPrimitive(DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli()));
            }

            @Override
            public Instant deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                // Only JSON strings are accepted, so a numeric epoch value is rejected rather than
                // converted.
                if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
                    throw new JsonParseException(
                            "Persisted alert lifecycle event timestamp must be a string");
                }
                final String value = json.getAsString();
                // The text is read with ZoneOffset.UTC as the zone argument. A null result becomes
                // a JsonParseException that quotes the raw string.
                final Instant timestamp = DKUDateUtils.parseIsoDateTimeToInstantOrNull(value, ZoneOffset.UTC);
                if (timestamp == null) {
                    throw new JsonParseException(
                            "Persisted alert lifecycle event has an invalid timestamp: " + value);
                }
                return timestamp;
            }
        }
    }

    /** Half-open time interval, {@code [startInclusive, endExclusive)}, in a monitoring timezone. */
    public static final class Window {
        /**
         * Both bounds are non-final so that validate() can truncate them in place after
         * deserialization.
         */
        @JsonAdapter(Observation.TimestampAdapter.class) public Instant startInclusive;
        @JsonAdapter(Observation.TimestampAdapter.class) public Instant endExclusive;

        /**
         * Stored under the JSON key monitoringTimezoneId rather than the field name. Renaming the
         * Java field therefore leaves the stored format unchanged.
         */
        @SerializedName("monitoringTimezoneId")
        @JsonAdapter(ZoneIdAdapter.class)
        public final @NonNull ZoneId monitoringTimezone;

        // Serializes timezones by their ID.
        static class ZoneIdAdapter implements JsonSerializer<ZoneId>, JsonDeserializer<ZoneId> {

            @Override
            public JsonElement serialize(ZoneId timezone, Type type, JsonSerializationContext context) {
                // getId() gives the region or offset ID that ZoneId.of() reads back, such as UTC
                // or +02:00.
                return new JsonPrimitive(timezone.getId());
            }

            @Override
            public ZoneId deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
                    throw new JsonParseException("Persisted alert monitoring timezone must be a string");
                }
                // An unknown or malformed ID makes ZoneId.of throw DateTimeException, not
                // JsonParseException.
                return ZoneId.of(json.getAsString());
            }
        }

        /**
         * Validates immediately, so a constructed window has both bounds truncated and its start
         * strictly before its end.
         */
        public Window(
                @NonNull Instant startInclusive,
                @NonNull Instant endExclusive,
                @NonNull ZoneId monitoringTimezone) {
            this.startInclusive = startInclusive;
            this.endExclusive = endExclusive;
            this.monitoringTimezone = monitoringTimezone;
            validate();
        }

        /**
         * Both bounds are truncated before they are compared. So a start of 10:00:00.0002 and an
         * end of 10:00:00.0009 both become 10:00:00.000, and the window is rejected as empty.
         * Equal bounds fail as well, because the interval is half-open.
         */
        private void validate() {
            Objects.requireNonNull(monitoringTimezone, "Alert evaluation window monitoring timezone is required");
            startInclusive = Objects.requireNonNull(startInclusive, "Alert evaluation window start is required")
                    .truncatedTo(ChronoUnit.MILLIS);
            endExclusive = Objects.requireNonNull(endExclusive, "Alert evaluation window end is required")
                    .truncatedTo(ChronoUnit.MILLIS);
            Preconditions.checkArgument(
                    startInclusive.isBefore(endExclusive),
                    "Alert evaluation window start must precede its end");
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof AlertEvaluationEvidence.Window other)) {
                return false;
            }
            return Objects.equals(startInclusive, other.startInclusive)
                    && Objects.equals(endExclusive, other.endExclusive)
                    && Objects.equals(monitoringTimezone, other.monitoringTimezone);
        }

        @Override
        public int hashCode() {
            return Objects.hash(startInclusive, endExclusive, monitoringTimezone);
        }
    }

    // Any instance passes the type test here. configurationSnapshot() dispatches to each object's
    // subclass, so snapshots are compared by their own equals().
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AlertEvaluationEvidence other)) {
            return false;
        }
        return Objects.equals(loc, other.loc)
                && Objects.equals(configurationSnapshot(), other.configurationSnapshot())
                && Objects.equals(observationSource, other.observationSource)
                && Objects.equals(detectionResult, other.detectionResult);
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals() compares, reading the snapshot through the
        // overridden accessor.
        return Objects.hash(loc, configurationSnapshot(), observationSource, detectionResult);
    }
}
