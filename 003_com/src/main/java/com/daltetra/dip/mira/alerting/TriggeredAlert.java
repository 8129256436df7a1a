/*
 * Records one alert instance for a condition with positive generation and revision counters and a
 * severity; it is open while closedAt is null and closed otherwise. The constructor checks that
 * closure does not precede opening, then truncates both times to milliseconds.
 */
package com.daltetra.dip.mira.alerting;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record TriggeredAlert(@NonNull String id,
                             @NonNull String conditionId,
                             long generation,
                             long revision,
                             @NonNull TriggeredAlertSeverity severity,
                             @NonNull Instant openedAt,
                             @Nullable Instant closedAt) {
    /**
     * 1 is the smallest revision the constructor accepts.
     */
    public static final long INITIAL_REVISION = 1L;

    public TriggeredAlert {
        Preconditions.checkArgument(generation > 0, "Triggered alert generation must be positive");
        Preconditions.checkArgument(revision > 0, "Triggered alert revision must be positive");
        if (closedAt != null) {
            // Compared before truncation; since truncating to milliseconds keeps order, a closure
            // that passes here cannot precede the opening afterwards.
            Preconditions.checkArgument(!closedAt.isBefore(openedAt),
                "Triggered alert closure must not precede its opening");
            closedAt = closedAt.truncatedTo(ChronoUnit.MILLIS);
        }
        openedAt = openedAt.truncatedTo(ChronoUnit.MILLIS);
    }

    public TriggeredAlertState state() {
        return closedAt == null ? TriggeredAlertState.OPEN : TriggeredAlertState.CLOSED;
    }
}
