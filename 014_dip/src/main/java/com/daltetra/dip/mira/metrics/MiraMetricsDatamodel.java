/*
 * Holds the record types that metrics queries pass around: time windows, per-window buckets,
 * aggregation results and usage rows. It also parses a metric id into its aggregation kind and its
 * base name.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.TimeBucket;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public class MiraMetricsDatamodel {
    public record MiraUsageMetricsRow(String infraId, String agentId, TimeBucket timeBucket,
                                      String bucketStart, String bucketEndExclusive,
                                      @Nullable Long activeUsersCount,
                                      @Nullable Long conversationsCount) {
    }

    public record MiraMetricAggregationResult(double value, long sampleCount,
                                              @Nullable Instant latestSourceTimestamp) {
    }

    public record MiraMetricAggregation(Kind kind, int percentile) {
        public enum Kind {SUM, AVG, PERCENTILE}

        /**
         * Examples: "latency.percentile.95" gives PERCENTILE with 95. "x.avg" gives AVG with 0,
         * and any other id gives SUM with 0. Because lastIndexOf is used, the last marker counts.
         * A non-numeric suffix throws NumberFormatException.
         */
        public static MiraMetricAggregation fromMetricId(String metricId) {
            int percentileMarker = metricId.lastIndexOf(".percentile.");
            if (percentileMarker >= 0) {
                int percentile = Integer.parseInt(metricId.substring(percentileMarker + ".percentile.".length()));
                if (percentile < 1 || percentile > 100)
                    throw new IllegalArgumentException("Percentile must be between 1 and 100");
                return new MiraMetricAggregation(Kind.PERCENTILE, percentile);
            }
            return new MiraMetricAggregation(metricId.endsWith(".avg") ? Kind.AVG : Kind.SUM, 0);
        }

        /**
         * Examples: "latency.percentile.95" gives "latency", and "cost.avg" gives "cost", where 4
         * is the length of ".avg". Any other id is returned unchanged.
         */
        public static String baseName(String metricId) {
            int percentileMarker = metricId.lastIndexOf(".percentile.");
            if (percentileMarker >= 0)
                return metricId.substring(0, percentileMarker);
            return metricId.endsWith(".avg") ? metricId.substring(0, metricId.length() - 4) : metricId;
        }
    }

    /**
     * A null result means the window has no value, for example when the total cost path gets a
     * null estimated cost.
     */
    public record MiraMetricBucket(MiraMetricWindow window, @Nullable MiraMetricAggregationResult result) {
    }

    /**
     * Windows are half-open: start is included and end is excluded, so adjacent windows share a
     * boundary instant without overlapping.
     */
    public record MiraMetricWindow(Instant startInclusive, Instant endExclusive) {
    }
}
