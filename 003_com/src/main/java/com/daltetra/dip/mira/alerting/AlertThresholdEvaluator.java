/*
 * Classifies one observation against its rule's thresholds and returns an outcome that carries the
 * unchanged input for later persistence.
 */
package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class AlertThresholdEvaluator {

    /**
     * Compares one normalized observed value with the configured threshold settings.
     */
    public AlertEvaluationResult evaluate(@NonNull AlertEvaluationInput input) {
        // The pattern switch dispatches on the settings type, and the time-bucketed
        // immediate-cross kind is the only case handled.
        return switch (input.ruleSnapshot().thresholdSettings()) {
            case TimeBucketedImmediateCrossThreshold threshold -> evaluateImmediateCross(input, threshold);
        };
    }

    private AlertEvaluationResult evaluateImmediateCross(
            AlertEvaluationInput input,
            TimeBucketedImmediateCrossThreshold threshold
    ) {
        var value = input.observation().value();
        // Error is tested first, so a value breaching both thresholds yields TRIGGER_ERROR;
        // breaching only the warning threshold yields TRIGGER_WARNING, and breaching neither
        // yields HEALTHY.
        if (threshold.breachDirection().isBreached(value, threshold.errorThreshold())) {
            return new AlertEvaluationResult(AlertEvaluationResult.Outcome.TRIGGER_ERROR, input);
        }
        if (threshold.breachDirection().isBreached(value, threshold.warningThreshold())) {
            return new AlertEvaluationResult(AlertEvaluationResult.Outcome.TRIGGER_WARNING, input);
        }
        return new AlertEvaluationResult(AlertEvaluationResult.Outcome.HEALTHY, input);
    }
}
