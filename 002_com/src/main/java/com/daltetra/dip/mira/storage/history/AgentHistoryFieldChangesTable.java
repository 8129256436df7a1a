/*
 * Persists the per-field changes of agent history events in one SQLite table, one row per event id
 * and field path, with the old and new values kept as JSON text. Writes come in two forms: a plain
 * batch insert and a batch insert that skips rows whose event id and path already exist. Reads
 * either group the rows of a page of events by event id or list the distinct paths one agent has
 * ever changed, found by joining to AGENT_HISTORY_EVENTS. Retention deletes rows by the timestamps
 * of their parent events, so it has to run before those events are deleted.
 */
package com.daltetra.dip.mira.storage.history;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.TEXT;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang.StringUtils.isNotBlank;

@Service
public class AgentHistoryFieldChangesTable {
  static final String NAME = "AGENT_HISTORY_FIELD_CHANGES";

  static final String HISTORY_EVENT_ID = "history_event_id";
  static final String FIELD_PATH = "field_path";
  static final String PREVIOUS_VALUE_JSON = "previous_value_json";
  static final String NEW_VALUE_JSON = "new_value_json";

  /**
   * The order here sets the column order of the INSERT and the select list, and fill binds its
   * parameters in the same order. Both value columns are optional, so a change may have no
   * previous value, no new value, or neither.
   */
  static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
      requiredColumn(HISTORY_EVENT_ID, TEXT),
      requiredColumn(FIELD_PATH, TEXT),
      optionalColumn(PREVIOUS_VALUE_JSON, TEXT),
      optionalColumn(NEW_VALUE_JSON, TEXT)
  );
  /**
   * insertIfAbsent's ON CONFLICT target names these same two columns, so the two lists must stay
   * in step.
   */
  static final List<String> IDENTITY_COLUMNS = List.of(
      HISTORY_EVENT_ID, FIELD_PATH
  );

  /**
   * With the columns above this becomes "INSERT INTO AGENT_HISTORY_FIELD_CHANGES
   * (history_event_id, field_path, previous_value_json, new_value_json) VALUES (?, ?, ?, ?)".
   */
  private static final String INSERT_FIELD_CHANGE_ROW = "INSERT INTO " + NAME + " ("
      + String.join(", ", TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList())
      + ") VALUES ("
      + String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList())
      + ")";
  private static final String FIELD_CHANGE_ROW_COLUMNS = String.join(", ", TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList());
  /**
   * The join limits paths to events of one infra and one agent. DISTINCT collapses a path changed
   * in many events to one row, and the result is sorted ascending.
   */
  private static final String SELECT_DISTINCT_FIELD_PATHS_FOR_AGENT =
      "SELECT DISTINCT field_changes." + FIELD_PATH + " AS " + FIELD_PATH
      + " FROM " + NAME + " field_changes"
      + " JOIN AGENT_HISTORY_EVENTS events ON events.id = field_changes." + HISTORY_EVENT_ID
      + " WHERE events.infra_name = ?"
      + " AND events.agent_id = ?"
      + " ORDER BY " + FIELD_PATH + " ASC";
  /**
   * The subquery finds old events through AGENT_HISTORY_EVENTS. If those events were deleted
   * first, it would match nothing and leave orphan rows, which is why the store deletes field
   * changes before events.
   */
  private static final String DELETE_FIELD_CHANGE_ROWS_FOR_EVENTS_BEFORE =
      "DELETE FROM " + NAME
      + " WHERE " + HISTORY_EVENT_ID + " IN ("
      + "SELECT id FROM AGENT_HISTORY_EVENTS"
      + " WHERE timestamp < ?"
      + ")";

  void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
    MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
  }

  /**
   * A null or empty list returns before any statement is prepared. All changes go out in one
   * batch. If fill rejects a change partway through, the exception leaves before executeBatch, so
   * nothing from that list is written.
   */
  void insert(SQLConnectionProvider.SQLConnectionWrapper connection, String eventId, @Nullable List<StoredAgentHistoryFieldChange> fieldChanges) throws SQLException {
    if (fieldChanges == null || fieldChanges.isEmpty()) {
      return;
    }
    try (PreparedStatement statement = connection.prepareStatement(INSERT_FIELD_CHANGE_ROW)) {
      for (StoredAgentHistoryFieldChange fieldChange : fieldChanges) {
        fill(statement, eventId, fieldChange);
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  /**
   * Unlike insert there is no null or empty guard here. A null list throws NullPointerException in
   * the loop, and an empty list still prepares the statement and executes an empty batch.
   */
  void insertIfAbsent(SQLConnectionProvider.SQLConnectionWrapper connection,
                      String eventId,
                      List<StoredAgentHistoryFieldChange> fieldChanges) throws SQLException {
    // A row whose event id and field path are already stored is skipped without error, so
    // replaying the same change set leaves the table unchanged.
    try (PreparedStatement statement = connection.prepareStatement(INSERT_FIELD_CHANGE_ROW + " ON CONFLICT("
        + HISTORY_EVENT_ID + ", " + FIELD_PATH + ") DO NOTHING")) {
      for (StoredAgentHistoryFieldChange fieldChange : fieldChanges) {
        fill(statement, eventId, fieldChange);
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  Map<String, List<StoredAgentHistoryFieldChange>> listForEvents(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                                 List<String> eventIds) throws SQLException {
    if (eventIds.isEmpty()) {
      return Map.of();
    }
    // One placeholder per id, so three ids give "?, ?, ?", bound in list order below.
    String eventIdPlaceholders = String.join(", ", Collections.nCopies(eventIds.size(), "?"));
    String query = "SELECT " + FIELD_CHANGE_ROW_COLUMNS
        + " FROM " + NAME
        + " WHERE " + HISTORY_EVENT_ID + " IN (" + eventIdPlaceholders + ")"
        + " ORDER BY " + HISTORY_EVENT_ID + " ASC, " + FIELD_PATH + " ASC";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      int i = 0;
      for (String eventId : eventIds) {
        statement.setString(++i, eventId);
      }
      try (ResultSet rs = statement.executeQuery()) {
        // The HashMap keeps no event order, but each list keeps the ORDER BY order, so its changes
        // come sorted by field path. Ids with no rows get no key, which is why callers read with
        // getOrDefault.
        Map<String, List<StoredAgentHistoryFieldChange>> fieldChangesByEventId = new HashMap<>();
        while (rs.next()) {
          String eventId = rs.getString(HISTORY_EVENT_ID);
          fieldChangesByEventId.computeIfAbsent(eventId, ignored -> new ArrayList<>()).add(fromResultSet(rs));
        }
        return fieldChangesByEventId;
      }
    }
  }

  List<String> listDistinctFieldPathsForAgent(SQLConnectionProvider.SQLConnectionWrapper connection, String infraName, String agentId) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(SELECT_DISTINCT_FIELD_PATHS_FOR_AGENT)) {
      int i = 0;
      statement.setString(++i, infraName);
      statement.setString(++i, agentId);
      try (ResultSet rs = statement.executeQuery()) {
        List<String> fieldPaths = new ArrayList<>();
        while (rs.next()) {
          fieldPaths.add(rs.getString(FIELD_PATH));
        }
        return fieldPaths;
      }
    }
  }

  /**
   * Returns the number of field change rows removed, and the store uses it only for logging.
   */
  int deleteForEventsBefore(SQLConnectionProvider.SQLConnectionWrapper connection, long cutoffTimestamp) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(DELETE_FIELD_CHANGE_ROWS_FOR_EVENTS_BEFORE)) {
      statement.setLong(1, cutoffTimestamp);
      return statement.executeUpdate();
    }
  }

  /**
   * Validation runs before any parameter is bound, so a blank id or path throws
   * IllegalArgumentException and a null change throws NullPointerException.
   */
  private void fill(PreparedStatement statement, String eventId, StoredAgentHistoryFieldChange fieldChange) throws SQLException {
    checkArgument(isNotBlank(eventId), "History event id is required");
    checkNotNull(fieldChange, "History field change is required");
    checkArgument(isNotBlank(fieldChange.fieldPath), "History field change path is required");
    int i = 0;
    statement.setString(++i, eventId);
    statement.setString(++i, fieldChange.fieldPath);
    statement.setString(++i, fieldChange.previousValueJson);
    statement.setString(++i, fieldChange.newValueJson);
  }

  /**
   * The event id is not copied into the object, because listForEvents already uses it as the map
   * key.
   */
  private StoredAgentHistoryFieldChange fromResultSet(ResultSet rs) throws SQLException {
    StoredAgentHistoryFieldChange fieldChange = new StoredAgentHistoryFieldChange();
    fieldChange.fieldPath = rs.getString(FIELD_PATH);
    fieldChange.previousValueJson = rs.getString(PREVIOUS_VALUE_JSON);
    fieldChange.newValueJson = rs.getString(NEW_VALUE_JSON);
    return fieldChange;
  }
}
