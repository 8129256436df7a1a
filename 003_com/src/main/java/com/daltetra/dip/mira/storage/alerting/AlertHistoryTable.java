/*
 * Appends alert history events to SQLite; this class only inserts rows and never updates or
 * deletes them. Each row holds plain columns for its ids, timestamp, action, origin and actor,
 * plus two JSON documents built with Gson. The first is a required snapshot of condition and
 * triggered-alert state; the second is an optional record of evaluation evidence. Each document
 * starts with its own schemaVersion. Absent sub-objects and values are written as JSON nulls so
 * the keys stay fixed, and two composite indexes support reading the history of one condition or
 * one triggered alert in time order.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertHistoryItem;
import com.daltetra.dip.mira.alerting.AlertStateSnapshot;
import com.daltetra.dip.mira.alerting.AlertTargetRef;
import com.daltetra.dip.mira.alerting.TimeBucketedImmediateCrossThreshold;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;

/**
 * Table and hard restrictions for historically immutable alert events.
 */
@Service
public class AlertHistoryTable {
  /**
   * Written into each serialized document as schemaVersion so readers can tell layouts apart; the
   * state snapshot and the evidence carry independent versions.
   */
  private static final int STATE_SNAPSHOT_SCHEMA_VERSION = 1;
  private static final int EVALUATION_EVIDENCE_SCHEMA_VERSION = 1;

  static final String NAME = "ALERT_HISTORY";
  static final String ID = "id";
  static final String CONDITION_ID = "condition_id";
  static final String TRIGGERED_ALERT_ID = "triggered_alert_id";
  static final String TIMESTAMP = "timestamp";
  static final String ACTION = "action";
  static final String ORIGIN = "origin";
  static final String ACTOR_TYPE = "actor_type";
  static final String ACTOR_ID = "actor_id";
  static final String STATE_SNAPSHOT_JSON = "state_snapshot_json";
  static final String EVALUATION_EVIDENCE_JSON = "evaluation_evidence_json";
  static final String DETAILS = "details";

