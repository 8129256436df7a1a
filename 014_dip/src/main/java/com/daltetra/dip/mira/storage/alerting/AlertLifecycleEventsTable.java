/*
 * Stores alert lifecycle events in one SQLite table and reads them back as AlertLifecycleEvent
 * objects. ensureSchema creates the table and the indexes the queries rely on, so it must run
 * before the other calls. Writes bind parameters through bindEvent in TABLE_COLUMNS order, and
 * every event read converts rows through readEvent, which turns bad persisted values into
 * SQLException. Reads cover per-occurrence history (fetched newest first in SQL, then reversed to
 * ascending), cursor paging, the opening event, summary events, and the latest breach-class
 * transition before a time bound; the last two join against the ALERT_OCCURRENCES table.
 */
package com.daltetra.dip.mira.storage.alerting;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.TEXT;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableString;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.AlertLifecycleEvent;
import com.daltetra.dip.mira.alerting.AlertOccurrenceState;
import com.daltetra.dip.mira.alerting.AlertSeverity;
import com.daltetra.dip.mira.alerting.AlertStateSnapshot;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonParseException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Storage of alert lifecycle events.
 *
 * <p>Timestamps are stored as UTC strings formatted by {@link MiraSQLiteQueryUtils} so that they can be
 * compared and ordered in SQL.</p>
 */
@Service
public class AlertLifecycleEventsTable {
    static final String NAME = "ALERT_LIFECYCLE_EVENTS";
    static final String ID = "id";
    static final String OCCURRENCE_ID = "occurrence_id";
    static final String TIMESTAMP = "timestamp";
    static final String ACTION = "action";
    static final String REASON = "reason";
    static final String ACTOR_TYPE = "actor_type";
    static final String ACTOR_ID = "actor_id";
    static final String OBSERVED_STATUS = "observed_status";
    static final String UNKNOWN_REASON = "unknown_reason";
    static final String OCCURRENCE_SEVERITY = "occurrence_severity";
    static final String OCCURRENCE_STATE = "occurrence_state";
    static final String EVALUATION_EVIDENCE_JSON = "evaluation_evidence_json";
    /**
     * Start of the evidence window inside the stored JSON; the recovery partial index in
     * ensureSchema is built on this exact expression text.
     */
    static final String BUCKET_START_EXPRESSION = "json_extract(" + EVALUATION_EVIDENCE_JSON + ", '$.window.startInclusive')";

