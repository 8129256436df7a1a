/*
 * Describes what applying one alert evaluation did: whether it took effect, whether the alert
 * state changed, any opened alert id, the configuration whose reporters should run, and any
 * blocked recomputation. The shorter constructors and factories leave the trailing fields null.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;

import org.jspecify.annotations.Nullable;

/**
 * Result of applying an alert evaluation.
 */
public record AlertEvaluationApplicationOutcome(
    boolean applied,
    boolean alertStateChanged,
    @Nullable
    String openedAlertId,
    @Nullable
    AlertConfiguration reporterConfiguration,
    @Nullable
    LatestAlertEvaluation blockedRecomputation) {

    /**
     * Leaves the blocked recomputation null.
     */
    public AlertEvaluationApplicationOutcome(
        boolean applied,
        boolean alertStateChanged,
        @Nullable
        String openedAlertId,
        @Nullable
        AlertConfiguration reporterConfiguration) {
        this(applied, alertStateChanged, openedAlertId, reporterConfiguration, null);
    }

    /**
     * Leaves the reporter configuration and the blocked recomputation null, so results collected
     * from this outcome queue no report.
     */
    public AlertEvaluationApplicationOutcome(
        boolean applied,
        boolean alertStateChanged,
        @Nullable
        String openedAlertId) {
        this(applied, alertStateChanged, openedAlertId, null);
    }

    /**
     * Every flag is false and every reference is null.
     */
    public static AlertEvaluationApplicationOutcome notApplied() {
        return new AlertEvaluationApplicationOutcome(false, false, null);
    }

    /**
     * Takes effect without opening an alert, so there is no id.
     */
    public static AlertEvaluationApplicationOutcome applied(boolean alertStateChanged) {
        return new AlertEvaluationApplicationOutcome(true, alertStateChanged, null);
    }

    /**
     * Opening an alert always counts as a state change. There is no reporter configuration, so no
     * report is queued unless one is attached later.
     */
    public static AlertEvaluationApplicationOutcome opened(String alertId) {
        return new AlertEvaluationApplicationOutcome(true, true, alertId);
    }

    /**
     * Returns a copy with only the blocked recomputation replaced, because records are immutable.
     */
    public AlertEvaluationApplicationOutcome withBlockedRecomputation(
        LatestAlertEvaluation blockedAlert) {
        return new AlertEvaluationApplicationOutcome(
            applied,
            alertStateChanged,
            openedAlertId,
            reporterConfiguration,
            blockedAlert);
    }
}
