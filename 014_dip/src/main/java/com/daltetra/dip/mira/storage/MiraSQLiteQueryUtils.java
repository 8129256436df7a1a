/*
 * Builds SQLite DDL and DML text from column definitions and plain name lists, and runs the schema
 * statements through SQLUtils.safeExec. Package-private builders return SQL strings, and the
 * public create* wrappers execute them, so the same text can be inspected or run. Every builder
 * checks its names and lists with Preconditions first, so null or empty input fails with
 * IllegalArgumentException before any SQL exists. Small helpers bind and read nullable JDBC
 * values, and format or parse UTC timestamp strings.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricAggregationResult;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class MiraSQLiteQueryUtils {
    private MiraSQLiteQueryUtils() {
    }

    /**
     * Runs the query and reads at most the first row; the result set must expose value,
     * sample_count and latest_source_timestamp columns. No row gives null rather than an empty
     * result. Under JDBC, a SQL NULL value or count reads as 0, and a blank timestamp becomes a
     * null Instant.
     */
    static @Nullable MiraMetricAggregationResult readP95(PreparedStatement statement) throws SQLException {
        try (ResultSet rs = statement.executeQuery()) {
            return rs.next() ? new MiraMetricAggregationResult(
                    rs.getDouble("value"),
                    rs.getLong("sample_count"),
                    parseUtcForComparison(rs.getString("latest_source_timestamp"))) : null;
        }
    }

    public enum SQLiteType {
        TEXT, INTEGER, REAL, BLOB
    }

    /**
     * Column metadata shared by table creation and upsert building; toSql gives, for example,
     * requiredColumn("status", TEXT) as "status TEXT NOT NULL" and optionalColumn("cost", REAL) as
     * "cost REAL".
     */
    public record ColumnDefinition(String name,
                                   SQLiteType type,
                                   boolean required) {
        String toSql() {
            return name + " " + type.name() + (required ? " NOT NULL" : "");
        }
    }

    public static ColumnDefinition requiredColumn(String name, SQLiteType type) {
        return new ColumnDefinition(name, type, true);
    }

    public static ColumnDefinition optionalColumn(String name, SQLiteType type) {
        return new ColumnDefinition(name, type, false);
    }

    /**
     * Example: table T, columns a TEXT required and b REAL optional, identity [a], yields "CREATE
     * TABLE IF NOT EXISTS T (" then "a TEXT NOT NULL,", "b REAL," and "UNIQUE(a)" on separate
     * indented lines, then ")". A null or empty identity list adds no constraint.
     */
    static String createTableIfNotExists(String tableName,
                                         List<ColumnDefinition> columns,
                                         List<String> identityColumns) {
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(columns, "columns");

        // The clause starts with a comma and newline so it attaches after the last column
        // definition.
        String uniqueConstraint = CollectionUtils.isEmpty(identityColumns)
                ? ""
                : ",\n    UNIQUE(" + columnsSql(identityColumns) + ")";
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (\n    "
                + columns.stream().map(ColumnDefinition::toSql).collect(Collectors.joining(",\n    "))
                + uniqueConstraint
                + "\n)";
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless, but an existing table with a different layout
     * is left as it is.
     */
    public static void createTable(SQLConnectionWrapper connection,
                                   String tableName,
                                   List<ColumnDefinition> columns,
                                   List<String> identityColumns) throws SQLException {
        SQLUtils.safeExec(connection, createTableIfNotExists(tableName, columns, identityColumns));
    }

    static String createIndexIfNotExists(String indexName, String tableName, List<String> columns) {
        return createIndexIfNotExists(indexName, tableName, columns, false);
    }

    static String createUniqueIndexIfNotExists(String indexName, String tableName, List<String> expressions) {
        return createIndexIfNotExists(indexName, tableName, expressions, true);
    }

    /**
     * The predicate is appended verbatim after the column list, e.g. "CREATE UNIQUE INDEX IF NOT
     * EXISTS I ON T(a) WHERE b IS NOT NULL".
     */
    static String createPartialUniqueIndexIfNotExists(String indexName,
                                                      String tableName,
                                                      List<String> expressions,
                                                      String predicate) {
        requireNonEmpty(predicate, "predicate");
        return createUniqueIndexIfNotExists(indexName, tableName, expressions) + " WHERE " + predicate;
    }

    static String createPartialIndexIfNotExists(String indexName,
                                                String tableName,
                                                List<String> expressions,
                                                String predicate) {
        requireNonEmpty(predicate, "predicate");
        return createIndexIfNotExists(indexName, tableName, expressions) + " WHERE " + predicate;
    }

    /**
     * Expressions are joined verbatim, so entries may be plain column names or SQL expressions.
     * Index, table and list are each checked before the text is assembled.
     */
    private static String createIndexIfNotExists(String indexName,
                                                 String tableName,
                                                 List<String> expressions,
                                                 boolean unique) {
        requireNonEmpty(indexName, "indexName");
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(expressions, "expressions");

        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX IF NOT EXISTS " + indexName + " ON " + tableName
                + "(" + columnsSql(expressions) + ")";
    }

    /**
     * The index name is derived from the table and columns, e.g. TOOL_CALLS with [infra_id,
     * agent_id] gives TOOL_CALLS_INFRA_ID_AGENT_ID_IDX. Two calls with the same columns in the
     * same order therefore resolve to one index.
     */
    public static void createIndex(SQLConnectionWrapper connection, String tableName, List<String> columns)
            throws SQLException {
        createIndex(connection, indexName(tableName, columns), tableName, columns);
    }

    public static void createIndex(SQLConnectionWrapper connection,
                                   String indexName,
                                   String tableName,
                                   List<String> expressions) throws SQLException {
        SQLUtils.safeExec(connection, createIndexIfNotExists(indexName, tableName, expressions));
    }

    public static void createUniqueIndex(SQLConnectionWrapper connection,
                                         String indexName,
                                         String tableName,
                                         List<String> expressions) throws SQLException {
        SQLUtils.safeExec(connection, createUniqueIndexIfNotExists(indexName, tableName, expressions));
    }

    public static void createPartialIndex(SQLConnectionWrapper connection,
                                          String indexName,
                                          String tableName,
                                          List<String> expressions,
                                          String predicate) throws SQLException {
        SQLUtils.safeExec(connection, createPartialIndexIfNotExists(indexName, tableName, expressions, predicate));
    }

    public static void createPartialUniqueIndex(SQLConnectionWrapper connection,
                                                String indexName,
                                                String tableName,
                                                List<String> expressions,
                                                String predicate) throws SQLException {
        SQLUtils.safeExec(connection, createPartialUniqueIndexIfNotExists(indexName, tableName, expressions, predicate));
    }

    /**
     * Returns the number of deleted rows. An empty list returns 0 before the name checks run. Each
     * value is bound as a string at positions 1..n, e.g. three values give "IN (?, ?, ?)".
     */
    public static int deleteRowsByColumnValues(SQLConnectionWrapper connection,
                                               String tableName,
                                               String columnName,
                                               List<String> values) throws SQLException {
        if (values.isEmpty()) {
            return 0;
        }
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(columnName, "columnName");

        String query = "DELETE FROM " + tableName
                + " WHERE " + columnName + " IN (" + placeholders(values.size()) + ")";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setString(i + 1, values.get(i));
            }
            return statement.executeUpdate();
        }
    }

    /**
     * Every column outside the identity set is overwritten on conflict. Example: columns [id,
     * name, cost], identity [id] gives "INSERT INTO T (id, name, cost) VALUES (?, ?, ?) ON
     * CONFLICT(id) DO UPDATE SET name = excluded.name, cost = excluded.cost". If every column is
     * an identity column the update list is empty and upsertSql rejects it. SQLite needs a
     * matching UNIQUE constraint or index on the conflict columns.
     */
    static String upsertByIdentity(String tableName,
                                   List<ColumnDefinition> columns,
                                   List<String> identityColumns) {
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(columns, "columns");
        requireNonEmpty(identityColumns, "identityColumns");

        List<String> columnNames = columns.stream().map(ColumnDefinition::name).toList();
        return upsertSql(
                tableName,
                columnNames,
                identityColumns,
                columnNames.stream().filter(columnName -> !identityColumns.contains(columnName)).toList());
    }

    /**
     * The caller picks the updated columns; they are not checked against the column definitions.
     */
    static String upsert(String tableName,
                         List<ColumnDefinition> columns,
                         List<String> conflictColumns,
                         List<String> updateColumnNames) {
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(columns, "columns");
        requireNonEmpty(conflictColumns, "conflictColumns");

        return upsertSql(
                tableName,
                columns.stream().map(ColumnDefinition::name).toList(),
                conflictColumns,
                updateColumnNames);
    }

    /**
     * In SQLite, excluded refers to the row that failed to insert. There is one placeholder per
     * column, so parameters must be bound in the column order given.
     */
    private static String upsertSql(String tableName,
                                    List<String> columnNames,
                                    List<String> conflictColumns,
                                    List<String> updateColumnNames) {
        requireNonEmpty(updateColumnNames, "updateColumnNames");

        String conflictClause = "DO UPDATE SET "
                + updateColumnNames.stream()
                .map(columnName -> columnName + " = excluded." + columnName)
                .collect(Collectors.joining(", "));

        return "INSERT INTO " + tableName
                + " (" + columnsSql(columnNames) + ")"
                + " VALUES (" + placeholders(columnNames.size()) + ")"
                + " ON CONFLICT(" + columnsSql(conflictColumns) + ") " + conflictClause;
    }

    /**
     * A null Long would throw if unboxed into setLong, so SQL NULL is bound explicitly with a
     * type.
     */
    static void setNullableLong(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.BIGINT);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

    static void setNullableDouble(PreparedStatement statement, int parameterIndex, Double value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.DOUBLE);
        } else {
            statement.setDouble(parameterIndex, value);
        }
    }

    public static void setNullableString(PreparedStatement statement, int parameterIndex, @Nullable String value)
            throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.VARCHAR);
        } else {
            statement.setString(parameterIndex, value);
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull, checked right after the read, tells a stored 0
     * from a missing value.
     */
    static @Nullable Long getNullableLong(@NonNull ResultSet rs, @NonNull String columnName) throws SQLException {
        long value = rs.getLong(columnName);
        return rs.wasNull() ? null : value;
    }

    static @Nullable Double getNullableDouble(@NonNull ResultSet rs, @NonNull String columnName) throws SQLException {
        double value = rs.getDouble(columnName);
        return rs.wasNull() ? null : value;
    }

    /**
     * Conversion goes through epoch milliseconds, so any sub-millisecond part of the Instant is
     * dropped.
     */
    public static @NonNull String formatUtcForComparison(@NonNull Instant timestamp) {
        return DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    /**
     * Null, empty and whitespace-only input give null without parsing; other text is parsed with
     * UTC as the zone.
     */
    public static @Nullable Instant parseUtcForComparison(@Nullable String timestamp) {
        if (StringUtils.isBlank(timestamp)) {
            return null;
        }
        return DKUDateUtils.parseIsoDateTimeToInstantOrNull(timestamp, ZoneOffset.UTC);
    }

    private static String columnsSql(List<String> columns) {
        return String.join(", ", columns);
    }

    /**
     * Only the columns are upper-cased, with Locale.ROOT so the name does not change with the
     * default locale; the table name is kept as passed.
     */
    private static String indexName(String tableName, List<String> columns) {
        return tableName + "_"
                + columns.stream().map(column -> column.toUpperCase(Locale.ROOT)).collect(Collectors.joining("_"))
                + "_IDX";
    }

    /**
     * A count of 0 gives an empty string, so callers guard against empty lists first.
     */
    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Only null and "" fail here; a whitespace-only name passes, because isNotEmpty does not trim.
     */
    private static void requireNonEmpty(String value, String argumentName) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(value), "SQLite %s must not be null or empty", argumentName);
    }

    private static void requireNonEmpty(List<?> values, String argumentName) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(values), "SQLite %s must not be null or empty", argumentName);
    }

}
