/*
 * Stores agent operational metrics events in one SQLite file per project and reads them back as a
 * bucketed time series. Writes, deletes and schema setup run under a per-project named lock and
 * open a fresh connection each time. The shared set of initialized project keys lets the schema
 * check run once per project, and it is cleared whenever the file is found missing so that the
 * schema is recreated later. Reads build one aggregate query per request and stream its rows
 * through a Reactor Flux, filling empty buckets so that every bucket in the range is emitted.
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
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

/**
 * Exposed as a Spring service bean, so the initialized-key cache is shared by every caller that
 * gets this bean injected.
 */
@Service
public class AgentOperationalMetricsSQLiteRepository {
    /**
     * The path is resolved as base folder / agent-operational-metrics / projectKey /
     * metrics.sqlite; deleteProjectMetrics removes the whole projectKey directory, not just the
     * file.
     */
    static final String REPOSITORY_ROOT_PATH = "agent-operational-metrics";
    static final String SQLITE_FILENAME = "metrics.sqlite";

    /**
     * The project key is appended to this prefix, so each project gets its own lock: writers,
     * deletes and schema setup for one project run one at a time, while different projects do not
     * block each other.
     */
    private static final String PROJECT_METRICS_DB_WRITE_LOCK_PREFIX = "agent-operational-metrics-project-sqlite-write:";
    /**
     * Applied to every statement this class prepares or creates, including the streaming read
     * query.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 30;
    /**
     * ensureInitialized writes this value into an empty schema table and rejects any other value
     * it finds there.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Both index names are created in initDatabase; the composite one is also named in the zoned
     * query's INDEXED BY clause, and SQLite fails that query if an index with this name is
     * missing.
     */
    private static final String RAW_EVENTS_ENDED_AT_INDEX = "raw_events_ended_at_idx";
    private static final String RAW_EVENTS_LLM_ID_ENDED_AT_INDEX = "raw_events_llm_id_ended_at_idx";

    /**
     * These aliases are shared by both query builders and readBucketAggregatePoint, so renaming
     * one in the SQL without the reader breaks column lookup by name.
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
    private static final String AVG_LATENCY_MS = "avg_latency_ms";
    private static final String P95_LATENCY_MS = "p95_latency_ms";

    /**
     * Project keys whose schema version has already been checked or created; entries are added
     * only after a successful check and removed whenever the file is seen missing or has been
     * deleted.
     */
    private final Set<String> initializedProjectKeys = ConcurrentHashMap.newKeySet();

