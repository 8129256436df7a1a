/*
 * Holds the warning and critical breach flags from one detector run and turns them into a single
 * observation status.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Normalized warning/critical outcome from one alert detector evaluation.
 */
@UIModel
@PartOfPublicAPI
public final class AlertDetectionResult {
    public final boolean warningBreached;
    public final boolean criticalBreached;

    public AlertDetectionResult(boolean warningBreached, boolean criticalBreached) {
        this.warningBreached = warningBreached;
        this.criticalBreached = criticalBreached;
    }

    /**
     * Critical takes precedence. Both flags true gives CRITICAL, warning alone gives WARNING, and
     * neither gives HEALTHY.
     */
    public LatestAlertEvaluation.ObservationStatus observedStatus() {
        if (criticalBreached) {
            return LatestAlertEvaluation.ObservationStatus.CRITICAL;
        }
        return warningBreached
                ? LatestAlertEvaluation.ObservationStatus.WARNING
                : LatestAlertEvaluation.ObservationStatus.HEALTHY;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AlertDetectionResult other
                && (warningBreached == other.warningBreached
                        && criticalBreached == other.criticalBreached);
    }

    @Override
    public int hashCode() {
        return Objects.hash(warningBreached, criticalBreached);
    }
}
