/*
 * Pairs computed monitoring statuses with time-bucketed observations keyed by string; the
 * observation map is defensively copied and frozen at construction.
 */
package com.daltetra.dip.mira;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public record MiraAgentMonitoringSnapshot(
    MiraAgentMonitoringStatusService.@NonNull MonitoringStatuses statuses,
    @NonNull Map<String, TimeBucketedMonitoringObservation> timeBucketedObservations
) {
    public MiraAgentMonitoringSnapshot {
        // Copying into a LinkedHashMap keeps the caller's iteration order. Later changes to the
        // caller's map are not seen, and the stored map rejects modification.
        timeBucketedObservations = Collections.unmodifiableMap(new LinkedHashMap<>(timeBucketedObservations));
    }
}
