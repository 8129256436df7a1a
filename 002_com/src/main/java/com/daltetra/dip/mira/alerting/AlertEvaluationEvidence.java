/*
 * Defines the persisted evidence for one evaluation of an alert configuration, in two concrete
 * forms: time-bucketed metric evidence and agent-review evidence. Each form pairs its own
 * configuration snapshot with the shared location, observation source and detection result.
 * Objects come either from constructors or from JSON deserialization through private no-argument
 * constructors, so validate re-checks the schema version, the required fields and the nested
 * values after loading. Timestamps are truncated to milliseconds at construction and on
 * validation, which matches the millisecond ISO strings the timestamp adapter writes, so equals
 * and hashCode agree before and after a round trip.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraTimestampAdapter;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.daltetra.j2ts.annotations.UIType;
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
 * Immediate audit facts for one evaluated alert-configuration snapshot.
 */
@PolyJSON({
    // Pairs each concrete evidence class with a type name; the abstract base has no mapping of its
    // own.
    @Mapping(type = "TIME_BUCKETED_METRIC", value = AlertEvaluationEvidence.TimeBucketedMetricEvidence.class),
    @Mapping(type = "AGENT_REVIEW", value = AlertEvaluationEvidence.AgentReviewEvidence.class)
})
public abstract class AlertEvaluationEvidence {
    private static final int SCHEMA_VERSION = 1;

    /**
     * Persisted-evidence schema version; only {@code SCHEMA_VERSION} is accepted on validation.
     */
    public final int schemaVersion;

    public final @NonNull ResolvedAlertLoc loc;
    public final @NonNull String observationSource;
    public final @NonNull AlertDetectionResult detectionResult;

    // Used by deserialization
    private AlertEvaluationEvidence() {
        // A payload without a schemaVersion field keeps this 0, so validate rejects it instead of
        // treating it as the current version.
        this.schemaVersion = 0;
        this.loc = null;
        this.observationSource = null;
        this.detectionResult = null;
    }

    private AlertEvaluationEvidence(
        @NonNull ResolvedAlertLoc loc,
        @NonNull String observationSource,
        @NonNull AlertDetectionResult detectionResult
    ) {
        // Evidence built in code is always stamped with the current schema version.
        this.schemaVersion = SCHEMA_VERSION;
        this.loc = loc;
        this.observationSource = observationSource;
        this.detectionResult = detectionResult;
    }

    // Each subclass returns its own typed snapshot field; the base equals, hashCode and validate
    // reach the snapshot only through this method.
    public abstract @NonNull AlertConfigurationSnapshot configurationSnapshot();

