/*
 * Models one alert occurrence as an immutable record whose lifecycle advances only by building new
 * copies. The compact constructor is the single gate every copy passes through: it rejects
 * recovery, acknowledgement or closure times that precede the opening, rejects a closure earlier
 * than recovery or acknowledgement, and truncates all timestamps to milliseconds. The with*
 * methods refuse to act on a closed occurrence and carry the AI analysis forward unchanged.
 * state() reports OPEN or CLOSED from closedAt alone.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.alerting.ai.AIAlertAnalysis;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record AlertOccurrence(
    @NonNull String id,
    @NonNull ResolvedAlertLoc loc,
    @NonNull AlertSeverity severity,
    @NonNull Instant openedAt,
    @Nullable Instant recoveredAt,
    @Nullable Instant acknowledgedAt,
    @Nullable Instant closedAt,
    @Nullable AIAlertAnalysis aiAnalysis)
{
    /**
     * Builds an occurrence with no AI analysis; the null goes through the same validation and
     * truncation as any other construction.
     */
    public AlertOccurrence(
        String id,
        ResolvedAlertLoc loc,
        AlertSeverity severity,
        Instant openedAt,
        @Nullable Instant recoveredAt,
        @Nullable Instant acknowledgedAt,
        @Nullable Instant closedAt)
    {
        this(
            id,
            loc,
            severity,
            openedAt,
            recoveredAt,
            acknowledgedAt,
            closedAt,
            null
        );
    }

    /**
     * Comparisons run on the untruncated values and only afterwards are timestamps cut to
     * milliseconds, so a recoveredAt of 10:00:00.0005 against an openedAt of 10:00:00.0009 is
     * rejected even though both would truncate to 10:00:00.000. A null openedAt fails with a
     * NullPointerException, at the latest at the truncation below.
     */
    public AlertOccurrence
    {
        checkTimestampNotBeforeOpening(recoveredAt, openedAt, "recovery");
        checkTimestampNotBeforeOpening(acknowledgedAt, openedAt, "acknowledgement");
        // Closure must come at or after each of the other timestamps that are set, while recovery
        // and acknowledgement are not ordered against each other, so acknowledging before or after
        // recovery both pass.
        if (closedAt != null) {
            Preconditions.checkArgument(
                !closedAt.isBefore(openedAt),
                "Alert occurrence closure must not precede its opening"
            );
            Preconditions.checkArgument(
                recoveredAt == null || !closedAt.isBefore(recoveredAt),
                "Alert occurrence closure must not precede its recovery"
            );
            Preconditions.checkArgument(
                acknowledgedAt == null || !closedAt.isBefore(acknowledgedAt),
                "Alert occurrence closure must not precede its acknowledgement"
            );
            closedAt = closedAt.truncatedTo(ChronoUnit.MILLIS);
        }

        // Reassigning compact-constructor parameters changes what the record stores, so instants
        // that differ only below a millisecond end up as equal components.
        openedAt = openedAt.truncatedTo(ChronoUnit.MILLIS);
        recoveredAt = truncate(recoveredAt);
        acknowledgedAt = truncate(acknowledgedAt);
    }

    /**
     * Starts a new breach on a still-open occurrence: severity is replaced and recoveredAt
     * cleared, while acknowledgement and analysis are kept, so an earlier acknowledgement survives
     * the new breach.
     */
    public AlertOccurrence withActiveBreach(@NonNull AlertSeverity newSeverity) {
        Preconditions.checkArgument(
            this.closedAt == null,
            "A closed alert occurrence cannot breach again"
        );
        return new AlertOccurrence(
            this.id,
            this.loc,
            newSeverity,
            this.openedAt,
            null,
            this.acknowledgedAt,
            null,
            aiAnalysis
        );
    }

    /**
     * Overwrites any earlier recovery time without comparing against it; only the constructor's
     * check against openedAt applies.
     */
    public AlertOccurrence withRecovery(@NonNull Instant recoveredAt) {
        Preconditions.checkArgument(
            this.closedAt == null,
            "A closed alert occurrence cannot recover again"
        );
        return new AlertOccurrence(
            this.id,
            this.loc,
            this.severity,
            this.openedAt,
            recoveredAt,
            this.acknowledgedAt,
            null,
            aiAnalysis
        );
    }

    /**
     * A second acknowledgement throws even while the occurrence is open; withoutAcknowledgement
     * must run first to allow another one.
     */
    public AlertOccurrence withAcknowledgement(@NonNull Instant acknowledgedAt) {
        Preconditions.checkArgument(
            this.closedAt == null,
            "A closed alert occurrence cannot be acknowledged"
        );
        Preconditions.checkArgument(
            this.acknowledgedAt == null,
            "An alert occurrence cannot be acknowledged more than once"
        );
        return new AlertOccurrence(
            this.id,
            this.loc,
            this.severity,
            this.openedAt,
            this.recoveredAt,
            acknowledgedAt,
            null,
            aiAnalysis
        );
    }

    /**
     * Clears acknowledgement whether or not one was set, so on an unacknowledged occurrence it
     * returns an equal copy.
     */
    public AlertOccurrence withoutAcknowledgement() {
        Preconditions.checkArgument(
            this.closedAt == null,
            "A closed alert occurrence cannot be unacknowledged"
        );

        return new AlertOccurrence(
            this.id,
            this.loc,
            this.severity,
            this.openedAt,
            this.recoveredAt,
            null,
            null,
            aiAnalysis
        );
    }

    /**
     * After this, every with* method throws; the constructor rejects a closure earlier than
     * opening, recovery or acknowledgement.
     */
    public AlertOccurrence withClosure(@NonNull Instant closedAt) {
        Preconditions.checkArgument(
            this.closedAt == null,
            "A closed alert occurrence cannot be closed again"
        );
        return new AlertOccurrence(
            this.id,
            this.loc,
            this.severity,
            this.openedAt,
            this.recoveredAt,
            this.acknowledgedAt,
            closedAt,
            aiAnalysis
        );
    }

    /**
     * Produces the same copy as withClosure for the same instant, under the same single-closure
     * rule.
     */
    public AlertOccurrence withEvaluationStopped(@NonNull Instant closedAt) {
        Preconditions.checkArgument(
            this.closedAt == null,
            "A closed alert occurrence cannot be closed again"
        );

        return new AlertOccurrence(
            this.id,
            this.loc,
            this.severity,
            this.openedAt,
            this.recoveredAt,
            this.acknowledgedAt,
            closedAt,
            aiAnalysis
        );
    }

    /**
     * Depends only on closedAt, so a recovered but unclosed occurrence still reports OPEN.
     */
    public AlertOccurrenceState state() {
        return closedAt == null
            ? AlertOccurrenceState.OPEN
            : AlertOccurrenceState.CLOSED;
    }

    /**
     * A null timestamp passes, since an event that has not happened has nothing to order.
     */
    private static void checkTimestampNotBeforeOpening(
        @Nullable Instant timestamp,
        Instant openedAt,
        String eventName)
    {
        Preconditions.checkArgument(
            timestamp == null || !timestamp.isBefore(openedAt),
            "Alert occurrence " + eventName + " must not precede its opening"
        );
    }

    /**
     * Null-preserving millisecond truncation for the optional timestamps.
     */
    private static @Nullable Instant truncate(@Nullable Instant timestamp) {
        return timestamp == null
            ? null
            : timestamp.truncatedTo(ChronoUnit.MILLIS);
    }
}
