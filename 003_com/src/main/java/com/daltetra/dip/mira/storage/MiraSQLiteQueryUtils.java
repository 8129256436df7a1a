/*
 * Builds SQLite DDL and upsert text from column definitions and name lists, and moves nullable
 * numbers and strings between JDBC and Java. Each builder checks its inputs with Guava
 * preconditions, so a null or empty name or list throws IllegalArgumentException. The SQL is then
 * composed by joining names verbatim. createTable, createIndex and the unique-index variants pass
 * that text to SQLUtils.safeExec on the caller's connection. Timestamps are formatted and parsed
 * as UTC ISO strings through DKUDateUtils.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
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

    public enum SQLiteType {
        TEXT,
        INTEGER,
        REAL,
        BLOB
    }

    /**
     * One column of a CREATE TABLE; toSql renders requiredColumn("quantity", REAL) as "quantity
     * REAL NOT NULL", while an optional column gets no NOT NULL suffix.
     */
    public record ColumnDefinition(String name, SQLiteType type, boolean required) {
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
     * Puts each column on its own indented line, with the UNIQUE clause as the last entry inside
     * the parentheses.
     */
    static String createTableIfNotExists(String tableName, List<ColumnDefinition> columns, List<String> identityColumns) {
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(columns, "columns");
        // A null or empty identity list just omits the UNIQUE clause, unlike the column list,
        // which must be non-empty.
        var uniqueConstraint = CollectionUtils.isEmpty(identityColumns)
                ? ""
                : ",\n    UNIQUE(" + columnsSql(identityColumns) + ")";
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (\n    "
                + columns.stream()
                .map(ColumnDefinition::toSql)
                .collect(Collectors.joining(",\n    "))
                + uniqueConstraint
                + "\n)";
    }

    public static void createTable(SQLConnectionProvider.SQLConnectionWrapper connection, String tableName, List<ColumnDefinition> columns, List<String> identityColumns) throws SQLException {
        SQLUtils.safeExec(connection, createTableIfNotExists(tableName, columns, identityColumns));
    }

    static String createIndexIfNotExists(String indexName, String tableName, List<String> columns) {
        return createIndexIfNotExists(indexName, tableName, columns, false);
    }

    static String createUniqueIndexIfNotExists(String indexName, String tableName, List<String> expressions) {
        return createIndexIfNotExists(indexName, tableName, expressions, true);
    }

    /**
     * The predicate goes after the closing parenthesis: expressions [a] on T with predicate "a IS
     * NOT NULL" give "CREATE UNIQUE INDEX IF NOT EXISTS idx ON T(a) WHERE a IS NOT NULL".
     */
    static String createPartialUniqueIndexIfNotExists(String indexName, String tableName, List<String> expressions, String predicate) {
        requireNonEmpty(predicate, "predicate");
        return createUniqueIndexIfNotExists(indexName, tableName, expressions) + " WHERE " + predicate;
    }

    /**
     * Expressions are joined as given, so an entry may be any text SQLite accepts in an index
     * list, not only a bare column name.
     */
    private static String createIndexIfNotExists(String indexName, String tableName, List<String> expressions, boolean unique) {
        requireNonEmpty(indexName, "indexName");
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(expressions, "expressions");
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX IF NOT EXISTS " +
                indexName +
                " ON " +
                tableName +
                "(" +
                columnsSql(expressions) +
                ")";
    }

    public static void createIndex(SQLConnectionProvider.SQLConnectionWrapper connection, String tableName, List<String> columns) throws SQLException {
        // Only the plain index gets a derived name; the unique variants take an explicit one from
        // the caller.
        SQLUtils.safeExec(connection, createIndexIfNotExists(indexName(tableName, columns), tableName, columns));
    }

    public static void createUniqueIndex(SQLConnectionProvider.SQLConnectionWrapper connection, String indexName, String tableName,
                                         List<String> expressions) throws SQLException {
        SQLUtils.safeExec(connection, createUniqueIndexIfNotExists(indexName, tableName, expressions));
    }

    public static void createPartialUniqueIndex(SQLConnectionProvider.SQLConnectionWrapper connection, String indexName, String tableName,
                                                List<String> expressions, String predicate) throws SQLException {
        SQLUtils.safeExec(connection, createPartialUniqueIndexIfNotExists(indexName, tableName, expressions, predicate));
    }

    /**
     * On a conflict over the identity columns, every other column is overwritten from the incoming
     * row; if all columns are identity columns the update list is empty and upsertSql throws.
     */
    static String upsertByIdentity(String tableName, List<ColumnDefinition> columns, List<String> identityColumns) {
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(columns, "columns");
        requireNonEmpty(identityColumns, "identityColumns");

        var columnNames = columns.stream()
                .map(ColumnDefinition::name)
                .toList();
        return upsertSql(tableName, columnNames, identityColumns,
                columnNames.stream()
                        .filter(columnName -> !identityColumns.contains(columnName))
                        .toList());
    }

    /**
     * Same statement shape as upsertByIdentity, but the caller picks the conflict target and the
     * updated columns independently.
     */
    static String upsert(String tableName, List<ColumnDefinition> columns, List<String> conflictColumns,
                         List<String> updateColumnNames) {
        requireNonEmpty(tableName, "tableName");
        requireNonEmpty(columns, "columns");
        requireNonEmpty(conflictColumns, "conflictColumns");

        return upsertSql(tableName, columns.stream()
                .map(ColumnDefinition::name)
                .toList(), conflictColumns, updateColumnNames);
    }

    private static String upsertSql(String tableName, List<String> columnNames, List<String> conflictColumns,
                                    List<String> updateColumnNames) {

        // Checked here because both upsert entry points reach this method, so a DO UPDATE with
        // nothing to set is never built.
        requireNonEmpty(updateColumnNames, "updateColumnNames");
        var conflictClause = "DO UPDATE SET " +
                updateColumnNames.stream()
                        .map(columnName -> columnName + " = excluded." + columnName)
                        .collect(Collectors.joining(", "));

        // For columns [a, b, c], conflict [a] and updates [b, c] this gives INSERT INTO T (a, b,
        // c) VALUES (?, ?, ?) ON CONFLICT(a) DO UPDATE SET b = excluded.b, c = excluded.c.
        return "INSERT INTO " + tableName + " (" + columnsSql(columnNames) + ") VALUES ("
                + placeholders(columnNames.size()) + ") ON CONFLICT("
                + columnsSql(conflictColumns) + ") " + conflictClause;
    }

    /**
     * A null Long is bound as SQL NULL typed BIGINT; passing it to setLong would unbox it and
     * throw NullPointerException.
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

    public static void setNullableString(PreparedStatement statement, int parameterIndex,
                                         @Nullable String value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, Types.VARCHAR);
        } else {
            statement.setString(parameterIndex, value);
        }
    }

    /**
     * getLong reports SQL NULL as 0, so wasNull is read straight after it to tell a stored 0 from
     * a missing value.
     */
    static @Nullable Long getNullableLong(@NonNull ResultSet rs, @NonNull String columnName) throws SQLException {
        var value = rs.getLong(columnName);
        return rs.wasNull() ? null : value;
    }

    static @Nullable Double getNullableDouble(@NonNull ResultSet rs, @NonNull String columnName) throws SQLException {
        var value = rs.getDouble(columnName);
        return rs.wasNull() ? null : value;
    }

    /**
     * Only epoch milliseconds reach DKUDateUtils, so any sub-millisecond part of the instant is
     * dropped before formatting.
     */
    public static @NonNull String formatUtcForComparison(@NonNull Instant timestamp) {
        return DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    /**
     * Null, empty or whitespace-only text returns null without calling the parser.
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
     * Uppercases with the root locale so the name never varies with the default locale;
     * PLATFORM_USAGE with [infra_id, agent_id] becomes PLATFORM_USAGE_INFRA_ID_AGENT_ID_IDX.
     */
    private static String indexName(String tableName, List<String> columns) {
        return tableName + "_" +
                columns.stream()
                        .map(column -> column.toUpperCase(Locale.ROOT))
                        .collect(Collectors.joining("_")) + "_IDX";
    }

    /**
     * A count of 3 gives "?, ?, ?", and a count of 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Throws IllegalArgumentException with the argument name in the message when the string is
     * null or empty.
     */
    private static void requireNonEmpty(String value, String argumentName) {
        Preconditions.checkArgument(org.apache.commons.lang.StringUtils.isNotEmpty(value),
                "SQLite %s must not be null or empty", argumentName);
    }

    private static void requireNonEmpty(List<?> values, String argumentName) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(values),
                "SQLite %s must not be null or empty", argumentName);
    }
}