    // The checks run in order and stop at the first failure: a wrong version throws
    // JsonParseException, and a missing location, snapshot, source or detection result throws
    // NullPointerException carrying the given message.
    public void validate() {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new JsonParseException(
                "Unsupported alert evaluation evidence schema version " + schemaVersion + ", expected " + SCHEMA_VERSION
            );
        }
        Objects.requireNonNull(loc, "Resolved alert location is required").validate();
        Objects.requireNonNull(configurationSnapshot(), "Alert configuration snapshot is required")
            .validate();
        Objects.requireNonNull(observationSource, "Alert observation source is required");
        Objects.requireNonNull(detectionResult, "Alert detection result is required");
    }

    // Evidence for a metric evaluated over time buckets: the observed value and its window, an
    // optional baseline, and the auto-close fields, which stay null and false until
    // withClosureCondition sets them.
    public static final class TimeBucketedMetricEvidence extends AlertEvaluationEvidence {
        public final AlertConfigurationSnapshot.@NonNull TimeBucketedMetricAlertConfigurationSnapshot configurationSnapshot;
        /**
         * Not final, because validate writes the truncated value back after deserialization.
         */
        @JsonAdapter(Observation.TimestampAdapter.class)
        public @NonNull Instant computedAt;
        public final @NonNull Observation observation;
        public final @NonNull Window window;
        public final @Nullable Observation baseline;
        public final @Nullable Integer healthyBucketCount;
        public final @Nullable Integer healthyBucketCountThreshold;
        public final boolean autoCloseConditionMet;

        // Used by deserialization
        private TimeBucketedMetricEvidence() {
            this.configurationSnapshot = null;
            this.computedAt = null;
            this.observation = null;
            this.window = null;
            this.baseline = null;
            this.healthyBucketCount = null;
            this.healthyBucketCountThreshold = null;
            this.autoCloseConditionMet = false;
        }

        public TimeBucketedMetricEvidence(
            @NonNull ResolvedAlertLoc loc,
            AlertConfigurationSnapshot.@NonNull TimeBucketedMetricAlertConfigurationSnapshot configurationSnapshot,
            @NonNull Instant computedAt,
            @NonNull Observation observation,
            @NonNull Window window,
            @NonNull String observationSource,
            @NonNull AlertDetectionResult detectionResult,
            @Nullable Observation baseline
        ) {
            // The public constructor leaves the closure fields unset; use withClosureCondition to
            // fill them in.
            this(
                loc,
                configurationSnapshot,
                computedAt,
                observation,
                window,
                observationSource,
                detectionResult,
                baseline,
                null,
                null,
                false
            );
        }

        private TimeBucketedMetricEvidence(
            ResolvedAlertLoc loc,
            AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot configurationSnapshot,
            Instant computedAt,
            Observation observation,
            Window window,
            String observationSource,
            AlertDetectionResult detectionResult,
            @Nullable Observation baseline,
            @Nullable Integer healthyBucketCount,
            @Nullable Integer healthyBucketCountThreshold,
            boolean autoCloseConditionMet
        ) {
            super(loc, observationSource, detectionResult);
            this.configurationSnapshot = configurationSnapshot;
            // Truncating to milliseconds keeps the in-memory value equal to what the adapter
            // writes; for example, 10:00:00.123456789 is stored as 10:00:00.123.
            this.computedAt = computedAt.truncatedTo(ChronoUnit.MILLIS);
            this.observation = observation;
            this.window = window;
            this.baseline = baseline;
            this.healthyBucketCount = healthyBucketCount;
            this.healthyBucketCountThreshold = healthyBucketCountThreshold;
            this.autoCloseConditionMet = autoCloseConditionMet;
        }

        /**
         * Returns a new instance that copies every other field and leaves this one unchanged; the
         * new computedAt is already truncated, so truncating it again changes nothing.
         */
        public TimeBucketedMetricEvidence withClosureCondition(
            @Nullable Integer healthyBucketCount,
            @Nullable Integer healthyBucketCountThreshold,
            boolean autoCloseConditionMet
        ) {
            return new TimeBucketedMetricEvidence(
                loc,
                configurationSnapshot,
                computedAt,
                observation,
                window,
                observationSource,
                detectionResult,
                baseline,
                healthyBucketCount,
                healthyBucketCountThreshold,
                autoCloseConditionMet
            );
        }

        @Override
        public AlertConfigurationSnapshot.@NonNull TimeBucketedMetricAlertConfigurationSnapshot configurationSnapshot() {
            return configurationSnapshot;
        }

        @Override
        public void validate() {
            super.validate();
            // Truncates again because deserialization bypasses the truncating constructor.
            computedAt = Objects.requireNonNull(computedAt, "Alert computation timestamp is required")
                .truncatedTo(ChronoUnit.MILLIS);
            // Observation and Window validate methods are private, but nested classes share access
            // within the outer class, so this call can reach them.
            Objects.requireNonNull(observation, "Alert observation is required").validate();
            Objects.requireNonNull(window, "Alert evaluation window is required").validate();
            // A baseline is required and checked only when the snapshot's detection policy is a
            // baseline deviation; under any other policy a baseline may be null, and a present one
            // is not checked.
            if (configurationSnapshot.evaluationSettings.detectionPolicy instanceof AlertDetectionPolicy.BaselineDeviation) {
                Observation expectedBaseline = Objects.requireNonNull(baseline, "Historical baseline is required");
                expectedBaseline.validate();
            }
        }

        @Override
        public boolean equals(Object object) {
            // The snapshot is compared through super.equals, which calls configurationSnapshot(),
            // so this method does not compare it again.
            return object instanceof TimeBucketedMetricEvidence other &&
                (
                    super.equals(other) &&
                    Objects.equals(observation, other.observation) &&
                    Objects.equals(window, other.window) &&
                    Objects.equals(baseline, other.baseline) &&
                    Objects.equals(computedAt, other.computedAt) &&
                    Objects.equals(healthyBucketCount, other.healthyBucketCount) &&
                    Objects.equals(healthyBucketCountThreshold, other.healthyBucketCountThreshold) &&
                    autoCloseConditionMet == other.autoCloseConditionMet
                );
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                super.hashCode(),
                computedAt,
                observation,
                window,
                baseline,
                healthyBucketCount,
                healthyBucketCountThreshold,
                autoCloseConditionMet
            );
        }
    }

    // Evidence for an agent-review evaluation; the observation source is fixed to the constant
    // agent-review, and the detection result is derived from the review reason.
    public static final class AgentReviewEvidence extends AlertEvaluationEvidence {
        public final AlertConfigurationSnapshot.@NonNull AgentReviewAlertConfigurationSnapshot configurationSnapshot;
        public final @NonNull AgentReviewResult agentReviewResult;

        // Used by deserialization
        private AgentReviewEvidence() {
            this.configurationSnapshot = null;
            this.agentReviewResult = null;
        }

        public AgentReviewEvidence(
            @NonNull ResolvedAlertLoc loc,
            AlertConfigurationSnapshot.@NonNull AgentReviewAlertConfigurationSnapshot snapshot,
            @NonNull AgentReviewResult agentReviewResult
        ) {
            // The first detection flag is always false, and the second is true whenever the reason
            // is anything other than NONE; for example, TEST_FAILURE gives false and true.
            super(
                loc,
                "agent-review",
                new AlertDetectionResult(
                    false,
                    agentReviewResult.reason != AgentReviewResult.Reason.NONE
                )
            );
            this.configurationSnapshot = snapshot;
            this.agentReviewResult = agentReviewResult;
            // Validation runs at construction, so a missing location, snapshot, project, review id
            // or reason fails right away with NullPointerException.
            validate();
        }

        @Override
        public AlertConfigurationSnapshot.@NonNull AgentReviewAlertConfigurationSnapshot configurationSnapshot() {
            return configurationSnapshot;
        }

        @Override
        public void validate() {
            super.validate();
            // The reason is checked here as well, but a null reason already throws in the
            // constructor when it is compared with NONE; this check matters for deserialized
            // evidence.
            Objects.requireNonNull(agentReviewResult, "Agent review evidence is required");
            Objects.requireNonNull(agentReviewResult.projectKey, "Agent review project is required");
            Objects.requireNonNull(agentReviewResult.agentReviewId, "Agent review ID is required");
            Objects.requireNonNull(agentReviewResult.reason, "Agent review result is required");
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof AgentReviewEvidence other
                && (
                    super.equals(other) &&
                    Objects.equals(agentReviewResult, other.agentReviewResult)
                );
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), agentReviewResult);
        }
    }

    /** Copy of an agent-review result kept with the evaluation evidence. */
    @UIModel
    public static final class AgentReviewResult {
        /**
         * Agent-review failure category recorded with one raw evaluation fact.
         */
        public enum Reason {
            NONE,
            REVIEW_MISSING,
            NOT_LINKED,
            RUN_ERROR,
            TEST_FAILURE,
            READ_ERROR
        }

        /**
         * The reason constants describe why a review run counts as failed, with NONE for success.
         */
        public final String projectKey;
        public final String agentReviewId;
        @UINullable
        public final @Nullable String runId;
        @JsonAdapter(MiraTimestampAdapter.class)
        @UIType("string | number | null | undefined")
        @UINullable
        public final @Nullable Long runStartTimestamp;
        public final Reason reason;
        public final List<CompletedRun> supportingRuns;

        public AgentReviewResult(
            String projectKey,
            String agentReviewId,
            @Nullable String runId,
            @Nullable Long runStartTimestamp,
            Reason reason,
            List<CompletedRun> supportingRuns
        ) {
            this.projectKey = projectKey;
            this.agentReviewId = agentReviewId;
            this.runId = runId;
            this.runStartTimestamp = runStartTimestamp;
            this.reason = reason;
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do
            // not show here; a null list or a null element throws NullPointerException.
            this.supportingRuns = List.copyOf(supportingRuns);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof AgentReviewResult other &&
                (
                    Objects.equals(projectKey, other.projectKey) &&
                    Objects.equals(agentReviewId, other.agentReviewId) &&
                    Objects.equals(runId, other.runId) &&
                    Objects.equals(runStartTimestamp, other.runStartTimestamp) &&
                    reason == other.reason &&
                    supportingRuns.equals(other.supportingRuns)
                );
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, agentReviewId, runId, runStartTimestamp, reason, supportingRuns);
        }

        /**
         * One run used to support the review result, with its start time and its own reason.
         */
        @UIModel
        public static final class CompletedRun {
            public final String runId;
            @JsonAdapter(MiraTimestampAdapter.class)
            @UIType("string | number")
            public final long startTimestamp;
            public final Reason reason;

            public CompletedRun(String runId, long startTimestamp, Reason reason) {
                this.runId = runId;
                this.startTimestamp = startTimestamp;
                this.reason = reason;
            }

            @Override
            public boolean equals(Object object) {
                return object instanceof CompletedRun other &&
                    (runId.equals(other.runId) && startTimestamp == other.startTimestamp && reason == other.reason);
            }

            @Override
            public int hashCode() {
                return Objects.hash(runId, startTimestamp, reason);
            }
        }
    }

    // A measured value over a window, with the latest source timestamp that contributed to it and
    // an optional sample count.
    public static final class Observation {
        /**
         * Boxed so a deserialized observation can lack a value, which validate then rejects; the
         * constructor takes a primitive, so values built in code are never null.
         */
        public final Double value;
        @JsonAdapter(TimestampAdapter.class)
        public @Nullable Instant latestContributingSourceTimestamp;
        public final @NonNull Window window;
        public final @Nullable Long sampleCount;

        public Observation(
            double value,
            @Nullable Instant latestContributingSourceTimestamp,
            @NonNull Window window,
            @Nullable Long sampleCount
        ) {
            this.value = value;
            this.latestContributingSourceTimestamp = latestContributingSourceTimestamp;
            this.window = window;
            this.sampleCount = sampleCount;
            // Validated at construction so that an invalid window or value is never stored.
            validate();
        }

        private void validate() {
            Objects.requireNonNull(window, "Observation period is required").validate();
            Objects.requireNonNull(value, "Alert observed value is required");
            // Double.isFinite rejects NaN and both infinities, so a value such as 0.0/0.0 throws
            // IllegalArgumentException.
            Preconditions.checkArgument(Double.isFinite(value), "Alert observed value must be finite");
            if (latestContributingSourceTimestamp != null) {
                // Truncation happens only when a timestamp is present; a null timestamp stays
                // null.
                latestContributingSourceTimestamp = latestContributingSourceTimestamp.truncatedTo(ChronoUnit.MILLIS);
            }
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Observation other &&
                (
                    Objects.equals(value, other.value) &&
                    Objects.equals(latestContributingSourceTimestamp, other.latestContributingSourceTimestamp) &&
                    Objects.equals(window, other.window) &&
                    Objects.equals(sampleCount, other.sampleCount)
                );
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, latestContributingSourceTimestamp, window, sampleCount);
        }

        /**
         * Writes an Instant as a UTC ISO string from its epoch milliseconds, which drops any
         * sub-millisecond part, and reads only such strings back, throwing JsonParseException for
         * a non-string or an unparsable value.
         */
        static class TimestampAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {
            @Override
            public JsonElement serialize(Instant timestamp, Type type, JsonSerializationContext context) {
                return new JsonPrimitive(DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli()));
            }

            @Override
            public Instant deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
                    throw new JsonParseException("Persisted alert lifecycle event timestamp must be a string");
                }
                String value = json.getAsString();
                // The parse helper returns null for text it cannot read, and the null check below
                // turns that into a JsonParseException.
                Instant timestamp = DKUDateUtils.parseIsoDateTimeToInstantOrNull(value, ZoneOffset.UTC);
                if (timestamp == null) {
                    throw new JsonParseException("Persisted alert lifecycle event has an invalid timestamp: " + value);
                }
                return timestamp;
            }
        }
    }

    // A half-open time range from startInclusive up to endExclusive, with the timezone used for
    // monitoring; the start and end are not final because validate writes their truncated values
    // back.
    public static final class Window {
        @JsonAdapter(Observation.TimestampAdapter.class)
        public Instant startInclusive;
        @JsonAdapter(Observation.TimestampAdapter.class)
        public Instant endExclusive;

        /**
         * The zone is stored under the JSON key monitoringTimezoneId, as its id string.
         */
        @SerializedName("monitoringTimezoneId")
        @JsonAdapter(ZoneIdAdapter.class)
        public final @NonNull ZoneId monitoringTimezone;

        public Window(
            @NonNull Instant startInclusive,
            @NonNull Instant endExclusive,
            @NonNull ZoneId monitoringTimezone
        ) {
            this.startInclusive = startInclusive;
            this.endExclusive = endExclusive;
            this.monitoringTimezone = monitoringTimezone;
            validate();
        }

        private void validate() {
            Objects.requireNonNull(monitoringTimezone, "Alert evaluation window monitoring timezone is required");
            // The bounds are truncated before they are compared, so sub-millisecond differences do
            // not count; for example, a start of 10:00:00.0004 and an end of 10:00:00.0009 both
            // become 10:00:00.000 and are rejected.
            startInclusive = Objects.requireNonNull(startInclusive, "Alert evaluation window start is required")
                .truncatedTo(ChronoUnit.MILLIS);
            endExclusive = Objects.requireNonNull(endExclusive, "Alert evaluation window end is required")
                .truncatedTo(ChronoUnit.MILLIS);
            // The start must come strictly before the end, so an empty window with equal bounds
            // throws IllegalArgumentException.
            Preconditions.checkArgument(startInclusive.isBefore(endExclusive), "Alert evaluation window start must precede its end");
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Window other &&
                (
                    Objects.equals(startInclusive, other.startInclusive) &&
                    Objects.equals(endExclusive, other.endExclusive) &&
                    Objects.equals(monitoringTimezone, other.monitoringTimezone)
                );
        }

        @Override
        public int hashCode() {
            return Objects.hash(startInclusive, endExclusive, monitoringTimezone);
        }

        static class ZoneIdAdapter implements JsonSerializer<ZoneId>, JsonDeserializer<ZoneId> {
            @Override
            public JsonElement serialize(ZoneId timezone, Type type, JsonSerializationContext context) {
                return new JsonPrimitive(timezone.getId());
            }

            @Override
            public ZoneId deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
                    throw new JsonParseException("Persisted alert monitoring timezone must be a string");
                }
                // ZoneId.of throws DateTimeException for an id it does not recognize.
                return ZoneId.of(json.getAsString());
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        // Compares only the shared fields and the snapshot; subclasses add their own fields by
        // calling this method.
        return object instanceof AlertEvaluationEvidence other &&
            (
                Objects.equals(loc, other.loc) &&
                Objects.equals(configurationSnapshot(), other.configurationSnapshot()) &&
                Objects.equals(observationSource, other.observationSource) &&
                Objects.equals(detectionResult, other.detectionResult)
            );
    }

    @Override
    public int hashCode() {
        return Objects.hash(loc, configurationSnapshot(), observationSource, detectionResult);
    }

    public record RuleSnapshot(
        @NonNull String ruleRevisionId,
        @NonNull TimeBucketedImmediateCrossThreshold thresholdSettings) {}

    public record DataQuality(
        @NonNull String status,
        @Nullable Long sampleCount,
        @Nullable Double completeness,
        @Nullable String details) {}
}
