/*
 * Defines the TRIGGERED_ALERTS table and its indexes, and writes and queries its rows over a
 * connection the caller supplies, leaving transactions and commits to the caller. The column list
 * drives both the created table and the INSERT statement, so their column order matches.
 * Uniqueness comes from the primary key on id, a unique index on condition and generation, and a
 * partial unique index on condition limited to rows with no closed_at. AlertingStateRepository
 * calls nextGeneration and then insert within one transaction.
 */
package com.daltetra.dip.mira.storage.alerting;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.INTEGER;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.TEXT;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.alerting.TriggeredAlert;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class TriggeredAlertsTable {

    static final String NAME = "TRIGGERED_ALERTS";
    static final String ID = "id";
    static final String CONDITION_ID = "condition_id";
    static final String GENERATION = "generation";
    static final String REVISION = "revision";
    static final String SEVERITY = "severity";
    static final String OPENED_AT = "opened_at";
    static final String CLOSED_AT = "closed_at";

    /**
     * Order matters: insert binds parameters by position in this order, id through closed_at, so
     * adding or moving a column requires changing insert to match.
     */
    static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
        MiraSQLiteQueryUtils.requiredColumn(ID, TEXT),
        MiraSQLiteQueryUtils.requiredColumn(CONDITION_ID, TEXT),
        MiraSQLiteQueryUtils.requiredColumn(GENERATION, INTEGER),
        MiraSQLiteQueryUtils.requiredColumn(REVISION, INTEGER),
        MiraSQLiteQueryUtils.requiredColumn(SEVERITY, TEXT),
        MiraSQLiteQueryUtils.requiredColumn(OPENED_AT, TEXT),
        MiraSQLiteQueryUtils.optionalColumn(CLOSED_AT, TEXT));

    /**
     * Primary key columns passed to createTable.
     */
    private static final List<String> IDENTITY_COLUMNS = List.of(ID);

    // A condition may have many closed generations, but only one open episode.
    private static final List<String> GENERATION_IDENTITY_COLUMNS = List.of(
        CONDITION_ID,
        GENERATION);
    private static final List<String> OPEN_TRIGGERED_ALERT_KEY_COLUMNS = List.of(CONDITION_ID);

    private static final String GENERATION_IDENTITY_INDEX = NAME + "_CONDITION_GENERATION_UIDX";
    private static final String OPEN_TRIGGERED_ALERT_KEY_INDEX = NAME + "_OPEN_CONDITION_UIDX";
    /**
     * Rows with closed_at NULL are the open ones, so the partial index allows at most one such row
     * per condition and leaves closed rows unconstrained.
     */
    private static final String OPEN_TRIGGERED_ALERT_PREDICATE = CLOSED_AT + " IS NULL";

    private static final String ROW_COLUMNS = String.join(", ", TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList());

    /**
     * Builds one ? placeholder per column, seven in all, in TABLE_COLUMNS order.
     */
    private static final String INSERT_ROW = "INSERT INTO " + NAME + " (" + ROW_COLUMNS + ") VALUES ("
        + String.join(", ", TABLE_COLUMNS.stream().map(column -> "?").toList()) + ")";

    /**
     * MAX over no matching rows still yields one row, holding NULL.
     */
    private static final String SELECT_MAX_GENERATION =
        "SELECT MAX(" + GENERATION + ") FROM " + NAME + " WHERE " + CONDITION_ID + " = ?";

    void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
        MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        MiraSQLiteQueryUtils.createUniqueIndex(connection, GENERATION_IDENTITY_INDEX, NAME, GENERATION_IDENTITY_COLUMNS);
        MiraSQLiteQueryUtils.createPartialUniqueIndex(connection, OPEN_TRIGGERED_ALERT_KEY_INDEX, NAME,
            OPEN_TRIGGERED_ALERT_KEY_COLUMNS, OPEN_TRIGGERED_ALERT_PREDICATE);
    }

    void insert(SQLConnectionWrapper connection, TriggeredAlert triggeredAlert) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(INSERT_ROW)) {
            int i = 0;
            statement.setString(++i, triggeredAlert.id());
            statement.setString(++i, triggeredAlert.conditionId());
            statement.setLong(++i, triggeredAlert.generation());
            statement.setLong(++i, triggeredAlert.revision());
            // Severity is stored by enum name, so renaming a constant changes the values stored
            // for it.
            statement.setString(++i, triggeredAlert.severity().name());
            statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(triggeredAlert.openedAt()));
            // A null closedAt becomes SQL NULL, which makes the new row open under the partial
            // index.
            MiraSQLiteQueryUtils.setNullableString(statement, ++i, formatNullableInstant(triggeredAlert.closedAt()));
            statement.executeUpdate();
        }
    }

    long nextGeneration(SQLConnectionWrapper connection, String conditionId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT_MAX_GENERATION)) {
            statement.setString(1, conditionId);
            try (ResultSet rs = statement.executeQuery()) {
                // An aggregate query returns one row even when no rows match, so this guards only
                // against an empty result set.
                if (!rs.next()) {
                    throw new SQLException("Unable to read the latest triggered alert generation for condition " + conditionId);
                }
                // getLong maps NULL to 0, so a condition with no alerts gets generation 1, and one
                // whose latest generation is 4 gets 5. addExact throws ArithmeticException rather
                // than wrapping at Long.MAX_VALUE.
                long latestGeneration = rs.getLong(1);
                return Math.addExact(latestGeneration, 1L);
            }
        }
    }

    /**
     * Null passes through unformatted; other instants use the same formatting as opened_at.
     */
    private @Nullable String formatNullableInstant(@Nullable Instant timestamp) {
        return timestamp == null ? null : MiraSQLiteQueryUtils.formatUtcForComparison(timestamp);
    }
}
