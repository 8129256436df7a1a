/*
 * Stores LLM call events for each project in a SQLite file under the base folder and answers
 * aggregate queries over time ranges. Writers and deleters take a named lock per project. The
 * first write or read creates or checks the schema and records the project in an in-memory set, so
 * later calls skip that step. Series reads return a Flux that opens its connection on subscription
 * and runs one grouped query whose rows come back ordered by bucket start; the buckets are then
 * walked in Java, gaps are filled with empty points, and the resources are closed when the Flux
 * ends. Single-point reads run the same aggregates with no grouping.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLiteConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton: the initialized-project set is shared by every caller, so it must stay in
 * step with whether each project's file exists.
 */
@Service
public class AgentOperationalMetricsSQLiteRepository {
    /**
     * Directory under the base folder that holds one subdirectory per project key, each with a
     * single SQLite file.
     */
    static final String REPOSITORY_ROOT_PATH = "agent-operational-metrics";
    static final String SQLITE_FILENAME = "metrics.sqlite";

    /**
     * The project key is appended, so locking one project never blocks another. The same lock
     * guards writes, deletes and schema creation.
     */
    private static final String PROJECT_METRICS_DB_WRITE_LOCK_PREFIX = "agent-operational-metrics-project-sqlite-write:";
    /**
     * Applied to every statement this class runs.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 30;
    /**
     * Stored in schema_info when the database is created. Any other stored value makes
     * initialization fail instead of reading a layout it does not know.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String RAW_EVENTS_ENDED_AT_INDEX = "raw_events_ended_at_idx";
    /**
     * Composite index that serves the per-LLM range filter; the zoned bucket query names it
     * explicitly.
     */
    private static final String RAW_EVENTS_LLM_ID_ENDED_AT_INDEX = "raw_events_llm_id_ended_at_idx";
    /**
     * Column aliases shared by the SQL text and readMetricsDataPoint, so renaming one side alone
     * breaks reads.
     */
    private static final String BUCKET_START_MS = "bucket_start_ms";
    private static final String BUCKET_END_MS = "bucket_end_ms";
    private static final String CALLS_TOTAL = "calls_total";
    private static final String SUCCESSES_TOTAL = "successes_total";
    private static final String PROMPT_TOKENS_TOTAL = "prompt_tokens_total";
    private static final String CACHE_READ_INPUT_TOKENS_TOTAL = "cache_read_input_tokens_total";
    private static final String CACHE_WRITE_INPUT_TOKENS_TOTAL = "cache_write_input_tokens_total";
    private static final String COMPLETION_TOKENS_TOTAL = "completion_tokens_total";
    private static final String REASONING_TOKENS_TOTAL = "reasoning_tokens_total";
    private static final String TOTAL_TOKENS_TOTAL = "total_tokens_total";
    private static final String LATENCY_SAMPLE_COUNT = "latency_sample_count";
    private static final String AVG_LATENCY_MS = "avg_latency_ms";
    private static final String P95_LATENCY_MS = "p95_latency_ms";

    /**
     * Project keys whose schema this instance has created or version-checked. An entry is removed
     * whenever the file is found missing or is deleted, so the next access initializes again
     * instead of writing to a new file that has no tables.
     */
    private final Set<String> initializedProjectKeys = ConcurrentHashMap.newKeySet();

