/*
 * Stores the latest alert evaluation for each resolved alert location in a SQLite table, and maps
 * a LatestAlertEvaluation to flat columns and back. Each column name is declared once and reused
 * to build the table definition and the SELECT, INSERT and UPDATE statements. The order of
 * TABLE_COLUMNS sets the INSERT placeholders, the order of RESULT_COLUMN_NAMES sets the UPDATE
 * placeholders, and bindResult must fill values in that same result order. Writes go through
 * bindResult together with AlertLocSql.bind; reads go through readAll and read, which rebuild the
 * evaluation, its breach progress and whichever diagnostics variant was stored. No method here
 * opens or commits a transaction; each one works on the connection the caller passes in, and
 * ensureSchema must have run first.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertConfigurationSnapshot;
import com.daltetra.dip.mira.alerting.AlertEvaluationStamp;
import com.daltetra.dip.mira.alerting.AlertSeverity;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.mira.alerting.ThresholdBreachDirection;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy.Aggregation;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy.BaselineDeviation;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.utils.JSON;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.INTEGER;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.REAL;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.TEXT;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createUniqueIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.parseUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableString;

/**
 * Spring bean with no fields of its own, so the same instance can serve any connection; all state
 * lives in the table.
 */
@Service
public class LatestAlertEvaluationsTable {
    /**
     * Package-visible table name, interpolated directly into every statement in this class.
     */
    static final String NAME = "LATEST_ALERT_EVALUATIONS";

    /**
     * Column names for the evaluation result. Location columns are not listed here; they come from
     * AlertLocSql.
     */
    private static final String EVALUATED_AT = "evaluated_at";
    private static final String WINDOW_START_INCLUSIVE = "window_start_inclusive";
    private static final String UNKNOWN_REASON = "unknown_reason";
    private static final String OBSERVED_SEVERITY = "observed_severity";
    private static final String CONFIGURATION_SNAPSHOT = "configuration_snapshot";
    private static final String WINDOW_END_EXCLUSIVE = "window_end_exclusive";
    private static final String MONITORING_TIMEZONE = "monitoring_timezone";
    private static final String EVALUATION_RUN_STARTED_AT = "evaluation_run_started_at";
    private static final String EVALUATION_STOPPED_AT = "evaluation_stopped_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String WARNING_BREACH_COUNT = "warning_breach_count";
    private static final String CRITICAL_BREACH_COUNT = "critical_breach_count";
    private static final String WARNING_BREACH_COUNT_THRESHOLD = "warning_breach_count_threshold";
    private static final String CRITICAL_BREACH_COUNT_THRESHOLD = "critical_breach_count_threshold";
    private static final String LAST_BREACH_INTERRUPTION_UNAVAILABLE_REASON = "last_breach_interruption_unavailable_reason";
    private static final String LAST_BREACH_INTERRUPTION_START_INCLUSIVE = "last_breach_interruption_start_inclusive";
    private static final String LAST_BREACH_INTERRUPTION_END_EXCLUSIVE = "last_breach_interruption_end_exclusive";
    private static final String OBSERVATION_VALUE = "observation_value";
    private static final String BASELINE_VALUE = "baseline_value";
    private static final String RECENT_SAMPLE_COUNT = "recent_sample_count";
    private static final String BASELINE_SAMPLE_COUNT = "baseline_sample_count";
    private static final String OBSERVATION_START_INCLUSIVE = "observation_start_inclusive";
    private static final String BASELINE_START_INCLUSIVE = "baseline_start_inclusive";
    private static final String OBSERVATION_BUCKET_COUNT = "observation_bucket_count";
    private static final String BASELINE_BUCKET_COUNT = "baseline_bucket_count";
    private static final String OBSERVATION_AGGREGATION = "observation_aggregation";
    private static final String CHANGE_DIRECTION = "change_direction";
    private static final String THRESHOLD_BREACH_DIRECTION = "threshold_breach_direction";
    private static final String WARNING_THRESHOLD = "warning_threshold";
    private static final String CRITICAL_THRESHOLD = "critical_threshold";
    private static final String OBSERVATION_UNIT = "observation_unit";
    private static final String HEALTHY_BUCKET_COUNT = "healthy_bucket_count";
    private static final String HEALTHY_BUCKET_COUNT_THRESHOLD = "healthy_bucket_count_threshold";
    private static final String AUTO_CLOSE_CONDITION_MET = "auto_close_condition_met";
    private static final String LAST_MANUAL_CLOSURE_AT = "last_manual_closure_at";
    private static final String AWAITING_HEALTHY_OBSERVATION = "awaiting_healthy_observation";

