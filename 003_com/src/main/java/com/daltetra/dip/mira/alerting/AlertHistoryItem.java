/*
 * Immutable history entry whose constructor ties its optional fields to the snapshot and origin
 * and truncates the timestamp to milliseconds.
 */
package com.daltetra.dip.mira.alerting;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Immutable alerting history entry.
 *
 * <p>An item records a normalized action and a state snapshot. Only evaluation-origin items carry evaluation evidence.</p>
 */
public record AlertHistoryItem(
    @NonNull String id,
    @NonNull String conditionId,
    @Nullable String triggeredAlertId,
    @NonNull Instant timestamp,
    @NonNull String action,
    @NonNull Origin origin,
    @NonNull AlertHistoryActor actor,
    @NonNull AlertStateSnapshot stateSnapshot,
    @Nullable AlertEvaluationEvidence evaluationEvidence,
    @Nullable String details) {

    public AlertHistoryItem {
        // A snapshot that carries a triggered alert needs the alert's ID, while a condition-only
        // snapshot may still have one.
        Preconditions.checkArgument(
            stateSnapshot.triggeredAlert() == null || triggeredAlertId != null,
            "A triggered-alert state snapshot requires a triggered alert ID"
        );
        var evaluationDriven = origin == Origin.EVALUATION;
        var hasEvaluationEvidence = evaluationEvidence != null;
        // The check runs both ways: EVALUATION items must have evidence and ACTION items must not,
        // so an ACTION item with evidence is rejected.
        Preconditions.checkArgument(
            evaluationDriven == hasEvaluationEvidence,
            "Only evaluation history items must carry evaluation evidence"
        );
        // The timestamp is truncated only after both checks pass.
        timestamp = timestamp.truncatedTo(ChronoUnit.MILLIS);
    }

    public enum Origin {
        EVALUATION,
        ACTION
    }
}
