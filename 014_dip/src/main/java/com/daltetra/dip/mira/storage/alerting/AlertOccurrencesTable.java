/*
 * Persists alert occurrences in one SQLite table and answers every lookup the alerting code needs
 * about them: writing new occurrences, moving them through recovery, acknowledgement and closing,
 * recording their observed status and latest evidence, and listing, counting, paging and purging
 * them. Each method runs on a connection it is handed and opens no transaction of its own, so how
 * several calls group together is up to the caller. Timestamps are stored as text made by
 * MiraSQLiteQueryUtils.formatUtcForComparison, and the queries compare those strings directly, so
 * every timestamp written or bound must go through that formatter. Rows are turned back into
 * objects by readOccurrence and readOccurrenceWithObservationStatus. Both read columns by name and
 * raise SQLException when a stored value does not parse.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertOccurrence;
import com.daltetra.dip.mira.alerting.AlertOccurrenceSort;
import com.daltetra.dip.mira.alerting.AlertOccurrenceState;
import com.daltetra.dip.mira.alerting.AlertOccurrenceWithObservationStatus;
import com.daltetra.dip.mira.alerting.AlertSeverity;
import com.daltetra.dip.mira.alerting.AlertType;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.mira.alerting.ai.AIAlertAnalysis;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Spring creates a single instance of this stateless service. Its only static mutable dependency
 * is the logger.
 */
@Service
public class AlertOccurrencesTable {
  /**
   * NAME and the column constants without private have package visibility so other storage classes
   * in this package can refer to this table's columns.
   */
  static final String NAME = "ALERT_OCCURRENCES";

  static final String ID = "id";
  static final String SEVERITY = "severity";
  static final String OPENED_AT = "opened_at";
  static final String RECOVERED_AT = "recovered_at";
  static final String ACKNOWLEDGED_AT = "acknowledged_at";
  static final String CLOSED_AT = "closed_at";
  private static final String LATEST_EVIDENCE = "latest_evaluation_evidence_json";
  private static final String OPENING_SEVERITY = "opening_severity";
  private static final String OBSERVED_STATUS = "observed_status";
  private static final String UNKNOWN_REASON = "unknown_reason";
  static final String AI_ANALYSIS = "ai_analysis_json";

