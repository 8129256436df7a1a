package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {

    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    public static class DatasetBuild {
        public String datasetProjectKey;
        public String datasetName;
        public String partition;
        public String jobId;
        public String jobProjectKey;
        public long buildEndTime;
        public boolean buildSuccess;
    }

    public static class ObjectBuild {
        public String projectKey;
        public String id;
        public String jobId;
        public String jobProjectKey;
        public long buildStartTime, buildEndTime;
        public boolean buildSuccess;
    }

    SchemaColumn[] metricsSessionColumns = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            new SchemaColumn("PROJECT_KEY", Type.STRING),
            new SchemaColumn("OBJECT_ID", Type.STRING),
            new SchemaColumn("PARTITION", Type.STRING),
            new SchemaColumn("TIME_COMPUTE", Type.BIGINT),
            new SchemaColumn("HASH", Type.STRING)
    };

    SchemaColumn[] metricsDataColumns = new SchemaColumn[] {
            new SchemaColumn("METRIC_ID", Type.STRING),
            new SchemaColumn("VALUE_TYPE", Type.STRING),
            new SchemaColumn("VALUE", Type.STRING)
    };

    /**
     * Reuses the data column objects so the shared names stay identical. The order here sets the
     * column order of anything built from this array.
     */
    SchemaColumn[] metricsColumns = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            metricsDataColumns[0],
            metricsDataColumns[1],
            metricsDataColumns[2],
    };

    protected SchemaColumn[] checksSessionColumnsLegacyBeforeV15 = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            new SchemaColumn("PROJECT_KEY", Type.STRING),
            new SchemaColumn("OBJECT_ID", Type.STRING),
            new SchemaColumn("PARTITION", Type.STRING),
            new SchemaColumn("TIME_COMPUTE", Type.BIGINT)
    };

    SchemaColumn runOriginColumn = new SchemaColumn("RUN_ORIGIN", Type.STRING);

    /**
     * RUN_ORIGIN is appended after the legacy columns, so the legacy array stays a prefix of this
     * one.
     */
    SchemaColumn[] checksSessionColumns = ObjectArrays.concat(checksSessionColumnsLegacyBeforeV15, runOriginColumn);

    SchemaColumn[] checksDataColumns = new SchemaColumn[] {
            new SchemaColumn("NAME", Type.STRING),
            new SchemaColumn("CHECK_JSON", Type.STRING),
            new SchemaColumn("OUTCOME", Type.STRING),
            new SchemaColumn("MESSAGE", Type.STRING)
    };

    SchemaColumn[] checksColumns = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            checksDataColumns[0],
            checksDataColumns[1],
            checksDataColumns[2],
            checksDataColumns[3]
    };

    public static final List<String> TABLES = ImmutableList.of("JOB",
            "SCENARIO_RUNS", "TRIGGER_FIRES", "STEP_RUNS",
            "FLOW_OBJECT_ACTION", "FLOW_OBJECT_ACTION_HISTORY",
            "METRICS_SESSIONS", "METRICS_HISTORY", "METRICS_LAST",
            "CHECKS_SESSIONS", "CHECKS_HISTORY", "CHECKS_LAST",
            "DATA_QUALITY_PARTITION_LAST", "DATA_QUALITY_PARTITION_HISTORY",
            "DATA_QUALITY_OBJECT_LAST", "DATA_QUALITY_OBJECT_HISTORY",
            "DATA_QUALITY_PROJECT_HISTORY", "DATA_QUALITY_PROJECT_LAST");

    protected String getList(SchemaColumn[]... columns) {
        return getList("", columns);
    }

    protected String getList(String prefix, SchemaColumn[]... columns) {
        return getList(prefix, Collections.emptyList(), columns);
    }

    /**
     * Quotes each column name, puts the prefix before each one and skips names in ignoredColumns.
     * With prefix "t." and columns A and B, the result is t.<quoted A>, t.<quoted B>.
     */
    protected String getList(String prefix, List<String> ignoredColumns, SchemaColumn[]... columns) {
        List<String> columns_ = Lists.newArrayList();
        for (SchemaColumn[] columnGroup : columns) {
            for (SchemaColumn column : columnGroup) {
                String columnName = column.getName();
                if (!ignoredColumns.contains(columnName)) {
                    columns_.add(quote(columnName));
                }
            }
        }
        // If every column is ignored or no groups are given, the result is just the prefix.
        return prefix + Joiner.on(", " + prefix).join(columns_);
    }

    public static void setNotNullStringParameter(PreparedStatement preparedStatement, int parameterIndex, @Nullable String parameterValue, @NonNull String valueForNull) throws SQLException {
        preparedStatement.setString(parameterIndex, getNotNullStringParameterOrDefault(parameterValue, valueForNull));
    }

    static String getNotNullStringParameterOrDefault(@Nullable String potentialNullParameterValue, String defaultValue) {
        // Null, empty and whitespace-only values are all replaced by the default, so a blank value
        // is never bound.
        return StringUtils.defaultIfBlank(potentialNullParameterValue, defaultValue);
    }

    private static String parseNullableString(@Nullable String nullableString) {
        // Only the exact marker "__null__" is turned into an empty string. Any other value, null
        // included, is returned as is.
        return "__null__".equals(nullableString) ? "" : nullableString;
    }

    static ExpressionBuilder buildNullableWhere(String column, @Nullable Object potentialNullObject) {
        ExpressionBuilder col = EBF.col(column);
        // SQL "= NULL" never matches a row, so a null value becomes an IS NULL test instead of an
        // equality.
        return potentialNullObject == null ? col.isnull() : col.eq(potentialNullObject);
    }

    /**
     * Builds "NAME TYPE" pairs, joined by commas, in group order, using the SQL types of the
     * current dialect.
     */
    String getDefinition(SchemaColumn[]... columns) {
        List<String> strColumns = Lists.newArrayList();
        for (SchemaColumn[] columnGroup : columns) {
            for (SchemaColumn column : columnGroup) {
                strColumns.add(getDefinition(column));
            }
        }
        return Joiner.on(", ").join(strColumns);
    }

    String getDefinition(SchemaColumn column) {
        return column.getName() + " " + getDialect().getSQLType(column, null).sqlDecl;
    }

    private FlowExecutionService2.JobSummary getJS(ResultSet rs) throws SQLException {
        FlowExecutionService2.JobSummary js = new FlowExecutionService2.JobSummary();
        String def = rs.getString("JOB_DEF");
        if (def != null) {
            js.def = JSON.parse(def, JobDef.class);
        }
        js.stableState = rs.getBoolean("STABLE_STATE");
        // STATE is parsed only for stable jobs. JobState.valueOf throws if a stable row holds a
        // null or unknown state.
        if (js.stableState) {
            js.state = JobState.valueOf(rs.getString("STATE"));
        }
        js.warningsCount = rs.getInt("WARNINGS_COUNT");
        long st = rs.getLong("TIME_START");
        // wasNull() refers to the last column read, so it must come straight after
        // getLong("TIME_START"). A NULL start time becomes -1, and a stored 0 stays 0.
        if (rs.wasNull() && st == 0) {
            js.startTime = -1;
        } else {
            js.startTime = st;
        }
        long et = rs.getLong("TIME_END");
        // Same rule for the end time: a NULL TIME_END is reported as -1.
        if (rs.wasNull() && et == 0) {
            js.endTime = -1;
        } else {
            js.endTime = et;
        }

        js.scenarioId = rs.getString("SCENARIO_ID");
        js.scenarioProjectKey = rs.getString("SCENARIO_PROJECT_KEY");
        // Step and run ids are read only when the job has a non-empty scenario id, so they stay
        // null otherwise.
        if (js.scenarioId != null && js.scenarioId.length() > 0) {
            js.stepId = rs.getString("STEP_ID");
            js.scenarioRunId = rs.getString("SCENARIO_RUN_ID");
            js.stepRunId = rs.getString("STEP_RUN_ID");
        }

        return js;
    }

    private DatasetBuild getDatasetBuild(ResultSet rs) throws SQLException {
        DatasetBuild db = new DatasetBuild();
        db.datasetProjectKey = rs.getString("PROJECT_KEY");
        db.datasetName = parseNullableString(rs.getString("OBJECT_ID"));
        db.jobProjectKey = rs.getString("JOB_PROJECT_KEY");
        db.jobId = rs.getString("JOB_ID");
        ReportItem.Outcome o = ReportItem.Outcome.valueOf(rs.getString("OUTCOME"));
        // WARNING counts as a successful build here. Outcome.valueOf throws on a null or unknown
        // OUTCOME.
        db.buildSuccess = o == ReportItem.Outcome.SUCCESS || o == ReportItem.Outcome.WARNING;
        db.partition = rs.getString("PARTITION");
        db.buildEndTime = rs.getLong("TIME_END");
        return db;
    }

    private ObjectBuild getObjectBuild(ResultSet rs) throws SQLException {
        ObjectBuild db = new ObjectBuild();
        db.projectKey = rs.getString("PROJECT_KEY");
        db.id = parseNullableString(rs.getString("OBJECT_ID"));
        db.jobProjectKey = rs.getString("JOB_PROJECT_KEY");
        db.jobId = rs.getString("JOB_ID");
        ReportItem.Outcome o = ReportItem.Outcome.valueOf(rs.getString("OUTCOME"));
        // Same success rule as dataset builds: SUCCESS or WARNING.
        db.buildSuccess = o == ReportItem.Outcome.SUCCESS || o == ReportItem.Outcome.WARNING;
        db.buildStartTime = rs.getLong("TIME_START");
        db.buildEndTime = rs.getLong("TIME_END");
        return db;
    }

    /**
     * Returns at most maxNb jobs of the project, newest start time first. The read is timed under
     * the getLastJobs metric, and the connection is released when the try block ends.
     */
    public List<FlowExecutionService2.JobSummary> getLastJobs_NT(String projectKey, int maxNb) throws SQLException {
        List<FlowExecutionService2.JobSummary> ret = new ArrayList<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastJobs");
             DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT * FROM "
                    + getQuotedFullResolvedTableName("JOB") + " WHERE " + quote("JOB_PROJECT_KEY") + "=? ORDER BY " + quote("TIME_START")
                    + " DESC LIMIT ?")) {
                ps.setString(1, projectKey);
                ps.setInt(2, maxNb);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    ret.add(getJS(rs));
                }
            }
            return ret;
        }
    }

    /**
     * Reads the named column of the first row only. The asserts run only when assertions are
     * enabled.
     */
    private int getSingleIntResult(Statement st, String colName) throws SQLException {
        ResultSet rs = st.getResultSet();
        assert (rs != null);
        boolean hasNext = rs.next();
        assert (hasNext);
        return rs.getInt(colName);
    }
}
