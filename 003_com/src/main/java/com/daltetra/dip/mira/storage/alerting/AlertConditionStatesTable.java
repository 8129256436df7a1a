/*
 * Keeps one row of live state per alert condition in SQLite and enforces that a condition key maps
 * to at most one row. Key values are bound through bindKey and state values through bindState;
 * both advance a shared 1-based parameter counter, so every statement's placeholders must follow
 * the order these helpers write. Inserts store a missing infrastructure name as NULL, while
 * lookups and updates compare against a COALESCE expression and bind an empty string instead.
 * Updates are optimistic: they match on id, key, creation time and prior revision, and they fail
 * unless exactly one row changes.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.alerting.AlertConditionKey;
import com.daltetra.dip.mira.alerting.AlertConditionState;
import com.daltetra.dip.mira.alerting.AlertOriginDimension;
import com.daltetra.dip.mira.alerting.AlertTargetRef;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;

/**
 * Table and hard restrictions for live per-condition alert state.
 */
@Service
public class AlertConditionStatesTable {
  static final String NAME = "ALERT_CONDITION_STATES";
  static final String ID = "id";
  static final String REVISION = "revision";
  static final String RULE_ID = "rule_id";
  static final String TARGET_TYPE = "target_type";
  static final String INFRASTRUCTURE_NAME = "infrastructure_name";
  static final String TARGET_ID = "target_id";
  static final String ORIGIN_DIMENSION_KIND = "origin_dimension_kind";
  static final String ORIGIN_DIMENSION_ID = "origin_dimension_id";
  static final String STATUS = "status";
  static final String REARM_STATE = "rearm_state";
  static final String CREATED_AT = "created_at";
  static final String UPDATED_AT = "updated_at";

