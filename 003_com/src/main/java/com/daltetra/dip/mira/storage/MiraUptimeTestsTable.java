/*
 * Stores uptime test results in a SQLite table of infra ID, agent ID, timestamp, response status
 * and an optional response time, and reads them back as UptimeTestRow records. Writers obtain a
 * statement from prepareInsert, queue rows with addToBatch, then execute and close the batch
 * themselves. Readers either stream rows to a consumer or collect them, and several methods return
 * only the newest row per agent. Timestamp bounds are half-open and are compared as text, so
 * results follow the string order of the stored values. The metric count query depends on a
 * connection-level temporary agent filter table, which it clears and refills on every call.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.utils.ExceptionUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraUptimeTestsTable {

  static final String NAME = "UPTIME_TESTS";

  static final String INFRA_ID = "infra_id";
  static final String AGENT_ID = "agent_id";
  static final String TIMESTAMP = "timestamp";
  static final String RESPONSE_STATUS = "response_status";
  static final String RESPONSE_TIME_MS = "response_time_ms";
  /**
   * SQLite TEMP tables belong to one connection, so each connection gets its own copy of this
   * filter table.
   */
  private static final String TEMP_UPTIME_AGENT_FILTER = "TEMP_UPTIME_AGENT_FILTER";
  /**
   * The agent filter insert is flushed once this many rows are queued.
   */
  private static final int AGENT_FILTER_INSERT_BATCH_SIZE = 1000;
  /**
   * Each pair binds two parameters, so one batch of 400 pairs binds 800 parameters in a single
   * query.
   */
  private static final int LATEST_AGENT_PAIR_BATCH_SIZE = 400;

  static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS =
      List.of(
          MiraSQLiteQueryUtils.requiredColumn(INFRA_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
          MiraSQLiteQueryUtils.requiredColumn(AGENT_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
          MiraSQLiteQueryUtils.requiredColumn(TIMESTAMP, MiraSQLiteQueryUtils.SQLiteType.TEXT),
          MiraSQLiteQueryUtils.requiredColumn(RESPONSE_STATUS, MiraSQLiteQueryUtils.SQLiteType.TEXT),
          MiraSQLiteQueryUtils.optionalColumn(RESPONSE_TIME_MS, MiraSQLiteQueryUtils.SQLiteType.INTEGER));

  static final List<String> IDENTITY_COLUMNS = List.of();
  /**
   * These column lists go to createIndex in ensureSchema. The first matches the per-agent filters
   * that sort by timestamp, and the second matches the infra-wide time filters.
   */
  static final List<String> AGENT_TIME_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, TIMESTAMP);
  static final List<String> INFRA_TIME_INDEX_KEYS = List.of(INFRA_ID, TIMESTAMP);

  /**
   * Column and placeholder order both come from TABLE_COLUMNS, so its five entries give five "?"
   * in order. addToBatch binds by position, so it must be changed whenever TABLE_COLUMNS is
   * reordered.
   */
  private static final String INSERT_UPTIME_TEST =
      "INSERT INTO " + NAME + " (" +
          String.join(", ", TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList()) +
          ") VALUES (" +
          String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()) +
          ")";

  /**
   * Parameter 1 is the infra ID and parameter 2 is the agent ID. Callers append extra clauses and
   * bind their values from index 3 on.
   */
  private static final String SELECT_UPTIME_TESTS =
      "SELECT * FROM " + NAME + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";

  private static final String DELETE_UPTIME_TESTS =
      "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";

  /**
   * IF NOT EXISTS lets the metric query run this on every call. The primary key combined with
   * INSERT OR IGNORE stores each agent ID at most once.
   */
  private static final String CREATE_TEMP_UPTIME_AGENT_FILTER =
      "CREATE TEMP TABLE IF NOT EXISTS " + TEMP_UPTIME_AGENT_FILTER + " (" + AGENT_ID + " TEXT PRIMARY KEY)";

  private static final String DELETE_TEMP_UPTIME_AGENT_FILTER =
      "DELETE FROM " + TEMP_UPTIME_AGENT_FILTER;

  private static final String INSERT_TEMP_UPTIME_AGENT_FILTER =
      "INSERT OR IGNORE INTO " + TEMP_UPTIME_AGENT_FILTER +
          " (" + AGENT_ID + ") VALUES (?)";

  /**
   * Every query here expects the table to exist, so this must run on a new database before any
   * reads or writes.
   */
  void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
    MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    MiraSQLiteQueryUtils.createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
    MiraSQLiteQueryUtils.createIndex(connection, NAME, INFRA_TIME_INDEX_KEYS);
  }

  /**
   * The caller owns the returned statement and must execute the batch and close it.
   */
  public PreparedStatement prepareInsert(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
    return connection.prepareStatement(INSERT_UPTIME_TEST);
  }

  /**
   * Binds the five values in TABLE_COLUMNS order and queues the row without executing it. A null
   * responseTimeMs goes through setNullableLong.
   */
  public void addToBatch(PreparedStatement statement, UptimeTestRow row) throws SQLException {
    int index = 0;
    statement.setString(++index, row.infraId());
    statement.setString(++index, row.agentId());
    statement.setString(++index, row.timestamp());
    statement.setString(++index, row.responseStatus());
    MiraSQLiteQueryUtils.setNullableLong(statement, ++index, row.responseTimeMs());
    statement.addBatch();
  }

  /**
   * Holds every matching row in memory at once. For large ranges, forEach streams rows instead.
   */
  public List<UptimeTestRow> list(SQLConnectionProvider.SQLConnectionWrapper connection,
                                  String infraId, String agentId, String fromInclusive, String toExclusive) throws SQLException {
    List<UptimeTestRow> rows = new ArrayList<>();
    forEach(connection, infraId, agentId, fromInclusive, toExclusive, rows::add);
    return rows;
  }

  public <E extends Exception> void forEach(SQLConnectionProvider.SQLConnectionWrapper connection,
                                            String infraId, String agentId, String fromInclusive, String toExclusive,
                                            ExceptionUtils.ThrowingConsumer<UptimeTestRow, E> consumer) throws SQLException, E {
    // A null bound leaves its clause out. The parameter index only moves past a bound that is set,
    // so when fromInclusive is null and toExclusive is set, toExclusive binds at index 3.
    String query =
        SELECT_UPTIME_TESTS +
            (fromInclusive == null ? "" : " AND " + TIMESTAMP + " >= ?") +
            (toExclusive == null ? "" : " AND " + TIMESTAMP + " < ?") +
            " ORDER BY " + TIMESTAMP + " ASC";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      int index = 0;
      statement.setString(++index, infraId);
      statement.setString(++index, agentId);
      if (fromInclusive != null) statement.setString(++index, fromInclusive);
      if (toExclusive != null) statement.setString(++index, toExclusive);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          consumer.accept(fromResultSet(rs));
        }
      }
    }
  }

  /**
   * ROW_NUMBER ranks each agent's rows in the range by timestamp, newest first, and keeps rank 1.
   * The surviving rows, one per agent, come back in ascending timestamp order.
   */
  public void forEachLatestByAgent(SQLConnectionProvider.SQLConnectionWrapper connection,
                                   String infraId, String fromInclusive, String toExclusive,
                                   Consumer<UptimeTestRow> consumer) throws SQLException {
    String query =
        "WITH ranked AS (" +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY " + AGENT_ID + " ORDER BY " + TIMESTAMP + " DESC) AS row_rank " +
            "FROM " + NAME + " WHERE " + INFRA_ID + " = ?" +
            (fromInclusive == null ? "" : " AND " + TIMESTAMP + " >= ?") +
            (toExclusive == null ? "" : " AND " + TIMESTAMP + " < ?") +
            ") SELECT * FROM ranked WHERE row_rank = 1 ORDER BY " + TIMESTAMP + " ASC";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      int index = 0;
      statement.setString(++index, infraId);
      if (fromInclusive != null) statement.setString(++index, fromInclusive);
      if (toExclusive != null) statement.setString(++index, toExclusive);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          consumer.accept(fromResultSet(rs));
        }
      }
    }
  }

  /**
   * Flattens the map into (infra, agent) pairs and runs one query for each slice of up to 400
   * pairs. For example, 1000 pairs give the slices 0–399, 400–799 and 800–999, and an empty map
   * runs no query. No ORDER BY is applied, so the row order within a slice is unspecified.
   */
  public void forEachLatestByAgent(SQLConnectionProvider.SQLConnectionWrapper connection,
                                   Map<String, List<String>> agentIdsByInfra,
                                   Consumer<UptimeTestRow> consumer) throws SQLException {
    List<LatestAgentRef> agentRefs = new ArrayList<>();
    for (var entry : agentIdsByInfra.entrySet()) {
      for (String agentId : entry.getValue()) {
        agentRefs.add(new LatestAgentRef(entry.getKey(), agentId));
      }
    }

    // Query the latest row of each (infra, agent) pair, LATEST_AGENT_PAIR_BATCH_SIZE pairs at a time
    for (int fromIndex = 0; fromIndex < agentRefs.size(); fromIndex += LATEST_AGENT_PAIR_BATCH_SIZE) {
      List<LatestAgentRef> batch = agentRefs.subList(fromIndex, Math.min(fromIndex + LATEST_AGENT_PAIR_BATCH_SIZE, agentRefs.size()));
      String placeholders = batch.stream()
          .map(ignored -> "(?, ?)")
          .collect(Collectors.joining(", "));
      // For each selected pair, the scalar subquery picks the rowid of its newest row, and rowid
      // breaks ties on equal timestamps. A pair with no rows yields NULL, which matches nothing in
      // IN, so that pair produces no output. A pair listed twice still produces one row, because
      // IN compares against the set of rowids.
      String query =
          "WITH selected_agents(" + INFRA_ID + ", " + AGENT_ID + ") AS (VALUES " + placeholders + ") " +
              "SELECT t.* FROM " + NAME + " t " +
              "WHERE t.rowid IN (" +
              "SELECT (" +
              "SELECT latest.rowid FROM " + NAME + " latest " +
              "WHERE latest." + INFRA_ID + " = selected_agents." + INFRA_ID + " " +
              "AND latest." + AGENT_ID + " = selected_agents." + AGENT_ID + " " +
              "ORDER BY latest." + TIMESTAMP + " DESC, latest.rowid DESC LIMIT 1" +
              ") FROM selected_agents" +
              ")";
      try (PreparedStatement statement = connection.prepareStatement(query)) {
        int index = 0;
        // Binds values in the same order as the VALUES placeholders: infra then agent for each
        // pair.
        for (LatestAgentRef agentRef : batch) {
          statement.setString(++index, agentRef.infraId());
          statement.setString(++index, agentRef.agentId());
        }
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            consumer.accept(fromResultSet(rs));
          }
        }
      }
    }
  }

  /**
   * Returns null when the pair has no rows. When timestamps are equal, the higher rowid wins.
   */
  public @Nullable UptimeTestRow getLatestForAgent(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                   String infraId, String agentId) throws SQLException {
    String query =
        SELECT_UPTIME_TESTS +
            " ORDER BY " + TIMESTAMP + " DESC, rowid DESC LIMIT 1";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setString(1, infraId);
      statement.setString(2, agentId);
      try (ResultSet rs = statement.executeQuery()) {
        return rs.next() ? fromResultSet(rs) : null;
      }
    }
  }

  /**
   * Lists each distinct agent seen for the infra and joins it to its newest row, with rowid as the
   * tiebreak. Results are ordered by agent ID, and an infra with no rows gives no callbacks.
   */
  public void forEachLatestForInfra(SQLConnectionProvider.SQLConnectionWrapper connection,
                                    String infraId,
                                    Consumer<UptimeTestRow> consumer) throws SQLException {
    String query =
        "WITH agents AS (" +
            "SELECT DISTINCT " + INFRA_ID + ", " + AGENT_ID + " FROM " + NAME + " WHERE " + INFRA_ID + " = ?" +
            ") SELECT latest.* FROM agents JOIN " + NAME + " latest ON latest.rowid = (" +
            "SELECT candidate.rowid FROM " + NAME + " candidate " +
            "WHERE candidate." + INFRA_ID + " = agents." + INFRA_ID + " AND candidate." + AGENT_ID + " = agents." + AGENT_ID + " " +
            "ORDER BY candidate." + TIMESTAMP + " DESC, candidate.rowid DESC LIMIT 1" +
            ") ORDER BY agents." + AGENT_ID + " ASC";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setString(1, infraId);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          consumer.accept(fromResultSet(rs));
        }
      }
    }
  }

  /**
   * Returns without touching the database when the agent list or window list is null or empty.
   */
  public void forEachMetricBucketAgentCounts(SQLConnectionProvider.SQLConnectionWrapper connection,
                                             String infraId,
                                             List<String> agentIds,
                                             List<UptimeMetricWindowRequest> windows,
                                             Consumer<UptimeMetricBucketAgentCounts> consumer) throws SQLException {
    if (agentIds == null || agentIds.isEmpty() || windows == null || windows.isEmpty()) {
      return;
    }

    // Fill the temporary agent filter table joined by the query below
    try (Statement statement = connection.createStatement()) {
      statement.execute(CREATE_TEMP_UPTIME_AGENT_FILTER);
      // Clears agent IDs left by an earlier call on the same connection, so only this call's
      // agents filter the query.
      statement.execute(DELETE_TEMP_UPTIME_AGENT_FILTER);
    }
    try (PreparedStatement insert = connection.prepareStatement(INSERT_TEMP_UPTIME_AGENT_FILTER)) {
      int pendingRows = 0;
      for (String agentId : agentIds) {
        insert.setString(1, agentId);
        insert.addBatch();
        // For example, 2500 agent IDs run two full batches of 1000 here, and the remaining 500 run
        // after the loop.
        if (++pendingRows >= AGENT_FILTER_INSERT_BATCH_SIZE) {
          insert.executeBatch();
          pendingRows = 0;
        }
      }
      if (pendingRows > 0) {
        insert.executeBatch();
      }
    }

    String windowPlaceholders = windows.stream()
        .map(ignored -> "(?, ?, ?)")
        .collect(Collectors.joining(", "));
    // Each window row joins the infra's rows in the range [window_start, window_end), and rows
    // whose timestamp unixepoch cannot parse are dropped. ok_count counts statuses equal to OK
    // regardless of case. A row that falls in overlapping windows counts in each of them, and
    // windows sharing a bucket_start merge into one group. A bucket and agent pair with no rows
    // produces no output.
    String query =
        "WITH uptime_windows(bucket_start, window_start, window_end) AS ( VALUES " + windowPlaceholders +
            ") SELECT w.bucket_start AS bucket_start, t." + AGENT_ID + " AS agent_id, " +
            "SUM(CASE WHEN UPPER(t." + RESPONSE_STATUS + ") = 'OK' THEN 1 ELSE 0 END) AS ok_count, " +
            "COUNT(*) AS total_count " +
            "FROM uptime_windows w " +
            "INNER JOIN " + NAME + " t ON t." + INFRA_ID + " = ? " +
            "AND t." + TIMESTAMP + " >= w.window_start AND t." + TIMESTAMP + " < w.window_end " +
            "AND unixepoch(t." + TIMESTAMP + ") IS NOT NULL " +
            "INNER JOIN " + TEMP_UPTIME_AGENT_FILTER + " a ON a." + AGENT_ID + " = t." + AGENT_ID + " " +
            "GROUP BY w.bucket_start, t." + AGENT_ID + " " +
            "ORDER BY w.bucket_start ASC, t." + AGENT_ID + " ASC";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      int index = 0;
      // The window triples are bound first because their VALUES list comes before the infra
      // placeholder in the SQL text. With two windows, the infra ID binds at index 7.
      for (UptimeMetricWindowRequest window : windows) {
        statement.setString(++index, window.bucketStart());
        statement.setString(++index, window.windowStartInclusive());
        statement.setString(++index, window.windowEndExclusive());
      }
      statement.setString(++index, infraId);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          consumer.accept(new UptimeMetricBucketAgentCounts(
              rs.getString("bucket_start"),
              rs.getString("agent_id"),
              rs.getLong("ok_count"),
              rs.getLong("total_count")));
        }
      }
    }
  }

  /**
   * Uses the same optional half-open bounds as forEach. Returns the update count reported by
   * executeUpdate.
   */
  public long delete(SQLConnectionProvider.SQLConnectionWrapper connection,
                     String infraId, String agentId, String fromInclusive, String toExclusive) throws SQLException {
    String query =
        DELETE_UPTIME_TESTS +
            (fromInclusive == null ? "" : " AND " + TIMESTAMP + " >= ?") +
            (toExclusive == null ? "" : " AND " + TIMESTAMP + " < ?");
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      int index = 0;
      statement.setString(++index, infraId);
      statement.setString(++index, agentId);
      if (fromInclusive != null) statement.setString(++index, fromInclusive);
      if (toExclusive != null) statement.setString(++index, toExclusive);
      return statement.executeUpdate();
    }
  }

  /**
   * Removes the rows of every agent under the infra ID, with no time bounds.
   */
  public long deleteForInfra(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId) throws SQLException {
    String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setString(1, infraId);
      return statement.executeUpdate();
    }
  }

  /**
   * Reads values by column name, so it works with SELECT *, t.* and latest.*, and it ignores the
   * extra row_rank column.
   */
  private UptimeTestRow fromResultSet(ResultSet rs) throws SQLException {
    return new UptimeTestRow(
        rs.getString(INFRA_ID),
        rs.getString(AGENT_ID),
        rs.getString(TIMESTAMP),
        rs.getString(RESPONSE_STATUS),
        MiraSQLiteQueryUtils.getNullableLong(rs, RESPONSE_TIME_MS));
  }

  /**
   * The timestamp is kept as the stored text. responseTimeMs is boxed so it can be null.
   */
  public record UptimeTestRow(String infraId, String agentId, String timestamp,
                              String responseStatus, Long responseTimeMs) {
  }

  /**
   * Holds one (infra, agent) pair for the batched latest-row query.
   */
  private record LatestAgentRef(String infraId, String agentId) {
  }

  /**
   * bucketStart is only a label echoed back in the results. Rows are matched against the half-open
   * range from windowStartInclusive to windowEndExclusive.
   */
  public record UptimeMetricWindowRequest(String bucketStart,
                                          String windowStartInclusive,
                                          String windowEndExclusive) {
  }

  /**
   * One result per bucket and agent: okCount is never more than totalCount, and totalCount is at
   * least 1.
   */
  public record UptimeMetricBucketAgentCounts(String bucketStart,
                                              String agentId,
                                              long okCount,
                                              long totalCount) {
  }

}
