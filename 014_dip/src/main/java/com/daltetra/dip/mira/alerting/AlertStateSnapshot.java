/*
 * Captures the latest evaluation's observed status and unknown reason together with an
 * occurrence's severity and open-or-closed state. The constructor enforces the same status-reason
 * rule as AlertOccurrenceWithObservationStatus, and capture() is the shortcut that reads all four
 * values from an evaluation and an occurrence.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public record AlertStateSnapshot(
    LatestAlertEvaluation.@NonNull ObservationStatus observedStatus,
    LatestAlertEvaluation.@Nullable UnknownReason unknownReason,
    @NonNull AlertSeverity occurrenceSeverity,
    @NonNull AlertOccurrenceState occurrenceState)
{
    /**
     * The three non-reason components must be non-null, and the reason must be present exactly
     * when the status is UNKNOWN, so UNKNOWN without a reason throws.
     */
    public AlertStateSnapshot
    {
        Objects.requireNonNull(observedStatus, "Observed status is required");
        Objects.requireNonNull(occurrenceSeverity, "Occurrence severity is required");
        Objects.requireNonNull(occurrenceState, "Occurrence state is required");
        Preconditions.checkArgument(
            (observedStatus == LatestAlertEvaluation.ObservationStatus.UNKNOWN)
                == (unknownReason != null),
            "An unknown evaluation must have a reason, and other statuses must not have one"
        );
    }

    /**
     * Copies values from both arguments without checking that they belong together; an evaluation
     * whose status and reason disagree throws here through the constructor.
     */
    public static AlertStateSnapshot capture(
        @NonNull LatestAlertEvaluation evaluation,
        @NonNull AlertOccurrence occurrence)
    {
        return new AlertStateSnapshot(
            evaluation.observedStatus(),
            evaluation.unknownReason(),
            occurrence.severity(),
            occurrence.state()
        );
    }
}
