/*
 * Stores uptime test results per agent in a SQLite store and reads them back as raw lists, as the
 * latest test per agent, and as uptime ratios grouped into time buckets. An insert checks and
 * normalizes every input into rows first. It then writes them in batches under the store's write
 * lock, commits each batch, and after each commit publishes one status event per agent in that
 * batch. Each read opens a connection, hands the query to the table, maps rows into public
 * response objects and commits; on any failure it rolls back and closes. Timestamps are kept as
 * fixed-width UTC millisecond strings, so the code can sort and compare them as plain strings.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.storage.MiraSQLiteStore;
import com.daltetra.dip.mira.storage.MiraUptimeTestsTable;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class MiraUptimeService {
    /**
     * Every stored or compared timestamp goes through this pattern, so for four-digit years all
     * strings have the same width and the same literal Z. That is why plain string comparison
     * gives chronological order in publishLatestUptimeStatusUpdates,
     * accumulateUptimeMetricsFromRows and the TreeMap of buckets.
     */
    private static final DateTimeFormatter STORED_TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    /**
     * Default handed to MiraUtils.getSQLiteInsertBatchSize; each time that many rows are pending,
     * they are executed and committed as one batch.
     */
    private static final int DEFAULT_SQLITE_INSERT_BATCH_SIZE = 1000;

    /**
     * Supplies the connections and the write lock taken around each batch execution.
     */
    @Autowired
    private MiraSQLiteStore miraSQLiteStore;
    @Autowired
    private MiraUptimeTestsTable uptimeTestsTable;
    /**
     * Supplies the metrics timezone and week start day used when a request gives none.
     */
    @Autowired
    private MiraSettingsService miraSettingsService;
    /**
     * Receives one status event per agent after each committed insert batch.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Wraps each map entry into a record, keeping the map's iteration order, and delegates to the
     * list-based overload.
     */
    public void insertUptimeTests(@NonNull String infraName, @NonNull Map<String, List<UptimeTestInput>> testsByAgent) throws Exception {
        List<AgentUptimeTestInputs> inputs = new ArrayList<>();
        for (Map.Entry<String, List<UptimeTestInput>> entry : testsByAgent.entrySet()) {
            inputs.add(new AgentUptimeTestInputs(entry.getKey(), entry.getValue()));
        }
        insertUptimeTests(infraName, inputs);
    }

    /**
     * All rows are checked and built before any connection is opened. A blank agent id or a
     * missing status therefore aborts the call before anything is written.
     */
    private void insertUptimeTests(@NonNull String infraName, @NonNull List<AgentUptimeTestInputs> testsByAgent) throws Exception {
        List<MiraUptimeTestsTable.UptimeTestRow> rows = new ArrayList<>();
        // Captured once, so every test without a timestamp in this call gets the same stored time.
        Instant now = Instant.now();
        for (AgentUptimeTestInputs entry : testsByAgent) {
            String agentId = entry.agentId();
            // The agent id is checked before its test list, so a blank id throws even when its
            // list is null or empty.
            if (StringUtils.isBlank(agentId)) {
                throw new IllegalArgumentException("Agent id is required");
            }
            List<UptimeTestInput> tests = entry.tests();
            // Agents with no tests add no rows and, later, no status events.
            if (tests == null || tests.isEmpty()) {
                continue;
            }
            for (UptimeTestInput test : tests) {
                if (test == null) {
                    continue;
                }
                // The timestamp is parsed and reformatted to the stored form, with now as the
                // default when it is missing. A non-blank value that neither parser accepts
                // throws. The status is trimmed and upper-cased, so " ok" becomes "OK". The
                // response time is passed through as is and may be null.
                rows.add(new MiraUptimeTestsTable.UptimeTestRow(infraName, agentId,
                        formatInstant(parseOptionalInstant(test.timestamp, now)),
                        normalizeResponseStatus(test.responseStatus),
                        test.responseTimeMs));
            }
        }
        // With nothing to store, no connection is opened and no events are published.
        if (rows.isEmpty()) {
            return;
        }

        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            // One prepared statement is reused for every batch; the try-with-resources closes it
            // before the connection is closed.
            try (PreparedStatement statement = uptimeTestsTable.prepareInsert(connection)) {
                int sqliteInsertBatchSize = MiraUtils.getSQLiteInsertBatchSize(DEFAULT_SQLITE_INSERT_BATCH_SIZE);
                List<MiraUptimeTestsTable.UptimeTestRow> pendingRows = new ArrayList<>();
                for (MiraUptimeTestsTable.UptimeTestRow row : rows) {
                    uptimeTestsTable.addToBatch(statement, row);
                    pendingRows.add(row);
                    if (pendingRows.size() >= sqliteInsertBatchSize) {
                        executeBatchWithLock(connection, statement);
                        // Events follow the commit of their own batch, so listeners never hear of
                        // rows that were rolled back. An agent whose rows span several batches
                        // gets one event per batch.
                        publishLatestUptimeStatusUpdates(pendingRows);
                        pendingRows.clear();
                    }
                }
                if (!pendingRows.isEmpty()) {
                    executeBatchWithLock(connection, statement);
                    publishLatestUptimeStatusUpdates(pendingRows);
                }
            }
        } catch (Exception e) {
            // Set to null after rollback-and-close so the finally block does not close the same
            // connection again.
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Bounds are parsed and reformatted so callers may pass any ISO form; a blank bound is passed
     * to the table as null.
     */
    public UptimeTestsResponse getUptimeTests(@NonNull String infraName, @NonNull String agentId, @Nullable String fromInclusive, @Nullable String toExclusive) throws Exception {
        Instant parsedFrom = parseOptionalInstant(fromInclusive, null);
        Instant parsedTo = parseOptionalInstant(toExclusive, null);
        String formattedFrom = parsedFrom == null ? null : formatInstant(parsedFrom);
        String formattedTo = parsedTo == null ? null : formatInstant(parsedTo);

        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            UptimeTestsResponse response = new UptimeTestsResponse();
            response.infraName = infraName;
            response.agentId = agentId;
            for (MiraUptimeTestsTable.UptimeTestRow row : uptimeTestsTable.list(connection, infraName, agentId, formattedFrom, formattedTo)) {
                response.tests.add(toUptimeTest(row));
            }
            // Commits before returning, so the finally block only has to close the connection.
            connection.commit();
            return response;
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Streams rows to the consumer while the connection is still open, rather than building a
     * list. Both bounds are required here. An exception thrown by the consumer rolls back the
     * connection and propagates to the caller.
     */
    public <E extends Exception> void forEachUptimeTest(@NonNull String infraName, @NonNull String agentId, @NonNull Instant fromInclusive, @NonNull Instant toExclusive,
            ExceptionUtils.@NonNull ThrowingConsumer<UptimeTest, E> consumer) throws Exception {
        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            uptimeTestsTable.forEach(connection, infraName, agentId, formatInstant(fromInclusive), formatInstant(toExclusive),
                    row -> consumer.accept(toUptimeTest(row)));
            connection.commit();
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Only when both bounds are blank does this default to the current hour bucket in the settings
     * timezone. For example, at 14:37 local time that gives 14:00 to 15:00. If just one bound is
     * given, the other stays open (null).
     */
    public LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgent(@NonNull String infraName, @Nullable String fromInclusive, @Nullable String toExclusive) throws Exception {
        Instant parsedFrom = parseOptionalInstant(fromInclusive, null);
        Instant parsedTo = parseOptionalInstant(toExclusive, null);
        if (parsedFrom == null && parsedTo == null) {
            MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
            ZoneId metricsTimezone = resolveMetricsTimezone(null, settings);
            parsedFrom = TimeBucket.HOUR.truncateToBucketStart(Instant.now(), metricsTimezone, settings.metricsWeekStartDay);
            parsedTo = TimeBucket.HOUR.getBucketEndExclusive(parsedFrom, metricsTimezone);
        }
        return getLatestUptimeTestsByAgent(infraName, parsedFrom, parsedTo);
    }

    /**
     * The response echoes the formatted bounds. If the table yields more than one row for an
     * agent, the later row replaces the earlier one in the map.
     */
    public LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgent(@NonNull String infraName, @Nullable Instant fromInclusive, @Nullable Instant toExclusive) throws Exception {
        String formattedFrom = fromInclusive == null ? null : formatInstant(fromInclusive);
        String formattedTo = toExclusive == null ? null : formatInstant(toExclusive);
        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            LatestUptimeTestsByAgentResponse response = new LatestUptimeTestsByAgentResponse();
            response.infraName = infraName;
            response.fromInclusive = formattedFrom;
            response.toExclusive = formattedTo;
            uptimeTestsTable.forEachLatestByAgent(connection, infraName, formattedFrom, formattedTo, row -> {
                LatestUptimeTest test = new LatestUptimeTest();
                test.timestamp = row.timestamp();
                test.responseStatus = row.responseStatus();
                test.responseTimeMs = row.responseTimeMs();
                response.latestTestsByAgentId.put(row.agentId(), test);
            });
            connection.commit();
            return response;
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Takes agent ids grouped by infra and queries them in one pass. Results are grouped by the
     * row's infraId, so an infra with no matching rows is absent from the returned map.
     */
    public Map<String, Map<String, LatestUptimeTest>> getLatestUptimeTestsByAgent(@NonNull Map<String, List<String>> agentIdsByInfra) throws Exception {
        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            Map<String, Map<String, LatestUptimeTest>> latestTestsByInfraAndAgent = new LinkedHashMap<>();
            uptimeTestsTable.forEachLatestByAgent(connection, agentIdsByInfra, row -> {
                LatestUptimeTest test = new LatestUptimeTest();
                test.timestamp = row.timestamp();
                test.responseStatus = row.responseStatus();
                test.responseTimeMs = row.responseTimeMs();
                latestTestsByInfraAndAgent
                        .computeIfAbsent(row.infraId(), ignored -> new LinkedHashMap<>())
                        .put(row.agentId(), test);
            });
            connection.commit();
            return latestTestsByInfraAndAgent;
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Takes no time bounds; each agent's latest test is taken over all stored history for the
     * infra.
     */
    public LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgentAcrossHistory(@NonNull String infraName) throws Exception {
        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            LatestUptimeTestsByAgentResponse response = new LatestUptimeTestsByAgentResponse();
            response.infraName = infraName;
            uptimeTestsTable.forEachLatestForInfra(connection, infraName, row -> {
                LatestUptimeTest test = new LatestUptimeTest();
                test.timestamp = row.timestamp();
                test.responseStatus = row.responseStatus();
                test.responseTimeMs = row.responseTimeMs();
                response.latestTestsByAgentId.put(row.agentId(), test);
            });
            connection.commit();
            return response;
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Commits before mapping; returns null when the agent has no stored test.
     */
    public @Nullable LatestUptimeTest getLatestUptimeTest(@NonNull String infraName, @NonNull String agentId) throws Exception {
        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            MiraUptimeTestsTable.UptimeTestRow row = uptimeTestsTable.getLatestForAgent(connection, infraName, agentId);
            connection.commit();
            if (row == null) {
                return null;
            }
            LatestUptimeTest test = new LatestUptimeTest();
            test.timestamp = row.timestamp();
            test.responseStatus = row.responseStatus();
            test.responseTimeMs = row.responseTimeMs();
            return test;
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Passes a null week start, so computeUptimeMetrics falls back to the week start day from
     * settings.
     */
    public UptimeMetricsResponse getUptimeMetrics(@NonNull String infraName, @NonNull String agentId, @Nullable TimeBucket bucket, @Nullable String fromInclusive, @Nullable String toExclusive, @Nullable String timezone) throws Exception {
        return getUptimeMetrics(infraName, agentId, bucket, fromInclusive, toExclusive, timezone, null);
    }

    /**
     * The single agent id goes through the same normalization as a list. A blank id therefore
     * yields no agents, empty metrics and the empty reason below.
     */
    public UptimeMetricsResponse getUptimeMetrics(@NonNull String infraName, @NonNull String agentId, @Nullable TimeBucket bucket, @Nullable String fromInclusive, @Nullable String toExclusive, @Nullable String timezone, @Nullable DayOfWeek weekStartDay) throws Exception {
        ComputedUptimeMetrics computed = computeUptimeMetrics(infraName, List.of(agentId), bucket, fromInclusive, toExclusive, timezone, weekStartDay);
        UptimeMetricsResponse response = new UptimeMetricsResponse();
        response.infraName = infraName;
        response.agentId = agentId;
        response.agentIds = computed.agentIds();
        response.bucket = computed.bucket();
        response.metrics = computed.metrics();
        if (response.metrics.isEmpty()) {
            response.emptyReason = "No uptime data is available for this agent.";
        }
        return response;
    }

    /**
     * A null list, or one with only blank ids, yields empty agentIds and the "No readable agent"
     * reason instead of the no-data one.
     */
    public InfraUptimeMetricsResponse getAggregatedUptimeMetrics(@NonNull String infraName, @Nullable List<String> agentIds, @Nullable TimeBucket bucket,
            @Nullable String fromInclusive, @Nullable String toExclusive, @Nullable String timezone) throws Exception {
        ComputedUptimeMetrics computed = computeUptimeMetrics(infraName, agentIds, bucket, fromInclusive, toExclusive, timezone, null);
        InfraUptimeMetricsResponse response = new InfraUptimeMetricsResponse();
        response.infraName = infraName;
        response.agentIds = computed.agentIds();
        response.bucket = computed.bucket();
        response.metrics = computed.metrics();
        if (response.metrics.isEmpty()) {
            response.emptyReason = response.agentIds.isEmpty()
                    ? "No readable agent is available for this uptime aggregation."
                    : "No uptime data is available for the selected agents.";
        }
        return response;
    }

    /**
     * Reduces a batch to the newest row per agent by string comparison of stored timestamps. With
     * >=, on equal timestamps the later row in the list wins. Example: A@10:00, A@09:00, B@10:00
     * gives A@10:00 and B@10:00, in first-seen order.
     */
    private void publishLatestUptimeStatusUpdates(List<MiraUptimeTestsTable.UptimeTestRow> rows) {
        Map<String, MiraUptimeTestsTable.UptimeTestRow> latestByAgentId = new LinkedHashMap<>();
        for (MiraUptimeTestsTable.UptimeTestRow row : rows) {
            MiraUptimeTestsTable.UptimeTestRow previous = latestByAgentId.get(row.agentId());
            if (previous == null || row.timestamp().compareTo(previous.timestamp()) >= 0) {
                latestByAgentId.put(row.agentId(), row);
            }
        }
        for (MiraUptimeTestsTable.UptimeTestRow row : latestByAgentId.values()) {
            publishUptimeStatusUpdate(row.infraId(), row.agentId(), row.responseStatus(), row.timestamp());
        }
    }

    /**
     * "OK" in any case maps to SUCCEEDED and any other status to FAILED. The stored timestamp is
     * re-parsed with Instant.parse, which accepts it because formatInstant writes ISO-8601 with a
     * Z.
     */
    private void publishUptimeStatusUpdate(String infraName, String agentId, String responseStatus, String timestamp) {
        MiraAgentRuntimeStatus.RuntimeStatus status = StringUtils.equalsIgnoreCase(responseStatus, "OK")
                ? MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED
                : MiraAgentRuntimeStatus.RuntimeStatus.FAILED;
        applicationEventPublisher.publishEvent(new MiraAgentUptimeStatusUpdatedEvent(this, infraName, agentId, status, Instant.parse(timestamp).toEpochMilli()));
    }

    /**
     * The bucket defaults to HOUR, and the timezone and week start default to settings. The from
     * bound is pulled back to its bucket start and the to bound pushed out to its bucket end, so
     * edge buckets are counted in full. For example, hour buckets with 10:20 to 12:05 scan 10:00
     * to 13:00.
     */
    private ComputedUptimeMetrics computeUptimeMetrics(String infraName, @Nullable List<String> agentIds, @Nullable TimeBucket bucket, @Nullable String fromInclusive,
            @Nullable String toExclusive, @Nullable String timezone, @Nullable DayOfWeek weekStartDay) throws Exception {
        TimeBucket effectiveBucket = bucket == null ? TimeBucket.HOUR : bucket;
        MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
        ZoneId metricsTimezone = resolveMetricsTimezone(timezone, settings);
        DayOfWeek metricsWeekStartDay = weekStartDay == null ? settings.metricsWeekStartDay : weekStartDay;
        Instant parsedFrom = parseOptionalInstant(fromInclusive, null);
        Instant parsedTo = parseOptionalInstant(toExclusive, null);
        Instant bucketFromInstant = parsedFrom == null ? null : effectiveBucket.truncateToBucketStart(parsedFrom, metricsTimezone, metricsWeekStartDay);
        Instant bucketToInstant = parsedTo == null ? null : getScanEndExclusive(parsedTo, effectiveBucket, metricsTimezone, metricsWeekStartDay);
        String bucketFrom = bucketFromInstant == null ? null : formatInstant(bucketFromInstant);
        String bucketTo = bucketToInstant == null ? null : formatInstant(bucketToInstant);
        List<String> normalizedAgentIds = normalizeAgentIds(agentIds);
        List<UptimeMetricPoint> metrics = new ArrayList<>();
        SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            // With no agents, no query runs and metrics stay empty, but the connection is still
            // committed.
            if (!normalizedAgentIds.isEmpty()) {
                // Keyed by the bucket-start string. Thanks to the fixed-width format, iterating
                // the TreeMap yields points in chronological order.
                Map<String, UptimeMetricPointAccumulator> accumulatorsByBucketStart = new TreeMap<>();
                // One computedAt value is shared by every point in this response.
                String computedAt = formatInstant(Instant.now());
                // With both bounds known, the range is split into explicit bucket windows and the
                // table returns per-agent counts per window. With an open side, the raw-row path
                // below buckets each test in Java instead.
                if (bucketFromInstant != null && bucketToInstant != null) {
                    List<MiraUptimeTestsTable.UptimeMetricWindowRequest> windows = buildUptimeMetricWindowRequests(
                            effectiveBucket, metricsTimezone, bucketFromInstant, bucketToInstant);
                    uptimeTestsTable.forEachMetricBucketAgentCounts(connection, infraName, normalizedAgentIds, windows, row -> {
                        // The end is derived from the row's bucket start, and the accumulator is
                        // keyed by that start, so counts from every agent in the same bucket merge
                        // into one point.
                        String bucketEndExclusive = formatBucketEndExclusive(row.bucketStart(), effectiveBucket, metricsTimezone);
                        accumulatorsByBucketStart.computeIfAbsent(row.bucketStart(),
                                ignored -> new UptimeMetricPointAccumulator(effectiveBucket.name(), row.bucketStart(),
                                        bucketEndExclusive, computedAt))
                                .accept(row);
                    });
                } else {
                    accumulateUptimeMetricsFromRows(connection, infraName, normalizedAgentIds, effectiveBucket,
                            metricsTimezone, metricsWeekStartDay, bucketFrom, bucketTo, computedAt,
                            accumulatorsByBucketStart);
                }
                for (UptimeMetricPointAccumulator accumulator : accumulatorsByBucketStart.values()) {
                    metrics.add(accumulator.toMetricPoint());
                }
            }
            connection.commit();
            return new ComputedUptimeMetrics(effectiveBucket, normalizedAgentIds, metrics);
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * A blank or null request timezone falls back to the settings value; ZoneId.of throws on an
     * unknown zone id.
     */
    private ZoneId resolveMetricsTimezone(@Nullable String timezone, @NonNull MiraSettings settings) {
        return ZoneId.of(StringUtils.defaultIfBlank(timezone, settings.timezone).trim());
    }

    private void accumulateUptimeMetricsFromRows(SQLConnectionWrapper connection, String infraName,
            List<String> agentIds, TimeBucket effectiveBucket, ZoneId metricsTimezone, DayOfWeek metricsWeekStartDay,
            String bucketFrom, String bucketTo, String computedAt,
            Map<String, UptimeMetricPointAccumulator> accumulatorsByBucketStart) throws SQLException {
        // Runs one list query per agent and assigns each returned test to its bucket here.
        for (String agentId : agentIds) {
            for (MiraUptimeTestsTable.UptimeTestRow row : uptimeTestsTable.list(connection, infraName, agentId, bucketFrom, bucketTo)) {
                // Only a blank stored timestamp is skipped; a non-blank one that cannot be parsed
                // throws.
                Instant timestamp = parseOptionalInstant(row.timestamp(), null);
                if (timestamp == null) {
                    continue;
                }
                Instant bucketStartInstant = effectiveBucket.truncateToBucketStart(timestamp, metricsTimezone, metricsWeekStartDay);
                String bucketStart = formatInstant(bucketStartInstant);
                // Keeps a test only if its bucket start lies in [bucketFrom, bucketTo), compared
                // as stored strings; either check is skipped when its bound is null.
                if ((bucketFrom != null && bucketStart.compareTo(bucketFrom) < 0)
                        || (bucketTo != null && bucketStart.compareTo(bucketTo) >= 0)) {
                    continue;
                }
                String bucketEndExclusive = formatInstant(effectiveBucket.getBucketEndExclusive(bucketStartInstant, metricsTimezone));
                accumulatorsByBucketStart.computeIfAbsent(bucketStart,
                        ignored -> new UptimeMetricPointAccumulator(effectiveBucket.name(), bucketStart, bucketEndExclusive, computedAt))
                        .accept(row);
            }
        }
    }

    /**
     * Returns null for a blank start; a non-blank start that cannot be parsed throws.
     */
    private String formatBucketEndExclusive(String bucketStart, TimeBucket bucket, ZoneId metricsTimezone) {
        Instant bucketStartInstant = parseOptionalInstant(bucketStart, null);
        if (bucketStartInstant == null) {
            return null;
        }
        return formatInstant(bucket.getBucketEndExclusive(bucketStartInstant, metricsTimezone));
    }

    /**
     * Walks the range one bucket at a time, each window starting where the previous one ended. For
     * example, hour buckets from 10:00 to 13:00 give three windows. Longer ranges or finer buckets
     * give proportionally more windows in the request.
     */
    private List<MiraUptimeTestsTable.UptimeMetricWindowRequest> buildUptimeMetricWindowRequests(TimeBucket bucket,
            ZoneId metricsTimezone, Instant bucketStartInclusive, Instant bucketEndExclusive) {
        List<MiraUptimeTestsTable.UptimeMetricWindowRequest> windows = new ArrayList<>();
        Instant bucketStart = bucketStartInclusive;
        while (bucketStart.isBefore(bucketEndExclusive)) {
            Instant bucketEnd = bucket.getBucketEndExclusive(bucketStart, metricsTimezone);
            windows.add(new MiraUptimeTestsTable.UptimeMetricWindowRequest(
                    formatInstant(bucketStart), formatInstant(bucketStart), formatInstant(bucketEnd)));
            bucketStart = bucketEnd;
        }
        return windows;
    }

    /**
     * Trims each id, drops null and blank ones, and removes duplicates while keeping first-seen
     * order. For example, [" a", "b", "a", ""] becomes [a, b].
     */
    private List<String> normalizeAgentIds(@Nullable List<String> agentIds) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (agentIds != null) {
            for (String agentId : agentIds) {
                String trimmed = StringUtils.trimToNull(agentId);
                if (trimmed != null) {
                    normalized.add(trimmed);
                }
            }
        }
        return new ArrayList<>(normalized);
    }

    private UptimeTest toUptimeTest(MiraUptimeTestsTable.UptimeTestRow row) {
        UptimeTest test = new UptimeTest();
        test.timestamp = row.timestamp();
        test.responseStatus = row.responseStatus();
        test.responseTimeMs = row.responseTimeMs();
        return test;
    }

    /**
     * A null or blank status rejects the whole insert call; stored statuses are always
     * upper-cased, with ROOT locale so the result does not depend on the server's locale.
     */
    private String normalizeResponseStatus(String responseStatus) {
        String normalized = StringUtils.trimToNull(responseStatus);
        if (normalized == null) {
            throw new IllegalArgumentException("Uptime test response status is required");
        }
        return normalized.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the default only for blank input. Instant.parse handles the Z form. The fallback
     * accepts an explicit offset such as +02:00 and converts it to UTC. A failure in the fallback
     * propagates as DateTimeParseException.
     */
    private Instant parseOptionalInstant(@Nullable String value, @Nullable Instant defaultValue) {
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        String trimmed = value.trim();
        try {
            return Instant.parse(trimmed);
        } catch (DateTimeParseException ignored) {
            return OffsetDateTime.parse(trimmed).toInstant();
        }
    }

    /**
     * Public because callers need to build bounds in the same stored form. Sub-millisecond
     * precision is dropped before formatting.
     */
    public String formatInstant(@NonNull Instant instant) {
        return STORED_TIMESTAMP_FORMATTER.format(instant.truncatedTo(ChronoUnit.MILLIS));
    }

    // Extends the end to the end of its bucket, unless it already lies on a bucket boundary
    private Instant getScanEndExclusive(Instant toExclusive, TimeBucket bucket, ZoneId timezone, DayOfWeek weekStartDay) {
        // Example with hour buckets: 12:05 truncates to 12:00, which differs from 12:05, so 13:00
        // is returned; 12:00 is already a boundary and is returned unchanged.
        Instant bucketStart = bucket.truncateToBucketStart(toExclusive, timezone, weekStartDay);
        if (toExclusive.equals(bucketStart)) {
            return toExclusive;
        }
        return bucket.getBucketEndExclusive(bucketStart, timezone);
    }

    /**
     * The lock is held through both execute and commit, so batch writes to the store are
     * serialized. On failure the batch is rolled back before the lock is released and the error is
     * rethrown.
     */
    private void executeBatchWithLock(SQLConnectionWrapper connection, PreparedStatement statement) throws Exception {
        try (AutoCloseable ignored = miraSQLiteStore.lockWrites()) {
            try {
                statement.executeBatch();
                connection.commit();
            } catch (Exception e) {
                rollback(connection, e);
                throw e;
            }
        }
    }

    /**
     * A rollback failure is attached as suppressed, so the caller still sees the original failure.
     */
    private void rollback(SQLConnectionWrapper connection, Exception originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackException) {
            originalFailure.addSuppressed(rollbackException);
        }
    }

    /**
     * Null-safe, because error paths set the connection to null after closing it themselves.
     */
    private void closeConnection(SQLConnectionWrapper connection) throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Input for one test. The timestamp may be blank, in which case the insert time is used; the
     * status is required; the response time may be null.
     */
    @UIModel
    public static class UptimeTestInput {
        public String timestamp;
        public String responseStatus;
        public Long responseTimeMs;
    }

    @UIModel
    public static class UptimeTestsResponse {
        public String infraName;
        public String agentId;
        public List<UptimeTest> tests = new ArrayList<>();
    }

    public static class UptimeTest {
        public String timestamp;
        public String responseStatus;
        public Long responseTimeMs;
    }

    public static class LatestUptimeTestsByAgentResponse {
        public String infraName;
        public String fromInclusive;
        public String toExclusive;
        /**
         * Keyed by agent id; LinkedHashMap keeps the order in which the table delivered rows.
         */
        public Map<String, LatestUptimeTest> latestTestsByAgentId = new LinkedHashMap<>();
    }

    public static class LatestUptimeTest {
        public String timestamp;
        public String responseStatus;
        public Long responseTimeMs;
    }

    @UIModel
    public static class UptimeMetricsResponse {
        public String infraName;
        public String agentId;
        public List<String> agentIds = new ArrayList<>();
        public TimeBucket bucket;
        public String emptyReason;
        public List<UptimeMetricPoint> metrics = new ArrayList<>();
    }

    @UIModel
    public static class InfraUptimeMetricsResponse {
        public String infraName;
        public List<String> agentIds = new ArrayList<>();
        public TimeBucket bucket;
        public String emptyReason;
        public List<UptimeMetricPoint> metrics = new ArrayList<>();
    }

    /**
     * uptime is the ratio okCount/totalCount as a fraction, not a percent, and is 0 when
     * totalCount is 0. testedAgentIds lists the agents that contributed tests to this bucket.
     */
    public static class UptimeMetricPoint {
        public String bucket;
        public String bucketStart;
        public String bucketEndExclusive;
        public long okCount;
        public long totalCount;
        public double uptime;
        public String computedAt;
        public List<String> testedAgentIds = new ArrayList<>();
    }

    /**
     * tests may be null; such entries are skipped on insert.
     */
    private record AgentUptimeTestInputs(String agentId, @Nullable List<UptimeTestInput> tests) {
    }

    private record ComputedUptimeMetrics(TimeBucket bucket, List<String> agentIds, List<UptimeMetricPoint> metrics) {
    }

    /**
     * Collects counts for one bucket, from either raw rows or per-agent window counts, and turns
     * them into a metric point.
     */
    private static class UptimeMetricPointAccumulator {
        private final String bucket;
        private final String bucketStart;
        private final String bucketEndExclusive;
        private final String computedAt;
        private final Set<String> testedAgentIds = new LinkedHashSet<>();
        private long okCount;
        private long totalCount;

        private UptimeMetricPointAccumulator(String bucket, String bucketStart, String bucketEndExclusive, String computedAt) {
            this.bucket = bucket;
            this.bucketStart = bucketStart;
            this.bucketEndExclusive = bucketEndExclusive;
            this.computedAt = computedAt;
        }

        private void accept(MiraUptimeTestsTable.UptimeTestRow row) {
            // Same case-insensitive "OK" rule as the status events.
            if (StringUtils.equalsIgnoreCase(row.responseStatus(), "OK")) {
                okCount++;
            }
            totalCount++;
            testedAgentIds.add(row.agentId());
        }

        private void accept(MiraUptimeTestsTable.UptimeMetricBucketAgentCounts row) {
            okCount += row.okCount();
            totalCount += row.totalCount();
            // Agents whose window count is zero are not listed as tested.
            if (row.totalCount() > 0) {
                testedAgentIds.add(row.agentId());
            }
        }

        private UptimeMetricPoint toMetricPoint() {
            UptimeMetricPoint point = new UptimeMetricPoint();
            point.bucket = bucket;
            point.bucketStart = bucketStart;
            point.bucketEndExclusive = bucketEndExclusive;
            point.okCount = okCount;
            point.totalCount = totalCount;
            // For example, 45 OK out of 60 gives 0.75; a total of zero gives 0 instead of dividing
            // by zero.
            point.uptime = totalCount == 0 ? 0d : (double) okCount / totalCount;
            point.computedAt = computedAt;
            // Copies the set into a new list, so the point does not share the accumulator's
            // collection.
            point.testedAgentIds = new ArrayList<>(testedAgentIds);
            return point;
        }
    }
}
