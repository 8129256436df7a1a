/*
 * Pairs a time granularity with a start instant, and the compact constructor snaps the instant
 * down to that granularity's bucket start, so two instants in the same bucket give equal records.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.utils.DKUDateUtils;

import java.time.Instant;

import javax.annotation.Nonnull;

public record OperationalMetricsBucket(@Nonnull OperationalMetricsTimeBucket timeBucket, @Nonnull Instant bucketStart) {

    public OperationalMetricsBucket {
        bucketStart = timeBucket.truncateToBucketStart(bucketStart);
    }

    @Nonnull
    public String bucketStartIsoUtc() {
        return DKUDateUtils.isoFormatUTC(bucketStart.toEpochMilli());
    }

}