  /**
   * The order of this list fixes the column order of INSERT_ROW, so insert() must bind its
   * parameters in exactly this order.
   */
  static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
    MiraSQLiteQueryUtils.requiredColumn(ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    AlertLocSql.CONFIGURATION_ID_COLUMN,
    AlertLocSql.TYPE_COLUMN,
    AlertLocSql.ORIGIN_COLUMN,
    AlertLocSql.SUBJECT_ID_COLUMN,
    AlertLocSql.INFRA_NAME_COLUMN,
    AlertLocSql.AGENT_ID_COLUMN,
    AlertLocSql.SCOPE_ID_COLUMN,
    MiraSQLiteQueryUtils.requiredColumn(SEVERITY, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.requiredColumn(OPENED_AT, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.optionalColumn(RECOVERED_AT, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.optionalColumn(ACKNOWLEDGED_AT, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.optionalColumn(CLOSED_AT, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.optionalColumn(LATEST_EVIDENCE, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.requiredColumn(OPENING_SEVERITY, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.requiredColumn(OBSERVED_STATUS, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.optionalColumn(UNKNOWN_REASON, MiraSQLiteQueryUtils.SQLiteType.TEXT),
    MiraSQLiteQueryUtils.optionalColumn(AI_ANALYSIS, MiraSQLiteQueryUtils.SQLiteType.TEXT));

  /**
   * Passed to createTable as the identity columns, which makes the occurrence id the row key.
   */
  private static final List<String> IDENTITY_COLUMNS = List.of(ID);
  private static final List<String> OPENING_ORDER_INDEX_COLUMNS = List.of(OPENED_AT, ID);
  private static final List<String> CLOSED_ORDER_INDEX_COLUMNS = List.of(CLOSED_AT, ID);
  /**
   * Column list shared by the open and closed subject-order partial indexes. It puts the agent
   * first, then the subject under NOCASE, then newest opening first, which matches the agent
   * filter and subject sort used by listForAgent.
   */
  private static final List<String> SUBJECT_ORDER_INDEX_COLUMNS =
    List.of("infra_name", "agent_id", "subject_id COLLATE NOCASE", OPENED_AT + " DESC", ID + " DESC");
  /**
   * Column list shared by the open and closed opening-order partial indexes: the agent, then
   * newest opening first with id as tie-break.
   */
  private static final List<String> AGENT_OPENED_ORDER_INDEX_COLUMNS =
    List.of("infra_name", "agent_id", OPENED_AT + " DESC", ID + " DESC");
  /**
   * Index names are built from the table name so several indexes can exist on the same table
   * without their names clashing.
   */
  private static final String OPEN_OCCURRENCE_LOC_INDEX = NAME + "_OPEN_LOC_UIDX";
  private static final String OPEN_SUBJECT_ORDER_INDEX = NAME + "_OPEN_SUBJECT_IDX";
  private static final String CLOSED_SUBJECT_ORDER_INDEX = NAME + "_CLOSED_SUBJECT_IDX";
  private static final String OPEN_OPENED_ORDER_INDEX = NAME + "_OPEN_OPENED_IDX";
  private static final String CLOSED_OPENED_ORDER_INDEX = NAME + "_CLOSED_OPENED_IDX";
  private static final String AGENT_REVIEW_SOURCE_INDEX = NAME + "_AGENT_REVIEW_SOURCE_IDX";
  /**
   * Formats to subject_id GLOB 'agent_review.*'. GLOB is case-sensitive and matches on that
   * prefix. The same text is used both as the partial-index predicate and in the query, because
   * SQLite only uses a partial index when the query's WHERE implies the index's WHERE.
   */
  private static final String AGENT_REVIEW_SOURCE_PREDICATE = "%s GLOB '%s*'".formatted("subject_id", "agent_review.");
  /**
   * Marks an occurrence as open. It is reused in queries and in the partial index predicates so
   * those indexes stay usable.
   */
  private static final String OPEN_OCCURRENCE_PREDICATE = CLOSED_AT + " IS NULL";

  /**
   * Comma-separated column names in TABLE_COLUMNS order, used as the INSERT column list.
   */
  private static final String ROW_COLUMNS = String.join(", ",
    TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList());

  /**
   * Builds one placeholder per column, so adding a column to TABLE_COLUMNS also adds a
   * placeholder, and insert() has to bind one more value.
   */
  private static final String INSERT_ROW =
    "INSERT INTO %s (%s) VALUES (%s)".formatted(
      NAME,
      ROW_COLUMNS,
      String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()));

  /**
   * Returns the oldest closed occurrences first, with id as a stable tie-break, so repeated calls
   * with the same cutoff and limit purge in a fixed order.
   */
  private static final String SELECT_EXPIRED_CLOSED_IDS =
    "SELECT id FROM " + NAME + " WHERE closed_at IS NOT NULL AND closed_at < ? ORDER BY closed_at, id LIMIT ?";

  /**
   * Every column that readOccurrenceWithObservationStatus reads by name. The latest evidence JSON
   * and the opening severity are left out, and the queries that need them select them separately.
   */
  private static final String WITH_STATUS_COLUMNS = String.join(", ", List.of(
    ID,
    "configuration_id",
    "type",
    "origin",
    "subject_id",
    "infra_name",
    "agent_id",
    "scope_id",
    SEVERITY,
    OPENED_AT,
    RECOVERED_AT,
    ACKNOWLEDGED_AT,
    CLOSED_AT,
    OBSERVED_STATUS,
    UNKNOWN_REASON,
    AI_ANALYSIS));

  private static final String FROM_OCCURRENCES = " FROM " + NAME;

  private static final String SELECT_BY_ID =
    "SELECT " + WITH_STATUS_COLUMNS + FROM_OCCURRENCES + " WHERE " + ID + " = ?";

  /**
   * LIMIT 1 returns at most one open row for the location. No ORDER BY is given, so when several
   * open rows share a location, which one comes back is not fixed.
   */
  private static final String SELECT_OPEN_BY_LOC = """
    SELECT %s FROM %s
    WHERE %s AND %s
    LIMIT 1
    """.formatted(WITH_STATUS_COLUMNS, NAME, AlertLocSql.PREDICATE, OPEN_OCCURRENCE_PREDICATE);

  /**
   * Only the lifecycle columns and the severity change. Location, opening data, observed status
   * and AI analysis keep their stored values. Parameter order is severity 1, recovered 2,
   * acknowledged 3, closed 4, id 5, as bindOccurrenceUpdate expects.
   */
  private static final String UPDATE_STATE =
    "UPDATE " + NAME + " SET " +
      SEVERITY + " = ?, " +
      RECOVERED_AT + " = ?, " +
      ACKNOWLEDGED_AT + " = ?, " +
      CLOSED_AT + " = ? " +
      "WHERE " + ID + " = ?";

  /**
   * Counts across every agent in agentRefs, with no infra or agent narrowing in SQL.
   */
  long countNeedsAttention(SQLConnectionProvider.SQLConnectionWrapper connection, Set<AgentRef> agentRefs) throws SQLException {
    return countNeedsAttention(connection, agentRefs, null, null);
  }

  /**
   * Counts open, unacknowledged occurrences that belong to an agent, restricted to the agents in
   * agentRefs. SQL groups the counts per infra and agent, and Java adds up only the groups whose
   * AgentRef is in the set. For example, with groups (i1, a1, 3) and (i1, a2, 2) and a set holding
   * only i1/a1, the result is 3.
   */
  long countNeedsAttention(SQLConnectionProvider.SQLConnectionWrapper connection,
                           Set<AgentRef> agentRefs,
                           @Nullable String infraName,
                           @Nullable String agentId) throws SQLException {
    // An empty set can match no group, so the query is skipped.
    if (agentRefs.isEmpty()) {
      return 0L;
    }
    // The optional infra and agent conditions only narrow the rows scanned. Membership in
    // agentRefs is still checked row by row below.
    var sql = "SELECT infra_name, agent_id, COUNT(*)" + FROM_OCCURRENCES + " WHERE " + OPEN_OCCURRENCE_PREDICATE +
      " AND " + ACKNOWLEDGED_AT + " IS NULL AND agent_id IS NOT NULL" +
      (infraName == null ? "" : " AND infra_name = ?") +
      (agentId == null ? "" : " AND agent_id = ?") +
      " GROUP BY infra_name, agent_id";
    var count = 0L;
    try (var statement = connection.prepareStatement(sql)) {
      // Placeholders are appended in the order infra then agent, so they are bound in that same
      // order with a running index.
      var i = 0;
      if (infraName != null) {
        statement.setString(++i, infraName);
      }
      if (agentId != null) {
        statement.setString(++i, agentId);
      }
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          if (agentRefs.contains(new AgentRef(rs.getString(1), rs.getString(2)))) {
            count += rs.getLong(3);
          }
        }
      }
    }
    return count;
  }

  /**
   * Collects, per agent in agentRefs, the distinct subject ids that start with the agent_review.
   * prefix. Agents with no such subject do not appear in the map; the map has no entry with an
   * empty set.
   */
  Map<AgentRef, Set<String>> listEstateReviewSubjectIds(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                        Set<AgentRef> agentRefs,
                                                        @Nullable String infraName,
                                                        @Nullable String agentId) throws SQLException {
    Map<AgentRef, Set<String>> reviewSubjectIdsByAgent = new HashMap<>();
    if (agentRefs.isEmpty()) {
      return reviewSubjectIdsByAgent;
    }
    // DISTINCT removes duplicate subjects that come from repeated occurrences. The GLOB predicate
    // repeats the partial index predicate text so that index can be used.
    var query = "SELECT DISTINCT infra_name, agent_id, subject_id" + FROM_OCCURRENCES + " WHERE " +
      AGENT_REVIEW_SOURCE_PREDICATE + " AND agent_id IS NOT NULL" +
      (infraName == null ? "" : " AND infra_name = ?") +
      (agentId == null ? "" : " AND agent_id = ?");
    try (var statement = connection.prepareStatement(query)) {
      var i = 0;
      if (infraName != null) {
        statement.setString(++i, infraName);
      }
      if (agentId != null) {
        statement.setString(++i, agentId);
      }
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          var target = new AgentRef(rs.getString(1), rs.getString(2));
          if (!agentRefs.contains(target)) {
            continue;
          }
          // A set per agent is created only when the first subject for that agent is read.
          reviewSubjectIdsByAgent
            .computeIfAbsent(target, ignored -> new HashSet<>())
            .add(rs.getString(3));
        }
      }
    }
    return reviewSubjectIdsByAgent;
  }

  /**
   * Creates the table and its indexes. Because the function names begin with create, this is
   * presumably meant to run before any other method here, though what the utilities do when an
   * index already exists is not shown.
   */
  void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
    MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    // Keeps at most one open occurrence per location, except for type AI, which may have several
    // open occurrences at the same location. An insert that breaks this fails with an SQL
    // constraint error.
    MiraSQLiteQueryUtils.createPartialUniqueIndex(connection, OPEN_OCCURRENCE_LOC_INDEX, NAME,
      AlertLocSql.UNIQUE_EXPRESSIONS, OPEN_OCCURRENCE_PREDICATE + " AND type <> 'AI'");
    // Plain, non-unique index on the same location expressions, covering closed occurrences as
    // well as open ones.
    MiraSQLiteQueryUtils.createIndex(connection, NAME + "_LOC_IDX", NAME, AlertLocSql.UNIQUE_EXPRESSIONS);
    // These createIndex calls pass no index name, so the utility derives the names from the table
    // and columns.
    MiraSQLiteQueryUtils.createIndex(connection, NAME, OPENING_ORDER_INDEX_COLUMNS);
    MiraSQLiteQueryUtils.createIndex(connection, NAME, CLOSED_ORDER_INDEX_COLUMNS);
    MiraSQLiteQueryUtils.createIndex(connection, NAME, List.of("infra_name", "agent_id"));
    // Partial index that serves listEstateReviewSubjectIds, whose WHERE carries the same GLOB
    // predicate.
    MiraSQLiteQueryUtils.createPartialIndex(connection, AGENT_REVIEW_SOURCE_INDEX, NAME,
      List.of("infra_name", "agent_id", "subject_id"),
      AGENT_REVIEW_SOURCE_PREDICATE);
    // Open and closed rows have separate partial indexes. Queries filter on closed_at IS NULL or
    // IS NOT NULL, and each index then holds only the rows of one state.
    MiraSQLiteQueryUtils.createPartialIndex(connection, OPEN_SUBJECT_ORDER_INDEX, NAME,
      SUBJECT_ORDER_INDEX_COLUMNS, OPEN_OCCURRENCE_PREDICATE);
    MiraSQLiteQueryUtils.createPartialIndex(connection, CLOSED_SUBJECT_ORDER_INDEX, NAME,
      SUBJECT_ORDER_INDEX_COLUMNS, CLOSED_AT + " IS NOT NULL");
    MiraSQLiteQueryUtils.createPartialIndex(connection, OPEN_OPENED_ORDER_INDEX, NAME,
      AGENT_OPENED_ORDER_INDEX_COLUMNS, OPEN_OCCURRENCE_PREDICATE);
    MiraSQLiteQueryUtils.createPartialIndex(connection, CLOSED_OPENED_ORDER_INDEX, NAME,
      AGENT_OPENED_ORDER_INDEX_COLUMNS, CLOSED_AT + " IS NOT NULL");
  }

  /**
   * Writes a new row with every column in TABLE_COLUMNS order. The running index i advances past
   * each group of parameters, so the order of the binds below matters.
   */
  void insert(SQLConnectionProvider.SQLConnectionWrapper connection,
              AlertOccurrence occurrence,
              LatestAlertEvaluation.ObservationStatus observedStatus) throws SQLException {
    try (var statement = connection.prepareStatement(INSERT_ROW)) {
      var i = 0;
      statement.setString(++i, occurrence.id());
      // AlertLocSql.bind fills the location columns and returns the last index it used, and
      // binding continues from there.
      i = AlertLocSql.bind(statement, i, occurrence.loc());
      statement.setString(++i, occurrence.severity().name());
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(occurrence.openedAt()));
      // Binds recovered_at, acknowledged_at and closed_at, each as NULL when the occurrence has no
      // value.
      i = bindLifecycleTimestamps(statement, i, occurrence);
      // The latest evaluation evidence starts empty. updateLatestEvidence fills it in later.
      MiraSQLiteQueryUtils.setNullableString(statement, ++i, null);
      // The opening severity column is written once here, from the occurrence's severity at
      // creation. UPDATE_STATE never changes it, and visitEstateOccurrences reads it back for
      // non-AI alerts.
      statement.setString(++i, LatestAlertEvaluation.ObservationStatus.forSeverity(occurrence.severity()).name());
      statement.setString(++i, observedStatus.name());
      // The unknown reason starts NULL. updateOpenObservedStatus sets it later.
      MiraSQLiteQueryUtils.setNullableString(statement, ++i, null);
      MiraSQLiteQueryUtils.setNullableString(statement, ++i,
        occurrence.aiAnalysis() == null ? null : JSON.json(occurrence.aiAnalysis()));
      statement.executeUpdate();
    }
  }

  /**
   * Runs the general state update first, which throws if the id does not exist. It then writes the
   * AI analysis JSON and a new observed status, but only on rows of type AI. For other types the
   * second UPDATE matches no row and changes nothing.
   */
  void updateAIAnalysis(SQLConnectionProvider.SQLConnectionWrapper connection,
                        AlertOccurrence occurrence) throws SQLException {
    update(connection, occurrence);
    try (var statement = connection.prepareStatement(
      "UPDATE " + NAME + " SET " + AI_ANALYSIS + " = ?, " +
        OBSERVED_STATUS + " = ? WHERE " + ID + " = ? AND type = 'AI'")) {
      statement.setString(1, JSON.json(occurrence.aiAnalysis()));
      // A closed AI occurrence is shown as HEALTHY. An open one takes the status that matches its
      // current severity.
      statement.setString(2, (occurrence.closedAt() == null
        ? LatestAlertEvaluation.ObservationStatus.forSeverity(occurrence.severity())
        : LatestAlertEvaluation.ObservationStatus.HEALTHY).name());
      statement.setString(3, occurrence.id());
      statement.executeUpdate();
    }
  }

  /**
   * Returns all open occurrences of one agent, oldest opening first, with id breaking ties.
   */
  List<AlertOccurrenceWithObservationStatus> listOpenForAgent(SQLConnectionProvider.SQLConnectionWrapper connection, AgentRef agent) throws SQLException {
    try (var statement = connection.prepareStatement(
      "SELECT " + WITH_STATUS_COLUMNS + FROM_OCCURRENCES +
        " WHERE infra_name = ? AND agent_id = ? AND " + CLOSED_AT +
        " IS NULL ORDER BY " + OPENED_AT + ", " + ID)) {
      statement.setString(1, agent.infraName());
      statement.setString(2, agent.agentId());
      var result = new ArrayList<AlertOccurrenceWithObservationStatus>();
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          result.add(readOccurrenceWithObservationStatus(rs));
        }
      }
      return result;
    }
  }

  /**
   * Copies the latest observed status and unknown reason onto the open occurrences at the
   * evaluated location. The final condition uses SQLite's null-safe IS NOT, so rows that already
   * hold the same values, including a NULL reason, are left unchanged.
   */
  void updateOpenObservedStatus(SQLConnectionProvider.SQLConnectionWrapper connection, LatestAlertEvaluation evaluation) throws SQLException {
    try (var statement = connection.prepareStatement(
      "UPDATE " + NAME + " SET " + OBSERVED_STATUS + " = ?, " + UNKNOWN_REASON + " = ? " +
        "WHERE " + AlertLocSql.PREDICATE + " AND " + CLOSED_AT + " IS NULL AND (" +
        OBSERVED_STATUS + " IS NOT ? OR " + UNKNOWN_REASON + " IS NOT ?)")) {
      // The same two values are bound twice: first as the new values, then in the WHERE as the
      // values to compare against.
      var observedStatus = evaluation.observedStatus().name();
      var reason = evaluation.unknownReason() == null ? null : evaluation.unknownReason().name();
      statement.setString(1, observedStatus);
      MiraSQLiteQueryUtils.setNullableString(statement, 2, reason);
      // The location placeholders come straight after the two SET parameters, so binding starts at
      // index 2.
      var i = AlertLocSql.bind(statement, 2, evaluation.loc());
      statement.setString(++i, observedStatus);
      MiraSQLiteQueryUtils.setNullableString(statement, ++i, reason);
      statement.executeUpdate();
    }
  }

  /**
   * Writes the lifecycle state of one occurrence. Any row count other than one is treated as a
   * missing occurrence and raised as SQLException.
   */
  void update(SQLConnectionProvider.SQLConnectionWrapper connection, AlertOccurrence occurrence) throws SQLException {
    try (var statement = connection.prepareStatement(UPDATE_STATE)) {
      bindOccurrenceUpdate(statement, occurrence);
      var updatedRows = statement.executeUpdate();
      if (updatedRows != 1) {
        throw new SQLException("Alert occurrence does not exist: " + occurrence.id());
      }
    }
  }

  /**
   * Updates many occurrences with one prepared statement. An empty list returns before preparing
   * anything.
   */
  void updateBatch(SQLConnectionProvider.SQLConnectionWrapper connection, List<AlertOccurrence> occurrences)
    throws SQLException {
    if (occurrences.isEmpty()) {
      return;
    }
    try (var statement = connection.prepareStatement(UPDATE_STATE)) {
      for (var occurrence : occurrences) {
        bindOccurrenceUpdate(statement, occurrence);
        statement.addBatch();
      }
      // JDBC drivers may report SUCCESS_NO_INFO for a batch entry instead of a row count, so that
      // is accepted too. The check runs after the whole batch has executed, so rows updated
      // earlier in the batch stay updated unless the caller's transaction is rolled back.
      for (var count : statement.executeBatch()) {
        if (count != 1 && count != Statement.SUCCESS_NO_INFO) {
          throw new SQLException("Could not update an alert occurrence");
        }
      }
    }
  }

  /**
   * Stores the evidence as JSON on every open occurrence at the location. With the unique open
   * index, that is at most one row for non-AI types.
   */
  void updateLatestEvidence(SQLConnectionProvider.SQLConnectionWrapper connection,
                            ResolvedAlertLoc loc,
                            AlertEvaluationEvidence evidence) throws SQLException {
    try (var statement = connection.prepareStatement(
      "UPDATE " + NAME + " SET " + LATEST_EVIDENCE + " = ? WHERE " +
        AlertLocSql.PREDICATE + " AND " + CLOSED_AT + " IS NULL")) {
      statement.setString(1, JSON.jsonUnescapeHtmlWithNulls(evidence));
      // The location parameters follow the single SET parameter, so binding starts at index 1.
      AlertLocSql.bind(statement, 1, loc);
      statement.executeUpdate();
    }
  }

  /**
   * Returns the parsed latest evidence keyed by occurrence id. Ids with no row, with NULL
   * evidence, or with evidence that fails to parse or validate are missing from the map rather
   * than causing the call to fail.
   */
  Map<String, AlertEvaluationEvidence> listLatestEvidence(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                          List<String> ids) throws SQLException {
    var result = new HashMap<String, AlertEvaluationEvidence>();
    // An empty list would produce an invalid IN () clause, so the query is skipped.
    if (ids.isEmpty()) {
      return result;
    }
    // One placeholder per id, all in a single statement. Unlike listWithObservationStatusByIds,
    // the ids are not split into chunks here.
    try (var statement = connection.prepareStatement(
      "SELECT " + ID + ", " + LATEST_EVIDENCE + FROM_OCCURRENCES + " WHERE " + ID + " IN (" +
        String.join(",", Collections.nCopies(ids.size(), "?")) + ")")) {
      for (var i = 0; i < ids.size(); i++) {
        statement.setString(i + 1, ids.get(i));
      }
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          try {
            var json = rs.getString(LATEST_EVIDENCE);
            if (json == null) {
              continue;
            }
            // parseSilent returns null on bad JSON. That null is turned into an SQLException,
            // which the catch below then logs and skips like any other failure.
            var evidence = JSON.parseSilent(json, AlertEvaluationEvidence.class);
            if (evidence == null) {
              throw new SQLException("Invalid latest alert evaluation for " + rs.getString(ID));
            }
            // Evidence is validated before it is kept, so a parsed but inconsistent value is also
            // logged and skipped.
            evidence.validate();
            result.put(rs.getString(ID), evidence);
          } catch (Exception e) {
            // The warning is logged for each row that fails, and reading continues with the next
            // row.
            logger.warnV("Ignoring invalid latest alert evaluation for id=%s: %s",
              rs.getString(ID), ExceptionUtils.getMessageWithCauses(e));
          }
        }
      }
    }
    return result;
  }

  /**
   * Looks up an open occurrence at the location without its observation status. The location
   * binding starts at index 0 because it holds the query's first placeholders.
   */
  Optional<AlertOccurrence> getOpenByLoc(SQLConnectionProvider.SQLConnectionWrapper connection,
                                         ResolvedAlertLoc loc) throws SQLException {
    try (var statement = connection.prepareStatement(SELECT_OPEN_BY_LOC)) {
      AlertLocSql.bind(statement, 0, loc);
      return readSingleOccurrence(statement);
    }
  }

  /**
   * Finds the occurrences at a location that a recomputation of the range [rangeStart, rangeEnd)
   * may affect. The candidates are rows that are open or have recovered. Each is annotated from
   * the lifecycle events table with its opening bucket, its latest recovery bucket and its last
   * action. The outer query drops rows whose last action is INVALIDATED or CLOSED. It keeps open
   * rows, and closed rows only when their lifetime overlaps the range.
   */
  List<AlertOccurrenceWithObservationStatus> listRecomputationCandidates(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                                        ResolvedAlertLoc loc,
                                                                        Instant rangeStart,
                                                                        Instant rangeEnd) throws SQLException {
    // The bucket is the evaluation window start taken from each lifecycle event's evidence JSON.
    // It is compared as text with formatted timestamps, so the stored window start must use the
    // same text format.
    var bucketColumn = "json_extract(evaluation_evidence_json, '$.window.startInclusive')";
    var lifecycleEventsTable = "ALERT_LIFECYCLE_EVENTS";
    // A row with no lifecycle events has a NULL last_action, and NOT IN with NULL is not true, so
    // such rows are dropped. The opening bucket comes from the most recent OPENED event. The
    // recovery bucket is the largest window start among RECOVERED and AUTO_CLOSED events, ordered
    // by the bucket itself rather than by event time.
    var query = """
      WITH candidates AS (
          SELECT %s,
              (SELECT %s
               FROM %s WHERE occurrence_id = o.%s AND action = 'OPENED'
               ORDER BY timestamp DESC, id DESC LIMIT 1) AS opening_bucket,
              (SELECT %s
               FROM %s WHERE occurrence_id = o.%s AND action IN ('RECOVERED', 'AUTO_CLOSED')
               ORDER BY %s DESC LIMIT 1) AS last_recovery_bucket,
              (SELECT action FROM %s WHERE occurrence_id = o.%s
               ORDER BY timestamp DESC, id DESC LIMIT 1) AS last_action
          FROM %s o
          WHERE %s AND (%s IS NULL OR %s IS NOT NULL)
      )
      SELECT %s FROM candidates
      WHERE last_action NOT IN ('INVALIDATED', 'CLOSED')
          AND (%s IS NULL OR (opening_bucket < ? AND last_recovery_bucket >= ?))
      ORDER BY %s, id
      """.formatted(
      WITH_STATUS_COLUMNS,
      bucketColumn, lifecycleEventsTable,
      ID,
      bucketColumn, lifecycleEventsTable,
      ID, bucketColumn,
      lifecycleEventsTable, ID,
      NAME, AlertLocSql.PREDICATE, CLOSED_AT, RECOVERED_AT, WITH_STATUS_COLUMNS, CLOSED_AT,
      OPENED_AT);
    // The placeholders in the format string are positional. Adding one means adding an argument at
    // the same position in the formatted call.
    try (var statement = connection.prepareStatement(query)) {
      var i = AlertLocSql.bind(statement, 0, loc);
      // The first range placeholder is opening_bucket < rangeEnd and the second is
      // last_recovery_bucket >= rangeStart. For example, with the range 10:00 to 11:00, a closed
      // occurrence opened in the 09:00 bucket and last recovered in the 10:30 bucket is kept, and
      // one last recovered at 09:30 is not.
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(rangeEnd));
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(rangeStart));
      var result = new ArrayList<AlertOccurrenceWithObservationStatus>();
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          result.add(readOccurrenceWithObservationStatus(rs));
        }
      }
      return result;
    }
  }

  /**
   * Reads one occurrence by id without observation status, or returns empty if no row has that id.
   */
  Optional<AlertOccurrence> getById(SQLConnectionProvider.SQLConnectionWrapper connection, String occurrenceId)
    throws SQLException {
    try (var statement = connection.prepareStatement(SELECT_BY_ID)) {
      statement.setString(1, occurrenceId);
      return readSingleOccurrence(statement);
    }
  }

  /**
   * Returns at most resultLimit ids of occurrences closed strictly before the cutoff, oldest
   * first. They are meant for deleteByIds, so a purge can run in bounded batches.
   */
  List<String> listExpiredClosedIds(SQLConnectionProvider.SQLConnectionWrapper connection, Instant cutoff, int resultLimit)
    throws SQLException {
    try (var statement = connection.prepareStatement(SELECT_EXPIRED_CLOSED_IDS)) {
      statement.setString(1, MiraSQLiteQueryUtils.formatUtcForComparison(cutoff));
      statement.setInt(2, resultLimit);
      try (var rs = statement.executeQuery()) {
        var occurrenceIds = new ArrayList<String>();
        while (rs.next()) {
          occurrenceIds.add(rs.getString(ID));
        }
        return occurrenceIds;
      }
    }
  }

  /**
   * Returns the count reported by the shared delete utility for the given ids.
   */
  int deleteByIds(SQLConnectionProvider.SQLConnectionWrapper connection, List<String> occurrenceIds) throws SQLException {
    return MiraSQLiteQueryUtils.deleteRowsByColumnValues(connection, NAME, ID, occurrenceIds);
  }

  /**
   * Searches alerts across the agents in agentRefs with optional filters. A null or empty
   * severity, configuration or origin list means no filter on that column. The lower time bound is
   * inclusive and the upper bound is exclusive. Results come newest opening first, with id
   * descending as tie-break.
   */
  List<AlertOccurrenceWithObservationStatus> searchAgentAlerts(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                               Set<AgentRef> agentRefs,
                                                               List<AlertOccurrenceState> states,
                                                               boolean activeAlertsOnly,
                                                               @Nullable List<AlertSeverity> severities,
                                                               @Nullable List<String> configurationIds,
                                                               @Nullable List<AlertConfigurationOriginType> origins,
                                                               @Nullable Instant from,
                                                               @Nullable Instant to,
                                                               int resultLimit) throws SQLException {
    if (agentRefs.isEmpty()) {
      return List.of();
    }
    // Placeholder values are gathered in the same order their ? marks are appended to the query,
    // and then bound by position.
    var parameters = new ArrayList<String>();
    var query = new StringBuilder("SELECT ")
      .append(WITH_STATUS_COLUMNS)
      .append(FROM_OCCURRENCES)
      .append(" WHERE ")
      .append("agent_id")
      .append(" IS NOT NULL");
    // The state filter adds only fixed SQL and no parameters.
    appendOccurrenceStateFilter(query, states);
    if (activeAlertsOnly) {
      query.append(" AND ").append(ACKNOWLEDGED_AT).append(" IS NULL");
    }
    appendInFilter(query, SEVERITY,
      severities == null ? null : severities.stream().map(Enum::name).toList(), parameters);
    appendInFilter(query, "configuration_id", configurationIds, parameters);
    appendInFilter(query, "origin",
      origins == null ? null : origins.stream().map(Enum::name).toList(), parameters);
    if (from != null) {
      query.append(" AND ").append(OPENED_AT).append(" >= ?");
      parameters.add(MiraSQLiteQueryUtils.formatUtcForComparison(from));
    }
    if (to != null) {
      query.append(" AND ").append(OPENED_AT).append(" < ?");
      parameters.add(MiraSQLiteQueryUtils.formatUtcForComparison(to));
    }
    query.append(" ORDER BY ")
      .append(OPENED_AT)
      .append(" DESC, ")
      .append(ID)
      .append(" DESC");
    // Agent visibility is checked per row; since rows come in opening-time
    // order, reading stops once the requested number of visible alerts is reached.
    var alerts = new ArrayList<AlertOccurrenceWithObservationStatus>();
    try (var statement = connection.prepareStatement(query.toString())) {
      for (var i = 0; i < parameters.size(); i++) {
        statement.setString(i + 1, parameters.get(i));
      }
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          var agentRef = new AgentRef(
            rs.getString("infra_name"),
            rs.getString("agent_id"));
          if (!agentRefs.contains(agentRef)) {
            continue;
          }
          alerts.add(readOccurrenceWithObservationStatus(rs));
          // The limit is counted only on visible rows. A resultLimit of zero or less never equals
          // the size, so every visible row is returned.
          if (alerts.size() == resultLimit) {
            break;
          }
        }
      }
    }
    return alerts;
  }

  /**
   * Turns the requested states into a closed_at condition. With neither OPEN nor CLOSED, the
   * condition 1 = 0 matches no row. With both, no condition is added. Other values in the list
   * have no effect.
   */
  private static void appendOccurrenceStateFilter(StringBuilder query, List<AlertOccurrenceState> states) {
    var includeOpen = states.contains(AlertOccurrenceState.OPEN);
    var includeClosed = states.contains(AlertOccurrenceState.CLOSED);
    if (!includeOpen && !includeClosed) {
      query.append(" AND 1 = 0");
    } else if (!includeClosed) {
      query.append(" AND ").append(CLOSED_AT).append(" IS NULL");
    } else if (!includeOpen) {
      query.append(" AND ").append(CLOSED_AT).append(" IS NOT NULL");
    }
  }

  /**
   * Streams every occurrence, open or closed, of the agents in agentRefs to the visitor as it is
   * read, without building a list. Each summary carries a displayed severity.
   */
  void visitEstateOccurrences(SQLConnectionProvider.SQLConnectionWrapper connection,
                              Set<AgentRef> agentRefs,
                              @Nullable String infraName,
                              @Nullable String agentId,
                              Consumer<AlertingStateRepository.EstateOccurrenceSummary> visitor) throws SQLException {
    if (agentRefs.isEmpty()) {
      return;
    }
    // opening_severity is added to the usual column set because WITH_STATUS_COLUMNS does not
    // include it.
    var query = "SELECT " + WITH_STATUS_COLUMNS + ", " + OPENING_SEVERITY + FROM_OCCURRENCES +
      " WHERE agent_id IS NOT NULL" +
      (infraName == null ? "" : " AND infra_name = ?") +
      (agentId == null ? "" : " AND agent_id = ?");
    try (var statement = connection.prepareStatement(query)) {
      var i = 0;
      if (infraName != null) {
        statement.setString(++i, infraName);
      }
      if (agentId != null) {
        statement.setString(++i, agentId);
      }
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          var agentRef = new AgentRef(
            rs.getString("infra_name"),
            rs.getString("agent_id"));
          if (agentRefs.contains(agentRef)) {
            var openingSeverity = rs.getString(OPENING_SEVERITY);
            var alert = readOccurrenceWithObservationStatus(rs);
            // AI alerts show the status of their current severity. Other alerts show the status
            // recorded at opening, or UNKNOWN when the column is NULL. valueOf on an unrecognised
            // stored value throws IllegalArgumentException, and that exception is not wrapped
            // here.
            var displayedSeverity = alert.occurrence().loc().type == AlertType.AI
              ? LatestAlertEvaluation.ObservationStatus.forSeverity(alert.occurrence().severity())
              : openingSeverity == null
                ? LatestAlertEvaluation.ObservationStatus.UNKNOWN
                : LatestAlertEvaluation.ObservationStatus.valueOf(openingSeverity);
            visitor.accept(new AlertingStateRepository.EstateOccurrenceSummary(alert, displayedSeverity));
          }
        }
      }
    }
  }

  /**
   * Returns one page of an agent's open or closed occurrences using keyset pagination. When before
   * is set, the page starts after the cursor row given by before (the cursor row's opening time),
   * beforeId and, for non-OPENED sorts, beforeSortValue. Ties on the sort value are always broken
   * by opening time and then by id, both descending, whatever the sort direction.
   */
  List<AlertOccurrenceWithObservationStatus> listForAgent(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                          AgentRef agentRef,
                                                          AlertOccurrenceState state,
                                                          @Nullable Instant before,
                                                          @Nullable String beforeId,
                                                          int limit,
                                                          String search,
                                                          List<String> matchingMetricIds,
                                                          AlertOccurrenceSort sortBy,
                                                          boolean ascending,
                                                          @Nullable String beforeSortValue) throws SQLException {
    var direction = ascending ? " ASC" : " DESC";
    var comparison = ascending ? " > ?" : " < ?";
    var sortExpression = occurrenceSortExpression(sortBy);
    // The inner query computes sort_value so the outer cursor condition and the ORDER BY can refer
    // to it. The tie-break comparisons use < because the tie-break order is always descending.
    var query = "SELECT * FROM (SELECT " + WITH_STATUS_COLUMNS + ", " + sortExpression + " AS sort_value" +
      FROM_OCCURRENCES + " WHERE infra_name = ? AND agent_id = ? AND " + CLOSED_AT +
      " IS " + (state == AlertOccurrenceState.OPEN ? "NULL" : "NOT NULL") +
      occurrenceSearchPredicate(search, matchingMetricIds) + ")" +
      (before == null ? "" : " WHERE (sort_value" + comparison + " OR (sort_value = ? AND " +
        (sortBy == AlertOccurrenceSort.OPENED ? "id < ?" : "(opened_at < ? OR (opened_at = ? AND id < ?))") + "))") +
      " ORDER BY sort_value" + direction + (sortBy == AlertOccurrenceSort.OPENED ? "" : ", opened_at DESC") +
      ", id DESC LIMIT ?";
    // The bind order has to follow the query text: agent, then search terms, then the cursor
    // values, then the limit.
    try (var statement = connection.prepareStatement(query)) {
      var i = 0;
      statement.setString(++i, agentRef.infraName());
      statement.setString(++i, agentRef.agentId());
      i = bindOccurrenceSearch(statement, i, search, matchingMetricIds);
      if (before != null) {
        // The sort value is bound twice: once for the strict comparison and once for the equality
        // in the tie-break.
        for (var j = 0; j < 2; j++) {
          // For STATE the cursor's status name is mapped to the same number the CASE in
          // occurrenceSortExpression produces. A null or unknown name makes valueOf throw.
          if (sortBy == AlertOccurrenceSort.STATE) {
            statement.setInt(++i, switch (LatestAlertEvaluation.ObservationStatus.valueOf(beforeSortValue)) {
              case CRITICAL -> 3;
              case WARNING -> 2;
              case HEALTHY -> 1;
              case UNKNOWN -> 0;
            });
          } else {
            // For OPENED the sort value is the formatted cursor time. For SUBJECT the caller's
            // beforeSortValue is bound unchanged.
            statement.setString(++i, sortBy == AlertOccurrenceSort.OPENED
              ? MiraSQLiteQueryUtils.formatUtcForComparison(before)
              : beforeSortValue);
          }
        }
        // Non-OPENED sorts also compare opened_at twice, in opened_at < ? OR (opened_at = ? AND
        // ...).
        if (sortBy != AlertOccurrenceSort.OPENED) {
          statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(before));
          statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(before));
        }
        // The final tie-break is id < beforeId. For example, with a descending STATE sort and a
        // cursor at WARNING, 10:00, id b, the next rows are those with a value below 2, or equal
        // to 2 and opened before 10:00, or opened at 10:00 with an id below b.
        statement.setString(++i, beforeId);
      }
      statement.setInt(++i, limit);
      var alerts = new ArrayList<AlertOccurrenceWithObservationStatus>();
      try (var rs = statement.executeQuery()) {
        while (rs.next()) {
          alerts.add(readOccurrenceWithObservationStatus(rs));
        }
      }
      return alerts;
    }
  }

  /**
   * The SQL expression each sort orders by. SUBJECT uses the subject id, falls back to the AI
   * analysis title, then to an empty string, and compares without regard to case. STATE ranks
   * CRITICAL 3, WARNING 2, HEALTHY 1 and anything else 0, which must stay equal to the mapping in
   * listForAgent.
   */
  private String occurrenceSortExpression(AlertOccurrenceSort sortBy) {
    return switch (sortBy) {
      case OPENED -> OPENED_AT;
      case SUBJECT -> "COALESCE(subject_id, json_extract(" + AI_ANALYSIS + ", '$.title'), '') COLLATE NOCASE";
      case STATE -> "CASE " + OBSERVED_STATUS + " " +
        "WHEN 'CRITICAL' THEN 3 WHEN 'WARNING' THEN 2 " +
        "WHEN 'HEALTHY' THEN 1 ELSE 0 END";
    };
  }

  /**
   * Counts with the same agent, state and search filters as listForAgent but without a cursor,
   * which gives the total number of rows across all pages.
   */
  long countForAgent(SQLConnectionProvider.SQLConnectionWrapper connection,
                     AgentRef agentRef,
                     AlertOccurrenceState state,
                     String search,
                     List<String> matchingMetricIds) throws SQLException {
    var query = "SELECT COUNT(*)" + FROM_OCCURRENCES + " WHERE infra_name = ? AND agent_id = ? AND " + CLOSED_AT +
      " IS " + (state == AlertOccurrenceState.OPEN ? "NULL" : "NOT NULL") +
      occurrenceSearchPredicate(search, matchingMetricIds);
    try (var statement = connection.prepareStatement(query)) {
      statement.setString(1, agentRef.infraName());
      statement.setString(2, agentRef.agentId());
      bindOccurrenceSearch(statement, 2, search, matchingMetricIds);
      try (var rs = statement.executeQuery()) {
        return rs.next() ? rs.getLong(1) : 0L;
      }
    }
  }

  /**
   * An empty search adds no condition at all, and ignores matchingMetricIds too. Otherwise it
   * matches the term as a substring of the lowercased id, configuration, origin, subject or AI
   * analysis JSON, or an exact subject in the metric id list. instr is case-sensitive, so the term
   * must already be lowercase for matches on text with capital letters.
   */
  private String occurrenceSearchPredicate(String search, List<String> matchingMetricIds) {
    if (search.isEmpty()) {
      return "";
    }
    return " AND (instr(lower(" + ID + "), ?) > 0 OR instr(lower(configuration_id), ?) > 0" +
      " OR instr(lower(origin), ?) > 0 OR instr(lower(subject_id), ?) > 0 OR instr(lower(" +
      AI_ANALYSIS + "), ?) > 0" +
      (matchingMetricIds.isEmpty() ? "" :
        " OR subject_id IN (" +
          String.join(",", Collections.nCopies(matchingMetricIds.size(), "?")) + ")") +
      ")";
  }

  /**
   * Must bind exactly what occurrenceSearchPredicate produced. That is five copies of the term for
   * the five instr calls, then one value per metric id. It returns the last index used.
   */
  private int bindOccurrenceSearch(PreparedStatement statement,
                                   int i,
                                   String search,
                                   List<String> matchingMetricIds) throws SQLException {
    if (search.isEmpty()) {
      return i;
    }
    for (var j = 0; j < 5; j++) {
      statement.setString(++i, search);
    }
    for (var metricId : matchingMetricIds) {
      statement.setString(++i, metricId);
    }
    return i;
  }

  /**
   * Appends an IN condition and its values in one step, so the placeholder order and the parameter
   * order cannot drift apart. A null or empty list adds nothing.
   */
  private static void appendInFilter(StringBuilder query,
                                     String column,
                                     @Nullable List<String> values,
                                     List<String> parameters) {
    if (values == null || values.isEmpty()) {
      return;
    }
    query.append(" AND ").append(column).append(" IN (")
      .append(String.join(", ", values.stream().map(ignored -> "?").toList()))
      .append(")");
    parameters.addAll(values);
  }

  /**
   * Same lookup as getById, but it also returns the stored observation status and unknown reason.
   */
  Optional<AlertOccurrenceWithObservationStatus> getWithObservationStatusById(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                                              String occurrenceId) throws SQLException {
    try (var statement = connection.prepareStatement(SELECT_BY_ID)) {
      statement.setString(1, occurrenceId);
      try (var rs = statement.executeQuery()) {
        return rs.next() ? Optional.of(readOccurrenceWithObservationStatus(rs)) : Optional.empty();
      }
    }
  }

  /**
   * Splits the ids into chunks of 500 so each statement stays under SQLite's limit on host
   * parameters. For example, 1,200 ids run as queries of 500, 500 and 200. Missing ids are
   * skipped. Rows come out chunk by chunk, in no fixed order within a chunk.
   */
  List<AlertOccurrenceWithObservationStatus> listWithObservationStatusByIds(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                                            List<String> ids) throws SQLException {
    var alerts = new ArrayList<AlertOccurrenceWithObservationStatus>();
    for (var offset = 0; offset < ids.size(); offset += 500) {
      var batch = ids.subList(offset, Math.min(offset + 500, ids.size()));
      var query = "SELECT " + WITH_STATUS_COLUMNS + FROM_OCCURRENCES + " WHERE " + ID + " IN (" +
        String.join(",", Collections.nCopies(batch.size(), "?")) + ")";
      try (var statement = connection.prepareStatement(query)) {
        for (var i = 0; i < batch.size(); i++) {
          statement.setString(i + 1, batch.get(i));
        }
        try (var rs = statement.executeQuery()) {
          while (rs.next()) {
            alerts.add(readOccurrenceWithObservationStatus(rs));
          }
        }
      }
    }
    return alerts;
  }

  /**
   * Reads only the first row the statement returns, or returns empty if there is none.
   */
  private Optional<AlertOccurrence> readSingleOccurrence(PreparedStatement statement) throws SQLException {
    try (var rs = statement.executeQuery()) {
      return rs.next() ? Optional.of(readOccurrence(rs)) : Optional.empty();
    }
  }

  /**
   * Binds UPDATE_STATE. The severity goes to index 1, the three timestamps to 2 to 4, after which
   * bindLifecycleTimestamps returns 4, and the id goes to index 5.
   */
  private void bindOccurrenceUpdate(PreparedStatement statement, AlertOccurrence occurrence) throws SQLException {
    statement.setString(1, occurrence.severity().name());
    var i = bindLifecycleTimestamps(statement, 1, occurrence);
    statement.setString(i + 1, occurrence.id());
  }

  /**
   * Shared by insert and bindOccurrenceUpdate. It binds recovered, acknowledged and closed in that
   * order after parameterIndex, and returns the last index it used.
   */
  private int bindLifecycleTimestamps(PreparedStatement statement, int parameterIndex, AlertOccurrence occurrence)
    throws SQLException {
    var i = parameterIndex;
    MiraSQLiteQueryUtils.setNullableString(statement, ++i, formatNullableInstant(occurrence.recoveredAt()));
    MiraSQLiteQueryUtils.setNullableString(statement, ++i, formatNullableInstant(occurrence.acknowledgedAt()));
    MiraSQLiteQueryUtils.setNullableString(statement, ++i, formatNullableInstant(occurrence.closedAt()));
    return i;
  }

  /**
   * Builds the occurrence and adds the stored observed status and unknown reason. A NULL or
   * unrecognised status name surfaces as an SQLException that names the id.
   */
  private AlertOccurrenceWithObservationStatus readOccurrenceWithObservationStatus(ResultSet rs)
    throws SQLException {
    try {
      var occurrence = readOccurrence(rs);
      var unknownReason = rs.getString(UNKNOWN_REASON);
      return new AlertOccurrenceWithObservationStatus(
        occurrence,
        LatestAlertEvaluation.ObservationStatus.valueOf(rs.getString(OBSERVED_STATUS)),
        unknownReason == null ? null :
          LatestAlertEvaluation.UnknownReason.valueOf(unknownReason));
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new SQLException("Invalid persisted alert occurrence " + rs.getString(ID), e);
    }
  }

  /**
   * Rebuilds an occurrence from a row that holds the WITH_STATUS_COLUMNS columns. Parse errors,
   * including bad timestamps from parseNullableInstant and enum names valueOf rejects, are turned
   * into SQLException.
   */
  private AlertOccurrence readOccurrence(ResultSet rs) throws SQLException {
    try {
      var openedAt = MiraSQLiteQueryUtils.parseUtcForComparison(rs.getString(OPENED_AT));
      // opened_at is a required column, so a value that does not parse is treated as corrupt data
      // rather than as absent.
      if (openedAt == null) {
        throw new IllegalArgumentException("Persisted alert occurrence has an invalid opening timestamp");
      }
      return new AlertOccurrence(
        rs.getString(ID),
        AlertLocSql.read(rs),
        AlertSeverity.valueOf(rs.getString(SEVERITY)),
        openedAt,
        parseNullableInstant(rs, RECOVERED_AT),
        parseNullableInstant(rs, ACKNOWLEDGED_AT),
        parseNullableInstant(rs, CLOSED_AT),
        JSON.parse(rs.getString(AI_ANALYSIS), AIAlertAnalysis.class));
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new SQLException("Invalid persisted alert occurrence " + rs.getString(ID), e);
    }
  }

  /**
   * Returns null for a NULL column, but throws when a stored value is present yet does not parse,
   * so bad data is not silently read as missing.
   */
  private @Nullable Instant parseNullableInstant(ResultSet rs, String columnName) throws SQLException {
    var value = rs.getString(columnName);
    if (value == null) {
      return null;
    }
    var timestamp = MiraSQLiteQueryUtils.parseUtcForComparison(value);
    if (timestamp == null) {
      throw new IllegalArgumentException("Persisted alert occurrence has an invalid timestamp in " + columnName);
    }
    return timestamp;
  }

  /**
   * Formats with the same text form the queries compare against, and keeps null as null so the
   * column is stored as NULL.
   */
  private @Nullable String formatNullableInstant(@Nullable Instant timestamp) {
    return timestamp == null ? null : MiraSQLiteQueryUtils.formatUtcForComparison(timestamp);
  }

  /**
   * Used by listLatestEvidence to report evidence rows that it skips.
   */
  private static final DKULogger logger = DKULogger.getLogger("dku.mira.sql");
}
