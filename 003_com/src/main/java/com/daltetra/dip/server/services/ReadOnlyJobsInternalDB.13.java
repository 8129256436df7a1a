package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
	private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    /* ********************************************************** */
    /*                      CHECK DATA MODEL                      */
    /* ********************************************************** */

    public static class CheckDataPoint {
        public final String projectKey, objectId;
        public final DataQualityRule check;
        public final long time;
        public final AbstractCheckContext.CheckOutcome outcome;
        public final String name;
        public final String message;
        public final String partition;
        public final int sessionIndex;
        public final DataQualityRunOrigin runOrigin;

        public CheckDataPoint(DataQualityRule check, String projectKey, String objectId, long time, String name, AbstractCheckContext.CheckOutcome outcome, String message,
                String partition, int sessionIndex, DataQualityRunOrigin runOrigin) {
            super();
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.check = check;
            this.time = time;
            this.name = name;
            this.outcome = outcome;
            this.message = message;
            this.partition = partition;
            this.sessionIndex = sessionIndex;
            this.runOrigin = runOrigin;
        }
    }

    /**
     * Drives readLastChecks. It supplies the WHERE clause and its parameters, chooses whether rows
     * are sorted by TIME_COMPUTE (descending when reverseOrder is true), and receives each row,
     * returning false to stop.
     */
    public interface CheckDataPointConsumer {
        boolean caresAboutOrder();
        default boolean reverseOrder() {
            return false;
        }
        /**
         * The flag passed in is always true from readLastChecks, and the implementations shown
         * ignore it.
         */
        String getFilterClause(boolean alias);
        void setParameters(PreparedStatement select) throws SQLException;
        boolean handle(CheckDataPoint check) throws Exception;
    }

    public Map<String, CheckDataPoint> getLastDatasetRulesStatus(final String projectKey, final String objectId, final String partitionId) throws Exception {
        logger.debug("Getting last computed rules for " + projectKey + "." + objectId + " (" + partitionId + ")");
        final Map<String, CheckDataPoint> computed = new HashMap<>();

        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                // A null object id or partition is bound as the fallback value given here
                // ("__null__", "NP"), because an SQL "= ?" never matches NULL.
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                // Points are keyed by rule name. Rows arrive unordered, so if two rows share a
                // name, whichever comes last in the result set wins.
                computed.put(point.name, point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ?";
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    public Set<String> getLastRunPartitions(String projectKey, String objectId) throws Exception {
        logger.debug("Getting last computed partitions for " + projectKey + "." + objectId);
        final Set<String> computed = new HashSet<>();

        readLastChecks(new CheckDataPointConsumer() {
            DataQualityRunOrigin origin;

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                // The rows arrive newest first, so the first point sets the reference run. If that
                // run cannot span several partitions, only its one partition is returned and the
                // scan stops. Otherwise every later row is still visited, and only rows from the
                // same run add their partition. Rows from other runs are skipped rather than
                // ending the loop.
                if (origin == null) {
                    computed.add(point.partition);
                    if (!point.runOrigin.isMultiPartitionCapable()) {
                        return false;
                    }
                    origin = point.runOrigin;
                } else if (origin.sameRunAs(point.runOrigin)) {
                    computed.add(point.partition);
                }
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ?";
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }

            // Newest first is required. The first row handled must be the most recent computation,
            // because it decides which run the partitions are gathered from.
            @Override
            public boolean reverseOrder() {
                return true;
            }
        });
        return computed;
    }

    public List<CheckDataPoint> getLastChecks(final AnyLoc loc) throws Exception {
        logger.debug("Getting last computed checks for " + loc.getFullName());
        final List<CheckDataPoint> computed = Lists.newArrayList();
        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                // Rows whose NAME is the "__null__" marker are left out here. The overload taking
                // projectKey, objectId and partitionId keeps them.
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    public List<CheckDataPoint> getLastChecks(final AnyLoc loc, final String partitionId) throws Exception {
        logger.debug("Getting last computed checks for " + loc.getFullName() + " (" + partitionId + ")");
        final List<CheckDataPoint> computed = Lists.newArrayList();

        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(CheckDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ? AND s." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    /**
     * Unlike the AnyLoc overloads, this one does not filter out NAME "__null__" rows.
     */
    public List<CheckDataPoint> getLastChecks(String projectKey, String objectId, String partitionId) throws Exception {
        logger.debug("Getting last computed checks (including deleted)  for " + projectKey + "." + objectId + " (" + partitionId + ")");
        final List<CheckDataPoint> computed = Lists.newArrayList();
        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ?";
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    /**
     * Reads the last computed checks
     *
     * Visits all checks until told to stop by the consumer
     */
    public void readLastChecks(CheckDataPointConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readLastChecks");
             DSSDBConnection ac = acquireConnection()) {
            // The ten selected columns are read back by position, TIME_COMPUTE as 1 through
            // RUN_ORIGIN as 10. Reordering this list means renumbering the reads below.
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." + quote("PARTITION") + ", s." + quote("NAME")+ ", s." + quote("CHECK_JSON")
            + ", s." + quote("OUTCOME") + ", s." + quote("MESSAGE") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID")
            + ", s." + quote("SESSION_INDEX") + ", s." + quote("RUN_ORIGIN") + " ";
            query += "FROM " + getQuotedFullResolvedTableName("CHECKS_LAST") + " s";
            // The clause is placed after WHERE as given, and its ? placeholders are then filled by
            // setParameters. The two must agree in count and position. A blank clause reads the
            // whole table.
            String clause = consumer.getFilterClause(true);
            query += StringUtils.isBlank(clause) ? "" : " WHERE " + clause;
            // Without caresAboutOrder no ORDER BY is added, so row order is whatever the database
            // returns and consumers must not depend on it.
            if (consumer.caresAboutOrder())
                query += " ORDER BY s." + quote("TIME_COMPUTE") + (consumer.reverseOrder() ? " DESC" : "");
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)){
                consumer.setParameters(select);
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String name = parseNullableString(rs.getString(3));
                    String cjson = rs.getString(4);
                    // valueOf throws on a stored outcome that is not a constant of CheckOutcome,
                    // which aborts the whole read.
                    AbstractCheckContext.CheckOutcome outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(5));
                    String message = rs.getString(6);
                    String projectKey = rs.getString(7);
                    String objectId = parseNullableString(rs.getString(8));
                    int sessionIndex = rs.getInt(9);
                    DataQualityRunOrigin runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(10)));
                    // A blank CHECK_JSON gives a point whose check is null, so handlers must allow
                    // for that.
                    DataQualityRule check = StringUtils.isBlank(cjson) ? null : JSON.parse(cjson, DataQualityRule.class);
                    // A false return from the consumer ends the scan at once, leaving the
                    // remaining rows unread. Consumers that must see every row always return true.
                    if (!consumer.handle(new CheckDataPoint(check, projectKey, objectId, time, name, outcome, message, partition, sessionIndex, runOrigin)))
                        break;
                }
            }
         }
    }

    /**
     * Scenario identifier, e.g. project "P" and scenario "s1" give "P.s1".
     */
    protected String identifierFor(Scenario scenario) {
        return scenario.getProjectKey()  + "." + scenario.getId();
    }

    protected String identifierFor(ScenarioRun scenarioRun) {
        // e.g. "P.s1#r42" for run r42 of that scenario.
        return identifierFor(scenarioRun.getScenario()) + "#" + scenarioRun.getRunId();
    }

    protected String identifierFor(TriggerFire triggerFire) {
        // Project, scenario and trigger ids joined by dots, e.g. "P.s1.t1". There is no run part.
        return triggerFire.getProjectKey() + "." + triggerFire.getScenarioId() + "." + triggerFire.getTrigger().getId();
    }

    protected String identifierFor(StepRun stepRun) {
        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        // Builds on the run identifier, e.g. step "st" run 3 of "P.s1#r42" gives "P.s1#r42/st#3".
        return identifierFor(scenarioRun) + "/" + stepRun.getStep().getId() + "#" + stepRun.getRunId();
    }

    /* ********************************************************** */
    /*                           FLOWS                            */
    /* ********************************************************** */
    private static final SchemaColumn[] jobsViewColumns = new SchemaColumn[] {
            new SchemaColumn("JOB_PROJECT_KEY", Type.STRING),
            new SchemaColumn("JOB_ID", Type.STRING),
            new SchemaColumn("TIME_START", Type.DATE),
            new SchemaColumn("TIME_END", Type.DATE),
            new SchemaColumn("STABLE_STATE", Type.BOOLEAN),
            new SchemaColumn("STATE", Type.STRING),
            new SchemaColumn("WARNINGS_COUNT", Type.BIGINT),
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING),
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING),
            new SchemaColumn("STEP_ID", Type.STRING),
            new SchemaColumn("STEP_RUN_ID", Type.STRING),
            new SchemaColumn("JOB_DEF_TYPE", Type.STRING),
            new SchemaColumn("JOB_DEF_TRIGGER_TYPE", Type.STRING),
            new SchemaColumn("JOB_DEF_INITIATOR", Type.STRING),
            new SchemaColumn("JOB_DEF_INITIATED", Type.DATE),
            new SchemaColumn("JOB_DEF_REFRESH_METASTORE", Type.BOOLEAN),
            new SchemaColumn("JOB_DEF_OUTPUTS", Type.STRING)};

    /* ********************************************************** */
    /*                        SCENARIO RUNS                       */
    /* ********************************************************** */

    private static final String SCENARIO_NAME_COLUMN = "SCENARIO_NAME";
    private static final String TRIGGER_NAME_COLUMN = "TRIGGER_NAME";
    private static final String SCENARIO_RUN_AS_USER_COLUMN = "SCENARIO_RUN_AS_USER";
    private static final SchemaColumn[] scenarioRunsViewColumns = new SchemaColumn[] {
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING),
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING),
            new SchemaColumn("TIME_START", Type.DATE),
            new SchemaColumn("TIME_END", Type.DATE),
            new SchemaColumn("OUTCOME", Type.STRING),
            new SchemaColumn("WARNINGS_COUNT", Type.BIGINT),
            new SchemaColumn(SCENARIO_NAME_COLUMN, Type.STRING),
            new SchemaColumn(TRIGGER_NAME_COLUMN, Type.STRING),
            new SchemaColumn(SCENARIO_RUN_AS_USER_COLUMN, Type.STRING),
            new SchemaColumn("RUN_AS_USER_IDENTIFIER", Type.STRING),
            new SchemaColumn("RUN_AS_USER_VIA", Type.STRING)
    };

    /* ********************************************************** */
    /*                        FLOW ACTIONS                        */
    /* ********************************************************** */

    private static final SchemaColumn[] flowActionsViewColumns = new SchemaColumn[] {
            new SchemaColumn("PROJECT_KEY", Type.STRING),
            new SchemaColumn("OBJECT_ID", Type.STRING),
            new SchemaColumn("PARTITION", Type.STRING),
            new SchemaColumn("JOB_PROJECT_KEY", Type.STRING),
            new SchemaColumn("JOB_ID", Type.STRING),
            new SchemaColumn("ACTIVITY_ID", Type.STRING),
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING),
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING),
            new SchemaColumn("STEP_ID", Type.STRING),
            new SchemaColumn("STEP_RUN_ID", Type.STRING),
            new SchemaColumn("TIME_START", Type.DATE),
            new SchemaColumn("TIME_END", Type.DATE),
            new SchemaColumn("OUTCOME", Type.STRING),
            new SchemaColumn("RESULT", Type.STRING),
            new SchemaColumn("WARNINGS_COUNT", Type.BIGINT),
            new SchemaColumn("TYPE", Type.STRING),
            new SchemaColumn("IS_LAST", Type.BOOLEAN)
    };

    /**
     * Builds one jobs-view row from the current result-set row. job_def_* values come from the
     * parsed JOB_DEF JSON, and all others are read through the dialect via columnIndices.
     */
    @VisibleForTesting
    Row pushOneJob(final ColumnFactory cf, final RowFactory rf, ResultSet rs, ResultSetMetaData rsmd, Map<String, Integer> columnIndices) throws SQLException {
        Row row = rf.row();

        String jobDefData = rs.getString("JOB_DEF");
        // JOB_DEF is read by name, independently of columnIndices. When it is blank, every
        // job_def_* column is left unset in the row.
        JobDef jobDef = StringUtils.isNotBlank(jobDefData) ? JSON.parse(jobDefData, JobDef.class) : null;

        for (SchemaColumn schemaColumn : ReadOnlyJobsInternalDB.getJobsViewColumnsForInternalStatsDataset()) {
            String columnName = schemaColumn.getName();

            String jobDefPrefix = "job_def_";
            // This prefix match is case-sensitive, while the TIME_START/TIME_END test below
            // ignores case. Column names from getJobsViewColumnsForInternalStatsDataset must be
            // lowercase here to hit this branch.
            if (columnName.startsWith(jobDefPrefix)) {
                if (jobDef != null) {
                    String fieldName = columnName.substring(jobDefPrefix.length());
                    // A job_def_ suffix not listed here is silently skipped and leaves the column
                    // unset.
                    if ("type".equals(fieldName)) {
                        // Null type, triggeredFrom or outputs leave the column unset. initiator
                        // and refresh_metastore are put even when null.
                        if (jobDef.type != null) {
                            row.put(cf.column(columnName), jobDef.type.toString());
                        }
                    } else if ("trigger_type".equals(fieldName)) {
                        if (jobDef.triggeredFrom != null) {
                            row.put(cf.column(columnName), jobDef.triggeredFrom.toString());
                        }
                    } else if ("initiator".equals(fieldName)) {
                        row.put(cf.column(columnName), jobDef.initiator);
                    } else if ("initiated".equals(fieldName)) {
                        row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(jobDef.initiationTimestamp));
                    } else if ("refresh_metastore".equals(fieldName)) {
                        row.put(cf.column(columnName), jobDef.refreshHiveMetastore);
                    } else if ("outputs".equals(fieldName)) {
                        if (jobDef.outputs != null) {
                            row.put(cf.column(columnName), JSON.json(jobDef.outputs));
                        }
                    }
                }
            } else if (columnName.equalsIgnoreCase("TIME_START") || columnName.equalsIgnoreCase("TIME_END")) {
                // ISO formatting
                int i = columnIndices.get(columnName);
                // The value is requested as BIGINT so the dialect returns a plain number that
                // Long.parseLong can read. That number is then rewritten as an ISO date.
                String valueAsDSSString = getDialect().getValueAsDSSString(rs, rsmd.getColumnType(i), i, new SchemaColumn(columnName, Type.BIGINT), true, true, DateTimeZone.getDefault());
                // An empty or missing time leaves the column unset instead of failing the parse.
                if (StringUtils.isNotBlank(valueAsDSSString)) {
                    row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(Long.parseLong(valueAsDSSString)));
                }
            } else {
                // get returns null for a column missing from columnIndices, and unboxing it into
                // int then throws a NullPointerException.
                int i = columnIndices.get(columnName);
                row.put(cf.column(columnName), getDialect().getValueAsDSSString(rs, rsmd.getColumnType(i), i, schemaColumn, true, true, DateTimeZone.getDefault()));
            }
        }
        return row;
    }


}
