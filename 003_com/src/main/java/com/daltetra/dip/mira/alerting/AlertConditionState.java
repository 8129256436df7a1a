/*
 * Models one persisted alert condition as an immutable record whose transitions return new
 * instances with a bumped revision. The constructor enforces a positive revision and ordered
 * timestamps and normalises both to milliseconds. The trigger method moves an armed, untriggered
 * condition to the status matching the alert severity and disarms it with WAITING_FOR_NORMAL.
 * Status maps between condition statuses and triggered-alert severities in both directions.
 */
package com.daltetra.dip.mira.alerting;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;

/**
 * Current alert-condition state persisted by alert evaluation.
 */
public record AlertConditionState(
    @NonNull String id,
    long revision,
    @NonNull AlertConditionKey key,
    @NonNull Status status,
    @NonNull RearmState rearmState,
    @NonNull Instant createdAt,
    @NonNull Instant updatedAt) {

    /**
     * The checks run on the raw instants, and truncating both afterwards cannot reverse their
     * order; for example, .0005 and .0009 both become .000.
     */
    public AlertConditionState {
        Preconditions.checkArgument(revision > 0, "Alert condition revision must be positive");
        Preconditions.checkArgument(!updatedAt.isBefore(createdAt), "Alert condition update timestamp must not precede its creation");
        createdAt = createdAt.truncatedTo(ChronoUnit.MILLIS);
        updatedAt = updatedAt.truncatedTo(ChronoUnit.MILLIS);
    }

    /**
     * UNKNOWN counts as untriggered, so an armed condition in UNKNOWN or NORMAL may trigger.
     */
    public boolean isEligibleForTriggeredAlert() {
        return !status.isTriggered() && rearmState == RearmState.ARMED;
    }

    /**
     * The returned state is WAITING_FOR_NORMAL, so calling trigger again on it fails the
     * eligibility check, while id and createdAt carry over unchanged.
     */
    public AlertConditionState trigger(@NonNull TriggeredAlertSeverity severity, @NonNull Instant triggeredAt) {
        Preconditions.checkArgument(isEligibleForTriggeredAlert(), "Alert condition is not eligible for a triggered alert");
        Preconditions.checkArgument(!triggeredAt.isBefore(updatedAt), "Alert condition trigger timestamp cannot move backwards");
        return new AlertConditionState(id, revision + 1, key, Status.forSeverity(severity), RearmState.WAITING_FOR_NORMAL, createdAt, triggeredAt);
    }

    /**
     * Result of latest alert evaluation.
     */
    public enum Status {
        NORMAL,
        WARNING,
        ERROR,
        UNKNOWN;

        public boolean isTriggered() {
            return this == WARNING || this == ERROR;
        }

        public static Status forSeverity(@NonNull TriggeredAlertSeverity severity) {
            return switch (severity) {
                case WARNING -> WARNING;
                case ERROR -> ERROR;
            };
        }

        /**
         * This is the inverse of forSeverity, and calling it on NORMAL or UNKNOWN throws.
         */
        public TriggeredAlertSeverity triggeredAlertSeverity() {
            return switch (this) {
                case WARNING -> TriggeredAlertSeverity.WARNING;
                case ERROR -> TriggeredAlertSeverity.ERROR;
                case NORMAL, UNKNOWN -> throw new IllegalStateException("Alert condition is not triggered");
            };
        }
    }

    /**
     * Whether automatic triggered alert creation is allowed for this condition.
     */
    public enum RearmState {
        ARMED,
        WAITING_FOR_NORMAL
    }
}
