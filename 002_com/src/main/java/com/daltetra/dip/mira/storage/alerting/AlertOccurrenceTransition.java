/*
 * Works out how one alert evaluation changes the open occurrence. It returns the new occurrence
 * together with the lifecycle action, an optional reason and whether observation came back from
 * UNKNOWN. evaluate first settles a severity: through confirmedSeverity for time-bucketed metric
 * configurations, and through the critical breach count otherwise. A severity opens a new
 * occurrence or updates the open one; no severity with a HEALTHY observation records recovery and
 * may close it; any other status leaves the occurrence as it is. changed tells whether the result
 * carries an action or a restored observation.
 */
package com.daltetra.dip.mira.storage.alerting;

import static java.util.Objects.requireNonNull;

import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.alerting.AlertConfigurationSnapshot.TimeBucketedMetricAlertConfigurationSnapshot;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertLifecycleEvent;
import com.daltetra.dip.mira.alerting.AlertLifecycleEvent.Action;
import com.daltetra.dip.mira.alerting.AlertLifecycleEvent.Reason;
import com.daltetra.dip.mira.alerting.AlertOccurrence;
import com.daltetra.dip.mira.alerting.AlertSeverity;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation.ObservationStatus;
import com.daltetra.dip.mira.datamodel.AlertConfiguration.TimeBucketedMetricEvaluationSettings;

import org.jspecify.annotations.Nullable;

