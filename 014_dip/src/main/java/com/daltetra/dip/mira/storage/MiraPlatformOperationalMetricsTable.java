/*
 * Persists and reads aggregated platform operational metrics per agent and time bucket in an
 * SQLite table. A row's identity includes the timezone and week start day used to compute it.
 * Buckets computed under different settings can therefore sit side by side until the two cleanup
 * deletes remove the ones that no longer match. Writers prepare the upsert once, call
 * addUpsertToBatch for each row and run the batch themselves. Readers call list with a half-open
 * range on bucket start.
 */
package com.daltetra.dip.mira.storage;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.getNullableDouble;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.getNullableLong;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableDouble;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableLong;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.upsert;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;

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
    // Local calendar timezone used while aggregating this bucket.
    static final String METRIC_TIMEZONE = "metric_timezone";
    // Week bucket starting weekday used while aggregating this row.
    static final String WEEK_START_DAY = "week_start_day";
    // Start of the bucket, stored in UTC comparison format.
    static final String BUCKET_START = "bucket_start";
    static final String PLATFORM_QUERIES_COUNT = "platform_queries_count";
    static final String PLATFORM_ERRORS_COUNT = "platform_errors_count";
    static final String THROTTLES_COUNT = "throttles_count";
    static final String PLATFORM_AVG_LATENCY_MS = "platform_avg_latency_ms";
    static final String PLATFORM_P95_LATENCY_MS = "platform_p95_latency_ms";
    // Number of latency observations contributing to the averaged/percentile latency metrics above.
    static final String PLATFORM_LATENCY_SAMPLE_COUNT = "platform_latency_sample_count";
    static final String COMPUTED_AT = "computed_at";

    /**
     * fill binds parameters in this order, so the two must change together.
     */
    static final List<ColumnDefinition> TABLE_COLUMNS = List.of(
        requiredColumn(INFRA_ID, SQLiteType.TEXT),
        requiredColumn(AGENT_ID, SQLiteType.TEXT),
        requiredColumn(TIME_BUCKET, SQLiteType.TEXT),
        requiredColumn(METRIC_TIMEZONE, SQLiteType.TEXT),
        requiredColumn(WEEK_START_DAY, SQLiteType.TEXT),
        requiredColumn(BUCKET_START, SQLiteType.TEXT),
        optionalColumn(PLATFORM_QUERIES_COUNT, SQLiteType.INTEGER),
        optionalColumn(PLATFORM_ERRORS_COUNT, SQLiteType.INTEGER),
        optionalColumn(THROTTLES_COUNT, SQLiteType.INTEGER),
        optionalColumn(PLATFORM_AVG_LATENCY_MS, SQLiteType.REAL),
        optionalColumn(PLATFORM_P95_LATENCY_MS, SQLiteType.REAL),
        optionalColumn(PLATFORM_LATENCY_SAMPLE_COUNT, SQLiteType.INTEGER),
        requiredColumn(COMPUTED_AT, SQLiteType.TEXT)
    );

    /**
     * This key is given both to createTable and to the upsert, which uses it to match a write to
     * an existing row.
     */
    static final List<String> IDENTITY_COLUMNS = List.of(
        INFRA_ID,
        AGENT_ID,
        TIME_BUCKET,
        METRIC_TIMEZONE,
        WEEK_START_DAY,
        BUCKET_START
    );
    /**
     * These columns are rewritten when a write matches an existing identity: every metric plus
     * computed_at.
     */
    private static final List<String> PLATFORM_UPSERT_UPDATE_COLUMNS = List.of(
        PLATFORM_QUERIES_COUNT,
        PLATFORM_ERRORS_COUNT,
        THROTTLES_COUNT,
        PLATFORM_AVG_LATENCY_MS,
        PLATFORM_P95_LATENCY_MS,
        PLATFORM_LATENCY_SAMPLE_COUNT,
        COMPUTED_AT
    );
    private static final String UPSERT_PLATFORM_OPERATIONAL_METRIC_ROWS = upsert(
        NAME,
        TABLE_COLUMNS,
        IDENTITY_COLUMNS,
        PLATFORM_UPSERT_UPDATE_COLUMNS
    );
    /**
     * Filters on five of the six identity columns; list appends the bucket-start range and the
     * ordering.
     */
    private static final String SELECT_PLATFORM_OPERATIONAL_METRICS =
        "SELECT * FROM " + NAME
            + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ? AND " + TIME_BUCKET + " = ?"
            + " AND " + METRIC_TIMEZONE + " = ?"
            + " AND " + WEEK_START_DAY + " = ?";

    void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    }

    /**
     * Returns a new statement that the caller must close and can reuse for many batched rows.
     */
    public PreparedStatement prepareUpsertPlatformMetrics(SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(UPSERT_PLATFORM_OPERATIONAL_METRIC_ROWS);
    }

    /**
     * Binds one row and queues it; nothing is written until the caller executes the batch.
     */
    public void addUpsertToBatch(
        PreparedStatement statement,
        MiraPlatformOperationalMetricsRow row
    ) throws SQLException {
        fill(statement, row);
        statement.addBatch();
    }

    /**
     * Returns rows with fromInclusive <= bucket_start < toExclusive, ascending. Both bounds go
     * through formatUtcForComparison and are compared as text, so the range holds only while
     * bucket_start uses the same format. A bucket starting exactly at fromInclusive is included
     * and one starting exactly at toExclusive is not. An empty range yields an empty list.
     */
    List<MiraPlatformOperationalMetricsRow> list(
        SQLConnectionWrapper connection,
        String infraId,
        String agentId,
        TimeBucket timeBucket,
        String metricTimezone,
        String weekStartDay,
        @NonNull Instant fromInclusive,
        @NonNull Instant toExclusive
    ) throws SQLException {
        final String query =
            SELECT_PLATFORM_OPERATIONAL_METRICS
                + " AND " + BUCKET_START + " >= ?"
                + " AND " + BUCKET_START + " < ?"
                + " ORDER BY " + BUCKET_START + " ASC";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            // Parameters bind in placeholder order: the five identity filters, then the lower and
            // upper bounds.
            int idx = 0;
            statement.setString(++idx, infraId);
            statement.setString(++idx, agentId);
            statement.setString(++idx, timeBucket.getDatasetValue());
            statement.setString(++idx, metricTimezone);
            statement.setString(++idx, weekStartDay);
            statement.setString(++idx, formatUtcForComparison(fromInclusive));
            statement.setString(++idx, formatUtcForComparison(toExclusive));

            try (ResultSet rs = statement.executeQuery()) {
                final List<MiraPlatformOperationalMetricsRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(fromResultSet(rs));
                }
                return rows;
            }
        }
    }

    /**
     * Removes rows of every infra and agent whose timezone differs from the given one, keeps rows
     * in that timezone, and returns the count deleted.
     */
    public long deleteMetricsWithDifferentTimezone(
        SQLConnectionWrapper connection,
        String metricTimezone
    ) throws SQLException {
        final String query = "DELETE FROM " + NAME + " WHERE " + METRIC_TIMEZONE + " != ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, metricTimezone);
            return statement.executeUpdate();
        }
    }

    /**
     * Deletes only week-bucket rows with a different week start day; rows of other bucket sizes
     * are kept whatever week start day they carry.
     */
    public long deleteWeeklyMetricsWithDifferentWeekStartDay(
        SQLConnectionWrapper connection,
        String weekStartDay
    ) throws SQLException {
        final String query = "DELETE FROM " + NAME
            + " WHERE " + TIME_BUCKET + " = ?"
            + " AND " + WEEK_START_DAY + " != ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, TimeBucket.WEEK.getDatasetValue());
            statement.setString(2, weekStartDay);
            return statement.executeUpdate();
        }
    }

    /**
     * Removes all metric rows of one agent in one infra, across every bucket size and setting.
     */
    public long delete(SQLConnectionWrapper connection, String infraId, String agentId) throws SQLException {
        final String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            statement.setString(2, agentId);
            return statement.executeUpdate();
        }
    }

    /**
     * Like delete, but for all agents of the infra.
     */
    public long deleteForInfra(SQLConnectionWrapper connection, String infraId) throws SQLException {
        final String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            return statement.executeUpdate();
        }
    }

    /**
     * Stores the time bucket as its dataset value, the same text that list and the weekly cleanup
     * compare against.
     */
    private void fill(PreparedStatement statement, MiraPlatformOperationalMetricsRow row) throws SQLException {
        int idx = 0;
        statement.setString(++idx, row.infraId());
        statement.setString(++idx, row.agentId());
        statement.setString(++idx, row.timeBucket().getDatasetValue());
        statement.setString(++idx, row.metricTimezone());
        statement.setString(++idx, row.weekStartDay());
        statement.setString(++idx, row.bucketStart());
        setNullableLong(statement, ++idx, row.platformQueriesCount());
        setNullableLong(statement, ++idx, row.platformErrorsCount());
        setNullableLong(statement, ++idx, row.throttlesCount());
        setNullableDouble(statement, ++idx, row.platformAvgLatencyMs());
        setNullableDouble(statement, ++idx, row.platformP95LatencyMs());
        setNullableLong(statement, ++idx, row.platformLatencySampleCount());
        statement.setString(++idx, row.computedAt());
    }

    /**
     * Reads by column name, so the column order of SELECT * does not matter. Nullable numeric
     * columns go through the getNullable helpers, and the stored bucket text is mapped back with
     * TimeBucket.fromDatasetValue.
     */
    private MiraPlatformOperationalMetricsRow fromResultSet(ResultSet rs) throws SQLException {
        return new MiraPlatformOperationalMetricsRow(
            rs.getString(INFRA_ID),
            rs.getString(AGENT_ID),
            TimeBucket.fromDatasetValue(rs.getString(TIME_BUCKET)),
            rs.getString(METRIC_TIMEZONE),
            rs.getString(WEEK_START_DAY),
            rs.getString(BUCKET_START),
            getNullableLong(rs, PLATFORM_QUERIES_COUNT),
            getNullableLong(rs, PLATFORM_ERRORS_COUNT),
            getNullableLong(rs, THROTTLES_COUNT),
            getNullableDouble(rs, PLATFORM_AVG_LATENCY_MS),
            getNullableDouble(rs, PLATFORM_P95_LATENCY_MS),
            getNullableLong(rs, PLATFORM_LATENCY_SAMPLE_COUNT),
            rs.getString(COMPUTED_AT)
        );
    }
}
