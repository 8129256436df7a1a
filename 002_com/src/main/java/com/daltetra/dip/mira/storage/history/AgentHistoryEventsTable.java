/*
 * Keeps agent history events in one SQLite table and answers paged, filtered reads over it.
 * ensureSchema creates the table and its two indexes, and insert and insertIfAbsent write one row
 * bound in column order. list returns events newest first, resuming after a cursor event;
 * listUpdaterLogins returns the distinct non-empty logins; deleteBefore trims old rows. Read
 * queries are assembled as a list of WHERE clauses with a parallel parameter list in placeholder
 * order, which bindListParameters then binds by position. Every method works on the connection the
 * caller passes, so transaction scope belongs to the caller, and rows that fail to parse are
 * skipped rather than failing the read.
 */
package com.daltetra.dip.mira.storage.history;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEventType;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentHistoryEventsTable {
  static final String NAME = "AGENT_HISTORY_EVENTS";
  static final String ID = "id";
  static final String INFRA_NAME = "infra_name";
  static final String AGENT_ID = "agent_id";
  static final String TIMESTAMP = "timestamp";
  static final String TRIGGER = "trigger";
  static final String EVENT_TYPE = "event_type";
  static final String UPDATER_LOGIN = "updater_login";
  static final String OPERATION_ID = "operation_id";

  /**
   * Order matters: INSERT_EVENT_ROW and EVENT_ROW_COLUMNS follow it and fill binds values by the
   * same positions, so a reordered or added column needs fill changed too. Only updater_login and
   * operation_id may be null.
   */
  static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
      MiraSQLiteQueryUtils.requiredColumn(ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
      MiraSQLiteQueryUtils.requiredColumn(INFRA_NAME, MiraSQLiteQueryUtils.SQLiteType.TEXT),
      MiraSQLiteQueryUtils.requiredColumn(AGENT_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
      MiraSQLiteQueryUtils.requiredColumn(TIMESTAMP, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
      MiraSQLiteQueryUtils.requiredColumn(TRIGGER, MiraSQLiteQueryUtils.SQLiteType.TEXT),
      MiraSQLiteQueryUtils.requiredColumn(EVENT_TYPE, MiraSQLiteQueryUtils.SQLiteType.TEXT),
      MiraSQLiteQueryUtils.optionalColumn(UPDATER_LOGIN, MiraSQLiteQueryUtils.SQLiteType.TEXT),
      MiraSQLiteQueryUtils.optionalColumn(OPERATION_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT));
  /**
   * The ON CONFLICT(id) clause in insertIfAbsent targets this column.
   */
  static final List<String> IDENTITY_COLUMNS = List.of(ID);
  /**
   * Matches list: equality on infra and agent, then the timestamp and id ordering used both for
   * sorting and for the cursor comparison.
   */
  static final List<String> AGENT_TIME_INDEX_KEYS = List.of(
      INFRA_NAME, AGENT_ID, TIMESTAMP, ID);
  /**
   * Serves listUpdaterLogins and the updater login equality filter in list.
   */
  static final List<String> AGENT_UPDATER_LOGIN_INDEX_KEYS = List.of(
      INFRA_NAME, AGENT_ID, UPDATER_LOGIN);
  /**
   * Yields an INSERT INTO AGENT_HISTORY_EVENTS over every column with one ? per column, eight in
   * all.
   */
  private static final String INSERT_EVENT_ROW = "INSERT INTO " + NAME + " ("
      + String.join(", ", TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList()) + ") VALUES ("
      + String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()) + ")";
  /**
   * Scoped to the same infra and agent, so an event id from another agent resolves to no cursor.
   */
  private static final String SELECT_CURSOR_EVENT = "SELECT " + TIMESTAMP + ", " + ID
      + " FROM " + NAME
      + " WHERE " + INFRA_NAME + " = ?"
      + " AND " + AGENT_ID + " = ?"
      + " AND " + ID + " = ?";
  private static final String EVENT_ROW_COLUMNS = String.join(", ",
      TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList());
  /**
   * Strict less-than: a row stamped exactly at the bound is kept.
   */
  private static final String DELETE_EVENT_ROWS_BEFORE = "DELETE FROM " + NAME + " WHERE " + TIMESTAMP + " < ?";

  void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper c) throws SQLException {
    MiraSQLiteQueryUtils.createTable(c, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    MiraSQLiteQueryUtils.createIndex(
        c, NAME, AGENT_TIME_INDEX_KEYS);
    MiraSQLiteQueryUtils.createIndex(
        c, NAME, AGENT_UPDATER_LOGIN_INDEX_KEYS);
  }

  void insert(SQLConnectionProvider.SQLConnectionWrapper c, AgentHistoryEvent event) throws SQLException {
    try (var ps = c.prepareStatement(INSERT_EVENT_ROW)) {
      fill(ps, event);
      ps.executeUpdate();
    }
  }

  /**
   * True when a row was written, false when a row with this id already existed; the existing row
   * is left unchanged.
   */
  boolean insertIfAbsent(SQLConnectionProvider.SQLConnectionWrapper c, AgentHistoryEvent event) throws SQLException {
    try (var ps = c.prepareStatement(INSERT_EVENT_ROW + " ON CONFLICT(id) DO NOTHING")) {
      fill(ps, event);
      return ps.executeUpdate() != 0;
    }
  }

  /**
   * eventId names the last event of the previous page. Exclusive reads return strictly older
   * events; inclusive reads start with that event itself. Rows that fail to parse are dropped
   * after LIMIT is applied, so a page can hold fewer than limit events without being the last one.
   */
  List<AgentHistoryEvent> list(
      SQLConnectionProvider.SQLConnectionWrapper c,
      String infraName,
      String agentId,
      int limit,
      @Nullable String eventId,
      boolean inclusive,
      @Nonnull AgentHistoryListFilter filter,
      @Nonnull Set<String> matchingFieldPaths
  ) throws SQLException {
    Preconditions.checkNotNull(matchingFieldPaths, "Matching field paths are required");
    // Inclusive pagination without a cursor event throws IllegalArgumentException.
    Preconditions.checkArgument(eventId != null || !inclusive, "A cursor event is required for inclusive pagination");
    if (limit <= 0) {
      return List.of();
    }
    var cursor = resolveCursor(c, infraName, agentId, eventId);
    // An unknown or foreign cursor gives an empty page rather than restarting from the newest
    // events.
    if (eventId != null && cursor == null) {
      return List.of();
    }

    var query = buildListQuery(infraName, agentId, cursor, inclusive, filter, matchingFieldPaths);
    try (var ps = c.prepareStatement(query.sql())) {
      bindListParameters(ps, query.parameters(), limit);
      try (var rs = ps.executeQuery()) {
        var events = new ArrayList<AgentHistoryEvent>();
        while (rs.next()) {
          parseEventRow(rs).ifPresent(events::add);
        }
        return events;
      }
    }
  }

  List<String> listUpdaterLogins(
      SQLConnectionProvider.SQLConnectionWrapper c,
      String infraName,
      String agentId
  ) throws SQLException {
    var query = buildListUpdaterLoginsQuery(infraName, agentId);
    try (var ps = c.prepareStatement(query.sql())) {
      bindListParameters(ps, query.parameters());
      try (var rs = ps.executeQuery()) {
        var updaterLogins = new ArrayList<String>();
        while (rs.next()) {
          updaterLogins.add(rs.getString(UPDATER_LOGIN));
        }
        return updaterLogins;
      }
    }
  }

  private ListQuery buildListUpdaterLoginsQuery(
      String infraName,
      String agentId
  ) {
    var whereClauses = new ArrayList<String>();
    var parameters = new ArrayList<Object>();

    appendReadableEventPredicates(whereClauses, parameters, infraName, agentId);
    // Null and empty logins are left out.
    whereClauses.add(UPDATER_LOGIN + " IS NOT NULL");
    whereClauses.add(UPDATER_LOGIN + " <> ''");

    // DISTINCT compares with the column's own collation while ORDER BY uses NOCASE, so logins
    // differing only in case are both returned, next to each other.
    var sql = "SELECT DISTINCT " + UPDATER_LOGIN
        + " FROM " + NAME
        + " WHERE " + String.join(" AND ", whereClauses)
        + " ORDER BY " + UPDATER_LOGIN + " COLLATE NOCASE ASC";
    return new ListQuery(sql, parameters);
  }

  private ListQuery buildListQuery(
      String infraName,
      String agentId,
      @Nullable Cursor cursor,
      boolean inclusive,
      @Nonnull AgentHistoryListFilter filter,
      @Nonnull Set<String> matchingFieldPaths
  ) {
    var whereClauses = new ArrayList<String>();
    var parameters = new ArrayList<Object>();

    appendReadableEventPredicates(whereClauses, parameters, infraName, agentId);

    if (cursor != null) {
      var cursorOperator = inclusive ? "<=" : "<";
      // Row-value comparison breaks timestamp ties by id, matching the ORDER BY. Example: the
      // exclusive cursor (1000, "b") keeps (1000, "a") and (999, "z") but drops (1000, "b") and
      // (1000, "c").
      whereClauses.add("(" + TIMESTAMP + ", " + ID + ") " + cursorOperator + " (?, ?)");
      parameters.add(cursor.timestamp());
      parameters.add(cursor.id());
    }

    // Both bounds are inclusive; a null bound adds nothing.
    appendTimestampFilter(whereClauses, parameters, TIMESTAMP + " >= ?", filter.fromTimestamp);
    appendTimestampFilter(whereClauses, parameters, TIMESTAMP + " <= ?", filter.toTimestamp);
    appendEnumFilter(whereClauses, parameters, EVENT_TYPE, filter.eventTypes);
    appendEnumFilter(whereClauses, parameters, TRIGGER, filter.triggers);
    if (filter.scheduledScanWithoutUpdaterLogin) {
      // Takes precedence over an updater login filter.
      whereClauses.add(TRIGGER + " = ?");
      parameters.add(AgentHistoryTrigger.SCAN.name());
      whereClauses.add(UPDATER_LOGIN + " IS NULL");
    } else if (StringUtils.isNotBlank(filter.updaterLogin)) {
      whereClauses.add(UPDATER_LOGIN + " = ?");
      // The trimmed login is compared exactly, case included.
      parameters.add(StringUtils.trim(filter.updaterLogin));
    }
    appendFieldQueryFilter(whereClauses, parameters, matchingFieldPaths);

    var sql = "SELECT " + EVENT_ROW_COLUMNS
        + " FROM " + NAME
        + " WHERE " + String.join(" AND ", whereClauses)
        + " ORDER BY " + TIMESTAMP + " DESC, " + ID + " DESC"
        + " LIMIT ?";
    return new ListQuery(sql, parameters);
  }

  private void appendReadableEventPredicates(
      List<String> whereClauses,
      List<Object> parameters,
      String infraName,
      String agentId
  ) {
    // Every read query starts with these clauses and their parameters, in this order.
    whereClauses.add(INFRA_NAME + " = ?");
    parameters.add(infraName);
    whereClauses.add(AGENT_ID + " = ?");
    parameters.add(agentId);

    // Only rows whose event type and trigger are known enum values are returned.
    appendSupportedEnumFilter(whereClauses, parameters, EVENT_TYPE, AgentHistoryEventType.values());
    // Filtering in SQL keeps rows that valueOf in fromResultSet would reject out of the LIMIT
    // count.
    appendSupportedEnumFilter(whereClauses, parameters, TRIGGER, AgentHistoryTrigger.values());
  }

  private <T extends Enum<T>> void appendSupportedEnumFilter(
      List<String> whereClauses,
      List<Object> parameters,
      String column,
      T[] values
  ) {
    appendEnumFilter(whereClauses, parameters, column, List.of(values));
  }

  private void appendTimestampFilter(
      List<String> whereClauses,
      List<Object> parameters,
      String predicate,
      @Nullable Long timestamp
  ) {
    if (timestamp == null) {
      return;
    }
    whereClauses.add(predicate);
    parameters.add(timestamp);
  }

  private <T extends Enum<T>> void appendEnumFilter(
      List<String> whereClauses,
      List<Object> parameters,
      String column,
      @Nullable List<T> values
  ) {
    // Null elements are dropped, and a null or empty list adds no clause. Example: [A, null, B]
    // gives event_type IN (?, ?) bound to "A" and "B".
    var selectedValues = values == null
        ? List.<T>of()
        : values.stream().filter(Objects::nonNull).toList();
    if (selectedValues.isEmpty()) {
      return;
    }

    whereClauses.add(column + " IN (" + String.join(", ", Collections.nCopies(selectedValues.size(), "?")) + ")");
    selectedValues.forEach(value -> parameters.add(value.name()));
  }

  private void appendFieldQueryFilter(
      List<String> whereClauses,
      List<Object> parameters,
      @Nonnull Set<String> matchingFieldPaths
  ) {
    // An empty set means no field filter.
    if (matchingFieldPaths.isEmpty()) {
      return;
    }

    var fieldPathColumn = "field_changes.field_path";
    var fieldPathPlaceholders = String.join(", ", Collections.nCopies(matchingFieldPaths.size(), "?"));
    parameters.addAll(matchingFieldPaths);
    // An event matches when any of its rows in AGENT_HISTORY_FIELD_CHANGES has one of the given
    // paths, correlated on the qualified NAME.id. The placeholders are identical, so the set's
    // iteration order does not matter.
    whereClauses.add("EXISTS (SELECT 1 FROM AGENT_HISTORY_FIELD_CHANGES field_changes"
        + " WHERE field_changes.history_event_id = " + NAME + "." + ID
        + " AND " + fieldPathColumn + " IN (" + fieldPathPlaceholders + "))");
  }

  private void bindListParameters(
      PreparedStatement ps,
      List<Object> parameters,
      int limit
  ) throws SQLException {
    // JDBC positions start at 1, so with n collected parameters the limit goes at position n + 1.
    int i = bindListParameters(ps, parameters);
    i++;
    ps.setInt(i, limit);
  }

  /**
   * Binds in list order from position 1 and returns the last position used; a null or any other
   * type fails checkState with IllegalStateException.
   */
  private int bindListParameters(PreparedStatement ps, List<Object> parameters) throws SQLException {
    // The query builders only produce Long and String parameters.
    int i = 0;
    for (var parameter : parameters) {
      Preconditions.checkState(parameter instanceof Long || parameter instanceof String,
          "Unsupported MIRA agent history list query parameter type: %s",
          parameter == null ? "null" : parameter.getClass().getName());

      if (parameter instanceof Long longParameter) {
        ps.setLong(++i, longParameter);
      } else {
        ps.setString(++i, (String) parameter);
      }
    }
    return i;
  }

  /**
   * Returns the number of rows removed; this statement deletes no AGENT_HISTORY_FIELD_CHANGES
   * rows.
   */
  int deleteBefore(SQLConnectionProvider.SQLConnectionWrapper c, long before) throws SQLException {
    try (var ps = c.prepareStatement(DELETE_EVENT_ROWS_BEFORE)) {
      ps.setLong(1, before);
      return ps.executeUpdate();
    }
  }

  @Nullable
  private Cursor resolveCursor(
      SQLConnectionProvider.SQLConnectionWrapper c,
      String infraName,
      String agentId,
      @Nullable String eventId
  ) throws SQLException {
    if (eventId == null) {
      return null;
    }

    try (var ps = c.prepareStatement(SELECT_CURSOR_EVENT)) {
      int i = 0;
      ps.setString(++i, infraName);
      ps.setString(++i, agentId);
      ps.setString(++i, eventId);
      try (var rs = ps.executeQuery()) {
        // A missing cursor event returns null, which list turns into an empty page.
        if (!rs.next()) {
          return null;
        }
        return new Cursor(rs.getLong(TIMESTAMP), rs.getString(ID));
      }
    }
  }

  /**
   * Binds in TABLE_COLUMNS order, storing both enums by name.
   */
  private void fill(PreparedStatement ps, AgentHistoryEvent event) throws SQLException {
    int i = 0;
    ps.setString(++i, event.id);
    ps.setString(++i, event.infraName);
    ps.setString(++i, event.agentId);
    ps.setLong(++i, event.timestamp);
    ps.setString(++i, event.trigger.name());
    ps.setString(++i, event.eventType.name());
    ps.setString(++i, event.updaterLogin);
    ps.setString(++i, event.operationId);
  }

  /**
   * Any SQLException or RuntimeException, such as valueOf rejecting an unknown name, is logged at
   * debug level with the event id if it was read, and the row is skipped.
   */
  private Optional<AgentHistoryEvent> parseEventRow(ResultSet rs) {
    String eventId = null;
    try {
      eventId = rs.getString(ID);
      return Optional.of(fromResultSet(rs, eventId));
    } catch (SQLException | RuntimeException e) {
      logger.debugV(e,
          "Skipping invalid MIRA agent history event row (eventId=%s)",
          StringUtils.defaultIfBlank(eventId, "<unavailable>"));
      return Optional.empty();
    }
  }

  /**
   * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for null;
   * parseEventRow catches both.
   */
  private AgentHistoryEvent fromResultSet(ResultSet rs, String eventId) throws SQLException {
    var event = new AgentHistoryEvent();
    event.id = eventId;
    event.infraName = rs.getString(INFRA_NAME);
    event.agentId = rs.getString(AGENT_ID);
    event.timestamp = rs.getLong(TIMESTAMP);
    event.trigger = AgentHistoryTrigger.valueOf(rs.getString(TRIGGER));
    event.eventType = AgentHistoryEventType.valueOf(rs.getString(EVENT_TYPE));
    event.updaterLogin = rs.getString(UPDATER_LOGIN);
    event.operationId = rs.getString(OPERATION_ID);
    return event;
  }

  /**
   * The SQL text plus its parameters in placeholder order, without the LIMIT value.
   */
  private record ListQuery(String sql, List<Object> parameters) {}
  /**
   * Timestamp and id of the cursor event, compared as a pair against the rows of the next page.
   */
  private record Cursor(long timestamp, String id) {}

  private static final DKULogger logger = DKULogger.getLogger("dku.mira.agentHistory.events");
}
