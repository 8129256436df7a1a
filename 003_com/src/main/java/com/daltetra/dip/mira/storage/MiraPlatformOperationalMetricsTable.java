/*
 * Stores and reads per-agent platform operational metrics in a SQLite table, with one row per
 * infra, agent, time bucket, timezone, week start day and bucket start. ensureSchema creates the
 * table from the shared column list and passes the six identity columns along with it. Writers get
 * a prepared upsert statement from this class, bind each row through fill and add it to a batch,
 * then execute and close that statement themselves. Readers either list the rows of one series
 * over a half-open bucket_start range, or ask for the latest bucket that has a query count. Bulk
 * deletes drop rows whose timezone or weekly start day differs from the given setting, or all rows
 * for one agent or one infra.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class MiraPlatformOperationalMetricsTable {

    static final String NAME = "PLATFORM_OPERATIONAL_METRICS";
    static final String INFRA_ID = "infra_id";
    static final String AGENT_ID = "agent_id";
    static final String TIME_BUCKET = "time_bucket";
    static final String METRIC_TIMEZONE = "metric_timezone";
    static final String WEEK_START_DAY = "week_start_day";
    static final String BUCKET_START = "bucket_start";
    static final String PLATFORM_QUERIES_COUNT = "platform_queries_count";
    static final String PLATFORM_ERRORS_COUNT = "platform_errors_count";
    static final String THROTTLES_COUNT = "throttles_count";
    static final String PLATFORM_AVG_LATENCY_MS = "platform_avg_latency_ms";
    static final String PLATFORM_P95_LATENCY_MS = "platform_p95_latency_ms";
    static final String COMPUTED_AT = "computed_at";

    /**
     * fill binds parameters in the order these columns are listed: six identity texts, then three
     * integer counts, then two real latencies, then computed_at.
     */
    static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
            MiraSQLiteQueryUtils.requiredColumn(INFRA_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(AGENT_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(TIME_BUCKET, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(METRIC_TIMEZONE, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(WEEK_START_DAY, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(BUCKET_START, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(PLATFORM_QUERIES_COUNT, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(PLATFORM_ERRORS_COUNT, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(THROTTLES_COUNT, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(PLATFORM_AVG_LATENCY_MS, MiraSQLiteQueryUtils.SQLiteType.REAL),
            MiraSQLiteQueryUtils.optionalColumn(PLATFORM_P95_LATENCY_MS, MiraSQLiteQueryUtils.SQLiteType.REAL),
            MiraSQLiteQueryUtils.requiredColumn(COMPUTED_AT, MiraSQLiteQueryUtils.SQLiteType.TEXT)
    );
    /**
     * These six values identify a row, and they are passed both to table creation and to the
     * upsert builder.
     */
    static final List<String> IDENTITY_COLUMNS = List.of(INFRA_ID, AGENT_ID, TIME_BUCKET, METRIC_TIMEZONE, WEEK_START_DAY,
            BUCKET_START);
    /**
     * Only these columns are named for update in the upsert, so the identity columns are left out
     * of the update list.
     */
    private static final List<String> PLATFORM_UPSERT_UPDATE_COLUMNS = List.of(
            PLATFORM_QUERIES_COUNT,
            PLATFORM_ERRORS_COUNT,
            THROTTLES_COUNT,
            PLATFORM_AVG_LATENCY_MS,
            PLATFORM_P95_LATENCY_MS,
            COMPUTED_AT
    );
    private static final String UPSERT_PLATFORM_OPERATIONAL_METRIC_ROWS =
            MiraSQLiteQueryUtils.upsert(NAME, TABLE_COLUMNS, IDENTITY_COLUMNS, PLATFORM_UPSERT_UPDATE_COLUMNS);
    /**
     * This is a shared prefix with five identity filters. list appends the bucket_start range and
     * the ordering to it, so that query binds seven parameters.
     */
    private static final String SELECT_PLATFORM_OPERATIONAL_METRICS = "SELECT * FROM " + NAME + " WHERE " + INFRA_ID
        + " = ? AND " + AGENT_ID + " = ? AND " + TIME_BUCKET + " = ? AND " + METRIC_TIMEZONE + " = ? AND "
        + WEEK_START_DAY + " = ?";
    /**
     * Rows whose platform_queries_count is NULL are skipped, so a bucket stored without a query
     * count never counts as the latest.
     */
    private static final String SELECT_LATEST_PLATFORM_BUCKET_START = "SELECT MAX(" + BUCKET_START + ") FROM " + NAME
        + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ? AND " + TIME_BUCKET + " = ? AND "
        + METRIC_TIMEZONE + " = ? AND "
        + WEEK_START_DAY + " = ? AND " + PLATFORM_QUERIES_COUNT + " IS NOT NULL";

    void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    }

    /**
     * The caller owns the returned statement: it must add rows through addUpsertToBatch, call
     * executeBatch, and close the statement, because nothing here executes it.
     */
    public PreparedStatement prepareUpsertPlatformMetrics(
            SQLConnectionProvider.SQLConnectionWrapper connection
    ) throws SQLException {
        return connection.prepareStatement(UPSERT_PLATFORM_OPERATIONAL_METRIC_ROWS);
    }

    /**
     * This only queues the row; nothing is written until the caller executes the batch on the
     * statement from prepareUpsertPlatformMetrics.
     */
    public void addUpsertToBatch(PreparedStatement statement, MiraPlatformOperationalMetricsRow row) throws SQLException {
        fill(statement, row);
        statement.addBatch();
    }

    List<MiraPlatformOperationalMetricsRow> list(SQLConnectionProvider.SQLConnectionWrapper connection,
                                              String infraId,
                                              String agentId,
                                              OperationalMetricsTimeBucket timeBucket,
                                              String metricTimezone,
                                              String weekStartDay,
                                              @NonNull Instant fromInclusive,
                                              @NonNull Instant toExclusive) throws SQLException {
        // The range is half-open. A bucket starting exactly at toExclusive is left for the next
        // range, so back-to-back ranges never return the same row twice.
        String query = SELECT_PLATFORM_OPERATIONAL_METRICS
            + " AND " + BUCKET_START + " >= ? AND " + BUCKET_START + " < ?"
            + " ORDER BY " + BUCKET_START + " ASC";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            // Pre-increment makes the first index 1, which matches JDBC's 1-based parameters. The
            // binds that follow must keep the placeholder order of the query text.
            int i = 0;
            statement.setString(++i, infraId);
            statement.setString(++i, agentId);
            // The time bucket is stored and compared by its dataset value, not by its Java enum
            // name.
            statement.setString(++i, timeBucket.getDatasetValue());
            statement.setString(++i, metricTimezone);
            statement.setString(++i, weekStartDay);
            // Both bounds are bound as formatted strings, so against the TEXT bucket_start column
            // SQLite compares them as text, not as timestamps.
            statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(fromInclusive));
            statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(toExclusive));
            // Rows come back in ascending bucket_start order. An empty range gives an empty list,
            // not null.
            try (ResultSet rs = statement.executeQuery()) {
                List<MiraPlatformOperationalMetricsRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(fromResultSet(rs));
                }
                return rows;
            }
        }
    }

    public Instant getLatestPlatformMetricBucketStart(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            String infraId,
            String agentId,
            OperationalMetricsTimeBucket timeBucket,
            String metricTimezone,
            String weekStartDay) throws SQLException {
        // This binds the same five identity values as list but no range, so the maximum is taken
        // over the whole series.
        try (PreparedStatement statement = connection.prepareStatement(SELECT_LATEST_PLATFORM_BUCKET_START)) {
            int i = 0;
            statement.setString(++i, infraId);
            statement.setString(++i, agentId);
            statement.setString(++i, timeBucket.getDatasetValue());
            statement.setString(++i, metricTimezone);
            statement.setString(++i, weekStartDay);
            try (ResultSet rs = statement.executeQuery()) {
                // MAX yields its single value in column 1, and the shared parser turns that text
                // back into an Instant.
                if (rs.next()) {
                    return MiraSQLiteQueryUtils.parseUtcForComparison(rs.getString(1));
                }
                return null;
            }
        }
    }

    public long deleteMetricsWithDifferentTimezone(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            String metricTimezone) throws SQLException {
        // This removes every row whose timezone differs, across all infras and agents. It returns
        // the count reported by executeUpdate, widened to long.
        String query = "DELETE FROM " + NAME + " WHERE " + METRIC_TIMEZONE + " != ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, metricTimezone);
            return statement.executeUpdate();
        }
    }

    public long deleteWeeklyMetricsWithDifferentWeekStartDay(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            String weekStartDay) throws SQLException {
        // Only weekly rows are removed; rows with other bucket sizes keep whatever week_start_day
        // they were stored with.
        String query = "DELETE FROM " + NAME + " WHERE " + TIME_BUCKET + " = ? AND " + WEEK_START_DAY + " != ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, OperationalMetricsTimeBucket.ONE_WEEK.getDatasetValue());
            statement.setString(2, weekStartDay);
            return statement.executeUpdate();
        }
    }

    public long delete(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            String infraId,
            String agentId) throws SQLException {
        // This deletes rows of every bucket size and timezone for the one agent.
        String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            statement.setString(2, agentId);
            return statement.executeUpdate();
        }
    }

    public long deleteForInfra(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            String infraId) throws SQLException {
        // This is wider than delete: it removes rows for every agent under the infra.
        String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            return statement.executeUpdate();
        }
    }

    /**
     * Twelve parameters are bound in TABLE_COLUMNS order. The five metric values go through the
     * nullable setters because those columns are declared optional.
     */
    private void fill(PreparedStatement statement, MiraPlatformOperationalMetricsRow row) throws SQLException {
        int i = 0;
        statement.setString(++i, row.infraId());
        statement.setString(++i, row.agentId());
        statement.setString(++i, row.timeBucket().getDatasetValue());
        statement.setString(++i, row.metricTimezone());
        statement.setString(++i, row.weekStartDay());
        statement.setString(++i, row.bucketStart());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.platformQueriesCount());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.platformErrorsCount());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.throttlesCount());
        MiraSQLiteQueryUtils.setNullableDouble(statement, ++i, row.platformAvgLatencyMs());
        MiraSQLiteQueryUtils.setNullableDouble(statement, ++i, row.platformP95LatencyMs());
        statement.setString(++i, row.computedAt());
    }

    /**
     * Columns are read by name, so the column order of SELECT * does not matter. The stored bucket
     * text is mapped back to the enum through fromDatasetValue.
     */
    private MiraPlatformOperationalMetricsRow fromResultSet(ResultSet rs) throws SQLException {
        return new MiraPlatformOperationalMetricsRow(
                rs.getString(INFRA_ID),
                rs.getString(AGENT_ID),
                OperationalMetricsTimeBucket.fromDatasetValue(rs.getString(TIME_BUCKET)),
                rs.getString(METRIC_TIMEZONE),
                rs.getString(WEEK_START_DAY),
                rs.getString(BUCKET_START),
                MiraSQLiteQueryUtils.getNullableLong(rs, PLATFORM_QUERIES_COUNT),
                MiraSQLiteQueryUtils.getNullableLong(rs, PLATFORM_ERRORS_COUNT),
                MiraSQLiteQueryUtils.getNullableLong(rs, THROTTLES_COUNT),
                MiraSQLiteQueryUtils.getNullableDouble(rs, PLATFORM_AVG_LATENCY_MS),
                MiraSQLiteQueryUtils.getNullableDouble(rs, PLATFORM_P95_LATENCY_MS),
                rs.getString(COMPUTED_AT)
        );
    }

}