    /**
     * The 36 result columns in binding order: the UPDATE SET clause is built from this list, and
     * bindResult's sequence of ++index calls must match it one for one. A column added here needs
     * a matching bind step at the same position, or every later value shifts into the wrong
     * column.
     */
    private static final List<String> RESULT_COLUMN_NAMES = List.of(
            EVALUATED_AT, WINDOW_START_INCLUSIVE, UNKNOWN_REASON, OBSERVED_SEVERITY,
            CONFIGURATION_SNAPSHOT, WINDOW_END_EXCLUSIVE, MONITORING_TIMEZONE,
            EVALUATION_RUN_STARTED_AT, EVALUATION_STOPPED_AT, UPDATED_AT,
            WARNING_BREACH_COUNT, CRITICAL_BREACH_COUNT,
            WARNING_BREACH_COUNT_THRESHOLD, CRITICAL_BREACH_COUNT_THRESHOLD,
            LAST_BREACH_INTERRUPTION_UNAVAILABLE_REASON, LAST_BREACH_INTERRUPTION_START_INCLUSIVE,
            LAST_BREACH_INTERRUPTION_END_EXCLUSIVE,
            OBSERVATION_VALUE, BASELINE_VALUE,
            RECENT_SAMPLE_COUNT, BASELINE_SAMPLE_COUNT,
            OBSERVATION_START_INCLUSIVE, BASELINE_START_INCLUSIVE,
            OBSERVATION_BUCKET_COUNT, BASELINE_BUCKET_COUNT, OBSERVATION_AGGREGATION,
            CHANGE_DIRECTION, THRESHOLD_BREACH_DIRECTION, WARNING_THRESHOLD, CRITICAL_THRESHOLD,
            OBSERVATION_UNIT,
            HEALTHY_BUCKET_COUNT, HEALTHY_BUCKET_COUNT_THRESHOLD,
            AUTO_CLOSE_CONDITION_MET, LAST_MANUAL_CLOSURE_AT,
            AWAITING_HEALTHY_OBSERVATION);