  /**
   * insert binds these columns positionally in this order. Only triggered_alert_id,
   * evaluation_evidence_json and details may be NULL. The state snapshot column is always filled,
   * even when both of its parts are null.
   */
  static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
              requiredColumn(ID, SQLiteType.TEXT),
              requiredColumn(CONDITION_ID, SQLiteType.TEXT),
              optionalColumn(TRIGGERED_ALERT_ID, SQLiteType.TEXT),
              requiredColumn(TIMESTAMP, SQLiteType.TEXT),
              requiredColumn(ACTION, SQLiteType.TEXT),
              requiredColumn(ORIGIN, SQLiteType.TEXT),
              requiredColumn(ACTOR_TYPE, SQLiteType.TEXT),
              requiredColumn(ACTOR_ID, SQLiteType.TEXT),
              requiredColumn(STATE_SNAPSHOT_JSON, SQLiteType.TEXT),
              optionalColumn(EVALUATION_EVIDENCE_JSON, SQLiteType.TEXT),
              optionalColumn(DETAILS, SQLiteType.TEXT)
      );

  private static final List<String> IDENTITY_COLUMNS = List.of(ID);
  /**
   * Both indexes end with timestamp and id, so the rows of one condition or one triggered alert
   * can be read in time order, with id breaking ties between events that share a timestamp.
   */
  private static final List<String> CONDITION_HISTORY_INDEX_COLUMNS = List.of(CONDITION_ID, TIMESTAMP, ID);
  private static final List<String> TRIGGERED_ALERT_HISTORY_INDEX_COLUMNS =
          List.of(TRIGGERED_ALERT_ID, TIMESTAMP, ID);
  private static final String ROW_COLUMNS =
          String.join(", ", TABLE_COLUMNS.stream().map(MiraSQLiteQueryUtils.ColumnDefinition::name).toList());
  private static final String INSERT_ROW = "INSERT INTO " + NAME + " (" + ROW_COLUMNS + ") VALUES (" +
          String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()) + ")";

  /**
   * Unlike the condition states table, no unique index is created here, so any number of events
   * may refer to the same condition or triggered alert.
   */
  void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
    MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    MiraSQLiteQueryUtils.createIndex(connection, NAME, CONDITION_HISTORY_INDEX_COLUMNS);
    MiraSQLiteQueryUtils.createIndex(connection, NAME, TRIGGERED_ALERT_HISTORY_INDEX_COLUMNS);
  }

  void insert(SQLConnectionWrapper connection, AlertHistoryItem historyItem) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(INSERT_ROW)) {
      int i = 0;
      statement.setString(++i, historyItem.id());
      statement.setString(++i, historyItem.conditionId());
      // Left NULL when the event has no triggered alert; such rows then carry a NULL leading value
      // in the triggered-alert index.
      MiraSQLiteQueryUtils.setNullableString(statement, ++i, historyItem.triggeredAlertId());
      statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(historyItem.timestamp()));
      statement.setString(++i, historyItem.action());
      statement.setString(++i, historyItem.origin().name());
      statement.setString(++i, historyItem.actor().type().name());
      statement.setString(++i, historyItem.actor().id());
      statement.setString(++i, serializeStateSnapshot(historyItem.stateSnapshot()));
      // Absent evidence serializes to Java null, which stores SQL NULL rather than a JSON null
      // literal.
      MiraSQLiteQueryUtils.setNullableString(statement, ++i, serializeEvaluationEvidence(historyItem.evaluationEvidence()));
      MiraSQLiteQueryUtils.setNullableString(statement, ++i, historyItem.details());
      statement.executeUpdate();
    }
  }

  /**
   * With only a condition present this yields
   * {"schemaVersion":1,"condition":{"revision":…,"status":…,"rearmState":…},"triggeredAlert":null}.
   * Gson stores a null passed to add as JsonNull, so both keys are always present.
   */
  private String serializeStateSnapshot(AlertStateSnapshot stateSnapshot) {
    JsonObject root = new JsonObject();
    root.addProperty("schemaVersion", STATE_SNAPSHOT_SCHEMA_VERSION);
    if (stateSnapshot.condition() == null) {
      root.add("condition", null);
    } else {
      root.add("condition", conditionState(stateSnapshot.condition()));
    }
    if (stateSnapshot.triggeredAlert() == null) {
      root.add("triggeredAlert", null);
    } else {
      root.add("triggeredAlert", triggeredAlertState(stateSnapshot.triggeredAlert()));
    }
    return root.toString();
  }

  private JsonObject conditionState(AlertStateSnapshot.ConditionSnapshot condition) {
    JsonObject value = new JsonObject();
    value.addProperty("revision", condition.revision());
    value.addProperty("status", condition.status().name());
    value.addProperty("rearmState", condition.rearmState().name());
    return value;
  }

  /**
   * openedAt is always written. closedAt may be missing, in which case it appears as a JSON null.
   * Both use the same UTC formatting as the timestamp column.
   */
  private JsonObject triggeredAlertState(AlertStateSnapshot.TriggeredAlertSnapshot triggeredAlert) {
    JsonObject value = new JsonObject();
    value.addProperty("revision", triggeredAlert.revision());
    value.addProperty("severity", triggeredAlert.severity().name());
    value.addProperty("state", triggeredAlert.state().name());
    value.addProperty("openedAt", MiraSQLiteQueryUtils.formatUtcForComparison(triggeredAlert.openedAt()));
    addNullableTimestamp(value, "closedAt", triggeredAlert.closedAt());
    return value;
  }

  /**
   * Returns null when there is no evidence, leaving the column NULL. Otherwise every section is
   * written, with observation as a JSON null when there is none.
   */
  private @Nullable String serializeEvaluationEvidence(@Nullable AlertEvaluationEvidence evidence) {
    if (evidence == null) {
      return null;
    }
    JsonObject root = new JsonObject();
    root.addProperty("schemaVersion", EVALUATION_EVIDENCE_SCHEMA_VERSION);
    root.add("conditionKey", conditionKey(evidence));
    root.add("ruleSnapshot", ruleSnapshot(evidence.ruleSnapshot()));
    if (evidence.observation() == null) {
      root.add("observation", null);
    } else {
      root.add("observation", observation(evidence.observation()));
    }
    root.add("window", window(evidence.window()));
    root.addProperty("provenance", evidence.provenance());
    root.add("dataQuality", dataQuality(evidence.dataQuality()));
    return root.toString();
  }

  /**
   * Flattens the target into infrastructureName and agentId for agents, or scopeId for scopes, so
   * the key fields differ by targetType. An agent's infrastructure name may itself be written as
   * null.
   */
  private JsonObject conditionKey(AlertEvaluationEvidence evidence) {
    JsonObject key = new JsonObject();
    key.addProperty("ruleId", evidence.conditionKey().ruleId());
    key.addProperty("targetType", evidence.conditionKey().target().type().name());
    if (evidence.conditionKey().target() instanceof AlertTargetRef.Agent agent) {
      key.addProperty("infrastructureName", agent.infrastructureName());
      key.addProperty("agentId", agent.agentId());
    } else {
      key.addProperty("scopeId", ((AlertTargetRef.Scope) evidence.conditionKey().target()).scopeId());
    }
    key.addProperty("originDimensionKind", evidence.conditionKey().originDimension().kind().name());
    key.addProperty("originDimensionId", evidence.conditionKey().originDimension().stableId());
    return key;
  }

  /**
   * computationMode is a fixed string because the snapshot's threshold settings are always a
   * TimeBucketedImmediateCrossThreshold. Only granularity, breach direction, both thresholds and
   * unit are read from the object.
   */
  private JsonObject ruleSnapshot(AlertEvaluationEvidence.RuleSnapshot snapshot) {
    JsonObject rule = new JsonObject();
    rule.addProperty("ruleRevisionId", snapshot.ruleRevisionId());
    TimeBucketedImmediateCrossThreshold threshold = snapshot.thresholdSettings();
    JsonObject thresholdSettings = new JsonObject();
    thresholdSettings.addProperty("granularity", threshold.granularity().name());
    thresholdSettings.addProperty("computationMode", "TIME_BUCKETED_IMMEDIATE_CROSS");
    thresholdSettings.addProperty("breachDirection", threshold.breachDirection().name());
    thresholdSettings.addProperty("warningThreshold", threshold.warningThreshold());
    thresholdSettings.addProperty("errorThreshold", threshold.errorThreshold());
    thresholdSettings.addProperty("unit", threshold.unit());
    rule.add("thresholdSettings", thresholdSettings);
    return rule;
  }

  private JsonObject observation(AlertEvaluationEvidence.Observation observation) {
    JsonObject value = new JsonObject();
    value.addProperty("value", observation.value());
    value.addProperty("computedAt", MiraSQLiteQueryUtils.formatUtcForComparison(observation.computedAt()));
    addNullableTimestamp(value, "latestContributingSourceTimestamp", observation.latestContributingSourceTimestamp());
    return value;
  }

  /**
   * The property names record the window as half-open, with the start included and the end
   * excluded. A missing monitoring timezone becomes null; otherwise its id is stored.
   */
  private JsonObject window(AlertEvaluationEvidence.Window window) {
    JsonObject value = new JsonObject();
    value.addProperty("startInclusive", MiraSQLiteQueryUtils.formatUtcForComparison(window.startInclusive()));
    value.addProperty("endExclusive", MiraSQLiteQueryUtils.formatUtcForComparison(window.endExclusive()));
    addNullableString(value, "monitoringTimezoneId", window.monitoringTimezone() == null ? null : window.monitoringTimezone().getId());
    return value;
  }

  /**
   * sampleCount and completeness are nullable numbers that keep their key as a JSON null when
   * missing; status is written as given.
   */
  private JsonObject dataQuality(AlertEvaluationEvidence.DataQuality dataQuality) {
    JsonObject value = new JsonObject();
    value.addProperty("status", dataQuality.status());
    addNullableNumber(value, "sampleCount", dataQuality.sampleCount());
    addNullableNumber(value, "completeness", dataQuality.completeness());
    addNullableString(value, "details", dataQuality.details());
    return value;
  }

  /**
   * Keeps the property present with a JSON null instead of leaving the key out, so documents of
   * the same schema version have the same keys.
   */
  private void addNullableNumber(JsonObject object, String property, @Nullable Number value) {
    if (value == null) {
      object.add(property, null);
    } else {
      object.addProperty(property, value);
    }
  }

  private void addNullableString(JsonObject object, String property, @Nullable String value) {
    if (value == null) {
      object.add(property, null);
    } else {
      object.addProperty(property, value);
    }
  }

  /**
   * Formats a present instant with the same UTC formatting as the table's timestamp column and
   * passes null through to addNullableString.
   */
  private void addNullableTimestamp(JsonObject object, String property, @Nullable Instant value) {
    addNullableString(object, property, value == null ? null : MiraSQLiteQueryUtils.formatUtcForComparison(value));
  }
}
