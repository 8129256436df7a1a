/*
 * Stores agent uptime test results in a SQLite-backed table and serves them back as raw lists,
 * latest-result lookups and bucketed uptime ratios. Inserts and deletes go through a shared
 * store-level write lock and commit inside it, while reads open a connection, query, commit and
 * close. Every timestamp is parsed leniently on the way in and rewritten in one fixed UTC
 * millisecond format, so the table layer can compare and sort timestamps as plain strings. After
 * each committed insert batch, the newest result per agent is published as a status event; a
 * delete that removes any rows publishes a refresh-request event instead. Metrics align the
 * requested range to bucket boundaries in a configurable timezone and week start, then sum OK and
 * total counts per bucket.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.SQLConnectionProvider;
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

/**
 * Spring service whose public methods each open their own connection from the store and always
 * release it: on failure it is rolled back and closed, otherwise the finally block closes it.
 */
@Service
public class MiraUptimeService {

    /**
     * Fixed-width UTC pattern with millisecond precision and a literal Z. Because every field has
     * a fixed width, string order equals chronological order, which the TreeMap keys, the range
     * filters and the latest-per-agent comparison all rely on.
     */
    private static final DateTimeFormatter STORED_TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    /**
     * Fallback rows per executeBatch call, passed to MiraUtils.getSQLiteInsertBatchSize.
     */
    private static final int DEFAULT_SQLITE_INSERT_BATCH_SIZE = 1000;

    @Autowired
    private MiraSQLiteStore miraSQLiteStore;

    @Autowired
    private MiraUptimeTestsTable uptimeTestsTable;

    @Autowired
    private MiraSettingsService miraSettingsService;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Single-agent entry point that wraps the agent and its tests in a one-element list for the
     * shared insert path.
     */
    public UptimeTestsMutationResponse insertUptimeTests(
            @NonNull String infraName,
            @NonNull String agentId,
            @Nullable List<UptimeTestInput> tests
    ) throws Exception {
        return insertUptimeTests(infraName, List.of(new AgentUptimeTestInputs(agentId, tests)));
    }

    /**
     * Multi-agent entry point. The order of the resulting inputs follows the map's own iteration
     * order.
     */
    public UptimeTestsMutationResponse insertUptimeTests(
            @NonNull String infraName,
            @NonNull Map<String, List<UptimeTestInput>> testsByAgent
    ) throws Exception {
        List<AgentUptimeTestInputs> inputs = new ArrayList<>();
        for (Map.Entry<String, List<UptimeTestInput>> entry : testsByAgent.entrySet()) {
            inputs.add(new AgentUptimeTestInputs(entry.getKey(), entry.getValue()));
        }
        return insertUptimeTests(infraName, inputs);
    }

