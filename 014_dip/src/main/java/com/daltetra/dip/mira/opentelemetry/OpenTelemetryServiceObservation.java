/*
 * Records which provider and model ids were seen for one OpenTelemetry service.
 */
package com.daltetra.dip.mira.opentelemetry;

import java.util.Set;

import org.jspecify.annotations.NonNull;

public record OpenTelemetryServiceObservation(
        @NonNull String serviceName,
        @NonNull Set<String> providerIds,
        @NonNull Set<String> modelIds) {
    /**
     * Set.copyOf stores unmodifiable copies and throws on null elements.
     */
    public OpenTelemetryServiceObservation {
        providerIds = Set.copyOf(providerIds);
        modelIds = Set.copyOf(modelIds);
    }
}
