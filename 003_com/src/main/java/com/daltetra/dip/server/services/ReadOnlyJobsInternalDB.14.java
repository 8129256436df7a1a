package com.daltetra.dip.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {

    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * The first two entries reuse jobIdColumns, so the activity key is the job key plus
     * ACTIVITY_ID; entry order sets the SELECT column order in pushFlowActions.
     */
    SchemaColumn[] activityIdColumns = new SchemaColumn[] {
        jobIdColumns[0], jobIdColumns[1],
        new SchemaColumn("ACTIVITY_ID", Type.STRING)
    };

    SchemaColumn[] scenarioRunIdColumns = new SchemaColumn[] {
        scenarioIdColumns[0], scenarioIdColumns[1],
        new SchemaColumn("SCENARIO_RUN_ID", Type.STRING)
    };
    SchemaColumn[] stepIdColumns = new SchemaColumn[] {
            new SchemaColumn("STEP_ID", Type.STRING),
            new SchemaColumn("STEP_RUN_ID", Type.STRING)
    };

    /**
     * TIME_START reuses the shared schema column, so its name stays identical to the one compared
     * in the is_last expression.
     */
    SchemaColumn[] actionTimeColumns = new SchemaColumn[] {
            ReadOnlyJobsInternalDB.TIME_START_SCHEMA_COLUMN,
            new SchemaColumn("TIME_END", Type.BIGINT)
    };

    SchemaColumn[] actionOutcomeColumns = new SchemaColumn[] {
            outcomeColumns[0], outcomeColumns[1],
            new SchemaColumn("RESULT", Type.STRING)
    };

    SchemaColumn[] objectPartitionIdColumns = new SchemaColumn[] {
            objectIdColumns[0], objectIdColumns[1],
            new SchemaColumn("PARTITION", Type.STRING)
    };

    SchemaColumn[] objectDenormalizedColumns = new SchemaColumn[] {
            new SchemaColumn("TYPE", Type.STRING)
    };

    /**
     * The same PreparedStatement is reused for every item; each call must set every parameter
     * again before returning true.
     */
    public interface RawJobDatabaseObjectProducer {
        /**
         *
         * @return false when done
         */
        boolean handle(PreparedStatement stmt) throws Exception;
    }

    public interface FlowObjectActionConsumer {
        void handle(String projectKey, String objectId, String partition, String type, long timeStart, String result) throws Exception;
    }

    /**
     * Builds one row per scenario run, keyed by the lowercase view columns. SCENARIO_NAME,
     * SCENARIO_RUN_AS_USER and TRIGGER_NAME come from the parsed JSON; every other column is read
     * directly from the result set.
     */
    @VisibleForTesting
    Row pushOneScenarioRun(final ColumnFactory cf, final RowFactory rf,
            ResultSet rs, ResultSetMetaData rsmd, Map<String, Integer> columnIndices) throws SQLException {
        Row row = rf.row();
        String scenarioData = rs.getString("SCENARIO");
        // A blank SCENARIO or TRIGGER payload gives null, and the columns taken from it are then
        // left unset in the row.
        Scenario scenario = StringUtils.isNotBlank(scenarioData) ? JSON.parse(scenarioData, Scenario.class) : null;
        String triggerData = rs.getString("TRIGGER");
        Trigger trigger = StringUtils.isNotBlank(triggerData) ? JSON.parse(triggerData, Trigger.class) : null;
        for (SchemaColumn schemaColumn : getScenarioRunsViewColumnsForInternalStatsDataset()) {
            String columnName = schemaColumn.getName();
            if (columnName.equalsIgnoreCase("SCENARIO_NAME")) {
                if (scenario != null) {
                    row.put(cf.column(columnName), scenario.getName());
                }
            } else if (columnName.equalsIgnoreCase("SCENARIO_RUN_AS_USER")) {
                if (scenario != null) {
                    row.put(cf.column(columnName), scenario.getRunAsUser());
                }
            } else if (columnName.equalsIgnoreCase("TRIGGER_NAME")) {
                if (trigger != null) {
                    // If a trigger exists, let's at least assign a trigger id to it.
                    row.put(cf.column(columnName), StringUtils.defaultIfBlank(trigger.getName(), trigger.getId()));
                }
            } else if (columnName.equalsIgnoreCase("TIME_START") || columnName.equalsIgnoreCase("TIME_END")) {
                // columnIndices has lowercase keys, so columnName must already be lowercase here;
                // equalsIgnoreCase above does not cover this lookup.
                int i = columnIndices.get(columnName);
                // The value is read as BIGINT whatever its declared type, then parsed as a long; a
                // non-numeric value makes Long.parseLong throw. A blank value leaves the cell
                // unset rather than empty.
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, new SchemaColumn(columnName, Type.BIGINT), true, true,
                        DateTimeZone.getDefault());
                if (StringUtils.isNotBlank(valueAsDSSString)) {
                    row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(Long.parseLong(valueAsDSSString)));
                }
            } else {
                int i = columnIndices.get(columnName);
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, schemaColumn, true, true,
                        DateTimeZone.getDefault());
                row.put(cf.column(columnName), valueAsDSSString);
            }
        }
        return row;
    }

    /**
     * Builds one row per flow action. Timestamps are formatted as in pushOneScenarioRun, and
     * OBJECT_ID goes through parseNullableString, as it does in readObjectActionsForType.
     */
    @VisibleForTesting
    Row pushOneFlowAction(final ColumnFactory cf, final RowFactory rf,
            ResultSet rs, ResultSetMetaData rsmd, Map<String, Integer> columnIndices) throws SQLException {
        Row row = rf.row();
        for (SchemaColumn schemaColumn : getFlowActionsViewColumnsForInternalStatsDataset()) {
            String columnName = schemaColumn.getName();
            if (columnName.equalsIgnoreCase("TIME_START") || columnName.equalsIgnoreCase("TIME_END")) {
                int i = columnIndices.get(columnName);
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, new SchemaColumn(columnName, Type.BIGINT), true, true,
                        DateTimeZone.getDefault());
                if (StringUtils.isNotBlank(valueAsDSSString)) {
                    row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(Long.parseLong(valueAsDSSString)));
                }
            } else {
                int i = columnIndices.get(columnName);
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, schemaColumn, true, true,
                        DateTimeZone.getDefault());
                row.put(cf.column(columnName), "OBJECT_ID".equalsIgnoreCase(columnName)
                        ? parseNullableString(valueAsDSSString)
                        : valueAsDSSString);
            }
        }
        return row;
    }

    public long pushJobs(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf,
                         final @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, String projectKey) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.pushJobs");
             DSSDBConnection ac = acquireConnection()) {
            String query = "SELECT * FROM " + getQuotedFullResolvedTableName("JOB");
            if (StringUtils.isNotBlank(projectKey)) {
                query += " WHERE " + quote("JOB_PROJECT_KEY") + " = ?";
            }
            query += " ORDER BY " + quote("TIME_START") + " DESC";
            // Parameter 1 exists only when projectKey is non-blank; this check must stay in step
            // with the one that added the WHERE clause.
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                if (StringUtils.isNotBlank(projectKey)) {
                    select.setString(1, projectKey);
                }
                ResultSet rs = select.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                Map<String, Integer> columnIndices = buildColumnIndices(rs, rsmd);
                long count = 0;
                while (rs.next()) {
                    Row row = pushOneJob(cf, rf, rs, rsmd, columnIndices);
                    out.emitRow(row);
                    count++;
                    // Progress is reported every 1000 rows; rows after the last multiple of 1000
                    // are not reported.
                    if (listener != null && count % 1000 == 0) {
                        listener.setData(0, 0, count);
                    }
                    // A negative maxRecords means no cap. The check runs after the row is emitted,
                    // so at most maxRecords rows go out when it is positive.
                    if (limit != null && limit.maxRecords >= 0 && count >= limit.maxRecords) {
                        break;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Each column gets its bare name as alias, so the joined result set exposes names like OUTCOME
     * rather than prefixed ones, which is what buildColumnIndices and the row builders look up.
     * For example, prefix "s." and OUTCOME give s.<quoted OUTCOME> AS OUTCOME.
     */
    private List<String> buildClauses(String prefix, String ...columns) {
        List<String> result = new ArrayList<>();
        for (String column : columns) {
            result.add(prefix + quote(column) + " AS " + column);
        }
        return result;
    }

    public long pushScenarioRuns(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf,
                         final @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, String projectKey) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.pushScenarioRuns");
             DSSDBConnection ac = acquireConnection()) {
            List<String> selectClauses = Lists.newArrayList();
            selectClauses.addAll(buildClauses("s.", "SCENARIO_PROJECT_KEY", "SCENARIO_ID", "SCENARIO_RUN_ID", "TIME_START",
                                              "TIME_END", "OUTCOME", "WARNINGS_COUNT", "SCENARIO",
                                              "RUN_AS_USER_IDENTIFIER", "RUN_AS_USER_VIA"));
            // TRIGGER comes from the alias t, not s, and is read back by name as "trigger" in
            // pushOneScenarioRun.
            selectClauses.addAll(buildClauses("t.", "TRIGGER"));
            String query = "SELECT " + Joiner.on(", ").join(selectClauses) + " " + getFromScenarioWithTriggerFire();
            if (StringUtils.isNotBlank(projectKey)) {
                query += " WHERE s." + quote("SCENARIO_PROJECT_KEY") + " = ?";
            }
            query += " ORDER BY s." + quote("TIME_START") + " DESC";
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                if (StringUtils.isNotBlank(projectKey)) {
                    select.setString(1, projectKey);
                }
                ResultSet rs = select.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                Map<String, Integer> columnIndices = buildColumnIndices(rs, rsmd);
                long count = 0;
                while (rs.next()) {
                    Row row = pushOneScenarioRun(cf, rf, rs, rsmd, columnIndices);
                    out.emitRow(row);
                    count++;
                    if (listener != null && count % 1000 == 0) {
                        listener.setData(0, 0, count);
                    }
                    if (limit != null && limit.maxRecords >= 0 && count >= limit.maxRecords) {
                        break;
                    }
                }
            }
        }
        return 0;
    }

    public long pushFlowActions(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf,
                                final @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, String projectKey, boolean orderByDate) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.pushFlowActions");
             DSSDBConnection ac = acquireConnection()) {
            // is_last compares the history row with the current row of FLOW_OBJECT_ACTION. Because
            // of the outer join, a history row with no current row still appears, and is_last is
            // then NULL, not false.
            String query = "SELECT " + getList("h.", objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns,
                   stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns)
                    + ", (l." + quote("TIME_START") + " = h." + quote("TIME_START") + ") as is_last"
                    + " FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_HISTORY") + " h";
            // The join matches on all four keys, PROJECT_KEY, OBJECT_ID, PARTITION and TYPE, so
            // each history row meets at most the one current row for that object, partition and
            // type.
            query += " LEFT OUTER JOIN " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION")
                  + " l ON h." + quote("OBJECT_ID") + " = l." + quote("OBJECT_ID")
                  + " AND h." + quote("PROJECT_KEY") + " = l." + quote("PROJECT_KEY")
                  + " AND h." + quote("PARTITION") + " = l." + quote("PARTITION")
                  + " AND h." + quote("TYPE") + " = l." + quote("TYPE");
            if (StringUtils.isNotBlank(projectKey)) {
                query += " WHERE h." + quote("PROJECT_KEY") + " = ?";
            }
            // Without orderByDate, no ORDER BY is added, so row order, and with it which rows a
            // limit keeps, is left to the database.
            if (orderByDate) {
                query += " ORDER BY h." + quote("TIME_START") + " DESC";
            }
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                if (StringUtils.isNotBlank(projectKey)) {
                    select.setString(1, projectKey);
                }
                ResultSet rs = select.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                Map<String, Integer> columnIndices = buildColumnIndices(rs, rsmd);
                long count = 0;
                while (rs.next()) {
                    Row row = pushOneFlowAction(cf, rf, rs, rsmd, columnIndices);
                    out.emitRow(row);
                    count++;
                    if (listener != null && count % 1000 == 0) {
                        listener.setData(0, 0, count);
                    }
                    if (limit != null && limit.maxRecords >= 0 && count >= limit.maxRecords) {
                        break;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Keys are the result-set column names lowercased, so lookups must use lowercase names; a name
     * missing from the map makes the int unboxing at the call site throw a NullPointerException.
     * With duplicate names, the last index wins.
     */
    private Map<String, Integer> buildColumnIndices(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
        Map<String, Integer> columnIndices = Maps.newHashMap();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            columnIndices.put(rsmd.getColumnName(i).toLowerCase(), i);
        }
        return columnIndices;
    }

    void readAllScenarioRunsRaw(RawScenarioRunConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readAllScenarioRunsRaw"); DSSDBConnection ac = acquireConnection(); Statement stmt = ac.createStatement()) {
            ResultSet rs = stmt.executeQuery("select " +
                    quote("SCENARIO_PROJECT_KEY") + ", " +
                    quote("SCENARIO_ID") + ", " +
                    quote("SCENARIO_RUN_ID") + ", " +
                    quote("SCENARIO") + " from " + getQuotedFullResolvedTableName("SCENARIO_RUNS"));

            // Columns are read by position, 1 to 4 in the order of the SELECT above; reordering
            // the SELECT changes what each consumer argument receives.
            while (rs.next()) {
                consumer.handle(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
            }

        }
    }

    void readAllStepRunsRaw(RawStepRunConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readAllStepRunsRaw"); DSSDBConnection ac = acquireConnection(); Statement stmt = ac.createStatement()) {
            ResultSet rs = stmt.executeQuery("select " +
                    quote("SCENARIO_PROJECT_KEY") + ", " +
                    quote("SCENARIO_ID") + ", " +
                    quote("SCENARIO_RUN_ID") + ", " +
                    quote("STEP_RUN_ID") + ", " +
                    quote("STEP") + " from " + getQuotedFullResolvedTableName("STEP_RUNS"));

            // Positions 1 to 5 follow the SELECT order: project key, scenario id, scenario run id,
            // step run id, step.
            while (rs.next()) {
                consumer.handle(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
            }

        }
    }

    void readObjectActionsForType(String type, FlowObjectActionConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readObjectActionsForType");
             DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION"), "FLOW_OBJECT_ACTION");
            sqb.select("PROJECT_KEY");
            sqb.select("OBJECT_ID");
            sqb.select("PARTITION");
            sqb.select("TYPE");
            sqb.select("TIME_START");
            sqb.select("RESULT");
            sqb.where(EBF.parameterizedColumnOperation("TYPE", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            try (PreparedStatement stmt = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                // type is the single bound parameter, for the TYPE condition in the WHERE clause.
                stmt.setString(1, type);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // getLong returns 0 when TIME_START is SQL NULL, so the consumer cannot tell a
                    // missing start time from 0.
                    consumer.handle(rs.getString(1), parseNullableString(rs.getString(2)), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6));
                }
            }
        }
    }

    void readObjectActionHistoryForType(String type, FlowObjectActionConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readObjectActionHistoryForType");
             DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION_HISTORY"), "FLOW_OBJECT_ACTION_HISTORY");
            sqb.select("PROJECT_KEY");
            sqb.select("OBJECT_ID");
            sqb.select("PARTITION");
            sqb.select("TYPE");
            sqb.select("TIME_START");
            sqb.select("RESULT");
            sqb.where(EBF.parameterizedColumnOperation("TYPE", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            try (PreparedStatement stmt = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                stmt.setString(1, type);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    consumer.handle(rs.getString(1), parseNullableString(rs.getString(2)), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6));
                }
            }
        }
    }

    /**
     * The producer binds parameters on stmt and returns false once done; anything bound during
     * that final false call is never added to a batch. All batches commit together only at the
     * end, so an exception before ac.commit leaves nothing committed by this method.
     */
    void updateJobsDatabaseObjectsRaw(String query, RawJobDatabaseObjectProducer producer) throws Exception {
        int total = 0;
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.updateJobsDatabaseObjectsRaw"); DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement stmt = ac.prepareNonPersistedStatement(query);) {
                int rowsInBatch = 0;
                while (producer.handle(stmt)) {
                    stmt.addBatch();
                    rowsInBatch++;
                    total++;
                    // The flush happens when the count passes 100, so full batches hold 101 rows:
                    // a 250-row run executes batches of 101, 101 and 48.
                    if (rowsInBatch > 100) {
                        stmt.executeBatch();
                        stmt.clearBatch();
                        rowsInBatch = 0;
                    }
                    // Progress is logged every 100 rows of the running total, independently of
                    // batch boundaries.
                    if (total % 100 == 0) {
                        logger.infoV("Migrated %d items", total);
                    }
                }
                // Flushes the last partial batch; without it, up to 100 trailing rows would never
                // reach the database.
                if (rowsInBatch > 0) {
                    stmt.executeBatch();
                }
            }
            ac.commit();
        }
    }

    public static SchemaColumn[] getJobsViewColumnsForInternalStatsDataset() {
        return toLowerCase(jobsViewColumns);
    }

    /**
     * Callers match these names against lowercase result-set keys built by buildColumnIndices.
     */
    public static SchemaColumn[] getScenarioRunsViewColumnsForInternalStatsDataset() {
        return toLowerCase(scenarioRunsViewColumns);
    }

    public static SchemaColumn[] getFlowActionsViewColumnsForInternalStatsDataset() {
        return toLowerCase(flowActionsViewColumns);
    }

    /**
     * Selects the four outcome counts consecutively and returns the index of the first.
     * readDataQualityOutcome depends on this order: error, warning, ok, empty.
     */
    private int selectDataQualityOutcome(SelectQueryBuilder builder) {
        int res = builder.select("ERROR_COUNT").getIndex();
        builder.select("WARNING_COUNT");
        builder.select("OK_COUNT");
        builder.select("EMPTY_COUNT");
        return res;
    }

    private int selectDataQualityWorstOutcome(SelectQueryBuilder builder) {
        int res = builder.select("WORST_ERROR_COUNT").getIndex();
        builder.select("WORST_WARNING_COUNT");
        builder.select("WORST_OK_COUNT");
        builder.select("WORST_EMPTY_COUNT");
        return res;
    }

    /**
     * Reads four consecutive integer columns: if ERROR_COUNT is column 3, columns 3, 4, 5 and 6
     * are read. getInt turns SQL NULL into 0.
     */
    private DataQualityOutcome readDataQualityOutcome(ResultSet rs, int startingFrom) throws SQLException {
        return new DataQualityOutcome(
                rs.getInt(startingFrom),
                rs.getInt(startingFrom + 1),
                rs.getInt(startingFrom + 2),
                rs.getInt(startingFrom + 3));
    }

    /**
     * Null stays null; any other string must match a CheckOutcome constant exactly, otherwise
     * valueOf throws IllegalArgumentException.
     */
    private AbstractCheckContext.CheckOutcome parseNullableCheckOutcome(@Nullable String value) {
        return value == null ? null : AbstractCheckContext.CheckOutcome.valueOf(value);
    }

    public interface RawScenarioRunConsumer {
        void handle(String projectKey, String scenarioId, String scenarioRunId, String scenarioData) throws Exception;
    }

    public interface RawStepRunConsumer {
        void handle(String projectKey, String scenarioId, String scenarioRunId, String stepRunId, String stepData) throws Exception;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");
}