/** Applies one alert evaluation to the persisted occurrence state. */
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
    // Waiting for a healthy observation with nothing open yields an empty transition, and
    // changed() is then false even if the status has just left UNKNOWN.
    if (evaluation.awaitingHealthyObservation() && openAlert == null) {
      return new AlertOccurrenceTransition(null, null, null, false);
    }

    // Restored only when the previous status was exactly UNKNOWN; a null previous status counts as
    // not restored.
    var alertRestored = previousObservedStatus == ObservationStatus.UNKNOWN
        && evaluation.observedStatus() != ObservationStatus.UNKNOWN;
    // Remember the alert's original severity before applying this cycle's observation.
    var activeSeverity = openAlert == null ? null : openAlert.severity();

    AlertSeverity severity;
    if (evidence.configurationSnapshot() instanceof TimeBucketedMetricAlertConfigurationSnapshot metricSnapshot) {
      severity = confirmedSeverity(
          evaluation,
          activeSeverity,
          metricSnapshot.evaluationSettings);
    } else {
      // An existing alert is kept; a new one opens only once the critical breach count reaches its threshold.
      var progress = evaluation.breachProgress();
      // Without breach progress the observed severity is used as is, and null counts throw.
      // Example: 2 critical breaches against a threshold of 3, with nothing open, give no
      // severity.
      var criticalIncidentIsRecorded = progress == null
          || activeSeverity != null
          || requireNonNull(progress.criticalBreachCount())
              >= requireNonNull(progress.criticalBreachCountThreshold());
      severity = criticalIncidentIsRecorded ? evaluation.observedSeverity() : null;
    }

    if (severity != null) {
      if (openAlert == null) {
        var opened = new AlertOccurrence(
            MiraUtils.newId(),
            evaluation.loc(),
            severity,
            evaluation.updatedAt(),
            null,
            null,
            null);
        return new AlertOccurrenceTransition(opened, Action.OPENED, null, alertRestored);
      }
      // Same severity, still active and continuously observed: the occurrence is returned
      // untouched with no action, so changed() is false.
      if (previousObservedStatus != null
          && !alertRestored
          && openAlert.severity() == severity
          && openAlert.recoveredAt() == null) {
        return new AlertOccurrenceTransition(openAlert, null, null, false);
      }
      // SEVERITY_CHANGED needs an active, continuously observed alert. A breach after recovery,
      // after restored observation or with no previous status is BREACHED, even at the same
      // severity.
      var action = previousObservedStatus != null
          && !alertRestored
          && openAlert.recoveredAt() == null
              ? Action.SEVERITY_CHANGED
              : Action.BREACHED;
      return new AlertOccurrenceTransition(openAlert.withActiveBreach(severity), action, null, alertRestored);
    }

    // Statuses other than HEALTHY that have no confirmed severity keep the occurrence. With
    // nothing open the occurrence stays null, yet observationRestored can still be true.
    if (evaluation.observedStatus() != ObservationStatus.HEALTHY || openAlert == null) {
      var action = alertRestored && openAlert != null ? Action.OBSERVATION_RESTORED : null;
      return new AlertOccurrenceTransition(openAlert, action, null, alertRestored);
    }

    // Only the first healthy cycle sets the recovery time; later ones keep it.
    var firstRecovery = openAlert.recoveredAt() == null;
    var recovered = firstRecovery ? openAlert.withRecovery(evaluation.updatedAt()) : openAlert;
    Reason reason = null;
    // Closing needs the auto-close condition and, when acknowledgement is required, an existing
    // acknowledgement.
    if (evaluation.autoCloseConditionMet()
        && (!evidence.configurationSnapshot().requireAcknowledgement
            || recovered.acknowledgedAt() != null)) {
      if (recovered.acknowledgedAt() == null) {
        // Auto-closing an unacknowledged alert acknowledges it at the same time.
        recovered = recovered.withAcknowledgement(evaluation.updatedAt());
        reason = Reason.AUTOMATIC_BACK_TO_NORMAL;
      }
      recovered = recovered.withClosure(evaluation.updatedAt());
      // RECOVERED when recovery and closure happen in the same cycle; AUTO_CLOSED when the alert
      // had already recovered earlier.
      return new AlertOccurrenceTransition(
          recovered,
          firstRecovery ? Action.RECOVERED : Action.AUTO_CLOSED,
          reason,
          alertRestored);
    }
    // Healthy but not closing: RECOVERED on first recovery, otherwise only a restored observation
    // is reported.
    return new AlertOccurrenceTransition(
        recovered,
        firstRecovery
            ? Action.RECOVERED
            : alertRestored ? Action.OBSERVATION_RESTORED : null,
        null,
        alertRestored);
  }

  boolean changed() {
    return action != null || observationRestored;
  }

  /**
   * Counts are required even when nothing was observed, because they are checked before the null
   * severity. Critical wins once its consecutive count is met. An already critical alert follows
   * the observed severity, so it can drop to WARNING without the warning count, and WARNING stays
   * once reached. Example: critical threshold 3, critical count 2, warning count 1, warning
   * threshold 2 and nothing active give null.
   */
  static @Nullable AlertSeverity confirmedSeverity(
      LatestAlertEvaluation evaluation,
      @Nullable AlertSeverity activeSeverity,
      TimeBucketedMetricEvaluationSettings settings
  ) {
    var progress = requireNonNull(
        evaluation.breachProgress(),
        "Metric breach progress must be calculated from source observations");
    var warningCount = requireNonNull(
        progress.warningBreachCount(),
        "Warning breach count must be calculated from source observations");
    var criticalCount = requireNonNull(
        progress.criticalBreachCount(),
        "Critical breach count must be calculated from source observations");
    if (evaluation.observedSeverity() == null) {
      // No breach observed in this cycle.
      return null;
    }
    if (settings.detectionPolicy.isCriticalEnabled()
        && criticalCount >= settings.criticalConsecutiveBreaches()) {
      return AlertSeverity.CRITICAL;
    }
    if (activeSeverity == AlertSeverity.CRITICAL) {
      return evaluation.observedSeverity();
    }
    if ((settings.detectionPolicy.isWarningEnabled()
            && warningCount >= settings.warningConsecutiveBreaches())
        || activeSeverity == AlertSeverity.WARNING) {
      return AlertSeverity.WARNING;
    }
    return null;
  }
}