    /**
     * This order fixes ROW_COLUMNS, the INSERT_ROW placeholders and the parameter indexes in
     * bindEvent, so adding or moving a column needs a matching change in bindEvent.
     */
    static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
            requiredColumn(ID, TEXT),
            requiredColumn(OCCURRENCE_ID, TEXT),
            requiredColumn(TIMESTAMP, TEXT),
            requiredColumn(ACTION, TEXT),
            optionalColumn(REASON, TEXT),
            requiredColumn(ACTOR_TYPE, TEXT),
            requiredColumn(ACTOR_ID, TEXT),
            requiredColumn(OBSERVED_STATUS, TEXT),
            optionalColumn(UNKNOWN_REASON, TEXT),
            requiredColumn(OCCURRENCE_SEVERITY, TEXT),
            requiredColumn(OCCURRENCE_STATE, TEXT),
            optionalColumn(EVALUATION_EVIDENCE_JSON, TEXT)
    );
    /**
     * Rows are identified by the event id alone.
     */
    private static final List<String> IDENTITY_COLUMNS = List.of(ID);
    // Number of occurrence ids bound per IN-list query.
    private static final int OCCURRENCE_LOOKUP_BATCH_SIZE = 500;
    /**
     * Matches the filter by occurrence and the timestamp-then-id ordering used by
     * listByOccurrenceId and listHistoryPage.
     */
    private static final List<String> OCCURRENCE_EVENT_INDEX_COLUMNS = List.of(OCCURRENCE_ID, TIMESTAMP, ID);
    /**
     * End of the evidence window in the stored JSON; the partial index and
     * getLastTimeBucketedTransitionBefore must use this same text for SQLite to match the indexed
     * expression.
     */
    private static final String BUCKET_END_EXPRESSION = "json_extract(" + EVALUATION_EVIDENCE_JSON + ", '$.window.endExclusive')";
    // Shared by the partial bucket-end index and the query that relies on it.
    private static final String BREACH_TRANSITION_PREDICATE = "action IN ("
            + "'OPENED', 'BREACHED', 'SEVERITY_CHANGED', 'RECOVERED', 'AUTO_CLOSED')";
    // Shared explicit row projection so every read shares one canonical column order.
    private static final String ROW_COLUMNS = String.join(", ", TABLE_COLUMNS.stream()
            .map(MiraSQLiteQueryUtils.ColumnDefinition::name)
            .toList());
    /**
     * One "?" per column, so the 12 columns give 12 placeholders, filled by bindEvent.
     */
    private static final String INSERT_ROW = "INSERT INTO " + NAME + " (" + ROW_COLUMNS + ") VALUES ("
            + String.join(", ", TABLE_COLUMNS.stream().map(column -> "?").toList()) + ")";
    // Newest first so that LIMIT keeps the latest events; callers reverse the result to ascending order.
    private static final String SELECT_BY_OCCURRENCE_ID = "SELECT " + ROW_COLUMNS + " FROM " + NAME
            + " WHERE " + OCCURRENCE_ID + " = ? ORDER BY " + TIMESTAMP + " DESC, " + ID + " DESC LIMIT ?";
    /**
     * Earliest OPENED event of an occurrence, with ties on timestamp settled by the smaller id.
     */
    private static final String SELECT_OPENING_BY_OCCURRENCE_ID = "SELECT " + ROW_COLUMNS + " FROM " + NAME
            + " WHERE " + OCCURRENCE_ID + " = ? AND " + ACTION + " = 'OPENED' ORDER BY "
            + TIMESTAMP + ", " + ID + " LIMIT 1";


    void ensureSchema(SQLConnectionWrapper conn) throws SQLException {
        MiraSQLiteQueryUtils.createTable(conn, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        // Per-occurrence history lookups.
        MiraSQLiteQueryUtils.createIndex(conn, NAME, OCCURRENCE_EVENT_INDEX_COLUMNS);
        // Covers lookups filtered by occurrence and action, such as the OPENED query, while
        // keeping the timestamp and id order.
        MiraSQLiteQueryUtils.createIndex(
                conn,
                NAME,
                List.of(OCCURRENCE_ID, ACTION, TIMESTAMP, ID)
        );
        // Per-occurrence lookup of breach-class transitions by evidence bucket end.
        MiraSQLiteQueryUtils.createPartialIndex(
                conn,
                NAME + "_OCCURRENCE_BUCKET_END_IDX",
                NAME,
                List.of(OCCURRENCE_ID, BUCKET_END_EXPRESSION, TIMESTAMP, ID),
                BREACH_TRANSITION_PREDICATE
        );
        // Per-occurrence lookup of recoveries by evidence bucket start.
        MiraSQLiteQueryUtils.createPartialIndex(
                conn,
                NAME + "_RECOVERY_BUCKET_IDX",
                NAME,
                List.of(OCCURRENCE_ID, BUCKET_START_EXPRESSION),
                "action IN ('RECOVERED', 'AUTO_CLOSED')"
        );
    }

    /**
     * Binds one event through bindEvent and runs a single INSERT.
     */
    void insert(SQLConnectionWrapper conn, AlertLifecycleEvent event) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(INSERT_ROW)) {
            bindEvent(ps, event);
            ps.executeUpdate();
        }
    }

    /**
     * An empty list returns before any statement is prepared; otherwise all rows go to the
     * database as one JDBC batch.
     */
    void insertBatch(SQLConnectionWrapper conn, List<AlertLifecycleEvent> events) throws SQLException {
        if (events.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(INSERT_ROW)) {
            for (AlertLifecycleEvent event : events) {
                bindEvent(ps, event);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Parameters are numbered from 1 with a pre-incremented counter, in the same order as
     * TABLE_COLUMNS; enums are stored by name, and an absent reason, unknown reason or evidence is
     * written as SQL NULL.
     */
    private void bindEvent(PreparedStatement ps, AlertLifecycleEvent event) throws SQLException {
        int i = 0;
        ps.setString(++i, event.id());
        ps.setString(++i, event.occurrenceId());
        // Formatted so that string comparison in SQL follows time order, which the ORDER BY
        // clauses and cursor predicates depend on.
        ps.setString(++i, formatUtcForComparison(event.timestamp()));
        ps.setString(++i, event.action().name());
        setNullableString(ps, ++i, event.reason() == null ? null : event.reason().name());
        ps.setString(++i, event.actor().type().name());
        ps.setString(++i, event.actor().id());
        AlertStateSnapshot state = event.stateSnapshot();
        ps.setString(++i, state.observedStatus().name());
        setNullableString(ps, ++i, state.unknownReason() == null ? null : state.unknownReason().name());
        ps.setString(++i, state.occurrenceSeverity().name());
        ps.setString(++i, state.occurrenceState().name());
        // The evidence is stored as the JSON text this call returns, which readEvent later parses
        // back into AlertEvaluationEvidence.
        setNullableString(ps, ++i, JSON.jsonUnescapeHtmlWithNulls(event.evaluationEvidence()));
    }

    /**
     * SQL returns at most resultLimit of the newest events, and the list is then reversed; with 10
     * events and a limit of 3, the result is events 8, 9 and 10 in that order.
     */
    List<AlertLifecycleEvent> listByOccurrenceId(SQLConnectionWrapper conn, String occurrenceId, int resultLimit) throws SQLException {
        List<AlertLifecycleEvent> events = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(SELECT_BY_OCCURRENCE_ID)) {
            ps.setString(1, occurrenceId);
            ps.setInt(2, resultLimit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    events.add(readEvent(rs));
                }
            }
        }
        Collections.reverse(events);
        return events;
    }

    /**
     * Returns the latest breach-class transition, across the given occurrences, whose evidence bucket ends
     * at or before {@code rangeStart}. Occurrence ids are queried in batches; for each occurrence only its
     * latest matching event is considered, and the batch results are compared in Java using the SQL ordering.
     */
    Optional<AlertLifecycleEvent> getLastTimeBucketedTransitionBefore(
            SQLConnectionWrapper conn,
            List<String> occurrenceIds,
            Instant rangeStart
    ) throws SQLException {
        // Winner across all batches; stays null until some batch returns a row.
        AlertLifecycleEvent best = null;
        // Same ordering as the SQL query: bucket end, then timestamp, then id.
        Comparator<AlertLifecycleEvent> bucketOrder = Comparator
                .comparing((AlertLifecycleEvent e) -> ((AlertEvaluationEvidence.TimeBucketedMetricEvidence) Objects.requireNonNull(e.evaluationEvidence())).window.endExclusive)
                .thenComparing(AlertLifecycleEvent::timestamp)
                .thenComparing(AlertLifecycleEvent::id);
        // Splits the ids into batches of 500; 1200 ids give the slices 0–499, 500–999 and
        // 1000–1199, three queries in all, and an empty list runs no query and returns an empty
        // Optional.
        for (int offset = 0; offset < occurrenceIds.size(); offset += OCCURRENCE_LOOKUP_BATCH_SIZE) {
            List<String> segment = occurrenceIds.subList(offset, Math.min(offset + OCCURRENCE_LOOKUP_BATCH_SIZE, occurrenceIds.size()));
            // The correlated inner subquery picks, for each listed occurrence, its latest
            // breach-class event whose bucket end is at or before the bound; the outer query keeps
            // the single latest of those. An occurrence with no match yields NULL, which the IN
            // list never matches.
            String query = """
                    SELECT %s FROM %s
                    WHERE id IN (
                        SELECT (
                            SELECT id FROM %s
                            WHERE occurrence_id = o.id AND %s AND %s <= ?
                            ORDER BY %s DESC, timestamp DESC, id DESC
                            LIMIT 1
                        )
                        FROM %s o WHERE o.id IN (%s)
                    )
                    ORDER BY %s DESC, timestamp DESC, id DESC
                    LIMIT 1
                    """.formatted(ROW_COLUMNS, NAME, NAME, BREACH_TRANSITION_PREDICATE, BUCKET_END_EXPRESSION, BUCKET_END_EXPRESSION, "ALERT_OCCURRENCES", String.join(",", Collections.nCopies(segment.size(), "?")), BUCKET_END_EXPRESSION);
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                // The bound's placeholder comes first in the SQL text, before the id list, so it
                // takes index 1 and the ids take indexes 2 onward; SQLite evaluates this one value
                // for every occurrence row.
                ps.setString(1, formatUtcForComparison(rangeStart));
                for (int i = 0; i < segment.size(); i++) {
                    ps.setString(i + 2, segment.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        AlertLifecycleEvent next = readEvent(rs);
                        // Only a strictly later event replaces the current best, so the first
                        // batch's row is kept when two rows compare equal.
                        if (best == null || bucketOrder.compare(next, best) > 0) {
                            best = next;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Returns empty when the occurrence has no OPENED event.
     */
    Optional<AlertLifecycleEvent> getOpeningByOccurrenceId(SQLConnectionWrapper conn, String occurrenceId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(SELECT_OPENING_BY_OCCURRENCE_ID)) {
            ps.setString(1, occurrenceId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readEvent(rs)) : Optional.empty();
            }
        }
    }

    /**
     * For each listed occurrence, selects up to four events: the latest OPENED, the latest
     * ACKNOWLEDGED or AUTOMATIC_BACK_TO_NORMAL, the latest one with evidence, and the latest of
     * any kind. Because the join tests membership with IN, an event that wins several of these
     * appears once, and a subquery that finds nothing adds no row. All ids are bound in one query
     * without batching, and the result has no defined order.
     */
    List<AlertLifecycleEvent> listSummaryEvents(SQLConnectionWrapper conn, List<String> occurrenceIds) throws SQLException {
        if (occurrenceIds.isEmpty()) {
            return List.of();
        }
        // Qualified with "e." so the projection takes the event table's columns, which readEvent
        // then reads by their bare names.
        String columns = String.join(", ", TABLE_COLUMNS.stream().map(column -> "e." + column.name()).toList());
        // Correlated on o.id, so each fragment below finds one event for the current occurrence
        // row; timelineOrder makes each one return only the newest match.
        String latestTimeline = "SELECT h.id FROM %s h WHERE h.occurrence_id = o.id"
                .formatted(NAME);
        String timelineOrder = " ORDER BY h.timestamp DESC, h.id DESC LIMIT 1";
        String query = "SELECT " + columns + " FROM " + "ALERT_OCCURRENCES" + " o"
                + " JOIN " + NAME + " e ON e.id IN ("
                + "(" + latestTimeline + " AND h."
                + ACTION + " = 'OPENED'" + timelineOrder + "), ("
                + latestTimeline + " AND (h." + ACTION + " = 'ACKNOWLEDGED' OR h."
                + REASON + " = 'AUTOMATIC_BACK_TO_NORMAL'"
                + ")" + timelineOrder + "), ("
                + latestTimeline + " AND h." + EVALUATION_EVIDENCE_JSON
                + " IS NOT NULL" + timelineOrder + "), ("
                + latestTimeline + timelineOrder + "))"
                + " WHERE o.id IN (" + String.join(",", Collections.nCopies(occurrenceIds.size(), "?")) + ")";
        List<AlertLifecycleEvent> events = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < occurrenceIds.size(); i++) {
                ps.setString(i + 1, occurrenceIds.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A row that fails conversion is logged with its id and dropped, so one
                    // corrupt event does not hide the others.
                    try {
                        events.add(readEvent(rs));
                    } catch (SQLException e) {
                        logger.warnV("Ignoring invalid persisted alert lifecycle event id=%s: %s", rs.getString(ID), ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }
        // Invalid rows are logged and skipped.
        return events;
    }

    /**
     * Keyset paging from newest to oldest: a null before gives the newest page, and otherwise only
     * rows strictly older than the pair (before, beforeId) are returned. If the previous page
     * ended at timestamp T with id "e5", the next page holds rows at T with ids below "e5" and
     * every row before T. Each page is returned in ascending order.
     */
    List<AlertLifecycleEvent> listHistoryPage(
            SQLConnectionWrapper conn,
            String occurrenceId,
            @Nullable Instant before,
            @Nullable String beforeId,
            int limit
    ) throws SQLException {
        String cursorPredicate = before == null ? "" : " AND (" + TIMESTAMP + " < ? OR (" + TIMESTAMP + " = ? AND " + ID + " < ?))";
        String query = "SELECT " + ROW_COLUMNS + " FROM " + NAME + " WHERE " + OCCURRENCE_ID + " = ?" + cursorPredicate + " ORDER BY " + TIMESTAMP + " DESC, " + ID + " DESC LIMIT ?";
        List<AlertLifecycleEvent> events = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            int i = 0;
            ps.setString(++i, occurrenceId);
            if (before != null) {
                // The same bound fills two placeholders, the strict timestamp test and the
                // equal-timestamp tie test.
                ps.setString(++i, formatUtcForComparison(before));
                ps.setString(++i, formatUtcForComparison(before));
                ps.setString(++i, beforeId);
            }
            ps.setInt(++i, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    events.add(readEvent(rs));
                }
            }
        }
        // Undoes the descending SQL order so that the caller gets the page oldest first.
        Collections.reverse(events);
        return events;
    }

    /**
     * Removes every event of the listed occurrences and returns the count reported by the helper.
     */
    int deleteForOccurrences(SQLConnectionWrapper conn, List<String> occurrenceIds) throws SQLException {
        return MiraSQLiteQueryUtils.deleteRowsByColumnValues(conn, NAME, OCCURRENCE_ID, occurrenceIds);
    }

    /**
     * Converts the current row into an event. Parse errors, unknown enum names and missing
     * required values are all rethrown as SQLException carrying the row id, which callers either
     * propagate or, in listSummaryEvents, log and skip.
     */
    private AlertLifecycleEvent readEvent(ResultSet rs) throws SQLException {
        try {
            Instant timestamp = requiredTimestamp(rs.getString(TIMESTAMP));
            String reasonName = rs.getString(REASON);
            String evidenceJson = rs.getString(EVALUATION_EVIDENCE_JSON);
            // Malformed or invalid persisted values are rethrown as SQLException below.
            AlertEvaluationEvidence evaluationEvidence = evidenceJson == null ? null
                    : Objects.requireNonNull(JSON.parseSilent(evidenceJson, AlertEvaluationEvidence.class),
                            "Persisted alert evaluation evidence is null");
            if (evaluationEvidence != null) {
                // Persisted evidence has to pass the same validation as new evidence before it is
                // returned.
                evaluationEvidence.validate();
            }
            String observedStatusName = rs.getString(OBSERVED_STATUS);
            String unknownReasonName = rs.getString(UNKNOWN_REASON);
            String occurrenceSeverityName = rs.getString(OCCURRENCE_SEVERITY);
            String occurrenceStateName = rs.getString(OCCURRENCE_STATE);
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null, so a bad required column ends in the catch below.
            AlertStateSnapshot stateSnapshot = new AlertStateSnapshot(
                    LatestAlertEvaluation.ObservationStatus.valueOf(observedStatusName),
                    unknownReasonName == null ? null : LatestAlertEvaluation.UnknownReason.valueOf(unknownReasonName),
                    AlertSeverity.valueOf(occurrenceSeverityName),
                    AlertOccurrenceState.valueOf(occurrenceStateName)
            );
            return new AlertLifecycleEvent(
                    rs.getString(ID),
                    rs.getString(OCCURRENCE_ID),
                    timestamp,
                    AlertLifecycleEvent.Action.valueOf(rs.getString(ACTION)),
                    reasonName == null ? null : AlertLifecycleEvent.Reason.valueOf(reasonName),
                    new AlertLifecycleActor(
                            AlertLifecycleActor.Type.valueOf(rs.getString(ACTOR_TYPE)),
                            rs.getString(ACTOR_ID)
                    ),
                    stateSnapshot,
                    evaluationEvidence
            );
        } catch (JsonParseException | DateTimeException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            // The id is read again here so that the error names the offending row.
            throw new SQLException("Invalid persisted alert lifecycle event " + rs.getString(ID), e);
        }
    }

    /**
     * A null or unparseable stored timestamp becomes IllegalArgumentException, which readEvent
     * wraps as SQLException.
     */
    private Instant requiredTimestamp(@Nullable String value) {
        Instant timestamp = MiraSQLiteQueryUtils.parseUtcForComparison(value);
        if (timestamp == null) {
            throw new IllegalArgumentException("Persisted alert lifecycle event has an invalid timestamp");
        }
        return timestamp;
    }

    /**
     * True when any event of the occurrence was made by a USER or API_KEY actor; LIMIT 1 stops at
     * the first such row.
     */
    boolean hasHumanActivity(SQLConnectionWrapper conn, String occurrenceId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + NAME + " WHERE " + OCCURRENCE_ID + " = ? AND actor_type IN ('USER', 'API_KEY') LIMIT 1")) {
            ps.setString(1, occurrenceId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Used by listSummaryEvents to report the rows it skips.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.sql");
}