    /**
     * Builds every row before touching the database, so a blank agent id, a missing response
     * status or an unparseable timestamp fails the whole call before anything is written. Agents
     * with null or empty test lists and null test entries are skipped, not rejected.
     */
    private UptimeTestsMutationResponse insertUptimeTests(
            @NonNull String infraName,
            @NonNull List<AgentUptimeTestInputs> testsByAgent
    ) throws Exception {
        List<MiraUptimeTestsTable.UptimeTestRow> rows = new ArrayList<>();
        // One "now" for the whole call, so every test without a timestamp gets the same stored
        // time.
        Instant now = Instant.now();
        for (AgentUptimeTestInputs entry : testsByAgent) {
            String agentId = entry.agentId();
            if (StringUtils.isBlank(agentId)) {
                throw new IllegalArgumentException("Agent id is required");
            }

            List<UptimeTestInput> tests = entry.tests();
            if (tests == null || tests.isEmpty()) {
                continue;
            }

            for (UptimeTestInput test : tests) {
                if (test == null) {
                    continue;
                }
                // The timestamp is parsed and reformatted into the stored format, and the status
                // is trimmed and upper-cased, so a test sent as " ok " is stored as "OK".
                rows.add(new MiraUptimeTestsTable.UptimeTestRow(
                        infraName,
                        agentId,
                        formatInstant(parseOptionalInstant(test.timestamp, now)),
                        normalizeResponseStatus(test.responseStatus),
                        test.responseTimeMs
                ));
            }
        }

        UptimeTestsMutationResponse response = new UptimeTestsMutationResponse();
        // Nothing to insert: returns a zero count without opening a connection.
        if (rows.isEmpty()) {
            return response;
        }

        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            try (PreparedStatement statement = uptimeTestsTable.prepareInsert(connection)) {
                int sqliteInsertBatchSize = MiraUtils.getSQLiteInsertBatchSize(DEFAULT_SQLITE_INSERT_BATCH_SIZE);
                List<MiraUptimeTestsTable.UptimeTestRow> pendingRows = new ArrayList<>();
                // Rows are flushed every sqliteInsertBatchSize rows. With a size of 1000 and 2500
                // rows, there are batches of 1000, 1000 and 500, each executed and committed under
                // the write lock, and each followed by its own status events.
                for (MiraUptimeTestsTable.UptimeTestRow row : rows) {
                    uptimeTestsTable.addToBatch(statement, row);
                    pendingRows.add(row);
                    if (pendingRows.size() >= sqliteInsertBatchSize) {
                        // Events are published only after the batch has been committed, so
                        // listeners never see a status for rows that were rolled back.
                        response.insertedCount += executeBatchWithLock(connection, statement);
                        publishLatestUptimeStatusUpdates(pendingRows);
                        pendingRows.clear();
                    }
                }
                // Flushes the final partial batch. When the row count is an exact multiple of the
                // batch size, pendingRows is already empty here.
                if (!pendingRows.isEmpty()) {
                    response.insertedCount += executeBatchWithLock(connection, statement);
                    publishLatestUptimeStatusUpdates(pendingRows);
                }
            }
        } catch (Exception e) {
            // A failure rolls back only the current uncommitted batch; batches committed before it
            // stay in the table. Nulling the variable stops the finally block from closing the
            // connection a second time.
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
        return response;
    }