  /**
   * Column order here is also the placeholder order of INSERT_ROW. insert binds id, revision, the
   * six key values, status, rearm state and the two timestamps in exactly this sequence, so
   * reordering columns means reordering those binds. Only infrastructure_name may be NULL, which
   * is the case for scope targets.
   */
  static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
              requiredColumn(ID, SQLiteType.TEXT),
              requiredColumn(REVISION, SQLiteType.INTEGER),
              requiredColumn(RULE_ID, SQLiteType.TEXT),
              requiredColumn(TARGET_TYPE, SQLiteType.TEXT),
              optionalColumn(INFRASTRUCTURE_NAME, SQLiteType.TEXT),
              requiredColumn(TARGET_ID, SQLiteType.TEXT),
              requiredColumn(ORIGIN_DIMENSION_KIND, SQLiteType.TEXT),
              requiredColumn(ORIGIN_DIMENSION_ID, SQLiteType.TEXT),
              requiredColumn(STATUS, SQLiteType.TEXT),
              requiredColumn(REARM_STATE, SQLiteType.TEXT),
              requiredColumn(CREATED_AT, SQLiteType.TEXT),
              requiredColumn(UPDATED_AT, SQLiteType.TEXT)
      );

  private static final List<String> IDENTITY_COLUMNS = List.of(ID);
  /**
   * The infrastructure name is wrapped in COALESCE because SQL NULL never equals NULL. Without it,
   * two scope rows with the same rule, target and origin would not collide in the unique index,
   * and a WHERE clause binding NULL would match nothing. The same expressions build both the index
   * and CONDITION_KEY_PREDICATE.
   */
  private static final List<String> CONDITION_KEY_EXPRESSIONS = List.of(
          RULE_ID,
          TARGET_TYPE,
          "COALESCE(" + INFRASTRUCTURE_NAME + ", '')",
          TARGET_ID,
          ORIGIN_DIMENSION_KIND,
          ORIGIN_DIMENSION_ID
  );

  private static final String CONDITION_KEY_INDEX =
          NAME + "_KEY_UIDX";
  private static final String CONDITION_KEY_PREDICATE =
          String.join(" AND ", CONDITION_KEY_EXPRESSIONS.stream()
                  .map(expression -> expression + " = ?")
                  .toList());
  private static final String ROW_COLUMNS =
          String.join(", ", TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList());

  private static final String INSERT_ROW = "INSERT INTO " + NAME + " (" + ROW_COLUMNS + ") VALUES (" +
          String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()) + ")";

  private static final String SELECT_BY_KEY = "SELECT " + ROW_COLUMNS + " FROM " + NAME +
          " WHERE " + CONDITION_KEY_PREDICATE;

  /**
   * Only status, rearm state, updated time and revision change. Id, key and created time appear
   * solely in the WHERE clause, together with the prior revision. Suppose a writer read revision 3
   * and now writes revision 4: it matches no row if another writer has already moved the row to
   * revision 4.
   */
  private static final String UPDATE_STATE = "UPDATE " + NAME +
          " SET " + STATUS + " = ?, " + REARM_STATE + " = ?, " + UPDATED_AT + " = ?, " + REVISION + " = ?" +
          " WHERE " + ID + " = ? AND " + CONDITION_KEY_PREDICATE +
          " AND " + CREATED_AT + " = ? AND " + REVISION + " = ?";

  /**
   * With the unique index in place, a second insert for an existing condition key fails with an
   * SQLException instead of adding a duplicate row.
   */
  void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
    MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    MiraSQLiteQueryUtils.createUniqueIndex(connection, CONDITION_KEY_INDEX, NAME, CONDITION_KEY_EXPRESSIONS);
  }

  void insert(SQLConnectionWrapper connection, AlertConditionState condition) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(INSERT_ROW)) {
      int i = 0;
      statement.setString(++i, condition.id());
      statement.setLong(++i, condition.revision());
      // The raw, possibly null infrastructure name is stored here; COALESCE turns NULL into an
      // empty string only where the index and the predicates evaluate it.
      i = bindKey(statement, i, condition.key(), infrastructureName(condition.key().target()));
      i = bindState(statement, i, condition);
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(condition.createdAt()));
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(condition.updatedAt()));
      statement.executeUpdate();
    }
  }

  /**
   * The row is located entirely by expectedCondition. From updatedCondition only status, rearm
   * state, updatedAt and revision are used. A result of zero rows, whether the row is missing or
   * its revision has moved on, is reported as an SQLException.
   */
  void update(SQLConnectionWrapper connection,
              AlertConditionState expectedCondition,
              AlertConditionState updatedCondition) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(UPDATE_STATE)) {
      int i = bindState(statement, 0, updatedCondition);
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(updatedCondition.updatedAt()));
      statement.setLong(++i, updatedCondition.revision());
      statement.setString(++i, expectedCondition.id());
      // Binds an empty string for a missing infrastructure name so it matches the COALESCE
      // expression; binding NULL here would make the predicate false for every scope row.
      i = bindKey(statement, i, expectedCondition.key(), infrastructureIdentity(expectedCondition.key().target())); // WHERE
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(expectedCondition.createdAt()));
      statement.setLong(++i, expectedCondition.revision());
      int updatedRows = statement.executeUpdate();
      if (updatedRows != 1) {
        throw new SQLException("Alert condition does not exist or was concurrently updated: " + expectedCondition.id());
      }
    }
  }

  /**
   * Returns empty when no row has this key; the unique index allows at most one matching row, so
   * only the first row is read.
   */
  Optional<AlertConditionState> getByKey(SQLConnectionWrapper connection, AlertConditionKey key) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(SELECT_BY_KEY)) {
      bindKey(statement, 0, key, infrastructureIdentity(key.target()));
      return readSingleCondition(statement);
    }
  }

  private int bindKey(PreparedStatement statement,
                      int parameterIndex,
                      AlertConditionKey key,
                      @Nullable String infrastructureName) throws SQLException {
    int i = parameterIndex;
    statement.setString(++i, key.ruleId());
    statement.setString(++i, key.target().type().name());
    MiraSQLiteQueryUtils.setNullableString(statement, ++i, infrastructureName);
    statement.setString(++i, targetId(key.target()));
    statement.setString(++i, key.originDimension().kind().name());
    statement.setString(++i, key.originDimension().stableId());
    return i;
  }

  private int bindState(PreparedStatement statement, int parameterIndex, AlertConditionState condition) throws SQLException {
    int i = parameterIndex;
    statement.setString(++i, condition.status().name());
    statement.setString(++i, condition.rearmState().name());
    return i;
  }

  private Optional<AlertConditionState> readSingleCondition(PreparedStatement statement) throws SQLException {
    try (ResultSet rs = statement.executeQuery()) {
      if (!rs.next()) {
        return Optional.empty();
      }
      return Optional.of(readCondition(rs));
    }
  }

  /**
   * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
   * a null column value, and both are rewrapped as SQLException naming the row id. SQLExceptions
   * from readTarget and readRequiredInstant pass through unchanged.
   */
  private AlertConditionState readCondition(ResultSet rs) throws SQLException {
    try {
      AlertConditionKey key = new AlertConditionKey(
              rs.getString(RULE_ID),
              readTarget(rs),
              new AlertOriginDimension(
                      AlertOriginDimension.Kind.valueOf(rs.getString(ORIGIN_DIMENSION_KIND)),
                      rs.getString(ORIGIN_DIMENSION_ID))
      );
      return new AlertConditionState(
              rs.getString(ID),
              rs.getLong(REVISION),
              key,
              AlertConditionState.Status.valueOf(rs.getString(STATUS)),
              AlertConditionState.RearmState.valueOf(rs.getString(REARM_STATE)),
              readRequiredInstant(rs, CREATED_AT),
              readRequiredInstant(rs, UPDATED_AT)
      );
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new SQLException("Invalid persisted alert condition " + rs.getString(ID), e);
    }
  }

  /**
   * Rebuilds the target from its type column. Agents take the stored infrastructure name, which
   * may be null, while a scope row carrying any infrastructure name is rejected.
   */
  private AlertTargetRef readTarget(ResultSet rs) throws SQLException {
    AlertTargetRef.Type targetType = AlertTargetRef.Type.valueOf(rs.getString(TARGET_TYPE));
    String targetId = rs.getString(TARGET_ID);
    String infrastructureName = rs.getString(INFRASTRUCTURE_NAME);
    return switch (targetType) {
      case AGENT -> new AlertTargetRef.Agent(infrastructureName, targetId);
      case SCOPE -> {
        if (infrastructureName != null) {
          throw new SQLException("Persisted alert scope target must not have an infrastructure name");
        }
        yield new AlertTargetRef.Scope(targetId);
      }
    };
  }

  /**
   * A null result from parsing is treated as corrupt data rather than as an absent timestamp,
   * since both timestamp columns are required.
   */
  private Instant readRequiredInstant(ResultSet rs, String columnName) throws SQLException {
    Instant timestamp = MiraSQLiteQueryUtils.parseUtcForComparison(rs.getString(columnName));
    if (timestamp == null) {
      throw new SQLException("Persisted alert condition has an invalid " + columnName);
    }
    return timestamp;
  }

  /**
   * Maps a missing name to the empty string that COALESCE produces in CONDITION_KEY_EXPRESSIONS;
   * it is used only when binding WHERE clauses.
   */
  private String infrastructureIdentity(AlertTargetRef target) {
    return Objects.requireNonNullElse(infrastructureName(target), "");
  }

  private @Nullable String infrastructureName(AlertTargetRef target) {
    return target instanceof AlertTargetRef.Agent agent ? agent.infrastructureName() : null;
  }

  /**
   * Picks the identifier stored in target_id: the agent id for agents, otherwise the scope id.
   */
  private String targetId(AlertTargetRef target) {
    return target instanceof AlertTargetRef.Agent agent ? agent.agentId() : ((AlertTargetRef.Scope) target).scopeId();
  }
}
