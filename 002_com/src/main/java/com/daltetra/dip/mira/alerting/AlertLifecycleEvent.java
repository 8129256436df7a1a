/*
 * Records one entry in the history of an alert occurrence: what happened, why, who did it, and the
 * resulting state. The compact constructor requires evaluation evidence for exactly those actions
 * whose flag marks them as observation-driven, and forbids it on all others. The timestamp is also
 * truncated to milliseconds.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * One auditable fact in an alert occurrence history.
 *
 * <p>An event whose meaning depends on freshly observed metrics carries the complete evaluation
 * evidence. A configuration-driven event is complete with its action, reason, actor, and snapshot.
 */
public record AlertLifecycleEvent(
    @NonNull String id,
    @NonNull String occurrenceId,
    @NonNull Instant timestamp,
    @NonNull Action action,
    @Nullable Reason reason,
    @NonNull AlertLifecycleActor actor,
    @NonNull AlertStateSnapshot stateSnapshot,
    @Nullable AlertEvaluationEvidence evaluationEvidence
) {
    public AlertLifecycleEvent {
        // Only occurrenceId gets an explicit message; a null action or timestamp throws
        // NullPointerException in the lines below instead.
        Objects.requireNonNull(occurrenceId, "A lifecycle event must belong to an alert occurrence");
        // Evidence must be present exactly when the action requires it; for example, OPENED with
        // null evidence and ACKNOWLEDGED with evidence both throw IllegalArgumentException.
        Preconditions.checkArgument(
            action.requiresEvaluationEvidence() == (evaluationEvidence != null),
            "Evaluation evidence must be present exactly for observation-driven lifecycle events"
        );
        // Truncation keeps the stored timestamp at millisecond precision; for example,
        // 10:00:00.123456 becomes 10:00:00.123.
        timestamp = timestamp.truncatedTo(ChronoUnit.MILLIS);
    }

    @UIModel
    @PartOfPublicAPI
    public enum Action {
        /**
         * Each constant's flag says whether an event with this action must carry evaluation
         * evidence; true marks actions driven by a fresh observation.
         */
        OPENED(true),
        INVALIDATED(false),
        BREACHED(true),
        SEVERITY_CHANGED(true),
        RECOVERED(true),
        AUTO_CLOSED(true),
        /**
         * Configuration, acknowledgement, closure and reporter actions are false and must not
         * carry evidence.
         */
        BECAME_UNKNOWN(false),
        OBSERVATION_RESTORED(true),
        ACKNOWLEDGED(false),
        UNACKNOWLEDGED(false),
        CLOSED(false),
        REPORTER_SUCCEEDED(false),
        REPORTER_FAILED(false),
        REPORTER_SKIPPED(false);

        private final boolean requiresEvaluationEvidence;

        Action(boolean requiresEvaluationEvidence) {
            this.requiresEvaluationEvidence = requiresEvaluationEvidence;
        }

        public boolean requiresEvaluationEvidence() {
            return requiresEvaluationEvidence;
        }
    }

    @UIModel
    @PartOfPublicAPI
    public enum Reason {
        AUTOMATIC_BACK_TO_NORMAL,
        MANUAL_CLOSURE,
        CONFIGURATION_DISABLED,
        CONFIGURATION_DELETED,
        TARGET_INACTIVE,
        TARGET_DELETED,
        TIMEZONE_CHANGED
    }
}
