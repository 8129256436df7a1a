/*
 * Checks how the two alert policies decide which severities a metric value breaches.
 * FixedThreshold compares the value with its warning and critical thresholds in the breach
 * direction; BaselineDeviation compares the percent change from a baseline in a chosen direction.
 * assertBreaches reads both flags of each AlertDetectionResult.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.alerting.AlertDetectionResult;
import com.daltetra.dip.mira.alerting.ThresholdBreachDirection;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Alert rules on a metric computed from the received traces: fixed thresholds and deviation from a baseline. */
class AlertDetectionPolicyTest {
    @Test
    void fixedThresholdOpensWarningThenCritical() {
        AlertDetectionPolicy.FixedThreshold latency = new AlertDetectionPolicy.FixedThreshold();
        latency.warningThreshold = 2000.0;
        latency.criticalThreshold = 5000.0;
        assertBreaches(false, false, latency.evaluate(1999, null));
        // The threshold itself counts as a breach: 2000 opens warning, while 1999 opens nothing.
        assertBreaches(true, false, latency.evaluate(2000, null));
        assertBreaches(true, true, latency.evaluate(6000, null));
        // With AT_OR_BELOW, values at or below a threshold breach: 100 is below both 2000 and
        // 5000.
        latency.breachDirection = ThresholdBreachDirection.AT_OR_BELOW;
        assertBreaches(true, true, latency.evaluate(100, null));
        latency.warningThreshold = null;
        latency.criticalThreshold = null;
        // With both thresholds null, validate rejects the policy.
        assertThrows(IllegalArgumentException.class, latency::validate);
    }

    @Test
    void baselineDeviationComparesPercentChangeInItsDirection() {
        AlertDetectionPolicy.BaselineDeviation errors = new AlertDetectionPolicy.BaselineDeviation();
        errors.warningChangePercentThreshold = 20.0;
        errors.criticalChangePercentThreshold = 50.0;
        errors.changeDirection = AlertDetectionPolicy.BaselineDeviation.ChangeDirection.DECREASE;
        // 75 against 100 is a 25% decrease: past the 20% warning, short of the 50% critical.
        assertBreaches(true, false, errors.evaluate(75, 100.0));
        // 130 against 100 is a 30% increase, which a DECREASE policy ignores.
        assertBreaches(false, false, errors.evaluate(130, 100.0));
        errors.changeDirection = AlertDetectionPolicy.BaselineDeviation.ChangeDirection.INCREASE;
        // a negative baseline: -10 to -5 is an increase of 50%
        assertBreaches(true, true, errors.evaluate(-5, -10.0));
        // from a zero baseline any change in the direction opens every enabled severity
        assertBreaches(true, true, errors.evaluate(1, 0.0));
        // A null baseline is rejected instead of being treated as zero.
        assertThrows(IllegalArgumentException.class, () -> errors.evaluate(1, null));
    }

    private static void assertBreaches(boolean warning, boolean critical, AlertDetectionResult result) {
        assertEquals(warning, result.warningBreached, "warning");
        assertEquals(critical, result.criticalBreached, "critical");
    }
}
