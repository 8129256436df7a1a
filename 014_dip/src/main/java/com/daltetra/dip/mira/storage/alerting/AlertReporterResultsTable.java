/*
 * Persists per-occurrence reporter results in SQLite and reads them back page by page.
 * ensureSchema reads the table's real columns and, when details_json is absent, rebuilds the table
 * from the old layout row by row before adding the listing index. insert and list share one column
 * order and a timestamp text format that is compared as a string, which keyset pagination depends
 * on. deleteForOccurrences removes all results of the given occurrences.
 */
package com.daltetra.dip.mira.storage.alerting;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.deleteRowsByColumnValues;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.parseUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableString;
import static com.daltetra.dip.sql.SQLUtils.safeExec;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.alerting.AlertReporterResult;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;
import com.daltetra.dip.utils.JSON;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AlertReporterResultsTable {
    private static final String NAME = "ALERT_REPORTER_RESULTS";
    /**
     * The order of this list sets the order of both the insert placeholders and the selected
     * columns.
     */
    private static final List<ColumnDefinition> COLUMNS = List.of(
        requiredColumn("id", SQLiteType.TEXT),
        requiredColumn("occurrence_id", SQLiteType.TEXT),
        requiredColumn("timestamp", SQLiteType.TEXT),
        requiredColumn("reporter_id", SQLiteType.TEXT),
        optionalColumn("channel_id", SQLiteType.TEXT),
        requiredColumn("reporter_type", SQLiteType.TEXT),
        requiredColumn("operation", SQLiteType.TEXT),
        requiredColumn("status", SQLiteType.TEXT),
        optionalColumn("error", SQLiteType.TEXT),
        requiredColumn("details_json", SQLiteType.TEXT)
    );
    private static final String NAMES = String.join(", ", COLUMNS.stream().map(ColumnDefinition::name).toList());

    void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, COLUMNS, List.of("id"));
        Set<String> columns = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(%s)".formatted(NAME));
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                columns.add(rs.getString("name"));
            }
        }
        if (!columns.contains("details_json")) {
            // The old table is renamed aside, a table with the current layout is created, each old
            // row is copied through insert, and then the old table is dropped.
            safeExec(connection, "ALTER TABLE %s RENAME TO %s_LEGACY".formatted(NAME, NAME));
            createTable(connection, NAME, COLUMNS, List.of("id"));
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM %s_LEGACY".formatted(NAME));
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Rows without a reporter_type column, or with a null value in it, are treated
                    // as SERVICENOW.
                    AlertConfiguration.Reporter.Type type = columns.contains("reporter_type") && rs.getString("reporter_type") != null
                        ? AlertConfiguration.Reporter.Type.valueOf(rs.getString("reporter_type"))
                        : AlertConfiguration.Reporter.Type.SERVICENOW;
                    // Uses an explicit succeeded value when one is present; otherwise a non-null
                    // incident_sys_id counts as success.
                    boolean succeeded = columns.contains("succeeded") && rs.getObject("succeeded") != null
                        ? rs.getBoolean("succeeded")
                        : rs.getString("incident_sys_id") != null;
                    insert(connection, new AlertReporterResult(
                        rs.getString("id"),
                        rs.getString("occurrence_id"),
                        parseUtcForComparison(rs.getString("timestamp")),
                        rs.getString("reporter_id"),
                        rs.getString("channel_id"),
                        rs.getString("incident_number"),
                        rs.getString("incident_sys_id"),
                        rs.getString("error"),
                        type,
                        succeeded
                    ));
                }
            }
            safeExec(connection, "DROP TABLE %s_LEGACY".formatted(NAME));
        }
        // The index follows list's filter and sort keys, occurrence_id and then timestamp and id.
        createIndex(connection, NAME, List.of("occurrence_id", "timestamp", "id"));
    }

    /**
     * The timestamp is stored in the comparison format so text ordering in list matches time
     * order, and details are serialised to JSON.
     */
    void insert(SQLConnectionProvider.SQLConnectionWrapper connection, AlertReporterResult result) throws SQLException {
        String query = "INSERT INTO " + NAME + " (" + NAMES + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, result.id());
            statement.setString(2, result.occurrenceId());
            statement.setString(3, formatUtcForComparison(result.timestamp()));
            statement.setString(4, result.reporterId());
            setNullableString(statement, 5, result.channelId());
            statement.setString(6, result.type().name());
            statement.setString(7, result.operation().name());
            statement.setString(8, result.status().name());
            setNullableString(statement, 9, result.error());
            statement.setString(10, JSON.json(result.details()));
            statement.executeUpdate();
        }
    }

    /**
     * This is keyset pagination. The query returns up to limit rows that are strictly older than
     * the cursor (before, beforeId), newest first, and then reverses them. For example, with rows
     * at t1<t2<t3 and limit 2, the first page is t2,t3, and a call with before=t2 and t2's id then
     * returns t1. Ties on timestamp are broken by id, so beforeId belongs with before.
     */
    List<AlertReporterResult> list(SQLConnectionProvider.SQLConnectionWrapper connection, String occurrenceId, @Nullable Instant before, @Nullable String beforeId, int limit) throws SQLException {
        String query = "SELECT " + NAMES + " FROM " + NAME + " WHERE occurrence_id = ?"
            + (before == null ? "" : " AND (timestamp < ? OR (timestamp = ? AND id < ?))")
            + " ORDER BY timestamp DESC, id DESC LIMIT ?";
        List<AlertReporterResult> results = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            int i = 0;
            i++; statement.setString(i, occurrenceId);
            if (before != null) {
                i++; statement.setString(i, formatUtcForComparison(before));
                i++; statement.setString(i, formatUtcForComparison(before));
                i++; statement.setString(i, beforeId);
            }
            i++; statement.setInt(i, limit);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Instant timestamp = parseUtcForComparison(rs.getString("timestamp"));
                    // A stored timestamp that cannot be parsed stops the whole listing rather than
                    // producing a result without a time.
                    if (timestamp == null) {
                        throw new SQLException("Invalid reporter result timestamp");
                    }
                    results.add(new AlertReporterResult(
                        rs.getString("id"),
                        rs.getString("occurrence_id"),
                        timestamp,
                        rs.getString("reporter_id"),
                        rs.getString("channel_id"),
                        AlertConfiguration.Reporter.Type.valueOf(rs.getString("reporter_type")),
                        AlertReporterResult.Operation.valueOf(rs.getString("operation")),
                        AlertReporterResult.Status.valueOf(rs.getString("status")),
                        rs.getString("error"),
                        JSON.parse(rs.getString("details_json"), AlertReporterResult.Details.class)
                    ));
                }
            }
        }
        // The query sorts descending so LIMIT keeps the newest rows; reversing returns each page
        // oldest first.
        Collections.reverse(results);
        return results;
    }

    void deleteForOccurrences(SQLConnectionProvider.SQLConnectionWrapper connection, List<String> ids) throws SQLException {
        deleteRowsByColumnValues(connection, NAME, "occurrence_id", ids);
    }
}
