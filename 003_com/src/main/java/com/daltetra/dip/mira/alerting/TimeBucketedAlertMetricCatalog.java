/*
 * Defines the fixed list of built-in daily metric registrations and a factory for business KPI
 * registrations. Each built-in metric gets its own rule id, "monitoring-threshold/" followed by
 * its metric id, and no origin dimension. All business KPIs share one rule id and are told apart
 * by their origin dimension. Business KPI metric ids are the KPI id with a "business." prefix.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.TimeBucketGranularity;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Built-in daily metric registry for time-bucketed alert evaluation.
 */
public final class TimeBucketedAlertMetricCatalog {
    /**
     * For example a KPI id "revenue" becomes the metric id "business.revenue".
     */
    private static final String BUSINESS_KPI_METRIC_PREFIX = "business.";
    /**
     * Shared by all KPIs; their condition keys and revision hashes still differ because the origin
     * dimension and the KPI-specific fields are part of them.
     */
    private static final String BUSINESS_KPI_RULE_ID = "monitoring-threshold/business-kpi";

    /**
     * Also exposed on its own and placed first in the built-in list.
     */
    public static final TimeBucketedAlertMetricRegistration UPTIME = daily(
        "operational.uptime_pct",
        "percent",
        "MIRA uptime tests");

    /**
     * Immutable, and its order sets the order in which built-in rules are resolved; every entry is
     * daily and has no origin dimension.
     */
    public static final List<TimeBucketedAlertMetricRegistration> BUILT_IN_DAILY_METRICS = List.of(
        UPTIME,
        daily("operational.interaction.queries", "count", "MIRA interaction logs"),
        daily("operational.interaction.errors", "count", "MIRA interaction logs"),
        daily("operational.interaction.error_rate_pct", "percent", "MIRA interaction logs"),
        daily("operational.interaction.avg_latency_ms", "milliseconds", "MIRA interaction logs"),
        daily("operational.interaction.p95_latency_ms", "milliseconds", "MIRA interaction logs"),
        daily("operational.platform.queries", "count", "MIRA platform operational metrics"),
        daily("operational.platform.errors", "count", "MIRA platform operational metrics"),
        daily("operational.platform.error_rate_pct", "percent", "MIRA platform operational metrics"),
        daily("operational.platform.avg_latency_ms", "milliseconds", "MIRA platform operational metrics"),
        daily("operational.platform.p95_latency_ms", "milliseconds", "MIRA platform operational metrics"),
        daily("operational.input_tokens", "tokens", "MIRA interaction logs"),
        daily("operational.output_tokens", "tokens", "MIRA interaction logs"),
        daily("operational.total_tokens", "tokens", "MIRA interaction logs"),
        daily("usage.daily.active_users", "count", "MIRA usage metrics"),
        daily("usage.daily.conversations", "count", "MIRA usage metrics"));

    private TimeBucketedAlertMetricCatalog() {}

    public static String businessKPIMetricId(@NonNull String businessKPIId) {
        return BUSINESS_KPI_METRIC_PREFIX + businessKPIId;
    }

    /**
     * A percentage KPI gets the unit "percent"; otherwise the unit is null, which the threshold
     * record accepts and the revision hash records with its null marker.
     */
    public static TimeBucketedAlertMetricRegistration businessKPI(@NonNull String businessKPIId,
                                                                  boolean percentage) {
        return new TimeBucketedAlertMetricRegistration(
            businessKPIMetricId(businessKPIId),
            TimeBucketGranularity.DAY,
            BUSINESS_KPI_RULE_ID,
            AlertOriginDimension.businessKPI(businessKPIId),
            percentage ? "percent" : null,
            "MIRA Business KPI dataset");
    }

    /**
     * Derives the rule id from the metric id, so renaming a metric id also changes its rule id and
     * revision ids.
     */
    private static TimeBucketedAlertMetricRegistration daily(String metricId, String unit, String valueSource) {
        return new TimeBucketedAlertMetricRegistration(
            metricId,
            TimeBucketGranularity.DAY,
            "monitoring-threshold/" + metricId,
            AlertOriginDimension.none(),
            unit,
            valueSource);
    }
}
