/*
 * Immutable result of one monitoring pass: observations by id, the exceptions raised, and the ids
 * of metrics that failed.
 */
package com.daltetra.dip.mira;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public record MiraAgentMonitoringSnapshot(
        @NonNull Map<String, MonitoringObservation> observations,
        @NonNull List<Exception> failures,
        @NonNull Set<String> failedMetricIds
) {
    /**
     * Copies every input; the LinkedHashMap copy keeps the caller's order, and List.copyOf and
     * Set.copyOf reject null elements.
     */
    public MiraAgentMonitoringSnapshot {
        observations = Collections.unmodifiableMap(new LinkedHashMap<>(observations));
        failures = List.copyOf(failures);
        failedMetricIds = Set.copyOf(failedMetricIds);
    }
}
