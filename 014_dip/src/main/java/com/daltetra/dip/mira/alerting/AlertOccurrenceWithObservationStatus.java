/*
 * Pairs an alert occurrence with the status of its latest observation, plus the reason when that
 * status is UNKNOWN.
 */
package com.daltetra.dip.mira.alerting;

import com.google.common.base.Preconditions;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record AlertOccurrenceWithObservationStatus(
    @NonNull AlertOccurrence occurrence,
    LatestAlertEvaluation.@NonNull ObservationStatus observedStatus,
    LatestAlertEvaluation.@Nullable UnknownReason unknownReason)
{
    public AlertOccurrenceWithObservationStatus
    {
        // Comparing the two booleans demands a reason exactly for UNKNOWN: UNKNOWN with a null
        // reason, or any other status with a reason, throws.
        Preconditions.checkArgument(
            (observedStatus == LatestAlertEvaluation.ObservationStatus.UNKNOWN)
                == (unknownReason != null),
            "An unavailable evaluation must have a reason, and available evaluations must not have one"
        );
    }
}
