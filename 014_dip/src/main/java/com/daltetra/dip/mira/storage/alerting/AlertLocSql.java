/*
 * Stores and matches a resolved alert location as seven text columns. One ordered column list
 * drives the uniqueness expressions, a parameterised match predicate, a join condition and the
 * bind order, so the same values line up in all of them. Optional columns are compared through
 * COALESCE with an empty string, so a stored null matches a bound null, which plain SQL equality
 * would not. Callers combine PREDICATE with bind, and OCCURRENCE_EVALUATION_JOIN with tables
 * aliased o and d.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertType;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

final class AlertLocSql {
    private AlertLocSql() {
    }

    static final String CONFIGURATION_ID = "configuration_id";
    static final String TYPE = "type";
    static final String ORIGIN = "origin";
    static final String SUBJECT_ID = "subject_id";
    static final String SCOPE_ID = "scope_id";
    static final String INFRA_NAME = "infra_name";
    static final String AGENT_ID = "agent_id";

    static final ColumnDefinition CONFIGURATION_ID_COLUMN = MiraSQLiteQueryUtils.optionalColumn(CONFIGURATION_ID, SQLiteType.TEXT);
    static final ColumnDefinition TYPE_COLUMN = MiraSQLiteQueryUtils.requiredColumn(TYPE, SQLiteType.TEXT);
    static final ColumnDefinition ORIGIN_COLUMN = MiraSQLiteQueryUtils.requiredColumn(ORIGIN, SQLiteType.TEXT);
    static final ColumnDefinition SUBJECT_ID_COLUMN = MiraSQLiteQueryUtils.optionalColumn(SUBJECT_ID, SQLiteType.TEXT);
    static final ColumnDefinition INFRA_NAME_COLUMN = MiraSQLiteQueryUtils.optionalColumn(INFRA_NAME, SQLiteType.TEXT);
    static final ColumnDefinition AGENT_ID_COLUMN = MiraSQLiteQueryUtils.optionalColumn(AGENT_ID, SQLiteType.TEXT);
    static final ColumnDefinition SCOPE_ID_COLUMN = MiraSQLiteQueryUtils.optionalColumn(SCOPE_ID, SQLiteType.TEXT);
    /**
     * This order is the order in which bind sets parameters and PREDICATE places placeholders, so
     * reordering this list or bind alone would put values into the wrong columns.
     */
    static final List<ColumnDefinition> DEFINITIONS = List.of(
        CONFIGURATION_ID_COLUMN,
        TYPE_COLUMN,
        ORIGIN_COLUMN,
        SUBJECT_ID_COLUMN,
        INFRA_NAME_COLUMN,
        AGENT_ID_COLUMN,
        SCOPE_ID_COLUMN
    );

    /**
     * SQLite treats NULLs as distinct in a unique index, so optional columns are wrapped in
     * COALESCE to make two locations that differ only by null versus null collide.
     */
    static final List<String> UNIQUE_EXPRESSIONS = DEFINITIONS.stream()
        .map(column -> column.required() ? column.name() : "COALESCE(%s, '')".formatted(column.name()))
        .toList();
    /**
     * Yields seven placeholders, for example "COALESCE(subject_id, '') = COALESCE(?, '')" for an
     * optional column, so a null parameter matches a stored null or empty string.
     */
    static final String PREDICATE = String.join(
        " AND ",
        DEFINITIONS.stream()
            .map(column -> column.required()
                ? "%s = ?".formatted(column.name())
                : "COALESCE(%s, '') = COALESCE(?, '')".formatted(column.name()))
            .toList()
    );
    /**
     * Uses the same null-tolerant comparison as PREDICATE, but between two tables that must be
     * aliased o and d in the surrounding query.
     */
    static final String OCCURRENCE_EVALUATION_JOIN = String.join(
        " AND ",
        DEFINITIONS.stream()
            .map(column -> column.required()
                ? "o.%s = d.%s".formatted(column.name(), column.name())
                : "COALESCE(o.%s, '') = COALESCE(d.%s, '')".formatted(column.name(), column.name()))
            .toList()
    );

    /**
     * Sets the seven location parameters immediately after lastParameterIndex and returns the last
     * index used, so callers can bind further values after it; for example, passing 2 fills
     * indexes 3 to 9 and returns 9.
     */
    static int bind(PreparedStatement statement, int lastParameterIndex, ResolvedAlertLoc loc) throws SQLException {
        int i = lastParameterIndex;
        i++; MiraSQLiteQueryUtils.setNullableString(statement, i, loc.configurationId);
        i++; statement.setString(i, loc.type.name());
        i++; statement.setString(i, loc.origin.name());
        i++; MiraSQLiteQueryUtils.setNullableString(statement, i, loc.subjectId);
        i++; MiraSQLiteQueryUtils.setNullableString(statement, i, loc.infraName);
        i++; MiraSQLiteQueryUtils.setNullableString(statement, i, loc.agentId);
        i++; MiraSQLiteQueryUtils.setNullableString(statement, i, loc.scopeId);
        return i;
    }

    /**
     * Reads by column name, so column order in the SELECT does not matter; an unknown stored type
     * or origin name makes valueOf throw IllegalArgumentException.
     */
    static ResolvedAlertLoc read(ResultSet rs) throws SQLException {
        return new ResolvedAlertLoc(
            rs.getString(CONFIGURATION_ID),
            AlertType.valueOf(rs.getString(TYPE)),
            AlertConfigurationOriginType.valueOf(rs.getString(ORIGIN)),
            rs.getString(SUBJECT_ID),
            rs.getString(SCOPE_ID),
            rs.getString(INFRA_NAME),
            rs.getString(AGENT_ID)
        );
    }
}
