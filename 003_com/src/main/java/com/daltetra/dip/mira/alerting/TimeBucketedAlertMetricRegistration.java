/*
 * Describes one alertable metric: its id, bucket granularity, the rule it feeds, the origin
 * dimension separating rules that share a rule id, an optional unit, and a label for where values
 * come from.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.TimeBucketGranularity;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record TimeBucketedAlertMetricRegistration(@NonNull String metricId,
                                                  @NonNull TimeBucketGranularity granularity,
                                                  @NonNull String ruleId,
                                                  @NonNull AlertOriginDimension originDimension,
                                                  @Nullable String unit,
                                                  @NonNull String valueSource) {}
