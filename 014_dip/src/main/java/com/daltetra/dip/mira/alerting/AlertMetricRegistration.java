/*
 * A plain record pairing a metric ID with an optional unit and an observation source, with no
 * validation.
 */
package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record AlertMetricRegistration(
        @NonNull String metricId,
        @Nullable String unit,
        @NonNull String observationSource) {}
