/*
 * Records one step in an alert occurrence's lifecycle: what happened, why, who did it, the
 * resulting state, and, for observation-driven actions, the evaluation evidence behind it. The
 * compact constructor ties the presence of evidence to the action through
 * Action.requiresEvaluationEvidence().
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

public record AlertLifecycleEvent(
        @NonNull String id,
        @NonNull String occurrenceId,
        @NonNull Instant timestamp,
        @NonNull Action action,
        @Nullable Reason reason,
        @NonNull AlertLifecycleActor actor,
        @NonNull AlertStateSnapshot stateSnapshot,
        @Nullable AlertEvaluationEvidence evaluationEvidence) {

    public AlertLifecycleEvent {
        Objects.requireNonNull(occurrenceId, "A lifecycle event must belong to an alert occurrence");
        // Evidence must be present exactly when the action requires it. OPENED with null evidence
        // and ACKNOWLEDGED with evidence both throw IllegalArgumentException, and a null action
        // throws NullPointerException first.
        Preconditions.checkArgument(
                action.requiresEvaluationEvidence() == (evaluationEvidence != null),
                "Evaluation evidence must be present exactly for observation-driven lifecycle events");
        // Truncated to milliseconds like the evidence timestamps; a null timestamp throws
        // NullPointerException here.
        timestamp = timestamp.truncatedTo(ChronoUnit.MILLIS);
    }

    @UIModel
    @PartOfPublicAPI
    public enum Action {
        OPENED(true),
        INVALIDATED(false),
        BREACHED(true),
        SEVERITY_CHANGED(true),
        RECOVERED(true),
        AUTO_CLOSED(true),
        BECAME_UNKNOWN(false),
        OBSERVATION_RESTORED(true),
        ACKNOWLEDGED(false),
        UNACKNOWLEDGED(false),
        CLOSED(false),
        REPORTER_SUCCEEDED(false),
        REPORTER_FAILED(false);

        /**
         * Fixed per constant. Six of the thirteen actions need evidence: OPENED, BREACHED,
         * SEVERITY_CHANGED, RECOVERED, AUTO_CLOSED and OBSERVATION_RESTORED.
         */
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