    /**
     * Both bounds are optional and are reformatted into the stored format, so inputs with other
     * offsets still compare correctly against stored strings. A null bound is passed to the table
     * as null.
     */
    public UptimeTestsResponse getUptimeTests(
            @NonNull String infraName,
            @NonNull String agentId,
            @Nullable String fromInclusive,
            @Nullable String toExclusive
    ) throws Exception {
        Instant parsedFrom = parseOptionalInstant(fromInclusive, null);
        Instant parsedTo = parseOptionalInstant(toExclusive, null);
        String formattedFrom = parsedFrom == null ? null : formatInstant(parsedFrom);
        String formattedTo = parsedTo == null ? null : formatInstant(parsedTo);

        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            UptimeTestsResponse response = new UptimeTestsResponse();
            response.infraName = infraName;
            response.agentId = agentId;
            for (MiraUptimeTestsTable.UptimeTestRow row : uptimeTestsTable.list(connection, infraName, agentId, formattedFrom, formattedTo)) {
                response.tests.add(toUptimeTest(row));
            }
            // Commits the read transaction before the connection is closed; a failure anywhere
            // goes through the same rollback-and-close path as writes.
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
     * Streams rows to the consumer one at a time instead of building a list. The consumer runs
     * while the connection is open, so an exception it throws rolls back the read and is rethrown
     * to the caller.
     */
    public <E extends Exception> void forEachUptimeTest(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull Instant fromInclusive,
            @NonNull Instant toExclusive,
            ExceptionUtils.@NonNull ThrowingConsumer<UptimeTest, E> consumer
    ) throws Exception {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            uptimeTestsTable.forEach(
                    connection,
                    infraName,
                    agentId,
                    formatInstant(fromInclusive),
                    formatInstant(toExclusive),
                    row -> consumer.accept(toUptimeTest(row))
            );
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
     * When neither bound is given, the window becomes the current hour bucket in the metrics
     * timezone: at 14:37 local time it is 14:00 inclusive to 15:00 exclusive. If only one bound is
     * given, the other stays null.
     */
    public LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgent(
            @NonNull String infraName,
            @Nullable String fromInclusive,
            @Nullable String toExclusive
    ) throws Exception {
        Instant parsedFrom = parseOptionalInstant(fromInclusive, null);
        Instant parsedTo = parseOptionalInstant(toExclusive, null);
        if (parsedFrom == null && parsedTo == null) {
            MiraSettings settings = miraSettingsService.getSettings();
            ZoneId metricsTimezone = resolveMetricsTimezone(null, settings);
            parsedFrom = UptimeMetricsTimeBucket.HOUR.truncateToBucketStart(
                    Instant.now(),
                    metricsTimezone,
                    settings.metricsWeekStartDay
            );
            parsedTo = UptimeMetricsTimeBucket.HOUR.getBucketEndExclusive(
                    parsedFrom,
                    metricsTimezone,
                    settings.metricsWeekStartDay
            );
        }
        return getLatestUptimeTestsByAgent(infraName, parsedFrom, parsedTo);
    }

    /**
     * The formatted bounds are echoed back in the response, so callers can see which window the
     * defaulting step actually used.
     */
    public LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgent(
            @NonNull String infraName,
            @Nullable Instant fromInclusive,
            @Nullable Instant toExclusive
    ) throws Exception {
        String formattedFrom = fromInclusive == null ? null : formatInstant(fromInclusive);
        String formattedTo = toExclusive == null ? null : formatInstant(toExclusive);
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            LatestUptimeTestsByAgentResponse response = new LatestUptimeTestsByAgentResponse();
            response.infraName = infraName;
            response.fromInclusive = formattedFrom;
            response.toExclusive = formattedTo;
            // The map is keyed by agent id, so if the table reports more than one row for an
            // agent, the last one delivered replaces the earlier ones.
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
     * Looks up latest results for several infras in one read and groups them as infra id, then
     * agent id. Both levels keep the order in which rows arrive, and infras that yield no rows are
     * absent from the result.
     */
    public Map<String, Map<String, LatestUptimeTest>> getLatestUptimeTestsByAgent(
            @NonNull Map<String, List<String>> agentIdsByInfra
    ) throws Exception {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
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
     * Same shape as the windowed lookup but with no time bounds; fromInclusive and toExclusive
     * stay null in the response.
     */
    public LatestUptimeTestsByAgentResponse getLatestUptimeTestsByAgentAcrossHistory(
            @NonNull String infraName
    ) throws Exception {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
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
     * Returns null when the agent has no stored test. The commit happens before that check, so the
     * read transaction ends either way.
     */
    public @Nullable LatestUptimeTest getLatestUptimeTest(
            @NonNull String infraName,
            @NonNull String agentId
    ) throws Exception {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            MiraUptimeTestsTable.UptimeTestRow row = uptimeTestsTable.getLatestForAgent(connection, infraName, agentId);
            connection.commit();
            // The row is null exactly when the table has nothing stored for the agent.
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
     * Single-agent metrics that use the settings' week start day; the agent id is passed as a
     * one-element list and goes through the same normalization as aggregated requests.
     */
    public UptimeMetricsResponse getUptimeMetrics(
            @NonNull String infraName,
            @NonNull String agentId,
            @Nullable UptimeMetricsTimeBucket bucket,
            @Nullable String fromInclusive,
            @Nullable String toExclusive,
            @Nullable String timezone
    ) throws Exception {
        ComputedUptimeMetrics computed = computeUptimeMetrics(infraName, List.of(agentId), bucket, fromInclusive, toExclusive, timezone);
        UptimeMetricsResponse response = new UptimeMetricsResponse();
        response.infraName = infraName;
        response.agentId = agentId;
        // agentIds is the normalized list, so for a blank agentId it is empty and no query is run.
        response.agentIds = computed.agentIds();
        response.bucket = computed.bucket();
        response.metrics = computed.metrics();
        if (response.metrics.isEmpty()) {
            response.emptyReason = "No uptime data is available for this agent.";
        }
        return response;
    }

    /**
     * Convenience overload that defers the timezone to the metrics settings.
     */
    public UptimeMetricsResponse getUptimeMetrics(
            @NonNull String infraName,
            @NonNull String agentId,
            @Nullable UptimeMetricsTimeBucket bucket,
            @Nullable String fromInclusive,
            @Nullable String toExclusive
    ) throws Exception {
        return getUptimeMetrics(infraName, agentId, bucket, fromInclusive, toExclusive, null);
    }

    /**
     * Aggregates uptime across several agents into shared buckets; a null or all-blank agent list
     * yields no metrics.
     */
    public InfraUptimeMetricsResponse getAggregatedUptimeMetrics(
            @NonNull String infraName,
            @Nullable List<String> agentIds,
            @Nullable UptimeMetricsTimeBucket bucket,
            @Nullable String fromInclusive,
            @Nullable String toExclusive,
            @Nullable String timezone
    ) throws Exception {
        ComputedUptimeMetrics computed = computeUptimeMetrics(infraName, agentIds, bucket, fromInclusive, toExclusive, timezone);
        InfraUptimeMetricsResponse response = new InfraUptimeMetricsResponse();
        response.infraName = infraName;
        response.agentIds = computed.agentIds();
        response.bucket = computed.bucket();
        response.metrics = computed.metrics();
        if (response.metrics.isEmpty()) {
            // Distinguishes a request with no usable agent ids after trimming from one whose
            // agents simply have no data in the range.
            response.emptyReason = response.agentIds.isEmpty()
                    ? "No readable agent is available for this uptime aggregation."
                    : "No uptime data is available for the selected agents.";
        }
        return response;
    }

    /**
     * Convenience overload that defers the timezone to the metrics settings.
     */
    public InfraUptimeMetricsResponse getAggregatedUptimeMetrics(
            @NonNull String infraName,
            @Nullable List<String> agentIds,
            @Nullable UptimeMetricsTimeBucket bucket,
            @Nullable String fromInclusive,
            @Nullable String toExclusive
    ) throws Exception {
        return getAggregatedUptimeMetrics(infraName, agentIds, bucket, fromInclusive, toExclusive, null);
    }

    public DeleteUptimeTestsResponse deleteUptimeTests(
            @NonNull String infraName,
            @NonNull String agentId,
            @Nullable String fromInclusive,
            @Nullable String toExclusive
    ) throws Exception {
        Instant parsedFrom = parseOptionalInstant(fromInclusive, null);
        Instant parsedTo = parseOptionalInstant(toExclusive, null);
        // An empty or reversed range is rejected before any connection is opened. Equal bounds
        // also fail here, because isBefore is false for equal instants.
        if (parsedFrom != null && parsedTo != null && !parsedFrom.isBefore(parsedTo)) {
            throw new IllegalArgumentException("'from' must be earlier than 'to'");
        }
        String formattedFrom = parsedFrom == null ? null : formatInstant(parsedFrom);
        String formattedTo = parsedTo == null ? null : formatInstant(parsedTo);
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        DeleteUptimeTestsResponse response;
        try {
            connection = miraSQLiteStore.openConnection();
            // A final copy is needed because the lambda cannot capture the reassigned connection
            // variable.
            final SQLConnectionProvider.SQLConnectionWrapper lockedConnection = connection;
            response = writeWithLock(lockedConnection, () -> {
                DeleteUptimeTestsResponse mutationResponse = new DeleteUptimeTestsResponse();
                mutationResponse.deletedCount = uptimeTestsTable.delete(lockedConnection, infraName, agentId, formattedFrom, formattedTo);
                return mutationResponse;
            });
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
        // The refresh event is published after the connection is closed, and only when rows were
        // actually deleted, so a no-op delete does not trigger a status recomputation.
        if (response.deletedCount > 0) {
            applicationEventPublisher.publishEvent(new MiraAgentUptimeStatusRefreshRequestedEvent(this, infraName, agentId));
        }
        return response;
    }

    /**
     * Reduces a batch to one status event per agent. The string comparison works because stored
     * timestamps are fixed width, and >= lets a later row win when timestamps are equal: for an
     * agent with rows at 10:00 FAIL, 10:05 OK and 10:05 FAIL, the event carries 10:05 FAIL. Every
     * row in a batch was built with the same infra name, so keying by agent id alone is enough.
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

    private void publishUptimeStatusUpdate(
            String infraName,
            String agentId,
            String responseStatus,
            String timestamp
    ) {
        // Only a status equal to OK, ignoring case, counts as SUCCEEDED; every other value,
        // including null, maps to FAILED.
        MiraAgentRuntimeStatus.RuntimeStatus status = StringUtils.equalsIgnoreCase(responseStatus, "OK")
                ? MiraAgentRuntimeStatus.RuntimeStatus.SUCCEEDED
                : MiraAgentRuntimeStatus.RuntimeStatus.FAILED;
        applicationEventPublisher.publishEvent(
                new MiraAgentUptimeStatusUpdatedEvent(this, infraName, agentId, status, Instant.parse(timestamp).toEpochMilli()));
    }

    /**
     * Delegates with a null week start, so the settings' metricsWeekStartDay applies.
     */
    private ComputedUptimeMetrics computeUptimeMetrics(
            String infraName,
            @Nullable List<String> agentIds,
            @Nullable UptimeMetricsTimeBucket bucket,
            @Nullable String fromInclusive,
            @Nullable String toExclusive,
            @Nullable String timezone
    ) throws Exception {
        return computeUptimeMetrics(infraName, agentIds, bucket, fromInclusive, toExclusive, timezone, null);
    }

    /**
     * Aligns the range outward to whole buckets. With HOUR buckets, a from of 10:15 becomes 10:00,
     * and a to of 12:30 becomes 13:00 while a to of exactly 12:00 stays 12:00, giving buckets
     * 10:00 and 11:00 in the second case. A missing bucket defaults to HOUR, a missing timezone or
     * week start falls back to settings, and a missing bound stays null.
     */
    private ComputedUptimeMetrics computeUptimeMetrics(
            String infraName,
            @Nullable List<String> agentIds,
            @Nullable UptimeMetricsTimeBucket bucket,
            @Nullable String fromInclusive,
            @Nullable String toExclusive,
            @Nullable String timezone,
            @Nullable DayOfWeek weekStartDay
    ) throws Exception {
        UptimeMetricsTimeBucket effectiveBucket = bucket == null ? UptimeMetricsTimeBucket.HOUR : bucket;
        MiraSettings settings = miraSettingsService.getSettings();
        ZoneId metricsTimezone = resolveMetricsTimezone(timezone, settings);
        DayOfWeek metricsWeekStartDay = weekStartDay == null ? settings.metricsWeekStartDay : weekStartDay;
        Instant parsedFrom = parseOptionalInstant(fromInclusive, null);
        Instant parsedTo = parseOptionalInstant(toExclusive, null);
        Instant bucketFromInstant = parsedFrom == null
                ? null
                : effectiveBucket.truncateToBucketStart(parsedFrom, metricsTimezone, metricsWeekStartDay);
        Instant bucketToInstant = parsedTo == null
                ? null
                : getScanEndExclusive(parsedTo, effectiveBucket, metricsTimezone, metricsWeekStartDay);
        String bucketFrom = bucketFromInstant == null ? null : formatInstant(bucketFromInstant);
        String bucketTo = bucketToInstant == null ? null : formatInstant(bucketToInstant);
        // The row scan uses the same aligned bounds as the bucket filter, so rows in a partial
        // edge bucket are counted whole.
        String scanFrom = bucketFrom;
        String scanTo = bucketTo;
        List<String> normalizedAgentIds = normalizeAgentIds(agentIds);
        List<UptimeMetricPoint> metrics = new ArrayList<>();
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            // No usable agent ids means no query at all; the result then carries empty metrics and
            // an empty agent list.
            if (!normalizedAgentIds.isEmpty()) {
                // TreeMap keyed by formatted bucket start, so the metric points come out in
                // chronological order thanks to the fixed-width timestamp format.
                Map<String, UptimeMetricPointAccumulator> accumulatorsByBucketStart = new TreeMap<>();
                // One computedAt value is shared by every point in the response.
                String computedAt = formatInstant(Instant.now());
                // With both bounds, the range is split into explicit bucket windows and the table
                // returns per-bucket, per-agent counts. With either bound missing, the window list
                // cannot be bounded, so individual rows are scanned and bucketed here.
                if (bucketFromInstant != null && bucketToInstant != null) {
                    List<MiraUptimeTestsTable.UptimeMetricWindowRequest> windows = buildUptimeMetricWindowRequests(
                            effectiveBucket,
                            metricsTimezone,
                            metricsWeekStartDay,
                            bucketFromInstant,
                            bucketToInstant
                    );
                    uptimeTestsTable.forEachMetricBucketAgentCounts(
                            connection,
                            infraName,
                            normalizedAgentIds,
                            windows,
                            row -> {
                                // The bucket end is recomputed from the returned bucket start, so
                                // it follows DST-length days and variable-length months in the
                                // metrics timezone.
                                String bucketEndExclusive = formatBucketEndExclusive(
                                        row.bucketStart(),
                                        effectiveBucket,
                                        metricsTimezone,
                                        metricsWeekStartDay
                                );
                                accumulatorsByBucketStart
                                        .computeIfAbsent(row.bucketStart(), ignored -> new UptimeMetricPointAccumulator(
                                                effectiveBucket.name(),
                                                row.bucketStart(),
                                                bucketEndExclusive,
                                                computedAt
                                        ))
                                        .accept(row);
                            }
                    );
                } else {
                    accumulateUptimeMetricsFromRows(
                            connection,
                            infraName,
                            normalizedAgentIds,
                            effectiveBucket,
                            metricsTimezone,
                            metricsWeekStartDay,
                            bucketFrom,
                            bucketTo,
                            scanFrom,
                            scanTo,
                            computedAt,
                            accumulatorsByBucketStart
                    );
                }
                // Buckets with no rows never get an accumulator, so gaps in the data appear as
                // missing points, not zero-uptime points.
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
     * A blank timezone argument falls back to the configured metrics timezone. ZoneId.of throws
     * for an unknown id, which fails the whole metrics request.
     */
    private ZoneId resolveMetricsTimezone(@Nullable String timezone, @NonNull MiraSettings settings) {
        return ZoneId.of(StringUtils.defaultIfBlank(timezone, settings.metricsComputationTimezone).trim());
    }

    /**
     * Fallback path for open-ended ranges: lists each agent's rows separately and bucket-truncates
     * every timestamp in Java. Rows with a blank timestamp are skipped, while an unparseable one
     * throws.
     */
    private void accumulateUptimeMetricsFromRows(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            String infraName,
            List<String> agentIds,
            UptimeMetricsTimeBucket effectiveBucket,
            ZoneId metricsTimezone,
            DayOfWeek metricsWeekStartDay,
            String bucketFrom,
            String bucketTo,
            String scanFrom,
            String scanTo,
            String computedAt,
            Map<String, UptimeMetricPointAccumulator> accumulatorsByBucketStart
    ) throws SQLException {
        for (String agentId : agentIds) {
            for (MiraUptimeTestsTable.UptimeTestRow row : uptimeTestsTable.list(connection, infraName, agentId, scanFrom, scanTo)) {
                Instant timestamp = parseOptionalInstant(row.timestamp(), null);
                if (timestamp == null) {
                    continue;
                }
                Instant bucketStartInstant = effectiveBucket.truncateToBucketStart(timestamp, metricsTimezone, metricsWeekStartDay);
                String bucketStart = formatInstant(bucketStartInstant);
                // Keeps buckets whose start lies in [bucketFrom, bucketTo), where either side may
                // be null and then has no limit. Plain string comparison is valid because both
                // sides use the stored format.
                if ((bucketFrom != null && bucketStart.compareTo(bucketFrom) < 0)
                        || (bucketTo != null && bucketStart.compareTo(bucketTo) >= 0)) {
                    continue;
                }
                String bucketEndExclusive = formatInstant(
                        effectiveBucket.getBucketEndExclusive(bucketStartInstant, metricsTimezone, metricsWeekStartDay)
                );
                // The end is computed on each row, but it is used only when the bucket's
                // accumulator is first created.
                accumulatorsByBucketStart
                        .computeIfAbsent(bucketStart, ignored -> new UptimeMetricPointAccumulator(
                                effectiveBucket.name(),
                                bucketStart,
                                bucketEndExclusive,
                                computedAt
                        ))
                        .accept(row);
            }
        }
    }

    /**
     * Converts a bucket start string from the table back to an instant, advances it one bucket and
     * reformats it. A blank start yields null.
     */
    private String formatBucketEndExclusive(
            String bucketStart,
            UptimeMetricsTimeBucket bucket,
            ZoneId metricsTimezone,
            DayOfWeek metricsWeekStartDay
    ) {
        Instant bucketStartInstant = parseOptionalInstant(bucketStart, null);
        if (bucketStartInstant == null) {
            return null;
        }
        return formatInstant(bucket.getBucketEndExclusive(bucketStartInstant, metricsTimezone, metricsWeekStartDay));
    }

    /**
     * Walks the range one bucket at a time, each window starting where the previous ended, so
     * windows neither overlap nor leave gaps. The range ends come from truncateToBucketStart and
     * getScanEndExclusive, so the last window ends exactly at bucketEndExclusive. The loop only
     * ends if getBucketEndExclusive returns an instant later than its input.
     */
    private List<MiraUptimeTestsTable.UptimeMetricWindowRequest> buildUptimeMetricWindowRequests(
            UptimeMetricsTimeBucket bucket,
            ZoneId metricsTimezone,
            DayOfWeek metricsWeekStartDay,
            Instant bucketStartInclusive,
            Instant bucketEndExclusive
    ) {
        List<MiraUptimeTestsTable.UptimeMetricWindowRequest> windows = new ArrayList<>();
        Instant bucketStart = bucketStartInclusive;
        while (bucketStart.isBefore(bucketEndExclusive)) {
            Instant bucketEnd = bucket.getBucketEndExclusive(bucketStart, metricsTimezone, metricsWeekStartDay);
            // The bucket start fills the first two positions of the request and the bucket end the
            // third.
            windows.add(new MiraUptimeTestsTable.UptimeMetricWindowRequest(
                    formatInstant(bucketStart),
                    formatInstant(bucketStart),
                    formatInstant(bucketEnd)
            ));
            bucketStart = bucketEnd;
        }
        return windows;
    }

    /**
     * Trims each id, drops null and blank ones, and removes duplicates while keeping first-seen
     * order: [" a ", "a", "", "b"] becomes ["a", "b"].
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
     * A null or whitespace-only status is rejected. Upper-casing with Locale.ROOT keeps the result
     * the same on any default locale, which matters for the case-insensitive OK checks.
     */
    private String normalizeResponseStatus(String responseStatus) {
        String normalized = StringUtils.trimToNull(responseStatus);
        if (normalized == null) {
            throw new IllegalArgumentException("Uptime test response status is required");
        }
        return normalized.toUpperCase(Locale.ROOT);
    }

    /**
     * A blank value returns the default. Instant.parse is tried first; if it fails,
     * OffsetDateTime.parse also accepts explicit offsets such as +02:00, and a value neither
     * accepts throws DateTimeParseException to the caller.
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
     * Public so other code can build strings in the stored form; sub-millisecond precision is
     * dropped by truncation, not rounding.
     */
    public String formatInstant(@NonNull Instant instant) {
        return STORED_TIMESTAMP_FORMATTER.format(instant.truncatedTo(ChronoUnit.MILLIS));
    }

    /**
     * Rounds an exclusive end up to the next bucket boundary unless it already sits on one, so a
     * partial final bucket is included whole and a boundary end adds no extra bucket.
     */
    private Instant getScanEndExclusive(
            Instant toExclusive,
            UptimeMetricsTimeBucket bucket,
            ZoneId timezone,
            DayOfWeek weekStartDay
    ) {
        Instant bucketStart = bucket.truncateToBucketStart(toExclusive, timezone, weekStartDay);
        if (toExclusive.equals(bucketStart)) {
            return toExclusive;
        }
        return bucket.getBucketEndExclusive(bucketStart, timezone, weekStartDay);
    }

    /**
     * Holds the store's write lock around the operation, its commit and any rollback, so no other
     * writer can interleave between the write and its commit. A rollback failure is attached as
     * suppressed and the original exception is rethrown.
     */
    private <T> T writeWithLock(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            SQLiteWriteOperation<T> operation
    ) throws Exception {
        try (var ignored = miraSQLiteStore.lockWrites()) {
            try {
                T result = operation.run();
                connection.commit();
                return result;
            } catch (Exception e) {
                rollback(connection, e);
                throw e;
            }
        }
    }

    /**
     * Runs the pending batch inside the write lock. MiraUtils.countSuccessfulSQLiteBatchRows turns
     * the per-statement results into the inserted count.
     */
    private long executeBatchWithLock(SQLConnectionProvider.SQLConnectionWrapper connection, PreparedStatement statement)
            throws Exception {
        return writeWithLock(connection, () -> MiraUtils.countSuccessfulSQLiteBatchRows(statement.executeBatch()));
    }

    /**
     * Keeps the original failure as the primary exception even when the rollback itself fails.
     */
    private void rollback(SQLConnectionProvider.SQLConnectionWrapper connection, Exception originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackException) {
            originalFailure.addSuppressed(rollbackException);
        }
    }

    /**
     * Tolerates null, which covers both a failed openConnection and the catch blocks that have
     * already closed the connection.
     */
    private void closeConnection(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Unit of work for writeWithLock that may throw checked exceptions, which a plain Supplier
     * cannot.
     */
    @FunctionalInterface
    private interface SQLiteWriteOperation<T> {
        T run() throws Exception;
    }

    /**
     * Incoming test. A blank timestamp means the insert time, responseStatus is required, and
     * responseTimeMs may be null.
     */
    @UIModel
    public static class UptimeTestInput {
        public String timestamp;
        public String responseStatus;
        public Long responseTimeMs;
    }

    @UIModel
    public static class UptimeTestsMutationRequest {
        public List<UptimeTestInput> tests = new ArrayList<>();
    }

    /**
     * insertedCount sums the counts of every committed batch in the call.
     */
    @UIModel
    public static class UptimeTestsMutationResponse {
        public long insertedCount;
    }

    @UIModel
    public static class DeleteUptimeTestsResponse {
        public long deletedCount;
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
        public UptimeMetricsTimeBucket bucket;
        public String emptyReason;
        public List<UptimeMetricPoint> metrics = new ArrayList<>();
    }

    @UIModel
    public static class InfraUptimeMetricsResponse {
        public String infraName;
        public List<String> agentIds = new ArrayList<>();
        public UptimeMetricsTimeBucket bucket;
        public String emptyReason;
        public List<UptimeMetricPoint> metrics = new ArrayList<>();
    }

    /**
     * uptime is okCount / totalCount in the range 0 to 1, or 0 when totalCount is 0;
     * testedAgentIds lists agents that contributed at least one test to the bucket.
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
     * Mutable per-bucket tally fed either by raw rows or by pre-counted table results. okCount and
     * totalCount only grow, and testedAgentIds deduplicates agents.
     */
    private static class UptimeMetricPointAccumulator {

        private final String bucket;
        private final String bucketStart;
        private final String bucketEndExclusive;
        private final String computedAt;
        private final Set<String> testedAgentIds;
        private long okCount;
        private long totalCount;

        private UptimeMetricPointAccumulator(
                String bucket,
                String bucketStart,
                String bucketEndExclusive,
                String computedAt
        ) {
            this.testedAgentIds = new LinkedHashSet<>();
            this.bucket = bucket;
            this.bucketStart = bucketStart;
            this.bucketEndExclusive = bucketEndExclusive;
            this.computedAt = computedAt;
        }

        /**
         * Raw row path: one test adds 1 to the total, and also 1 to OK if its status equals OK
         * ignoring case.
         */
        private void accept(MiraUptimeTestsTable.UptimeTestRow row) {
            if (StringUtils.equalsIgnoreCase(row.responseStatus(), "OK")) {
                okCount++;
            }
            totalCount++;
            testedAgentIds.add(row.agentId());
        }

        /**
         * Pre-counted path: adds the table's counts, and records the agent only when it had at
         * least one test, so a zero-count row does not mark the agent as tested.
         */
        private void accept(MiraUptimeTestsTable.UptimeMetricBucketAgentCounts row) {
            okCount += row.okCount();
            totalCount += row.totalCount();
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
            // Guards against division by zero. For example, 45 OK out of 60 gives 0.75.
            point.uptime = totalCount == 0L ? 0.0d : (double) okCount / totalCount;
            point.computedAt = computedAt;
            point.testedAgentIds = new ArrayList<>(testedAgentIds);
            return point;
        }
    }

    /**
     * Shared result of computeUptimeMetrics that both metrics responses copy from.
     */
    private record ComputedUptimeMetrics(
            UptimeMetricsTimeBucket bucket,
            List<String> agentIds,
            List<UptimeMetricPoint> metrics
    ) {
    }

    /**
     * Pairs an agent id with its possibly null test list so the map and single-agent overloads
     * share one insert path.
     */
    private record AgentUptimeTestInputs(
            String agentId,
            @Nullable List<UptimeTestInput> tests
    ) {
    }

    /**
     * Same as the six-argument overload, but with an explicit week start day. A null weekStartDay
     * falls back to the settings value, which matters for WEEK buckets.
     */
    public UptimeMetricsResponse getUptimeMetrics(@NonNull String infraName, @NonNull String agentId, @Nullable UptimeMetricsTimeBucket bucket, @Nullable String fromInclusive, @Nullable String toExclusive, @Nullable String timezone, @Nullable DayOfWeek weekStartDay) throws Exception {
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
}
