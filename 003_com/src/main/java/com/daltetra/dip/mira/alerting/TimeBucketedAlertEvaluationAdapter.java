/*
 * Turns a metric registration plus a resolved threshold into a fixed rule snapshot with a
 * content-hashed revision id, and turns each time-bucket observation into an AlertEvaluationInput
 * keyed by rule, agent target and origin dimension. Callers check isEnabled first, then build the
 * condition key and rule snapshot once, and later call adapt for each observation with those same
 * objects. adapt refuses observations whose metric id or granularity differ from the registration.
 * The revision id is a deterministic hash of the normalized threshold settings, so equal settings
 * give the same id and a changed setting gives a different one.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraMonitoringThresholdService;
import com.daltetra.dip.mira.TimeBucketedMonitoringObservation;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MonitoringThresholdDirection;
import com.google.common.base.Preconditions;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Adapts time-bucketed MIRA metrics to the generic alert-evaluation contract.
 */
@Service
public class TimeBucketedAlertEvaluationAdapter {
    /**
     * Middle segment of every revision id; changing this text changes all ids even when the
     * settings themselves are unchanged.
     */
    private static final String RULE_REVISION_SCHEMA_VERSION = "revision-v1";

    /**
     * Two agents on the same rule get distinct keys through the target, and rules sharing a rule
     * id are kept apart by the origin dimension.
     */
    public AlertConditionKey conditionKey(@NonNull TimeBucketedAlertMetricRegistration registration,
                                          @NonNull String infrastructureName,
                                          @NonNull String agentId) {
        return new AlertConditionKey(
            registration.ruleId(),
            AlertTargetRef.agent(infrastructureName, agentId),
            registration.originDimension());
    }

    AlertEvaluationInput adapt(@NonNull TimeBucketedAlertMetricRegistration registration,
                               @NonNull AlertConditionKey conditionKey,
                               AlertEvaluationEvidence.@NonNull RuleSnapshot ruleSnapshot,
                               @NonNull TimeBucketedMonitoringObservation monitoringObservation) {
        // Both checks throw IllegalArgumentException, so an observation is never evaluated against
        // a rule built for a different metric or bucket size.
        Preconditions.checkArgument(registration.metricId().equals(monitoringObservation.metricId()),
            "Expected metric %s, got: %s", registration.metricId(), monitoringObservation.metricId());
        Preconditions.checkArgument(registration.granularity() == monitoringObservation.granularity(),
            "Expected %s granularity for metric %s, got: %s", registration.granularity(), registration.metricId(), monitoringObservation.granularity());

        // Evidence carries the computed value with its computation time and the newest source
        // timestamp, and the window keeps its start-inclusive, end-exclusive bounds plus the
        // timezone that defined the bucket.
        AlertEvaluationEvidence.Observation observation = new AlertEvaluationEvidence.Observation(
            monitoringObservation.value(),
            monitoringObservation.computedAt(),
            monitoringObservation.latestContributingSourceTimestamp());
        AlertEvaluationEvidence.Window window = new AlertEvaluationEvidence.Window(
            monitoringObservation.windowStartInclusive(),
            monitoringObservation.windowEndExclusive(),
            monitoringObservation.monitoringTimezone());

        // The sample count is handed over as-is next to the registration's value-source label.
        return new AlertEvaluationInput(conditionKey, ruleSnapshot, observation, window, registration.valueSource(), monitoringObservation.sampleCount());
    }

    /**
     * Precondition: isEnabled must have returned true, since the threshold is read without a null
     * check. Soft maps to warning and hard to error; a null direction throws here, and the record
     * constructor also throws on missing or non-finite thresholds or a blank unit.
     */
    AlertEvaluationEvidence.RuleSnapshot ruleSnapshot(@NonNull TimeBucketedAlertMetricRegistration registration,
                                                      MiraMonitoringThresholdService.@NonNull ResolvedThreshold resolvedThreshold) {
        KnownAgent.MonitoringMetricThreshold threshold = resolvedThreshold.threshold();
        MonitoringThresholdDirection direction = threshold.direction;
        Preconditions.checkArgument(direction != null, "Monitoring threshold direction is required");
        TimeBucketedImmediateCrossThreshold thresholdSettings = new TimeBucketedImmediateCrossThreshold(
            registration.granularity(),
            toAlertBreachDirection(direction),
            threshold.softThreshold,
            threshold.hardThreshold,
            registration.unit());
        return new AlertEvaluationEvidence.RuleSnapshot(buildRuleRevisionId(registration.ruleId(), thresholdSettings), thresholdSettings);
    }

    /**
     * Enabled means a threshold exists and at least one bound is set, which is the same rule the
     * threshold record enforces, so an enabled threshold never fails that particular check.
     */
    public boolean isEnabled(MiraMonitoringThresholdService.@NonNull ResolvedThreshold resolvedThreshold) {
        KnownAgent.MonitoringMetricThreshold threshold = resolvedThreshold.threshold();
        return threshold != null && (threshold.softThreshold != null || threshold.hardThreshold != null);
    }

    private ThresholdBreachDirection toAlertBreachDirection(@NonNull MonitoringThresholdDirection direction) {
        // The switch has no default, so adding a direction constant without a branch here fails
        // compilation instead of silently mapping.
        return switch (direction) {
            case AT_OR_ABOVE -> ThresholdBreachDirection.AT_OR_ABOVE;
            case AT_OR_BELOW -> ThresholdBreachDirection.AT_OR_BELOW;
        };
    }

    /**
     * Builds a length-prefixed field list and hashes it with SHA-256; for example the uptime rule
     * starts with "string/ruleId=43:monitoring-threshold/operational.uptime_pct|" and the result
     * is that rule id, "/revision-v1/", then 64 hex characters.
     */
    private String buildRuleRevisionId(String ruleId, TimeBucketedImmediateCrossThreshold thresholdSettings) {
        StringBuilder canonicalRepresentation = new StringBuilder();
        appendField(canonicalRepresentation, "string/ruleId", ruleId);
        appendField(canonicalRepresentation, "string/computationMode", TimeBucketedImmediateCrossThreshold.MODE_ID);
        appendField(canonicalRepresentation, "string/granularity", thresholdSettings.granularity().name());
        appendField(canonicalRepresentation, "string/breachDirection", thresholdSettings.breachDirection().name());
        appendField(canonicalRepresentation, "double/warningThreshold", thresholdValue(thresholdSettings.warningThreshold()));
        appendField(canonicalRepresentation, "double/errorThreshold", thresholdValue(thresholdSettings.errorThreshold()));
        appendField(canonicalRepresentation, "string/unit", thresholdSettings.unit());

        return ruleId + "/" + RULE_REVISION_SCHEMA_VERSION + "/" +
            DigestUtils.sha256Hex(canonicalRepresentation.toString());
    }

    private @Nullable String thresholdValue(@Nullable Double value) {
        // Hexadecimal double formatting is canonical for an IEEE double value and preserves precision.
        return value == null ? null : Double.toHexString(value);
    }

    /**
     * Writing the value length before the value means a value containing '|' or '=' cannot shift
     * field boundaries, and the "-1:" marker for null cannot be produced by any real value, so a
     * missing threshold or unit hashes differently from every present one.
     */
    private void appendField(StringBuilder canonicalRepresentation, String fieldName, @Nullable String value) {
        canonicalRepresentation.append(fieldName).append('=');
        if (value == null) {
            canonicalRepresentation.append("-1:");
        } else {
            canonicalRepresentation.append(value.length()).append(':').append(value);
        }
        canonicalRepresentation.append('|');
    }
}