    /**
     * Full table layout: the seven AlertLocSql location columns first, then the result columns in
     * the same order as RESULT_COLUMN_NAMES. insert depends on this by binding the location before
     * the result. Required columns are those bindResult always sets with a non-null value: the
     * timestamps, the JSON snapshot and the two flags.
     */
    private static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
            AlertLocSql.CONFIGURATION_ID_COLUMN, AlertLocSql.TYPE_COLUMN, AlertLocSql.ORIGIN_COLUMN, AlertLocSql.SUBJECT_ID_COLUMN,
            AlertLocSql.INFRA_NAME_COLUMN, AlertLocSql.AGENT_ID_COLUMN, AlertLocSql.SCOPE_ID_COLUMN,
            requiredColumn(EVALUATED_AT, TEXT), optionalColumn(WINDOW_START_INCLUSIVE, TEXT), optionalColumn(UNKNOWN_REASON, TEXT), optionalColumn(OBSERVED_SEVERITY, TEXT),
            requiredColumn(CONFIGURATION_SNAPSHOT, TEXT),
            optionalColumn(WINDOW_END_EXCLUSIVE, TEXT), optionalColumn(MONITORING_TIMEZONE, TEXT),
            requiredColumn(EVALUATION_RUN_STARTED_AT, TEXT), optionalColumn(EVALUATION_STOPPED_AT, TEXT), requiredColumn(UPDATED_AT, TEXT),
            optionalColumn(WARNING_BREACH_COUNT, INTEGER), optionalColumn(CRITICAL_BREACH_COUNT, INTEGER),
            optionalColumn(WARNING_BREACH_COUNT_THRESHOLD, INTEGER), optionalColumn(CRITICAL_BREACH_COUNT_THRESHOLD, INTEGER),
            optionalColumn(LAST_BREACH_INTERRUPTION_UNAVAILABLE_REASON, TEXT),
            optionalColumn(LAST_BREACH_INTERRUPTION_START_INCLUSIVE, TEXT), optionalColumn(LAST_BREACH_INTERRUPTION_END_EXCLUSIVE, TEXT),
            optionalColumn(OBSERVATION_VALUE, REAL), optionalColumn(BASELINE_VALUE, REAL),
            optionalColumn(RECENT_SAMPLE_COUNT, INTEGER), optionalColumn(BASELINE_SAMPLE_COUNT, INTEGER),
            optionalColumn(OBSERVATION_START_INCLUSIVE, TEXT), optionalColumn(BASELINE_START_INCLUSIVE, TEXT),
            optionalColumn(OBSERVATION_BUCKET_COUNT, INTEGER), optionalColumn(BASELINE_BUCKET_COUNT, INTEGER),
            optionalColumn(OBSERVATION_AGGREGATION, TEXT), optionalColumn(CHANGE_DIRECTION, TEXT), optionalColumn(THRESHOLD_BREACH_DIRECTION, TEXT),
            optionalColumn(WARNING_THRESHOLD, REAL), optionalColumn(CRITICAL_THRESHOLD, REAL), optionalColumn(OBSERVATION_UNIT, TEXT),
            optionalColumn(HEALTHY_BUCKET_COUNT, INTEGER), optionalColumn(HEALTHY_BUCKET_COUNT_THRESHOLD, INTEGER),
            requiredColumn(AUTO_CLOSE_CONDITION_MET, INTEGER), optionalColumn(LAST_MANUAL_CLOSURE_AT, TEXT),
            requiredColumn(AWAITING_HEALTHY_OBSERVATION, INTEGER));

    /**
     * Comma-separated column names in TABLE_COLUMNS order, shared by SELECT and INSERT so their
     * column lists stay in step.
     */
    private static final String ROW_COLUMNS = String.join(", ", TABLE_COLUMNS.stream()
            .map(MiraSQLiteQueryUtils.ColumnDefinition::name)
            .toList());

    /**
     * Base query that other methods extend with a WHERE clause. read looks values up by column
     * name, so the column order here does not matter when reading.
     */
    private static final String SELECT = "SELECT %s\nFROM %s\n".formatted(ROW_COLUMNS, NAME);
    /**
     * Unqualified column names; bindAgent fills parameter 1 with the infra name and parameter 2
     * with the agent id.
     */
    private static final String AGENT_PREDICATE = "infra_name = ? AND agent_id = ?";
    /**
     * Joins occurrences (o) to evaluations (d) and selects only d-prefixed columns, so each result
     * row is an evaluation row. An occurrence qualifies while it is still open (closed_at is
     * null), or when its closed_at equals the evaluation's last_manual_closure_at. DISTINCT
     * collapses several matching occurrences that resolve to the same evaluation row into one.
     */
    private static final String SELECT_FOR_OCCURRENCES = "SELECT DISTINCT %s\nFROM %s o\nJOIN %s d ON %s\nWHERE (o.%s IS NULL OR o.%s = d.%s)\n".formatted(
            String.join(", ", TABLE_COLUMNS.stream().map(column -> "d." + column.name()).toList()),
            "ALERT_OCCURRENCES", NAME, AlertLocSql.OCCURRENCE_EVALUATION_JOIN,
            "closed_at", "closed_at", LAST_MANUAL_CLOSURE_AT);
    /**
     * One placeholder per TABLE_COLUMNS entry, in the same order; a table with 7 location and 36
     * result columns gets 43 placeholders.
     */
    private static final String INSERT = "INSERT INTO %s (%s)\nVALUES (%s)\n".formatted(
            NAME, ROW_COLUMNS, String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()));
    /**
     * Rewrites only the result columns. Location columns never change on update; they only
     * identify the row through the AlertLocSql predicate, whose parameters follow the 36 SET
     * parameters.
     */
    private static final String UPDATE = "UPDATE %s\nSET %s\nWHERE %s\n".formatted(NAME,
            String.join(", ", RESULT_COLUMN_NAMES.stream().map(column -> column + " = ?").toList()),
            AlertLocSql.PREDICATE);


    /**
     * Creates the table, a unique index on the location expressions that keeps the table to at
     * most one row per location, and an index on infra_name and agent_id for the agent queries.
     */
    void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, TABLE_COLUMNS, List.of());
        createUniqueIndex(connection, NAME + "_RESOLVED_LOCATION_UNIQUE_IDX", NAME, AlertLocSql.UNIQUE_EXPRESSIONS);
        createIndex(connection, NAME, List.of("infra_name", "agent_id"));
    }

    /**
     * Binds the location starting after index 0, then passes the index AlertLocSql.bind returns to
     * bindResult as the last filled position. bindResult pre-increments, so the result values
     * start at the next parameter. A second insert for an existing location runs into the unique
     * index.
     */
    void insert(SQLConnectionProvider.SQLConnectionWrapper connection, LatestAlertEvaluation evaluation) throws SQLException {
        try (var statement = connection.prepareStatement(INSERT)) {
            bindResult(statement, AlertLocSql.bind(statement, 0, evaluation.loc()), evaluation);
            statement.executeUpdate();
        }
    }

    /**
     * Result values fill parameters 1 to 36, and bindResult returns 36, so the location predicate
     * binds from 37 onward. Exactly one affected row is required; zero means no row exists for the
     * location yet, and the caller must insert first.
     */
    void update(SQLConnectionProvider.SQLConnectionWrapper connection, LatestAlertEvaluation evaluation) throws SQLException {
        try (var statement = connection.prepareStatement(UPDATE)) {
            int index = bindResult(statement, 0, evaluation);
            AlertLocSql.bind(statement, index, evaluation.loc());
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Latest alert evaluation does not exist for "
                        + evaluation.loc().configurationId);
            }
        }
    }

    /**
     * Same binding as update, with one batch entry per evaluation. An empty list returns before
     * any statement is prepared.
     */
    void updateBatch(SQLConnectionProvider.SQLConnectionWrapper connection,
                     List<LatestAlertEvaluation> evaluations) throws SQLException {
        if (evaluations.isEmpty()) {
            return;
        }
        try (var statement = connection.prepareStatement(UPDATE)) {
            for (LatestAlertEvaluation evaluation : evaluations) {
                int index = bindResult(statement, 0, evaluation);
                AlertLocSql.bind(statement, index, evaluation.loc());
                statement.addBatch();
            }
            // A driver may report SUCCESS_NO_INFO instead of a real count, so that is accepted
            // alongside 1. Any other count, such as 0 for a missing location, fails the call after
            // the whole batch has run; updates that succeeded are not undone here.
            for (int count : statement.executeBatch()) {
                if (count != 1 && count != Statement.SUCCESS_NO_INFO) {
                    throw new SQLException("Could not update a latest alert evaluation");
                }
            }
        }
    }

    /**
     * The location predicate is the one the unique index covers, so at most one row can match, and
     * only the first row is read.
     */
    Optional<LatestAlertEvaluation> getByLoc(SQLConnectionProvider.SQLConnectionWrapper connection,
                                             ResolvedAlertLoc loc) throws SQLException {
        var query = "%s WHERE %s".formatted(SELECT, AlertLocSql.PREDICATE);
        try (var statement = connection.prepareStatement(query)) {
            AlertLocSql.bind(statement, 0, loc);
            try (var rs = statement.executeQuery()) {
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        }
    }

    /**
     * Deleting a location with no stored row affects nothing and does not raise an error.
     */
    void deleteByLoc(SQLConnectionProvider.SQLConnectionWrapper connection,
                     ResolvedAlertLoc loc) throws SQLException {
        var query = "DELETE FROM %s\nWHERE %s\n".formatted(NAME, AlertLocSql.PREDICATE);
        try (var statement = connection.prepareStatement(query)) {
            AlertLocSql.bind(statement, 0, loc);
            statement.executeUpdate();
        }
    }

    /**
     * Returns every evaluation stored for one agent, using the infra_name and agent_id index.
     */
    List<LatestAlertEvaluation> listByAgent(SQLConnectionProvider.SQLConnectionWrapper connection,
                                            AgentRef agentRef) throws SQLException {
        var query = "%s WHERE %s".formatted(SELECT, AGENT_PREDICATE);
        try (var statement = connection.prepareStatement(query)) {
            bindAgent(statement, agentRef);
            return readAll(statement);
        }
    }

    /**
     * Finds agent-level evaluations of one configuration. Rows with a null agent_id are always
     * excluded, and infraName and agentId only narrow the results when they are given.
     */
    List<LatestAlertEvaluation> listForConfiguration(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                     String configurationId,
                                                     AlertConfigurationOriginType origin,
                                                     @Nullable String scopeId,
                                                     @Nullable String infraName,
                                                     @Nullable String agentId) throws SQLException {
        // The COALESCE comparison lets a null scopeId match rows whose scope_id is null; without
        // it, NULL = NULL would never be true. It also makes a null and an empty-string scope
        // match each other.
        var query = """
                %s
                WHERE %s = ? AND %s = ? AND COALESCE(%s, '') = COALESCE(?, '')
                  AND %s IS NOT NULL
                """.formatted(SELECT, "configuration_id",
                "origin", "scope_id",
                "agent_id");
        if (infraName != null) {
            query += " AND %s = ?".formatted("infra_name");
        }
        if (agentId != null) {
            query += " AND %s = ?".formatted("agent_id");
        }
        // Parameters 1 to 3 are fixed. The optional filters take the next free positions in the
        // order they were appended. With infraName null and agentId "a1", for example, "a1" goes
        // to parameter 4.
        try (var statement = connection.prepareStatement(query)) {
            statement.setString(1, configurationId);
            statement.setString(2, origin.name());
            setNullableString(statement, 3, scopeId);
            int index = 3;
            if (infraName != null) {
                statement.setString(++index, infraName);
            }
            if (agentId != null) {
                statement.setString(++index, agentId);
            }
            return readAll(statement);
        }
    }

    /**
     * Returns every agent-level evaluation across all infrastructures.
     */
    List<LatestAlertEvaluation> listForAgents(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        var query = SELECT + " WHERE agent_id IS NOT NULL";
        try (var statement = connection.prepareStatement(query)) {
            return readAll(statement);
        }
    }

    /**
     * Same as above, limited to one infrastructure name.
     */
    List<LatestAlertEvaluation> listForAgents(SQLConnectionProvider.SQLConnectionWrapper connection,
                                              String infrastructureName) throws SQLException {
        var query = SELECT + " WHERE infra_name = ? AND agent_id IS NOT NULL";
        try (var statement = connection.prepareStatement(query)) {
            statement.setString(1, infrastructureName);
            return readAll(statement);
        }
    }

    /**
     * Returns the evaluations behind the given occurrence ids. An empty id list returns an empty
     * list without running a query.
     */
    List<LatestAlertEvaluation> listForOccurrences(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                   List<String> occurrenceIds) throws SQLException {
        if (occurrenceIds.isEmpty()) {
            return List.of();
        }
        // Adds one placeholder per id. For three ids the clause is "IN (?,?,?)" and the ids are
        // bound to parameters 1 to 3 in list order.
        var query = SELECT_FOR_OCCURRENCES + " AND o.id IN ("
                + String.join(",", Collections.nCopies(occurrenceIds.size(), "?")) + ")";
        try (var statement = connection.prepareStatement(query)) {
            for (int i = 0; i < occurrenceIds.size(); i++) {
                statement.setString(i + 1, occurrenceIds.get(i));
            }
            return readAll(statement);
        }
    }

    /**
     * Fills parameters 1 and 2 to match AGENT_PREDICATE; it assumes the predicate opens the
     * statement's parameter list.
     */
    private void bindAgent(PreparedStatement statement, AgentRef agent) throws SQLException {
        int index = 1;
        statement.setString(index++, agent.infraName());
        statement.setString(index++, agent.agentId());
    }

    /**
     * Writes the 36 result values in RESULT_COLUMN_NAMES order, starting at index + 1, and returns
     * the last position it filled. Instants are written as text through formatUtcForComparison,
     * and enums as their name(). Optional values become SQL NULL, and read treats NULL as absent.
     */
    private int bindResult(PreparedStatement statement,
                           int index,
                           LatestAlertEvaluation evaluation) throws SQLException {
        statement.setString(++index, formatUtcForComparison(evaluation.evaluatedAt()));
        setNullableString(statement, ++index, evaluation.windowStartInclusive() == null
                ? null
                : formatUtcForComparison(evaluation.windowStartInclusive()));
        setNullableString(statement, ++index, evaluation.unknownReason() == null
                ? null
                : evaluation.unknownReason().name());
        setNullableString(statement, ++index, evaluation.observedSeverity() == null
                ? null
                : evaluation.observedSeverity().name());
        // Required stamp fields: the configuration snapshot is stored as JSON text and the run
        // start time as formatted UTC text. Both columns are declared required.
        var evaluationStamp = evaluation.evaluationStamp();
        statement.setString(++index, JSON.json(evaluationStamp.configurationSnapshot()));
        setNullableString(statement, ++index, evaluationStamp.windowEndExclusive() == null
                ? null
                : formatUtcForComparison(evaluationStamp.windowEndExclusive()));
        setNullableString(statement, ++index, evaluationStamp.monitoringTimezone() == null
                ? null
                : evaluationStamp.monitoringTimezone().getId());
        statement.setString(++index, formatUtcForComparison(
                evaluationStamp.evaluationRunStartedAt()));
        setNullableString(statement, ++index, evaluation.evaluationStoppedAt() == null
                ? null
                : formatUtcForComparison(evaluation.evaluationStoppedAt()));
        statement.setString(++index, formatUtcForComparison(evaluation.updatedAt()));

        // Both diagnostics variants share the flattened observation columns.
        var progress = evaluation.breachProgress();
        // When there is no breach progress, all seven progress columns are written as NULL.
        // readBreachProgress uses that all-null state to return no progress.
        setNullableInteger(statement, ++index, progress == null ? null : progress.warningBreachCount());
        setNullableInteger(statement, ++index, progress == null ? null : progress.criticalBreachCount());
        setNullableInteger(statement, ++index, progress == null ? null : progress.warningBreachCountThreshold());
        setNullableInteger(statement, ++index, progress == null ? null : progress.criticalBreachCountThreshold());
        setNullableString(statement, ++index, progress == null || progress.lastBreachInterruptionUnavailableReason() == null
                ? null : progress.lastBreachInterruptionUnavailableReason().name());
        setNullableString(statement, ++index, progress == null || progress.lastBreachInterruptionStartInclusive() == null
                ? null : formatUtcForComparison(progress.lastBreachInterruptionStartInclusive()));
        setNullableString(statement, ++index, progress == null || progress.lastBreachInterruptionEndExclusive() == null
                ? null : formatUtcForComparison(progress.lastBreachInterruptionEndExclusive()));
        // At most one of these two is non-null. Any other diagnostics value, or none, leaves every
        // observation column NULL.
        var comparison = evaluation.diagnostics() instanceof LatestAlertEvaluation.HistoricalComparison value
                ? value : null;
        var thresholdEvaluation = evaluation.diagnostics() instanceof LatestAlertEvaluation.ThresholdEvaluation value
                ? value : null;
        Double observationValue = null;
        Instant observationStartInclusive = null;
        Integer observationBucketCount = null;
        Aggregation observationAggregation = null;
        Double warningThreshold = null;
        Double criticalThreshold = null;
        String observationUnit = null;
        // For a historical comparison, the shared value, start and bucket columns hold the recent
        // window, and the warning and critical threshold columns hold the change-percent
        // thresholds.
        if (comparison != null) {
            observationValue = comparison.recentValue;
            observationStartInclusive = comparison.recentStartInclusive;
            observationBucketCount = comparison.recentBucketCount;
            observationAggregation = comparison.aggregation;
            warningThreshold = comparison.warningChangePercentThreshold;
            criticalThreshold = comparison.criticalChangePercentThreshold;
            observationUnit = comparison.unit;
        } else if (thresholdEvaluation != null) {
            observationValue = thresholdEvaluation.value;
            observationStartInclusive = thresholdEvaluation.startInclusive;
            observationBucketCount = thresholdEvaluation.bucketCount;
            observationAggregation = thresholdEvaluation.aggregation;
            warningThreshold = thresholdEvaluation.warningThreshold;
            criticalThreshold = thresholdEvaluation.criticalThreshold;
            observationUnit = thresholdEvaluation.unit;
        }
        statement.setObject(++index, observationValue);
        // Baseline values, sample counts and the baseline start exist only for a historical
        // comparison; a threshold evaluation stores NULL in those columns.
        statement.setObject(++index, comparison == null ? null
                : comparison.baselineValue);
        statement.setObject(++index, comparison == null ? null
                : comparison.recentSampleCount);
        statement.setObject(++index, comparison == null ? null
                : comparison.baselineSampleCount);
        setNullableString(statement, ++index, observationStartInclusive == null ? null
                : formatUtcForComparison(observationStartInclusive));
        setNullableString(statement, ++index, comparison == null ? null
                : formatUtcForComparison(comparison.baselineStartInclusive));
        statement.setObject(++index, observationBucketCount);
        statement.setObject(++index, comparison == null ? null
                : comparison.baselineBucketCount);
        setNullableString(statement, ++index, observationAggregation == null ? null : observationAggregation.name());
        // Only the variant's own direction column is set: change_direction for a comparison,
        // threshold_breach_direction for a threshold evaluation. readDiagnostics uses exactly
        // these columns to decide which variant to rebuild.
        setNullableString(statement, ++index, comparison == null
                ? null : comparison.changeDirection.name());
        setNullableString(statement, ++index, thresholdEvaluation == null ? null
                : thresholdEvaluation.breachDirection.name());
        statement.setObject(++index, warningThreshold);
        statement.setObject(++index, criticalThreshold);
        setNullableString(statement, ++index, observationUnit);
        setNullableInteger(statement, ++index, evaluation.healthyBucketCount());
        setNullableInteger(statement, ++index, evaluation.healthyBucketCountThreshold());
        // The two flags are stored in INTEGER columns through setBoolean, and read reads them back
        // with getBoolean.
        statement.setBoolean(++index, evaluation.autoCloseConditionMet());
        setNullableString(statement, ++index, evaluation.lastManualClosureAt() == null
                ? null : formatUtcForComparison(evaluation.lastManualClosureAt()));
        statement.setBoolean(++index, evaluation.awaitingHealthyObservation());
        return index;
    }

    /**
     * Collects every row of the query result in result order; no match gives an empty list.
     */
    private List<LatestAlertEvaluation> readAll(PreparedStatement statement) throws SQLException {
        try (var rs = statement.executeQuery()) {
            List<LatestAlertEvaluation> evaluations = new ArrayList<>();
            while (rs.next()) {
                evaluations.add(read(rs));
            }
            return evaluations;
        }
    }

    /**
     * Rebuilds the stamp first, because the builder requires it along with the location and the
     * evaluation time, then sets the optional parts. Text that is not a known enum name makes
     * valueOf throw IllegalArgumentException, and a missing required value makes requireNonNull or
     * valueOf(null) throw NullPointerException. Both are rethrown as one SQLException with the
     * original as cause.
     */
    private LatestAlertEvaluation read(ResultSet rs) throws SQLException {
        // Malformed persisted values are reported as SQLException.
        try {
            String monitoringTimezone = rs.getString(MONITORING_TIMEZONE);
            String unknownReason = rs.getString(UNKNOWN_REASON);
            String observedSeverity = rs.getString(OBSERVED_SEVERITY);
            String evaluationStoppedAt = rs.getString(EVALUATION_STOPPED_AT);
            // Optional stamp columns are checked for NULL before parsing, so only text that is
            // present but cannot be parsed ends in requiredInstant's SQLException.
            var evaluationStamp = new AlertEvaluationStamp(
                    JSON.parse(rs.getString(CONFIGURATION_SNAPSHOT), AlertConfigurationSnapshot.class),
                    rs.getString(WINDOW_END_EXCLUSIVE) == null
                            ? null
                            : requiredInstant(rs, WINDOW_END_EXCLUSIVE),
                    monitoringTimezone == null
                            ? null
                            : ZoneId.of(monitoringTimezone),
                    requiredInstant(rs, EVALUATION_RUN_STARTED_AT));
            return LatestAlertEvaluation.builder(AlertLocSql.read(rs),
                            requiredInstant(rs, EVALUATED_AT), evaluationStamp)
                    .windowStartInclusive(rs.getString(WINDOW_START_INCLUSIVE) == null
                            ? null
                            : requiredInstant(rs, WINDOW_START_INCLUSIVE))
                    .unknownReason(unknownReason == null
                            ? null : LatestAlertEvaluation.UnknownReason.valueOf(unknownReason))
                    .observedSeverity(observedSeverity == null
                            ? null : AlertSeverity.valueOf(observedSeverity))
                    .evaluationStoppedAt(evaluationStoppedAt == null
                            ? null : requiredInstant(rs, EVALUATION_STOPPED_AT))
                    .updatedAt(requiredInstant(rs, UPDATED_AT))
                    .breachProgress(readBreachProgress(rs))
                    .diagnostics(readDiagnostics(rs))
                    .healthyBucketCount(nullableInteger(rs, HEALTHY_BUCKET_COUNT))
                    .healthyBucketCountThreshold(nullableInteger(rs, HEALTHY_BUCKET_COUNT_THRESHOLD))
                    .autoCloseConditionMet(rs.getBoolean(AUTO_CLOSE_CONDITION_MET))
                    .lastManualClosureAt(nullableInstant(rs, LAST_MANUAL_CLOSURE_AT))
                    .awaitingHealthyObservation(rs.getBoolean(AWAITING_HEALTHY_OBSERVATION))
                    .build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new SQLException("Invalid persisted latest alert evaluation", e);
        }
    }

    /**
     * Returns null only when all seven progress columns are NULL, which is how bindResult stores a
     * missing progress. Any single non-null column yields a BreachProgress whose other fields may
     * be null, so a stored progress with every field null reads back as null.
     */
    private LatestAlertEvaluation.@Nullable BreachProgress readBreachProgress(ResultSet rs)
            throws SQLException {
        var warningCount = nullableInteger(rs, WARNING_BREACH_COUNT);
        var criticalCount = nullableInteger(rs, CRITICAL_BREACH_COUNT);
        var warningThreshold = nullableInteger(rs, WARNING_BREACH_COUNT_THRESHOLD);
        var criticalThreshold = nullableInteger(rs, CRITICAL_BREACH_COUNT_THRESHOLD);
        var unavailableReason = rs.getString(LAST_BREACH_INTERRUPTION_UNAVAILABLE_REASON);
        var interruptionStart = nullableInstant(rs, LAST_BREACH_INTERRUPTION_START_INCLUSIVE);
        var interruptionEnd = nullableInstant(rs, LAST_BREACH_INTERRUPTION_END_EXCLUSIVE);
        if (warningCount == null
                && criticalCount == null
                && warningThreshold == null
                && criticalThreshold == null
                && unavailableReason == null
                && interruptionStart == null
                && interruptionEnd == null) {
            return null;
        }
        return new LatestAlertEvaluation.BreachProgress(
                warningCount,
                criticalCount,
                warningThreshold,
                criticalThreshold,
                unavailableReason == null
                        ? null
                        : LatestAlertEvaluation.UnknownReason.valueOf(unavailableReason),
                interruptionStart,
                interruptionEnd);
    }

    /**
     * Tries the comparison variant first and falls back to the threshold variant. When neither
     * direction column is set, there are no diagnostics.
     */
    private LatestAlertEvaluation.@Nullable EvaluationDiagnostics readDiagnostics(ResultSet rs)
            throws SQLException {
        var comparison = readComparison(rs);
        return comparison == null ? readThresholdEvaluation(rs) : comparison;
    }

    /**
     * change_direction acts as the marker for this variant. Once it is present, the recent and
     * baseline values, both start times, both bucket counts and the aggregation are all required,
     * and a missing one fails the whole read. The sample counts, thresholds and unit may be null.
     */
    private LatestAlertEvaluation.@Nullable HistoricalComparison readComparison(ResultSet rs)
            throws SQLException {
        var direction = rs.getString(CHANGE_DIRECTION);
        if (direction == null) {
            return null;
        }
        return new LatestAlertEvaluation.HistoricalComparison(
                Objects.requireNonNull(nullableDouble(rs, OBSERVATION_VALUE),
                        "Recent comparison value is required"),
                Objects.requireNonNull(nullableDouble(rs, BASELINE_VALUE),
                        "Baseline comparison value is required"),
                nullableLong(rs, RECENT_SAMPLE_COUNT),
                nullableLong(rs, BASELINE_SAMPLE_COUNT),
                requiredInstant(rs, OBSERVATION_START_INCLUSIVE),
                requiredInstant(rs, BASELINE_START_INCLUSIVE),
                Objects.requireNonNull(nullableInteger(rs, OBSERVATION_BUCKET_COUNT),
                        "Recent bucket count is required"),
                Objects.requireNonNull(nullableInteger(rs, BASELINE_BUCKET_COUNT),
                        "Baseline bucket count is required"),
                Aggregation.valueOf(rs.getString(OBSERVATION_AGGREGATION)),
                BaselineDeviation.ChangeDirection.valueOf(direction),
                nullableDouble(rs, WARNING_THRESHOLD),
                nullableDouble(rs, CRITICAL_THRESHOLD),
                rs.getString(OBSERVATION_UNIT));
    }

    /**
     * threshold_breach_direction marks this variant. Unlike the comparison variant, aggregation
     * may be null here; the value, start time and bucket count are required.
     */
    private LatestAlertEvaluation.@Nullable ThresholdEvaluation readThresholdEvaluation(
            ResultSet rs) throws SQLException {
        var direction = rs.getString(THRESHOLD_BREACH_DIRECTION);
        if (direction == null) {
            return null;
        }
        var aggregation = rs.getString(OBSERVATION_AGGREGATION);
        return new LatestAlertEvaluation.ThresholdEvaluation(
                Objects.requireNonNull(nullableDouble(rs, OBSERVATION_VALUE),
                        "The value evaluated against thresholds is required"),
                requiredInstant(rs, OBSERVATION_START_INCLUSIVE),
                ThresholdBreachDirection.valueOf(direction),
                nullableDouble(rs, WARNING_THRESHOLD),
                nullableDouble(rs, CRITICAL_THRESHOLD),
                rs.getString(OBSERVATION_UNIT),
                aggregation == null ? null : Aggregation.valueOf(aggregation),
                Objects.requireNonNull(nullableInteger(rs, OBSERVATION_BUCKET_COUNT),
                        "The threshold period bucket count is required"));
    }

    /**
     * Writes SQL NULL typed as INTEGER for a null value, and unboxes only when a value is present.
     */
    private void setNullableInteger(PreparedStatement statement, int index,
                                    @Nullable Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull tells the cases apart: a NULL column gives null,
     * and a stored 0 gives 0.
     */
    private @Nullable Integer nullableInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Same wasNull check as nullableInteger, for long values such as sample counts.
     */
    private @Nullable Long nullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Same wasNull check, for REAL columns such as values and thresholds.
     */
    private @Nullable Double nullableDouble(ResultSet rs, String column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * A NULL column means no instant. Text that is present must parse, or requiredInstant throws.
     */
    private @Nullable Instant nullableInstant(ResultSet rs, String column) throws SQLException {
        return rs.getString(column) == null ? null : requiredInstant(rs, column);
    }

    /**
     * Treats a null result from parseUtcForComparison as invalid and names the column in the
     * SQLException, so a bad timestamp can be traced to its field.
     */
    private Instant requiredInstant(ResultSet rs, String column) throws SQLException {
        var value = parseUtcForComparison(rs.getString(column));
        if (value == null) {
            throw new SQLException("Invalid latest alert evaluation timestamp: " + column);
        }
        return value;
    }

}
