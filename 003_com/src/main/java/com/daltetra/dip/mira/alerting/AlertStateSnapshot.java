package com.daltetra.dip.mira.alerting;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Complete state produced by an alerting history item.
 *
 * <p>A triggered-alert snapshot is present when the action opens or closes a triggered alert. Records must carry at
 * least one changed item. When a triggered condition and a triggered alert are both present, the condition status
 * must match the alert severity.</p>
 */
public record AlertStateSnapshot(
    @Nullable ConditionSnapshot condition,
    @Nullable TriggeredAlertSnapshot triggeredAlert) {

    public AlertStateSnapshot {
        // An empty snapshot is rejected, whatever the action.
        Preconditions.checkArgument(
            condition != null || triggeredAlert != null,
            "An alert history item must change a condition or triggered alert"
        );

        // Severity must match only when the condition is triggered. A NORMAL or UNKNOWN condition
        // may be paired with any triggered alert, for example when closing one.
        if (condition != null && condition.status().isTriggered() && triggeredAlert != null) {
            Preconditions.checkArgument(
                condition.status() == AlertConditionState.Status.forSeverity(triggeredAlert.severity()),
                "Alert condition status and triggered alert severity must match"
            );
        }
    }

    public static AlertStateSnapshot condition(@NonNull AlertConditionState condition) {
        return new AlertStateSnapshot(ConditionSnapshot.from(condition), null);
    }

    public static AlertStateSnapshot conditionAndTriggeredAlert(
            @NonNull AlertConditionState condition,
            @NonNull TriggeredAlert triggeredAlert
    ) {
        return new AlertStateSnapshot(ConditionSnapshot.from(condition), TriggeredAlertSnapshot.from(triggeredAlert));
    }

    /**
     * Builds a snapshot whose triggered alert opens at the condition's last update, with the condition's severity.
     * The condition must be triggered.
     */
    public static AlertStateSnapshot conditionAndOpening(@NonNull AlertConditionState condition) {
        // Revision 1 with no closure describes a newly opened alert. A condition that is not
        // WARNING or ERROR makes triggeredAlertSeverity throw.
        return new AlertStateSnapshot(
            ConditionSnapshot.from(condition),
            new TriggeredAlertSnapshot(
                1L,
                condition.status().triggeredAlertSeverity(),
                condition.updatedAt(),
                null
            )
        );
    }

    /**
     * Condition details required to audit the current domain state.
     */
    public record ConditionSnapshot(
        long revision,
        AlertConditionState.@NonNull Status status,
        AlertConditionState.@NonNull RearmState rearmState) {

        /**
         * Copies only revision, status and rearm state; the ID, key and timestamps are not kept.
         */
        private static ConditionSnapshot from(AlertConditionState condition) {
            return new ConditionSnapshot(condition.revision(), condition.status(), condition.rearmState());
        }
    }

    /**
     * Triggered-alert change persisted by this history item.
     */
    public record TriggeredAlertSnapshot(
        long revision,
        @NonNull TriggeredAlertSeverity severity,
        @NonNull Instant openedAt,
        @Nullable Instant closedAt) {

        public TriggeredAlertSnapshot {
            Preconditions.checkArgument(revision > 0, "Changed triggered alert revision must be positive");
            // A closure at the same instant as the opening is allowed.
            Preconditions.checkArgument(
                closedAt == null || !closedAt.isBefore(openedAt),
                "Changed triggered alert closure must not precede its opening"
            );
            // The check above runs on full precision, and truncating both keeps their order.
            openedAt = openedAt.truncatedTo(ChronoUnit.MILLIS);
            if (closedAt != null) {
                closedAt = closedAt.truncatedTo(ChronoUnit.MILLIS);
            }
        }

        public TriggeredAlertState state() {
            // The alert is OPEN exactly when closedAt is null.
            return closedAt == null ? TriggeredAlertState.OPEN : TriggeredAlertState.CLOSED;
        }

        private static TriggeredAlertSnapshot from(TriggeredAlert triggeredAlert) {
            return new TriggeredAlertSnapshot(
                triggeredAlert.revision(),
                triggeredAlert.severity(),
                triggeredAlert.openedAt(),
                triggeredAlert.closedAt()
            );
        }
    }
}
