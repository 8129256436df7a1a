/*
 * Decides how one evaluation result changes the open alert occurrence for a location. evaluate
 * first settles a severity, then picks exactly one path: open a new occurrence, keep or update a
 * breaching one, record recovery and possibly auto-close, or leave the occurrence as is. The
 * returned record carries the resulting occurrence, the lifecycle action and reason to log, and
 * whether observation came back from UNKNOWN; changed() tells the caller whether anything needs
 * persisting.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.mira.alerting.AlertConfigurationSnapshot;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertLifecycleEvent;
import com.daltetra.dip.mira.alerting.AlertOccurrence;
import com.daltetra.dip.mira.alerting.AlertSeverity;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A null action means no lifecycle event should be emitted; occurrence is null only when no alert
 * is open and none is opened.
 */
record AlertOccurrenceTransition(
    @Nullable AlertOccurrence occurrence,
    AlertLifecycleEvent.@Nullable Action action,
    AlertLifecycleEvent.@Nullable Reason reason,
    boolean observationRestored
) {
    static AlertOccurrenceTransition evaluate(
        LatestAlertEvaluation evaluation,
        AlertEvaluationEvidence evidence,
        @Nullable AlertOccurrence openAlert,
        LatestAlertEvaluation.@Nullable ObservationStatus previousObservedStatus
    ) {
        // While waiting for a healthy observation, nothing is opened; an already open alert still
        // goes through the normal path.
        if (evaluation.awaitingHealthyObservation() && openAlert == null) {
            return new AlertOccurrenceTransition(null, null, null, false);
        }
        // True only on a move out of UNKNOWN; a null previous status, meaning no prior evaluation,
        // never counts as a restoration.
        boolean observationRestored = previousObservedStatus == LatestAlertEvaluation.ObservationStatus.UNKNOWN
                && evaluation.observedStatus() != LatestAlertEvaluation.ObservationStatus.UNKNOWN;
        AlertSeverity activeSeverity = openAlert == null ? null : openAlert.severity();
        AlertSeverity severity;
        // Time-bucketed metric configurations confirm severity through consecutive-breach counts;
        // every other configuration uses only the critical-count gate below.
        if (evidence.configurationSnapshot() instanceof AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot snapshot) {
            severity = confirmedSeverity(evaluation, activeSeverity, snapshot.evaluationSettings);
        } else {
            LatestAlertEvaluation.BreachProgress progress = evaluation.breachProgress();
            // A new alert opens only when no progress is tracked, an alert is already active, or
            // the critical count has reached its threshold; for example, a count of 2 against a
            // threshold of 3 with no open alert gives a null severity. Missing counts make
            // requireNonNull throw.
            boolean canOpenOrKeepAlert = progress == null
                || activeSeverity != null
                || Objects.requireNonNull(progress.criticalBreachCount()) >= Objects.requireNonNull(progress.criticalBreachCountThreshold());
            severity = canOpenOrKeepAlert ? evaluation.observedSeverity() : null;
        }

        if (severity != null) {
            if (openAlert == null) {
                // A new occurrence gets a random id and starts at the evaluation time, with its
                // remaining lifecycle timestamps unset.
                AlertOccurrence opened = new AlertOccurrence(
                    UUID.randomUUID().toString(),
                    evaluation.loc(),
                    severity,
                    evaluation.updatedAt(),
                    null,
                    null,
                    null
                );
                return new AlertOccurrenceTransition(opened, AlertLifecycleEvent.Action.OPENED, null, observationRestored);
            }
            // If the same severity continues on an occurrence that has not recovered, there is no
            // event, provided the status had been seen before and was not just restored.
            if (previousObservedStatus != null && !observationRestored
                && openAlert.severity() == severity && openAlert.recoveredAt() == null) {
                return new AlertOccurrenceTransition(openAlert, null, null, false);
            }
            // SEVERITY_CHANGED covers a level change during an uninterrupted breach; BREACHED
            // covers a breach after recovery, on the first evaluation, or right after observation
            // is restored.
            AlertLifecycleEvent.Action action = previousObservedStatus != null && !observationRestored && openAlert.recoveredAt() == null
                ? AlertLifecycleEvent.Action.SEVERITY_CHANGED
                : AlertLifecycleEvent.Action.BREACHED;
            return new AlertOccurrenceTransition(openAlert.withActiveBreach(severity), action, null, observationRestored);
        }

        if (evaluation.observedStatus() == LatestAlertEvaluation.ObservationStatus.HEALTHY && openAlert != null) {
            boolean newlyRecovered = openAlert.recoveredAt() == null;
            AlertOccurrence recovered = newlyRecovered ? openAlert.withRecovery(evaluation.updatedAt()) : openAlert;
            AlertLifecycleEvent.Reason reason = null;
            // Auto-close needs its condition met and either no acknowledgement requirement or an
            // existing acknowledgement; an automatic acknowledgement with reason
            // AUTOMATIC_BACK_TO_NORMAL is added only when none exists.
            if (evaluation.autoCloseConditionMet()
                && (!evidence.configurationSnapshot().requireAcknowledgement || recovered.acknowledgedAt() != null)) {
                if (recovered.acknowledgedAt() == null) {
                    recovered = recovered.withAcknowledgement(evaluation.updatedAt());
                    reason = AlertLifecycleEvent.Reason.AUTOMATIC_BACK_TO_NORMAL;
                }
                recovered = recovered.withClosure(evaluation.updatedAt());
                return new AlertOccurrenceTransition(
                    recovered,
                    newlyRecovered ? AlertLifecycleEvent.Action.RECOVERED : AlertLifecycleEvent.Action.AUTO_CLOSED,
                    reason,
                    observationRestored
                );
            }
            return new AlertOccurrenceTransition(
                recovered,
                newlyRecovered
                    ? AlertLifecycleEvent.Action.RECOVERED
                    : observationRestored ? AlertLifecycleEvent.Action.OBSERVATION_RESTORED : null,
                null,
                observationRestored
            );
        }

        // Reached when the status is not HEALTHY with no severity, or when HEALTHY has no open
        // alert; the occurrence stays unchanged.
        AlertLifecycleEvent.Action action = observationRestored && openAlert != null ? AlertLifecycleEvent.Action.OBSERVATION_RESTORED : null;
        return new AlertOccurrenceTransition(openAlert, action, null, observationRestored);
    }

    /**
     * A restoration with no action, for example with no open alert, still counts as a change so
     * the new status gets saved.
     */
    boolean changed() {
        return action != null || observationRestored;
    }

    /**
     * The counts are required before the null-severity check, so missing counts throw even when
     * nothing was observed. Critical wins once it is enabled and confirmed. An active critical
     * alert takes the observed severity without confirmation, which can lower it to WARNING.
     * Warning needs confirmation unless an alert is already at warning. For example, with an
     * active WARNING, an observed CRITICAL and a critical count of 1 against a threshold of 2, the
     * result is WARNING.
     */
    static @Nullable AlertSeverity confirmedSeverity(
        LatestAlertEvaluation evaluation,
        @Nullable AlertSeverity activeSeverity,
        AlertConfiguration.TimeBucketedMetricEvaluationSettings settings
    ) {
        LatestAlertEvaluation.BreachProgress progress = Objects.requireNonNull(
            evaluation.breachProgress(),
            "Metric breach progress must be calculated from source observations"
        );
        int warningCount = Objects.requireNonNull(
            progress.warningBreachCount(),
            "Warning breach count must be calculated from source observations"
        );
        int criticalCount = Objects.requireNonNull(
            progress.criticalBreachCount(),
            "Critical breach count must be calculated from source observations"
        );
        if (evaluation.observedSeverity() == null) {
            return null;
        }
        if (settings.detectionPolicy.isCriticalEnabled() && criticalCount >= settings.criticalConsecutiveBreaches()) {
            return AlertSeverity.CRITICAL;
        }
        if (activeSeverity == AlertSeverity.CRITICAL) {
            return evaluation.observedSeverity();
        }
        if ((settings.detectionPolicy.isWarningEnabled() && warningCount >= settings.warningConsecutiveBreaches())
            || activeSeverity == AlertSeverity.WARNING) {
            return AlertSeverity.WARNING;
        }
        return null;
    }

}
