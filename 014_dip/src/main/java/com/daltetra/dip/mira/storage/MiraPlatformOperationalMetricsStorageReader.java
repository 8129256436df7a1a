/*
 * Reads stored platform operational metric buckets for one agent and turns them into rows without
 * the identity fields. Each call opens its own connection from the store, lists the matching rows
 * through the table class, and closes the connection once the list is built.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.TimeBucket;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraPlatformOperationalMetricsStorageReader {
    private final MiraSQLiteStore miraSQLiteStore;
    private final MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;

    @Autowired
    public MiraPlatformOperationalMetricsStorageReader(
        @NonNull MiraSQLiteStore miraSQLiteStore,
        @NonNull MiraPlatformOperationalMetricsTable platformOperationalMetricsTable
    ) {
        this.miraSQLiteStore = miraSQLiteStore;
        this.platformOperationalMetricsTable = platformOperationalMetricsTable;
    }

    /**
     * Filters by infra, agent, bucket size, timezone and week start day. Keeps buckets whose start
     * lies in the half-open range and returns them in the table's ascending bucket-start order.
     * infraName is passed on as the infra id. The stream is fully collected inside the try block,
     * so nothing in the result depends on the connection after it closes.
     */
    public @NonNull List<PlatformOperationalMetricSourceRow> listSourceRows(
        @NonNull String infraName,
        @NonNull String agentId,
        @NonNull TimeBucket timeBucket,
        @NonNull String metricTimezone,
        @NonNull String weekStartDay,
        @NonNull Instant rangeStartInclusive,
        @NonNull Instant rangeEndExclusive
    ) throws Exception {
        try (final SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
            return platformOperationalMetricsTable.list(
                connection,
                infraName,
                agentId,
                timeBucket,
                metricTimezone,
                weekStartDay,
                rangeStartInclusive,
                rangeEndExclusive
            ).stream()
                .map(MiraPlatformOperationalMetricsStorageReader::toSourceRow)
                .toList();
        }
    }

    /**
     * Drops the identity columns and keeps bucket start, the metrics and the computed time; null
     * metrics stay null.
     */
    private static @NonNull PlatformOperationalMetricSourceRow toSourceRow(@NonNull MiraPlatformOperationalMetricsRow row) {
        return new PlatformOperationalMetricSourceRow(
            row.bucketStart(),
            row.platformQueriesCount(),
            row.platformErrorsCount(),
            row.throttlesCount(),
            row.platformAvgLatencyMs(),
            row.platformP95LatencyMs(),
            row.platformLatencySampleCount(),
            row.computedAt()
        );
    }

    public record PlatformOperationalMetricSourceRow(
        @NonNull String bucketStart,
        @Nullable Long platformQueriesCount,
        @Nullable Long platformErrorsCount,
        @Nullable Long throttlesCount,
        @Nullable Double platformAvgLatencyMs,
        @Nullable Double platformP95LatencyMs,
        @Nullable Long platformLatencySampleCount,
        @NonNull String computedAt
    ) {}
}