    /**
     * Appends events in a single transaction. An empty list returns before locking, so no file is
     * created for it. IO, security and interrupt failures are rethrown as SQLException, with the
     * interrupt flag restored.
     */
    public void writeRawEventsBatch(String projectKey, List<AgentOperationalMetricsEvent> events) throws SQLException {
        if (events.isEmpty()) {
            return;
        }
        // Held for the whole write, so schema creation, insert and commit for this project do not
        // interleave with other writes or deletes.
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            final File sqliteFile = getSQLiteFile(projectKey);
            try {
                // A missing file means the project was deleted or never written. The cached flag
                // is cleared to force schema creation, and the directory is made before the
                // connection opens.
                if (!sqliteFile.exists()) {
                    initializedProjectKeys.remove(projectKey);
                    DKUFileUtils.mkdirsParent(sqliteFile);
                }
                try (final SQLConnectionProvider.SQLConnectionWrapper connection = openConnection(projectKey, sqliteFile)) {
                    ensureInitializedIfNeededLocked(projectKey, connection);
                    writeRawEventsBatch(connection, events);
                    logger.traceV("Flushed %d raw agent operational metrics event(s) to SQLite for project %s", events.size(), projectKey);
                }
            } catch (IOException | DKUSecurityException | InterruptedException e) {
                throw asSQLException(String.format("Failed to write %d raw agent operational metrics event(s) for project %s", events.size(), projectKey), e);
            }
        }
    }

    /**
     * Checks the schema and builds the query eagerly, but opens no connection until the returned
     * Flux is subscribed. A missing file gives an empty Flux, not a run of empty buckets. Schema
     * failures come back as Flux.error. A bucket step that fails to advance throws
     * IllegalArgumentException from this call directly, because the query is built before the Flux
     * exists.
     */
    public Flux<AgentOperationalMetricsDataPoint> getSeriesFromRawEvents(String projectKey,
                                                                         String savedModelId,
                                                                         AgentOperationalMetricsAggregation granularity,
                                                                         long fromTimestampMs,
                                                                         long toTimestampMs,
                                                                         ZoneId timezone,
                                                                         DayOfWeek weekStartDay) {
        final File sqliteFile = getSQLiteFile(projectKey);
        if (!sqliteFile.exists()) {
            initializedProjectKeys.remove(projectKey);
            return Flux.empty();
        }
        try {
            ensureInitializedForReadIfNeeded(projectKey, sqliteFile);
            return streamBucketSeries(projectKey, sqliteFile, savedModelId, granularity, fromTimestampMs, toTimestampMs, timezone, weekStartDay);
        } catch (SQLException e) {
            return Flux.error(e);
        }
    }

    /**
     * Aggregates every event for one LLM with ended_at_ms in [from, to) into a single point
     * stamped with fromTimestampMs. With no file, or no row, it returns an empty point at that
     * timestamp. Every failure is rethrown as SQLException.
     */
    public AgentOperationalMetricsDataPoint getMetricsDataPoint(String projectKey,
                                                                String savedModelId,
                                                                long fromTimestampMs,
                                                                long toTimestampMs) throws SQLException {
        final File sqliteFile = getSQLiteFile(projectKey);
        if (!sqliteFile.exists()) {
            initializedProjectKeys.remove(projectKey);
            return new AgentOperationalMetricsDataPoint(fromTimestampMs);
        }
        ensureInitializedForReadIfNeeded(projectKey, sqliteFile);
        final String query = getSingleMetricsPointQuery();
        try (SQLConnectionProvider.SQLConnectionWrapper connection = openConnection(projectKey, sqliteFile);
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            // Parameters are bound in query order: LLM id, inclusive lower bound, exclusive upper
            // bound.
            int i = 0;
            statement.setString(++i, savedModelId);
            statement.setLong(++i, fromTimestampMs);
            statement.setLong(++i, toTimestampMs);
            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate without GROUP BY returns one row even when no event matches, with
                // COUNT(*) at zero. This branch covers only an empty result set.
                if (!resultSet.next()) {
                    return new AgentOperationalMetricsDataPoint(fromTimestampMs);
                }
                return readMetricsDataPoint(resultSet, fromTimestampMs);
            }
        } catch (SQLException | DKUSecurityException | InterruptedException e) {
            throw asSQLException(String.format("Failed to read raw agent operational metrics summary for project %s and LLM %s", projectKey, savedModelId), e);
        }
    }

    /**
     * Removes every raw event of the given saved models; failures are logged, not thrown. Schema
     * initialization still runs when the set is empty, but deleteRowsForLlmIds then issues no
     * statement.
     */
    public void deleteMetrics(String projectKey, Set<String> savedModelIds) {
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            final File sqliteFile = getSQLiteFile(projectKey);
            if (!sqliteFile.exists()) {
                initializedProjectKeys.remove(projectKey);
                return;
            }
            try (SQLConnectionProvider.SQLConnectionWrapper connection = openConnection(projectKey, sqliteFile)) {
                ensureInitializedIfNeededLocked(projectKey, connection);
                // The delete SQL is built with as many placeholders as there are ids, and
                // deleteRowsForLlmIds binds the ids in the set's iteration order.
                deleteRowsForLlmIds(connection, AgentOperationalMetricsTableDefinitions.RawEventsTable.buildDeleteByLlmIdsSql(savedModelIds.size()), savedModelIds);
                logger.debugV("Deleted agent operational metrics row(s) for saved model(s) %s in project %s", StringUtils.join(savedModelIds, ", "), projectKey);
            } catch (SQLException | IOException | DKUSecurityException | InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again before logging.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.warnV(e, "Failed to delete agent operational metrics for saved models %s in project %s", StringUtils.join(savedModelIds, ", "), projectKey);
            }
        }
    }

    /**
     * Deletes the whole per-project directory, not only the SQLite file. The cached key is dropped
     * only after a successful delete; on failure it is kept and the error is logged.
     */
    public void deleteProjectMetrics(String projectKey) {
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            final File sqliteFile = getSQLiteFile(projectKey);
            if (!sqliteFile.exists()) {
                initializedProjectKeys.remove(projectKey);
                return;
            }
            try {
                final File projectMetricsDirectory = sqliteFile.getParentFile();
                DKUFileUtils.forceDelete(projectMetricsDirectory);
                initializedProjectKeys.remove(projectKey);
                logger.debugV("Deleted agent operational metrics SQLite file for project %s", projectKey);
            } catch (IOException e) {
                logger.warnV(e, "Failed to delete agent operational metrics SQLite file for project %s", projectKey);
            }
        }
    }

    /**
     * Flux.using ties the connection, statement and result set to the subscription. They are
     * opened when a subscriber arrives and closed on completion, error or cancellation, so each
     * subscription runs the query again on its own connection.
     */
    private Flux<AgentOperationalMetricsDataPoint> streamBucketSeries(String projectKey,
                                                                      File sqliteFile,
                                                                      String savedModelId,
                                                                      AgentOperationalMetricsAggregation granularity,
                                                                      long fromTimestampMs,
                                                                      long toTimestampMs,
                                                                      ZoneId timezone,
                                                                      DayOfWeek weekStartDay) {
        final String query = getQuery(granularity, timezone, weekStartDay, fromTimestampMs, toTimestampMs);
        return Flux.using(() -> openReadResources(projectKey, sqliteFile, query, savedModelId, fromTimestampMs, toTimestampMs),
                resource -> generateFlux(resource.resultSet, fromTimestampMs, toTimestampMs, granularity, timezone),
                SQLiteReadResourceBundle::closeResources);
    }

    /**
     * Opens the connection, then prepares and runs the query, and returns all three handles. If
     * any step fails, whatever was already opened is closed here before rethrowing, because
     * Flux.using never receives a bundle to clean up.
     */
    private SQLiteReadResourceBundle openReadResources(String projectKey,
                                                       File sqliteFile,
                                                       String query,
                                                       String savedModelId,
                                                       long fromTimestampMs,
                                                       long toTimestampMs) throws SQLException {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = openConnection(projectKey, sqliteFile);
            statement = connection.prepareStatement(query);
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            // Both query shapes take their three parameters in the same order, LLM id and then the
            // range bounds, so this binding fits either shape.
            int i = 0;
            statement.setString(++i, savedModelId);
            statement.setLong(++i, fromTimestampMs);
            statement.setLong(++i, toTimestampMs);
            resultSet = statement.executeQuery();
        } catch (SQLException | DKUSecurityException | InterruptedException e) {
            closeReadResources(connection, statement, resultSet);
            throw asSQLException(String.format("Failed to stream raw agent operational metrics for project %s and LLM %s", projectKey, savedModelId), e);
        }
        return new SQLiteReadResourceBundle(connection, statement, resultSet);
    }

    /**
     * The granularity supplies an SQL expression that maps ended_at_ms to its bucket start, and
     * rows are grouped and ordered by that expression. Only non-empty buckets produce rows. This
     * path runs for UTC, for granularities other than HOUR, DAY, WEEK and MONTH, and for weeks
     * that start on Monday.
     */
    private static @NonNull String getQuery(AgentOperationalMetricsAggregation granularity) {
        final String bucketStartExpression = granularity.getSQLiteBucketStartExpression("ended_at_ms");
        return "SELECT " + bucketStartExpression + " AS " + BUCKET_START_MS + ", " +
                getAggregateSelectClause() +
                "FROM " + AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE.getTable() + " " +
                "WHERE llm_id = ? AND ended_at_ms >= ? AND ended_at_ms < ? " +
                "GROUP BY " + bucketStartExpression + " " +
                "ORDER BY " + BUCKET_START_MS + " ASC";
    }

    /**
     * Same aggregates over the whole range, with no grouping.
     */
    private static @NonNull String getSingleMetricsPointQuery() {
        return "SELECT " +
                getAggregateSelectClause() +
                "FROM " + AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE.getTable() + " " +
                "WHERE llm_id = ? AND ended_at_ms >= ? AND ended_at_ms < ?";
    }

    /**
     * Ends with a space so FROM can follow. SUM(success) counts successes because success is
     * stored as 0 or 1; over no rows it is NULL, which getLong reads as 0. Token sums are wrapped
     * in COALESCE because missing token counts are stored as SQL NULL. COUNT(duration_ms) counts
     * only rows that have a duration. AVG and PERCENTILE skip NULL durations and are NULL when
     * there are none.
     */
    private static @NonNull String getAggregateSelectClause() {
        return
                "COUNT(*) AS " + CALLS_TOTAL + ", " +
                "SUM(success) AS " + SUCCESSES_TOTAL + ", " +
                "COALESCE(SUM(prompt_tokens), 0) AS " + PROMPT_TOKENS_TOTAL + ", " +
                "COALESCE(SUM(cache_read_input_tokens), 0) AS " + CACHE_READ_INPUT_TOKENS_TOTAL + ", " +
                "COALESCE(SUM(cache_write_input_tokens), 0) AS " + CACHE_WRITE_INPUT_TOKENS_TOTAL + ", " +
                "COALESCE(SUM(completion_tokens), 0) AS " + COMPLETION_TOKENS_TOTAL + ", " +
                "COALESCE(SUM(reasoning_tokens), 0) AS " + REASONING_TOKENS_TOTAL + ", " +
                "COALESCE(SUM(total_tokens), 0) AS " + TOTAL_TOKENS_TOTAL + ", " +
                "COUNT(duration_ms) AS " + LATENCY_SAMPLE_COUNT + ", " +
                "AVG(duration_ms) AS " + AVG_LATENCY_MS + ", " +
                "PERCENTILE(duration_ms, 95) AS " + P95_LATENCY_MS + " ";
    }

    /**
     * Chooses between the SQL-expression query and an explicit list of bucket ranges. The ranges
     * start at fromTimestampMs and step with granularity.nextBucketStart, the same walk
     * generateFlux makes, so each row's bucket start equals a start that generateFlux emits.
     * Example: from 1000 to 8000, with steps to 5000 and then 9000, gives ranges (1000, 5000) and
     * (5000, 9000). The loop stops at 9000, and the WHERE clause trims the last range to
     * ended_at_ms below 8000.
     */
    private static @NonNull String getQuery(AgentOperationalMetricsAggregation granularity,
                                            ZoneId timezone,
                                            DayOfWeek weekStartDay,
                                            long fromTimestampMs,
                                            long toTimestampMs) {
        // Non-UTC timezones and non-Monday weeks cannot be bucketed by a plain SQL expression,
        // so explicit bucket boundaries are computed here and joined against the raw events
        final boolean useZonedBucketRanges = (!ZoneOffset.UTC.equals(timezone.normalized()) &&
                (granularity == AgentOperationalMetricsAggregation.HOUR ||
                        granularity == AgentOperationalMetricsAggregation.DAY ||
                        granularity == AgentOperationalMetricsAggregation.WEEK ||
                        granularity == AgentOperationalMetricsAggregation.MONTH)) ||
                (granularity == AgentOperationalMetricsAggregation.WEEK &&
                        weekStartDay != DayOfWeek.MONDAY);
        if (!useZonedBucketRanges) {
            return getQuery(granularity);
        }
        final StringBuilder bucketRanges = new StringBuilder();
        long bucketStartTimestampMs = fromTimestampMs;
        while (bucketStartTimestampMs < toTimestampMs) {
            final long bucketEndTimestampMs = granularity.nextBucketStart(bucketStartTimestampMs, timezone);
            // Guards the loop, which would otherwise repeat forever on a step that does not move
            // forward.
            if (bucketEndTimestampMs <= bucketStartTimestampMs) {
                throw new IllegalArgumentException("Unable to compute a positive bucket interval for timezone: " + timezone);
            }
            if (!bucketRanges.isEmpty()) {
                bucketRanges.append(", ");
            }
            // The bounds are longs written directly into the SQL text. Only the LLM id and the
            // outer bounds are bound as parameters.
            bucketRanges.append("(").append(bucketStartTimestampMs).append(", ").append(bucketEndTimestampMs).append(")");
            bucketStartTimestampMs = bucketEndTimestampMs;
        }
        // Each range starts where the previous one ended, so each event joins exactly one range.
        // INDEXED BY makes SQLite use the (llm_id, ended_at_ms) index for this join, and the
        // statement fails if that index does not exist.
        return "WITH bucket_ranges(" + BUCKET_START_MS + ", " + BUCKET_END_MS + ") AS (VALUES " + bucketRanges + ") " +
                "SELECT bucket_ranges." + BUCKET_START_MS + " AS " + BUCKET_START_MS + ", " +
                getAggregateSelectClause() +
                "FROM bucket_ranges " +
                "JOIN " + AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE.getTable() + " " +
                "INDEXED BY " + RAW_EVENTS_LLM_ID_ENDED_AT_INDEX + " " +
                "ON llm_id = ? AND ended_at_ms >= bucket_ranges." + BUCKET_START_MS + " AND ended_at_ms < bucket_ranges." + BUCKET_END_MS + " " +
                "WHERE ended_at_ms >= ? AND ended_at_ms < ? " +
                "GROUP BY bucket_ranges." + BUCKET_START_MS + " " +
                "ORDER BY " + BUCKET_START_MS + " ASC";
    }

    // Emits one point per bucket in the range, filling buckets without rows with empty points
    private Flux<AgentOperationalMetricsDataPoint> generateFlux(ResultSet resultSet,
                                                                long fromTimestampMs,
                                                                long toTimestampMs,
                                                                AgentOperationalMetricsAggregation granularity,
                                                                ZoneId timezone) {
        // Flux.generate calls the generator once per requested element, with state kept per
        // subscription. Each call emits one bucket or completes. Example: with daily buckets at 0,
        // 86400000 and 172800000 and one row at 86400000: the first call reads the row, emits an
        // empty point at 0 and keeps the row; the second call emits the row; the third finds the
        // result set exhausted and emits an empty point.
        return Flux.generate(
                () -> new ReadSeriesState(resultSet, fromTimestampMs, toTimestampMs, granularity, timezone),
                (state, sink) -> {
                    try {
                        // Completion is checked before reading, so a range whose from is at or
                        // past to emits nothing and never reads the result set.
                        if (state.nextBucketStartMs >= state.toTimestampMs) {
                            sink.complete();
                            return state;
                        }
                        if (!state.resultSetExhausted && state.nextAggregatedDataPoint == null) {
                            if (state.resultSet.next()) {
                                // Rows are keyed by their bucket_start_ms column, which the query
                                // orders ascending. The merge depends on that order.
                                state.nextAggregatedDataPoint = readMetricsDataPoint(state.resultSet, resultSet.getLong(BUCKET_START_MS));
                            } else {
                                state.resultSetExhausted = true;
                            }
                        }
                        final boolean hasAggregatedDataPointForCurrentBucket =
                                state.nextAggregatedDataPoint != null &&
                                        state.nextAggregatedDataPoint.timestampMs == state.nextBucketStartMs;
                        final AgentOperationalMetricsDataPoint point = hasAggregatedDataPointForCurrentBucket
                                ? state.nextAggregatedDataPoint
                                : new AgentOperationalMetricsDataPoint(state.nextBucketStartMs);
                        if (hasAggregatedDataPointForCurrentBucket) {
                            state.nextAggregatedDataPoint = null;
                        }
                        sink.next(point);
                        // Advances with the same nextBucketStart used to build the ranges, keeping
                        // emitted starts aligned with row keys.
                        state.nextBucketStartMs = state.granularity.nextBucketStart(state.nextBucketStartMs, state.timezone);
                    } catch (SQLException e) {
                        sink.error(e);
                    }
                    return state;
                });
    }

    /**
     * The caller must hold the project write lock, and both callers do. The key is added only
     * after initialization succeeds, so after a failure the next call tries again.
     */
    private void ensureInitializedIfNeededLocked(String projectKey,
                                                 SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException, IOException {
        if (initializedProjectKeys.contains(projectKey)) {
            return;
        }
        ensureInitialized(projectKey, connection);
        initializedProjectKeys.add(projectKey);
    }

    /**
     * Skips locking when the key is already cached. Otherwise it takes the write lock so schema
     * creation cannot race a writer. It checks the file again under the lock because a concurrent
     * project delete may have removed it since the unlocked check.
     */
    private void ensureInitializedForReadIfNeeded(String projectKey, File sqliteFile) throws SQLException {
        if (initializedProjectKeys.contains(projectKey)) {
            return;
        }
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            if (!sqliteFile.exists()) {
                initializedProjectKeys.remove(projectKey);
                return;
            }
            try (SQLConnectionProvider.SQLConnectionWrapper connection = openConnection(projectKey, sqliteFile)) {
                ensureInitializedIfNeededLocked(projectKey, connection);
            } catch (IOException | DKUSecurityException | InterruptedException e) {
                throw asSQLException(String.format("Failed to initialize agent operational metrics SQLite schema for project %s", projectKey), e);
            }
        }
    }

    /**
     * Creates schema_info if it is absent, then reads its version. No row means a new database,
     * which initDatabase fills and commits. The current version returns without changes; any other
     * version fails with IOException. On any failure the connection is rolled back before
     * rethrowing, so partial work is not committed.
     */
    private void ensureInitialized(String projectKey, SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException, IOException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);

            CreateTableQueryBuilder.createTable(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.TABLE)
                    .ifNotExists()
                    .addColumns(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.COLUMNS)
                    .execute(statement, connection.getDialect());

            final Integer currentSchemaVersion = readSchemaVersion(statement);
            if (currentSchemaVersion == null) {
                initDatabase(connection, statement, projectKey);
            } else if (currentSchemaVersion != SCHEMA_VERSION) {
                throw new IOException(String.format(
                        "Unsupported agent operational metrics SQLite schema version %d for project %s",
                        currentSchemaVersion, projectKey));
            }
        } catch (SQLException | IOException e) {
            connection.rollback();
            throw e;
        }
    }

    /**
     * Inserts the version row, creates the raw events table and both indexes, and commits once, so
     * the version row is written in the same transaction as the tables it describes. A failure
     * before the commit is rolled back by ensureInitialized.
     */
    private void initDatabase(SQLConnectionProvider.SQLConnectionWrapper connection,
                              Statement statement,
                              String projectKey) throws SQLException {
        try (PreparedStatement insertSchemaVersionStatement =
                     connection.prepareStatement(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.INSERT_SQL)) {
            insertSchemaVersionStatement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            insertSchemaVersionStatement.setInt(1, SCHEMA_VERSION);
            insertSchemaVersionStatement.executeUpdate();
        }

        CreateTableQueryBuilder.createTable(AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE)
                .ifNotExists()
                .addColumns(AgentOperationalMetricsTableDefinitions.RawEventsTable.COLUMNS)
                .execute(statement, connection.getDialect());

        statement.executeUpdate(CreateIndexQueryBuilder
                .createNamedIndex(AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE, RAW_EVENTS_ENDED_AT_INDEX, false)
                .addColumns("ended_at_ms")
                .toSQL(connection.getDialect()));
        statement.executeUpdate(CreateIndexQueryBuilder
                .createNamedIndex(AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE, RAW_EVENTS_LLM_ID_ENDED_AT_INDEX, false)
                .addColumns("llm_id", "ended_at_ms")
                .toSQL(connection.getDialect()));

        connection.commit();
        logger.infoV("Initialized agent operational metrics SQLite schema for project %s", projectKey);
    }

    /**
     * Returns null for an empty table and the stored version otherwise. A second row raises
     * SQLException.
     */
    private Integer readSchemaVersion(Statement statement) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.SELECT_SCHEMA_VERSION_SQL)) {
            if (!resultSet.next()) {
                return null;
            }
            final int schemaVersion = resultSet.getInt(1);
            if (resultSet.next()) {
                throw new SQLException("schema_info contains more than one row");
            }
            return schemaVersion;
        }
    }

    /**
     * Binds one event in the column order of RawEventsTable.INSERT_SQL, and the two must match.
     * Times are clamped so start is at least 0 and end is never before start: start -5 and end -2
     * become 0 and 0; start 100 and end 50 become 100 and 100. A negative duration becomes 0, and
     * a missing one stays NULL.
     */
    private void bindRawEvent(PreparedStatement statement, AgentOperationalMetricsEvent event) throws SQLException {
        final long startedAtMs = Math.max(0L, event.startedAtMs);
        final long endedAtMs = Math.max(startedAtMs, event.endedAtMs);
        int i = 0;
        statement.setLong(++i, startedAtMs);
        statement.setLong(++i, endedAtMs);
        statement.setString(++i, event.savedModelLoc.getId());
        // Stored as 0 or 1, so SUM(success) gives the success count.
        statement.setInt(++i, event.success ? 1 : 0);
        setNullableLong(statement, ++i, event.promptTokens);
        setNullableLong(statement, ++i, event.cacheReadInputTokens);
        setNullableLong(statement, ++i, event.cacheWriteInputTokens);
        setNullableLong(statement, ++i, event.completionTokens);
        setNullableLong(statement, ++i, event.reasoningTokens);
        setNullableLong(statement, ++i, event.totalTokens);
        setNullableLong(statement, ++i, event.durationMs == null ? null : Math.max(0L, event.durationMs));
    }

    /**
     * A null is bound as SQL NULL, so COUNT, AVG and PERCENTILE over durations skip it instead of
     * treating it as zero.
     */
    private void setNullableLong(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.BIGINT);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

    /**
     * Integer overload: the value is widened to a long and bound as BIGINT, like the Long
     * overload.
     */
    private void setNullableLong(PreparedStatement statement, int parameterIndex, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.BIGINT);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

    /**
     * getDouble returns 0 for SQL NULL, so wasNull is checked to report a missing average or
     * percentile as null instead of 0.
     */
    private Double readNullableDouble(ResultSet resultSet, String columnName) throws SQLException {
        final double value = resultSet.getDouble(columnName);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Builds a connection definition in code that points at the given file, and opens it with an
     * empty auth context. Each call gives a separate connection that the caller must close.
     */
    private SQLConnectionProvider.SQLConnectionWrapper openConnection(String projectKey, File sqliteFile)
            throws SQLException, DKUSecurityException, InterruptedException {
        final SQLiteConnection sqliteConnection = new SQLiteConnection();
        sqliteConnection.params.filepath = sqliteFile.getAbsolutePath();
        sqliteConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("USER", "sqlite_admin", true));
        sqliteConnection.name = "internal-sqlite-connection-for-agent-operational-metrics";

        final SQLConnectionProvider.SQLConnectionData connectionData = sqliteConnection.getConnectionData_NT(DSSAuthCtx.newNone(), projectKey)
                .withSilentMode();
        return SQLConnectionProvider.newConnection(connectionData, DSSAuthCtx.newNone(), projectKey);
    }

    /**
     * The parent of this file is the per-project directory that deleteProjectMetrics removes.
     */
    private File getSQLiteFile(String projectKey) {
        return DKUFileUtils.getWithin(DKUApp.getBaseFolderF(), REPOSITORY_ROOT_PATH, projectKey, SQLITE_FILENAME);
    }

    /**
     * An empty set returns before anything is prepared. The delete is committed here, or rolled
     * back and rethrown on failure.
     */
    private void deleteRowsForLlmIds(SQLConnectionProvider.SQLConnectionWrapper connection,
                                     String sql,
                                     Set<String> savedModelIds) throws SQLException {
        if (savedModelIds.isEmpty()) {
            return;
        }
        try (final PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            int parameterIndex = 1;
            for (String savedModelId : savedModelIds) {
                statement.setString(parameterIndex++, savedModelId);
            }
            statement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }

    /**
     * Adds every event to one JDBC batch and commits once. On failure the rollback discards the
     * batch and the exception reaches the caller.
     */
    private void writeRawEventsBatch(SQLConnectionProvider.SQLConnectionWrapper connection, List<AgentOperationalMetricsEvent> events) throws SQLException {
        try (final PreparedStatement statement = connection.prepareStatement(AgentOperationalMetricsTableDefinitions.RawEventsTable.INSERT_SQL)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            for (AgentOperationalMetricsEvent event : events) {
                bindRawEvent(statement, event);
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }

    /**
     * Catching InterruptedException clears the interrupt flag, so it is restored before the cause
     * is wrapped with the message.
     */
    private SQLException asSQLException(String message, Exception cause) {
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new SQLException(message, cause);
    }

    /**
     * Maps one aggregate row to a point stamped with the given time. Count and sum columns read as
     * 0 when NULL; average and p95 stay null when no durations were recorded.
     */
    private AgentOperationalMetricsDataPoint readMetricsDataPoint(ResultSet resultSet, long timestampMs) throws SQLException {
        final AgentOperationalMetricsDataPoint point = new AgentOperationalMetricsDataPoint(timestampMs);
        point.callsTotal = resultSet.getLong(CALLS_TOTAL);
        point.successesTotal = resultSet.getLong(SUCCESSES_TOTAL);
        point.promptTokensTotal = resultSet.getLong(PROMPT_TOKENS_TOTAL);
        point.cacheReadInputTokensTotal = resultSet.getLong(CACHE_READ_INPUT_TOKENS_TOTAL);
        point.cacheWriteInputTokensTotal = resultSet.getLong(CACHE_WRITE_INPUT_TOKENS_TOTAL);
        point.completionTokensTotal = resultSet.getLong(COMPLETION_TOKENS_TOTAL);
        point.reasoningTokensTotal = resultSet.getLong(REASONING_TOKENS_TOTAL);
        point.totalTokensTotal = resultSet.getLong(TOTAL_TOKENS_TOTAL);
        point.latencySampleCount = resultSet.getLong(LATENCY_SAMPLE_COUNT);
        point.avgLatencyMs = readNullableDouble(resultSet, AVG_LATENCY_MS);
        point.p95LatencyMs = readNullableDouble(resultSet, P95_LATENCY_MS);
        return point;
    }

    /**
     * Closes in reverse order of opening, each in its own try, so one failure does not leave the
     * others open. Null handles from a partial open are skipped. Errors are logged and never
     * thrown, because this runs as Flux cleanup.
     */
    private static void closeReadResources(SQLConnectionProvider.@Nullable SQLConnectionWrapper connection,
                                           @Nullable PreparedStatement statement,
                                           @Nullable ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (Exception e) {
            logger.error("Error while closing metrics ResultSet", e);
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (Exception e) {
            logger.error("Error while closing metrics PreparedStatement", e);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            logger.error("Error while closing metrics SQL connection", e);
        }
    }

    /**
     * Static so that the static closeReadResources can log.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.agentOperationalMetricsSQLiteRepository");

    /**
     * Holds the three open handles for Flux.using, so its cleanup can close them together.
     */
    private record SQLiteReadResourceBundle(SQLConnectionProvider.SQLConnectionWrapper connection,
                                            PreparedStatement statement,
                                            ResultSet resultSet) {
        private void closeResources() {
            closeReadResources(connection, statement, resultSet);
        }
    }

    /**
     * Mutable cursor for one subscription in generateFlux. It holds the next bucket start to emit,
     * the row read ahead but not yet matched, and whether the result set has run out.
     */
    private static final class ReadSeriesState {
        private final ResultSet resultSet;
        /**
         * Starts at fromTimestampMs and advances by one bucket for each emitted point.
         */
        private long nextBucketStartMs;
        private final long toTimestampMs;
        private final AgentOperationalMetricsAggregation granularity;
        private final ZoneId timezone;
        private boolean resultSetExhausted;
        /**
         * A row already read but not yet emitted; null when nothing is pending.
         */
        private AgentOperationalMetricsDataPoint nextAggregatedDataPoint;

        private ReadSeriesState(ResultSet resultSet,
                                long nextBucketStartMs,
                                long toTimestampMs,
                                AgentOperationalMetricsAggregation granularity,
                                ZoneId timezone) {
            this.resultSet = resultSet;
            this.nextBucketStartMs = nextBucketStartMs;
            this.toTimestampMs = toTimestampMs;
            this.granularity = granularity;
            this.timezone = timezone;
        }
    }
}