    /**
     * Writes a batch of raw events to the project SQLite DB (synchronous).
     */
    public void writeRawEventsBatch(String projectKey, List<AgentOperationalMetricsEvent> events) throws SQLException {
        // An empty batch returns before taking the lock or touching the file, so no database is
        // created for it.
        if (events.isEmpty()) {
            return;
        }
        // The lock is held for the whole check-initialize-insert sequence, so no delete in this
        // class can remove the file between the existence check and the insert.
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            File sqliteFile = getSQLiteFile(projectKey);
            try {
                // When the file is missing, the parent directories are created and the connection
                // below creates the file, which then goes through full schema setup again.
                if (!sqliteFile.exists()) {
                    // Invalidate the cache: the project metrics database existed, but was manually deleted after the initialization.
                    // In order to reinitialize the database, it is required to remember that it was not initialized.
                    initializedProjectKeys.remove(projectKey);
                    DKUFileUtils.mkdirsParent(sqliteFile);
                }
                // The connection is closed by try-with-resources after the commit or rollback in
                // the private writeRawEventsBatch.
                try (SQLConnectionProvider.SQLConnectionWrapper connection = openConnection(projectKey, sqliteFile)) {
                    ensureInitializedIfNeededLocked(projectKey, connection);
                    writeRawEventsBatch(connection, events);
                    logger.traceV(
                            "Flushed %d raw agent operational metrics event(s) to SQLite for project %s",
                            events.size(),
                            projectKey
                    );
                }
            } catch (IOException | DKUSecurityException | InterruptedException e) {
                // A SQLException from initialization or insertion is not caught here and
                // propagates unchanged; the listed checked exceptions are wrapped, and an
                // interruption has its thread flag restored by asSQLException.
                throw asSQLException(
                        String.format(
                                "Failed to write %d raw agent operational metrics event(s) for project %s",
                                events.size(),
                                projectKey
                        ),
                        e
                );
            }
        }
    }

    /**
     * Aggregates raw events into a bucketed time series.
     */
    public Flux<AgentOperationalMetricsDataPoint> getSeriesFromRawEvents(
            String projectKey,
            String savedModelId,
            AgentOperationalMetricsAggregation granularity,
            long fromTimestampMs,
            long toTimestampMs,
            ZoneId timezone
    ) {
        // A missing file yields an empty series rather than an error, and no file is created on
        // the read path.
        File sqliteFile = getSQLiteFile(projectKey);
        if (!sqliteFile.exists()) {
            // Invalidate the cache: the project metrics database may have been manually deleted.
            // Otherwise, it will not be possible to recreate the database.
            initializedProjectKeys.remove(projectKey);
            return Flux.empty();
        }
        // Only SQLException is turned into Flux.error here; an IllegalArgumentException from
        // building the zoned query is thrown directly to the caller.
        try {
            ensureInitializedForReadIfNeeded(projectKey, sqliteFile);
            // The query string is built now, but the connection is opened only when the returned
            // Flux is subscribed, and the streaming itself runs without the write lock.
            return streamBucketSeries(projectKey, sqliteFile, savedModelId, granularity, fromTimestampMs, toTimestampMs, timezone);
        } catch (SQLException e) {
            return Flux.error(e);
        }
    }

    /**
     * Deletes all flushed rows for the given saved models from the project SQLite DB (synchronous).
     */
    public void deleteMetrics(String projectKey, Set<String> savedModelIds) {
        // The lock keeps this delete from interleaving with a batch insert or with schema setup
        // for the same project.
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            File sqliteFile = getSQLiteFile(projectKey);
            if (!sqliteFile.exists()) {
                // Invalidate the cache: the project database does not exist anymore, but could have been initialized before.
                initializedProjectKeys.remove(projectKey);
                return;
            }
            try (SQLConnectionProvider.SQLConnectionWrapper connection = openConnection(projectKey, sqliteFile)) {
                ensureInitializedIfNeededLocked(projectKey, connection);
                // The SQL is built for the size of the id set, and the same iteration order binds
                // the ids; an empty set runs no statement but still logs the debug line.
                deleteRowsForLlmIds(connection,
                        AgentOperationalMetricsTableDefinitions.RawEventsTable.buildDeleteByLlmIdsSql(savedModelIds.size()),
                        savedModelIds);
                logger.debugV("Deleted agent operational metrics row(s) for saved model(s) %s in project %s", StringUtils.join(savedModelIds, ", "), projectKey);
            } catch (SQLException | IOException | DKUSecurityException | InterruptedException e) {
                // Failures are logged, not thrown, so callers cannot tell whether rows were
                // removed; the interrupt flag is restored so that the caller's thread still sees
                // the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.warnV(e, "Failed to delete agent operational metrics for saved models %s in project %s", StringUtils.join(savedModelIds, ", "), projectKey);
            }
        }
    }

    /**
     * Deletes the project-level SQLite metrics file (synchronous).
     */
    public void deleteProjectMetrics(String projectKey) {
        // Holding the same lock keeps a concurrent write from re-creating the file while its
        // directory is being removed.
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            File sqliteFile = getSQLiteFile(projectKey);
            if (!sqliteFile.exists()) {
                // Invalidate the cache: the project database does not exist anymore, but could have been initialized before.
                initializedProjectKeys.remove(projectKey);
                return;
            }
            try {
                // The whole project directory is removed, so anything else placed next to
                // metrics.sqlite is deleted too.
                File projectMetricsDirectory = sqliteFile.getParentFile();
                DKUFileUtils.forceDelete(projectMetricsDirectory);
                // The cache entry is removed only when deletion succeeds; on IOException the entry
                // stays and the failure is only logged.
                initializedProjectKeys.remove(projectKey);
                logger.debugV("Deleted agent operational metrics SQLite file for project %s", projectKey);
            } catch (IOException e) {
                logger.warnV(e, "Failed to delete agent operational metrics SQLite file for project %s", projectKey);
            }
        }
    }

    /**
     * This implementation returns a Flux based on SQL query streaming.
     */
    private Flux<AgentOperationalMetricsDataPoint> streamBucketSeries(
            String projectKey,
            File sqliteFile,
            String savedModelId,
            AgentOperationalMetricsAggregation granularity,
            long fromTimestampMs,
            long toTimestampMs,
            ZoneId timezone
    ) {
        // The query is chosen by time zone and granularity; both variants bind the same three
        // parameters in the same order.
        String query = getQuery(granularity, timezone, fromTimestampMs, toTimestampMs);
        // Flux.using opens the connection, statement and result set per subscription and closes
        // them when the Flux completes, errors or is cancelled.
        return Flux.using(
                () -> openReadResources(projectKey, sqliteFile, query, savedModelId, fromTimestampMs, toTimestampMs),
                resource -> generateFlux(resource.resultSet, fromTimestampMs, toTimestampMs, granularity, timezone),
                SQLiteReadResourceBundle::closeResources
        );
    }

    /**
     * Opens the read resources and, on success, hands their ownership to the returned bundle; on
     * failure it closes whatever was already opened before rethrowing.
     */
    private SQLiteReadResourceBundle openReadResources(
            String projectKey,
            File sqliteFile,
            String query,
            String savedModelId,
            long fromTimestampMs,
            long toTimestampMs
    ) throws SQLException {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = openConnection(projectKey, sqliteFile);
            statement = connection.prepareStatement(query);
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            // Binding order must follow the placeholders in both queries: llm_id, inclusive lower
            // bound on ended_at_ms, exclusive upper bound.
            int parameterIndex = 0;
            parameterIndex++;
            statement.setString(parameterIndex, savedModelId);
            parameterIndex++;
            statement.setLong(parameterIndex, fromTimestampMs);
            parameterIndex++;
            statement.setLong(parameterIndex, toTimestampMs);
            resultSet = statement.executeQuery();
        } catch (SQLException | DKUSecurityException | InterruptedException e) {
            // Resources opened before the failure are closed here, because the bundle that would
            // own them is never created.
            closeReadResources(connection, statement, resultSet);
            throw asSQLException(
                    String.format("Failed to stream raw agent operational metrics for project %s and LLM %s", projectKey, savedModelId),
                    e
            );
        }
        // The result set stays open and is consumed lazily by generateFlux.
        return new SQLiteReadResourceBundle(connection, statement, resultSet);
    }

    /** Buckets with a SQLite expression on ended_at_ms; used for UTC or for granularities without zoned bucket ranges */
    @NotNull
    private static String getQuery(AgentOperationalMetricsAggregation granularity) {
        // The granularity supplies the SQL expression that maps ended_at_ms to its bucket start,
        // and the same expression is used in SELECT and GROUP BY so that each row's bucket start
        // matches its group.
        String bucketStartExpression = granularity.getSQLiteBucketStartExpression("ended_at_ms");
        // Only buckets that contain events produce rows; COALESCE turns all-null token sums into
        // 0, while AVG and PERCENTILE stay NULL when every duration_ms in the bucket is null.
        return "SELECT " + bucketStartExpression + " AS " + BUCKET_START_MS + ", "
                + "COUNT(*) AS " + CALLS_TOTAL + ", "
                + "SUM(success) AS " + SUCCESSES_TOTAL + ", "
                + "COALESCE(SUM(prompt_tokens), 0) AS " + PROMPT_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(cache_read_input_tokens), 0) AS " + CACHE_READ_INPUT_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(cache_write_input_tokens), 0) AS " + CACHE_WRITE_INPUT_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(completion_tokens), 0) AS " + COMPLETION_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(reasoning_tokens), 0) AS " + REASONING_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(total_tokens), 0) AS " + TOTAL_TOKENS_TOTAL + ", "
                + "AVG(duration_ms) AS " + AVG_LATENCY_MS + ", "
                + "PERCENTILE(duration_ms, 95) AS " + P95_LATENCY_MS + " "
                + "FROM " + AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE.getTable() + " "
                + "WHERE llm_id = ? AND ended_at_ms >= ? AND ended_at_ms < ? "
                + "GROUP BY " + bucketStartExpression + " "
                + "ORDER BY " + BUCKET_START_MS + " ASC";
    }

    /** Used for non-UTC time zones with HOUR, DAY or MONTH granularity: generates the bucket ranges as VALUES
     * and joins them with the ended_at_ms column */
    @NotNull
    private static String getQuery(
            AgentOperationalMetricsAggregation granularity,
            ZoneId timezone,
            long fromTimestampMs,
            long toTimestampMs
    ) {
        // normalized() turns a fixed zero-offset ZoneId into ZoneOffset.UTC, so such zones take
        // the SQL-expression path; other granularities also always use it.
        boolean useZonedBucketRanges = !ZoneOffset.UTC.equals(timezone.normalized())
                && (granularity == AgentOperationalMetricsAggregation.HOUR || granularity == AgentOperationalMetricsAggregation.DAY || granularity == AgentOperationalMetricsAggregation.MONTH);
        if (!useZonedBucketRanges) {
            return getQuery(granularity);
        }
        // Builds one (start, end) tuple per bucket from fromTimestampMs; for example, with
        // from=1000, to=5000000 and nextBucketStart giving 3600000 then 7200000, the ranges are
        // (1000, 3600000), (3600000, 7200000).
        StringBuilder bucketRanges = new StringBuilder();
        long bucketStartTimestampMs = fromTimestampMs;
        // The last range may extend past toTimestampMs; the outer WHERE clause clips events to the
        // requested window.
        while (bucketStartTimestampMs < toTimestampMs) {
            long bucketEndTimestampMs = granularity.nextBucketStart(bucketStartTimestampMs, timezone);
            // The loop advances only by nextBucketStart, so a result that does not move forward
            // would loop forever; this guard throws instead.
            if (bucketEndTimestampMs <= bucketStartTimestampMs) {
                throw new IllegalArgumentException("Unable to compute a positive bucket interval for timezone: " + timezone);
            }
            if (!bucketRanges.isEmpty()) {
                bucketRanges.append(", ");
            }
            bucketRanges
                    .append("(")
                    .append(bucketStartTimestampMs)
                    .append(", ")
                    .append(bucketEndTimestampMs)
                    .append(")");
            bucketStartTimestampMs = bucketEndTimestampMs;
        }
        // The bucket ranges are inlined as literal longs, so only llm_id and the two bounds are
        // bind parameters; the inner JOIN means buckets without matching events produce no row.
        return "WITH bucket_ranges(" + BUCKET_START_MS + ", " + BUCKET_END_MS + ") AS (VALUES " + bucketRanges + ") "
                + "SELECT bucket_ranges." + BUCKET_START_MS + " AS " + BUCKET_START_MS + ", "
                + "COUNT(*) AS " + CALLS_TOTAL + ", "
                + "SUM(success) AS " + SUCCESSES_TOTAL + ", "
                + "COALESCE(SUM(prompt_tokens), 0) AS " + PROMPT_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(cache_read_input_tokens), 0) AS " + CACHE_READ_INPUT_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(cache_write_input_tokens), 0) AS " + CACHE_WRITE_INPUT_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(completion_tokens), 0) AS " + COMPLETION_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(reasoning_tokens), 0) AS " + REASONING_TOKENS_TOTAL + ", "
                + "COALESCE(SUM(total_tokens), 0) AS " + TOTAL_TOKENS_TOTAL + ", "
                + "AVG(duration_ms) AS " + AVG_LATENCY_MS + ", "
                + "PERCENTILE(duration_ms, 95) AS " + P95_LATENCY_MS + " "
                + "FROM bucket_ranges "
                + "JOIN " + AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE.getTable() + " INDEXED BY " + RAW_EVENTS_LLM_ID_ENDED_AT_INDEX + " "
                + "ON llm_id = ? "
                + "AND ended_at_ms >= bucket_ranges." + BUCKET_START_MS + " "
                + "AND ended_at_ms < bucket_ranges." + BUCKET_END_MS + " "
                + "WHERE ended_at_ms >= ? AND ended_at_ms < ? "
                + "GROUP BY bucket_ranges." + BUCKET_START_MS + " "
                + "ORDER BY " + BUCKET_START_MS + " ASC";
    }

    /**
     * Merges the sparse SQL rows, which exist only for buckets with events, into a dense sequence
     * of bucket starts from fromTimestampMs up to toTimestampMs, filling gaps with empty points.
     */
    private Flux<AgentOperationalMetricsDataPoint> generateFlux(
            ResultSet resultSet,
            long fromTimestampMs,
            long toTimestampMs,
            AgentOperationalMetricsAggregation granularity,
            ZoneId timezone
    ) {
        // Each generator call emits at most one point; the state carries the current bucket start
        // and at most one pending row read ahead from the result set.
        return Flux.generate(
                () -> new ReadSeriesState(resultSet, fromTimestampMs, toTimestampMs, granularity, timezone),
                (state, sink) -> {
                    try {
                        // Stop once we reached requested bucket range end.
                        if (state.nextBucketStartMs >= state.toTimestampMs) {
                            sink.complete();
                            return state;
                        }
                        // Pull next aggregated bucket from SQL result set if needed.
                        if (!state.resultSetExhausted && state.nextAggregatedDataPoint == null) {
                            if (state.resultSet.next()) {
                                state.nextAggregatedDataPoint = readBucketAggregatePoint(state.resultSet);
                            } else {
                                state.resultSetExhausted = true;
                            }
                        }
                        // A row is used only when its timestamp equals the current bucket start;
                        // otherwise it is kept for a later bucket, which relies on the ascending
                        // ORDER BY. For example, with buckets 0, 10, 20 and a single row at 10,
                        // the output is empty(0), row(10), empty(20).
                        boolean hasAggregatedDataPointForCurrentBucket =
                                state.nextAggregatedDataPoint != null && state.nextAggregatedDataPoint.timestampMs == state.nextBucketStartMs;
                        AgentOperationalMetricsDataPoint point =
                                hasAggregatedDataPointForCurrentBucket ? state.nextAggregatedDataPoint : emptyDataPoint(state.nextBucketStartMs);
                        if (hasAggregatedDataPointForCurrentBucket) {
                            state.nextAggregatedDataPoint = null;
                        }
                        sink.next(point);
                        // The next bucket start is always computed with the same granularity and
                        // zone that built the zoned query, so the ranges line up.
                        state.nextBucketStartMs = state.granularity.nextBucketStart(state.nextBucketStartMs, state.timezone);
                    } catch (SQLException e) {
                        sink.error(e);
                    }
                    return state;
                }
        );
    }

    /**
     * All shown callers hold the project's named lock; the key is added only after
     * ensureInitialized succeeds, so a failed check is retried on the next call.
     */
    private void ensureInitializedIfNeededLocked(String projectKey, SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException, IOException {
        if (initializedProjectKeys.contains(projectKey)) {
            return;
        }
        ensureInitialized(projectKey, connection);
        initializedProjectKeys.add(projectKey);
    }

    /**
     * The cache is checked once without the lock and again inside ensureInitializedIfNeededLocked,
     * so a concurrent initializer does not trigger a second schema check.
     */
    private void ensureInitializedForReadIfNeeded(String projectKey, File sqliteFile) throws SQLException {
        if (initializedProjectKeys.contains(projectKey)) {
            return;
        }
        // The file is checked again under the lock because a delete may have removed it after
        // getSeriesFromRawEvents checked it.
        try (AutoCloseableLock ignored = NamedLock.acquire(PROJECT_METRICS_DB_WRITE_LOCK_PREFIX + projectKey)) {
            if (!sqliteFile.exists()) {
                // Invalidate the cache: the project metrics database may have been manually deleted.
                // Otherwise, it will not be possible to recreate the database.
                initializedProjectKeys.remove(projectKey);
                return;
            }
            // The connection is used only for the schema check and is closed before streaming
            // opens its own connection.
            try (SQLConnectionProvider.SQLConnectionWrapper connection = openConnection(projectKey, sqliteFile)) {
                ensureInitializedIfNeededLocked(projectKey, connection);
            } catch (IOException | DKUSecurityException | InterruptedException e) {
                throw asSQLException(
                        String.format("Failed to initialize agent operational metrics SQLite schema for project %s", projectKey),
                        e
                );
            }
        }
    }

    /**
     * Creates the schema table if absent, then branches on its single stored version: none creates
     * the full schema, a matching one is accepted, any other value is rejected.
     */
    private void ensureInitialized(String projectKey, SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException, IOException {
        try {
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                CreateTableQueryBuilder
                        .createTable(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.TABLE)
                        .ifNotExists()
                        .addColumns(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.COLUMNS)
                        .execute(statement, connection.getDialect());

                // For example, a stored version 1 passes; a stored version 2 raises IOException;
                // an empty table leads to initDatabase.
                Integer currentSchemaVersion = readSchemaVersion(statement);
                if (currentSchemaVersion == null) {
                    initDatabase(connection, statement, projectKey);
                } else if (currentSchemaVersion != SCHEMA_VERSION) {
                    throw new IOException(
                            String.format(
                                    "Unsupported agent operational metrics SQLite schema version %d for project %s",
                                    currentSchemaVersion,
                                    projectKey
                            )
                    );
                }
            }
        } catch (SQLException | IOException e) {
            // Rolls back before rethrowing so that a partial setup, such as the version row
            // without the events table, is not left pending on this connection.
            connection.rollback();
            throw e;
        }
    }

    /**
     * Inserts the version row, creates the events table and both indexes, then commits once after
     * all four steps.
     */
    private void initDatabase(SQLConnectionProvider.SQLConnectionWrapper connection, Statement statement, String projectKey) throws SQLException {
        try (PreparedStatement insertSchemaVersionStatement = connection.prepareStatement(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.INSERT_SQL)) {
            insertSchemaVersionStatement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            insertSchemaVersionStatement.setInt(1, SCHEMA_VERSION);
            insertSchemaVersionStatement.executeUpdate();
        }
        CreateTableQueryBuilder
                .createTable(AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE)
                .ifNotExists()
                .addColumns(AgentOperationalMetricsTableDefinitions.RawEventsTable.COLUMNS)
                .execute(statement, connection.getDialect());
        statement.executeUpdate(
                CreateIndexQueryBuilder
                        .createNamedIndex(AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE, RAW_EVENTS_ENDED_AT_INDEX)
                        .addColumns("ended_at_ms")
                        .toSQL(connection.getDialect())
        );
        statement.executeUpdate(
                CreateIndexQueryBuilder
                        .createNamedIndex(AgentOperationalMetricsTableDefinitions.RawEventsTable.TABLE, RAW_EVENTS_LLM_ID_ENDED_AT_INDEX)
                        .addColumns("llm_id", "ended_at_ms")
                        .toSQL(connection.getDialect())
        );
        // If a step above throws, the commit is skipped and ensureInitialized rolls back.
        connection.commit();
        logger.infoV("Initialized agent operational metrics SQLite schema for project %s", projectKey);
    }

    /**
     * Returns null for an empty table and the single stored version otherwise.
     */
    private Integer readSchemaVersion(Statement statement) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery(AgentOperationalMetricsTableDefinitions.SchemaInfoTable.SELECT_SCHEMA_VERSION_SQL)) {
            if (!resultSet.next()) {
                return null;
            }
            int schemaVersion = resultSet.getInt(1);
            // A second row makes the version ambiguous, so it raises a SQLException rather than
            // picking one.
            if (resultSet.next()) {
                throw new SQLException("schema_info contains more than one row");
            }
            return schemaVersion;
        }
    }

    /**
     * Parameters are bound by position and must follow the column order of
     * RawEventsTable.INSERT_SQL.
     */
    private void bindRawEvent(PreparedStatement statement, AgentOperationalMetricsEvent event) throws SQLException {
        // Timestamps are clamped: started -5, ended 100 gives (0, 100); started 200, ended 150
        // gives (200, 200), so ended_at_ms is never before started_at_ms.
        long startedAtMs = Math.max(0L, event.startedAtMs);
        long endedAtMs = Math.max(startedAtMs, event.endedAtMs);
        int parameterIndex = 0;
        parameterIndex++;
        statement.setLong(parameterIndex, startedAtMs);
        parameterIndex++;
        statement.setLong(parameterIndex, endedAtMs);
        parameterIndex++;
        statement.setString(parameterIndex, event.savedModelLoc.getId());
        parameterIndex++;
        statement.setInt(parameterIndex, event.success ? 1 : 0);
        parameterIndex++;
        setNullableLong(statement, parameterIndex, event.promptTokens);
        parameterIndex++;
        setNullableLong(statement, parameterIndex, event.cacheReadInputTokens);
        parameterIndex++;
        setNullableLong(statement, parameterIndex, event.cacheWriteInputTokens);
        parameterIndex++;
        setNullableLong(statement, parameterIndex, event.completionTokens);
        parameterIndex++;
        setNullableLong(statement, parameterIndex, event.reasoningTokens);
        parameterIndex++;
        setNullableLong(statement, parameterIndex, event.totalTokens);
        parameterIndex++;
        // A negative duration is stored as 0, while null stays null so that AVG and PERCENTILE
        // skip it.
        setNullableLong(statement, parameterIndex, event.durationMs == null ? null : Math.max(0L, event.durationMs));
    }

    /**
     * Binds SQL NULL for a null value; the Integer overload below widens non-null values to long,
     * and both use BIGINT as the null type.
     */
    private void setNullableLong(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.BIGINT);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

    private void setNullableLong(PreparedStatement statement, int parameterIndex, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.BIGINT);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

    /**
     * getDouble returns 0 for SQL NULL, so wasNull is needed to tell a real 0 ms latency from a
     * bucket whose durations are all null.
     */
    private Double readNullableDouble(ResultSet resultSet, String columnName) throws SQLException {
        double value = resultSet.getDouble(columnName);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Builds a new SQLite connection definition for this file on every call; the file path is made
     * absolute before it is handed to the connection.
     */
    private SQLConnectionProvider.SQLConnectionWrapper openConnection(String projectKey, File sqliteFile) throws SQLException, DKUSecurityException, InterruptedException {
        SQLiteConnection sqliteConnection = new SQLiteConnection();
        sqliteConnection.params.filepath = sqliteFile.getAbsolutePath();
        // Connect as the SQLite admin user
        sqliteConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("USER", "sqlite_admin", true));
        sqliteConnection.name = "internal-sqlite-connection-for-agent-operational-metrics";
        SQLConnectionProvider.SQLConnectionData connectionData =
                sqliteConnection.getConnectionData_NT(DSSAuthCtx.newNone(), projectKey);
        return SQLConnectionProvider.newConnection(connectionData, DSSAuthCtx.newNone(), projectKey);
    }

    /**
     * The project key becomes a path segment under the base folder through DKUFileUtils.getWithin.
     */
    private File getSQLiteFile(String projectKey) {
        return DKUFileUtils.getWithin(DKUApp.getBaseFolderF(), REPOSITORY_ROOT_PATH, projectKey, SQLITE_FILENAME);
    }

    /**
     * Commits on success and rolls back on SQLException before rethrowing; an empty id set returns
     * without preparing anything.
     */
    private void deleteRowsForLlmIds(SQLConnectionProvider.SQLConnectionWrapper connection, String sql, Set<String> savedModelIds) throws SQLException {
        if (savedModelIds.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            int parameterIndex = 1;
            // Placeholders start at 1 and follow the set's iteration order, one per id, matching
            // the count passed to buildDeleteByLlmIdsSql.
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
     * The whole list is sent as one JDBC batch and committed once, and any SQLException rolls the
     * batch back before rethrowing.
     */
    private void writeRawEventsBatch(SQLConnectionProvider.SQLConnectionWrapper connection, List<AgentOperationalMetricsEvent> events) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(AgentOperationalMetricsTableDefinitions.RawEventsTable.INSERT_SQL)) {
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
     * Restores the interrupt flag for an InterruptedException, because wrapping it would otherwise
     * lose the interruption for the caller's thread.
     */
    private SQLException asSQLException(String message, Exception cause) {
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new SQLException(message, cause);
    }

    /**
     * Reads by column alias, so it works for both query variants; the latency fields keep null for
     * buckets with no non-null duration.
     */
    private AgentOperationalMetricsDataPoint readBucketAggregatePoint(ResultSet resultSet) throws SQLException {
        AgentOperationalMetricsDataPoint point = new AgentOperationalMetricsDataPoint();
        point.timestampMs = resultSet.getLong(BUCKET_START_MS);
        point.callsTotal = resultSet.getLong(CALLS_TOTAL);
        point.successesTotal = resultSet.getLong(SUCCESSES_TOTAL);
        point.promptTokensTotal = resultSet.getLong(PROMPT_TOKENS_TOTAL);
        point.cacheReadInputTokensTotal = resultSet.getLong(CACHE_READ_INPUT_TOKENS_TOTAL);
        point.cacheWriteInputTokensTotal = resultSet.getLong(CACHE_WRITE_INPUT_TOKENS_TOTAL);
        point.completionTokensTotal = resultSet.getLong(COMPLETION_TOKENS_TOTAL);
        point.reasoningTokensTotal = resultSet.getLong(REASONING_TOKENS_TOTAL);
        point.totalTokensTotal = resultSet.getLong(TOTAL_TOKENS_TOTAL);
        point.avgLatencyMs = readNullableDouble(resultSet, AVG_LATENCY_MS);
        point.p95LatencyMs = readNullableDouble(resultSet, P95_LATENCY_MS);
        return point;
    }

    /**
     * Closes in reverse order of opening, and each close is guarded separately so one failure
     * still lets the others run.
     */
    private static void closeReadResources(
            @Nullable SQLConnectionProvider.SQLConnectionWrapper connection,
            @Nullable PreparedStatement statement,
            @Nullable ResultSet resultSet
    ) {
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
     * Mutable cursor state for one generateFlux subscription; it is created per subscription and
     * is not shared across threads.
     */
    private static final class ReadSeriesState {
        private final ResultSet resultSet;
        private final long toTimestampMs;
        private final AgentOperationalMetricsAggregation granularity;
        private final ZoneId timezone;
        /**
         * Start of the bucket to emit next; generation completes once it reaches toTimestampMs.
         */
        private long nextBucketStartMs;
        /**
         * Set once next() returns false, so the result set is not read again after the end.
         */
        private boolean resultSetExhausted;
        /**
         * A row read ahead but not yet emitted because its bucket start is later than
         * nextBucketStartMs.
         */
        private AgentOperationalMetricsDataPoint nextAggregatedDataPoint;

        private ReadSeriesState(
                ResultSet resultSet,
                long nextBucketStartMs,
                long toTimestampMs,
                AgentOperationalMetricsAggregation granularity,
                ZoneId timezone
        ) {
            this.resultSet = resultSet;
            this.nextBucketStartMs = nextBucketStartMs;
            this.toTimestampMs = toTimestampMs;
            this.granularity = granularity;
            this.timezone = timezone;
        }
    }

    /**
     * Groups the three JDBC resources so that Flux.using can close them together through
     * closeResources.
     */
    private record SQLiteReadResourceBundle(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            PreparedStatement statement,
            ResultSet resultSet
    ) {
        private void closeResources() {
            closeReadResources(connection, statement, resultSet);
        }
    }

    /**
     * Fills a gap in the series; only the timestamp is set, and the count fields keep the data
     * point class's own defaults.
     */
    private static AgentOperationalMetricsDataPoint emptyDataPoint(long bucketStartMs) {
        AgentOperationalMetricsDataPoint point = new AgentOperationalMetricsDataPoint();
        point.timestampMs = bucketStartMs;
        // Buckets without events have no latency values.
        point.avgLatencyMs = null;
        point.p95LatencyMs = null;
        return point;
    }

    /**
     * Static so that closeReadResources, which is static, can log close failures.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.agentOperationalMetricsSQLiteRepository");
}
